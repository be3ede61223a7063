/*
 * Lets the user pick an address for a favourite and return it, with place marks from the fleet as
 * a shortcut. A chosen autocomplete suggestion is geocoded on a background thread, its street is
 * split into street and designation, and the result is sent to the FindAddress service. One match
 * becomes favAddress, which the Find button saves through AddFaveLocation; several matches open
 * AddressListFragment instead. A place mark picked from the spinner goes back to the activity at
 * once. favAddress and fleetID are shared by these paths: favAddress is reset on each edit, and
 * fleetID comes from the activity but is replaced by each FindAddress reply.
 */
package com.zenmero.bluebubble;

import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.zenmero.bluebubble.adapters.AutoCompleteAdapter;
import com.zenmero.bluebubble.adapters.PlaceAutocompleteAdapter;
import com.zenmero.bluebubble.adapters.PlaceMarkAdapter;
import com.zenmero.bluebubble.listeners.EditTextChangeListener;
import com.zenmero.bluebubble.models.Address;
import com.zenmero.bluebubble.models.Place;
import com.zenmero.bluebubble.models.Session;
import com.zenmero.bluebubble.utility.Utils;
import com.zenmero.bluebubble.webservice.API;
import com.zenmero.bluebubble.webservice.WebServiceRequest;

import java.io.IOException;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EnterAddressFragment extends Fragment implements GoogleApiClient.OnConnectionFailedListener,
        GoogleApiClient.ConnectionCallbacks {

    public static final String tag = "EnterAddressFragment";
    private EditText etNumber, etStreetName, etDesignation, etSuburb, etCity;
    private AutoCompleteTextView etFavAddress;
    private LinearLayout llPlaceMarks;
    private TextView tvFind;

    // Fav
    private int favType = EnterAddressActivity.FAV_TYPE_PICKUP;
    /**
     * Read from the activity in onActivityCreated, then replaced by the FleetID of every
     * FindAddress reply. It is the fleet passed to GetPlaces and setAddressResult.
     */
    private String fleetID;
    private Address lastAddress;
    /**
     * The address that the Find button saves. It is never null after onViewCreated. It is reset to
     * an empty Address on every edit of etFavAddress, and it is filled only when FindAddress
     * returns exactly one match.
     */
    Address favAddress;
    /**
     * Set through setAddAndFavType. It is passed into each listed Address and into
     * AddressListFragment when FindAddress returns several matches.
     */
    private boolean addToFav;

    // Google places variables
    private AutoCompleteAdapter mAdapter;
    /**
     * Built and connected in onViewCreated, before the autocomplete adapter that queries it is
     * created.
     */
    private GoogleApiClient mGoogleApiClient;
    private PlaceAutocompleteAdapter mPlaceAdapter;
    ArrayList<Address> itemAddres;
    private ArrayList item;
    /**
     * The AddressList array from the latest FindAddress reply.
     */
    private JSONArray jAddresses;

    // Places
    private String city;
    /**
     * Cast from getActivity, so the host must be an EnterAddressActivity or the cast throws.
     */
    private EnterAddressActivity enterAddressActivity;
    /**
     * Index 0 always holds null as a placeholder row, so real places start at index 1 and
     * onItemSelected ignores position 0.
     */
    private ArrayList<Place> places;
    private Spinner spPlaceMarks;
    private Session wislSession;

    /**
     * Sets city and lastAddress directly on the new instance. city later decides which places are
     * offered for pickups.
     */
    public static EnterAddressFragment newInstance(String city, Address lastAddress) {

        EnterAddressFragment enterAddressFragment = new EnterAddressFragment();
        enterAddressFragment.lastAddress = lastAddress;
        enterAddressFragment.city = city;
        return enterAddressFragment;
    }

    /**
     * Call this before the user searches or saves: favType picks the favourite kind sent to
     * AddFaveLocation, the places filter and the list fragment, and addToFav is passed on with
     * listed matches.
     */
    public void setAddAndFavType(int type, boolean addToFav) {

        favType = type;
        this.addToFav = addToFav;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.fragment_enter_address, container, false);

        // The view references are looked up here, because onViewCreated and onActivityCreated both
        // use them and run after this method.
        etNumber = (EditText) rootView.findViewById(R.id.etNumber);
        etStreetName = (EditText) rootView.findViewById(R.id.etStreetName);
        etFavAddress = (AutoCompleteTextView) rootView.findViewById(R.id.etFavAddress);
        etDesignation = (EditText) rootView.findViewById(R.id.etType);
        etSuburb = (EditText) rootView.findViewById(R.id.etSuburb);
        etCity = (EditText) rootView.findViewById(R.id.etCity);
        spPlaceMarks = (Spinner) rootView.findViewById(R.id.spPlaceMarks);
        tvFind = (TextView) rootView.findViewById(R.id.tvFind);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        enterAddressActivity = (EnterAddressActivity) getActivity();
        wislSession = new Session(enterAddressActivity);

        // Without a fleet ID no place marks are requested, and the spinner is hidden for good.
        fleetID = enterAddressActivity.getFleetID();
        if (fleetID != null)

            API.GetPlaces(enterAddressActivity, fleetID, getPlacesCallback);
        else
            spPlaceMarks.setVisibility(View.GONE);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        enterAddressActivity = (EnterAddressActivity) getActivity();
        etNumber.addTextChangedListener(new EditTextChangeListener(etNumber));
        etStreetName.addTextChangedListener(new EditTextChangeListener(etStreetName));
        // afterTextChanged is overridden without calling super, so after a change this field only
        // gets the reset below. Picking a suggestion writes its text here first, so favAddress is
        // cleared before the geocode of that suggestion fills it again.
        etFavAddress.addTextChangedListener(new EditTextChangeListener(etFavAddress) {
            @Override
            public void afterTextChanged(Editable s) {
                // The address found for the earlier text no longer is the one shown.
                favAddress = new Address();
            }
        });
        etDesignation.addTextChangedListener(new EditTextChangeListener(etDesignation));
        etSuburb.addTextChangedListener(new EditTextChangeListener(etSuburb));
        etCity.addTextChangedListener(new EditTextChangeListener(etCity));

        // LatLngBounds takes the south-west corner first. Southbounds has the lower latitude
        // (-46.78 < -34.13) and the lower longitude (164.85 < 179.90), so it is that corner.
        LatLng Northbounds = new LatLng(-34.125448, 179.901123);
        LatLng Southbounds = new LatLng(-46.785016, 164.849854);
        LatLngBounds latLngBounds = new LatLngBounds(Southbounds, Northbounds);
        // Starting with an empty Address means the Find button can call getCity on it before any
        // lookup has run.
        favAddress = new Address();
        // Google PLaces API.
        mGoogleApiClient = new GoogleApiClient
                .Builder(enterAddressActivity)
                .addApi(Places.GEO_DATA_API)
                .addApi(Places.PLACE_DETECTION_API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();

        // connect() returns at once, and the adapter is given the client straight away.
        // Suggestions work only once the connection is made.
        mGoogleApiClient.connect();
        mPlaceAdapter = new PlaceAutocompleteAdapter(enterAddressActivity, R.layout.dropdown_list_view, mGoogleApiClient, latLngBounds, null);

        etFavAddress.setAdapter(mPlaceAdapter);
        // A chosen suggestion is resolved through the Geocoder by its description, not by fetching
        // place details.
        etFavAddress.setOnItemClickListener(mAutocompleteClickListener);

        tvFind.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Utils.hideKeyboard(enterAddressActivity);
                // There are three outcomes. Empty text, or a favAddress with no city (nothing
                // found yet, or the text was edited since), shows "Invalid address". Otherwise
                // isValidAddress decides, and it sets its own error when it refuses.
                if (etFavAddress.getText().length() > 0 ) {

                    if (favAddress.getCity() != null) {
                        if(isValidAddress(favAddress))
                        API.AddFaveLocation(getActivity(), favType, favAddress, addToFavCallback);
                    } else {
                        etFavAddress.setError("Invalid address");
                    }
                } else {
                    etFavAddress.setError("Invalid address");
                }
            }
        });
    }

    /*
     * Listeners to get place Details
     */
    private AdapterView.OnItemClickListener mAutocompleteClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            final PlaceAutocompleteAdapter.PlaceAutocomplete item = mPlaceAdapter.getItem(position);
            // The place ID is used only in the log line below. The lookup works on the description
            // text.
            final String placeId = String.valueOf(item.placeId);
            Log.i("Places Search", "Autocomplete item selected: " + item.description);

            // The geocoder may go to the network, so the lookup runs off the UI thread.
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    // Runs on the AsyncTask's worker thread, so geocodeAddress must post any UI or
                    // service call back to the UI thread.
                    geocodeAddress(item.description.toString());
                    return null;
                }
            }.execute();
            Log.i("Places Search", "Called getPlaceById to get Place details for " + item.placeId);
        }
    };

    /**
     * Geocodes free text into an Address and hands it to FindAddress. Every call that touches the
     * UI or the service is posted with runOnUiThread, and each service call is skipped if the
     * fragment is no longer added.
     */
    private void geocodeAddress(String address) {
        try {

            // Text of three characters or fewer is ignored without any message. For example, "Rd"
            // does nothing.
            if (address.length() > 3) {

                Geocoder geoCoder = new Geocoder(enterAddressActivity, Locale.getDefault());
                LatLng Northbounds = new LatLng(-34.125448, 179.901123);
                LatLng Southbounds = new LatLng(-46.785016, 164.849854);


                String Locality = "", MainLocality = "";
                itemAddres = new ArrayList<Address>();
                item = new ArrayList();
                // maxResults is 1, so the loop below runs at most once. The four bound arguments
                // are the lower-left latitude and longitude, then the upper-right latitude and
                // longitude, the same box used for suggestions.
                List<android.location.Address> addresses = geoCoder.getFromLocationName(address, 1, Southbounds.latitude, Southbounds.longitude, Northbounds.latitude, Northbounds.longitude);

                if (addresses.size() > 0) {

                    for (int i = 0; i < addresses.size(); i++) {

                        String number, street;

                        number = addresses.get(i).getFeatureName() == null ? "" : addresses.get(i).getFeatureName();
                        street = addresses.get(i).getThoroughfare() == null ? "" : addresses.get(i).getThoroughfare();
                        MainLocality = addresses.get(i).getAddressLine(1) == null ? "" : addresses.get(i).getAddressLine(1);
                        Locality = addresses.get(i).getLocality() == null ? "" : addresses.get(i).getLocality();

                        // Keeps only the part before the first "&". For example, "Main St & High
                        // St" becomes "Main St".
                        if (street.contains("&")) {

                            street = street.substring(0, street.indexOf("&")).replace("&", "").trim();
                        }

                        Address newAddress = new Address();

                        newAddress.setNumber(number.trim());
                        newAddress.setCity(Locality.trim());
                        newAddress.setStreet(street);

                        // The suffix split is skipped for streets beginning with "the" in any
                        // case, so a name such as "The Terrace" stays whole.
                        if(newAddress.getDesignation().equals("") && !street.toLowerCase().startsWith("the"))

                            newAddress = getPlacesDesignation(newAddress);

                        // A suburb equal to the city gets " Central" appended. For example, suburb
                        // "Hamilton" with city "Hamilton" becomes "Hamilton Central".
                        if (MainLocality.equals(Locality)) {

                            MainLocality = MainLocality + " Central";
                        }

                        // This runs after the designation split, so any suburb that
                        // findDesignation stored is replaced here by MainLocality.
                        newAddress.setSuburb(MainLocality.trim());

                        // A final copy is needed so the Runnable can capture the address after the
                        // reassignment above.
                        final Address foundAddress = newAddress;
                        enterAddressActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (isAdded())
                                    API.FindAddress(getActivity(), foundAddress, findAddressCallback);
                            }
                        });
                    }

                } else {

                    // When the geocoder finds nothing, the place marks are reloaded instead of
                    // showing an error.
                    enterAddressActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (isAdded())
                                API.GetPlaces(enterAddressActivity, fleetID, getPlacesCallback);
                        }
                    });
                }
            }
        } catch (final Exception e) {

            e.printStackTrace();
            // Any failure, including an IOException from the geocoder, ends in a short toast shown
            // on the UI thread.
            enterAddressActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(enterAddressActivity, "Unable to find address.", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Tests the street for each suffix in the listed order and splits on the first match only. "
     * St" comes first, so "Main Street West" matches it: findDesignation gives designation "Street
     * West", "Street" becomes "St", and "West" becomes "W", giving "St W". Exceptions are printed
     * and the address is returned as modified so far.
     */
    private Address getPlacesDesignation(final Address findAdd) {

        // Checks and separates the designation e.g... st, rd from the street.

        try{

            if(findAdd.getStreet().contains(" St")) {

                findDesignation(findAdd, "St");
                String designation =  findAdd.getDesignation().replace("Street", "St");

                if (designation.toLowerCase().contains("west"))
                    designation = designation.replaceAll("(?i)west", "W");

                if (designation.toLowerCase().contains("east"))
                    designation = designation.replaceAll("(?i)east", "E");

                findAdd.setDesignation(designation);

            }else if(findAdd.getStreet().contains(" Street")) {

                findDesignation(findAdd, "Street");
                String designation =  findAdd.getDesignation().replace("Street", "St");

                if (designation.toLowerCase().contains("west"))
                    designation = designation.replaceAll("(?i)west", "W");

                if (designation.toLowerCase().contains("east"))
                    designation = designation.replaceAll("(?i)east", "E");

                findAdd.setDesignation(designation);

            }else if(findAdd.getStreet().contains(" Rd")) {

                findDesignation(findAdd, "Rd");

            }else if(findAdd.getStreet().contains(" Ave")) {

                findDesignation(findAdd, "Ave");

            }else if(findAdd.getStreet().contains(" Terrace")) {

                findDesignation(findAdd, "Terrace");

            }else if(findAdd.getStreet().contains(" Sq")) {

                findDesignation(findAdd, "Sq");

            }else if(findAdd.getStreet().contains(" Rise")) {

                findDesignation(findAdd, "Rise");

            }else if(findAdd.getStreet().contains(" Ln")) {

                findDesignation(findAdd, "Ln");

            }else if(findAdd.getStreet().contains(" Gld")) {

                findDesignation(findAdd, "Gld");

            }else if(findAdd.getStreet().contains(" Cir")) {

                findDesignation(findAdd, "Cir");

            }else if(findAdd.getStreet().contains(" Aly")) {

                findDesignation(findAdd, "Aly");

            }else if(findAdd.getStreet().contains(" Blvd")) {

                findDesignation(findAdd, "Blvd");

            }else if(findAdd.getStreet().contains(" Cres")) {

                findDesignation(findAdd, "Cres");

            }else if(findAdd.getStreet().contains(" Dr")) {

                findDesignation(findAdd, "Dr");

            }else if(findAdd.getStreet().contains(" Esp")) {

                findDesignation(findAdd, "Esp");

            }else if(findAdd.getStreet().contains(" Hwy")) {

                findDesignation(findAdd, "Hwy");

            }else if(findAdd.getStreet().contains(" Loop")) {

                findDesignation(findAdd, "Loop");

            }else if(findAdd.getStreet().contains(" Pde")) {

                findDesignation(findAdd, "Pde");

            }else if(findAdd.getStreet().contains(" Way")) {

                findDesignation(findAdd, "Way");

            }else if(findAdd.getStreet().contains(" Pl")) {

                findDesignation(findAdd, "Pl");

            }else if(findAdd.getStreet().contains(" Mews")) {

                findDesignation(findAdd, "Mews");

            }else if(findAdd.getStreet().contains(" Grv")) {

                findDesignation(findAdd, "Grv");

            }else if(findAdd.getStreet().contains(" Crt")) {

                findDesignation(findAdd, "Crt");

            }else if(findAdd.getStreet().contains(" Cl")) {

                findDesignation(findAdd, "Cl");

            }else if(findAdd.getStreet().contains(" Arc")) {

                findDesignation(findAdd, "Arc");

            }else if(findAdd.getStreet().contains(" Mall")) {

                findDesignation(findAdd, "Mall");

            }else if(findAdd.getStreet().contains(" Prom")) {

                findDesignation(findAdd, "Prom");

            }else if(findAdd.getStreet().contains(" Stps")) {

                findDesignation(findAdd, "Stps");

            }else if(findAdd.getStreet().contains(" Whrf")) {

                findDesignation(findAdd, "Whrf");

            }else if(findAdd.getStreet().contains(" Grn")) {

                findDesignation(findAdd, "Grn");

            }else if(findAdd.getStreet().contains(" Quay")) {

                findDesignation(findAdd, "Quay");
            }

        }catch (Exception ex){

            ex.printStackTrace();
        }
        return findAdd;
    }

    /**
     * Splits the street at the last occurrence of the token. For example, "Lake Rd" with "Rd"
     * gives designation "Rd" and street "Lake". Callers first check that the street contains a
     * space and the token; without it lastIndexOf returns -1 and substring throws. The suffix
     * becomes the designation and the trimmed part before it the street, and the same " Central"
     * rule as geocodeAddress is applied to the suburb.
     */
    private void findDesignation(Address findAdd, String designation){

        String strStreet, strDesignation, strSuburb, strCity;
        strStreet = findAdd.getStreet();
        strDesignation = strStreet.substring(strStreet.lastIndexOf(designation), strStreet.length());
        strStreet = strStreet.substring(0, strStreet.lastIndexOf(designation)).trim();
        strSuburb = findAdd.getSuburb();
        strCity = findAdd.getCity();

        if(strSuburb.equals(strCity))
            strSuburb = strSuburb + " Central";

        findAdd.setDesignation(strDesignation);
        findAdd.setStreet(strStreet);
        findAdd.setSuburb(strSuburb);
    }


    /*
     * Places API Callbacks
     * */
    private WebServiceRequest.Callback getPlacesCallback = new WebServiceRequest.Callback() {
        @Override
        public void onResult(int responseCode, String responseMessage, Exception error) {

            // Only a 200 reply with a body and no error is parsed. The spinner is filled only when
            // Successful is true and Places is non-empty, and otherwise it is hidden.
            if (responseCode == 200 && responseMessage != null && error == null) {

                try {

                    JSONObject jResult = new JSONObject(responseMessage);
                    if (jResult.getBoolean("Successful")) {

                        JSONArray jArray = jResult.getJSONArray("Places");
                        if (jArray.length() > 0) {

                            places = new ArrayList<>();
                            places.add(null);

                            for (int i = 0; i < jArray.length(); i++) {

                                // For pickups: with no city nothing is added beyond the
                                // placeholder, and outside "Auckland" any place whose name
                                // contains "Airport" is dropped. Every other favourite type gets
                                // all places.
                                if (favType == EnterAddressActivity.FAV_TYPE_PICKUP) {

                                    if (city != null) {

                                        if (!city.equals("Auckland")) {

                                            Place p = new Place(jArray.getJSONObject(i));
                                            if (!p.getName().contains("Airport"))
                                                places.add(new Place(jArray.getJSONObject(i)));
                                        } else {

                                            places.add(new Place(jArray.getJSONObject(i)));
                                        }
                                    }
                                } else {

                                    places.add(new Place(jArray.getJSONObject(i)));
                                }
                            }

                            // The spinner is shown even if filtering left only the null
                            // placeholder.
                            spPlaceMarks.setVisibility(View.VISIBLE);
                            spPlaceMarks.setAdapter(new PlaceMarkAdapter(enterAddressActivity, places));
                            spPlaceMarks.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                @Override
                                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                                    // A Spinner reports its first selection once it is laid out,
                                    // so position 0, the placeholder, must be ignored here.
                                    if (position > 0) {

                                        Place selectedPlace = places.get(position);
                                        Address placeMarkAddress = new Address();

                                        // A place mark is returned at once, built from the place's
                                        // address ID, its name as street, and the city typed in
                                        // etCity. It skips FindAddress and the favourite save.
                                        placeMarkAddress.setId(selectedPlace.getAddressID());
                                        placeMarkAddress.setStreet(selectedPlace.getName());
                                        placeMarkAddress.setCity(etCity.getText().toString());
                                        enterAddressActivity.setAddressResult(fleetID, placeMarkAddress);
                                    }
                                }

                                @Override
                                public void onNothingSelected(AdapterView<?> parent) {

                                }
                            });
                        } else
                            spPlaceMarks.setVisibility(View.GONE);

                    } else
                        spPlaceMarks.setVisibility(View.GONE);

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            } else if (responseCode == 401) {

                // A 401 logs out only when the host is a MainActivity. Otherwise nothing happens.
                if (getActivity() instanceof MainActivity) {

                    ((MainActivity) getActivity()).logout();
                }
            } else if (error != null) {

                // Only IO and socket errors produce a toast. Other errors and non-200 codes are
                // silent.
                if (error instanceof IOException || error instanceof SocketException) {

                    Toast.makeText(enterAddressActivity, "No internet connection", Toast.LENGTH_SHORT).show();
                }
            }
        }
    };

    private WebServiceRequest.Callback getAddressByIDCallback = new WebServiceRequest.Callback() {
        @Override
        public void onResult(int responseCode, String responseMessage, Exception error) {
        }
    };

    /**
     * Handles the FindAddress reply. fleetID is overwritten by the reply's FleetID. More than one
     * match opens AddressListFragment, exactly one is kept in favAddress with no visible change
     * until the user taps Find, and none shows an alert. A non-200 code or an error shows nothing.
     */
    private WebServiceRequest.Callback findAddressCallback = new WebServiceRequest.Callback() {
        @Override
        public void onResult(int responseCode, String responseMessage, Exception error) {

            if (responseCode == 200 && error == null) {

                if (responseMessage != null) {

                    try {

                        JSONObject objAddresses = new JSONObject(responseMessage);
                        jAddresses = objAddresses.getJSONArray("AddressList");
                        fleetID = objAddresses.getString("FleetID");

                        if (jAddresses.length() > 0 && jAddresses.length() > 1) {

                            ArrayList<Address> arrAddress = new ArrayList<>();
                            
                            for (int i = 0; i < jAddresses.length(); i++) {

                                try {

                                    // A list entry that fails to parse is printed and left out,
                                    // and the rest of the list is still shown.
                                    arrAddress.add(new Address(jAddresses.getJSONObject(i), addToFav));

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                            EnterAddressActivity.replaceFragment(enterAddressActivity, AddressListFragment.newInstance(fleetID, arrAddress, favType, addToFav), "AddressListFragment", true);
                            
                        } else if(jAddresses.length() == 1){

                            // This single match uses the one-argument constructor, so addToFav is
                            // not passed into it.
                            favAddress = new Address(jAddresses.getJSONObject(0));
                        }
                        else
                            Utils.showAlert(getActivity(), "Failed", "Unable to find address.", "OK");

                    } catch (Exception xe) {
                        xe.printStackTrace();
                        Utils.showAlert(getActivity(), "Failed", "Unable to find address.", "OK");
                    }
                } else
                    Utils.showAlert(getActivity(), "Failed", "Unable to find address.", "OK");
            }
        }
    };

    /**
     * Handles the AddFaveLocation reply. initialAddress is the same object as favAddress, so
     * favAddress itself receives the FavouriteID and the favourite flag before it goes to the
     * activity with the current fleetID. A 200 reply with no body shows nothing.
     */
    private WebServiceRequest.Callback addToFavCallback = new WebServiceRequest.Callback() {
        @Override
        public void onResult(int responseCode, String responseMessage, Exception error) {

            if (responseCode == 200 && error == null) {

                if (responseMessage != null) {

                    try {

                        JSONObject jResponse = new JSONObject(responseMessage);
                        if (jResponse.getBoolean("Successful")) {

                            Address initialAddress = favAddress;
                            initialAddress.setId(jResponse.getString("FavouriteID"));
                            initialAddress.setFav(true);
                            enterAddressActivity.setAddressResult(fleetID, initialAddress);
                        } else {
                            // When Successful is false, the service's own ErrorMessage is shown.
                            Utils.showAlert(getActivity(), "Failed to save location", jResponse.getString("ErrorMessage"), "OK");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Utils.showAlert(getActivity(), "Failed to save location", "Check your internet connection first", "OK");
                    }
                }

            } else {

                Utils.showAlert(getActivity(), "Failed to save location", "Check your internet connection first",
                        "OK");
            }
        }
    };

    /*
     * Google API client connection callbacks.
     * */
    @Override
    public void onConnected(Bundle bundle) {

        // Only acts if mAdapter has been set, handing it the connected client.
        if (mAdapter != null) {
            mAdapter.setGoogleApiClient(mGoogleApiClient);
        }
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    /**
     * Checks only that the city has at least three characters. For example, "Ab" fails, and the
     * error is set on etFavAddress. Each failure adds true to errs, so the address is valid when
     * no true was added. The caller has already ensured the city is not null.
     */
    private boolean isValidAddress(Address address) {

        List<Boolean> errs = new ArrayList<Boolean>();

        if(address.getCity().length() < 3 ) {
            errs.add(true);
            etFavAddress.setError("Invalid address");
        }

        return !(errs.contains(true));
    }
}
