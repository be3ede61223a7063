/*
 * Runs the payment step of a booking. It shows the pickup and drop addresses, offers stored credit
 * cards and taxicharge cards in two spinners, and takes a four-digit PIN in four single-character
 * fields. onViewCreated calls fetchCards, which shows placeholder lists and then fills both
 * spinners from API.GetPaymentCards. The centre "BOOK" button checks the session, the PIN fields
 * and the chosen option, then calls API.UserPIN. On success it sets the payment ID on the booking
 * and calls API.BookUser with the callback given to newInstance. selectedPaymentOption is assigned
 * only through setSelectedPaymentOption, which the card adapters can reach because they receive
 * this fragment.
 */
package com.zenmero.bluebubble;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenmero.bluebubble.adapters.CardPaymentSpinnerAdapter;
import com.zenmero.bluebubble.listeners.EditTextChangeListener;
import com.zenmero.bluebubble.listeners.PinListener;
import com.zenmero.bluebubble.models.Booking;
import com.zenmero.bluebubble.models.PaymentOption;
import com.zenmero.bluebubble.models.Session;
import com.zenmero.bluebubble.utility.Utils;
import com.zenmero.bluebubble.views.DetachableSpinner;
import com.zenmero.bluebubble.webservice.API;
import com.zenmero.bluebubble.webservice.WebServiceRequest;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentFragment extends Fragment {
	public static final String tag="PaymentFragment";
	/**
	 * Page opened in a browser by the forgotten-PIN link.
	 */
	public static final String forgotUrl = "http://portal.example/lostpin";
	public static final String LIVEForgotUrl = "http://portal.example/lostpin";
	public static final String QAForgotUrl = "http://203.0.113.12/TaxiPortal/account/lostpin";
	private Booking booking;
	private WebServiceRequest.Callback callback;

	private MainActivity activity;

	private ImageView ivClose;
	private TextView tvFrom;
	private TextView tvTo;

	private DetachableSpinner spCreditCard;
	private ArrayList<PaymentOption> creditCards;
	private CardPaymentSpinnerAdapter creditCardsAdapter;
	private DetachableSpinner spTaxiChargeCard;
	private ArrayList<PaymentOption> taxiChargeCards;
	private CardPaymentSpinnerAdapter taxiChargeCardsAdapter;

	private EditText etPin1;
	private EditText etPin2;
	private EditText etPin3;
	private EditText etPin4;

	private int cardType;
	private PaymentOption selectedPaymentOption;
	private Session session;

	private TextView tvForgottenPin;

	/**
	 * booking must be non-null, since onViewCreated reads its addresses. callback receives the
	 * result of API.BookUser once the PIN is accepted.
	 */
	public static PaymentFragment newInstance(Booking booking, WebServiceRequest.Callback callback) {
		PaymentFragment paymentFragment = new PaymentFragment();
		paymentFragment.booking = booking;
		paymentFragment.callback = callback;
		return paymentFragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_payment, container, false);

		ivClose = (ImageView) rootView.findViewById(R.id.ivClose);
		tvFrom = (TextView) rootView.findViewById(R.id.tvFrom);
		tvTo = (TextView) rootView.findViewById(R.id.tvTo);
		spCreditCard = (DetachableSpinner) rootView.findViewById(R.id.ndspCreditCard);
		spTaxiChargeCard = (DetachableSpinner) rootView.findViewById(R.id.ndspTaxiChargeCard);
		etPin1 = (EditText) rootView.findViewById(R.id.etPin1);
		etPin2 = (EditText) rootView.findViewById(R.id.etPin2);
		etPin3 = (EditText) rootView.findViewById(R.id.etPin3);
		etPin4 = (EditText) rootView.findViewById(R.id.etPin4);
		tvForgottenPin = (TextView) rootView.findViewById(R.id.tvForgottenPin);
		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		activity = (MainActivity) getActivity();
		session = new Session(activity);
		tvFrom.setText(booking.getPickupAddressName());
		tvTo.setText(booking.getDropAddressName());
		etPin1.addTextChangedListener(new EditTextChangeListener(etPin1));
		etPin2.addTextChangedListener(new EditTextChangeListener(etPin2));
		etPin3.addTextChangedListener(new EditTextChangeListener(etPin3));
		etPin4.addTextChangedListener(new EditTextChangeListener(etPin4));
		// Each of the first three digit fields gets a PinListener bound to the field after it; the
		// fourth has none as no field follows it.
		etPin1.addTextChangedListener(new PinListener(etPin2));
		etPin2.addTextChangedListener(new PinListener(etPin3));
		etPin3.addTextChangedListener(new PinListener(etPin4));

		tvForgottenPin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(forgotUrl));
				// NO_HISTORY keeps the page out of the back stack, and NEW_TASK with MULTIPLE_TASK
				// opens it in a separate task.
				i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
						Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
						Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				startActivity(i);
			}
		});

		ivClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getFragmentManager().popBackStack();
			}
		});
		fetchCards();
	}

	/**
	 * Each list starts with a single null entry, so both spinners have one item before the cards
	 * arrive. The callback then replaces lists and adapters.
	 */
	public void fetchCards() {
		//setup the cards spinner
		creditCards = new ArrayList<>();
		taxiChargeCards = new ArrayList<>();
		creditCards.add(null);
		taxiChargeCards.add(null);
		creditCardsAdapter = new CardPaymentSpinnerAdapter(activity, 1, creditCards, spCreditCard, this);
		spCreditCard.setPrompt("CREDIT CARDS");
		spCreditCard.setAdapter(creditCardsAdapter);

		taxiChargeCardsAdapter = new CardPaymentSpinnerAdapter(activity, 2, taxiChargeCards, spTaxiChargeCard, this);
		spTaxiChargeCard.setPrompt("TAXICHARGE CARDS");
		spTaxiChargeCard.setAdapter(taxiChargeCardsAdapter);

		// The user id is turned into a string by concatenation with an empty string.
		API.GetPaymentCards(activity, session.getAuthorizedUser().getId() + "", getPaymentCardsCallback);
	}

	@Override
	public void onStart() {
		super.onStart();
		activity.getCenterButtonText().setText("BOOK");
		activity.getCenterButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// An inactive session skips all validation, shows a toast and logs out.
				if(session.isActive()) {
					Utils.hideKeyboard(activity);
					if (isValidInputs()) {
						if (selectedPaymentOption != null) {
							// Digits are joined in field order, so "1", "2", "3", "4" becomes
							// "1234".
							String enteredPin = etPin1.getText().toString() + etPin2.getText().toString() +
									etPin3.getText().toString() + etPin4.getText().toString();
							API.UserPIN(activity, enteredPin, userPINCallback);
						} else {
							Utils.showAlert(activity, "Failed", "Please select a payment option", "OK");
						}
					}
				}else{
					Toast.makeText(activity,"Please login",Toast.LENGTH_SHORT).show();
					activity.logout();
				}
			}
		});
	}

	/**
	 * Every field is checked rather than stopping at the first failure, so all bad fields show an
	 * error. Because each failure calls requestFocus, focus ends on the last bad field. With
	 * fields 2 and 4 empty, both get errors, field 4 has focus, and the result is false.
	 */
	private boolean isValidInputs() {
		List<Boolean> errs = new ArrayList<Boolean>();
		if (etPin1.getText().length() != 1) {
			etPin1.setError("Invalid PIN");
			etPin1.requestFocus();
			errs.add(true);
		}

		if (etPin2.getText().length() != 1) {
			etPin2.setError("Invalid PIN");
			etPin2.requestFocus();
			errs.add(true);
		}
		if (etPin3.getText().length() != 1) {
			etPin3.setError("Invalid PIN");
			etPin3.requestFocus();
			errs.add(true);
		}
		if (etPin4.getText().length() != 1) {
			etPin4.setError("Invalid PIN");
			etPin4.requestFocus();
			errs.add(true);
		}
		return !errs.contains(true);
	}

	/**
	 * On success, builds fresh lists and adapters for both spinners. On failure or a parse error,
	 * the placeholder lists from fetchCards stay in place.
	 */
	private WebServiceRequest.Callback getPaymentCardsCallback = new WebServiceRequest.Callback() {
		@Override
		public void onResult(int responseCode, String responseMessage, Exception error) {
			if (responseCode == 200 && responseMessage != null) {
				try {
					JSONObject jResult = new JSONObject(responseMessage);
					if (jResult.getBoolean("Successful")) {
						JSONArray jTokenPaymentOpts = jResult.getJSONArray("TokenPaymentOpts");
						creditCards = new ArrayList<>();
						taxiChargeCards = new ArrayList<>();

						// Every card below is also inserted at index 0, so the null placeholder
						// ends up last and cards appear in reverse server order. Server A(type 1),
						// B(type 2), C(type 1) gives creditCards [C, A, null] and taxiChargeCards
						// [B, null]. Options of any other type are dropped.
						creditCards.add(0, null);
						taxiChargeCards.add(0, null);
						for (int i = 0; i < jTokenPaymentOpts.length(); i++) {
							PaymentOption paymentOption = new PaymentOption(jTokenPaymentOpts.getJSONObject(i));
							if (paymentOption.getCardType() == 1) {
								creditCards.add(0, paymentOption);
							} else if (paymentOption.getCardType() == 2) {
								taxiChargeCards.add(0, paymentOption);
							}
						}

						creditCardsAdapter = new CardPaymentSpinnerAdapter(activity, 1, creditCards, spCreditCard, PaymentFragment.this);
						spCreditCard.setPrompt("CREDIT CARDS");
						spCreditCard.setAdapter(creditCardsAdapter);

						taxiChargeCardsAdapter = new CardPaymentSpinnerAdapter(activity, 2, taxiChargeCards, spTaxiChargeCard, PaymentFragment.this);
						spTaxiChargeCard.setPrompt("TAXICHARGE CARDS");
						spTaxiChargeCard.setAdapter(taxiChargeCardsAdapter);

						// Each list holds at least the placeholder, so these checks always pass
						// and each spinner starts on the null entry at size - 1.
						if (creditCards.size() > 0) spCreditCard.setSelection(creditCards.size() - 1, true);
						if (taxiChargeCards.size() > 0) spTaxiChargeCard.setSelection(taxiChargeCards.size() - 1, true);
					} else {
						// "no rows found", in any case, means the user has no cards and is passed
						// over silently; any other error message is shown.
						if (!jResult.getString("ErrorMessage").toLowerCase().equals("no rows found")) {
							Utils.showAlert(activity, "Failed", jResult.getString("ErrorMessage"), "OK");
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				Toast.makeText(activity, "Connection failed.", Toast.LENGTH_SHORT).show();
			}
		}
	};

	/**
	 * On success the booking takes the selected option's id and goes to API.BookUser. The booking
	 * result goes to the callback from newInstance, not back to this fragment.
	 */
	private WebServiceRequest.Callback userPINCallback = new WebServiceRequest.Callback() {
		@Override
		public void onResult(int responseCode, String responseMessage, Exception error) {
			if (responseCode == 200 && responseMessage != null) {
				try {
					JSONObject jResult = new JSONObject(responseMessage);
					if (jResult.getBoolean("Successful")) {
						booking.setPaymentID(selectedPaymentOption.getId());
						API.BookUser(activity, booking, true, callback);
					} else {
						Utils.showAlert(activity, "Validate PIN Failed", jResult.getString("ErrorMessage"), "OK");
						// After the alert, a message containing "Please login again" also closes
						// this screen and logs the user out.
						if (jResult.getString("ErrorMessage").contains("Please login again")) {
							getFragmentManager().popBackStack();
							activity.logout();
						}
					}
				} catch (JSONException e) {
				}
			} else {
				Toast.makeText(activity, "Connection failed.", Toast.LENGTH_SHORT).show();
			}
		}
	};

	/**
	 * Choosing a card of one type moves the other spinner to its last entry, which is the null
	 * placeholder. Picking a credit card (type 1) resets the taxicharge spinner to index
	 * taxiChargeCards.size() - 1, so only one type looks chosen.
	 */
	public void setSpinnerSelection(int cardType){
		this.cardType = cardType;
		if(cardType == 1){
			if(taxiChargeCards.size()>0) spTaxiChargeCard.setSelection(taxiChargeCards.size()-1, true);
		}
		else if(cardType == 2){
			if(creditCards.size()>0) spCreditCard.setSelection(creditCards.size()-1, true);
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	/**
	 * The BOOK button needs this value to be non-null before it sends the PIN.
	 */
	public void setSelectedPaymentOption(PaymentOption selectedPaymentOption) {
		this.selectedPaymentOption = selectedPaymentOption;
	}
}
