/*
 * Abstract base holding an asset's Uri, source string and Dimension size. Each subclass passes all
 * three through the constructor.
 */
package com.adobe.dps.viewer.articlemodel;

import android.net.Uri;

public abstract class Asset {
  public Uri uri;  
  public String source;
  public Dimension size;

  public Asset(Uri uri, String source, Dimension size) {
    this.uri = uri;
    this.source = source;
    this.size = size;
  }
}
