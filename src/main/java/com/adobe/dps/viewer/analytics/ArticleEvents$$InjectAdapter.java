/*
 * Builds ArticleEvents for Dagger and injects its five fields: the analytics tracker, the
 * collection and search events, the referral metrics and the settings service. attach resolves one
 * binding per field by its class-name key, and getDependencies reports them all as members
 * dependencies. get constructs the object and calls injectMembers, which reads each binding's
 * instance into the matching field. attach must come first, since the binding fields stay null
 * until it runs.
 */
package com.adobe.dps.viewer.analytics;

import com.adobe.dps.viewer.analytics.metrics.ReferralMetrics;
import com.adobe.dps.viewer.configuration.SettingsService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for com.adobe.dps.viewer.analytics.ArticleEvents
 */
public final class ArticleEvents$$InjectAdapter extends Binding<ArticleEvents> implements Provider<ArticleEvents>, MembersInjector<ArticleEvents> {
  private Binding<AnalyticsTracker> _tracker;
  private Binding<CollectionEvents> _collectionEvents;
  private Binding<ReferralMetrics> _referralMetrics;
  private Binding<SearchEvents> _searchEvents;
  private Binding<SettingsService> _settingsService;

  public ArticleEvents$$InjectAdapter() {
    // True marks this binding as singleton, in line with @Singleton on ArticleEvents, so the graph
    // hands out one shared instance.
    super("com.adobe.dps.viewer.analytics.ArticleEvents", "members/com.adobe.dps.viewer.analytics.ArticleEvents", true, ArticleEvents.class);
  }

  @Override
  public void attach(Linker linker) {
    _tracker = (Binding<AnalyticsTracker>) linker.requestBinding("com.adobe.dps.viewer.analytics.AnalyticsTracker", ArticleEvents.class, getClass().getClassLoader());
    _collectionEvents = (Binding<CollectionEvents>) linker.requestBinding("com.adobe.dps.viewer.analytics.CollectionEvents", ArticleEvents.class, getClass().getClassLoader());
    _referralMetrics = (Binding<ReferralMetrics>) linker.requestBinding("com.adobe.dps.viewer.analytics.metrics.ReferralMetrics", ArticleEvents.class, getClass().getClassLoader());
    _searchEvents = (Binding<SearchEvents>) linker.requestBinding("com.adobe.dps.viewer.analytics.SearchEvents", ArticleEvents.class, getClass().getClassLoader());
    _settingsService = (Binding<SettingsService>) linker.requestBinding("com.adobe.dps.viewer.configuration.SettingsService", ArticleEvents.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_tracker);
    injectMembersBindings.add(_collectionEvents);
    injectMembersBindings.add(_referralMetrics);
    injectMembersBindings.add(_searchEvents);
    injectMembersBindings.add(_settingsService);
  }

  @Override
  public ArticleEvents get() {
    ArticleEvents result = new ArticleEvents();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(ArticleEvents object) {
    // Because AnalyticsTracker's adapter is also flagged singleton, _tracker receives the same
    // tracker instance that the other injected classes receive.
    object._tracker = _tracker.get();
    object._collectionEvents = _collectionEvents.get();
    object._referralMetrics = _referralMetrics.get();
    object._searchEvents = _searchEvents.get();
    object._settingsService = _settingsService.get();
  }
}
