/*
 * Supplies and injects TestSettingsFragment instances for the Dagger 1 object graph. attach
 * resolves bindings for PreferencesService, MemoryManager and the members of the Fragment
 * superclass. injectMembers fills the two package-private fields and then hands the same object to
 * the superclass binding, so that binding's injected members are set too. get builds the fragment
 * with its no-argument constructor and injects it. Both get and injectMembers need attach to have
 * run first.
 */
package com.adobe.dps.viewer.placeholder;

import androidx.fragment.app.Fragment;

import com.adobe.dps.viewer.content.MemoryManager;
import com.adobe.dps.viewer.utils.PreferencesService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class TestSettingsFragment$$InjectAdapter extends Binding<TestSettingsFragment> implements Provider<TestSettingsFragment>, MembersInjector<TestSettingsFragment> {
  private Binding<PreferencesService> _preferencesService;
  private Binding<MemoryManager> _memoryManager;
  private Binding<Fragment> _fragmentBinding;

  public TestSettingsFragment$$InjectAdapter() {
    super("com.adobe.dps.viewer.placeholder.TestSettingsFragment", "members/com.adobe.dps.viewer.placeholder.TestSettingsFragment", false, com.adobe.dps.viewer.placeholder.TestSettingsFragment.class);
  }

  @Override
  public void attach(Linker linker) {
    _preferencesService = (Binding<PreferencesService>)linker.requestBinding("com.adobe.dps.viewer.utils.PreferencesService", com.adobe.dps.viewer.placeholder.TestSettingsFragment.class, TestSettingsFragment$$InjectAdapter.class.getClassLoader());
    _memoryManager = (Binding<MemoryManager>)linker.requestBinding("com.adobe.dps.viewer.content.MemoryManager", com.adobe.dps.viewer.placeholder.TestSettingsFragment.class, TestSettingsFragment$$InjectAdapter.class.getClassLoader());
    // Asks for the members/ key of Fragment, a binding that injects fields into an existing object
    // rather than creating one.
    _fragmentBinding = (Binding<Fragment>)linker.requestBinding("members/androidx.fragment.app.Fragment", com.adobe.dps.viewer.placeholder.TestSettingsFragment.class, TestSettingsFragment$$InjectAdapter.class.getClassLoader(),false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All three are members-injection dependencies. Nothing goes into getBindings because the
    // constructor takes no injected arguments.
    injectMembersBindings.add(_preferencesService);
    injectMembersBindings.add(_memoryManager);
    injectMembersBindings.add(_fragmentBinding);
  }

  @Override
  public TestSettingsFragment get() {
    TestSettingsFragment result = new TestSettingsFragment();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(TestSettingsFragment object) {
    object._preferencesService = _preferencesService.get();
    object._memoryManager = _memoryManager.get();
    _fragmentBinding.injectMembers(object);
  }

}
