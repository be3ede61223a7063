/*
 * Carries the details of one ride booking: pickup and drop-off, timing, passenger count, vehicle,
 * bookee, payment, fares, driver notes, and status fields. It has no logic beyond getters and
 * setters. PendingRidesDataSource copies most of its fields into the rides table and back, keyed
 * by id.
 */
package com.zenmero.bluebubble.models;

public class Booking {

	private static final boolean debug = false;

	/**
	 * Local row key assigned by the rides table on insert; it stays 0 until a Booking is read back
	 * from PendingRidesDataSource, and it is distinct from BookingID.
	 */
	private int id;
	private String fleetID;
	private String PickupAddressID;
	/**
	 * Kept alongside the ID and name strings, but only the ID and name are written to the rides
	 * table, so this object, like DropAddress, is null on any Booking read back from it.
	 */
	private Address PickUpAddress;
	private String PickupAddressName;
	private boolean PickupFavourite;
	private String DropAddressID;
	private Address DropAddress;
	private String DropAddressName;
	private boolean DropFavourite;
	private String VehicleType;
	private String VehicleTypeID;
	private boolean Datenow;
	/**
	 * Starts as the empty string instead of null, the one String field here with a default;
	 * PickupTime is also a column that accepts null.
	 */
	private String When = "";
	private int People;
	/**
	 * Held as a String here though the rides table declares PersonID INTEGER; SQLite stores
	 * numeric text there as a number and returns it as text when read with getString.
	 */
	private String personID;
	private String BookeeNumber;
	private String BookeeName;
	private String PaymentID;
	/**
	 * Both charges round-trip through DOUBLE NOT NULL columns, so an unset Booking stores 0.0 for
	 * each.
	 */
	private double ChargeExcludingTolls;
	private double ChargeIncludingTolls;
	private String NotesToDriver;
	/**
	 * RateComments, BookingID, LastStatus, Paid and Charge are never written by
	 * PendingRidesDataSource, so a Booking read back from the rides table has them at their
	 * defaults: null, 0, null, false and 0.0.
	 */
	private String RateComments;

	private int BookingID;
	private String LastStatus;
	private boolean Paid;
	private double Charge;

	public String getNotesToDriver() {
		return NotesToDriver;
	}

	public void setNotesToDriver(String notesToDriver) {
		NotesToDriver = notesToDriver;
	}

	public String getRateComments() {
		return RateComments;
	}

	public void setRateComments(String rateComments) {
		RateComments = rateComments;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getPersonID() {
		return personID;
	}

	public void setPersonID(String personID) {
		this.personID = personID;
	}

	public String getPickupAddressID() {
		return PickupAddressID;
	}

	public void setPickupAddressID(String pickupAddressID) {
		PickupAddressID = pickupAddressID;
	}

	public String getDropAddressID() {
		return DropAddressID;
	}

	public void setDropAddressID(String dropAddressID) {
		DropAddressID = dropAddressID;
	}

	public boolean isDropFavourite() {
		return DropFavourite;
	}

	public void setDropFavourite(boolean dropFavourite) {
		DropFavourite = dropFavourite;
	}

	public String getWhen() {
		return When;
	}

	public void setWhen(String when) {
		When = when;
	}

	public boolean isDatenow() {
		return Datenow;
	}

	public void setDatenow(boolean datenow) {
		Datenow = datenow;
	}

	public boolean isPickupFavourite() {
		return PickupFavourite;
	}

	public void setPickupFavourite(boolean pickupFavourite) {
		PickupFavourite = pickupFavourite;
	}

	public int getPeople() {
		return People;
	}

	public void setPeople(int people) {
		People = people;
	}

	public String getVehicleTypeID() {
		return VehicleTypeID;
	}

	public void setVehicleTypeID(String vehicleTypeID) {
		VehicleTypeID = vehicleTypeID;
	}

	public String getVehicleType() {
		return VehicleType;
	}

	public void setVehicleType(String vehicleType) {
		VehicleType = vehicleType;
	}

	public String getBookeeName() {
		return BookeeName;
	}

	public void setBookeeName(String bookeeName) {
		BookeeName = bookeeName;
	}

	public String getBookeeNumber() {
		return BookeeNumber;
	}

	public void setBookeeNumber(String bookeeNumber) {
		BookeeNumber = bookeeNumber;
	}

	public String getPaymentID() {
		return PaymentID;
	}

	public void setPaymentID(String paymentID) {
		PaymentID = paymentID;
	}

	public String getFleetID() {
		return fleetID;
	}

	public void setFleetID(String fleetID) {
		this.fleetID = fleetID;
	}

	public double getChargeExcludingTolls() {
		return ChargeExcludingTolls;
	}

	public void setChargeExcludingTolls(double chargeExcludingTolls) {
		ChargeExcludingTolls = chargeExcludingTolls;
	}

	public double getChargeIncludingTolls() {
		return ChargeIncludingTolls;
	}

	public void setChargeIncludingTolls(double chargeIncludingTolls) {
		ChargeIncludingTolls = chargeIncludingTolls;
	}

	public String getPickupAddressName() {
		return PickupAddressName;
	}

	public void setPickupAddressName(String pickupAddressName) {
		PickupAddressName = pickupAddressName;
	}

	public String getDropAddressName() {
		return DropAddressName;
	}

	public void setDropAddressName(String dropAddressName) {
		DropAddressName = dropAddressName;
	}

	public String getLastStatus() {
		return LastStatus;
	}

	public void setLastStatus(String lastStatus) {
		LastStatus = lastStatus;
	}

	public boolean isPaid() {
		return Paid;
	}

	public void setPaid(boolean paid) {
		Paid = paid;
	}

	public double getCharge() {
		return Charge;
	}

	public void setCharge(double charge) {
		Charge = charge;
	}

	public int getBookingID() {
		return BookingID;
	}

	public void setBookingID(int bookingID) {
		BookingID = bookingID;
	} 

	public Address getPickUpAddress() {
		return PickUpAddress;
	}

	public void setPickUpAddress(Address pickUpAddress) {
		PickUpAddress = pickUpAddress;
	}

	public Address getDropAddress() {
		return DropAddress;
	}

	public void setDropAddress(Address dropAddress) {
		DropAddress = dropAddress;
	}

}
