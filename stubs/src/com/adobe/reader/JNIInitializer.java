/*
 * Stand-in for com.adobe.reader.JNIInitializer of the second PDF renderer (the library itself can't be
 * had): loads the renderer's native library. There is none here, so it reports failure and the app
 * keeps to its other renderer (com.adobe.mupdf).
 */
package com.adobe.reader;

import java.io.File;

public final class JNIInitializer {
    private JNIInitializer() {
    }

    public static synchronized boolean ensureInit(String soPath) {
        if (soPath == null || !new File(soPath).isFile()) {
            return false;
        }
        try {
            System.load(soPath);
            return true;
        } catch (UnsatisfiedLinkError e) {
            return false;
        }
    }
}
