/*
 * Marker interface with no members, implemented here by OnEventOverlayBinding and
 * OverlayActionGroup.
 */
package com.adobe.dps.viewer.articlemodel;

public interface IOverlayActionContainer  {
  
}
