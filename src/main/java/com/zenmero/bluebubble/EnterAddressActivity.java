/*
 * Hosts EnterAddressFragment and returns the address it picks to whoever launched this activity.
 * onCreate reads the city, last address, favourite type and add-to-favourites flag from the
 * launching intent and hands them to the fragment. It also installs a custom action bar whose back
 * text pops fragments or closes the screen. setAddressResult is the exit path, returning a fleet
 * ID and address as RESULT_OK, while the static helpers swap or stack fragments in R.id.container
 * for any ActionBarActivity.
 */
package com.zenmero.bluebubble;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenmero.bluebubble.models.Address;

public class EnterAddressActivity extends ActionBarActivity {

    /**
     * EXTRA_ADDRESS and EXTRA_FLEET_ID are read from the launching intent and reused as keys in
     * the result intent.
     */
    public static final String EXTRA_ADDRESS = "extra.address";
    public static final String EXTRA_FLEET_ID = "extra.address.fleet.id";
    public static final String EXTRA_ADD_FAV = "extra.add.fav";
    public static final String EXTRA_FAV_TYPE = "extra.fav.location";
    public static final String EXTRA_CITY = "extra.city";

    public static final int FAV_TYPE_PICKUP = 1;
    public static final int FAV_TYPE_DROP_OFF = 2;
    public static final String tag = "EnterAddressActivity";
    private int favType;
    private boolean addToFav;
    private String fleetID;
    private String city;

    private Address lastAddress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_enter_address);
        // Missing extras fall back to pickup and false; fleet ID, city and address stay null when
        // absent.
        favType = getIntent().getIntExtra(EXTRA_FAV_TYPE, FAV_TYPE_PICKUP);
        addToFav = getIntent().getBooleanExtra(EXTRA_ADD_FAV, false);
        fleetID = getIntent().getStringExtra(EXTRA_FLEET_ID);
        city = getIntent().getStringExtra(EXTRA_CITY);
        lastAddress = (Address) getIntent().getSerializableExtra(EXTRA_ADDRESS);

        EnterAddressFragment addressFrag = EnterAddressFragment.newInstance(city, lastAddress);

        addressFrag.setAddAndFavType(favType, addToFav);

        // The first fragment is not put on the back stack, so the back text sees a count of zero
        // and finishes the activity instead of showing an empty container.
        replaceFragment(this, addressFrag, "EnterAddressFragment", false);
        initActionBar();
    }

    /**
     * Returns the fleet ID given here, not the field read from the intent, and finishes so the
     * caller receives it through its activity result.
     */
    public void setAddressResult(String fleetID, Address address) {
        Intent intentResult = new Intent();
        intentResult.putExtra(EXTRA_FLEET_ID, fleetID);
        intentResult.putExtra(EXTRA_ADDRESS, address);

        setResult(Activity.RESULT_OK, intentResult);
        finish();
    }

    /**
     * A replace removes the fragments already in the container. With addToBackStack the tag names
     * the entry, so a back pop restores what was replaced.
     */
    public static void replaceFragment(final ActionBarActivity activity,
                                       final Fragment fragment, final String tag, boolean addToBackStack) {
        final FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();

        ft.replace(R.id.container, fragment, tag);
        if (addToBackStack)
            ft.addToBackStack(tag);

        ft.commit();
    }

    /**
     * An add keeps the existing fragments in the container beneath the new one.
     */
    public static void addFragment(final ActionBarActivity activity,
                                   final Fragment fragment, final String tag, boolean addToBackStack) {
        final FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();

        ft.add(R.id.container, fragment, tag);
        if (addToBackStack)
            ft.addToBackStack(tag);

        ft.commit();
    }

    private void initActionBar() {
        ViewGroup actionBarLayout = (ViewGroup) getLayoutInflater().inflate(R.layout.actionbar_search_address, null);
        TextView tvBack = (TextView) actionBarLayout.findViewById(R.id.tvBack);

        actionBarLayout.setLayoutParams(new ViewGroup.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));

        tvBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Pops one fragment while any are stacked, otherwise closes the activity with no
                // result set.
                if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                    getSupportFragmentManager().popBackStack();
                } else {
                    finish();
                }

            }
        });

        setActionBarView(actionBarLayout);
    }

    public void setActionBarView(final View customView) {
        final ActionBar actionBar = getSupportActionBar();
        // setDisplayOptions(int) replaces every display flag, so only the custom view shows and
        // the title and home views are hidden.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(customView);
    }


    /**
     * Returns the fleet ID from the launching intent, which is null if none was supplied.
     */
    public String getFleetID() {
        return fleetID;
    }
}
