/*
 * Supplies and injects TestService instances for the Dagger 1 object graph. attach looks up the
 * PreferencesService binding through the linker, and getDependencies reports it. get and
 * injectMembers then copy its value into the service's package-private field. attach must run
 * before get or injectMembers, because _preferencesService stays null until then.
 */
package com.adobe.dps.viewer.placeholder;

import com.adobe.dps.viewer.utils.PreferencesService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class TestService$$InjectAdapter extends Binding<TestService> implements Provider<TestService>, MembersInjector<TestService> {
  /**
   * Resolved binding for the one injected field; it is null until attach is called.
   */
  private Binding<PreferencesService> _preferencesService;

  public TestService$$InjectAdapter() {
    super("com.adobe.dps.viewer.placeholder.TestService", "members/com.adobe.dps.viewer.placeholder.TestService", false, com.adobe.dps.viewer.placeholder.TestService.class);
  }

  @Override
  public void attach(Linker linker) {
    _preferencesService = (Binding<PreferencesService>)linker.requestBinding("com.adobe.dps.viewer.utils.PreferencesService", com.adobe.dps.viewer.placeholder.TestService.class, TestService$$InjectAdapter.class.getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_preferencesService);
  }

  @Override
  public TestService get() {
    TestService result = new TestService();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(TestService object) {
    object._preferencesService = _preferencesService.get();
  }

}
