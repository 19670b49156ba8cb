/*
 * Image overlay model with a main asset, a thumbnail, a background color and placement settings.
 * By default it applies no scaling and centers the image both vertically and horizontally.
 */
package com.adobe.dps.viewer.articlemodel;

import android.graphics.Color;

public class ImageOverlay extends Overlay {
  public Asset asset;
  public Asset thumbnail;
  /**
   * In Android color ints, 0 means fully transparent.
   */
  public int backgroundColor = 0;
  public ScalingBehavior scalingBehavior = ScalingBehavior.NONE;
  public VerticalJustification verticalJustification = VerticalJustification.CENTER;
  public HorizontalJustification horizontalJustification = HorizontalJustification.CENTER;
  // Background color used for the PDF asset.
  public int pdfBackgroundColor = Color.WHITE;
  
  public ImageOverlay(String id) {
    super(id);
  }
}
