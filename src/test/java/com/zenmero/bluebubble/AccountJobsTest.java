/*
 * Tests account features end to end with Robolectric. Each test signs a user in and seeds backend
 * state through call. It then drives the activities by tapping, typing, swiping and using dialogs,
 * and runs Host.settle after each step so posted work and request callbacks finish. Assertions
 * check the screen and also read the server state back through call. gatewayAccepts is static, so
 * it is reset after every test.
 */
package com.zenmero.bluebubble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.zenmero.bluebubble.models.Address;
import com.zenmero.bluebubble.models.Session;
import com.zenmero.bluebubble.models.User;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import standin.BackendServer;

/** Jobs 11, 17, 19, 20, 21 and 22: addresses, trip history, profile, favourites and payment cards. */
public class AccountJobsTest extends AppTest {

    /**
     * The fleet ID that booked rides use and that the address picker is expected to return with
     * its result.
     */
    private static final String AUCKLAND = "fb28a190-2435-43ee-a745-ffa7a08799cc";

    /**
     * Without this, a test that lets the gateway accept would make later tests accept too.
     */
    @After
    public void resetGateway() {
        BackendServer.gatewayAccepts = personId -> false;
    }

    /**
     * The authorization argument for call: the user's id and a fixed password joined by a colon.
     */
    private static String auth(User user) {
        return user.getId() + ":secret1";
    }

    private static Spinner spinner(Activity activity, int id) {
        return (Spinner) activity.findViewById(id);
    }

    /** A row of a spinner's open dropdown. */
    private static View row(Spinner spinner, int position) {
        // Builds a fresh dropdown row with the adapter's listeners attached, so tapping a child
        // runs the row's real handler. In these spinners the last row is the add row, for example
        // position 1 of 2.
        return spinner.getAdapter().getDropDownView(position, null, spinner);
    }

    private static void tap(View view) {
        // settle is needed because the click usually starts a request whose callback changes the
        // screen.
        view.performClick();
        Host.settle();
    }

    private static void drawer(MainActivity main, int position) {
        ListView drawer = (ListView) main.findViewById(R.id.left_drawer);
        // The freshly built row and its position are passed, with the position also used as the
        // id. Position 1 opens the profile and position 3 the trip history.
        drawer.performItemClick(drawer.getAdapter().getView(position, null, drawer), position, position);
        Host.settle();
    }

    private static android.support.v4.app.Fragment frag(android.support.v4.app.FragmentActivity activity, String tag) {
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private static View screen(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    private static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    private static String error(View root, int id) {
        CharSequence error = ((EditText) root.findViewById(id)).getError();
        // Returns null when the field has no error, so assertNull checks that typing cleared it.
        return error == null ? null : error.toString();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The latest alert shown, progress dialogs aside. */
    private static AlertDialog alert() {
        // Shown dialogs are walked in order and the last match wins. ProgressDialog subclasses
        // AlertDialog, so it is excluded explicitly. Returns null if no alert was shown.
        AlertDialog latest = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog)) {
                latest = (AlertDialog) dialog;
            }
        }
        return latest;
    }

    private static String alertMessage() {
        return alert() == null ? null : shadowOf(alert()).getMessage().toString();
    }

    private static void yes() {
        // Assumes an alert is showing; otherwise alert() is null and this throws.
        tap(alert().getButton(DialogInterface.BUTTON_POSITIVE));
    }

    /** A finger moving across the view from one x to another (a tap when they are equal). */
    private static void swipe(View view, float fromX, float toX) {
        // Five events 10 ms apart with y fixed at 10, so any movement is horizontal. From 400 to
        // 50 the x values are 400, 312.5, 225, 137.5, 50: 350 px in 40 ms. That clears 100-pixel
        // distance and 100 px/s velocity thresholds like OnSwipeTouchListener's. Equal x values
        // move nowhere and read as a tap.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 10, 0));
        for (int i = 1; i <= 3; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 4, 10, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, toX, 10, 0));
        Host.settle();
    }

    /** EnterAddressActivity started as the caller asked: type, pick the first prediction, tap a found address. */
    private EnterAddressActivity searchAndPick(Intent started, String query, String pick) throws Exception {
        // setup runs the lifecycle up to resumed, and settle lets work queued at startup finish.
        EnterAddressActivity enter = Robolectric.buildActivity(EnterAddressActivity.class, started).setup().get();
        Host.settle();
        pickPrediction(enter, query);
        assertNotNull("the device geocoder found no place for " + query, frag(enter, "AddressListFragment"));
        ListView found = (ListView) frag(enter, "AddressListFragment").getView();
        // Clicks every found row whose text ends with pick. getChildAt(i) assumes child index
        // equals position, meaning all rows are laid out and the list is not scrolled.
        for (int i = 0; i < found.getCount(); i++) {
            if (String.valueOf(found.getItemAtPosition(i)).endsWith(pick)) {
                found.performItemClick(found.getChildAt(i), i, 0);
            }
        }
        Host.settle();
        return enter;
    }

    /** Types into the search field and picks the first prediction. */
    private static void pickPrediction(EnterAddressActivity enter, String query) throws Exception {
        AutoCompleteTextView search = (AutoCompleteTextView) enter.findViewById(R.id.etFavAddress);
        search.requestFocus();
        search.setText(query);
        // Predictions arrive asynchronously. This polls up to 200 times at 10 ms, about two
        // seconds, until the first suggestion starts with the query. A timeout is not asserted
        // here; the isPopupShowing check follows.
        for (int i = 0; i < 200 && (search.getAdapter().getCount() == 0 || !search.getAdapter().getItem(0).toString().startsWith(query)); i++) {
            Thread.sleep(10);
            Host.settle();
        }
        search.showDropDown();
        assertTrue(search.isPopupShowing());
        // The listener is called directly with null views and position 0, so it must work from the
        // adapter item alone.
        search.getOnItemClickListener().onItemClick(null, null, 0, 0);
        Host.settle();
    }

    private JSONArray favourites(User user, int type) throws Exception {
        // The drop-off flow saves type 2. Type 1 is what the location spinner lists and what
        // EXTRA_FAV_TYPE 1 asks for.
        return call("GET", "/api/FavouriteLocation?PersonID=" + user.getId() + "&FavType=" + type, null, auth(user)).getJSONArray("AddressList");
    }

    @Test
    public void addNewDropOffFindsAnAddressAndSavesItAsFavourite() throws Exception {
        User user = signedInUser("ana@example.com");
        MainActivity main = Host.launch().get();
        Spinner dropOff = spinner(main, R.id.spDropOff);
        // The last drop-off row starts EnterAddressActivity for a result, flagged to save a
        // favourite.
        tap(row(dropOff, dropOff.getCount() - 1).findViewById(R.id.tvAddress));
        Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
        assertTrue(started.getBooleanExtra(EnterAddressActivity.EXTRA_ADD_FAV, false));

        // A second match means the pick has to pick by text, not just take the only entry.
        Host.DeviceGeocoder.place("100", "Queen Street", "Auckland Central", "Auckland", -36.8474, 174.7657); // a second match
        EnterAddressActivity enter = searchAndPick(started, "Queen", "100 Queen St, Auckland Central, Auckland");
        // Fails if the geocoder lookup ran on the main thread.
        assertNotSame(Looper.getMainLooper().getThread(), Host.DeviceGeocoder.lookedUpOn);
        // Exactly one entry: the address list fragment was pushed once.
        assertEquals(1, enter.getSupportFragmentManager().getBackStackEntryCount());
        assertTrue(enter.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(enter).getResultCode());
        Intent result = shadowOf(enter).getResultIntent();
        Address saved = (Address) result.getSerializableExtra(EnterAddressActivity.EXTRA_ADDRESS);
        JSONObject fav = favourites(user, 2).getJSONObject(0);
        // The server's address ID for the picked place. The returned Address carries the
        // favourite's ID, not the address ID.
        assertEquals("1002", fav.getString("AddressID"));
        assertEquals(fav.getString("FavouriteID"), saved.getId());
        assertEquals(AUCKLAND, result.getStringExtra(EnterAddressActivity.EXTRA_FLEET_ID));

        // Hands the picker's result back to MainActivity as if it returned from the picker.
        shadowOf(main).receiveResult(started, Activity.RESULT_OK, result);
        Host.settle();
        assertEquals("100 Queen St, Auckland Central, Auckland", text(screen(main), R.id.tvDropOff));
    }

    @Test
    public void findSavesOnlyThePickedAddressThatIsShown() throws Exception {
        User user = signedInUser("ana@example.com");
        // Starts the picker with the extras a caller passes, without going through MainActivity.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EnterAddressActivity.class)
                .putExtra(EnterAddressActivity.EXTRA_CITY, "Auckland").putExtra(EnterAddressActivity.EXTRA_ADD_FAV, true)
                .putExtra(EnterAddressActivity.EXTRA_FLEET_ID, AUCKLAND).putExtra(EnterAddressActivity.EXTRA_FAV_TYPE, 1);
        EnterAddressActivity enter = Robolectric.buildActivity(EnterAddressActivity.class, intent).setup().get();
        Host.settle();
        View root = enter.getWindow().getDecorView();
        // An empty field and typed text that was never picked from predictions both count as
        // invalid. Typing clears the earlier error.
        tap(root.findViewById(R.id.tvFind));
        assertEquals("Invalid address", error(root, R.id.etFavAddress));
        type(root, R.id.etFavAddress, "Queen Street");
        assertNull(error(root, R.id.etFavAddress));
        tap(root.findViewById(R.id.tvFind));
        assertEquals("Invalid address", error(root, R.id.etFavAddress));

        // Empty house number: the saved display text below has no number in front.
        Host.DeviceGeocoder.place("", "Stanley Street", "Parnell", "Auckland", -36.8510, 174.7810);
        pickPrediction(enter, "Stanley");
        // Overtyping a found address makes it invalid again, and no favourite is stored.
        type(root, R.id.etFavAddress, "Queen Street"); // the user types another address over the one found
        tap(root.findViewById(R.id.tvFind));
        assertEquals("Invalid address", error(root, R.id.etFavAddress));
        assertFalse(enter.isFinishing());
        assertEquals(0, favourites(user, 1).length());

        pickPrediction(enter, "Stanley");
        tap(root.findViewById(R.id.tvFind));
        assertEquals("1007", favourites(user, 1).getJSONObject(0).getString("AddressID"));
        Address saved = (Address) shadowOf(enter).getResultIntent().getSerializableExtra(EnterAddressActivity.EXTRA_ADDRESS);
        assertEquals("Stanley St, Parnell, Auckland", saved.getDisplayAddress());
    }

    private int completedRide(User user, String from, String to) throws Exception {
        // Datenow books for now. The operator endpoint then completes the booking so it shows in
        // history. The UI shows the returned ID as 700000 plus the ID, for example 700005 for ID
        // 5.
        JSONObject booking = new JSONObject().put("PersonID", user.getId()).put("PickupAddressID", from).put("DropAddressID", to)
                .put("FleetID", AUCKLAND).put("VehicleTypeID", "11").put("People", 1).put("Datenow", true);
        String id = call("POST", "/api/Booking", booking.toString(), auth(user)).getString("ID");
        call("POST", "/operator/complete?BookingID=" + id, null, null);
        return Integer.parseInt(id);
    }

    private JSONArray history(User user) throws Exception {
        return call("GET", "/api/BookingHistory?PersonID=" + user.getId(), null, auth(user)).getJSONArray("BookingList");
    }

    @Test
    public void tripHistoryListsEmailsAndDeletesTrips() throws Exception {
        User user = signedInUser("ana@example.com");
        completedRide(user, "1001", "1004");
        int second = completedRide(user, "1002", "1005");
        MainActivity main = Host.launch().get();
        drawer(main, 3);
        ListView list = (ListView) main.findViewById(R.id.list_view);
        assertEquals(2, list.getCount());
        // A listed trip can be carried in an intent or a bundle.
        new java.io.ObjectOutputStream(new java.io.ByteArrayOutputStream()).writeObject(list.getItemAtPosition(0));

        // Row 0 is the newest trip, the second ride.
        View newest = list.getChildAt(0);
        // A tap at x 200 opens the row's details.
        swipe(newest.findViewById(R.id.llContainer), 200, 200);
        String shown = Host.texts(newest);
        assertTrue(shown, shown.contains("100 Queen St, Auckland Central, Auckland") && shown.contains("72 Victoria St W")
                && shown.contains(String.valueOf(700000 + second)) && shown.contains("Completed")
                && shown.contains(new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH).format(new Date())));

        // A left swipe brings the email and delete icons into reach.
        swipe(newest.findViewById(R.id.llContainer), 400, 50);
        tap(newest.findViewById(R.id.ivEmail));
        Intent chooser = shadowOf(main).getNextStartedActivity();
        // The app starts a chooser, which wraps the email intent in EXTRA_INTENT.
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("mailto", email.getData().getScheme());
        assertTrue(email.getStringExtra(Intent.EXTRA_SUBJECT).endsWith("BookingRef No. " + (700000 + second)));
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).contains("Pick Up: 100 Queen St, Auckland Central, Auckland"));
        assertEquals("ana@example.com", email.getStringArrayExtra(Intent.EXTRA_CC)[0]);

        // Deleting on the server first makes the app's own delete get a "No rows found" reply.
        // That reply is shown as an alert and both rows stay.
        call("DELETE", "/api/BookingHistory?BookingID=" + second, null, auth(user));
        tap(newest.findViewById(R.id.ivDelete));
        assertEquals("No rows found", alertMessage());
        assertEquals(2, list.getCount());

        View older = list.getChildAt(1);
        swipe(older.findViewById(R.id.llContainer), 400, 50);
        tap(older.findViewById(R.id.ivDelete));
        assertEquals(1, list.getCount());
        // Zero because the second trip was already deleted on the server.
        assertEquals(0, history(user).length());
    }

    @Test
    public void tripsDeletedBeforeTheFirstReplyAreBothRemoved() throws Exception {
        User user = signedInUser("ana@example.com");
        completedRide(user, "1001", "1004");
        completedRide(user, "1002", "1005");
        MainActivity main = Host.launch().get();
        drawer(main, 3);
        ListView list = (ListView) main.findViewById(R.id.list_view);
        View newest = list.getChildAt(0);
        View older = list.getChildAt(1);
        swipe(newest.findViewById(R.id.llContainer), 400, 50);
        swipe(older.findViewById(R.id.llContainer), 400, 50);
        // Requests are sent while their replies are held. Both deletes go out before either reply,
        // and replies.run delivers them. Both rows must go even though positions shift after the
        // first removal.
        Runnable replies = Host.holdBackgroundWork();
        newest.findViewById(R.id.ivDelete).performClick();
        older.findViewById(R.id.ivDelete).performClick();
        replies.run();
        assertEquals(0, list.getCount());
        assertEquals(0, history(user).length());
    }

    @Test
    public void historyRefusedByTheServerLogsOut() throws Exception {
        User user = signedInUser("ana@example.com");
        MainActivity main = Host.launch().get();
        // Changing the password on the server makes the stored credentials stale. The session
        // looks active until the history request is refused; then the login screen opens and the
        // session ends.
        call("PUT", "/api/User", new JSONObject().put("ID", user.getId()).put("EMail", "ana@example.com").put("Password", "changed1").toString(), auth(user));
        Host.settle();
        assertTrue(new Session(main).isActive());
        drawer(main, 3);
        assertTrue(frag(main, "LoginTabFragment").isAdded());
        assertFalse(new Session(main).isActive());
    }

    private View openProfileEditor(MainActivity main) {
        drawer(main, 1);
        tap(main.findViewById(R.id.ivEdit));
        return frag(main, "SettingsEditFragment").getView();
    }

    private void enterPin(View edit) {
        // The PIN is split over four single-digit fields.
        type(edit, R.id.etPin1, "1");
        type(edit, R.id.etPin2, "2");
        type(edit, R.id.etPin3, "3");
        type(edit, R.id.etPin4, "4");
    }

    @Test
    public void profileShowsEditsAndSetsThePaymentPin() throws Exception {
        User user = signedInUser("ana@example.com");
        // A Booker who collects loyalty points keeps both through an edit.
        call("PUT", "/api/User", new JSONObject().put("ID", user.getId()).put("FirstName", "Ana").put("LastName", "Lee").put("Phone", "0211234567")
                .put("EMail", "ana@example.com").put("AccountType", 2).put("LoyaltySW", true).toString(), auth(user));
        // Seeded with AccountType 2 and LoyaltySW so the second edit can check they are kept.
        MainActivity main = Host.launch().get();
        drawer(main, 1);
        assertEquals("Ana Lee", text(screen(main), R.id.tvFullName));
        assertEquals("0211234567", text(screen(main), R.id.tvNumber));

        View edit = openProfileEditor(main);
        assertEquals("ana@example.com", text(edit, R.id.etEmail));
        type(edit, R.id.etFirstName, "Anna");
        type(edit, R.id.etPhone, "0277654321");
        enterPin(edit);
        // The centre button submits the form and yes confirms the prompt.
        tap(main.getCenterButton());
        yes();

        JSONObject stored = call("GET", "/api/User?id=" + user.getId(), null, auth(user));
        assertEquals("Anna", stored.getString("FirstName"));
        assertEquals("0277654321", stored.getString("Phone"));
        // The server and the session store the PIN as "YES", not as the digits.
        assertEquals("YES", stored.getString("PIN"));
        assertEquals("Anna Lee", text(screen(main), R.id.tvFullName));
        assertEquals("YES", new Session(main).getAuthorizedUser().getPin());

        // This edit leaves the PIN fields empty, but the stored PIN stays set.
        edit = openProfileEditor(main);
        type(edit, R.id.etPhone, "0219998877");
        tap(main.getCenterButton());
        yes();
        stored = call("GET", "/api/User?id=" + user.getId(), null, auth(user));
        assertEquals("0219998877", stored.getString("Phone"));
        assertEquals("YES", stored.getString("PIN"));
        assertEquals(2, stored.getInt("AccountType"));
        assertTrue(stored.getBoolean("LoyaltySW"));
    }

    @Test
    public void profileEditRefusesBadInputsAndATakenEmail() throws Exception {
        User user = signedInUser("ana@example.com");
        // A second account, registered without authorization, whose email is reused below.
        call("POST", "/api/User", new JSONObject().put("EMail", "bo@example.com").put("Password", "secret2").toString(), null);
        MainActivity main = Host.launch().get();
        View edit = openProfileEditor(main);
        type(edit, R.id.etFirstName, "");
        type(edit, R.id.etPhone, "12");
        type(edit, R.id.etEmail, "not-an-email");
        type(edit, R.id.etPassword, "abc");
        // Every field is checked; an empty PIN is an error too. No alert appears because the
        // confirmation is never reached.
        tap(main.getCenterButton());
        assertEquals("Invalid first name", error(edit, R.id.etFirstName));
        assertEquals("Invalid phone number", error(edit, R.id.etPhone));
        assertEquals("Invalid email", error(edit, R.id.etEmail));
        assertEquals("Invalid password must be at least 6 characters", error(edit, R.id.etPassword));
        assertEquals("Invalid PIN", error(edit, R.id.etPin1));
        assertNull(alert());

        type(edit, R.id.etFirstName, "Ana");
        type(edit, R.id.etPhone, "0211234567");
        type(edit, R.id.etEmail, "bo@example.com");
        type(edit, R.id.etPassword, "secret1");
        enterPin(edit);
        tap(main.getCenterButton());
        yes();
        // The server refuses the taken email. The editor stays open and the stored email does not
        // change.
        assertEquals("Email already Exists", alertMessage());
        assertTrue(frag(main, "SettingsEditFragment").isVisible());
        assertEquals("ana@example.com", call("GET", "/api/User?id=" + user.getId(), null, auth(user)).getString("EMail"));
    }

    @Test
    public void favouriteLocationsListAddAndRemove() throws Exception {
        User user = signedInUser("ana@example.com");
        // Seeds one type 1 favourite. The spinner then has 2 rows: this one and the add row.
        call("POST", "/api/FavouriteLocation", new JSONObject().put("PersonID", user.getId()).put("FavType", 1).put("AddressID", "1004").toString(), auth(user));
        MainActivity main = Host.launch().get();
        drawer(main, 1);
        Spinner locations = spinner(main, R.id.spLocations);
        assertEquals(2, locations.getCount());
        assertEquals("72 Ponsonby Rd, Ponsonby, Auckland", text(row(locations, 0), R.id.tvAddress));

        // Row 1 is the add row. The new address then goes to row 0 and the seeded one moves to row
        // 1.
        tap(row(locations, 1).findViewById(R.id.llAddressView));
        Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
        EnterAddressActivity enter = searchAndPick(started, "Queen", "1 Queen St, Auckland Central, Auckland");
        shadowOf(main).receiveResult(started, Activity.RESULT_OK, shadowOf(enter).getResultIntent());
        Host.settle();
        assertEquals(3, locations.getCount());
        assertEquals("1 Queen St, Auckland Central, Auckland", text(row(locations, 0), R.id.tvAddress));
        assertEquals(2, favourites(user, 1).length());

        View ponsonby = row(locations, 1);
        // The menu view reveals the remove icon. The left favourite, 1001, is the one just added.
        tap(ponsonby.findViewById(R.id.llMenuView));
        tap(ponsonby.findViewById(R.id.ivRemoveFav));
        yes();
        assertEquals(2, locations.getCount());
        JSONArray left = favourites(user, 1);
        assertEquals(1, left.length());
        assertEquals("1001", left.getJSONObject(0).getString("AddressID"));
    }

    private JSONArray bookees(User user) throws Exception {
        return call("GET", "/api/FavouriteBookee?PersonID=" + user.getId(), null, auth(user)).getJSONArray("Bookees");
    }

    @Test
    public void favouritePassengersAddEditAndRemove() throws Exception {
        User user = signedInUser("ana@example.com");
        MainActivity main = Host.launch().get();
        drawer(main, 1);
        Spinner bookees = spinner(main, R.id.spBookees);
        // Row 0 is the add row while no passenger is saved.
        tap(row(bookees, 0).findViewById(R.id.tvAddress));
        View form = frag(main, "BookeeFragment").getView();
        type(form, R.id.etMobileNumber, "12");
        tap(main.getCenterButton());
        assertEquals("Invalid Name", error(form, R.id.etBookeeName));
        assertEquals("Invalid Phone", error(form, R.id.etMobileNumber));
        assertEquals(0, bookees(user).length());

        type(form, R.id.etBookeeName, "Mia");
        type(form, R.id.etMobileNumber, "0219876543");
        tap(main.getCenterButton());
        // Looked up again after saving instead of reusing the earlier spinner reference.
        bookees = spinner(main, R.id.spBookees);
        assertEquals(2, bookees.getCount());
        assertEquals("Mia", text(row(bookees, 0), R.id.tvAddress));

        // Tapping a saved passenger opens the form filled in, and saving changes that passenger
        // instead of adding one.
        tap(row(bookees, 0).findViewById(R.id.tvAddress));
        form = frag(main, "BookeeFragment").getView();
        assertEquals("0219876543", text(form, R.id.etMobileNumber));
        type(form, R.id.etBookeeName, "Mia Tan");
        tap(main.getCenterButton());
        assertEquals("Mia Tan", bookees(user).getJSONObject(0).getString("Name"));

        bookees = spinner(main, R.id.spBookees);
        View mia = row(bookees, 0);
        tap(mia.findViewById(R.id.llMenuView));
        tap(mia.findViewById(R.id.ivRemoveFav));
        yes();
        assertEquals("Successfully removed favourite", alertMessage());
        assertEquals(1, bookees.getCount());
        assertEquals(0, bookees(user).length());
    }

    private JSONArray cards(User user) throws Exception {
        return call("GET", "/api/PaymentCard?PersonID=" + user.getId(), null, auth(user)).getJSONArray("TokenPaymentOpts");
    }

    /**
     * Marks the PIN as set only in the local session, which is what the app reads before card
     * flows.
     */
    private User userWithPin() throws Exception {
        User user = signedInUser("ana@example.com");
        user.setPin("YES");
        new Session(RuntimeEnvironment.getApplication()).authorize(user);
        return user;
    }

    @Test
    public void taxiChargeCardNeedsAPinThenIsAddedAndRemoved() throws Exception {
        User user = signedInUser("ana@example.com");
        MainActivity main = Host.launch().get();
        drawer(main, 1);
        // Without a PIN, the add row shows an alert and the profile editor instead of the card
        // form. After the PIN is saved, the same tap opens the form.
        tap(row(spinner(main, R.id.ndspTaxiChargeCard), 0).findViewById(R.id.tvAddress));
        assertEquals("Before we proceed, please ensure you have a payment PIN set", alertMessage());
        assertNull(frag(main, "AddTaxiCCFrag"));
        enterPin(frag(main, "SettingsEditFragment").getView());
        tap(main.getCenterButton());
        yes();
        tap(row(spinner(main, R.id.ndspTaxiChargeCard), 0).findViewById(R.id.tvAddress));
        View form = frag(main, "AddTaxiCCFrag").getView();
        // This number and the one below differ only in the last digit. This one gets a field
        // error, and nothing reaches the server.
        type(form, R.id.etCardNumber, "4111-1111-1111-1112");
        type(form, R.id.etExpiryMonth, "12");
        type(form, R.id.etExpiryYear, "30");
        type(form, R.id.etNickName, "Work");
        tap(main.getCenterButton());
        assertEquals("Invalid card number", error(form, R.id.etCardNumber));
        assertEquals(0, cards(user).length());

        type(form, R.id.etCardNumber, "4111-1111-1111-1111");
        tap(main.getCenterButton());
        assertEquals("Card added successfully", alertMessage());
        assertEquals("Work", cards(user).getJSONObject(0).getString("Nickname"));
        Spinner taxi = spinner(main, R.id.ndspTaxiChargeCard);
        assertEquals("Work", text(row(taxi, 0), R.id.tvAddress));
        tap(row(taxi, 0).findViewById(R.id.tvAddress));
        // Tapping a saved card goes back to the settings screen; it does not open the form.
        assertTrue(frag(main, "SettingsFragment").isVisible());

        View card = row(taxi, 0);
        tap(card.findViewById(R.id.llMenuView));
        tap(card.findViewById(R.id.ivRemoveFav));
        yes();
        assertEquals(1, taxi.getCount());
        assertEquals(0, cards(user).length());
    }

    /** Opens the card gateway from the credit card ADD NEW row and lets the WebView follow the gateway's redirect. */
    private void gateway(MainActivity main, User user) throws Exception {
        // The WebView loads the gateway with a Basic authorization header. The test fetches the
        // same path and query through call and reads Location from the reply. It then hands that
        // Location to the WebViewClient as the redirect.
        tap(row(spinner(main, R.id.ndspCreditCard), 0).findViewById(R.id.tvAddress));
        WebView web = (WebView) main.findViewById(R.id.webview);
        String asked = shadowOf(web).getLastLoadedUrl();
        assertTrue(shadowOf(web).getLastAdditionalHttpHeaders().get("Authorization").startsWith("Basic "));
        String location = call("GET", new URL(asked).getFile(), null, auth(user)).getString("Location");
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, location);
        Host.settle();
    }

    @Test
    public void creditCardGatewayDeclinesThenAcceptsAndSaves() throws Exception {
        User user = userWithPin();
        MainActivity main = Host.launch().get();
        drawer(main, 1);
        gateway(main, user);
        // With the default gateway every card is declined: a toast, the web view closed and no
        // card stored.
        assertEquals("Card declined", ShadowToast.getTextOfLatestToast());
        assertNull(frag(main, "CCWebviewFrag"));
        assertEquals(0, cards(user).length());

        // The gateway now accepts only this user.
        BackendServer.gatewayAccepts = personId -> personId.equals(user.getId());
        gateway(main, user);
        // On acceptance the app asks for a nickname in an alert, then saves the card with CardType
        // 1.
        AlertDialog nickname = alert();
        ((EditText) nickname.findViewById(R.id.etNickName)).setText("Visa");
        tap(nickname.findViewById(R.id.tvDone));
        assertEquals("Card added successfully", alertMessage());
        JSONObject card = cards(user).getJSONObject(0);
        assertEquals(1, card.getInt("CardType"));
        assertEquals("Visa", card.getString("Nickname"));
        assertEquals("Visa", text(row(spinner(main, R.id.ndspCreditCard), 0), R.id.tvAddress));
    }
}
