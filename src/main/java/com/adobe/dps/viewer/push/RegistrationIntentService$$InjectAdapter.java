/*
 * Dagger binding for RegistrationIntentService. attach resolves SettingsService and PushService,
 * getDependencies reports them as members dependencies, and injectMembers assigns them to the
 * service's fields. get constructs the service with the no-argument constructor and then injects
 * it, so attach must have run first.
 */
package com.adobe.dps.viewer.push;

import com.adobe.dps.viewer.configuration.SettingsService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dagger binding that creates and injects <code>RegistrationIntentService</code>.
 */
public final class RegistrationIntentService$$InjectAdapter extends Binding<RegistrationIntentService>
        implements Provider<RegistrationIntentService>, MembersInjector<RegistrationIntentService> {
    private Binding<SettingsService> _settingsService;
    private Binding<PushService> _pushService;

    public RegistrationIntentService$$InjectAdapter() {
        // false leaves the binding unscoped, so each get creates a new service object.
        super("com.adobe.dps.viewer.push.RegistrationIntentService",
                "members/com.adobe.dps.viewer.push.RegistrationIntentService",
                false,
                RegistrationIntentService.class);
    }

    @Override
    public void attach(Linker linker) {
        _settingsService = (Binding<SettingsService>) linker.requestBinding(
                "com.adobe.dps.viewer.configuration.SettingsService", RegistrationIntentService.class,
                RegistrationIntentService$$InjectAdapter.class.getClassLoader());
        _pushService = (Binding<PushService>) linker.requestBinding(
                "com.adobe.dps.viewer.push.PushService", RegistrationIntentService.class,
                RegistrationIntentService$$InjectAdapter.class.getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Only the members set is filled, since the constructor takes no injected arguments.
        injectMembersBindings.add(_settingsService);
        injectMembersBindings.add(_pushService);
    }

    @Override
    public RegistrationIntentService get() {
        RegistrationIntentService result = new RegistrationIntentService();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(RegistrationIntentService object) {

        object._settingsService = _settingsService.get();
        // PushService is bound as a singleton, so this receives the same instance that
        // DpsFcmListenerService gets, the one that stores the token.
        object._pushService = _pushService.get();
    }
}
