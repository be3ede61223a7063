/*
 * A favourite passenger ("bookee") as the FavouriteBookee call lists it: FavouriteID, Name and
 * PhoneNumber. A missing key prints a stack trace and leaves just that field null.
 */
package com.zenmero.bluebubble.models;

import org.json.JSONException;
import org.json.JSONObject;

public class Bookee {

	private String id;
	private String name;
	private String phoneNumber;
	/**
	 * Every bookee the server lists is a favourite, removed and edited by its FavouriteID.
	 */
	private boolean fav;

	public Bookee(JSONObject jsonObject, boolean fav) {
		this.fav = fav;
		try {
			id = jsonObject.getString("FavouriteID");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			name = jsonObject.getString("Name");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			phoneNumber = jsonObject.getString("PhoneNumber");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public String getID() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}
}
