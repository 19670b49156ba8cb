package com.adobe.dps.viewer;

import android.graphics.Bitmap;

import org.robolectric.annotation.GraphicsMode;
import org.robolectric.config.ConfigurationRegistry;
import org.robolectric.nativeruntime.DefaultNativeRuntimeLoader;
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

import java.nio.ByteBuffer;

/**
 * Before each test's application is made, sets the native graphics runtime up on the main thread and
 * clears what the previous test's app left in the process.
 */
public class ProcessReset implements TestEnvironmentLifecyclePlugin {
    @Override
    public void onSetupApplicationState() {
        if (ConfigurationRegistry.get(GraphicsMode.Mode.class) == GraphicsMode.Mode.NATIVE) {
            // The native graphics runtime looks up its NIO and FileDescriptor classes once, on the
            // first call that needs them (BitmapFactory.decodeFile, Bitmap.copyPixelsToBuffer), with
            // the JNIEnv of whichever thread called last: two of the app's threads decoding their
            // first images at once made the one looking them up use the other's JNIEnv, and the
            // process aborted ("JniConstants: Class not found: java/nio/LongBuffer"). Done here, on
            // the main thread before any app runs.
            DefaultNativeRuntimeLoader.injectAndLoad();
            Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(ByteBuffer.allocate(4));
        }
        try {
            ViewerTestSupport.resetProcess();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
