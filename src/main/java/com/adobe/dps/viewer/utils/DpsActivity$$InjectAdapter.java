/*
 * Dagger members-injection binding for DpsActivity. attach resolves two bindings through the
 * linker: the PurchasingService binding and the members binding of AppCompatActivity.
 * getDependencies reports both so the graph can link them. injectMembers then fills the activity's
 * field and passes the instance to the supertype binding. attach must run before injectMembers, or
 * both bindings are still null.
 */
package com.adobe.dps.viewer.utils;

import androidx.appcompat.app.AppCompatActivity;

import com.adobe.dps.viewer.purchasing.PurchasingService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class DpsActivity$$InjectAdapter extends Binding<DpsActivity> implements MembersInjector<DpsActivity> {
  private Binding<PurchasingService> _purchasingService;
  private Binding<AppCompatActivity> supertype;

  public DpsActivity$$InjectAdapter() {
    // A null provide key paired with a members key makes this binding inject into existing
    // instances only; it never constructs a DpsActivity.
    super(null, "members/com.adobe.dps.viewer.utils.DpsActivity", false, com.adobe.dps.viewer.utils.DpsActivity.class);
  }

  @Override
  public void attach(Linker linker) {
    _purchasingService = (Binding<PurchasingService>) linker.requestBinding("com.adobe.dps.viewer.purchasing.PurchasingService", com.adobe.dps.viewer.utils.DpsActivity.class, DpsActivity$$InjectAdapter.class.getClassLoader());
    supertype = (Binding<AppCompatActivity>) linker.requestBinding("members/androidx.appcompat.app.AppCompatActivity", com.adobe.dps.viewer.utils.DpsActivity.class, DpsActivity$$InjectAdapter.class.getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Both go into the members set because they are used only when injecting an existing object,
    // never to construct one.
    injectMembersBindings.add(_purchasingService);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(DpsActivity object) {
    object._purchasingService = _purchasingService.get();
    // Runs after the field assignment so that injections declared by the superclass are applied to
    // the same instance.
    supertype.injectMembers(object);
  }

}
