/*
 * Holds the fixed data for one tile: its index, content asset, dimensions, on-screen bounds and
 * browse thumbnail. It also carries a list of overlays that starts empty.
 */
package com.adobe.dps.viewer.model;

import android.graphics.Rect;

import com.adobe.dps.viewer.articlemodel.Asset;
import com.adobe.dps.viewer.articlemodel.Dimension;
import com.adobe.dps.viewer.articlemodel.Overlay;

import java.util.ArrayList;
import java.util.List;

public class Tile {
	public final int index;
	public final Asset content;
	public final Dimension dimensions;
	public final Rect bounds;
	public final Asset browseThumbnail;

	/**
	 * Only the list reference is final, so callers add overlays after construction.
	 */
	public final List<Overlay> overlays = new ArrayList<Overlay>();

	public Tile(int index, Asset content, Dimension dimensions, Rect bounds, Asset browseThumbnail, Asset enlargedThumbnail) {
		this.index = index;
		this.content = content;
		this.dimensions = dimensions;
		this.bounds = bounds;
		this.browseThumbnail = browseThumbnail;
	}
}
