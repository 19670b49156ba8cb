/*
 * Performs Dagger's field injection for SplashScreenView. attach asks the linker for one binding
 * per dependency, keyed by its fully qualified class name. getDependencies reports those bindings
 * to the graph. injectMembers copies one instance from each binding into the matching @Inject
 * field of an existing view. attach must run before the other two methods, because until then
 * every binding field is null.
 */
package com.adobe.dps.viewer.collectionview.view;

import com.adobe.dps.viewer.chrome.ChromeCustomization;
import com.adobe.dps.viewer.configuration.SettingsService;
import com.adobe.dps.viewer.utils.DeviceUtils;
import com.adobe.dps.viewer.utils.concurrent.BackgroundExecutor;
import com.adobe.dps.viewer.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class SplashScreenView$$InjectAdapter extends Binding<SplashScreenView> implements MembersInjector<SplashScreenView> {
  /**
   * Each field holds the linker's binding for one dependency of the view and stays null until
   * attach assigns it.
   */
  private Binding<ThreadUtils> _threadUtils;
  private Binding<SettingsService> _settingsService;
  private Binding<BackgroundExecutor> _backgroundExecutor;
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<ChromeCustomization> _chromeCustomization;

  public SplashScreenView$$InjectAdapter() {
    // The null provide key and the "members/" key mean this binding fills the fields of a view
    // that already exists instead of creating one; false marks it as not a singleton.
    super(null, "members/com.adobe.dps.viewer.collectionview.view.SplashScreenView", false, SplashScreenView.class);
  }

  @Override
  public void attach(Linker linker) {
    // The view class is passed as the requester, and the key is resolved with this adapter's class
    // loader.
    _threadUtils = (Binding<ThreadUtils>)linker.requestBinding("com.adobe.dps.viewer.utils.concurrent.ThreadUtils", SplashScreenView.class, SplashScreenView$$InjectAdapter.class.getClassLoader());
    _settingsService = (Binding<SettingsService>)linker.requestBinding("com.adobe.dps.viewer.configuration.SettingsService", SplashScreenView.class, SplashScreenView$$InjectAdapter.class.getClassLoader());
    _backgroundExecutor = (Binding<BackgroundExecutor>)linker.requestBinding("com.adobe.dps.viewer.utils.concurrent.BackgroundExecutor", SplashScreenView.class, SplashScreenView$$InjectAdapter.class.getClassLoader());
    _deviceUtils = (Binding<DeviceUtils>)linker.requestBinding("com.adobe.dps.viewer.utils.DeviceUtils", SplashScreenView.class, SplashScreenView$$InjectAdapter.class.getClassLoader());
    _chromeCustomization = (Binding<ChromeCustomization>)linker.requestBinding("com.adobe.dps.viewer.chrome.ChromeCustomization", SplashScreenView.class, SplashScreenView$$InjectAdapter.class.getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Everything goes into injectMembersBindings and getBindings stays empty, since only fields
    // are injected and no constructor.
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_backgroundExecutor);
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(_chromeCustomization);
  }

  @Override
  public void injectMembers(SplashScreenView object) {
    // Assigns directly to the view's package-private fields, which is why those fields in
    // SplashScreenView cannot be private.
    object._threadUtils = _threadUtils.get();
    object._settingsService = _settingsService.get();
    object._backgroundExecutor = _backgroundExecutor.get();
    object._deviceUtils = _deviceUtils.get();
    object._chromeCustomization = _chromeCustomization.get();
  }
}
