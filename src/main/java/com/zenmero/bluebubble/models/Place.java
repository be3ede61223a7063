/*
 * A named place of a fleet (e.g. an airport or a mall) from the places call: its PlaceName and
 * the AddressID a booking sends for it. A missing key prints a stack trace and leaves just that
 * field null.
 */
package com.zenmero.bluebubble.models;

import org.json.JSONException;
import org.json.JSONObject;

public class Place {

	private String name;
	private String addressID;

	public Place(JSONObject jsonObject) {
		try {
			name = jsonObject.getString("PlaceName");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			addressID = jsonObject.getString("AddressID");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public String getName() {
		return name;
	}

	public String getAddressID() {
		return addressID;
	}
}
