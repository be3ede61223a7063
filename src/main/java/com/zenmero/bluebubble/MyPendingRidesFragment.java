/*
 * Lists pending bookings from the activity's local data source, with no network call. Each onStart
 * first clears the activity's shared centre button. If the source has items, an adapter shows
 * them; otherwise the button becomes "DONE" and leads back to drawer position 0. setCenterButton
 * lets code holding this fragment, such as the adapter it is passed to, change that button later.
 */
package com.zenmero.bluebubble;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.zenmero.bluebubble.adapters.MyRidesPendingAdapter;
import com.zenmero.bluebubble.models.Booking;

import java.util.ArrayList;

public class MyPendingRidesFragment extends Fragment {

	public static final String tag="MyPendingRidesFragment";
	
	private MainActivity activity;
	private MyRidesPendingAdapter adapter;
	private ListView listView;
	
	private ArrayList<Booking> pendingRides;
	
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, 
			@Nullable Bundle savedInstanceState){
		listView = (ListView) inflater.inflate(
				R.layout.fragment_pending_rides_list, container, false);
		return listView;
	}
	
	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		activity = (MainActivity) getActivity();
		
	}
	
	@Override
	public void onStart() {
		super.onStart();		
		// Reset first so a label or listener left by the previous screen does not stay active.
		activity.getCenterButtonText().setText("");
		activity.getCenterButton().setOnClickListener(null);		
		pendingRides=activity.getPendingRidesDataSource().getAllItems();
		// A null result and an empty list both take the DONE branch.
		if(pendingRides!=null && pendingRides.size()>0){
			adapter = new MyRidesPendingAdapter(activity, this, pendingRides);
			listView.setAdapter(adapter);
		}else{
			activity.getCenterButtonText().setText("DONE");
			activity.getCenterButton().setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					activity.setNavigationDrawerFragmentPosition(0);
				}
			});
		}
	}
	
	/**
	 * Both label and listener are replaced together; passing null as the listener leaves the
	 * button without an action.
	 */
	public void setCenterButton(String text,View.OnClickListener onClickListener){
		activity.getCenterButtonText().setText(text);
		activity.getCenterButton().setOnClickListener(onClickListener);
	}
}
