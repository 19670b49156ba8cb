package com.adobe.dps.viewer.search;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The platform's SearchManager answers getSearchableInfo from the activity's
 * "android.app.searchable" meta-data in the manifest; Robolectric's answers null, which leaves a
 * SearchView unable to send its query. This one reads the manifest as the platform does.
 */
@Implements(SearchManager.class)
public class ManifestSearchManager {
    @Implementation
    protected SearchableInfo getSearchableInfo(ComponentName componentName) throws PackageManager.NameNotFoundException {
        ActivityInfo activity = RuntimeEnvironment.getApplication().getPackageManager()
                .getActivityInfo(componentName, PackageManager.GET_META_DATA);
        return SearchableInfo.getActivityMetaData(RuntimeEnvironment.getApplication(), activity, 0);
    }
}
