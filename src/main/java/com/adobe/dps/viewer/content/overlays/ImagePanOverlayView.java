/*
 * Shows a pannable, zoomable image overlay. A raster asset goes into one AssetView, a PDF into a
 * CrossfadeView over two AssetViews, and that content sits in a ScrollView2D sized to the overlay
 * bounds. The constructor injects the factories, builds the content, wires a lifecycle delegate
 * that forwards events to the content, computes scale limits and the initial scroll position, and
 * starts with panning disabled. A single tap on hidden content enables panning; a double tap or
 * loss of focus disables it and restores the initial scale and scroll.
 */
package com.adobe.dps.viewer.content.overlays;

import android.graphics.PointF;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.adobe.dps.viewer.MainApplication;
import com.adobe.dps.viewer.articlemodel.Asset;
import com.adobe.dps.viewer.articlemodel.Dimension;
import com.adobe.dps.viewer.articlemodel.ImagePanOverlay;
import com.adobe.dps.viewer.articlemodel.Overlay;
import com.adobe.dps.viewer.articlemodel.PdfAsset;
import com.adobe.dps.viewer.articlemodel.RasterAsset;
import com.adobe.dps.viewer.collectionview.CollectionContext;
import com.adobe.dps.viewer.collectionview.DynamicContentContext;
import com.adobe.dps.viewer.collectionview.controller.WindowLocation;
import com.adobe.dps.viewer.content.AssetView;
import com.adobe.dps.viewer.content.CrossfadeView;
import com.adobe.dps.viewer.content.IContent;
import com.adobe.dps.viewer.content.LoadPriority.ContentType;
import com.adobe.dps.viewer.content.RendererFactory;
import com.adobe.dps.viewer.content.ScrollView2D;
import com.adobe.dps.viewer.content.ScrollView2D.ScrollView2DGestureListener;
import com.adobe.dps.viewer.content.ScrollView2D.SnappingType;
import com.adobe.dps.viewer.content.delegates.ContentLifecycleDelegate;
import com.adobe.dps.viewer.content.delegates.IContentLifecycle;
import com.adobe.dps.viewer.content.delegates.IContentLifecycle.LifecycleState;
import com.adobe.dps.viewer.content.delegates.IContentLifecycle.ReadyState;
import com.adobe.dps.viewer.signal.SignalFactory;
import com.adobe.dps.viewer.utils.factories.ViewFactory;

import javax.inject.Inject;

public class ImagePanOverlayView implements IOverlayView
{
    private final ImagePanOverlay              _overlay;
    private final ScrollView2D                 _scrollView;
    private final IContent                     _contentView;
    private final ContentLifecycleDelegate     _lifecycleDelegate;
    /**
     * Scroll position restored every time panning is disabled.
     */
    private final int                          _initialScrollX;
    private final int                          _initialScrollY;
    /**
     * True only when the asset is larger than the overlay on both axes, because scaleToFit is 1 as
     * soon as the overlay is at least as large on either axis.
     */
    private final boolean                      _scalingEnabled;
    private final DynamicContentContext        _contentContext;

    /**
     * Filled by the application graph injection in the constructor, before any use.
     */
    @Inject
    ViewFactory                                _viewFactory;

    @Inject
    RendererFactory                            _rendererFactory;

    public ImagePanOverlayView(CollectionContext context, DynamicContentContext contentContext, ImagePanOverlay overlay, float maxViewportScale,
            SignalFactory signalFactory)
    {
        if (context == null || contentContext == null || overlay == null)
            throw new IllegalArgumentException("context and overlay must not be null");

        // Must run before _rendererFactory and _viewFactory are used below, since both are null
        // until injected.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _contentContext = contentContext;
        _overlay = overlay;

        // Without an initial viewport, the whole asset serves as the viewport.
        Rect initialViewport = _overlay.initialViewport != null ? _overlay.initialViewport : new Rect(0, 0, _overlay.asset.size.width, _overlay.asset.size.height);

        // Create content view (either simple asset for Raster or crossfade for PDF).
        final Asset asset = _overlay.asset;
        if (asset instanceof RasterAsset)
        {
            _contentView = new AssetView(context, asset, _rendererFactory.rendererForAsset(asset), ContentType.OVERLAY, maxViewportScale, 1, signalFactory);
        }
        else if (asset instanceof PdfAsset)
        {
            AssetView nonViewportAsset = new AssetView(context, asset, _rendererFactory.rendererForAsset(asset), ContentType.OVERLAY,
                    maxViewportScale, 1, signalFactory);
            // The second view uses the PDF viewport renderer; CrossfadeView blends between it and
            // the plain renderer's view.
            AssetView viewportAsset = new AssetView(context, _overlay.asset, _rendererFactory.rendererForPdfAsset((PdfAsset) _overlay.asset, true, null),
                    ContentType.OVERLAY_VIEWPORT, maxViewportScale, 1, signalFactory);

            _contentView = new CrossfadeView(context.getActivity(), ContentType.OVERLAY, null, nonViewportAsset, viewportAsset, signalFactory, 200);
        }
        else
            throw new IllegalArgumentException("Unhandled asset type " + _overlay.asset);

        // Forwards in-view, near, far, outside and exit-far events to the content's own delegate
        // after handling them itself. Focus is not forwarded, unfocusing disables panning, and the
        // ready state is always FULL.
        _lifecycleDelegate = new OverlayLifecycleDelegate(this, null, signalFactory)
        {
            @Override
            public void onInView()
            {
                super.onInView();
                _contentView.getLifecycleDelegate().onInView();
            }

            @Override
            public void onNear(int page, WindowLocation window)
            {
                super.onNear(page, window);
                _contentView.getLifecycleDelegate().onNear(page, window);
            }

            @Override
            public void onFar(int page, WindowLocation window)
            {
                super.onFar(page, window);
                _contentView.getLifecycleDelegate().onFar(page, window);
            }

            @Override
            public void onOutside()
            {
                super.onOutside();
                _contentView.getLifecycleDelegate().onOutside();
            }

            @Override
            public void onExitFar()
            {
                super.onExitFar();
                _contentView.getLifecycleDelegate().onExitFar();
            }

            @Override
            public void onFocus()
            {
                super.onFocus();
            }

            @Override
            public void onUnfocus()
            {
                super.onUnfocus();

                setOverlayEnabled(false);
            }

            @Override
            public com.adobe.dps.viewer.content.delegates.IContentLifecycle.ReadyState getReadyState()
            {
                return ReadyState.FULL;
            }

        };

        _scrollView = _viewFactory.createScrollView(context.getActivity());
        _scrollView.setContentDescription(_overlay.contentDescriptionForAutomation);

        float vsw = _overlay.bounds.width();
        float vsh = _overlay.bounds.height();
        // Ratio of asset size to overlay size per axis; for example, an asset 2000 wide in an
        // overlay 500 wide gives 4.
        float viewportScaleX = _overlay.asset.size.width / vsw;
        float viewportScaleY = _overlay.asset.size.height / vsh;

        _scrollView.setDimensionsOfScrollableContent(SnappingType.NONE, _overlay.bounds.width(), viewportScaleX, _overlay.bounds.height(), viewportScaleY, false);

        // Uses the larger ratio, capped at 1. For example, an overlay of 500x400 and an asset of
        // 2000x1000 give max(0.25, 0.4) = 0.4. An initial viewport of 1000x500 then gives max(0.5,
        // 0.8) = 0.8 as scaleToSeeInitialViewport, which is at least scaleToFit and at most 1.
        float scaleToFit = Math.min(Math.max(vsw / _overlay.asset.size.width, vsh / _overlay.asset.size.height), 1);
        float scaleToSeeInitialViewport = Math.min(Math.max(Math.max(vsw / initialViewport.width(), vsh / initialViewport.height()), scaleToFit), 1);

        // The content is laid out at the asset's full pixel size, and the scroll view scales it
        // down.
        _scrollView.addView(_contentView.getView(), 0, new RelativeLayout.LayoutParams(_overlay.asset.size.width, _overlay.asset.size.height));
        _scalingEnabled = !(scaleToFit == 1);
        _scrollView.setScalingEnabled(_scalingEnabled);
        // Scale ranges from scaleToFit to 1, with scaleToSeeInitialViewport passed as the third
        // argument.
        _scrollView.setScalingLimits(scaleToFit, 1, scaleToSeeInitialViewport, true);
        _scrollView.setDoubletapEnabled(false);

        // The viewport origin is offset by the anchor share of the size lost at the initial scale.
        // For example, anchor x 0.5, width 500, scale 0.8 and left 200 give 200 + 0.5*500*(-0.2) =
        // 150. The int cast truncates toward zero.
        _initialScrollX = (int) ((initialViewport.left + _overlay.anchorPoint.x * vsw * (scaleToSeeInitialViewport - 1)));
        _initialScrollY = (int) ((initialViewport.top + _overlay.anchorPoint.y * vsh * (scaleToSeeInitialViewport - 1)));

        _scrollView.setVerticalScrollBarEnabled(false);
        _scrollView.setHorizontalScrollBarEnabled(false);

        // Set gesture listener
        _scrollView.setGestureListener(new ScrollView2DGestureListener()
        {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e)
            {
                // A tap acts only while the content is hidden; otherwise it returns false and
                // leaves the tap unconsumed.
                if (_scrollView.getContentView().getVisibility() == View.INVISIBLE)
                {
                    setOverlayEnabled(true);
                    return true;
                }
                return false;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e)
            {
                if (_scrollView.getContentView().getVisibility() == View.VISIBLE)
                {
                    setOverlayEnabled(false);
                    return true;
                }
                return false;
            }
        });

        // Disable panning to start with
        setOverlayEnabled(false);
    }

    /**
     * Enabling shows the content and restores scrolling and the scaling allowed at construction.
     * Disabling hides the content, locks gestures, resets the scale, stops any animation, and then
     * jumps to the initial scroll, so that position is applied at the default scale.
     */
    private void setOverlayEnabled(boolean enabled)
    {
        if (enabled)
        {
            _scrollView.getContentView().setVisibility(View.VISIBLE);
            _scrollView.setScrollingEnabled(true);
            _scrollView.setScalingEnabled(_scalingEnabled);
        }
        else
        {
            _scrollView.getContentView().setVisibility(View.INVISIBLE);
            _scrollView.setScrollingEnabled(false);
            _scrollView.setScalingEnabled(false);
            _scrollView.setScaleToDefault();
            _scrollView.finishAnimation();
            _scrollView.scrollToScaledPosition(_initialScrollX, _initialScrollY, false, true);
        }
    }

    @Override
    public View getView()
    {
        return _scrollView;
    }

    @Override
    public IContentLifecycle getLifecycleDelegate()
    {
        return _lifecycleDelegate;
    }

    @Override
    public boolean setLayerType(int layerType)
    {
        // Layer type and memory estimate come entirely from the content view, and the scroll view
        // adds nothing to either.
        return _contentView.setLayerType(layerType);
    }

    @Override
    public int getMemoryEstimate(LifecycleState lifecycleState)
    {
        return _contentView.getMemoryEstimate(lifecycleState);
    }

    @Override
    public Overlay getData()
    {
        return _overlay;
    }

    @Override
    public DynamicContentContext getContentContext()
    {
        return _contentContext;
    }
}
