/*
 * Static helpers that start property animations on a view: a half-second fade of the background
 * between two ARGB colours, and an alpha fade using the animator's default duration.
 */
package sme.oelmann.oelmannservice.helpers;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.view.View;

public class AnimationHelper {

    public static boolean performClick;

    public static void animation(View v, int from, int to) {
        ObjectAnimator objectAnimator = ObjectAnimator.ofObject(v, "backgroundColor", new ArgbEvaluator(), from, to);

        objectAnimator.setDuration(500);
        objectAnimator.start();
    }

    public static void animationAlpha(View view, float from, float to) {
        ObjectAnimator.ofFloat(view, View.ALPHA, from, to).start();
    }
}
