/*
 * Start action with a stopAtEnd flag that defaults to false.
 */
package com.adobe.dps.viewer.articlemodel;

public final class StartOverlayAction extends OverlayAction {
  public boolean stopAtEnd = false;
}
