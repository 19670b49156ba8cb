/*
 * Dagger members injector for WebOverlayView, which fills its injected field and then the fields
 * of its superclass. attach resolves both bindings, getDependencies reports them as
 * member-injection dependencies, and injectMembers uses them. attach must run before
 * injectMembers, because both binding fields stay null until then.
 */
package com.adobe.dps.viewer.content.overlays.web;

import com.adobe.dps.viewer.content.delegates.ContentLifecycleDelegateFactory;
import com.adobe.dps.viewer.webview.DpsAbstractWebView;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A members-only binding for {@link WebOverlayView}: injects its own fields and then the members
 * of its superclass {@link DpsAbstractWebView}.
 */
public final class WebOverlayView$$InjectAdapter extends Binding<WebOverlayView> implements MembersInjector<WebOverlayView> {
    private Binding<ContentLifecycleDelegateFactory> _contentLifecycleDelegateFactory;
    private Binding<DpsAbstractWebView> dpsAbstractWebViewBinding;

    public WebOverlayView$$InjectAdapter() {
        // The "members/" key and the null provide key make this a members-only binding, so it
        // injects existing instances but never constructs one.
        super(null, "members/com.adobe.dps.viewer.content.overlays.web.WebOverlayView", false, WebOverlayView.class);
    }

    @Override
    public void attach(Linker linker) {
        _contentLifecycleDelegateFactory = (Binding<ContentLifecycleDelegateFactory>) linker.requestBinding("com.adobe.dps.viewer.content.delegates.ContentLifecycleDelegateFactory", WebOverlayView.class, WebOverlayView$$InjectAdapter.class.getClassLoader());
        // The superclass members binding is requested by its "members/" key, so it injects the
        // inherited fields into this same object.
        dpsAbstractWebViewBinding = (Binding<DpsAbstractWebView>) linker.requestBinding("members/com.adobe.dps.viewer.webview.DpsAbstractWebView", WebOverlayView.class, WebOverlayView$$InjectAdapter.class.getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_contentLifecycleDelegateFactory);
        injectMembersBindings.add(dpsAbstractWebViewBinding);
    }

    @Override
    public void injectMembers(WebOverlayView object) {
        object._contentLifecycleDelegateFactory = _contentLifecycleDelegateFactory.get();
        // The subclass field is set first, and the superclass injector then runs on the same
        // object.
        dpsAbstractWebViewBinding.injectMembers(object);
    }

}
