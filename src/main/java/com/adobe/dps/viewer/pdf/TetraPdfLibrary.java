/*
 * Loads the native reader library from the app's data directory. If that succeeds, it initializes
 * ARApp and one shared ARViewer, which supplies the worker thread and cache trimming. If the load
 * fails, _initialized stays false: newPdfDocument returns null and the base releasePdfDocument
 * does nothing. Documents are hosted per file path in the base map, with one reference added per
 * call.
 */
package com.adobe.dps.viewer.pdf;

import android.content.Context;

import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.debug.log.DpsLogCategory;
import com.adobe.reader.ARApp;
import com.adobe.reader.ARDocViewManager;
import com.adobe.reader.ARViewer;
import com.adobe.reader.JNIInitializer;

public class TetraPdfLibrary extends PdfLibrary
{
    // Shared by all TetraPdfDocuments.
    private static ARViewer _arViewer = null;

    public TetraPdfLibrary(Context context)
    {
        super(context);

        // _initialized is static and shared by every library, and this constructor overwrites it
        // with the load result.
        _initialized = JNIInitializer.ensureInit(context.getApplicationInfo().dataDir+"/lib/libAdobeReader.so");
        if (_initialized)
        {
            ARApp.init(_appContext);
            _arViewer = new ARViewer(_appContext, this);
        }
        else
        {
            DpsLog.e(DpsLogCategory.PDF, "PdfLibrary initialization failed.");
        }
    }

    public synchronized PdfDocument newPdfDocument(String pdfFilePath)
    {
        if (pdfFilePath == null || pdfFilePath.isEmpty())
        {
            throw new IllegalArgumentException("PDF filePath argument is invalid.");
        }
        if (!_initialized)
        {
            return null;
        }

        // Called on every valid request, including those that reuse an already hosted document.
        ARApp.getBitmapPool().onNewPDFDocument();
        PdfDocument pdfDoc = _pdfDocMap.get(pdfFilePath);
        if (pdfDoc == null)
        {
            DpsLog.d(DpsLogCategory.PDF, "PdfLibrary.newPdfDocument %s", pdfFilePath);
            pdfDoc = new TetraPdfDocument(this, pdfFilePath);
            _pdfDocMap.put(pdfFilePath, pdfDoc);
        }
        pdfDoc.AddRef();
        return pdfDoc;
    }

    public void postToWorkerThread(Runnable runnable)
    {
        // The static viewer is read once into a local. Runnables are not run when no viewer was
        // created.
        ARViewer viewer = _arViewer;
        if (viewer != null)
        {
            viewer.postToWorkerThread(runnable);
        }
    }

    /**
     * Synchronized on this library, and skipped when no viewer exists.
     */
    public synchronized void trimCache(ARDocViewManager viewManager)
    {
        if (_arViewer != null)
        {
            _arViewer.trimCache(viewManager);
        }
    }
}
