/*
 * Touch listener that feeds every event to a GestureDetector and turns a fling into one of four
 * direction callbacks. The inner SwipeListener measures the fling and calls onSwipeLeft,
 * onSwipeRight, onSwipeUp or onSwipeDown on the enclosing listener, which a subclass can override.
 */
package app.bible.data;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class SwipeTouchListener implements View.OnTouchListener {

	private final GestureDetector gestureDetector;

	public SwipeTouchListener(Context ctx) {
		gestureDetector = new GestureDetector(ctx, new SwipeListener());
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Calling performClick on release keeps the view's click handling and accessibility click
		// events firing even though touches pass through this listener.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			v.performClick();
		}
		return gestureDetector.onTouchEvent(event);
	}


	public void onSwipeRight() {
		throw null;
	}

	public void onSwipeLeft() {
		throw null;
	}

	public void onSwipeUp() {
	}

	public void onSwipeDown() {
	}


	private final class SwipeListener extends GestureDetector.SimpleOnGestureListener {
		private static final int SWIPE_THRESHOLD = 100;
		private static final int SWIPE_VELOCITY_THRESHOLD = 100;

		@Override
		public boolean onDown(MotionEvent e) {
			// Returning false here makes onTouch report the down event as unhandled.
			return false;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			try {
				float diffY = e2.getY() - e1.getY();
				float diffX = e2.getX() - e1.getX();
				// The larger axis decides the direction. For example, a move of 150 px right and
				// 40 px down at 300 px/s horizontally exceeds both thresholds of 100 and calls
				// onSwipeRight.
				if (Math.abs(diffX) > Math.abs(diffY)) {
					if (Math.abs(diffX) > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
						if (diffX > 0) {
							onSwipeRight();
						} else {
							onSwipeLeft();
						}
					}
				} else {
					if (Math.abs(diffY) > SWIPE_THRESHOLD && Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD) {
						if (diffY > 0) {
							onSwipeDown();
						} else {
							onSwipeUp();
						}
					}
				}
			} catch (Exception exception) {
				exception.printStackTrace();
			}
			return false;
		}
	}
}
