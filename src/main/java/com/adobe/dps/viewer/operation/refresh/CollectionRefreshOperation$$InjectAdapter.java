/*
 * Injects existing CollectionRefreshOperation objects through Dagger. attach resolves the helper
 * binding and the superclass members binding, getDependencies reports both to the graph, and
 * injectMembers fills the helper field and then hands the same object to the
 * EntityRefreshOperation injector. attach must run before injectMembers, because both binding
 * fields start out null.
 */
package com.adobe.dps.viewer.operation.refresh;

import com.adobe.dps.viewer.operation.helpers.CollectionDependencyHelper;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@link Binding} for {@link CollectionRefreshOperation} implementations that provides members injection.
 * 
 */
public final class CollectionRefreshOperation$$InjectAdapter extends Binding<CollectionRefreshOperation> implements MembersInjector<CollectionRefreshOperation>
{
    private Binding<CollectionDependencyHelper> _helper;

    private Binding<EntityRefreshOperation> supertype;

    public CollectionRefreshOperation$$InjectAdapter()
    {
        // The provide key is null, so this binding only injects members into objects built
        // elsewhere and never constructs one.
        super(null, "members/com.adobe.dps.viewer.operation.refresh.CollectionRefreshOperation", false, CollectionRefreshOperation.class);
    }

    @Override
    public void attach(Linker linker)
    {
        _helper = (Binding<CollectionDependencyHelper>)linker.requestBinding("com.adobe.dps.viewer.operation.helpers.CollectionDependencyHelper",
                CollectionRefreshOperation.class, CollectionRefreshOperation$$InjectAdapter.class.getClassLoader());

        // The members key asks for the superclass field injector, so the inherited fields of the
        // same object are filled as well.
        supertype = (Binding<EntityRefreshOperation>)linker.requestBinding("members/com.adobe.dps.viewer.operation.refresh.EntityRefreshOperation",
                CollectionRefreshOperation.class, CollectionRefreshOperation$$InjectAdapter.class.getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> injectMembersBindings, Set<Binding<?>> injectMembersFieldBindings)
    {
        injectMembersFieldBindings.add(_helper);

        injectMembersFieldBindings.add(supertype);
    }
    
    @Override
    public void injectMembers(CollectionRefreshOperation object)
    {
        object._helper = _helper.get();

        supertype.injectMembers(object);
    }
}
