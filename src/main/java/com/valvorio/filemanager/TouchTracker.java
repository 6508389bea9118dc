package com.valvorio.filemanager;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * Watches the touches that an activity hands it and reports a swipe from right to left to its
 * listener as event SWIPE_LEFT.
 */
public class TouchTracker {

    public interface TouchListener {
        void onSideMenuEvent(int event);

        void onSideMenuDismissed();
    }

    public static final int SWIPE_LEFT = 3;

    private final TouchListener listener;
    private final int minDistance;
    private float downX;
    private float downY;

    public TouchTracker(Activity activity, TouchListener listener) {
        this.listener = listener;
        minDistance = ViewConfiguration.get(activity).getScaledTouchSlop() * 4;
    }

    /** Returns true when the touch ended a swipe that was reported. */
    public boolean handleTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            float dx = event.getX() - downX;
            if (-dx > minDistance && Math.abs(dx) > Math.abs(event.getY() - downY)) {
                listener.onSideMenuEvent(SWIPE_LEFT);
                return true;
            }
        }
        return false;
    }
}
