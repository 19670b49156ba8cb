package com.adobe.dps.viewer.transition;

import android.transition.Transition;

/**
 * A TransitionListener whose callbacks all do nothing. Callers override only the callbacks they
 * need.
 */
public class SimpleTransitionListener implements Transition.TransitionListener {

    @Override
    public void onTransitionStart(Transition transition) {
    }

    @Override
    public void onTransitionEnd(Transition transition) {
    }

    @Override
    public void onTransitionCancel(Transition transition) {
    }

    @Override
    public void onTransitionPause(Transition transition) {
    }

    @Override
    public void onTransitionResume(Transition transition) {
    }
}
