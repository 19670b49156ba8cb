/*
 * Deletes a shared resource's temporary and main directories and records the purge in its download
 * state, persisting that state before deleting and again afterwards. doWork sets
 * PURGE_IN_PROGRESS, removes both directories, and then sets NOTHING on success or
 * DOWNLOAD_INITIATED when an Exception escapes. _fileUtils must be injected before doWork runs.
 */
package com.adobe.dps.viewer.operation.purge;

import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.debug.log.DpsLogCategory;
import com.adobe.dps.viewer.model.Purgeable;
import com.adobe.dps.viewer.model.SharedResource;
import com.adobe.dps.viewer.utils.FileUtils;

import java.io.File;

import javax.inject.Inject;

public class SharedResourcePurgeOperation extends AbstractPurgeOperation {
    @Inject
    FileUtils _fileUtils;

    /**
     * Holds the temp root's deleted bytes plus the root's; for example, 0 for a missing temp root
     * plus 5,000 for the root gives 5,000.
     */
    private long _bytesPurged = 0;
    private final SharedResource _sharedResource;

    /**
     * Constructor a purge operation for a shared resource.
     * 
     * @param sharedResource the shared resource to purge
     */
    public SharedResourcePurgeOperation(SharedResource sharedResource) {
        super(true);
        _sharedResource = sharedResource;
    }

    @Override
    Purgeable getPurgeable() {
        return _sharedResource;
    }

    @Override
    public void doWork() throws Throwable {
        DpsLog.d(DpsLogCategory.FILE_PURGE, "Beginning purge of shared resource %s", _sharedResource.getId());
        // Checked before the state changes, so an interruption here leaves the shared resource's
        // recorded state alone.
        checkForInterruption();
        _sharedResource.setDownloaded(_key, SharedResource.DownloadPart.PURGE_IN_PROGRESS);
        _sharedResource.persist();
        try {
            File tempRoot = _sharedResource.getTempRoot();
            if (tempRoot != null && tempRoot.exists()) {
                _bytesPurged = _fileUtils.recursiveDelete(tempRoot, null);
            }
            // An exception here falls to the catch, which records DOWNLOAD_INITIATED although the
            // temp directory is already deleted.
            checkForInterruption();
            File root = _sharedResource.getRoot();
            if (root != null && root.exists()) {
                _bytesPurged += _fileUtils.recursiveDelete(root, null);
            }
            _sharedResource.setDownloaded(_key, SharedResource.DownloadPart.NOTHING);
        } catch (Exception e) {
            // Reached only by Exception subclasses; after this revert, the finally block persists
            // it and the exception is rethrown to the caller.
            _sharedResource.setDownloaded(_key, SharedResource.DownloadPart.DOWNLOAD_INITIATED);
            throw e;
        } finally {
            _sharedResource.persist();
        }
        DpsLog.d(DpsLogCategory.FILE_PURGE, "Completed purge of shared resource %s", _sharedResource.getId());
    }

    @Override
    public boolean cancel() {
        DpsLog.d(DpsLogCategory.FILE_PURGE, "Canceling purge of shared resource %s", _sharedResource.getId());
        return super.cancel();
    }

    @Override
    long getBytesPurged() {
        return _bytesPurged;
    }

    @Override
    public String getThreadDescription() {
        return _sharedResource.getId();
    }
}
