package com.adobe.dps.viewer.content;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.View;

import com.adobe.dps.viewer.MainApplication;
import com.adobe.dps.viewer.articlemodel.Asset;
import com.adobe.dps.viewer.articlemodel.PdfAsset;
import com.adobe.dps.viewer.collectionview.CollectionContext;
import com.adobe.dps.viewer.collectionview.controller.WindowLocation;
import com.adobe.dps.viewer.content.delegates.ContentLifecycleDelegate;
import com.adobe.dps.viewer.content.delegates.IContentLifecycle;
import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.debug.log.DpsLogCategory;
import com.adobe.dps.viewer.image.RefCountedBitmap;
import com.adobe.dps.viewer.signal.SignalFactory;
import com.adobe.dps.viewer.utils.BitmapUtils;
import com.adobe.dps.viewer.utils.UiUtils;
import com.adobe.dps.viewer.utils.concurrent.CalledFromWrongThreadException;
import com.adobe.dps.viewer.utils.concurrent.ThreadUtils;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.inject.Inject;

/**
 * This is the view widget we use to display the content of an asset. This class handles the rendering of the
 * content through the renderer and drawing to the canvas.
 */
public class AssetView extends View implements IContent, IScalableContent, OnImmediateScreenChangeListener {

    /**
     * These fields are null until the application graph injects them in the constructor, so no
     * code may use them before that call.
     */
    @Inject
    ThreadUtils _threadUtils;
    @Inject
    MemoryManager _memoryManager;
    @Inject
    BitmapUtils _bitmapUtils;

    // Viewport, always in device pixels
    protected final Rect _currentViewport = new Rect();
    // The currently loading bitmap
    private ListenableFuture<RefCountedBitmap> _future = null;

    // The bitmap that is waiting to be drawn. Will be copied to the canvas on next draw and it removed
    protected RefCountedBitmap _postedBitmap = null;
    protected RefCountedBitmap _canvasBitmap = null;

    // This scaling factor is the result of device/baseScaling * deviceScaling. Therefore, the computed is
    // always in device pixels and the bitmap that is rendered is displayed in device pixel space so that
    // there is no need to downscale when copying it to android's canvas once we want to draw it.
    protected float _scalingFactor = 1;
    protected float _scalingFactorAdjuster = 1;
    protected float _anchorScalingFactor = 1;

    // True when an on-going scaling transformation is active
    private boolean _scaleActive;
    protected boolean _isBitmapRendered = false; // True after completed async render successfully

    protected final CollectionContext _context;
    protected final Asset _asset;
    protected final AbstractRenderer _renderer;
    protected final Rect _canvasBitmapRect = new Rect();
    protected final ContentLifecycleDelegate _lifecycleDelegate;
    protected final LoadPriority.ContentType _contentType;

    /**
     * Fixed at construction. getMemoryEstimate returns either this value or 0, depending on
     * lifecycle state and content type.
     */
    private final int _memoryEstimate;
    private boolean _shouldRenderAsset = false;
    /**
     * Starts true so that the first delayed post in postLoadContent is accepted. It is false while
     * the runnable is queued and goes back to true when the runnable finishes, even if it throws.
     */
    private boolean _loadRunnableCompleted = true;
    /**
     * Chooses between load and unload when it runs, not when it is posted. The value of
     * _shouldRenderAsset at that moment decides, so the latest lifecycle callback wins.
     */
    private final Runnable _loadAndUnloadRunnable = new Runnable() {
        @Override
        public void run() {
            try{
                if (_shouldRenderAsset) {
                    loadContent(ThreadPreference.BACKGROUND);
                } else {
                    cancelAndReset();
                }
            } finally {
                _loadRunnableCompleted = true;
            }
        }
    };

    public AssetView(CollectionContext context, Asset asset, AbstractRenderer renderer, LoadPriority.ContentType contentType, float baseScaling, float deviceScaling, final SignalFactory signalFactory) {
        super(context.getActivity());
        // Injection must come before the memory estimate below, which uses _bitmapUtils.
        MainApplication.getApplication().getApplicationGraph().inject(this);
        if (renderer == null) {
            throw new IllegalArgumentException("Renderer is null");
        }
        if (asset == null) {
            throw new IllegalArgumentException("Asset is null");
        }
        if (asset.size == null) {
            throw new IllegalArgumentException("Asset size is null");
        }
        _context = context;
        _asset = asset;
        _renderer = renderer;
        _contentType = contentType;
        _scalingFactorAdjuster = deviceScaling;

        // Only PDF assets are scaled for the estimate; other assets are estimated at their raw
        // size. For example, a 1024x768 PdfAsset with baseScaling 0.5 and deviceScaling 2 uses a
        // factor of 1.0, so it is estimated as a 1024x768 ARGB_8888 bitmap.
        float estimateScalingFactor = 1;
        if (_asset instanceof PdfAsset) {
            estimateScalingFactor = baseScaling * _scalingFactorAdjuster;
        }

        _memoryEstimate = _bitmapUtils.getEstimatedBitmapSizeInBytes(
                Math.round(_asset.size.width * estimateScalingFactor),
                Math.round(_asset.size.height * estimateScalingFactor),
                Bitmap.Config.ARGB_8888);
        // Each transition first removes any queued load/unload runnable so that a late run cannot
        // undo it. It then sets _shouldRenderAsset before loading or unloading, because postBitmap
        // and the runnable both read that flag.
        _lifecycleDelegate = new ContentLifecycleDelegate(this, contentType, signalFactory) {
            @Override
            public void onNear(int priority, WindowLocation windowLocation) {
                super.onNear(priority, windowLocation);
                _renderer.setLoadPriority(new LoadPriority(contentType, IContentLifecycle.LifecycleState.NEAR, priority));
                _threadUtils.removeUiThreadRunnable(_loadAndUnloadRunnable);
                _loadRunnableCompleted = true;
                _shouldRenderAsset = true;
                loadContent(ThreadPreference.BACKGROUND);
            }

            @Override
            public void onInView() {
                super.onInView();
                _renderer.setLoadPriority(new LoadPriority(contentType, IContentLifecycle.LifecycleState.IN_VIEW, 0));
                _threadUtils.removeUiThreadRunnable(_loadAndUnloadRunnable);
                _loadRunnableCompleted = true;
                _shouldRenderAsset = true;
                loadContent(ThreadPreference.BACKGROUND);
            }

            @Override
            public void onFar(int priority, WindowLocation windowLocation) {
                super.onFar(priority, windowLocation);
                // Background content stays rendered while FAR and other types unload. This matches
                // getMemoryEstimate, which reports 0 at FAR for non-background types.
                switch (contentType) {
                    case OVERLAY_BACKGROUND:
                    case TILE_BACKGROUND:
                        _renderer.setLoadPriority(new LoadPriority(contentType, IContentLifecycle.LifecycleState.FAR, priority));
                        _threadUtils.removeUiThreadRunnable(_loadAndUnloadRunnable);
                        _loadRunnableCompleted = true;
                        _shouldRenderAsset = true;
                        loadContent(ThreadPreference.BACKGROUND);
                        break;
                    default:
                        _threadUtils.removeUiThreadRunnable(_loadAndUnloadRunnable);
                        _loadRunnableCompleted = true;
                        _shouldRenderAsset = false;
                        unloadInternal();
                        break;
                }
            }

            @Override
            public void onOutside() {
                super.onOutside();
                _threadUtils.removeUiThreadRunnable(_loadAndUnloadRunnable);
                _loadRunnableCompleted = true;
                _shouldRenderAsset = false;
                unloadInternal();
            }

            @Override
            public void onExitFar() {
                super.onExitFar();
                _threadUtils.removeUiThreadRunnable(_loadAndUnloadRunnable);
                _loadRunnableCompleted = true;
                _shouldRenderAsset = false;
                unloadInternal();
            }
        };
        // Visibility starts blocked. setReadyState removes the blocker only when a bitmap reaches
        // FULL.
        _lifecycleDelegate.addVisibilityBlocker(this);
    }

    /**
     * Returns the lifecycle delegate of this content.
     *
     * @return the lifecycle delegate of this content.
     */
    @Override
    public ContentLifecycleDelegate getLifecycleDelegate() {
        return _lifecycleDelegate;
    }

    @Override
    public void onImmediateScreenEnter() {
        // Only background content renders synchronously on immediate screen enter; other types
        // wait for their lifecycle callbacks.
        switch (_contentType) {
            case OVERLAY_BACKGROUND:
            case TILE_BACKGROUND:
                _shouldRenderAsset = true;
                loadContent(ThreadPreference.MAIN);
                break;
        }
    }

    @Override
    public void onImmediateScreenExit() {
    }

    /**
     * immediately=true cancels any in-flight render and queues the runnable with no delay.
     * immediately=false queues it after 500 ms, but only if no earlier run is pending, so repeated
     * calls collapse into one run.
     */
    private synchronized void postLoadContent(boolean immediately) {
        if (!_threadUtils.isMainThread()) {
            throw new CalledFromWrongThreadException("Must call on main thread. Variables not protected");
        }
        if (immediately) {
            // Load bitmap immediately on the UI thread
            _isBitmapRendered = false;
            _loadRunnableCompleted = false;

            if (_future != null) {
                _future.cancel(true);
            }

            // Follow path same path as if _loadAndUnloadRunnable would get executed
            _threadUtils.postOnUiThread(_loadAndUnloadRunnable, 0, true);
        } else if (_loadRunnableCompleted){
            _loadRunnableCompleted = false;
            _isBitmapRendered = false;
            _threadUtils.postOnUiThread(_loadAndUnloadRunnable, 500, true);
        }
    }

    private synchronized void loadContent(ThreadPreference thread) {

        if (!_threadUtils.isMainThread()) {
            throw new CalledFromWrongThreadException("Must be called on main/ui thread");
        }
        // postBitmap sets this flag; cancelAndReset and postLoadContent clear it. While it is
        // true, repeated lifecycle callbacks do nothing.
        if (_isBitmapRendered) {
            // Already loading/done. Cancel the current job if you want to reload.
            return;
        }
        // A scalable renderer never loads at the anchor scale or outside IN_VIEW.
        if (_renderer.isViewportScalable() &&
                (_scalingFactor == _anchorScalingFactor ||
                _lifecycleDelegate.getLifecycleState() != IContentLifecycle.LifecycleState.IN_VIEW)) {
            // A scalable renderer only loads when scaled and in view
            return;
        }

        // MAIN renders synchronously and blocks the UI thread. Any failure clears the view, and an
        // OutOfMemoryError is also reported to the memory manager.
        if (thread == ThreadPreference.MAIN) {
            // Load bitmap immediately on the UI thread
            DpsLog.v(DpsLogCategory.PERFORMANCE, "%d %d AssetView.loadContent render()", SystemClock.uptimeMillis(), hashCode());
            if (_future != null) {
                _future.cancel(true);
            }
            try {
                DpsLog.d(DpsLogCategory.ARTICLE_VIEW, "Rendering on ui thread: %s : %d : %s  : %s", this.getClass().getSimpleName(), this.hashCode(), _contentType, _asset.uri);
                RefCountedBitmap bitmap = _renderer.render();
                postBitmap(bitmap);
            } catch (InterruptedException e) {
                DpsLog.e(DpsLogCategory.ARTICLE_VIEW, e, "Interrupted while synchronously displaying poster!");
                cancelAndReset();
            } catch (ExecutionException e) {
                DpsLog.e(DpsLogCategory.ARTICLE_VIEW, e, "Exception thrown while synchronously displaying poster!");
                cancelAndReset();
            } catch (OutOfMemoryError e) {
                DpsLog.w(DpsLogCategory.MEMORY, "OutOfMemoryError - thread: %s, lifecycle state: %s, Asset: %s", thread, _lifecycleDelegate.getLifecycleState(), _asset.uri);
                cancelAndReset();
                _memoryManager.onOutOfMemory(_asset, _lifecycleDelegate.getLifecycleState());
            }
        } else {
            // Do not attempt to load bitmap if already in progress
            if (_future != null) {
                // Only one async render runs at a time. _future is cleared in postBitmap, in
                // onFailure or in cancelAndReset.
                return;
            }

            // Immediately return here if already outside, wiggle room for thread sync
            if (_lifecycleDelegate.getLifecycleState() == IContentLifecycle.LifecycleState.OUTSIDE) {
                return;
            }

            DpsLog.v(DpsLogCategory.PERFORMANCE, "%d %d AssetView.loadContent renderAsync() %s", SystemClock.uptimeMillis(), hashCode(), _asset.uri);
            // onFailure may run off the main thread, so it clears _future under the view lock.
            // Cancellations are not logged because this class cancels futures deliberately.
            // postBitmap requires the main thread, so onSuccess hops there when needed.
            _future = _renderer.renderAsync(new FutureCallback<RefCountedBitmap>() {

                @Override
                public void onFailure(Throwable error) {
                    if (error instanceof OutOfMemoryError) {
                        DpsLog.w(DpsLogCategory.MEMORY, "OutOfMemoryError - thread: %s, lifecycle state: %s, Asset: %s", thread, _lifecycleDelegate.getLifecycleState(), _asset.uri);
                        _memoryManager.onOutOfMemory(_asset, _lifecycleDelegate.getLifecycleState());
                    } else if (!(error instanceof CancellationException)) {
                        DpsLog.w(DpsLogCategory.ARTICLE_VIEW, error, "Failed to render Asset, lifecycle state: %s, Asset: %s", _lifecycleDelegate.getLifecycleState(), _asset.uri);
                    }
                    synchronized (AssetView.this) {
                        if (_future != null && _future.isDone()) {
                            _future = null;
                        }
                    }
                }

                @Override
                public void onSuccess(final RefCountedBitmap bitmap) {
                    if (_threadUtils.isMainThread()) {
                        postBitmap(bitmap);
                    } else {
                        _threadUtils.postOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                postBitmap(bitmap);
                            }
                        }, 0, false);
                    }
                }
            });
        }
    }

    public enum ThreadPreference {
        MAIN, BACKGROUND
    }

    /**
     * Mirrors which states load content. Viewport types use memory only IN_VIEW, background types
     * in IN_VIEW, NEAR and FAR, and all other types in IN_VIEW and NEAR.
     */
    @Override
    public int getMemoryEstimate(IContentLifecycle.LifecycleState lifecycleState) {
        switch (lifecycleState) {
            case IN_VIEW:
                return _memoryEstimate;
            case NEAR:
                switch (_contentType) {
                    case OVERLAY_VIEWPORT:
                    case TILE_VIEWPORT:
                        return 0;
                    default:
                        return _memoryEstimate;
                }
            case FAR:
                switch (_contentType) {
                    case OVERLAY_BACKGROUND:
                    case TILE_BACKGROUND:
                        return _memoryEstimate;
                    default:
                        return 0;
                }
            case OUTSIDE:
            case EXIT_FAR:
                return 0;
        }
        // Reached only for a state the switch does not list.
        throw new IllegalArgumentException("Unhandled state: " + lifecycleState);
    }

    /**
     * Set the current scaling factor and original (base) transform. When this is called, the internal state will be updated
     * to reflect the new scaling. Based on the active state, the bitmap will be loaded depending on if it is a current bitmap
     * following this change.
     *
     * @param baseFactor        The factor of the base transform, translation+scale+rotate to fit the article to the collection view
     *                          without rotation. This base matrix is always a translate, rotate followed by a scaling.
     * @param userScaleFactor   The user's current pinch zoom factor, this is always a scaling factor and by definition
     *                          does not modify the current rotation. This matrix is always just a scaling factor.
     * @param relativeViewport The currently set window, or null if no window is set. If no window is set, then the entire
     *                          content is split into sub-tiles. In the the interactive/scaling mode, no override rect
     *                          will be set, but the current viewport rect will be passed so that we can use that for
     *                          a subtile request.
     * @param reset             This flag is simply to indicate the current mode of the interaction. If this view
     *                          supports viewport scaling, then this flag indicates that the view should re-render based
     *                          on the final values of the passed in factors and viewport. If marked as false, a lower
     *                          resolution image is used as a temporary stand-in for the remainder of the current
     *                          interactive scaling stream, as such, the scaling factor SHOULD be set on the renderer.
     *
     */
    @Override
    public void setScalingFactor(float baseFactor, float userScaleFactor, Rect relativeViewport, boolean reset) {
        // Computed scaling is always in device pixels, so include the device scaling factor here
        float tempScalingFactor = userScaleFactor * _scalingFactorAdjuster;
        // Both factors include device scaling. For example, userScaleFactor 2, baseFactor 1 and
        // deviceScaling 1.5 give a scaling of 3.0 against an anchor of 1.5. When the user scale
        // equals the base, the two are equal and loadContent skips the load.
        _anchorScalingFactor = baseFactor * _scalingFactorAdjuster;
        // Active simply turns off user-based posting and asks that the user continue rendering at a lower res
        // during an interactive transition
        _scaleActive = !reset;
        if (_renderer.isViewportScalable()) {
            // A zero or negative scale is rejected only for scalable renderers.
            if (tempScalingFactor <= 0) {
                throw new IllegalArgumentException("Scaling factor must be greater than 0");
            }
            // The renderer is told only when the scale actually changes.
            if (tempScalingFactor != _scalingFactor) {
                _scalingFactor = tempScalingFactor;
                _renderer.setScalingFactor(_anchorScalingFactor, _scalingFactor);
            }
            // Wants to set viewport
            if (!_currentViewport.equals(relativeViewport)) {
                if (relativeViewport != null) {
                    _currentViewport.set(relativeViewport);
                } else {
                    _currentViewport.setEmpty();
                }
                _renderer.setViewport(relativeViewport);
            }
            // Reset clears the displayed bitmap first. At the anchor scale it blocks visibility
            // and does not reload. Otherwise it loads immediately only if the viewport overlaps
            // the view and the content is IN_VIEW; if not, the view stays cleared.
            if (reset) {
                // Interaction has stopped. Start a meaningful image load immediately
                cancelAndReset();
                // If the currently displayed content is at the normal scaling factor, we don't have to reload the image
                if (_scalingFactor == _anchorScalingFactor) {
                    _lifecycleDelegate.addVisibilityBlocker(this);
                    return;
                } else if (isRelativeRectInViewBounds(relativeViewport) && _lifecycleDelegate.getLifecycleState() == IContentLifecycle.LifecycleState.IN_VIEW) {
                    postLoadContent(true);
                    return;
                }
            }
        } else {
            // Still set scaling factor, in case we need to do a forced update on a non-scalable renderer
            _scalingFactor = tempScalingFactor;
            // A non-scalable renderer receives the anchor for both factors, so it renders at base
            // scale whatever the user zoom.
            _renderer.setScalingFactor(_anchorScalingFactor, _anchorScalingFactor);
        }

    }

    /**
     * This function is used to set the viewport. By calling this, we are saying to modify
     * the current scaling/presentation matrix so that only this viewport portion is fetched/displayed.
     * If reset is true, we are saying the updates to this viewport have now stopped and we can display
     * what we have (or request a high-res version of the new viewport).
     *
     * @param relativeViewport The viewport to set to
     * @param doLoad      if animation ended, do a full load
     *
     */
    @Override
    public synchronized void setViewportWhenScaled(Rect relativeViewport, boolean doLoad) {
        boolean hasViewport = _renderer.isViewportScalable();
        // With doLoad=false the viewport is always applied. With doLoad=true it is applied only if
        // it changed.
        if (hasViewport && (!_currentViewport.equals(relativeViewport) || !doLoad)) {
            if (relativeViewport != null) {
                _currentViewport.set(relativeViewport);
            } else {
                _currentViewport.setEmpty();
            }
            // While a render is in flight, only the stored viewport changes. postBitmap later
            // compares it with the bitmap's viewport and schedules a reload if they differ.
            if (_future != null) {
                return;
            }
            _renderer.setViewport(relativeViewport);
            // Only load if not running as part of an interactive stream, and if we are within view and inside our visibility bounds
            if (!_scaleActive &&
                    _lifecycleDelegate.getLifecycleState() == IContentLifecycle.LifecycleState.IN_VIEW &&
                    isRelativeRectInViewBounds(relativeViewport)) {
                // The flag is inverted: doLoad=true gives the delayed, coalesced load, and
                // doLoad=false gives the immediate one.
                postLoadContent(!doLoad);
                return;
            }
            // Important to at least cancel old requests so we don't apply them
            cancelAndReset();
        }
    }

    /**
     * Called after the bitmap has been prepared for drawing. This method will be called from the main/ui thread.
     * @param bitmap The resulting bitmap and viewport from the rendering task (if any)
     */
    protected synchronized void postBitmap(RefCountedBitmap bitmap) {
        // Takes ownership of the bitmap. It is either released here or kept as _postedBitmap, and
        // any previous posted bitmap is released.
        if (!_threadUtils.isMainThread()) {
            throw new CalledFromWrongThreadException("Call this from the main thread");
        }
        DpsLog.v(DpsLogCategory.PERFORMANCE, "%d %d AssetView.postBitmap", SystemClock.uptimeMillis(), hashCode());
        // We have a new bitmap, so this pending future can remove itself
        _future = null;
        // Ignore if not visible
        if (!_shouldRenderAsset) {
            // A render that completes after unloading is released instead of shown.
            if (bitmap != null) {
                bitmap.release();
            }
            return;
        }

        _isBitmapRendered = true;
        // Re-posting the same object must not release it, because it is the bitmap being kept.
        if (bitmap != null && _postedBitmap == bitmap) {
            setReadyState(IContentLifecycle.ReadyState.FULL);
            return;
        }
        // A null result still marks the content as rendered, but it leaves the displayed bitmap
        // and ready state unchanged.
        if (bitmap == null) {
            return;
        }

        if (_postedBitmap != null) {
            // Release the old bitmap;
            _postedBitmap.release();
            _postedBitmap = null;
        }

        _postedBitmap = bitmap;
        setReadyState(IContentLifecycle.ReadyState.FULL);
        UiUtils.postInvalidateWithCompatibility(this);
        // If scalable, then we just compare viewport rects
        boolean zeroRendererViewport = _renderer.getViewport() == null || _renderer.getViewport().isEmpty();
        boolean zeroContentViewport = _currentViewport == null || _currentViewport.isEmpty();
        // Viewports within 3 px count as equal. A larger drift since the render started schedules
        // a delayed reload for the current viewport.
        if (_renderer.isViewportScalable() && !zeroRendererViewport && !zeroContentViewport && !equalRectWithinThreshold(_currentViewport, bitmap.getViewport())) {

            // Client has updated the viewport since this bitmap was rendered. Set the new viewport and schedule a new load.
            _renderer.setViewport(_currentViewport);
            postLoadContent(false);
        }
    }

    /**
     * Edges are exclusive. For example, a viewport of (-100,0,0,50) touches the left edge but
     * returns false because right <= 0.
     */
    protected boolean isRelativeRectInViewBounds(Rect viewport) {
        if (viewport == null || viewport.isEmpty()) {
            return false;
        } else if (viewport.right <= 0 ||
                viewport.bottom <= 0 ||
                viewport.left >= getWidth() ||
                viewport.top >= getHeight()) {
            return false;
        }
        return true;
    }
    /**
     * Cancels any loading bitmap tasks and clears any existing bitmap on this view. After this call, nothing will be
     * displayed. It is expected that another subsequent call will initiate a reload (when the content is in view) which
     * during that load, the view will get cleared/hidden. This behavior is expected so that it is known from frame-to-frame
     * that a view will either be visible or not, without flickering. This requires that all methods that call cancelAndReset
     * also call loadContent again for the next bitmap.
     */
    private synchronized void cancelAndReset() {
        // Clearing the ready state first blocks visibility before the bitmaps are released, so a
        // cleared frame is never shown as ready.
        _isBitmapRendered = false;
        setReadyState(IContentLifecycle.ReadyState.NONE);

        if (_future != null) {
            _future.cancel(true);
            _future = null;
        }
        // The renderer is cancelled even when _future is null, because synchronous work may still
        // be running in it.
        _renderer.cancel();
        if (_postedBitmap != null) {
            _postedBitmap.release();
            _postedBitmap = null;
        }

        // We don't have anything to display, so just reset this canvas. We still want to
        // call the setVisibility so that we are forcing the remove/insert from the view hierarchy
        // which on some android versions is required to make it properly refresh.
        if (_canvasBitmap != null) {
            // The visibility toggle forces the view to be removed and re-added in the hierarchy,
            // which some Android versions need in order to refresh. It only happens when a bitmap
            // was actually on the canvas.
            _canvasBitmap.release();
            _canvasBitmap = null;
            setBackgroundColor(Color.TRANSPARENT);
            if (getVisibility() == View.VISIBLE) {
                setVisibility(View.INVISIBLE);
                setVisibility(View.VISIBLE);
            }
        }
    }

    private void unloadInternal() {
        cancelAndReset();
        // Cancelling first ensures that no in-flight render posts a bitmap after the renderer has
        // unloaded.
        _renderer.unload();
    }

    @Override
    public View getView() {
        return this;
    }

    private void setReadyState(IContentLifecycle.ReadyState newState) {
        _lifecycleDelegate.setReadyState(newState);
        // Only FULL lifts the visibility blocker; every other state adds it back.
        if (newState == IContentLifecycle.ReadyState.FULL) {
            _lifecycleDelegate.removeVisibilityBlocker(this);
        } else {
            // Make sure visibility is blocked
            _lifecycleDelegate.addVisibilityBlocker(this);
        }

    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName() + " - " + _asset.uri;
    }

    @Override
    public boolean setLayerType(int layerType) {
        // Always returns false and leaves the layer type unchanged.
        return false;
    }

    private boolean equalRectWithinThreshold(final Rect contentRect, final Rect rendererRect) {

        // Compares position and size, not the right and bottom edges directly. For example,
        // (0,0,100,100) and (2,2,102,101) match, but a left difference of 3 does not.
        return Math.abs(contentRect.left - rendererRect.left) < 3 && Math.abs(contentRect.top - rendererRect.top) < 3
                && Math.abs(contentRect.width() - rendererRect.width()) < 3 && Math.abs(contentRect.height() - rendererRect.height()) < 3;

    }

    /**
     * We cannot clear the canvas properly unless we implement this. Need to ensure we
     * clear the canvas on the transition from the time when a scaling factor change happens
     * where we actually set the canvas to an empty bitmap. When drawing, we should
     * check if this scaling factor matches what the current display transform (matrix) is, if they
     * don't match, we just return the 0/clear bitmap.
     */
    @Override
    public void onDraw(Canvas canvas) {

        // The posted bitmap moves to the canvas on the next draw and the previous canvas bitmap is
        // released. Each bitmap is therefore owned by exactly one of the two fields.
        if (_postedBitmap != null) {
            if (_canvasBitmap != null) {
                _canvasBitmap.release();
                _canvasBitmap = null;
            }
            _canvasBitmap = _postedBitmap;
            _postedBitmap = null;
        }

        if (_canvasBitmap != null && _canvasBitmap.getBitmap() != null) {
            // If viewport scalable, the draw rect will always be non-null. Otherwise, we draw to the view dimensions
            if (_renderer.isViewportScalable()) {
                if (_canvasBitmap.getDrawRect() == null) {
                    DpsLog.e(DpsLogCategory.ARTICLE_VIEW,
                            "If the viewport is scalable, then the draw rect must not be null - asset: %s", _asset.uri);
                } else {
                    // This is an exact float comparison. A bitmap rendered at any other scale is
                    // not drawn; the canvas stays clear until a matching bitmap arrives.
                    if (_canvasBitmap.getScalingFactor() == _scalingFactor) {
                        try {
                            canvas.drawBitmap(_canvasBitmap.getBitmap(), null, _canvasBitmap.getDrawRect(), null);
                            DpsLog.v(DpsLogCategory.ARTICLE_VIEW, "AssetView.onDraw() - viewport: %s - asset: %s", _canvasBitmap.getDrawRect(), _asset.uri);
                        } catch (Exception e) {
                            DpsLog.e(DpsLogCategory.ARTICLE_VIEW, e);
                        }
                    } else {
                        // Bitmap scaling factor does not match current scaling factor. Clear the
                        // canvas until the new bitmap is ready to be rendered for this scaling factor
                        canvas.drawColor(Color.TRANSPARENT);
                        DpsLog.v(DpsLogCategory.ARTICLE_VIEW,
                                "AssetView.onDraw() - scaling factor mismatch, clearing viewport canvas - asset: %s", _asset.uri);
                    }
                }
            } else {
                // Clear existing viewport and draw to view dimensions
                int width = getWidth();
                int height = getHeight();
                _canvasBitmapRect.set(0, 0, width, height);
                canvas.drawBitmap(_canvasBitmap.getBitmap(), null, _canvasBitmapRect, null);
                DpsLog.v(DpsLogCategory.ARTICLE_VIEW, "AssetView.onDraw() - draw to view dimensions: %s - asset: %s", _canvasBitmapRect, _asset.uri);
            }
        } else {
            canvas.drawColor(Color.TRANSPARENT);
            DpsLog.v(DpsLogCategory.ARTICLE_VIEW, "AssetView.onDraw() - null bitmap, clearing canvas - asset: %s", _asset.uri);
        }
    }

}
