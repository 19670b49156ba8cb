/*
 * Dagger members-injection binding that fills the three injected fields of an existing
 * AbstractEntityViewController. The linker first calls attach to resolve one binding per field
 * type. It reports those bindings through getDependencies, and injectMembers then copies each
 * binding's current value into the matching field.
 */
package com.adobe.dps.viewer.collectionview.controller;

import com.adobe.dps.viewer.auth.AuthenticationModel;
import com.adobe.dps.viewer.chrome.ChromeCustomization;
import com.adobe.dps.viewer.utils.PreferencesService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class AbstractEntityViewController$$InjectAdapter extends Binding<AbstractEntityViewController> implements MembersInjector<AbstractEntityViewController> {
    private Binding<AuthenticationModel> _authenticationModel;
    private Binding<PreferencesService> _preferencesService;
    private Binding<ChromeCustomization> _chromeCustomization;

    public AbstractEntityViewController$$InjectAdapter() {
        // The null provide key and the members key mean this binding only injects fields into an
        // instance created elsewhere; it never constructs the controller itself.
        super(null, "members/com.adobe.dps.viewer.collectionview.controller.AbstractEntityViewController", false, AbstractEntityViewController.class);
    }

    @Override
    public void attach(Linker linker) {
        // Each dependency is looked up by its fully qualified type name, with the controller class
        // given as the requester.
        _authenticationModel = (Binding<AuthenticationModel>) linker.requestBinding("com.adobe.dps.viewer.auth.AuthenticationModel", AbstractEntityViewController.class, AbstractEntityViewController$$InjectAdapter.class.getClassLoader());
        _preferencesService = (Binding<PreferencesService>) linker.requestBinding("com.adobe.dps.viewer.utils.PreferencesService", AbstractEntityViewController.class, AbstractEntityViewController$$InjectAdapter.class.getClassLoader());
        _chromeCustomization = (Binding<ChromeCustomization>) linker.requestBinding("com.adobe.dps.viewer.chrome.ChromeCustomization", AbstractEntityViewController.class, AbstractEntityViewController$$InjectAdapter.class.getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // All three go into the members-injection set rather than the get set, because they feed
        // fields and not a constructor.
        injectMembersBindings.add(_authenticationModel);
        injectMembersBindings.add(_preferencesService);
        injectMembersBindings.add(_chromeCustomization);
    }

    @Override
    public void injectMembers(AbstractEntityViewController object) {
        // attach must run before this; until then the binding fields are null and this call fails.
        object._authenticationModel = _authenticationModel.get();
        object._preferencesService = _preferencesService.get();
        object._chromeCustomization = _chromeCustomization.get();
    }
}
