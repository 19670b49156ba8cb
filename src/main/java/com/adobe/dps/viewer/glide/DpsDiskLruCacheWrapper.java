package com.adobe.dps.viewer.glide;

import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.debug.log.DpsLogCategory;
import com.bumptech.glide.disklrucache.DiskLruCache;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.engine.cache.DiskCache;

import java.io.File;
import java.io.IOException;

/**
 * Glide's disk cache for the viewer, kept as one instance so other parts can look cached files
 * up. Files are named by the SHA-256 safe key of their Glide key, so a cached file and a pinned
 * file of the same key share a name.
 */
public class DpsDiskLruCacheWrapper implements DiskCache {
    private static final int APP_VERSION = 1;
    private static final int VALUE_COUNT = 1;

    private static DpsDiskLruCacheWrapper _wrapper = null;

    private final DpsSafeKeyGenerator _safeKeyGenerator;
    private final File _directory;
    private final int _maxSize;
    private DiskLruCache _diskLruCache;

    /**
     * Returns the cache in the given directory, creating it on the first call. Later calls return
     * the first instance whatever their arguments.
     */
    public static synchronized DiskCache get(File directory, int maxSize) {
        if (_wrapper == null) {
            _wrapper = new DpsDiskLruCacheWrapper(directory, maxSize);
        }
        return _wrapper;
    }

    /**
     * Returns the cache, or null while Glide has not built it yet.
     */
    public static synchronized DpsDiskLruCacheWrapper get() {
        return _wrapper;
    }

    protected DpsDiskLruCacheWrapper(File directory, int maxSize) {
        _directory = directory;
        _maxSize = maxSize;
        _safeKeyGenerator = new DpsSafeKeyGenerator();
    }

    /**
     * The journal is opened on first use.
     */
    private synchronized DiskLruCache getDiskCache() throws IOException {
        if (_diskLruCache == null) {
            _diskLruCache = DiskLruCache.open(_directory, APP_VERSION, VALUE_COUNT, _maxSize);
        }
        return _diskLruCache;
    }

    private synchronized void resetDiskCache() {
        _diskLruCache = null;
    }

    /**
     * Returns the cached file of the key, or null when it is not cached.
     */
    @Override
    public File get(Key key) {
        String safeKey = _safeKeyGenerator.getSafeKey(key);
        File result = null;
        try {
            final DiskLruCache.Value value = getDiskCache().get(safeKey);
            if (value != null) {
                result = value.getFile(0);
            }
        } catch (IOException e) {
            DpsLog.w(DpsLogCategory.NETWORK, "Unable to get from disk cache: %s", e);
        }
        return result;
    }

    /**
     * While another write of the same key is in progress the cache hands out no editor, and this
     * write is skipped.
     */
    @Override
    public void put(Key key, Writer writer) {
        String safeKey = _safeKeyGenerator.getSafeKey(key);
        try {
            DiskLruCache.Editor editor = getDiskCache().edit(safeKey);
            if (editor != null) {
                try {
                    File file = editor.getFile(0);
                    if (writer.write(file)) {
                        editor.commit();
                    }
                } finally {
                    editor.abortUnlessCommitted();
                }
            }
        } catch (IOException e) {
            DpsLog.w(DpsLogCategory.NETWORK, "Unable to put to disk cache: %s", e);
        }
    }

    @Override
    public void delete(Key key) {
        String safeKey = _safeKeyGenerator.getSafeKey(key);
        try {
            getDiskCache().remove(safeKey);
        } catch (IOException e) {
            DpsLog.w(DpsLogCategory.NETWORK, "Unable to delete from disk cache: %s", e);
        }
    }

    @Override
    public synchronized void clear() {
        try {
            getDiskCache().delete();
            resetDiskCache();
        } catch (IOException e) {
            DpsLog.w(DpsLogCategory.NETWORK, "Unable to clear disk cache: %s", e);
        }
    }
}
