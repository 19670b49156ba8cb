/*
 * Dagger singleton that builds lifecycle delegates for HTML assets and web overlays. The
 * delegates' constructors are package-private, so code outside this package creates them through
 * this factory. It keeps no state: each call passes its arguments unchanged to a new delegate.
 */
package com.adobe.dps.viewer.content.delegates;

import com.adobe.dps.viewer.collectionview.CollectionContext;
import com.adobe.dps.viewer.content.LoadPriority;
import com.adobe.dps.viewer.content.overlays.web.WebOverlayView;
import com.adobe.dps.viewer.signal.SignalFactory;
import com.adobe.dps.viewer.utils.concurrent.ThreadUtils;
import com.adobe.dps.viewer.webview.DpsAbstractWebView;

import java.util.concurrent.Executor;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ContentLifecycleDelegateFactory {
    @Inject
    public ContentLifecycleDelegateFactory() {

    }

    /**
     * The web view is both the content and the view that the delegate loads and unloads.
     */
    public HtmlAssetLifecycleDelegate createHtmlAssetLifecycleDelegate(DpsAbstractWebView content,
                                         LoadPriority.ContentType type,
                                         SignalFactory signalFactory, ThreadUtils threadUtils){
        return new HtmlAssetLifecycleDelegate(content, type, signalFactory, threadUtils);
    }

    public WebOverlayLifecycleDelegate createWebOverlayLifecycleDelegate(WebOverlayView content,
                                                                         boolean shouldAutoStart,
                                                                         int autoStartDelay,
                                                                         CollectionContext collectionContext,
                                                                         Executor autoStartExecutor,
                                                                         SignalFactory signalFactory,
                                                                         ThreadUtils threadUtils) {

        // The flags and the executor go to OverlayLifecycleDelegate; the flags are also kept by
        // the overlay delegate itself.
        return new WebOverlayLifecycleDelegate(content, shouldAutoStart, autoStartDelay, collectionContext,
                                               autoStartExecutor, signalFactory, threadUtils);
    }
}
