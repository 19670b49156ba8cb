/*
 * Button overlay holding one asset for each visual state and a state transition duration that
 * defaults to 500.
 */
package com.adobe.dps.viewer.articlemodel;

public class ButtonOverlay extends BindableOverlay {
	public Asset normalAsset;
	public Asset disabledAsset;
	public Asset selectedAsset;
	public Asset downAsset;
	public int stateTransitionDuration = 500;
	
	public ButtonOverlay(String id) {
		super(id);
	}
}
