/*
 * Panorama model with six asset slots, all null at first, plus a field-of-view range and starting
 * value, pan limits and rotation values.
 */
package com.adobe.dps.viewer.articlemodel;

public class PanoramaOverlay extends Overlay {
  
  public Asset[] assets = new Asset[6];
  public float minFieldOfView;
  public float maxFieldOfView;
  public float initialFieldOfView;

  public float leftLimit;
  public float rightLimit;
  public float upLimit;
  public float downLimit;

  public boolean useRectilinearFieldOfView;
  public float rotX;
  public float rotY;
  
  public PanoramaOverlay(String id) {
    super(id);
  }
}
