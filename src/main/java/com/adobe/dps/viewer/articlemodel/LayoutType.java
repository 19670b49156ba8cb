/*
 * Layout direction whose text forms are lowercase.
 */
package com.adobe.dps.viewer.articlemodel;

public enum LayoutType {
  VERTICAL("vertical"),
  HORIZONTAL("horizontal");
  
  private String _name;

  private LayoutType(String s) {
    _name = s;
  }
  
  @Override
  public String toString() {
    return _name;
  }
  
  /**
   * Matches case-insensitively, so "Vertical" gives VERTICAL; null or any other text throws
   * IllegalArgumentException.
   */
  public static LayoutType fromString(String name) {
    if (name != null) {
      for (LayoutType b : LayoutType.values()) {
        if (name.equalsIgnoreCase(b.toString())) {
          return b;
        }
      }
    }
    throw new IllegalArgumentException("Unknown layout");
  }
}
