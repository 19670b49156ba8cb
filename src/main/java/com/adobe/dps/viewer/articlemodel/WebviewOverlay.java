/*
 * Web view overlay with a Uri and display flags. Autostart, transparency and scale-to-fit default
 * to off, while user interaction defaults to on.
 */
package com.adobe.dps.viewer.articlemodel;

import android.net.Uri;

public class WebviewOverlay extends Overlay {
  public Uri uri;
  public boolean autoStart = false;
  public int autoStartDelay = 0;
  public boolean useTransparentBackground = false;
  public boolean userInteractionEnabled = true;
  public boolean isTrustedContent;
  public boolean hasSoftBottom;
  public boolean scaleContentToFit = false;
    
  public WebviewOverlay(String id) {
    super(id);
  }
}
