package com.adobe.dps.viewer.pdf;

import android.graphics.Rect;

import com.adobe.dps.viewer.articlemodel.Dimension;
import com.adobe.dps.viewer.articlemodel.HorizontalJustification;
import com.adobe.dps.viewer.articlemodel.ScalingBehavior;
import com.adobe.dps.viewer.articlemodel.VerticalJustification;

/**
 * Plain mutable holder. srcRect and declaredSize must be set before a MuPdf render, which
 * dereferences both.
 */
public class PdfPageBitmapRequest
{
    public String filePath = null;
    /**
     * -1 means no page chosen; the renderer uses the value as given.
     */
    public int pageNum = -1;
    /**
     * Multiplies declaredSize to give the rendered page size in pixels.
     */
    public double zoomLevel = 1.0;
    public double anchorZoomLevel = 1.0;
    public Rect srcRect = null; // scaled srcRect, in scaled page logical coordinates.
    public Dimension declaredSize = null; // scaled dimension of the page, matching model.
    public Dimension windowSize = null; // scaled document window size including possible padding.
    public Rect viewportRect = null;
    public Rect drawRect = null;
    public boolean isOverlay = false;

    public ScalingBehavior scalingBehavior = null;
    public HorizontalJustification horizontalJustification = HorizontalJustification.LEFT;
    public VerticalJustification verticalJustification = VerticalJustification.TOP;
}
