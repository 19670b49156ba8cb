package com.adobe.dps.viewer.chrome;

/**
 * Null means the manifest left the field unset. isResolved marks that inheritance from parent
 * styles has already been applied.
 */
public class ChromeStyleDescriptor
{
	public Integer backgroundColor;
	public Float backgroundOpacity;
	public Integer primaryColor;
	public Float primaryOpacity;//	Opacity of the primary color
	public Integer secondaryColor;
	public Float secondaryOpacity;//	Opacity of the secondary color
	public String fontFace;//	Font to use
	public Integer fontColor;
	public Integer fontSize;//	Base font size
	public Integer fontColorHighlighted;
	public String fontFaceHighlighted;
	public Float fontOpacityHighlighted;
	public Integer selectionColor;
	public Integer barStyle;
	public Integer hyperlinkFontColor;
	public String hyperlinkFontFace;
	public Float hyperlinkFontOpacity;

	public boolean isResolved = false;
}
