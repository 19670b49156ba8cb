package com.adobe.dps.viewer.analytics;

import com.adobe.dps.viewer.analytics.metrics.ReferralMetrics;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding representing a Provider<SearchEvents>. This adapter is created each
 * time a new binding is created for a SearchEvents: <ul> <li>Constructors are
 * linked to create instances of SearchEvents.</li> <li>MemberInjectors are
 * linked to populate SearchEvents's @Inject-annotated fields and methods.</li>
 * <li>Injections of Provider&lt;SearchEvents&gt; trigger {@link #get()}
 * calls.</li> </ul>
 */
public final class SearchEvents$$InjectAdapter
        extends Binding<SearchEvents>
        implements Provider<SearchEvents>, MembersInjector<SearchEvents> {

    private Binding<ReferralMetrics> _referralMetrics;
    private Binding<AnalyticsTracker> _tracker;

    public SearchEvents$$InjectAdapter() {
        // The true flag marks the binding as a singleton, matching @Singleton on SearchEvents.
        super("com.adobe.dps.viewer.analytics.SearchEvents", "members/com.adobe.dps.viewer.analytics.SearchEvents", true, SearchEvents.class);
    }

    @Override
    public void attach(Linker linker) {
        // The keys must equal the fully qualified names of AnalyticsTracker and ReferralMetrics,
        // or linking fails.
        _tracker = (Binding<AnalyticsTracker>) linker.requestBinding("com.adobe.dps.viewer.analytics.AnalyticsTracker", SearchEvents.class, SearchEvents$$InjectAdapter.class.getClassLoader());
        _referralMetrics = (Binding<ReferralMetrics>) linker.requestBinding("com.adobe.dps.viewer.analytics.metrics.ReferralMetrics", SearchEvents.class, SearchEvents$$InjectAdapter.class.getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Both dependencies are fields, so getBindings stays empty.
        injectMembersBindings.add(_tracker);
        injectMembersBindings.add(_referralMetrics);
    }

    @Override
    public SearchEvents get() {
        // The constructor runs first; the injected fields stay null until injectMembers.
        SearchEvents result = new SearchEvents();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(SearchEvents object) {
        object._tracker = _tracker.get();
        object._referralMetrics = _referralMetrics.get();
    }
}
