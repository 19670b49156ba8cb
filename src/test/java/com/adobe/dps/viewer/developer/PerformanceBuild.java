package com.adobe.dps.viewer.developer;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.res.Resources;

import com.adobe.dps.viewer.R;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * A performance build for the test that names it in @Config(shadows): R.bool.isPerformance reads
 * true, as the build flavour's resources would give it; every other resource is the app's own.
 */
@Implements(Resources.class)
public class PerformanceBuild extends ShadowResources {
    @RealObject
    private Resources _real;

    @Implementation
    protected boolean getBoolean(int id) {
        if (id == R.bool.isPerformance) {
            return true;
        }
        return reflector(ResourcesReflector.class, _real).getBoolean(id);
    }

    @ForType(Resources.class)
    interface ResourcesReflector {
        @Direct
        boolean getBoolean(int id);
    }
}
