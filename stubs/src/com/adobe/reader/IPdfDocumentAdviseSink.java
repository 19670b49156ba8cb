/*
 * Stand-in for com.adobe.reader.IPdfDocumentAdviseSink of the second PDF renderer (the library itself
 * can't be had): told when a page bitmap is ready.
 */
package com.adobe.reader;

import android.graphics.Bitmap;
import android.graphics.Rect;

public interface IPdfDocumentAdviseSink {
    void onPageBitmapReady(int status, int pageNum, Bitmap bitmap, Rect cropBox);
}
