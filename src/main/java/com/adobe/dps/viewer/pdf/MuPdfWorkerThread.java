package com.adobe.dps.viewer.pdf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.debug.log.DpsLogCategory;

// This thread is created to do all MuPdf actions
// Since most of the MuPdf library calls are synchronous, we need a thread to do its works
// while not blocking Main UI thread.
// For now, we only have one worker thread to do everything in a queue.
public class MuPdfWorkerThread extends Thread
{
    private Handler _handler = null;     // Worker thread handler. Action would be posted.
    private boolean _ready = false;
    private Object _readySignal = null;  // Ask for main thread's object to be notified when worker thread is ready

    public MuPdfWorkerThread(Object readySignal)
    {
        _readySignal = readySignal;
    }

    public synchronized boolean isReady()
    {
        return _ready;
    }

    /**
     * Work posted before run() has created the handler is logged and dropped, not queued.
     */
    public synchronized void post(Runnable runnable)
    {
        if (_handler == null)
        {
            DpsLog.e(DpsLogCategory.PDF, "MuPdfWorkerThread._handler is null");
        }
        else
        {
            Message msg = _handler.obtainMessage();
            // 0 is the only code handleMessage acts on; other messages are ignored.
            msg.what = 0;
            msg.obj = runnable;
            _handler.sendMessage(msg);
        }
    }

    public void run()
    {
        setName("MuPdfWorkerThread");

        // prepare the worker thread
        Looper.prepare();
        // Created after Looper.prepare() so it binds to this thread's looper. Every runnable then
        // runs here, one at a time, in post order.
        _handler = new Handler()
        {

            public void handleMessage(Message msg)
            {
                if (msg.what == 0)
                {
                    ((Runnable) msg.obj).run();
                }
            }
        };

        // Set before notifying so a waiter rechecking isReady() after waking sees true.
        _ready = true;

        synchronized (_readySignal)      // Notify the main thread that worker thread is ready
        {
            _readySignal.notify();
        }

        // Start a message loop to process incoming messages as a worker thread
        Looper.loop();
    }
}
