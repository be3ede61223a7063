/*
 * Stand-in for the Facebook SDK 3 com.facebook.Request, for the one Graph API call the app makes:
 * newMeRequest answers the profile the session signed in (its "email" only when that permission
 * was granted), or no user when the session is not open. The answer comes later, on the main thread.
 */
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

import org.json.JSONException;
import org.json.JSONObject;

public class Request {

    public interface GraphUserCallback {
        void onCompleted(GraphUser user, Response response);
    }

    private final Session session;
    private final GraphUserCallback callback;

    private Request(Session session, GraphUserCallback callback) {
        this.session = session;
        this.callback = callback;
    }

    public static Request newMeRequest(Session session, GraphUserCallback callback) {
        return new Request(session, callback);
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                JSONObject profile = session.getProfile();
                GraphUser user = null;
                if (profile != null) {
                    try {
                        JSONObject me = new JSONObject(profile.toString());
                        if (!session.getPermissions().contains("email")) {
                            me.remove("email");
                        }
                        user = new ProfileUser(me);
                    } catch (JSONException e) {
                        throw new IllegalStateException(e);
                    }
                }
                callback.onCompleted(user, new Response());
            }
        });
    }

    private static final class ProfileUser implements GraphUser {
        private final JSONObject json;

        ProfileUser(JSONObject json) {
            this.json = json;
        }

        @Override
        public String getId() {
            return json.optString("id", null);
        }

        @Override
        public String getFirstName() {
            return json.optString("first_name", null);
        }

        @Override
        public String getLastName() {
            return json.optString("last_name", null);
        }

        @Override
        public JSONObject getInnerJSONObject() {
            return json;
        }
    }
}
