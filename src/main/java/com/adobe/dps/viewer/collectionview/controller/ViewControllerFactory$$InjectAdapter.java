/*
 * Tells Dagger how to build and fill a ViewControllerFactory. attach looks up one binding per
 * dependency through the Linker, and getDependencies reports those bindings for graph checks. get
 * or injectMembers then pulls a value from each binding into the matching package-private field of
 * the factory. The factory's constructor takes no arguments, so every dependency arrives through
 * fields. The bindings are null until attach runs, so the linker must call attach before get or
 * injectMembers; adding an injected field to the factory means adding it in all four places here.
 */
package com.adobe.dps.viewer.collectionview.controller;

import com.adobe.dps.viewer.analytics.ArticleEvents;
import com.adobe.dps.viewer.analytics.BannerEvents;
import com.adobe.dps.viewer.analytics.CollectionEvents;
import com.adobe.dps.viewer.analytics.SearchEvents;
import com.adobe.dps.viewer.analytics.metrics.ReferralMetrics;
import com.adobe.dps.viewer.auth.AuthenticationModel;
import com.adobe.dps.viewer.chrome.ChromeCustomization;
import com.adobe.dps.viewer.collectionview.pinning.PinManager;
import com.adobe.dps.viewer.configuration.SettingsService;
import com.adobe.dps.viewer.entitlement.EntitlementService;
import com.adobe.dps.viewer.operation.purge.PurgeManager;
import com.adobe.dps.viewer.signal.SignalFactory;
import com.adobe.dps.viewer.utils.DeviceUtils;
import com.adobe.dps.viewer.utils.FontUtils;
import com.adobe.dps.viewer.utils.NetworkUtils;
import com.adobe.dps.viewer.utils.PreferencesService;
import com.adobe.dps.viewer.utils.concurrent.BackgroundExecutor;
import com.adobe.dps.viewer.utils.concurrent.ThreadUtils;
import com.adobe.dps.viewer.utils.factories.ViewFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding} of {@code com.adobe.dps.viewer.collectionview.controller.ViewControllerFactory}.
 */
public final class ViewControllerFactory$$InjectAdapter extends Binding<ViewControllerFactory> implements Provider<ViewControllerFactory>, MembersInjector<ViewControllerFactory> {
  /**
   * One binding per injected field of ViewControllerFactory, each keyed by the dependency's fully
   * qualified class name; all of them stay null until attach assigns them.
   */
  private Binding<SignalFactory> _signalFactory;
  private Binding<ArticleViewUtils> _articleViewUtils;
  private Binding<SettingsService> _settingsService;
  private Binding<ThreadUtils> _threadUtils;
  private Binding<BackgroundExecutor> _executor;
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<ViewFactory> _viewFactory;
  private Binding<NetworkUtils> _networkUtils;
  private Binding<CollectionEvents> _collectionEvents;
  private Binding<ArticleEvents> _articleEvents;
  private Binding<BannerEvents> _bannerEvents;
  private Binding<ReferralMetrics> _referralMetrics;
  private Binding<EntitlementService> _entitlementService;
  private Binding<AuthenticationModel> _authenticationModel;
  private Binding<PreferencesService> _preferencesService;
  private Binding<PurgeManager> _purgeManager;
  private Binding<SearchEvents> _searchEvents;
  private Binding<PinManager> _pinManager;
  private Binding<FontUtils> _fontUtils;
  private Binding<ChromeCustomization> _chromeCustomization;

  public ViewControllerFactory$$InjectAdapter() {
    // The first key names the type when it is provided, and the second, with the members/ prefix,
    // names it for field injection. true marks the binding as a singleton, matching the @Singleton
    // on the class. The class argument records ViewControllerFactory as the type that needs these
    // bindings.
    super("com.adobe.dps.viewer.collectionview.controller.ViewControllerFactory", "members/com.adobe.dps.viewer.collectionview.controller.ViewControllerFactory", true, ViewControllerFactory.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    // Each request passes the dependency's key, ViewControllerFactory as the type that needs it,
    // and this adapter's class loader, so the linker can find the dependency's own binding. Values
    // are not read here but later in injectMembers, once the linker has finished linking.
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.adobe.dps.viewer.signal.SignalFactory", ViewControllerFactory.class, ViewControllerFactory$$InjectAdapter.class.getClassLoader());
    _articleViewUtils = (Binding<ArticleViewUtils>) linker.requestBinding("com.adobe.dps.viewer.collectionview.controller.ArticleViewUtils", ViewControllerFactory.class, ViewControllerFactory$$InjectAdapter.class.getClassLoader());
    _settingsService = (Binding<SettingsService>) linker.requestBinding("com.adobe.dps.viewer.configuration.SettingsService", ViewControllerFactory.class, ViewControllerFactory$$InjectAdapter.class.getClassLoader());
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.adobe.dps.viewer.utils.concurrent.ThreadUtils", ViewControllerFactory.class, ViewControllerFactory$$InjectAdapter.class.getClassLoader());
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.adobe.dps.viewer.utils.concurrent.BackgroundExecutor", ViewControllerFactory.class, ViewControllerFactory$$InjectAdapter.class.getClassLoader());
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.adobe.dps.viewer.utils.DeviceUtils", ViewControllerFactory.class, ViewControllerFactory$$InjectAdapter.class.getClassLoader());
    _viewFactory = (Binding<ViewFactory>) linker.requestBinding("com.adobe.dps.viewer.utils.factories.ViewFactory", ViewControllerFactory.class, ViewControllerFactory$$InjectAdapter.class.getClassLoader());
    _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.adobe.dps.viewer.utils.NetworkUtils", ViewControllerFactory.class, ViewControllerFactory$$InjectAdapter.class.getClassLoader());
    _collectionEvents = (Binding<CollectionEvents>) linker.requestBinding("com.adobe.dps.viewer.analytics.CollectionEvents", ViewControllerFactory.class, ViewControllerFactory$$InjectAdapter.class.getClassLoader());
    _articleEvents = (Binding<ArticleEvents>) linker.requestBinding("com.adobe.dps.viewer.analytics.ArticleEvents", ViewControllerFactory.class, ViewControllerFactory$$InjectAdapter.class.getClassLoader());
    _bannerEvents = (Binding<BannerEvents>) linker.requestBinding("com.adobe.dps.viewer.analytics.BannerEvents", ViewControllerFactory.class, ViewControllerFactory$$InjectAdapter.class.getClassLoader());
    _referralMetrics = (Binding<ReferralMetrics>) linker.requestBinding("com.adobe.dps.viewer.analytics.metrics.ReferralMetrics", ViewControllerFactory.class, ViewControllerFactory$$InjectAdapter.class.getClassLoader());
    _entitlementService = (Binding<EntitlementService>) linker.requestBinding("com.adobe.dps.viewer.entitlement.EntitlementService", ViewControllerFactory.class, ViewControllerFactory$$InjectAdapter.class.getClassLoader());
    _authenticationModel = (Binding<AuthenticationModel>) linker.requestBinding("com.adobe.dps.viewer.auth.AuthenticationModel", ViewControllerFactory.class, ViewControllerFactory$$InjectAdapter.class.getClassLoader());
    _preferencesService = (Binding<PreferencesService>) linker.requestBinding("com.adobe.dps.viewer.utils.PreferencesService", ViewControllerFactory.class, ViewControllerFactory$$InjectAdapter.class.getClassLoader());
    _purgeManager = (Binding<PurgeManager>) linker.requestBinding("com.adobe.dps.viewer.operation.purge.PurgeManager", ViewControllerFactory.class, ViewControllerFactory$$InjectAdapter.class.getClassLoader());
    _searchEvents = (Binding<SearchEvents>) linker.requestBinding("com.adobe.dps.viewer.analytics.SearchEvents", ViewControllerFactory.class, ViewControllerFactory$$InjectAdapter.class.getClassLoader());
    _pinManager = (Binding<PinManager>) linker.requestBinding("com.adobe.dps.viewer.collectionview.pinning.PinManager", ViewControllerFactory.class, ViewControllerFactory$$InjectAdapter.class.getClassLoader());
    _fontUtils = (Binding<FontUtils>) linker.requestBinding("com.adobe.dps.viewer.utils.FontUtils", ViewControllerFactory.class, ViewControllerFactory$$InjectAdapter.class.getClassLoader());
    _chromeCustomization = (Binding<ChromeCustomization>) linker.requestBinding("com.adobe.dps.viewer.chrome.ChromeCustomization", ViewControllerFactory.class, ViewControllerFactory$$InjectAdapter.class.getClassLoader());
  }

  /**
   * Used internally obtain dependency information, such as for cyclical
   * graph detection.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All twenty bindings go into the members-injection set and none into getBindings, because
    // none of them is a constructor argument. The linker walks these sets to follow the dependency
    // graph, for example to detect cycles.
    injectMembersBindings.add(_signalFactory);
    injectMembersBindings.add(_articleViewUtils);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(_viewFactory);
    injectMembersBindings.add(_networkUtils);
    injectMembersBindings.add(_collectionEvents);
    injectMembersBindings.add(_articleEvents);
    injectMembersBindings.add(_bannerEvents);
    injectMembersBindings.add(_referralMetrics);
    injectMembersBindings.add(_entitlementService);
    injectMembersBindings.add(_authenticationModel);
    injectMembersBindings.add(_preferencesService);
    injectMembersBindings.add(_purgeManager);
    injectMembersBindings.add(_searchEvents);
    injectMembersBindings.add(_pinManager);
    injectMembersBindings.add(_fontUtils);
    injectMembersBindings.add(_chromeCustomization);
  }

  /**
   * Serves Provider requests from types that depend on ViewControllerFactory; because the binding
   * is marked singleton, the graph keeps and reuses the first result.
   */
  @Override
  public ViewControllerFactory get() {
    // The factory is built with the empty constructor and then filled, so callers receive it with
    // its dependency fields already set.
    ViewControllerFactory result = new ViewControllerFactory();
    injectMembers(result);
    return result;
  }

  /**
   * Also used on its own when an existing factory is handed to the graph for field injection, so
   * it must not assume that get created the object.
   */
  @Override
  public void injectMembers(ViewControllerFactory object) {
    // Each get asks the linked binding for its value. The fields are written directly, which works
    // only because this adapter sits in the same package as the package-private fields. Calling
    // this before attach throws NullPointerException at the first unset binding.
    object._signalFactory = _signalFactory.get();
    object._articleViewUtils = _articleViewUtils.get();
    object._settingsService = _settingsService.get();
    object._threadUtils = _threadUtils.get();
    object._executor = _executor.get();
    object._deviceUtils = _deviceUtils.get();
    object._viewFactory = _viewFactory.get();
    object._networkUtils = _networkUtils.get();
    object._collectionEvents = _collectionEvents.get();
    object._articleEvents = _articleEvents.get();
    object._bannerEvents = _bannerEvents.get();
    object._referralMetrics = _referralMetrics.get();
    object._entitlementService = _entitlementService.get();
    object._authenticationModel = _authenticationModel.get();
    object._preferencesService = _preferencesService.get();
    object._purgeManager = _purgeManager.get();
    object._searchEvents = _searchEvents.get();
    object._pinManager = _pinManager.get();
    object._fontUtils = _fontUtils.get();
    object._chromeCustomization = _chromeCustomization.get();
  }

}
