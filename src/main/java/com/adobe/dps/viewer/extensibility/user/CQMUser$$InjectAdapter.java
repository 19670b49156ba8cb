/*
 * Dagger binding that builds CQMUser instances and fills in their injected fields. The linker must
 * call attach first, which resolves bindings for the entitlement service, authentication model,
 * network utilities and the CQMCordovaPlugin members. Until then those fields are null, and get or
 * injectMembers would fail. get creates a CQMUser with its no-arg constructor and then runs
 * injectMembers on it.
 */
package com.adobe.dps.viewer.extensibility.user;

import com.adobe.dps.viewer.auth.AuthenticationModel;
import com.adobe.dps.viewer.entitlement.EntitlementService;
import com.adobe.dps.viewer.extensibility.CQMCordovaPlugin;
import com.adobe.dps.viewer.utils.NetworkUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding from the generated code.
 */
public final class CQMUser$$InjectAdapter extends Binding<CQMUser>
    implements Provider<CQMUser>, MembersInjector<CQMUser> {
  private Binding<EntitlementService> _entitlementService;
  private Binding<AuthenticationModel> _authenticationModel;
  private Binding<NetworkUtils> _networkUtils;
  private Binding<CQMCordovaPlugin> supertype;

  public CQMUser$$InjectAdapter() {
    // The key is not null and the singleton flag is false, so every get call returns a new
    // CQMUser.
    super("com.adobe.dps.viewer.extensibility.user.CQMUser", "members/com.adobe.dps.viewer.extensibility.user.CQMUser", false, CQMUser.class);
  }

  @Override
  public void attach(Linker linker) {
    _entitlementService = (Binding<EntitlementService>) linker.requestBinding("com.adobe.dps.viewer.entitlement.EntitlementService", CQMUser.class, getClass().getClassLoader());
    _authenticationModel = (Binding<AuthenticationModel>) linker.requestBinding("com.adobe.dps.viewer.auth.AuthenticationModel", CQMUser.class, getClass().getClassLoader());
    _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.adobe.dps.viewer.utils.NetworkUtils", CQMUser.class, getClass().getClassLoader());
    // Requested by members key only, so this adapter can later inject the fields that CQMUser
    // inherits from CQMCordovaPlugin.
    supertype = (Binding<CQMCordovaPlugin>) linker.requestBinding("members/com.adobe.dps.viewer.extensibility.CQMCordovaPlugin", CQMUser.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All four are members dependencies and none go into getBindings, because CQMUser is built
    // with a constructor that takes no arguments.
    injectMembersBindings.add(_entitlementService);
    injectMembersBindings.add(_authenticationModel);
    injectMembersBindings.add(_networkUtils);
    injectMembersBindings.add(supertype);
  }

  @Override
  public CQMUser get() {
    CQMUser result = new CQMUser();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(CQMUser object) {
    object._entitlementService = _entitlementService.get();
    object._authenticationModel = _authenticationModel.get();
    object._networkUtils = _networkUtils.get();
    // The superclass fields are injected after CQMUser's own fields.
    supertype.injectMembers(object);
  }

}
