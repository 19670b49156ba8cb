/*
 * Gathers what a web view needs from its host. An activity and fixed settings come in at
 * construction, and optional visibility, gesture, content and callback helpers are set later
 * through config. Settings getters forward straight to IDpsWebViewSetting. Helper getters check
 * for null and return a default when a helper is missing, so callers can use them before config or
 * with parts left out.
 */
package com.adobe.dps.viewer.webview;

import android.view.GestureDetector;
import android.view.MotionEvent;

import com.adobe.dps.viewer.articlemodel.Overlay;
import com.adobe.dps.viewer.collectionview.CollectionContext;
import com.adobe.dps.viewer.collectionview.DynamicContentContext;
import com.adobe.dps.viewer.collectionview.gesture.HasOnDoubleTapListener;
import com.adobe.dps.viewer.collectionview.gesture.HasOnGestureListener;
import com.adobe.dps.viewer.collectionview.gesture.OnGestureListener;
import com.adobe.dps.viewer.collectionview.gesture.VisibilityOverrider;
import com.adobe.dps.viewer.content.IContent;
import com.adobe.dps.viewer.content.delegates.IContentLifecycle;
import com.adobe.dps.viewer.content.overlays.IOverlayView;
import com.adobe.dps.viewer.model.ContentElement;
import com.adobe.dps.viewer.utils.DpsActivity;

public class DpsWebViewContext {
    private final DpsActivity _dpsActivity;
    private final IDpsWebViewSetting _dpsWebViewSetting;

    /**
     * All five helpers start null and stay so until config; each may also be passed as null there.
     */
    private VisibilityOverrider _visibilityOverrider=null;
    private HasOnGestureListener _hasOnGestureListener=null;
    private HasOnDoubleTapListener _hasOnDoubleTapListener=null;
    private IContent _content=null;
    private IDpsWebViewCallback _dpsWebViewCallback = null;

    public DpsWebViewContext(DpsActivity dpsActivity, IDpsWebViewSetting dpsWebViewSetting){
        this._dpsActivity=dpsActivity;
        this._dpsWebViewSetting =dpsWebViewSetting;
    }

    /**
     * Replaces all five helpers at once; a later call overwrites every earlier value, including
     * with null.
     */
    public void config(
            VisibilityOverrider visibilityOverrider,
            HasOnGestureListener hasOnGestureListener,
            HasOnDoubleTapListener hasOnDoubleTapListener,
            IContent content,
            IDpsWebViewCallback dpsWebViewCallback){

        this._visibilityOverrider=visibilityOverrider;
        this._hasOnGestureListener=hasOnGestureListener;
        this._hasOnDoubleTapListener=hasOnDoubleTapListener;
        this._content=content;
        this._dpsWebViewCallback = dpsWebViewCallback;
    }

    public DpsActivity getDpsActivity(){
        return this._dpsActivity;
    }

    public CollectionContext getCollectionContext(){
        // Settings getters need the non-null setting object from the constructor and cache
        // nothing, so each call reflects the setting's current answer.
        return this._dpsWebViewSetting.getCollectionContext();
    }

    public ContentElement getContentElement(){
        return this._dpsWebViewSetting.getContentElement();
    }

    public String getWebViewId() { return this._dpsWebViewSetting.getWebViewId(); }

    public IDpsWebViewSetting.WebViewType getWebViewType(){
        return this._dpsWebViewSetting.getWebViewType();
    }

    public boolean isMigrated(){
        return this._dpsWebViewSetting.isMigrated();
    }

    public boolean scaleContentToFit(){
        return this._dpsWebViewSetting.scaleContentToFit();
    }

    public boolean useTransparentBackground(){
        return this._dpsWebViewSetting.useTransparentBackground();
    }

    public boolean userInteractionEnabled(){
        return this._dpsWebViewSetting.userInteractionEnabled();
    }

    public boolean actingVisible(){
        // With no overrider the view is treated as not visible.
        return (this._visibilityOverrider!=null) ? this._visibilityOverrider.actingVisible() : false;
    }

    public OnGestureListener getOnGestureListener(){
        return (this._hasOnGestureListener!=null) ? this._hasOnGestureListener.getOnGestureListener() : null;
    }

    public GestureDetector.OnDoubleTapListener getOnDoubleTapListener(){
        return (this._hasOnDoubleTapListener!=null) ? this._hasOnDoubleTapListener.getOnDoubleTapListener() : null;
    }

    public IContentLifecycle getLifecycleDelegate(){
        // Gives null when no content is configured.
        return (this._content!=null) ? this._content.getLifecycleDelegate() : null;
    }

    public Overlay getData(){
        // Only content that is an IOverlayView has overlay data; plain IContent, or no content at
        // all, gives null because instanceof is false for both.
        return (this._content instanceof IOverlayView) ? ((IOverlayView) this._content).getData() : null;
    }

    public DynamicContentContext getContentContext(){
        return this._dpsWebViewSetting.getContentContext();
    }

    public boolean rejectOnTouchEvent(MotionEvent motionEvent) {
        // With no callback, no touch is rejected.
        return (this._dpsWebViewCallback != null) ? this._dpsWebViewCallback.rejectOnTouchEvent(motionEvent) : false;
    }

    public void onPageFinished() {
        // Both onPageFinished and onScrollChanged are dropped silently when no callback is
        // configured.
        if (this._dpsWebViewCallback != null) {
            this._dpsWebViewCallback.onPageFinished();
        }
    }

    public void onScrollChanged(int l, int t, int oldl, int oldt) {
        if (this._dpsWebViewCallback != null) {
            this._dpsWebViewCallback.onScrollChanged(l, t, oldl, oldt);
        }
    }
}
