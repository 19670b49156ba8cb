/*
 * Carries a page render's status, starting at -1, with its bitmap and crop box.
 */
package com.adobe.dps.viewer.pdf;

import android.graphics.Rect;

import com.adobe.dps.viewer.image.RefCountedPdfBitmap;

public class PdfPageBitmapResponse
{
    public int status = -1;
    public RefCountedPdfBitmap refPdfBitmap = null;
    public Rect cropBox = null;
}
