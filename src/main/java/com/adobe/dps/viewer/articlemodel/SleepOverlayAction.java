/*
 * Action holding a time in milliseconds, which is zero by default.
 */
package com.adobe.dps.viewer.articlemodel;

public final class SleepOverlayAction extends OverlayAction {
  public int timeInMs = 0;
}
