/*
 * Supplies NativeAuthenticationFragment instances to Dagger's object graph and fills their nine
 * injected fields. The linker calls attach first, which resolves one binding per dependency by its
 * key. getDependencies then reports those bindings so the graph can link them. get builds a
 * fragment with the no-argument constructor and passes it to injectMembers, which copies each
 * binding's value into the matching package-private field. The binding fields stay null until
 * attach has run, so get and injectMembers depend on that order.
 */
package com.adobe.dps.viewer.auth;

import com.adobe.dps.viewer.chrome.ChromeCustomization;
import com.adobe.dps.viewer.configuration.SettingsService;
import com.adobe.dps.viewer.entitlement.EntitlementService;
import com.adobe.dps.viewer.utils.ExternalIntentHandler;
import com.adobe.dps.viewer.utils.FontUtils;
import com.adobe.dps.viewer.utils.NetworkUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding from an {@link Inject @Inject} annotated constructor or member.
 */
public final class NativeAuthenticationFragment$$InjectAdapter
		extends
			Binding<NativeAuthenticationFragment>
		implements
			Provider<NativeAuthenticationFragment>,
			MembersInjector<NativeAuthenticationFragment> {
	/**
	 * Each of the nine Binding fields holds the binding for one injected field of the fragment.
	 * attach sets them, and getDependencies and injectMembers read them.
	 */
	private Binding<AuthenticationHandlerFactory> _authenticationHandlerFactory;

	private Binding<AuthProgressDialogFactory> _authProgressDialogFactory;

	private Binding<NetworkUtils> _networkUtils;

	private Binding<ExternalIntentHandler> _externalIntentHandler;

	private Binding<AuthenticationModel> _authenticationModel;

	private Binding<EntitlementService> _entitlementService;

	private Binding<SettingsService> _settingsService;

	private Binding<ChromeCustomization> _chromeCustomization;

	private Binding<FontUtils> _fontUtils;

	public NativeAuthenticationFragment$$InjectAdapter() {
		// The Binding constructor takes the provides key, the members-injection key prefixed with
		// "members/", false so this binding is not treated as a singleton, and the class whose
		// members it injects.
		super(
				"com.adobe.dps.viewer.auth.NativeAuthenticationFragment",
				"members/com.adobe.dps.viewer.auth.NativeAuthenticationFragment",
				false,
				com.adobe.dps.viewer.auth.NativeAuthenticationFragment.class);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void attach(Linker linker) {
		// Each key is the fully qualified name of a dependency type. The fragment class is passed
		// as the requesting object, and this adapter's class loader is used to locate the
		// dependency's binding.
		_authenticationHandlerFactory =
				(Binding<AuthenticationHandlerFactory>) linker.requestBinding(
						"com.adobe.dps.viewer.auth.AuthenticationHandlerFactory",
						com.adobe.dps.viewer.auth.NativeAuthenticationFragment.class,
						com.adobe.dps.viewer.auth.NativeAuthenticationFragment$$InjectAdapter.class.getClassLoader());
		_authProgressDialogFactory =
				(Binding<AuthProgressDialogFactory>) linker.requestBinding(
						"com.adobe.dps.viewer.auth.AuthProgressDialogFactory",
						com.adobe.dps.viewer.auth.NativeAuthenticationFragment.class,
						com.adobe.dps.viewer.auth.NativeAuthenticationFragment$$InjectAdapter.class.getClassLoader());
		_networkUtils =
				(Binding<NetworkUtils>) linker.requestBinding(
						"com.adobe.dps.viewer.utils.NetworkUtils",
						com.adobe.dps.viewer.auth.NativeAuthenticationFragment.class,
						com.adobe.dps.viewer.auth.NativeAuthenticationFragment$$InjectAdapter.class.getClassLoader());
		_externalIntentHandler =
				(Binding<ExternalIntentHandler>) linker.requestBinding(
						"com.adobe.dps.viewer.utils.ExternalIntentHandler",
						com.adobe.dps.viewer.auth.NativeAuthenticationFragment.class,
						com.adobe.dps.viewer.auth.NativeAuthenticationFragment$$InjectAdapter.class.getClassLoader());
		_authenticationModel =
				(Binding<AuthenticationModel>) linker.requestBinding(
						"com.adobe.dps.viewer.auth.AuthenticationModel",
						com.adobe.dps.viewer.auth.NativeAuthenticationFragment.class,
						com.adobe.dps.viewer.auth.NativeAuthenticationFragment$$InjectAdapter.class.getClassLoader());
		_entitlementService =
				(Binding<EntitlementService>) linker.requestBinding(
						"com.adobe.dps.viewer.entitlement.EntitlementService",
						com.adobe.dps.viewer.auth.NativeAuthenticationFragment.class,
						com.adobe.dps.viewer.auth.NativeAuthenticationFragment$$InjectAdapter.class.getClassLoader());
		_settingsService =
				(Binding<SettingsService>) linker.requestBinding(
						"com.adobe.dps.viewer.configuration.SettingsService",
						com.adobe.dps.viewer.auth.NativeAuthenticationFragment.class,
						com.adobe.dps.viewer.auth.NativeAuthenticationFragment$$InjectAdapter.class.getClassLoader());
		_chromeCustomization =
				(Binding<ChromeCustomization>) linker.requestBinding(
						"com.adobe.dps.viewer.chrome.ChromeCustomization",
						com.adobe.dps.viewer.auth.NativeAuthenticationFragment.class,
						com.adobe.dps.viewer.auth.NativeAuthenticationFragment$$InjectAdapter.class.getClassLoader());
		_fontUtils =
				(Binding<FontUtils>) linker
						.requestBinding(
								"com.adobe.dps.viewer.utils.FontUtils",
								com.adobe.dps.viewer.auth.NativeAuthenticationFragment.class,
								com.adobe.dps.viewer.auth.NativeAuthenticationFragment$$InjectAdapter.class.getClassLoader());
	}

	/**
	 * Every dependency goes into injectMembersBindings and none into getBindings. The fragment's
	 * constructor takes no arguments, and all nine values arrive through field injection instead.
	 */
	@Override
	public void getDependencies(Set<Binding<?>> getBindings,
			Set<Binding<?>> injectMembersBindings) {
		injectMembersBindings.add(_authenticationHandlerFactory);
		injectMembersBindings.add(_authProgressDialogFactory);
		injectMembersBindings.add(_networkUtils);
		injectMembersBindings.add(_externalIntentHandler);
		injectMembersBindings.add(_authenticationModel);
		injectMembersBindings.add(_entitlementService);
		injectMembersBindings.add(_settingsService);
		injectMembersBindings.add(_chromeCustomization);
		injectMembersBindings.add(_fontUtils);
	}

	@Override
	public com.adobe.dps.viewer.auth.NativeAuthenticationFragment get() {
		// The fragment is built with its public no-argument constructor and then filled through
		// injectMembers, so a fragment from get and one injected later receive the same set of
		// fields.
		com.adobe.dps.viewer.auth.NativeAuthenticationFragment result =
				new com.adobe.dps.viewer.auth.NativeAuthenticationFragment();
		injectMembers(result);
		return result;
	}

	@Override
	public void injectMembers(
			com.adobe.dps.viewer.auth.NativeAuthenticationFragment object) {
		// get() is called on each binding every time a fragment is injected, so whether instances
		// are shared depends on how those bindings are scoped. The assignments reach the
		// fragment's package-private fields, which is why this adapter must live in the same
		// package.
		object._authenticationHandlerFactory = _authenticationHandlerFactory
				.get();
		object._authProgressDialogFactory = _authProgressDialogFactory.get();
		object._networkUtils = _networkUtils.get();
		object._externalIntentHandler = _externalIntentHandler.get();
		object._authenticationModel = _authenticationModel.get();
		object._entitlementService = _entitlementService.get();
		object._settingsService = _settingsService.get();
		object._chromeCustomization = _chromeCustomization.get();
		object._fontUtils = _fontUtils.get();
	}
}
