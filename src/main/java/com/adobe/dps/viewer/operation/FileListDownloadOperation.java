package com.adobe.dps.viewer.operation;

import com.adobe.dps.viewer.configuration.SettingsService;
import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.debug.log.DpsLogCategory;
import com.adobe.dps.viewer.downloadmanager.DpsDownloadManager;
import com.adobe.dps.viewer.downloadmanager.DpsDownloadTask;
import com.adobe.dps.viewer.downloadmanager.DpsDownloadTaskStatus;
import com.adobe.dps.viewer.downloadmanager.IDpsDownloadTaskResponse;
import com.adobe.dps.viewer.model.Collection;
import com.adobe.dps.viewer.model.Entity;
import com.adobe.dps.viewer.model.Purgeable;
import com.adobe.dps.viewer.operation.purge.PurgeManager;
import com.adobe.dps.viewer.utils.FileUtils;
import com.adobe.dps.viewer.utils.concurrent.BackgroundExecutor;
import com.adobe.dps.viewer.utils.concurrent.ThreadUtils;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.CountDownLatch;

import javax.inject.Inject;

/**
 * Base for operations that download a set of files. Each destination file is tracked in at most
 * one of three states: prepared (task created, not started), pending (started), or completed. The
 * state changes happen while holding the operation's monitor.
 */
public abstract class FileListDownloadOperation extends Operation<OperationProgress> {

    /**
     * Tasks created with startAsap false. They are never started here, so doWork's latch does not
     * wait for them.
     */
    protected final HashMap<File, DpsDownloadTask> _preparedDownloads;

    /**
     * Started tasks. The count taken after startDownloads() sizes the latch that doWork waits on.
     */
    protected final HashMap<File, DpsDownloadTask> _pendingDownloads;

    /**
     * Maps a DpsDownloadTask to the source file name that it downloads.
     */
    protected final HashMap<DpsDownloadTask, String> _taskToSourceMap;

    /**
     * Contains all the completed downloads.
     */
    private final HashSet<File> _completedDownloads;

    private final File _rootTempDir;

    private final File _rootDestinationDir;

    private final DpsDownloadManager _downloadManager;

    protected final SettingsService _settingsService;

    private final DownloadTaskProgressListener _progressListener;

    /**
     * Stays null until doWork has started the downloads, so completions before that do not count
     * down.
     */
    private volatile CountDownLatch _downloadLatch;

    /**
     * Cleared after the first interrupt and when doWork exits, so a later cancel or failure never
     * interrupts a thread that has left doWork.
     */
    private volatile Thread _workerThread;

    @Inject
    PurgeManager _purgeManager;

    @Inject
    FileUtils _fileUtils;

    /**
     * Checks if this operation received any download progress update from the download tasks. 
     * Checking this avoids doing unnecessary work about purge manager update in 
     * {@link #doWork()} method such as finding the size of the files in the directories which 
     * are specified as purgeable directories specified in {@link #getPurgeable()}.
     */
    protected boolean _receivedDownloadProgress = false;

    /**
     * Callbacks for every task created by prepareAndStartDownload. Each shared map is touched only
     * while synchronized on the operation.
     */
    private final IDpsDownloadTaskResponse _response = new IDpsDownloadTaskResponse() {
        @Override
        public void onTaskStarted(DpsDownloadTask task) {
            DpsLog.v(DpsLogCategory.DOWNLOAD,
                    "Started download of file. file:%s",
                    task.getDownloadToFile());
        }

        @Override
        public void onTaskProgress(DpsDownloadTask task,
                long bytesDownloaded, long totalBytes) {
            _receivedDownloadProgress = true;
            if (_progress != null) {
                // When _progress is set it must be a FileListDownloadProgress, or this cast
                // throws.
                final FileListDownloadProgress progress =
                        (FileListDownloadProgress)_progress;
                progress.setBytesDownloaded(
                        task.getDownloadToFile(),
                        bytesDownloaded);
                updateProgress(progress);
            }

            if (_progressListener != null) {
                _progressListener.onTaskProgressChanged(
                        FileListDownloadOperation.this,
                        task.getDownloadToFile(),
                        bytesDownloaded);
            }
        }

        @Override
        public void onTaskDone(DpsDownloadTask task,
                DpsDownloadTaskStatus status,
                Throwable error) {
            // Only tasks that were pending when they finished count toward the latch.
            boolean decrementCounter = false;
            switch (status) {
                case CANCELLED:
                    DpsLog.v(DpsLogCategory.DOWNLOAD,
                            "Cancelled download of file: %s",
                            task.getDownloadToFile());
                    break;

                case SUCCEEDED:
                    DpsLog.v(DpsLogCategory.DOWNLOAD,
                            "Completed download of file: %s",
                            task.getDownloadToFile());
                    // A file too small for a progress report has still been downloaded.
                    _receivedDownloadProgress = true;
                    synchronized (FileListDownloadOperation.this) {
                        _taskToSourceMap.remove(task);
                        final File dstFile = task.getDownloadToFile();
                        // A prepared task that succeeds is recorded as completed but is not
                        // counted down, because it was never part of the latch count.
                        if (_preparedDownloads.remove(dstFile) != null) {
                            _completedDownloads.add(dstFile);
                        } else if (_pendingDownloads.remove(dstFile) != null) {
                            _completedDownloads.add(dstFile);
                            decrementCounter = true;
                        }
                    }
                    FileListDownloadOperation.this.onDownloadTaskSuccess(task);
                    break;

                case FAILED:
                    DpsLog.w(DpsLogCategory.DOWNLOAD,
                            "Failed download of file: %s",
                            task.getDownloadToFile());
                    // The state is set before the worker is interrupted, so doWork sees FAILED
                    // once it wakes.
                    setState(OperationState.FAILED, error);
                    synchronized (FileListDownloadOperation.this) {
                        final File dstFile = task.getDownloadToFile();
                        if (_preparedDownloads.remove(dstFile) == null) {
                            _pendingDownloads.remove(dstFile);
                        }
                        // One failed file fails the whole operation, so every other task is
                        // paused.
                        for (DpsDownloadTask t : _preparedDownloads.values()) {
                            t.pause();
                        }
                        for (DpsDownloadTask t : _pendingDownloads.values()) {
                            t.pause();
                        }
                        if (_workerThread != null) {
                            _workerThread.interrupt();
                            _workerThread = null;
                        }
                    }
                    break;

                case PAUSED:
                    DpsLog.v(DpsLogCategory.DOWNLOAD,
                            "Paused download of file: %s",
                            task.getDownloadToFile());
                    break;
            }
            // Tasks in a terminal state are released. Paused tasks are kept so that resume() can
            // restart them.
            switch (status) {
                case CANCELLED:
                case FAILED:
                case SUCCEEDED:
                    task.release();
                    break; 
            }
            // Counting down is done outside the lock. After each pending success, the await in
            // doWork moves one step closer to returning. For example, with 3 pending tasks it
            // returns after the third success.
            if (decrementCounter && _downloadLatch != null) {
                _downloadLatch.countDown();
            }
        }
    };

    /**
     * @param isRequestedByUser Passed on to the base operation.
     * @param tempDir Root directory for the temporary download files.
     * @param destinationDir Root directory for the downloaded files.
     * @param listener Listener notified about download progress, may be {@code null}.
     * @param downloadManager Manager which creates the download tasks.
     * @param settingsService Service used to build the delivery URLs.
     */
    public FileListDownloadOperation(
            boolean isRequestedByUser,
            File tempDir,
            File destinationDir,
            DownloadTaskProgressListener listener,
            DpsDownloadManager downloadManager,
            ThreadUtils threadUtils,
            BackgroundExecutor executor,
            SettingsService settingsService) {

        super(isRequestedByUser);
        _isPausable = true;
        _isCancelable = true;

        _preparedDownloads = new HashMap<File, DpsDownloadTask>();
        _pendingDownloads = new HashMap<File, DpsDownloadTask>();
        _completedDownloads = new HashSet<File>();
        _taskToSourceMap = new HashMap<DpsDownloadTask, String>();
        _downloadLatch = null;
        _workerThread = null;
        _rootTempDir = tempDir;
        _rootDestinationDir = destinationDir;
        _downloadManager = downloadManager;
        _settingsService = settingsService;
        _progressListener = listener;
    }

    @Override
    public void doWork() throws Throwable {
        try {
            // The monitor is held until the latch exists. A task that finishes meanwhile blocks in
            // onTaskDone and then counts down against the new latch.
            synchronized (this) {
                checkForInterruption();

                _workerThread = Thread.currentThread();
                startDownloads();
                // Zero pending downloads, for example when every file already exists, gives a
                // latch that does not block.
                _downloadLatch = new CountDownLatch(_pendingDownloads.size());
                updateProgress(getOperationProgress(_pendingDownloads));
            }
            // Returning on interrupt skips the state switch below. The finally block still runs.
            try {
                _downloadLatch.await();
            } catch (InterruptedException e) {
                // Interrupted by a cancel or a failed download.
                if (getState() == OperationState.FAILED) {
                    onOperationFailure();
                }
                return;
            }
        } catch (Throwable t) {
            // Failure is reported before rethrowing. The state switch below is not reached on this
            // path.
            onOperationFailure();
            throw t;
        } finally {
            synchronized (this) {
                _workerThread = null;
            }
            // Even in the case of failure, we need to update the sizes in the 
            // purge manager.
            if (_receivedDownloadProgress) {
                // Update the purgeable size of the directories after downloads 
                // are completed or interrupted.
                _purgeManager.updatePurgeableSize(getPurgeable());
                // The last access time is updated only when isStateChanging() reports true.
                if (isStateChanging()) {
                    // If the state will be changing, then update the last
                    // access time in the purge manager for this operation.
                    _purgeManager.updateLastAccessedTime(getPurgeable(), _key);
                }
            }

            // An IOException may indicate that the disk is at capacity.
            // When the available space is low as well, initiate the purge.
            if (getThrowable() instanceof IOException 
                    && _fileUtils.getAvailableSpaceOnSdCard() 
                    < 30000000L) {
                // Requires both an IOException as the operation's throwable and available space
                // below 30000000 as returned by getAvailableSpaceOnSdCard.
                _purgeManager.onDiskFullFailure();
            }
        }
        // Reached only after the latch has been counted down to zero.
        switch (getState()) {
        case ACTIVE:
        case COMPLETED:
            onOperationSuccess();
            break;
        case FAILED:
            onOperationFailure();
            break;
        }
    }

    @Override
    public boolean cancel() {
        // Prepared tasks are paused too, since any of them may have been started later.
        synchronized (this) {
            if (super.cancel()) {
                for (DpsDownloadTask t : _preparedDownloads.values()) {
                    t.pause();
                }
                for (DpsDownloadTask t : _pendingDownloads.values()) {
                    t.pause();
                }
                if (_workerThread != null) {
                    _workerThread.interrupt();
                    _workerThread = null;
                }
                return true;
            } else {
                return false;
            }
        }
    }

    @Override
    public boolean pause() {
        synchronized (this) {
            if (super.pause()) {
                // Only started tasks are paused. Prepared tasks are left untouched.
                for (DpsDownloadTask t : _pendingDownloads.values()) {
                    DpsLog.v(DpsLogCategory.DOWNLOAD,
                            "Pausing download task. file:%s",
                            t.getDownloadToFile());
                    t.pause();
                }
                return true;
            } else {
                return false;
            }
        }
    }

    @Override
    public boolean resume() {
        synchronized (this) {
            if (super.resume()) {
                // Prepared tasks are not started by resume. They start only through
                // prepareAndStartDownload with startAsap.
                for (DpsDownloadTask t : _pendingDownloads.values()) {
                    DpsLog.v(DpsLogCategory.DOWNLOAD,
                            "Resuming download task. file:%s",
                            t.getDownloadToFile());
                    t.resume();
                }
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * @return Whether the given source file shall be downloaded by this operation.
     */
    protected abstract boolean shouldDownload(String sourceFile);

    /**
     * Prepares a download task and starts it. Sublcasses shall implement
     * this method to identify and start the actual downloads.
     */
    protected abstract void startDownloads() throws Exception;

    /**
     * Implement this method to provide the user the progress for downloading
     * the files.
     * @param downloads A map of file to DpsDownloadTask which shall be used
     * to find out the number of bytes downloaded for the task.
     */
    protected abstract OperationProgress getOperationProgress(
            HashMap<File, DpsDownloadTask> downloads);

    /**
     * Returns the directories whose size will be taken when checking if the
     * total size has exceeded the threshold.
     * @return The purgeable which corresponds to the target files.
     */
    protected abstract Purgeable getPurgeable();

    /**
     * Called when the downloads have finished successfully.
     */
    protected abstract void onOperationSuccess() throws Throwable;

    protected abstract void onOperationFailure();

    /**
     * This method will be called when a download task is successfully downloaded.
     * Sub classes can implement this and possibly process the downloaded task.
     * Default implementation of this method in {@link FileListDownloadOperation}
     * takes no action and can be overridden if required.
     */
    protected void onDownloadTaskSuccess(DpsDownloadTask task) {
        // Purposefully left blank.
    }

    /**
     * Prepares and starts a download if necessary. If the file shall not be
     * downloaded or if the file already exists at the destination directory
     * then {@code null} is returned. <br/>
     * This method is thread safe and can be called from any thread.
     * 
     * @param sourceFile Name of the source file on the server.
     * @param startAsap Flag which indicates if the download task shall be 
     * started as soon as it has been prepared.
     * @return The download task which was prepared or started, otherwise
     * {@code null}.
     */
    protected final DpsDownloadTask prepareAndStartDownload(
            String deliveryId,
            String sourceFile,
            String encodedMD5Hash,
            boolean startAsap,
            Entity entity,
            Collection collection,
            boolean isCoreResource) throws IOException {

        // Files rejected here get no progress update and no task.
        if (this.shouldDownload(sourceFile) == false) {
            // If this file should not be downloaded as part of this delivery
            // operation, then return immediately.
            return null;
        }
        return prepareAndStartDownload(
                _settingsService.createDeliveryUrl(deliveryId, sourceFile),
                _rootTempDir,
                _rootDestinationDir,
                sourceFile,
                encodedMD5Hash,
                startAsap,
                entity,
                collection,
                isCoreResource);
    }

    /**
     * Prepares a download and starts it if {@code startAsap} is set. If the
     * file already exists at the destination directory then {@code null} is
     * returned. <br/>
     * This method is thread safe and can be called from any thread.
     * 
     * @return The download task which was prepared or started, otherwise
     * {@code null}.
     */
    protected final DpsDownloadTask prepareAndStartDownload(
            String sourceFileUrl,
            File tempDir,
            File destinationDir,
            String targetFile,
            String encodedMD5Hash,
            boolean startAsap,
            Entity entity,
            Collection collection,
            boolean isCoreResource) throws MalformedURLException {
        // A null target name is ignored, not rejected.
        if (targetFile == null) {
            return null;
        }
        final File dstFile = new File(destinationDir, targetFile);
        // This check runs without the lock. A file already on disk counts as done: its length is
        // reported as downloaded bytes and no task is created.
        if (dstFile.exists()) {
            DpsLog.v(DpsLogCategory.DOWNLOAD,
                    "Not downloading file. File exists: %s",
                    targetFile);
            final long bytesDownloaded = dstFile.length();

            if (_progress != null) {
                final FileListDownloadProgress progress =
                        (FileListDownloadProgress)_progress;
                progress.setBytesDownloaded(dstFile, bytesDownloaded);
                updateProgress(progress);
            }

            if (_progressListener != null) {
                _progressListener.onTaskProgressChanged(this, dstFile, bytesDownloaded);
            }
            return null;
        } else {
            DpsDownloadTask task = null;
            synchronized (this) {
                // A prepared task requested again without startAsap stays prepared, and null is
                // returned.
                if (_preparedDownloads.containsKey(dstFile)) {
                    if (startAsap) {
                        task = _preparedDownloads.get(dstFile);
                        _pendingDownloads.put(dstFile, task);
                        _preparedDownloads.remove(dstFile);
                        task.start();
                    }
                } else {
                    // Duplicates are detected by File equality, which compares path strings. The
                    // same file reached through two different paths would be downloaded twice.
                    if (_pendingDownloads.containsKey(dstFile) == false
                            && _completedDownloads.contains(dstFile) == false) {
                        // A malformed URL throws here, before any task or map entry is created.
                        final URL srcUrl = new URL(sourceFileUrl);
                        final File tempFile = new File(tempDir, targetFile);
                        DpsLog.v(DpsLogCategory.DOWNLOAD,
                                "Requesting download of file: %s",
                                targetFile);
                        task = _downloadManager.createDownload(
                                srcUrl,
                                tempFile,
                                dstFile,
                                encodedMD5Hash,
                                null,
                                entity,
                                collection,
                                isCoreResource,
                                _response);
                        // The map is keyed by task, and the entry is removed only on success.
                        _taskToSourceMap.put(task, targetFile);
                        if (startAsap) {
                            _pendingDownloads.put(dstFile, task);
                            task.start();
                        } else {
                            _preparedDownloads.put(dstFile, task);
                        }
                    } else {
                        DpsLog.v(DpsLogCategory.DOWNLOAD,
                                "Not downloading file. File was already added " +
                                "to download queue or downloaded: %s",
                                targetFile);
                    }
                }
            }
            return task;
        }
    }

    /**
     * Receives per-file byte counts. Both download callbacks and files that already exist trigger
     * it.
     */
    public interface DownloadTaskProgressListener {
        /**
         * Called when a task has a progress update.
         * @param operaton Operation which this task belongs to.
         * @param dstFile Destination file.
         * @param bytesDownloaded Number of bytes downloaded.
         */
        void onTaskProgressChanged(Operation<OperationProgress> operaton,
                File dstFile,
                long bytesDownloaded);
    }

}
