/*
 * Loads the app's fade animation resource for the given context.
 */
package com.pellelia.metro;

import android.content.Context;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

public class UiUtils {
    public static Animation getFadeAnimation(Context context) {
        return AnimationUtils.loadAnimation(context, R.anim.fade);
    }
}
