/*
 * Holds the resolved layout of a card as public mutable fields: the outer and internal size,
 * margins, padding, four borders, background color, an image box and a metadata group of three
 * text fields, plus the CardTemplate blueprint it was built from. Each instance gets its own
 * distillationComplete signal from the statically injected SignalFactory, so static injection has
 * to run before any instance is constructed.
 */
package com.adobe.dps.viewer.model;

import com.adobe.dps.viewer.signal.SignalFactory;

import javax.inject.Inject;

public class DistilledCardTemplate {
    public static class DistilledTextField {
        public
        int      marginTop;
        public
        int      marginRight;
        public
        int      marginBottom;
        public
        int      marginLeft;
        public
        int      paddingTop;
        public
        int      paddingRight;
        public
        int      paddingBottom;
        public
        int      paddingLeft;
        public
        int      backgroundColor = 0;
        public
        int      width;
        public
        int      fontSize;
        public
        String   fontFace;
        public
        int      addedLineHeight;
        public float letterSpacing;
        public
        CardTemplate.TextAlignment align;
        public
        int      fontColor;
    }

    public static class DistilledTemplateImage {
        public int backgroundColor = 0;
        public int width;
        public int height;
        public int top;
        public int left;
        public int right;
        public int bottom;
        public int overlayColor;
        public boolean isVisible;
    }

    public static class DistilledMetadataGroup {
        public DistilledTextField field1;
        public DistilledTextField field2;
        public DistilledTextField field3;

        public int top;
        public int right;
        public int bottom;
        public int left;
        public int width;
        public int height;
        public int paddingTop;
        public int paddingRight;
        public int paddingBottom;
        public int paddingLeft;
        public CardTemplate.GroupAlignment align;
        public int backgroundColor = 0;
    }

    public static class DistilledBorder {
        public int color;
        public int stroke;
    }


    public CardTemplate.CardBlueprint blueprint;
    /**
     * Created per instance in the constructor; it carries no payload (Void).
     */
    public SignalFactory.SignalImpl<Void> distillationComplete;

    public int width;
    public int height;
    public int internalWidth;
    public int internalHeight;

    public int backgroundColor;

    public DistilledBorder borderTop;
    public DistilledBorder borderRight;
    public DistilledBorder borderBottom;
    public DistilledBorder borderLeft;

    public int marginTop;
    public int marginRight;
    public int marginBottom;
    public int marginLeft;

    public int paddingTop;
    public int paddingRight;
    public int paddingBottom;
    public int paddingLeft;

    public DistilledTemplateImage image;

    public DistilledMetadataGroup metadataGroup;

    /**
     * Starts false; nothing in this class sets it.
     */
    public boolean initialized = false;

    @Inject
    static SignalFactory _signalFactory;

    /**
     * Calls the static factory directly, so constructing an instance before static injection has
     * run throws NullPointerException.
     */
    public DistilledCardTemplate() {
        this.distillationComplete = _signalFactory.createSignal();
    }

}
