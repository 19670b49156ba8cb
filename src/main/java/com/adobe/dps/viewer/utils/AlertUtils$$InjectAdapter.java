/*
 * Lets Dagger create the AlertUtils singleton by field injection. attach looks up bindings for
 * PreferencesService, NetworkUtils, ThreadUtils, ChromeCustomization and FontUtils, and
 * getDependencies reports all five as member-injection dependencies. get builds AlertUtils with
 * its no-argument constructor, and injectMembers then copies each binding's value into the
 * matching package-private field. attach has to run first, because the binding fields are null
 * until it does.
 */
package com.adobe.dps.viewer.utils;

import com.adobe.dps.viewer.chrome.ChromeCustomization;
import com.adobe.dps.viewer.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class AlertUtils$$InjectAdapter extends Binding<AlertUtils> implements Provider<AlertUtils>, MembersInjector<AlertUtils>
{
    private Binding<PreferencesService> _preferencesService;
    private Binding<NetworkUtils> _networkUtils;
    private Binding<ThreadUtils> _threadUtils;
    private Binding<ChromeCustomization> _chromeCustomization;
    private Binding<FontUtils> _fontUtils;

    public AlertUtils$$InjectAdapter() {
        super("com.adobe.dps.viewer.utils.AlertUtils",
                "members/com.adobe.dps.viewer.utils.AlertUtils",
                true,
                AlertUtils.class);
    }

    /**
     * requestBinding returns an untyped binding, so every cast is unchecked and the warning is
     * suppressed for the whole method.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void attach(Linker linker) {
        this._preferencesService = (Binding<PreferencesService>)linker.requestBinding(
                "com.adobe.dps.viewer.utils.PreferencesService",
                AlertUtils.class,
                AlertUtils$$InjectAdapter.class.getClassLoader());
        this._networkUtils = (Binding<NetworkUtils>)linker.requestBinding(
                "com.adobe.dps.viewer.utils.NetworkUtils",
                AlertUtils.class,
                AlertUtils$$InjectAdapter.class.getClassLoader());
        this._threadUtils = (Binding<ThreadUtils>)linker.requestBinding(
                "com.adobe.dps.viewer.utils.concurrent.ThreadUtils",
                AlertUtils.class,
                AlertUtils$$InjectAdapter.class.getClassLoader());
        this._chromeCustomization = (Binding<ChromeCustomization>)linker.requestBinding(
                "com.adobe.dps.viewer.chrome.ChromeCustomization",
                AlertUtils.class,
                AlertUtils$$InjectAdapter.class.getClassLoader());
        this._fontUtils = (Binding<FontUtils>)linker.requestBinding(
            "com.adobe.dps.viewer.utils.FontUtils",
            AlertUtils.class,
            AlertUtils$$InjectAdapter.class.getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings,
                                Set<Binding<?>> injectMembersBindings)
    {
        // Nothing goes into getBindings, because the AlertUtils constructor takes no arguments.
        injectMembersBindings.add(this._preferencesService);
        injectMembersBindings.add(this._networkUtils);
        injectMembersBindings.add(this._threadUtils);
        injectMembersBindings.add(this._chromeCustomization);
        injectMembersBindings.add(this._fontUtils);
    }

    @Override
    public AlertUtils get() {
        AlertUtils subject = new AlertUtils();
        injectMembers(subject);
        return subject;
    }

    @Override
    public void injectMembers(AlertUtils subject) {
        // Overwrites all five fields with the bindings' current values, so it can also fill an
        // AlertUtils created outside get.
        subject._preferencesService = this._preferencesService.get();
        subject._networkUtils = this._networkUtils.get();
        subject._threadUtils = this._threadUtils.get();
        subject._chromeCustomization = this._chromeCustomization.get();
        subject._fontUtils = this._fontUtils.get();
    }
}
