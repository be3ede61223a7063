/*
 * Shows the user's most recent past trip and submits a star rating with an optional comment for
 * it. On view creation it checks the session, requests the booking history and binds the fields
 * with a null ride, so Submit only alerts until the history arrives. getBookingHistoryCallback
 * picks the first trip in the list whose time parses and is not in the future; if that trip is
 * Completed it calls initViewWithLastRide again to fill the fields and rebind Submit to it,
 * otherwise it alerts and moves the drawer to position 0. Submit calls API.RateRide, and
 * rateRideCallback reports the server's answer and returns to position 0, or alerts a failed
 * request and stays.
 */
package com.zenmero.bluebubble;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zenmero.bluebubble.models.Session;
import com.zenmero.bluebubble.models.Trip;
import com.zenmero.bluebubble.utility.Utils;
import com.zenmero.bluebubble.webservice.API;
import com.zenmero.bluebubble.webservice.WebServiceRequest;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RateMyRideFragment extends Fragment {

    public static final String tag = RateMyRideFragment.class.getSimpleName();
    private MainActivity activity;
    private ScrollView llMainView;
    private TextView rtComment;
    private TextView tvFrom, tvTo, tvRefNo;
    private RatingBar ratingBar;
    private Session session;
    private String personID;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_rate_my_ride, container, false);

        tvFrom                      = (TextView) rootView.findViewById(R.id.tvFrom);
        tvTo                        = (TextView) rootView.findViewById(R.id.tvTo);
        ratingBar                   = (RatingBar) rootView.findViewById(R.id.ratingBar);
        rtComment                   = (TextView) rootView.findViewById(R.id.rtComment);
        tvRefNo                     = (TextView) rootView.findViewById(R.id.tvRefNoRate);
        llMainView                  = (ScrollView) rootView.findViewById(R.id.llMainView);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        activity = (MainActivity) getActivity();
        activity.getTvTime().setImageResource(R.drawable.book_advanced);
        activity.getTvDisplayTime().setVisibility(View.INVISIBLE);

        DisplayMetrics dimension = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dimension);
        // Screen height minus 150 pixels, added below the comment field's bottom as the scroll
        // target; on a 1920-pixel-tall screen this is 1770.
        final int height = dimension.heightPixels - 150;

        rtComment.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (v.getId() == R.id.rtComment) {
                    // Scroll the comment field into view once the keyboard has opened
                    Handler handler = new Handler();
                    // A new Handler is made on every touch and the scroll runs 300 ms later, after
                    // this touch has been handled.
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            // ScrollView clamps scrollTo to its content, so an oversized y simply
                            // scrolls to the bottom.
                            llMainView.scrollTo(0, rtComment.getBottom()+height);
                        }
                    }, 300);
                }
                // Returning false leaves the event unconsumed, so the field's normal touch
                // handling, such as taking focus, still runs.
                return false;
            }
        });

        TextWatcher commentWatcher = new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void afterTextChanged(Editable s) {
                // Any edit clears the hint for good; only the booking-history callback sets it
                // back to "Comment".
                rtComment.setHint("");
            }
        };
        rtComment.addTextChangedListener(commentWatcher);

        session = new Session(activity);
        if (session.isActive()) {
            personID        = session.getSession().get("ID");
            // The request is asynchronous; its result arrives in getBookingHistoryCallback, which
            // may call initViewWithLastRide again with a real trip.
            API.GetBookingHistory(activity, personID, getBookingHistoryCallback);

            // Binding with null blanks the fields and makes Submit show "No item to rate" until a
            // trip is supplied.
            initViewWithLastRide(null);
        } else {
            // With no active session no history is requested and the fields are never bound.
            activity.logout();
        }

        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        activity.setBookFor();
    }

    /**
     * Each call replaces the activity's center button listener, so the trip from the latest call
     * is the one Submit rates.
     */
    private void initViewWithLastRide(final Trip lastRide) {
        if (lastRide != null) {
            tvFrom.setText(lastRide.getPickupAddress().getDisplayAddress());
            tvTo.setText(lastRide.getDropoffAddress().getDisplayAddress());
            // The reference shown is the MTData id formatted as a decimal, while the rating is
            // sent under getId.
            tvRefNo.setText(String.format("%d", lastRide.getMTDataID()));
        } else {
            tvFrom.setText("");
            tvTo.setText("");
            tvRefNo.setText("");
        }

        activity.getCenterButtonText().setText("Submit");
        activity.getCenterButton().setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                if (lastRide != null) {
                    // The star rating is rounded to a whole number before sending: 3.5 becomes 4,
                    // 2.4 becomes 2.
                    API.RateRide(RateMyRideFragment.this.activity, Math.round(ratingBar.getRating()), lastRide.getId(), rtComment.getText().toString(), rateRideCallback);
                } else {
                    Utils.showAlert(getActivity(), "Unable to send rating", "No item to rate", "OK");
                }
            }
        });
    }

    private WebServiceRequest.Callback rateRideCallback = new WebServiceRequest.Callback() {
        @Override
        public void onResult(int code, String body, Exception error) {
            // Only a 200 response with a body and no error is acted on; any other result alerts
            // and leaves the user on this screen to submit again.
            if (code == 200 && body != null && error == null) {
                try {
                    JSONObject jResult = new JSONObject(body);
                    if (jResult.getBoolean("Successful")) {
                        Utils.showAlert(activity, "Thank You", "Your rating has been submitted", "OK");
                        activity.setNavigationDrawerFragmentPosition(0);
                    } else if (!jResult.getBoolean("Successful") && jResult.getString("ErrorMessage").contains("already")) {
                        Utils.showAlert(activity, "Rate Ride", "Your last ride has already been rated, thank you.", "OK");
                        activity.setNavigationDrawerFragmentPosition(0);
                    } else {
                        Utils.showAlert(activity, "Failed", jResult.getString("ErrorMessage"), "OK");
                        activity.setNavigationDrawerFragmentPosition(0);
                    }

                } catch (JSONException e) {
                    // A malformed JSON body is only logged, with no alert and no navigation.
                    e.printStackTrace();
                }

            } else {
                Utils.showAlert(activity, "Unable to send rating", "Check your internet connection first", "OK");
            }
        }
    };

    private WebServiceRequest.Callback getBookingHistoryCallback = new WebServiceRequest.Callback() {
        @Override
        public void onResult(int code, String body, Exception error) {
            // The hint is restored on every response, including failures, before the result is
            // checked.
            rtComment.setHint("Comment");
            
            try {
                if (code == 200 && body != null && error == null) {
                    JSONObject jResponse = new JSONObject(body);

                    // When Successful is false nothing is shown and the blank fields stay bound to
                    // the null ride.
                    if (jResponse.getBoolean("Successful")) {
                        JSONArray jBookingList = jResponse.getJSONArray("BookingList");
                        ArrayList<Trip> trips = new ArrayList<>();

                        // Trips are kept in the order the server returns them; that order decides
                        // which trip is chosen below.
                        for (int i=0; i<jBookingList.length(); i++) {
                            trips.add(new Trip(jBookingList.getJSONObject(i)));
                        }

                        if (trips.size() > 0) {
                            Date now = new Date();
                            Date tripTime;
                            boolean rideFound = false;
                            // The first trip that is not in the future decides what can be rated
                            for (int i=0; i<trips.size(); i++){
                                SimpleDateFormat formatter;
                                String when = trips.get(i).getWhen();
                                // A 24-character value is parsed with milliseconds, any other
                                // length without; parse does not reject characters left after the
                                // pattern, and the device's default time zone is used.
                                if (when.length() == 24) {
                                    formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
                                } else {
                                    formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                                }
                                // Reset on each pass so a failed parse cannot reuse the previous
                                // trip's date.
                                tripTime = null;
                                try {
                                    tripTime = formatter.parse(trips.get(i).getWhen());
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }

                                // True when the trip's time parsed and is now or already past.
                                if (tripTime != null && now.before(tripTime) == false) {
                                    rideFound = true;

                                    // Only an exact, case-sensitive "Completed" status can be
                                    // rated.
                                    if (trips.get(i).getLastStatus().equals("Completed")) {
                                        initViewWithLastRide(trips.get(i));
                                    } else {
                                        Utils.showAlert(activity, "Rate Ride", "You have no completed trips you can rate", "OK");
                                        activity.setNavigationDrawerFragmentPosition(0);
                                    }
                                    // The search stops at the first past trip, so older Completed
                                    // trips are never offered when that one is not Completed.
                                    break;
                                }
                            }

                            // Every trip lay in the future.
                            if (!rideFound) {
                                Utils.showAlert(activity, "Rate Ride", "You have no completed trips you can rate", "OK");
                                activity.setNavigationDrawerFragmentPosition(0);
                            }
                        } else {
                            // The booking list was empty.
                            Utils.showAlert(activity, "Rate Ride", "You have no completed trips you can rate", "OK");
                            activity.setNavigationDrawerFragmentPosition(0);
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

}
