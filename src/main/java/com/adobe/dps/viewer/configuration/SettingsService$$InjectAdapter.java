/*
 * Supplies the dependency-injection container with a ready SettingsService. Its call order is
 * fixed: attach looks up one binding per constructor dependency by its key, getDependencies
 * reports those seven bindings to the linker, and get then builds a new SettingsService from their
 * current values. Because the binding is flagged as a singleton, the container keeps the first
 * instance rather than calling get for each request.
 */
package com.adobe.dps.viewer.configuration;

import com.adobe.dps.viewer.utils.BackdoorUtils;
import com.adobe.dps.viewer.utils.HttpUtils;
import com.adobe.dps.viewer.utils.NetworkUtils;
import com.adobe.dps.viewer.utils.PreferencesService;
import com.adobe.dps.viewer.utils.concurrent.BackgroundExecutor;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code dagger.internal.Binding} that constructs {@link SettingsService} from its injected dependencies.
 */
public final class SettingsService$$InjectAdapter extends Binding<SettingsService> implements Provider<SettingsService> {
    /**
     * Each binding field stays null until attach runs, so get must not be called before linking.
     */
    private Binding<LocalSettingsReader> localSettingsReader;
    private Binding<BackgroundExecutor> backgroundExecutor;
    private Binding<NetworkUtils> networkUtils;
    private Binding<BackdoorUtils> backdoorUtils;
    private Binding<ConfigurationService> configurationService;
    private Binding<HttpUtils> httpUtils;
    private Binding<PreferencesService> preferencesService;

    public SettingsService$$InjectAdapter() {
        // The arguments are the key under which SettingsService is provided, its members-injection
        // key, the singleton flag matching the class's @Singleton annotation, and the class that
        // requires the binding.
        super("com.adobe.dps.viewer.configuration.SettingsService", "members/com.adobe.dps.viewer.configuration.SettingsService", true, SettingsService.class);
    }

    @Override
    public void attach(Linker linker) {
        // Each binding is requested by the fully qualified name of the dependency type, with
        // SettingsService recorded as the class that needs it.
        localSettingsReader = (Binding<LocalSettingsReader>) linker.requestBinding("com.adobe.dps.viewer.configuration.LocalSettingsReader", SettingsService.class, SettingsService$$InjectAdapter.class.getClassLoader());
        backgroundExecutor = (Binding<BackgroundExecutor>) linker.requestBinding("com.adobe.dps.viewer.utils.concurrent.BackgroundExecutor", SettingsService.class, SettingsService$$InjectAdapter.class.getClassLoader());
        networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.adobe.dps.viewer.utils.NetworkUtils", SettingsService.class, SettingsService$$InjectAdapter.class.getClassLoader());
        backdoorUtils = (Binding<BackdoorUtils>) linker.requestBinding("com.adobe.dps.viewer.utils.BackdoorUtils", SettingsService.class, SettingsService$$InjectAdapter.class.getClassLoader());
        configurationService = (Binding<ConfigurationService>) linker.requestBinding("com.adobe.dps.viewer.configuration.ConfigurationService", SettingsService.class, SettingsService$$InjectAdapter.class.getClassLoader());
        httpUtils = (Binding<HttpUtils>) linker.requestBinding("com.adobe.dps.viewer.utils.HttpUtils", SettingsService.class, SettingsService$$InjectAdapter.class.getClassLoader());
        preferencesService = (Binding<PreferencesService>) linker.requestBinding("com.adobe.dps.viewer.utils.PreferencesService", SettingsService.class, SettingsService$$InjectAdapter.class.getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // All seven bindings count as dependencies of get; nothing is added to
        // injectMembersBindings because SettingsService takes everything through its constructor.
        getBindings.add(localSettingsReader);
        getBindings.add(backgroundExecutor);
        getBindings.add(networkUtils);
        getBindings.add(backdoorUtils);
        getBindings.add(configurationService);
        getBindings.add(httpUtils);
        getBindings.add(preferencesService);
    }

    @Override
    public SettingsService get() {
        // The argument order must match the SettingsService constructor's parameter order, which
        // differs from the field order here.
        SettingsService result = new SettingsService(localSettingsReader.get(), backgroundExecutor.get(), networkUtils.get(), backdoorUtils.get(), configurationService.get(), httpUtils.get(), preferencesService.get());
        return result;
    }

}
