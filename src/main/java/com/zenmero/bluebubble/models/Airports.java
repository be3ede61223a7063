/*
 * Holds one airport record parsed from a JSON object: its AirportName, AddressID and FleetID
 * strings. Each key is read in its own try block, so a missing key prints a stack trace and leaves
 * only that field null while the others still load.
 */
package com.zenmero.bluebubble.models;

import org.json.JSONException;
import org.json.JSONObject;

public class Airports {
	private String airportname;
	private String addressID;
	private String fleetID;	
	
	/**
	 * Leaves all three fields null.
	 */
	public Airports(){
		
	}
	
		public Airports(JSONObject jsonObject) {
		
			try {
				setAirportName(jsonObject.getString("AirportName"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				setAddressID(jsonObject.getString("AddressID"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				setFleetID(jsonObject.getString("FleetID"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			

	}

		public String getAirportName() {
			return airportname;
		}

		public void setAirportName(String name) {
			this.airportname = name;
		}

		public String getAddressID() {
			return addressID;
		}

		public void setAddressID(String addressID) {
			this.addressID = addressID;
		}

		public String getFleetID() {
			return fleetID;
		}

		public void setFleetID(String fleetID) {
			this.fleetID = fleetID;
		}
	
	
}
