/*
 * Empty marker type for the entries in BindableOverlay.bindings.
 */
package com.adobe.dps.viewer.articlemodel;

public interface IOverlayBinding {
  
}
