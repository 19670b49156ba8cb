/*
 * Stand-in for com.newrelic.agent.android.NewRelic (performance monitoring agent; no registry here
 * serves it): the builder calls the app makes, keeping the application token, version and options.
 * The agent reports nothing, so start only marks it started.
 */
package com.newrelic.agent.android;

import android.content.Context;

public final class NewRelic {
    private static volatile NewRelic _started = null;

    private final String _applicationToken;
    private String _applicationVersion = null;
    private boolean _interactionTracing = true;
    private boolean _loggingEnabled = true;

    private NewRelic(String applicationToken) {
        _applicationToken = applicationToken;
    }

    public static NewRelic withApplicationToken(String applicationToken) {
        return new NewRelic(applicationToken);
    }

    public NewRelic withApplicationVersion(String applicationVersion) {
        _applicationVersion = applicationVersion;
        return this;
    }

    public NewRelic withInteractionTracing(boolean interactionTracing) {
        _interactionTracing = interactionTracing;
        return this;
    }

    public NewRelic withLoggingEnabled(boolean loggingEnabled) {
        _loggingEnabled = loggingEnabled;
        return this;
    }

    public void start(Context context) {
        _started = this;
    }

    /** Whether an agent was started (for tests). */
    public static boolean isStarted() {
        return _started != null;
    }
}
