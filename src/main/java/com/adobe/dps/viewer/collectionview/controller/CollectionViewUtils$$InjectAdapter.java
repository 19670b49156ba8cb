/*
 * Supplies CollectionViewUtils instances to Dagger's object graph and fills their four
 * package-visible service fields. The linker first calls attach, which looks up one binding per
 * dependency by its key string. getDependencies then reports those bindings as members-injection
 * needs. Later, get or injectMembers read each binding to assign the matching field. attach must
 * run before either of them, or the binding fields are still null.
 */
package com.adobe.dps.viewer.collectionview.controller;

import com.adobe.dps.viewer.configuration.SettingsService;
import com.adobe.dps.viewer.model.factory.EntityFactory;
import com.adobe.dps.viewer.operation.OperationFactory;
import com.adobe.dps.viewer.utils.HttpUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A Dagger Adapter for com.adobe.dps.viewer.collectionview.controller.CollectionViewUtils.
 */
public final class CollectionViewUtils$$InjectAdapter extends Binding<CollectionViewUtils>
        implements Provider<CollectionViewUtils>, MembersInjector<CollectionViewUtils> {
    /**
     * Bindings resolved in attach, one per injected field of the target; each stays null until
     * attach runs.
     */
    private Binding<EntityFactory> _entityFactory;
    private Binding<SettingsService> _settingsService;
    private Binding<OperationFactory> _operationFactory;
    private Binding<HttpUtils> _httpUtils;

    public CollectionViewUtils$$InjectAdapter() {
        // The first key is the provider key and the second the members-injection key; the true
        // flag marks the binding as a singleton, matching the target's annotation.
        super("com.adobe.dps.viewer.collectionview.controller.CollectionViewUtils", "members/com.adobe.dps.viewer.collectionview.controller.CollectionViewUtils", true, CollectionViewUtils.class);
    }

    @Override public void attach(Linker linker)  {
        _entityFactory = (Binding<EntityFactory>) linker.requestBinding("com.adobe.dps.viewer.model.factory.EntityFactory", CollectionViewUtils.class, CollectionViewUtils$$InjectAdapter.class.getClassLoader());
        _settingsService = (Binding<SettingsService>) linker.requestBinding("com.adobe.dps.viewer.configuration.SettingsService", CollectionViewUtils.class, CollectionViewUtils$$InjectAdapter.class.getClassLoader());
        _operationFactory = (Binding<OperationFactory>) linker.requestBinding("com.adobe.dps.viewer.operation.OperationFactory", CollectionViewUtils.class, CollectionViewUtils$$InjectAdapter.class.getClassLoader());
        _httpUtils = (Binding<HttpUtils>) linker.requestBinding("com.adobe.dps.viewer.utils.HttpUtils", CollectionViewUtils.class, CollectionViewUtils$$InjectAdapter.class.getClassLoader());
    }

    @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // All four go into the members-injection set and none into the get set, because the
        // constructor takes no arguments and every dependency arrives through fields.
        injectMembersBindings.add(_entityFactory);
        injectMembersBindings.add(_settingsService);
        injectMembersBindings.add(_operationFactory);
        injectMembersBindings.add(_httpUtils);
    }

    @Override public CollectionViewUtils get() {
        // The object is built with the no-argument constructor and filled before it is returned,
        // so callers never receive it with empty service fields.
        CollectionViewUtils result = new CollectionViewUtils();
        injectMembers(result);
        return result;
    }

    @Override public void injectMembers(CollectionViewUtils object) {
        object._entityFactory = _entityFactory.get();
        object._settingsService = _settingsService.get();
        object._operationFactory = _operationFactory.get();
        object._httpUtils = _httpUtils.get();
    }

}
