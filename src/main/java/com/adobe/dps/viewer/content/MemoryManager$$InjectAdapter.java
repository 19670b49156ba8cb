/*
 * Builds MemoryManager instances for a Dagger 1 object graph. The linker first calls attach, which
 * resolves five dependency bindings. getDependencies then reports the SignalFactory binding as
 * needed for construction and the other four as needed for field injection. get constructs the
 * manager from a SignalFactory and then fills its four utility fields through injectMembers.
 * attach must therefore run before get or injectMembers, or the binding fields are still null.
 */
package com.adobe.dps.viewer.content;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@link com.adobe.dps.viewer.content.MemoryManager} that
 * handles injections in both its constructors and its fields.
 */
public final class MemoryManager$$InjectAdapter extends Binding<com.adobe.dps.viewer.content.MemoryManager> implements Provider<com.adobe.dps.viewer.content.MemoryManager>, MembersInjector<com.adobe.dps.viewer.content.MemoryManager> {
  /**
   * Supplies the constructor argument; the other four bindings feed package-visible fields of
   * MemoryManager.
   */
  private Binding<com.adobe.dps.viewer.signal.SignalFactory> signalFactory;
  private Binding<com.adobe.dps.viewer.utils.DeviceUtils> _deviceUtils;
  private Binding<com.adobe.dps.viewer.utils.concurrent.ThreadUtils> _threadUtils;
  private Binding<com.adobe.dps.viewer.utils.BitmapUtils> _bitmapUtils;
  private Binding<com.adobe.dps.viewer.utils.PreferencesService> _preferencesService;

  public MemoryManager$$InjectAdapter() {
    // Passes the provide key and the members-injection key, marks the binding as a singleton, and
    // names MemoryManager as the class that requires it.
    super("com.adobe.dps.viewer.content.MemoryManager", "members/com.adobe.dps.viewer.content.MemoryManager", true, com.adobe.dps.viewer.content.MemoryManager.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    // Each request is keyed by a fully qualified type name, with MemoryManager as the requester
    // and this adapter's class loader used to load the binding.
    signalFactory = (Binding<com.adobe.dps.viewer.signal.SignalFactory>) linker.requestBinding("com.adobe.dps.viewer.signal.SignalFactory", com.adobe.dps.viewer.content.MemoryManager.class, getClass().getClassLoader());
    _deviceUtils = (Binding<com.adobe.dps.viewer.utils.DeviceUtils>) linker.requestBinding("com.adobe.dps.viewer.utils.DeviceUtils", com.adobe.dps.viewer.content.MemoryManager.class, getClass().getClassLoader());
    _threadUtils = (Binding<com.adobe.dps.viewer.utils.concurrent.ThreadUtils>) linker.requestBinding("com.adobe.dps.viewer.utils.concurrent.ThreadUtils", com.adobe.dps.viewer.content.MemoryManager.class, getClass().getClassLoader());
    _bitmapUtils = (Binding<com.adobe.dps.viewer.utils.BitmapUtils>) linker.requestBinding("com.adobe.dps.viewer.utils.BitmapUtils", com.adobe.dps.viewer.content.MemoryManager.class, getClass().getClassLoader());
    _preferencesService = (Binding<com.adobe.dps.viewer.utils.PreferencesService>) linker.requestBinding("com.adobe.dps.viewer.utils.PreferencesService", com.adobe.dps.viewer.content.MemoryManager.class, getClass().getClassLoader());
  }

  /**
   * Used internally obtain dependency information, such as for cyclical
   * graph detection.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Only SignalFactory is needed to construct the object, so only it goes in the get set; the
    // rest are assigned after construction.
    getBindings.add(signalFactory);
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_bitmapUtils);
    injectMembersBindings.add(_preferencesService);
  }

  @Override
  public com.adobe.dps.viewer.content.MemoryManager get() {
    // Constructor injection runs first and field injection second, so the returned object has all
    // four fields set.
    MemoryManager result = new MemoryManager(signalFactory.get());
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(com.adobe.dps.viewer.content.MemoryManager object) {
    // Each get call asks the linked binding for an instance, in the same order attach requested
    // them.
    object._deviceUtils = _deviceUtils.get();
    object._threadUtils = _threadUtils.get();
    object._bitmapUtils = _bitmapUtils.get();
    object._preferencesService = _preferencesService.get();
  }
}
