/*
 * Book For: the booking form for another passenger, whose name and mobile number are typed or
 * taken from the person's favourite passengers, and go with the booking.
 */
package com.zenmero.bluebubble;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.Spinner;

import com.zenmero.bluebubble.adapters.BookeeSpinnerAdapter;
import com.zenmero.bluebubble.listeners.EditTextChangeListener;
import com.zenmero.bluebubble.models.Address;
import com.zenmero.bluebubble.models.Bookee;
import com.zenmero.bluebubble.models.Booking;
import com.zenmero.bluebubble.utility.Utils;
import com.zenmero.bluebubble.views.DetachableSpinner;
import com.zenmero.bluebubble.webservice.API;
import com.zenmero.bluebubble.webservice.WebServiceRequest;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adds the passenger to the shared booking form. The base class binds the address and vehicle
 * views, starts the lookups, calls showBottomBar on start and, on BOOK, calls completeBooking,
 * which here checks the passenger fields and copies them into the Booking.
 */
public class BookForFragment extends BookingFormFragment {

	public static final String tag = "BookForFragment";

	private DetachableSpinner spPassengers;
	private EditText etPassengerName;
	private EditText etPassengerNumber;
	/**
	 * Shared with bookeeAdapter, so the adapter shows changes to this list once
	 * notifyDataSetChanged is called.
	 */
	private List<Bookee> bookees;
	private BookeeSpinnerAdapter bookeeAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The three fields are bound here. onViewCreated, which runs after this method, needs
		// them, and so do the later calls from the spinner adapter and the booking check.
		View rootView = inflater.inflate(R.layout.fragment_book_for, container, false);
		spPassengers = (DetachableSpinner) rootView.findViewById(R.id.spPassengers);
		etPassengerName = (EditText) rootView.findViewById(R.id.etPassengerName);
		etPassengerNumber = (EditText) rootView.findViewById(R.id.etPassengerNumber);
		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// The base setup runs first, so the pickup and drop-off spinners and their favourite
		// requests are set up before the passenger spinner.
		super.onViewCreated(view, savedInstanceState);
		etPassengerName.addTextChangedListener(new EditTextChangeListener(etPassengerName));
		etPassengerNumber.addTextChangedListener(new EditTextChangeListener(etPassengerNumber));

		// the favourite passengers, and ADD NEW last
		bookees = new ArrayList<>();
		// The null entry must stay last, because favouriteBookeeCallback inserts each bookee at
		// size() - 1. With only [null], the first bookee lands at index 0 and null moves to index
		// 1.
		bookees.add(null);
		bookeeAdapter = new BookeeSpinnerAdapter(activity, bookees, spPassengers, this, BookeeFragment.TYPE_ADD);
		spPassengers.setPrompt("PASSENGERS");
		spPassengers.setAdapter(bookeeAdapter);
		// Asynchronous: the list holds only the null entry until favouriteBookeeCallback fills it.
		API.GetFavouriteBookee(activity, favouriteBookeeCallback);
	}

	@Override
	protected void showBottomBar() {
		// Called by the base onStart. It hides the Book For button while this screen is shown and
		// turns the menu button into a back button.
		activity.setBookFor();
		activity.getBookForButton().setVisibility(View.INVISIBLE);
		activity.menuAsBack();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Undoes the menuAsBack of showBottomBar, so the screens after this one get the drawer
		// toggle back.
		activity.menuAsToggle();
	}

	/**
	 * updateCity: the address's city becomes the city addresses are looked up in, as for a pickup.
	 */
	public void setPickupAddress(Address address, boolean updateCity) {
		// With updateCity false, only the pickup changes and the activity's city is left as it
		// was.
		if (updateCity) {
			setCity(address);
		}
		choosePickup(address);
	}

	public void setDropOffAddress(Address address, boolean updateCity) {
		if (updateCity) {
			setCity(address);
		}
		chooseDropOff(address);
	}

	/**
	 * The favourite passenger picked in the spinner.
	 */
	public void setBookeeInfo(String name, String phone) {
		// Both fields take the picked passenger's values and overwrite whatever was typed. Their
		// text watchers fire as for typing.
		etPassengerName.setText(name);
		etPassengerNumber.setText(phone);
	}

	public void slideToRight(Spinner spinner) {
		// TranslateAnimation deltas are in pixels. This plays the reverse of slideToLeft and ends
		// at the view's own position.
		slide(spinner, -130f, 0);
	}

	public void slideToLeft(Spinner spinner) {
		slide(spinner, 0, -130f);
	}

	private void slide(View view, float fromXDelta, float toXDelta) {
		TranslateAnimation animate = new TranslateAnimation(fromXDelta, toXDelta, 0, 0);
		animate.setDuration(250);
		// fillAfter keeps the view drawn at the end offset. Its layout position and touch area do
		// not move.
		animate.setFillAfter(true);
		view.startAnimation(animate);
	}

	@Override
	protected boolean completeBooking(Booking booking) {
		// Both checks always run, so an empty name and a bad number show their errors together.
		boolean valid = true;
		// Only an empty name fails. A name of spaces alone passes.
		if (etPassengerName.getText().toString().length() == 0) {
			etPassengerName.setError("Invalid Name");
			valid = false;
		}
		if (!Utils.isValidMobile(etPassengerNumber.getText().toString())) {
			etPassengerNumber.setError("Invalid Phone");
			valid = false;
		}
		// The fields are copied even when invalid. The base class requests the estimate only when
		// this method returns true.
		booking.setBookeeName(etPassengerName.getText().toString());
		booking.setBookeeNumber(etPassengerNumber.getText().toString());
		return valid;
	}

	private WebServiceRequest.Callback favouriteBookeeCallback = new WebServiceRequest.Callback() {
		@Override
		public void onResult(int responseCode, String response, Exception error) {
			// Failures other than 401 are dropped without a message, and the spinner keeps only
			// the ADD NEW entry.
			if (responseCode == 200 && response != null && error == null) {
				try {
					JSONObject jResult = new JSONObject(response);
					if (!jResult.isNull("Bookees")) {
						JSONArray jBookees = jResult.getJSONArray("Bookees");
						for (int i = 0; i < jBookees.length(); i++) {
							// Inserting before the trailing null keeps the server's order. With
							// [null], bookees A then B give [A, null], then [A, B, null].
							bookees.add(bookees.size() - 1, new Bookee(jBookees.getJSONObject(i), true));
						}
					}
					// Runs even when "Bookees" is null, which leaves the list unchanged.
					bookeeAdapter.notifyDataSetChanged();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else if (responseCode == 401) {
				activity.logout();
			}
		}
	};
}
