/*
 * Shows an HTML article in a web view and keeps its scroll position in the collection element. The
 * constructor rejects a null URI, sets display flags, builds the lifecycle delegate and restores
 * the saved scroll unless a named anchor was given. Scroll changes are saved in unscaled pixels,
 * and restoring multiplies them back by the saved scale. A percentage position is first turned
 * into pixels by asking the page for its height. Touch rejection is decided once per gesture, on
 * its first event.
 */
package com.adobe.dps.viewer.content;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.Build;
import android.view.MotionEvent;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.adobe.dps.viewer.chrome.ChromeCustomization;
import com.adobe.dps.viewer.collectionview.CollectionContext;
import com.adobe.dps.viewer.collectionview.DynamicContentContext;
import com.adobe.dps.viewer.collectionview.controller.NavigationController;
import com.adobe.dps.viewer.collectionview.view.CollectionDrawerLayout;
import com.adobe.dps.viewer.content.delegates.ContentLifecycleDelegateFactory;
import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.debug.log.DpsLogCategory;
import com.adobe.dps.viewer.model.ArticleScrollPosition;
import com.adobe.dps.viewer.signal.SignalFactory;
import com.adobe.dps.viewer.utils.concurrent.CalledFromWrongThreadException;
import com.adobe.dps.viewer.utils.concurrent.ThreadUtils;
import com.adobe.dps.viewer.webview.DpsAbstractWebView;
import com.adobe.dps.viewer.webview.IDpsWebViewSetting;

import javax.inject.Inject;

@SuppressLint({ "SetJavaScriptEnabled" })
public class HtmlAssetView
  extends DpsAbstractWebView
{
  @Inject
  ChromeCustomization _chromeCustomization;
  @Inject
  ContentLifecycleDelegateFactory _contentLifecycleDelegateFactory;
  @Inject
  ThreadUtils _threadUtils;
  private final LoadPriority.ContentType _contentType;
  // Holds the decision made on the latest down event for all following events of that gesture.
  private boolean _forceRejectGesture = false;
  
  public HtmlAssetView(CollectionContext collectionContext, DynamicContentContext dynamicContentContext, Uri uri, LoadPriority.ContentType contentType, String namedAnchor, SignalFactory signalFactory, boolean flag)
  {
    super(IDpsWebViewSetting.WebViewType.ARTICLE, collectionContext, dynamicContentContext, "HTMLArticle", flag);
    if (uri == null) {
      throw new IllegalArgumentException("Uri is null");
    }
    this._contentType = contentType;
    this._namedAnchor.set(namedAnchor);
    this._uri = uri;
    this._scaleContentToFit = true;
    this._useTransparentBackground = false;
    this._userInteractionEnabled = true;
    // The injected factory and thread utilities must already be set here, or this call fails.
    this._lifecycleDelegate = this._contentLifecycleDelegateFactory.createHtmlAssetLifecycleDelegate(this, this._contentType, signalFactory, this._threadUtils);
    postConstructInitialize();
    getView().setContentDescription(this._contentContext.getDynamicContent().getTitle());
    // A named anchor takes priority: the saved scroll is only restored when no anchor was given.
    if (this._namedAnchor.get() == null) {
      scrollToLastSavedPosition();
    }
  }
  
  @SuppressLint({"NewApi"})
  public void navToNamedAnchor(String anchor)
  {
    // Throws rather than post, so callers must already be on the main thread.
    if (!this._threadUtils.isMainThread()) {
      throw new CalledFromWrongThreadException("Must be called on main/ui thread");
    }
    // String.valueOf turns a null anchor into the text "null", so the escaper never sees null.
    String script = "window.location.hash=" + toJavaScriptString(String.valueOf(anchor)) + ";";
    // Below API 19 the hash is changed in place by running the script; from 19 on the anchor is
    // stored and the whole content reloaded.
    if (Build.VERSION.SDK_INT < 19)
    {
      loadUrl("javascript:" + script);
      return;
    }
    this._namedAnchor.set(anchor);
    reloadContent();
  }
  
  private static String toJavaScriptString(String value)
  {
    StringBuilder builder = new StringBuilder(value.length() + 2);
    builder.append('"');
    for (int i = 0; i < value.length(); i++)
    {
      char c = value.charAt(i);
      if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
        builder.append(c);
      } else {
        builder.append(String.format("\\u%04x", Integer.valueOf(c)));
      }
    }
    builder.append('"');
    return builder.toString();
  }
  
  public void onScrollChanged(int left, int top, int oldLeft, int oldTop)
  {
    if ((left != oldLeft) || (top != oldTop))
    {
      // Saves nothing until a load was requested and both the content context and the Cordova view
      // exist.
      if ((this._hasLoadRequested) && (this._contentContext != null) && (this._dpsCordovaWebView != null))
      {
        // Stores the offset at unscaled size: top 300 at scale 1.5 saves 200.
        float unscaledTop = top / getWebViewClient().getScaleFactor();
        ArticleScrollPosition position = new ArticleScrollPosition((int)unscaledTop, getWebViewClient().getInitialScaleFactor());
        this._contentContext.getCollectionElement().setScrollPosition(position, new NavigationController.ScrollDescriptor(this, false), false);
        DpsLog.d(DpsLogCategory.WEBVIEW, "onScrollChanged(%s), scrollPosition saved (%s)", new Object[] { Integer.valueOf(top), position });
      }
    }
    else {
      return;
    }
  }
  
  public boolean rejectOnTouchEvent(MotionEvent event)
  {
    boolean hideDrawer = this._chromeCustomization.shouldHideDrawer();
    // Action 0 is ACTION_DOWN. A touch starting left of the drawer's swipe threshold is rejected,
    // but only while the drawer is not hidden.
    if (event.getAction() == 0) {
      if ((!hideDrawer) && (event.getRawX() < CollectionDrawerLayout.SWIPE_OPEN_THRESHOLD)) {
        this._forceRejectGesture = true;
      } else {
        this._forceRejectGesture = false;
      }
    }
    // Move and up events return the value decided on the down event.
    return this._forceRejectGesture;
  }
  
  public void scrollToLastSavedPosition()
  {
    final ArticleScrollPosition savedPosition = (ArticleScrollPosition)this._contentContext.getCollectionElement().getScrollPosition();
    if (savedPosition != null) {
      if (savedPosition.isPercentage()) {
        // Convert the percentage offset to pixels once the page height is known, then scroll again
        ((WebView)getView()).evaluateJavascript("document.body.scrollHeight", new ValueCallback<String>()
        {
          public void onReceiveValue(String scrollHeightValue)
          {
            DpsLog.d(DpsLogCategory.WEBVIEW, "scrollHeight=%s for %s", new Object[] { scrollHeightValue, HtmlAssetView.this._contentContext.getDynamicContent().getName() });
            Integer scrollHeight = Integer.valueOf(Integer.parseInt(scrollHeightValue));
            // A page height of zero or less leaves the position unchanged and scrolls nowhere.
            if (scrollHeight.intValue() > 0)
            {
              // The fraction offset is in percent: a height of 2000 with 25 gives 500 pixels.
              int pixelOffset = (int)Math.round(scrollHeight.intValue() * (savedPosition.getFractionOffset() / 100.0D));
              ArticleScrollPosition position = new ArticleScrollPosition(pixelOffset, HtmlAssetView.this.getWebViewClient().getScaleFactor());
              HtmlAssetView.this._contentContext.getCollectionElement().setScrollPosition(position, new NavigationController.ScrollDescriptor(HtmlAssetView.this, false), false);
              // The saved position is now in pixels, so this second call takes the pixel branch
              // and scrolls.
              HtmlAssetView.this.scrollToLastSavedPosition();
            }
          }
        });
      } else {
        int pixelOffset = savedPosition.getPixelOffset();
        float scaleFactor = savedPosition.getScaleFactor();
        // A missing scale factor falls back to 1, so the offset is used unscaled.
        if (Float.isNaN(scaleFactor)) {
          scaleFactor = 1.0F;
        }
        // Reverses the division done when saving: 200 stored at scale 1.5 scrolls to 300.
        int scrollY = (int)(pixelOffset * scaleFactor);
        DpsLog.d(DpsLogCategory.WEBVIEW, "scrollTo(%s) scaleFactor=%s, pixelOffset=%s", new Object[] { Integer.valueOf(scrollY), Float.valueOf(scaleFactor), Integer.valueOf(pixelOffset) });
        scrollTo(0, scrollY);
      }
    }
  }
}
