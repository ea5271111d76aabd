/*
 * Counts horizontal flings on a view and calls the listener once three right swipes are followed
 * by three left swipes, each within 1.5 s of the previous counted one. The constructor attaches
 * its own GestureDetector through setOnTouchListener, which replaces any touch listener already
 * set on the view.
 */
package quatezo.android.auth;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import quatezo.android.util.GenericListener;

/***********************************************************************************************************************
 *
 * @brief Certain consecutive gestures on a subscriber image allow opening the test login button
 *
 *
 ***********************************************************************************************************************
 */

public class LoginGestureDetector extends GestureDetector.SimpleOnGestureListener {

	private GenericListener mListener;

	/**
	 * This starts at 0, so the first fling is always more than 1500 ms after it and begins a fresh
	 * sequence.
	 */
	private Long lastGestureTimestamp = 0L;
    private int gestureStep = 0;


	public LoginGestureDetector(Context context, final View view, GenericListener listener)
	{
		this.mListener = listener;
		final GestureDetector gestureDetector = new GestureDetector(context, this);

		view.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				return gestureDetector.onTouchEvent(event);
			}
		});
	}


	/**
	 * Returning true from onDown keeps the detector tracking the touch, so it can report the
	 * fling.
	 */
	public boolean onDown(MotionEvent e) {
		return true;
	}

	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		Long gestureDuration = System.currentTimeMillis() - lastGestureTimestamp;
        if (gestureDuration>1500){
			gestureStep = 0;
		}
		if (Math.abs(e1.getY()-e2.getY())>250) {
			gestureStep = 0;
			return false;
		}

		// A left swipe needs the start more than 120 px right of the end and a speed above 200. It
		// counts only at steps 3 to 5, while a right swipe counts only at steps 0 to 2, and any
		// other fling resets to 0.
		if (e1.getX()-e2.getX()>120 && Math.abs(velocityX) > 200) {
			if (gestureStep < 3) {
				gestureStep = 0;
				return false;
			}
		} else if (e2.getX()-e1.getX()>120 && Math.abs(velocityX) > 200) {
			if (gestureStep >= 3) {
                gestureStep = 0;
				return false;
			}
		}   else {
            gestureStep = 0;
			return false;
		}

		gestureStep++;
        // This sets the timestamp to now, since it is the old value plus the time elapsed since
        // then.
        lastGestureTimestamp += gestureDuration;

        // For example, three right swipes bring the step to 3 and three left swipes to 6, which
        // fires the listener. A seventh left swipe makes 7, with no second call.
        if (gestureStep == 6) {
			mListener.invoke();
		}

		return false;
	}

	}
