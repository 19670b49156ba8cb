/*
 * Overlay base that owns a list of attached bindings; the list starts empty and can be changed.
 */
package com.adobe.dps.viewer.articlemodel;

import java.util.ArrayList;
import java.util.List;

public abstract class BindableOverlay extends Overlay {
  public final List<IOverlayBinding> bindings = new ArrayList<IOverlayBinding>();
  
  public BindableOverlay(String id) { 
    super(id);
  }
}
