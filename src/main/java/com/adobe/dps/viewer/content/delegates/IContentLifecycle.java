package com.adobe.dps.viewer.content.delegates;

import com.adobe.dps.viewer.collectionview.controller.WindowLocation;
import com.adobe.dps.viewer.content.IContent;
import com.adobe.dps.viewer.signal.Signal;

/**
 * Lifecycle, readiness and visibility of a content element.
 */
public interface IContentLifecycle {

    /**
     * Position of the content relative to the current view.
     */
    public static enum LifecycleState {

        /**
         * The content has left the window; its resources are released.
         */
        EXIT_FAR,
        /**
         * Initial state, or the content is outside the window.
         */
        OUTSIDE,
        /**
         * The content is in the window but away from the current view.
         */
        FAR,
        /**
         * The content is next to the current view.
         */
        NEAR,
        /**
         * The content is currently viewed.
         */
        IN_VIEW;

        }

    /**
     * Each change of this state fires the ready-to-display handlers.
     */
    public static enum ReadyState{
        NONE, PARTIAL, FULL;
    }

    /**
     * Implementations compare ordinals of this state, so the order EXIT_FAR, OUTSIDE, FAR, NEAR,
     * IN_VIEW must not change.
     */
    LifecycleState getLifecycleState();

    boolean isFocused();

    void setReadyState(ReadyState state);

    void addReadyToDisplayHandler(Signal.Handler<IContent> handler);

    void removeReadyToDisplayHandler(Signal.Handler<IContent> handler);

    ReadyState getReadyState();

    void onOutside();

    void onFar(int pos, WindowLocation location);

    void onNear(int pos, WindowLocation location);

    void onInView();

    void onExitInView();

    void onExitFar();

    void onFocus();

    void onUnfocus();

    /**
     * Returns true only when this call hides the content. Removing a blocker returns true only
     * when it shows the content again.
     */
    boolean addVisibilityBlocker(Object reason);

    boolean removeVisibilityBlocker(Object reason);

    Signal<Integer> getChangingVisibilitySignal();
}
