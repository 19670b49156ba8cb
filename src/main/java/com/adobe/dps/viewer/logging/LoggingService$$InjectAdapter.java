/*
 * Dagger binding that creates the single shared LoggingService and gives it its five
 * collaborators. These are settings, device information, HTTP helpers, the analytics tracker and
 * the background executor. attach looks up one binding per field through the Linker, and
 * getDependencies reports them all so they can be linked. get calls the public no-argument
 * constructor and then fills every field through injectMembers. The true flag passed to the
 * constructor makes it a singleton binding, so Dagger hands out one LoggingService instance for
 * the whole graph. That matches the @Singleton annotation on the class.
 */
package com.adobe.dps.viewer.logging;

import com.adobe.dps.viewer.analytics.AnalyticsTracker;
import com.adobe.dps.viewer.configuration.SettingsService;
import com.adobe.dps.viewer.utils.DeviceUtils;
import com.adobe.dps.viewer.utils.HttpUtils;
import com.adobe.dps.viewer.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 *  A binding that injects the @Inject annotated constructor, fields and methods of LoggingService.
 */
public final class LoggingService$$InjectAdapter extends Binding<LoggingService> implements Provider<LoggingService>, MembersInjector<LoggingService> {
    /**
     * Every binding is null until attach runs, and get or injectMembers would fail on a null
     * binding before then.
     */
    private Binding<SettingsService> _settingsService;
    private Binding<DeviceUtils> _deviceUtils;
    private Binding<HttpUtils> _httpUtils;
    private Binding<AnalyticsTracker> _analyticsTracker;
    private Binding<BackgroundExecutor> _backgroundExecutor;

    public LoggingService$$InjectAdapter() {
        // The first key is the provide key and the second is the members-injection key; the true
        // flag asks Dagger to create the service once and reuse it.
        super("com.adobe.dps.viewer.logging.LoggingService", "members/com.adobe.dps.viewer.logging.LoggingService", true, LoggingService.class);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
        // Each lookup is keyed by the fully qualified type name. LoggingService is passed as the
        // requester so that a binding that can't be found is reported against it.
        _settingsService = (Binding<SettingsService>) linker.requestBinding("com.adobe.dps.viewer.configuration.SettingsService", LoggingService.class, getClass().getClassLoader());
        _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.adobe.dps.viewer.utils.DeviceUtils", LoggingService.class, getClass().getClassLoader());
        _httpUtils = (Binding<HttpUtils>) linker.requestBinding("com.adobe.dps.viewer.utils.HttpUtils", LoggingService.class, getClass().getClassLoader());
        _analyticsTracker = (Binding<AnalyticsTracker>) linker.requestBinding("com.adobe.dps.viewer.analytics.AnalyticsTracker", LoggingService.class, getClass().getClassLoader());
        _backgroundExecutor = (Binding<BackgroundExecutor>) linker.requestBinding("com.adobe.dps.viewer.utils.concurrent.BackgroundExecutor", LoggingService.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // All five bindings are field dependencies, and the get set stays empty because the
        // injectable constructor takes no parameters.
        injectMembersBindings.add(_settingsService);
        injectMembersBindings.add(_deviceUtils);
        injectMembersBindings.add(_httpUtils);
        injectMembersBindings.add(_analyticsTracker);
        injectMembersBindings.add(_backgroundExecutor);
    }

    @Override
    public LoggingService get() {
        // Because the service is a singleton, this runs only once per graph. Every later request
        // for LoggingService gets the instance built here.
        LoggingService result = new LoggingService();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(LoggingService object) {
        // The fields are set directly, which works because they have package access in the same
        // package as this adapter.
        object._settingsService = _settingsService.get();
        object._deviceUtils = _deviceUtils.get();
        object._httpUtils = _httpUtils.get();
        object._analyticsTracker = _analyticsTracker.get();
        object._backgroundExecutor = _backgroundExecutor.get();
    }
}
