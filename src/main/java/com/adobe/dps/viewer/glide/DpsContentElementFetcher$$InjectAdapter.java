/*
 * Dagger binding with only a members key, so it can inject an existing DpsContentElementFetcher
 * but cannot construct one. The fetcher's constructor asks the application graph to inject it.
 * attach resolves the DpsSafeKeyGenerator binding, and injectMembers sets the fetcher's key
 * generator field from it, so attach must run first.
 */
package com.adobe.dps.viewer.glide;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding from the generated code.
 */
public final class DpsContentElementFetcher$$InjectAdapter extends Binding<DpsContentElementFetcher>
    implements MembersInjector<DpsContentElementFetcher> {
  private Binding<DpsSafeKeyGenerator> _safeKeyGenerator;

  public DpsContentElementFetcher$$InjectAdapter() {
    super(null, "members/com.adobe.dps.viewer.glide.DpsContentElementFetcher", false, DpsContentElementFetcher.class);
  }

  @Override
  public void attach(Linker linker) {
    _safeKeyGenerator = (Binding<DpsSafeKeyGenerator>) linker.requestBinding("com.adobe.dps.viewer.glide.DpsSafeKeyGenerator", DpsContentElementFetcher.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_safeKeyGenerator);
  }

  @Override
  public void injectMembers(DpsContentElementFetcher object) {
    object._safeKeyGenerator = _safeKeyGenerator.get();
  }

}
