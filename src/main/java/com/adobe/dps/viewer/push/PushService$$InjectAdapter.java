/*
 * Dagger binding that builds the singleton PushService. attach looks up the five service bindings
 * it needs. getDependencies lists them only as members dependencies, because the constructor takes
 * no arguments. get creates the instance with the no-argument constructor and then fills the
 * fields. attach must be called before get or injectMembers, since both dereference the binding
 * fields it assigns.
 */
package com.adobe.dps.viewer.push;

import com.adobe.dps.viewer.analytics.AnalyticsTracker;
import com.adobe.dps.viewer.configuration.SettingsService;
import com.adobe.dps.viewer.utils.HttpUtils;
import com.adobe.dps.viewer.utils.NetworkUtils;
import com.adobe.dps.viewer.utils.PreferencesService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dagger binding that creates and injects the singleton <code>PushService</code>.
 */
public final class PushService$$InjectAdapter extends Binding<PushService>
        implements Provider<PushService>, MembersInjector<PushService> {
    private Binding<SettingsService> _settingsService;
    private Binding<AnalyticsTracker> _analyticsTracker;
    private Binding<PreferencesService> _preferencesService;
    private Binding<NetworkUtils> _networkUtils;
    private Binding<HttpUtils> _httpUtils;

    public PushService$$InjectAdapter() {
        // true marks the binding as a singleton, so the first PushService returned by get is
        // cached and shared by the services that inject PushService.
        super("com.adobe.dps.viewer.push.PushService",
                "members/com.adobe.dps.viewer.push.PushService", true, PushService.class);
    }

    @Override
    public void attach(Linker linker) {
        _settingsService = (Binding<SettingsService>) linker.requestBinding(
                "com.adobe.dps.viewer.configuration.SettingsService", PushService.class,
                PushService$$InjectAdapter.class.getClassLoader());
        _analyticsTracker = (Binding<AnalyticsTracker>) linker.requestBinding(
                "com.adobe.dps.viewer.analytics.AnalyticsTracker", PushService.class,
                PushService$$InjectAdapter.class.getClassLoader());
        _preferencesService = (Binding<PreferencesService>) linker.requestBinding(
                "com.adobe.dps.viewer.utils.PreferencesService", PushService.class,
                PushService$$InjectAdapter.class.getClassLoader());
        _networkUtils = (Binding<NetworkUtils>) linker.requestBinding(
                "com.adobe.dps.viewer.utils.NetworkUtils", PushService.class,
                PushService$$InjectAdapter.class.getClassLoader());
        _httpUtils = (Binding<HttpUtils>) linker.requestBinding(
                "com.adobe.dps.viewer.utils.HttpUtils", PushService.class,
                PushService$$InjectAdapter.class.getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Nothing goes into getBindings, because PushService is constructed without parameters;
        // all five are field dependencies.
        injectMembersBindings.add(_settingsService);
        injectMembersBindings.add(_analyticsTracker);
        injectMembersBindings.add(_preferencesService);
        injectMembersBindings.add(_networkUtils);
        injectMembersBindings.add(_httpUtils);
    }

    @Override
    public PushService get() {
        PushService result = new PushService();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(PushService object) {

        // This runs after the constructor in get, so the PushService constructor cannot rely on
        // these assignments. It does its own graph injection before it reads _settingsService.
        object._settingsService = _settingsService.get();
        object._analyticsTracker = _analyticsTracker.get();
        object._preferencesService = _preferencesService.get();
        object._networkUtils = _networkUtils.get();
        object._httpUtils = _httpUtils.get();

    }
}
