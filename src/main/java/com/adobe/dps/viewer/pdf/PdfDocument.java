package com.adobe.dps.viewer.pdf;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.adobe.dps.viewer.image.RefCountedBitmap;
import com.adobe.mupdf.LinkInfo;
import com.adobe.reader.IPdfDocumentAdviseSink;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

// Interface of the PdfDocument used by a PdfLibrary
public abstract class PdfDocument
{
    protected int _refCount = 0;                            // Reference counting of how many times the document is used
    protected final PdfLibrary _pdfLibrary;                 // Reference back to the creator PdfLibrary
    protected final String _filePath;                       // Used to uniquely identify the PDF document
    protected List<IPdfDocumentAdviseSink> _sinkList = new ArrayList<>();   // The creator View being associated with this document

    // For MuPdf: it's used to tell whether the prior mupdf render request has returned
    protected AtomicBoolean _renderPending = new AtomicBoolean(false);
    /**
     * Volatile because isOpened and render paths read it without the lock.
     */
    protected volatile boolean _opened = false;

    public PdfDocument(PdfLibrary pdfLibrary, String pdfFilePath)
    {
        _pdfLibrary = pdfLibrary;
        _filePath = pdfFilePath;
    }

    /**
     * Each AddRef must be matched by one Release, normally through PdfLibrary.releasePdfDocument.
     */
    public synchronized void AddRef()
    {
        ++_refCount;
    }

    // return the updated count afterwards, so caller decides what to clean up if final count goes to 0
    public synchronized int Release()
    {
        // Releasing more times than added throws instead of letting the count go negative.
        if (_refCount <= 0)
        {
            throw new UnsupportedOperationException("Invalid refCount in PdfDocument.Release().");
        }
        return --_refCount;
    }

    public synchronized void attachSink(IPdfDocumentAdviseSink sink)
    {
        // Null and duplicate sinks are ignored, so each sink is notified once per bitmap.
        if (sink != null && !_sinkList.contains(sink))
        {
            _sinkList.add(sink);
        }
    }

    public synchronized void detachSink(IPdfDocumentAdviseSink sink)
    {
        if (sink != null && _sinkList.contains(sink))
        {
            _sinkList.remove(sink);
        }
    }

    public boolean isOpened()
    {
        return _opened;
    }

    /**
     * Always reports success. Opening happens in subclasses: in the MuPdf constructor, or on the
     * first Tetra request.
     */
    public boolean open()
    {
        return true;
    }

    /**
     * Subclasses call this first, then free their own native resources.
     */
    public synchronized void close()
    {
        _renderPending.set(false);
        _opened = false;
    }

    public String getFilePath()
    {
        return _filePath;
    }

    public abstract RefCountedBitmap getPageBitmapSync(PdfPageBitmapRequest req);

    public abstract void getPageBitmapAsync(PdfPageBitmapRequest req);

    public abstract void cancelGetPageBitmap();

    public abstract LinkInfo[] getPageLinks(int pageNum);

    public void onPageBitmapReady(int pageNum, int reqId, Bitmap pageBitmap, Rect cropBox)
    {
        // reset _renderPending so that next getPageBitmap will not be blocked.
        _renderPending.set(false);

        // Sinks are called on a copy taken under the lock. A sink may then attach or detach during
        // its callback, and the lock is not held while sinks run.
        List<IPdfDocumentAdviseSink> sinkListCopy = null;
        synchronized(this)
        {
            sinkListCopy = new ArrayList<>(_sinkList);
        }
        for (IPdfDocumentAdviseSink sink : sinkListCopy)
        {
            sink.onPageBitmapReady(pageNum, reqId, pageBitmap, cropBox);
        }
    }
}
