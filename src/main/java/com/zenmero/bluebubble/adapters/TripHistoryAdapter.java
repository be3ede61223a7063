/*
 * Lists past trips as rows that start collapsed and can be expanded or swiped. A tap toggles a
 * row's from, reference and status sections. A left swipe slides the row by the width of its
 * email/delete panel, shows that panel and wires its two icons; a right swipe slides it back and
 * unwires them. Email opens a mail chooser prefilled with the trip's details. Delete asks the
 * server to remove the trip and drops it from the list on success, or logs out on a 401.
 */
package com.zenmero.bluebubble.adapters;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenmero.bluebubble.MainActivity;
import com.zenmero.bluebubble.R;
import com.zenmero.bluebubble.models.Session;
import com.zenmero.bluebubble.models.Trip;
import com.zenmero.bluebubble.utility.DateUtils;
import com.zenmero.bluebubble.utility.Utils;
import com.zenmero.bluebubble.views.OnSwipeTouchListener;
import com.zenmero.bluebubble.webservice.API;
import com.zenmero.bluebubble.webservice.WebServiceRequest;

import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

//Overrides adapter to format the trip rows
public class TripHistoryAdapter extends BaseAdapter {
    public static final String tag = "TripHistoryAdapter";

    private final Context context;
    /**
     * Shared with the caller without copying; a successful delete removes the trip from it
     * directly.
     */
    private final ArrayList<Trip> trips;
    /**
     * Read only by sendEmail, for the user's Email value.
     */
    private final Session session;

    public TripHistoryAdapter(Context context, ArrayList<Trip> trips) {
        this.context = context;
        session = new Session(context);
        this.trips = trips;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final Trip trip = trips.get(position);
        final ViewHolder holder;

        // All row views are found once per inflated row and kept in the tag for recycled rows.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.row_trip_history, parent, false);
            
            holder = new ViewHolder();
            holder.ivDelete = (ImageView)convertView.findViewById(R.id.ivDelete);
            holder.ivEmail = (ImageView)convertView.findViewById(R.id.ivEmail);
            holder.tvDate = (TextView) convertView.findViewById(R.id.tvDate);
            holder.tvFrom = (TextView) convertView.findViewById(R.id.tvFrom);
            holder.tvTo = (TextView) convertView.findViewById(R.id.tvTo);
            holder.tvPoints = (TextView) convertView.findViewById(R.id.tvPoints);
            holder.tvFare = (TextView) convertView.findViewById(R.id.tvFare);
            holder.tvRef = (TextView) convertView.findViewById(R.id.tvRef);
            holder.tvStatus = (TextView) convertView.findViewById(R.id.tvStatus);
            holder.llContainer = (LinearLayout)convertView.findViewById(R.id.llContainer);
            holder.llFromContainer = (LinearLayout)convertView.findViewById(R.id.llFromContainer);
            holder.llEmailDelete = (LinearLayout)convertView.findViewById(R.id.llEmailDelete);
            holder.llRefContainer = (LinearLayout)convertView.findViewById(R.id.llRefContainer);
            holder.llStatusContainer = (LinearLayout)convertView.findViewById(R.id.llStatusContainer);
            
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.llEmailDelete.setVisibility(View.INVISIBLE);

        // Set up the text we displays on screen for a trip
        holder.tvDate.setText(getFormattedDate(trip.getWhen()));
        holder.tvFrom.setText(trip.getPickupAddress().getDisplayAddress());
        holder.tvTo.setText(trip.getDropoffAddress().getDisplayAddress());
        // Formatted with %d, so getMTDataID must return an integer type or String.format throws.
        holder.tvRef.setText(String.format("%d", trip.getMTDataID()));
        holder.tvStatus.setText(trip.getLastStatus());

        // Shows No only when the id is the literal text "null"; any other value, including a Java
        // null reference, shows Yes.
        if ("null".equals(trip.getPrePaymentID())){
            holder.tvFare.setText("No");
        }
        else {
            holder.tvFare.setText("Yes");
        }

        final ViewHolder rowHolder = holder;

        holder.llContainer.setOnTouchListener(new OnSwipeTouchListener(context){
            @Override
            public void onClick() {
                super.onClick();
                // A tap opens the details when they are hidden; otherwise it hides them, along
                // with the email/delete panel if that was visible.
                if(rowHolder.llFromContainer.getVisibility()==View.GONE){
                    rowHolder.llFromContainer.setVisibility(View.VISIBLE);
                    rowHolder.llRefContainer.setVisibility(View.VISIBLE);
                    rowHolder.llStatusContainer.setVisibility(View.VISIBLE);
                }else{
                    rowHolder.llFromContainer.setVisibility(View.GONE);
                    rowHolder.llRefContainer.setVisibility(View.GONE);
                    rowHolder.llStatusContainer.setVisibility(View.GONE);
                    if(rowHolder.llEmailDelete.getVisibility()==View.VISIBLE){
                        rowHolder.llEmailDelete.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onSwipeLeft() {
                super.onSwipeLeft();
                // The row shifts left by the panel's current width (0 if the panel has not been
                // laid out yet); then the panel is shown and its icons are wired to this trip.
                slideToLeft(rowHolder.llContainer, rowHolder.llEmailDelete.getWidth());
                rowHolder.llEmailDelete.setVisibility(View.VISIBLE);
                rowHolder.ivEmail.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Emailing needs the container enabled; when it is disabled, a tap only
                        // re-enables it, so a second tap sends.
                        if(rowHolder.llContainer.isEnabled()){
                            sendEmail(trip);
                        }else{
                            rowHolder.llContainer.setEnabled(true);
                        }
                    }
                });
                rowHolder.ivDelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The row is removed only after a 200 whose JSON has Successful true;
                        // parse errors are printed, and other codes except 401 are ignored.
                        API.DeleteBookingHistory(context, trip.getId(), new WebServiceRequest.Callback() {
                            @Override
                            public void onResult(int responseCode, String responseMessage, Exception ex) {
                                if (responseCode == HttpURLConnection.HTTP_OK && responseMessage != null && ex == null) {
                                    try {
                                        JSONObject jResult = new JSONObject(responseMessage);
                                        if (jResult.getBoolean("Successful")) {
                                            trips.remove(trip);
                                            notifyDataSetChanged();

                                        } else {
                                            Utils.showAlert(context, "Failed", jResult.getString("ErrorMessage"), "OK");
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                } else if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                                    // Logout needs the context to be a MainActivity; otherwise a
                                    // 401 does nothing here.
                                    if (context instanceof MainActivity) {
                                        ((MainActivity) context).logout();
                                    }
                                }
                            }
                        });
                    }
                });
            }

            @Override
            public void onSwipeRight() {
                super.onSwipeRight();
                // Slides the row back, hides the panel and clears both icon listeners, so the
                // hidden icons do nothing when touched.
                slideToRight(rowHolder.llContainer, rowHolder.llEmailDelete.getWidth());
                rowHolder.llEmailDelete.setVisibility(View.INVISIBLE);
                rowHolder.ivEmail.setOnClickListener(null);
                rowHolder.ivDelete.setOnClickListener(null);
            }

        });
        
        // Rows are recycled, so every bind restores the collapsed, unswiped state; without this, a
        // row could show another trip's open sections or shifted position.
        holder.llEmailDelete.setVisibility(View.INVISIBLE);
        holder.llFromContainer.setVisibility(View.GONE);
        holder.llRefContainer.setVisibility(View.GONE);
        holder.llStatusContainer.setVisibility(View.GONE);
        slideToRight(holder.llContainer, holder.llEmailDelete.getWidth());

        return convertView;
    }

    /**
     * The body lists the booked-for date, booking number, pickup, drop-off and status, separated
     * by blank lines; the subject repeats the date and booking number.
     */
    protected void sendEmail(Trip trip) {
        String email = session.getSession().get("Email");
        String bookedFor = "Date/Time Booked For: " + getFormattedDate(trip.getWhen());
        String bookingRef = "Booking #: " + trip.getMTDataID();
        String pickUp = "Pick Up: " + trip.getPickupAddress().getDisplayAddress();
        String dropOff = "Drop Off: " + trip.getDropoffAddress().getDisplayAddress();
        String status = "Status: " + trip.getLastStatus();

        // SENDTO with a mailto URI and an empty address limits the chooser to mail apps and leaves
        // the recipient for the user to fill in; the session email goes in CC.
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto","", null));
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Taxi Trip History - " + getFormattedDate(trip.getWhen()) + " - BookingRef No. " + trip.getMTDataID());
        emailIntent.putExtra(Intent.EXTRA_TEXT, bookedFor + "\n\n" + bookingRef + "\n\n" + pickUp + "\n" + dropOff + "\n\n" + status);
        emailIntent.putExtra(Intent.EXTRA_CC, new String[]{email});
        context.startActivity(Intent.createChooser(emailIntent, "Send Email"));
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
        return position;
    }

    static class ViewHolder {
        TextView tvDate;
        TextView tvFrom;
        TextView tvTo;
        TextView tvPoints;
        TextView tvFare;
        TextView tvRef;
        TextView tvStatus;
        LinearLayout llContainer;
        LinearLayout llFromContainer;
        LinearLayout llRefContainer;
        LinearLayout llStatusContainer;
        LinearLayout llEmailDelete;
        ImageView ivEmail;
        ImageView ivDelete;
    }
    /**
     * Animates from 0 to -moveBy over 250 ms, and fillAfter keeps the row drawn at the end offset;
     * only the drawing moves, not the layout position or the touch area.
     */
    public void slideToLeft(View view, int moveBy){
        TranslateAnimation animate = new TranslateAnimation(0,-moveBy,0,0);
        animate.setDuration(250);
        animate.setFillAfter(true);
        view.startAnimation(animate);
    }

    /**
     * Mirror of slideToLeft, animating from -moveBy back to 0; with moveBy 0 the animation plays
     * but moves nothing, which is how freshly bound rows are reset.
     */
    public void slideToRight(View view, int moveBy){
        TranslateAnimation animate = new TranslateAnimation(-moveBy,0,0,0);
        animate.setDuration(250);
        animate.setFillAfter(true);
        view.startAnimation(animate);
    }
    /**
     *
     * @param isoString String ISO8601 format
     * @return the formatted date
     */
    private String getFormattedDate(String isoString){
         return DateUtils.getISO8601FormattedDate(isoString);
    }

}
