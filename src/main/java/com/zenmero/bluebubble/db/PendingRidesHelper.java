/*
 * Defines the schema of the PENDING database and its single rides table. The KEY_ constants are
 * the column names that PendingRidesDataSource uses for inserts, queries and deletes.
 * SQLiteOpenHelper calls onCreate the first time the database file is opened, and calls onUpgrade
 * when DATABASE_VERSION is higher than the stored version.
 */
package com.zenmero.bluebubble.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class PendingRidesHelper extends SQLiteOpenHelper {

	/**
	 * Raising this number makes the next open run onUpgrade, which drops every pending ride.
	 */
	private static final int DATABASE_VERSION = 1;
	private static final String DATABASE_NAME = "PENDING";
	public static final String TABLE = "rides";

	/**
	 * The AUTOINCREMENT primary key, so a value is never reused within the table after its row is
	 * deleted.
	 */
	public static final String KEY_ID = "id";
	public static final String KEY_FLEET_ID = "FleetID";
	public static final String KEY_PICKUP_ID = "PickupAddressID";
	public static final String KEY_PICKUP_NAME = "PickupAddressName";
	public static final String KEY_PICKUP_FAVORITE = "PickupFavourite";
	public static final String KEY_DROP_ID = "DropAddressID";
	public static final String KEY_DROP_NAME = "DropAddressName";
	public static final String KEY_DROP_FAVORITE = "DropFavourite";
	public static final String KEY_WHEN = "PickupTime";
	public static final String KEY_DATENOW = "Datenow";
	public static final String KEY_PEOPLE = "People";
	public static final String KEY_VEHICLE_ID = "VehicleTypeID";
	public static final String KEY_VEHICLE_TYPE = "VehicleType";
	public static final String KEY_PERSON_ID = "PersonID";
	public static final String KEY_BOOKEE_NUMBER = "BookeeNumber";
	public static final String KEY_BOOKEE_NAME = "BookeeName";
	public static final String KEY_PAYMENT_ID = "PaymentID";
	public static final String KEY_CHARGE_EXCLUDE = "ChargeExcludingTolls";
	public static final String KEY_CHARGE_INCLUDE = "ChargeIncludingTolls";
	public static final String KEY_DRIVER_NOTES = "DriverNotes";

	public PendingRidesHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {

		// Only PickupTime, BookeeNumber, BookeeName, PaymentID and DriverNotes may be null; every
		// other column rejects null, so a Booking missing, say, its FleetID cannot be inserted.
		String CREATE_TABLE = "CREATE TABLE " + TABLE + " (" + KEY_ID
				+ " INTEGER PRIMARY KEY AUTOINCREMENT, " + KEY_FLEET_ID
				+ " TEXT NOT NULL, " + KEY_PICKUP_ID + " TEXT NOT NULL, "
				+ KEY_PICKUP_NAME + " TEXT NOT NULL, " + KEY_PICKUP_FAVORITE
				+ " TEXT NOT NULL, " + KEY_DROP_ID + " TEXT NOT NULL, "
				+ KEY_DROP_NAME + " TEXT NOT NULL, " + KEY_DROP_FAVORITE
				+ " TEXT NOT NULL, " + KEY_WHEN + " TEXT, " + KEY_DATENOW
				+ " TEXT NOT NULL, " + KEY_PEOPLE + " INTEGER NOT NULL, "
				+ KEY_VEHICLE_ID + " TEXT NOT NULL, " + KEY_VEHICLE_TYPE
				+ " TEXT NOT NULL, " + KEY_PERSON_ID + " INTEGER NOT NULL, "
				+ KEY_BOOKEE_NUMBER + " TEXT, " + KEY_BOOKEE_NAME + " TEXT, "
				+ KEY_PAYMENT_ID + " TEXT, "+ KEY_DRIVER_NOTES+ " TEXT, " + KEY_CHARGE_EXCLUDE+ " DOUBLE NOT NULL, " 
				+ KEY_CHARGE_INCLUDE +" DOUBLE NOT NULL);";	

		db.execSQL(CREATE_TABLE);

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Drops and recreates rather than migrating, so stored rows do not survive a version
		// change.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE);
		onCreate(db);
	}

}
