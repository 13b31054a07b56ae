/*
 * Turns a view's touch stream into four directional swipe hooks. onTouch feeds every event to a
 * GestureDetector whose SwipeDetector handles each fling. It decides which axis dominates and
 * whether distance and speed pass the thresholds, then calls onSwipeLeft, onSwipeRight, onSwipeUp
 * or onSwipeDown for subclasses to override.
 */
package de.telsarel.sr1_calculator.util;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import kotlin.jvm.internal.Intrinsics;

/**
 * Turns touch events into swipe callbacks.
 * onSwipeLeft throws unless a subclass overrides it.
 */
public class GestureListener implements View.OnTouchListener {

    private final GestureDetector gestureDetector;
    private final int minDistance;
    /**
     * Never assigned here, so it stays 0 and any fling with nonzero speed along the dominant axis
     * passes.
     */
    private int minVelocity;

    private final class SwipeDetector extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent event) {
            // Returning true claims the gesture from its first touch; otherwise the detector would
            // not report the later fling.
            Intrinsics.checkParameterIsNotNull(event, "e");

            return true;
        }

        @Override
        public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX,
                               float velocityY) {
            Intrinsics.checkParameterIsNotNull(event1, "e1");
            Intrinsics.checkParameterIsNotNull(event2, "e2");

            try {
                float dY = event2.getY() - event1.getY();
                float dX = event2.getX() - event1.getX();

                // Equal movement on both axes counts as vertical. Example: dX of -120 and dY of 30
                // is horizontal, beats the 1 pixel minimum, and calls onSwipeLeft.
                if (Math.abs(dX) > Math.abs(dY)) {

                    if (Math.abs(dX) > GestureListener.this.minDistance
                            && Math.abs(velocityX) > GestureListener.this.minVelocity) {

                        if (dX > 0) {
                            onSwipeRight();
                        } else {
                            onSwipeLeft();
                        }
                    }
                } else if (Math.abs(dY) > GestureListener.this.minDistance
                        && Math.abs(velocityY) > GestureListener.this.minVelocity) {

                    if (dY > 0) {
                        onSwipeDown();
                    } else {
                        onSwipeUp();
                    }
                }
            } catch (Exception throwable) {
                // Exceptions from a hook are printed and reported as an unhandled fling instead of
                // reaching the view.
                throwable.printStackTrace();
                return false;
            }

            return true;
        }
    }

    public GestureListener(Context context) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        // Movement must exceed one pixel along the dominant axis.
        this.minDistance = 1;
        this.gestureDetector = new GestureDetector(context, new SwipeDetector());
    }

    public void onSwipeLeft() {
        throw null;
    }

    public void onSwipeRight() {
    }

    public void onSwipeUp() {
    }

    public void onSwipeDown() {
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        Intrinsics.checkParameterIsNotNull(view, "view");
        Intrinsics.checkParameterIsNotNull(event, "event");

        // The detector's result goes back to the view and tells it whether the event was consumed.
        return gestureDetector.onTouchEvent(event);
    }
}
