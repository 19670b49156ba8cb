/*
 * Injects seventeen fields of a CollectionViewController through Dagger's members-injection API,
 * without constructing the controller itself. The linker first calls attach, which looks up one
 * binding per field by the dependency's fully qualified type name. getDependencies then reports
 * those bindings so the graph can be checked and linked. Finally, injectMembers copies each
 * binding's current value into the matching controller field. The field bindings are shared state
 * between these steps, so attach must run before the other two methods.
 */
package com.adobe.dps.viewer.collectionview.controller;

import com.adobe.dps.viewer.auth.AuthenticationModel;
import com.adobe.dps.viewer.collectionview.pinning.PinManager;
import com.adobe.dps.viewer.content.MediaPlaybackManager;
import com.adobe.dps.viewer.content.MemoryManager;
import com.adobe.dps.viewer.entitlement.EntitlementService;
import com.adobe.dps.viewer.model.factory.EntityFactory;
import com.adobe.dps.viewer.operation.OperationFactory;
import com.adobe.dps.viewer.operation.OperationManager;
import com.adobe.dps.viewer.operation.download.ApplicationDownloadManager;
import com.adobe.dps.viewer.placeholder.peekaboo.PeekabooManager;
import com.adobe.dps.viewer.utils.NetworkUtils;
import com.adobe.dps.viewer.utils.concurrent.BackgroundExecutor;
import com.adobe.dps.viewer.utils.concurrent.ThreadUtils;
import com.adobe.dps.viewer.utils.factories.ViewFactory;
import com.adobe.dps.viewer.webview.DpsCordovaWebViewFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * As a MembersInjector, this binding fills in an existing instance rather than creating one, so
 * whoever built the controller must pass it to injectMembers.
 */
public final class CollectionViewController$$InjectAdapter extends Binding<CollectionViewController>
		implements MembersInjector<CollectionViewController> {
	/**
	 * Each field holds the resolved binding for one injected controller field. They are null until
	 * attach runs, so calling getDependencies or injectMembers earlier would pass nulls or throw a
	 * NullPointerException.
	 */
	private Binding<BackgroundExecutor> _executor;
	private Binding<EntityFactory> _entityFactory;
	private Binding<ViewFactory> _viewFactory;
	private Binding<ViewControllerFactory> _controllerFactory;
	private Binding<MemoryManager> _memoryManager;
	private Binding<ThreadUtils> _threadUtils;
	private Binding<MediaPlaybackManager> _mediaManager;
	private Binding<PeekabooManager> _peekabooManager;
	private Binding<NetworkUtils> _networkUtils;
	private Binding<EntitlementService> _entitlementService;
	private Binding<CollectionViewUtils> _collectionViewUtils;
	private Binding<ApplicationDownloadManager> _applicationDownloadManager;
	private Binding<AuthenticationModel> _authenticationModel;
	private Binding<DpsCordovaWebViewFactory> _webViewFactory;
	private Binding<PinManager> _pinManager;
	private Binding<OperationManager> _operationManager;
	private Binding<OperationFactory> _operationFactory;

	/**
	 * Creates a new binding to inject members into {@link com.adobe.dps.viewer.collectionview.controller.CollectionViewController CollectionViewController}
	 * instances.
	 */
	public CollectionViewController$$InjectAdapter() {
		// The null provide key means this binding cannot supply CollectionViewController
		// instances, only inject into them. The "members/" key identifies it in the graph, false
		// marks it as not a singleton, and the controller class is given as the requiring type for
		// error reporting.
		super(null, "members/com.adobe.dps.viewer.collectionview.controller.CollectionViewController", false, CollectionViewController.class);
	}

	/**
	 * {@inheritDoc}
	 *
	 * Resolves the bindings of the injected fields.
	 */
	@Override
	public void attach(Linker linker) {
		// Every lookup uses the bare type name as the key, with no qualifier, so each field
		// receives whatever unqualified binding the graph holds for that type. The cast to a typed
		// Binding is unchecked, so a mismatched binding would only fail when its value is assigned
		// in injectMembers. Passing the adapter's own class loader lets the linker load related
		// classes from the same loader as the controller.
		_executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.adobe.dps.viewer.utils.concurrent.BackgroundExecutor", CollectionViewController.class, CollectionViewController$$InjectAdapter.class.getClassLoader());
		_entityFactory = (Binding<EntityFactory>) linker.requestBinding("com.adobe.dps.viewer.model.factory.EntityFactory", CollectionViewController.class, CollectionViewController$$InjectAdapter.class.getClassLoader());
		_viewFactory = (Binding<ViewFactory>) linker.requestBinding("com.adobe.dps.viewer.utils.factories.ViewFactory", CollectionViewController.class, CollectionViewController$$InjectAdapter.class.getClassLoader());
		_controllerFactory = (Binding<ViewControllerFactory>) linker.requestBinding("com.adobe.dps.viewer.collectionview.controller.ViewControllerFactory", CollectionViewController.class, CollectionViewController$$InjectAdapter.class.getClassLoader());
		_memoryManager = (Binding<MemoryManager>) linker.requestBinding("com.adobe.dps.viewer.content.MemoryManager", CollectionViewController.class, CollectionViewController$$InjectAdapter.class.getClassLoader());
		_threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.adobe.dps.viewer.utils.concurrent.ThreadUtils", CollectionViewController.class, CollectionViewController$$InjectAdapter.class.getClassLoader());
		_mediaManager = (Binding<MediaPlaybackManager>) linker.requestBinding("com.adobe.dps.viewer.content.MediaPlaybackManager", CollectionViewController.class, CollectionViewController$$InjectAdapter.class.getClassLoader());
		_peekabooManager = (Binding<PeekabooManager>) linker.requestBinding("com.adobe.dps.viewer.placeholder.peekaboo.PeekabooManager", CollectionViewController.class, CollectionViewController$$InjectAdapter.class.getClassLoader());
		_networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.adobe.dps.viewer.utils.NetworkUtils", CollectionViewController.class, CollectionViewController$$InjectAdapter.class.getClassLoader());
		_entitlementService = (Binding<EntitlementService>) linker.requestBinding("com.adobe.dps.viewer.entitlement.EntitlementService", CollectionViewController.class, CollectionViewController$$InjectAdapter.class.getClassLoader());
		_collectionViewUtils = (Binding<CollectionViewUtils>) linker.requestBinding("com.adobe.dps.viewer.collectionview.controller.CollectionViewUtils", CollectionViewController.class, CollectionViewController$$InjectAdapter.class.getClassLoader());
		_applicationDownloadManager = (Binding<ApplicationDownloadManager>) linker.requestBinding("com.adobe.dps.viewer.operation.download.ApplicationDownloadManager", CollectionViewController.class, CollectionViewController$$InjectAdapter.class.getClassLoader());
		_authenticationModel = (Binding<AuthenticationModel>) linker.requestBinding("com.adobe.dps.viewer.auth.AuthenticationModel", CollectionViewController.class, CollectionViewController$$InjectAdapter.class.getClassLoader());
		_webViewFactory = (Binding<DpsCordovaWebViewFactory>) linker.requestBinding("com.adobe.dps.viewer.webview.DpsCordovaWebViewFactory", CollectionViewController.class, CollectionViewController$$InjectAdapter.class.getClassLoader());
		_pinManager = (Binding<PinManager>) linker.requestBinding("com.adobe.dps.viewer.collectionview.pinning.PinManager", CollectionViewController.class, CollectionViewController$$InjectAdapter.class.getClassLoader());
		_operationManager = (Binding<OperationManager>) linker.requestBinding("com.adobe.dps.viewer.operation.OperationManager", CollectionViewController.class, CollectionViewController$$InjectAdapter.class.getClassLoader());
		// The seventeen lookups here mirror the field list one to one, so adding an injected
		// controller field means adding a field, a lookup, a dependency entry and an assignment in
		// all four places.
		_operationFactory = (Binding<OperationFactory>) linker.requestBinding("com.adobe.dps.viewer.operation.OperationFactory", CollectionViewController.class, CollectionViewController$$InjectAdapter.class.getClassLoader());
	}

	/**
	 * {@inheritDoc}
	 *
	 * Returns the binding for the injected dependencies of the member field or
	 * method.
	 */
	@Override
	public void getDependencies(Set<Binding<?>> bindings, Set<Binding<?>> injectableBindings) {
		// All bindings go into injectableBindings and none into bindings, because members
		// injection has no constructor arguments. Leaving one out here would keep the graph's
		// validation from seeing that dependency.
		injectableBindings.add(_executor);
		injectableBindings.add(_entityFactory);
		injectableBindings.add(_viewFactory);
		injectableBindings.add(_controllerFactory);
		injectableBindings.add(_memoryManager);
		injectableBindings.add(_threadUtils);
		injectableBindings.add(_mediaManager);
		injectableBindings.add(_peekabooManager);
		injectableBindings.add(_networkUtils);
		injectableBindings.add(_entitlementService);
		injectableBindings.add(_collectionViewUtils);
		injectableBindings.add(_applicationDownloadManager);
		injectableBindings.add(_authenticationModel);
		injectableBindings.add(_webViewFactory);
		injectableBindings.add(_pinManager);
		injectableBindings.add(_operationManager);
		injectableBindings.add(_operationFactory);
	}

	/**
	 * {@inheritDoc}
	 *
	 * Injects the requested fields and methods.
	 */
	@Override
	public void injectMembers(CollectionViewController object) {
		// Each assignment writes straight into a controller field, so those fields must be visible
		// from this package and must not be final. The values come from get() at injection time.
		// Whether two controllers share an instance depends on each dependency's own binding, not
		// on this adapter.
		object._executor = _executor.get();
		object._entityFactory = _entityFactory.get();
		object._viewFactory = _viewFactory.get();
		object._controllerFactory = _controllerFactory.get();
		object._memoryManager = _memoryManager.get();
		object._threadUtils = _threadUtils.get();
		object._mediaManager = _mediaManager.get();
		object._peekabooManager = _peekabooManager.get();
		object._networkUtils = _networkUtils.get();
		object._entitlementService = _entitlementService.get();
		object._collectionViewUtils = _collectionViewUtils.get();
		object._applicationDownloadManager = _applicationDownloadManager.get();
		object._authenticationModel = _authenticationModel.get();
		object._webViewFactory = _webViewFactory.get();
		object._pinManager = _pinManager.get();
		object._operationManager = _operationManager.get();
		// This is the last assignment, so no controller member is set from this adapter after the
		// operation factory. Code in the controller that reads these fields must therefore run
		// only after injectMembers has returned.
		object._operationFactory = _operationFactory.get();
	}
}
