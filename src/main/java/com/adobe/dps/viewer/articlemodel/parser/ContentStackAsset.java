package com.adobe.dps.viewer.articlemodel.parser;

/**
 * Scratch object filled while parsing a page tag and then added to the article descriptor's asset list
 * <p>
 * 
 */
public class ContentStackAsset
{
	/**
	 * Primary content rendition
	 */
	public AssetRendition content;
	/**
	 * Scrubber rendition
	 */
	public AssetRendition scrubber;
	/**
	 * Thumbnail rendition
	 */
	public AssetRendition thumbnail;
}
