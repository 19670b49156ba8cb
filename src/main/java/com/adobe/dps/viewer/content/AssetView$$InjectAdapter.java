/*
 * Supplies field injection for AssetView. attach looks up three bindings by key through the
 * linker. getDependencies reports those bindings as member-injection dependencies. injectMembers
 * copies each binding's instance into the matching package-visible field. attach must run before
 * the other two methods, because the binding fields stay null until it does.
 */
package com.adobe.dps.viewer.content;

import com.adobe.dps.viewer.utils.BitmapUtils;
import com.adobe.dps.viewer.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding for members/com.adobe.dps.viewer.content.AssetView
 * <br/>FIELDS:
  * <br/>com.adobe.dps.viewer.utils.concurrent.ThreadUtils _threadUtils
  * <br/>com.adobe.dps.viewer.content.MemoryManager _memoryManager
  * <br/>com.adobe.dps.viewer.utils.BitmapUtils _bitmapUtils
 */
public final class AssetView$$InjectAdapter extends Binding<AssetView>
    implements MembersInjector<AssetView> {
  private Binding<ThreadUtils> _threadUtils;
  private Binding<MemoryManager> _memoryManager;
  private Binding<BitmapUtils> _bitmapUtils;

  public AssetView$$InjectAdapter() {
    // Only a members key is passed, with no provide key, so this binding fills fields of an
    // existing AssetView rather than constructing one; false marks it as not a singleton.
    super(null, "members/com.adobe.dps.viewer.content.AssetView", false, AssetView.class);
  }

  /**
   * Used internally to link bindings/providers together.
   */
  @Override public void attach(Linker linker) {
    // Each request names AssetView as the requiring class and uses this adapter's class loader to
    // resolve the key.
    _threadUtils = (Binding<ThreadUtils>)linker.requestBinding(
        "com.adobe.dps.viewer.utils.concurrent.ThreadUtils", AssetView.class, AssetView$$InjectAdapter.class.getClassLoader());
    _memoryManager = (Binding<MemoryManager>)linker.requestBinding(
        "com.adobe.dps.viewer.content.MemoryManager", AssetView.class, AssetView$$InjectAdapter.class.getClassLoader());
    _bitmapUtils = (Binding<BitmapUtils>)linker.requestBinding(
        "com.adobe.dps.viewer.utils.BitmapUtils", AssetView.class, AssetView$$InjectAdapter.class.getClassLoader());
  }

  /**
   * Adds the bindings needed for member injection to the given set.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Only the members set is filled; getBindings stays untouched since nothing is constructed
    // here.
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_memoryManager);
    injectMembersBindings.add(_bitmapUtils);
  }

  /**
   * Injects the {@literal @}Inject annotated fields in the given instance,
   * satisfying its dependencies.
   */
  @Override public void injectMembers(AssetView object) {
    object._threadUtils = _threadUtils.get();
    object._memoryManager = _memoryManager.get();
    object._bitmapUtils = _bitmapUtils.get();
  }

}
