/*
 * Supplies Dagger with member injection for ManifestXmlDownloadOperation. attach asks the Linker
 * for three bindings: the logging service, the chrome customization and the members binding of
 * AbstractDynamicContentDownloadOperation. getDependencies reports all three as members-injection
 * dependencies. injectMembers fills the two fields and then hands the object to the supertype
 * binding. attach must run before injectMembers, because the binding fields stay null until then.
 */
package com.adobe.dps.viewer.operation.download;

import com.adobe.dps.viewer.chrome.ChromeCustomization;
import com.adobe.dps.viewer.logging.LoggingService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class ManifestXmlDownloadOperation$$InjectAdapter extends Binding<ManifestXmlDownloadOperation> implements MembersInjector<ManifestXmlDownloadOperation> {
    private Binding<LoggingService> _loggingService;
    private Binding<ChromeCustomization> _chromeCustomization;
    private Binding<AbstractDynamicContentDownloadOperation> supertype;

    /**
     * No provide key is passed and the key starts with "members/", so this binding only injects
     * fields into an instance that already exists. The false flag marks it as not a singleton.
     */
    public ManifestXmlDownloadOperation$$InjectAdapter() {
        super(null, "members/com.adobe.dps.viewer.operation.download.ManifestXmlDownloadOperation", false, ManifestXmlDownloadOperation.class);
    }

    @Override
    public void attach(Linker linker) {
        _loggingService = (Binding<LoggingService>)linker.requestBinding("com.adobe.dps.viewer.logging.LoggingService", ManifestXmlDownloadOperation.class, ManifestXmlDownloadOperation$$InjectAdapter.class.getClassLoader());
        _chromeCustomization = (Binding<ChromeCustomization>)linker.requestBinding("com.adobe.dps.viewer.chrome.ChromeCustomization", ManifestXmlDownloadOperation.class, ManifestXmlDownloadOperation$$InjectAdapter.class.getClassLoader());
        // The trailing false and true ask for no required injections and library mode, so linking
        // still succeeds when the superclass has no injectable members.
        supertype = (Binding<AbstractDynamicContentDownloadOperation>)linker.requestBinding("members/com.adobe.dps.viewer.operation.download.AbstractDynamicContentDownloadOperation", ManifestXmlDownloadOperation.class, ManifestXmlDownloadOperation$$InjectAdapter.class.getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_loggingService);
        injectMembersBindings.add(_chromeCustomization);
        injectMembersBindings.add(supertype);
    }

    @Override
    public void injectMembers(ManifestXmlDownloadOperation object) {
        object._loggingService = _loggingService.get();
        object._chromeCustomization = _chromeCustomization.get();
        // The superclass fields are injected after this class's own two fields.
        supertype.injectMembers(object);
    }

}
