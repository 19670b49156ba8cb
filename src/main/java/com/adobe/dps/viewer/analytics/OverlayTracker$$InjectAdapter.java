package com.adobe.dps.viewer.analytics;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding representing a MembersInjector<OverlayTracker>. This adapter is
 * created each time a new binding is created for a OverlayTracker: <ul>
 * <li>MemberInjectors are linked to populate OverlayTracker's
 * @Inject-annotated fields and methods.</li> <li>Injections of
 * MembersInjector&lt;OverlayTracker&gt; trigger {@link #injectMembers(OverlayTracker)}
 * calls.</li> </ul>
 */
public final class OverlayTracker$$InjectAdapter
        extends Binding<OverlayTracker>
        implements MembersInjector<OverlayTracker> {

    private Binding<AnalyticsTracker> _tracker;

    public OverlayTracker$$InjectAdapter() {
        // The null provide key and the false flag make this binding members-only. The graph cannot
        // construct OverlayTracker, and it is injected through inject(this).
        super(null, "members/com.adobe.dps.viewer.analytics.OverlayTracker", false, OverlayTracker.class);
    }

    @Override
    public void attach(Linker linker) {
        // The key must match AnalyticsTracker's fully qualified name.
        _tracker = (Binding<AnalyticsTracker>) linker.requestBinding("com.adobe.dps.viewer.analytics.AnalyticsTracker", OverlayTracker.class, OverlayTracker$$InjectAdapter.class.getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // The only dependency is a field, so getBindings stays empty.
        injectMembersBindings.add(_tracker);
    }

    @Override
    public void injectMembers(OverlayTracker object) {
        object._tracker = _tracker.get();
    }
}
