/*
 * Shows the signed-in user's profile and their saved favourites in a settings screen: favourite
 * locations, favourite passengers, credit cards and taxi-charge cards, each in its own spinner.
 * onViewCreated seeds each list with one null entry, binds the adapters and fires the location and
 * passenger requests. onStart reads the session, requests user details and cards, and fills the
 * name and phone. The web callbacks then merge results into the shared lists and refresh or
 * rebuild adapters. The adapters get a reference back to this fragment, and slideToRight is public
 * so they can call it.
 */
package com.zenmero.bluebubble;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenmero.bluebubble.adapters.BookeeSettingSpinnerAdapter;
import com.zenmero.bluebubble.adapters.CardSettingSpinnerAdapter;
import com.zenmero.bluebubble.adapters.FavouriteLocationsAdapter;
import com.zenmero.bluebubble.models.Address;
import com.zenmero.bluebubble.models.Bookee;
import com.zenmero.bluebubble.models.PaymentOption;
import com.zenmero.bluebubble.models.Session;
import com.zenmero.bluebubble.models.StringifyArrayList;
import com.zenmero.bluebubble.models.User;
import com.zenmero.bluebubble.utility.Utils;
import com.zenmero.bluebubble.views.NoDefaultSpinner;
import com.zenmero.bluebubble.webservice.API;
import com.zenmero.bluebubble.webservice.WebServiceRequest;

import java.io.IOException;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingsFragment extends Fragment {

    /**
     * Tag string under which this fragment is identified.
     */
    public static final String tag = "SettingsFragment";

    // Intent Request
    public static final int REQUEST_START_ADDRESS = 201;
    /**
     * onActivityResult here acts only on REQUEST_START_ADDRESS.
     */
    public static final int REQUEST_END_ADDRESS = 202;
    private TextView tvFullName;
    private TextView tvNumber;
    private TextView tvPointsEarned;
    private ImageView ivProfilePic;
    private ImageView ivEdit;

    private ImageView ivRemoveFavoriteLocation;
    private ImageView ivRemoveFavoriteBookee;
    private ImageView ivRemoveCreditCard;
    private ImageView ivRemoveTaxiChargeCard;

    private NoDefaultSpinner spLocations;
    private NoDefaultSpinner spBookees;
    private NoDefaultSpinner spCreditCard;
    private NoDefaultSpinner spTaxiChargeCard;

    /**
     * The four spinner lists keep a null entry as the last item, which the spinners select so no
     * real entry appears chosen.
     */
    private StringifyArrayList listFavouriteAddress;
    private List<Bookee> listFavoriteBookee;
    private ArrayList<PaymentOption> creditCards;
    private ArrayList<PaymentOption> taxiChargeCards;

    private FavouriteLocationsAdapter favoriteLocationsAdapter;
    private BookeeSettingSpinnerAdapter favouriteBookeeAdapter;
    private CardSettingSpinnerAdapter creditCardsAdapter;
    private CardSettingSpinnerAdapter taxiChargeCardsAdapter;

    private User user;
    private MainActivity activity;
    private Session session;
    private String personID;
    private String email;
    private String facebookID;
    private String firstName;
    private String lastName;
    private String phone;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_settings, container, false);

        tvFullName = (TextView) rootView.findViewById(R.id.tvFullName);
        tvNumber = (TextView) rootView.findViewById(R.id.tvNumber);
        tvPointsEarned = (TextView) rootView.findViewById(R.id.tvPointsEarned);

        ivProfilePic = (ImageView) rootView.findViewById(R.id.ivProfilePic);
        ivEdit = (ImageView) rootView.findViewById(R.id.ivEdit);

        spLocations = (NoDefaultSpinner) rootView.findViewById(R.id.spLocations);
        spBookees = (NoDefaultSpinner) rootView.findViewById(R.id.spBookees);

        ivRemoveFavoriteLocation = (ImageView) rootView.findViewById(R.id.ivRemoveFavoriteLocation);
        ivRemoveFavoriteBookee = (ImageView) rootView.findViewById(R.id.ivRemoveFavoriteBookee);

        spCreditCard = (NoDefaultSpinner) rootView.findViewById(R.id.ndspCreditCard);
        ivRemoveCreditCard = (ImageView) rootView.findViewById(R.id.ivRemoveCreditCard);

        spTaxiChargeCard = (NoDefaultSpinner) rootView.findViewById(R.id.ndspTaxiChargeCard);
        ivRemoveTaxiChargeCard = (ImageView) rootView.findViewById(R.id.ivRemoveTaxiChargeCard);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Assumes the host is MainActivity; its toolbar image and time label are repurposed for
        // this screen.
        activity = (MainActivity) getActivity();
        activity.getTvTime().setImageResource(R.drawable.book_advanced);
        activity.getTvDisplayTime().setVisibility(View.INVISIBLE);
        session = new Session(getActivity());
        listFavouriteAddress = new StringifyArrayList();
        listFavoriteBookee = new ArrayList<>();
        creditCards = new ArrayList<>();
        taxiChargeCards = new ArrayList<>();

        // Seed each list with the null placeholder so the spinners have an item before any
        // response arrives.
        creditCards.add(null);
        taxiChargeCards.add(null);
        listFavoriteBookee.add(null);
        listFavouriteAddress.add(null);

        // Adapters receive this fragment so their rows can call back into it.
        favoriteLocationsAdapter = new FavouriteLocationsAdapter(activity, SettingsFragment.this, listFavouriteAddress);
        spLocations.setPrompt("LOCATIONS");
        spLocations.setAdapter(favoriteLocationsAdapter);

        favouriteBookeeAdapter = new BookeeSettingSpinnerAdapter(activity, listFavoriteBookee, spBookees, SettingsFragment.this);
        spBookees.setPrompt("PASSENGERS");
        spBookees.setAdapter(favouriteBookeeAdapter);

        // The int argument is the card type this adapter shows, matching getCardType values 1 and
        // 2 in getPaymentCardsCallback.
        creditCardsAdapter = new CardSettingSpinnerAdapter(activity, 1, creditCards, spCreditCard, SettingsFragment.this);
        spCreditCard.setPrompt("CREDIT CARDS");
        spCreditCard.setAdapter(creditCardsAdapter);

        taxiChargeCardsAdapter = new CardSettingSpinnerAdapter(activity, 2, taxiChargeCards, spTaxiChargeCard, SettingsFragment.this);
        spTaxiChargeCard.setPrompt("TAXICHARGE CARDS");
        spTaxiChargeCard.setAdapter(taxiChargeCardsAdapter);

        // Pickup and drop-off favourites both merge into listFavouriteAddress, so the two
        // responses can arrive in either order.
        API.GetFavouriteLocation(activity, EnterAddressActivity.FAV_TYPE_PICKUP, favPickupAddCallBack);
        API.GetFavouriteLocation(activity, EnterAddressActivity.FAV_TYPE_DROP_OFF, favDropOffsCallBack);
        API.GetFavouriteBookee(activity, favoriteBookeeCallback);

        activity.getCenterButtonText().setText("DONE");
        // DONE returns to the drawer item at position 0.
        activity.getCenterButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.setNavigationDrawerFragmentPosition(0);
            }
        });
        // Hides the soft keyboard only if some view still has focus.
        InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View currentFocus = getActivity().getCurrentFocus();
        if (currentFocus != null) {
            inputManager.hideSoftInputFromWindow(currentFocus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK result carries the address extra; cancelled results are ignored.
        if (resultCode == Activity.RESULT_OK) {
            Address address = (Address) data.getExtras().getSerializable(EnterAddressActivity.EXTRA_ADDRESS);
            if (address != null) {
                if (requestCode == REQUEST_START_ADDRESS) {
                    // Duplicate check looks for the address name anywhere in the list's string
                    // form; new entries go to index 0 so the null placeholder stays last.
                    if (!listFavouriteAddress.toString().contains(address.getName())) {
                        listFavouriteAddress.add(0, address);
                    }
                    favoriteLocationsAdapter.notifyDataSetChanged();
                    // Always true given the placeholder; selects the last item, the placeholder.
                    if (listFavouriteAddress.size() > 0)
                        spLocations.setSelection(listFavouriteAddress.size() - 1, true);
                }
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Session is re-read on every start so changes made on the edit screen show up on return.
        session = new Session(activity);
        personID = session.getSession().get("ID");
        email = session.getSession().get("Email");
        facebookID = session.getSession().get("FacebookID");
        firstName = session.getSession().get("FirstName");
        lastName = session.getSession().get("LastName");
        // A phone stored as the text "null" is shown as an empty string.
        phone = session.getSession().get("Phone").equals("null") ? "" : session.getSession().get("Phone");
        tvFullName.setText(firstName + " " + lastName);
        tvNumber.setText(phone);

        // Only the email is URI-encoded in this query; AppVersion is sent as a fixed value.
        API.GetUserDetails(activity, "?id=" + personID + "&email=" + Uri.encode(email) + "&facebookid=" + facebookID + "&AppVersion=2.2", getUserDetailsCallback);
        // Card fetch needs personID, which is assigned just above.
        fetchCards();
        activity.setBookFor();
    }

    /**
     * Parses the user on 200 and refreshes the header; 401 logs out; other failures and parse
     * errors leave the session values already shown.
     */
    private WebServiceRequest.Callback getUserDetailsCallback = new WebServiceRequest.Callback() {
        @Override
        public void onResult(int responseCode, String responseMessage, Exception exception) {
            if (responseCode == 200 && exception == null) {
                try {
                    user = new User(new JSONObject(responseMessage));
                    setViewWithUser(user);

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else if (responseCode == 401)
                activity.logout();
        }
    };

    /**
     * Adds pickup favourites to the shared address list, then refreshes or creates the locations
     * adapter.
     */
    private WebServiceRequest.Callback favPickupAddCallBack = new WebServiceRequest.Callback() {
        @Override
        public void onResult(int responseCode, String responsMessage, Exception e) {
            try {
                if (responseCode == 200 && e == null && responsMessage != null) {
                    JSONObject objFavPickupAddress = new JSONObject(responsMessage);
                    if (!objFavPickupAddress.isNull("AddressList")) {
                        JSONArray arrayPickupAddresses = objFavPickupAddress.getJSONArray("AddressList");
                        for (int i = 0; i < arrayPickupAddresses.length(); i++) {
                            Address address = new Address(arrayPickupAddresses.getJSONObject(i), true);
                            // Skips an address whose id text already appears in the list's string
                            // form; inserting at 0 keeps the null placeholder at the end.
                            if (!listFavouriteAddress.toString().contains(address.getId())) {
                                listFavouriteAddress.add(0, address);
                            }
                        }
                    }
                    if (favoriteLocationsAdapter == null) {
                        favoriteLocationsAdapter = new FavouriteLocationsAdapter(getActivity(), SettingsFragment.this, listFavouriteAddress);
                        spLocations.setAdapter(favoriteLocationsAdapter);
                    } else {
                        favoriteLocationsAdapter.notifyDataSetChanged();
                    }
                    // Posted so the selection runs after the adapter change is applied; size minus
                    // one is the trailing null entry.
                    spLocations.post(new Runnable() {
                        @Override
                        public void run() {
                            spLocations.setSelection(listFavouriteAddress.size() - 1);
                        }
                    });
                }
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
    };

    /**
     * Same flow as favPickupAddCallBack, for drop-off favourites into the same list.
     */
    private WebServiceRequest.Callback favDropOffsCallBack = new WebServiceRequest.Callback() {
        @Override
        public void onResult(int responseCode, String responsMessage, Exception e) {
            try {
                if (responseCode == 200 && e == null && responsMessage != null) {
                    JSONObject objFavDropOffAddress = new JSONObject(responsMessage);
                    if (!objFavDropOffAddress.isNull("AddressList")) {
                        JSONArray arrayDropOffAddresses = objFavDropOffAddress.getJSONArray("AddressList");
                        for (int i = 0; i < arrayDropOffAddresses.length(); i++) {
                            Address address = new Address(arrayDropOffAddresses.getJSONObject(i), true);
                            if (!listFavouriteAddress.toString().contains(address.getId())) {
                                listFavouriteAddress.add(0, address);
                            }
                        }
                    }
                    if (favoriteLocationsAdapter == null) {
                        favoriteLocationsAdapter = new FavouriteLocationsAdapter(getActivity(), SettingsFragment.this, listFavouriteAddress);
                        spLocations.setAdapter(favoriteLocationsAdapter);
                    } else {
                        favoriteLocationsAdapter.notifyDataSetChanged();
                    }
                    spLocations.post(new Runnable() {
                        @Override
                        public void run() {
                            spLocations.setSelection(listFavouriteAddress.size() - 1);
                        }
                    });
                }
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
    };

    /**
     * Appends favourite passengers after the seeded null, then moves that null to the end.
     */
    private WebServiceRequest.Callback favoriteBookeeCallback = new WebServiceRequest.Callback() {
        @Override
        public void onResult(int responseCode, String responsMessage, Exception e) {
            if (responseCode == 200 && e == null) {
                if (responsMessage != null) {
                    try {
                        JSONObject objFavBookees = new JSONObject(responsMessage);
                        if (!objFavBookees.isNull("Bookees")) {
                            JSONArray arrayBookees = objFavBookees.getJSONArray("Bookees");
                            for (int i = 0; i < arrayBookees.length(); i++) {
                                listFavoriteBookee.add(new Bookee(arrayBookees.getJSONObject(i), true));
                            }
                        }
                        // Example: [null] plus bookees A and B gives [null, A, B]; removing index
                        // 0 and appending null gives [A, B, null], and selection index 2 is the
                        // placeholder. With no bookees the list stays [null].
                        if (listFavoriteBookee.size() > 1) {
                            listFavoriteBookee.remove(0);
                            listFavoriteBookee.add(null);
                        }

                        if (favouriteBookeeAdapter == null) {
                            favouriteBookeeAdapter = new BookeeSettingSpinnerAdapter(getActivity(), listFavoriteBookee, spBookees, SettingsFragment.this);
                            spBookees.setAdapter(favouriteBookeeAdapter);
                        } else {
                            favouriteBookeeAdapter.notifyDataSetChanged();
                        }
                        spBookees.post(new Runnable() {
                            @Override
                            public void run() {
                                spBookees.setSelection(listFavoriteBookee.size() - 1);
                            }
                        });
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                }
            } else {
                // A SocketException is an IOException, so this alert appears only for socket
                // errors; other failures are silent.
                if (e != null && e instanceof IOException && e instanceof SocketException) {
                    Utils.showAlert(getActivity(), "Failed", "No internet connection", "OK");
                }
            }
        }
    };

    /**
     * Asks for all payment cards of personID; the callback splits them by card type.
     */
    public void fetchCards() {
        API.GetPaymentCards(activity, personID, getPaymentCardsCallback);
    }

    private WebServiceRequest.Callback getPaymentCardsCallback = new WebServiceRequest.Callback() {
        @Override
        public void onResult(int responseCode, String responseMessage, Exception e) {
            // The exception argument is not checked here; a 200 with a body is parsed.
            if (responseCode == 200 && responseMessage != null){
                try {
                    JSONObject jResult = new JSONObject(responseMessage);
                    if (jResult.getBoolean("Successful")) {
                        JSONArray jTokenPaymentOpts = jResult.getJSONArray("TokenPaymentOpts");
                        // Fresh lists replace the seeded ones, so new adapters are built below
                        // instead of notifying the old ones.
                        creditCards = new ArrayList<>();
                        taxiChargeCards = new ArrayList<>();
                        for (int i = 0; i<jTokenPaymentOpts.length(); i++) {
                            PaymentOption paymentOption = new PaymentOption(jTokenPaymentOpts.getJSONObject(i));
                            // Type 1 goes to credit cards, type 2 to taxi-charge cards; any other
                            // type is dropped.
                            if (paymentOption.getCardType() == 1) {
                                creditCards.add(paymentOption);
                            }
                            if (paymentOption.getCardType() == 2) {
                                taxiChargeCards.add(paymentOption);
                            }
                        }
                        // Trailing null placeholder, selected by the posted runnables below.
                        creditCards.add(null);
                        taxiChargeCards.add(null);

                        creditCardsAdapter = new CardSettingSpinnerAdapter(getActivity(), 1, creditCards, spCreditCard, SettingsFragment.this);
                        spCreditCard.setPrompt("CREDIT CARDS");
                        spCreditCard.setAdapter(creditCardsAdapter);

                        taxiChargeCardsAdapter = new CardSettingSpinnerAdapter(getActivity(), 2, taxiChargeCards, spTaxiChargeCard, SettingsFragment.this);
                        spTaxiChargeCard.setPrompt("TAXICHARGE CARDS");
                        spTaxiChargeCard.setAdapter(taxiChargeCardsAdapter);

                        // Reads the creditCards field when run, after the new adapter is attached.
                        spCreditCard.post(new Runnable() {
                            @Override
                            public void run() {
                                spCreditCard.setSelection(creditCards.size()-1);
                            }
                        });
                        spTaxiChargeCard.post(new Runnable() {
                            @Override
                            public void run() {
                                spTaxiChargeCard.setSelection(taxiChargeCards.size()-1);
                            }
                        });
                    } else {
                        // A "no rows found" error, compared ignoring case, is treated as an empty
                        // result and shows no alert.
                        if (!jResult.getString("ErrorMessage").toLowerCase().equals("no rows found"))
                            Utils.showAlert(activity, "Failed", jResult.getString("ErrorMessage"), "OK");
                        // Resets both spinners to position 0, which is the null placeholder while
                        // the lists are still the seeded ones.
                        spCreditCard.setSelection(0,true);
                        spTaxiChargeCard.setSelection(0,true);
                    }
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            } else if (responseCode == 401) {
                activity.logout();
            } else {
                Toast.makeText(activity, "Connection failed.", Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Fills the header from the server's user object and wires the edit icon to open
     * SettingsEditFragment with that same user.
     */
    private void setViewWithUser(final User user) {
        tvFullName.setText(user.getFirstName() + " " + user.getLastName());
        // The text "null" for phone is shown as empty, as in onStart.
        if (user.getPhone().equals("null"))
            tvNumber.setText("");
        else
            tvNumber.setText(user.getPhone());
        // Points are always shown as 0; the user object is not consulted.
        tvPointsEarned.setText("0");
        ivEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.replaceFragment(activity, SettingsEditFragment.newInstance(user), "SettingsEditFragment", true);
            }
        });
    }

    /**
     * Animates the view from 130 px left back to its place over 250 ms; fillAfter keeps the end
     * position. Only the locations and passengers spinners also hide their remove icon; the card
     * spinners keep theirs.
     */
    public void slideToRight(View view) {
        TranslateAnimation animate = new TranslateAnimation(-130f, 0, 0, 0);
        animate.setDuration(250);
        animate.setFillAfter(true);
        view.startAnimation(animate);

        if (view.equals(spLocations)) {
            ivRemoveFavoriteLocation.setVisibility(View.INVISIBLE);
        } else if (view.equals(spBookees)) {
            ivRemoveFavoriteBookee.setVisibility(View.INVISIBLE);
        }
    }
}
