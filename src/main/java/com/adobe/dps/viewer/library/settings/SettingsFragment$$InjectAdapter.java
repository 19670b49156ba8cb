/*
 * Supplies SettingsFragment instances to Dagger's object graph and fills their ten injected
 * fields. The Linker first calls attach, which looks up one binding per dependency by its fully
 * qualified type name. getDependencies then reports all ten as members-injection dependencies so
 * the graph can link and validate them. After that, get builds a fragment with the no-argument
 * constructor and hands it to injectMembers, which copies each binding's value into the matching
 * package-private field.
 */
package com.adobe.dps.viewer.library.settings;

import com.adobe.dps.viewer.analytics.AnalyticsTracker;
import com.adobe.dps.viewer.chrome.ChromeCustomization;
import com.adobe.dps.viewer.configuration.SettingsService;
import com.adobe.dps.viewer.push.PushService;
import com.adobe.dps.viewer.utils.AlertUtils;
import com.adobe.dps.viewer.utils.BackdoorUtils;
import com.adobe.dps.viewer.utils.DeviceUtils;
import com.adobe.dps.viewer.utils.FileUtils;
import com.adobe.dps.viewer.utils.FontUtils;
import com.adobe.dps.viewer.utils.StorageUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<SettingsFragment>} implementation which uses Dagger to inject instances
 * of {@code SettingsFragment}. Injection parameters are injected as fields.
 */
public final class SettingsFragment$$InjectAdapter extends Binding<SettingsFragment> implements MembersInjector<SettingsFragment>, Provider<SettingsFragment> {
    /**
     * Each binding field stays null until attach runs, so get and injectMembers must not be called
     * before the Linker has attached this binding.
     */
    private Binding<SettingsService> _settingsService;
    private Binding<StorageUtils> _storageUtils;
    private Binding<FileUtils> _fileUtils;
    private Binding<BackdoorUtils> _backdoorUtils;
    private Binding<AnalyticsTracker> _analyticsTracker;
    private Binding<DeviceUtils> _deviceUtils;
    private Binding<PushService> _pushService;
    private Binding<AlertUtils> _alertUtils;
    private Binding<ChromeCustomization> _chromeCustomization;
    private Binding<FontUtils> _fontUtils;

    /**
     * The first key is the provide key and the second the members-injection key. False marks the
     * binding as not a singleton, so every get call yields a new fragment, and
     * SettingsFragment.class is recorded as what required it.
     */
    public SettingsFragment$$InjectAdapter() {
        super("com.adobe.dps.viewer.library.settings.SettingsFragment", "members/com.adobe.dps.viewer.library.settings.SettingsFragment", false, SettingsFragment.class);
    }

    @Override
    public void attach(Linker linker) {
        // Each key is just the dependency's class name with no qualifier, and the fragment class
        // is passed as the requester so an unresolved binding is reported against it. The cast is
        // unchecked because requestBinding returns a wildcard binding.
        _settingsService = (Binding<SettingsService>) linker.requestBinding("com.adobe.dps.viewer.configuration.SettingsService", SettingsFragment.class, getClass().getClassLoader());
        _storageUtils = (Binding<StorageUtils>) linker.requestBinding("com.adobe.dps.viewer.utils.StorageUtils", SettingsFragment.class, getClass().getClassLoader());
        _fileUtils = (Binding<FileUtils>) linker.requestBinding("com.adobe.dps.viewer.utils.FileUtils", SettingsFragment.class, getClass().getClassLoader());
        _backdoorUtils = (Binding<BackdoorUtils>) linker.requestBinding("com.adobe.dps.viewer.utils.BackdoorUtils", SettingsFragment.class, getClass().getClassLoader());
        _analyticsTracker = (Binding<AnalyticsTracker>) linker.requestBinding("com.adobe.dps.viewer.analytics.AnalyticsTracker", SettingsFragment.class, getClass().getClassLoader());
        _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.adobe.dps.viewer.utils.DeviceUtils", SettingsFragment.class, getClass().getClassLoader());
        _pushService = (Binding<PushService>) linker.requestBinding("com.adobe.dps.viewer.push.PushService", SettingsFragment.class, getClass().getClassLoader());
        _alertUtils = (Binding<AlertUtils>) linker.requestBinding("com.adobe.dps.viewer.utils.AlertUtils", SettingsFragment.class, getClass().getClassLoader());
        _chromeCustomization = (Binding<ChromeCustomization>) linker.requestBinding("com.adobe.dps.viewer.chrome.ChromeCustomization", SettingsFragment.class, getClass().getClassLoader());
        _fontUtils = (Binding<FontUtils>) linker.requestBinding("com.adobe.dps.viewer.utils.FontUtils", SettingsFragment.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // All ten go into injectMembersBindings and none into getBindings, because the fragment
        // receives them through fields, not constructor parameters.
        injectMembersBindings.add(_settingsService);
        injectMembersBindings.add(_storageUtils);
        injectMembersBindings.add(_fileUtils);
        injectMembersBindings.add(_backdoorUtils);
        injectMembersBindings.add(_analyticsTracker);
        injectMembersBindings.add(_deviceUtils);
        injectMembersBindings.add(_pushService);
        injectMembersBindings.add(_alertUtils);
        injectMembersBindings.add(_chromeCustomization);
        injectMembersBindings.add(_fontUtils);
    }

    @Override
    public SettingsFragment get() {
        // SettingsFragment's constructor itself asks the application graph to inject it, so a
        // fragment made here has its fields assigned there and then again by the call below.
        SettingsFragment result = new SettingsFragment();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(SettingsFragment object) {
        // Assignments go straight into package-private fields, which compiles only because this
        // class shares the fragment's package. Each field receives whatever its binding's get
        // returns.
        object._settingsService = _settingsService.get();
        object._storageUtils = _storageUtils.get();
        object._fileUtils = _fileUtils.get();
        object._backdoorUtils = _backdoorUtils.get();
        object._analyticsTracker = _analyticsTracker.get();
        object._deviceUtils = _deviceUtils.get();
        object._pushService = _pushService.get();
        object._alertUtils = _alertUtils.get();
        object._chromeCustomization = _chromeCustomization.get();
        object._fontUtils = _fontUtils.get();
    }
}
