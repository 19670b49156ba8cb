/*
 * Pairs an event type with a handler and a reverseDirection flag that defaults to false. Each
 * nested enum maps to and from camel-case text.
 */
package com.adobe.dps.viewer.articlemodel;

public class OverlayEvent {
  public enum Type {
    VERTICAL_SWIPE("verticalSwipe"),
    HORIZONTAL_SWIPE("horizontalSwipe");
    
    private String _name;
    
    private Type(String name) {
      _name = name;
    }
    
    @Override
    public String toString() {
      return _name;
    }
    
    /**
     * Matches exactly and is case-sensitive: "verticalSwipe" gives VERTICAL_SWIPE, while
     * "verticalswipe" or null throws IllegalArgumentException.
     */
    public static Type fromString(String name) {
      if (name != null) {
        for (Type b : Type.values()) {
          if (name.equals(b.toString())) {
            return b;
          }
        }
      }
      throw new IllegalArgumentException("Unknown container event type");
    }
  }

  public enum Handler {
    SCROLL("scroll"),
    CHANGE_STATE("changeState");
    
    private String _name;

    private Handler(String name) {
      _name = name;
    }
    
    @Override
    public String toString() {
      return _name;
    }
    
    /**
     * Uses the same exact matching as Type.fromString, so "changeState" gives CHANGE_STATE and
     * "scroll" gives SCROLL; any other text throws.
     */
    public static Handler fromString(String name) {
      if (name != null) {
        for (Handler b : Handler.values()) {
          if (name.equals(b.toString())) {
            return b;
          }
        }
      }
      throw new IllegalArgumentException("Unknown container event handler");
    }
  }
  
  public Type type;
  public Handler handler;
  public boolean reverseDirection = false;
}
