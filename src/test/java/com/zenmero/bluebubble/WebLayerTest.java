/*
 * Calls API's registration, sign-in, directions and payment-history methods and checks what each
 * callback receives: status code, body, error and whether it ran on the main thread. Each test
 * starts requests, then calls Host.settle() before reading the Answer fields. The refusal test
 * sets bluebubble.server to a port that was just released, so the sign-in finds no server and must
 * fail with an IOException. For payment history, the inherited call helper first creates a card
 * and a booking paid with it, so exactly one transaction row is expected back.
 */
package com.zenmero.bluebubble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;

import com.zenmero.bluebubble.models.PaymentTransaction;
import com.zenmero.bluebubble.models.User;
import com.zenmero.bluebubble.webservice.API;
import com.zenmero.bluebubble.webservice.WebServiceRequest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.net.ServerSocket;

/** The web layer's rules, through API's own calls against the server stand-in, and the calls made with no screen. */
public class WebLayerTest extends AppTest {

    /** What reached a callback, and whether it ran on the main thread. */
    private static class Answer implements WebServiceRequest.Callback {
        /**
         * The response code given to the callback.
         */
        int code;
        String body;
        Exception error;
        boolean onMainThread;
        /**
         * Counts deliveries, so tests can check that a request answers exactly once, even when it
         * fails.
         */
        int calls;

        @Override
        public void onResult(int responseCode, String response, Exception e) {
            code = responseCode;
            body = response;
            error = e;
            // On a thread without a Looper, myLooper() returns null, so this is false there as
            // well as on any other looper thread.
            onMainThread = Looper.myLooper() == Looper.getMainLooper();
            calls++;
        }
    }

    private Activity activity() {
        // setup() takes the activity through create, start and resume, so it can show the progress
        // dialog that API calls open.
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void requestCarriesHeadersAndBodyAndAnswersOnTheMainThread() throws Exception {
        Activity activity = activity();
        User user = new User();
        user.setFirstName("Ana");
        user.setLastName("Lee");
        user.setPhone("0211234567");
        user.setEmail("ana@example.com");
        user.setPassword("secret1");
        Answer registered = new Answer();
        API.RegisterUser(activity, user, registered);
        // Read right after the call and before settling, so this is the dialog RegisterUser opened
        // while the request is still pending.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        Host.settle();
        assertEquals(1, registered.calls);
        assertTrue(registered.onMainThread);
        assertNull(registered.error);
        assertEquals(200, registered.code);
        // The new record's ID is kept to match against the record read back at sign-in.
        String id = new JSONObject(registered.body).getString("ID");
        // Once the answer is delivered, the progress dialog must be gone.
        assertFalse(progress.isShowing());

        // read back with the Basic header: the JSON body was stored as sent
        Answer signedIn = new Answer();
        API.SignInUser(activity, "ana@example.com", "", "secret1", signedIn);
        Host.settle();
        assertTrue(signedIn.onMainThread);
        assertEquals(200, signedIn.code);
        JSONObject stored = new JSONObject(signedIn.body);
        assertEquals(id, stored.getString("ID"));
        assertEquals("Lee", stored.getString("LastName"));
        assertEquals("0211234567", stored.getString("Phone"));
    }

    @Test
    public void refusedLoginIsTheServersAnswerAndNoServerIsAnIOException() throws Exception {
        Activity activity = activity();
        // The account must exist first, so the 401 below comes from the wrong password alone.
        signedInUser("ana@example.com");
        Answer refused = new Answer();
        API.SignInUser(activity, "ana@example.com", "", "wrong-password", refused);
        Host.settle();
        assertTrue(refused.onMainThread);
        assertNull(refused.error);
        assertEquals(401, refused.code);
        // The body must carry this exact message text under ErrorMessage.
        assertEquals("Authorization has been denied for this request.", new JSONObject(refused.body).getString("ErrorMessage"));

        int closedPort;
        // Port 0 makes the system pick a free port; try-with-resources closes the socket, so
        // nothing listens on closedPort afterwards.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        System.setProperty("bluebubble.server", "http://127.0.0.1:" + closedPort);
        Answer unreachable = new Answer();
        API.SignInUser(activity, "ana@example.com", "", "secret1", unreachable);
        Host.settle();
        // Even a failed connection yields a single callback, with no code or body to rely on.
        assertEquals(1, unreachable.calls);
        assertTrue(unreachable.onMainThread);
        // The error's text is the assertion message, so a failure shows what arrived instead.
        assertTrue(String.valueOf(unreachable.error), unreachable.error instanceof IOException);
        // The failure path must also dismiss the progress dialog.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void directionsAndPaymentHistoryAreAnsweredAndReadBack() throws Exception {
        Answer route = new Answer();
        API.GetDirections("1 Queen St, Auckland", "72 Ponsonby Rd, Auckland", route);
        Answer nowhere = new Answer();
        // Both lookups are started before a single settle, so each answer must reach its own
        // callback.
        API.GetDirections("1 Queen St, Auckland", "Nowhere Lane", nowhere);
        Host.settle();
        assertTrue(route.onMainThread);
        JSONObject found = new JSONObject(route.body);
        assertEquals("OK", found.getString("status"));
        JSONObject leg = found.getJSONArray("routes").getJSONObject(0).getJSONArray("legs").getJSONObject(0);
        assertEquals("72 Ponsonby Rd, Ponsonby, Auckland", leg.getString("end_address"));
        // In the Directions response format, a distance value is in metres, so this asks for a
        // route longer than one kilometre.
        assertTrue(leg.getJSONObject("distance").getLong("value") > 1000);
        assertEquals("NOT_FOUND", new JSONObject(nowhere.body).getString("status"));

        User user = signedInUser("ana@example.com");
        // Basic credentials are the user's ID and password joined by a colon.
        String auth = user.getId() + ":secret1";
        String cardId = call("POST", "/api/PaymentCard", new JSONObject().put("PersonID", user.getId()).put("CardType", 2)
                .put("CardNickName", "Work").put("TaxiCardNumber", "4111111111111111").put("TaxiCardExpMonth", "12")
                .put("TaxiCardExpYear", "2030").toString(), auth).getString("ID");
        // A booking paid with the new card is what produces the transaction row checked below.
        call("POST", "/api/Booking", new JSONObject().put("PickupAddressID", "1001").put("DropAddressID", "1004")
                .put("FleetID", "fb28a190-2435-43ee-a745-ffa7a08799cc").put("VehicleTypeID", "11").put("People", 1)
                .put("PersonID", user.getId()).put("Datenow", true).put("PaymentID", cardId).toString(), auth);

        Answer history = new Answer();
        // GetPaymentHistory takes an int, so the ID must be numeric; otherwise parseInt throws
        // NumberFormatException.
        API.GetPaymentHistory(activity(), Integer.parseInt(user.getId()), history);
        Host.settle();
        assertEquals(200, history.code);
        JSONArray rows = new JSONObject(history.body).getJSONArray("Transactions");
        assertEquals(1, rows.length());
        PaymentTransaction paid = new PaymentTransaction(rows.getJSONObject(0));
        assertEquals(cardId, paid.getTokenID());
        assertEquals(2, paid.getCardType());
        // Only the last four digits survive: 4111111111111111 comes back as XXXX-1111.
        assertEquals("XXXX-1111", paid.getCardNumber());
        // Month "12" and year "2030" come back joined as 12/2030.
        assertEquals("12/2030", paid.getCardExp());
        assertEquals(Integer.parseInt(user.getId()), paid.getPersonID());
        assertEquals("Approved", paid.getPSErrorMessage());
        assertTrue(paid.getAmount() > 0);
        assertTrue(paid.getTransactionDate().startsWith("20"));
    }
}
