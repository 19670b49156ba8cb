/*
 * Injects the FileUtils dependency into an already constructed DynamicContentPurgeOperation, then
 * runs the members binding of AbstractPurgeOperation on the same object. attach must be called
 * first, because injectMembers reads both binding fields, which are null until the linker resolves
 * them.
 */
package com.adobe.dps.viewer.operation.purge;

import com.adobe.dps.viewer.utils.FileUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class DynamicContentPurgeOperation$$InjectAdapter extends Binding<DynamicContentPurgeOperation> implements MembersInjector<DynamicContentPurgeOperation> {
  private Binding<FileUtils> _fileUtils;
  private Binding<AbstractPurgeOperation> supertype;

  public DynamicContentPurgeOperation$$InjectAdapter() {
    // The null provide key makes this binding fill fields of existing objects only; it is looked
    // up by the members key string.
    super(null, "members/com.adobe.dps.viewer.operation.purge.DynamicContentPurgeOperation", false, DynamicContentPurgeOperation.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _fileUtils = (Binding<FileUtils>) linker.requestBinding("com.adobe.dps.viewer.utils.FileUtils", DynamicContentPurgeOperation.class, DynamicContentPurgeOperation$$InjectAdapter.class.getClassLoader());
    // The false argument lets the supertype resolve even if it declares no injected members of its
    // own.
    supertype = (Binding<AbstractPurgeOperation>) linker.requestBinding("members/com.adobe.dps.viewer.operation.purge.AbstractPurgeOperation", DynamicContentPurgeOperation.class, DynamicContentPurgeOperation$$InjectAdapter.class.getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_fileUtils);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(DynamicContentPurgeOperation object) {
    object._fileUtils = _fileUtils.get();
    supertype.injectMembers(object);
  }

}
