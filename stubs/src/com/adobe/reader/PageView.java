/*
 * Stand-in for com.adobe.reader.PageView of the second PDF renderer (the library itself can't be
 * had): opens its document and answers page bitmap requests on the renderer's worker thread. Like the
 * other renderer's stand-in it renders no content: a page bitmap is plain white, the size of the
 * requested part of the page.
 */
package com.adobe.reader;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;

import com.adobe.dps.viewer.pdf.PdfPageBitmapRequest;
import com.adobe.dps.viewer.pdf.TetraPdfDocument;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

public class PageView {
    private final TetraPdfDocument _document;
    private final AtomicInteger _requestId = new AtomicInteger();
    private volatile boolean _open = false;

    public PageView(TetraPdfDocument document) {
        _document = document;
    }

    public void openDocument(final PdfPageBitmapRequest request) {
        _document.postToWorkerThread(new Runnable() {
            @Override
            public void run() {
                if (!new File(_document.getFilePath()).isFile()) {
                    return;
                }
                _open = true;
                _document.onOpened();
                render(request, _requestId.incrementAndGet());
            }
        });
    }

    public void getPageBitmap(final PdfPageBitmapRequest request) {
        final int requestId = _requestId.incrementAndGet();
        _document.postToWorkerThread(new Runnable() {
            @Override
            public void run() {
                render(request, requestId);
            }
        });
    }

    /** Drops the requests not yet answered. */
    public void cancelGetPageBitmap() {
        _requestId.incrementAndGet();
    }

    public void closeDocument() {
        _requestId.incrementAndGet();
        _open = false;
    }

    private void render(PdfPageBitmapRequest request, int requestId) {
        if (!_open || requestId != _requestId.get()) {
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, request.srcRect.width()), Math.max(1, request.srcRect.height()),
                Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(request.isOverlay ? Color.TRANSPARENT : Color.WHITE);
        Rect cropBox = new Rect(0, 0, (int) Math.round(request.declaredSize.width * request.zoomLevel),
                (int) Math.round(request.declaredSize.height * request.zoomLevel));
        _document.onPageBitmapReady(request.pageNum, requestId, bitmap, cropBox);
    }
}
