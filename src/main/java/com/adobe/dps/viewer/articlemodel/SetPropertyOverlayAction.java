/*
 * Action naming a property to set on its target.
 */
package com.adobe.dps.viewer.articlemodel;

public final class SetPropertyOverlayAction extends OverlayAction {
  public String propertyName;
}
