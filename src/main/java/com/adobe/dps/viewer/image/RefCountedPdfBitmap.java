/*
 * Reference-counted bitmap that also holds a crop box rectangle; release and pooling come from
 * RefCountedBitmap, and the crop box stays null until setCropBox stores one.
 */
package com.adobe.dps.viewer.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

public class RefCountedPdfBitmap extends RefCountedBitmap
{
    private Rect _cropBox;
    
    public RefCountedPdfBitmap(Bitmap bitmap, BitmapFactory.Options options, BitmapPool pool)
    {
        super(bitmap, options, pool);
        _cropBox = null;
    }
    
    public synchronized void setSourceRect(Rect rect) {}

    public synchronized void setCropBox(Rect cropBox)
    {
        _cropBox = cropBox;
    }

    public synchronized Rect getCropBox()
    {
        return _cropBox;
    }
}
