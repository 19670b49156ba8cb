/*
 * Decodes image files into Android bitmaps, picking a power-of-two sample size so that a decode
 * stays within a per-device side limit. Two paths bypass the pool: one decodes an asset into a
 * caller-supplied Options and hands the result back in its inBitmap, and the other decodes and
 * rescales to fit a requested box. decodeFile and copyAndCreateRefCountedPdfBitmap route bitmaps
 * through the injected BitmapPool as reference-counted wrappers, and reuse a pooled bitmap only
 * for full-size decodes. Out-of-memory errors in the two unpooled decodes are reported to
 * MemoryManager instead of being thrown.
 */
package com.adobe.dps.viewer.image;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.DisplayMetrics;

import com.adobe.dps.viewer.articlemodel.Asset;
import com.adobe.dps.viewer.articlemodel.Dimension;
import com.adobe.dps.viewer.articlemodel.Overlay;
import com.adobe.dps.viewer.content.MemoryManager;
import com.adobe.dps.viewer.content.delegates.IContentLifecycle;
import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.debug.log.DpsLogCategory;
import com.adobe.dps.viewer.utils.BitmapUtils;
import com.adobe.dps.viewer.utils.FileUtils;

import java.io.File;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class BitmapFactory {
    /**
     * Computed once when the class loads, from the system display: 2048 when the display's longer
     * side is at most 2048 pixels, otherwise 4096.
     */
    public static final int MAX_BITMAP_SIZE = getMaxBitmapSize();

    private final FileUtils _fileUtils;
    private final BitmapUtils _bitmapUtils;
    private final BitmapPool _bitmapPool;
    private final MemoryManager _memoryManager;

    @Inject
    public BitmapFactory(
            final FileUtils fileUtils,
            final BitmapUtils bitmapUtils,
            final BitmapPool bitmapPool,
            final MemoryManager memoryManager
            ) {
        _fileUtils = fileUtils;
        _bitmapUtils = bitmapUtils;
        _bitmapPool = bitmapPool;
        _memoryManager = memoryManager;
    }

    /**
     * Decodes the asset's file and returns the Options it used, with the decoded bitmap in
     * inBitmap (null on failure or out of memory). The caller can pass the same Options back to
     * decode into that bitmap again. A supplied Options object is changed in place.
     */
    public android.graphics.BitmapFactory.Options decodeAssetWithoutBitmapPool(
            Overlay overlay, IContentLifecycle.LifecycleState lifecycleState, Asset asset,
            final android.graphics.BitmapFactory.Options opt) {
        android.graphics.BitmapFactory.Options options = opt;
        Bitmap bitmap = null;

        // With no Options, a fresh mutable set is made whose sample size comes only from the side
        // limit.
        if (options == null) {
            options = new android.graphics.BitmapFactory.Options();
            options.inMutable = true;
            options.inSampleSize = getMinimumInSampleSize(asset.size);
        } else if (options.inBitmap != null) {
            if (options.inSampleSize != 1 || asset.size.width != options.inBitmap.getWidth()
                    || asset.size.height != options.inBitmap.getHeight()) {
                options.inBitmap.recycle();
                options.inBitmap = null;
                options.inSampleSize = getMinimumInSampleSize(asset.size);
            }
        }

        final String filePath = asset.uri.getPath();

        try {
            bitmap = android.graphics.BitmapFactory.decodeFile(filePath, options);
        } catch (final OutOfMemoryError e) {
            // After an out-of-memory error, bitmap stays null, so inBitmap is cleared below.
            _memoryManager.onOutOfMemory(overlay, lifecycleState);
        }

        // a normal behavior is that it might return null
        options.inBitmap = bitmap; // set back for dynamic allocation

        return options;
    }

    /**
     * Decodes the file scaled to fit inside requestedWidth by requestedHeight with its aspect
     * ratio kept, or returns null if decoding fails or runs out of memory. Both requested sides
     * must be non-zero, because they are integer divisors and zero throws ArithmeticException.
     */
    public Bitmap decodeFileWithoutBitmapPool(File videoImageFile, int requestedWidth, int requestedHeight) {
        String imagePathStr = videoImageFile.getAbsolutePath();
        // Reads only the header to learn the full size before the sample size is chosen.
        final Dimension dimension = getDimensions(imagePathStr);
        final int widthSampleSize = dimension.width / requestedWidth;
        final int heightSampleSize = dimension.height / requestedHeight;
        // With MAX_BITMAP_SIZE 2048, a 4000x3000 image requested at 1000x1000 gives max(2, max(4,
        // 3)) = 4, so it decodes at 1000x750. An image within the limit gets its desired sample
        // size, and the decoder treats 0 as 1.
        final int sampleSize = Math.max(getMinimumInSampleSize(dimension), Math.max(widthSampleSize, heightSampleSize));
        final android.graphics.BitmapFactory.Options options = new android.graphics.BitmapFactory.Options();
        options.inMutable = true;
        options.inSampleSize = sampleSize;

        try {
            Bitmap tmpBitmap = android.graphics.BitmapFactory.decodeFile(imagePathStr, options);
            if (tmpBitmap == null) {
                return null;
            }

            int bitmapWidth = tmpBitmap.getWidth();
            int bitmapHeight = tmpBitmap.getHeight();

            // The smaller of the two ratios sets the scale, so neither side ends up larger than
            // requested.
            float widthRatio = requestedWidth / (float)bitmapWidth;
            float heightRatio = requestedHeight / (float)bitmapHeight;

            // In the same example, widthRatio 1.0 is not above heightRatio 1.333, so the result is
            // 1000x750.
            Bitmap result = widthRatio > heightRatio ?
                    createScaledBitmap(tmpBitmap, (int)(bitmapWidth * heightRatio), requestedHeight) :
                    createScaledBitmap(tmpBitmap, requestedWidth, (int)(bitmapHeight * widthRatio));

            // createScaledBitmap returns the source itself when no scaling is needed
            if (result != tmpBitmap) {
                tmpBitmap.recycle();
            }
            return result;
        } catch (final OutOfMemoryError e) {
            // Covers both the decode and the rescale; the failure is reported with the file path
            // and a null second argument, and null is returned.
            _memoryManager.onOutOfMemory(imagePathStr, null);
        }

        return null;
    }

    /**
     * Returns src itself when the size already matches. Otherwise it stretches src, with bitmap
     * filtering, into a new ARGB_8888 bitmap of exactly newWidth by newHeight, so the caller must
     * choose sizes that keep the aspect ratio.
     */
    public Bitmap createScaledBitmap(final Bitmap src, final int newWidth, final int newHeight) {
        int srcWidth = src.getWidth();
        int srcHeight = src.getHeight();

        DpsLog.d(DpsLogCategory.PINNING, "createScaledBitmap requestedWidth=%d, requestedHeight=%d, srcWidth=%d, srcHeight=%d",
                newWidth, newHeight, srcWidth, srcHeight);

        if (newWidth == srcWidth && newHeight == srcHeight) {
            return src;
        }

        Bitmap result = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas();
        Paint paint = new Paint();
        paint.setFilterBitmap(true);
        canvas.setBitmap(result);
        canvas.drawBitmap(src, null, new Rect(0, 0, newWidth, newHeight), paint);

        return result;
    }

    /**
     * Decodes the file into a reference-counted bitmap, or returns null on failure. Images within
     * the side limit decode into a pooled bitmap of exactly their size. Larger ones decode
     * subsampled into a new bitmap, which the pool then wraps.
     */
    public RefCountedBitmap decodeFile(final String path) {
        // The normalized path is used for both the bounds read and the decode, so both see the
        // same file.
        final String sanitizedPathUri = _fileUtils.normalizeUnicodeInFilePath(path);
        final Dimension dimension = getDimensions(sanitizedPathUri);
        final int minimumInSampleSize = getMinimumInSampleSize(dimension);
        final Dimension reduceddimension = getScaledDimensions(dimension, minimumInSampleSize);
        RefCountedBitmap refCountedBitmap = null;

        // No need to recycle Bitmap for size that does not exceed the max
        if (minimumInSampleSize == 1) {
            // With sample size 1, the reduced size equals the full size, so a pooled bitmap must
            // match the image exactly. Passing false lets the pool create one even after draining.
            refCountedBitmap =  _bitmapPool.getBitmap(reduceddimension, Bitmap.Config.ARGB_8888, false);
            if (refCountedBitmap != null) {
                final android.graphics.BitmapFactory.Options options =
                        _bitmapUtils.createOptionsToRecycle(refCountedBitmap.getBitmap(), minimumInSampleSize);

                Bitmap bitmap = android.graphics.BitmapFactory.decodeFile(sanitizedPathUri, options);
                // The decode counts only if it wrote into the pooled bitmap. Otherwise, for
                // example when the decode fails, the pooled bitmap is released and the result is
                // null.
                if (bitmap != null && bitmap == refCountedBitmap.getBitmap()) {
                    refCountedBitmap.setOptions(options);
                } else {
                    refCountedBitmap.release();
                    refCountedBitmap = null;
                }
            }
        } else {
            final android.graphics.BitmapFactory.Options options =
                    _bitmapUtils.createOptionsToRecycle(null, minimumInSampleSize);
            final Bitmap bitmap = android.graphics.BitmapFactory.decodeFile(sanitizedPathUri, options);
            // refCountBitmap yields null for a null bitmap or a sample size of 1.
            refCountedBitmap = _bitmapPool.refCountBitmap(bitmap, options);
        }

        if (refCountedBitmap == null) {
            DpsLog.e(DpsLogCategory.BITMAP_POOLING, "BitmapFactory.decodeFile failed.");
        }

        return refCountedBitmap;
    }

    /**
     * Returns the smallest power of two that brings the longer side within MAX_BITMAP_SIZE, or 1
     * if both sides already fit. With a limit of 2048, a 5000x3000 image gives ceil(5000/2048) =
     * 3; log2(3) rounded up is 2, so the result is 4 and the decode is 1250x750.
     */
    public int getMinimumInSampleSize(final Dimension dimension) {
        int minimumInSampleSize = 1;

        if (dimension.width <= MAX_BITMAP_SIZE && dimension.height <= MAX_BITMAP_SIZE) {
            return minimumInSampleSize;
        }

        // The longer side decides; on a tie the height is used, which has the same value.
        final double px = dimension.width > dimension.height ?
                Math.ceil((double)dimension.width / MAX_BITMAP_SIZE) :
                Math.ceil((double)dimension.height / MAX_BITMAP_SIZE);
        final double ppx = Math.ceil(Math.log((int) Math.floor(px)) / Math.log(2));
        minimumInSampleSize = (((int) Math.floor(Math.pow(2, (int) Math.ceil(ppx)))));

        return minimumInSampleSize;
    }

    /**
     * Divides both sides by the sample size with integer truncation, so 4097x100 at 4 gives
     * 1024x25. A sample size of 1 returns the same instance.
     */
    public Dimension getScaledDimensions(final Dimension dimension, final int inSampleSize) {
        if (inSampleSize < 1) {
            throw new IllegalArgumentException("inSample size must be greater than 0");
        }

        return inSampleSize == 1 ?
                dimension :
                new Dimension(dimension.width / inSampleSize, dimension.height / inSampleSize);
    }

    // Hard copy bitmap, only return RefCountedPdfBitmap
    public RefCountedPdfBitmap copyAndCreateRefCountedPdfBitmap(final Bitmap bm) {
        // If the pool cannot fit another bitmap of this size and config, its retained bitmaps are
        // dropped first. A null bm gives null.
        if (bm != null) {
            if (!_bitmapPool.canCreateBitmap(bm.getWidth(), bm.getHeight(), bm.getConfig())) {
                _bitmapPool.drain();
            }

            // The copy keeps the source's config and mutability.
            final Bitmap m = bm.copy(bm.getConfig(), bm.isMutable());
            // Sample size 1 is requested because refCountPdfBitmap returns null unless
            // options.inSampleSize is 1.
            final android.graphics.BitmapFactory.Options options = _bitmapUtils.createOptionsToRecycle(m, 1);

            return _bitmapPool.refCountPdfBitmap(m, options);
        }
        return null;
    }

    public void releaseResources() {
        _bitmapPool.releaseResources();
    }

    /**
     * Reads only the image header. When the file cannot be decoded, Android reports -1 in outWidth
     * and outHeight.
     */
    private Dimension getDimensions(final String path) {
        final android.graphics.BitmapFactory.Options options = new android.graphics.BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        android.graphics.BitmapFactory.decodeFile(path, options);
        return new Dimension(options.outWidth, options.outHeight);
    }

    /**
     * Runs from the static initializer, so it sees the display size at class load. Displays over
     * 4096 pixels are logged as unsupported and keep the 4096 default.
     */
    private static int getMaxBitmapSize() {
        int maxBitmapSize = 4096;
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        int displaySize = Math.max(displayMetrics.widthPixels, displayMetrics.heightPixels);

        if (displaySize <= 2048) {
            maxBitmapSize = 2048;
        } else if (displaySize > 2048 && displaySize <= 4096){
            maxBitmapSize = 4096;
        } else {
            DpsLog.e(DpsLogCategory.BITMAP_POOLING, "BitmapFactory.getMaxBitmapSize NOT SUPPORTED(%d)", displaySize);
        }
        DpsLog.v(DpsLogCategory.BITMAP_POOLING, "BitmapFactory.getMaxBitmapSize = %d", maxBitmapSize);
        return maxBitmapSize;
    }
}
