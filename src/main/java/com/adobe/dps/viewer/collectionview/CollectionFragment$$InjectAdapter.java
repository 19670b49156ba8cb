/*
 * Connects CollectionFragment to the Dagger 1 object graph. attach looks up one binding per
 * injected field, plus a members binding for the Fragment superclass, and getDependencies reports
 * them all to the linker. injectMembers copies each binding's value into the fragment's fields and
 * then hands the object to the superclass binding. The linker must call attach before get or
 * injectMembers runs, because those methods read the binding fields that attach fills.
 */
package com.adobe.dps.viewer.collectionview;

import androidx.fragment.app.Fragment;

import com.adobe.dps.viewer.chrome.ChromeCustomization;
import com.adobe.dps.viewer.collectionview.controller.CollectionViewUtils;
import com.adobe.dps.viewer.collectionview.controller.ViewControllerFactory;
import com.adobe.dps.viewer.collectionview.pinning.PinManager;
import com.adobe.dps.viewer.signal.SignalFactory;
import com.adobe.dps.viewer.utils.DeviceUtils;
import com.adobe.dps.viewer.utils.concurrent.BackgroundExecutor;
import com.adobe.dps.viewer.utils.concurrent.ThreadUtils;
import com.adobe.dps.viewer.utils.factories.ViewFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding from {@code com.adobe.dps.viewer.collectionview.CollectionFragment} to its members.
 */
public final class CollectionFragment$$InjectAdapter extends Binding<CollectionFragment>
        implements Provider<CollectionFragment>, MembersInjector<CollectionFragment> {
    /**
     * Each field holds the linked binding for the CollectionFragment field of the same name, and
     * all of them stay null until attach runs.
     */
    private Binding<ViewControllerFactory> _controllerFactory;
    private Binding<CollectionViewUtils> _collectionViewUtils;
    private Binding<SignalFactory> _signalFactory;
    private Binding<ChromeCustomization> _chromeCustomization;
    private Binding<DeviceUtils> _deviceUtils;
    private Binding<BackgroundExecutor> _executor;
    private Binding<ThreadUtils> _threadUtils;
    private Binding<ViewFactory> _viewFactory;
    private Binding<PinManager> _pinManager;
    /**
     * Members-only binding for the androidx Fragment superclass, so any injectable members
     * declared there are filled as well.
     */
    private Binding<Fragment> supertype;

    public CollectionFragment$$InjectAdapter() {
        // The first key serves requests for a CollectionFragment itself and the second serves
        // member-only injection; false is the singleton flag, so each get call builds a new
        // fragment.
        super("com.adobe.dps.viewer.collectionview.CollectionFragment",
                "members/com.adobe.dps.viewer.collectionview.CollectionFragment",
                false,
                CollectionFragment.class);
    }

    @SuppressWarnings("unchecked")
    @Override public void attach(Linker linker) {
        // Each key is the fully qualified type name of the dependency, and CollectionFragment is
        // passed as the class that requires it.
        _controllerFactory = (Binding<ViewControllerFactory>) linker.requestBinding(
                "com.adobe.dps.viewer.collectionview.controller.ViewControllerFactory", CollectionFragment.class, CollectionFragment$$InjectAdapter.class.getClassLoader());
        _collectionViewUtils = (Binding<CollectionViewUtils>) linker.requestBinding(
                "com.adobe.dps.viewer.collectionview.controller.CollectionViewUtils", CollectionFragment.class, CollectionFragment$$InjectAdapter.class.getClassLoader());
        _signalFactory = (Binding<SignalFactory>) linker.requestBinding(
                "com.adobe.dps.viewer.signal.SignalFactory", CollectionFragment.class, CollectionFragment$$InjectAdapter.class.getClassLoader());
        _chromeCustomization = (Binding<ChromeCustomization>) linker.requestBinding(
                "com.adobe.dps.viewer.chrome.ChromeCustomization",CollectionFragment.class, CollectionFragment$$InjectAdapter.class.getClassLoader());
        _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding(
                "com.adobe.dps.viewer.utils.DeviceUtils", CollectionFragment.class, CollectionFragment$$InjectAdapter.class.getClassLoader());
        _executor = (Binding<BackgroundExecutor>) linker.requestBinding(
                "com.adobe.dps.viewer.utils.concurrent.BackgroundExecutor", CollectionFragment.class, CollectionFragment$$InjectAdapter.class.getClassLoader());
        _threadUtils = (Binding<ThreadUtils>) linker.requestBinding(
                "com.adobe.dps.viewer.utils.concurrent.ThreadUtils", CollectionFragment.class, CollectionFragment$$InjectAdapter.class.getClassLoader());
        _viewFactory = (Binding<ViewFactory>) linker.requestBinding(
                "com.adobe.dps.viewer.utils.factories.ViewFactory", CollectionFragment.class, CollectionFragment$$InjectAdapter.class.getClassLoader());
        _pinManager = (Binding<PinManager>) linker.requestBinding(
                "com.adobe.dps.viewer.collectionview.pinning.PinManager", CollectionFragment.class, CollectionFragment$$InjectAdapter.class.getClassLoader());
        // The members/ prefix asks for member injection only; the trailing false and true are the
        // must-have-injections and library flags, so linking does not fail when Fragment declares
        // nothing injectable.
        supertype = (Binding<Fragment>) linker.requestBinding(
                "members/androidx.fragment.app.Fragment", CollectionFragment.class,
                CollectionFragment$$InjectAdapter.class.getClassLoader(), false, true);
    }

    /**
     * Every binding goes into injectMembersBindings and none into getBindings, because the
     * fragment is built with its no-argument constructor and receives all of its dependencies
     * through fields.
     */
    @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_controllerFactory);
        injectMembersBindings.add(_collectionViewUtils);
        injectMembersBindings.add(_signalFactory);
        injectMembersBindings.add(_chromeCustomization);
        injectMembersBindings.add(_deviceUtils);
        injectMembersBindings.add(_executor);
        injectMembersBindings.add(_threadUtils);
        injectMembersBindings.add(_viewFactory);
        injectMembersBindings.add(_pinManager);
        injectMembersBindings.add(supertype);
    }

    @Override public CollectionFragment get() {
        // Builds the fragment with its public constructor and then fills its members through the
        // same path as a plain member injection.
        CollectionFragment result = new CollectionFragment();
        injectMembers(result);
        return result;
    }

    @Override public void injectMembers(CollectionFragment object) {
        // Fields are assigned directly, which works only because they are package-private and this
        // class shares their package; the superclass members are injected last.
        object._controllerFactory = _controllerFactory.get();
        object._collectionViewUtils = _collectionViewUtils.get();
        object._signalFactory = _signalFactory.get();
        object._chromeCustomization = _chromeCustomization.get();
        object._deviceUtils = _deviceUtils.get();
        object._executor = _executor.get();
        object._threadUtils = _threadUtils.get();
        object._viewFactory = _viewFactory.get();
        object._pinManager = _pinManager.get();
        supertype.injectMembers(object);
    }
}
