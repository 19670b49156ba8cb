package com.adobe.dps.viewer.collectionview.gesture;

import android.view.ScaleGestureDetector;

/**
 * Represents an object that provides an OnScaleGestureListener.
 */
public interface HasOnScaleGestureListener {

  /**
   * Implementers hand out the listener that receives pinch-scale callbacks from a
   * ScaleGestureDetector.
   */
  public ScaleGestureDetector.OnScaleGestureListener getOnScaleGestureListener();

}
