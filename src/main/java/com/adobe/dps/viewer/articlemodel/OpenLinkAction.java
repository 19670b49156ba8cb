/*
 * Action carrying a link Uri plus flags for asking confirmation and for opening in the app, all
 * three set by the constructor.
 */
package com.adobe.dps.viewer.articlemodel;

import android.net.Uri;

public final class OpenLinkAction extends OverlayAction {
  public Uri uri = null;
  public boolean requestConfirmation = false;
  public boolean openInApp = false;
  
  public OpenLinkAction(Uri uri, boolean requestConfirmation, boolean openInApp) {
    this.uri = uri;
    this.requestConfirmation = requestConfirmation;
    this.openInApp = openInApp;
  }
  
  
}
