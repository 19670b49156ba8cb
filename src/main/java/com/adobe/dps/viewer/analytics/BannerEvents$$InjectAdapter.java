package com.adobe.dps.viewer.analytics;

import com.adobe.dps.viewer.analytics.metrics.ReferralMetrics;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding representing a Provider<BannerEvents>. This adapter is created each
 * time a new binding is created for a BannerEvents: <ul> <li>Constructors are
 * linked to create instances of BannerEvents.</li> <li>MemberInjectors are
 * linked to populate BannerEvents's @Inject-annotated fields and methods.</li>
 * <li>Injections of Provider&lt;BannerEvents&gt; trigger {@link #get()}
 * calls.</li> </ul>
 */
public final class BannerEvents$$InjectAdapter
        extends Binding<BannerEvents>
        implements Provider<BannerEvents>, MembersInjector<BannerEvents> {

    private Binding<CollectionEvents> _collectionEvents;
    private Binding<ReferralMetrics> _referralMetrics;
    private Binding<AnalyticsTracker> _tracker;

    public BannerEvents$$InjectAdapter() {
        // The provide key and the members key are both the class name, the latter with a
        // "members/" prefix. The true flag marks the binding as a singleton, matching @Singleton
        // on BannerEvents.
        super("com.adobe.dps.viewer.analytics.BannerEvents", "members/com.adobe.dps.viewer.analytics.BannerEvents", true, BannerEvents.class);
    }

    @Override
    public void attach(Linker linker) {
        // Keys are fully qualified type names. Renaming or moving a dependency class means
        // updating these strings, or linking fails to find the binding.
        _tracker = (Binding<AnalyticsTracker>) linker.requestBinding("com.adobe.dps.viewer.analytics.AnalyticsTracker", BannerEvents.class, BannerEvents$$InjectAdapter.class.getClassLoader());
        _collectionEvents = (Binding<CollectionEvents>) linker.requestBinding("com.adobe.dps.viewer.analytics.CollectionEvents", BannerEvents.class, BannerEvents$$InjectAdapter.class.getClassLoader());
        _referralMetrics = (Binding<ReferralMetrics>) linker.requestBinding("com.adobe.dps.viewer.analytics.metrics.ReferralMetrics", BannerEvents.class, BannerEvents$$InjectAdapter.class.getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Every dependency is a field, so all go to injectMembersBindings. getBindings stays empty
        // because the constructor takes no arguments.
        injectMembersBindings.add(_tracker);
        injectMembersBindings.add(_collectionEvents);
        injectMembersBindings.add(_referralMetrics);
    }

    @Override
    public BannerEvents get() {
        // The fields are null until injectMembers runs, so the BannerEvents constructor must not
        // use them.
        BannerEvents result = new BannerEvents();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(BannerEvents object) {
        object._tracker = _tracker.get();
        object._collectionEvents = _collectionEvents.get();
        object._referralMetrics = _referralMetrics.get();
    }
}
