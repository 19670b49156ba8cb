/*
 * Pause action with no fields beyond its target and loop count.
 */
package com.adobe.dps.viewer.articlemodel;

public final class PauseOverlayAction extends OverlayAction {
	
}
