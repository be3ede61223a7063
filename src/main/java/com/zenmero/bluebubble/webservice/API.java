/*
 * Builds and starts the app's calls to its ride-booking backend and one public directions lookup.
 * A request method picks a request class from WebServiceRequest: a GET, a DELETE, or a connection
 * whose method is set to POST or PUT. It then attaches headers, a URL with a query string or a
 * JSON body, the caller's callback and, in most methods, a progress dialog, and finally calls
 * execute(). Results reach the caller only through that callback. Calls made after login read the
 * stored Session each time through createAuthHeader. Registration, SMS and sign-in calls instead
 * build Basic credentials from the values passed in. Two dialog helpers make either a locked
 * dialog or one whose cancellation cancels the running request task.
 */
package com.zenmero.bluebubble.webservice;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Base64;

import com.zenmero.bluebubble.models.Address;
import com.zenmero.bluebubble.models.Bookee;
import com.zenmero.bluebubble.models.Booking;
import com.zenmero.bluebubble.models.PaymentCard;
import com.zenmero.bluebubble.models.Session;
import com.zenmero.bluebubble.models.User;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The main API class
 */
public class API implements WebConstants {

    public static final String tag = "API";

    private static final Boolean QA_Testing = true;


    /**
     * Register a new user with the server
     */
    public static void RegisterUser(Context context, User user, WebServiceRequest.Callback callback) {
        // Create the WebServiceRequest connection
        WebServiceRequest.HttpsURLCONNECTION urlConnection = new WebServiceRequest.HttpsURLCONNECTION(context);
        // Registration sends only the JSON content-type header, with no Authorization header.
        urlConnection.setRequestMethod("POST");


        ArrayList<BasicNameValuePair> authHeader = new ArrayList<BasicNameValuePair>();
        authHeader.add(new BasicNameValuePair("Content-Type", "application/json"));

        urlConnection.setHeaders(authHeader);

        // If building the JSON throws, the stack trace is printed and setParameters is skipped,
        // but the request below is still configured and executed.
        try {
            JSONObject parameter = new JSONObject();
            parameter.put("FirstName", user.getFirstName());
            parameter.put("LastName", user.getLastName());
            parameter.put("Phone", user.getPhone());
            parameter.put("EMail", user.getEmail());
            parameter.put("Password", user.getPassword());
            parameter.put("AccountType", user.getAccountType());
            parameter.put("Gender", "M");
            // Concatenating with an empty string turns the Facebook ID into text; if the getter
            // returns null, the literal text null is sent.
            parameter.put("FacebookID", "" + user.getFacebookID());
            parameter.put("DeviceID", user.getDeviceId());
            parameter.put("DeviceType", 1);
            parameter.put("PIN", user.getPin());
            parameter.put("LoyaltySW", user.isLoyaltySW());

            urlConnection.setParameters(parameter.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Because this dialog is built around urlConnection, cancelling it from the back button
        // calls cancel(true) on this registration task.
        ProgressDialog pDialog = createCancelableProgressDialog(context,
                urlConnection,
                "Signing up",
                "Please wait...");

        urlConnection.setUrl("https://services.rides-backend.example/api/User");
        urlConnection.setCallback(callback);
        urlConnection.setPd(pDialog);
        urlConnection.execute();

    }

    /**
     * Request SMS verification from the server
     */
    public static void ResendSMS(Context context, User verifyUser, WebServiceRequest.Callback callback) {
        WebServiceRequest.HttpsURLCONNECTION urlConnection = new WebServiceRequest.HttpsURLCONNECTION(context);
        urlConnection.setRequestMethod("POST");

        ArrayList<BasicNameValuePair> authHeader = new ArrayList<BasicNameValuePair>();
        // Basic credentials come from the email and password held by the user being verified, not
        // from the stored Session.
        authHeader.add(new BasicNameValuePair("Authorization", "Basic " + getUserAuthorization(verifyUser.getEmail(), verifyUser.getPassword())));
        authHeader.add(new BasicNameValuePair("Content-Type", "application/json"));

        urlConnection.setHeaders(authHeader);

        try {
            JSONObject parameter = new JSONObject();
            // The body carries only the user's ID; the server identifies which user to text from
            // it.
            parameter.put("ID", verifyUser.getId());

            urlConnection.setParameters(parameter.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ProgressDialog pDialog = createCancelableProgressDialog(context,
                urlConnection,
                "Requesting SMS Resend",
                "Please wait...");

        urlConnection.setUrl("https://services.rides-backend.example/api/UserSMS");
        urlConnection.setCallback(callback);
        urlConnection.setPd(pDialog);
        urlConnection.execute();
    }

    /**
     * The ID and the code are appended to the query string without encoding, so the code must
     * contain only characters that are valid in a URL as they stand.
     */
    public static void CheckSMSCode(Context context, User verifyUser, String verifyCode, WebServiceRequest.Callback callback) {
        WebServiceRequest.HttpsGET httpsGet = new WebServiceRequest.HttpsGET(context);

        ArrayList<BasicNameValuePair> authHeader = new ArrayList<BasicNameValuePair>();
        authHeader.add(new BasicNameValuePair("Authorization", "Basic " + getUserAuthorization(verifyUser.getEmail(), verifyUser.getPassword())));
        authHeader.add(new BasicNameValuePair("Content-Type", "application/json"));

        httpsGet.setHeaders(authHeader);

        String smsCredentials = "?id=" + verifyUser.getId() + "&smscode=" + verifyCode;

        httpsGet.setUrl("https://services.rides-backend.example/api/UserSMS" + smsCredentials);
        httpsGet.setCallback(callback);
        // The dialog cannot be dismissed by the user, so it stays up until the request code
        // dismisses it.
        httpsGet.setPd(createStickyProgressDialog(context, "Checking Verify Code", "Please wait..."));
        httpsGet.execute();
    }

    /**
     * Authentication uses the stored Session through createAuthHeader, not the password inside the
     * user object.
     */
    public static void UpdateUser(Context context, User user, String PIN, WebServiceRequest.Callback callback) {
        WebServiceRequest.HttpsURLCONNECTION urlConnection = new WebServiceRequest.HttpsURLCONNECTION(context);
        urlConnection.setRequestMethod("PUT");

        urlConnection.setHeaders(createAuthHeader(new Session(context)));

        try {
            JSONObject parameter = new JSONObject();
            parameter.put("ID", user.getId());
            parameter.put("FirstName", user.getFirstName());
            parameter.put("LastName", user.getLastName());
            parameter.put("Phone", user.getPhone());
            // In org.json, put with a null value removes the key, so DOB is left out of the body
            // rather than sent as JSON null.
            parameter.put("DOB", null);
            parameter.put("EMail", user.getEmail());
            parameter.put("Password", user.getPassword());
            parameter.put("AccountType", user.getAccountType());
            parameter.put("Gender", "M");
            parameter.put("FacebookID", user.getFacebookID() + "");
            parameter.put("DeviceID", user.getDeviceId());
            parameter.put("DeviceType", 1);
            // PIN must not be null because equals is called on it; an empty PIN is sent as an
            // empty string, and any other value is sent as given.
            if (PIN.equals(""))
                parameter.put("PIN", "");
            else
                parameter.put("PIN", PIN);
            parameter.put("LoyaltySW", user.isLoyaltySW());

            urlConnection.setParameters(parameter.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // A null title leaves the dialog without a title and shows only the message.
        ProgressDialog pDialog = createStickyProgressDialog(context, null, "Please wait");

        urlConnection.setUrl("https://services.rides-backend.example/api/User");
        urlConnection.setCallback(callback);
        urlConnection.setPd(pDialog);
        urlConnection.execute();
    }

    public static void GetDirections(String startAddress, String endAddress, WebServiceRequest.Callback callback) {
        // url stays null if encoding throws; every Java platform supports UTF-8, so the catch is
        // not expected to run.
        String url = null;

        try {
            // URLEncoder form-encodes both addresses; for example, "1 Main St" becomes 1+Main+St,
            // and a comma becomes %2C.
            url = "https://maps.googleapis.com/maps/api/directions/json?origin=" + URLEncoder.encode(startAddress, "utf-8") + "&destination=" + URLEncoder.encode(endAddress, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // This plain HTTP GET class takes no Context and is given no headers or dialog, so the
        // call runs without any visible loader.
        WebServiceRequest.HttpGET httpGet = new WebServiceRequest.HttpGET();
        httpGet.setUrl(url);
        httpGet.setCallback(callback);
        httpGet.execute();
    }

    public static void SignInUser(Context context, String email, String facebookID, String password, WebServiceRequest.Callback callback) {
        ArrayList<BasicNameValuePair> authHeader = new ArrayList<BasicNameValuePair>();
        // The Authorization header is built from the email and password passed in, because no
        // Session exists yet at sign-in.
        authHeader.add(new BasicNameValuePair("Authorization", "Basic " + getUserAuthorization(email, password)));
        authHeader.add(new BasicNameValuePair("Content-Type", "application/json"));

        WebServiceRequest.HttpsGET httpsGet = new WebServiceRequest.HttpsGET(context);
        httpsGet.setHeaders(authHeader);

        // The email goes through Uri.encode, so for example @ becomes %40. facebookID is appended
        // as is, and id is always 0 in this query.
        String userCredentials = "?id=0&email=" + Uri.encode(email) + "&facebookID=" + facebookID + "&AppVersion=2.2";

        httpsGet.setUrl("https://services.rides-backend.example/api/User" + userCredentials);
        httpsGet.setCallback(callback);
        httpsGet.setPd(createStickyProgressDialog(context, "Logging in", "Please wait..."));
        httpsGet.execute();
    }

    public static void SignInFBUser(Context context, String email, String facebookID, String password, WebServiceRequest.Callback callback) {
        WebServiceRequest.HttpsGET httpsGet = new WebServiceRequest.HttpsGET(context);

        ArrayList<BasicNameValuePair> authHeader = new ArrayList<BasicNameValuePair>();
        authHeader.add(new BasicNameValuePair("Authorization", "Basic " + getUserAuthorization(email, password)));
        authHeader.add(new BasicNameValuePair("Content-Type", "application/json"));

        httpsGet.setHeaders(authHeader);

        // The email slot in the query is left blank and only facebookID identifies the account,
        // although the Authorization header is still built from the email and password passed in.
        String userCredentials = "?id=0&email=&facebookID=" + facebookID + "&AppVersion=2.2";

        httpsGet.setUrl("https://services.rides-backend.example/api/User" + userCredentials);
        httpsGet.setCallback(callback);
        httpsGet.setPd(createStickyProgressDialog(context, "Logging in", "Please wait..."));
        httpsGet.execute();
    }

    /**
     * Same request as SignInUser, but no progress dialog is attached, so nothing blocks the screen
     * while it runs.
     */
    public static void SignInUserInBackground(Context context, String email, String facebookID, String password, WebServiceRequest.Callback callback) {
        WebServiceRequest.HttpsGET httpsGet = new WebServiceRequest.HttpsGET(context);
        ArrayList<BasicNameValuePair> authHeader = new ArrayList<BasicNameValuePair>();
        authHeader.add(new BasicNameValuePair("Authorization", "Basic " + getUserAuthorization(email, password)));
        authHeader.add(new BasicNameValuePair("Content-Type", "application/json"));

        httpsGet.setHeaders(authHeader);

        String userCredentials = "?id=0&email=" + Uri.encode(email) + "&facebookID=" + facebookID + "&AppVersion=2.2";

        httpsGet.setUrl("https://services.rides-backend.example/api/User" + userCredentials);
        httpsGet.setCallback(callback);
        httpsGet.execute();
    }

    /**
     * userCredentials is appended directly to the User path, so the caller supplies the whole
     * suffix, such as a query string starting with ?.
     */
    public static void GetUserDetails(Context context, String userCredentials, WebServiceRequest.Callback callback) {
        WebServiceRequest.HttpsGET httpsGet = new WebServiceRequest.HttpsGET(context);

        httpsGet.setHeaders(createAuthHeader(new Session(context)));
        httpsGet.setUrl("https://services.rides-backend.example/api/User" + userCredentials);
        httpsGet.setCallback(callback);
        ProgressDialog pDialog = createStickyProgressDialog(context, null, "Please wait...");
        httpsGet.setPd(pDialog);
        httpsGet.execute();
    }

    public static void GetHeaderDetails(Context context, String city, WebServiceRequest.Callback callback) {
        WebServiceRequest.HttpsGET httpsGet = new WebServiceRequest.HttpsGET(context);

        httpsGet.setRequestHeaders(createAuthHeader(new Session(context)));

        try {
            // The city name is URL-encoded, so spaces and punctuation in it do not break the
            // query.
            httpsGet.setUrl("https://services.rides-backend.example/api/HeaderDetails?CityLocation=" + URLEncoder.encode(city, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        httpsGet.setCallback(callback);
        ProgressDialog pDialog = createStickyProgressDialog(context, null, "Please wait...");
        httpsGet.setPd(pDialog);
        httpsGet.execute();
    }

    public static void UserPIN(Context context, String enteredPin, WebServiceRequest.Callback callback) {
        WebServiceRequest.HttpsGET httpsGET = new WebServiceRequest.HttpsGET(context);

        Session session = new Session(context);
        httpsGET.setRequestHeaders(createAuthHeader(session));
        // The person ID from the session map and the entered PIN are appended to the query without
        // encoding.
        httpsGET.setUrl("https://services.rides-backend.example/api/UserPin?ID=" + session.getSession().get("ID") + "&Pin=" + enteredPin);
        httpsGET.setCallback(callback);
        httpsGET.setPd(createStickyProgressDialog(context, null, "Please wait..."));
        httpsGET.execute();
    }

    public static void GetPlacesAirport(Context context, WebServiceRequest.Callback callback) {
        WebServiceRequest.HttpsGET httpsGet = new WebServiceRequest.HttpsGET(context);

        httpsGet.setRequestHeaders(createAuthHeader(new Session(context)));
        httpsGet.setUrl("https://services.rides-backend.example/api/placesairports");
        httpsGet.setCallback(callback);
        ProgressDialog pDialog = createStickyProgressDialog(context, null, "Please wait...");
        httpsGet.setPd(pDialog);
        httpsGet.execute();
    }

    public static void GetPlaces(Context context, String fleetID, WebServiceRequest.Callback callback) {
        WebServiceRequest.HttpsGET httpsGet = new WebServiceRequest.HttpsGET(context);

        httpsGet.setRequestHeaders(createAuthHeader(new Session(context)));
        // fleetID is appended as given here, while GetVehicleTypes URL-encodes the same kind of
        // value.
        httpsGet.setUrl("https://services.rides-backend.example/api/places?FleetID=" + fleetID);
        httpsGet.setCallback(callback);
        ProgressDialog pDialog = createStickyProgressDialog(context, null, "Please wait...");
        httpsGet.setPd(pDialog);
        httpsGet.execute();
    }

    public static void GetVehicleTypes(Context context, String fleetID, WebServiceRequest.Callback callback) {
        WebServiceRequest.HttpsGET httpsGet = new WebServiceRequest.HttpsGET(context);

        httpsGet.setRequestHeaders(createAuthHeader(new Session(context)));

        try {
            // If encoding threw, no URL would be set before execute runs; UTF-8 is always
            // available, so this is not expected.
            httpsGet.setUrl("https://services.rides-backend.example/api/VehicleType?FleetID=" + URLEncoder.encode(fleetID, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        httpsGet.setCallback(callback);
        // No dialog is attached, so this lookup runs without a loader.
        httpsGet.execute();
    }

    public static void FindAddress(Context context, Address address, WebServiceRequest.Callback callback) {
        WebServiceRequest.HttpsGET httpsGet = new WebServiceRequest.HttpsGET(context);
        Session session = new Session(context);
        // The person ID is read from the map returned by the stored session under the key ID.
        String personID = session.getSession().get("ID");

        httpsGet.setRequestHeaders(createAuthHeader(session));

        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();

        params.add(new BasicNameValuePair("PersonID", personID));
        params.add(new BasicNameValuePair("Number", address.getNumber()));
        params.add(new BasicNameValuePair("Street", address.getStreet()));
        params.add(new BasicNameValuePair("Designation", address.getDesignation()));
        params.add(new BasicNameValuePair("Suburb", address.getSuburb()));
        params.add(new BasicNameValuePair("City", address.getCity()));
        // Latitude and longitude are turned into text by string concatenation, using Java's
        // default string form of the value.
        params.add(new BasicNameValuePair("Latitude", address.getLatitude() + ""));
        params.add(new BasicNameValuePair("Longitude", address.getLongitude() + ""));

        // URLEncodedUtils.format joins the pairs in the order they were added, using form
        // encoding; for example, Number 12 and Street Main St give Number=12&Street=Main+St among
        // the other pairs.
        String paramString = URLEncodedUtils.format(params, "utf-8");

        String url = "https://services.rides-backend.example/api/SearchAddress?" + paramString;

        httpsGet.setUrl(url);
        httpsGet.setCallback(callback);
        httpsGet.setPd(createStickyProgressDialog(context, null, "Please wait..."));
        httpsGet.execute();
    }

    public static void AddFaveLocation(Context context, int favType, Address address, WebServiceRequest.Callback callback) {
        WebServiceRequest.HttpsURLCONNECTION urlConnection = new WebServiceRequest.HttpsURLCONNECTION(context);
        urlConnection.setRequestMethod("POST");

        Session session = new Session(context);

        urlConnection.setHeaders(createAuthHeader(session));

        // All request setup sits inside the try, so if the JSON cannot be built, nothing is sent
        // and the callback is never invoked.
        try {
            JSONObject jParams = new JSONObject();

            // The favourite is tied to the person ID from the stored session, not to any ID on the
            // address.
            jParams.put("PersonID", session.getSession().get("ID"));
            jParams.put("FavType", favType);
            // The address must already have a server ID, because only that ID is sent and not the
            // address fields.
            jParams.put("AddressID", address.getId());

            urlConnection.setUrl("https://services.rides-backend.example/api/FavouriteLocation");
            urlConnection.setParameters(jParams.toString());
            urlConnection.setCallback(callback);
            urlConnection.setPd(createStickyProgressDialog(context, null, "Please wait..."));
            urlConnection.execute();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void RemoveFavoriteBookee(Context context, Bookee bookee, WebServiceRequest.Callback callback) {
        WebServiceRequest.HttpsDELETE urlConnection = new WebServiceRequest.HttpsDELETE(context);

        urlConnection.setHeaders(createAuthHeader(new Session(context)));

        // The bookee's ID is sent as the FavouriteID query value of the DELETE.
        urlConnection.setUrl("https://services.rides-backend.example/api/FavouriteBookee?FavouriteID=" + bookee.getID());
        urlConnection.setCallback(callback);
        urlConnection.setPd(createStickyProgressDialog(context, null, "Please wait..."));
        urlConnection.execute();
    }

    public static void RemoveFaveLocation(Context context, Address address, WebServiceRequest.Callback callback) {
        WebServiceRequest.HttpsDELETE urlConnection = new WebServiceRequest.HttpsDELETE(context);

        urlConnection.setHeaders(createAuthHeader(new Session(context)));

        // The address ID is used as the FavouriteID here, so the address object passed in must
        // carry the favourite's ID.
        urlConnection.setUrl("https://services.rides-backend.example/api/FavouriteLocation?FavouriteID=" + address.getId());
        urlConnection.setCallback(callback);
        urlConnection.setPd(createStickyProgressDialog(context, null, "Please wait..."));
        urlConnection.execute();
    }

    public static void GetFavouriteLocation(Context context, int favoriteType, WebServiceRequest.Callback callback) {
        WebServiceRequest.HttpsGET httpsGET = new WebServiceRequest.HttpsGET(context);
        Session session = new Session(context);

        httpsGET.setRequestHeaders(createAuthHeader(session));
        // favoriteType is sent as FavType, so the same integer passed to AddFaveLocation selects
        // which favourites come back.
        httpsGET.setUrl("https://services.rides-backend.example/api/FavouriteLocation?PersonID=" + session.getSession().get("ID") + "&FavType=" + favoriteType);
        httpsGET.setCallback(callback);
        httpsGET.setPd(createStickyProgressDialog(context, null, "Please wait..."));
        httpsGET.execute();
    }

    public static void GetFavouriteBookee(Context context, WebServiceRequest.Callback callback) {
        WebServiceRequest.HttpsGET httpsGET = new WebServiceRequest.HttpsGET(context);
        Session session = new Session(context);

        httpsGET.setRequestHeaders(createAuthHeader(session));
        // Only the session's person ID filters the result; this method has no other parameters.
        httpsGET.setUrl("https://services.rides-backend.example/api/FavouriteBookee?PersonID=" + session.getSession().get("ID"));
        httpsGET.setCallback(callback);
        httpsGET.setPd(createStickyProgressDialog(context, null, "Please wait..."));
        httpsGET.execute();
    }

    public static void EditFavouriteBookee(Context context, String bookeeId, String bookeeName, String bookeePhone, WebServiceRequest.Callback callback) {
        WebServiceRequest.HttpsURLCONNECTION urlConnection = new WebServiceRequest.HttpsURLCONNECTION(context);
        urlConnection.setRequestMethod("PUT");

        urlConnection.setHeaders(createAuthHeader(new Session(context)));

        try {
            JSONObject jParams = new JSONObject();

            // The PUT identifies the favourite to edit by its ID and replaces its name and phone
            // number.
            jParams.put("FavouriteID", bookeeId);
            jParams.put("Name", bookeeName);
            jParams.put("PhoneNumber", bookeePhone);

            urlConnection.setUrl("https://services.rides-backend.example/api/FavouriteBookee");
            urlConnection.setParameters(jParams.toString());
            urlConnection.setPd(createStickyProgressDialog(context, null, "Please wait..."));
            urlConnection.setCallback(callback);
            urlConnection.execute();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void AddFavouriteBookee(Context context, String bookeeName, String bookeePhone, WebServiceRequest.Callback callback) {
        WebServiceRequest.HttpsURLCONNECTION urlConnection = new WebServiceRequest.HttpsURLCONNECTION(context);
        urlConnection.setRequestMethod("POST");

        Session session = new Session(context);
        String personID = session.getSession().get("ID");

        urlConnection.setHeaders(createAuthHeader(session));

        try {
            JSONObject jParams = new JSONObject();

            // The new favourite bookee is linked to the logged-in person from the session.
            jParams.put("PersonID", personID);
            jParams.put("Name", bookeeName);
            jParams.put("PhoneNumber", bookeePhone);

            urlConnection.setUrl("https://services.rides-backend.example/api/FavouriteBookee");
            urlConnection.setParameters(jParams.toString());
            urlConnection.setPd(createStickyProgressDialog(context, null, "Please wait..."));
            urlConnection.setCallback(callback);
            urlConnection.execute();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void BookUser(Context context, Booking booking, boolean isPrePay, WebServiceRequest.Callback callback) {
        WebServiceRequest.HttpsURLCONNECTION urlConnection = new WebServiceRequest.HttpsURLCONNECTION(context);
        urlConnection.setRequestMethod("POST");

        urlConnection.setHeaders(createAuthHeader(new Session(context)));

        // An empty when string means the booking is for now; when must not be null, because equals
        // is called on it before the try.
        String when = booking.getWhen();
        boolean dateNow = when.equals("");
        try {
            JSONObject jParams = new JSONObject();

            jParams.put("PickupAddressID", booking.getPickupAddressID());
            jParams.put("PickupFavourite", booking.isPickupFavourite());
            jParams.put("DropAddressID", booking.getDropAddressID());
            jParams.put("DropFavourite", booking.isDropFavourite());
            jParams.put("People", booking.getPeople());
            jParams.put("VehicleTypeID", booking.getVehicleTypeID());
            jParams.put("VehicleType", booking.getVehicleType());
            jParams.put("PersonID", booking.getPersonID());
            jParams.put("BookeeName", booking.getBookeeName());
            jParams.put("BookeeNumber", booking.getBookeeNumber());
            jParams.put("FleetID", booking.getFleetID());
            jParams.put("RateComments", booking.getRateComments());
            jParams.put("DriverNote", booking.getNotesToDriver());
            // Datenow and When are sent together; for example, when "" gives Datenow true and an
            // empty When, and a set time gives Datenow false with that time.
            jParams.put("Datenow", dateNow);
            jParams.put("When", when);
            // PaymentID is added only for prepaid bookings, so other bookings have no PaymentID
            // key in the body.
            if (isPrePay) {
                jParams.put("PaymentID", booking.getPaymentID());
            }

            urlConnection.setUrl("https://services.rides-backend.example/api/Booking");
            urlConnection.setParameters(jParams.toString());
            urlConnection.setCallback(callback);
            urlConnection.setPd(createStickyProgressDialog(context, null, "Please wait..."));
            urlConnection.execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void GetBookingEstimate(Context context, Booking booking, WebServiceRequest.Callback callback) {
        WebServiceRequest.HttpsURLCONNECTION urlConnection = new WebServiceRequest.HttpsURLCONNECTION(context);
        urlConnection.setRequestMethod("POST");

        urlConnection.setHeaders(createAuthHeader(new Session(context)));

        try {
            JSONObject jParams = new JSONObject();

            // The estimate needs only the two address IDs, the vehicle type and the fleet, a
            // subset of what BookUser sends.
            jParams.put("PickupAddressID", booking.getPickupAddressID());
            jParams.put("DropAddressID", booking.getDropAddressID());
            jParams.put("VehicleTypeID", booking.getVehicleTypeID());
            jParams.put("FleetID", booking.getFleetID());

            // The endpoint comes from the BOOKING_ESTIMATE constant in WebConstants, which this
            // class implements.
            urlConnection.setUrl(BOOKING_ESTIMATE);
            urlConnection.setParameters(jParams.toString());
            urlConnection.setCallback(callback);
            urlConnection.setPd(createStickyProgressDialog(context, null, "Please wait..."));
            urlConnection.execute();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void RateRide(Context context, int rating, String bookingID, String comment, WebServiceRequest.Callback callback) {
        WebServiceRequest.HttpsURLCONNECTION urlConnection = new WebServiceRequest.HttpsURLCONNECTION(context);
        urlConnection.setRequestMethod("POST");

        urlConnection.setHeaders(createAuthHeader(new Session(context)));

        try {
            JSONObject jParams = new JSONObject();

            jParams.put("BookingID", bookingID);
            // The rating is sent as given; this method does not check that it lies between 1 and
            // 5.
            jParams.put("Rating1to5", rating);
            jParams.put("RateComments", comment);

            urlConnection.setUrl("https://services.rides-backend.example/api/RateRide");
            urlConnection.setParameters(jParams.toString());
            urlConnection.setCallback(callback);
            urlConnection.setPd(createStickyProgressDialog(context, null, "Please wait..."));
            urlConnection.execute();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public static void DeleteBooking(Context context, String bookingID, WebServiceRequest.Callback callback) {
        WebServiceRequest.HttpsDELETE httpDELETE = new WebServiceRequest.HttpsDELETE(context);
        httpDELETE.setHeaders(createAuthHeader(new Session(context)));

        // The booking ID goes unencoded into the DELETE query.
        String url = "https://services.rides-backend.example/api/Booking?BookingID=" + bookingID;
        httpDELETE.setUrl(url);
        httpDELETE.setCallback(callback);
        httpDELETE.setPd(createStickyProgressDialog(context, null, "Please wait..."));
        httpDELETE.execute();
    }

    public static void GetBooking(Context context, WebServiceRequest.Callback callback, boolean showLoader) {
        WebServiceRequest.HttpsGET httpsGET = new WebServiceRequest.HttpsGET(context);
        Session session = new Session(context);
        String personID = session.getSession().get("ID");

        httpsGET.setRequestHeaders(createAuthHeader(session));
        // Live=true is fixed in this query, while GetBookingHistory uses a separate path for past
        // trips.
        httpsGET.setUrl("https://services.rides-backend.example/api/Booking?PersonID=" + personID + "&Live=true");
        httpsGET.setCallback(callback);
        // When showLoader is false, no dialog is set and the request runs with nothing shown on
        // screen.
        if (showLoader)
            httpsGET.setPd(createStickyProgressDialog(context, null, "Please wait..."));
        httpsGET.execute();
    }

    public static void GetBookingHistory(Context context, String personID, WebServiceRequest.Callback callback) {
        WebServiceRequest.HttpsGET httpsGET = new WebServiceRequest.HttpsGET(context);

        httpsGET.setRequestHeaders(createAuthHeader(new Session(context)));
        // Unlike GetBooking, the person ID comes from the caller rather than from the session.
        httpsGET.setUrl("https://services.rides-backend.example/api/BookingHistory?PersonID=" + personID);
        httpsGET.setCallback(callback);
        httpsGET.setPd(createStickyProgressDialog(context, null, "Please wait..."));
        httpsGET.execute();
    }

    public static void DeleteBookingHistory(Context context, String tripID, WebServiceRequest.Callback callback) {
        WebServiceRequest.HttpsDELETE httpDELETE = new WebServiceRequest.HttpsDELETE(context);
        httpDELETE.setHeaders(createAuthHeader(new Session(context)));
        // The trip ID is sent as the BookingID parameter of the history endpoint.
        String url = "https://services.rides-backend.example/api/BookingHistory?BookingID=" + tripID;
        httpDELETE.setUrl(url);
        httpDELETE.setCallback(callback);
        httpDELETE.setPd(createStickyProgressDialog(context, null, "Please wait..."));
        httpDELETE.execute();
    }

    public static void GetPaymentHistory(Context context, int personID, WebServiceRequest.Callback callback) {
        WebServiceRequest.HttpsGET httpsGET = new WebServiceRequest.HttpsGET(context);

        httpsGET.setRequestHeaders(createAuthHeader(new Session(context)));
        // personID is an int here and is turned into text by concatenation.
        httpsGET.setUrl("https://services.rides-backend.example/api/payment?PersonID=" + personID);
        httpsGET.setCallback(callback);
        httpsGET.setPd(createStickyProgressDialog(context, null, "Please wait..."));
        httpsGET.execute();
    }

    public static void GetPaymentCards(Context context, String personID, WebServiceRequest.Callback callback) {
        WebServiceRequest.HttpsGET httpsGET = new WebServiceRequest.HttpsGET(context);

        httpsGET.setRequestHeaders(createAuthHeader(new Session(context)));
        httpsGET.setUrl("https://services.rides-backend.example/api/PaymentCard?PersonID=" + personID);
        httpsGET.setCallback(callback);
        httpsGET.setPd(createStickyProgressDialog(context, null, "Please wait..."));
        httpsGET.execute();
    }

    public static void CreatePaymentCard(Context context, PaymentCard paymentCard, WebServiceRequest.Callback callback) {
        WebServiceRequest.HttpsURLCONNECTION urlConnection = new WebServiceRequest.HttpsURLCONNECTION(context);
        urlConnection.setRequestMethod("POST");

        urlConnection.setHeaders(createAuthHeader(new Session(context)));

        try {
            JSONObject jParams = new JSONObject();

            // Only the token and the card's display fields are sent; the body includes no raw card
            // number field for credit cards.
            jParams.put("PersonID", paymentCard.getPersonID());
            jParams.put("CardNickName", paymentCard.getCardNickname());
            jParams.put("CardType", paymentCard.getCardType());
            jParams.put("CreditCardToken", paymentCard.getCreditCardToken());
            jParams.put("TaxiCardNumber", paymentCard.getTaxiCardNumber());
            jParams.put("TaxiCardExpMonth", paymentCard.getTaxiCardExpMonth());
            jParams.put("TaxiCardExpYear", paymentCard.getTaxiCardExpYear());

            urlConnection.setParameters(jParams.toString());
            urlConnection.setUrl("https://services.rides-backend.example/api/PaymentCard");
            urlConnection.setCallback(callback);
            urlConnection.setPd(createStickyProgressDialog(context, null, "Please wait..."));
            urlConnection.execute();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public static void DeletePaymentCard(Context context, String paymentCardID, WebServiceRequest.Callback callback) {
        WebServiceRequest.HttpsDELETE urlConnection = new WebServiceRequest.HttpsDELETE(context);

        urlConnection.setHeaders(createAuthHeader(new Session(context)));

        // The card ID is sent in the query under the lowercase id parameter.
        urlConnection.setUrl("https://services.rides-backend.example/api/PaymentCard?id=" + paymentCardID);
        urlConnection.setCallback(callback);
        urlConnection.setPd(createStickyProgressDialog(context, null, "Please wait..."));
        urlConnection.execute();
    }

    /**
     * Builds a dialog the user cannot dismiss; it is returned unshown, and showing and dismissing
     * it is left to whoever receives it.
     */
    public static ProgressDialog createStickyProgressDialog(Context context, String title, String message) {
        ProgressDialog pDialog = new ProgressDialog(context);

        // A null title is skipped, so the dialog shows only its message.
        if (title != null) {
            pDialog.setTitle(title);
        }
        pDialog.setMessage(message);
        // Both flags are needed: the first blocks dismissal by touching outside the dialog, and
        // the second blocks the back button.
        pDialog.setCanceledOnTouchOutside(false);
        pDialog.setCancelable(false);

        return pDialog;
    }

    /**
     * Builds a dialog the back button can dismiss, and ties that dismissal to cancelling the given
     * task.
     */
    public static ProgressDialog createCancelableProgressDialog(Context context, final AsyncTask task, String title, String message) {
        ProgressDialog pDialog = new ProgressDialog(context);

        if (title != null) {
            pDialog.setTitle(title);
        }
        pDialog.setMessage(message);
        // Touches outside the dialog are still ignored, so the back button is the only way to
        // trigger the cancel listener.
        pDialog.setCanceledOnTouchOutside(false);
        pDialog.setCancelable(true);
        pDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                // With cancel(true), AsyncTask may interrupt the thread running the task, and it
                // calls onCancelled instead of onPostExecute.
                task.cancel(true);
            }
        });

        return pDialog;
    }

    /**
     * Builds the header list for calls made after login from the stored session, and is called
     * fresh in each request method.
     */
    public static ArrayList<BasicNameValuePair> createAuthHeader(Session session) {
        ArrayList<BasicNameValuePair> authHeader = new ArrayList<BasicNameValuePair>();
        if (session != null) {
            String personID = session.getSession().get("ID");

            // Authorization is added only for an active session whose ID is not 0. For example, an
            // active session with ID 42 gets a Basic header, while ID 0 or an inactive session
            // gets only Content-Type.
            if (session.isActive() && !personID.equals("0")) {
                authHeader.add(new BasicNameValuePair("Authorization", "Basic " + getUserAuthorization(session)));
            }
        }
        // Content-Type is always added last, even when the session is null or not authorized.
        authHeader.add(new BasicNameValuePair("Content-Type", "application/json"));

        return authHeader;
    }

    public static String getUserAuthorization(Session session) {
        // Joins the session's ID and Password with a colon, for example 42 and pw give 42:pw
        // before encoding.
        return processCredential(session.getSession().get("ID") + ":" + session.getSession().get("Password"));
    }

    /**
     * Sign-in calls use this overload, with the email as the username.
     */
    public static String getUserAuthorization(String username, String password) {
        return processCredential(username + ":" + password);
    }

    /**
     * Turns a username:password string into the Base64 form used after Basic in the Authorization
     * header.
     */
    private static String processCredential(String credentials) {
        // Starts as an empty array, so if UTF-8 encoding failed the result would be the encoding
        // of no bytes.
        byte[] data = new byte[0];
        try {
            data = credentials.getBytes("utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // NO_WRAP keeps the Base64 output on one line with no line breaks, which a single header
        // value needs.
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }
}
