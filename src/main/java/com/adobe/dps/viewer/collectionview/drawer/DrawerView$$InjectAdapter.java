/*
 * Fills the injected fields of a DrawerView from Dagger's object graph. attach looks up one
 * binding for each of the seven dependencies, keyed by the dependency's fully qualified type name.
 * getDependencies reports those bindings so the graph can link and check them. injectMembers then
 * copies each binding's value into the matching DrawerView field. attach must run before the other
 * two methods, because the binding fields stay null until then. The assignments reach DrawerView's
 * package-private fields directly, so the field names here must match its @Inject fields.
 */
package com.adobe.dps.viewer.collectionview.drawer;

import com.adobe.dps.viewer.auth.AuthenticationModel;
import com.adobe.dps.viewer.chrome.ChromeCustomization;
import com.adobe.dps.viewer.configuration.SettingsService;
import com.adobe.dps.viewer.entitlement.EntitlementHelper;
import com.adobe.dps.viewer.signal.SignalFactory;
import com.adobe.dps.viewer.utils.concurrent.BackgroundExecutor;
import com.adobe.dps.viewer.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding from the generated code which enables field injection for the {@code DrawerView} class.
 */
public final class DrawerView$$InjectAdapter extends Binding<DrawerView>
    implements MembersInjector<DrawerView> {
  private Binding<SettingsService> _settingsService;
  private Binding<ThreadUtils> _threadUtils;
  private Binding<BackgroundExecutor> _executor;
  private Binding<SignalFactory> _signalFactory;
  private Binding<AuthenticationModel> _authModel;
  private Binding<ChromeCustomization> _chromeCustomization;
  private Binding<EntitlementHelper> _entitlementHelper;

  public DrawerView$$InjectAdapter() {
    // The provide key is null, so this binding only performs members injection and never
    // constructs a DrawerView. The false flag marks it as not a singleton.
    super(null, "members/com.adobe.dps.viewer.collectionview.drawer.DrawerView", false, DrawerView.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  public void attach(Linker linker) {
    // Each request names DrawerView as the class that needs the dependency and passes this
    // adapter's class loader for the lookup.
    _settingsService = (Binding<SettingsService>)linker.requestBinding("com.adobe.dps.viewer.configuration.SettingsService", DrawerView.class, DrawerView$$InjectAdapter.class.getClassLoader());
    _threadUtils = (Binding<ThreadUtils>)linker.requestBinding("com.adobe.dps.viewer.utils.concurrent.ThreadUtils", DrawerView.class, DrawerView$$InjectAdapter.class.getClassLoader());
    _executor = (Binding<BackgroundExecutor>)linker.requestBinding("com.adobe.dps.viewer.utils.concurrent.BackgroundExecutor", DrawerView.class, DrawerView$$InjectAdapter.class.getClassLoader());
    _signalFactory = (Binding<SignalFactory>)linker.requestBinding("com.adobe.dps.viewer.signal.SignalFactory", DrawerView.class, DrawerView$$InjectAdapter.class.getClassLoader());
    _authModel = (Binding<AuthenticationModel>)linker.requestBinding("com.adobe.dps.viewer.auth.AuthenticationModel", DrawerView.class, DrawerView$$InjectAdapter.class.getClassLoader());
    _chromeCustomization = (Binding<ChromeCustomization>)linker.requestBinding("com.adobe.dps.viewer.chrome.ChromeCustomization", DrawerView.class, DrawerView$$InjectAdapter.class.getClassLoader());
    _entitlementHelper = (Binding<EntitlementHelper>)linker.requestBinding("com.adobe.dps.viewer.entitlement.EntitlementHelper", DrawerView.class, DrawerView$$InjectAdapter.class.getClassLoader());
  }

  /**
   * Returns the binding for the injectable field's and methods' dependencies.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All seven go into the members-injection set and none into the get set. DrawerView is created
    // through its own constructor, and only its fields come from the graph.
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_signalFactory);
    injectMembersBindings.add(_authModel);
    injectMembersBindings.add(_chromeCustomization);
    injectMembersBindings.add(_entitlementHelper);
  }

  /**
   * Injects any {@code @Inject} annotated fields in the given instance.
   */
  @Override
  public void injectMembers(DrawerView object) {
    // Each get() resolves the dependency at the moment of injection, in the same order the
    // bindings were requested in attach.
    object._settingsService = _settingsService.get();
    object._threadUtils = _threadUtils.get();
    object._executor = _executor.get();
    object._signalFactory = _signalFactory.get();
    object._authModel = _authModel.get();
    object._chromeCustomization = _chromeCustomization.get();
    object._entitlementHelper = _entitlementHelper.get();
  }

}
