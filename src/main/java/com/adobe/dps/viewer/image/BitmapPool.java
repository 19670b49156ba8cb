/*
 * Keeps mutable bitmaps for reuse, grouped by size and config in BitmapPoolList buckets, and hands
 * them out wrapped as reference-counted bitmaps. Bitmaps leave through getBitmap or the refCount
 * methods and sit in a weak set while in use. returnBitmap takes them back, keeping only full-size
 * (inSampleSize 1) ones and recycling the rest. Two limits come from the device's maximum memory:
 * getBitmap drains the pool when a new bitmap would push process usage past 80 percent, and
 * retained bytes are trimmed, oldest bucket first, once they reach half. Every public method
 * synchronizes on the pool instance.
 */
package com.adobe.dps.viewer.image;

import android.graphics.Bitmap;

import com.adobe.dps.viewer.MainApplication;
import com.adobe.dps.viewer.articlemodel.Dimension;
import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.debug.log.DpsLogCategory;
import com.adobe.dps.viewer.utils.BitmapUtils;
import com.adobe.dps.viewer.utils.DeviceUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class BitmapPool {
    @Inject
    DeviceUtils _deviceUtils;

    @Inject
    BitmapUtils _bitmapUtils;

    /**
     * Buckets of idle bitmaps keyed by size and config. A bucket stays in the map after it
     * empties, until drain clears the whole map.
     */
    private Map<BitmapPoolKey, BitmapPoolList> _retainedBitmapMap = new HashMap<BitmapPoolKey, BitmapPoolList>();
    /**
     * Backed by a WeakHashMap, so a handed-out bitmap drops out once it is garbage collected. It
     * gives in-use byte counts for logging and lets returnBitmap check where a bitmap came from.
     */
    private final Set<Bitmap>                  _weakReferencedBitmapSet;
    /**
     * Half of the device's maximum memory in bytes. It is both the retained-bytes threshold for
     * trim and the largest single bitmap returnBitmap keeps.
     */
    private int                                _maxMemoryUsage = 0;
    /**
     * Running total of bytes in the buckets: raised by returnBitmap, lowered when getBitmap reuses
     * a bitmap, zeroed by drain and recounted at the end of trim.
     */
    private int                                _curMemoryRetained = 0; // The amount of byte auctually consumed
    /**
     * 80 percent of maximum memory in bytes, the ceiling that canCreateBitmap checks process usage
     * against.
     */
    private final int                          _maxMemoryBeforeBitmapPoolDrain;

    @Inject
    public BitmapPool() {
        _weakReferencedBitmapSet = Collections.newSetFromMap(new WeakHashMap<Bitmap, Boolean>());
        // Injection must come before the limits below, because _deviceUtils is null until the
        // graph fills it.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        // getMaxMemory is multiplied by 1024*1024, so it is taken as megabytes. For example, 256
        // gives a drain ceiling of 214748364 bytes and a retained limit of 134217728.
        _maxMemoryBeforeBitmapPoolDrain = (int)(_deviceUtils.getMaxMemory() * 1024 * 1024 * 0.8f);
        _maxMemoryUsage = (_deviceUtils.getMaxMemory() * 1024 * 1024) / 2;
    }

    /**********************************************************************
     * Public APIs
     ***********************************************************************/
    public synchronized RefCountedBitmap getBitmap(final Dimension dimension,
            final Bitmap.Config config, boolean existingBtimapOnly) {
        // Reuses an idle bitmap of the exact size and config when the bucket yields one, otherwise
        // creates a new one. The result can be null.
        final BitmapPoolKey reductionBitmapPoolKey = new BitmapPoolKey(dimension, config);
        final BitmapPoolList reductionBitmapList = _retainedBitmapMap.get(reductionBitmapPoolKey);
        final Bitmap existingBitmap = reductionBitmapList != null ? reductionBitmapList.getBitmap() : null;
        RefCountedBitmap refCountedBitmap = null;

        // A reused bitmap leaves the pool, so its bytes come off the retained total.
        if (existingBitmap != null) {
            _curMemoryRetained -= existingBitmap.getByteCount();
            DpsLog.v(DpsLogCategory.BITMAP_POOLING, "BitmapPool.getBitmap((%d, %d, %b), %s) return existing bitmap",
                    dimension.width, dimension.height, existingBtimapOnly, config);
            refCountedBitmap = createRefCountedBitmap(existingBitmap, null, false);
        } else {
            // existingBtimapOnly only matters after the drain. If it is true, a bitmap is created
            // only when the drain made room, and otherwise null is returned. If it is false, a
            // bitmap is created regardless.
            if (canCreateBitmap(dimension, config)) {
                DpsLog.v(DpsLogCategory.BITMAP_POOLING, "BitmapPool.getBitmap((%d, %d, %b), %s) return new bitmap",
                        dimension.width, dimension.height, existingBtimapOnly, config);
                refCountedBitmap = createBitmap(dimension, config);
            } else {
                drain();
                if (existingBtimapOnly) {
                    if (canCreateBitmap(dimension, config)) {
                        DpsLog.v(DpsLogCategory.BITMAP_POOLING, "BitmapPool.getBitmap((%d, %d, %b), %s) return new bitmap",
                                dimension.width, dimension.height, existingBtimapOnly, config);
                        refCountedBitmap = createBitmap(dimension, config);
                    }// else abandon it.
                } else {
                    refCountedBitmap = createBitmap(dimension, config);
                }
            }
        }

        return refCountedBitmap;
    }

    /**
     * True only when a non-empty bucket exists for this size and config.
     */
    public synchronized boolean canGetBitmap(Dimension dimension, Bitmap.Config config) {
        final BitmapPoolKey reductionBitmapPoolKey = new BitmapPoolKey(dimension, config);
        final BitmapPoolList reductionBitmapList = _retainedBitmapMap.get(reductionBitmapPoolKey);

        return (reductionBitmapList != null && !reductionBitmapList.isEmpty());
    }

    public synchronized boolean canCreateBitmap(final Dimension dimension, final Bitmap.Config config) {
        // Adds the estimated size of the new bitmap to current process usage and compares the sum
        // with the 80 percent ceiling. The log line also sums both bitmap collections on every
        // call.
        final int curMemoryUsage = _deviceUtils.getCurrentMemoryUsage();
        final boolean isCanCreateBitmap = (curMemoryUsage +
                _bitmapUtils.getEstimatedBitmapSizeInBytes(dimension.width, dimension.height, config)) <=
                                _maxMemoryBeforeBitmapPoolDrain;

        DpsLog.v(DpsLogCategory.BITMAP_POOLING, "BitmapPool.canCreateBitmap returns %b %d/%d/%d/%d",
                isCanCreateBitmap, curMemoryUsage, _maxMemoryBeforeBitmapPoolDrain, getInUseBitmapByteCount(),
                getRetainedBitmapByteCount());

        return isCanCreateBitmap;
    }

    public synchronized boolean canCreateBitmap(final int width, final int height, final Bitmap.Config config) {
        return canCreateBitmap(new Dimension(width, height), config);
    }

    // Create a new reference counted bitmap for an in-use bitmap.
    public synchronized RefCountedBitmap refCountBitmap(final Bitmap bitmap, final android.graphics.BitmapFactory.Options options) {
        // Wraps only subsampled bitmaps. A null bitmap or a sample size of 1 returns null.
        if (bitmap != null && options.inSampleSize != 1) {
            return createRefCountedBitmap(bitmap, options, false);
        }

        return null;
    }

    // Wraps a full-size (inSampleSize 1) bitmap as a RefCountedPdfBitmap.
    public synchronized RefCountedPdfBitmap refCountPdfBitmap(final Bitmap bitmap, final android.graphics.BitmapFactory.Options options) {
        if (bitmap != null && options.inSampleSize == 1) {
            // The cast holds because isPdf true makes createRefCountedBitmap build a
            // RefCountedPdfBitmap.
            return (RefCountedPdfBitmap)createRefCountedBitmap(bitmap, options, true);
        }

        return null;
    }

    // Do not hold onto the bitmap since it may eventually be returned to the pool again.
    public synchronized boolean returnBitmap(final Bitmap bitmap, final android.graphics.BitmapFactory.Options options) {
        boolean isBitmapReturnedToPool = false;

        // Android can only decode into mutable bitmaps, so immutable ones are refused with an
        // exception.
        if (bitmap == null || !bitmap.isMutable()) {
            throw new IllegalArgumentException("BitmapPool.returnBitmap bitmap is null or is not mutable!");
        }

        Dimension dimension = new Dimension(bitmap.getWidth(), bitmap.getHeight());
        // A bitmap this pool did not hand out is still accepted; only a warning is logged.
        if (!removeWeakReferencedBitmap(bitmap)) {
            DpsLog.w(DpsLogCategory.BITMAP_POOLING,
                    "BitmapPool.returnBitmap((%d, %d), %s) bitmap is NOT weak referenced by BitmapPool",
                    dimension.width, dimension.height, bitmap.getConfig());
        }

        // Only full-size bitmaps are kept, matching the sample size 1 that decodeFile needs for
        // reuse. Null options or any other sample size means immediate recycling and a false
        // result.
        if (options != null && options.inSampleSize == 1) {
            final BitmapPoolKey newBitmapPoolKey = new BitmapPoolKey(dimension, bitmap.getConfig());
            BitmapPoolList bitmapList = _retainedBitmapMap.get(newBitmapPoolKey);
            if (bitmapList == null) {
                bitmapList = new BitmapPoolList();
                _retainedBitmapMap.put(newBitmapPoolKey, bitmapList);
            }

            int byteCount = bitmap.getByteCount();
            // A single bitmap larger than the retained limit is recycled instead of pooled, since
            // it alone would exceed the trim threshold. The bucket created above stays in the map,
            // empty.
            if (byteCount > _maxMemoryUsage) {
                DpsLog.d(DpsLogCategory.BITMAP_POOLING,"Discarding bitmap that is larger than the maximum pool size.");
                bitmap.recycle();
                return false;
            }

            bitmapList.returnBitmap(bitmap);
            _curMemoryRetained += byteCount;
            isBitmapReturnedToPool = true;

            // Trimming right after the add keeps retained bytes near the limit by evicting from
            // the least recently accessed buckets.
            trim();

            DpsLog.v(DpsLogCategory.BITMAP_POOLING, "BitmapPool.returnBitmap((%d, %d), %s)",
                    dimension.width, dimension.height, bitmap.getConfig());
        } else {
            bitmap.recycle();
        }

        return isBitmapReturnedToPool;
    }

    /**
     * Empties every bucket and returns the bytes each BitmapPoolList.drain reported. A garbage
     * collection is requested only when something was freed.
     */
    public synchronized int drain() {
        int byteDrained = 0;

        for (Map.Entry<BitmapPoolKey, BitmapPoolList> entry : _retainedBitmapMap.entrySet()) {
            BitmapPoolKey key = entry.getKey();
            BitmapPoolList list = entry.getValue();

            DpsLog.v(DpsLogCategory.BITMAP_POOLING, "BitmapPool.drain((%d, %d), %s)",
                    key.getDimension().width, key.getDimension().height, key.getConfig());
            byteDrained += list.drain();
        }
        if (byteDrained > 0) {
            System.gc();
        }

        _retainedBitmapMap.clear();
        _curMemoryRetained = 0;

        DpsLog.v(DpsLogCategory.BITMAP_POOLING, "BitmapPool.drain byteDrained=%d", byteDrained);

        return byteDrained;
    }

    public synchronized int getRetainedBitmapByteCount() {
        int byteCount = 0;

        for (BitmapPoolList list : _retainedBitmapMap.values()) {
            byteCount += list.getByteCount();
        }

        return byteCount;
    }

    /**
     * Requests garbage collection exactly once: drain does so when bytes were freed, and this
     * method does so when none were. The weak-set total is only logged.
     */
    public synchronized void releaseResources() {
        int drained = drain();
        if (drained == 0) {
            System.gc();
        }

        int weakReferencedBytes = 0;
        for (Bitmap bitmap : _weakReferencedBitmapSet) {
            weakReferencedBytes += bitmap.getByteCount();
        }

        DpsLog.v(DpsLogCategory.BITMAP_POOLING, "BitmapPool.ReleaseResource drained=%d, weakReferencedBytes=%d",
                drained, weakReferencedBytes);
    }

    /**********************************************************************
     * private / helpers
     **********************************************************************/
    private synchronized RefCountedBitmap createRefCountedBitmap(final Bitmap bitmap, android.graphics.BitmapFactory.Options options, boolean isPdf) {
        // Missing options are built for reuse at sample size 1. Each wrapped bitmap joins the weak
        // set, so it counts as in use until it is returned or collected.
        RefCountedBitmap refCountedBitmap = isPdf ?
                new RefCountedPdfBitmap(bitmap, (options == null ? _bitmapUtils.createOptionsToRecycle(bitmap, 1) : options), this) :
                    new RefCountedBitmap(bitmap, (options == null ? _bitmapUtils.createOptionsToRecycle(bitmap, 1) : options), this);
        _weakReferencedBitmapSet.add(bitmap);

        return refCountedBitmap;
    }

    private synchronized boolean removeWeakReferencedBitmap(final Bitmap bitmap) {
        return _weakReferencedBitmapSet.remove(bitmap);
    }

    private synchronized RefCountedBitmap createBitmap(
            final Dimension dimension, final Bitmap.Config config) {
        // An invalid size gives null before Bitmap.createBitmap is reached.
        if (!dimension.isValid()) {
            DpsLog.w(DpsLogCategory.BITMAP_POOLING,
                    "BitmapPool.createBitmap((%d, %d), %s) return null", dimension.width, dimension.height, config);
            return null;
        }

        RefCountedBitmap refCountedBitmap = null;
        final Bitmap bitmap = Bitmap.createBitmap(dimension.width, dimension.height, config);

        if (bitmap != null) {
            DpsLog.v(DpsLogCategory.BITMAP_POOLING, "BitmapPool.createBitmap((%d, %d), %s) return bitmap",
                    dimension.width, dimension.height, config);
            refCountedBitmap = createRefCountedBitmap(bitmap, null, false);
        } else {
            DpsLog.e(DpsLogCategory.BITMAP_POOLING,
                    "BitmapPool.createBitmap((%d, %d), %s) return null", dimension.width, dimension.height, config);
            refCountedBitmap = null;
        }
        return refCountedBitmap;
    }

    private synchronized void trim() {
        // Nothing happens below the limit; at exactly the limit, one pass runs with zero excess.
        if (_curMemoryRetained < _maxMemoryUsage) {
            return;
        }

        DpsLog.v(DpsLogCategory.BITMAP_POOLING, "BitmapPool.trim _curMemoryRetained=%d _maxMemoryUsage=%d)",
                _curMemoryRetained, _maxMemoryUsage);

        // Each pass asks the least recently accessed non-empty bucket to free the current excess;
        // for example, 140 MB retained against a 128 MB limit asks for 12 MB. The loop stops once
        // the total is at or under the limit, or when every bucket is empty.
        while (true) {
            BitmapPoolList bitmapListToBeTrimmed = getBitmapListToBeTrimmed();

            if (bitmapListToBeTrimmed == null) {
                break;
            }

            int memoryToBeTrimmed = _curMemoryRetained - _maxMemoryUsage;
            int rawMemoryReleased = bitmapListToBeTrimmed.trim(memoryToBeTrimmed);
            _curMemoryRetained -= rawMemoryReleased;

            if (_curMemoryRetained <= _maxMemoryUsage) {
                break;
            }
        }

        // Recounted from the buckets so the total matches what they hold, whatever the bucket
        // trims reported.
        _curMemoryRetained = getRetainedBitmapByteCount();
    }

    /**
     * Returns the non-empty bucket with the earliest last access time, or null if every bucket is
     * empty.
     */
    private synchronized BitmapPoolList getBitmapListToBeTrimmed() {
        BitmapPoolList bitmapListToBeTrimmed = null;

        for (BitmapPoolList bitmapList : _retainedBitmapMap.values()) {
            // Because && binds tighter than ||, the time comparison runs only once a candidate
            // exists, so a null candidate is never dereferenced.
            if ((bitmapListToBeTrimmed == null && !bitmapList.isEmpty()) ||
                (!bitmapList.isEmpty()) &&
                (bitmapList.getLastAccessTime().before(bitmapListToBeTrimmed.getLastAccessTime())) ) {
                bitmapListToBeTrimmed = bitmapList;
            }
        }

        return bitmapListToBeTrimmed;
    }

    /**
     * Counts only bitmaps still reachable, since collected ones have left the weak set; the result
     * is used only for logging.
     */
    private synchronized int getInUseBitmapByteCount() {
        int byteCount = 0;

        for (Bitmap bitmap : _weakReferencedBitmapSet) {
            byteCount += bitmap.getByteCount();
        }

        return byteCount;
    }
}
