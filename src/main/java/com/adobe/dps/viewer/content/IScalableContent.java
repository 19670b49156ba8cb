package com.adobe.dps.viewer.content;

import android.graphics.Rect;

/**
 * Provides methods for zoom gesture to adjust content scale.
 * 
 */
public interface IScalableContent {
  /**
   * Sets the current scaling factor for the content.
   * @param userScale the scale value of the content.viewport, 1.0 = size that has been initially set.
   * @param userScaleReference the userScale that corresponds to the last scale event.
   * @param position the center of the scaling event
   * @param disableViewportUpdateOnPrerenderContent if true, prerendered content updates content only using scaling factor and does not update the viewport
   */
  public void setScalingFactor(float  userScale , float userScaleReference, Rect position, boolean disableViewportUpdateOnPrerenderContent);
  /**
   * Updates the viewport of the content.
   * @param position area to render
   * @param disableViewportUpdateOnPrerenderContent if true, prerendered content updates content only using scaling factor and does not update the viewport
   */
  public void setViewportWhenScaled(Rect position, boolean disableViewportUpdateOnPrerenderContent);
}
