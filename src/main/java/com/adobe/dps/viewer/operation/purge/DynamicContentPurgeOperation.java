/*
 * Deletes the temporary and main directories of a DynamicContent and tracks the purge through its
 * download state, persisting the state before and after the deletion. doWork sets
 * PURGE_IN_PROGRESS, removes both directories, then sets NOTHING on success or DOWNLOAD_INITIATED
 * when an Exception escapes. Each setDownloaded call also passes this operation itself. _fileUtils
 * must be injected before doWork runs.
 */
package com.adobe.dps.viewer.operation.purge;

import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.debug.log.DpsLogCategory;
import com.adobe.dps.viewer.model.DynamicContent;
import com.adobe.dps.viewer.model.Purgeable;
import com.adobe.dps.viewer.utils.FileUtils;

import java.io.File;

import javax.inject.Inject;

/**
 * Purges a {@link DynamicContent}.
 * 
 */
public class DynamicContentPurgeOperation extends AbstractPurgeOperation {
    @Inject
    FileUtils _fileUtils;

    /**
     * Sum of the two deletes' byte counts, e.g. 300 from the temp root and 2,700 from the root
     * give 3,000; it stays 0 if neither exists.
     */
    private long _bytesPurged = 0;
    private final DynamicContent _dynamicContent;

    /**
     * Constructor a purge operation for a DynamicContent.
     * 
     * @param dynamicContent the DynamicContent to purge
     */
    public DynamicContentPurgeOperation(DynamicContent dynamicContent) {
        super(true);
        _dynamicContent = dynamicContent;
    }

    @Override
    Purgeable getPurgeable() {
        return _dynamicContent;
    }

    @Override
    public void doWork() throws Throwable {
        // Logs the runtime class's simple name, so subclasses of DynamicContent appear under their
        // own names.
        DpsLog.d(DpsLogCategory.FILE_PURGE, "Beginning purge of %s: %s", _dynamicContent.getClass().getSimpleName(),
                _dynamicContent.getId());
        // An interruption caught here leaves the content's download state exactly as it was.
        checkForInterruption();
        _dynamicContent.setDownloaded(_key, this, DynamicContent.DownloadPart.PURGE_IN_PROGRESS);
        _dynamicContent.persist();
        try {
            File tempRoot = _dynamicContent.getTempRoot();
            if (tempRoot != null && tempRoot.exists()) {
                // Plain assignment, so this first delete starts the total, and the root delete
                // below adds to it.
                _bytesPurged = _fileUtils.recursiveDelete(tempRoot, null);
            }
            // Throwing here, after the temp directory is deleted, sends control to the catch,
            // which records DOWNLOAD_INITIATED.
            checkForInterruption();
            File root = _dynamicContent.getRoot();
            if (root != null && root.exists()) {
                _bytesPurged += _fileUtils.recursiveDelete(root, null);
            }
            _dynamicContent.setDownloaded(_key, this, DynamicContent.DownloadPart.NOTHING);
        } catch (Exception e) {
            // Errors bypass this revert; the finally block then persists the last state set, such
            // as PURGE_IN_PROGRESS.
            _dynamicContent.setDownloaded(_key, this, DynamicContent.DownloadPart.DOWNLOAD_INITIATED);
            throw e;
        } finally {
            _dynamicContent.persist();
        }
        DpsLog.d(DpsLogCategory.FILE_PURGE, "Completed purge of %s: %s", _dynamicContent.getClass().getSimpleName(),
                _dynamicContent.getId());
    }

    @Override
    public boolean cancel() {
        DpsLog.d(DpsLogCategory.FILE_PURGE, "Canceling purge of %s: %s", _dynamicContent.getClass().getSimpleName(),
                _dynamicContent.getId());
        return super.cancel();
    }

    @Override
    long getBytesPurged() {
        return _bytesPurged;
    }

    @Override
    public String getThreadDescription() {
        return _dynamicContent.getId();
    }
}
