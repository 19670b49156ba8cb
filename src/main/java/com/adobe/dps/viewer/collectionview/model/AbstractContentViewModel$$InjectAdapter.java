/*
 * Supplies an AbstractContentViewModel with its SignalFactory through Dagger's linker-based
 * binding API. attach looks up the SignalFactory binding by key, getDependencies reports it as a
 * members-injection dependency, and injectMembers copies the provided instance into the object's
 * field. attach must run before injectMembers, because _signalFactory is null until then.
 */
package com.adobe.dps.viewer.collectionview.model;

import com.adobe.dps.viewer.signal.SignalFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class AbstractContentViewModel$$InjectAdapter extends Binding<AbstractContentViewModel>
    implements
      MembersInjector<AbstractContentViewModel> {
  private Binding<SignalFactory> _signalFactory;

  public AbstractContentViewModel$$InjectAdapter() {
    // A null provide key with the members/ key makes this a members-only binding, and false marks
    // it as not a singleton.
    super(null, "members/com.adobe.dps.viewer.collectionview.model.AbstractContentViewModel", false,
        AbstractContentViewModel.class);
  }

  @Override
  public void attach(Linker linker) {
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding(
        "com.adobe.dps.viewer.signal.SignalFactory", AbstractContentViewModel.class, AbstractContentViewModel$$InjectAdapter.class.getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_signalFactory);
  }

  @Override
  public void injectMembers(AbstractContentViewModel object) {
    object._signalFactory = _signalFactory.get();
  }

}
