/*
 * Supplies Dagger 1 member injection for DynamicContentUpdateOperationList. attach asks the linker
 * for an ArticleViewUtils binding and for the members binding of OperationList. getDependencies
 * reports both as member-injection dependencies. injectMembers then fills the field and delegates
 * inherited fields to the superclass binding. attach must run before injectMembers, because both
 * binding fields stay null until then.
 */
package com.adobe.dps.viewer.operation.download;

import com.adobe.dps.viewer.collectionview.controller.ArticleViewUtils;
import com.adobe.dps.viewer.operation.OperationList;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class DynamicContentUpdateOperationList$$InjectAdapter extends
        Binding<DynamicContentUpdateOperationList> implements
        MembersInjector<DynamicContentUpdateOperationList>
{
    private Binding<ArticleViewUtils> _articleViewUtils;

    /**
     * Members binding of OperationList, so that fields declared on the superclass are injected as
     * well.
     */
    private Binding<OperationList> supertype;

    public DynamicContentUpdateOperationList$$InjectAdapter()
    {
        // There is no provide key, only a members key, and it is not a singleton. This adapter can
        // only inject into an existing instance and cannot construct one.
        super(
                null,
                "members/com.adobe.dps.viewer.operation.download.DynamicContentUpdateOperationList",
                false, DynamicContentUpdateOperationList.class);
    }

    @Override
    public void attach(Linker linker)
    {
        // The key has no "members/" prefix, so it asks for a provided ArticleViewUtils instance
        // rather than for member injection into one.
        _articleViewUtils = (Binding<ArticleViewUtils>) linker
                .requestBinding(
                        "com.adobe.dps.viewer.collectionview.controller.ArticleViewUtils",
                        DynamicContentUpdateOperationList.class,
                        DynamicContentUpdateOperationList$$InjectAdapter.class
                                .getClassLoader());
        supertype = (Binding<OperationList>) linker
                .requestBinding(
                        "members/com.adobe.dps.viewer.operation.OperationList",
                        DynamicContentUpdateOperationList.class,
                        DynamicContentUpdateOperationList$$InjectAdapter.class
                                .getClassLoader(), /* required */false,
                        /* injectMembers */true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings,
            Set<Binding<?>> injectMembersBindings)
    {
        injectMembersBindings.add(_articleViewUtils);
        injectMembersBindings.add(supertype);
    }

    @Override
    public void injectMembers(DynamicContentUpdateOperationList object)
    {
        // The subclass field is set first, then the superclass binding injects the inherited
        // members of the same object.
        object._articleViewUtils = _articleViewUtils.get();
        supertype.injectMembers(object);
    }

}
