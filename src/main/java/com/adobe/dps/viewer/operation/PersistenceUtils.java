/*
 * Empty injectable singleton; Dagger creates one shared instance.
 */
package com.adobe.dps.viewer.operation;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class PersistenceUtils {
    @Inject
    public PersistenceUtils() {
    }
}
