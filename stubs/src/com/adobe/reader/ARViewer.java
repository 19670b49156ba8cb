/*
 * Stand-in for com.adobe.reader.ARViewer of the second PDF renderer (the library itself can't be
 * had): the renderer's worker thread. It keeps no page cache, so trimCache has nothing to trim.
 */
package com.adobe.reader;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import com.adobe.dps.viewer.pdf.TetraPdfLibrary;

public class ARViewer {
    private final Handler _workerHandler;

    public ARViewer(Context context, TetraPdfLibrary pdfLibrary) {
        HandlerThread worker = new HandlerThread("ARViewerWorker");
        worker.start();
        _workerHandler = new Handler(worker.getLooper());
    }

    public void postToWorkerThread(Runnable runnable) {
        _workerHandler.post(runnable);
    }

    public void trimCache(ARDocViewManager viewManager) {
        // No page cache to trim.
    }
}
