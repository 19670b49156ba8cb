package com.adobe.dps.viewer;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.adobe.dps.viewer.configuration.SettingsService;
import com.adobe.dps.viewer.model.factory.EntityFactory;

@RunWith(RobolectricTestRunner.class)
public class MainApplicationTest {
    @Test
    public void bootsFromTheManifest() {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        assertSame(app, MainApplication.getApplication());
        assertNotNull(app.getApplicationGraph().get(SettingsService.class));
        assertNotNull(app.getApplicationGraph().get(EntityFactory.class));
    }
}
