/*
 * Loads and unloads an HTML asset's web view as the asset moves through the lifecycle states. It
 * loads when the asset is near or in view, unloads when it goes outside, and unloads and releases
 * the web view on EXIT_FAR. Appear and disappear events are sent only for loaded content. Each web
 * view operation is posted to the UI thread through postExclusively. Before posting, it removes
 * any pending load or unload, so only the latest of those two actions is queued.
 */
package com.adobe.dps.viewer.content.delegates;

import com.adobe.dps.viewer.collectionview.controller.WindowLocation;
import com.adobe.dps.viewer.content.LoadPriority;
import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.debug.log.DpsLogCategory;
import com.adobe.dps.viewer.signal.SignalFactory;
import com.adobe.dps.viewer.utils.concurrent.ThreadUtils;
import com.adobe.dps.viewer.webview.DpsAbstractWebView;

public class HtmlAssetLifecycleDelegate extends ContentLifecycleDelegate implements IHtmlLifecycle {

    /**
     * This is the same object passed to super as the content, kept here with its concrete type.
     */
    private final DpsAbstractWebView _dpsAbstractWebView;
    private final ThreadUtils _threadUtils;
    /**
     * Makes the remove-then-post sequence atomic, so two threads cannot each leave a runnable
     * queued.
     */
    private final Object _loadContentLock = new Object();


    HtmlAssetLifecycleDelegate(DpsAbstractWebView dpsAbstractWebView, LoadPriority.ContentType type,
                               SignalFactory signalFactory, ThreadUtils threadUtils) {
        super(dpsAbstractWebView, type, signalFactory);
        _dpsAbstractWebView = dpsAbstractWebView;
        _threadUtils = threadUtils;
    }

    @Override
    public void onInView() {
        // The state is IN_VIEW before loading starts, so onPageFinished can send the appear event
        // once the load finishes.
        super.onInView();
        DpsLog.d(DpsLogCategory.WEBVIEW, "onInView() %s@%s", HtmlAssetLifecycleDelegate.class.getSimpleName(), hashCode());

        // html asset has not loaded content, load now; if it has, dispatch appear
        if (!_dpsAbstractWebView.hasLoadCompleted()) {
            loadContent();
        }
        else {
            _dpsAbstractWebView.dispatchOnAppear();
        }
    }

    @Override
    public void onExitInView() {
        super.onExitInView();
        DpsLog.d(DpsLogCategory.WEBVIEW, "onExitInView() %s@%s", HtmlAssetLifecycleDelegate.class.getSimpleName(), hashCode());

        // Disappear is sent only for loaded content, to match the appear events.
        if (_dpsAbstractWebView.hasLoadCompleted()) {
            _dpsAbstractWebView.dispatchOnDisappear();
        }
    }

    @Override
    public void onNear(int pos, WindowLocation location) {
        super.onNear(pos, location);
        DpsLog.d(DpsLogCategory.WEBVIEW, "onNear() %s@%s", HtmlAssetLifecycleDelegate.class.getSimpleName(), hashCode());

        // html content isn't loaded, load now
        if (!_dpsAbstractWebView.hasLoadCompleted()) {
            // Preloads the asset so it is ready when it scrolls into view.
            loadContent();
        }
    }

    @Override
    public void onOutside() {
        super.onOutside();
        DpsLog.d(DpsLogCategory.WEBVIEW, "onOutside() %s@%s", HtmlAssetLifecycleDelegate.class.getSimpleName(), hashCode());

        unloadContent();
    }

    @Override
    public void onExitFar() {
        super.onExitFar();
        DpsLog.d(DpsLogCategory.WEBVIEW, "onExitFar() %s@%s", HtmlAssetLifecycleDelegate.class.getSimpleName(), hashCode());

        releaseContent();
    }

    @Override
    public void onUnfocus() {
        super.onUnfocus();
        DpsLog.d(DpsLogCategory.WEBVIEW, "onUnfocus() %s@%s", HtmlAssetLifecycleDelegate.class.getSimpleName(), hashCode());

        // The enum order is EXIT_FAR, OUTSIDE, FAR, NEAR, IN_VIEW. Inside the window (FAR through
        // IN_VIEW) the asset is marked to reload; otherwise it is unloaded.
        if (_state.ordinal() > LifecycleState.OUTSIDE.ordinal()) {
            _dpsAbstractWebView.forceNextReload();
        }
        else {
            unloadContent();
        }
    }

    @Override
    public void onPageFinished() {

        // If the asset left the view before loading finished, no appear event is sent.
        if (_state == LifecycleState.IN_VIEW) {

            DpsLog.d(DpsLogCategory.WEBVIEW, "onPageFinished() %s@%s", HtmlAssetLifecycleDelegate.class.getSimpleName(), hashCode());
            _dpsAbstractWebView.dispatchOnAppear();
        }
    }

    /**
     * The runnables are held in fields so the same instance can later be removed from the UI
     * queue.
     */
    private Runnable _loadRunnable = new Runnable() {
        @Override
        public void run() {
            _dpsAbstractWebView.loadContent();
        }
    };

    private Runnable _unloadRunnable = new Runnable() {
        @Override
        public void run() {
            _dpsAbstractWebView.unloadContent();
        }
    };

    private Runnable _releaseRunnable = new Runnable() {
        @Override
        public void run() {
            _dpsAbstractWebView.unloadContent();
            _dpsAbstractWebView.releaseWebView();
        }
    };

    private void loadContent() {
        postExclusively(_loadRunnable);
    }

    private void unloadContent() {
        postExclusively(_unloadRunnable);
    }

    private void releaseContent() {
        postExclusively(_releaseRunnable);
    }

    private void postExclusively(Runnable runnable) {
        synchronized(_loadContentLock) {
            removeSupercededCallbacks();
            _threadUtils.postOnUiThread(runnable, 0L, true);
        }
    }

    /**
     * The release runnable is never removed here. Example: a queued load followed by onOutside
     * removes the load and posts the unload, so only the unload runs.
     */
    private void removeSupercededCallbacks() {
        _threadUtils.removeUiThreadRunnable(_unloadRunnable);
        _threadUtils.removeUiThreadRunnable(_loadRunnable);
    }

}
