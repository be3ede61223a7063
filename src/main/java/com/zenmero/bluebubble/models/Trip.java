/*
 * Models a booked trip parsed from a server JSON object, keeping its text so toString can
 * return it unchanged. The JSON constructor reads each key inside its own try block and swallows
 * failures, so any missing or malformed key leaves that field at null, 0, 0.0 or false while
 * parsing continues. Pickup and drop-off addresses are each built from five keys and are assigned
 * only when all five are present.
 */
package com.zenmero.bluebubble.models;

import android.util.Log;

import com.zenmero.bluebubble.webservice.Params;

import java.io.Serializable;

import org.json.JSONObject;

public class Trip implements Params, Serializable {
    public static final boolean debug = false;
    public static final String tag = "Trip";
    /**
     * The status and payment fields are kept as raw strings exactly as the server sends them; no
     * date parsing happens here.
     */
    private String id, when, vehicleType, lastStatus, lastStatusDate, paymentID, prePaymentID, loyaltyPaymentID;
    private Address pickupAddress, dropoffAddress;
    private int charge;
    private double transactionFee;
    private boolean personInTaxi, paid;
    /**
     * The server JSON as text, set only by the JSON constructor; a Trip made with the no-arg
     * constructor has it null, and toString then gives "null". Kept as text so a Trip serializes.
     */
    private String tripJson;
    private int points;

    /**
     * Filled from the "MTDataID" key; it stays 0 when that key is absent.
     */
    private int mtDataID;

    public String getCabId() {
        return cabID;
    }

    public void setCabId(String cabId) {
        this.cabID = cabId;
    }

    private double vehicleLong;
    private double vehicleLat;
    /**
     * Declared after its accessors, but filled from the "CabID" key at the end of the JSON
     * constructor.
     */
    private String cabID;

    public Trip() {

    }

    public double getVehicleLong() {
        return vehicleLong;
    }

    public void setVehicleLong(double vehicleLong) {
        this.vehicleLong = vehicleLong;
    }

    public double getVehicleLat() {
        return vehicleLat;
    }

    public void setVehicleLat(double vehicleLat) {
        this.vehicleLat = vehicleLat;
    }

    /**
     * Stores the JSON's text as it is now, so later changes to that JSONObject do not show up in toString.
     */
    public Trip(JSONObject trip) {
        tripJson = String.valueOf(trip);
        try {
            setId(trip.getString("ID"));
        } catch (Exception e) {
        }
        try {
            setWhen(trip.getString("When"));
        } catch (Exception e) {
        }
        try {
            // If any of the five pickup keys is missing, getString throws before setPickupAddress
            // runs, so pickupAddress stays null rather than partly filled, and callers must
            // null-check it.
            Address address = new Address();
            address.setNumber(trip.getString("PickupNumber"));
            address.setStreet(trip.getString("PickupStreet"));
            address.setDesignation(trip.getString("PickupDesignation"));
            address.setSuburb(trip.getString("PickupSuburb"));
            address.setCity(trip.getString("PickupCity"));
            setPickupAddress(address);
        } catch (Exception e) {
        }
        try {
            Address address = new Address();
            address.setNumber(trip.getString("DropoffNumber"));
            address.setStreet(trip.getString("DropoffStreet"));
            address.setDesignation(trip.getString("DropoffDesignation"));
            address.setSuburb(trip.getString("DropoffSuburb"));
            address.setCity(trip.getString("DropoffCity"));
            setDropoffAddress(address);
        } catch (Exception e) {
            // Unlike the other fields, a drop-off failure is logged with its message before being
            // ignored.
            Log.d("Trip", "DropOffAddress error: " + e.getMessage());
        }
        try {
            setVehicleType(trip.getString("VehicleType"));
        } catch (Exception e) {
        }
        try {
            setCharge(trip.getInt("Charge"));
        } catch (Exception e) {
        }
        try {
            // The fee is read as a string and parsed in setTransactionFee, so "1.5" becomes 1.5; a
            // non-numeric value throws NumberFormatException, which is caught here and leaves the
            // fee at 0.0.
            setTransactionFee(trip.getString("TransactionFee"));
        } catch (Exception e) {
        }
        try {
            setLastStatus(trip.getString("LastStatus"));
        } catch (Exception e) {
        }
        try {
            setLastStatusDate(trip.getString("LastStatusDate"));
        } catch (Exception e) {
        }
        try {
            setPaymentID(trip.getString("PaymentID"));
        } catch (Exception e) {
        }
        try {
            setPrePaymentID(trip.getString("PrePaymentID"));
        } catch (Exception e) {
        }
        try {
            setLoyaltyPaymentID(trip.getString("LoyaltyPaymentID"));
        } catch (Exception e) {
        }
        try {
            setPersonInTaxi(trip.getBoolean("PersonInTaxi"));
        } catch (Exception e) {
        }
        try {
            setPaid(trip.getBoolean("Paid"));
        } catch (Exception e) {
        }
        try {
            setPoints(trip.getInt("Points"));
        }catch (Exception ex) {

        }

        try {
            setMTDataID(trip.getInt("MTDataID"));
        }catch (Exception ex){

        }

        try {
            setVehicleLat(trip.getDouble("VehicleLat"));
        }catch (Exception ex){

        }

        try {
            setVehicleLong(trip.getDouble("VehicleLong"));
        }catch (Exception ex){

        }

        try {
            setCabId(trip.getString("CabID"));
        }catch (Exception ex) {

        }
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getWhen() {
        return when;
    }

    public void setWhen(String when) {
        this.when = when;
    }

    public Address getPickupAddress() {
        return pickupAddress;
    }

    public void setPickupAddress(Address pickupAddress) {
        this.pickupAddress = pickupAddress;
    }

    public Address getDropoffAddress() {
        return dropoffAddress;
    }

    public void setDropoffAddress(Address dropoffAddress) {
        this.dropoffAddress = dropoffAddress;
    }

    public String getVehicleType() {
        return vehicleType;
    }

    public void setVehicleType(String vehicleType) {
        this.vehicleType = vehicleType;
    }

    public int getCharge() {
        return charge;
    }

    public void setCharge(int charge) {
        this.charge = charge;
    }

    public double getTransactionFee() {
        return transactionFee;
    }

    /**
     * A non-numeric string throws NumberFormatException and null throws NullPointerException; only
     * the JSON constructor catches these.
     */
    public void setTransactionFee(String transactionFee) {
        this.transactionFee = Double.parseDouble(transactionFee);
    }

    public String getLastStatus() {
        return lastStatus;
    }

    public void setLastStatus(String lastStatus) {
        this.lastStatus = lastStatus;
    }

    public String getLastStatusDate() {
        return lastStatusDate;
    }

    public void setLastStatusDate(String lastStatusDate) {
        this.lastStatusDate = lastStatusDate;
    }

    public String getPaymentID() {
        return paymentID;
    }

    public void setPaymentID(String paymentID) {
        this.paymentID = paymentID;
    }

    public String getPrePaymentID() {
        return prePaymentID;
    }

    public void setPrePaymentID(String prePaymentID) {
        this.prePaymentID = prePaymentID;
    }

    public String getLoyaltyPaymentID() {
        return loyaltyPaymentID;
    }

    public void setLoyaltyPaymentID(String loyaltyPaymentID) {
        this.loyaltyPaymentID = loyaltyPaymentID;
    }

    public boolean isPersonInTaxi() {
        return personInTaxi;
    }

    public void setPersonInTaxi(boolean personInTaxi) {
        this.personInTaxi = personInTaxi;
    }

    public boolean isPaid() {
        return paid;
    }

    public void setPaid(boolean paid) {
        this.paid = paid;
    }

    @Override
    public String toString() {
        // Returns the server JSON rather than the current field values, so changes made through
        // setters do not appear.
        return String.valueOf(tripJson);
    }

    public int getPoints() {
        return points;
    }

    public void setPoints(int points) {
        this.points = points;
    }

    public int getMTDataID() {
        return mtDataID;
    }

    public void setMTDataID(int mtDataID) {
        this.mtDataID = mtDataID;
    }
}
