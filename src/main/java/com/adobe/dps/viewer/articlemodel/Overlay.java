/*
 * Root overlay model with an id from the constructor, an automation description, a bounds Rect,
 * and a tile list that starts empty and can be changed.
 */
package com.adobe.dps.viewer.articlemodel;

import android.graphics.Rect;

import com.adobe.dps.viewer.model.Tile;

import java.util.ArrayList;
import java.util.List;

public abstract class Overlay {
  public String id;
  public String contentDescriptionForAutomation;
  public Rect bounds;
  public final List<Tile> tiles = new ArrayList<Tile>();
  
  protected Overlay(String id) {
    this.id = id;
  }
}
