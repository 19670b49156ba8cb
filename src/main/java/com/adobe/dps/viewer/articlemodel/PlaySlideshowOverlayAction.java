/*
 * Slideshow action whose defaults are a 2000 ms delay and all flags false.
 */
package com.adobe.dps.viewer.articlemodel;

public final class PlaySlideshowOverlayAction  extends OverlayAction {
	public boolean stopAtEnd = false;
	public int delayInMs = 2000;
	public boolean reverseDirection = false;
	public boolean toggle = false;
}
