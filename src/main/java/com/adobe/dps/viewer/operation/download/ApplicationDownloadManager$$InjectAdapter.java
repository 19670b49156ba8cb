/*
 * Supplies ApplicationDownloadManager instances to the Dagger object graph. attach looks up
 * bindings for the three constructor dependencies by key, getDependencies reports them so the
 * linker can check the graph, and get builds a new manager from their values. attach must run
 * before get, because the binding fields stay null until then.
 */
package com.adobe.dps.viewer.operation.download;

import com.adobe.dps.viewer.collectionview.pinning.PinManager;
import com.adobe.dps.viewer.operation.OperationManager;
import com.adobe.dps.viewer.utils.concurrent.ThreadUtils;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding representation of {@code ApplicationDownloadManager}.
 * 
 */
public final class ApplicationDownloadManager$$InjectAdapter extends
        Binding<ApplicationDownloadManager> implements
        Provider<ApplicationDownloadManager> {

    private Binding<ThreadUtils> threadUtils;
    private Binding<PinManager> pinManager;
    private Binding<OperationManager> operationManager;

    public ApplicationDownloadManager$$InjectAdapter() {
        // The first key provides the type and the second is its members-injection key; true marks
        // the binding as a singleton, in line with @Singleton on the class.
        super("com.adobe.dps.viewer.operation.download.ApplicationDownloadManager",
                "members/com.adobe.dps.viewer.operation.download.ApplicationDownloadManager",
                true, ApplicationDownloadManager.class);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker l) {
        // Each key is the dependency's fully qualified type name; the requiring class and its
        // class loader go with the request.
        threadUtils = (Binding<ThreadUtils>) l.requestBinding("com.adobe.dps.viewer.utils.concurrent.ThreadUtils", ApplicationDownloadManager.class, ApplicationDownloadManager$$InjectAdapter.class.getClassLoader());
        pinManager = (Binding<PinManager>) l.requestBinding("com.adobe.dps.viewer.collectionview.pinning.PinManager", ApplicationDownloadManager.class, ApplicationDownloadManager$$InjectAdapter.class.getClassLoader());
        operationManager = (Binding<OperationManager>) l.requestBinding("com.adobe.dps.viewer.operation.OperationManager", ApplicationDownloadManager.class, ApplicationDownloadManager$$InjectAdapter.class.getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings,
            Set<Binding<?>> injectMembersBindings) {
        // All three are reported as get-bindings because they arrive through the constructor, so
        // nothing is added to injectMembersBindings.
        getBindings.add(threadUtils);
        getBindings.add(pinManager);
        getBindings.add(operationManager);
    }

    @Override
    public ApplicationDownloadManager get() {
        // Argument order must match the constructor: thread utils, then pin manager, then
        // operation manager.
        return new ApplicationDownloadManager(threadUtils.get(), pinManager.get(), operationManager.get());
    }

}
