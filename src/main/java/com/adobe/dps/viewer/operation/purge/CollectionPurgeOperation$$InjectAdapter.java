/*
 * Injects the FileUtils dependency into an already constructed CollectionPurgeOperation, then
 * passes the same object to the members binding of AbstractPurgeOperation. attach must run before
 * injectMembers, because both binding fields stay null until the linker fills them in.
 */
package com.adobe.dps.viewer.operation.purge;

import com.adobe.dps.viewer.utils.FileUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class CollectionPurgeOperation$$InjectAdapter extends Binding<CollectionPurgeOperation> implements MembersInjector<CollectionPurgeOperation> {
  private Binding<FileUtils> _fileUtils;
  private Binding<AbstractPurgeOperation> supertype;

  public CollectionPurgeOperation$$InjectAdapter() {
    // The null provide key makes this a members-only binding: it fills fields of an existing
    // object and never creates one. The linker finds it by the members key string.
    super(null, "members/com.adobe.dps.viewer.operation.purge.CollectionPurgeOperation", false, CollectionPurgeOperation.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _fileUtils = (Binding<FileUtils>) linker.requestBinding("com.adobe.dps.viewer.utils.FileUtils", CollectionPurgeOperation.class, CollectionPurgeOperation$$InjectAdapter.class.getClassLoader());
    supertype = (Binding<AbstractPurgeOperation>) linker.requestBinding("members/com.adobe.dps.viewer.operation.purge.AbstractPurgeOperation", CollectionPurgeOperation.class, CollectionPurgeOperation$$InjectAdapter.class.getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_fileUtils);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(CollectionPurgeOperation object) {
    object._fileUtils = _fileUtils.get();
    supertype.injectMembers(object);
  }

}
