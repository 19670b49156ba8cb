/*
 * Gathers app-wide values once, at construction, under the dps.app. prefix: build type, viewer
 * version, package name, the given publisher id and the app label read from the package manager.
 */
package com.adobe.dps.viewer.analytics.metrics;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.adobe.dps.viewer.MainApplication;
import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.debug.log.DpsLogCategory;
import com.adobe.dps.viewer.utils.ConfigurationUtils;

public class AppMetrics extends AnalyticsMetrics {

    public static String APP_PREFIX = "dps.app.";
    
    public AppMetrics(String publisherId) {
        
        Context context = MainApplication.getAppContext();
        setData("viewerType", ConfigurationUtils.isDevelopmentBuild(context) ? "Development" : "Distribution");
        setData("viewerVer", MainApplication.getViewerVersion());
        
        String packageName = context.getPackageName();
        PackageManager pm = context.getPackageManager();
        setData("pubName", packageName);
        // A null or blank publisherId leaves no dps.app.pubId entry, since setData removes the
        // key.
        setData("pubId", publisherId);
        
        // The label lookup can throw NameNotFoundException; then pubTitle is simply not set and
        // the values already stored stay.
        try {
            final ApplicationInfo ai = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            setData("pubTitle", String.valueOf(pm.getApplicationLabel(ai)));
        } catch (PackageManager.NameNotFoundException e) {
            DpsLog.d(DpsLogCategory.ANALYTICS, "Could not get the application name, because the package name is invalid.");
        }
    }
    
    @Override
    public String getPrefix() {
        return APP_PREFIX;
    }


}
