package com.adobe.dps.viewer.chrome;

import java.util.Map;

/**
 * Data structure to store the json theme metadata.
 */
public class ChromeThemeDescriptor {
	public Map<String, String> hudVisiblity;
	
	/**
	 * Styles keyed by view type name, as given by ChromeViewType.toString().
	 */
	public Map<String, ChromeStyleDescriptor> styles;
	
	public Map<String, Map<String, String> > views;
	
	public String menuVisibility;
	
	public Object pinchZoom;
	
	public String signInVisibility;
}
