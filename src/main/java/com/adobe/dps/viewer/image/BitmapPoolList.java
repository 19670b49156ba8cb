package com.adobe.dps.viewer.image;

import android.graphics.Bitmap;
import android.text.format.Time;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A list of bitmaps that share the same bitmap "key" (width, height and image
 * config).
 */
public class BitmapPoolList
{
    /**
     * Updated only when a bitmap actually goes in or comes out. A get on an empty list leaves it
     * unchanged.
     */
    private Time _lastAccessTime = new Time(); 
    private List<Bitmap> _bitmaps;
    
    public BitmapPoolList()
    {
        _bitmaps = new ArrayList<Bitmap>();
        _lastAccessTime.setToNow();
    }
    
    /**
     * Returns the bitmap most recently returned to the list or null if the
     * list is empty.
     */
    public synchronized Bitmap getBitmap()
    {
        Bitmap result = null;
        
        if (_bitmaps.size() > 0)
        {
            // return newest bitmap
            result = _bitmaps.remove(0);
        }
        
        if (result != null)
        {
            _lastAccessTime.setToNow();
        }
        
        return result;
    }
    
    /**
     * Returns a bitmap for reuse by this list.
     * @return false if this bitmap cannot be placed in this list.
     */
    public synchronized boolean returnBitmap(Bitmap bitmap)
    {
        // Null is refused without touching the access time.
        if (bitmap == null)
        {
            return false;
        }
        
        // eraseColor below only works on a mutable bitmap, so an immutable one is rejected with an
        // exception instead of false.
        if (! bitmap.isMutable())
        {
            throw new IllegalArgumentException("Bitmap must be mutable!");
        }
        
        // Clears every pixel to fully transparent so a reused bitmap starts blank.
        bitmap.eraseColor(0x00000000);
        // Inserting at the head keeps the list last-in-first-out, which is why getBitmap's
        // remove(0) yields the newest bitmap.
        _bitmaps.add(0, bitmap);
        _lastAccessTime.setToNow();
        
        return true;
    }
    
    /**
     * Returns the last time this bitmap pool list was accessed.
     */
    public Time getLastAccessTime()
    {
        // Returns the live field, not a copy, and is not synchronized. A caller that changes it
        // changes this list's timestamp.
        return _lastAccessTime;
    }
    
    /**
     * Drains the pool (and recycles all of the bitmaps).
     * 
     * @return number of bytes consumed by the bitmaps recycled.
     */
    public synchronized int drain()
    {
        int result = 0;
        
        Iterator<Bitmap> it = _bitmaps.iterator();
        
        while (it.hasNext())
        {
            Bitmap bitmap = it.next();
            // The size is read before recycle(), while the bitmap is still valid.
            result += bitmap.getByteCount();
            bitmap.recycle();
            it.remove();
        }
        
        _bitmaps.clear();
        
        return result;
    }
    
    /**
     * Trims the receiver's pool (recycling the removed bitmaps).
     * 
     * @param bytesRequired
     *            to _try_ and free up
     * @return total bytes actually drained
     * 
     * ALERT: Use carefully. You need to be damn sure about what this does and
     * what it means before you use it!!! (Since if anything still references
     * the bitmaps this call frees up in the pool then this will have the affect
     * of causing a crash (since they'll be recycled).
     */
    public synchronized int trim(int bytesRequired)
    {
        int result = 0;
        
        Iterator<Bitmap> it = _bitmaps.iterator();
        
        while (it.hasNext())
        {
            Bitmap bitmap = it.next();
            result += bitmap.getByteCount();
            bitmap.recycle();
            it.remove();
            
            // The check comes after removal, so a non-empty list always loses at least one bitmap,
            // even for a zero request. Whole bitmaps are freed, so the result can overshoot: 4 MB
            // bitmaps against a 1 MB request frees 4 MB.
            if (result >= bytesRequired)
            {
                break;
            }
        }
        
        return result;
    }
    
    /**
     * Returns the total number of bitmap bytes that are currently in the pool.
     */
    public synchronized int getByteCount()
    {
        // Sum of current sizes, held in an int.
        int result = 0;
        
        for (Bitmap bitmap : _bitmaps)
        {
            result += bitmap.getByteCount();
        }
        
        return result;
    }
    
    /**
     * @return true if there are no bitmaps contained in the list
     */
    public synchronized boolean isEmpty()
    {
        return _bitmaps.isEmpty();
    }
}
