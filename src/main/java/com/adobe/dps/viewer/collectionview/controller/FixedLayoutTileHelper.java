package com.adobe.dps.viewer.collectionview.controller;

import com.adobe.dps.viewer.model.Tile;

/** This class tracks a tile of a normal/fixed layout page together with
 * the load state of its assets and overlays. */

public class FixedLayoutTileHelper
{

    public final Tile tile;
    /**
     * New helpers start at NONE, meaning the tile's assets and overlays have not been added yet.
     */
    private FixedLayoutTileHelper.TileLoadState _loadState = FixedLayoutTileHelper.TileLoadState.NONE;

    public FixedLayoutTileHelper(Tile tile) {
        this.tile = tile;
    }

    public FixedLayoutTileHelper.TileLoadState getLoadState() {
        return _loadState;
    }

    /**
     * Any state is accepted, and nothing checks the order of transitions.
     */
    public void setLoadState(FixedLayoutTileHelper.TileLoadState loadState) {
        this._loadState = loadState;
    }

    public enum TileLoadState {
        /**
         * None when tile assets and overlays are yet to be added/have been removed.
         */
        NONE,
        /**
         * TILE_ASSETS_AND_OVERLAYS - Tile assets and overlays have been added.
         */
        TILE_ASSETS_AND_OVERLAYS,
    }

}
