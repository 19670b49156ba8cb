/*
 * Injects eight service fields into a FixedLayoutArticleContentViewController through the Dagger 1
 * object graph, then passes the same object to the parent class's members binding. The linker
 * calls attach first, which resolves one binding per field using its type's key. getDependencies
 * reports those bindings so the graph can check and link them. injectMembers reads each binding
 * and writes the result straight into the controller's package-visible fields. attach must run
 * before the other two methods, because the binding fields stay null until it does.
 */
package com.adobe.dps.viewer.collectionview.controller;

import com.adobe.dps.viewer.chrome.ChromeCustomization;
import com.adobe.dps.viewer.content.ContentFactory;
import com.adobe.dps.viewer.content.MemoryManager;
import com.adobe.dps.viewer.content.overlays.OverlayFactory;
import com.adobe.dps.viewer.utils.PreferencesService;
import com.adobe.dps.viewer.utils.concurrent.ThreadUtils;
import com.adobe.dps.viewer.utils.factories.ViewFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@link Binding} implementation which injects dependencies into an
 * instance of {@code FixedLayoutArticleContentViewController}.
 */
public final class FixedLayoutArticleContentViewController$$InjectAdapter extends Binding<FixedLayoutArticleContentViewController> implements MembersInjector<FixedLayoutArticleContentViewController> {

    /**
     * One binding for each injected field of the controller, plus supertype for the fields the
     * parent class declares; all of them are assigned only in attach.
     */
    private Binding<ViewFactory> _viewFactory;
    private Binding<ContentFactory> _contentFactory;
    private Binding<OverlayFactory> _overlayFactory;
    private Binding<MemoryManager> _memoryManager;
    private Binding<ThreadUtils> _threadUtils;
    private Binding<PreferencesService> _preferencesService;
    private Binding<ArticleViewUtils> _articleViewUtils;
    private Binding<ChromeCustomization> _chromeCustomization;
    private Binding<AbstractArticleContentViewController> supertype;

    public FixedLayoutArticleContentViewController$$InjectAdapter() {
        // The null provide key together with the "members/" key registers this binding for field
        // injection only, so the graph can fill an existing controller but cannot construct one;
        // the false flag marks it as not a singleton.
        super(null, "members/com.adobe.dps.viewer.collectionview.controller.FixedLayoutArticleContentViewController", false, FixedLayoutArticleContentViewController.class);
    }

    /**
     * Used internally to link bindings/providers together at run time
     * according to their dependency graph.
     */
    @Override
    public void attach(Linker linker) {
        // Each request uses the fully qualified type name as the key, names the controller as the
        // class that needs it, and uses this class's loader to find the matching binding.
        _viewFactory = (Binding<ViewFactory>) linker.requestBinding("com.adobe.dps.viewer.utils.factories.ViewFactory", FixedLayoutArticleContentViewController.class, FixedLayoutArticleContentViewController$$InjectAdapter.class.getClassLoader());
        _contentFactory = (Binding<ContentFactory>) linker.requestBinding("com.adobe.dps.viewer.content.ContentFactory", FixedLayoutArticleContentViewController.class, FixedLayoutArticleContentViewController$$InjectAdapter.class.getClassLoader());
        _overlayFactory = (Binding<OverlayFactory>) linker.requestBinding("com.adobe.dps.viewer.content.overlays.OverlayFactory", FixedLayoutArticleContentViewController.class, FixedLayoutArticleContentViewController$$InjectAdapter.class.getClassLoader());
        _memoryManager = (Binding<MemoryManager>) linker.requestBinding("com.adobe.dps.viewer.content.MemoryManager", FixedLayoutArticleContentViewController.class, FixedLayoutArticleContentViewController$$InjectAdapter.class.getClassLoader());
        _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.adobe.dps.viewer.utils.concurrent.ThreadUtils", FixedLayoutArticleContentViewController.class, FixedLayoutArticleContentViewController$$InjectAdapter.class.getClassLoader());
        _preferencesService = (Binding<PreferencesService>) linker.requestBinding("com.adobe.dps.viewer.utils.PreferencesService", FixedLayoutArticleContentViewController.class, FixedLayoutArticleContentViewController$$InjectAdapter.class.getClassLoader());
        _articleViewUtils = (Binding<ArticleViewUtils>) linker.requestBinding("com.adobe.dps.viewer.collectionview.controller.ArticleViewUtils", FixedLayoutArticleContentViewController.class, FixedLayoutArticleContentViewController$$InjectAdapter.class.getClassLoader());
        _chromeCustomization = (Binding<ChromeCustomization>) linker.requestBinding("com.adobe.dps.viewer.chrome.ChromeCustomization", FixedLayoutArticleContentViewController.class, FixedLayoutArticleContentViewController$$InjectAdapter.class.getClassLoader());
        // The "members/" key asks for the parent class's members injector rather than a provider,
        // and this request passes two extra flags that the other requests do not.
        supertype = (Binding<AbstractArticleContentViewController>) linker.requestBinding("members/com.adobe.dps.viewer.collectionview.controller.AbstractArticleContentViewController", FixedLayoutArticleContentViewController.class, FixedLayoutArticleContentViewController$$InjectAdapter.class.getClassLoader(), false, true);
    }

    /**
     * Adds the bindings needed to inject the members.
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Every binding goes into the members set and none into the get set, because this adapter
        // only injects members and never provides an instance itself.
        injectMembersBindings.add(_viewFactory);
        injectMembersBindings.add(_contentFactory);
        injectMembersBindings.add(_overlayFactory);
        injectMembersBindings.add(_memoryManager);
        injectMembersBindings.add(_threadUtils);
        injectMembersBindings.add(_preferencesService);
        injectMembersBindings.add(_articleViewUtils);
        injectMembersBindings.add(_chromeCustomization);
        injectMembersBindings.add(supertype);
    }

    /**
     * Injects the dependencies of {@code object}.
     */
    @Override
    public void injectMembers(FixedLayoutArticleContentViewController object) {
        // Each get() returns the instance the graph supplies for that type, and the assignments
        // write the controller's own fields directly, so those fields cannot be private.
        object._viewFactory = _viewFactory.get();
        object._contentFactory = _contentFactory.get();
        object._overlayFactory = _overlayFactory.get();
        object._memoryManager = _memoryManager.get();
        object._threadUtils = _threadUtils.get();
        object._preferencesService = _preferencesService.get();
        object._articleViewUtils = _articleViewUtils.get();
        object._chromeCustomization = _chromeCustomization.get();
        // The parent class's injection runs last, on the same object, so its inherited fields are
        // filled as well; without this call those fields would stay null.
        supertype.injectMembers(object);
    }

}
