/*
 * Action naming the state it applies to its target.
 */
package com.adobe.dps.viewer.articlemodel;

public final class ChangeStateOverlayAction extends OverlayAction {
	public String state;
}
