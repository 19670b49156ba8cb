package com.adobe.dps.viewer;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

/** Before each test's application is made, clears what the previous test's app left in the process. */
public class ProcessReset implements TestEnvironmentLifecyclePlugin {
    @Override
    public void onSetupApplicationState() {
        try {
            ViewerTestSupport.resetProcess();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
