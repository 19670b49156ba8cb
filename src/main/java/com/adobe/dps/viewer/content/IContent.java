package com.adobe.dps.viewer.content;

import android.view.View;

import com.adobe.dps.viewer.content.delegates.IContentLifecycle;

/**
 * Content unit exposing its view, lifecycle delegate and layer type, plus a memory estimate for
 * each lifecycle state.
 */
public abstract interface IContent {
	public abstract IContentLifecycle getLifecycleDelegate();

	public abstract View getView();

	/**
	 * Sets View layer type for View.
	 * 
	 * @param layerType the layer type, see {@link View}
	 */
	public abstract boolean setLayerType(int layerType);

	/**
	 * Gets the estimated memory size of the content.
	 * 
	 * @param state the lifecycle state of the content
	 * @return the size of the content for the asked state.
	 */
	public abstract int getMemoryEstimate(IContentLifecycle.LifecycleState state);

}
