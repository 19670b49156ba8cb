package com.adobe.dps.viewer.downloadmanager;

import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.debug.log.DpsLogCategory;

import java.io.File;

/**
 * There is one task per createDownload call. Several tasks may share one runnable, but each keeps
 * its own status and response.
 */
public class DpsDownloadTask {
    private final DpsDownloadRunnable _taskRunnable;
    private final IDpsDownloadTaskResponse _response;
    private DpsDownloadTaskStatus _status = DpsDownloadTaskStatus.UNKNOWN;
    private final Object _statusLock = new Object();

    /**
     * Attach the given runnable and response to this download task.
     *
     * @param runnable
     * @param response
     */
    public DpsDownloadTask(DpsDownloadRunnable runnable, IDpsDownloadTaskResponse response) {
        _taskRunnable = runnable;
        // This registers with the runnable so it can call back to this task.
        _taskRunnable.attachTask(this);
        _response = response;
    }

    /**
     * @return the File where the file download to
     */
    public File getDownloadToFile() {
        return _taskRunnable.getDownloadToFile();
    }

    /**
     * @return the DpsDownloadTaskStatus
     */
    public DpsDownloadTaskStatus getStatus() {
        return _status;
    }

    /**
     * Ask the thread pool to start the task runnable.
     */
    public void start() {
        synchronized (_statusLock) {
            // The status is set before starting so the started callback passes the DOWNLOADING
            // check.
            _status = DpsDownloadTaskStatus.DOWNLOADING;
            _taskRunnable.start(this);
        }
    }

    /**
     * Pause the thread pool task runnable.
     */
    public void pause() {
        synchronized (_statusLock) {
            // CANCELLED is final for pause and resume. start does not check it.
            if (DpsDownloadTaskStatus.CANCELLED == _status) {
                DpsLog.e(DpsLogCategory.DOWNLOAD, "DpsDownloadTask.pause failed(_status=%s)", _status.toString());
                return;
            }

            _status = DpsDownloadTaskStatus.PAUSED;
            _taskRunnable.pause(this);
        }
    }

    /**
     * Resume the thread pool task runnable.
     */
    public void resume() {
        synchronized (_statusLock) {
            if (DpsDownloadTaskStatus.CANCELLED == _status) {
                DpsLog.e(DpsLogCategory.DOWNLOAD, "DpsDownloadTask.resume failed(_status=%s)", _status.toString());
                return;
            }

            _status = DpsDownloadTaskStatus.DOWNLOADING;
            _taskRunnable.resume(this);
        }
    }

    /**
     * Cancel the thread pool task runnable.
     */
    public void cancel() {
        synchronized (_statusLock) {
            // The runnable is cancelled at most once per task.
            if (_status != DpsDownloadTaskStatus.CANCELLED) {
                _status = DpsDownloadTaskStatus.CANCELLED;
                _taskRunnable.cancel(this);
            }
        }
    }

    /**
     * Detach the task runnable from this task.
     */
    public void release() {
        // The status is left unchanged.
        _taskRunnable.detachTask(this);
    }

    /**
     * Bridge the _response.onTaskStarted
     *
     */
    void onTaskRunnableStarted() {
        // A paused or cancelled task gets no started or progress events, even while a shared
        // runnable keeps running.
        if (_status == DpsDownloadTaskStatus.DOWNLOADING) {
            _response.onTaskStarted(this);
        }
    }

    /**
     * Bridge the _response.onTaskProgress
     *
     * @param totalReadBytes the total read bytes by far
     * @param totalContentBytes the total bytes including the ones to be read
     */
    void onTaskRunnableProgress(long totalReadBytes, long totalContentBytes) {
        if (_status == DpsDownloadTaskStatus.DOWNLOADING) {
            _response.onTaskProgress(this, totalReadBytes, totalContentBytes);
        }
    }

    /**
     * Bridge the _response.onTaskDone. The given status becomes the task's status.
     *
     * @param status
     * @param error
     */
    void onTaskRunnableDone(DpsDownloadTaskStatus status, Throwable error) {
        // Done is always forwarded and overwrites any status, including CANCELLED.
        _status = status;
        _response.onTaskDone(this, _status, error);
    }
}
