package com.adobe.dps.viewer.auth;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.adobe.dps.viewer.MainApplication;
import com.adobe.dps.viewer.R;
import com.adobe.dps.viewer.analytics.AnalyticsTracker;
import com.adobe.dps.viewer.chrome.ChromeAlertDialog;
import com.adobe.dps.viewer.chrome.ChromeCustomization;
import com.adobe.dps.viewer.chrome.ChromeStyleDescriptor;
import com.adobe.dps.viewer.chrome.ChromeTextView;
import com.adobe.dps.viewer.chrome.ChromeViewType;
import com.adobe.dps.viewer.collectionview.CollectionActivity;
import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.debug.log.DpsLogCategory;
import com.adobe.dps.viewer.entitlement.EntitlementService;
import com.adobe.dps.viewer.utils.DeviceUtils;
import com.adobe.dps.viewer.utils.FontUtils;
import com.adobe.dps.viewer.utils.HttpUtils;
import com.adobe.dps.viewer.utils.concurrent.BackgroundExecutor;
import com.adobe.dps.viewer.web.WebViewUtils;
import com.google.common.base.Strings;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

public class WebViewAuthenticationFragment extends DialogFragment {

   @Inject
   EntitlementService _entitlementService;
   @Inject
   DeviceUtils _deviceUtils;
   @Inject
   AnalyticsTracker _analyticsTracker;
   @Inject
   WebViewUtils _webViewUtils;
   @Inject
   BackgroundExecutor _executor;
   @Inject
   HttpUtils _httpUtils;
   @Inject
   ChromeCustomization _chromeCustomization;
   @Inject
   FontUtils _fontUtils;
   /**
    * Assigned in onCreateView; finishAuthentication hides it, so a redirect before the view exists
    * is not expected.
    */
   protected WebView _webViewAuth = null;
   private ChromeTextView _closeButton = null;
   private LinearLayout _view = null;
   /**
    * Read once in the constructor and reused both for the dialog's background and for styling the
    * error alert; it may be null, and every use checks for that.
    */
   private ChromeStyleDescriptor _ccsd = null;

   public WebViewAuthenticationFragment() {
      MainApplication.getApplication().getApplicationGraph().inject(this);

      setStyle(DialogFragment.STYLE_NO_TITLE, R.style.WebAuthenticationDialog);
      _ccsd = _chromeCustomization.getStyleDescriptorFor(ChromeViewType.NAVIGATION_BAR_STYLE);
   }


   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      _view = (LinearLayout) inflater.inflate(R.layout.view_authentication_web_view, container);

      setStyle(DialogFragment.STYLE_NO_TITLE, R.style.WebAuthenticationDialog);

      // Colour and opacity are applied separately, each only when the descriptor supplies it;
      // opacity is used as view alpha, where 0 is transparent and 1 is opaque.
      if (_ccsd != null) {
         Integer bgColor = _ccsd.backgroundColor;
         if (bgColor != null) {
            _view.setBackgroundColor(bgColor);
         }

         Float bgOpacity = _ccsd.backgroundOpacity;
         if (bgOpacity != null) {
            _view.setAlpha(bgOpacity);
         }
      }

      _webViewAuth = (WebView) _view.findViewById(R.id.authentication_view);
      // The viewer's WebView configuration is applied before the client is set and the page is
      // loaded, so the very first request already uses it.
      _webViewUtils.applyViewerConfig(_webViewAuth);

      _webViewAuth.setWebViewClient(new WebViewClient() {
         @Override
         public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // The redirect back into the app marks the end of the web login flow
            if (url.contains("aemm://auth")) {
               finishAuthentication(url);
               return false;
            }

            // Other URLs are loaded into this same WebView and the call returns true, which keeps
            // the whole login navigation inside the dialog.
            view.loadUrl(url);
            return true;
         }

         @Override
         public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // The three error callbacks only defer to the default handling, so a failed page stays
            // on screen until the user presses close.
            super.onReceivedError(view, request, error);
         }

         @Override
         public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
         }

         @Override
         public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            super.onReceivedHttpError(view, request, errorResponse);
         }
      });

      // The URL is loaded only after the client is attached, so even an immediate redirect passes
      // through shouldOverrideUrlLoading.
      String url = buildAuthenticationUrl();
      _webViewAuth.loadUrl(url);

      _closeButton = (ChromeTextView) _view.findViewById(R.id.auth_close);
      _closeButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            // The state-loss variant does not throw if the activity has already saved its state.
            dismissAllowingStateLoss();
         }
      });

      // Registering hooks the close button into navigation-bar styling, and the background colour
      // is then applied directly from the current descriptor.
      _chromeCustomization.registerViews(ChromeViewType.NAVIGATION_BAR_STYLE, _closeButton);
      ChromeStyleDescriptor styleDescriptor = _chromeCustomization.getStyleDescriptorFor(ChromeViewType.NAVIGATION_BAR_STYLE);

      if (styleDescriptor != null) {
         Integer bgColor = styleDescriptor.backgroundColor;
         if (bgColor != null) {
            _closeButton.setBackgroundColor(bgColor);
         }
      }

      // setStatusBarColor exists only from Lollipop (API 21), so older devices keep their default
      // status bar.
      if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
         ChromeStyleDescriptor statusStyleDescriptor = _chromeCustomization.getStyleDescriptorFor(ChromeViewType.STATUS_BAR_STYLE);
         if (statusStyleDescriptor != null && statusStyleDescriptor.backgroundColor != null) {
            getDialog().getWindow().setStatusBarColor(statusStyleDescriptor.backgroundColor);
         }
      }

      return _view;
   }


   @Override
   public void onDetach() {
      super.onDetach();
      Activity activity = getActivity();
      // Leaving the fragment resets the HUD state only when the host is a CollectionActivity;
      // other hosts are left untouched.
      if (activity instanceof CollectionActivity) {
         CollectionActivity collectionActivity = (CollectionActivity) activity;
         collectionActivity.getHudViewController().resetState();
      }
   }


   private void finishAuthentication(String url) {
      // Hiding the WebView first keeps the redirect page from showing while the dialog closes.
      _webViewAuth.setVisibility(View.INVISIBLE);

      Uri uri = Uri.parse(url);
      String errorCode = uri.getQueryParameter("errorCode");
      String requestId = uri.getQueryParameter("requestId");
      if (!Strings.isNullOrEmpty(errorCode)) {
         String errorMessage = uri.getQueryParameter("errorMessage");
         if ("user_cancelled".equals(errorCode)) {
            DpsLog.i(DpsLogCategory.AUTHENTICATION, "Web auth cancelled by user. %s: %s. RequestId: %s)", errorCode, errorMessage, requestId);
         }
         else {
            // The alert is attached to the current activity rather than to this fragment, which is
            // dismissed right afterwards, and it reuses the navigation-bar descriptor for its
            // look.
            ChromeAlertDialog dialog = new ChromeAlertDialog(MainApplication.getCurrentActivity(), _ccsd, _fontUtils);
            dialog.setMessage(R.string.authenticationWebError);
            dialog.setPositiveButton(R.string.alert_ok, null).show();
            if ("error".equals(errorCode)) {
               DpsLog.e(DpsLogCategory.AUTHENTICATION, "Web auth error. %s: %s. RequestId: %s)", errorCode, errorMessage, requestId);
            }
            else {
               DpsLog.e(DpsLogCategory.AUTHENTICATION, "Unknown web auth error. %s: %s. RequestId: %s)", errorCode, errorMessage, requestId);
            }
         }
      }
      else {
         DpsLog.i(DpsLogCategory.AUTHENTICATION, "Web auth success. RequestId: %s)", requestId);
      }

      dismissAllowingStateLoss();

      // This runs for every outcome, including cancel and error. Non-entitlements are cleared
      // before project info is refreshed, and an IOException from the refresh is only logged.
      _executor.execute(new Runnable() {
         @Override
         public void run() {
            _entitlementService.clearNonEntitlements();
            try {
               _entitlementService.refreshProjectInfo();
            } catch (IOException e) {
               DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "Integrators refresh failed");
            }
         }
      });
   }

   /**
    * Fills four template variables and expands the service's web-authentication base URL with
    * them. redirectUrl is itself a URI template whose query expansion names the three parameters
    * that finishAuthentication reads back. It is protected, so a subclass can supply another URL.
    */
   protected String buildAuthenticationUrl() {
      Map<String, String> replacementMap = new HashMap<>();
      replacementMap.put("uuid", _analyticsTracker.getDeviceId());
      replacementMap.put("bundleVersion", _deviceUtils.getMarketingVersion());
      replacementMap.put("bundleId", _entitlementService.getBundleId());
      replacementMap.put("redirectUrl", "aemm://auth{?errorCode,errorMessage,requestId}");
      return _httpUtils.expandTemplates(_entitlementService.getWebAuthenticationBaseURL(), replacementMap);
   }


   public static void showAuthenticationDialog(Activity activity) {
      FragmentManager fm = null;

      // A null activity, or an activity without a fragment manager, makes this method do nothing.
      if (activity != null) {
         fm = activity.getFragmentManager();
      }

      if (fm != null) {
         Fragment frag = fm.findFragmentByTag("WebViewAuthenticationFragment");
         if (frag == null) {
            WebViewAuthenticationFragment f = new WebViewAuthenticationFragment();
            f.show(fm, "WebViewAuthenticationFragment");
            // Running pending transactions at once makes the tag findable right away, so a quick
            // second call sees the first dialog and does not add another.
            fm.executePendingTransactions();
         }
      }
   }
}
