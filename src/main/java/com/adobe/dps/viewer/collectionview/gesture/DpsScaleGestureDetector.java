/*
 * Scale detector tied to DpsGestureListener; it rejects a null listener and turns off quick scale
 * on KitKat and later.
 */
package com.adobe.dps.viewer.collectionview.gesture;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.view.ScaleGestureDetector;

public class DpsScaleGestureDetector extends ScaleGestureDetector {

	@SuppressLint("NewApi")
	public DpsScaleGestureDetector(Context ctx, DpsGestureListener listener) {
		super(ctx, listener);
		if (listener == null)
			throw new IllegalArgumentException("Listener must not be null.");

		// setQuickScaleEnabled exists only from API 19, hence the version check.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
			setQuickScaleEnabled(false);
	}

}
