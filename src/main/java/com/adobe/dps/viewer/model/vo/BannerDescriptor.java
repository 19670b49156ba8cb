/*
 * Adds a tap action string, null until set, to the inherited content attributes.
 */
package com.adobe.dps.viewer.model.vo;

public class BannerDescriptor extends ContentDescriptor {
    public String tapAction = null;
}
