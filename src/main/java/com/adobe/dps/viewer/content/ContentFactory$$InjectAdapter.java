/*
 * Provides ContentFactory instances for Dagger. attach looks up the RendererFactory and
 * SignalFactory bindings through the linker, and getDependencies reports both as members-injection
 * dependencies. get builds a ContentFactory with its no-arg constructor and then fills both fields
 * through injectMembers. attach must run before get or injectMembers, because both read the
 * bindings it stores.
 */
package com.adobe.dps.viewer.content;

import com.adobe.dps.viewer.signal.SignalFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@code com.adobe.dps.viewer.content.ContentFactory}
 *
 */
public final class ContentFactory$$InjectAdapter extends Binding<ContentFactory> implements Provider<ContentFactory>, MembersInjector<ContentFactory> {
  private Binding<RendererFactory> _rendererFactory;
  private Binding<SignalFactory> _signalFactory;

  public ContentFactory$$InjectAdapter() {
    // The true argument marks the binding as a singleton, which matches the @Singleton annotation
    // on ContentFactory.
    super("com.adobe.dps.viewer.content.ContentFactory", "members/com.adobe.dps.viewer.content.ContentFactory", true, ContentFactory.class);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void attach(Linker linker) {
    _rendererFactory = (Binding<RendererFactory>) linker.requestBinding("com.adobe.dps.viewer.content.RendererFactory", ContentFactory.class, getClass().getClassLoader());
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.adobe.dps.viewer.signal.SignalFactory", ContentFactory.class, getClass().getClassLoader());
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_rendererFactory);
    injectMembersBindings.add(_signalFactory);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public ContentFactory get() {
    ContentFactory result = new ContentFactory();
    injectMembers(result);
    return result;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void injectMembers(ContentFactory object) {
    // These direct writes work because ContentFactory's fields are package-private and the adapter
    // is in the same package.
    object._rendererFactory = _rendererFactory.get();
    object._signalFactory = _signalFactory.get();
  }

}
