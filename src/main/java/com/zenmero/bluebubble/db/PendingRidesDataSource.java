/*
 * Stores bookings in the local rides table and reads them back as Booking objects. A caller
 * constructs the source, calls open() so that database is set before any query, and calls close()
 * when done; every other method uses that shared database field. Writes go through
 * addToPendingRides, which inserts and then re-reads the row. All reads pass rows through
 * cursorToObject, which maps columns by position.
 */
package com.zenmero.bluebubble.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zenmero.bluebubble.models.Booking;

import java.sql.SQLException;
import java.util.ArrayList;

public class PendingRidesDataSource {

	private SQLiteDatabase database;
	private PendingRidesHelper dbHelper;
	/**
	 * The order here fixes the cursor index of each column, and cursorToObject reads by those
	 * indexes, so adding or moving a key means changing both; DriverNotes sits last here at index
	 * 19 even though the table declares it before the two charge columns.
	 */
	private String[] columns = { PendingRidesHelper.KEY_ID,
			PendingRidesHelper.KEY_FLEET_ID, PendingRidesHelper.KEY_PICKUP_ID,
			PendingRidesHelper.KEY_PICKUP_NAME,
			PendingRidesHelper.KEY_PICKUP_FAVORITE,
			PendingRidesHelper.KEY_DROP_ID, PendingRidesHelper.KEY_DROP_NAME,
			PendingRidesHelper.KEY_DROP_FAVORITE, PendingRidesHelper.KEY_WHEN,
			PendingRidesHelper.KEY_DATENOW, PendingRidesHelper.KEY_PEOPLE,
			PendingRidesHelper.KEY_VEHICLE_ID,
			PendingRidesHelper.KEY_VEHICLE_TYPE,
			PendingRidesHelper.KEY_PERSON_ID,
			PendingRidesHelper.KEY_BOOKEE_NUMBER,
			PendingRidesHelper.KEY_BOOKEE_NAME,
			PendingRidesHelper.KEY_PAYMENT_ID,
			PendingRidesHelper.KEY_CHARGE_EXCLUDE,
			PendingRidesHelper.KEY_CHARGE_INCLUDE,
			PendingRidesHelper.KEY_DRIVER_NOTES };

	public PendingRidesDataSource(Context context) {
		dbHelper = new PendingRidesHelper(context);
	}

	public void open() throws SQLException {
		database = dbHelper.getWritableDatabase();
	}

	public void close() {
		dbHelper.close();
	}

	/**
	 * Reports whether the table holds at least one row by counting every row of a full query.
	 */
	public boolean chkDB() {

		boolean chk;
		Cursor mCursor = database.query(PendingRidesHelper.TABLE, columns,
				null, null, null, null, null);
		if (mCursor.getCount() == 0) {
			chk = false;
		} else {
			chk = true;
		}
		mCursor.close();
		return chk;
	}

	public Booking addToPendingRides(Booking booking) {
		ContentValues values = new ContentValues();
		values.put(PendingRidesHelper.KEY_FLEET_ID, booking.getFleetID());
		values.put(PendingRidesHelper.KEY_PICKUP_ID,
				booking.getPickupAddressID());
		values.put(PendingRidesHelper.KEY_PICKUP_NAME,
				booking.getPickupAddressName());
		values.put(PendingRidesHelper.KEY_PICKUP_FAVORITE,
				booking.isPickupFavourite() + "");
		values.put(PendingRidesHelper.KEY_DROP_ID, booking.getDropAddressID());
		values.put(PendingRidesHelper.KEY_DROP_NAME,
				booking.getDropAddressName());
		values.put(PendingRidesHelper.KEY_DROP_FAVORITE,
				booking.isDropFavourite() + "");
		values.put(PendingRidesHelper.KEY_WHEN, booking.getWhen());
		// stored as "true"/"false" text so that bool() reads it back
		values.put(PendingRidesHelper.KEY_DATENOW, booking.isDatenow() + "");
		values.put(PendingRidesHelper.KEY_PEOPLE, booking.getPeople());
		values.put(PendingRidesHelper.KEY_VEHICLE_ID, booking.getVehicleTypeID());
		values.put(PendingRidesHelper.KEY_VEHICLE_TYPE, booking.getVehicleType());
		values.put(PendingRidesHelper.KEY_PERSON_ID, booking.getPersonID());
		values.put(PendingRidesHelper.KEY_BOOKEE_NUMBER, booking.getBookeeNumber());
		values.put(PendingRidesHelper.KEY_BOOKEE_NAME, booking.getBookeeName());
		values.put(PendingRidesHelper.KEY_PAYMENT_ID, booking.getPaymentID());
		values.put(PendingRidesHelper.KEY_CHARGE_EXCLUDE,
				booking.getChargeExcludingTolls());
		values.put(PendingRidesHelper.KEY_CHARGE_INCLUDE,
				booking.getChargeIncludingTolls());
		values.put(PendingRidesHelper.KEY_DRIVER_NOTES, booking.getNotesToDriver());

		// insert returns the new row id, or -1 if the row could not be written, as when a NOT NULL
		// column such as FleetID is given null; then no Booking is returned.
		long insertId = database.insert(PendingRidesHelper.TABLE, null, values);
		if (insertId == -1) {
			return null;
		}
		// Reading the row back returns a Booking whose id is the generated key, which
		// deleteBooking later needs.
		Cursor cursor = database.query(PendingRidesHelper.TABLE, columns,
				PendingRidesHelper.KEY_ID + " = " + insertId, null, null, null,
				null);
		cursor.moveToFirst();
		Booking item = cursorToObject(cursor);
		cursor.close();

		return item;
	}

	public void deleteBooking(Booking booking) {
		database.delete(PendingRidesHelper.TABLE, PendingRidesHelper.KEY_ID
				+ " = " + booking.getId(), null);
	}

	public void deleteAll() {
		database.delete(PendingRidesHelper.TABLE, null, null);
	}

	public ArrayList<Booking> getAllItems() {
		ArrayList<Booking> bookings = new ArrayList<Booking>();
		// Ordering by id descending lists the most recently added booking first.
		Cursor cursor = database.query(PendingRidesHelper.TABLE, columns, null,
				null, null, null, PendingRidesHelper.KEY_ID + " DESC");
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			bookings.add(cursorToObject(cursor));
			cursor.moveToNext();
		}
		cursor.close();
		return bookings;
	}

	private Booking cursorToObject(Cursor cursor) {

		Booking booking = new Booking();
		booking.setId(cursor.getInt(0));
		booking.setFleetID(cursor.getString(1));
		booking.setPickupAddressID(cursor.getString(2));
		booking.setPickupAddressName(cursor.getString(3));
		booking.setPickupFavourite(bool(cursor.getString(4)));
		booking.setDropAddressID(cursor.getString(5));
		booking.setDropAddressName(cursor.getString(6));
		booking.setDropFavourite(bool(cursor.getString(7)));
		booking.setWhen(cursor.getString(8));
		booking.setDatenow(bool(cursor.getString(9)));
		// People and the two charges are read as numbers and all other fields as strings, so
		// PersonID, stored in an INTEGER column, comes back as text.
		booking.setPeople(cursor.getInt(10));
		booking.setVehicleTypeID(cursor.getString(11));
		booking.setVehicleType(cursor.getString(12));
		booking.setPersonID(cursor.getString(13));
		booking.setBookeeNumber(cursor.getString(14));	
		booking.setBookeeName(cursor.getString(15));
		booking.setPaymentID(cursor.getString(16));
		booking.setChargeExcludingTolls(cursor.getDouble(17));
		booking.setChargeIncludingTolls(cursor.getDouble(18));
		booking.setNotesToDriver(cursor.getString(19));

		return booking;
	}

	private boolean bool(String booleanString) {
		// Case-insensitive match: "true" and "TRUE" give true, and any other text gives false; the
		// NOT NULL constraints on the three flag columns keep null from reaching here.
		return booleanString.toLowerCase().equals("true") ;
	}

}
