package com.adobe.dps.viewer.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

/**
 * Wraps a bitmap with a reference count that starts at 1. The release that brings it to 0 returns
 * the bitmap to the pool, or recycles it when there is no pool.
 */
public class RefCountedBitmap
{
    private int _referenceCount;
    private Bitmap _bitmap;
    private BitmapPool _pool; // Pool to return to (i.e. null if there is no pool)
    private BitmapFactory.Options _options;
    private Rect _viewport; //viewport of the WCV for which this is used
    
    //Rect in-window of the visible portion of the bitmap
    private Rect _drawRect;
    private float _scalingFactor;
    
    public RefCountedBitmap(Bitmap bitmap, BitmapFactory.Options options, BitmapPool pool)
    {
        _viewport = null;
        _drawRect = null;
        _scalingFactor = 1f;
        // The creator holds the first reference.
        _referenceCount = 1;
        
        if (bitmap == null)
        {
            throw new NullPointerException("Must pass in a non-null bitmap!");
        }
        
        _bitmap = bitmap;
        _options = options;
        _pool = pool;
    }
    
    /**
     * Null after the final release or after toPdf() has handed the bitmap on.
     */
    public synchronized Bitmap getBitmap()
    {
        return _bitmap;
    }
    
    public synchronized void release()
    {
        // Releasing more often than references were held throws rather than letting the count go
        // negative.
        if (_referenceCount == 0)
        {
            throw new IllegalStateException("Cannot release a bitmap that has already reached a reference count of 0!");
        }
        
        _referenceCount--;
        
        if (_referenceCount == 0)
        {
            // The bitmap may already be gone after toPdf(), in which case the last release frees
            // nothing.
            if (_bitmap != null)
            {
                if (_pool != null)
                {
                    // Return bitmap to pool
                    _pool.returnBitmap(_bitmap, _options);
                }
                else
                {
                    // We don't have a pool so recycle it instead
                    _bitmap.recycle();
                }
                
                // Null the bitmap out so we get a NullPointerException if we accidentally attempt to use it
                _bitmap =  null;
            }
        }
    }

    public void setOptions(BitmapFactory.Options _options) {
        this._options = _options;
    }

    public void setViewport(Rect viewport)
    {
        _viewport = viewport;
    }
    
    public Rect getViewport()
    {
        return _viewport;
    }
    
    public void setDrawRect(Rect rect)
    {
        _drawRect = rect;
    }
    
    public Rect getDrawRect()
    {
        return _drawRect;
    }
    
    public void setScalingFactor(float scalingFactor)
    {
        _scalingFactor = scalingFactor;
    }
    
    public float getScalingFactor()
    {
        return _scalingFactor;
    }
    
    /**
     * Moves the bitmap into a new PDF wrapper with its own count of 1 and the same options, pool,
     * viewport, draw rect and scale. This object's bitmap is cleared, so its own release cannot
     * hand the same bitmap back a second time. Calling this once the bitmap is already null throws
     * NullPointerException in the constructor.
     */
    public RefCountedPdfBitmap toPdf()
    {
        RefCountedPdfBitmap refCountedPdfBitmap = new RefCountedPdfBitmap(_bitmap, _options, _pool);
        refCountedPdfBitmap.setScalingFactor(_scalingFactor);
        refCountedPdfBitmap.setViewport(_viewport);
        refCountedPdfBitmap.setDrawRect(_drawRect);
        _bitmap = null;
        return refCountedPdfBitmap;
    }
}
