package com.adobe.dps.viewer.model;

import com.adobe.dps.viewer.model.factory.EntityFactory;
import com.adobe.dps.viewer.utils.EntityDeliveryServiceParser;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A Linker Injection Adapter which provide method to inject dependencies into a
 * Publication object.
 */
public final class Publication$$InjectAdapter extends Binding<Publication> implements Provider<Publication>, MembersInjector<Publication> {

    private Binding<EntityFactory> _entityFactory;

    private Binding<EntityDeliveryServiceParser> _entityParser;

    /**
     * Binding for Entity's members, so fields inherited from Entity are injected as well.
     */
    private Binding<Entity> supertype;

    public Publication$$InjectAdapter() {
        // In Dagger's Binding, false means not a singleton: every get() returns a new Publication.
        super("com.adobe.dps.viewer.model.Publication", "members/com.adobe.dps.viewer.model.Publication", false, Publication.class);
    }

    /**
     * Requests the bindings needed to inject a Publication
     * @param linker Linker which provides the bindings
     */
    @Override
    @SuppressWarnings("unchecked")
    public void attach(final Linker linker) {
        _entityParser = (Binding<EntityDeliveryServiceParser>) linker.requestBinding("com.adobe.dps.viewer.utils.EntityDeliveryServiceParser", Publication.class, getClass().getClassLoader());
        _entityFactory = (Binding<EntityFactory>) linker.requestBinding("com.adobe.dps.viewer.model.factory.EntityFactory", Publication.class, getClass().getClassLoader());
        // Unlike the two bindings above, this requests members injection for Entity rather than a
        // provided instance.
        supertype = (Binding<Entity>) linker.requestBinding("members/com.adobe.dps.viewer.model.Entity", Publication.class, getClass().getClassLoader(), false, true);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void getDependencies(final Set<Binding<?>> getBindings, final Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_entityParser);
        injectMembersBindings.add(_entityFactory);
        injectMembersBindings.add(supertype);
    }

    /**
     * Creates a new Publication object and inject dependencies using
     * injectMembers.
     */
    @Override
    public Publication get() {
        // Uses the no-arg constructor, so no descriptor fields are set and the top-level content
        // is marked as not yet loaded.
        final Publication result = new Publication();
        injectMembers(result);
        return result;
    }

    /**
     * Inject dependencies to the Publication object
     * @param object The Publication object to inject
     */
    @Override
    public void injectMembers(final Publication object) {
        object._entityParser = _entityParser.get();
        object._entityFactory = _entityFactory.get();
        // The static _persistenceManager is not set here; Publication$$StaticInjection handles it.
        supertype.injectMembers(object);
    }

}
