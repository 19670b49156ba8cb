/*
 * Lets Dagger create and fill a CollectionActivity. attach asks the Linker for one binding per
 * injected field, plus the members binding of DpsActivity. getDependencies reports those bindings
 * to the graph. injectMembers copies each binding's value into the matching package-visible field,
 * then hands the same object to the supertype binding. attach must run before get or
 * injectMembers, because until then every binding field is null. get builds a fresh activity with
 * the no-argument constructor and injects it.
 */
package com.adobe.dps.viewer.collectionview;

import com.adobe.dps.viewer.analytics.AnalyticsTracker;
import com.adobe.dps.viewer.analytics.CollectionEvents;
import com.adobe.dps.viewer.analytics.SearchEvents;
import com.adobe.dps.viewer.analytics.metrics.ReferralMetrics;
import com.adobe.dps.viewer.auth.AuthenticationModel;
import com.adobe.dps.viewer.chrome.ChromeCustomization;
import com.adobe.dps.viewer.collectionview.controller.CollectionViewUtils;
import com.adobe.dps.viewer.collectionview.controller.ViewControllerFactory;
import com.adobe.dps.viewer.collectionview.gesture.DpsGestureDetector;
import com.adobe.dps.viewer.collectionview.gesture.DpsGestureListener;
import com.adobe.dps.viewer.configuration.SettingsService;
import com.adobe.dps.viewer.content.RendererFactory;
import com.adobe.dps.viewer.image.BitmapFactory;
import com.adobe.dps.viewer.preflightview.PreflightModel;
import com.adobe.dps.viewer.push.PushService;
import com.adobe.dps.viewer.socialshare.SocialShareService;
import com.adobe.dps.viewer.utils.DeviceUtils;
import com.adobe.dps.viewer.utils.DpsActivity;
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
 * Dagger injection adapter for {@link CollectionActivity}.
 */
public final class CollectionActivity$$InjectAdapter extends Binding<CollectionActivity> implements Provider<CollectionActivity>, MembersInjector<CollectionActivity> {
  /**
   * One binding per injected field of CollectionActivity. Each holds the binding the Linker
   * returned, not a value. A value is fetched from it again on every injectMembers call, so what
   * each call yields depends on that binding.
   */
  private Binding<SocialShareService> _socialShareService;
  private Binding<ViewControllerFactory> _controllerFactory;
  private Binding<RendererFactory> _rendererFactory;
  private Binding<BitmapFactory> _bitmapFactory;
  private Binding<BackgroundExecutor> _executor;
  private Binding<DpsGestureDetector> _gestureDetector;
  private Binding<DpsGestureListener> _gestureListener;
  private Binding<ViewFactory> _viewFactory;
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<SettingsService> _settingsService;
  private Binding<PreferencesService> _preferencesService;
  private Binding<ReferralMetrics> _referralMetrics;
  private Binding<CollectionViewUtils> _collectionViewUtils;
  private Binding<ThreadUtils> _threadUtils;
  private Binding<AuthenticationModel> _authenticationModel;
  private Binding<PreflightModel> _preflightModel;
  private Binding<AnalyticsTracker> _analyticsTracker;
  private Binding<NetworkUtils> _networkUtils;
  private Binding<PushService> _pushService;
  private Binding<SearchEvents> _searchEvents;
  private Binding<CollectionEvents> _collectionEvents;
  private Binding<ChromeCustomization> _chromeCustomization;
  /**
   * Binding for DpsActivity's own injected members. It is requested under its "members/" key so
   * that fields declared in the superclass are filled as well.
   */
  private Binding<DpsActivity> supertype;

  public CollectionActivity$$InjectAdapter() {
    // The first key lets the activity be provided directly and the second names members-only
    // injection. The false flag marks the binding as not a singleton, so each get() builds a new
    // activity. The class is passed as the type that requires these bindings.
    super("com.adobe.dps.viewer.collectionview.CollectionActivity", "members/com.adobe.dps.viewer.collectionview.CollectionActivity", false, CollectionActivity.class);
  }

  /**
   * Each request uses the fully qualified type name as its key and this adapter's class loader,
   * and names CollectionActivity as the requester. The casts are unchecked because requestBinding
   * returns a wildcard Binding.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _socialShareService = (Binding<SocialShareService>) linker.requestBinding("com.adobe.dps.viewer.socialshare.SocialShareService", CollectionActivity.class, getClass().getClassLoader());
    _controllerFactory = (Binding<ViewControllerFactory>) linker.requestBinding("com.adobe.dps.viewer.collectionview.controller.ViewControllerFactory", CollectionActivity.class, getClass().getClassLoader());
    _rendererFactory = (Binding<RendererFactory>) linker.requestBinding("com.adobe.dps.viewer.content.RendererFactory", CollectionActivity.class, getClass().getClassLoader());
    _bitmapFactory = (Binding<BitmapFactory>) linker.requestBinding("com.adobe.dps.viewer.image.BitmapFactory", CollectionActivity.class, getClass().getClassLoader());
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.adobe.dps.viewer.utils.concurrent.BackgroundExecutor", CollectionActivity.class, getClass().getClassLoader());
    _gestureDetector = (Binding<DpsGestureDetector>) linker.requestBinding("com.adobe.dps.viewer.collectionview.gesture.DpsGestureDetector", CollectionActivity.class, getClass().getClassLoader());
    _gestureListener = (Binding<DpsGestureListener>) linker.requestBinding("com.adobe.dps.viewer.collectionview.gesture.DpsGestureListener", CollectionActivity.class, getClass().getClassLoader());
    _viewFactory = (Binding<ViewFactory>) linker.requestBinding("com.adobe.dps.viewer.utils.factories.ViewFactory", CollectionActivity.class, getClass().getClassLoader());
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.adobe.dps.viewer.utils.DeviceUtils", CollectionActivity.class, getClass().getClassLoader());
    _settingsService = (Binding<SettingsService>) linker.requestBinding("com.adobe.dps.viewer.configuration.SettingsService", CollectionActivity.class, getClass().getClassLoader());
    _preferencesService = (Binding<PreferencesService>) linker.requestBinding("com.adobe.dps.viewer.utils.PreferencesService", CollectionActivity.class, getClass().getClassLoader());
    _referralMetrics = (Binding<ReferralMetrics>) linker.requestBinding("com.adobe.dps.viewer.analytics.metrics.ReferralMetrics", CollectionActivity.class, getClass().getClassLoader());
    _collectionViewUtils = (Binding<CollectionViewUtils>) linker.requestBinding("com.adobe.dps.viewer.collectionview.controller.CollectionViewUtils", CollectionActivity.class, getClass().getClassLoader());
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.adobe.dps.viewer.utils.concurrent.ThreadUtils", CollectionActivity.class, getClass().getClassLoader());
    _authenticationModel = (Binding<AuthenticationModel>) linker.requestBinding("com.adobe.dps.viewer.auth.AuthenticationModel", CollectionActivity.class, getClass().getClassLoader());
    _preflightModel = (Binding<PreflightModel>) linker.requestBinding("com.adobe.dps.viewer.preflightview.PreflightModel", CollectionActivity.class, getClass().getClassLoader());
    _analyticsTracker = (Binding<AnalyticsTracker>) linker.requestBinding("com.adobe.dps.viewer.analytics.AnalyticsTracker", CollectionActivity.class, getClass().getClassLoader());
    _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.adobe.dps.viewer.utils.NetworkUtils", CollectionActivity.class, getClass().getClassLoader());
    _pushService = (Binding<PushService>) linker.requestBinding("com.adobe.dps.viewer.push.PushService", CollectionActivity.class, getClass().getClassLoader());
    _searchEvents = (Binding<SearchEvents>) linker.requestBinding("com.adobe.dps.viewer.analytics.SearchEvents", CollectionActivity.class, getClass().getClassLoader());
    _collectionEvents = (Binding<CollectionEvents>) linker.requestBinding("com.adobe.dps.viewer.analytics.CollectionEvents", CollectionActivity.class, getClass().getClassLoader());
    _chromeCustomization = (Binding<ChromeCustomization>) linker.requestBinding("com.adobe.dps.viewer.chrome.ChromeCustomization", CollectionActivity.class, getClass().getClassLoader());
    // Unlike the field requests, this one passes two extra flags. false means DpsActivity need not
    // declare injectable members of its own. true allows a library binding, so the supertype links
    // even if it has nothing to inject.
    supertype = (Binding<DpsActivity>) linker.requestBinding("members/com.adobe.dps.viewer.utils.DpsActivity", CollectionActivity.class, getClass().getClassLoader(), false, true);
  }

  /**
   * Every binding goes into the members-injection set and none into getBindings, because the
   * activity is built with a no-argument constructor and only needs values when its fields are
   * filled. The supertype entry keeps DpsActivity's dependencies under validation too.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_socialShareService);
    injectMembersBindings.add(_controllerFactory);
    injectMembersBindings.add(_rendererFactory);
    injectMembersBindings.add(_bitmapFactory);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_gestureDetector);
    injectMembersBindings.add(_gestureListener);
    injectMembersBindings.add(_viewFactory);
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_preferencesService);
    injectMembersBindings.add(_referralMetrics);
    injectMembersBindings.add(_collectionViewUtils);
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_authenticationModel);
    injectMembersBindings.add(_preflightModel);
    injectMembersBindings.add(_analyticsTracker);
    injectMembersBindings.add(_networkUtils);
    injectMembersBindings.add(_pushService);
    injectMembersBindings.add(_searchEvents);
    injectMembersBindings.add(_collectionEvents);
    injectMembersBindings.add(_chromeCustomization);
    injectMembersBindings.add(supertype);
  }

  /**
   * Creates the activity with its public no-argument constructor and fills its fields through
   * injectMembers before returning it.
   */
  @Override
  public CollectionActivity get() {
    CollectionActivity result = new CollectionActivity();
    injectMembers(result);
    return result;
  }

  /**
   * Fields are assigned in declaration order, each through its linked binding, so attach must have
   * run first. The supertype call comes last, after all of CollectionActivity's own fields are
   * set.
   */
  @Override
  public void injectMembers(CollectionActivity object) {
    object._socialShareService = _socialShareService.get();
    object._controllerFactory = _controllerFactory.get();
    object._rendererFactory = _rendererFactory.get();
    object._bitmapFactory = _bitmapFactory.get();
    object._executor = _executor.get();
    object._gestureDetector = _gestureDetector.get();
    object._gestureListener = _gestureListener.get();
    object._viewFactory = _viewFactory.get();
    object._deviceUtils = _deviceUtils.get();
    object._settingsService = _settingsService.get();
    object._preferencesService = _preferencesService.get();
    object._referralMetrics = _referralMetrics.get();
    object._collectionViewUtils = _collectionViewUtils.get();
    object._threadUtils = _threadUtils.get();
    object._authenticationModel = _authenticationModel.get();
    object._preflightModel = _preflightModel.get();
    object._analyticsTracker = _analyticsTracker.get();
    object._networkUtils = _networkUtils.get();
    object._pushService = _pushService.get();
    object._searchEvents = _searchEvents.get();
    object._collectionEvents = _collectionEvents.get();
    object._chromeCustomization = _chromeCustomization.get();
    supertype.injectMembers(object);
  }

}
