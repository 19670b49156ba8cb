/*
 * Lists a download task's states, and toString gives the display text, so logs print Cancelled
 * rather than CANCELLED.
 */
package com.adobe.dps.viewer.downloadmanager;

public enum DpsDownloadTaskStatus {
    UNKNOWN("Unknown"),
    DOWNLOADING("Downloading"),
    PAUSED("Paused"),
    SUCCEEDED("Succeeded"),
    FAILED("Failed"),
    CANCELLED("Cancelled");

    private final String _text;

    private DpsDownloadTaskStatus(String text) {
        _text = text;
    }

    @Override
    public String toString() {
        return _text;
    }
}
