/*
 * A form with a name field and a mobile number field that adds a new favourite passenger or edits
 * an existing one, depending on bookeeType. newInstance sets the mode and an optional Bookee, and
 * onViewCreated fills the fields from that Bookee and takes over the activity's centre button and
 * menu. A tap on the button runs isValidInputs and then calls the add or edit API. The matching
 * callback pops the screen on success. onDestroyView gives the activity its menu toggle and
 * book-for button back.
 */
package com.zenmero.bluebubble;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.EditText;

import com.zenmero.bluebubble.listeners.EditTextChangeListener;
import com.zenmero.bluebubble.models.Bookee;
import com.zenmero.bluebubble.utility.Utils;
import com.zenmero.bluebubble.webservice.API;
import com.zenmero.bluebubble.webservice.WebServiceRequest.Callback;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BookeeFragment extends Fragment {
	/**
	 * Mode values compared against bookeeType in the centre-button handler.
	 */
	public static final int TYPE_ADD = 2;
	public static final int TYPE_EDIT = 1;
	public static final int TYPE_CREATE = 3;
	private EditText etBookeeName;
	private EditText etMobileNumber;
	private boolean validInputs;
	private MainActivity activity;
	private int bookeeType;
	private Bookee bookee;
	public static final String tag = "BookeeFragment";
 
	/**
	 * The bookee may be null, as when adding. TYPE_EDIT reads its id when the request is sent, so
	 * that mode needs a non-null bookee.
	 */
	public static Fragment newInstance(int bookeeType, Bookee bookee) {
		BookeeFragment fragment = new BookeeFragment();
		fragment.bookeeType = bookeeType;
		fragment.bookee = bookee;
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_bookee, container,
				false);
		etBookeeName = (EditText) rootView.findViewById(R.id.etBookeeName);
		etMobileNumber = (EditText) rootView.findViewById(R.id.etMobileNumber);
		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		activity = (MainActivity) getActivity();
		activity.menuAsBack();
		etBookeeName.addTextChangedListener(new EditTextChangeListener(
				etBookeeName));
		etMobileNumber.addTextChangedListener(new EditTextChangeListener(
				etMobileNumber));
		activity.getCenterButtonText().setVisibility(View.VISIBLE);
		activity.getBookForButton().setVisibility(View.INVISIBLE);
		// Pre-fills the form with the given passenger, so in edit mode the user starts from the
		// current values.
		if(bookee != null){
			etBookeeName.setText(bookee.getName());
			etMobileNumber.setText(bookee.getPhoneNumber());
		}
		activity.getCenterButtonText().setText("DONE");
		activity.getCenterButton().setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Input is read only after validation passes, and the mode decides whether the add
				// or the edit endpoint is called.
				if (isValidInputs()) {
					String bookeeName = etBookeeName.getText().toString();
					String bookeePhone = etMobileNumber.getText().toString();
					if(bookeeType == TYPE_ADD){
						API.AddFavouriteBookee(activity, bookeeName, bookeePhone, addToFavoriteBookeeCallback);
					}else  if(bookeeType == TYPE_EDIT){
						API.EditFavouriteBookee(activity, bookee.getID(), bookeeName, bookeePhone, updateFavoriteBookeeCallback);
					}else if(bookeeType == TYPE_CREATE){
						
					}
				}
			}
		});
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Undoes menuAsBack and the hidden book-for button from onViewCreated, so the main screen
		// looks as it did before.
		activity.menuAsToggle();
		activity.getBookForButton().setVisibility(View.VISIBLE);
	}

	private Callback addToFavoriteBookeeCallback = new Callback() {
		@Override
		public void onResult(int httpCode, String httpMessage, Exception e) {
			// On success the form is closed. A server refusal shows its ErrorMessage, and a 401
			// logs the user out.
			if(httpCode == HttpURLConnection.HTTP_OK && httpMessage != null && e == null){
				try {
					JSONObject jResult = new JSONObject(httpMessage);
					if(jResult.getBoolean("Successful")){
						getFragmentManager().popBackStack();
					}else{
						Utils.showAlert(activity, "Failed", jResult.getString("ErrorMessage"), "OK");
					}
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			}else if(httpCode == HttpURLConnection.HTTP_UNAUTHORIZED){
				activity.logout();
			}
		}
	};

	private Callback updateFavoriteBookeeCallback = new Callback() {
		@Override
		public void onResult(int httpCode, String httpMessage, Exception e) {
			if(httpCode == HttpURLConnection.HTTP_OK && httpMessage != null && e == null){
				try {
					JSONObject jResult = new JSONObject(httpMessage);
					if(jResult.getBoolean("Successful")){
						getFragmentManager().popBackStack();
					}else{
						Utils.showAlert(activity, "Failed", jResult.getString("ErrorMessage"), "OK");
					}
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			}else if(httpCode == HttpURLConnection.HTTP_UNAUTHORIZED){
				activity.logout();
			}else{
				// Unlike the add callback, the edit path shows an alert for any other status code
				// or for a failed request.
				Utils.showAlert(activity, "Failed", "Unable to update passenger", "OK");
			}
		}
	};
	private boolean isValidInputs() {
		// Both fields are always checked, so the name and phone errors can show together. The
		// phone rule itself is left to Utils.isValidMobile.
		List<Boolean> errs = new ArrayList<Boolean>();
		if (etBookeeName.getText().toString().length() == 0) {
			errs.add(true);
			etBookeeName.setError("Invalid Name");
		}
		if (!Utils.isValidMobile(etMobileNumber.getText().toString())) {
			errs.add(true);
			etMobileNumber.setError("Invalid Phone");
		}
		return !errs.contains(true);
	}

}
