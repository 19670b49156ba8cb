/*
 * Action with a direction flag fixed by its constructor and a stopAtEnd flag that defaults to
 * false.
 */
package com.adobe.dps.viewer.articlemodel;

public final class NextStateOverlayAction extends OverlayAction {
  public boolean isForwardDirection;
  public boolean stopAtEnd = false;
  
  public NextStateOverlayAction(boolean isForwardDirection) {
    this.isForwardDirection = isForwardDirection;
  }
}
