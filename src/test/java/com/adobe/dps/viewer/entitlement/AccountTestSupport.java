package com.adobe.dps.viewer.entitlement;

import static com.adobe.dps.viewer.ViewerTestSupport.click;
import static com.adobe.dps.viewer.ViewerTestSupport.frames;
import static com.adobe.dps.viewer.ViewerTestSupport.shown;
import static com.adobe.dps.viewer.ViewerTestSupport.texts;
import static com.adobe.dps.viewer.ViewerTestSupport.waitForFrames;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.adobe.dps.viewer.MainApplication;
import com.adobe.dps.viewer.R;
import com.adobe.dps.viewer.ViewerTestSupport;
import com.adobe.dps.viewer.collectionview.CollectionActivity;
import com.adobe.dps.viewer.collectionview.paywall.PaywallView;
import com.adobe.dps.viewer.model.Article;
import com.adobe.dps.viewer.utils.DatabaseUtils;
import com.adobe.dps.viewer.webview.DpsSystemWebView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * What the sign-in, paywall, purchase and entitlement tests share: the demo's reader account, and
 * a reader's look at the paywall, the article behind it, the drawer's sign-in item and the
 * sign-in dialogs; the app's entitlement service and stored articles.
 */
public final class AccountTestSupport {
    public static final String READER = "reader@example.com";
    public static final String PASSWORD = "reader-pass";
    public static final String PROJECT = "publications/demo/project.json";

    private AccountTestSupport() {
    }

    /** Taps a card of the browse page, then waits for its article to show its paywall or content. */
    public static void openArticle(CollectionActivity activity, String title) {
        click(activity, title);
        waitForFrames(activity, title + " to open", () -> paywall(activity) != null || articleWebView(activity, title) != null);
    }

    /** The paywall on the screen (not one of a neighbouring article beside it), or null. */
    public static PaywallView paywall(Activity activity) {
        for (PaywallView paywall : shown(activity.getWindow().getDecorView(), PaywallView.class)) {
            if (paywall.getGlobalVisibleRect(new android.graphics.Rect())) {
                return paywall;
            }
        }
        return null;
    }

    /** The shown web view of the article's downloaded content, or null. */
    public static DpsSystemWebView articleWebView(Activity activity, String title) {
        for (DpsSystemWebView webView : shown(activity.getWindow().getDecorView(), DpsSystemWebView.class)) {
            String url = shadowOf(webView).getLastLoadedUrl();
            if (title.contentEquals(webView.getContentDescription()) && url != null && !"about:blank".equals(url)) {
                return webView;
            }
        }
        return null;
    }

    /**
     * Waits until the article shows its content and no paywall. Robolectric's WebView loads
     * nothing, so this then does what the WebView does once the page is loaded: its client's page
     * callbacks.
     */
    public static void waitForContent(CollectionActivity activity, String title) {
        try {
            waitForFrames(activity, "the content of " + title, () -> paywall(activity) == null && articleWebView(activity, title) != null);
        } catch (AssertionError e) {
            List<String> webViews = new ArrayList<>();
            for (DpsSystemWebView w : shown(activity.getWindow().getDecorView(), DpsSystemWebView.class)) {
                webViews.add(w.getContentDescription() + " " + shadowOf(w).getLastLoadedUrl());
            }
            throw new AssertionError(e.getMessage() + "; paywall " + paywall(activity) + ", web views " + webViews, e);
        }
        DpsSystemWebView webView = articleWebView(activity, title);
        String url = shadowOf(webView).getLastLoadedUrl();
        webView.getWebViewClient().onPageStarted(webView, url, null);
        webView.getWebViewClient().onPageFinished(webView, url);
        frames(activity, 200);
    }

    /** Taps "Tap to see purchase options" and returns the offers' texts (label, description, price). */
    public static List<String> offers(Activity activity) {
        paywall(activity).findViewById(R.id.paywall_tap_to_purchase).performClick();
        RecyclerView offers = paywall(activity).findViewById(R.id.paywall_offers_recycler_view);
        waitForFrames(activity, "the offers", () -> offers.isShown() && offers.getChildCount() > 0);
        return texts(offers);
    }

    /** The drawer's sign-in item as it reads now: "Sign In" or "Sign Out". */
    public static TextView drawerSignInItem(CollectionActivity activity) {
        RecyclerView list = activity.findViewById(R.id.drawer_list);
        String signIn = activity.getString(R.string.menu_sign_in);
        String signOut = activity.getString(R.string.menu_sign_out);
        for (int i = 0; i < list.getChildCount(); i++) {
            View item = list.getChildAt(i);
            if (item instanceof TextView) {
                String text = ((TextView) item).getText().toString();
                if (text.equals(signIn) || text.equals(signOut)) {
                    return (TextView) item;
                }
            }
        }
        throw new AssertionError("No sign-in item in the drawer");
    }

    /** Opens the drawer with the toolbar's button (when the toolbar shows) and taps its sign-in item. */
    public static void tapDrawerSignIn(CollectionActivity activity) {
        View openDrawer = ViewerTestSupport.find(activity, activity.getString(R.string.openDrawer));
        if (openDrawer != null) {
            openDrawer.performClick();
        }
        frames(activity, 300);
        drawerSignInItem(activity).performClick();
        frames(activity, 300);
    }

    /** The dialog fragment shown under the tag, once it shows. */
    public static DialogFragment dialog(Activity activity, String tag) {
        waitForFrames(activity, "the dialog " + tag, () -> {
            DialogFragment fragment = (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
            return fragment != null && fragment.getDialog() != null && fragment.getDialog().isShowing();
        });
        return (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
    }

    /** Fills the native sign-in dialog and taps its Sign In button. */
    public static void submitSignIn(View dialog, String id, String password) {
        ((EditText) dialog.findViewById(R.id.auth_edit_id)).setText(id);
        ((EditText) dialog.findViewById(R.id.auth_edit_password)).setText(password);
        dialog.findViewById(R.id.auth_button_positive).performClick();
    }

    /** The app's stored article of this name (the newest version the app has seen). */
    public static Article article(String name) {
        return MainApplication.getApplication().getApplicationGraph().get(DatabaseUtils.class).getLatestArticleByName(name);
    }

    /** Whether the app holds a valid entitlement to the product now. */
    public static boolean owns(String productId) {
        Entitlement entitlement = entitlementService().getExistingEntitlement(Collections.singletonList(productId), false);
        return entitlement != null && entitlement.isEntitlement();
    }

    /** The app's entitlement service (one per app). */
    public static EntitlementService entitlementService() {
        return MainApplication.getApplication().getApplicationGraph().get(EntitlementService.class);
    }
}
