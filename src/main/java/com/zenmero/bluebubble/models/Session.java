/*
 * Persists the signed-in user's profile and login flag in a private SharedPreferences file and
 * rebuilds User objects from it. authorize writes the full profile and sets the logged-in flag,
 * while storePreVerifiedUser writes only the core fields and leaves that flag alone.
 * getAuthorizedUser and getSession read everything back, with defaults for absent keys.
 * isAuthorizedByServer re-sends the stored credentials in the background and calls
 * MainActivity.logout when the server rejects them. deAuthorize wipes both this file and the app's
 * default preferences.
 */
package com.zenmero.bluebubble.models;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.zenmero.bluebubble.MainActivity;
import com.zenmero.bluebubble.webservice.API;
import com.zenmero.bluebubble.webservice.WebServiceRequest;

import java.util.HashMap;

import org.json.JSONObject;

public class Session {
    /**
     * Name of the backing preferences file; changing it points every Session at a new, empty file,
     * so stored logins would no longer be found.
     */
    private static final String PREF_NAME = "wisl_session v0.0.2";
    /**
     * Only authorize writes true under this key, and deAuthorize removes it; reads default to
     * false. All key strings here are shared by writers and readers, so renaming one orphans
     * values already stored.
     */
    public static final String SESSION_ISLOGGEDIN = "is_logged_in";
    public static final String SESSION_ID = "ID";
    public static final String SESSION_FIRST_NAME = "FirstName";
    public static final String SESSION_LAST_NAME = "LastName";
    public static final String SESSION_DOB = "DOB";
    public static final String SESSION_PHONE = "Phone";
    public static final String SESSION_EMAIL = "Email";
    public static final String SESSION_GENDER = "Gender";
    public static final String SESSION_DEVICE_ID = "DeviceID";
    public static final String SESSION_LOYALTY_SW = "LoyaltySW";
    public static final String SESSION_ACCOUNT_TYPE = "AccountType";
    public static final String SESSION_PASSWORD = "Password";
    public static final String SESSION_FACEBOOK_ID = "FacebookID";
    public static final String SESSION_IBEACON = "iBeacon";
    public static final String SESSION_PIN = "PIN";
    // Shared Preferences
    private SharedPreferences prefs;
    // Editor for Shared preferences

    private SharedPreferences.Editor defaultPrefsEditor;
    /**
     * Editor for the session file; every put in this class is followed by its own commit, which
     * writes synchronously.
     */
    private SharedPreferences.Editor editor;
    private final Context context;

    // Shared pref mode
    private static final int PRIVATE_MODE = Context.MODE_PRIVATE;
    // Constructor

    public Session(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences(PREF_NAME, PRIVATE_MODE);
        // The default preferences are opened here only so that deAuthorize can clear them as well.
        defaultPrefsEditor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor = prefs.edit();
    }

    /**
     * Reads only the local flag, with no network call; it is true after authorize until
     * deAuthorize.
     */
    public Boolean isActive() {
        return prefs.getBoolean(Session.SESSION_ISLOGGEDIN, false);
    }

    /**
     * Returns the local flag at once. The server check runs asynchronously and its outcome arrives
     * later through the callback, which may log the user out after true was already returned. The
     * context must be a MainActivity, or the casts below throw ClassCastException.
     */
    public Boolean isAuthorizedByServer() {
        final boolean isActive = prefs.getBoolean(Session.SESSION_ISLOGGEDIN, false);
        if (!isActive) return false;

        //this session is signed in however we need to check if server still authorizes

        //send a sign in request to the server with the stored credentials
        // if the server rejects them, log the user out app wide
        final String email = getAuthorizedUser().getEmail();
        final String fbID = getAuthorizedUser().getFacebookID();
        final String password = getAuthorizedUser().getPassword();

        // User.getPassword maps null to "", so a session stored without a password is logged out
        // here without contacting the server.
        if (password.equals("")) {
            MainActivity mainActivity = (MainActivity) context;
            mainActivity.logout();
            return false;
        }

        API.SignInUserInBackground(context, email, fbID, password, new WebServiceRequest.Callback() {
            @Override
            public void onResult(int responseCode, String responseMessage, Exception error) {
                Log.d("callBackLogin", "responseCode: " + responseCode);
                // A 200 reply still needs its "Successful" field checked, because the server
                // reports rejected credentials inside the body.
                if (responseCode == 200 && error == null) {
                    //valid response received from server
                    //check if the response contains the correctly credentials

                    try {

                        JSONObject jsonObject = new JSONObject(responseMessage);

                        boolean successful = jsonObject.getBoolean("Successful");

                        if (!successful) {
                            //invalid login credentials, log out user app wide
                            MainActivity mainActivity = (MainActivity) context;
                            mainActivity.logout();
                        }
                    } catch (Exception e) {
                        // A malformed body or a missing "Successful" key is only printed, so the
                        // user stays signed in.
                        e.printStackTrace();
                    }
                } else if (responseCode == 401 || responseCode == 999) {
                    //Unauthorized
                    //log out app wide
                    try {
                        // Reached for 401 or 999; any other code, such as 500, leaves the session
                        // untouched.
                        MainActivity mainActivity = (MainActivity) context;
                        mainActivity.logout();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        return isActive;
    }

    /**
     * Get stored session data
     */
    public HashMap<String, String> getSession() {
        // Every value is returned as a String: missing strings become "", the loyalty flag becomes
        // "true" or "false", and the account type defaults to "1".
        HashMap<String, String> user = new HashMap<>();
        // user
        user.put(SESSION_ID, prefs.getString(SESSION_ID, ""));
        user.put(SESSION_FIRST_NAME, prefs.getString(SESSION_FIRST_NAME, ""));
        user.put(SESSION_LAST_NAME, prefs.getString(SESSION_LAST_NAME, ""));
        user.put(SESSION_DOB, prefs.getString(SESSION_DOB, ""));
        user.put(SESSION_PHONE, prefs.getString(SESSION_PHONE, ""));
        user.put(SESSION_EMAIL, prefs.getString(SESSION_EMAIL, ""));
        user.put(SESSION_GENDER, prefs.getString(SESSION_GENDER, ""));
        user.put(SESSION_DEVICE_ID, prefs.getString(SESSION_DEVICE_ID, ""));
        user.put(SESSION_LOYALTY_SW, String.valueOf(prefs.getBoolean(SESSION_LOYALTY_SW, false)));
        user.put(SESSION_ACCOUNT_TYPE, String.valueOf(prefs.getInt(SESSION_ACCOUNT_TYPE, 1)));
        user.put(SESSION_PASSWORD, prefs.getString(SESSION_PASSWORD, ""));
        user.put(SESSION_FACEBOOK_ID, prefs.getString(SESSION_FACEBOOK_ID, ""));
        user.put(SESSION_IBEACON, prefs.getString(SESSION_IBEACON, ""));
        user.put(SESSION_PIN, prefs.getString(SESSION_PIN, ""));
        //return user
        return user;
    }

    /**
     * Saves the six core fields without setting the logged-in flag, so isActive keeps its previous
     * value; getPreVerifiedUser reads the same six back. These keys are shared with authorize, so
     * a later authorize overwrites them.
     */
    public void storePreVerifiedUser(User user) {
        editor.putString(SESSION_ID, user.getId()).commit();
        editor.putString(SESSION_FIRST_NAME, user.getFirstName()).commit();
        editor.putString(SESSION_LAST_NAME, user.getLastName()).commit();
        editor.putString(SESSION_PHONE, user.getPhone()).commit();
        editor.putString(SESSION_EMAIL, user.getEmail()).commit();
        editor.putString(SESSION_PASSWORD, user.getPassword()).commit();
    }

    public User getPreVerifiedUser() {
        User user = new User();

        user.setId(prefs.getString(SESSION_ID, ""));
        user.setFirstName(prefs.getString(SESSION_FIRST_NAME, ""));
        user.setLastName(prefs.getString(SESSION_LAST_NAME, ""));
        user.setPhone(prefs.getString(SESSION_PHONE, ""));
        user.setEmail(prefs.getString(SESSION_EMAIL, ""));
        user.setPassword(prefs.getString(SESSION_PASSWORD, ""));

        return user;
    }

    /**
     * Writes the whole profile and then the logged-in flag last, so isActive turns true only after
     * the profile fields have been committed.
     */
    public void authorize(User user) {
        editor.putString(SESSION_ID, user.getId()).commit();
        editor.putString(SESSION_FIRST_NAME, user.getFirstName()).commit();
        editor.putString(SESSION_LAST_NAME, user.getLastName()).commit();
        editor.putString(SESSION_PHONE, user.getPhone()).commit();
        editor.putString(SESSION_EMAIL, user.getEmail()).commit();
        editor.putString(SESSION_GENDER, user.getGender()).commit();
        editor.putString(SESSION_DEVICE_ID, user.getDeviceId()).commit();
        editor.putInt(SESSION_ACCOUNT_TYPE, user.getAccountType()).commit();
        editor.putString(SESSION_PASSWORD, user.getPassword()).commit();
        editor.putString(SESSION_FACEBOOK_ID, user.getFacebookID()).commit();
        editor.putBoolean(SESSION_LOYALTY_SW, user.isLoyaltySW()).commit();
        editor.putString(SESSION_PIN, user.getPin()).commit();

        // Storing LoggedIn status
        editor.putBoolean(SESSION_ISLOGGEDIN, true).commit();
    }

    /**
     * Reads every key with the same defaults as getSession; User's getters also turn a null email,
     * password, Facebook ID or PIN into "".
     */
    public User getAuthorizedUser() {
        User user = new User();
        try {
            user.setId(prefs.getString(SESSION_ID, ""));
            user.setFirstName(prefs.getString(SESSION_FIRST_NAME, ""));
            user.setLastName(prefs.getString(SESSION_LAST_NAME, ""));
            user.setPhone(prefs.getString(SESSION_PHONE, ""));
            user.setEmail(prefs.getString(SESSION_EMAIL, ""));
            user.setGender(prefs.getString(SESSION_GENDER, ""));
            user.setDeviceId(prefs.getString(SESSION_DEVICE_ID, ""));
            user.setLoyaltySW(prefs.getBoolean(SESSION_LOYALTY_SW, false));
            user.setAccountType(prefs.getInt(SESSION_ACCOUNT_TYPE, 1));
            user.setPassword(prefs.getString(SESSION_PASSWORD, ""));
            user.setFacebookID(prefs.getString(SESSION_FACEBOOK_ID, ""));
            user.setPin(prefs.getString(SESSION_PIN, ""));
        } catch (Exception ex) {

        }
        return user;
    }

    /**
     * Clears the default preferences as well as the session file, so any setting the app keeps
     * there is lost on logout too.
     */
    public void deAuthorize() {
        // Clearing all data from Shared Preferences
        defaultPrefsEditor.clear();
        defaultPrefsEditor.commit();
        // Clearing all data from Shared Preferences
        editor.clear();
        editor.commit();
    }
}
