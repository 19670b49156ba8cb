/*
 * Video overlay with a Uri, a source and playback flags. By default it plays in context, hides
 * when finished, allows pause and does not autostart.
 */
package com.adobe.dps.viewer.articlemodel;

import android.net.Uri;

public class VideoOverlay extends Overlay {
  public Uri uri;
  public String source;
  public boolean playInContext = true;
  public boolean showControlsByDefault = false;
  public boolean autoStart = false;
  public int autoStartDelay = 0;
  public boolean hideWhenFinishedPlaying = true;
  public boolean allowPause = true;
  
  public VideoOverlay(String id) {
    super(id);
  }
}
