/*
 * Lets the injection framework build a Layout with its no-argument constructor and fill its
 * injected fields. attach looks up bindings for the parser, the entity factory, the signal factory
 * and Entity's member injection. get and injectMembers then read values from those bindings, so
 * attach must run before either of them.
 */
package com.adobe.dps.viewer.model;

import com.adobe.dps.viewer.model.factory.EntityFactory;
import com.adobe.dps.viewer.signal.SignalFactory;
import com.adobe.dps.viewer.utils.EntityDeliveryServiceParser;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dagger Adapter to make this Entity constructible via Dagger
 */

public final class Layout$$InjectAdapter extends Binding<Layout> implements Provider<Layout>, MembersInjector<Layout> {
    private Binding<EntityDeliveryServiceParser> _entityParser;
    private Binding<EntityFactory> _entityFactory;
    private Binding<SignalFactory> _signalFactory;
    private Binding<Entity> supertype;

    public Layout$$InjectAdapter() {
        // Passes the key that provides a Layout and the key that injects its members; the false
        // marks the binding as not a singleton, so each get() builds a new Layout.
        super("com.adobe.dps.viewer.model.Layout", "members/com.adobe.dps.viewer.model.Layout", false, Layout.class);
    }
    
    @Override public void attach(Linker linker) {
        _entityParser = (Binding<EntityDeliveryServiceParser>) linker.requestBinding("com.adobe.dps.viewer.utils.EntityDeliveryServiceParser", Layout.class, getClass().getClassLoader());
        _entityFactory = (Binding<EntityFactory>) linker.requestBinding("com.adobe.dps.viewer.model.factory.EntityFactory", Layout.class, getClass().getClassLoader());
        _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.adobe.dps.viewer.signal.SignalFactory", Layout.class, getClass().getClassLoader());
        supertype = (Binding<Entity>) linker.requestBinding("members/com.adobe.dps.viewer.model.Entity", Layout.class, getClass().getClassLoader(), false, true);
    }
    
    /**
     * All four bindings are member-injection dependencies; nothing goes into getBindings because
     * the constructor takes no arguments.
     */
    @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_entityParser);
        injectMembersBindings.add(_entityFactory);
        injectMembersBindings.add(_signalFactory);
        injectMembersBindings.add(supertype);
    }
    
    @Override public Layout get() {
        Layout result = new Layout();
        injectMembers(result);
        return result;
    }
    
    @Override public void injectMembers(Layout object) {
        object._entityParser = _entityParser.get();
        object._entityFactory = _entityFactory.get();
        object._signalFactory = _signalFactory.get();
        // Entity's own injected fields are filled after Layout's, through the supertype binding.
        supertype.injectMembers(object);
    }

}
