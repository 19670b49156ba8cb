package com.adobe.dps.viewer.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Bitmap utility methods.
 */
@Singleton
public class BitmapUtils {
	// /
	// / Constructor
	// /

	@Inject
	public BitmapUtils() {
	}

	// /
	// / Public methods
	// /

	/**
	 * Create options for recycling the bitmap
	 * @param inBitmap		input bitmap
	 * @param sampleSize	sample size
	 * @return options instance
	 */
	public BitmapFactory.Options createOptionsToRecycle(Bitmap inBitmap, int sampleSize) {
		BitmapFactory.Options out = new BitmapFactory.Options();
		// A bitmap is only reused when decoding is also mutable, which is why inMutable is set.
		out.inBitmap = inBitmap;
		out.inSampleSize = sampleSize;
		out.inMutable = true;
		return out;
	}

	/**
	 * Get the estimated size of bitmap in bytes
	 * @param width		bitmap width
	 * @param height	bitmap height
	 * @return	estimated size in bytes
	 */
	public int getEstimatedBitmapSizeInBytes(int width, int height) {
		// Assumes ARGB_8888. For example, 100 x 50 gives 20,000 bytes.
		return getEstimatedBitmapSizeInBytes(width, height, Bitmap.Config.ARGB_8888);
	}

	/**
	 * Get the estimated size of bitmap in bytes
	 * @param width		bitmap width
	 * @param height	bitmap height
	 * @param color		bitmap color
	 * @return	estimated size in bytes
	 */
	public int getEstimatedBitmapSizeInBytes(int width, int height, Bitmap.Config color) {
		// This is an int product and overflows for large sizes. For example, 23171 x 23171 x 4
		// exceeds Integer.MAX_VALUE.
		return ((width * height) * getBytesPerPixel(color));
	}

	/**
	 * Get size in bytes of a pixel of given color
	 * @param color	pixel color
	 * @return		bytes per pixel
	 */
	public int getBytesPerPixel(Bitmap.Config color) {
		int bpp;
		switch (color) {
			case ALPHA_8: // 1 byte per pixel (grayscale)
				bpp = 1;
				break;
			case RGB_565: // 2 bytes per pixel
				bpp = 2;
				break;
			case ARGB_4444: // 4 bytes per pixel from KitKat on, 2 before
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					bpp = 4;
					break;
				}
				bpp = 2;
				break;
			case ARGB_8888: // 4 bytes per pixel
				bpp = 4;
				break;
			default:
				// A null config throws NullPointerException at the switch instead.
				throw new IllegalArgumentException("Unsupported config: " + color);
		}
		return bpp;
	}

}
