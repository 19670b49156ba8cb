/*
 * Stand-in for com.adobe.reader.ARApp of the second PDF renderer (the library itself can't be had):
 * the renderer's application context and its page bitmap pool.
 */
package com.adobe.reader;

import android.content.Context;

public final class ARApp {
    private static Context _context = null;
    private static final ARBitmapPool _bitmapPool = new ARBitmapPool();

    private ARApp() {
    }

    public static void init(Context context) {
        _context = context.getApplicationContext();
    }

    public static ARBitmapPool getBitmapPool() {
        return _bitmapPool;
    }
}
