/*
 * Audio overlay model with the audio Uri and source, play and pause asset lists, and settings for
 * autostart, start delay and background playing.
 */
package com.adobe.dps.viewer.articlemodel;

import android.net.Uri;

import java.util.List;

public class AudioOverlay extends Overlay {
  public Uri uri;
  public String source;
  public List<Asset> playAssets;
  public List<Asset> pauseAssets;
  public boolean autoStart = false;
  public int autoStartDelay = 0;
  public boolean continuePlayingInBackground = false;
  
  public AudioOverlay(String id) {
    super(id);
  }
}
