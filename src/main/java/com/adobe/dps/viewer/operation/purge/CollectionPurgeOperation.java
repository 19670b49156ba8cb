/*
 * Deletes a collection's temporary and main directories from disk and records the purge state on
 * the collection, persisting that state before and after the deletion. doWork marks the collection
 * PURGE_IN_PROGRESS, deletes both directories, then sets NOTHING on success or DOWNLOAD_INITIATED
 * when an Exception escapes, persisting in either case. _fileUtils must be injected before doWork
 * runs.
 */
package com.adobe.dps.viewer.operation.purge;

import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.debug.log.DpsLogCategory;
import com.adobe.dps.viewer.model.FilteredCollection;
import com.adobe.dps.viewer.model.Purgeable;
import com.adobe.dps.viewer.utils.FileUtils;

import java.io.File;

import javax.inject.Inject;

/**
 * Purges a {@link FilteredCollection}.
 * 
 */
public class CollectionPurgeOperation extends AbstractPurgeOperation {
    @Inject
    FileUtils _fileUtils;

    /**
     * Total of both recursiveDelete results; for example, 1,000 bytes from the temp root plus
     * 4,000 from the root gives 5,000, and it stays 0 when neither directory exists.
     */
    private long _bytesPurged = 0;
    private final FilteredCollection _collection;

    /**
     * Constructor a purge operation for a collection.
     * 
     * @param collection the collection to purge
     */
    public CollectionPurgeOperation(FilteredCollection collection) {
        super(true);
        _collection = collection;
    }

    @Override
    Purgeable getPurgeable() {
        return _collection;
    }

    @Override
    public void doWork() throws Throwable {
        DpsLog.d(DpsLogCategory.FILE_PURGE, "Beginning purge of collection %s", _collection.getId());
        // Checked before any state change, so an interruption here leaves the collection's stored
        // state untouched.
        checkForInterruption();
        _collection.setDownloaded(_key, FilteredCollection.DownloadPart.PURGE_IN_PROGRESS);
        // Persisting before any file is touched means the stored state reads PURGE_IN_PROGRESS
        // while the deletes run.
        _collection.persist();
        try {
            File tempRoot = _collection.getTempRoot();
            if (tempRoot != null && tempRoot.exists()) {
                _bytesPurged = _fileUtils.recursiveDelete(tempRoot, null);
            }
            // If this throws between the two deletes, the catch below records DOWNLOAD_INITIATED
            // even though the temp directory is already gone.
            checkForInterruption();
            File root = _collection.getRoot();
            if (root != null && root.exists()) {
                _bytesPurged += _fileUtils.recursiveDelete(root, null);
            }
            _collection.setDownloaded(_key, FilteredCollection.DownloadPart.NOTHING);
        } catch (Exception e) {
            // Only Exception subclasses reach this revert; an Error skips it, and the finally
            // block then persists whatever state was last set.
            _collection.setDownloaded(_key, FilteredCollection.DownloadPart.DOWNLOAD_INITIATED);
            throw e;
        } finally {
            _collection.persist();
        }
        DpsLog.d(DpsLogCategory.FILE_PURGE, "Completed purge of collection %s", _collection.getId());
    }

    @Override
    public boolean cancel() {
        DpsLog.d(DpsLogCategory.FILE_PURGE, "Canceling purge of collection %s", _collection.getId());
        return super.cancel();
    }

    @Override
    long getBytesPurged() {
        return _bytesPurged;
    }

    @Override
    public String getThreadDescription() {
        return _collection.getId();
    }
}
