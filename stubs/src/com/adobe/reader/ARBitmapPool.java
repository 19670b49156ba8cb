/*
 * Stand-in for the page bitmap pool of the second PDF renderer com.adobe.reader (the library itself
 * can't be had), returned by ARApp.getBitmapPool. The stand-in pools no bitmaps: PageView makes each
 * page bitmap fresh, so a new document has nothing to release.
 */
package com.adobe.reader;

public final class ARBitmapPool {
    ARBitmapPool() {
    }

    public void onNewPDFDocument() {
        // Nothing pooled to release.
    }
}
