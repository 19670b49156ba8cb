package com.adobe.dps.viewer.glide;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.util.LruCache;
import com.bumptech.glide.util.Util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Generates string keys from a given Key object by hashing it with SHA-256.  Further, this class makes sure to
 * cache string keys in order to lower the cost of hashing continuously (expensive).
 *
 */
@Singleton
public class DpsSafeKeyGenerator {

    /**
     * Holds up to 1000 key strings. Every access is synchronized on the cache itself.
     */
    private final LruCache<Key, String> _loadIdToSafeHash ;

    @Inject
    public DpsSafeKeyGenerator() {
        _loadIdToSafeHash = new LruCache<Key, String>(1000);
    }

    public String getSafeKey(final Key key) {
        String safeKey;
        synchronized (_loadIdToSafeHash) {
            safeKey = _loadIdToSafeHash.get(key);
        }
        // Hashing happens outside the lock, so two callers may hash the same key at once. Both get
        // the same string.
        if (safeKey == null) {
            try {
                final MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
                key.updateDiskCacheKey(messageDigest);
                // A SHA-256 digest is 32 bytes, so the result is 64 hex characters.
                safeKey = Util.sha256BytesToHex(messageDigest.digest());
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
            synchronized (_loadIdToSafeHash) {
                _loadIdToSafeHash.put(key, safeKey);
            }
        }
        return safeKey;
    }
}
