/*
 * Plain holder for an overlay asset's id, tag, source and size; its type starts as RASTER.
 */
package com.adobe.dps.viewer.articlemodel.parser;

import com.adobe.dps.viewer.articlemodel.Dimension;

class OverlayAsset {

    public String id;
    public String tag;
    public String source;
    public Dimension size;
    public AssetType type = AssetType.RASTER;
    
}
