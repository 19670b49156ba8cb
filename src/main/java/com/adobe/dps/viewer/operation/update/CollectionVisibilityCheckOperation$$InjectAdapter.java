/*
 * Fills the injected fields of CollectionVisibilityCheckOperation through Dagger. attach fetches
 * the EntitlementService binding by its class-name key, along with the members binding of
 * EntityUpdateCheckOperation. getDependencies lists both as members-injection dependencies.
 * injectMembers assigns _entitlementService and then lets the supertype binding fill the inherited
 * fields of the same instance. attach has to run first, because the bindings stay null until then.
 */
package com.adobe.dps.viewer.operation.update;

import com.adobe.dps.viewer.entitlement.EntitlementService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class CollectionVisibilityCheckOperation$$InjectAdapter extends Binding<CollectionVisibilityCheckOperation>
    implements MembersInjector<CollectionVisibilityCheckOperation>
{
    private Binding<EntitlementService> _entitlementService;
    private Binding<EntityUpdateCheckOperation> supertype;
        
    public CollectionVisibilityCheckOperation$$InjectAdapter()
    {
        // A null provide key makes this a members-only binding that never creates instances; false
        // marks it as not a singleton.
        super(null, "members/com.adobe.dps.viewer.operation.update.CollectionVisibilityCheckOperation", false,
            CollectionVisibilityCheckOperation.class);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker)
    {
        /* Get appropriate bindings from the linker */
        _entitlementService = (Binding<EntitlementService>) linker.requestBinding("com.adobe.dps.viewer.entitlement.EntitlementService",
            CollectionVisibilityCheckOperation.class, CollectionVisibilityCheckOperation$$InjectAdapter.class.getClassLoader());
        // The superclass's members binding is requested so that inherited injected fields are
        // filled by that class's own binding.
        supertype = (Binding<EntityUpdateCheckOperation>) linker.requestBinding("members/com.adobe.dps.viewer.operation.update.EntityUpdateCheckOperation",
                CollectionVisibilityCheckOperation.class, CollectionVisibilityCheckOperation$$InjectAdapter.class.getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
    {
        /* Add bindings to dependency set */
        injectMembersBindings.add(_entitlementService);
        // Both are members-injection dependencies; nothing is listed under the get-bindings set.
        injectMembersBindings.add(supertype);
    }

    @Override
    public void injectMembers(CollectionVisibilityCheckOperation operation)
    {
        /* Perform the injection of annotated fields */
        operation._entitlementService = _entitlementService.get();
        // The subclass field is assigned before the superclass fields are injected into the same
        // operation.
        supertype.injectMembers(operation);
    }
}
