/*
 * The booking form that HomeFragment and BookForFragment share: the person's location, which finds
 * the fleet, its vehicle types and the pickup address; the pickup and drop-off spinners over the
 * person's favourite locations (AddressSpinnerAdapter, with the ADD NEW, airport and "I'll tell the
 * driver" rows); the advance-booking time of the bottom bar; and the centre button, which builds
 * the Booking, asks the server for its fare estimate and stores it as a pending ride.
 */
package com.zenmero.bluebubble;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.DatePicker;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.google.android.gms.maps.model.LatLng;
import com.zenmero.bluebubble.adapters.AddressSpinnerAdapter;
import com.zenmero.bluebubble.adapters.DynamicVehicleTypesAdapter;
import com.zenmero.bluebubble.models.Address;
import com.zenmero.bluebubble.models.Airports;
import com.zenmero.bluebubble.models.Booking;
import com.zenmero.bluebubble.models.Fleet;
import com.zenmero.bluebubble.models.Session;
import com.zenmero.bluebubble.utility.DateUtils;
import com.zenmero.bluebubble.utility.Utils;
import com.zenmero.bluebubble.views.AddressListMultiView;
import com.zenmero.bluebubble.views.DetachableSpinner;
import com.zenmero.bluebubble.webservice.API;
import com.zenmero.bluebubble.webservice.WebServiceRequest;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses must inflate a layout that holds spPickup, spDropOff, tvPickup, tvDropOff and
 * spVehicleTypes, because onViewCreated looks them up by id. Setup happens in onViewCreated: the
 * lists, the adapters, the favourite requests and the one-time location lookup. onStart then wires
 * the bottom bar, and book() runs when the centre button is pressed.
 */
public abstract class BookingFormFragment extends Fragment {

	/**
	 * The location, fleet and address lookup runs once per instance.
	 */
	public boolean callOnce;

	/**
	 * Null until onViewCreated. The callbacks below use it and assume the fragment is still
	 * attached when their answer arrives.
	 */
	protected MainActivity activity;
	protected Session session;

	private DetachableSpinner spPickup;
	private DetachableSpinner spDropOff;
	private TextView tvPickup;
	private TextView tvDropOff;
	private Spinner spVehicleTypes;

	/**
	 * The favourites of each spinner, the chosen address when it is no favourite, and the null
	 * "ADD NEW" entry last.
	 */
	private List<Address> pickupAddresses;
	/**
	 * Each list belongs to its AddressSpinnerAdapter. Every change here is followed by
	 * notifyDataSetChanged, in showAddress.
	 */
	private List<Address> dropOffAddresses;

	/**
	 * These fields are not reset when the view is recreated. onViewCreated shows them again
	 * through showAddress.
	 */
	protected Address pickupAddress;
	protected Address dropOffAddress;
	/**
	 * Taken from the current fleet, from an address's fleet or from the location's HeaderDetails
	 * answer. It becomes the booking's fleet.
	 */
	protected String fleetID;
	/**
	 * The advance booking's time, "yyyy-MM-dd'T'HH:mm:ss", or "" to book now.
	 */
	private String when = "";

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The host must be MainActivity, or this cast throws ClassCastException.
		activity = (MainActivity) getActivity();
		session = new Session(activity);

		spPickup = (DetachableSpinner) view.findViewById(R.id.spPickup);
		spDropOff = (DetachableSpinner) view.findViewById(R.id.spDropOff);
		tvPickup = (TextView) view.findViewById(R.id.tvPickup);
		tvDropOff = (TextView) view.findViewById(R.id.tvDropOff);
		spVehicleTypes = (Spinner) view.findViewById(R.id.spVehicleTypes);

		// The lists are rebuilt with only the ADD NEW null each time the view is created. The
		// favourites come back through FavouritesCallback.
		pickupAddresses = new ArrayList<>();
		pickupAddresses.add(null);
		dropOffAddresses = new ArrayList<>();
		dropOffAddresses.add(null);

		spPickup.setPrompt("PICK UP");
		spPickup.setAdapter(new AddressSpinnerAdapter(activity, R.layout.sp_view, pickupAddresses,
				AddressSpinnerAdapter.SP_TYPE_PICKUP, spPickup, this, null));
		spDropOff.setPrompt("DROP OFF");
		spDropOff.setAdapter(new AddressSpinnerAdapter(activity, R.layout.sp_view, dropOffAddresses,
				AddressSpinnerAdapter.SP_TYPE_DROP_OFF, spDropOff, this, null));
		// No previous entry is passed, so nothing is removed. A kept favourite pickup is not in
		// the fresh list yet, so ADD NEW stays selected while its text is shown.
		// FavouritesCallback selects it once the list is loaded.
		showAddress(spPickup, pickupAddresses, tvPickup, null, pickupAddress);
		showAddress(spDropOff, dropOffAddresses, tvDropOff, null, dropOffAddress);

		// The text views sit over the spinners. A tap hides the keyboard, then opens the spinner's
		// dropdown.
		tvPickup.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Utils.hideKeyboard(activity);
				spPickup.performClick();
			}
		});
		tvDropOff.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Utils.hideKeyboard(activity);
				spDropOff.performClick();
			}
		});

		// Two independent requests. Each FavouritesCallback fills only the list of its own type.
		API.GetFavouriteLocation(activity, AddressSpinnerAdapter.SP_TYPE_PICKUP,
				new FavouritesCallback(AddressSpinnerAdapter.SP_TYPE_PICKUP));
		API.GetFavouriteLocation(activity, AddressSpinnerAdapter.SP_TYPE_DROP_OFF,
				new FavouritesCallback(AddressSpinnerAdapter.SP_TYPE_DROP_OFF));

		// A fleetID the fragment already has is kept. Otherwise the activity's current fleet is
		// used, when there is one.
		if (fleetID == null && activity.getCurrentFleet() != null) {
			fleetID = activity.getCurrentFleet().getId();
		}
		// The activity's cached vehicle types are shown at once. An empty list becomes one null
		// row in setVehicleTypes.
		setVehicleTypes(activity.getVehicleTypes() != null ? activity.getVehicleTypes() : new ArrayList<JSONObject>());

		if (!callOnce) {
			callOnce = true;
			findUserLocation();
		}
	}

	/**
	 * Sets the bottom bar's buttons for this screen.
	 */
	protected abstract void showBottomBar();

	@Override
	public void onStart() {
		super.onStart();
		// Runs on every start, so the bottom bar, the BOOK listener and the time listener belong
		// to whichever form is started last.
		showBottomBar();
		activity.getCenterButtonText().setVisibility(View.VISIBLE);
		activity.getCenterButtonText().setText("BOOK");
		activity.getCenterButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				book();
			}
		});
		activity.getTvTime().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pickTime();
			}
		});
		// Shows a previously picked time again, for example after returning to this screen.
		showTime();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Runs before the result checks, so the star also comes back after a cancel. This undoes
		// hideAddToFavoriteIcon.
		setAddToFavoriteIconVisibility(View.VISIBLE);
		if (resultCode != Activity.RESULT_OK || data == null) {
			return;
		}
		Address address = (Address) data.getSerializableExtra(EnterAddressActivity.EXTRA_ADDRESS);
		if (address == null) {
			return;
		}
		// A returned fleet goes through setFleetID, which fetches vehicle types only when the
		// fleet differs.
		if (data.getStringExtra(EnterAddressActivity.EXTRA_FLEET_ID) != null) {
			setFleetID(data.getStringExtra(EnterAddressActivity.EXTRA_FLEET_ID));
		}
		// Only 102 and 302 go to drop-off. Every other request code takes the pickup branch.
		if (requestCode == 102 || requestCode == 302) {
			// The favourite is added before the address is chosen, so showAddress finds it in
			// place rather than inserting it at the top as a non-favourite.
			if (address.isFav()) {
				addFavourite(dropOffAddresses, address);
			}
			chooseDropOff(address);
		} else {
			// 101 / 301 from EnterAddressActivity, 829 from FindAddressActivity
			if (address.isFav()) {
				addFavourite(pickupAddresses, address);
			}
			choosePickup(address);
		}
	}

	/**
	 * The pickup found for the user's location.
	 */
	public void setUserAddress(Address address) {
		choosePickup(address);
	}

	/**
	 * The pickup chosen from the list of addresses found for the user's location.
	 */
	public void setPickupAddressList(Address address) {
		choosePickup(address);
	}

	/**
	 * The fleet that serves the chosen address; a fleet other than the current one brings its own
	 * vehicle types.
	 */
	public void setFleetID(String fleetID) {
		// A null id, or the current id, changes nothing and sends no request.
		if (fleetID != null && !fleetID.equals(this.fleetID)) {
			this.fleetID = fleetID;
			// Asynchronous. vehicleTypesCallback replaces the spinner's rows and the activity's
			// cache.
			activity.getVehicleTypesById(fleetID, vehicleTypesCallback);
		}
	}

	public void setCity(Address address) {
		activity.setCity(address.getCity());
	}

	public String getPickupText() {
		// Returns "" before the view exists, when tvPickup is still null.
		return tvPickup == null ? "" : tvPickup.getText().toString();
	}

	public String getDropOffText() {
		return tvDropOff == null ? "" : tvDropOff.getText().toString();
	}

	/**
	 * Hides the add-to-favourite star of both closed spinners while EnterAddressActivity is open.
	 */
	public void hideAddToFavoriteIcon() {
		setAddToFavoriteIconVisibility(View.INVISIBLE);
	}

	private void setAddToFavoriteIconVisibility(int visibility) {
		// Both spinners are skipped while they are unbound or have no laid-out selected view. The
		// selected view's layout is expected to hold ivAddress.
		for (Spinner spinner : new Spinner[] { spPickup, spDropOff }) {
			View selected = spinner == null ? null : spinner.getSelectedView();
			if (selected != null) {
				selected.findViewById(R.id.ivAddress).setVisibility(visibility);
			}
		}
	}

	/**
	 * Saves the address chosen in the spinner as one of the person's favourites.
	 */
	public void addToFavourite(final DetachableSpinner spinner, int favType) {
		final Address address = (Address) spinner.getSelectedItem();
		// Null is the ADD NEW row.
		if (address == null) {
			Utils.showAlert(activity, "Unable to add to favourite", "Not a valid address", "OK");
			return;
		}
		// An address that is already a favourite is left as it is, without any alert.
		if (address.isFav()) {
			return;
		}
		API.AddFaveLocation(activity, favType, address, new WebServiceRequest.Callback() {
			@Override
			public void onResult(int responseCode, String response, Exception error) {
				if (responseCode == 200 && response != null && error == null) {
					try {
						JSONObject jResult = new JSONObject(response);
						if (jResult.getBoolean("Successful")) {
							// The same Address object that sits in the spinner list is updated.
							// showAddress therefore no longer removes it when another address is
							// chosen, since previous.isFav() is now true.
							address.setId(jResult.getString("FavouriteID"));
							address.setFav(true);
							((AddressSpinnerAdapter) spinner.getAdapter()).notifyDataSetChanged();
							Utils.showAlert(activity, "Favourite added", "Successfully added favourite", "OK");
						} else {
							Utils.showAlert(activity, "Failed", jResult.getString("ErrorMessage"), "OK");
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else if (responseCode == 401) {
					activity.logout();
				} else {
					Utils.showAlert(activity, "Failed to save location", "Check your internet connection first", "OK");
				}
			}
		});
	}

	/**
	 * Pickup variant. AirportsCallback makes the chosen airport the pickup.
	 */
	public void setUserAirportAddressPickup() {
		API.GetPlacesAirport(activity, new AirportsCallback(AddressSpinnerAdapter.SP_TYPE_PICKUP));
	}

	public void setUserAirportAddress() {
		// Drop-off variant of setUserAirportAddressPickup.
		API.GetPlacesAirport(activity, new AirportsCallback(AddressSpinnerAdapter.SP_TYPE_DROP_OFF));
	}

	protected void choosePickup(Address address) {
		// showAddress gets the old pickup as previous before the field is overwritten. Reversing
		// these two lines would pass the new address as previous, and the old one would never be
		// removed.
		showAddress(spPickup, pickupAddresses, tvPickup, pickupAddress, address);
		pickupAddress = address;
	}

	protected void chooseDropOff(Address address) {
		showAddress(spDropOff, dropOffAddresses, tvDropOff, dropOffAddress, address);
		dropOffAddress = address;
	}

	/**
	 * Selects the address in its spinner and shows its text over it. A favourite is selected where
	 * it is in the list; any other address takes the place of the one chosen before, as the
	 * dropdown does not show it; one neither in the list nor new ("I'll tell the driver") leaves
	 * the ADD NEW entry selected.
	 */
	private void showAddress(DetachableSpinner spinner, List<Address> addresses, TextView textView,
			Address previous, Address address) {
		// Before onViewCreated there is nothing to show. The caller still stores the address in
		// its field, and onViewCreated shows it later.
		if (spinner == null) {
			return;
		}
		// A non-favourite that was chosen before leaves the list. With [X, F1, null] and F1
		// chosen, X is removed, giving [F1, null], and F1 is found at 0.
		if (previous != null && !previous.isFav() && previous != address) {
			addresses.remove(previous);
		}
		int position = indexOf(addresses, address);
		// A new non-favourite goes to the top, at index 0.
		if (position < 0 && address != null && !address.isFav()) {
			addresses.add(0, address);
			position = 0;
		}
		if (position < 0) {
			// The fallback is the last entry, ADD NEW. This covers a null address and a favourite
			// whose list has not loaded yet.
			position = addresses.size() - 1;
		}
		((AddressSpinnerAdapter) spinner.getAdapter()).notifyDataSetChanged();
		spinner.setSelection(position);
		textView.setText(address == null ? "" : address.getDisplayAddress());
	}

	/**
	 * Where the address, or the favourite of the same id, is in the list, or -1.
	 */
	private static int indexOf(List<Address> addresses, Address address) {
		// A null address ends the loop at once and gives -1. Two favourites match on equal ids, so
		// a copy of a loaded favourite finds the listed one. The null entry is skipped by the
		// listed != null check.
		for (int i = 0; address != null && i < addresses.size(); i++) {
			Address listed = addresses.get(i);
			if (listed == address || (listed != null && listed.isFav() && address.isFav()
					&& listed.getId().equals(address.getId()))) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Adds a favourite to the list that does not hold it yet, before the ADD NEW entry.
	 */
	private static void addFavourite(List<Address> addresses, Address address) {
		// Expects ADD NEW to be last. With [A, null], adding B gives [A, B, null]. A favourite
		// with an id already listed is skipped.
		if (indexOf(addresses, address) < 0) {
			addresses.add(addresses.size() - 1, address);
		}
	}

	private void setVehicleTypes(List<JSONObject> vehicleTypes) {
		// A copy is made, so the placeholder is never added to the caller's list or to the
		// activity's cache.
		List<JSONObject> rows = new ArrayList<>(vehicleTypes);
		if (rows.isEmpty()) {
			// With no types, the null row is selected, and book() then refuses with "Please choose
			// a vehicle type".
			rows.add(null);
		}
		// A new adapter each time resets the selection to the first type.
		spVehicleTypes.setAdapter(new DynamicVehicleTypesAdapter(activity, R.layout.list_simple_row, rows));
	}

	private void findUserLocation() {
		LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		try {
			// Uses the last fix from GPS, then from the network. Either may be stale. Updates are
			// requested only when both are null.
			Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if (location == null) {
				location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			}
			if (location != null) {
				setUserLocation(location);
			} else {
				// Only GPS is asked for updates, with a minimum time of 0 and a minimum distance
				// of 0. The listener removes itself after the first fix.
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
			}
		} catch (SecurityException e) {
			// Thrown when location permission is not granted. The lookup is then skipped, and the
			// pickup and fleet stay unset.
			e.printStackTrace();
		}
	}

	private LocationListener locationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
			setUserLocation(location);
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	};

	private void setUserLocation(Location location) {
		// Two parallel requests: HeaderDetails gives the fleet and its vehicle types, and the
		// position gives the address, which is then looked up with FindAddress.
		activity.setUserLocation(location, headerDetailsCallback);
		activity.getUserAddress(new LatLng(location.getLatitude(), location.getLongitude()), userAddressCallback);
	}

	private void pickTime() {
		// Both dialogs open on the current date and time. Cancelling either one leaves when
		// unchanged.
		final Calendar calendar = Calendar.getInstance();
		new DatePickerDialog(activity, new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
				// DatePicker's month is zero-based, like Calendar's, so it is passed through
				// unchanged.
				calendar.set(year, month, dayOfMonth);
				new TimePickerDialog(activity, new TimePickerDialog.OnTimeSetListener() {
					@Override
					public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
						calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
						calendar.set(Calendar.MINUTE, minute);
						calendar.set(Calendar.SECOND, 0);
						// Locale.US keeps the digits ASCII whatever the device locale is.
						when = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(calendar.getTime());
						showTime();
					}
				}, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), false).show();
			}
		}, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
	}

	private void showTime() {
		// An empty when does not hide the display here. EstimateCallback hides it after a booking
		// is stored.
		if (!when.equals("")) {
			activity.getTvDisplayTime().setText(DateUtils.getISO8601FormattedDate(when));
			activity.getTvDisplayTime().setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Adds what this screen adds to the booking, or refuses it.
	 */
	protected boolean completeBooking(Booking booking) {
		// The default accepts every booking and adds nothing. BookForFragment overrides this to
		// require a passenger.
		return true;
	}

	private void book() {
		Utils.hideKeyboard(activity);
		// The checks run in order: pickup, drop-off, vehicle type. Only the first missing one is
		// reported.
		if (pickupAddress == null) {
			Utils.showAlert(activity, "Pick up", "Please choose a pick up address", "OK");
			return;
		}
		if (dropOffAddress == null) {
			Utils.showAlert(activity, "Drop off", "Please choose a drop off address", "OK");
			return;
		}
		JSONObject vehicleType = (JSONObject) spVehicleTypes.getSelectedItem();
		if (vehicleType == null) {
			Utils.showAlert(activity, "Vehicle type", "Please choose a vehicle type", "OK");
			return;
		}
		Booking booking = new Booking();
		booking.setFleetID(fleetID);
		booking.setPickUpAddress(pickupAddress);
		booking.setPickupAddressID(pickupAddress.getId());
		booking.setPickupAddressName(pickupAddress.getDisplayAddress());
		booking.setPickupFavourite(pickupAddress.isFav());
		booking.setDropAddress(dropOffAddress);
		booking.setDropAddressID(dropOffAddress.getId());
		booking.setDropAddressName(dropOffAddress.getDisplayAddress());
		booking.setDropFavourite(dropOffAddress.isFav());
		booking.setVehicleTypeID(vehicleType.optString("VehicleTypeID"));
		booking.setVehicleType(vehicleType.optString("Name"));
		booking.setPersonID(session.getSession().get("ID"));
		booking.setWhen(when);
		// No picked time means the booking is for now.
		booking.setDatenow(when.equals(""));
		// The subclass writes its fields and shows its own errors. On false, no request is sent.
		if (completeBooking(booking)) {
			API.GetBookingEstimate(activity, booking, new EstimateCallback(booking));
		}
	}

	/**
	 * Fills the booking's charges from the estimate, stores it as a pending ride and opens My
	 * Bookings, where it is paid to the driver or paid now.
	 */
	private class EstimateCallback implements WebServiceRequest.Callback {
		private Booking booking;

		public EstimateCallback(Booking booking) {
			this.booking = booking;
		}

		@Override
		public void onResult(int responseCode, String response, Exception error) {
			if (responseCode == 200 && response != null && error == null) {
				try {
					JSONObject jResult = new JSONObject(response);
					if (jResult.getBoolean("Successful")) {
						booking.setChargeExcludingTolls(jResult.getDouble("ChargeExcludingTolls"));
						booking.setChargeIncludingTolls(jResult.getDouble("ChargeIncludingTolls"));
						// A null return from addToPendingRides is treated as failure, and the
						// chosen time is kept for a retry.
						if (activity.getPendingRidesDataSource().addToPendingRides(booking) == null) {
							Utils.showAlert(activity, "Booking Failed", "The booking could not be kept on this device", "OK");
							return;
						}
						// The time is reset only after the booking is stored, so the next booking
						// starts as a booking for now.
						when = "";
						activity.getTvDisplayTime().setVisibility(View.INVISIBLE);
						activity.setNavigationDrawerFragmentPosition(2);
					} else {
						Utils.showAlert(activity, "Booking Failed", jResult.getString("ErrorMessage"), "OK");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else if (responseCode == 401) {
				activity.logout();
			} else {
				Utils.showAlert(activity, "Booking Failed", "Check your internet connection first", "OK");
			}
		}
	}

	/**
	 * The HeaderDetails answer is the fleet of the user's city.
	 */
	private WebServiceRequest.Callback headerDetailsCallback = new WebServiceRequest.Callback() {
		@Override
		public void onResult(int responseCode, String response, Exception error) {
			if (responseCode == 200 && response != null && error == null) {
				try {
					JSONObject jResult = new JSONObject(response);
					if (jResult.getBoolean("Successful")) {
						// Sets fleetID directly rather than through setFleetID. The vehicle types
						// are then fetched from the fleet object even when its id is unchanged.
						Fleet fleet = new Fleet(jResult);
						fleetID = fleet.getId();
						activity.setCurrentFleet(fleet);
						activity.getVehicleTypes(fleet, vehicleTypesCallback);
					} else {
						Utils.showAlert(activity, "Failed", jResult.getString("ErrorMessage"), "OK");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else if (responseCode == 401) {
				activity.logout();
			}
		}
	};

	private WebServiceRequest.Callback vehicleTypesCallback = new WebServiceRequest.Callback() {
		@Override
		public void onResult(int responseCode, String response, Exception error) {
			if (responseCode == 200 && response != null && error == null) {
				try {
					// The types are cached in the activity, so a form created later shows them at
					// once in onViewCreated.
					JSONArray jVehicleTypes = new JSONObject(response).getJSONArray("VTypes");
					List<JSONObject> vehicleTypes = new ArrayList<>();
					for (int i = 0; i < jVehicleTypes.length(); i++) {
						vehicleTypes.add(jVehicleTypes.getJSONObject(i));
					}
					activity.setVehicleTypes(vehicleTypes);
					setVehicleTypes(vehicleTypes);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else if (responseCode == 401) {
				activity.logout();
			}
		}
	};

	/**
	 * The device's address for the user's location, looked up on the server.
	 */
	private WebServiceRequest.Callback userAddressCallback = new WebServiceRequest.Callback() {
		@Override
		public void onResult(int responseCode, String response, Exception error) {
			if (responseCode == 200 && response != null && error == null) {
				try {
					// The response is read as an Address and sent to FindAddress. Failures here,
					// including 401, are dropped.
					API.FindAddress(activity, new Address(new JSONObject(response)), findAddressCallback);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	};

	/**
	 * One address found is the pickup; several are offered to choose from.
	 */
	private WebServiceRequest.Callback findAddressCallback = new WebServiceRequest.Callback() {
		@Override
		public void onResult(int responseCode, String response, Exception error) {
			if (responseCode == 200 && response != null && error == null) {
				try {
					JSONObject objAddresses = new JSONObject(response);
					JSONArray jAddresses = objAddresses.getJSONArray("AddressList");
					// getString throws when FleetID is missing, and then neither branch runs.
					String foundFleetID = objAddresses.getString("FleetID");
					if (jAddresses.length() == 1) {
						// The fleet is set before the address, so a different fleet's vehicle
						// types are requested. An empty AddressList does nothing.
						setFleetID(foundFleetID);
						activity.setUserAddress(BookingFormFragment.this, new Address(jAddresses.getJSONObject(0)));
					} else if (jAddresses.length() > 1) {
						ArrayList<Address> addresses = new ArrayList<>();
						for (int i = 0; i < jAddresses.length(); i++) {
							addresses.add(new Address(jAddresses.getJSONObject(i)));
						}
						// The dialog is told whether this is Book For, that the choice is a
						// pickup, and which fleet was found.
						new AddressListMultiView(activity, addresses, BookingFormFragment.this instanceof BookForFragment,
								AddressSpinnerAdapter.SP_TYPE_PICKUP, foundFleetID).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else if (responseCode == 401) {
				activity.logout();
			}
		}
	};

	private class FavouritesCallback implements WebServiceRequest.Callback {
		private int favType;

		public FavouritesCallback(int favType) {
			this.favType = favType;
		}

		@Override
		public void onResult(int responseCode, String response, Exception error) {
			if (responseCode == 200 && response != null && error == null) {
				try {
					JSONObject objFavAddresses = new JSONObject(response);
					List<Address> addresses = favType == AddressSpinnerAdapter.SP_TYPE_PICKUP ? pickupAddresses : dropOffAddresses;
					if (!objFavAddresses.isNull("AddressList")) {
						JSONArray jAddresses = objFavAddresses.getJSONArray("AddressList");
						for (int i = 0; i < jAddresses.length(); i++) {
							// Favourites already in the list, for example one added through
							// onActivityResult, are skipped by their id.
							addFavourite(addresses, new Address(jAddresses.getJSONObject(i), true));
						}
					}
					if (favType == AddressSpinnerAdapter.SP_TYPE_PICKUP) {
						// Passing the current address as previous removes nothing. A favourite
						// pickup is now found at its own index and selected.
						showAddress(spPickup, pickupAddresses, tvPickup, pickupAddress, pickupAddress);
					} else {
						showAddress(spDropOff, dropOffAddresses, tvDropOff, dropOffAddress, dropOffAddress);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else if (responseCode == 401) {
				activity.logout();
			}
		}
	}

	/**
	 * Offers the airports, and the one chosen becomes the pickup or the drop-off.
	 */
	private class AirportsCallback implements WebServiceRequest.Callback {
		private int favType;

		public AirportsCallback(int favType) {
			this.favType = favType;
		}

		@Override
		public void onResult(int responseCode, String response, Exception error) {
			if (responseCode == 200 && response != null && error == null) {
				try {
					JSONArray jAirports = new JSONObject(response).getJSONArray("Airports");
					final List<Airports> airports = new ArrayList<>();
					// names and airports are filled side by side, so the dialog's which indexes
					// both.
					String[] names = new String[jAirports.length()];
					for (int i = 0; i < jAirports.length(); i++) {
						airports.add(new Airports(jAirports.getJSONObject(i)));
						names[i] = airports.get(i).getAirportName();
					}
					new AlertDialog.Builder(activity)
							.setTitle(favType == AddressSpinnerAdapter.SP_TYPE_PICKUP ? "AIRPORT PICK UP" : "AIRPORT DROP OFF")
							.setItems(names, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									Airports airport = airports.get(which);
									// The airport address gets only an id and a name, with no
									// coordinates.
									Address address = new Address();
									address.setId(airport.getAddressID());
									address.setStreet(airport.getAirportName());
									// The fleet is set before the address is chosen, so a
									// different fleet's vehicle types are requested.
									setFleetID(airport.getFleetID());
									if (favType == AddressSpinnerAdapter.SP_TYPE_PICKUP) {
										choosePickup(address);
									} else {
										chooseDropOff(address);
									}
								}
							})
							.show();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else if (responseCode == 401) {
				activity.logout();
			} else {
				Utils.showAlert(activity, "Failed", "Check your internet connection first", "OK");
			}
		}
	}
}
