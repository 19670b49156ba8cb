/*
 * Opens a PDF with the MuPDF core when constructed, reading the page count and every page's link
 * table up front, then renders page regions into pooled bitmaps on the caller's thread. If the
 * open fails, or the file has zero pages, an error is logged. A failed open leaves the document
 * unopened, so rendering returns null. Each render makes this the library's current document
 * through onGetPageBitmap. Closing clears the opened state at once, but the native core is
 * destroyed later on the library's worker thread.
 */
package com.adobe.dps.viewer.pdf;

import android.graphics.Bitmap;

import com.adobe.dps.viewer.articlemodel.Dimension;
import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.debug.log.DpsLogCategory;
import com.adobe.dps.viewer.image.BitmapPool;
import com.adobe.dps.viewer.image.RefCountedBitmap;
import com.adobe.mupdf.LinkInfo;
import com.adobe.mupdf.MuPDFCore;

public class MuPdfDocument extends PdfDocument
{
    /**
     * Native handle, set back to null by closeInternal once it has been destroyed.
     */
    private MuPDFCore _muPdfCore = null;
    private int _numPages = 0;
    /**
     * One link array per page, indexed by page number. It stays null if the open failed before the
     * table was allocated.
     */
    private LinkInfo[][] _linkInfos = null;
    private final BitmapPool _bitmapPool;

    public MuPdfDocument(MuPdfLibrary pdfLibrary, BitmapPool bitmapPool, String pdfFilePath)
    {
        super(pdfLibrary, pdfFilePath);
        _bitmapPool = bitmapPool;
        try
        {
            _muPdfCore = new MuPDFCore(null, pdfFilePath);
            _numPages = _muPdfCore.countPages();
            _linkInfos = new LinkInfo[_numPages][];

            for(int i=0; i<_numPages; i++)
            {
                _linkInfos[i] = _muPdfCore.getPageLinks(i);
            }
            _opened = true;
        }
        catch (Exception e)
        {
            // Any exception from the core, including one thrown partway through reading link
            // tables, leaves the document unopened.
            _opened = false;
        }
        if (!_opened || _numPages == 0)
        {
            DpsLog.e(DpsLogCategory.PDF, "Invalid PDF file: " + pdfFilePath);
        }
    }

    @Override
    public synchronized void close()
    {
        super.close();

        // The core is destroyed on the worker thread, after any runnables already posted there,
        // not on the thread that calls close.
        _pdfLibrary.postToWorkerThread(new Runnable()
        {
            @Override
            public void run()
            {
               closeInternal();
            }
        });
    }

    /**
     * Returns null when the document is not open. A call made while another render on this
     * document is still pending throws instead of waiting.
     */
    public RefCountedBitmap getPageBitmapSync(PdfPageBitmapRequest request)
    {
        if (!_opened)
        {
            return null;
        }

        // we allow only one pending page bitmap request at a time
        if (!_renderPending.compareAndSet(false, true))
        {
            throw new UnsupportedOperationException("Prior getPageBitmap has not returned.");
        }
        // The library releases its previously current document and adds a reference to this one,
        // keeping it alive beyond the caller's own release.
        _pdfLibrary.onGetPageBitmap(this);


        RefCountedBitmap refBitmap = null;
        Bitmap bitmap = null;

        // The bitmap covers only the requested source rectangle, for example a 512x256 tile, not
        // the whole page.
        Dimension sizeInPixels = new Dimension(request.srcRect.width(),
                request.srcRect.height());
        try {
            refBitmap = _bitmapPool.getBitmap(sizeInPixels, Bitmap.Config.ARGB_8888, false);
            // A null bitmap from the pool skips drawing and is returned as null.
            if (refBitmap != null)
            {
                // Calculate the page size declared in the layout.
                int declaredPageWidth = (int)Math.round(request.declaredSize.width * request.zoomLevel);
                int declaredPageHeight = (int)Math.round(request.declaredSize.height * request.zoomLevel);

                bitmap = refBitmap.getBitmap();
                _muPdfCore.drawPage(bitmap,
                        request.pageNum,
                        declaredPageWidth, declaredPageHeight,
                        request.srcRect.left, request.srcRect.top,
                        request.srcRect.width(), request.srcRect.height(), request.isOverlay);
                // Thread.interrupted also clears the interrupt flag. An interrupted render
                // releases its bitmap and returns null.
                if (Thread.interrupted())
                {
                    refBitmap.release();
                    refBitmap = null;
                }
            }
        }
        catch (OutOfMemoryError ome)
        {
            throw ome;
        }
        finally
        {
            // The flag is cleared in finally, so a failure in the pool or in drawing still lets
            // the next request through.
            _renderPending.set(false);
        }

        return refBitmap;
    }

    public void getPageBitmapAsync(PdfPageBitmapRequest request) {}

    @Override
    public void cancelGetPageBitmap()
    {
        _renderPending.set(false);
    }

    /**
     * pageNum must be 0.._numPages-1. After a failed open there is no table, and no links are
     * returned.
     */
    public LinkInfo[] getPageLinks(int pageNum)
    {
        return _linkInfos != null ? _linkInfos[pageNum] : null;
    }

    private void closeInternal()
    {
        // The null check makes a second close a no-op once the core is gone.
        if (_muPdfCore != null)
        {
            _muPdfCore.onDestroy();
            _muPdfCore = null;
        }
    }
}
