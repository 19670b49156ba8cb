/*
 * Tells Dagger how to build and fill a ViewFactory. The linker first calls attach, which looks up
 * one binding per injected field; getDependencies then reports all ten as member-injection
 * dependencies so the graph can be checked. get constructs a ViewFactory with its empty
 * constructor and hands it to injectMembers, which copies each binding's value into the matching
 * package-private field. attach must run before get or injectMembers, because until then every
 * binding field is null and the calls would throw.
 */
package com.adobe.dps.viewer.utils.factories;

import com.adobe.dps.viewer.analytics.CollectionEvents;
import com.adobe.dps.viewer.auth.AuthenticationModel;
import com.adobe.dps.viewer.chrome.ChromeCustomization;
import com.adobe.dps.viewer.collectionview.pinning.PinManager;
import com.adobe.dps.viewer.configuration.SettingsService;
import com.adobe.dps.viewer.entitlement.EntitlementService;
import com.adobe.dps.viewer.purchasing.PurchasingService;
import com.adobe.dps.viewer.utils.DeviceUtils;
import com.adobe.dps.viewer.utils.concurrent.BackgroundExecutor;
import com.adobe.dps.viewer.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class ViewFactory$$InjectAdapter extends Binding<ViewFactory> implements Provider<ViewFactory>, MembersInjector<ViewFactory>
{
    /**
     * Binding handles for each ViewFactory field, null until attach sets them; each is named after
     * the target field it fills.
     */
    private Binding<EntitlementService> _entitlementService;
    private Binding<AuthenticationModel> _authModel;
    private Binding<ThreadUtils> _threadUtils;
    private Binding<BackgroundExecutor> _executor;
    private Binding<SettingsService> _settingsService;
    private Binding<PinManager> _pinManager;
    private Binding<CollectionEvents> _collectionEvents;
    private Binding<PurchasingService> _purchasingService;
    private Binding<DeviceUtils> _deviceUtils;
    private Binding<ChromeCustomization> _chromeCustomization;
    
    public ViewFactory$$InjectAdapter() {
        // The keys are the class name and its members/ form; true marks the binding singleton,
        // matching ViewFactory's @Singleton, and ViewFactory.class is recorded as what requires
        // it.
        super("com.adobe.dps.viewer.utils.factories.ViewFactory", "members/com.adobe.dps.viewer.utils.factories.ViewFactory", true, ViewFactory.class);
    }
    
    public void attach(final Linker linker) {
        // Each requestBinding names a dependency by its fully qualified class name and records
        // ViewFactory as requiring it; this adapter's class loader is passed so the linker can
        // load the matching binding, and the result is cast unchecked to the typed Binding.
        this._entitlementService = (Binding<EntitlementService>)linker.requestBinding("com.adobe.dps.viewer.entitlement.EntitlementService", ViewFactory.class, ViewFactory$$InjectAdapter.class.getClassLoader());
        this._authModel = (Binding<AuthenticationModel>)linker.requestBinding("com.adobe.dps.viewer.auth.AuthenticationModel", ViewFactory.class, ViewFactory$$InjectAdapter.class.getClassLoader());
        this._threadUtils = (Binding<ThreadUtils>)linker.requestBinding("com.adobe.dps.viewer.utils.concurrent.ThreadUtils", ViewFactory.class, ViewFactory$$InjectAdapter.class.getClassLoader());
        this._executor = (Binding<BackgroundExecutor>)linker.requestBinding("com.adobe.dps.viewer.utils.concurrent.BackgroundExecutor", ViewFactory.class, ViewFactory$$InjectAdapter.class.getClassLoader());
        this._settingsService = (Binding<SettingsService>)linker.requestBinding("com.adobe.dps.viewer.configuration.SettingsService", ViewFactory.class, ViewFactory$$InjectAdapter.class.getClassLoader());
        this._pinManager = (Binding<PinManager>)linker.requestBinding("com.adobe.dps.viewer.collectionview.pinning.PinManager", ViewFactory.class, ViewFactory$$InjectAdapter.class.getClassLoader());
        this._collectionEvents = (Binding<CollectionEvents>)linker.requestBinding("com.adobe.dps.viewer.analytics.CollectionEvents", ViewFactory.class, ViewFactory$$InjectAdapter.class.getClassLoader());
        this._purchasingService = (Binding<PurchasingService>)linker.requestBinding("com.adobe.dps.viewer.purchasing.PurchasingService", ViewFactory.class, ViewFactory$$InjectAdapter.class.getClassLoader());
        this._deviceUtils = (Binding<DeviceUtils>)linker.requestBinding("com.adobe.dps.viewer.utils.DeviceUtils", ViewFactory.class, ViewFactory$$InjectAdapter.class.getClassLoader());
        this._chromeCustomization = (Binding<ChromeCustomization>)linker.requestBinding("com.adobe.dps.viewer.chrome.ChromeCustomization", ViewFactory.class, ViewFactory$$InjectAdapter.class.getClassLoader());
    }
    
    /**
     * Every dependency goes into injectMembersBindings and none into getBindings, because
     * ViewFactory's constructor takes no arguments and all ten values arrive by field injection.
     */
    public void getDependencies(final Set<Binding<?>> getBindings, final Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(this._entitlementService);
        injectMembersBindings.add(this._authModel);
        injectMembersBindings.add(this._threadUtils);
        injectMembersBindings.add(this._executor);
        injectMembersBindings.add(this._settingsService);
        injectMembersBindings.add(this._pinManager);
        injectMembersBindings.add(this._collectionEvents);
        injectMembersBindings.add(this._purchasingService);
        injectMembersBindings.add(this._deviceUtils);
        injectMembersBindings.add(this._chromeCustomization);
    }
    
    public ViewFactory get() {
        // Fields are filled right after construction, so a ViewFactory returned by get never has
        // its injected fields unset.
        final ViewFactory result = new ViewFactory();
        this.injectMembers(result);
        return result;
    }
    
    public void injectMembers(final ViewFactory object) {
        // Each value comes from the matching binding's get, so whether an instance is shared with
        // other classes depends on how that dependency is bound.
        object._entitlementService = this._entitlementService.get();
        object._authModel = this._authModel.get();
        object._threadUtils = this._threadUtils.get();
        object._executor = this._executor.get();
        object._settingsService = this._settingsService.get();
        object._pinManager = this._pinManager.get();
        object._collectionEvents = this._collectionEvents.get();
        object._purchasingService = this._purchasingService.get();
        object._deviceUtils = this._deviceUtils.get();
        object._chromeCustomization = this._chromeCustomization.get();
    }
}
