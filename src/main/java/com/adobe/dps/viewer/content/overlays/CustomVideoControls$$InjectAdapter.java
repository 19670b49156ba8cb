/*
 * Dagger members injector for CustomVideoControls: attach asks the linker for the SignalFactory
 * and ViewFactory bindings, getDependencies reports them as member-injection dependencies, and
 * injectMembers copies each binding's current value into the target's package-visible fields.
 * attach must run before injectMembers, since the binding fields stay null until then.
 */
package com.adobe.dps.viewer.content.overlays;

import com.adobe.dps.viewer.signal.SignalFactory;
import com.adobe.dps.viewer.utils.factories.ViewFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding for {@code members/com.adobe.dps.viewer.content.overlays.CustomVideoControls} used to inject
 * instances of {@link com.adobe.dps.viewer.content.overlays.CustomVideoControls}.
 */
public final class CustomVideoControls$$InjectAdapter extends Binding<CustomVideoControls>
    implements MembersInjector<CustomVideoControls> {
  private Binding<SignalFactory> _signalFactory;
  private Binding<ViewFactory> _viewFactory;

  public CustomVideoControls$$InjectAdapter() {
    // A null provide key means this binding injects the fields of an existing instance rather than
    // constructing one; false marks it as not a singleton.
    super(null, "members/com.adobe.dps.viewer.content.overlays.CustomVideoControls", false, CustomVideoControls.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.adobe.dps.viewer.signal.SignalFactory", CustomVideoControls.class,
        CustomVideoControls$$InjectAdapter.class.getClassLoader());
    _viewFactory = (Binding<ViewFactory>) linker.requestBinding("com.adobe.dps.viewer.utils.factories.ViewFactory", CustomVideoControls.class,
        CustomVideoControls$$InjectAdapter.class.getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_signalFactory);
    injectMembersBindings.add(_viewFactory);
  }

  @Override
  public void injectMembers(CustomVideoControls object) {
    // Each get() resolves the dependency through the linked binding at the moment of injection.
    object._signalFactory = _signalFactory.get();
    object._viewFactory = _viewFactory.get();
  }
}
