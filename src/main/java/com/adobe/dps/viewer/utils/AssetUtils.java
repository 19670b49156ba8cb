/*
 * Singleton that accepts a Context when built but keeps no state.
 */
package com.adobe.dps.viewer.utils;

import android.content.Context;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class AssetUtils {

    @Inject
    public AssetUtils(Context context) {
    }

}
