/*
 * Helpers shared by the screens: dialogs, the keyboard, the device id, input checks, the
 * signing-key hash log, the device Geocoder's address for a point, and the pickup marker.
 */
package com.zenmero.bluebubble.utility;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.zenmero.bluebubble.MainActivity;
import com.zenmero.bluebubble.models.Address;
import com.zenmero.bluebubble.webservice.WebServiceRequest;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.security.MessageDigest;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class Utils {

	public static final String tag = "Utils";
	private static final float PICKUP_ZOOM = 15;
	private static Marker pickUpMarker;

	public static void showAlert(Context context, String title, String message, String button) {
		// A callback may answer after its fragment has left its activity.
		if (context == null)
			return;
		new AlertDialog.Builder(context)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(button, null)
				.show();
	}

	public static void showMessageOKCancel(Context context, String message, DialogInterface.OnClickListener okListener) {
		new AlertDialog.Builder(context)
				.setMessage(message)
				.setPositiveButton("OK", okListener)
				.setNegativeButton("Cancel", null)
				.show();
	}

	public static void hideKeyboard(Activity activity) {
		View view = activity.getCurrentFocus();
		if (view == null)
			view = activity.getWindow().getDecorView();
		InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	/**
	 * The device's ANDROID_ID, or "" when it has none, as the callers compare it with equals.
	 */
	public static String getDeviceID(Context context) {
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		return id == null ? "" : id;
	}

	public static boolean isValidEmail(CharSequence email) {
		return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	/**
	 * 7 to 15 digits, optionally led by a +, e.g. "0211234567" or "+64211234567".
	 */
	public static boolean isValidMobile(String phone) {
		return phone != null && phone.matches("\\+?[0-9]{7,15}");
	}

	/**
	 * The Luhn check over 8 to 19 digits: from the right, every second digit is doubled (less 9
	 * when over 9), and the sum of all digits must end in 0.
	 */
	public static boolean isValidCreditCard(String number) {
		if (number == null || !number.matches("[0-9]{8,19}"))
			return false;
		int sum = 0;
		boolean doubled = false;
		for (int i = number.length() - 1; i >= 0; i--) {
			int digit = number.charAt(i) - '0';
			if (doubled) {
				digit *= 2;
				if (digit > 9)
					digit -= 9;
			}
			sum += digit;
			doubled = !doubled;
		}
		return sum % 10 == 0;
	}

	/**
	 * Logs the Base64 SHA hash of each certificate the app is signed with (the key hash the
	 * Facebook app settings ask for).
	 */
	public static void printKeyHash(Activity activity) {
		try {
			PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(),
					PackageManager.GET_SIGNATURES);
			if (info.signatures == null)
				return;
			for (Signature signature : info.signatures) {
				MessageDigest md = MessageDigest.getInstance("SHA");
				md.update(signature.toByteArray());
				Log.d("KeyHash:", Base64.encodeToString(md.digest(), Base64.NO_WRAP));
			}
		} catch (Exception e) {
			Log.e(tag, "Unable to read the signing key hash", e);
		}
	}

	/**
	 * Looks up the device Geocoder's address for the point off the main thread and hands it to the
	 * callback on the main thread as address JSON (Number, Street, Designation, Suburb, City,
	 * Latitude, Longitude) with code 200; 404 when nothing is found there, or the Geocoder's
	 * exception.
	 */
	public static void reverseGCCurrentLocation(final Context context, final LatLng latLng,
			final WebServiceRequest.Callback callback) {
		new AsyncTask<Void, Void, Object>() {
			@Override
			protected Object doInBackground(Void... voids) {
				try {
					List<android.location.Address> addresses = new Geocoder(context, Locale.getDefault())
							.getFromLocation(latLng.latitude, latLng.longitude, 1);
					if (addresses == null || addresses.isEmpty())
						return null;
					return toAddressJSON(addresses.get(0), latLng).toString();
				} catch (IOException | JSONException e) {
					return e;
				}
			}

			@Override
			protected void onPostExecute(Object result) {
				if (result instanceof String)
					callback.onResult(HttpURLConnection.HTTP_OK, (String) result, null);
				else if (result instanceof Exception)
					callback.onResult(0, null, (Exception) result);
				else
					callback.onResult(HttpURLConnection.HTTP_NOT_FOUND, null, null);
			}
		}.execute();
	}

	/**
	 * The street's last word is its designation, e.g. "Queen Street" gives Street "Queen" and
	 * Designation "Street"; the suburb is the sub-locality and the city the locality.
	 */
	private static JSONObject toAddressJSON(android.location.Address found, LatLng latLng) throws JSONException {
		String street = found.getThoroughfare() == null ? "" : found.getThoroughfare().trim();
		String designation = "";
		int lastSpace = street.lastIndexOf(' ');
		if (lastSpace > 0) {
			designation = street.substring(lastSpace + 1);
			street = street.substring(0, lastSpace);
		}
		JSONObject address = new JSONObject();
		address.put("Number", found.getSubThoroughfare() == null ? "" : found.getSubThoroughfare());
		address.put("Street", street);
		address.put("Designation", designation);
		address.put("Suburb", found.getSubLocality() == null ? "" : found.getSubLocality());
		address.put("City", found.getLocality() == null ? "" : found.getLocality());
		address.put("Latitude", latLng.latitude);
		address.put("Longitude", latLng.longitude);
		return address;
	}

	/**
	 * Moves the pickup marker to the address and centres the map on it. With no address chosen
	 * yet, the pickup is the user's current address.
	 */
	public static void setMapPickUp(Activity activity, Address address, GoogleMap map) {
		if (address == null && activity instanceof MainActivity)
			address = ((MainActivity) activity).getUserAddress();
		if (map == null || address == null)
			return;
		LatLng pickUp = new LatLng(address.getLatitude(), address.getLongitude());
		if (pickUpMarker != null)
			pickUpMarker.remove();
		pickUpMarker = map.addMarker(new MarkerOptions().position(pickUp).title(address.getDisplayAddress()));
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(pickUp, PICKUP_ZOOM));
	}
}
