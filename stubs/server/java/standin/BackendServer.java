/*
 * Stand-in for the app's server (https://services.rides-backend.example/api), for Google Directions
 * (/maps/api/directions/json) and for the card gateway (https://gateway.example/Pay), none of which can
 * be had here. It answers the calls of API.java and CreditCardWebviewFragment from state kept in memory
 * and reference data read from stubs/server/data.json (relative to the working directory). Dispatch
 * is no part of the app: an operator hook outside /api (/operator/dispatch, /operator/complete) moves
 * a booking on. Run it alone with main (port from system property bluebubble.port, default 8089) or in
 * a test with start(0).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;

public class BackendServer {

    /** The card gateway's decision for a PersonID: it declines unless a test replaces this. */
    public static Predicate<String> gatewayAccepts = personId -> false;

    private static final String GATEWAY_RETURN = "https://gateway.example/Pay/Return";
    private static final String NO_ROWS = "No rows found";
    private static final String[] USER_KEYS = {"FirstName", "LastName", "Phone", "DOB", "EMail", "Password", "AccountType",
            "Gender", "FacebookID", "DeviceID", "DeviceType", "LoyaltySW"};
    private static final String[] FLEET_KEYS = {"FleetID", "FleetName", "MapIcon", "TitleBarIcon", "HexColourID", "PhoneNumber"};

    private final HttpServer http;
    private final Random random = new Random();
    private final List<JSONObject> fleets = new ArrayList<>();
    private final JSONArray airports;
    private final Map<String, JSONObject> directory = new LinkedHashMap<>();
    private final Map<String, String> placeNames = new LinkedHashMap<>();
    private final Map<String, JSONObject> users = new LinkedHashMap<>();
    private final Map<String, String> smsCodes = new HashMap<>();
    private final Map<String, JSONObject> favLocations = new LinkedHashMap<>();
    private final Map<String, JSONObject> bookees = new LinkedHashMap<>();
    private final Map<String, JSONObject> cards = new LinkedHashMap<>();
    private final Map<String, String> gatewayTokens = new HashMap<>();
    private final Map<String, JSONObject> bookings = new LinkedHashMap<>();
    private final Set<String> hiddenFromHistory = new HashSet<>();
    private final List<JSONObject> transactions = new ArrayList<>();
    private int sequence;

    private static final class Refused extends Exception {
    }

    /** One request: method, query (keys in any case), JSON body and Basic credentials. */
    private static final class Call {
        final String method;
        final Map<String, String> query = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        final JSONObject body;
        final String[] basic;

        Call(HttpExchange exchange) throws Exception {
            method = exchange.getRequestMethod().toUpperCase(Locale.ROOT);
            String raw = exchange.getRequestURI().getRawQuery();
            if (raw != null)
                for (String pair : raw.split("&")) {
                    int eq = pair.indexOf('=');
                    String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                    query.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
            body = text.isEmpty() ? new JSONObject() : new JSONObject(text);
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            String[] credentials = null;
            if (auth != null && auth.startsWith("Basic ")) {
                String pair = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
                int colon = pair.indexOf(':');
                if (colon >= 0)
                    credentials = new String[]{pair.substring(0, colon), pair.substring(colon + 1)};
            }
            basic = credentials;
        }

        String q(String key) {
            String value = query.get(key);
            return value == null ? "" : value;
        }
    }

    private BackendServer(int port) throws Exception {
        JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/data.json")), StandardCharsets.UTF_8));
        JSONArray fleetArray = data.getJSONArray("Fleets");
        for (int i = 0; i < fleetArray.length(); i++) {
            JSONObject fleet = fleetArray.getJSONObject(i);
            fleets.add(fleet);
            for (JSONObject place : objects(fleet.getJSONArray("Places")))
                placeNames.put(place.getString("PlaceName"), place.getString("AddressID"));
        }
        airports = data.getJSONArray("Airports");
        for (JSONObject airport : objects(airports))
            placeNames.put(airport.getString("AirportName"), airport.getString("AddressID"));
        for (JSONObject address : objects(data.getJSONArray("Addresses")))
            directory.put(address.getString("AddressID"), address);

        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
        System.out.println("[server stand-in] listening on " + baseUrl());
    }

    public static BackendServer start(int port) {
        try {
            return new BackendServer(port);
        } catch (Exception e) {
            throw new IllegalStateException("server stand-in failed to start", e);
        }
    }

    public static void main(String[] args) {
        start(Integer.parseInt(System.getProperty("bluebubble.port", "8089")));
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        http.stop(0);
    }

    /** The last SMS code this server "sent" for the user, or null. */
    public synchronized String smsCode(String userId) {
        return smsCodes.get(userId);
    }

    private void handle(HttpExchange exchange) {
        int status = 200;
        String location = null;
        JSONObject answer;
        synchronized (this) {
            try {
                Call call = new Call(exchange);
                String path = exchange.getRequestURI().getPath().toLowerCase(Locale.ROOT);
                if (path.equals("/pay/payment")) {
                    location = gateway(call);
                    status = 302;
                    answer = null;
                } else {
                    answer = route(path, call);
                    if (answer == null) {
                        status = 404;
                        answer = fail("No such call: " + path);
                    }
                }
            } catch (Refused e) {
                status = 401;
                answer = fail("Authorization has been denied for this request.");
            } catch (Exception e) {
                status = 500;
                answer = fail(String.valueOf(e));
            }
        }
        try {
            byte[] bytes = answer == null ? new byte[0] : answer.toString().getBytes(StandardCharsets.UTF_8);
            if (location != null)
                exchange.getResponseHeaders().set("Location", location);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            if (bytes.length > 0) {
                OutputStream out = exchange.getResponseBody();
                out.write(bytes);
                out.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            exchange.close();
        }
    }

    private JSONObject route(String path, Call c) throws Exception {
        switch (path) {
            case "/api/user":
                return user(c);
            case "/api/usersms":
                return userSms(c);
            case "/api/userpin":
                return userPin(auth(c), c);
            case "/api/headerdetails": {
                auth(c);
                JSONObject fleet = fleetOfCity(c.q("CityLocation"));
                if (fleet == null)
                    return fail("No fleet serves " + c.q("CityLocation"));
                JSONObject answer = ok();
                for (String key : FLEET_KEYS)
                    answer.put(key, fleet.get(key));
                return answer;
            }
            case "/api/vehicletype": {
                auth(c);
                JSONObject fleet = fleet(c.q("FleetID"));
                return list("VTypes", fleet == null ? new JSONArray() : fleet.getJSONArray("VehicleTypes"));
            }
            case "/api/places": {
                auth(c);
                JSONObject fleet = fleet(c.q("FleetID"));
                return list("Places", fleet == null ? new JSONArray() : fleet.getJSONArray("Places"));
            }
            case "/api/placesairports":
                auth(c);
                return list("Airports", airports);
            case "/api/searchaddress":
                auth(c);
                return searchAddress(c);
            case "/api/favouritelocation":
                return favouriteLocation(auth(c), c);
            case "/api/favouritebookee":
                return favouriteBookee(auth(c), c);
            case "/api/booking":
                return booking(auth(c), c);
            case "/api/bookinghistory":
                return bookingHistory(auth(c), c);
            case "/api/bookingestimate":
                return estimate(auth(c), c.body);
            case "/api/rateride":
                return rateRide(auth(c), c.body);
            case "/api/payment": {
                String me = id(auth(c));
                JSONArray mine = new JSONArray();
                for (JSONObject t : transactions)
                    if (me.equals(String.valueOf(t.getInt("PersonID"))))
                        mine.put(t);
                return list("Transactions", mine);
            }
            case "/api/paymentcard":
                return paymentCard(auth(c), c);
            case "/maps/api/directions/json":
                return directions(c);
            case "/operator/dispatch":
                return operator(c, "Dispatched");
            case "/operator/complete":
                return operator(c, "Completed");
            default:
                return null;
        }
    }

    // ---- users, SMS codes, PIN

    private JSONObject user(Call c) throws Exception {
        if (c.method.equals("POST"))
            return register(c.body);
        if (c.method.equals("PUT"))
            return updateUser(auth(c), c.body);
        String id = c.q("id"), email = c.q("email"), facebookId = c.q("facebookID");
        JSONObject target = null;
        for (JSONObject u : users.values())
            if (!id.isEmpty() && !id.equals("0") ? id.equals(id(u))
                    : !email.isEmpty() ? email.equalsIgnoreCase(u.optString("EMail"))
                    : !facebookId.isEmpty() && facebookId.equals(u.optString("FacebookID")))
                target = u;
        authAs(c, target);
        JSONObject answer = copy(target).put("Successful", true);
        return answer.put("PIN", target.optString("PIN").isEmpty() ? "" : "YES");
    }

    private JSONObject register(JSONObject body) throws Exception {
        String email = body.optString("EMail").trim(), facebookId = body.optString("FacebookID");
        if (email.isEmpty() && facebookId.isEmpty())
            return fail("Email is required");
        if (body.optString("Password").isEmpty())
            return fail("Password is required");
        for (JSONObject u : users.values())
            if (!email.isEmpty() && email.equalsIgnoreCase(u.optString("EMail"))
                    || !facebookId.isEmpty() && facebookId.equals(u.optString("FacebookID")))
                return fail("Email already Exists");
        JSONObject u = new JSONObject().put("ID", next());
        for (String key : USER_KEYS)
            u.put(key, body.opt(key));
        u.put("PIN", body.optString("PIN"));
        users.put(id(u), u);
        sendSms(u);
        return ok().put("ID", id(u));
    }

    private JSONObject updateUser(JSONObject me, JSONObject body) throws Exception {
        if (!id(me).equals(body.optString("ID")))
            throw new Refused();
        String email = body.optString("EMail").trim();
        for (JSONObject u : users.values())
            if (u != me && !email.isEmpty() && email.equalsIgnoreCase(u.optString("EMail")))
                return fail("Email already Exists");
        for (String key : USER_KEYS)
            if (!key.equals("Password") || !body.optString(key).isEmpty())
                me.put(key, body.opt(key));
        if (!body.optString("PIN").isEmpty())
            me.put("PIN", body.optString("PIN"));
        return ok();
    }

    private JSONObject userSms(Call c) throws Exception {
        boolean resend = c.method.equals("POST");
        JSONObject u = users.get(resend ? c.body.optString("ID") : c.q("id"));
        authAs(c, u);
        if (resend) {
            sendSms(u);
            return ok();
        }
        return c.q("smscode").equals(smsCodes.get(id(u))) ? ok() : fail("Invalid verify code");
    }

    private void sendSms(JSONObject u) throws Exception {
        String code = String.format(Locale.ROOT, "%06d", random.nextInt(1000000));
        smsCodes.put(id(u), code);
        System.out.println("[server stand-in] SMS to " + u.optString("Phone") + " (user " + id(u) + "): your code is " + code);
    }

    private JSONObject userPin(JSONObject me, Call c) throws Exception {
        if (!id(me).equals(c.q("ID")))
            return fail("Unknown user, Please login again");
        if (me.optString("PIN").isEmpty())
            return fail("No payment PIN set");
        return me.optString("PIN").equals(c.q("Pin")) ? ok() : fail("Incorrect PIN");
    }

    // ---- addresses and favourites

    private JSONObject searchAddress(Call c) throws Exception {
        String number = c.q("Number").trim(), street = c.q("Street").trim(), suburb = c.q("Suburb").trim(), city = c.q("City").trim();
        JSONArray found = new JSONArray();
        if (!(number + street + suburb + city).isEmpty())
            for (JSONObject a : directory.values())
                if (a.has("Latitude") && matches(number, a, "Number") && matches(suburb, a, "Suburb") && matches(city, a, "City")
                        && (matches(street, a, "Street") || street.equalsIgnoreCase(a.optString("Street") + " " + a.optString("Designation"))))
                    found.put(a);
        JSONObject fleet = fleetOfCity(city);
        String fleetId = fleet != null ? fleet.getString("FleetID") : found.length() > 0 ? found.getJSONObject(0).getString("FleetID") : "";
        return list("AddressList", found).put("FleetID", fleetId);
    }

    private static boolean matches(String sent, JSONObject address, String key) {
        return sent.isEmpty() || sent.equalsIgnoreCase(address.optString(key));
    }

    /** A directory address by AddressID, or the address of one of the person's favourites by FavouriteID. */
    private JSONObject address(JSONObject me, String id) throws Exception {
        JSONObject favourite = favLocations.get(id);
        if (favourite != null && id(me).equals(favourite.getString("PersonID")))
            id = favourite.getString("AddressID");
        return directory.get(id);
    }

    private JSONObject favouriteLocation(JSONObject me, Call c) throws Exception {
        if (c.method.equals("DELETE"))
            return remove(favLocations, me, c.q("FavouriteID"));
        if (c.method.equals("POST")) {
            JSONObject a = address(me, c.body.optString("AddressID"));
            int type = c.body.optInt("FavType");
            if (a == null)
                return fail("Address not found");
            for (JSONObject f : favLocations.values())
                if (id(me).equals(f.getString("PersonID")) && f.getInt("FavType") == type && f.getString("AddressID").equals(a.getString("AddressID")))
                    return ok().put("FavouriteID", f.getString("FavouriteID"));
            String id = UUID.randomUUID().toString();
            favLocations.put(id, new JSONObject().put("FavouriteID", id).put("PersonID", id(me)).put("FavType", type)
                    .put("AddressID", a.getString("AddressID")));
            return ok().put("FavouriteID", id);
        }
        JSONArray list = new JSONArray();
        for (JSONObject f : favLocations.values())
            if (id(me).equals(f.getString("PersonID")) && String.valueOf(f.getInt("FavType")).equals(c.q("FavType")))
                list.put(copy(directory.get(f.getString("AddressID"))).put("FavouriteID", f.getString("FavouriteID")));
        return list("AddressList", list);
    }

    private JSONObject favouriteBookee(JSONObject me, Call c) throws Exception {
        switch (c.method) {
            case "DELETE":
                return remove(bookees, me, c.q("FavouriteID"));
            case "POST": {
                if (c.body.optString("Name").trim().isEmpty())
                    return fail("Name is required");
                String id = UUID.randomUUID().toString();
                bookees.put(id, new JSONObject().put("FavouriteID", id).put("PersonID", id(me))
                        .put("Name", c.body.optString("Name")).put("PhoneNumber", c.body.optString("PhoneNumber")));
                return ok().put("FavouriteID", id);
            }
            case "PUT": {
                JSONObject b = owned(bookees, me, c.body.optString("FavouriteID"));
                if (b == null)
                    return fail(NO_ROWS);
                b.put("Name", c.body.optString("Name")).put("PhoneNumber", c.body.optString("PhoneNumber"));
                return ok();
            }
            default: {
                JSONArray list = new JSONArray();
                for (JSONObject b : bookees.values())
                    if (id(me).equals(b.getString("PersonID")))
                        list.put(b);
                return list("Bookees", list);
            }
        }
    }

    // ---- bookings, estimates, ratings

    private JSONObject booking(JSONObject me, Call c) throws Exception {
        if (c.method.equals("POST"))
            return book(me, c.body);
        if (c.method.equals("DELETE")) {
            JSONObject b = owned(bookings, me, c.q("BookingID"));
            if (b == null)
                return fail(NO_ROWS);
            if (!live(b))
                return fail("This booking can no longer be cancelled");
            b.put("LastStatus", "Cancelled").put("LastStatusDate", now());
            return ok();
        }
        JSONArray list = new JSONArray();
        for (JSONObject b : bookings.values())
            if (id(me).equals(b.getString("PersonID")) && live(b))
                list.put(b);
        return list("BookingList", list);
    }

    private static boolean live(JSONObject booking) throws Exception {
        // a completed ride stays live until it is rated: the app moves on to rating it from the live list
        String status = booking.getString("LastStatus");
        return status.equals("Completed") ? !booking.has("Rating1to5") : !status.equals("Cancelled");
    }

    private JSONObject book(JSONObject me, JSONObject body) throws Exception {
        JSONObject pickup = address(me, body.optString("PickupAddressID")), drop = address(me, body.optString("DropAddressID"));
        JSONObject type = vehicleType(body.optString("FleetID"), body.optString("VehicleTypeID"));
        if (pickup == null || drop == null)
            return fail("Address not found");
        if (type == null)
            return fail("Vehicle type not available");
        double[] charges = charges(pickup, drop, type);
        String when = body.optString("When");
        String id = next();
        JSONObject b = new JSONObject().put("ID", id).put("MTDataID", 700000 + Integer.parseInt(id)).put("PersonID", id(me))
                .put("FleetID", body.optString("FleetID")).put("When", body.optBoolean("Datenow") || when.isEmpty() ? now() : when)
                .put("VehicleTypeID", type.getString("VehicleTypeID")).put("VehicleType", type.getString("Name"))
                .put("People", body.optInt("People")).put("BookeeName", body.opt("BookeeName")).put("BookeeNumber", body.opt("BookeeNumber"))
                .put("DriverNote", body.opt("DriverNote")).put("LastStatus", "Booked").put("LastStatusDate", now())
                .put("Charge", (int) Math.round(charges[1])).put("TransactionFee", "0.00").put("PaymentID", JSONObject.NULL)
                .put("PrePaymentID", JSONObject.NULL).put("LoyaltyPaymentID", JSONObject.NULL).put("PersonInTaxi", false)
                .put("Paid", false).put("Points", 0).put("VehicleLat", 0).put("VehicleLong", 0).put("CabID", JSONObject.NULL);
        for (String key : new String[]{"Number", "Street", "Designation", "Suburb", "City"}) {
            b.put("Pickup" + key, pickup.optString(key));
            b.put("Dropoff" + key, drop.optString(key));
        }
        String paymentId = body.optString("PaymentID");
        if (!paymentId.isEmpty()) {
            JSONObject card = owned(cards, me, paymentId);
            if (card == null)
                return fail("Payment option not found");
            JSONObject t = new JSONObject().put("ID", next()).put("TokenID", paymentId).put("TransDate", now())
                    .put("CardType", card.getInt("CardType")).put("Amount", charges[1]).put("PSTransactionID", UUID.randomUUID().toString())
                    .put("PSErrorCode", 0).put("PSErrorMsg", "Approved").put("PersonID", Integer.parseInt(id(me)))
                    .put("CardNum", card.getString("CardNum")).put("CardExp", card.getString("CardExp")).put("BookingID", id);
            transactions.add(t);
            b.put("PaymentID", paymentId).put("PrePaymentID", t.getString("ID")).put("Paid", true);
        }
        bookings.put(id, b);
        return ok().put("ID", id);
    }

    private JSONObject estimate(JSONObject me, JSONObject body) throws Exception {
        JSONObject pickup = address(me, body.optString("PickupAddressID")), drop = address(me, body.optString("DropAddressID"));
        JSONObject type = vehicleType(body.optString("FleetID"), body.optString("VehicleTypeID"));
        if (pickup == null || drop == null)
            return fail("Address not found");
        if (type == null)
            return fail("Vehicle type not available");
        double[] charges = charges(pickup, drop, type);
        return ok().put("ChargeExcludingTolls", charges[0]).put("ChargeIncludingTolls", charges[1]);
    }

    /** {excluding tolls, including tolls}: the type's flagfall plus its rate per km of great-circle distance. */
    private static double[] charges(JSONObject pickup, JSONObject drop, JSONObject type) throws Exception {
        double excluding = round2(type.getDouble("Flagfall") + type.getDouble("PerKm") * km(pickup, drop));
        return new double[]{excluding, round2(excluding + pickup.optDouble("Toll", 0) + drop.optDouble("Toll", 0))};
    }

    private static double round2(double value) {
        return Math.round(value * 100) / 100.0;
    }

    /** Great-circle distance; 0 when either address has no position ("I'll tell the driver"). */
    private static double km(JSONObject a, JSONObject b) throws Exception {
        if (!a.has("Latitude") || !b.has("Latitude"))
            return 0;
        double lat1 = Math.toRadians(a.getDouble("Latitude")), lat2 = Math.toRadians(b.getDouble("Latitude"));
        double dLat = lat2 - lat1, dLng = Math.toRadians(b.getDouble("Longitude") - a.getDouble("Longitude"));
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371 * Math.asin(Math.sqrt(h));
    }

    private JSONObject bookingHistory(JSONObject me, Call c) throws Exception {
        if (c.method.equals("DELETE")) {
            JSONObject b = owned(bookings, me, c.q("BookingID"));
            if (b == null || !hiddenFromHistory.add(b.getString("ID")))
                return fail(NO_ROWS);
            return ok();
        }
        JSONArray list = new JSONArray();
        List<JSONObject> all = new ArrayList<>(bookings.values());
        for (int i = all.size() - 1; i >= 0; i--)
            if (id(me).equals(all.get(i).getString("PersonID")) && !hiddenFromHistory.contains(all.get(i).getString("ID")))
                list.put(all.get(i));
        return list("BookingList", list);
    }

    private JSONObject rateRide(JSONObject me, JSONObject body) throws Exception {
        JSONObject b = owned(bookings, me, body.optString("BookingID"));
        if (b == null)
            return fail(NO_ROWS);
        if (b.has("Rating1to5"))
            return fail("This ride has already been rated");
        if (!b.getString("LastStatus").equals("Completed"))
            return fail("Only completed rides can be rated");
        b.put("Rating1to5", body.optInt("Rating1to5")).put("RateComments", body.optString("RateComments"));
        return ok();
    }

    private JSONObject operator(Call c, String status) throws Exception {
        JSONObject b = bookings.get(c.q("BookingID"));
        if (b == null || !live(b))
            return fail("No live booking " + c.q("BookingID"));
        b.put("LastStatus", status).put("LastStatusDate", now());
        if (status.equals("Dispatched"))
            b.put("VehicleLat", Double.parseDouble(c.q("Lat"))).put("VehicleLong", Double.parseDouble(c.q("Lng")))
                    .put("CabID", c.q("CabID").isEmpty() ? "1" : c.q("CabID"));
        return ok();
    }

    // ---- payment cards and the card gateway

    private JSONObject paymentCard(JSONObject me, Call c) throws Exception {
        if (c.method.equals("DELETE"))
            return remove(cards, me, c.q("id"));
        if (c.method.equals("POST")) {
            int type = c.body.optInt("CardType");
            String number = "", expiry = "";
            if (type == 1) {
                if (!id(me).equals(gatewayTokens.remove(c.body.optString("CreditCardToken"))))
                    return fail("Invalid card token");
            } else if (type == 2) {
                number = c.body.optString("TaxiCardNumber").replaceAll("\\D", "");
                if (number.isEmpty())
                    return fail("Invalid card number");
                number = "XXXX-" + number.substring(Math.max(0, number.length() - 4));
                expiry = c.body.optString("TaxiCardExpMonth") + "/" + c.body.optString("TaxiCardExpYear");
            } else {
                return fail("Unknown card type");
            }
            String id = UUID.randomUUID().toString();
            cards.put(id, new JSONObject().put("ID", id).put("PersonID", id(me)).put("CardType", type)
                    .put("Nickname", c.body.optString("CardNickName")).put("CardNum", number).put("CardExp", expiry));
            return ok().put("ID", id);
        }
        JSONArray list = new JSONArray();
        for (JSONObject card : cards.values())
            if (id(me).equals(card.getString("PersonID")))
                list.put(new JSONObject().put("ID", card.get("ID")).put("CardType", card.get("CardType")).put("Nickname", card.get("Nickname")));
        return list("TokenPaymentOpts", list);
    }

    /** The gateway's answer to /Pay/Payment: the Location of its return page, with a token when it accepts. */
    private String gateway(Call c) throws Exception {
        String personId = id(auth(c));
        if (gatewayAccepts.test(personId)) {
            String token = UUID.randomUUID().toString();
            gatewayTokens.put(token, personId);
            return GATEWAY_RETURN + "?em=" + encode("Future Payment Saved Ok") + "&futurepaytoken=" + token + "&personid=" + personId;
        }
        return GATEWAY_RETURN + "?em=" + encode("Card declined") + "&personid=" + personId;
    }

    private static String encode(String text) throws Exception {
        return URLEncoder.encode(text, "UTF-8").replace("+", "%20");
    }

    // ---- directions

    private JSONObject directions(Call c) throws Exception {
        // Origin and destination match only addresses in the loaded directory, by their number,
        // street and designation words or by a place name, whereas Google Directions geocodes any
        // address or latitude,longitude pair; no API key is read here, while Google answers
        // REQUEST_DENIED without one.
        JSONObject from = findByText(c.q("origin")), to = findByText(c.q("destination"));
        if (from == null || to == null)
            return new JSONObject().put("status", "NOT_FOUND").put("routes", new JSONArray());
        // Distance is the straight great-circle line between the two points, not a road route as
        // Google Directions gives.
        double km = km(from, to);
        // Travel time assumes a fixed 30 km/h with no traffic, unlike Google, which times the
        // actual route: for example 15 km gives 15 / 30 × 3600 = 1800 seconds, shown as 30 mins.
        int seconds = (int) Math.round(km / 30 * 3600);
        // The leg here has no steps, which Google's legs list turn by turn.
        JSONObject leg = new JSONObject()
                .put("distance", new JSONObject().put("text", String.format(Locale.ROOT, "%.1f km", km)).put("value", Math.round(km * 1000)))
                .put("duration", new JSONObject().put("text", Math.max(1, Math.round(seconds / 60.0)) + " mins").put("value", seconds))
                .put("start_address", label(from)).put("end_address", label(to))
                .put("start_location", new JSONObject().put("lat", from.getDouble("Latitude")).put("lng", from.getDouble("Longitude")))
                .put("end_location", new JSONObject().put("lat", to.getDouble("Latitude")).put("lng", to.getDouble("Longitude")));
        // The route carries no overview polyline or bounds, unlike Google's routes, and its
        // summary joins the two address labels where Google names the main roads used.
        return new JSONObject().put("status", "OK")
                .put("routes", new JSONArray().put(new JSONObject().put("summary", label(from) + " to " + label(to)).put("legs", new JSONArray().put(leg))));
    }

    /** The directory address a free-text address names: its number, street and designation, or a place name; its city decides a tie. */
    private JSONObject findByText(String text) throws Exception {
        Set<String> words = words(text);
        JSONObject first = null;
        for (JSONObject a : directory.values()) {
            if (!a.has("Latitude") || !words.containsAll(words(a.optString("Number") + " " + a.optString("Street") + " " + a.optString("Designation"))))
                continue;
            if (words.containsAll(words(a.optString("City"))))
                return a;
            if (first == null)
                first = a;
        }
        for (Map.Entry<String, String> place : placeNames.entrySet())
            if (first == null && words.containsAll(words(place.getKey())))
                first = directory.get(place.getValue());
        return first;
    }

    private static Set<String> words(String text) {
        Set<String> words = new HashSet<>(Arrays.asList(text.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")));
        words.remove("");
        return words;
    }

    private static String label(JSONObject a) {
        String street = (a.optString("Number") + " " + a.optString("Street") + " " + a.optString("Designation")).trim();
        return street + ", " + a.optString("Suburb") + ", " + a.optString("City");
    }

    // ---- helpers

    private JSONObject auth(Call c) throws Refused {
        JSONObject u = c.basic == null ? null : users.get(c.basic[0]);
        if (u == null || !u.optString("Password").equals(c.basic[1]))
            throw new Refused();
        String person = c.query.containsKey("PersonID") ? c.q("PersonID") : c.body.optString("PersonID");
        if (!person.isEmpty() && !person.equals(id(u)))
            throw new Refused();
        return u;
    }

    /** Sign-in and SMS calls: Basic with the user's email (or ID) and password. */
    private static void authAs(Call c, JSONObject target) throws Refused {
        if (target == null || c.basic == null || !target.optString("Password").equals(c.basic[1])
                || !(c.basic[0].equalsIgnoreCase(target.optString("EMail")) || c.basic[0].equals(target.optString("ID"))))
            throw new Refused();
    }

    private JSONObject fleet(String fleetId) throws Exception {
        for (JSONObject fleet : fleets)
            if (fleet.getString("FleetID").equals(fleetId))
                return fleet;
        return null;
    }

    private JSONObject fleetOfCity(String city) throws Exception {
        for (JSONObject fleet : fleets)
            if (fleet.getString("City").equalsIgnoreCase(city.trim()))
                return fleet;
        return null;
    }

    private JSONObject vehicleType(String fleetId, String typeId) throws Exception {
        for (JSONObject fleet : fleets)
            if (fleetId.isEmpty() || fleet.getString("FleetID").equals(fleetId))
                for (JSONObject type : objects(fleet.getJSONArray("VehicleTypes")))
                    if (type.getString("VehicleTypeID").equals(typeId))
                        return type;
        return null;
    }

    private static JSONObject owned(Map<String, JSONObject> records, JSONObject me, String id) throws Exception {
        JSONObject record = records.get(id);
        return record != null && id(me).equals(record.getString("PersonID")) ? record : null;
    }

    private static JSONObject remove(Map<String, JSONObject> records, JSONObject me, String id) throws Exception {
        if (owned(records, me, id) == null)
            return fail(NO_ROWS);
        records.remove(id);
        return ok();
    }

    private static List<JSONObject> objects(JSONArray array) throws Exception {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++)
            list.add(array.getJSONObject(i));
        return list;
    }

    private static JSONObject copy(JSONObject object) throws Exception {
        return new JSONObject(object.toString());
    }

    private static String id(JSONObject record) {
        return record.optString("ID");
    }

    private String next() {
        return String.valueOf(++sequence);
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ROOT).format(new Date());
    }

    private static JSONObject ok() {
        try {
            return new JSONObject().put("Successful", true);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject fail(String message) {
        try {
            return new JSONObject().put("Successful", false).put("ErrorMessage", message);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A list answer: Successful with the rows, or "No rows found" with an empty list. */
    private static JSONObject list(String key, JSONArray rows) throws Exception {
        return (rows.length() > 0 ? ok() : fail(NO_ROWS)).put(key, rows);
    }
}
