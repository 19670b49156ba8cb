/*
 * Wires SlideshowAnimator's single injected field through Dagger. attach asks the linker for the
 * AnimatorSetFactory binding, getDependencies reports that binding as a members-injection
 * dependency, and injectMembers copies its current value into the animator's _animatorSetFactory
 * field. attach must run before injectMembers, because the binding field is null until then.
 */
package com.adobe.dps.viewer.content.overlays;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Dagger members injector for SlideshowAnimator.
 */
public final class SlideshowAnimator$$InjectAdapter extends Binding<SlideshowAnimator> implements MembersInjector<SlideshowAnimator>
{
    private Binding<AnimatorSetFactory> _animatorSetFactory;

    public SlideshowAnimator$$InjectAdapter()
    {
        // The null provide key and the "members/" key make this a members-only binding, so it
        // fills fields of an existing instance and never constructs one.
        super(null, "members/com.adobe.dps.viewer.content.overlays.SlideshowAnimator", false, SlideshowAnimator.class);
    }

    @Override
    public void attach(Linker linker)
    {
        _animatorSetFactory = (Binding<AnimatorSetFactory>) linker.requestBinding("com.adobe.dps.viewer.content.overlays.AnimatorSetFactory",
            SlideshowAnimator.class, SlideshowAnimator$$InjectAdapter.class.getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
    {
        injectMembersBindings.add(_animatorSetFactory);
    }

    @Override
    public void injectMembers(SlideshowAnimator object)
    {
        object._animatorSetFactory = _animatorSetFactory.get();
    }
}
