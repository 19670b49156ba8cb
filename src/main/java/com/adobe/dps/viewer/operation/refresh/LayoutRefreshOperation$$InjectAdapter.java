/*
 * Injects existing LayoutRefreshOperation objects. attach resolves the entity factory, the
 * background executor and the EntityRefreshOperation members injector, and getDependencies
 * publishes all three. injectMembers fills the two layout fields and then delegates to the
 * superclass injector for the inherited service fields.
 */
package com.adobe.dps.viewer.operation.refresh;

import com.adobe.dps.viewer.model.factory.EntityFactory;
import com.adobe.dps.viewer.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@link Binding} for the {@link LayoutRefreshOperation} implementations that provides members injection.
 * 
 */
public final class LayoutRefreshOperation$$InjectAdapter extends Binding<LayoutRefreshOperation> implements MembersInjector<LayoutRefreshOperation>
{
    private Binding<EntityFactory> _entityFactory;
	private Binding<BackgroundExecutor> _executor;

    private Binding<EntityRefreshOperation> supertype;

    public LayoutRefreshOperation$$InjectAdapter()
    {
        // The provide key is null, so this binding injects existing LayoutRefreshOperation objects
        // but never constructs one.
        super(null, "members/com.adobe.dps.viewer.operation.refresh.LayoutRefreshOperation", false, LayoutRefreshOperation.class);
    }

    @Override
    public void attach(Linker linker)
    {
        _entityFactory = (Binding<EntityFactory>)linker.requestBinding("com.adobe.dps.viewer.model.factory.EntityFactory",
                LayoutRefreshOperation.class, LayoutRefreshOperation$$InjectAdapter.class.getClassLoader());

        _executor = (Binding<BackgroundExecutor>)linker.requestBinding("com.adobe.dps.viewer.utils.concurrent.BackgroundExecutor",
                LayoutRefreshOperation.class, LayoutRefreshOperation$$InjectAdapter.class.getClassLoader());

        // Chaining to the EntityRefreshOperation members binding is what fills the service fields
        // that doWork uses. Without it, those fields would stay null.
        supertype = (Binding<EntityRefreshOperation>)linker.requestBinding("members/com.adobe.dps.viewer.operation.refresh.EntityRefreshOperation",
                LayoutRefreshOperation.class, LayoutRefreshOperation$$InjectAdapter.class.getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> injectMembersBindings, Set<Binding<?>> injectMembersFieldBindings)
    {
        injectMembersFieldBindings.add(_entityFactory);
        injectMembersFieldBindings.add(_executor);

        injectMembersFieldBindings.add(supertype);
    }

    @Override
    public void injectMembers(LayoutRefreshOperation object)
    {
        // This sets the _entityFactory field that LayoutRefreshOperation declares, which hides the
        // same-named field in EntityRefreshOperation. The superclass adapter fills that other
        // field separately from the same binding key.
        object._entityFactory = _entityFactory.get();
        object._executor = _executor.get();
        
        supertype.injectMembers(object);
    }
}
