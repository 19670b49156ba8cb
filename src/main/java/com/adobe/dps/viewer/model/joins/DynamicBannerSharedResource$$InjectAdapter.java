/*
 * Builds DynamicBannerSharedResource instances for the Dagger graph. It has no injected fields of
 * its own, so attach requests the members binding of DynamicContentSharedResource, and
 * injectMembers hands the whole object to it. get makes the instance with the package-private
 * no-argument constructor and then injects it. The constructor's superclass state and the
 * superclass injection decide what the object holds afterward.
 */
package com.adobe.dps.viewer.model.joins;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class DynamicBannerSharedResource$$InjectAdapter extends Binding<DynamicBannerSharedResource> implements Provider<DynamicBannerSharedResource>, MembersInjector<DynamicBannerSharedResource> {
  private Binding<DynamicContentSharedResource> supertype;

  public DynamicBannerSharedResource$$InjectAdapter() {
    super("com.adobe.dps.viewer.model.joins.DynamicBannerSharedResource", "members/com.adobe.dps.viewer.model.joins.DynamicBannerSharedResource", false, DynamicBannerSharedResource.class);
  }

  @Override
  public void attach(Linker linker) {
    // The members key makes the linker return a binding that injects fields without constructing a
    // new object.
    supertype = (Binding<DynamicContentSharedResource>)linker.requestBinding("members/com.adobe.dps.viewer.model.joins.DynamicContentSharedResource", DynamicBannerSharedResource.class, DynamicBannerSharedResource$$InjectAdapter.class.getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(supertype);
  }

  @Override
  public DynamicBannerSharedResource get() {
    DynamicBannerSharedResource result = new DynamicBannerSharedResource();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(DynamicBannerSharedResource object) {
    supertype.injectMembers(object);
  }
}
