/*
 * Shows the signed-in person's past bookings in a list. Once the view exists, onViewCreated takes
 * the host MainActivity, reads the person ID from an active Session and requests the history
 * through API.GetBookingHistory. The callback turns each booking into a Trip and binds a
 * TripHistoryAdapter to the ListView inflated in onCreateView. onStart turns the activity's center
 * button into "Done", which returns to drawer position 0. An inactive session or an HTTP 401 reply
 * logs the user out.
 */
package com.zenmero.bluebubble;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.zenmero.bluebubble.adapters.TripHistoryAdapter;
import com.zenmero.bluebubble.models.Session;
import com.zenmero.bluebubble.models.Trip;
import com.zenmero.bluebubble.webservice.API;
import com.zenmero.bluebubble.webservice.WebServiceRequest;

import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TripHistoryFragment extends Fragment {
    public static final String tag = "TripHistoryFragment";

    private MainActivity activity;
    private ListView listView;

    private TripHistoryAdapter adapter;

    private Session session;

    private String personID;

    private ArrayList<Trip> trips;

    public TripHistoryFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_trip_history, container, false);

        listView = (ListView) rootView.findViewById(R.id.list_view);

        return rootView;
    }

    /**
     * Uses activity, which onViewCreated assigns. The Fragment lifecycle runs onViewCreated before
     * onStart, so activity is set by the time this runs.
     */
    @Override
    public void onStart() {
        super.onStart();

        activity.getCenterButtonText().setText("Done");
        activity.getCenterButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.setNavigationDrawerFragmentPosition(0);


            }
        });
        activity.setBookFor();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        activity = (MainActivity) getActivity();

        activity.getTvTime().setImageResource(R.drawable.book_advanced);
        activity.getTvDisplayTime().setVisibility(View.INVISIBLE);
        session = new Session(activity);
        // With no active session no request is sent, and the list stays empty while logout runs.
        if (session.isActive()) {
            personID = session.getSession().get("ID");

            API.GetBookingHistory(activity, personID, getBookingHistoryCallback);


        } else {
            activity.logout();
        }


    }

    private WebServiceRequest.Callback getBookingHistoryCallback = new WebServiceRequest.Callback() {
        @Override
        public void onResult(int resultCode, String response, Exception e) {

            // Only a 200 reply with a body and no exception is parsed. Any other failure except
            // 401 leaves the list as it was and shows no message.
            if (resultCode == HttpURLConnection.HTTP_OK && response != null && e == null) {
                try {
                    JSONObject jResponse = new JSONObject(response);
                    // When Successful is false nothing is shown. On success a fresh trips list
                    // replaces any earlier one, and a new adapter is bound instead of updating the
                    // old one.
                    if (jResponse.getBoolean("Successful")) {
                        JSONArray jBookingList = jResponse.getJSONArray("BookingList");
                        trips = new ArrayList<Trip>();
                        for (int i = 0; i < jBookingList.length(); i++) {
                            trips.add(new Trip(jBookingList.getJSONObject(i)));
                        }
                        adapter = new TripHistoryAdapter(activity, trips);
                        listView.setAdapter(adapter);
                    }
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            } else if (resultCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                activity.logout();
            }
        }
    };

}
