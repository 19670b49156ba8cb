/*
 * Supplies Dagger 1 member injection for ManifestJsonDownloadOperation. attach requests a
 * LoggingService binding, a ChromeCustomization binding and the members binding of
 * AbstractDynamicContentDownloadOperation. getDependencies lists all three as member-injection
 * dependencies. injectMembers assigns the two fields and then lets the superclass binding inject
 * inherited fields into the same object. All three binding fields are null until attach has run.
 */
package com.adobe.dps.viewer.operation.download;

import com.adobe.dps.viewer.chrome.ChromeCustomization;
import com.adobe.dps.viewer.logging.LoggingService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class ManifestJsonDownloadOperation$$InjectAdapter extends
        Binding<ManifestJsonDownloadOperation> implements
        MembersInjector<ManifestJsonDownloadOperation>
{
    private Binding<LoggingService> _loggingService;
    private Binding<ChromeCustomization> _chromeCustomization;

    /**
     * Members binding of the superclass, used so its own injected fields get filled too.
     */
    private Binding<AbstractDynamicContentDownloadOperation> supertype;

    public ManifestJsonDownloadOperation$$InjectAdapter()
    {
        // There is no provide key, so this binding only injects members into an operation already
        // built by its constructor.
        super(
                null,
                "members/com.adobe.dps.viewer.operation.download.ManifestJsonDownloadOperation",
                false, ManifestJsonDownloadOperation.class);
    }

    @Override
    public void attach(Linker linker)
    {
        _loggingService = (Binding<LoggingService>) linker.requestBinding(
                "com.adobe.dps.viewer.logging.LoggingService",
                ManifestJsonDownloadOperation.class,
                ManifestJsonDownloadOperation$$InjectAdapter.class.getClassLoader());
        _chromeCustomization = (Binding<ChromeCustomization>) linker
                .requestBinding(
                        "com.adobe.dps.viewer.chrome.ChromeCustomization",
                        ManifestJsonDownloadOperation.class,
                        ManifestJsonDownloadOperation$$InjectAdapter.class.getClassLoader());

        // The "members/" prefix requests member injection into
        // AbstractDynamicContentDownloadOperation instead of a provided instance.
        supertype = (Binding<AbstractDynamicContentDownloadOperation>) linker
                .requestBinding(
                        "members/com.adobe.dps.viewer.operation.download.AbstractDynamicContentDownloadOperation",
                        ManifestJsonDownloadOperation.class,
                        ManifestJsonDownloadOperation$$InjectAdapter.class.getClassLoader(), /* required */
                        false, /* injectMembers */true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings,
            Set<Binding<?>> injectMembersBindings)
    {
        injectMembersBindings.add(_loggingService);
        injectMembersBindings.add(_chromeCustomization);
        injectMembersBindings.add(supertype);
    }

    @Override
    public void injectMembers(ManifestJsonDownloadOperation object)
    {
        // Each field takes its value from its binding's get() before the superclass members are
        // injected.
        object._loggingService = _loggingService.get();
        object._chromeCustomization = _chromeCustomization.get();

        supertype.injectMembers(object);
    }

}
