/*
 * Turns the server's ISO 8601 times into the text the trip history shows.
 */
package com.zenmero.bluebubble.utility;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class DateUtils {

	/**
	 * "2017-03-01T14:05:00" or "2017-03-01T14:05:00.123" gives "01/03/2017 2:05 PM", read and
	 * shown in the device's time zone as RateMyRideFragment reads it. parse stops after the
	 * seconds, so a fraction of a second is allowed and ignored. Text that is not such a time is
	 * returned as it is.
	 */
	public static String getISO8601FormattedDate(String isoString) {
		if (isoString == null)
			return "";
		try {
			return new SimpleDateFormat("dd/MM/yyyy h:mm a", Locale.ENGLISH).format(
					new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).parse(isoString));
		} catch (ParseException e) {
			return isoString;
		}
	}
}
