/*
 * Dagger binding that creates an InAppBrowserActivity and fills its injected fields. attach asks
 * the linker for the ChromeCustomization binding and for the members-only binding of DpsActivity.
 * getDependencies reports both as member-injection dependencies. get builds the activity with its
 * no-arg constructor and then calls injectMembers, which sets the activity's own field before
 * handing the object to the superclass binding.
 */
package com.adobe.dps.viewer;

import com.adobe.dps.viewer.chrome.ChromeCustomization;
import com.adobe.dps.viewer.utils.DpsActivity;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class InAppBrowserActivity$$InjectAdapter extends Binding<InAppBrowserActivity> implements Provider<InAppBrowserActivity>, MembersInjector<InAppBrowserActivity> {
  private Binding<ChromeCustomization> _chromeCustomization;

  private Binding<DpsActivity> supertype;

  public InAppBrowserActivity$$InjectAdapter() {
    // The provide key is the class name and the members key is the same name prefixed by
    // "members/"; false marks the binding as not a singleton, so each get returns a new activity.
    super("com.adobe.dps.viewer.InAppBrowserActivity", "members/com.adobe.dps.viewer.InAppBrowserActivity", false, InAppBrowserActivity.class);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void attach(Linker linker) {
    _chromeCustomization = (Binding<ChromeCustomization>) linker.requestBinding("com.adobe.dps.viewer.chrome.ChromeCustomization", InAppBrowserActivity.class, InAppBrowserActivity$$InjectAdapter.class.getClassLoader());
    // Requesting the superclass by its "members/" key fills only DpsActivity's inherited @Inject
    // fields; it does not construct a DpsActivity.
    supertype = (Binding<DpsActivity>) linker.requestBinding("members/com.adobe.dps.viewer.utils.DpsActivity", InAppBrowserActivity.class, InAppBrowserActivity$$InjectAdapter.class.getClassLoader(), false, true);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_chromeCustomization);
    injectMembersBindings.add(supertype);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public InAppBrowserActivity get() {
    InAppBrowserActivity result = new InAppBrowserActivity();
    injectMembers(result);
    return result;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void injectMembers(InAppBrowserActivity object) {
    object._chromeCustomization = _chromeCustomization.get();
    // The superclass fields are injected after this class's own field.
    supertype.injectMembers(object);
  }

}
