/*
 * Ad overlay model holding a provider, which starts as an empty string, a slot name, keyword and
 * blocking-keyword sets, and key-value pairs. The sets and the map start empty and keep insertion
 * order.
 */
package com.adobe.dps.viewer.articlemodel;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class AdOverlay extends Overlay {
  public String provider = "";
  public String slotName;
  public Set<String> keywords = new LinkedHashSet<String>();
  public Set<String> blockingKeywords = new LinkedHashSet<String>();
  public Map<String, String> keyValues = new LinkedHashMap<String, String>();
  
  public AdOverlay(String id) {
    super(id);
  }
}
