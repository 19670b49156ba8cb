/*
 * Injects the FileUtils dependency into an already constructed SharedResourcePurgeOperation, then
 * lets the AbstractPurgeOperation members binding process the same object. attach must run before
 * injectMembers, since the bindings it requests are null until then.
 */
package com.adobe.dps.viewer.operation.purge;

import com.adobe.dps.viewer.utils.FileUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class SharedResourcePurgeOperation$$InjectAdapter extends Binding<SharedResourcePurgeOperation> implements MembersInjector<SharedResourcePurgeOperation> {
  private Binding<FileUtils> _fileUtils;
  private Binding<AbstractPurgeOperation> supertype;

  public SharedResourcePurgeOperation$$InjectAdapter() {
    // With a null provide key, this binding only fills fields of an existing object and never
    // constructs one.
    super(null, "members/com.adobe.dps.viewer.operation.purge.SharedResourcePurgeOperation", false, SharedResourcePurgeOperation.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _fileUtils = (Binding<FileUtils>) linker.requestBinding("com.adobe.dps.viewer.utils.FileUtils", SharedResourcePurgeOperation.class, SharedResourcePurgeOperation$$InjectAdapter.class.getClassLoader());
    supertype = (Binding<AbstractPurgeOperation>) linker.requestBinding("members/com.adobe.dps.viewer.operation.purge.AbstractPurgeOperation", SharedResourcePurgeOperation.class, SharedResourcePurgeOperation$$InjectAdapter.class.getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_fileUtils);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(SharedResourcePurgeOperation object) {
    object._fileUtils = _fileUtils.get();
    // The subclass field is set first; the supertype binding then handles fields declared higher
    // in the hierarchy.
    supertype.injectMembers(object);
  }

}
