/*
 * Vertical alignment whose text forms are lowercase.
 */
package com.adobe.dps.viewer.articlemodel;

public enum VerticalJustification {
  TOP("top"),
  BOTTOM("bottom"),
  CENTER("center");
  
  private String _name;

  private VerticalJustification(String s) {
    _name = s;
  }
  
  @Override
  public String toString() {
    return _name;
  }
  
  /**
   * Accepts any CharSequence and matches exactly through contentEquals, so "top" gives TOP, while
   * "Top" or null throws IllegalArgumentException.
   */
  public static VerticalJustification fromString(CharSequence text) {
    if (text != null) {
      for (VerticalJustification b : VerticalJustification.values()) {
        if (b.toString().contentEquals(text)) {
          return b;
        }
      }
    }
    throw new IllegalArgumentException("Unknown justification value");
  }
}
