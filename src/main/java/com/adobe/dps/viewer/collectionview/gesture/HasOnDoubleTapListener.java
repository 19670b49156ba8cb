/*
 * Lets a view supply a separate listener for double-tap and confirmed single-tap events.
 */
package com.adobe.dps.viewer.collectionview.gesture;

import android.view.GestureDetector;

public interface HasOnDoubleTapListener {
	GestureDetector.OnDoubleTapListener getOnDoubleTapListener();
}
