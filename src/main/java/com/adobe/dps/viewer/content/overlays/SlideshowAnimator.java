/*
 * Builds a single AnimatorSet in the constructor that plays, side by side, an alpha 0→1 animator
 * on the incoming view and a 1→0 animator on the outgoing one, leaving out whichever view is null.
 * start() lifts the incoming view's visibility blocker and runs the set. Both cancel() and the
 * set's own end go through terminate, which marks the run done, re-blocks the outgoing view and,
 * only on a natural end, passes the incoming view to the completion handler. A caller-supplied
 * synchronizer object guards start and terminate, so a cancel that arrives first keeps start from
 * ever running the set.
 */
package com.adobe.dps.viewer.content.overlays;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.os.Build;
import android.view.View;

import com.adobe.dps.viewer.MainApplication;
import com.adobe.dps.viewer.signal.Signal;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Collection;

import javax.inject.Inject;

/**
 * Crossfades two state views by animating their alpha with an AnimatorSet.
 */
public class SlideshowAnimator implements Animator.AnimatorListener
{
    @Inject
    AnimatorSetFactory _animatorSetFactory;

    private final boolean _needsSoftwareRendering;

    private final StateView _fadeInView;
    private final StateView _fadeOutView;
    private final MultiStateOverlayView _msoView;

    private final AnimatorSet _animatorSet;
    private final Object _synchronizer;

    private boolean _isCanceled = false;
    private boolean _isTerminated = false;
    private Signal.Handler<StateView> _handler;

    public SlideshowAnimator(MultiStateOverlayView msoView, StateView fadeInView, StateView fadeOutView, int animationDuration, Object synchronizer)
    {
        // Injection has to happen first because _animatorSetFactory is read below to create the
        // set.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        // A null view just gets no animator; if both were null the set would have nothing to play.
        if (fadeInView == null && fadeOutView == null)
            throw new InvalidParameterException("Cannot create a crossfade animation without at least one view object.");

        _msoView = msoView;
        _fadeInView = fadeInView;
        _fadeOutView = fadeOutView;
        _synchronizer = synchronizer;

        _animatorSet = _animatorSetFactory.createAnimatorSet();

        final Collection<Animator> animators = new ArrayList<Animator>();

        if (fadeInView != null)
        {
            final Animator animator = ObjectAnimator.ofFloat(_fadeInView, "alpha", 0.0f, 1.0f);
            animator.setDuration(animationDuration);
            animators.add(animator);
        }
        if (fadeOutView != null)
        {
            final Animator animator = ObjectAnimator.ofFloat(_fadeOutView, "alpha", 1.0f, 0.0f);
            animator.setDuration(animationDuration);
            animators.add(animator);
        }

        // Registering as listener is what routes the set's end into terminate(true) through
        // onAnimationEnd.
        _animatorSet.addListener(this);
        _animatorSet.playTogether(animators);

        // Only API level 15 is affected: both views are switched to software layers in start(),
        // and cancel switches them back to hardware.
        _needsSoftwareRendering = Build.VERSION.SDK_INT == 15; // Ice Cream Sandwich
    }

    public void setAnimationsCompleteHandler(Signal.Handler<StateView> aHandler)
    {
        _handler = aHandler;
    }

    public void start()
    {
        synchronized(_synchronizer)
        {
            // A cancel that arrives before start has already set _isTerminated, so the set is
            // never started.
            if (_isTerminated)
                return; // too late to start animation

            if (_fadeInView != null)
            {
                if (_needsSoftwareRendering)
                    _fadeInView.setLayerType(View.LAYER_TYPE_SOFTWARE);

                // allow display now that alpha is being handled by animator
               _fadeInView.getLifecycleDelegate().removeVisibilityBlocker(_msoView);
            }
            if (_fadeOutView != null)
            {
                if (_needsSoftwareRendering)
                    _fadeOutView.setLayerType(View.LAYER_TYPE_SOFTWARE);
            }

            _animatorSet.start();
        }
    }

    public void cancel()
    {
        // A cancel is treated as an unsuccessful termination, so the completion handler is not
        // called.
        terminate(false);
    }

    public boolean isCanceled()
    {
        // This becomes true only through cancel; a natural end leaves it false.
        return _isCanceled;
    }

    private void terminate(boolean endedSuccessfully)
    {
        synchronized(_synchronizer)
        {
            // Calling end() below fires onAnimationEnd on this same thread, and the reentrant lock
            // lets it back in. That call lands here and returns, because _isCanceled is already
            // set.
            if (_isCanceled)
                return;

            // if fade animations are terminating for any reason, then
            // this SlideshowAnimator process is considered done.
            _isTerminated = true;

            if (!endedSuccessfully)
            {
                // This must be set before end() so the reentrant terminate(true) call is dropped
                // and does not report success.
                _isCanceled = true;

                if (_animatorSet.isRunning())
                    _animatorSet.end();

                // Restores the hardware layers that start() replaced on API 15.
                if (_fadeInView != null && _needsSoftwareRendering)
                    _fadeInView.setLayerType(View.LAYER_TYPE_HARDWARE);
                if (_fadeOutView != null && _needsSoftwareRendering)
                    _fadeOutView.setLayerType(View.LAYER_TYPE_HARDWARE);
            }

            if (_fadeOutView != null)
            {
                // keep the faded-out view hidden
                _fadeOutView.getLifecycleDelegate().addVisibilityBlocker(_msoView);
            }

            // The handler receives the fade-in view, which is null when only a fade-out animator
            // was built.
            if (endedSuccessfully && _handler != null)
                _handler.onDispatch(_fadeInView);
        }
    }

    //
    // AnimatorListener
    //
    @Override
    public void onAnimationCancel(Animator animation)
    {
    }
    /**
     * Fires once the whole set finishes, and counts as a successful completion.
     */
    @Override
    public void onAnimationEnd(Animator animation)
    {
        terminate(true);
    }
    @Override
    public void onAnimationRepeat(Animator animation)
    {
    }
    @Override
    public void onAnimationStart(Animator animation)
    {
    }
}
