package com.adobe.dps.viewer.articlemodel.parser;

import android.net.Uri;

import com.adobe.dps.viewer.articlemodel.Dimension;

/**
 * Asset being rendered
 * 
 */
class AssetRendition
{
	/**
	 * Type (format) of asset
	 */
	public AssetType type;
	/**
	 * Source path as given in the href attribute
	 */
	public String source;
	/**
	 * URI resolved from the source
	 */
	public Uri uri;
	/**
	 * Asset size in pixel units.
	 */
	public Dimension size;
}
