package com.peldatia.locker.widget;

import android.view.animation.Animation;

/**
 * An AnimationListener whose methods do nothing: override the ones wanted.
 */
public class SimpleAnimationListener implements Animation.AnimationListener {
    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
