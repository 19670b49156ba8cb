/*
 * Stand-in for com.adobe.mupdf.MuPDFCore of the PDF renderer (the library itself can't be had): opens
 * a PDF file (throws when it is missing or not a PDF), counts its pages and reads each page's link
 * annotations (see PdfFile). It renders no page content: drawPage paints the page plain white.
 */
package com.adobe.mupdf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.Arrays;

public class MuPDFCore {
    private PdfFile _file;

    public MuPDFCore(Context context, String filename) throws Exception {
        _file = new PdfFile(filename);
    }

    public synchronized int countPages() {
        return _file.countPages();
    }

    /**
     * The page's links; their rectangles are in page units (points) from the page's top-left corner.
     */
    public synchronized LinkInfo[] getPageLinks(int page) {
        return _file.links(page);
    }

    /**
     * Draws the part (patchX, patchY, patchW, patchH) of the page scaled to pageW x pageH into bm:
     * the page area is plain white, the rest of the bitmap transparent. An overlay page has no
     * background of its own, so it stays transparent. Every page looks the same, as no content is
     * rendered.
     */
    public synchronized void drawPage(Bitmap bm, int page, int pageW, int pageH, int patchX, int patchY,
                                      int patchW, int patchH, boolean isOverlay) {
        bm.eraseColor(Color.TRANSPARENT);
        if (isOverlay) {
            return;
        }
        int width = Math.min(bm.getWidth(), patchW);
        int height = Math.min(bm.getHeight(), patchH);
        int x0 = Math.max(0, -patchX);
        int y0 = Math.max(0, -patchY);
        int x1 = Math.min(width, pageW - patchX);
        int y1 = Math.min(height, pageH - patchY);
        if (x1 <= x0 || y1 <= y0) {
            return;
        }
        if (x0 == 0 && y0 == 0 && x1 == bm.getWidth() && y1 == bm.getHeight()) {
            bm.eraseColor(Color.WHITE);
            return;
        }
        int[] row = new int[x1 - x0];
        Arrays.fill(row, Color.WHITE);
        for (int y = y0; y < y1; y++) {
            bm.setPixels(row, 0, row.length, x0, y, row.length, 1);
        }
    }

    public synchronized void onDestroy() {
        _file = null;
    }
}
