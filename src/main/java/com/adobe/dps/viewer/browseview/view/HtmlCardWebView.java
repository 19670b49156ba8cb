/*
 * Web view that shows one HTML card from a collection's dynamic content, scaled to fit, opaque and
 * interactive. The constructor configures the base view and creates a tile-foreground HTML asset
 * lifecycle delegate. It also registers a blocker that keeps the card from counting as visible.
 * When the page finishes loading, onPageFinished fades the view in over 300 ms and lifts that
 * blocker as the fade begins.
 */
package com.adobe.dps.viewer.browseview.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;

import com.adobe.dps.viewer.collectionview.CollectionContext;
import com.adobe.dps.viewer.collectionview.DynamicContentContext;
import com.adobe.dps.viewer.content.LoadPriority;
import com.adobe.dps.viewer.content.delegates.ContentLifecycleDelegateFactory;
import com.adobe.dps.viewer.webview.DpsAbstractWebView;
import com.adobe.dps.viewer.webview.IDpsWebViewSetting;

import javax.inject.Inject;

public class HtmlCardWebView extends DpsAbstractWebView {
    @Inject ContentLifecycleDelegateFactory _contentLifecycleDelegateFactory;
    /**
     * Private token for this card's blocker; the same instance must be passed to
     * addVisibilityBlocker and removeVisibilityBlocker so the delegate can match them.
     */
    private final Object HTMLCARD_VISIBILITY_BLOCKER = new Object();

    public HtmlCardWebView(CollectionContext cctx, DynamicContentContext dctx, Uri uri) {
        super(IDpsWebViewSetting.WebViewType.CARD, cctx, dctx, "HTMLCard", false);
        // The null check runs only after the superclass constructor has already executed with the
        // other arguments.
        if (uri == null) {
            throw new IllegalArgumentException("Uri is null");
        }
        _uri = uri;
        _scaleContentToFit = true;
        _useTransparentBackground = false;
        _userInteractionEnabled = true;
        // Requires the injected factory and the inherited _signalFactory and _threadUtils to be
        // set before this line, and the delegate must exist before the blocker is added to it
        // below.
        _lifecycleDelegate = _contentLifecycleDelegateFactory.createHtmlAssetLifecycleDelegate(this, LoadPriority.ContentType.TILE_FOREGROUND, _signalFactory, _threadUtils);
        postConstructInitialize();
        // Keep the card hidden until its page has finished loading and starts fading in
        _lifecycleDelegate.addVisibilityBlocker(HTMLCARD_VISIBILITY_BLOCKER);
        View v = _dpsCordovaWebView.getView();
        v.setContentDescription(dctx.getDynamicContent().getTitle());
        // A top-left pivot makes any scaling of the card grow from that corner rather than from
        // its centre.
        v.setPivotX(0);
        v.setPivotY(0);
        v.setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    public void onPageFinished() {
        super.onPageFinished();
        ObjectAnimator animation = ObjectAnimator.ofFloat(_dpsCordovaWebView.getView(), View.ALPHA, 0f, 1f);
        animation.setDuration(300);
        animation.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Removing the blocker at the start rather than the end lets the delegate treat
                // the card as visible for the whole fade.
                getLifecycleDelegate().removeVisibilityBlocker(HTMLCARD_VISIBILITY_BLOCKER);
            }
        });
        animation.start();
    }

}
