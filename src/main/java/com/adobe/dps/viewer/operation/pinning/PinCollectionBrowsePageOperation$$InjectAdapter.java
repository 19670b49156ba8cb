package com.adobe.dps.viewer.operation.pinning;

import com.adobe.dps.viewer.glide.DpsSafeKeyGenerator;
import com.adobe.dps.viewer.operation.FileListDownloadOperation;
import com.adobe.dps.viewer.operation.purge.PurgeManager;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Methods for injecting a {@code PinCollectionBrowsePageOperation} and its superclasses.
 *
 * @generated
 */
public final class PinCollectionBrowsePageOperation$$InjectAdapter extends Binding<PinCollectionBrowsePageOperation> implements MembersInjector<PinCollectionBrowsePageOperation> {
  private Binding<DpsSafeKeyGenerator> _safeKeyGenerator;
  private Binding<PurgeManager> _purgeManager;
  private Binding<FileListDownloadOperation> supertype;

  public PinCollectionBrowsePageOperation$$InjectAdapter() {
    super(null, "members/com.adobe.dps.viewer.operation.pinning.PinCollectionBrowsePageOperation", false, PinCollectionBrowsePageOperation.class);
  }

  /**
   * Used internally to link bindings/providers together.
   */
  @Override public void attach(Linker linker) {
    _safeKeyGenerator = (Binding<DpsSafeKeyGenerator>) linker.requestBinding("com.adobe.dps.viewer.glide.DpsSafeKeyGenerator", PinCollectionBrowsePageOperation.class, PinCollectionBrowsePageOperation$$InjectAdapter.class.getClassLoader());
    _purgeManager = (Binding<PurgeManager>) linker.requestBinding("com.adobe.dps.viewer.operation.purge.PurgeManager", PinCollectionBrowsePageOperation.class, PinCollectionBrowsePageOperation$$InjectAdapter.class.getClassLoader());
    supertype = (Binding<FileListDownloadOperation>) linker.requestBinding("members/com.adobe.dps.viewer.operation.FileListDownloadOperation", PinCollectionBrowsePageOperation.class, PinCollectionBrowsePageOperation$$InjectAdapter.class.getClassLoader(), false, true);
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_safeKeyGenerator);
    injectMembersBindings.add(_purgeManager);
    injectMembersBindings.add(supertype);
  }

  @Override public void injectMembers(PinCollectionBrowsePageOperation object) {
    object._safeKeyGenerator = _safeKeyGenerator.get();
    object._purgeManager = _purgeManager.get();
    supertype.injectMembers(object);
  }

}
