/*
 * Binds each live booking in a list of Trip objects to a row showing pickup, drop-off, time, last
 * status and reference, with a cancel link. The list is the caller's own, held by reference, so
 * when the delete callback removes a trip, the list's owner sees the change too. Tapping a row
 * asks the parent MyRidesTabFragment to show that trip's vehicle. Confirming a cancel sends
 * API.DeleteBooking, and DeleteBookingCallback then removes the trip, redraws the rows, clears the
 * parent's maps once no trips remain, or logs out on a 401 answer.
 */
package com.zenmero.bluebubble.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zenmero.bluebubble.MainActivity;
import com.zenmero.bluebubble.MyRidesTabFragment;
import com.zenmero.bluebubble.R;
import com.zenmero.bluebubble.models.Address;
import com.zenmero.bluebubble.models.Trip;
import com.zenmero.bluebubble.utility.DateUtils;
import com.zenmero.bluebubble.utility.Utils;
import com.zenmero.bluebubble.webservice.API;
import com.zenmero.bluebubble.webservice.WebServiceRequest;

import java.net.HttpURLConnection;
import java.util.LinkedList;

import org.json.JSONException;
import org.json.JSONObject;

//Formats the rows of the live (confirmed) bookings
public class MyRidesConfirmedAdapter extends BaseAdapter {
    public static final String tag = "MyRidesConfirmed";

    /**
     * Used to inflate rows and build dialogs, and cast to MainActivity when a row is tapped or a
     * 401 answer arrives.
     */
    private final Context context;
    private final LinkedList<Trip> trips;
    private final MyRidesTabFragment parentFragment;

    /**
     * @param parent the MyRidesTabFragment holding the map (MyConfirmedRidesFragment passes its parent fragment)
     */
    public MyRidesConfirmedAdapter(Context context, LinkedList<Trip> trips, Fragment parent) {
        this.context = context;
        this.trips = trips;
        // The cast fails for any fragment that is not a MyRidesTabFragment; a null parent is
        // allowed, and every use of parentFragment checks it first.
        parentFragment = (MyRidesTabFragment) parent;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final Trip trip = trips.get(position);
        final ViewHolder holder;

        // A new row is inflated and its views looked up once, then kept as the row's tag; a
        // recycled row reuses that holder instead of searching again.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.row_trip_confirmed, parent, false);
            holder = new ViewHolder();
            holder.tvFrom = (TextView) convertView.findViewById(R.id.tvFrom);
            holder.tvTo = (TextView) convertView.findViewById(R.id.tvTo);
            holder.tvDate = (TextView) convertView.findViewById(R.id.tvDate);
            holder.tvStatus = (TextView) convertView.findViewById(R.id.tvStatus);
            holder.tvRef = (TextView) convertView.findViewById(R.id.tvRef);
            holder.cancel = (TextView) convertView.findViewById(R.id.tvCancel);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Set up the text we display on screen for a live booking
        holder.tvFrom.setText(displayAddress(trip.getPickupAddress()));
        holder.tvTo.setText(displayAddress(trip.getDropoffAddress()));
        holder.tvDate.setText(DateUtils.getISO8601FormattedDate(trip.getWhen()));
        holder.tvStatus.setText(trip.getLastStatus());
        holder.tvRef.setText(String.format("%d", trip.getMTDataID()));

        // Tapping a row shows its vehicle on the map
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A trip with either vehicle coordinate at exactly 0.0 counts as having no
                // position, so the tap does nothing.
                if (trip.getVehicleLat() != 0.0 && trip.getVehicleLong() != 0.0 && parentFragment != null) {
                    parentFragment.updateDriverLocation(trip, (MainActivity) context);
                }
            }
        });

        holder.cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
                alertBuilder.setTitle("Cancel Booking");
                alertBuilder.setMessage("Are you sure you want to cancel this booking?");
                // "Yes" is the negative button and sends the delete; "No", the positive button,
                // only dismisses the dialog.
                alertBuilder.setNegativeButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        API.DeleteBooking(context, trip.getId(), new DeleteBookingCallback(trip));
                    }
                });
                alertBuilder.setPositiveButton("No", null);
                alertBuilder.create();
                alertBuilder.show();
            }
        });

        return convertView;
    }

    /**
     * Handles the DeleteBooking answer for one trip and keeps that trip, so the row that was
     * cancelled is the one removed.
     */
    private class DeleteBookingCallback implements WebServiceRequest.Callback {
        private final Trip trip;

        DeleteBookingCallback(Trip trip) {
            this.trip = trip;
        }

        @Override
        public void onResult(int responseCode, String responseMessage, Exception ex) {
            // Only a 200 answer with a body and no exception is read; every other code except 401
            // is ignored.
            if (responseCode == HttpURLConnection.HTTP_OK && responseMessage != null && ex == null) {
                try {
                    JSONObject jResult = new JSONObject(responseMessage);
                    // getBoolean throws if Successful is missing or not a boolean; the catch then
                    // only prints the trace, and the list stays as it is.
                    if (jResult.getBoolean("Successful")) {
                        // Removes the first element equal to the trip, then redraws. For example,
                        // cancelling the only booking leaves an empty list, and the parent's maps
                        // are cleared.
                        trips.remove(trip);
                        notifyDataSetChanged();
                        if (trips.isEmpty() && parentFragment != null) {
                            parentFragment.clearMyMaps();
                        }
                    } else {
                        Utils.showAlert(context, "Failed", jResult.getString("ErrorMessage"), "OK");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                // Logout needs the MainActivity; with any other context the 401 has no effect.
                if (context instanceof MainActivity) {
                    ((MainActivity) context).logout();
                }
            }
        }
    }

    /**
     * Gives empty row text for a trip without that address.
     */
    private static String displayAddress(Address address) {
        return address == null ? "" : address.getDisplayAddress();
    }

    @Override
    public int getCount() {
        return trips.size();
    }

    @Override
    public Trip getItem(int position) {
        return trips.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they shift when a cancelled trip is removed.
        return position;
    }

    static class ViewHolder {
        TextView tvFrom;
        TextView tvTo;
        TextView tvDate;
        TextView tvStatus;
        TextView tvRef;
        TextView cancel;
    }
}
