/*
 * Binds and injects the dependency-injected fields of
 * DynamicContentDownloadAndParseOperationBucket through the Dagger linker. attach resolves one
 * binding per injected field plus the OperationBucket members binding, and getDependencies reports
 * them. injectMembers then fills the instance, so attach must have run before any injection.
 */
package com.adobe.dps.viewer.operation.download;

import com.adobe.dps.viewer.operation.OperationBucket;
import com.adobe.dps.viewer.operation.OperationFactory;
import com.adobe.dps.viewer.operation.purge.PurgeManager;
import com.adobe.dps.viewer.utils.SharedResourceUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code Binding<DynamicContentDownloadAndParseOperationBucket>} implementation which injects
 * the members of {@code DynamicContentDownloadAndParseOperationBucket}.
 */
public final class DynamicContentDownloadAndParseOperationBucket$$InjectAdapter extends Binding<DynamicContentDownloadAndParseOperationBucket> implements MembersInjector<DynamicContentDownloadAndParseOperationBucket> {
  /**
   * Binding for the bucket's _operationFactory field. It stays null until attach runs.
   */
  private Binding<OperationFactory> _operationFactory;
  private Binding<PurgeManager> _purgeManager;
  private Binding<SharedResourceUtils> _sharedResourceUtils;
  /**
   * Members binding for the superclass, used to inject OperationBucket's own fields after this
   * class's fields.
   */
  private Binding<OperationBucket> supertype;

  public DynamicContentDownloadAndParseOperationBucket$$InjectAdapter() {
    // No provider key is given and the instance is not a singleton, so this binding only injects
    // members into objects created elsewhere.
    super(null, "members/com.adobe.dps.viewer.operation.download.DynamicContentDownloadAndParseOperationBucket", NOT_SINGLETON, DynamicContentDownloadAndParseOperationBucket.class);
  }

  @Override
  public void attach(Linker linker) {
    // Each field binding is requested by its fully qualified type key, with the bucket class
    // recorded as the requiring class.
    _operationFactory = (Binding<OperationFactory>) linker.requestBinding("com.adobe.dps.viewer.operation.OperationFactory", DynamicContentDownloadAndParseOperationBucket.class, DynamicContentDownloadAndParseOperationBucket$$InjectAdapter.class.getClassLoader());
    _purgeManager = (Binding<PurgeManager>) linker.requestBinding("com.adobe.dps.viewer.operation.purge.PurgeManager", DynamicContentDownloadAndParseOperationBucket.class, DynamicContentDownloadAndParseOperationBucket$$InjectAdapter.class.getClassLoader());
    _sharedResourceUtils = (Binding<SharedResourceUtils>) linker.requestBinding("com.adobe.dps.viewer.utils.SharedResourceUtils", DynamicContentDownloadAndParseOperationBucket.class, DynamicContentDownloadAndParseOperationBucket$$InjectAdapter.class.getClassLoader());
    // The superclass binding uses a "members/" key and two extra boolean flags, unlike the field
    // bindings.
    supertype = (Binding<OperationBucket>) linker.requestBinding("members/com.adobe.dps.viewer.operation.OperationBucket", DynamicContentDownloadAndParseOperationBucket.class, DynamicContentDownloadAndParseOperationBucket$$InjectAdapter.class.getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All four bindings go into injectMembersBindings and none into getBindings, because this
    // adapter never constructs an instance.
    injectMembersBindings.add(_operationFactory);
    injectMembersBindings.add(_purgeManager);
    injectMembersBindings.add(_sharedResourceUtils);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(DynamicContentDownloadAndParseOperationBucket object) {
    // The fields are package-private, so they are assigned directly. The subclass fields are set
    // first and the superclass members second.
    object._operationFactory = _operationFactory.get();
    object._purgeManager = _purgeManager.get();
    object._sharedResourceUtils = _sharedResourceUtils.get();
    supertype.injectMembers(object);
  }
}
