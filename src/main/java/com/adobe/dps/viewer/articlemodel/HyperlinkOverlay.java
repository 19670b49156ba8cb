/*
 * Hyperlink overlay with the link Uri and description, a Uri and source for the up-state and
 * down-state images, and flags for confirmation and in-app opening.
 */
package com.adobe.dps.viewer.articlemodel;

import android.net.Uri;

public class HyperlinkOverlay extends Overlay {

  public Uri uri;
  public String uriDescription;
  public String upStateAssetSource;
  public String downStateAssetSource;
  public Uri downStateAssetUri;
  public Uri upStateAssetUri;
  public boolean requestNavigationConfirmation = false;
  public boolean openInApplication = false;  

  public HyperlinkOverlay(String id) {
    super(id);
  }
}
