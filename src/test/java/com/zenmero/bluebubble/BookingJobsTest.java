/*
 * Drives booking on the main screen under Robolectric. Each test signs a user in through the
 * server, posts favourites there and launches MainActivity; then it taps spinner rows, pickers and
 * the center button, calling Host.settle after each tap so server calls and UI updates finish
 * before any check. Results are read from the pending-rides data source, from alerts and dialogs,
 * and from answers fetched directly from the server. The auth field is filled by home, so any
 * direct call that needs credentials must come after home.
 */
package com.zenmero.bluebubble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.zenmero.bluebubble.models.Address;
import com.zenmero.bluebubble.models.Booking;
import com.zenmero.bluebubble.models.User;
import com.zenmero.bluebubble.views.AddressListMultiView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

public class BookingJobsTest extends AppTest {

    /**
     * Fleet ID that a ride booked in Auckland is expected to carry; it is compared only as an
     * opaque string.
     */
    private static final String AUCKLAND_FLEET = "fb28a190-2435-43ee-a745-ffa7a08799cc";
    /**
     * Basic credentials "id:secret1" of the user signed in by home, reused for direct server
     * calls; null until home has run.
     */
    private String auth;

    /** A signed-in user whose favourites are set on the server ("type:addressID"), then Home launched. */
    private MainActivity home(String... favourites) throws Exception {
        // Every test signs in the same email, which works only because AppTest starts a new server
        // before each test.
        User user = signedInUser("ana@example.com");
        auth = user.getId() + ":secret1";
        for (String favourite : favourites) {
            // Each entry is split into type and address ID, so "2:1004" posts FavType 2 with
            // AddressID "1004"; an entry without ':' throws ArrayIndexOutOfBoundsException and a
            // non-numeric type throws NumberFormatException.
            String[] f = favourite.split(":");
            call("POST", "/api/FavouriteLocation", new JSONObject().put("FavType", Integer.parseInt(f[0]))
                    .put("AddressID", f[1]).toString(), auth);
        }
        // Favourites are posted before launch so they are already on the server when the activity
        // first loads; Host.launch settles before returning the activity.
        return Host.launch().get();
    }

    /**
     * Generic, so callers can assign the result to a Spinner or EditText without a cast; a wrong
     * target type fails with ClassCastException at the assignment.
     */
    private static <T extends View> T view(Activity activity, int id) {
        return activity.findViewById(id);
    }

    /** Taps a row of the spinner's dropdown: its text, or the named part of it. */
    private static void tapRow(Spinner spinner, int row, int part) {
        // Builds a new dropdown row from the adapter and clicks the part with the given id, so the
        // listeners the adapter sets on that row run, not the spinner's selection; a row without
        // that part fails with a NullPointerException.
        spinner.getAdapter().getDropDownView(row, null, spinner).findViewById(part).performClick();
        Host.settle();
    }

    /**
     * Index of the final dropdown row, where the airport and tell-the-driver parts are expected.
     */
    private static int last(Spinner spinner) {
        return spinner.getAdapter().getCount() - 1;
    }

    private static void book(MainActivity activity) {
        // The center button submits the booking; settling lets the estimate request and the local
        // store finish.
        activity.getCenterButton().performClick();
        Host.settle();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The message of the last alert shown, progress dialogs aside. */
    private static String alertMessage() {
        // Stays null when no alert was shown, so a message check then fails against null.
        String message = null;
        // Walks every dialog shown so far and keeps the last match, so older alerts are
        // overwritten by newer ones.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // ProgressDialog is a subclass of AlertDialog, so without this check a loading dialog
            // would replace the real message.
            if (d instanceof AlertDialog && !(d instanceof ProgressDialog)) {
                message = String.valueOf(shadowOf((AlertDialog) d).getMessage());
            }
        }
        return message;
    }

    /** My Bookings shows the pending ride: its addresses and fare. */
    private static String myBookings() {
        // Assumes that the newest dialog after booking is the My Bookings dialog, and that it is
        // still showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Joins the text (or the hint, when the text is empty) of every shown view, one per line,
        // so contains checks span the whole dialog.
        return Host.texts(dialog.getWindow().getDecorView());
    }

    @Test
    public void bookNowFromHomeStoresThePendingRideWithItsEstimate() throws Exception {
        MainActivity activity = home("2:1004");
        assertEquals("Blue Bubble Auckland", activity.getCurrentFleet().getName());
        assertEquals("1 Queen St, Auckland Central, Auckland", text(activity, R.id.tvPickup));
        Spinner types = view(activity, R.id.spVehicleTypes);
        // Index 2 of the vehicle types is expected to be Van; setSelection(2) below depends on the
        // same index and leads to vehicle type ID "13".
        assertEquals("Van", ((JSONObject) types.getItemAtPosition(2)).getString("Name"));

        // Row 0 of the drop-off list is expected to be the favourite posted by home.
        tapRow(view(activity, R.id.spDropOff), 0, R.id.tvAddress);
        assertEquals("72 Ponsonby Rd, Ponsonby, Auckland", text(activity, R.id.tvDropOff));
        types.setSelection(2);
        book(activity);

        List<Booking> pending = activity.getPendingRidesDataSource().getAllItems();
        assertEquals(1, pending.size());
        Booking ride = pending.get(0);
        assertEquals("1001", ride.getPickupAddressID());
        assertTrue(ride.isDropFavourite());
        assertEquals("13", ride.getVehicleTypeID());
        assertEquals(AUCKLAND_FLEET, ride.getFleetID());
        assertTrue(ride.isDatenow());
        // The favourite's own ID is distinct from its AddressID "1004"; the estimate below uses it
        // as the drop address, and the stored charge must equal that estimate to within 0.001.
        String favouriteId = call("GET", "/api/FavouriteLocation?FavType=2", null, auth)
                .getJSONArray("AddressList").getJSONObject(0).getString("FavouriteID");
        JSONObject estimate = call("POST", "/api/BookingEstimate", new JSONObject().put("PickupAddressID", "1001")
                .put("DropAddressID", favouriteId).put("VehicleTypeID", "13").put("FleetID", AUCKLAND_FLEET).toString(), auth);
        assertEquals(estimate.getDouble("ChargeIncludingTolls"), ride.getChargeIncludingTolls(), 0.001);
        // Keeps the equality above from passing when both charges are zero.
        assertTrue(ride.getChargeIncludingTolls() > 5.0);
        String shown = myBookings();
        // The fare is shown with a dollar sign and two decimals, for example 12.3 as "$12.30"; the
        // dialog text is the failure message.
        assertTrue(shown, shown.contains("72 Ponsonby Rd") && shown.contains(String.format("$%.2f", ride.getChargeIncludingTolls())));
    }

    @Test
    public void bookingIsRefusedUntilPickupDropOffAndVehicleTypeAreChosen() throws Exception {
        // Moves the device far from both Auckland places; the geocoder matches only within 0.05
        // degrees, so reverse geocoding finds only this Christchurch place.
        Host.DeviceGeocoder.place("1", "Colombo Street", "Christchurch Central", "Christchurch", -43.531, 172.637);
        Host.device(-43.531, 172.637);
        MainActivity activity = home("1:1002", "2:1004");
        assertEquals("No fleet serves Christchurch", alertMessage());
        assertEquals("", text(activity, R.id.tvPickup));

        // Each press reports only the first missing field, in the order pickup, drop-off, vehicle
        // type, so filling one field at a time reveals the next message.
        book(activity);
        assertEquals("Please choose a pick up address", alertMessage());
        tapRow(view(activity, R.id.spPickup), 0, R.id.tvAddress);
        book(activity);
        assertEquals("Please choose a drop off address", alertMessage());
        tapRow(view(activity, R.id.spDropOff), 0, R.id.tvAddress);
        book(activity);
        assertEquals("Please choose a vehicle type", alertMessage());
        // None of the refused attempts left a ride in the pending-rides store.
        assertTrue(activity.getPendingRidesDataSource().getAllItems().isEmpty());
        // A booking the rides table can't hold (no fleet) is not kept.
        assertNull(activity.getPendingRidesDataSource().addToPendingRides(new Booking()));
    }

    @Test
    public void advanceBookingCarriesItsTime() throws Exception {
        MainActivity activity = home("2:1004");
        tapRow(view(activity, R.id.spDropOff), 0, R.id.tvAddress);

        // Tapping the time opens a date picker; confirming it opens a time picker.
        activity.getTvTime().performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The month index is zero-based, so 4 becomes month 05 both in the display and in the
        // stored time.
        date.updateDate(2031, 4, 20);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // 14:30 is displayed on a 12-hour clock as 2:30 PM but stored in 24-hour form.
        time.updateTime(14, 30);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle();
        assertEquals(View.VISIBLE, activity.getTvDisplayTime().getVisibility());
        assertEquals("20/05/2031 2:30 PM", activity.getTvDisplayTime().getText().toString());
        book(activity);

        Booking ride = activity.getPendingRidesDataSource().getAllItems().get(0);
        assertEquals("2031-05-20T14:30:00", ride.getWhen());
        assertFalse(ride.isDatenow());
    }

    @Test
    public void bookForAnotherPassengerCarriesTheFavouritePassenger() throws Exception {
        MainActivity activity = home("2:1004");
        // Posted after Home launched, so the passenger list must be read when the book-for screen
        // opens to contain it.
        call("POST", "/api/FavouriteBookee", new JSONObject().put("Name", "Tom Hill").put("PhoneNumber", "0219876543").toString(), auth);
        activity.getBookForButton().performClick();
        Host.settle();
        Fragment bookFor = activity.getSupportFragmentManager().findFragmentByTag("BookForFragment");
        assertTrue(bookFor.isAdded());
        EditText name = view(activity, R.id.etPassengerName);
        EditText number = view(activity, R.id.etPassengerNumber);

        // Passenger rows reuse the tvAddress id for their tappable text.
        tapRow(view(activity, R.id.spPassengers), 0, R.id.tvAddress);
        assertEquals("Tom Hill", name.getText().toString());
        assertEquals("0219876543", number.getText().toString());
        // Choosing a passenger leaves the pickup at the device's address.
        assertEquals("1 Queen St, Auckland Central, Auckland", text(activity, R.id.tvPickup));
        tapRow(view(activity, R.id.spDropOff), 0, R.id.tvAddress);

        // A short number with a hyphen is rejected on the field itself, and no ride is stored.
        number.setText("021-98");
        book(activity);
        assertEquals("Invalid Phone", String.valueOf(number.getError()));
        assertTrue(activity.getPendingRidesDataSource().getAllItems().isEmpty());

        // The corrected number on the same screen lets the booking through.
        number.setText("0219876543");
        book(activity);
        Booking ride = activity.getPendingRidesDataSource().getAllItems().get(0);
        assertEquals("Tom Hill", ride.getBookeeName());
        assertEquals("0219876543", ride.getBookeeNumber());
        assertEquals("1001", ride.getPickupAddressID());
        assertTrue(myBookings().contains("72 Ponsonby Rd"));
    }

    @Test
    public void airportPickupAndTellTheDriverDropOff() throws Exception {
        MainActivity activity = home();
        Spinner pickup = view(activity, R.id.spPickup);
        // The last pickup row's airport part opens a list of airports instead of setting an
        // address directly.
        tapRow(pickup, last(pickup), R.id.llAirport);
        AlertDialog airports = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Auckland Airport", airports.getListView().getAdapter().getItem(0));
        // Choosing the first airport sets the pickup name and is expected to give the ride pickup
        // ID "1006".
        shadowOf(airports).clickOnItem(0);
        Host.settle();
        assertEquals("Auckland Airport", text(activity, R.id.tvPickup));
        Spinner dropOff = view(activity, R.id.spDropOff);
        // The driver part of the last drop-off row sets a fixed label as the drop-off in place of
        // an address.
        tapRow(dropOff, last(dropOff), R.id.llDriver);
        assertEquals("I'LL TELL THE DRIVER", text(activity, R.id.tvDropOff));
        book(activity);

        Booking ride = activity.getPendingRidesDataSource().getAllItems().get(0);
        assertEquals("1006", ride.getPickupAddressID());
        assertEquals("I'LL TELL THE DRIVER", ride.getDropAddressName());
        // the Sedan's flagfall 3.50 and the airport's toll 3.00, no distance to an unknown drop-off
        assertEquals(3.50, ride.getChargeExcludingTolls(), 0.001);
        assertEquals(6.50, ride.getChargeIncludingTolls(), 0.001);
    }

    @Test
    public void severalAddressesFoundForTheLocationAreOfferedToChooseFrom() throws Exception {
        // A place with no house number near the new device position; launching there is expected
        // to offer three addresses to choose from.
        Host.DeviceGeocoder.place("", "Queen Street", "Auckland Central", "Auckland", -36.8480, 174.7650);
        Host.device(-36.8480, 174.7650);
        MainActivity activity = home();
        // Keeps the last AddressListMultiView shown; if none was shown it stays null and the next
        // line fails.
        AddressListMultiView offered = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AddressListMultiView) {
                offered = (AddressListMultiView) d;
            }
        }
        assertTrue(offered.isShowing());
        ListView list = offered.findViewById(R.id.list_view_multi);
        // Footer rows are not addresses and are left out of the count.
        assertEquals(3, list.getCount() - list.getFooterViewsCount());
        // Row 1 is expected to be "100 Queen St", and choosing it closes the dialog.
        shadowOf(list).performItemClick(1);
        Host.settle();
        assertFalse(offered.isShowing());
        assertEquals("100 Queen St, Auckland Central, Auckland", text(activity, R.id.tvPickup));
    }

    @Test
    public void findAddressActivityReturnsTheTappedAddressAfterARotationAndCancels() {
        ArrayList<Address> addresses = new ArrayList<>();
        for (String street : new String[] {"Queen", "Ponsonby", "Victoria"}) {
            Address a = new Address();
            a.setStreet(street);
            addresses.add(a);
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FindAddressActivity.class)
                .putExtra(FindAddressActivity.EXTRA_ADDRESSES, addresses);
        // recreate destroys and rebuilds the activity, as on rotation, so the list and its extras
        // must survive that before the tap.
        FindAddressActivity finder = Robolectric.buildActivity(FindAddressActivity.class, intent).setup().recreate().get();
        // The first fragment's root view is expected to be the list.
        ListView list = (ListView) finder.getSupportFragmentManager().getFragments().get(0).getView();
        shadowOf(list).performItemClick(2); // row 0 is CANCEL
        assertTrue(finder.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(finder).getResultCode());
        Address chosen = (Address) shadowOf(finder).getResultIntent().getSerializableExtra(FindAddressActivity.EXTRA_ADDRESS);
        // Row 2 is the second address, since row 0 is CANCEL, so "Ponsonby" comes back in the
        // result intent.
        assertEquals("Ponsonby", chosen.getStreet());

        // A new activity without rotation, used for the cancel path.
        finder = Robolectric.buildActivity(FindAddressActivity.class, intent).setup().get();
        list = (ListView) finder.getSupportFragmentManager().getFragments().get(0).getView();
        // The CANCEL row view is clicked directly, ending with RESULT_CANCELED.
        list.getAdapter().getView(0, null, list).performClick();
        assertTrue(finder.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(finder).getResultCode());
    }

    @Test
    public void callIconDialsTheFleetsDispatcher() throws Exception {
        MainActivity activity = home();
        // Empties the queue of started intents so the next one read is the call.
        while (shadowOf(activity).getNextStartedActivity() != null) {
            // the splash screen started at launch
        }
        view(activity, R.id.ivCall).performClick();
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, dial.getAction());
        // The dispatcher number is expected to come from the current fleet.
        assertEquals("tel:093000100", dial.getDataString());

        // calls not allowed: the app asks, and says so when the user refuses
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CALL_PHONE);
        view(activity, R.id.ivCall).performClick();
        // Robolectric records the permission request as a started activity; the next read being
        // null shows no call intent followed.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(activity).getNextStartedActivity().getAction());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Simulates the user refusing by passing the request code the activity itself used.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.CALL_PHONE}, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("Unable to call dispatcher", alertMessage());
    }
}
