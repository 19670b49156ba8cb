/*
 * Geometry helpers for placing a rendered PDF page inside a container. They scale a page size, fit
 * and justify it to get the overlay rectangle, and map a viewport back to the pixel region of the
 * page bitmap to draw. calculateOverlaySrcRectClippedToViewport reuses calculateOverlayRect
 * through calculateOverlayOffset, so both agree on where the page sits. The class also derives the
 * largest anchor scale a bitmap may use and strips a trailing page index from a source string.
 */
package com.adobe.dps.viewer.utils;

import android.graphics.Point;
import android.graphics.Rect;

import com.adobe.dps.viewer.articlemodel.Dimension;
import com.adobe.dps.viewer.articlemodel.HorizontalJustification;
import com.adobe.dps.viewer.articlemodel.PdfAsset;
import com.adobe.dps.viewer.articlemodel.ScalingBehavior;
import com.adobe.dps.viewer.articlemodel.VerticalJustification;
import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.debug.log.DpsLogCategory;
import com.adobe.dps.viewer.image.BitmapFactory;

import javax.inject.Inject;

public class PdfUtils
{
    /**
     * Set by PdfUtils$$StaticInjection.inject, not by any constructor.
     */
    @Inject
    static PreferencesService _preferencesService;
    public static boolean enableMuPDF = true;

    /**
     * Rounds each axis to the nearest pixel: 333x500 at scale 1.5 gives 499.5 and 750, so the
     * result is 500x750.
     */
    public static Dimension calScaledSize(Dimension pdfSize, double scale)
    {
        return new Dimension((int) Math.round(pdfSize.width * scale), (int) Math.round(pdfSize.height * scale));
    }

    /**
     * The core pdf rendering engine overlays the pdfsize within the Anchor based on the following rules
     *
     * windowSize is the container size, pdfBoxSize is the size of the pdf, followed by scaling, vertical and Horizontal JUstification
     *
     *
     * @param windowSize
     * @param pdfBoxSize
     * @param scaling
     * @param maxAnchorScaling
     * @param justifyVertical
     * @param justifyHorizontal
     * @return
     */

    public static Rect calculateOverlayRect(Dimension windowSize, Dimension pdfBoxSize, ScalingBehavior scaling,
                                            double maxAnchorScaling, VerticalJustification justifyVertical,
                                            HorizontalJustification justifyHorizontal)
    {
        // A null or empty window or page size is logged and yields null; calculateOverlayOffset
        // turns that null into a zero offset.
        if(windowSize == null || windowSize.isNull())
        {
            DpsLog.e(DpsLogCategory.PDF, "PdfUtils.calculateOverlayRect windowSize is null");
            return null;
        }

        if(pdfBoxSize == null || pdfBoxSize.isNull())
        {
            DpsLog.e(DpsLogCategory.PDF, "PdfUtils.calculateOverlayRect cropBoxSize is null");
            return null;
        }

        double widthScaling = (double)windowSize.width/(double)pdfBoxSize.width;
        double heightScaling = (double)windowSize.height/(double)pdfBoxSize.height;

        // ISOMORPHIC fits the whole page and keeps its aspect ratio: a 1000x800 window and a
        // 500x500 page give factors 2.0 and 1.6, both become 1.6, and the page becomes 800x800.
        if(scaling == ScalingBehavior.ISOMORPHIC )
        {
            double scale = Math.min(heightScaling, widthScaling);
            widthScaling = scale;
            heightScaling = scale;
        }
        else if(scaling == ScalingBehavior.ANISOMORPHIC)
        {
            //each axis keeps its own scaling
        }
        else //no scaling
        {
            // Any other behavior, null included, ignores the window and scales both axes by
            // maxAnchorScaling.
            widthScaling = maxAnchorScaling;
            heightScaling = maxAnchorScaling;
        }

        // The rounded sizes are capped to the window below, so the rectangle never extends past it
        // and the X and Y computed afterwards are never negative.
        int width = (int)Math.round(pdfBoxSize.width *widthScaling);
        int height = (int)Math.round(pdfBoxSize.height *heightScaling);

        //clip width if required.
        width = Math.min(width, windowSize.width);
        //clip height if required
        height = Math.min(height, windowSize.height);

        int Y = 0;
        if(justifyVertical == VerticalJustification.TOP )
        {
            Y = 0;
        }
        else if(justifyVertical == VerticalJustification.BOTTOM)
        {
            Y = windowSize.height - height;
        }
        else
        {    //MIDDLE
            // Anything other than TOP or BOTTOM, null included, centers the page; integer division
            // drops the odd pixel, so 801 spare rows give Y = 400.
            Y = (windowSize.height - height)/2;
        }

        int X = 0;
        if(justifyHorizontal == HorizontalJustification.LEFT)
        {
            X = 0;
        }
        else if( justifyHorizontal == HorizontalJustification.RIGHT)
        {
            X = windowSize.width - width;
        }
        else
        {    //MIDDLE
            X = (windowSize.width - width)/2;
        }

        // Continuing the ISOMORPHIC example with centered justification: X = (1000-800)/2 = 100
        // and Y = 0, giving Rect(100, 0, 900, 800).
        return new Rect(X,Y,X+width,Y+height);
    }

    public static Rect calculateOverlaySrcRectClippedToViewport(Dimension windowSize,
                                                                Dimension pdfSize,
                                                                Rect viewport,
                                                                ScalingBehavior scaling,
                                                                double maxAnchorScaling,
                                                                VerticalJustification justifyVertical,
                                                                HorizontalJustification justifyHorizontal)
    {
        // The source rectangle has the size of the page rendered at maxAnchorScaling, whatever the
        // scaling behavior, and is first placed where calculateOverlayRect puts the overlay.
        int width = (int)Math.round(pdfSize.width*maxAnchorScaling);
        int height = (int)Math.round(pdfSize.height*maxAnchorScaling);
        Rect src = new Rect(0, 0, width, height);

        //offset, for drawing the bitmap
        Point offset = calculateOverlayOffset(windowSize, pdfSize, scaling, maxAnchorScaling, justifyVertical, justifyHorizontal);
        src.offset(offset.x, offset.y);

        //clip the draw rect to the required canvas viewport
        if(viewport != null && !viewport.isEmpty())
        {
            // Rect.intersect shrinks src to the overlap in place; when there is no overlap it
            // returns false and leaves src unchanged, so src is emptied explicitly.
            if(!src.intersect(viewport))
            {
                src.setEmpty();
            }
        }

        //now the src rect, this clips the required pixels from the bitmap.
        int x = (src.left >= offset.x) ? src.left - offset.x: src.left;
        int y = (src.top >= offset.y) ? src.top - offset.y: src.top;
        // After a non-empty intersection, left and top are at least the offset, so subtracting it
        // moves src back into overlay coordinates: offset (100,0), src (100,0,900,800) and
        // viewport (0,0,500,400) give (100,0,500,400), then (0,0,400,400).
        src.set(x,y, x+src.width(),y+src.height());

        return src;
    }

    /**
     * calculate the anchor rect offset
     *
     * @param windowSize
     * @param pdfSize
     * @param scaling
     * @param maxAnchorScaling
     * @param justifyVertical
     * @param justifyHorizontal
     * @return
     */
    private static Point calculateOverlayOffset(Dimension windowSize, Dimension pdfSize, ScalingBehavior scaling,
                                                double maxAnchorScaling, VerticalJustification justifyVertical,
                                                HorizontalJustification justifyHorizontal)
    {
        // Returns the overlay's top-left corner, or (0,0) when calculateOverlayRect rejects a null
        // or empty size.
        Rect overlayRect = calculateOverlayRect(windowSize, pdfSize, scaling, maxAnchorScaling,
                justifyVertical, justifyHorizontal);

        if (overlayRect == null)
        {
            return new Point(0, 0);
        }

        return new Point(overlayRect.left, overlayRect.top);
    }

    public static float calculateMaxAnchorScalingFactor(PdfAsset pdfAsset)
    {
        float maxScale = 1F;

        // With no asset or an empty size the factor stays 1. Otherwise the longer side is scaled
        // to exactly BitmapFactory.MAX_BITMAP_SIZE, so a 1024x768 page gets MAX_BITMAP_SIZE/1024
        // and fits that limit on both axes.
        if (pdfAsset != null && !pdfAsset.size.isNull())
        {
            int maxDim = Math.max(pdfAsset.size.width, pdfAsset.size.height);
            maxScale = BitmapFactory.MAX_BITMAP_SIZE / (float)maxDim;
        }

        return maxScale;
    }

    public static String getSourceWithoutPageIndex(String sourceWithPageIndex)
    {
        // Removes only a final '#' followed by one or more digits: 'doc.pdf#12' becomes 'doc.pdf',
        // while 'doc.pdf#a' and 'doc#3.pdf' come back unchanged.
        return sourceWithPageIndex.replaceAll("#[0-9]+$","");
    }
}
