/*
 * Callbacks that a DpsDownloadTask forwards; started and progress arrive only while the task is
 * DOWNLOADING.
 */
package com.adobe.dps.viewer.downloadmanager;

public interface IDpsDownloadTaskResponse {
    public void onTaskStarted(DpsDownloadTask task);
    public void onTaskProgress(DpsDownloadTask task, long totalReadBytes, long totalContentBytes);
    public void onTaskDone(DpsDownloadTask task, DpsDownloadTaskStatus status, Throwable error);
}
