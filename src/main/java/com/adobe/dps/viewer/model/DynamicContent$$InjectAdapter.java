/*
 * Supplies DynamicContent instances to the dependency injector and fills their injected fields.
 * attach must run first: it resolves the SignalFactory binding and the members-only binding of
 * ContentElement, and both stay null until then. get builds an instance with the package-private
 * no-argument constructor and passes it to injectMembers. injectMembers sets _signalFactory, then
 * lets the ContentElement binding fill the inherited fields. getDependencies reports both bindings
 * as member-injection dependencies.
 */
package com.adobe.dps.viewer.model;

import com.adobe.dps.viewer.signal.SignalFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class DynamicContent$$InjectAdapter extends Binding<DynamicContent> implements Provider<DynamicContent>, MembersInjector<DynamicContent> {
  private Binding<SignalFactory> _signalFactory;
  private Binding<ContentElement> supertype;

  public DynamicContent$$InjectAdapter() {
    // The provider key carries the type parameter and the members key names the class for
    // members-only injection. false marks the binding as not a singleton, so each get call builds
    // a new object.
    super("com.adobe.dps.viewer.model.DynamicContent<T>", "members/com.adobe.dps.viewer.model.DynamicContent", false, DynamicContent.class);
  }

  /*
   * (non-Javadoc)
   * @see dagger.internal.Binding#attach(dagger.internal.Linker)
   */
  @Override
  @SuppressWarnings("synthetic-access")
  public void attach(Linker linker) {
    this._signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.adobe.dps.viewer.signal.SignalFactory", DynamicContent.class, DynamicContent$$InjectAdapter.class.getClassLoader());
    this.supertype = (Binding<ContentElement>) linker.requestBinding("members/com.adobe.dps.viewer.model.ContentElement", DynamicContent.class, DynamicContent$$InjectAdapter.class.getClassLoader(), false, true);
  }

  /*
   * (non-Javadoc)
   * @see dagger.internal.Binding#getDependencies(java.util.Set, java.util.Set)
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(this._signalFactory);
    injectMembersBindings.add(this.supertype);
  }

  /*
   * (non-Javadoc)
   * @see dagger.internal.Binding#get()
   */
  @Override
  @SuppressWarnings("synthetic-access")
  public DynamicContent get() {
    DynamicContent result = new DynamicContent();
    injectMembers(result);
    return result;
  }

  /*
   * (non-Javadoc)
   * @see dagger.internal.Binding#injectMembers(java.lang.Object)
   */
  @Override
  public void injectMembers(DynamicContent object) {
    object._signalFactory = this._signalFactory.get();
    // Inherited fields are injected after this class's own field.
    this.supertype.injectMembers(object);
  }

}
