/*
 * Builds Android ARGB colour ints from colour strings and alpha values, keeping the string's RGB
 * channels and replacing its alpha.
 */
package com.adobe.dps.viewer.utils;

import android.graphics.Color;

public class ColorUtils {

	/**
	 * Alpha is clamped to 0..1, scaled to 0..255 and truncated, so 0.5 gives 127. An int literal
	 * such as 1 picks the int overload instead and means 1 out of 255.
	 */
	public static int parseColor(String colorString, double alpha) {
		// Calc bounded alpha value
		int boundedAlpha = (int)(Math.max(Math.min(alpha, 1.0d), 0.0d) * 255);

		return parseColor(colorString, boundedAlpha);
	}

	public static int parseColor(String colorString, int alpha) {
		// Get basic color
		int baseColor = Color.parseColor(colorString);

		// Calculate resulting color
		return Color.argb(alpha, 
						  Color.red(baseColor),
						  Color.green(baseColor),
						  Color.blue(baseColor));
	}

	public static int setColor(int existingColor, String colorString) {
		return parseColor(colorString, Color.alpha(existingColor)); 
	}

	public static int setAlpha(int existingColor, double alpha) {
		// Calc bounded alpha value
		int boundedAlpha = (int)(Math.max(Math.min(alpha, 1.0d), 0.0d) * 255);

		return Color.argb(boundedAlpha, 
						  Color.red(existingColor),
						  Color.green(existingColor),
						  Color.blue(existingColor));
	}

}
