/*
 * Wires the manager's eight injected fields through the dependency-injection library's binding
 * protocol. The super call registers a members-only binding, with no provide key and no singleton,
 * for the manager class. attach asks the Linker for one binding per dependency type, and
 * getDependencies reports those bindings as members-injection dependencies. injectMembers then
 * copies each binding's value into the matching field. attach has to run before injectMembers,
 * because the binding fields stay null until the Linker fills them.
 */
package com.adobe.dps.viewer.collectionview.paywall;

import com.adobe.dps.viewer.analytics.ArticleEvents;
import com.adobe.dps.viewer.chrome.ChromeCustomization;
import com.adobe.dps.viewer.configuration.SettingsService;
import com.adobe.dps.viewer.entitlement.EntitlementService;
import com.adobe.dps.viewer.utils.DeviceUtils;
import com.adobe.dps.viewer.utils.FontUtils;
import com.adobe.dps.viewer.utils.concurrent.BackgroundExecutor;
import com.adobe.dps.viewer.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class MeteringDwellManager$$InjectAdapter extends Binding<MeteringDwellManager>
    implements MembersInjector<MeteringDwellManager> {
  /**
   * Each field holds the linked binding for one dependency and is null until attach runs.
   */
  private Binding<ArticleEvents> _articleEvents;
  private Binding<ChromeCustomization> _chromeCustomization;
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<EntitlementService> _entitlementService;
  private Binding<BackgroundExecutor> _executor;
  private Binding<FontUtils> _fontUtils;
  private Binding<SettingsService> _settingsService;
  private Binding<ThreadUtils> _threadUtils;

  public MeteringDwellManager$$InjectAdapter() {
    // Null provide key means the binding can only inject members and never constructs the manager.
    // The key uses the members prefix, false marks it non-singleton, and the class object is
    // passed as the requiring object.
    super(null, "members/com.adobe.dps.viewer.collectionview.paywall.MeteringDwellManager", false, MeteringDwellManager.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Each request looks a binding up by the fully qualified type name, names the manager class as
    // requiring it, and passes this adapter's class loader to the Linker.
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.adobe.dps.viewer.utils.concurrent.BackgroundExecutor", MeteringDwellManager.class, MeteringDwellManager$$InjectAdapter.class.getClassLoader());
    _entitlementService = (Binding<EntitlementService>) linker.requestBinding("com.adobe.dps.viewer.entitlement.EntitlementService", MeteringDwellManager.class, MeteringDwellManager$$InjectAdapter.class.getClassLoader());
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.adobe.dps.viewer.utils.DeviceUtils", MeteringDwellManager.class, MeteringDwellManager$$InjectAdapter.class.getClassLoader());
    _settingsService = (Binding<SettingsService>) linker.requestBinding("com.adobe.dps.viewer.configuration.SettingsService", MeteringDwellManager.class, MeteringDwellManager$$InjectAdapter.class.getClassLoader());
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.adobe.dps.viewer.utils.concurrent.ThreadUtils", MeteringDwellManager.class, MeteringDwellManager$$InjectAdapter.class.getClassLoader());
    _articleEvents = (Binding<ArticleEvents>) linker.requestBinding("com.adobe.dps.viewer.analytics.ArticleEvents", MeteringDwellManager.class, MeteringDwellManager$$InjectAdapter.class.getClassLoader());
    _chromeCustomization = (Binding<ChromeCustomization>) linker.requestBinding("com.adobe.dps.viewer.chrome.ChromeCustomization", MeteringDwellManager.class, MeteringDwellManager$$InjectAdapter.class.getClassLoader());
    _fontUtils = (Binding<FontUtils>) linker.requestBinding("com.adobe.dps.viewer.utils.FontUtils", MeteringDwellManager.class, MeteringDwellManager$$InjectAdapter.class.getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All eight bindings go into the members-injection set, and the get set is left empty because
    // nothing is constructor-injected.
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_entitlementService);
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_articleEvents);
    injectMembersBindings.add(_chromeCustomization);
    injectMembersBindings.add(_fontUtils);
  }

  @Override
  public void injectMembers(MeteringDwellManager object) {
    // The manager's fields are package-private, so this adapter in the same package can assign
    // them directly. The manager's constructor triggers this assignment before it reads
    // _settingsService.
    object._executor = _executor.get();
    object._entitlementService = _entitlementService.get();
    object._deviceUtils = _deviceUtils.get();
    object._settingsService = _settingsService.get();
    object._threadUtils = _threadUtils.get();
    object._articleEvents = _articleEvents.get();
    object._chromeCustomization = _chromeCustomization.get();
    object._fontUtils = _fontUtils.get();
  }

}
