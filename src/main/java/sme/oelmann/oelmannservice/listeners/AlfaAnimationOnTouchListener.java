/*
 * Gives a touched view press feedback by fading its alpha from 1.0 to 0.5 on ACTION_DOWN and back
 * on ACTION_UP, which also clicks the view when AnimationHelper.performClick is set.
 */
package sme.oelmann.oelmannservice.listeners;

import android.view.MotionEvent;
import android.view.View;

import sme.oelmann.oelmannservice.helpers.AnimationHelper;

public class AlfaAnimationOnTouchListener implements View.OnTouchListener {
    
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            AnimationHelper.animationAlpha(view, 1.0f, 0.5f);
        } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
            if (AnimationHelper.performClick) view.performClick();
            AnimationHelper.animationAlpha(view, 0.5f, 1.0f);
        }
        // Returning false leaves the event unconsumed, so the view's own touch handling still
        // runs.
        return false;
    }
}
