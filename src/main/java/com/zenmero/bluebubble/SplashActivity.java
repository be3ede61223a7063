/*
 * The splash screen MainActivity starts over itself at launch: it shows the app's name on its
 * colour for a moment and then finishes, uncovering MainActivity.
 */
package com.zenmero.bluebubble;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

public class SplashActivity extends Activity {

	private static final long SPLASH_TIME = 2000;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				finish();
			}
		}, SPLASH_TIME);
	}
}
