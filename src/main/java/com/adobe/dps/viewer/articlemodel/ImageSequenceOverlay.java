/*
 * Image sequence model with ordered assets and playback settings. By default it runs at 16 frames
 * per second, has circular view, swipe and tap enabled, and does not autostart.
 */
package com.adobe.dps.viewer.articlemodel;

import java.util.List;

public class ImageSequenceOverlay extends Overlay {
  public List<Asset> assets;
  public boolean circularViewEnabled = true;
  public boolean swipeEnabled = true;
  public boolean tapEnabled = true;
  public float framesPerSecond = 16.0f;
  public boolean autoStart = false;
  public int autoStartDelay = 0;
  public int loopCount = 0;
  public boolean autoPlayStopAtLast = false;
  public boolean reverseImageOrder = false;
  
  public ImageSequenceOverlay(String id) {
    super(id);
  }
}
