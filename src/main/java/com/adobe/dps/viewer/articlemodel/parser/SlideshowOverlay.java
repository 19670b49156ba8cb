/*
 * Holds a slideshow overlay's settings as public fields, most with preset defaults, plus its
 * assets and an optional button layout. Layout gives the display bounds and a list of Button
 * entries. Each Button carries its bounds, default, selected and target ids, and a stop flag.
 */
package com.adobe.dps.viewer.articlemodel.parser;

import android.graphics.Rect;

import com.adobe.dps.viewer.articlemodel.Asset;
import com.adobe.dps.viewer.articlemodel.Overlay;

import java.util.LinkedHashMap;
import java.util.List;

/**
 * Represents the slideshow overlay of a page in an article.
 */
class SlideshowOverlay extends Overlay {

    public boolean                            crossFadeImages         = true;
    public float                              crossFadeImageDelay     = 0.5f;
    /**
     * Starts null. A LinkedHashMap keeps assets in the order they were put in, so iterating over
     * it follows that order.
     */
    public LinkedHashMap<String, Asset>       assets;
    public boolean                            defaultSelected         = true;
    public boolean                            autoStart               = false;
    public float                              autoStartDelay          = 0.0f;
    public int                                loopCount               = -1;
    public boolean                            reverseImageOrder       = false;
    public boolean                            tapEnabled              = true;
    public boolean                            swipeEnabled            = true;
    public boolean                            swipeStop               = false;

    public float                              autoTransitionDuration  = 2.0f;
    public boolean                            autoPlayStopAtLast      = false;
    /**
     * Null until assigned, so code that reads layout must handle a slideshow with no layout.
     */
    public Layout                             layout;

    public SlideshowOverlay(String id) {
        super(id);
    }

    static final class Layout {

        public Rect         displayBounds;
        public List<Button> buttons;
    }

    static final class Button {

        public Rect   bounds;
        public String defaultId;
        public String selectedId;
        public String targetId;
        public boolean stopEnabled;

    }
}
