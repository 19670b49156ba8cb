/*
 * Creates MuPDF-backed documents. Each file path shares one document through the base class's map,
 * with one reference added per request. The constructor starts a worker thread and blocks until
 * that thread has created its message handler, so postToWorkerThread works as soon as construction
 * returns. The bitmap pool passed to each document is a static field filled by injection.
 */
package com.adobe.dps.viewer.pdf;

import android.content.Context;

import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.debug.log.DpsLogCategory;
import com.adobe.dps.viewer.image.BitmapPool;

import javax.inject.Inject;

public class MuPdfLibrary extends PdfLibrary
{
    @Inject static BitmapPool _bitmapPool;
    private static MuPdfWorkerThread _workerThread = null;

    public MuPdfLibrary(Context context)
    {
        super(context);

        _initialized = true;

        // launch the worker thread
        final Object readySignal = new Object();
        _workerThread = new MuPdfWorkerThread(readySignal);
        _workerThread.start();

        // wait for the worker thread to get ready
        synchronized (readySignal)
        {
            try
            {
                // Rechecking isReady in a loop covers a notify that fired before the wait began,
                // and spurious wakeups.
                while (!_workerThread.isReady())
                {
                    readySignal.wait();
                }
            } catch (InterruptedException ie)
            {
            }
        }
    }

    /**
     * Synchronized so two callers asking for the same path cannot both construct and map a
     * document.
     */
    public synchronized MuPdfDocument newPdfDocument(String pdfFilePath)
    {
        if (pdfFilePath == null || pdfFilePath.isEmpty())
        {
            throw new IllegalArgumentException("PDF filePath argument is invalid.");
        }

        // A document already hosted for this path is reused, but its count still grows by one, so
        // each call needs a matching releasePdfDocument.
        MuPdfDocument pdfDoc = (MuPdfDocument) _pdfDocMap.get(pdfFilePath);
        if (pdfDoc == null)
        {
            DpsLog.d(DpsLogCategory.PDF, "PdfLibrary.newPdfDocument %s", pdfFilePath);

            pdfDoc = new MuPdfDocument(this, _bitmapPool, pdfFilePath);
            _pdfDocMap.put(pdfFilePath, pdfDoc);
        }
        pdfDoc.AddRef();
        return pdfDoc;
    }

    @Override
    public void postToWorkerThread(Runnable runnable)
    {
         _workerThread.post(runnable);
    }
}
