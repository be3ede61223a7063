/*
 * Describes one fleet parsed from a JSON object: id, name, map and title-bar icon values, phone
 * number and colour string. Each key is read in its own try block, so a missing key prints a stack
 * trace and leaves just that field null. The class is Serializable and implements Params, and all
 * its fields are Strings.
 */
package com.zenmero.bluebubble.models;

import com.zenmero.bluebubble.webservice.Params;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Fleet implements Params, Serializable {

	private String id;
	private String name;
	private String mapIcon;
	private String titleBarIcon;
	private String phoneNumber;
	private String hexColor;

	public final static boolean debug = true;

	/**
	 * Leaves every field null.
	 */
	public Fleet() {

	}

	public Fleet(JSONObject jsonObject) {
		try {
			setId(jsonObject.getString("FleetID"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			setName(jsonObject.getString("FleetName"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			setMapIcon(jsonObject.getString("MapIcon"));
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			setTitleBarIcon(jsonObject.getString("TitleBarIcon"));
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			// The JSON key is HexColourID, spelled with "Colour", while the field and accessors
			// use hexColor; renaming either side breaks the mapping.
			setHexColor(jsonObject.getString("HexColourID"));
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			setPhoneNumber(jsonObject.getString("PhoneNumber"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getMapIcon() {
		return mapIcon;
	}

	public void setMapIcon(String mapIcon) {
		this.mapIcon = mapIcon;
	}

	public String getTitleBarIcon() {
		return titleBarIcon;
	}

	public void setTitleBarIcon(String titleBarIcon) {
		this.titleBarIcon = titleBarIcon;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public String getHexColor() {
		return hexColor;
	}

	public void setHexColor(String hexColor) {
		this.hexColor = hexColor;
	}

}
