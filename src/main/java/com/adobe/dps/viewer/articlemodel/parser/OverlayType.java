/*
 * Lists the kinds of page overlay, each tied to the lowercase string used for it in content.
 * toString returns that string, and fromString maps it back to the constant.
 */
package com.adobe.dps.viewer.articlemodel.parser;

/**
 * Represents the type of a page overlay.
 */
public enum OverlayType {
    AD("ad"),
    APPLICATION("application"),
    AUDIO("audio"),
    BUTTON("button"),
    CONTAINER("container"),
    HYPERLINK("hyperlink"),
    IMAGE("image"),
    IMAGE_PAN("imagepan"),
    IMAGE_SEQUENCE("360"),
    PANORAMA("panorama"),
    SCROLLABLE_FRAME("scrollable frame"),
    SLIDESHOW("slideshow"),
    VIDEO("video"),
    WEBVIEW("webview");

    private String _name;

    private OverlayType(String name) {
        _name = name;
    }

    public String toString() {
        return _name;
    }

    /**
     * Compares case-sensitively with each constant's string, so "Image" or "scrollable_frame" do
     * not match. A null or unmatched name throws IllegalArgumentException instead of returning
     * null.
     */
    public static OverlayType fromString(String name) {
        if (name != null) {
            for (OverlayType t : OverlayType.values()) {
                if (name.equals(t.toString())) {
                    return t;
                }
            }
        }
        throw new IllegalArgumentException("Unknown overlay type");
    }
}
