/*
 * Drives MainActivity under Robolectric through the My Bookings flows and checks both what the
 * screens show and the booking records read back from the server with call(). Each test starts
 * signed in: signIn keeps the user's id and the id:secret1 credential that every server call
 * reuses, and closeApp pauses, stops and destroys every activity that start() built. Book, drawer,
 * tap and answer each act on the UI and then settle Host, so queued work has run before the next
 * assertion. Tests seed or change server state with call() (favourites, user updates, bookings,
 * operator dispatch and complete) and read it back through live() or the booking history.
 */
package com.zenmero.bluebubble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zenmero.bluebubble.models.Booking;
import com.zenmero.bluebubble.views.PendingRideDialogClass;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Jobs 13-16 and 18: My Bookings (pending rides, pay now, live bookings), the cancel notification, rating the last ride. */
public class MyBookingsJobsTest extends AppTest {

    /**
     * Fleet id sent with every booking these tests create, both in bookedOnServer and in
     * lastCompletedRideIsRatedOnce, and set on each pending ride that pendingTab stores.
     */
    private static final String FLEET = "fb28a190-2435-43ee-a745-ffa7a08799cc";
    /**
     * Holds every controller that start() builds, so closeApp can destroy each one even when a
     * test launches the app several times, as the cancel-notification test does three times.
     */
    private final List<ActivityController<MainActivity>> started = new ArrayList<>();
    private String userId;
    private String auth;

    @Before
    public void signIn() throws Exception {
        userId = signedInUser("ana@example.com").getId();
        // The user's id and the password joined by a colon; every call() in these tests passes
        // this as its credential.
        auth = userId + ":secret1";
    }

    @After
    public void closeApp() {
        // Teardown walks the lifecycle in reverse (pause, stop, destroy) for each activity started
        // during the test.
        for (ActivityController<MainActivity> c : started) {
            c.pause().stop().destroy();
        }
    }

    private MainActivity start(Intent intent) {
        // setup() takes the activity up to resumed; settling afterwards runs the work it queued,
        // so callers get a loaded screen.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, intent).setup();
        started.add(c);
        Host.settle();
        return c.get();
    }

    /** Home: a favourite drop-off picked from its spinner, BOOK; the estimate stores the pending ride and My Bookings shows it. */
    private PendingRideDialogClass book(MainActivity activity) {
        Spinner drop = (Spinner) activity.findViewById(R.id.spDropOff);
        // Selects the drop-off by clicking the address view inside row 0 of the drop-down, which
        // is the favourite that launchWithFavouriteDropOff posted.
        drop.getAdapter().getDropDownView(0, null, drop).findViewById(R.id.tvAddress).performClick();
        activity.getCenterButton().performClick();
        Host.settle();
        // The cast expects the pending-ride dialog to be the newest dialog; any other dialog shown
        // last makes it throw ClassCastException.
        return (PendingRideDialogClass) ShadowDialog.getLatestDialog();
    }

    private MainActivity launchWithFavouriteDropOff() throws Exception {
        // Posted before the activity starts, so the home spinner already lists this address;
        // FavType 2 is the same type that the second test queries back.
        call("POST", "/api/FavouriteLocation", new JSONObject().put("AddressID", "1005").put("FavType", 2).toString(), auth);
        return start(null);
    }

    private void drawer(MainActivity activity, int row) {
        ListView list = (ListView) activity.findViewById(R.id.left_drawer);
        // Row doubles as both position and id. Rows used here: 0 returns home (where book() works
        // again), 2 opens My Bookings and 4 opens rating.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        Host.settle();
    }

    private void tap(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        Host.settle();
    }

    /** The last alert shown (progress dialogs aside), if it is still up. */
    private static AlertDialog lastAlert() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Walks from newest to oldest. ProgressDialog is a subclass of AlertDialog, so it has to
        // be excluded explicitly.
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i) instanceof AlertDialog && !(shown.get(i) instanceof ProgressDialog)) {
                // Only the newest alert is considered: if it has been dismissed the result is
                // null, even when an older alert is still showing.
                return shown.get(i).isShowing() ? (AlertDialog) shown.get(i) : null;
            }
        }
        return null;
    }

    private static String alert() {
        AlertDialog d = lastAlert();
        // Returns null when no alert is up, so assertEquals on an expected message fails with a
        // readable difference.
        return d == null ? null : shadowOf(d).getMessage().toString();
    }

    private void answer(int button) {
        // Throws NullPointerException when no alert is showing. The tests pass BUTTON_NEGATIVE for
        // the confirming answer.
        lastAlert().getButton(button).performClick();
        Host.settle();
    }

    /** The user's details changed on the server, as from another device. */
    private void updateUser(String key, String value) throws Exception {
        // Sends the whole profile each time; the final put replaces any field of the same name, so
        // updateUser("PIN", "1234") keeps the other details and adds the PIN.
        call("PUT", "/api/User", new JSONObject().put("ID", userId).put("FirstName", "Ana").put("LastName", "Lee").put("Phone", "0211234567")
                .put("EMail", "ana@example.com").put("AccountType", 1).put(key, value).toString(), auth);
    }

    private JSONArray live() throws Exception {
        // Only live bookings for this user; the tests assert on the length of this array.
        return call("GET", "/api/Booking?PersonID=" + userId + "&Live=true", null, auth).getJSONArray("BookingList");
    }

    private String bookedOnServer() throws Exception {
        // Same pickup 1001 and drop 1005 as the pending rides; Datenow true asks for a ride now.
        JSONObject body = new JSONObject().put("PickupAddressID", "1001").put("DropAddressID", "1005").put("FleetID", FLEET)
                .put("VehicleTypeID", "11").put("Datenow", true);
        return call("POST", "/api/Booking", body.toString(), auth).getString("ID");
    }

    private static MyRidesTabFragment myBookings(MainActivity activity) {
        // Both tag lookups return null until the fragment is added, and the callers then fail with
        // NullPointerException.
        return (MyRidesTabFragment) activity.getSupportFragmentManager().findFragmentByTag("MyRidesTabFragment");
    }

    private static Fragment confirmed(MainActivity activity) {
        return myBookings(activity).getChildFragmentManager().findFragmentByTag("MyConfirmedRidesFragment");
    }

    /** What the confirmed tab shows, once laid out (its 30 s refresh may have just replaced the rows). */
    private static String confirmedTab(MainActivity activity) {
        // The flows that end on a booking are expected to land on tab index 1, the confirmed tab.
        assertEquals(1, myBookings(activity).getTabHost().getCurrentTab());
        // Advances the main looper by 50 ms so the tab's rows are laid out before their texts are
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        return Host.texts(confirmed(activity).getView());
    }

    private static List<Marker> markers(MainActivity activity) {
        // The map's markers stand for assigned vehicles: none while a booking is only Booked, and
        // one after dispatch.
        return ((SupportMapFragment) myBookings(activity).getChildFragmentManager().findFragmentById(R.id.flMyRidesMap)).getMap().getMarkers();
    }

    @Test
    public void pendingRidePaidToTheDriverIsLiveAndACancelledOneIsGone() throws Exception {
        MainActivity activity = launchWithFavouriteDropOff();
        PendingRideDialogClass dialog = book(activity);
        String shown = Host.texts(dialog.getWindow().getDecorView());
        // The dialog's own text is the failure message; $5.52 is the estimated charge for this
        // route.
        assertTrue(shown, dialog.isShowing() && shown.contains("1 Queen St") && shown.contains("72 Victoria St W") && shown.contains("$5.52"));

        tap(dialog, R.id.bPayDriver);
        assertFalse(dialog.isShowing());
        // Paying the driver books straight away, with no PaymentID on the record, and removes the
        // ride from the local pending store.
        JSONArray live = live();
        assertEquals(1, live.length());
        assertEquals("Booked", live.getJSONObject(0).getString("LastStatus"));
        assertTrue(live.getJSONObject(0).isNull("PaymentID"));
        assertTrue(activity.getPendingRidesDataSource().getAllItems().isEmpty());
        String tab = confirmedTab(activity);
        // The confirmed tab lists the booking by its MTDataID and its drop-off street.
        assertTrue(tab, tab.contains(live.getJSONObject(0).getString("MTDataID")) && tab.contains("72 Victoria St W"));

        // Back on home, a second ride is booked and then cancelled from its dialog.
        drawer(activity, 0);
        dialog = book(activity);
        tap(dialog, R.id.tvCancel);
        answer(DialogInterface.BUTTON_NEGATIVE); // "Yes"
        assertFalse(dialog.isShowing());
        assertTrue(activity.getPendingRidesDataSource().getAllItems().isEmpty());
        // The live count stays at 1, so the cancelled ride never reached the server.
        assertEquals(1, live().length());
    }

    @Test
    public void pendingRideTheServerRefusesStaysPendingWithItsErrorAndA401LogsOut() throws Exception {
        MainActivity activity = launchWithFavouriteDropOff();
        PendingRideDialogClass dialog = book(activity);
        String favourite = call("GET", "/api/FavouriteLocation?FavType=2", null, auth).getJSONArray("AddressList").getJSONObject(0).getString("FavouriteID");
        // Deleting the favourite after the estimate leaves the pending ride pointing at an address
        // the server no longer has.
        call("DELETE", "/api/FavouriteLocation?FavouriteID=" + favourite, null, auth);

        tap(dialog, R.id.bPayDriver);
        assertEquals("Address not found", alert());
        assertEquals(0, live().length());
        // The refused ride stays stored locally, and the server holds no booking.
        assertEquals(1, activity.getPendingRidesDataSource().getAllItems().size());

        // Changing the password on the server makes the app's stored credential fail on its next
        // request.
        updateUser("Password", "changed1");
        drawer(activity, 2);
        // Opening My Bookings is expected to bring up a dialog that has a pay-driver button;
        // paying from it hits the now-rejected credential.
        tap(ShadowDialog.getLatestDialog(), R.id.bPayDriver);
        // The rejected request logs out: the login screen shows and the pending store is emptied.
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("LoginTabFragment").isVisible());
        assertTrue(activity.getPendingRidesDataSource().getAllItems().isEmpty());
    }

    /** My Bookings with the given number of rides stored (as BookingFormFragment stores one after the estimate), on its pending tab. */
    private ListView pendingTab(MainActivity activity, int rides) {
        drawer(activity, 2);
        // Stores rides straight into the data source, skipping the estimate; an empty When
        // together with Datenow true marks each as a ride for now.
        for (int i = 0; i < rides; i++) {
            Booking ride = new Booking();
            ride.setFleetID(FLEET);
            ride.setPickupAddressID("1001");
            ride.setPickupAddressName("1 Queen St, Auckland Central, Auckland");
            ride.setDropAddressID("1005");
            ride.setDropAddressName("72 Victoria St W, Auckland Central, Auckland");
            ride.setVehicleTypeID("11");
            ride.setVehicleType("Sedan");
            ride.setPersonID(userId);
            ride.setWhen("");
            ride.setDatenow(true);
            ride.setChargeIncludingTolls(5.52);
            activity.getPendingRidesDataSource().addToPendingRides(ride);
        }
        MyRidesTabFragment tabs = myBookings(activity);
        // Tab 0 is the pending tab; the fragment's root view is the ListView itself.
        tabs.getTabHost().getTabWidget().getChildTabViewAt(0).performClick();
        Host.settle();
        return (ListView) tabs.getChildFragmentManager().findFragmentByTag("MyPendingRidesFragment").getView();
    }

    @Test
    public void pendingTabPaysTheDriverForARideFromItsRow() throws Exception {
        MainActivity activity = start(null);
        View pending = pendingTab(activity, 1);
        assertTrue(Host.texts(pending), Host.texts(pending).contains("72 Victoria St W") && Host.texts(pending).contains("$5.52"));
        ((ListView) pending).getChildAt(0).findViewById(R.id.bPayDriver).performClick();
        assertEquals("Book", activity.getCenterButtonText().getText().toString());
        activity.getCenterButton().performClick();
        Host.settle();
        assertEquals(1, live().length());
        assertTrue(activity.getPendingRidesDataSource().getAllItems().isEmpty());
        assertTrue(confirmedTab(activity).contains(live().getJSONObject(0).getString("MTDataID")));
    }

    @Test
    public void pendingTabBooksTheLaterRideWhenTheEarlierIsCancelledBeforeTheReply() throws Exception {
        MainActivity activity = start(null);
        ListView pending = pendingTab(activity, 2);
        // getView builds a fresh view for row 1, the later ride, and tapping Pay driver on it
        // chooses that ride.
        pending.getAdapter().getView(1, null, pending).findViewById(R.id.bPayDriver).performClick();
        // Taken after the choice but before the centre button is pressed, so the booking request's
        // reply is held back until reply.run().
        Runnable reply = Host.holdBackgroundWork();
        activity.getCenterButton().performClick();
        // While the reply is held, the earlier ride in row 0 is cancelled and the cancel is
        // confirmed.
        pending.getAdapter().getView(0, null, pending).findViewById(R.id.tvCancel).performClick();
        answer(DialogInterface.BUTTON_NEGATIVE); // "Yes"
        reply.run();
        // One live booking and an empty list show that the later ride was booked and the earlier
        // one removed.
        assertEquals(1, live().length());
        assertEquals(0, pending.getAdapter().getCount());
        assertTrue(activity.getPendingRidesDataSource().getAllItems().isEmpty());
    }

    @Test
    public void pendingTabKeepsTheTappedPaymentChosenAfterScrolling() throws Exception {
        MainActivity activity = start(null);
        // Twelve rides are more than fit on screen, so setSelection(11) scrolls and the list
        // recycles row views.
        ListView pending = pendingTab(activity, 12);
        pending.setSelection(11);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        // After the scroll, the last child on screen is row 11.
        TextView payNow = (TextView) pending.getChildAt(pending.getChildCount() - 1).findViewById(R.id.bPayNow);
        payNow.performClick();
        assertEquals("Confirm", activity.getCenterButtonText().getText().toString());
        // The tapped Pay now turns light gray and the centre button reads Confirm; these are the
        // choice that must survive the recycling.
        assertEquals(activity.getResources().getColor(R.color.tcc_light_gray), payNow.getCurrentTextColor());
    }

    @Test
    public void payNowWithATaxichargeCardAndPinBooksWithTheCard() throws Exception {
        updateUser("PIN", "1234");
        // CardType 2 is the taxicharge card; its nickname Work is what the card spinner's first
        // row shows.
        String card = call("POST", "/api/PaymentCard", new JSONObject().put("PersonID", userId).put("CardType", 2).put("CardNickName", "Work")
                .put("TaxiCardNumber", "6001234567890123").put("TaxiCardExpMonth", "12").put("TaxiCardExpYear", "2030").toString(), auth).getString("ID");
        MainActivity activity = launchWithFavouriteDropOff();
        tap(book(activity), R.id.bPayNow);
        PaymentFragment payment = (PaymentFragment) activity.getSupportFragmentManager().findFragmentByTag("PaymentFragment");
        View screen = payment.getView();
        assertEquals("BOOK", activity.getCenterButtonText().getText().toString());

        activity.getCenterButton().performClick();
        // With the PIN fields still empty, the first field gets the Invalid PIN error and nothing
        // is sent.
        assertEquals("Invalid PIN", ((EditText) screen.findViewById(R.id.etPin1)).getError().toString());
        pin(screen, "1234");
        activity.getCenterButton().performClick();
        // With a valid PIN but no card chosen, an alert asks for a payment option.
        assertEquals("Please select a payment option", alert());

        Spinner cards = (Spinner) screen.findViewById(R.id.ndspTaxiChargeCard);
        TextView row = (TextView) cards.getAdapter().getDropDownView(0, null, cards).findViewById(R.id.tvAddress);
        assertEquals("Work", row.getText().toString());
        row.performClick();
        pin(screen, "9999");
        // Wrong PIN 9999 against the stored 1234 reaches the server, which answers Incorrect PIN
        // and books nothing.
        activity.getCenterButton().performClick();
        Host.settle();
        assertEquals("Incorrect PIN", alert());
        assertEquals(0, live().length());

        pin(screen, "1234");
        activity.getCenterButton().performClick();
        Host.settle();
        JSONArray live = live();
        assertEquals(1, live.length());
        // The successful booking carries the card's id as PaymentID and is marked paid.
        assertEquals(card, live.getJSONObject(0).getString("PaymentID"));
        assertTrue(live.getJSONObject(0).getBoolean("Paid"));
        assertTrue(activity.getPendingRidesDataSource().getAllItems().isEmpty());
        assertTrue(confirmedTab(activity).contains(live.getJSONObject(0).getString("MTDataID")));
    }

    private static void pin(View screen, String digits) {
        // Writes one digit into each of the four PIN fields; a string shorter than four characters
        // makes substring throw.
        int[] ids = {R.id.etPin1, R.id.etPin2, R.id.etPin3, R.id.etPin4};
        for (int i = 0; i < 4; i++) {
            ((EditText) screen.findViewById(ids[i])).setText(digits.substring(i, i + 1));
        }
    }

    @Test
    public void liveBookingShowsItsVehicleAfterARefreshAndIsCancelledFromItsRow() throws Exception {
        // The server's id maps to the shown reference number, 700000 plus the id: for example, id
        // 5 shows as 700005.
        String id = bookedOnServer();
        MainActivity activity = start(null);
        drawer(activity, 2);
        Thread.sleep(600); // the list's own first refresh, half a second in, is over before the user acts
        Host.settle();
        String tab = confirmedTab(activity);
        assertTrue(tab, tab.contains(String.valueOf(700000 + Integer.parseInt(id))) && tab.contains("Booked"));
        // A booking that is only Booked shows no vehicle marker.
        assertTrue(markers(activity).isEmpty());

        // The operator endpoint takes no credential; it dispatches the booking with a vehicle at
        // -36.85, 174.76.
        call("GET", "/operator/dispatch?BookingID=" + id + "&Lat=-36.85&Lng=174.76", null, null);
        pull(confirmed(activity).getView());
        Host.settle();
        assertTrue(confirmedTab(activity).contains("Dispatched"));
        assertEquals(1, markers(activity).size());
        assertEquals(-36.85, markers(activity).get(0).getPosition().latitude, 1e-9);
        assertEquals(174.76, markers(activity).get(0).getPosition().longitude, 1e-9);

        ListView list = (ListView) confirmed(activity).getView().findViewById(android.R.id.list);
        // Skipping the header views makes the index point at the first booking row.
        list.getAdapter().getView(list.getHeaderViewsCount(), null, list).findViewById(R.id.tvCancel).performClick();
        answer(DialogInterface.BUTTON_NEGATIVE); // "Yes"
        // Cancelling from the row removes the booking on the server, clears its Dispatched row and
        // removes the marker.
        assertEquals(0, live().length());
        assertFalse(confirmedTab(activity).contains("Dispatched"));
        assertTrue(markers(activity).isEmpty());

        // With the server down, a pull must still end the refresh and not leave the spinner
        // running.
        server.stop(); // no network
        pull(confirmed(activity).getView());
        Host.settle();
        assertFalse(((PullToRefreshListView) confirmed(activity).getView()).isRefreshing());
    }

    /** The user pulls the list down and lets go. */
    private static void pull(View view) {
        // Every event shares one timestamp: the finger goes down at y 10, makes 20 moves from 30
        // to 410 in steps of 20, and lifts at 410, a 400-pixel drag.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int y = 30; y <= 410; y += 20) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 410, 0));
    }

    @Test
    public void cancelNotificationCancelsTheBookingOnceAndShowsTheServersAnswerAfter() throws Exception {
        String id = bookedOnServer();
        // The No action leaves the booking live.
        start(new Intent().putExtra("extra.action", MainActivity.REQUEST_BOOKING_CANCEL_NO).putExtra("extra.booking.id", id));
        assertEquals(1, live().length());
        Intent intent = new Intent().putExtra("extra.action", MainActivity.REQUEST_BOOKING_CANCEL_YES)
                .putExtra("extra.notification.id", 7).putExtra("extra.booking.id", id);
        MainActivity activity = start(intent);
        // The Yes action with notification id 7 cancels the booking, shows the server's reply and
        // opens My Bookings.
        assertEquals("Booking canceled", alert());
        assertEquals(0, live().length());
        assertTrue(myBookings(activity).isVisible());

        start(intent);
        // Replaying the same intent in a new activity gets the server's refusal instead of a
        // second cancel.
        assertEquals("This booking can no longer be cancelled", alert());
    }

    @Test
    public void lastCompletedRideIsRatedOnce() throws Exception {
        String id = bookedOnServer();
        call("POST", "/api/Booking", new JSONObject().put("PickupAddressID", "1001").put("DropAddressID", "1005").put("FleetID", FLEET)
                .put("VehicleTypeID", "11").put("When", "2025-05-01T10:00").toString(), auth); // a time without seconds
        MainActivity activity = start(null);
        drawer(activity, 4);
        // With no booking completed, the rate entry shows only an alert and adds no rating screen.
        assertEquals("You have no completed trips you can rate", alert());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("RateMyRideFragment"));

        // Completing the first booking makes it the ride to rate; its reference number follows the
        // same 700000 plus id rule.
        call("GET", "/operator/complete?BookingID=" + id, null, null);
        drawer(activity, 4);
        View screen = activity.getSupportFragmentManager().findFragmentByTag("RateMyRideFragment").getView();
        assertEquals(String.valueOf(700000 + Integer.parseInt(id)), ((TextView) screen.findViewById(R.id.tvRefNoRate)).getText().toString());
        ((RatingBar) screen.findViewById(R.id.ratingBar)).setRating(4);
        ((TextView) screen.findViewById(R.id.rtComment)).setText("Friendly driver");
        activity.getCenterButton().performClick();
        Host.settle();
        assertEquals("Your rating has been submitted", alert());
        // The rated ride is read from index 1 of the history list.
        JSONObject rated = call("GET", "/api/BookingHistory?PersonID=" + userId, null, auth).getJSONArray("BookingList").getJSONObject(1);
        assertEquals(4, rated.getInt("Rating1to5"));
        assertEquals("Friendly driver", rated.getString("RateComments"));

        drawer(activity, 4);
        activity.getCenterButton().performClick();
        Host.settle();
        // A second attempt is refused with the already-rated message.
        assertEquals("Your last ride has already been rated, thank you.", alert());
    }
}
