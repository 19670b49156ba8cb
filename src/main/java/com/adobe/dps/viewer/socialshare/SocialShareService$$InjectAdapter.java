/*
 * Supplies Dagger with SocialShareService instances by field injection. attach looks up the
 * bindings for DeviceUtils and ArticleEvents, and get builds the service with its no-argument
 * constructor before injectMembers fills its two injected fields. Both dependencies are reported
 * as member-injection dependencies because they reach the service through fields, not constructor
 * arguments. attach must run before get or injectMembers, since the binding fields stay null until
 * it does.
 */
package com.adobe.dps.viewer.socialshare;

import com.adobe.dps.viewer.analytics.ArticleEvents;
import com.adobe.dps.viewer.utils.DeviceUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class SocialShareService$$InjectAdapter extends Binding<SocialShareService> implements Provider<SocialShareService>, MembersInjector<SocialShareService>
{
    private Binding<DeviceUtils> _deviceUtils;
    private Binding<ArticleEvents> _articleEvents;

    public SocialShareService$$InjectAdapter() {
        super("com.adobe.dps.viewer.socialshare.SocialShareService",
                "members/com.adobe.dps.viewer.socialshare.SocialShareService",
                true,
                SocialShareService.class);
    }

    @Override
    public void attach(Linker linker) {
        this._deviceUtils = (Binding<DeviceUtils>)linker.requestBinding(
                "com.adobe.dps.viewer.utils.DeviceUtils",
                SocialShareService.class,
                SocialShareService$$InjectAdapter.class.getClassLoader());
        this._articleEvents = (Binding<ArticleEvents>)linker.requestBinding(
                "com.adobe.dps.viewer.analytics.ArticleEvents",
                SocialShareService.class,
                SocialShareService$$InjectAdapter.class.getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings,
                                Set<Binding<?>> injectMembersBindings)
    {
        injectMembersBindings.add(this._deviceUtils);
        injectMembersBindings.add(this._articleEvents);
    }

    @Override
    public SocialShareService get() {
        SocialShareService subject = new SocialShareService();
        injectMembers(subject);
        return subject;
    }

    /**
     * Reads each dependency from its binding at call time, so it can also fill a
     * SocialShareService that was created elsewhere.
     */
    @Override
    public void injectMembers(SocialShareService subject) {
        subject._deviceUtils = this._deviceUtils.get();
        subject._articleEvents = this._articleEvents.get();
    }
}
