/*
 * Shows a web page inside the app, with a custom action bar for back, forward, stop or reload, and
 * open-externally controls. The URL and optional article, banner and shared-resource ids come from
 * the hosting activity's intent extras. The entities behind those ids are read from the database
 * and handed to a factory-made client for the web view. A chrome client reports load progress,
 * which drives the progress bar, the stop/reload icon and the enabled state of the navigation
 * buttons. The inflated container view is kept and returned again on later view creations, and
 * onDestroy blanks and destroys the web view.
 */
package com.adobe.dps.viewer.webview;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.adobe.dps.viewer.MainApplication;
import com.adobe.dps.viewer.R;
import com.adobe.dps.viewer.chrome.ChromeCustomization;
import com.adobe.dps.viewer.chrome.ChromeStyleDescriptor;
import com.adobe.dps.viewer.chrome.ChromeViewType;
import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.debug.log.DpsLogCategory;
import com.adobe.dps.viewer.model.Article;
import com.adobe.dps.viewer.model.DynamicBanner;
import com.adobe.dps.viewer.model.DynamicContent;
import com.adobe.dps.viewer.model.Entity;
import com.adobe.dps.viewer.model.SharedResource;
import com.adobe.dps.viewer.utils.ExternalIntentHandler;
import com.adobe.dps.viewer.web.WebViewUtils;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

/**
 * The InAppBrowserFragment renders generic websites inside the app. The URL
 * to display is passed to the Intent which launches it. Additional data can
 * be passed to further configure rendering of the website.
 */
public class InAppBrowserFragment extends Fragment {

    /**
     * Filled by the application graph injection in the constructor, so they are ready before
     * onCreateView runs.
     */
    @Inject
    WebViewUtils _webViewUtils;
    @Inject
    ExternalIntentHandler _externalIntentHandler;
    @Inject
    WebViewClientFactory _webViewClientFactory;
    @Inject
    ChromeCustomization _chromeCustomization;

    /**
     * Kept across onCreateView calls; once non-null, the later calls reuse this view instead of
     * inflating and loading again.
     */
    private ViewGroup _containerView = null;
    private WebView _webView = null;
    private ProgressBar _progressBar = null;
    private ImageButton _backButton = null;
    private ImageButton _forwardButton = null;
    private ImageButton _cancelRefreshButton = null;
    private ImageButton _externalButton = null;

    private String [] _sharedResourceIds = null;

    /**
     * A progress of 100 means loading has finished, so the button reloads; otherwise it stops the
     * load in progress. updateProgress swaps the icon to match.
     */
    private final View.OnClickListener _cancelRefreshClickListener  = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (_webView.getProgress() == 100) {
                _webView.reload();
            } else {
                _webView.stopLoading();
            }
        }
    };

    /**
     * Navigation buttons are refreshed right after the call so their enabled state follows the new
     * history position.
     */
    private final View.OnClickListener _goBackClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            _webView.goBack();
            updateNavigationButtons();
        }
    };

    private final View.OnClickListener _goForwardClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            _webView.goForward();
            updateNavigationButtons();
        }
    };

    /**
     * Hands the current page URL to the external handler; any NullPointerException raised while
     * resolving it is printed rather than propagated.
     */
    private final View.OnClickListener _openExternalClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                _externalIntentHandler.handleUri(Uri.parse(_webView.getUrl()));
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
    };

    // Event listener to track loading state of WebView. Used to query if
    // back/forward feature is active as well as providing feedback to user on
    // load progress.
    private final WebChromeClient _webChromeClient = new WebChromeClient() {
        // Each progress tick refreshes both the progress UI and back/forward availability, since
        // history can change while a page loads.
        @Override
        public void onProgressChanged(WebView inView, int progress) {
            updateProgress(progress);
            updateNavigationButtons();
        }
    };

    /**
     * Injection runs here so the injected fields exist before any lifecycle callback uses them.
     */
    public InAppBrowserFragment() {
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    /**
     * Loads a blank page before destroying the web view; exceptions, including when no view was
     * ever created, are printed so super.onDestroy still runs.
     */
    @Override
    public void onDestroy(){
        try{
            _webView.loadUrl("about:blank");
            _webView.destroy();
        }catch(Exception e){
            e.printStackTrace();
        }
        super.onDestroy();
    }
    @SuppressWarnings("unchecked")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (_containerView != null) {
            // Reuse the existing view: detach it from its old parent and only refresh the action bar.
            if(_containerView.getParent() != null && _containerView.getParent() instanceof ViewGroup){
                ViewGroup vg = (ViewGroup)_containerView.getParent();
                vg.removeView(_containerView);
            }
            updateActionBar(inflater);
            return _containerView;
        }
        // The extras and the "url" entry must be present; if either is missing, the code fails
        // with a NullPointerException at data.getString or url.endsWith.
        Bundle data = getActivity().getIntent().getExtras();
        String url = data.getString("url");

        String articleId = data.getString("articleId");
        String dynamicBannerId = data.getString("dynamicBannerId");

        DynamicContent activeSource = null;
        // An article id takes precedence over a banner id. If neither is given, or the query
        // throws, activeSource stays null.
        if (articleId != null) {
            synchronized (Article.DATABASE_LOCK) {
                try {
                    activeSource = Article.getDao().queryForId(articleId);
                } catch (SQLException e) {
                    DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to load Article from Database");
                }
            }
        } else if (dynamicBannerId != null) {
            synchronized (DynamicBanner.DATABASE_LOCK) {
                try {
                    activeSource = DynamicBanner.getDao().queryForId(dynamicBannerId);
                } catch (SQLException e) {
                    DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to load DynamicBanner from Database");
                }
            }
        }

        // Keyed by each resource's entity id. Ids with no database row are skipped, and two
        // resources with the same entity id keep only the later one.
        Map<String, Entity> sharedResources = new HashMap<String, Entity>();
        _sharedResourceIds = data.getStringArray("sharedResourceIds");
        if (_sharedResourceIds != null) {
            for (String sharedResourceId : _sharedResourceIds) {
                synchronized (SharedResource.DATABASE_LOCK) {
                    try {
                        SharedResource sharedResource = SharedResource.getDao().queryForId(sharedResourceId);
                        if (sharedResource != null) {
                            sharedResources.put(sharedResource.getEntityId(), sharedResource);
                        }
                    } catch (SQLException e) {
                        DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to load SharedResource from Database");
                    }
                }
            }
        }

        // Inflates with the application context's inflater and no parent, rather than the inflater
        // passed in.
        LayoutInflater inflaterForOnCreate = (LayoutInflater) MainApplication.getAppContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        _containerView = (ViewGroup) inflaterForOnCreate.inflate(R.layout.fragment_in_app_browser, null);

        _webView = (WebView) _containerView.findViewById(R.id.in_app_web_view);
        _progressBar = (ProgressBar) _containerView.findViewById(R.id.in_app_web_view_progress);

        // Must follow the _webView assignment, because updateActionBar reads
        // _webView.getProgress().
        updateActionBar(inflaterForOnCreate);
        _webViewUtils.applyViewerConfig(_webView);
        _webView.getSettings().setLoadWithOverviewMode(true);
        _webView.getSettings().setUseWideViewPort(true);
        _webView.getSettings().setSupportZoom(true);
        _webView.getSettings().setBuiltInZoomControls(true);
        _webView.getSettings().setDisplayZoomControls(false);
        // The client receives the looked-up source and shared resources. For PDF URLs it is
        // replaced below.
        InAppBrowserClient client = _webViewClientFactory.createInAppBrowserClient(activeSource, sharedResources);
        _webView.setWebViewClient(client);
        _webView.setWebChromeClient(_webChromeClient);
        _webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        _webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        // Hardware layers on KitKat and later, software layers below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            _webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else {
            _webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        _webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        _webView.setScrollbarFadingEnabled(true);

        // Only an exact lowercase or uppercase "pdf" suffix matches: "a.pdf" does, "a.Pdf" does
        // not. Such URLs are encoded into an embedded online document viewer instead of being
        // loaded directly.
        if (url.endsWith("pdf") || url.endsWith("PDF")) {
            _webView.loadUrl("http://drive.google.com/viewerng/viewer?embedded=true&url=" + Uri.encode(url));
            //Remove the toolbar of pdf link.
            _webView.setWebViewClient(new WebViewClient(){
                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    _webView.loadUrl("javascript:(function() { " +
                            "document.querySelector('[role=\"toolbar\"]').remove();})()");
                }
            });
        } else {
            _webView.loadUrl(url);
        }

        return _containerView;
    }

    @SuppressWarnings("deprecation")
    private void updateActionBar(LayoutInflater inflaterForOnCreate) {
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        actionBar.setDisplayOptions(0, ActionBar.DISPLAY_SHOW_HOME);
        actionBar.setDisplayOptions(0, ActionBar.DISPLAY_SHOW_TITLE);
        actionBar.setDisplayShowCustomEnabled(true);

        View customActionBarView = inflaterForOnCreate.inflate(R.layout.inapp_webview_action_bar, null);
        actionBar.setCustomView(customActionBarView);

        _backButton = (ImageButton) customActionBarView.findViewById(R.id.webview_back_button);
        _backButton.setOnClickListener(_goBackClickListener);

        _forwardButton = (ImageButton) customActionBarView.findViewById(R.id.webview_forward_button);
        _forwardButton.setOnClickListener(_goForwardClickListener);

        // Enable/configure forward/back controls
        updateNavigationButtons();

        _cancelRefreshButton = (ImageButton) customActionBarView.findViewById(R.id.webview_cancel_refresh_button);
        _cancelRefreshButton.setOnClickListener(_cancelRefreshClickListener);
        updateProgress(_webView.getProgress());

        _externalButton = (ImageButton) customActionBarView.findViewById(R.id.webview_external_button);
        _externalButton.setOnClickListener(_openExternalClickListener);

        // Style values are optional; each null field leaves the layout's default for that property
        // untouched.
        ChromeStyleDescriptor style = _chromeCustomization.getStyleDescriptorFor(ChromeViewType.NAVIGATION_BAR_STYLE);
        if (style != null) {
            if (style.backgroundColor != null) {
                actionBar.setBackgroundDrawable(new ColorDrawable(style.backgroundColor));
                customActionBarView.setBackgroundColor(style.backgroundColor);
            }
            if (style.primaryColor != null) {
                _backButton.setColorFilter(style.primaryColor);
                _forwardButton.setColorFilter(style.primaryColor);
                _cancelRefreshButton.setColorFilter(style.primaryColor);
                _externalButton.setColorFilter(style.primaryColor);
            }
            if (style.primaryOpacity != null) {
                _backButton.setAlpha(style.primaryOpacity);
                _forwardButton.setAlpha(style.primaryOpacity);
                _cancelRefreshButton.setAlpha(style.primaryOpacity);
                _externalButton.setAlpha(style.primaryOpacity);
            }
        }
    }

    /**
     * Needs the buttons and web view set, which updateActionBar guarantees before the chrome
     * client can call this.
     */
    private void updateNavigationButtons() {
        _backButton.setEnabled(_webView.canGoBack());
        _forwardButton.setEnabled(_webView.canGoForward());
    }

    private void updateProgress(int progress) {
        // Skip updates once the fragment is no longer attached, since resources are resolved below.
        if (!isAdded()) {
            return;
        }

        // Shows the bar and the cancel icon only when a load is under way and the bar is hidden.
        // For example, 30 makes it visible, and a later 60 just sets progress.
        if (progress < 100 && _progressBar.getVisibility() == ProgressBar.GONE) {
            _progressBar.setVisibility(ProgressBar.VISIBLE);
            _cancelRefreshButton.setImageResource(R.drawable.ic_action_cancel);
            _cancelRefreshButton.setContentDescription(getResources().getString(R.string.webview_cancel_button));
        }
        _progressBar.setProgress(progress);
        // At 100 the bar hides and the button becomes refresh, matching the reload branch of its
        // click listener.
        if (progress == 100) {
            _progressBar.setVisibility(ProgressBar.GONE);
            _cancelRefreshButton.setImageResource(R.drawable.ic_action_refresh);
            _cancelRefreshButton.setContentDescription(getResources().getString(R.string.webview_refresh_button));
        }
    }

    /**
     * Forwards pause and resume to the web view; it is null if the view was never created.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (_webView != null) {
            _webView.onPause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (_webView != null) {
            _webView.onResume();
        }
    }
}
