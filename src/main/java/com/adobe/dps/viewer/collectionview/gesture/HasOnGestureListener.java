/*
 * Lets a view supply a separate OnGestureListener that receives the dispatched gestures.
 */
package com.adobe.dps.viewer.collectionview.gesture;

public interface HasOnGestureListener {
	OnGestureListener getOnGestureListener();
}
