/*
 * Shows a rendered PDF page, or a sub-page region of it, and turns taps on PDF hyperlinks into
 * navigation requests. When the first bitmap is posted, the asset's links that overlap the region
 * are copied into region-relative coordinates. Each later scaling change recomputes their
 * on-screen rectangles. The tap handler hit-tests those rectangles, and the optional outliner
 * draws them onto each bitmap. The link list is built once and stays null until that first bitmap,
 * so taps and scaling before then ignore links.
 */
package com.adobe.dps.viewer.content;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.adobe.dps.viewer.articlemodel.PdfAsset;
import com.adobe.dps.viewer.collectionview.CollectionContext;
import com.adobe.dps.viewer.collectionview.gesture.HasOnDoubleTapListener;
import com.adobe.dps.viewer.collectionview.gesture.HasOnGestureListener;
import com.adobe.dps.viewer.collectionview.gesture.OnGestureListener;
import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.debug.log.DpsLogCategory;
import com.adobe.dps.viewer.image.RefCountedBitmap;
import com.adobe.dps.viewer.image.RefCountedPdfBitmap;
import com.adobe.dps.viewer.signal.SignalFactory;
import com.adobe.dps.viewer.utils.PreferencesService;
import com.adobe.mupdf.LinkInfo;
import com.adobe.mupdf.LinkInfoExternal;
import com.adobe.mupdf.LinkInfoInternal;
import com.adobe.mupdf.LinkInfoRemote;

import java.util.ArrayList;

import javax.inject.Inject;

public class PdfAssetView extends AssetView implements HasOnGestureListener, HasOnDoubleTapListener
{
    /**
     * Supplies the outliner switch, which is read once in the constructor.
     */
    @Inject PreferencesService _preferencesService;

    private final PdfAsset _pdfAsset;
    /**
     * Page-space rectangle of the part of the page this view shows; link rectangles are clipped to
     * it and then shifted by its top-left corner.
     */
    private final RectF _subPageRegion;
    /**
     * Fixed at construction, so changing the preference later does not affect an existing view.
     */
    private final boolean _hyperlinkOutlinerEnabled;
    /**
     * Read and cleared only inside the synchronized postBitmap, so the link list is built once.
     */
    private boolean _firstPostBitmap = true;
    /**
     * Links that overlap the sub-page region, held as fresh copies in region-relative coordinates
     * with scaledRect filled in; null until the first bitmap, and it stays null for an asset
     * without links.
     */
    private ArrayList<LinkInfo> _hyperLinksInSubPageRegion = null;

    private final OnGestureListener.SimpleOnGestureListener _gestureListener = new OnGestureListener.SimpleOnGestureListener()
    {
        // Hit-tests the tap against every link's scaled rectangle and returns true if at least one
        // external or internal link was followed; the loop does not stop at the first hit, so
        // overlapping links each run, while remote links are only logged and do not count as
        // handled.
        @Override public boolean onSingleTapConfirmed(MotionEvent ev)
        {
            if (_hyperLinksInSubPageRegion != null && !_hyperLinksInSubPageRegion.isEmpty())
            {
                // Convert the tap position into this view's coordinates.
                int[] pdfAssetViewLoc = new int[2];
                getLocationOnScreen(pdfAssetViewLoc);
                final PointF point = new PointF();
                // Raw coordinates are screen-relative; for example, raw x 400 with the view at
                // screen x 300 gives 100, the same pixel units as scaledRect.
                point.x = ev.getRawX() - pdfAssetViewLoc[0];
                point.y = ev.getRawY() - pdfAssetViewLoc[1];

                boolean linkHandled = false;
                for (int i = 0; i < _hyperLinksInSubPageRegion.size(); i++)
                {
                    final LinkInfo info = _hyperLinksInSubPageRegion.get(i);
                    if (info.scaledRect != null && info.scaledRect.contains(point.x, point.y))
                    {
                        if (info instanceof LinkInfoExternal)
                        {
                            DpsLog.v(DpsLogCategory.PDF_HYPER_LINK,
                                    "ExternalHyperlink: %s is tapped.",
                                    ((LinkInfoExternal) info).url);
                            final Uri uri = Uri.parse(((LinkInfoExternal) info).url);
                            // External URLs starting with "navto" go to the in-app navigation
                            // handler; any other URL goes to the general URI handler.
                            if (uri.toString().startsWith("navto"))
                            {
                                _context
                                       .getNavigationController()
                                       .handleNavToUri(uri);
                            }
                            else
                            {
                                _context
                                       .getNavigationController()
                                       .handleUri(null, uri, true);
                            }
                            linkHandled = true;
                        }
                        else if (info instanceof LinkInfoInternal)
                        {
                            DpsLog.v(DpsLogCategory.PDF_HYPER_LINK,
                                    "InternalHyperlink: %d is tapped.",
                                    ((LinkInfoInternal) info).pageNumber);
                            final String pageUrl = "navto://relative/current#"
                                    + Integer.toString(((LinkInfoInternal) info).pageNumber);
                            _context
                                    .getNavigationController()
                                    .handleNavToUri(Uri.parse(pageUrl));
                            linkHandled = true;
                        }
                        else if (info instanceof LinkInfoRemote)
                        {
                            DpsLog.v(DpsLogCategory.PDF_HYPER_LINK,
                                    "RemoteHyperlink: %s %d is tapped.",
                                    ((LinkInfoRemote) info).fileSpec,
                                    ((LinkInfoRemote) info).pageNumber);
                        }
                        else
                        {
                            DpsLog.e(DpsLogCategory.PDF_HYPER_LINK,
                                    "Unknown Hyperlink is tapped: %s"
                                            + info.toString());
                        }
                    }
                }
                // Returning false lets the tap pass on when no link was followed.
                return linkHandled;
            }

            return false;
        }

        // Reports every touch-down as handled, whether or not it lands on a link.
        @Override public boolean onDown(MotionEvent e)
        {
            return true;
        }
    };

    public PdfAssetView(CollectionContext context, PdfAsset asset,
            PdfAssetRenderer loader, LoadPriority.ContentType type, float minScale,
            float maxScale, SignalFactory disabledSignal)
    {
        super(context, asset, loader, type, minScale, maxScale, disabledSignal);
        _pdfAsset = asset;
        // This is a copy, so later changes to the loader's region do not move the links. Without a
        // region the renderer draws the whole page, so the region is the whole page.
        Rect region = loader.getSubPageRegion();
        // Without a region, a 768x1024 asset gives (0,0,768,1024), so links are clipped to the
        // page and shifted by zero.
        _subPageRegion = new RectF(region != null ? region : new Rect(0, 0, asset.size.width, asset.size.height));
        _hyperlinkOutlinerEnabled = _preferencesService.getBoolean("EnablePdfHyperlinkOutliner", false);
    }

    /**
     * The same listener object serves both interfaces; onSingleTapConfirmed arrives through the
     * double-tap side.
     */
    @Override
    public OnGestureListener getOnGestureListener()
    {
        return _gestureListener;
    }

    @Override
    public GestureDetector.OnDoubleTapListener getOnDoubleTapListener()
    {
        return _gestureListener;
    }

    @Override
    public void setScalingFactor(float scalingFactor, float minScalingFactor,
            Rect focusRect, boolean fixImageSize)
    {
        super.setScalingFactor(scalingFactor, minScalingFactor, focusRect,
                fixImageSize);
        // Keeps link hit areas in step with the new zoom; before the first bitmap the list is null
        // and this does nothing.
        updateHyperLinks();
    }

    @Override
    protected synchronized void postBitmap(RefCountedBitmap bitmap)
    {
        // Builds the link list once, before outlining, so even the first bitmap gets outlines.
        if (_firstPostBitmap)
        {
            _firstPostBitmap = false;
            fetchAndUpdateHyperLinks();
        }
        // The cast requires the renderer to post RefCountedPdfBitmap; any other subclass throws
        // ClassCastException here.
        RefCountedPdfBitmap refCountedPdfBitmap = (RefCountedPdfBitmap) bitmap;
        if (_hyperlinkOutlinerEnabled) {
            // Outlines are drawn into the bitmap's own pixels before the base class receives it.
            outlinePdfHyperlink(refCountedPdfBitmap);
        }
        super.postBitmap(refCountedPdfBitmap);
    }

    private void fetchAndUpdateHyperLinks()
    {
        // With no asset or no links the list is left as it was; otherwise it is replaced with a
        // new one.
        if (_pdfAsset != null && _pdfAsset.hyperLinks != null)
        {
            // Retrieve hyperlinks.
            _hyperLinksInSubPageRegion = new ArrayList<LinkInfo>();
            LinkInfo[] hyperLinks = _pdfAsset.hyperLinks;
            // If sub-page exists, need to update hyperlink to bind with sub-page.
            for (int i = 0; i < hyperLinks.length; i++)
            {
                final LinkInfo info = hyperLinks[i];
                // Don't show hyper link which is outside the sub-page region.
                final RectF rect = new RectF(info.rect);
                // intersect both tests for overlap and clips rect in place, so a link straddling
                // the edge keeps only its visible part; region (100,200,500,800) and link
                // (150,250,250,300) overlap fully, and the offset gives (50,50,150,100).
                if (rect.intersect(_subPageRegion))
                {
                    rect.offset(-_subPageRegion.left, -_subPageRegion.top);
                    // Working on a copy leaves the asset's own LinkInfo objects unchanged when
                    // scaledRect is written later.
                    LinkInfo newLinkInfo = copyLinkInfoWithNewRect(info, rect);
                    _hyperLinksInSubPageRegion.add(newLinkInfo);
                }
            }

            // Calculate hyperlink rects scaled by the current scaling factor.
            updateHyperLinks();
        }
    }

    private void updateHyperLinks()
    {
        if (_hyperLinksInSubPageRegion != null && !_hyperLinksInSubPageRegion.isEmpty())
        {
            // Calculate the scaled hyperlink.
            for (int i = 0; i < _hyperLinksInSubPageRegion.size(); i++)
            {
                final LinkInfo info = _hyperLinksInSubPageRegion.get(i);
                // Region-relative rect times the current factor: (50,50,150,100) at factor 2 gives
                // (100,100,300,200), matching the tap point and bitmap pixels.
                info.scaledRect = new RectF(
                        info.rect.left * _scalingFactor,
                        info.rect.top * _scalingFactor,
                        info.rect.right * _scalingFactor,
                        info.rect.bottom * _scalingFactor);
            }
        }
    }

    /**
     * Draws a 2-pixel blue rectangle around each link that has a scaledRect; skipped when the list
     * is empty or the bitmap is null.
     */
    private void outlinePdfHyperlink(RefCountedPdfBitmap refCountedPdfBitmap)
    {
        if(_hyperLinksInSubPageRegion != null && !_hyperLinksInSubPageRegion.isEmpty() && refCountedPdfBitmap != null)
        {
            final Bitmap bitmap = refCountedPdfBitmap.getBitmap();
            // The canvas writes straight into the bitmap's pixels, which Android allows only for a
            // mutable bitmap.
            Canvas parentCanvas = new Canvas(bitmap);
            for (int i = 0; i < _hyperLinksInSubPageRegion.size(); i++)
            {
                final LinkInfo info = _hyperLinksInSubPageRegion.get(i);
                if (info.scaledRect != null)
                {
                    Paint paint = new Paint();
                    paint.setColor(Color.BLUE);
                    paint.setStrokeWidth(2);
                    paint.setStyle(Paint.Style.STROKE);
                    parentCanvas.drawRect(info.scaledRect.left,
                            info.scaledRect.top,
                            info.scaledRect.right,
                            info.scaledRect.bottom,
                            paint);

                }
            }
        }
    }

    /**
     * Creates a new LinkInfo of the same concrete type with the given rectangle, carrying over the
     * URL, page number or remote-file fields; unrecognised types log an error and yield null.
     */
    private LinkInfo copyLinkInfoWithNewRect(LinkInfo info, RectF rect) {
        if (info instanceof LinkInfoExternal) {
            return new LinkInfoExternal(rect.left, rect.top, rect.right, rect.bottom,
                    ((LinkInfoExternal) info).url);
        } else if (info instanceof LinkInfoInternal) {
            return new LinkInfoInternal(rect.left, rect.top, rect.right, rect.bottom,
                    ((LinkInfoInternal) info).pageNumber);
        } else if (info instanceof LinkInfoRemote) {
            return new LinkInfoRemote(rect.left, rect.top, rect.right, rect.bottom,
                    ((LinkInfoRemote) info).fileSpec, ((LinkInfoRemote) info).pageNumber, ((LinkInfoRemote) info).newWindow);
        }

        DpsLog.e(DpsLogCategory.PDF_HYPER_LINK, "Invalid LinkInfo");
        return null;
    }
}
