/*
 * Performs Dagger member injection for DpsSystemWebView, filling its seven injected fields from
 * bindings instead of constructing the view. attach looks up one binding per field through the
 * Linker, plus a members binding for the SystemWebView superclass. getDependencies reports those
 * bindings to the graph, and injectMembers copies each binding's value into the view. attach must
 * run before injectMembers, because the binding fields stay null until it does.
 */
package com.adobe.dps.viewer.webview;

import com.adobe.dps.viewer.chrome.ChromeCustomization;
import com.adobe.dps.viewer.collectionview.gesture.DpsGestureDetector;
import com.adobe.dps.viewer.signal.SignalFactory;
import com.adobe.dps.viewer.utils.NetworkUtils;
import com.adobe.dps.viewer.utils.concurrent.BackgroundExecutor;
import com.adobe.dps.viewer.utils.concurrent.ThreadUtils;
import com.adobe.dps.viewer.web.WebViewUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import org.apache.cordova.engine.SystemWebView;

/**
 * Adapter to do member injection for DpsSystemWebView
 */
public final class DpsSystemWebView$$InjectAdapter extends Binding<DpsSystemWebView> implements
		MembersInjector<DpsSystemWebView> {
	private Binding<SignalFactory> _signalFactory;

	private Binding<DpsGestureDetector> _centralGestureDetector;

	private Binding<BackgroundExecutor> _backgroundExecutor;

	private Binding<NetworkUtils> _networkUtils;

	private Binding<ThreadUtils> _threadUtils;

	private Binding<WebViewUtils> _webViewUtils;

	private Binding<ChromeCustomization> _chromeCustomization;

	private Binding<SystemWebView> supertype;

	public DpsSystemWebView$$InjectAdapter() {
		// With a null provide key and only a members key, this binding can fill in an existing
		// instance but cannot create one; false marks it as not a singleton.
		super(null, "members/com.adobe.dps.viewer.webview.DpsSystemWebView", false, DpsSystemWebView.class);
	}

	@Override
	public void attach(Linker linker) {
		// Each key is a fully qualified type name, DpsSystemWebView is passed as the requiring
		// class for error reporting, and the adapter's own class loader resolves the type.
		this._signalFactory = (Binding<SignalFactory>) linker.requestBinding(
			"com.adobe.dps.viewer.signal.SignalFactory", DpsSystemWebView.class,
			getClass().getClassLoader()
		);

		this._centralGestureDetector = (Binding<DpsGestureDetector>) linker.requestBinding(
			"com.adobe.dps.viewer.collectionview.gesture.DpsGestureDetector", DpsSystemWebView.class,
			getClass().getClassLoader()
		);

		this._backgroundExecutor = (Binding<BackgroundExecutor>) linker.requestBinding(
			"com.adobe.dps.viewer.utils.concurrent.BackgroundExecutor", DpsSystemWebView.class,
			getClass().getClassLoader()
		);

		this._networkUtils = (Binding<NetworkUtils>) linker.requestBinding(
			"com.adobe.dps.viewer.utils.NetworkUtils", DpsSystemWebView.class,
			getClass().getClassLoader()
		);

		this._threadUtils = (Binding<ThreadUtils>) linker.requestBinding(
			"com.adobe.dps.viewer.utils.concurrent.ThreadUtils", DpsSystemWebView.class,
			getClass().getClassLoader()
		);

		this._webViewUtils = (Binding<WebViewUtils>) linker.requestBinding(
			"com.adobe.dps.viewer.web.WebViewUtils", DpsSystemWebView.class, getClass().getClassLoader()
		);

		this._chromeCustomization = (Binding<ChromeCustomization>) linker.requestBinding(
			"com.adobe.dps.viewer.chrome.ChromeCustomization", DpsSystemWebView.class, getClass().getClassLoader()
		);

		// The members key asks for the superclass's field injection; passing false for
		// mustHaveInjections lets SystemWebView have no injected members without failing.
		this.supertype = (Binding<SystemWebView>) linker.requestBinding(
			"members/org.apache.cordova.engine.SystemWebView", DpsSystemWebView.class, getClass().getClassLoader(),
			false, true
		);
	}

	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		// All eight bindings go into the members-injection set, since they are used only by
		// injectMembers and never by get.
		injectMembersBindings.add(_signalFactory);
		injectMembersBindings.add(_centralGestureDetector);
		injectMembersBindings.add(_backgroundExecutor);
		injectMembersBindings.add(_networkUtils);
		injectMembersBindings.add(_threadUtils);
		injectMembersBindings.add(_webViewUtils);
		injectMembersBindings.add(_chromeCustomization);
		injectMembersBindings.add(supertype);
	}

	@Override
	public void injectMembers(DpsSystemWebView object) {
		// The fields are assigned directly, so they must stay visible to this package; the view
		// declares them protected.
		object._signalFactory = _signalFactory.get();
		object._centralGestureDetector = _centralGestureDetector.get();
		object._backgroundExecutor = _backgroundExecutor.get();
		object._networkUtils = _networkUtils.get();
		object._threadUtils = _threadUtils.get();
		object._webViewUtils = _webViewUtils.get();
		object._chromeCustomization = _chromeCustomization.get();
		// The superclass's members are injected after the subclass fields are set.
		supertype.injectMembers(object);
	}
}
