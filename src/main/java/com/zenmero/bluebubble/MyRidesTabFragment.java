/*
 * My Bookings: a map above a FragmentTabHost whose tabs are the pending rides (tab 0) and the
 * live, confirmed bookings (tab 1). The confirmed tab shows a booking's vehicle on the map through
 * updateDriverLocation, clears it with clearMyMaps and moves on to rating through changeFragment.
 */
package com.zenmero.bluebubble;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.zenmero.bluebubble.models.Fleet;
import com.zenmero.bluebubble.models.Trip;

public class MyRidesTabFragment extends Fragment {

    public static final String tag = "MyRidesTabFragment";
    private FragmentTabHost mTabHost;
    private SupportMapFragment mapFragment;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_my_rides_tab, container, false);

        mapFragment = SupportMapFragment.newInstance();
        getChildFragmentManager().beginTransaction().replace(R.id.flMyRidesMap, mapFragment).commit();

        mTabHost = (FragmentTabHost) rootView.findViewById(android.R.id.tabhost);

        View vTabLeft = LayoutInflater.from(getActivity()).inflate(R.layout.tab_left, null, false);
        View vTabRight = LayoutInflater.from(getActivity()).inflate(R.layout.tab_right, null, false);

        ((TextView) vTabLeft.findViewById(R.id.tv_left_label)).setText(R.string.myrides_tab_pending);
        ((TextView) vTabRight.findViewById(R.id.tv_right_label)).setText(R.string.myrides_tab_confirmed);

        mTabHost.setup(getActivity(), getChildFragmentManager(), android.R.id.tabcontent);

        mTabHost.addTab(mTabHost.newTabSpec("MyPendingRidesFragment").setIndicator(vTabLeft), MyPendingRidesFragment.class, null);
        mTabHost.addTab(mTabHost.newTabSpec("MyConfirmedRidesFragment").setIndicator(vTabRight), MyConfirmedRidesFragment.class, null);

        mTabHost.getTabWidget().setDividerDrawable(null);

        return rootView;
    }

    public FragmentTabHost getTabHost() {
        return mTabHost;
    }

    private GoogleMap getMap() {
        return mapFragment == null ? null : mapFragment.getMap();
    }

    /**
     * Shows the vehicle of a live booking on the map, with the current fleet's map icon when known
     */
    public void updateDriverLocation(Trip trip, MainActivity activity) {
        GoogleMap map = getMap();
        if (map == null) {
            return;
        }
        LatLng vehicle = new LatLng(trip.getVehicleLat(), trip.getVehicleLong());
        MarkerOptions options = new MarkerOptions().position(vehicle).title("Booking #" + trip.getMTDataID());
        Fleet fleet = activity.getCurrentFleet();
        if (fleet != null && fleet.getMapIcon() != null) {
            int icon = activity.getResources().getIdentifier(fleet.getMapIcon(), "drawable", activity.getPackageName());
            if (icon != 0) {
                options.icon(BitmapDescriptorFactory.fromResource(icon));
            }
        }
        map.clear();
        map.addMarker(options);
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(vehicle, 15));
    }

    public void clearMyMaps() {
        GoogleMap map = getMap();
        if (map != null) {
            map.clear();
        }
    }

    /**
     * The only live booking has completed: move on to rating it
     */
    public void changeFragment() {
        ((MainActivity) getActivity()).setNavigationDrawerFragmentPosition(4);
    }
}
