package com.adobe.dps.viewer.utils;

import android.annotation.SuppressLint;
import android.graphics.Rect;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.View;

import com.adobe.dps.viewer.collectionview.gesture.VisibilityOverrider;
import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.debug.log.DpsLogCategory;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class UiUtils {

	/**
	 * Group 1 is the number, with an optional minus; group 3 is letters or "%". Surrounding spaces
	 * are allowed, so " 12.5 dp " gives "12.5" and "dp".
	 */
	public static final Pattern DIMENSION_UNIT_PATTERN = Pattern.compile("^\\s*(-?\\d+(\\.\\d+)?)\\s*([a-zA-Z%]+)\\s*$");

	public enum DimensionUnit {
		PX, DIP, DP, SP, PT, IN, MM, PERC;
		
		@SuppressLint("DefaultLocale")
		public static DimensionUnit parse(String input) {
			input = input.toLowerCase();
			if (input.equals("px"))
				return DimensionUnit.PX;
			else if (input.equals("dip"))
				return DimensionUnit.DIP;
			else if (input.equals("dp"))
				return DimensionUnit.DP;
			else if (input.equals("sp"))
				return DimensionUnit.SP;
			else if (input.equals("pt"))
				return DimensionUnit.PT;
			else if (input.equals("in"))
				return DimensionUnit.IN;
			else if (input.equals("mm"))
				return DimensionUnit.MM;
			else if (input.equals("%"))
				return DimensionUnit.PERC;
			else
				return null;
		}
	};

	/**
	 * Returns defaultValue for null, unmatched or unknown-unit input. percentMultiplier is the
	 * size "100%" maps to.
	 */
	public static int dimensionalStringToPx(String dimension, int defaultValue, int percentMultiplier, DisplayMetrics metrics) {
		if (dimension == null)
			return defaultValue;
		
		Matcher matcher = DIMENSION_UNIT_PATTERN.matcher(dimension);
		if (matcher.matches()) {
			// Negative numbers are clamped to 0.
			float value = Math.max(0, Float.valueOf(matcher.group(1)));
			DimensionUnit unit = DimensionUnit.parse(matcher.group(3).toLowerCase());
			if (unit != null)
				return dimensionToPixels(metrics, value, unit, percentMultiplier);
			else {
				DpsLog.w(DpsLogCategory.PARSING, "Unrecognized diemnsional unit: " + dimension);
				return defaultValue;
			}
		} else {
			DpsLog.w(DpsLogCategory.PARSING, "Unparsable dimesnional value: " + dimension);
			return defaultValue;
		}
	}

	/**
	 * Rejects "%" because there is no reference size to take a percentage of.
	 */
	public static int dimensionalStringToPx(String dimension, int defaultValue, DisplayMetrics metrics) {
		if (dimension == null)
			return defaultValue;
		
		Matcher matcher = DIMENSION_UNIT_PATTERN.matcher(dimension);
		if (matcher.matches()) {
			float value = Math.max(0, Float.valueOf(matcher.group(1)));
			DimensionUnit unit = DimensionUnit.parse(matcher.group(3).toLowerCase());
			if (unit != null) {
				if (unit.equals(DimensionUnit.PERC)) {
					DpsLog.e(DpsLogCategory.PARSING, "Wrong parsing method used for relative (%) dimensional string");
					return defaultValue;
				}
				
				return dimensionToPixels(metrics, value, unit, 0);
			} else {
				DpsLog.w(DpsLogCategory.PARSING, "Unrecognized dimensional unit: " + dimension);
				return defaultValue;
			}
		} else {
			DpsLog.w(DpsLogCategory.PARSING, "Unparsable dimensional value: " + dimension);
			return defaultValue;
		}
	}

	public static int dimensionToPixels(DisplayMetrics metrics, float value, DimensionUnit unit, int percentMultiplier) {
		switch (unit) {
		case PX:
			return Math.round(value);
		case DIP:
		case DP:
			return dpToPx(metrics, value);
		case PT:
			// A point is 1/72 of an inch.
			return inToPx(metrics, value / 72);
		case SP:
			return spToPx(metrics, value);
		case IN:
			return inToPx(metrics, value);
		case MM:
			return mmToPx(metrics, value);
		case PERC:
			// Truncates toward zero: 50% of 301 gives 150.
			return (int) ( (value/100.0) * percentMultiplier);
		}
		// Reached by no non-null unit; a null unit throws at the switch.
		return 0;
	}
	
	/**
	 * Converts device-independent pixels to pixels
	 * 
	 * Conversion formula: {@code px = dp * (dpi / 160)}
	 * 
	 * @param metrics {@link DisplayMetrics}
	 * @param dp value to be converted
	 * @return converted {@code dp} value in pixels as integer
	 */
	public static int dpToPx(DisplayMetrics metrics, float dp) {
		// Example: a density of 2 (320 dpi), so 10dp becomes 20px.
		return Math.round(dp * metrics.density);
	}
	
	/**
	 * Converts scale-dependent pixels to pixels
	 * 
	 * @param metrics {@link DisplayMetrics}
	 * @param sp value to be converted
	 * @return converted {@code sp} value in pixels as integer
	 */
	public static int spToPx(DisplayMetrics metrics, float sp) {
		return Math.round(sp * metrics.scaledDensity);
	}
	
	/**
	 * Converts inches to pixels
	 * 
	 * @param metrics {@link DisplayMetrics}
	 * @param in value to be converted
	 * @return converted {@code in} value to pixels as integer
	 */
	public static int inToPx(DisplayMetrics metrics, float in) {
		return Math.round(in * metrics.xdpi);
	}
	
	/**
	 * Converts millimeters to pixels
	 * 
	 * @param metrics {@link DisplayMetrics}
	 * @param mm value to be converted
	 * @return converted {@code mm} value to pixels as interger
	 */
	public static int mmToPx(DisplayMetrics metrics, float mm) {
		// There are 25.4 mm per inch; with xdpi 254, 3mm becomes 30px.
		return Math.round((float)(metrics.xdpi / 25.4) * mm);
	}
	
	@SuppressLint("NewApi")
	public static void postInvalidateWithCompatibility( View view ){
		
		// postInvalidateOnAnimation exists from API 16 and defers the redraw to the next frame.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
			
			/**
			 * For Api Level >= 16
			 */
			view.postInvalidateOnAnimation();
			
		} else {
			
			/**
			 * For Api Level < 16
			 */
			view.postInvalidate();
		}
	}
	
	/**
	 * x and y must be screen coordinates; they are truncated to int, and the right and bottom
	 * edges are exclusive.
	 */
	public static boolean childViewHitTest( View view, float x , float y){
		
		Rect visibleRect = new Rect();
		int[] parentLocationOnScreen = new int[2];
		
		view.getLocationOnScreen(parentLocationOnScreen);
		
		int parentStartX = parentLocationOnScreen[0];
		int parentStopX = parentStartX + view.getWidth();
		
		int parentStartY = parentLocationOnScreen[1];
		int parentStopY = parentStartY + view.getHeight();
		
		visibleRect.set(parentStartX, parentStartY, parentStopX, parentStopY);
		
		return visibleRect.contains((int)x, (int)y);
	}
	
	/**
	 * Counts as visible when VISIBLE, or when a VisibilityOverrider reports it is acting visible.
	 */
	public static boolean childViewVisibilityTest( View view ){
		
		return ((view.getVisibility() == View.VISIBLE) || ( 
				(view instanceof VisibilityOverrider) && ((VisibilityOverrider)view).actingVisible()));
	}
	
	/**
	 * Writes the part of parentVisibleRect inside parentBounds, in parent-local coordinates.
	 * Example: bounds (100,100,300,300) and visible (0,0,200,200) give (0,0,100,100). parentBounds
	 * must be non-null whenever parentVisibleRect is.
	 */
	public static void setChildViewportRectRelativeToParentViewportRect( Rect parentBounds, Rect parentVisibleRect, Rect childVisibleRect ){
		
		if( childVisibleRect == null ){
			
			throw new IllegalArgumentException("Child Viewport should not be null");
		}
		
		if( parentVisibleRect == null ){
			
			childVisibleRect.set(0, 0, 0, 0);
			
			return;
		}
		
		boolean inter = childVisibleRect.setIntersect(parentVisibleRect, parentBounds);
		
		if(inter)
			{
				childVisibleRect.offset(-parentBounds.left,-parentBounds.top);
			}
			else
			{
				// No overlap yields an empty rect at the origin.
				childVisibleRect.set(0, 0, 0, 0);
			}
	}
}
