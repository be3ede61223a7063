/*
 * Stand-in for the Facebook SDK 3 com.facebook.Session (a sign-in service: Facebook's login service
 * and app can't be had here). Opening a session signs in the profile that the system property
 * "bluebubble.facebook.profile" holds, a JSON object {"id", "first_name", "last_name", "email"},
 * with the permissions asked ("public_profile" when none are); with no profile set the login fails
 * and the session closes (CLOSED_LOGIN_FAILED, with the exception). As with the real SDK, the
 * callbacks hear of each state change later, on the main thread.
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class Session {

    public static final String PROFILE_PROPERTY = "bluebubble.facebook.profile";

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    public static final class OpenRequest {
        private List<String> permissions = Collections.emptyList();
        private StatusCallback callback;

        public OpenRequest(Activity activity) {
        }

        /** There is no login UI here, with or without single sign-on. */
        public OpenRequest setLoginBehavior(SessionLoginBehavior loginBehavior) {
            return this;
        }

        public OpenRequest setPermissions(List<String> permissions) {
            this.permissions = permissions;
            return this;
        }

        public OpenRequest setCallback(StatusCallback callback) {
            this.callback = callback;
            return this;
        }
    }

    public static final class NewPermissionsRequest {
        private final List<String> permissions;
        private StatusCallback callback;

        public NewPermissionsRequest(Fragment fragment, List<String> permissions) {
            this.permissions = permissions;
        }

        public NewPermissionsRequest setCallback(StatusCallback callback) {
            this.callback = callback;
            return this;
        }
    }

    private static Session activeSession;

    private final Set<StatusCallback> callbacks = new LinkedHashSet<StatusCallback>();
    private SessionState state = SessionState.CREATED;
    private List<String> permissions = Collections.emptyList();
    private JSONObject profile;

    Session() {
    }

    public static Session getActiveSession() {
        return activeSession;
    }

    public static void setActiveSession(Session session) {
        activeSession = session;
    }

    /** Opens a new active session; without the login UI there is no stored token to open one from. */
    public static Session openActiveSession(Activity activity, Fragment fragment, boolean allowLoginUI,
            StatusCallback callback) {
        if (!allowLoginUI) {
            return null;
        }
        Session session = new Session();
        setActiveSession(session);
        session.openForRead(new OpenRequest(activity).setCallback(callback));
        return session;
    }

    public final void openForRead(OpenRequest request) {
        addCallback(request.callback);
        try {
            JSONObject user = new JSONObject(System.getProperty(PROFILE_PROPERTY, ""));
            List<String> granted = request.permissions.isEmpty()
                    ? Collections.singletonList("public_profile") : request.permissions;
            changeState(SessionState.OPENED, granted, user, null);
        } catch (JSONException e) {
            changeState(SessionState.CLOSED_LOGIN_FAILED, Collections.<String>emptyList(), null,
                    new Exception("Facebook login failed: no profile in system property " + PROFILE_PROPERTY, e));
        }
    }

    public final void requestNewReadPermissions(NewPermissionsRequest request) {
        addCallback(request.callback);
        Set<String> granted = new LinkedHashSet<String>(permissions);
        granted.addAll(request.permissions);
        changeState(SessionState.OPENED_TOKEN_UPDATED, new ArrayList<String>(granted), profile, null);
    }

    public final List<String> getPermissions() {
        return Collections.unmodifiableList(permissions);
    }

    public final boolean isOpened() {
        return state == SessionState.OPENED || state == SessionState.OPENED_TOKEN_UPDATED;
    }

    public final boolean isClosed() {
        return state == SessionState.CLOSED || state == SessionState.CLOSED_LOGIN_FAILED;
    }

    public final void closeAndClearTokenInformation() {
        changeState(SessionState.CLOSED, Collections.<String>emptyList(), null, null);
    }

    /** The stand-in's login starts no activity, so no result is ever for it. */
    public final boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        return false;
    }

    /** The signed-in profile, while the session is open. */
    JSONObject getProfile() {
        return isOpened() ? profile : null;
    }

    void addCallback(StatusCallback callback) {
        if (callback != null) {
            callbacks.add(callback);
        }
    }

    void removeCallback(StatusCallback callback) {
        callbacks.remove(callback);
    }

    private void changeState(final SessionState newState, List<String> granted, JSONObject user,
            final Exception exception) {
        state = newState;
        permissions = granted;
        profile = user;
        final List<StatusCallback> listeners = new ArrayList<StatusCallback>(callbacks);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (StatusCallback callback : listeners) {
                    callback.call(Session.this, newState, exception);
                }
            }
        });
    }
}
