/*
 * Binding that pairs an event type, set at construction, with a target and a single action.
 * Because the action is a BaseOverlayAction, it may be a whole OverlayActionGroup.
 */
package com.adobe.dps.viewer.articlemodel;

public class OnEventOverlayBinding implements IOverlayBinding, IOverlayActionContainer {
  public enum Type {
    CLICK("click"),
    DOUBLECLICK("doubleclick"),
    ENTERVIEW("enterview");
    
    private String _name;

    private Type(String s) {
      _name = s;
    }
    
    @Override
    public String toString() {
      return _name;
    }
    
    /**
     * Matches case-insensitively against the lowercase names, so "Click" gives CLICK; null or
     * unknown text throws.
     */
    public static Type fromString(String name) {
      if (name != null) {
        for (Type b : Type.values()) {
          if (name.equalsIgnoreCase(b.toString())) {
            return b;
          }
        }
      }
      throw new IllegalArgumentException("Unknown event type value");
    }
  }
  
  public Type type;
  public String target;
  public BaseOverlayAction action;
  
  public OnEventOverlayBinding(Type type) {
    this.type = type;
  }
}
