/*
 * Dagger members injector for FileListDownloadOperation. attach asks the linker for bindings to
 * PurgeManager, FileUtils and the members of Operation, and getDependencies reports all three.
 * injectMembers fills the two fields and then lets the Operation binding inject the inherited
 * members. attach must run before injectMembers, because the binding fields stay null until then.
 */
package com.adobe.dps.viewer.operation;

import com.adobe.dps.viewer.operation.purge.PurgeManager;
import com.adobe.dps.viewer.utils.FileUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Dagger injector to inject the classes dependencies
 *
 */
public final class FileListDownloadOperation$$InjectAdapter extends
        Binding<FileListDownloadOperation> implements
        MembersInjector<FileListDownloadOperation> {
    private Binding<PurgeManager> _purgeManager;
    private Binding<FileUtils> _fileUtils;
    private Binding<Operation> supertype;

    public FileListDownloadOperation$$InjectAdapter() {
        // The null provide key makes this a members-only binding, reached under the members/ key
        // and not a singleton.
        super(null,
                "members/com.adobe.dps.viewer.operation.FileListDownloadOperation",
                false, FileListDownloadOperation.class);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
        _purgeManager = (Binding<PurgeManager>) linker.requestBinding("com.adobe.dps.viewer.operation."
                + "purge.PurgeManager", FileListDownloadOperation.class,
                getClass().getClassLoader());
        _fileUtils = (Binding<FileUtils>) linker.requestBinding("com.adobe.dps.viewer.utils."
                + "FileUtils",FileListDownloadOperation.class,
                getClass().getClassLoader());                
        // The trailing false, true let Operation have no injectable members and mark the request
        // as a library binding.
        supertype = (Binding<Operation>) linker.requestBinding(
                "members/com.adobe.dps.viewer.operation.Operation",
                FileListDownloadOperation.class, getClass().getClassLoader(),
                false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings,
            Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_purgeManager);
        injectMembersBindings.add(_fileUtils);
        injectMembersBindings.add(supertype);
    }

    @Override
    public void injectMembers(FileListDownloadOperation object) {
        // Fields declared here are set first, then the supertype binding injects the fields
        // declared on Operation.
        object._purgeManager = _purgeManager.get();
        object._fileUtils = _fileUtils.get();
        supertype.injectMembers(object);
    }

}
