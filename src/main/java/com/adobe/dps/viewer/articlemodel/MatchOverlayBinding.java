/*
 * Binding with a target, an attribute and value to match, and an attribute and value to set.
 */
package com.adobe.dps.viewer.articlemodel;

public class MatchOverlayBinding implements IOverlayBinding {
	public String target;
	public String attributeToSet;
	public String attributeToMatch;
	public String valueToMatch;
	public String valueToSetIfMatch;
}
