package com.adobe.dps.viewer.content.overlays;

import com.adobe.dps.viewer.articlemodel.Overlay;

/**
 * This interface is a mechanism for generically storing overlay data.
 */

public interface IOverlayDataStore
{
	/**
	 * Interface methods.
	 */
	void storeDataForOverlay(Overlay overlayData, Object data);

	/**
	 * Counterpart of storeDataForOverlay, keyed by the same overlay.
	 */
	Object retrieveDataForOverlay(Overlay overlayData);
}
