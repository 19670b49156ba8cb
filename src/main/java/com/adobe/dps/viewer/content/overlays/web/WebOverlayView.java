package com.adobe.dps.viewer.content.overlays.web;

import android.annotation.SuppressLint;
import android.graphics.Rect;
import android.view.View;

import com.adobe.dps.viewer.analytics.ITrackableOverlay;
import com.adobe.dps.viewer.analytics.OverlayTracker;
import com.adobe.dps.viewer.articlemodel.Overlay;
import com.adobe.dps.viewer.articlemodel.WebviewOverlay;
import com.adobe.dps.viewer.collectionview.CollectionContext;
import com.adobe.dps.viewer.collectionview.DynamicContentContext;
import com.adobe.dps.viewer.content.IScalableContent;
import com.adobe.dps.viewer.content.delegates.ContentLifecycleDelegateFactory;
import com.adobe.dps.viewer.content.overlays.IOverlayView;
import com.adobe.dps.viewer.model.Article;
import com.adobe.dps.viewer.signal.SignalFactory;
import com.adobe.dps.viewer.utils.concurrent.ThreadUtils;
import com.adobe.dps.viewer.webview.DpsAbstractWebView;
import com.adobe.dps.viewer.webview.IDpsWebViewSetting;

import javax.inject.Inject;

/**
 * A view that displays the web content of a web view overlay. The overlay's settings (uri, scaling,
 * transparent background, user interaction) are applied to the underlying web view.
 */
@SuppressLint({ "SetJavaScriptEnabled" })
public class WebOverlayView extends DpsAbstractWebView implements IOverlayView,
        IScalableContent, ITrackableOverlay {

    // Read in the constructor body, so it must already be injected by the time the superclass
    // constructor returns; otherwise the call that creates the lifecycle delegate throws a
    // NullPointerException.
    @Inject
    ContentLifecycleDelegateFactory _contentLifecycleDelegateFactory;

    private final WebviewOverlay _overlay;

    /** Keeps track of original width and height of web view; needed due to scaling of layout */
    private int _origWidth;
    private int _origHeight;

    private float _localScalingFactor;

    private final OverlayTracker _tracker;

    /**
     * Constructs a new web view for the overlay using the provided collection context.
     *
     * @param collectionContext
     *            the collection context to construct the web view
     * @param dynamicContentContext
     *            the content context of the web view
     */
    public WebOverlayView(CollectionContext collectionContext,
            DynamicContentContext dynamicContentContext, WebviewOverlay overlay,
            SignalFactory signalFactory, ThreadUtils threadUtils) {
        // The dynamic content is cast to Article here and again for the tracker, so a context
        // holding any other content type throws ClassCastException during construction.
        super(IDpsWebViewSetting.WebViewType.OVERLAY, collectionContext, dynamicContentContext, overlay.id,
                ((Article) dynamicContentContext.getDynamicContent()).isMigrated());
        _overlay = overlay;
        _tracker = new OverlayTracker(_overlay,
                (Article) dynamicContentContext.getDynamicContent(),
                collectionContext.getCollectionElement());
        // These settings are copied from the overlay before the lifecycle delegate is created and
        // before postConstructInitialize() runs.
        _uri = _overlay.uri;
        _scaleContentToFit = _overlay.scaleContentToFit;
        _useTransparentBackground = _overlay.useTransparentBackground;
        _userInteractionEnabled = _overlay.userInteractionEnabled;

        _lifecycleDelegate = _contentLifecycleDelegateFactory.createWebOverlayLifecycleDelegate(
                this, overlay.autoStart, overlay.autoStartDelay, _collectionContext,
                _backgroundExecutor, signalFactory, threadUtils);

        postConstructInitialize();

        // Set content description for automation tests
        if (_overlay.contentDescriptionForAutomation != null) {
            _dpsCordovaWebView.getView().setContentDescription(
                    _overlay.contentDescriptionForAutomation);
        }

        // Set the scaling position on the web view
        // setting pivot x and y to 0,0 means that it is scaling from the upper left corner
        _dpsCordovaWebView.getView().setPivotX(0);
        _dpsCordovaWebView.getView().setPivotY(0);

    }

    public WebviewOverlay getArticleOverlay() {
        return _overlay;
    }

    @Override
    public void unloadContent() {
        super.unloadContent();
    }

    @Override
    public Overlay getData() {
        return _overlay;
    }

    @Override
    public DynamicContentContext getContentContext() {
        return _contentContext;
    }

    // Intentionally empty; scaling is handled only through setScalingFactor.
    @Override
    public void setViewportWhenScaled(Rect viewport, boolean keepWidth) {
        // do nothing
    }

    @Override
    public void setScalingFactor(float contentWidth, float contentHeight, Rect viewport,
            boolean keepWidth) {
        // The factor is the height-to-width ratio, e.g. 768 / 1024 = 0.75. It starts at 0, so a
        // first call with a ratio of 0 returns without touching the view. A width of 0 gives
        // Infinity or NaN, and Float.compare treats NaN as equal to itself.
        float originalLocalScale = _localScalingFactor;
        this._localScalingFactor = contentHeight / contentWidth;

        // do not change layout if the scale has not changed
        if (Float.compare(_localScalingFactor, originalLocalScale) == 0) {
            return;
        }

        View webView = _dpsCordovaWebView.getView();
        webView.setScaleX(_localScalingFactor);
        webView.setScaleY(_localScalingFactor);
        // Modify the layout parameters of the web view so the content occupies the correct
        // scaled size on the screen
        if (webView.getLayoutParams() != null) {
            // Record the original values once, so that later scalings are computed from them
            if (_origHeight < 1) {
                _origHeight = webView.getLayoutParams().height;
            }
            if (_origWidth < 1) {
                _origWidth = webView.getLayoutParams().width;
            }
            // Enlarges the layout by the inverse of the scale so the scaled view fills the
            // original box, e.g. 600 / 0.75 = 800, drawn at 0.75 gives 600 on screen.
            webView.getLayoutParams().height = Math.round(_origHeight / _localScalingFactor);
            webView.getLayoutParams().width = Math.round(_origWidth / _localScalingFactor);
        }
    }

    public OverlayTracker getTracker() {
        return _tracker;
    }

}
