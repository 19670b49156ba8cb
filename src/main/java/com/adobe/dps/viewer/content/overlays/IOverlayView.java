package com.adobe.dps.viewer.content.overlays;

import com.adobe.dps.viewer.articlemodel.Overlay;
import com.adobe.dps.viewer.collectionview.DynamicContentContext;
import com.adobe.dps.viewer.content.IContent;

/**
 * This interface is for any IContent implementation that will serve as an overlay view.
 */
public interface IOverlayView extends IContent
{
	/**
	 * Interface methods.
	 */
	Overlay getData();

	/**
	 * Returned alongside the overlay data from getData.
	 */
	DynamicContentContext getContentContext();
}
