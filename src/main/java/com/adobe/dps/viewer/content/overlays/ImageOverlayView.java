/*
 * Draws an image overlay with a raster or PDF asset, in one of two modes. In one mode AssetView
 * does all sizing and drawing. In the other, the constructor records the overlay and asset sizes,
 * derives a scaling factor and configures the renderer, and onSizeChanged keeps the screen rect
 * and renderer window in step with the view. Each onDraw swaps in any newly posted bitmap, calls
 * updateRects to place it inside the overlay frame, and then draws it or a placeholder color. The
 * Background rects are refilled on every draw to paint the area around that frame.
 */
package com.adobe.dps.viewer.content.overlays;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;

import com.adobe.dps.viewer.articlemodel.Asset;
import com.adobe.dps.viewer.articlemodel.Dimension;
import com.adobe.dps.viewer.articlemodel.ImageOverlay;
import com.adobe.dps.viewer.articlemodel.PdfAsset;
import com.adobe.dps.viewer.articlemodel.RasterAsset;
import com.adobe.dps.viewer.articlemodel.ScalingBehavior;
import com.adobe.dps.viewer.collectionview.CollectionContext;
import com.adobe.dps.viewer.collectionview.DynamicContentContext;
import com.adobe.dps.viewer.content.AbstractRenderer;
import com.adobe.dps.viewer.content.AssetView;
import com.adobe.dps.viewer.content.LoadPriority;
import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.debug.log.DpsLogCategory;
import com.adobe.dps.viewer.image.RefCountedBitmap;
import com.adobe.dps.viewer.image.RefCountedPdfBitmap;
import com.adobe.dps.viewer.signal.SignalFactory;
import com.adobe.dps.viewer.utils.PdfUtils;

public class ImageOverlayView extends AssetView implements IOverlayView
{
    /**
     * Four rects around the overlay frame plus the paint used to fill them, held in one instance
     * so paintBackgroundColor allocates nothing per frame.
     */
    private static class Background
    {
        public final Rect above = new Rect();
        public final Rect bottom = new Rect();
        public final Rect left = new Rect();
        public final Rect right = new Rect();
        public final Paint paint = new Paint();
    }

    private final ImageOverlay       _overlay;
    private final DynamicContentContext _contentContext;
    private final Rect               _screenRect;
    /**
     * Starts at the asset size; updateRects replaces it with a non-empty crop box taken from the
     * current PDF bitmap.
     */
    private final Rect               _cropBox;
    /**
     * Frame of the scaled content inside the view, recomputed by updateRects; it keeps its last
     * value when the calculation returns null.
     */
    private final Rect               _overlayRect;
    private final Dimension          _overlayDimensions;
    private final Dimension          _assetDimensions;
    private final Background         _background     = new Background();
    // when true, sizing and drawing are left to AssetView
    private final boolean            _useAssetScaling;

    public ImageOverlayView(CollectionContext context, DynamicContentContext contentContext, ImageOverlay overlay, Asset asset,
            AbstractRenderer renderer, LoadPriority.ContentType contentType, float maxViewportScale, SignalFactory signalFactory, boolean useAssetScaling)
    {
        super(context, asset, renderer, contentType, maxViewportScale, 1.0f, signalFactory);
        if (contentContext == null)
            throw new IllegalArgumentException("Context is null");
        if (overlay == null)
            throw new IllegalArgumentException("Overlay is null");
        _contentContext = contentContext;
        _overlay = overlay;

        _useAssetScaling = useAssetScaling;

        // With asset scaling every rect and dimension field stays null, so only the
        // non-asset-scaling branches of onSizeChanged and onDraw may reach updateRects and
        // paintBackgroundColor, which read them.
        if (_useAssetScaling)
        {
            _screenRect = null;
            _cropBox = null;
            _overlayRect = null;
            _overlayDimensions = null;
            _assetDimensions = null;
        }
        else
        {
            _screenRect = new Rect();
            _cropBox = new Rect();
            _overlayRect = new Rect();

            // in case of dynamic scaling, we will need this while waiting for
            // callback onSizeChanged
            _screenRect.set(0, 0, _overlay.bounds.width(), _overlay.bounds.height());

            // from overlay
            _overlayDimensions = new Dimension(_overlay.bounds.width(), _overlay.bounds.height());

            // from compiled asset
            if (_asset instanceof RasterAsset)
            {
                // A raster asset's size is read from overlay.asset and must be present; other
                // assets use _asset.size, which is not checked and would throw
                // NullPointerException if null.
                Dimension size = overlay.asset.size;
                if (size == null)
                    throw new IllegalArgumentException("pdfAsset size is null");
                _cropBox.set(0, 0, size.width, size.height);
                _assetDimensions = new Dimension(overlay.asset.size.width, overlay.asset.size.height);
            }
            else
            {
                Dimension size = _asset.size;
                _cropBox.set(0, 0, size.width, size.height);
                _assetDimensions = new Dimension(_asset.size.width, _asset.size.height);
            }

            // calculate scaling factor if necessary
            if (_overlay.scalingBehavior != ScalingBehavior.NONE)
            {
                // Fits the whole asset into the overlay while keeping its aspect ratio. For
                // example, an overlay of 400x300 and an asset of 800x400 give min(0.5, 0.75) =
                // 0.5. With ScalingBehavior.NONE, _scalingFactorAdjuster keeps the value AssetView
                // gave it.
                _scalingFactorAdjuster = Math.min((float) _overlayDimensions.width / _assetDimensions.width, (float) _overlayDimensions.height / _assetDimensions.height);
            }

            _renderer.setScalingBehavior(_overlay.scalingBehavior);
            _renderer.setContentDeclaredSize(_assetDimensions);
            // The window starts as the overlay bounds and is replaced by the real view size in
            // onSizeChanged.
            _renderer.setWindowSize(_overlayDimensions);
            _renderer.setHorizontalJustification(_overlay.horizontalJustification);
            _renderer.setVerticalJustification(_overlay.verticalJustification);
        }
    }

    @Override
    public void onSizeChanged(int width, int height, int oldw, int oldh)
    {
        if (_useAssetScaling)
        {
            super.onSizeChanged(width, height, oldw, oldh);
        }
        else
        {
            // Replaces the placeholder screen rect that was taken from the overlay bounds, so
            // updateRects lays out against the actual view size.
            _screenRect.set(0, 0, width, height);
            _renderer.setWindowSize(new Dimension(width, height));
            DpsLog.v(DpsLogCategory.PDF, "ImageOverlayView.onSizeChanged(overlay=%b) _screenRect(%d, %d, %d, %d)", true, _screenRect.left, _screenRect.top,
                    _screenRect.right, _screenRect.bottom);
        }
    }

    @Override
    public void onDraw(Canvas canvas)
    {
        if (_useAssetScaling)
        {
            super.onDraw(canvas);
            return;
        }
        // bitmap cleanup
        if (_postedBitmap != null)
        {
            // A bitmap posted since the last frame becomes the canvas bitmap; the old one is
            // released first so its reference is dropped before the field is overwritten.
            if (_canvasBitmap != null)
            {
                _canvasBitmap.release();
                _canvasBitmap = null;
            }

            _canvasBitmap = _postedBitmap;
            _postedBitmap = null;
        }

        // renderer logic
        if (_renderer.isViewportScalable())
        {
            // The bitmap is drawn only if it has a non-empty draw rect, the current scale differs
            // from the anchor scale, and the bitmap was rendered at the current scale; otherwise
            // the canvas gets only a transparent fill.
            if (_canvasBitmap != null && _canvasBitmap.getDrawRect() != null && !_canvasBitmap.getDrawRect().isEmpty()
                    && _scalingFactor != _anchorScalingFactor && (_canvasBitmap.getScalingFactor() == _scalingFactor))
            {
                updateRects(_canvasBitmap.getDrawRect());
                try
                {
                    // Drawing errors are logged instead of thrown, so a failed bitmap draw does
                    // not end the frame with an exception.
                    canvas.drawBitmap(_canvasBitmap.getBitmap(), null, _canvasBitmapRect, null);
                }
                catch (Exception e)
                {
                    DpsLog.e(DpsLogCategory.PDF, e);
                }
            }
            else
            {
                canvas.drawColor(Color.TRANSPARENT);
            }
        }
        else
        {
            // With no bitmap yet, the current viewport stands in as the draw rect.
            updateRects(_canvasBitmap == null ? _currentViewport : _canvasBitmap.getDrawRect());
            paintBackgroundColor(canvas, _overlayRect, _overlay.backgroundColor);
            if (_canvasBitmap == null || _canvasBitmap.getBitmap() == null)
            {
                // With no pixels to draw, the bitmap rect is clipped and filled with
                // pdfBackgroundColor as a placeholder; the clip lasts only for this draw, which
                // returns right away.
                canvas.clipRect(_canvasBitmapRect, Region.Op.INTERSECT);
                canvas.drawColor(_overlay.pdfBackgroundColor);
                return;
            }
            canvas.drawBitmap(_canvasBitmap.getBitmap(), null, _canvasBitmapRect, null);
        }
    }

    /**
     * Full-width bands go above and below the frame, and side bands span only the frame's height,
     * so no band overlaps another. For example, a canvas of 1000x800 and a frame of
     * (100,50,900,750) give above (0,0,1000,50), bottom (0,750,1000,800), left (0,50,100,750) and
     * right (900,50,1000,750). Bands left empty because the frame touches an edge are skipped.
     */
    private void paintBackgroundColor(Canvas canvas, Rect overlayRect, int backgroundColor)
    {
        _background.above.set(0, 0, canvas.getWidth(), overlayRect.top);
        _background.bottom.set(0, overlayRect.bottom, canvas.getWidth(), canvas.getHeight());
        _background.left.set(0, overlayRect.top, overlayRect.left, overlayRect.bottom);
        _background.right.set(overlayRect.right, overlayRect.top, canvas.getWidth(), overlayRect.bottom);

        _background.paint.setColor(backgroundColor);

        if (!_background.above.isEmpty())
            canvas.drawRect(_background.above, _background.paint);
        if (!_background.left.isEmpty())
            canvas.drawRect(_background.left, _background.paint);
        if (!_background.right.isEmpty())
            canvas.drawRect(_background.right, _background.paint);
        if (!_background.bottom.isEmpty())
            canvas.drawRect(_background.bottom, _background.paint);
    }

    /**
     * Recomputes _overlayRect and _canvasBitmapRect for the current bitmap and view size; drawRect
     * may be null or empty, in which case the frame origin alone decides the position.
     */
    private void updateRects(Rect drawRect)
    {

        // get cropbox
        Rect cropBox = _canvasBitmap instanceof RefCountedPdfBitmap && _canvasBitmap.getBitmap() != null ?
                        ((RefCountedPdfBitmap) _canvasBitmap).getCropBox() : null;
        // Only a PDF bitmap that has pixels supplies a crop box; otherwise the previous crop box
        // is kept.
        if (cropBox != null && !cropBox.isEmpty())
            _cropBox.set(cropBox);

        // recalculate overlay frame
        Rect overlayRect = PdfUtils.calculateOverlayRect(new Dimension(_screenRect.width(), _screenRect.height()), new Dimension(_cropBox.width(), _cropBox.height()),
                _overlay.scalingBehavior, _scalingFactor, _overlay.verticalJustification, _overlay.horizontalJustification);
        // A null rect (empty window or crop box) keeps the last frame.
        if (overlayRect != null)
            _overlayRect.set(overlayRect);

        // recalculate canvasBitmap
        int left = _overlayRect.left;
        int top = _overlayRect.top;

        // lets also fill space which is outside of bitmap
        if (drawRect != null && !drawRect.isEmpty())
        {
            // Each coordinate takes the later of the frame origin and the draw rect origin. For
            // example, a frame left of 40 and a draw rect left of 100 give left = 100.
            left = Math.max(left, drawRect.left);
            top = Math.max(top, drawRect.top);
        }

        if (_asset instanceof PdfAsset && _renderer.isViewportScalable() && _canvasBitmap != null && _canvasBitmap.getBitmap() != null)
        {
            // A scalable PDF viewport bitmap is placed at its own pixel size, 1:1; in every other
            // case the bitmap is stretched to the frame size.
            _canvasBitmapRect.set(left, top, left + _canvasBitmap.getBitmap().getWidth(), top + _canvasBitmap.getBitmap().getHeight());
        }
        else
        {
            _canvasBitmapRect.set(left, top, left + _overlayRect.width(), top + _overlayRect.height());
        }

        // If the canvasBitmapRect is within the threshold of the screen frame, we will stick it
        // together. This applies when overlay and asset have the same dimension.
        if (_overlay.scalingBehavior == ScalingBehavior.ISOMORPHIC && _overlayDimensions.equals(_assetDimensions)
                && Math.abs(_assetDimensions.width - _cropBox.width()) < 3 && Math.abs(_assetDimensions.height - _cropBox.height()) < 3)
        {
            // Applies only to ISOMORPHIC overlays whose dimensions equal the asset's and whose
            // crop box is within 2 px of the asset size. Each edge within 2 px of the screen edge
            // snaps to it; for example, right 1022 with screen right 1024 becomes 1024. The
            // overlay rect is then set to match, so the background bands border the snapped rect.
            _canvasBitmapRect.left = (Math.abs(_canvasBitmapRect.left - _screenRect.left) < 3) ? _screenRect.left : _canvasBitmapRect.left;
            _canvasBitmapRect.top = (Math.abs(_canvasBitmapRect.top - _screenRect.top) < 3) ? _screenRect.top : _canvasBitmapRect.top;
            _canvasBitmapRect.right = (Math.abs(_canvasBitmapRect.right - _screenRect.right) < 3) ? _screenRect.right : _canvasBitmapRect.right;
            _canvasBitmapRect.bottom = (Math.abs(_canvasBitmapRect.bottom - _screenRect.bottom) < 3) ? _screenRect.bottom : _canvasBitmapRect.bottom;

            // correct the overlayRect to the new canvasBitmapRect
            _overlayRect.set(_canvasBitmapRect);
        }
    }

    @Override
    public ImageOverlay getData()
    {
        return _overlay;
    }

    @Override
    public DynamicContentContext getContentContext()
    {
        return _contentContext;
    }

}
