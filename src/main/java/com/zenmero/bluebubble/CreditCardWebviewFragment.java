/*
 * Hosts a payment gateway page in a WebView so the signed-in user can enter a card, then watches
 * for the gateway's return redirect to decide the outcome. onViewCreated wires the close icon and
 * the WebView client, then loads the payment page with the user's ID in the query and a Basic
 * Authorization header. When the return URL reports a saved card, a nickname dialog collects a
 * name, processNickname builds a PaymentCard from the redirect's token and person ID, and the
 * create-card callback closes the dialog and pops this fragment on success. The redirect handler,
 * the dialog and the callback share the isResponsed flag and the nicknameAlertDialog field.
 */
package com.zenmero.bluebubble;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenmero.bluebubble.listeners.EditTextChangeListener;
import com.zenmero.bluebubble.models.PaymentCard;
import com.zenmero.bluebubble.models.Session;
import com.zenmero.bluebubble.utility.Utils;
import com.zenmero.bluebubble.webservice.API;
import com.zenmero.bluebubble.webservice.WebServiceRequest;

import java.net.HttpURLConnection;
import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

public class CreditCardWebviewFragment extends Fragment {
	private MainActivity activity;
	private Session session;

	public static final String tag = "CCWebviewFrag";

	private WebView webView;
	private ImageView ivClose;
	private AlertDialog nicknameAlertDialog;
	/**
	 * Set when the nickname dialog is opened for a saved-card redirect, so a repeated redirect
	 * with the same message cannot open a second dialog.
	 */
	private boolean isResponsed = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_credit_card_webview, container, false);
		// Inflate the layout for this fragment
		webView = (WebView) rootView.findViewById(R.id.webview);
		ivClose = (ImageView) rootView.findViewById(R.id.ivClose);

		return rootView;
	}

	@Override
	public void onViewCreated(View view, @Nullable final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The cast requires the host to be MainActivity; the session built from it supplies the
		// user ID and credentials used below.
		activity = (MainActivity) getActivity();
		session = new Session(activity);

		// Clears the host's centre button action and label while this page is shown, so tapping it
		// does nothing here.
		activity.getCenterButton().setOnClickListener(null);
		activity.getCenterButtonText().setText("");

		ivClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// Leaves the page without sending any card result.
				getFragmentManager().popBackStack();
			}

		});

		webView.setWebViewClient(new WebViewClient() {

			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// The return value tells the WebView whether the app handled the URL. Ordinary
				// URLs return true and are loaded by hand below. The gateway return URL returns
				// false, so the WebView loads it itself after it has been parsed.
				boolean isForward = true;

				// The payment gateway redirects to its return URL with the result message in "em"
				if (url.toLowerCase().startsWith("https://gateway.example/Pay/Return".toLowerCase())
						|| url.toLowerCase().startsWith("http://gateway.example/Pay/Return".toLowerCase())) {
					try {
						// The prefix match above ignores case and accepts both schemes. The query
						// is decoded as UTF-8; if "em" appears more than once the last value wins,
						// and if it is absent em stays empty.
						List<NameValuePair> parameters = URLEncodedUtils.parse(new URI(url), "UTF-8");
						String em = "";
						for (NameValuePair p : parameters) {
							if (p.getName().equals("em")) {
								em = p.getValue();
							}
						}

						// Cases: "Transaction Successful" does nothing and the page stays. "Future
						// Payment Saved Ok" the first time opens the dialog. The same message
						// after the flag is set falls to the else branch, shows a toast and pops.
						// Any other message, even an empty one, is toasted and the fragment is
						// popped.
						if ((em.equals("Transaction Successful") || em.equals("Future Payment Saved Ok")) && !isResponsed) {
							if (em.equals("Future Payment Saved Ok")) {
								// The whole parameter list is passed on so processNickname can
								// read the token and person ID later.
								createNicknameAlertDialog(parameters);
								isResponsed = true;
							}

						} else if (!em.equals("Transaction Successful")) {

							Toast.makeText(activity, em, Toast.LENGTH_LONG).show();
							activity.getSupportFragmentManager().popBackStack();
						}
					} catch (Exception e) {
						// A malformed URL is only logged; the method still returns false.
						e.printStackTrace();
					}

					isForward = false;
				} else
					view.loadUrl(url);

				return isForward;
			}
		});

		webView.getSettings().setJavaScriptEnabled(true);
		// The page shares its host with the return URL checked above; PersonID comes from the
		// authorized user.
		String endpoint = "https://gateway.example/Pay/Payment" + "?PersonID=" + session.getAuthorizedUser().getId();
		Map<String, String> extraHeaders = new HashMap<>();
		extraHeaders.put("Authorization", "Basic " + API.getUserAuthorization(session));
		// The extra headers go only with this first request; later navigations through
		// view.loadUrl(url) carry none.
		webView.loadUrl(endpoint, extraHeaders);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	/**
	 * Builds and shows a dialog whose custom title holds its own close icon. The keyboard Done
	 * action and the Done text both run the same empty check before calling processNickname.
	 */
	private void createNicknameAlertDialog(final List<NameValuePair> nameValuePairs) {

		AlertDialog.Builder alert = new AlertDialog.Builder(activity);
		View titleView = activity.getLayoutInflater().inflate(R.layout.dialog_title, null);
		ImageView ivClose = (ImageView) titleView.findViewById(R.id.ivClose);

		ivClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				if (nicknameAlertDialog != null)
					nicknameAlertDialog.dismiss();
			}

		});

		alert.setCustomTitle(titleView);

		View view = activity.getLayoutInflater().inflate(R.layout.dialog_nickname, null);

		final EditText etNickname = (EditText) view.findViewById(R.id.etNickName);
		final TextView tvDone = (TextView) view.findViewById(R.id.tvDone);
		tvDone.setImeOptions(EditorInfo.IME_ACTION_DONE);
		etNickname.addTextChangedListener(new EditTextChangeListener(etNickname));
		etNickname.requestFocus();

		etNickname.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					if (etNickname.getText().length() > 0) {
						// hide keyboard
						InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(etNickname.getWindowToken(), 0);

						processNickname(etNickname.getText().toString(), nameValuePairs);
					} else
						etNickname.setError("Please enter a nick name");
				}

				// Returning false lets the default editor-action handling run after this one.
				return false;
			}
		});
		tvDone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (etNickname.getText().length() > 0) {
					// hide keyboard
					InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(tvDone.getWindowToken(), 0);

					processNickname(etNickname.getText().toString(), nameValuePairs);
				} else
					etNickname.setError("Please enter a nick name");
			}
		});

		alert.setView(view);
		nicknameAlertDialog = alert.create();
		// Opens the keyboard together with the dialog, so the focused nickname field is ready to
		// type into.
		nicknameAlertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		// Back presses and outside taps don't dismiss it; only the close icon or a successful
		// callback does.
		nicknameAlertDialog.setCancelable(false);
		nicknameAlertDialog.show();

	}

	/**
	 * Reads futurepaytoken and personid from the redirect parameters; the last occurrence wins,
	 * and a missing one stays an empty string. Sends a PaymentCard with the typed nickname, and
	 * the result arrives in createPaymentCardCallback.
	 */
	private void processNickname(final String nickname, List<NameValuePair> nameValuePairs) {
		String creditCardToken = "";
		String personID = "";
		for (NameValuePair p : nameValuePairs) {
			if (p.getName().equals("futurepaytoken"))
				creditCardToken = p.getValue();
			if (p.getName().equals("personid"))
				personID = p.getValue();

		}

		PaymentCard paymentCard = new PaymentCard();
		paymentCard.setPersonID(personID);
		paymentCard.setCardNickname(nickname);
		paymentCard.setCardType(1);
		paymentCard.setCreditCardToken(creditCardToken);
		session.getAuthorizedUser().getPin();
		API.CreatePaymentCard(activity, paymentCard, createPaymentCardCallback);
	}

	private WebServiceRequest.Callback createPaymentCardCallback = new WebServiceRequest.Callback() {

		@Override
		public void onResult(int responseCode, final String responseMessage, Exception e) {
			// Success needs HTTP 200 and a non-null body, and then closes the dialog, confirms and
			// pops this fragment. A 401 logs the user out. Any other result shows a toast but
			// leaves the dialog open, so Done can be pressed again.
			if (responseCode == HttpURLConnection.HTTP_OK && !(responseMessage == null)) {
				if (nicknameAlertDialog != null)
					nicknameAlertDialog.dismiss();

				Utils.showAlert(activity, "Add Card", "Card added successfully", "OK");
				activity.getSupportFragmentManager().popBackStack();

			} else if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED)
				activity.logout();
			else
				Toast.makeText(activity, "Failed to add card", Toast.LENGTH_LONG).show();

		}

	};

	/**
	 * Returns the same callback instance the fragment passes to API.CreatePaymentCard.
	 */
	public WebServiceRequest.Callback getCreatePaymentCardCallback() {
		return createPaymentCardCallback;
	}
}
