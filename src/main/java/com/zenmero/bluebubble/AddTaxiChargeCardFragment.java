/*
 * Shows a form for adding a taxi charge card, checks the fields and sends the card to the server;
 * on success it refreshes any open card lists and returns to the previous screen. onViewCreated
 * stores the host activity and session that onStart, onDestroyView and the request path use later.
 * The Done key on the nickname field and the activity's centre button both call
 * createTaxiPaymentCardRequest. That method runs isValidInput, builds a PaymentCard and hands it
 * to API.CreatePaymentCard, whose reply comes back through createPaymentCardCallback. The action
 * bar is hidden in onStart and shown again in onDestroyView.
 */
package com.zenmero.bluebubble;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.zenmero.bluebubble.listeners.EditTextChangeListener;
import com.zenmero.bluebubble.models.PaymentCard;
import com.zenmero.bluebubble.models.Session;
import com.zenmero.bluebubble.utility.Utils;
import com.zenmero.bluebubble.webservice.API;
import com.zenmero.bluebubble.webservice.WebServiceRequest.Callback;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class AddTaxiChargeCardFragment extends Fragment {
	public static final String tag = "AddTaxiCCFrag";
	/**
	 * Set in onViewCreated, which runs before onStart, so onStart, onDestroyView and the callbacks
	 * can use it.
	 */
	private MainActivity activity;

	private EditText etCardNumber;
	private EditText etExpiryMonth;
	private EditText etExpiryYear;
	private EditText etNickname;

	private TextView tvDone;
	private ImageView ivClose;

	private Session session;
	/**
	 * Id of the signed-in user, read once when the view is created and attached to every card this
	 * screen sends.
	 */
	private String personID;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_add_taxi_charge_card, container,
				false);
		etCardNumber = (EditText) view.findViewById(R.id.etCardNumber);
		etExpiryMonth = (EditText) view.findViewById(R.id.etExpiryMonth);
		etExpiryYear = (EditText) view.findViewById(R.id.etExpiryYear);
		etNickname = (EditText) view.findViewById(R.id.etNickName);
		tvDone = (TextView) view.findViewById(R.id.tvDone);
		ivClose = (ImageView) view.findViewById(R.id.ivClose);
		// Each field gets its own listener instance bound to that field.
		etCardNumber.addTextChangedListener(new EditTextChangeListener(
				etCardNumber));
		etExpiryMonth.addTextChangedListener(new EditTextChangeListener(
				etExpiryMonth));
		etExpiryYear.addTextChangedListener(new EditTextChangeListener(
				etExpiryYear));
		etNickname.addTextChangedListener(new EditTextChangeListener(
				etNickname));
		return view;
	}

	@Override
	public void onStart() {
		super.onStart();
		activity.getSupportActionBar().hide();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		activity = (MainActivity) getActivity();
		session = new Session(activity);
		personID = session.getAuthorizedUser().getId();
		// Focus goes to the first field and the soft keyboard is forced open so typing can start
		// at once.
		etCardNumber.requestFocus();
		((InputMethodManager) getActivity().getSystemService(
				Context.INPUT_METHOD_SERVICE)).toggleSoftInput(
				InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);

		etNickname.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// Only the Done action submits. Returning false lets the editor still run its own
				// handling of the key.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					InputMethodManager imm = (InputMethodManager) getActivity()
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(etNickname.getWindowToken(), 0);
					createTaxiPaymentCardRequest();
				}
				return false;

			}
		});

		// This screen takes over the activity's shared centre button, so its label and click
		// handler are replaced here.
		activity.getCenterButtonText().setText("Done");
		activity.getCenterButton().setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager) getActivity()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(etNickname.getWindowToken(), 0);
				createTaxiPaymentCardRequest();

			}
		});
		tvDone.setVisibility(View.GONE);

		ivClose.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager) getActivity()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(ivClose.getWindowToken(), 0);
				// Closing drops the screen without validating or sending anything.
				activity.getSupportFragmentManager().popBackStack();
			}
		});
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Pairs with the hide in onStart, so the action bar comes back when this screen is
		// removed.
		activity.getSupportActionBar().show();
	}

	private void createTaxiPaymentCardRequest() {
		// Nothing is sent unless every field passes, and isValidInput has already marked the
		// failing fields. An expired session logs the user out instead of sending the request.
		if (isValidInput()) {
			if (session.isActive()) {
				PaymentCard paymentCard = new PaymentCard();
				paymentCard.setPersonID(personID);
				paymentCard.setCardNickname(etNickname.getText().toString());
				paymentCard.setCardType(2);
				// Dashes are stripped so the server gets digits only, for example "1234-5678"
				// becomes "12345678", the same form that isValidInput checked.
				paymentCard.setTaxiCardNumber(etCardNumber.getText().toString()
						.replace("-", ""));
				paymentCard.setTaxiCardExpMonth(etExpiryMonth.getText()
						.toString());
				paymentCard.setTaxiCardExpYear(etExpiryYear.getText()
						.toString());
				session.getAuthorizedUser().getPin();
				API.CreatePaymentCard(activity, paymentCard,
						createPaymentCardCallback);

			} else {
				activity.logout();
			}
		}
	}

	private boolean isValidInput() {
		// Failures are collected rather than returned early, so every field is checked and each
		// bad one shows its own error in a single pass.
		ArrayList<Boolean> hasError = new ArrayList<Boolean>();

		String tcCardNumber = etCardNumber.getText().toString()
				.replace("-", "");

		if (!Utils.isValidCreditCard(tcCardNumber)) {
			etCardNumber.setError("Invalid card number");
			hasError.add(true);
		} else {
			// A passing field has its error cleared, so a marker from an earlier attempt does not
			// stay on screen.
			etCardNumber.setError(null);
		}

		// Month, year and nickname are only checked for being non-empty, not for range or format.
		if (etExpiryMonth.getText().toString().length() <= 0) {
			etExpiryMonth.setError("Invalid expiry month");
			hasError.add(true);
		} else {
			etExpiryMonth.setError(null);
		}
		if (etExpiryYear.getText().toString().length() <= 0) {
			etExpiryYear.setError("Invalid expiry year");
			hasError.add(true);
		} else {
			etExpiryYear.setError(null);
		}

		if (etNickname.getText().toString().length() <= 0) {
			etNickname.setError("Invalid nickname");
			hasError.add(true);
		} else {
			etNickname.setError(null);
		}

		return !hasError.contains(true);
	}

	private Callback createPaymentCardCallback = new Callback() {

		@Override
		public void onResult(int responseCode, String responseMessage,
				Exception e) {
			// A 200 reply with a body is parsed as JSON. If parsing fails, or a field named below
			// is missing, the user sees the same failure toast as for other errors.
			if (responseCode == 200 && responseMessage != null) {
				JSONObject jResult;
				try {
					jResult = new JSONObject(responseMessage);
					if (jResult.getBoolean("Successful")) {
						FragmentManager fragmentManager = activity
								.getSupportFragmentManager();
						SettingsFragment fragment = (SettingsFragment) fragmentManager
								.findFragmentByTag("SettingsFragment");
						// Each screen that shows cards is refreshed only if it is in the fragment
						// manager, so this works from whichever screen opened the form.
						if (fragment != null) {
							fragment.fetchCards();
						}

						PaymentFragment paymentFrag = (PaymentFragment) fragmentManager
								.findFragmentByTag("PaymentFragment");
						if (paymentFrag != null) {
							paymentFrag.fetchCards();
						}
						MyRidesTabFragment frag = (MyRidesTabFragment) fragmentManager
								.findFragmentByTag("MyRidesTabFragment");
						// The rides tab host is touched only while that fragment is added. The tab
						// is then switched to index 1.
						if (frag != null && frag.isAdded()) {
							frag.getTabHost().setCurrentTab(1);
						}

						Utils.showAlert(activity, "Add Taxicharge Card",
								"Card added successfully", "OK");

						// Popping the back stack removes this form after the success alert is
						// shown.
						fragmentManager.popBackStack();
					} else {
						Utils.showAlert(activity,
								"Add Taxicharge Card Failed", jResult.getString("ErrorMessage"), "OK");
					}
				} catch (JSONException e1) {
					e1.printStackTrace();
					Toast.makeText(activity, "Failed to add Taxicharge card", Toast.LENGTH_LONG).show();
				}
			} else if (responseCode == 401) {
				// A 401 means the session is no longer accepted, so the user is logged out instead
				// of being shown an error.
				activity.logout();
			} else {
				Toast.makeText(activity, "Failed to add Taxicharge card",
						Toast.LENGTH_LONG).show();
			}
		}
	};

	public Callback getCreatePaymentCardCallback() {
		return createPaymentCardCallback;
	}
}
