/*
 * Holds the parsed metadata of one article as public mutable fields on top of the inherited
 * content and dynamic-content attributes, with no behavior of its own. Nearly every field starts
 * as null, so callers can tell an unset value from an explicit false or zero.
 */
package com.adobe.dps.viewer.model.vo;

import com.adobe.dps.viewer.articlemodel.Dimension;
import com.adobe.dps.viewer.articlemodel.LayoutType;
import com.adobe.dps.viewer.articlemodel.Overlay;
import com.adobe.dps.viewer.articlemodel.parser.ContentStackAsset;
import com.adobe.dps.viewer.model.Tile;
import com.adobe.dps.viewer.model.enums.Orientation;
import com.adobe.dps.viewer.utils.Version;

import java.util.List;

public class ArticleDescriptor extends DynamicContentDescriptor {

    public Boolean includeInHome;
    public Boolean hideFromBrowsePage = null;
    public String accessState = null;
    public Boolean isFitToScreen = null;
    public Integer pages = null;
    public List<Tile> tiles = null;
    public LayoutType layoutPolicy = null;
    public Boolean isSmoothscrolling = null;
    public Version formatVersion = null;
    public List<ContentStackAsset> assets = null;
    public List<Overlay> overlays = null;
    public Dimension dimensions = null;
    /**
     * Unlike its neighbors this flag starts as false rather than null, so a freshly built
     * descriptor reads as not parsed.
     */
    public Boolean isParsed = false;
    public String articleText = null;
    public Orientation orientation = null;
    public Boolean isLegacyFolioFormat = null;
    public Boolean isMigrated = null;
    public Boolean isServedFromPhoneGap = null;
}
