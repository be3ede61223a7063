/*
 * Shows the user's confirmed bookings in a pull-to-refresh list and keeps it current by polling.
 * Every load goes through API.GetBooking with the shared getBookingCallback. Loads start on pull,
 * in onStart, and every 30 seconds from a Timer that onStart starts and onStop cancels. The
 * callback rebuilds the list in reverse server order and reports one trip with a vehicle position
 * to the parent MyRidesTabFragment. It also asks the parent to change fragment when the only
 * booking is completed. activity is set in onActivityCreated, before onStart and the timer use it.
 */
package com.zenmero.bluebubble;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zenmero.bluebubble.adapters.MyRidesConfirmedAdapter;
import com.zenmero.bluebubble.models.Trip;
import com.zenmero.bluebubble.webservice.API;
import com.zenmero.bluebubble.webservice.WebServiceRequest;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyConfirmedRidesFragment extends Fragment {

	public static final String tag="MyConfirmRidesFrag";

	private PullToRefreshListView ptrListView;
	private MainActivity activity;
	private MyRidesConfirmedAdapter adapter;
	private ListView listView;
	private LinkedList<Trip> llRides;
	private ArrayList<Trip> myRides;
	/**
	 * Created with the fragment and bound to that thread's looper; the timer task posts through it
	 * so GetBooking is started from that thread, not the Timer's background thread.
	 */
	final Handler handler = new Handler();
	Timer timer;
	TimerTask timerTask;

	int countGlobal = 0;

	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState){

		ptrListView=(PullToRefreshListView) inflater.inflate(R.layout.fragment_confirmed_rides_list, container, false);
        ptrListView.setScrollingWhileRefreshingEnabled(false);
        ptrListView.setRefreshing(true);

        ptrListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(
                        getString(R.string.done));
                refreshView.getLoadingLayoutProxy().setRefreshingLabel(
                        getString(R.string.refresh));
                // Reuses the same callback as onStart and the timer, which ends this pull with
                // onRefreshComplete.
                API.GetBooking(getActivity(), getBookingCallback, false);
            }
        });
        ptrListView.setRefreshing();
        ptrListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {

            @Override
            public void onLastItemVisible() {

            }
        });
        // Inner ListView that receives the adapter built on each successful response.
        listView=ptrListView.getRefreshableView();
		return ptrListView;
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		activity = (MainActivity) getActivity();

	}

    @Override
    public void onStop() {
        super.onStop();
        // Stops polling while the fragment is not visible; onStart builds a fresh Timer and
        // TimerTask, since cancelled ones cannot be scheduled again.
        stoptimertask();
    }

    public void onRestoreInstanceState(Bundle savedInstanceState) {

    }
	
	@Override
	public void onStart() {
		super.onStart();
		// The centre button belongs to the activity and is shared by screens, so each start sets
		// its label and listener again.
		activity.getCenterButtonText().setText("Done");
		activity.getCenterButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.setNavigationDrawerFragmentPosition(0);
			}
		});

		API.GetBooking(getActivity(), getBookingCallback, false);
		startTimer();
	}

	/**
	 * Called from onStart after the immediate GetBooking, so the timer's first run adds a second
	 * load 500 ms later.
	 */
	public void startTimer() {

		// set a new Timer
		timer = new Timer();

		// initialize the TimerTask's job
		initializeTimerTask();

		// schedule the timer, after the first 500ms the TimerTask will run every 30000ms
		timer.schedule(timerTask, 500, 30000);

	}

	/**
	 * Relies on startTimer having run, as both fields are only assigned there.
	 */
	public void stoptimertask() {
        timerTask.cancel();
        timer.cancel();
	}

	public void initializeTimerTask() {

		timerTask = new TimerTask() {
			public void run() {

				// use a handler to run the refresh on the main thread
				handler.post(new Runnable() {
					public void run() {
						API.GetBooking(activity, getBookingCallback, false);
					}
				});
			}
		};
	}
	
	/**
	 * Handles responses from all three triggers; a non-200 code or an error leaves the list as it
	 * was. A parsing exception is caught, so onRefreshComplete still runs in every case.
	 */
	private WebServiceRequest.Callback getBookingCallback=new WebServiceRequest.Callback() {
		
		@Override
		public void onResult(int responseCode, String result, Exception error) {
			try {
				if (responseCode == 200 && error == null) {
					JSONObject jResult=new JSONObject(result);
					if (jResult.getBoolean("Successful")) {
						//transform array to linked list
						
						JSONArray jBookingList=jResult.getJSONArray("BookingList");
						myRides=new ArrayList<Trip>();
						int count = 0;
						// Walks the array backwards, so server order A, B, C is shown as C, B, A.
						for (int i = jBookingList.length()-1; i>=0; i--) {
							final Trip newTrip = new Trip(jBookingList.getJSONObject(i));
							myRides.add(newTrip);
							// count makes only the first trip in that reversed order with both
							// coordinates non-zero update the driver location. With C at 0.0
							// latitude and B and A positioned, only B is sent.
							if (!(newTrip.getVehicleLat() == 0.0) && !(newTrip.getVehicleLong() == 0.0) && (count == 0)) {
								 ((MyRidesTabFragment)getParentFragment()).updateDriverLocation(newTrip, activity);
								count = count + 1;
							}

							// Matches "completed" in any case, and only when the response holds
							// exactly one booking.
							if (newTrip.getLastStatus().toLowerCase().equals("completed") && jBookingList.length() == 1) {
								((MyRidesTabFragment) getParentFragment()).changeFragment();
							}


						}
						// A new list and adapter replace the old ones on each successful response
						// rather than updating them in place.
						llRides = new LinkedList<Trip>();
						llRides.addAll(myRides);
						adapter = new MyRidesConfirmedAdapter(getActivity(), llRides, getParentFragment());
						listView.setAdapter(adapter);
						listView.setDivider(null);

					}else{
						// An unsuccessful response empties the list and clears the parent's maps.
						listView.setAdapter(null);
						((MyRidesTabFragment)getParentFragment()).clearMyMaps();
					}
				}
			} catch (Exception e) {
                e.printStackTrace();
			}
			ptrListView.onRefreshComplete();
		}
	};
	
}
