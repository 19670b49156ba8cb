/*
 * Multi-state overlay model that keeps its states in a map keyed by id, in insertion order. Each
 * State holds its own child overlays and a reference back to its owning overlay.
 */
package com.adobe.dps.viewer.articlemodel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MultiStateOverlay extends BindableOverlay {
  public enum SwipeBehavior {
    NONE,
    VERTICAL, VERTICAL_REVERSE,
    HORIZONTAL, HORIZONTAL_REVERSE
  }
  public SwipeBehavior swipeBehavior = SwipeBehavior.NONE;
  /**
   * Set separately from the states map; nothing in this class checks that it is one of the map's
   * entries.
   */
  public State defaultState;
  public boolean hiddenUntilTriggered = false;
  public boolean circularViewEnabled = false;
  public int stateTransitionDuration = 500;
  public final Map<String, State> states = new LinkedHashMap<String, State>();

  public MultiStateOverlay(String id) {
    super(id);
  }
  
  public static class State {
    public final String id;
    public final MultiStateOverlay parent;
    public final List<Overlay> children;
    
    /**
     * The children list starts empty, while id and parent are final once the State is built.
     */
    public State(String id, MultiStateOverlay parent) {
      this.id = id;
      this.parent = parent;
      this.children = new ArrayList<Overlay>();
    }
    
    public String toString() {
      return id;
    }
  }
}
