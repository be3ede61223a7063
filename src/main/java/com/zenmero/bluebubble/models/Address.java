/*
 * One address as the server sends it (AddressID or FavouriteID, Number, Street, Designation,
 * Suburb, City, Latitude, Longitude), or as the app builds it through the setters. It travels in
 * intents, so it is Serializable. Text fields start as "" and a missing or null key leaves them
 * so, which lets callers test them with equals("") and join them without null checks.
 */
package com.zenmero.bluebubble.models;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class Address implements Serializable {

	private String id = "", number = "", street = "", designation = "", suburb = "", city = "";
	private double latitude, longitude;
	private boolean fav;

	public Address() {

	}

	public Address(JSONObject address) {
		this(address, false);
	}

	/**
	 * A favourite is known by its FavouriteID, any other address by its AddressID. A search result
	 * read for a favourite list carries no FavouriteID until it is saved, so it keeps its AddressID,
	 * which AddFaveLocation sends, and is not a favourite yet.
	 */
	public Address(JSONObject address, boolean fav) {
		setFav(fav && !address.isNull("FavouriteID"));
		setId(getText(address, isFav() ? "FavouriteID" : "AddressID"));
		setNumber(getText(address, "Number"));
		setStreet(getText(address, "Street"));
		setDesignation(getText(address, "Designation"));
		setSuburb(getText(address, "Suburb"));
		setCity(getText(address, "City"));
		setLatitude(address.optDouble("Latitude", 0));
		setLongitude(address.optDouble("Longitude", 0));
	}

	private static String getText(JSONObject address, String key) {
		return address.isNull(key) ? "" : address.optString(key).trim();
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getStreet() {
		return street;
	}

	public void setStreet(String street) {
		this.street = street;
	}

	public String getDesignation() {
		return designation;
	}

	public void setDesignation(String designation) {
		this.designation = designation;
	}

	public String getSuburb() {
		return suburb;
	}

	public void setSuburb(String suburb) {
		this.suburb = suburb;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public boolean isFav() {
		return fav;
	}

	public void setFav(boolean fav) {
		this.fav = fav;
	}

	/**
	 * The street line, e.g. "12 Queen St", or a place's name; never null.
	 */
	public String getName() {
		return join(" ", number, street, designation);
	}

	/**
	 * The street line followed by suburb and city, e.g. "12 Queen St, Auckland Central, Auckland".
	 */
	public String getDisplayAddress() {
		return join(", ", getName(), suburb, city);
	}

	private static String join(String separator, String... parts) {
		List<String> filled = new ArrayList<>();
		for (String part : parts) {
			if (!TextUtils.isEmpty(part))
				filled.add(part.trim());
		}
		return TextUtils.join(separator, filled);
	}

	/**
	 * Holds both the id and the shown text, so a list's text can be searched for either.
	 */
	@Override
	public String toString() {
		return id + " " + getDisplayAddress();
	}
}
