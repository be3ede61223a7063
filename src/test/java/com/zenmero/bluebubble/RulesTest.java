package com.zenmero.bluebubble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zenmero.bluebubble.models.Address;
import com.zenmero.bluebubble.models.StringifyArrayList;
import com.zenmero.bluebubble.utility.DateUtils;
import com.zenmero.bluebubble.utility.Utils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the jobs rest on: input checks, addresses as the server sends them, and the server's times as shown. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void inputChecksAcceptWellFormedAndRefuseTheRest() {
        assertTrue(Utils.isValidEmail("ana.lee@example.co.nz"));
        assertFalse(Utils.isValidEmail("ana.lee@"));
        assertFalse(Utils.isValidEmail("ana lee@example.com"));
        assertFalse(Utils.isValidEmail(""));

        assertTrue(Utils.isValidMobile("0211234567"));
        assertTrue(Utils.isValidMobile("+64211234567"));
        assertFalse(Utils.isValidMobile("021-CALL-ME"));
        assertFalse(Utils.isValidMobile("12345"));
        assertFalse(Utils.isValidMobile(""));

        // Luhn: a good check digit passes, any single changed digit fails
        assertTrue(Utils.isValidCreditCard("4111111111111111"));
        assertTrue(Utils.isValidCreditCard("79927398713"));
        assertFalse(Utils.isValidCreditCard("4111111111111112"));
        assertFalse(Utils.isValidCreditCard("79927398731"));
        assertFalse(Utils.isValidCreditCard("4111 1111 1111 1111"));
        assertFalse(Utils.isValidCreditCard(""));
    }

    @Test
    public void addressIsKnownByFavouriteIdOrAddressIdAndListedByIdAndName() throws Exception {
        String json = "{\"AddressID\":\"1004\",\"Number\":\"72\",\"Street\":\"Ponsonby\",\"Designation\":\"Rd\","
                + "\"Suburb\":\"Ponsonby\",\"City\":\"Auckland\",\"Latitude\":-36.856,\"Longitude\":174.746}";
        Address plain = new Address(new JSONObject(json));
        assertEquals("1004", plain.getId());
        assertFalse(plain.isFav());
        assertEquals("72 Ponsonby Rd", plain.getName());
        assertEquals("72 Ponsonby Rd, Ponsonby, Auckland", plain.getDisplayAddress());
        assertEquals(-36.856, plain.getLatitude(), 1e-9);

        Address favourite = new Address(new JSONObject(json).put("FavouriteID", "f-77"), true);
        assertEquals("f-77", favourite.getId());
        assertTrue(favourite.isFav());
        // a search result read for a favourite list keeps its AddressID until it is saved
        Address unsaved = new Address(new JSONObject(json), true);
        assertEquals("1004", unsaved.getId());
        assertFalse(unsaved.isFav());

        // a place with no number or suburb, and null keys: the text has no gaps and the name is never null
        Address airport = new Address(new JSONObject("{\"AddressID\":\"1006\",\"Number\":\"\",\"Street\":\"Ray Emery\","
                + "\"Designation\":\"Dr\",\"Suburb\":null,\"City\":\"Auckland\"}"));
        assertEquals("Ray Emery Dr", airport.getName());
        assertEquals("Ray Emery Dr, Auckland", airport.getDisplayAddress());
        assertEquals("", new Address(new JSONObject("{\"AddressID\":\"9\",\"Street\":null}")).getName());
        assertEquals("", new Address().getName());

        // SettingsFragment: the list's text finds a listed address by id and by name, and nothing else
        StringifyArrayList listed = new StringifyArrayList();
        listed.add(null);
        listed.add(0, favourite);
        assertTrue(listed.toString().contains(favourite.getId()));
        assertTrue(listed.toString().contains(favourite.getName()));
        assertFalse(listed.toString().contains(airport.getId()));
        assertFalse(listed.toString().contains(airport.getName()));
    }

    @Test
    public void serverTimesShowAsDayMonthYearAndTwelveHourClock() {
        assertEquals("01/03/2017 2:05 PM", DateUtils.getISO8601FormattedDate("2017-03-01T14:05:00"));
        assertEquals("01/03/2017 2:05 PM", DateUtils.getISO8601FormattedDate("2017-03-01T14:05:00.123"));
        assertEquals("25/12/2016 12:30 AM", DateUtils.getISO8601FormattedDate("2016-12-25T00:30:59"));
    }
}
