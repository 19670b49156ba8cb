/*
 * Horizontal alignment whose toString gives the lowercase model text, for example CENTER gives
 * "center".
 */
package com.adobe.dps.viewer.articlemodel;

public enum HorizontalJustification {
  LEFT("left"),
  RIGHT("right"),
  CENTER("center");
  
  private String _name;

  private HorizontalJustification(String s) {
    _name = s;
  }
  
  @Override
  public String toString() {
    return _name;
  }
  
  /**
   * Accepts any CharSequence and matches exactly through contentEquals, which is case-sensitive.
   * So "left" gives LEFT, while "Left" or null throws IllegalArgumentException.
   */
  public static HorizontalJustification fromString(CharSequence text) {
    if (text != null) {
      for (HorizontalJustification b : HorizontalJustification.values()) {
        if (b.toString().contentEquals(text)) {
          return b;
        }
      }
    }
    throw new IllegalArgumentException("Unknown justification value");
  }
}
