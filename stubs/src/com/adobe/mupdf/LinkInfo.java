/*
 * Stand-in for com.adobe.mupdf.LinkInfo of the PDF renderer (the library itself can't be had): a
 * link on a page, its rectangle in page units (points from the page's top-left corner) and the
 * rectangle the viewer scales it to.
 */
package com.adobe.mupdf;

import android.graphics.RectF;

public class LinkInfo {
    public final RectF rect;
    public RectF scaledRect = null;

    public LinkInfo(float left, float top, float right, float bottom) {
        rect = new RectF(left, top, right, bottom);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + rect.left + "," + rect.top + "," + rect.right + "," + rect.bottom + "]";
    }
}
