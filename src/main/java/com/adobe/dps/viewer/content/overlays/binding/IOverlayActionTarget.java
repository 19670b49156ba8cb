package com.adobe.dps.viewer.content.overlays.binding;

import com.adobe.dps.viewer.articlemodel.OnEventOverlayBinding;
import com.adobe.dps.viewer.articlemodel.OverlayAction;

/**
 * Interface to be implemented by all OverlayAction targets.
 */
public interface IOverlayActionTarget {

    /**
     * Callback through which a target reports that an action has finished or was cancelled.
     */
    public static interface ExecutionDelegate {
        /**
         * Reporting goes through this delegate because the action may finish after executeAction
         * has returned.
         */
        public void done();
        public void cancel();
    }

    /**
     * @param overlayAction action to be executed
     * @param handler delegate to notify once the action is done or cancelled
     */
    public void executeAction(OverlayAction overlayAction, ExecutionDelegate handler, OnEventOverlayBinding.Type type);
}
