/*
 * Dagger binding that builds CollectionEvents and fills its three injected fields. attach asks the
 * linker for the tracker, referral metrics and search events bindings by key. getDependencies
 * reports those bindings as members-injection dependencies. get constructs with the no-argument
 * constructor and then calls injectMembers. attach must run before get or injectMembers, because
 * the binding fields stay null until it does.
 */
package com.adobe.dps.viewer.analytics;

import com.adobe.dps.viewer.analytics.metrics.ReferralMetrics;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding representing a Provider<CollectionEvents>. This adapter is created
 * each time a new binding is created for a CollectionEvents: <ul>
 * <li>Constructors are linked to create instances of CollectionEvents.</li>
 * <li>MemberInjectors are linked to populate CollectionEvents's @Inject-annotated
 * fields and methods.</li> <li>Injections of Provider&lt;CollectionEvents&gt;
 * trigger {@link #get()} calls.</li> </ul>
 */
public final class CollectionEvents$$InjectAdapter
        extends Binding<CollectionEvents>
        implements Provider<CollectionEvents>, MembersInjector<CollectionEvents> {

    private Binding<ReferralMetrics> _referralMetrics;
    private Binding<SearchEvents> _searchEvents;
    private Binding<AnalyticsTracker> _tracker;

    public CollectionEvents$$InjectAdapter() {
        // The first key is the provides key, and the second is the members-injection key. The true
        // flag marks the binding as a singleton, matching @Singleton on CollectionEvents.
        super("com.adobe.dps.viewer.analytics.CollectionEvents", "members/com.adobe.dps.viewer.analytics.CollectionEvents", true, CollectionEvents.class);
    }

    @Override
    public void attach(Linker linker) {
        _tracker = (Binding<AnalyticsTracker>) linker.requestBinding("com.adobe.dps.viewer.analytics.AnalyticsTracker", CollectionEvents.class, CollectionEvents$$InjectAdapter.class.getClassLoader());
        _referralMetrics = (Binding<ReferralMetrics>) linker.requestBinding("com.adobe.dps.viewer.analytics.metrics.ReferralMetrics", CollectionEvents.class, CollectionEvents$$InjectAdapter.class.getClassLoader());
        _searchEvents = (Binding<SearchEvents>) linker.requestBinding("com.adobe.dps.viewer.analytics.SearchEvents", CollectionEvents.class, CollectionEvents$$InjectAdapter.class.getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // All three go into the members-injection set and none into getBindings, because the
        // constructor takes no arguments.
        injectMembersBindings.add(_tracker);
        injectMembersBindings.add(_referralMetrics);
        injectMembersBindings.add(_searchEvents);
    }

    @Override
    public CollectionEvents get() {
        CollectionEvents result = new CollectionEvents();
        // Fields are filled only after the constructor returns, so the constructor itself sees
        // them unset.
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(CollectionEvents object) {
        object._tracker = _tracker.get();
        object._referralMetrics = _referralMetrics.get();
        object._searchEvents = _searchEvents.get();
    }
}
