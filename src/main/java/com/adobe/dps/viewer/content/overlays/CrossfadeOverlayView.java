/*
 * Adds overlay identity to a crossfade view: construction arguments go straight to CrossfadeView,
 * and only the overlay data and content context are kept here, returned unchanged by getData and
 * getContentContext.
 */
package com.adobe.dps.viewer.content.overlays;

import android.app.Activity;

import com.adobe.dps.viewer.articlemodel.Overlay;
import com.adobe.dps.viewer.collectionview.DynamicContentContext;
import com.adobe.dps.viewer.content.CrossfadeView;
import com.adobe.dps.viewer.content.IContent;
import com.adobe.dps.viewer.content.LoadPriority;
import com.adobe.dps.viewer.signal.SignalFactory;

public class CrossfadeOverlayView extends CrossfadeView implements IOverlayView {

    private final DynamicContentContext _contentContext;
    private final Overlay _overlay;

    /**
     * Only contentContext and overlay are stored here, and every other argument is passed to the
     * CrossfadeView constructor.
     */
    public CrossfadeOverlayView(Activity activity, LoadPriority.ContentType contentType, IContent firstElement, IContent lastElement, IContent initialChild, SignalFactory signalFactory, DynamicContentContext contentContext, Overlay overlay, int animationTimeMs) {
        super(activity, contentType, firstElement, lastElement, initialChild, signalFactory, animationTimeMs);
        _contentContext = contentContext;
        _overlay = overlay;
    }

    @Override
    public Overlay getData() {
        return _overlay;
    }

    @Override
    public DynamicContentContext getContentContext() {
        return _contentContext;
    }
}
