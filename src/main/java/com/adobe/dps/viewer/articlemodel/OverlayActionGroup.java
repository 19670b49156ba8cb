/*
 * Action holding a list of child actions, any of which may itself be a group, so groups can nest.
 * Its type, sequence or parallel, is fixed at construction.
 */
package com.adobe.dps.viewer.articlemodel;

import java.util.List;

public class OverlayActionGroup extends BaseOverlayAction implements IOverlayActionContainer  {
  public enum Type {
    SEQUENCE("sequence"),
    PARALLEL("parallel");
    
    private String _name;
    
    private Type(String name) {
      _name = name;
    }
    
    @Override
    public String toString() {
      return _name;
    }
    
    /**
     * Matches exactly and is case-sensitive: "parallel" works, but "Parallel" or null throws
     * IllegalArgumentException.
     */
    public static Type fromString(String name) {
      if (name != null) {
        for (Type b : Type.values()) {
          if (name.equals(b.toString())) {
            return b;
          }
        }
      }
      throw new IllegalArgumentException("Unknown group type");
    }
  }
  
  public Type type;
  public List<BaseOverlayAction> actions;
  
  public OverlayActionGroup(Type type) {
    this.type = type;
  }
}
