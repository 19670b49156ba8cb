/*
 * Pannable image model with an asset, a starting viewport and an anchor point that defaults to
 * (0.5, 0.5).
 */
package com.adobe.dps.viewer.articlemodel;

import android.graphics.PointF;
import android.graphics.Rect;

public class ImagePanOverlay extends Overlay {
  public Asset asset;
  public Rect initialViewport;
  public PointF anchorPoint = new PointF(0.5f, 0.5f);
  
  public ImagePanOverlay(String id) {
    super(id);
  }
}
