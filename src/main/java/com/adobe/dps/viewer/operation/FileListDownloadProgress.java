/*
 * Tracks byte progress across a set of files. setBytesDownloaded stores an absolute count per file
 * and adds only the change to a running total, so repeated reports for one file are never counted
 * twice.
 */
package com.adobe.dps.viewer.operation;

import java.io.File;
import java.util.HashMap;

public class FileListDownloadProgress implements OperationProgress {

    private final HashMap<File, Long> _bytesDownloadedMap;

    private final long _totalBytes;

    private long _bytesDownloaded;

    public FileListDownloadProgress(long totalBytes) {
        _bytesDownloadedMap = new HashMap<File, Long>();
        _bytesDownloaded = 0;
        _totalBytes = totalBytes;
    }

    @Override
    public long getMaxProgress() {
        return _totalBytes;
    }

    public void setBytesDownloaded(File file, long bytesDownloaded) {
        Long previousBytesValue = _bytesDownloadedMap.put(file, bytesDownloaded);
        // Example: a file reported at 100 and then at 250 adds 100 and then 150, for a total of
        // 250.
        long bytesDiff = bytesDownloaded - 
                (previousBytesValue == null ? 0 : previousBytesValue);
        _bytesDownloaded += bytesDiff;
    }

    @Override
    public long getCurrentProgress() {
        return _bytesDownloaded;
    }
    
    @Override
    public double getProgressPercent() {
        // Returns a fraction such as 0.5, not a value scaled to 100.
        return (double)_bytesDownloaded/_totalBytes;
    }

}
