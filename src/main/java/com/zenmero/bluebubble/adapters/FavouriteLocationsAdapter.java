/*
 * Lists the user's favourite addresses on the settings screen, with a null entry acting as a
 * placeholder row. getView draws the compact closed row with the address or "LOCATIONS", and
 * getDropDownView draws the full row. In the full row the menu toggles a remove icon, the remove
 * icon asks for confirmation, and the placeholder becomes an orange "ADD NEW" row that opens
 * EnterAddressActivity. A confirmed removal calls API.RemoveFaveLocation with a callback from
 * removeFavCallback, which edits the list and refreshes the adapter once the call finishes. The
 * add-new path casts the context to MainActivity, and a 401 reply logs out through the fragment's
 * activity.
 */
package com.zenmero.bluebubble.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenmero.bluebubble.EnterAddressActivity;
import com.zenmero.bluebubble.MainActivity;
import com.zenmero.bluebubble.R;
import com.zenmero.bluebubble.SettingsFragment;
import com.zenmero.bluebubble.models.Address;
import com.zenmero.bluebubble.utility.Utils;
import com.zenmero.bluebubble.webservice.API;
import com.zenmero.bluebubble.webservice.WebServiceRequest;

import java.net.HttpURLConnection;
import java.util.List;

public class FavouriteLocationsAdapter extends BaseAdapter {

    public static final String tag = "FavLocsAdapter";

    private Context context;
    /**
     * Used only to reach the hosting activity when a removal comes back unauthorized.
     */
    private SettingsFragment fragment;
    /**
     * This is the list object passed in, not a copy, so a successful removal also changes the
     * caller's list.
     */
    private List<Address> addresses;

    public FavouriteLocationsAdapter(Context context, SettingsFragment fragment, List<Address> addresses) {
        super();
        this.context = context;
        this.addresses = addresses;
        this.fragment = fragment;
    }

    @Override
    public Address getItem(int i) {
        return addresses.get(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public int getCount() {
        return addresses.size();
    }

    @Override
    public View getDropDownView(final int position, View convertView, ViewGroup parent) {

        View row = convertView;

        if (row == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(R.layout.sp_view, parent, false);
        }

        final Address address = addresses.get(position);

        TextView tvAddress = (TextView) row.findViewById(R.id.tvAddress);
        LinearLayout llAddress = (LinearLayout) row.findViewById(R.id.llAddressView);
        LinearLayout llMenu = (LinearLayout) row.findViewById(R.id.llMenuView);
        // Final because the menu listener and the dialog both capture it.
        final ImageView ivRemoveFavorite = (ImageView) row.findViewById(R.id.ivRemoveFav);
        ImageView ivAddress = (ImageView) row.findViewById(R.id.ivAddress);
        Drawable starDrawable = context.getResources().getDrawable(R.drawable.full_star_fav);
        ivAddress.setImageDrawable(starDrawable);
        LinearLayout llAddressViewExtra = (LinearLayout) row.findViewById(R.id.llAddressViewExtra);
        llAddressViewExtra.setVisibility(View.GONE);

        if (address != null) {
            tvAddress.setText(address.getDisplayAddress());
            tvAddress.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            llMenu.setVisibility(View.VISIBLE);
            setBackGround(position, llAddress);
        } else {
            // The placeholder row has no menu and no remove icon, so it cannot start a removal.
            ivRemoveFavorite.setVisibility(View.GONE);
            tvAddress.setText("ADD NEW");
            tvAddress.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
            llMenu.setVisibility(View.GONE);
            llAddress.setBackgroundColor(context.getResources().getColor(R.color.tcc_orange));
        }

        // Each tap flips the remove icon between visible and gone.
        llMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ivRemoveFavorite.getVisibility() == View.VISIBLE) {
                    ivRemoveFavorite.setVisibility(View.GONE);
                } else {
                    ivRemoveFavorite.setVisibility(View.VISIBLE);
                }
            }
        });

        ivRemoveFavorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder alert = new AlertDialog.Builder(context);
                alert.setTitle("Remove to favourite");
                alert.setMessage("Are you sure you want to remove this to your favourite");
                alert.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only YES starts the request, and the NO button just closes the dialog.
                        API.RemoveFaveLocation(context, address, removeFavCallback(address));
                    }
                });

                alert.setNegativeButton("NO", null);
                alert.create();
                alert.show();
            }
        });

        // Reset on every bind, after both branches, so a remove icon shown on a recycled row does
        // not carry over to the next item.
        ivRemoveFavorite.setVisibility(View.GONE);

        llAddress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // only the "ADD NEW" row opens the address screen
                if (address == null) {
                    // The address is always null here, so the extra "extra.address" carries null.
                    callEnterAddFragment(address);
                }
            }
        });

        return row;
    }

    /**
     * The position is unused, and every real address row gets lime.
     */
    private void setBackGround(int position, View row) {
        row.setBackgroundColor(context.getResources().getColor(R.color.tcc_lime));
    }

    /**
     * Each callback is bound to one address. On 200 with no exception it shows an alert, removes
     * that address and refreshes, but only when the response message is non-null. On 401 it logs
     * out, and any other outcome shows a connection alert.
     */
    private WebServiceRequest.Callback removeFavCallback(final Address address) {
        return new WebServiceRequest.Callback() {
        @Override
        public void onResult(int responseCode, String responseMessage, Exception exception) {
            if (responseCode == HttpURLConnection.HTTP_OK && exception == null) {
                if (responseMessage != null) {
                    Utils.showAlert(context, "Favourite removed", "Successfully removed favourite", "OK");
                    // List.remove(Object) matches by equals and removes only the first equal
                    // entry.
                    addresses.remove(address);
                    FavouriteLocationsAdapter.this.notifyDataSetChanged();
                }
            } else if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                ((MainActivity) fragment.getActivity()).logout();
            } else {
                Utils.showAlert(context, "Failed to remove location", "Check your internet connection first", "OK");
            }
        }
    };
    }

    /**
     * The closed view has no menu handling and no click listeners, only text, icon and background.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View row = convertView;

        if (row == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(R.layout.sp_view, parent, false);
        }

        final Address address = addresses.get(position);

        TextView tvAddress = (TextView) row.findViewById(R.id.tvAddress);
        LinearLayout llAddress = (LinearLayout) row.findViewById(R.id.llAddressView);
        ImageView ivAddress = (ImageView) row.findViewById(R.id.ivAddress);
        Drawable starDrawable = context.getResources().getDrawable(R.drawable.full_star_fav);
        ivAddress.setImageDrawable(starDrawable);
        LinearLayout llAddressViewExtra = (LinearLayout) row.findViewById(R.id.llAddressViewExtra);
        llAddressViewExtra.setVisibility(View.GONE);


        if (address != null) {
            tvAddress.setText(address.getDisplayAddress());
        } else {
            tvAddress.setText("LOCATIONS");
        }

        // Left-aligned in every case, unlike the centred "ADD NEW" text in the dropdown.
        tvAddress.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        llAddress.setBackgroundColor(context.getResources().getColor(R.color.tcc_lime));

        return row;
    }


    /**
     * Requires the context to be a MainActivity, because the fleet id, city and
     * startActivityForResult all come through that cast, and a different context would throw
     * ClassCastException. The result comes back under SettingsFragment.REQUEST_START_ADDRESS.
     */
    private void callEnterAddFragment(Address address) {
        Intent intent = new Intent(context, EnterAddressActivity.class);

        // add data
        intent.putExtra("extra.fav.location", EnterAddressActivity.FAV_TYPE_PICKUP);
        intent.putExtra("extra.address", address);
        intent.putExtra("extra.add.fav", true);

        intent.putExtra("extra.address.fleet.id", ((MainActivity) context).getCurrentFleet().getId());
        intent.putExtra("extra.city", ((MainActivity) context).getCity());

        ((MainActivity) context).startActivityForResult(intent, SettingsFragment.REQUEST_START_ADDRESS);
    }

}
