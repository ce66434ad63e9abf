package com.syvonor.ivy.utils;

import android.content.Context;
import android.view.animation.Animation;

public class AnimationUtils {

    /**
     * Forces a zero start offset, overriding any offset in the animation resource, then attaches
     * the listener.
     */
    public static Animation getAnimation(Context context, int id, Animation.AnimationListener listener) {
        Animation animation = android.view.animation.AnimationUtils.loadAnimation(context, id);
        animation.setStartOffset(0);
        animation.setAnimationListener(listener);
        return animation;
    }

}
