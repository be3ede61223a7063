/*
 * Stand-in for the Facebook SDK 3 com.facebook.UiLifecycleHelper: keeps an active Session, and
 * passes its state changes to the callback while the UI is resumed.
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class UiLifecycleHelper {

    private final Session.StatusCallback callback;

    public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
        this.callback = callback;
    }

    public void onCreate(Bundle savedInstanceState) {
        if (Session.getActiveSession() == null) {
            Session.setActiveSession(new Session());
        }
    }

    public void onResume() {
        Session session = Session.getActiveSession();
        if (session != null) {
            session.addCallback(callback);
        }
    }

    public void onPause() {
        Session session = Session.getActiveSession();
        if (session != null) {
            session.removeCallback(callback);
        }
    }

    /** The stand-in's login starts no activity whose result would come back here. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /** The stand-in keeps no token to save. */
    public void onSaveInstanceState(Bundle outState) {
    }

    public void onDestroy() {
    }
}
