/*
 * Action subtype that adds a target string to the inherited loop count.
 */
package com.adobe.dps.viewer.articlemodel;

public abstract class OverlayAction extends BaseOverlayAction {
  public String target;
}
