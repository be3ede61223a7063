/*
 * A touch listener that tells a horizontal fling from a tap: onSwipeLeft, onSwipeRight and
 * onClick do nothing here and are overridden by the rows that use it.
 */
package com.zenmero.bluebubble.views;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class OnSwipeTouchListener implements View.OnTouchListener {

	private static final int SWIPE_DISTANCE = 100;
	private static final int SWIPE_VELOCITY = 100;

	private final GestureDetector gestureDetector;

	public OnSwipeTouchListener(Context context) {
		gestureDetector = new GestureDetector(context, new GestureListener());
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return gestureDetector.onTouchEvent(event);
	}

	public void onSwipeLeft() {
	}

	public void onSwipeRight() {
	}

	public void onClick() {
	}

	private final class GestureListener extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onDown(MotionEvent e) {
			return true;
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			onClick();
			return true;
		}

		/**
		 * A fling counts as a swipe when it is mostly horizontal and long and fast enough.
		 */
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			if (e1 == null)
				return false;
			float distanceX = e2.getX() - e1.getX();
			float distanceY = e2.getY() - e1.getY();
			if (Math.abs(distanceX) > Math.abs(distanceY) && Math.abs(distanceX) > SWIPE_DISTANCE
					&& Math.abs(velocityX) > SWIPE_VELOCITY) {
				if (distanceX > 0)
					onSwipeRight();
				else
					onSwipeLeft();
				return true;
			}
			return false;
		}
	}
}
