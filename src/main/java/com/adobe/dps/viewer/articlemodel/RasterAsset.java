/*
 * Asset subtype for raster images that adds nothing to the base fields.
 */
package com.adobe.dps.viewer.articlemodel;

import android.net.Uri;

public class RasterAsset extends Asset {
	public RasterAsset(Uri uri, String source, Dimension size) {
		super(uri, source, size);
	}
}
