/*
 * Fills the injected fields of CollectionUpdateCheckOperation through Dagger. attach looks up the
 * CollectionDependencyHelper binding by its class-name key, along with the members binding of
 * EntityUpdateCheckOperation. getDependencies reports both bindings as members-injection
 * dependencies. injectMembers sets _helper, then delegates to the supertype binding so inherited
 * injected fields are filled as well. attach must run before the other methods, because both
 * bindings are null until then.
 */
package com.adobe.dps.viewer.operation.update;

import com.adobe.dps.viewer.operation.helpers.CollectionDependencyHelper;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class CollectionUpdateCheckOperation$$InjectAdapter extends Binding<CollectionUpdateCheckOperation>
    implements MembersInjector<CollectionUpdateCheckOperation>
{
    private Binding<CollectionDependencyHelper> _helper;
    private Binding<EntityUpdateCheckOperation> supertype;
        
    public CollectionUpdateCheckOperation$$InjectAdapter()
    {
        // No provide key is passed, so this binding only injects members into existing instances;
        // false marks it as not a singleton.
        super(null, "members/com.adobe.dps.viewer.operation.update.CollectionUpdateCheckOperation", false,
            CollectionUpdateCheckOperation.class);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker)
    {
        /* Get appropriate bindings from the linker */
        _helper = (Binding<CollectionDependencyHelper>) linker.requestBinding("com.adobe.dps.viewer.operation.helpers.CollectionDependencyHelper",
            CollectionUpdateCheckOperation.class, CollectionUpdateCheckOperation$$InjectAdapter.class.getClassLoader());
        // The members-binding key for the superclass lets its own injected fields be handled by
        // that class's binding instead of being repeated here.
        supertype = (Binding<EntityUpdateCheckOperation>) linker.requestBinding("members/com.adobe.dps.viewer.operation.update.EntityUpdateCheckOperation",
                CollectionUpdateCheckOperation.class, CollectionUpdateCheckOperation$$InjectAdapter.class.getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
    {
        /* Add bindings to dependency set */
        injectMembersBindings.add(_helper);
        // Both bindings go into the members set because this adapter never constructs an instance,
        // it only injects into one.
        injectMembersBindings.add(supertype);
    }

    @Override
    public void injectMembers(CollectionUpdateCheckOperation operation)
    {
        /* Perform the injection of annotated fields */
        operation._helper = _helper.get();
        // The subclass field is set first, then the superclass fields are filled on the same
        // instance.
        supertype.injectMembers(operation);
    }
}
