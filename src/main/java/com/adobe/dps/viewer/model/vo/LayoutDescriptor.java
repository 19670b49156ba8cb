/*
 * Describes a layout: its type, cells per line and their aspect ratio, margins and gutter as
 * strings, a background color or image flag, and the card templates it uses. All of these start as
 * null.
 */
package com.adobe.dps.viewer.model.vo;

import java.util.List;

public class LayoutDescriptor extends EntityDescriptor {
    
    public String layoutType = null;
    public Integer cellsPerLine = null;
    
    public Float cellAspectRatio = null;
    public String lateralMargin = null;
    public String topMargin = null;
    public String gutter = null;
    public Integer backgroundColor = null;
    public Boolean useBackgroundImage = null;
    public List<CardTemplateDescriptor> cardTemplates = null;
}
