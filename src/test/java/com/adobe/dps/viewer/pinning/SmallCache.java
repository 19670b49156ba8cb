/*
 * Shadows Resources so that opening the app's raw settings resource gives a rewritten copy, while
 * every other raw resource comes straight from the real implementation. The whole XML text is read
 * into memory. Its cache purge threshold and purge amount values are replaced by regular
 * expressions, and the result is served from a byte array.
 */
package com.adobe.dps.viewer.pinning;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.res.Resources;

import com.adobe.dps.viewer.R;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

/**
 * Application settings with a cache purge threshold of one byte (and a purge amount of none), for
 * the test that names this in @Config(shadows): every other setting is the app's own.
 */
@Implements(Resources.class)
public class SmallCache extends ShadowResources {
    @RealObject
    private Resources _real;

    @Implementation
    protected InputStream openRawResource(int id) {
        // The @Direct reflector call runs the real Resources method instead of this shadow, which
        // would otherwise call itself without end.
        InputStream settings = reflector(ResourcesReflector.class, _real).openRawResource(id);
        if (id != R.raw.application_settings) {
            return settings;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            // read returns -1 at the end of the stream and, with a non-empty buffer, never 0, so
            // the loop stops only there.
            while ((n = settings.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            // Only digit-only values match: 500 between the threshold tags becomes 1, while a tag
            // that is absent or holds other text is left as it was.
            String xml = out.toString(StandardCharsets.UTF_8.name())
                    .replaceAll("<CachePurgeThreshold>[0-9]+</CachePurgeThreshold>", "<CachePurgeThreshold>1</CachePurgeThreshold>")
                    .replaceAll("<CachePurgeAmount>[0-9]+</CachePurgeAmount>", "<CachePurgeAmount>0</CachePurgeAmount>");
            return new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            // The overridden method declares no checked exception, so a read failure is rethrown
            // unchecked.
            throw new UncheckedIOException(e);
        }
    }

    @ForType(Resources.class)
    interface ResourcesReflector {
        @Direct
        InputStream openRawResource(int id);
    }
}
