/*
 * Stand-in for com.adobe.mobile.MediaSettings of the analytics SDK (the library itself can't be had):
 * the settings of one media item, made by Media.settingsWith and passed to Media.open.
 */
package com.adobe.mobile;

public class MediaSettings {
    public String name;
    /** Length of the item in seconds. */
    public double length;
    public String playerName;
    public String playerID;
    /** Comma-separated progress percentages, e.g. "25,50,75". */
    public String milestones;
    /** Whether the item counts as complete once every milestone was passed. */
    public boolean segmentByMilestones;
    /** Seconds before the end within which a stop counts as complete. */
    public int completeCloseOffsetThreshold;

    MediaSettings() {
    }
}
