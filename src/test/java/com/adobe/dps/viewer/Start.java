package com.adobe.dps.viewer;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

import standin.StandInServer;

/**
 * The start (see README): the stand-in server with the demo publication, then the manifest's launcher
 * activity; once the screen settles, prints what it shows and saves target/screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        StandInServer.Handle server = ViewerTestSupport.startServer();
        try {
            ViewerTestSupport.billing();
            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(RuntimeEnvironment.getApplication().getPackageName());
            // get(0) throws if no activity answers the launcher intent for this package.
            ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0).get(0);
            launch.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);
            @SuppressWarnings("unchecked")
            Class<? extends Activity> activityClass = (Class<? extends Activity>) Class.forName(launcher.activityInfo.name);
            Activity activity = Robolectric.buildActivity(activityClass, launch).setup().get();

            // Lets it load: the screen is settled once what it shows stays the same for two seconds.
            List<String>[] last = new List[] {null};
            // One-element arrays let the lambda update these values, because captured locals must
            // be effectively final.
            long[] since = {System.currentTimeMillis()};
            ViewerTestSupport.waitFor("the screen to settle", () -> {
                List<String> now = ViewerTestSupport.screenTexts(activity);
                if (!now.equals(last[0])) {
                    last[0] = now;
                    since[0] = System.currentTimeMillis();
                }
                // Suppose the texts last change at 1000 ms. This returns true on the first poll
                // after 3000 ms. waitFor fails if that never happens within 60 seconds.
                return System.currentTimeMillis() - since[0] > 2000;
            });

            System.out.println("Screen of " + activityClass.getSimpleName() + ":");
            for (String text : last[0]) {
                System.out.println("  " + text);
            }
            // This relies on the native graphics mode that the class annotation sets.
            ViewerTestSupport.screenshot(activity, "target/screenshot.png");
            System.out.println("Screenshot: target/screenshot.png");
        } finally {
            server.stop();
        }
    }
}
