/*
 * Binds pending bookings to list rows that show the pickup, the drop-off and the fare, with a
 * cancel link and a choice between two ways to pay. Cancel asks for confirmation. It then removes
 * the booking from the shown list and from the activity's pending-rides store. Choosing Pay Driver
 * or Pay Now highlights that row's button and dims every other row recorded in
 * viewHolderArrayList. It also points the fragment's center button either at a direct API.BookUser
 * call or at a PaymentFragment. Both payment paths end in BookingCallback, which on success pops
 * the payment screen, switches the rides tab and removes the booking; on failure it shows an
 * alert, and on a 401 it logs out.
 */
package com.zenmero.bluebubble.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.zenmero.bluebubble.MainActivity;
import com.zenmero.bluebubble.MyPendingRidesFragment;
import com.zenmero.bluebubble.MyRidesTabFragment;
import com.zenmero.bluebubble.PaymentFragment;
import com.zenmero.bluebubble.R;
import com.zenmero.bluebubble.models.Booking;
import com.zenmero.bluebubble.utility.Utils;
import com.zenmero.bluebubble.webservice.API;
import com.zenmero.bluebubble.webservice.WebServiceRequest;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MyRidesPendingAdapter extends BaseAdapter {
    public static final String tag = "MyRidesPending";
    /**
     * The list passed to the constructor is kept without copying, so cancelling or booking removes
     * entries from the caller's list too.
     */
    private List<Booking> objects;
    private Context context;
    private MyPendingRidesFragment fragment;
    private MyRidesTabFragment parentFragment;
    private MainActivity activity;
    /**
     * Holders passed through getView, used to reset the payment buttons of every other row when
     * one row's choice is made.
     */
    private ArrayList<ViewHolder> viewHolderArrayList;

    public MyRidesPendingAdapter(Context context, MyPendingRidesFragment aFragment , List<Booking> objects) {
        this.context = context;
        this.objects = objects;
        fragment = aFragment;
        // The fragment's parent must be a MyRidesTabFragment and the context a MainActivity, or
        // these casts throw ClassCastException when the adapter is built.
        parentFragment = (MyRidesTabFragment) aFragment.getParentFragment();
        activity = (MainActivity) context;
        viewHolderArrayList = new ArrayList<>();
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        final Booking booking = objects.get(position);
        final ViewHolder holder;
        // Views are looked up only for a freshly inflated row; a recycled row already carries its
        // holder as its tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.row_trip_pending, parent, false);
            holder = new ViewHolder();
            holder.from = (TextView) convertView.findViewById(R.id.tvFrom);
            holder.to = (TextView) convertView.findViewById(R.id.tvTo);
            holder.fare = (TextView) convertView.findViewById(R.id.tvFare);
            holder.payDriver = (Button) convertView.findViewById(R.id.bPayDriver);
            holder.payNow = (Button) convertView.findViewById(R.id.bPayNow);
            holder.cancel = (TextView) convertView.findViewById(R.id.tvCancel);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Set up the text we displays on screen for a trip
        holder.from.setText(booking.getPickupAddressName());
        holder.to.setText(booking.getDropAddressName());
        // Two decimals are always shown, e.g. a charge of 12.5 becomes $12.50.
        holder.fare.setText("$" + String.format("%.2f", booking.getChargeIncludingTolls()));

        holder.cancel.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Cancelling needs confirmation; Yes, registered as the negative button, does the
                // work, while No has no listener and only closes the dialog.
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
                alertBuilder.setTitle("Cancel Trip");
                alertBuilder.setMessage("Are you sure you want to cancel this trip?");
                alertBuilder.setNegativeButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // The booking leaves the shown list first so the row disappears, then
                            // the activity's pending-rides store; any exception along the way is
                            // printed and swallowed.
                            objects.remove(booking);
                            notifyDataSetChanged();

                            if (activity != null)
                            activity.getPendingRidesDataSource().deleteBooking(booking);

                            // Once the store holds no pending bookings, the activity's center
                            // button is relabelled DONE and made to navigate to drawer position 0.
                            ArrayList<Booking> bookingList = activity.getPendingRidesDataSource().getAllItems();
                            if (bookingList == null || bookingList.size() == 0) {
                                activity.getCenterButtonText().setText("DONE");
                                activity.getCenterButton().setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        activity.setNavigationDrawerFragmentPosition(0);
                                    }
                                });
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                });
                alertBuilder.setPositiveButton("No", null);
                alertBuilder.create();
                alertBuilder.show();
            }
        });

        final ViewHolder rowHolder = holder;
        holder.payDriver.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Mark Pay Driver as selected (selected background, light gray text) and Pay Now
                // as unselected on this row.
                rowHolder.payDriver.setBackgroundResource(R.drawable.bg_button_border_white_sel);
                rowHolder.payDriver.setTextColor(context.getResources().getColor(R.color.tcc_light_gray));
                rowHolder.payNow.setBackgroundResource(R.drawable.bg_button_border_white_uns);
                rowHolder.payNow.setTextColor(context.getResources().getColor(R.color.tcc_white));

                // The center button becomes Book, which books at once through API.BookUser with
                // false as its third argument and sends the reply to a BookingCallback.
                fragment.setCenterButton("Book", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        API.BookUser(context, booking, false, new BookingCallback(position, booking));
                    }
                });

                // Every other recorded row has both buttons reset to unselected, so only one row
                // shows a choice.
                for (int i = 0; i < viewHolderArrayList.size(); i++) {
                    ViewHolder viewHolder = viewHolderArrayList.get(i);
                    if (viewHolder != rowHolder) {
                        viewHolder.payNow.setBackgroundResource(R.drawable.bg_button_border_white_uns);
                        viewHolder.payNow.setTextColor(context.getResources().getColor(R.color.tcc_white));
                        viewHolder.payDriver.setBackgroundResource(R.drawable.bg_button_border_white_uns);
                        viewHolder.payDriver.setTextColor(context.getResources().getColor(R.color.tcc_white));
                    }
                }
            }
        });

        holder.payNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                rowHolder.payNow.setBackgroundResource(R.drawable.bg_button_border_white_sel);
                rowHolder.payNow.setTextColor(context.getResources().getColor(R.color.tcc_light_gray));
                rowHolder.payDriver.setBackgroundResource(R.drawable.bg_button_border_white_uns);
                rowHolder.payDriver.setTextColor(context.getResources().getColor(R.color.tcc_white));

                // Confirm opens PaymentFragment under the tag PaymentFragment with a callback for
                // this booking; BookingCallback later finds that fragment by the same tag.
                fragment.setCenterButton("Confirm", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        MainActivity.replaceFragment(activity, PaymentFragment.newInstance(booking, new BookingCallback(position, booking)), "PaymentFragment", true);

                    }
                });

                for (int i = 0; i < viewHolderArrayList.size(); i++) {
                    ViewHolder viewHolder = viewHolderArrayList.get(i);
                    if (viewHolder != rowHolder) {
                        viewHolder.payNow.setBackgroundResource(R.drawable.bg_button_border_white_uns);
                        viewHolder.payNow.setTextColor(context.getResources().getColor(R.color.tcc_white));
                        viewHolder.payDriver.setBackgroundResource(R.drawable.bg_button_border_white_uns);
                        viewHolder.payDriver.setTextColor(context.getResources().getColor(R.color.tcc_white));
                    }
                }
            }
        });

        // set replaces the entry at position when the list is long enough; otherwise the
        // IndexOutOfBoundsException path appends the holder at the end.
        try {
            viewHolderArrayList.set(position, holder);
        } catch (IndexOutOfBoundsException e) {
            viewHolderArrayList.add(holder);
        }

        return convertView;
    }

    /**
     * Handles the server reply to a booking, whether it was sent from the Book button or handed on
     * to PaymentFragment.
     */
    protected class BookingCallback implements WebServiceRequest.Callback {
        private int position;
        private Booking booking;

        public BookingCallback(int position, Booking booking) {
            this.position = position;
            this.booking = booking;
        }

        public void onResult(int responseCode, String responseMessage, Exception e) {
            // Only a 200 with a body and no exception is parsed; a 401 logs the user out, and any
            // other outcome is ignored.
            if (responseCode == HttpURLConnection.HTTP_OK && responseMessage != null && e == null) {
                try {
                    JSONObject jResult = new JSONObject(responseMessage);
                    // The JSON must hold a boolean Successful; when true, an ID string is read and
                    // logged, and otherwise its ErrorMessage is shown in an alert.
                    if (jResult.getBoolean("Successful")) {
                        String bookingID = jResult.getString("ID");

                        Log.e(tag, "BookingCallback bookingID " + bookingID);

                        // remove payment fragment from backstack
                        PaymentFragment payment = (PaymentFragment) activity.getSupportFragmentManager().findFragmentByTag("PaymentFragment");
                        // The pop happens only when the payment screen is present, which is the
                        // Pay Now path.
                        if (payment != null)
                            activity.getSupportFragmentManager().popBackStack();

                        // switch the rides tab shortly after the back stack is popped
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                MyRidesTabFragment myRideFragment = (MyRidesTabFragment) activity.getSupportFragmentManager().findFragmentByTag("MyRidesTabFragment");
                                if (myRideFragment != null) {
                                    myRideFragment.getTabHost().setCurrentTab(1);
                                    Log.e(tag, "myRidesTabFragment getTabHost  setCurrentTab 1");
                                }
                            }
                        }, 1);

                        // The booked entry then leaves the list and the pending-rides store, the
                        // same way cancel removes it.
                        objects.remove(booking);
                        notifyDataSetChanged();

                        if (activity != null) {
                            activity.getPendingRidesDataSource().deleteBooking(booking);
                        }

                    } else {
                        Utils.showAlert(context, "Booking Failed", jResult.getString("ErrorMessage"), "OK");
                    }
                } catch (JSONException jsonException) {
                    // A missing key or a malformed body ends up here and is reported to the user
                    // as a connection problem.
                    jsonException.printStackTrace();
                    Utils.showAlert(context, "Booking Failed", "Check your internet connection", "OK");
                }
            } else if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                activity.logout();
            }
        }
    }
    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return objects.size();
    }

    @Override
    public Object getItem(int position) {
        return objects.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are list positions, so they shift when a booking is removed.
        return position;
    }

    static class ViewHolder {
        TextView from;
        TextView to;
        TextView fare;
        Button payDriver;
        Button payNow;
        TextView cancel;
    }

}
