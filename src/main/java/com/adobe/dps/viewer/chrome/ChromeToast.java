package com.adobe.dps.viewer.chrome;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.adobe.dps.viewer.R;

/**
 * 
 * ChromeToast
 * A wrapper for Android's Toast which allows for further customization. It has
 * one main static method, show. Users can call this just like they would call
 * an android Toast. show() has an additional parameter for ChromeCustomization,
 * which, if passed to it, styles the toast based on all available metadata.
 */
public class ChromeToast {
	private ChromeToast() {
	}

	/**
	 * Falls back to a plain Toast when there is no customization or it has no toast style.
	 * setBackground needs API 16, hence the lint suppression.
	 */
	@SuppressLint("NewApi")
	public static void show(Context context,
			final String message, final int duration, final ChromeCustomization chromeCustomization) {
		if (chromeCustomization != null) {
			ChromeStyleDescriptor ccsd = chromeCustomization
					.getStyleDescriptorFor(ChromeViewType.TOAST_STYLE);
			if (ccsd != null) {
				// create wrapper layout
				LinearLayout ll = new LinearLayout(context);
	
				// create and style textview
				TextView chromeTextView = new TextView(context);
				chromeTextView.setText(message);
				chromeTextView.setGravity(Gravity.CENTER_VERTICAL);
				// set color
				if (ccsd.fontColor != null) {
					chromeTextView.setTextColor(ccsd.fontColor.intValue());
				}
				// set font size
				if (ccsd.fontSize != null) {
					chromeTextView.setTextSize(ccsd.fontSize.intValue());
				}
	
				if (ccsd.backgroundColor != null) {
	                // The pill drawable is used only when the style defines a background color; a
	                // null drawable keeps the default background.
	                Drawable bg = chromeCustomization.getCustomDrawable(ChromeViewType.TOAST_STYLE, R.drawable.pill, true);
	                if (bg != null) {
	                    chromeTextView.setBackground(bg);
	                }
				}
	
				// set background opacity
				if (ccsd.backgroundOpacity != null) {
					// Alpha applies to the whole text view, so it fades the text as well as the
					// background.
					chromeTextView.setAlpha(ccsd.backgroundOpacity.floatValue());
				}
				// set font face
				if (ccsd.fontFace != null) {
					// need to use FontUtils class to work with assets
					chromeTextView.setTypeface(chromeCustomization.getFontUtils().getFontFace(ccsd.fontFace));
				}
				// set font size
				if (ccsd.fontSize != null) {
					chromeTextView.setTextSize(ccsd.fontSize);
				}
				
				
				// need to set padding
				int padding = 20;
				// setPadding takes raw pixels, so this padding is not scaled for screen density.
				chromeTextView.setPadding(padding, padding, padding, padding);
				ll.addView(chromeTextView);
	
				// A Toast created with new must have a view set before show(), or show() throws.
				Toast toast = new Toast(context);
				toast.setView(ll);
				toast.setDuration(duration);
				toast.show();
				return;
			}
		}
		Toast.makeText(context, message, duration).show();
	}
}
