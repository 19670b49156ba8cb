/*
 * Scaling mode whose text forms are lowercase.
 */
package com.adobe.dps.viewer.articlemodel;

public enum ScalingBehavior {
  ISOMORPHIC("isomorphic"),
  ANISOMORPHIC("anisomorphic"),
  NONE("none");
  
  private String _name;

  private ScalingBehavior(String s) {
    _name = s;
  }
  
  @Override
  public String toString() {
    return _name;
  }
  
  /**
   * Matches exactly through contentEquals, which is case-sensitive: "none" gives NONE, while
   * "None" or null throws IllegalArgumentException.
   */
  public static ScalingBehavior fromString(CharSequence text) {
    if (text != null) {
      for (ScalingBehavior b : ScalingBehavior.values()) {
        if (b.toString().contentEquals(text)) {
          return b;
        }
      }
    }
    throw new IllegalArgumentException("Unknown scaling behavior");
  }
}
