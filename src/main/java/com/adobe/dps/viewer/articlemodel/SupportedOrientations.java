/*
 * Orientation setting whose text forms differ from the constant names: NONE is "never" and BOTH is
 * "always".
 */
package com.adobe.dps.viewer.articlemodel;

public enum SupportedOrientations {
  NONE("never"),
  BOTH("always"),
  LANDSCAPE_ONLY("landscape"),
  PORTRAIT_ONLY("portrait");
  
  private String _name;

  private SupportedOrientations(String name) {
    _name = name;
  }
  
  @Override
  public String toString() {
    return _name;
  }
  
  /**
   * Matches case-insensitively, so "Landscape" gives LANDSCAPE_ONLY; null or unknown text throws
   * IllegalArgumentException.
   */
  public static SupportedOrientations fromString(String name) {
    if (name != null) {
      for (SupportedOrientations b : SupportedOrientations.values()) {
        if (name.equalsIgnoreCase(b.toString())) {
          return b;
        }
      }
    }
    throw new IllegalArgumentException("Unknown orientation");
  }
}
