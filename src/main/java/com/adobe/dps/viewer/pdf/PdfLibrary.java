package com.adobe.dps.viewer.pdf;

import android.content.Context;

import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.debug.log.DpsLogCategory;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Hosts PDF documents, keyed by file path and managed by reference counting. A PDF document
 * is closed and removed once its reference count goes to 0.
 */
public abstract class PdfLibrary
{
    // static data
    protected static Context _appContext = null;
    /**
     * Static state is shared by every library. Constructing any library replaces the context and
     * starts an empty document map.
     */
    protected static boolean _initialized = false;

    protected static ConcurrentHashMap<String, PdfDocument> _pdfDocMap = null; // the list of hosted PDF documents
    /**
     * Holds one extra reference to the document last rendered, keeping it open until another
     * document renders.
     */
    protected static PdfDocument _currentPdf = null; //the most recently requested pdf page

    public PdfLibrary(Context context)
    {
        if (context == null)
        {
            throw new NullPointerException("context was null");
        }

        // Host a global Context.
        _appContext = context;
        _pdfDocMap = new ConcurrentHashMap<String, PdfDocument>();
    }

    public abstract PdfDocument newPdfDocument(String pdfFilePath);
    
    public abstract void postToWorkerThread(Runnable runnable);
    
    /**
     * Does nothing before initialization or for a null pdf.
     */
    public synchronized void releasePdfDocument(PdfDocument pdf)
    {
        if (!_initialized)
        {
            return;
        }

        if (pdf != null)
        {
            // release it only when its ref count goes to 0
            int refCount = pdf.Release();
            // Close and removal both happen under the library lock, which newPdfDocument also
            // takes. So a closed document is never handed out from the map.
            if (refCount == 0)
            {
                DpsLog.d(DpsLogCategory.PDF, "PdfLibrary.releasePdfDocument: %s", pdf.getFilePath());
                pdf.close();

                // remove it from the hosted list
                _pdfDocMap.remove(pdf.getFilePath());
            }
        }
    }
    
    /**
     * notifies the PdfLibrary that a pdf file was just requested
     * ensures that the most recently used PDF page is kept open
     * @param pdf The specific pdf document object that is being requested
     */
    public synchronized void onGetPageBitmap(PdfDocument pdf)
    {        
        DpsLog.d(DpsLogCategory.PDF, "PdfLibrary.onGetPageBitmap: %s", pdf.getFilePath());

        //close previously open pdf doc (if any)
        releasePdfDocument(_currentPdf);

        //keep the pdf doc open, but keep track of the AddRef
        _currentPdf = pdf;
        // Example: render A, then B. A loses the extra reference and closes if that was its last;
        // B gains one.
        _currentPdf.AddRef();
    }

    public synchronized void logResourceInformation()
    {
        DpsLog.d(DpsLogCategory.PDF, "PdfLibrary: %d pdf documents are currently open.", _pdfDocMap.size());
        for(String filePath : _pdfDocMap.keySet())
        {
            DpsLog.v(DpsLogCategory.PDF, "PdfLibrary: pdf document is open: %s", filePath);
        }
    }

    public PdfDocument getCurrentPdf()
    {
        return _currentPdf;
    }
}
