/*
 * Supplies new, empty AnimatorSet instances on request.
 */
package com.adobe.dps.viewer.content.overlays;

import android.animation.AnimatorSet;

public class AnimatorSetFactory {
    public AnimatorSet createAnimatorSet() {
        return new AnimatorSet();
    }
}
