/*
 * Dagger binding that builds DpsCordovaWebViewFactory. attach resolves the BackgroundExecutor and
 * ExtensibilityUtils bindings through the Linker, and get constructs the factory with the executor
 * and then injects its field. attach must run before get or injectMembers, because both binding
 * fields are null until it does.
 */
package com.adobe.dps.viewer.webview;

import com.adobe.dps.viewer.utils.ExtensibilityUtils;
import com.adobe.dps.viewer.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class DpsCordovaWebViewFactory$$InjectAdapter extends Binding<DpsCordovaWebViewFactory> implements Provider<DpsCordovaWebViewFactory>, MembersInjector<DpsCordovaWebViewFactory> {
    private Binding<BackgroundExecutor> executorBinding;
    private Binding<ExtensibilityUtils> extensibilityUtilsBinding;

    public DpsCordovaWebViewFactory$$InjectAdapter() {
        // The true argument marks the binding as a singleton, matching the factory's @Singleton,
        // so Dagger hands out one shared factory.
        super("com.adobe.dps.viewer.webview.DpsCordovaWebViewFactory", "members/com.adobe.dps.viewer.webview.DpsCordovaWebViewFactory", true, DpsCordovaWebViewFactory.class);
    }

    @Override
    public void attach(Linker linker) {
        executorBinding = (Binding<BackgroundExecutor>) linker.requestBinding("com.adobe.dps.viewer.utils.concurrent.BackgroundExecutor", DpsCordovaWebViewFactory.class, DpsCordovaWebViewFactory$$InjectAdapter.class.getClassLoader());
        extensibilityUtilsBinding = (Binding<ExtensibilityUtils>) linker.requestBinding("com.adobe.dps.viewer.utils.ExtensibilityUtils", DpsCordovaWebViewFactory.class, DpsCordovaWebViewFactory$$InjectAdapter.class.getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // The executor is a constructor argument, so it goes in getBindings; ExtensibilityUtils is
        // field-injected, so it goes in injectMembersBindings.
        getBindings.add(executorBinding);
        injectMembersBindings.add(extensibilityUtilsBinding);
    }

    @Override
    public DpsCordovaWebViewFactory get() {
        DpsCordovaWebViewFactory result = new DpsCordovaWebViewFactory(executorBinding.get());
        // Field injection runs only after construction, so _extensibilityUtils is still null while
        // the constructor body runs.
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(DpsCordovaWebViewFactory object) {
        object._extensibilityUtils = extensibilityUtilsBinding.get();
    }
}
