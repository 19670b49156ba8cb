/*
 * Supplies Collection objects to a Dagger graph and fills their injected fields. First the linker
 * calls attach, which looks up one binding for each dependency by its key. Then getDependencies
 * reports every binding, and get builds a Collection with its no-arg constructor and passes it to
 * injectMembers. injectMembers copies each binding's value into the matching field, then has the
 * ContentElement members binding fill the inherited fields. The binding fields stay null until
 * attach runs, so attach must come before get and injectMembers.
 */
package com.adobe.dps.viewer.model;

import com.adobe.dps.viewer.entitlement.EntitlementService;
import com.adobe.dps.viewer.model.factory.EntityFactory;
import com.adobe.dps.viewer.signal.SignalFactory;
import com.adobe.dps.viewer.utils.DeviceUtils;
import com.adobe.dps.viewer.utils.EntityDeliveryServiceParser;
import com.adobe.dps.viewer.utils.FileUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dagger binding that provides Collection instances and injects their members.
 */
public final class Collection$$InjectAdapter extends Binding<Collection> implements Provider<Collection>, MembersInjector<Collection> {
    private Binding<EntityDeliveryServiceParser> _entityParser;
    private Binding<EntityFactory> _entityFactory;
    private Binding<FileUtils> _fileUtils;
    private Binding<DeviceUtils> _deviceUtils;
    private Binding<SignalFactory> _signalFactory;
    private Binding<EntitlementService> _entitlementService;
    private Binding<ContentElement> supertype;

    public Collection$$InjectAdapter () {
        // The first key is the one for providing instances and the second, with the "members/"
        // prefix, is the one for field injection. Passing false means the binding is not a
        // singleton, so each get call makes a new Collection.
        super("com.adobe.dps.viewer.model.Collection", "members/com.adobe.dps.viewer.model.Collection", false, Collection.class);
    }

    @Override
    public void attach(Linker linker) {
        _entityParser = (Binding<EntityDeliveryServiceParser>) linker.requestBinding("com.adobe.dps.viewer.utils.EntityDeliveryServiceParser", Collection.class, Collection$$InjectAdapter.class.getClassLoader());
        _entityFactory = (Binding<EntityFactory>) linker.requestBinding("com.adobe.dps.viewer.model.factory.EntityFactory", Collection.class, Collection$$InjectAdapter.class.getClassLoader());
        _fileUtils = (Binding<FileUtils>) linker.requestBinding("com.adobe.dps.viewer.utils.FileUtils", Collection.class, Collection$$InjectAdapter.class.getClassLoader());
        _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.adobe.dps.viewer.utils.DeviceUtils", Collection.class, Collection$$InjectAdapter.class.getClassLoader());
        _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.adobe.dps.viewer.signal.SignalFactory", Collection.class, Collection$$InjectAdapter.class.getClassLoader());
        _entitlementService = (Binding<EntitlementService>) linker.requestBinding("com.adobe.dps.viewer.entitlement.EntitlementService", Collection.class, Collection$$InjectAdapter.class.getClassLoader());
        // The supertype is requested by its members key because only its fields are injected into
        // this object; no ContentElement is ever built from it.
        supertype = (Binding<ContentElement>) linker.requestBinding("members/com.adobe.dps.viewer.model.ContentElement", Collection.class, Collection$$InjectAdapter.class.getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Every binding goes into the members-injection set and none into getBindings, because the
        // constructor takes no arguments and every dependency is used only by injectMembers.
        injectMembersBindings.add(_entityParser);
        injectMembersBindings.add(_entityFactory);
        injectMembersBindings.add(_fileUtils);
        injectMembersBindings.add(_deviceUtils);
        injectMembersBindings.add(_signalFactory);
        injectMembersBindings.add(_entitlementService);
        injectMembersBindings.add(supertype);
    }

    @Override
    public Collection get() {
        Collection result = new Collection();
        // Fields are set only after construction, so nothing in the no-arg constructor can use
        // them.
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(Collection object) {
        object._entityParser = _entityParser.get();
        object._entityFactory = _entityFactory.get();
        object._fileUtils = _fileUtils.get();
        object._deviceUtils = _deviceUtils.get();
        object._signalFactory = _signalFactory.get();
        object._entitlementService = _entitlementService.get();
        // Collection's own fields are set first, then the inherited ContentElement fields are
        // filled through the supertype binding.
        supertype.injectMembers(object);
    }

}
