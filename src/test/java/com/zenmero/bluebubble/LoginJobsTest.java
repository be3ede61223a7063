/*
 * Covers sign-up, phone verification, email and Facebook login, the start-up recheck of a stored
 * login, the drawer and the forgotten password and PIN links. Each test first sets state (an
 * account on the server, a pre-verified user in Session, or a pending ride in the local table),
 * then calls launch and drives views through tap and type; tap settles after each click. Checks
 * read the fragment in R.id.container, Session, the latest alert and the server's own record.
 * Facebook state is process-wide, so it is cleared after every test.
 */
package com.zenmero.bluebubble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;

import com.zenmero.bluebubble.db.PendingRidesDataSource;
import com.zenmero.bluebubble.models.Booking;
import com.zenmero.bluebubble.models.Session;
import com.zenmero.bluebubble.models.User;
import com.zenmero.bluebubble.views.PendingRideDialogClass;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class LoginJobsTest extends AppTest {

    /**
     * The activity from the latest launch; every view helper goes through it, so launch must run
     * before any of them.
     */
    private MainActivity activity;

    @After
    public void signOutOfFacebook() {
        // Both the profile property and the active session are static, so leaving them set would
        // carry one test's Facebook login into the next.
        System.clearProperty(com.facebook.Session.PROFILE_PROPERTY);
        com.facebook.Session.setActiveSession(null);
    }

    // ---- register

    @Test
    public void signUpStoresTheNewUserAndShowsTheVerifyScreen() throws Exception {
        launch();
        ((Spinner) tab("RegistrationFragment").findViewById(R.id.spAccoutType)).setSelection(1);
        // The loyalty switch is expected to reach the server as LoyaltySW true.
        tap(tab("RegistrationFragment").findViewById(R.id.sw_loyalty));
        register("Mere", "Kahu", "0219876543", "mere@example.com", "kiwi123");

        // Until the SMS code is entered, the user is stored as pre-verified and the session stays
        // inactive.
        User stored = new Session(activity).getPreVerifiedUser();
        assertFalse(stored.getId().isEmpty());
        assertEquals("mere@example.com", stored.getEmail());
        assertFalse(new Session(activity).isActive());
        assertTrue(shown() instanceof VerifyFragment);
        assertEquals("0219876543", text(R.id.etVerifyPhone));
        // Read back with the new account's own email and password as credentials.
        JSONObject onServer = call("GET", "/api/User?id=" + stored.getId(), null, "mere@example.com:kiwi123");
        assertEquals("Mere", onServer.getString("FirstName"));
        assertEquals("0219876543", onServer.getString("Phone"));
        // The selected spinner position 1 is expected on the server as AccountType 2.
        assertEquals(2, onServer.getInt("AccountType"));
        assertTrue(onServer.getBoolean("LoyaltySW"));
    }

    @Test
    public void signUpRefusesBadFieldsAndATakenEmail() throws Exception {
        // An account with the same email already exists, for the second registration below.
        registeredOnServer("ana@example.com", "");
        launch();
        // Each value breaks its own rule: empty names, a two-digit phone, an email without '@' and
        // a three-character password.
        register("", "", "12", "not-an-email", "abc");
        View form = tab("RegistrationFragment");
        assertEquals("Invalid first name", error(form, R.id.etFirstName));
        assertEquals("Invalid last name", error(form, R.id.etLastName));
        assertEquals("Invalid phone number", error(form, R.id.etPhone));
        assertEquals("Invalid email", error(form, R.id.etEmail));
        assertEquals("Invalid password must be at least 6 characters and maximum 20", error(form, R.id.etPassword));

        // These values pass the form checks, so the refusal comes from the server as an alert.
        register("Ana", "Lee", "0211234567", "ana@example.com", "secret1");
        assertEquals("Email already Exists", alertMessage());
        assertTrue(shown() instanceof LoginTabFragment);
        // After the refusal Session holds a pre-verified user with an empty ID rather than none.
        assertTrue(new Session(activity).getPreVerifiedUser().getId().isEmpty());
    }

    // ---- verify the phone, resend the code

    @Test
    public void verifyScreenResendsTheCodeAndTheCodeSignsIn() throws Exception {
        // The pre-verified user is stored before launch so the verify-code link has someone to
        // verify.
        User pending = preVerifiedUser("tama@example.com");
        launch();
        tap(tab("RegistrationFragment").findViewById(R.id.tvVerifyCode));
        assertTrue(shown() instanceof VerifyFragment);

        // On the verify screen the tvForgottenPwd id belongs to the resend link.
        tap(activity.findViewById(R.id.tvForgottenPwd));
        assertEquals("Resend SMS request successful", alertMessage());
        // The code is taken from the server's record for this user after the resend.
        String code = server.smsCode(pending.getId());

        type(R.id.etVerifyPassword, code);
        tap(activity.getCenterButton());
        assertTrue(shown() instanceof HomeFragment);
        assertTrue(new Session(activity).isActive());
        assertEquals(pending.getId(), new Session(activity).getAuthorizedUser().getId());
    }

    @Test
    public void verifyRefusesAShortCodeAndAWrongCode() throws Exception {
        User pending = preVerifiedUser("tama@example.com");
        launch();
        tap(tab("RegistrationFragment").findViewById(R.id.tvVerifyCode));
        // A three-digit code is refused on the field before anything is sent.
        type(R.id.etVerifyPassword, "123");
        tap(activity.getCenterButton());
        assertEquals("Invalid verify code", ((EditText) activity.findViewById(R.id.etVerifyPassword)).getError().toString());

        // Picks a six-digit code certain to differ from the real one.
        String wrong = server.smsCode(pending.getId()).equals("000000") ? "111111" : "000000";
        type(R.id.etVerifyPassword, wrong);
        tap(activity.getCenterButton());
        // The server's refusal shows as an alert and leaves the verify screen up.
        assertEquals("Invalid verify code", alertMessage());
        assertTrue(shown() instanceof VerifyFragment);
        assertFalse(new Session(activity).isActive());
    }

    // ---- log in with email and password

    @Test
    public void loginFromANewDeviceSignsInAndRecordsTheDevice() throws Exception {
        // A plus in the email reaches the server as typed.
        JSONObject registered = registeredOnServer("ana+taxi@example.com", "old-phone");
        // The device ID differs from the one registered, so after login the server's DeviceID must
        // change to it.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "new-phone");
        launch();
        logIn("ana+taxi@example.com", "secret1");

        assertTrue(shown() instanceof HomeFragment);
        User me = new Session(activity).getAuthorizedUser();
        assertEquals(registered.getString("ID"), me.getId());
        // The session keeps the password exactly as typed.
        assertEquals("secret1", me.getPassword());
        JSONObject onServer = call("GET", "/api/User?id=" + me.getId(), null, "ana+taxi@example.com:secret1");
        assertEquals("new-phone", onServer.getString("DeviceID"));
    }

    @Test
    public void loginRefusesBadFieldsAndAWrongPassword() throws Exception {
        registeredOnServer("ana@example.com", "");
        launch();
        // "ana@" fails the email check and "abc" fails the password check.
        logIn("ana@", "abc");
        View form = tab("SignInFragment");
        assertEquals("Invalid email", error(form, R.id.etEmail));
        assertEquals("Invalid password input", error(form, R.id.etPassword));

        // Valid-looking fields, so the refusal is the server's answer.
        logIn("ana@example.com", "wrong-pass");
        assertEquals("Incorrect Username and/or password", alertMessage());
        assertTrue(shown() instanceof LoginTabFragment);
        assertFalse(new Session(activity).isActive());
    }

    // ---- log in with Facebook

    @Test
    public void facebookSignsUpANewUserThenSignsInTheKnownOne() throws Exception {
        // Profile given as JSON before launch; its id, names and email are expected on the account
        // the app creates.
        System.setProperty(com.facebook.Session.PROFILE_PROPERTY,
                "{\"id\":\"fb-77\",\"first_name\":\"Hemi\",\"last_name\":\"Ruru\",\"email\":\"hemi@example.com\"}");
        launch();
        tap(activity.findViewById(R.id.bFacebook));

        assertTrue(shown() instanceof HomeFragment);
        User me = new Session(activity).getAuthorizedUser();
        assertEquals("hemi@example.com", me.getEmail());
        // Looked up by Facebook ID, with the email and Facebook ID as Basic credentials.
        JSONObject onServer = call("GET", "/api/User?id=0&facebookID=fb-77", null, "hemi@example.com:fb-77");
        assertEquals(me.getId(), onServer.getString("ID"));
        assertEquals("Hemi", onServer.getString("FirstName"));
        // After sign-in the Facebook session is expected to be closed.
        assertFalse(com.facebook.Session.getActiveSession().isOpened());

        logOut();
        assertTrue(shown() instanceof LoginTabFragment);
        // The same profile a second time finds the existing account, keeping its ID.
        tap(activity.findViewById(R.id.bFacebook));
        assertTrue(shown() instanceof HomeFragment);
        assertTrue(new Session(activity).isActive());
        assertEquals(me.getId(), new Session(activity).getAuthorizedUser().getId());
    }

    // ---- stored login re-checked at start

    @Test
    public void storedLoginStaysWhileTheServerAcceptsItAndIsDroppedWhenRefused() throws Exception {
        // The login is stored on the device before launch, and the first launch keeps it while the
        // server still accepts it.
        User user = signedInUser("ana+taxi@example.com");
        launch();
        assertTrue(shown() instanceof HomeFragment);
        assertTrue(new Session(activity).isActive());

        // The email is changed from another device: the stored email and password no longer sign in.
        JSONObject changed = new JSONObject().put("ID", user.getId()).put("FirstName", "Ana").put("LastName", "Lee")
                .put("Phone", "0211234567").put("EMail", "ana.lee@example.com").put("AccountType", 1).put("FacebookID", "");
        // Authorized with the old id and password; afterwards the stored email no longer matches
        // the account.
        call("PUT", "/api/User", changed.toString(), user.getId() + ":secret1");
        // The second launch rechecks the stored login, which now fails, so it is dropped and the
        // login tabs show.
        launch();
        assertTrue(shown() instanceof LoginTabFragment);
        assertFalse(new Session(activity).isActive());
    }

    // ---- drawer, log out, forgotten password / PIN

    @Test
    public void drawerRowsOpenTheirScreensLogOutAndForgottenPasswordOpensTheBrowser() throws Exception {
        signedInUser("ana@example.com");
        launch();
        // Indexed by drawer row, so screens[row] is the tag expected after tapping that row.
        String[] screens = {"HomeFragment", "SettingsFragment", "MyRidesTabFragment", "TripHistoryFragment", "RateMyRideFragment"};
        // Row 0 comes last: starting on Home, tapping it first would prove nothing, while ending
        // on it checks a return to Home.
        for (int row : new int[] {1, 2, 3, 4, 0}) {
            drawerRow(row);
            assertEquals(screens[row], shown().getTag());
        }

        logOut();
        assertTrue(shown() instanceof LoginTabFragment);
        assertFalse(new Session(activity).isActive());

        // After logout the sign-in tab must be opened to reach its link.
        openLoginTab();
        // Drops intents started earlier so assertBrowserOpened sees only the link's intent.
        drainStarted();
        tap(tab("SignInFragment").findViewById(R.id.tvForgottenPwd));
        assertBrowserOpened(SignInFragment.forgotUrl);
    }

    @Test
    public void forgottenPinLinksOpenTheBrowser() throws Exception {
        User user = signedInUser("ana@example.com");
        // The ride is stored before launch, and launch is expected to show a
        // PendingRideDialogClass for it.
        pendingRide(user);
        launch();
        Dialog pendingRide = null;
        // Keeps the last pending-ride dialog shown; null would fail at the tap below.
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog instanceof PendingRideDialogClass)
                pendingRide = dialog;
        drainStarted();
        // Pay now opens the payment screen, whose forgotten-PIN link is checked.
        tap(pendingRide.findViewById(R.id.bPayNow));
        assertTrue(shown() instanceof PaymentFragment);
        tap(activity.findViewById(R.id.tvForgottenPin));
        assertBrowserOpened(PaymentFragment.forgotUrl);

        // Closing payment and taking drawer row 1 leads to Settings, as in the screens table
        // above.
        tap(activity.findViewById(R.id.ivClose));
        drawerRow(1);
        tap(activity.findViewById(R.id.ivEdit));
        assertTrue(shown() instanceof SettingsEditFragment);
        tap(activity.findViewById(R.id.tvSEForgottenPin));
        assertBrowserOpened(SettingsEditFragment.forgotUrl);
    }

    // ---- the user's steps

    private void launch() {
        activity = Host.launch().get();
    }

    /**
     * Fills the registration tab's fields and submits with the center button.
     */
    private void register(String first, String last, String phone, String email, String password) {
        View form = tab("RegistrationFragment");
        type(form, R.id.etFirstName, first);
        type(form, R.id.etLastName, last);
        type(form, R.id.etPhone, phone);
        type(form, R.id.etEmail, email);
        type(form, R.id.etPassword, password);
        tap(activity.getCenterButton());
    }

    private void openLoginTab() {
        // Tab 1 of the shown fragment's TabHost is the sign-in tab used by logIn.
        TabHost tabs = (TabHost) shown().getView().findViewById(android.R.id.tabhost);
        tap(tabs.getTabWidget().getChildTabViewAt(1));
    }

    private void logIn(String email, String password) {
        openLoginTab();
        View form = tab("SignInFragment");
        type(form, R.id.etEmail, email);
        type(form, R.id.etPassword, password);
        tap(activity.getCenterButton());
    }

    private void drawerRow(int row) {
        ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
        // Passes a row view built by the adapter, with both position and id equal to the row, as a
        // real tap would supply them.
        drawer.performItemClick(drawer.getAdapter().getView(row, null, drawer), row, row);
        Host.settle();
    }

    /** Drawer row "Log Out", then Yes in the confirmation. */
    private void logOut() {
        // Row 5 is Log Out, which asks for confirmation before signing out.
        drawerRow(5);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are you sure you want to logout?", shadowOf(confirm).getMessage().toString());
        tap(confirm.getButton(DialogInterface.BUTTON_POSITIVE));
    }

    private void tap(View view) {
        // Fails on a hidden view instead of clicking something the user could not reach.
        assertTrue(view.isShown());
        view.performClick();
        Host.settle();
    }

    private void type(int id, String text) {
        type(activity.getWindow().getDecorView(), id, text);
    }

    /**
     * Static so it can fill a form root that is not the activity window, such as a tab's view.
     */
    private static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    // ---- what the user sees

    private Fragment shown() {
        // The fragment in the main container is the current screen.
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private View tab(String tag) {
        // Tabs are child fragments of the shown screen, found by tag; an unknown tag fails with a
        // NullPointerException.
        return shown().getChildFragmentManager().findFragmentByTag(tag).getView();
    }

    private String text(int id) {
        return ((EditText) activity.findViewById(id)).getText().toString();
    }

    private static String error(View form, int id) {
        CharSequence error = ((EditText) form.findViewById(id)).getError();
        // Null when the field has no error, so a passing field compares as null.
        return error == null ? null : error.toString();
    }

    private static String alertMessage() {
        // Reads the newest alert; with no alert shown this fails with a NullPointerException.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private void drainStarted() {
        // The empty body only consumes queued intents until none remain.
        while (shadowOf(activity).getNextStartedActivity() != null) {
        }
    }

    private void assertBrowserOpened(String url) {
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(url, started.getDataString());
        // The link must open exactly one intent.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    // ---- state set up beforehand

    /** A user registered on the server (device as given), not signed in on this device. */
    private JSONObject registeredOnServer(String email, String deviceId) throws Exception {
        // Unlike AppTest.signedInUser, this sets DeviceID, so login from another device can be
        // detected.
        JSONObject body = new JSONObject().put("FirstName", "Ana").put("LastName", "Lee").put("Phone", "0211234567")
                .put("EMail", email).put("Password", "secret1").put("AccountType", 1).put("FacebookID", "")
                .put("DeviceID", deviceId).put("PIN", "");
        return call("POST", "/api/User", body.toString(), null);
    }

    /** A user who signed up earlier on this device and has not yet entered the SMS code. */
    private User preVerifiedUser(String email) throws Exception {
        User user = new User();
        user.setId(registeredOnServer(email, "").getString("ID"));
        user.setFirstName("Ana");
        user.setLastName("Lee");
        user.setPhone("0211234567");
        user.setEmail(email);
        user.setPassword("secret1");
        // Stored as pre-verified rather than authorized, so the session stays inactive at launch.
        new Session(RuntimeEnvironment.getApplication()).storePreVerifiedUser(user);
        return user;
    }

    /** A ride booked earlier and kept on the device until it is paid. */
    private void pendingRide(User user) throws Exception {
        Booking booking = new Booking();
        // Same fleet ID as the Auckland booking tests.
        booking.setFleetID("fb28a190-2435-43ee-a745-ffa7a08799cc");
        booking.setPersonID(user.getId());
        booking.setPickupAddressID("1001");
        booking.setPickupAddressName("1 Queen Street, Auckland Central");
        booking.setDropAddressID("1002");
        booking.setDropAddressName("72 Ponsonby Road, Ponsonby");
        booking.setDatenow(true);
        booking.setPeople(1);
        booking.setVehicleTypeID("11");
        booking.setVehicleType("Sedan");
        booking.setChargeIncludingTolls(25.5);
        // The data source is opened before the insert and closed after it.
        PendingRidesDataSource rides = new PendingRidesDataSource(RuntimeEnvironment.getApplication());
        rides.open();
        rides.addToPendingRides(booking);
        rides.close();
    }
}
