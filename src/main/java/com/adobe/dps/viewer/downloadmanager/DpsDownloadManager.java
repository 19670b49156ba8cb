/*
 * Shares download work among callers and runs it on one thread pool sized by network type.
 * createDownload checks its arguments, then finds or creates a DpsDownloadRunnable keyed by
 * destination path and wraps it in a new DpsDownloadTask that carries the caller's response.
 * resumeTaskRunnable, stopTaskRunnable and cancelTaskRunnable submit, cancel and forget these
 * runnables, and keep the Future of each submission. The pool sizes live in static fields that
 * adjustThreadPoolSize sets, first from the active network at construction and later on each
 * network-change signal.
 */
package com.adobe.dps.viewer.downloadmanager;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.adobe.dps.viewer.MainApplication;
import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.debug.log.DpsLogCategory;
import com.adobe.dps.viewer.logging.LoggingService;
import com.adobe.dps.viewer.logging.LoggingServiceParameterBuilder;
import com.adobe.dps.viewer.model.Collection;
import com.adobe.dps.viewer.model.Entity;
import com.adobe.dps.viewer.signal.PropertyChange;
import com.adobe.dps.viewer.signal.Signal;
import com.adobe.dps.viewer.utils.NameValuePair;
import com.adobe.dps.viewer.utils.NetworkUtils;

import java.io.File;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class DpsDownloadManager {
    /**
     * Keep-alive is zero, but with core equal to max and an unbounded queue the pool never grows
     * past its core threads.
     */
    final private static TimeUnit KEEP_ALIVE_TIME_UNIT = TimeUnit.MILLISECONDS;
    /**
     * These are static, so sizes chosen from one network check persist for the process, and 16
     * applies until adjustThreadPoolSize picks otherwise.
     */
    private static int _corePoolSize = 16;
    private static int _maxPoolSize = 16;

    final private ConnectivityManager _connectivityMgr;
    /**
     * The queue is unbounded, so submissions beyond the busy threads wait here instead of being
     * rejected.
     */
    final private BlockingQueue<Runnable> _downloadWorkQueue;
    final private ThreadPoolExecutor _downloadThreadPool;
    /**
     * Maps a destination path string to the runnable writing it, so later downloads to the same
     * path reuse it.
     */
    final private Map<String, DpsDownloadRunnable> _currentRunnableMap;
    /**
     * Holds each submitted runnable's Future so stopTaskRunnable can cancel it, and only
     * stopTaskRunnable removes entries.
     */
    final private ConcurrentMap<DpsDownloadRunnable, Future<?>> _submittedRunnableMap;

    @Inject NetworkUtils _networkUtils;
    @Inject DpsDownloadRunnableFactory _downloadRunnableFactory;
    @Inject LoggingService _loggingService;

    @Inject
    public DpsDownloadManager() {
        MainApplication.getApplication().getApplicationGraph().inject(this);

        Context context = MainApplication.getApplication().getApplicationContext();
        // With no context or no connectivity service, no network is read and the static sizes stay
        // as they are.
        _connectivityMgr = (context == null) ? null : (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = (_connectivityMgr == null) ? null : _connectivityMgr.getActiveNetworkInfo();
        if (null != networkInfo) {
            // This runs before the pool exists, so it only sets the static sizes that size the
            // pool below; on EDGE, for example, both become 4 and the pool starts with 4 threads.
            adjustThreadPoolSize(networkInfo.getType(), networkInfo.getSubtype());
        }

        _downloadWorkQueue = new LinkedBlockingDeque<Runnable>();
        _downloadThreadPool = new ThreadPoolExecutor(_corePoolSize, _maxPoolSize, 0, KEEP_ALIVE_TIME_UNIT, _downloadWorkQueue);

        // The handler is already set here, since instance field initializers run before the
        // constructor body.
        _networkUtils.getNetworkChangedSignal().add(_networkChangedHandler);

        _currentRunnableMap = new ConcurrentHashMap<String, DpsDownloadRunnable>();
        _submittedRunnableMap = new ConcurrentHashMap<DpsDownloadRunnable, Future<?>>();
    }

    /**
     * DpsDownloadManager.createDownload creates a download using the given params. A unique download will be either created or shared.
     * Downloads with the same destination share one task runnable; all runnables run on a common thread pool.
     * @param downloadUrl
     * @param tempFile
     * @param destinationFile
     * @param checksum
     * @param headers
     * @param entity
     * @param collection
     * @param resume
     * @param response
     * @return a DpsDownloadTask, or null if a required parameter is missing
     */
    public DpsDownloadTask createDownload(URL downloadUrl, File tempFile, File destinationFile, String checksum,
                                          List<NameValuePair> headers, Entity entity, Collection collection, boolean resume,
                                          IDpsDownloadTaskResponse response) {
        // checksum, headers, entity and collection are not checked and may be null.
        String error = null;
        if (downloadUrl == null) {
            error = "url parameter passed to DpsDownloadManager.createDownload is null";
        } else if (tempFile == null) {
            error = "temp parameter passed to DpsDownloadManager.createDownload is null";
        } else if (destinationFile == null) {
            error = "destination parameter passed to DpsDownloadManager.createDownload is null";
        } else if (response == null) {
            error = "response parameter passed to DpsDownloadManager.createDownload is null";
        }

        // A missing argument is logged and reported to the logging service as a missing-data
        // download error, and nothing is created.
        if (null != error) {
            DpsLog.e(DpsLogCategory.DOWNLOAD, error);

            LoggingServiceParameterBuilder builder = _loggingService.createLogBuilder();
            builder.setClientEvent(LoggingService.ClientEvent.DownloadError);
            builder.setClientEventErrorType(LoggingService.ClientEventErrorType.missingData);
            builder.setMessage(error);
            builder.send();

            return null;
        }

        DpsDownloadRunnable taskRunnable = null;
        // The lookup and the insert share one lock, so two concurrent calls for the same
        // destination cannot both create a runnable.
        synchronized(this) {
            String keyname = destinationFile.toString();
            taskRunnable = _currentRunnableMap.get(keyname);
            // Only the first call for a path builds a runnable, and later calls ignore their own
            // URL, temp file, checksum, headers and resume flag; two calls targeting /data/a.zip
            // yield two tasks over one runnable.
            if (null == taskRunnable) {
                taskRunnable = _downloadRunnableFactory.createRunnable(this, downloadUrl, tempFile, destinationFile, checksum,
                        headers, entity, collection, resume);
                DpsLog.v(DpsLogCategory.DOWNLOAD, "DpsDownloadManager.createRunnable(%d)", taskRunnable.hashCode());
                _currentRunnableMap.put(keyname, taskRunnable);
            }
        }

        // Each call gets its own task, which attaches itself to the shared runnable.
        DpsDownloadTask task = new DpsDownloadTask(taskRunnable, response);
        DpsLog.v(DpsLogCategory.DOWNLOAD, "DpsDownloadManager.createDownload(task=%d, runnable=%d)", task.hashCode(), taskRunnable.hashCode());
        return task;
    }

    /**
     * DpsDownloadManager.resumeTaskRunnable starts or resumes the given task runnable using the thread pool.
     * @param runnable
     */
    void resumeTaskRunnable(DpsDownloadRunnable runnable) {
        synchronized(this) {
            // Submitting again replaces any Future stored earlier for the same runnable.
            Future future = _downloadThreadPool.submit(runnable);
            _submittedRunnableMap.put(runnable, future);
        }
    }

    /**
     * DpsDownloadManager.stopTaskRunnable stops the given task runnable if it is still pending or running
     * and removes it from the thread pool.
     * @param runnable
     */
    void stopTaskRunnable(DpsDownloadRunnable runnable) {
        synchronized(this) {
            // A runnable that was never submitted, or was already stopped, has no entry, so the
            // call does nothing.
            Future future = _submittedRunnableMap.get(runnable);
            if (null != future) {
                _submittedRunnableMap.remove(runnable);
                if (!future.isDone() && !future.isCancelled()) {
                    DpsLog.v(DpsLogCategory.DOWNLOAD, "DpsDownloadManager.stopTaskRunnable(%d)", runnable.hashCode());
                    // cancel(true) interrupts the worker thread if the runnable is already
                    // running.
                    future.cancel(true);
                    _downloadThreadPool.remove(runnable);
                }
            }
        }
    }

    /**
     * DpsDownloadManager.cancelTaskRunnable cancels the given task runnable. It is no longer shared with new downloads
     * for the same destination and is stopped.
     * @param runnable
     */
    void cancelTaskRunnable(DpsDownloadRunnable runnable) {
        // stopTaskRunnable re-enters this same lock, so the unmapping and the stop happen as one
        // step.
        synchronized(this) {
            String keyname = runnable.getDownloadToFile().toString();
            // After removal, the next createDownload for this destination builds a fresh runnable
            // instead of joining this one.
            _currentRunnableMap.remove(keyname);
            stopTaskRunnable(runnable);
        }
    }

    /**
     * DpsDownloadManager.adjustThreadPoolSize changes the default trend of 'the faster the internet connection is, the more threads should be made'
     * @param networkType
     * @param networkSubType
     */
    void adjustThreadPoolSize(int networkType, int networkSubType) {
        // change the corePoolSize and MaxPoolSize based on network connection type
        if (ConnectivityManager.TYPE_MOBILE == networkType) {
            // Only mobile connections are graded by subtype: the slower listed subtypes get 4
            // threads and the faster ones 16.
            switch (networkSubType) {
                case TelephonyManager.NETWORK_TYPE_CDMA:
                case TelephonyManager.NETWORK_TYPE_EDGE:
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                case TelephonyManager.NETWORK_TYPE_GPRS:
                case TelephonyManager.NETWORK_TYPE_UMTS:
                case TelephonyManager.NETWORK_TYPE_IDEN:
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                    _corePoolSize = 4;
                    _maxPoolSize = 4;
                    break;

                case TelephonyManager.NETWORK_TYPE_HSDPA:
                case TelephonyManager.NETWORK_TYPE_HSPA:
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                case TelephonyManager.NETWORK_TYPE_LTE:
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                    _corePoolSize = 16;
                    _maxPoolSize = 16;
                    break;
                // An unlisted mobile subtype keeps the sizes that were set last.
                default:
                    break;
            }
        } else {
            // Any non-mobile connection, such as Wi-Fi, gets 16 threads.
            _corePoolSize = 16;
            _maxPoolSize = 16;
        }

        // set the new pool size on the Executor; the core size may never exceed the maximum size
        if (null != _downloadThreadPool && _downloadThreadPool.getCorePoolSize() != _corePoolSize) {
            // setMaximumPoolSize throws if the maximum falls below the current core size, so
            // growing from 4 to 16 raises the maximum first and shrinking from 16 to 4 lowers the
            // core first.
            if (_maxPoolSize >= _downloadThreadPool.getMaximumPoolSize()) {
                _downloadThreadPool.setMaximumPoolSize(_maxPoolSize);
                _downloadThreadPool.setCorePoolSize(_corePoolSize);
            } else {
                _downloadThreadPool.setCorePoolSize(_corePoolSize);
                _downloadThreadPool.setMaximumPoolSize(_maxPoolSize);
            }
        }
    }

    /**
     * Resizes the pool only when the new network differs from the old one and is connected, so
     * losing the network leaves the sizes unchanged.
     */
    final private Signal.Handler<PropertyChange<NetworkUtils>> _networkChangedHandler = new Signal.Handler<PropertyChange<NetworkUtils>>() {
        @Override
        public void onDispatch(PropertyChange<NetworkUtils> param) {
            final NetworkInfo oldValue = (NetworkInfo)param.getOldValue();
            final NetworkInfo newValue = (NetworkInfo)param.getNewValue();

            if( (newValue != oldValue) && (newValue != null)){
                if(newValue.isConnected()){
                    adjustThreadPoolSize(newValue.getType(), newValue.getSubtype());
                }
            }
        }
    };
}
