/*
 * Supplies Dagger with ExternalIntentHandler instances. attach resolves the tracker, file and uri
 * bindings through the linker, and getDependencies reports them as member dependencies. get builds
 * a handler with the no-argument constructor, then copies each binding's value into its fields.
 * attach must run before get or injectMembers, since both read the three binding fields, which
 * stay null until then.
 */
package com.adobe.dps.viewer.utils;

import com.adobe.dps.viewer.analytics.AnalyticsTracker;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class ExternalIntentHandler$$InjectAdapter extends Binding<ExternalIntentHandler> implements Provider<ExternalIntentHandler>, MembersInjector<ExternalIntentHandler> {
  private Binding<AnalyticsTracker> _tracker;
  private Binding<FileUtils> _fileUtils;
  private Binding<UriUtils> _uriUtils;

  public ExternalIntentHandler$$InjectAdapter() {
    // The first key is for providing and the second for member injection; true marks the binding
    // as a singleton, matching the class's annotation.
    super("com.adobe.dps.viewer.utils.ExternalIntentHandler", "members/com.adobe.dps.viewer.utils.ExternalIntentHandler", true, ExternalIntentHandler.class);
  }

  @Override
  public void attach(Linker linker) {
    _tracker = (Binding<AnalyticsTracker>) linker.requestBinding("com.adobe.dps.viewer.analytics.AnalyticsTracker", ExternalIntentHandler.class, ExternalIntentHandler$$InjectAdapter.class.getClassLoader());
    _fileUtils = (Binding<FileUtils>) linker.requestBinding("com.adobe.dps.viewer.utils.FileUtils", ExternalIntentHandler.class, ExternalIntentHandler$$InjectAdapter.class.getClassLoader());
    _uriUtils = (Binding<UriUtils>) linker.requestBinding("com.adobe.dps.viewer.utils.UriUtils", ExternalIntentHandler.class, ExternalIntentHandler$$InjectAdapter.class.getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // These are listed as member dependencies rather than constructor ones because they reach the
    // handler through field assignment, not through the constructor.
    injectMembersBindings.add(_tracker);
    injectMembersBindings.add(_fileUtils);
    injectMembersBindings.add(_uriUtils);
  }

  @Override
  public ExternalIntentHandler get() {
    ExternalIntentHandler result = new ExternalIntentHandler();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(ExternalIntentHandler object) {
    object._tracker = _tracker.get();
    object._fileUtils = _fileUtils.get();
    object._uriUtils = _uriUtils.get();
  }
}
