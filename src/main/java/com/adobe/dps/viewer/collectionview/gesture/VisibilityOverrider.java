package com.adobe.dps.viewer.collectionview.gesture;

/**
 * Represents a component that overrides how its visibility is judged.
 */
public interface VisibilityOverrider {

  /**
   * Returns true if this view should be treated as visible.
   */
  boolean actingVisible();

}
