package com.adobe.dps.viewer.utils;

import com.adobe.dps.viewer.MainApplication;
import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.debug.log.DpsLogCategory;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Writes the code coverage data of an instrumented (JaCoCo) build to coverage.ec under the app's
 * external files dir. The JaCoCo runtime is reached by reflection, so a build without it only logs
 * an error. Each call replaces the previous file.
 */
public class GenerateCoverageReport {

    public static void write() {
        try {
            File coverageFile = new File(MainApplication.getAppContext().getExternalFilesDir(null), "coverage.ec");
            Object agent = Class.forName("org.jacoco.agent.rt.RT").getMethod("getAgent").invoke(null);
            byte[] data = (byte[]) agent.getClass().getMethod("getExecutionData", boolean.class).invoke(agent, false);

            FileOutputStream fileOutputStream = new FileOutputStream(coverageFile);
            try {
                fileOutputStream.write(data);
            } finally {
                fileOutputStream.close();
            }
            DpsLog.i(DpsLogCategory.PERFORMANCE, "Code coverage data written to %s", coverageFile);
        } catch (Exception e) {
            DpsLog.e(DpsLogCategory.PERFORMANCE, e, "Unable to write code coverage data");
        }
    }
}
