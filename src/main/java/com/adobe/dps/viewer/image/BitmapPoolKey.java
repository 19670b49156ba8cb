/*
 * Immutable lookup key pairing a Dimension with a Bitmap.Config. Two keys match only when both the
 * config and the dimension agree, so equal keys share a hash bucket.
 */
package com.adobe.dps.viewer.image;

import android.graphics.Bitmap;

import com.adobe.dps.viewer.articlemodel.Dimension;

/**
 * This manages a key used for looking up a list of resuable bitmaps in the
 * bitmap pool.
 */
public class BitmapPoolKey
{
    private final Bitmap.Config _config;
    private final Dimension _dimension;
    
    public BitmapPoolKey(Dimension dimension, Bitmap.Config config)
    {
        _dimension = dimension;
        _config = config;
    }
    
    public Dimension getDimension()
    {
        return _dimension;
    }
    
    public Bitmap.Config getConfig()
    {
        return _config;
    }

    @Override
    public boolean equals(Object other)
    {
        if (! (other instanceof BitmapPoolKey))
        {
            return false;
        }

        BitmapPoolKey otherKey = (BitmapPoolKey) other;

        if (otherKey == this)
        {
            return true;
        }

        // Configs are enum constants, so == is enough here; the dimension must be non-null or this
        // throws.
        return (_config == otherKey._config && _dimension.equals(otherKey._dimension));

    }

    @Override
    public int hashCode()
    {
        // Every ARGB_8888 key hashes to 74*74 = 5476 whatever its dimension, while other configs
        // hash to 37*74 = 2738 plus the dimension's hash; both branches agree with equals, which
        // needs matching configs.
        if (_config == Bitmap.Config.ARGB_8888)
        {
            return 74 * 74;
        }
        return (37 * 74) + _dimension.hashCode();
    }
}
