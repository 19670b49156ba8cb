/*
 * Root of the action model; every action carries a loopCount, which defaults to 1.
 */
package com.adobe.dps.viewer.articlemodel;

public abstract class BaseOverlayAction {
	public int loopCount = 1;
}
