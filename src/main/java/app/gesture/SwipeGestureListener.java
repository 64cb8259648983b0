/*
 * Turns fling gestures on a view into left, right, up and down swipe calls. onTouch hands every
 * touch event to a GestureDetector whose FlingListener claims each down event and, on a fling,
 * compares horizontal with vertical travel to pick the dominant axis. It then calls the matching
 * hook only when both the distance and the speed along that axis pass a threshold. Subclasses must
 * handle left and right, while up and down default to doing nothing.
 */
package app.gesture;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * An abstract class that captures swiping gestures by the user.
 * <p>
 * Subclass this and override the swipe events you want to capture, set
 * the TouchListener to the view you want to detect gestures on, then implement the proper action.
 */
public abstract class SwipeGestureListener implements View.OnTouchListener
{

    public final GestureDetector detector;

    public SwipeGestureListener(Context context)
    {
        detector = new GestureDetector(context, new FlingListener());
    }

    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        // Returns whether the detector consumed the event, which tells the view to keep sending
        // the rest of the gesture.
        return detector.onTouchEvent(event);
    }

    public void onSwipeDown() {}

    public abstract void onSwipeLeft();

    public abstract void onSwipeRight();

    public void onSwipeUp() {}

    public final class FlingListener extends GestureDetector.SimpleOnGestureListener
    {

        @Override
        public boolean onDown(MotionEvent e)
        {
            // Claiming every down event keeps the later move and up events coming; returning false
            // here would stop the detector from ever reporting a fling.
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
        {
            boolean result = false;
            try
            {
                final float diffY = e2.getY() - e1.getY();
                final float diffX = e2.getX() - e1.getX();
                // Ties go to the vertical branch; for example diffX 150 and diffY 40 count as
                // horizontal.
                if (Math.abs(diffX) > Math.abs(diffY))
                {
                    // Both the distance in pixels and the speed in pixels per second must exceed
                    // 100 (2 * 50), so a 90 pixel drag fires nothing however fast it is.
                    if (Math.abs(diffX) > 2 * 50 && Math.abs(velocityX) > 2 * 50)
                    {
                        if (diffX > 0)
                        {
                            onSwipeRight();
                        } else
                        {
                            onSwipeLeft();
                        }
                    }
                } else if (Math.abs(diffY) > 2 * 50 && Math.abs(velocityY) > 2 * 50)
                {
                    if (diffY > 0)
                    {
                        onSwipeDown();
                    } else
                    {
                        onSwipeUp();
                    }
                }
                // Set to true even when no swipe fired, as long as nothing threw.
                result = true;
            } catch (Exception exception)
            {
                // Any exception, such as one from a null start event, is printed and the fling is
                // reported as not handled.
                exception.printStackTrace();
            }
            return result;
        }
    }
}
