/*
 * Shared factory, created by injection, that builds a new OverlayActionTaskScheduler on each call.
 */
package com.adobe.dps.viewer.content.overlays.binding;

import java.util.concurrent.Executor;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class BindingsFactory {
    @Inject
    public BindingsFactory() {
    }

    OverlayActionTaskScheduler getOverlayActionTaskScheduler(Executor mainExecutor, int maxSimultaneousTasks) {
        // Throws IllegalArgumentException when maxSimultaneousTasks is below 1.
        return new OverlayActionTaskScheduler(mainExecutor, maxSimultaneousTasks);
    }
}
