/*
 * The home screen: book a ride now or in advance on the booking form, over the map that shows the
 * user's position with the fleet's map icon and the pickup marker.
 */
package com.zenmero.bluebubble;

import android.location.Location;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.zenmero.bluebubble.models.Address;
import com.zenmero.bluebubble.utility.Utils;

public class HomeFragment extends BookingFormFragment {

	public static final String tag = "HomeFragment";

	/**
	 * The fleet's map icon is placed on the map once.
	 */
	public boolean mapFleetIconSet;
	private GoogleMap map;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_home, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.flMap);
		if (mapFragment == null) {
			mapFragment = SupportMapFragment.newInstance();
			getChildFragmentManager().beginTransaction().add(R.id.flMap, mapFragment).commit();
		}
		map = mapFragment.getMap();
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	protected void showBottomBar() {
		activity.setBookForHome();
		activity.menuAsToggle();
		activity.getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
	}

	public GoogleMap getMap() {
		return map;
	}

	/**
	 * Places the fleet's map icon at the user's location.
	 */
	public void setMapFleetIcon(int drawable) {
		if (!mapFleetIconSet && map != null && activity.getUserLocation() != null) {
			Location location = activity.getUserLocation();
			map.addMarker(new MarkerOptions()
					.position(new LatLng(location.getLatitude(), location.getLongitude()))
					.icon(BitmapDescriptorFactory.fromResource(drawable)));
			mapFleetIconSet = true;
		}
	}

	public void setPickupAddress(Address address) {
		choosePickup(address);
	}

	public void setDropOffAddress(Address address) {
		chooseDropOff(address);
	}

	/**
	 * Clears the drop-off, as Book For starts its own.
	 */
	public void clearTextDropOff() {
		chooseDropOff(null);
	}

	/**
	 * Also moves the pickup marker there when the address has a position (an airport has none).
	 */
	@Override
	protected void choosePickup(Address address) {
		super.choosePickup(address);
		if (address.getLatitude() != 0 || address.getLongitude() != 0) {
			Utils.setMapPickUp(activity, address, map);
		}
	}
}
