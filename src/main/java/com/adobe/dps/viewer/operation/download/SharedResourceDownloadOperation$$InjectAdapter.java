/*
 * Dagger members injector for SharedResourceDownloadOperation: it sets the injected purge manager,
 * then delegates to the FileListDownloadOperation binding for inherited injected fields. attach
 * must run before injectMembers, since it resolves both bindings that injectMembers reads, and
 * getDependencies reports the same two for linking.
 */
package com.adobe.dps.viewer.operation.download;

import com.adobe.dps.viewer.operation.FileListDownloadOperation;
import com.adobe.dps.viewer.operation.purge.PurgeManager;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code Binding} of {@link SharedResourceDownloadOperation}.
 */
public final class SharedResourceDownloadOperation$$InjectAdapter extends Binding<SharedResourceDownloadOperation> implements MembersInjector<SharedResourceDownloadOperation> {
  private Binding<PurgeManager> _purgeManager;
  private Binding<FileListDownloadOperation> supertype;

  public SharedResourceDownloadOperation$$InjectAdapter() {
    // Null provide key: this binding only injects fields into an operation created through its own
    // constructor, never creates one.
    super(null, "members/com.adobe.dps.viewer.operation.download.SharedResourceDownloadOperation", false, SharedResourceDownloadOperation.class);
  }

  @Override
  public void attach(Linker linker) {
    _purgeManager = (Binding<PurgeManager>) linker.requestBinding("com.adobe.dps.viewer.operation.purge.PurgeManager", SharedResourceDownloadOperation.class, SharedResourceDownloadOperation$$InjectAdapter.class.getClassLoader());
	// The members/ key requests the superclass field injector, not a provider of the superclass.
	supertype = (Binding<FileListDownloadOperation>) linker.requestBinding("members/com.adobe.dps.viewer.operation.FileListDownloadOperation", SharedResourceDownloadOperation.class, SharedResourceDownloadOperation$$InjectAdapter.class.getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_purgeManager);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(SharedResourceDownloadOperation object) {
    // The operation's own field is set before the superclass fields are injected.
    object._purgeManager = _purgeManager.get();
    supertype.injectMembers(object);
  }
}
