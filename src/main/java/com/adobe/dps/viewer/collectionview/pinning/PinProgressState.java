/*
 * Four constants for the progress of a pinned download, with no behavior of their own.
 */
package com.adobe.dps.viewer.collectionview.pinning;

public enum PinProgressState {
	NONE,

	DOWNLOAD_PAUSED,

	DOWNLOAD_ACTIVE,

	DOWNLOAD_COMPLETE
}
