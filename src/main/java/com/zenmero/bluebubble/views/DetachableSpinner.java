/*
 * A Spinner whose onDetachedFromWindow() is public, so an adapter can call it to dismiss the open
 * dropdown once a row is picked.
 */
package com.zenmero.bluebubble.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

public class DetachableSpinner extends Spinner {

	public DetachableSpinner(Context context) {
		super(context);
	}

	public DetachableSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DetachableSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}
}
