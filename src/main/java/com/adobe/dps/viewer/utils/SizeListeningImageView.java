/*
 * ImageView that forwards size changes to one optional listener, reporting only the new width and
 * height.
 */
package com.adobe.dps.viewer.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * @class SizeListeningImageView
 *        ImageView with OnSizeChangedListener implemented
 */
public class SizeListeningImageView extends ImageView {

	/**
	 * Interface called when the view size changes
	 */
	public interface OnSizeChangedListener {
		void onSizeChanged(int width, int height);
	}

	/**
	 * Null until set; with no listener, size changes are ignored.
	 */
	private OnSizeChangedListener onSizeChangedListener = null;

	public SizeListeningImageView(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
	}

	@Override
	protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {

		// Skips the callback when both dimensions equal the old ones, so a relayout to the same
		// size does not notify.
		if (onSizeChangedListener != null
				&& (oldWidth != width
				|| oldHeight != height)) {
			onSizeChangedListener.onSizeChanged(width, height);
		}
	}

	public void setOnSizeChangedListener(OnSizeChangedListener l) {
		onSizeChangedListener = l;
	}
}
