/*
 * Supplies Dagger with member injection for ManifestXmlParseOperation. attach requests the
 * PurgeManager binding and the members binding of Operation, and getDependencies lists both as
 * members-injection dependencies. injectMembers sets _purgeManager and then passes the object to
 * the Operation binding. attach must be called before injectMembers.
 */
package com.adobe.dps.viewer.operation.download;

import com.adobe.dps.viewer.operation.Operation;
import com.adobe.dps.viewer.operation.purge.PurgeManager;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class ManifestXmlParseOperation$$InjectAdapter extends Binding<ManifestXmlParseOperation> implements MembersInjector<ManifestXmlParseOperation> {
    private Binding<PurgeManager> _purgeManager;
    private Binding<Operation> supertype;

    public ManifestXmlParseOperation$$InjectAdapter() {
        super(null, "members/com.adobe.dps.viewer.operation.download.ManifestXmlParseOperation", false, ManifestXmlParseOperation.class);
    }

    @Override
    public void attach(Linker linker) {
        _purgeManager = (Binding<PurgeManager>)linker.requestBinding("com.adobe.dps.viewer.operation.purge.PurgeManager", ManifestXmlParseOperation.class, ManifestXmlParseOperation$$InjectAdapter.class.getClassLoader());
        // The trailing false and true let linking succeed even when Operation has no injectable
        // members.
        supertype = (Binding<Operation>)linker.requestBinding("members/com.adobe.dps.viewer.operation.Operation", ManifestXmlParseOperation.class, ManifestXmlParseOperation$$InjectAdapter.class.getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_purgeManager);
        injectMembersBindings.add(supertype);
    }

    @Override
    public void injectMembers(ManifestXmlParseOperation object) {
        object._purgeManager = _purgeManager.get();
        // Operation's members are injected after _purgeManager is set.
        supertype.injectMembers(object);
    }

}
