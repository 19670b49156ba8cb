/*
 * Scrollable frame holding child overlays and an optional scrollable area. Scroll indicators are
 * shown by default, while both scroll directions start disabled.
 */
package com.adobe.dps.viewer.articlemodel;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

public class ScrollableFrameOverlay extends BindableOverlay {
  public boolean showScrollIndicators = true;
  public boolean allowVerticalScroll = false;
  public boolean allowHorizontalScroll = false;
  public final List<Overlay> children = new ArrayList<Overlay>();
  public Rect scrollableBounds = null;
  public Overlay[][][] overlayChunkGrid;

  public ScrollableFrameOverlay(String id) {
    super(id);
  }
}
