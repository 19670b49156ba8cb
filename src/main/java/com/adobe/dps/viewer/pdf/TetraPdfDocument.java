/*
 * Renders through a PageView that the document owns. Requests go to openDocument until onOpened
 * marks the document open, and to getPageBitmap after that. Only one request may be pending at a
 * time. The pending flag is cleared by cancelGetPageBitmap, by close, or by the base class's
 * onPageBitmapReady. Synchronous rendering and page links return null for this engine.
 */
package com.adobe.dps.viewer.pdf;

import com.adobe.dps.viewer.image.RefCountedBitmap;
import com.adobe.mupdf.LinkInfo;
import com.adobe.reader.ARDocViewManager;
import com.adobe.reader.PageView;

public class TetraPdfDocument  extends PdfDocument
{
    private final PageView _pageView = new PageView(this);

    public TetraPdfDocument(TetraPdfLibrary pdfLibrary, String pdfFilePath)
    {
        super(pdfLibrary, pdfFilePath);
    }

    @Override
    public synchronized void close()
    {
        // The base close clears the pending and opened flags before the PageView closes the
        // document.
        super.close();
        _pageView.closeDocument();
    }

    public void postToWorkerThread(Runnable runnable)
    {
    	if(_pdfLibrary==null){
    		throw new IllegalStateException("_pdfLibrary is null");
    	}
        ((TetraPdfLibrary)_pdfLibrary).postToWorkerThread(runnable);
    }

    public synchronized void getPageBitmapAsync(PdfPageBitmapRequest req)
    {
        // we allow only one pending page bitmap request at a time.
        if (!_renderPending.compareAndSet(false, true))
        {
            throw new UnsupportedOperationException("Prior getPageBitmap has not returned.");
        }
        // The library drops its reference to the previously current document and adds one to this
        // document.
        _pdfLibrary.onGetPageBitmap(this);

        // Until onOpened sets _opened, every request is routed to openDocument instead of
        // getPageBitmap.
        if (!_opened)
        {
            _pageView.openDocument(req);
        }
        else
        {
            _pageView.getPageBitmap(req);
        }
    }

    @Override
    public void cancelGetPageBitmap()
    {
        // getAndSet reports whether a request was pending, so the PageView is asked to cancel only
        // in that case. The flag is cleared either way.
        if (_renderPending.getAndSet(false))
        {
            _pageView.cancelGetPageBitmap();
        }
    }

    public RefCountedBitmap getPageBitmapSync(PdfPageBitmapRequest req)
    {
        return null; // not implemented for tetra PDF
    }

    public LinkInfo[] getPageLinks(int pageNum)
    {
        return null; // not implemented for tetra PDF
    }

    public void trimCache(ARDocViewManager viewManager)
    {
        // The library is read into a local, then the call is delegated to the shared viewer's
        // cache trim.
        PdfLibrary pdfLibrary = _pdfLibrary;
        if (pdfLibrary != null)
        {
            ((TetraPdfLibrary)pdfLibrary).trimCache(viewManager);
        }
    }

    public void onOpened()
    {
        _opened = true;
    }

    public PageView getPageView()
    {
        return _pageView;
    }
}
