/*
 * A dialog that shows the first pending ride stored in the local pending-rides database. onCreate
 * opens the data source, reads every item, closes it and fills the pickup, drop-off and fare
 * fields from the first booking. Only when a ride exists does the Pay Now button get a handler,
 * which restyles both buttons to mark Pay Now as chosen. The back key is overridden to do nothing.
 */
package com.zenmero.bluebubble.views;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.zenmero.bluebubble.MainActivity;
import com.zenmero.bluebubble.R;
import com.zenmero.bluebubble.db.PendingRidesDataSource;
import com.zenmero.bluebubble.models.Booking;

import java.sql.SQLException;
import java.util.ArrayList;

	public class PendingRideDialogClass extends Dialog{
		public static final String tag = "PendingRideDialog";
		public ActionBarActivity activity;
		private MainActivity mainactivity;
		private ArrayList<Booking> pendingRides;

		public PendingRideDialogClass(ActionBarActivity activity) {
			super(activity);
			this.activity = activity;
		}

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// requestWindowFeature must run before setContentView, or Android throws when the
			// window content already exists.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.row_trip_pending);
			PendingRidesDataSource pendingridesDataSource = new PendingRidesDataSource(activity);
			try {
				// If opening fails, the exception is only printed and getAllItems still runs on
				// the data source.
				pendingridesDataSource.open();
			} catch (SQLException e) {
				e.printStackTrace();
			}
			TextView from=(TextView)findViewById(R.id.tvFrom);
			TextView to=(TextView)findViewById(R.id.tvTo);
			TextView fare=(TextView)findViewById(R.id.tvFare);
			
			final Button payDriver=(Button)findViewById(R.id.bPayDriver);
			final Button payNow=(Button)findViewById(R.id.bPayNow);
			
			TextView tvCancel=(TextView)findViewById(R.id.tvCancel);
	        pendingRides = pendingridesDataSource.getAllItems();
	        // The data source is closed right after the single read; the dialog works only from
	        // the pendingRides list.
	        pendingridesDataSource.close();
	        		// On a null or empty result, the text views keep their layout defaults and Pay
	        		// Now gets no click handler.
	        		if(pendingRides!=null && pendingRides.size()>0){
	        			Booking ride=pendingRides.get(0);
	        			from.setText(ride.getPickupAddressName());
	        			to.setText(ride.getDropAddressName()  );
	        			// Shows two decimals after a dollar sign, so 12.5 becomes "$12.50". The
	        			// decimal separator follows the default locale.
	        			fare.setText("$"+String.format("%.2f", ride.getChargeIncludingTolls()));
	        			payNow.setOnClickListener(new View.OnClickListener() {
	        				@SuppressWarnings("deprecation")
							@Override
	        				public void onClick(View v) {
	        					// Both buttons are first reset to the unselected style, then Pay
	        					// Now gets the selected background with light-gray text.
	        					payDriver.setBackgroundResource(R.drawable.bg_button_border_white_uns);
	        					payDriver.setTextColor(activity.getResources().getColor(R.color.tcc_white));
	        					
	        					
	        					payNow.setBackgroundResource(R.drawable.bg_button_border_white_uns);
	        					payNow.setTextColor(activity.getResources().getColor(R.color.tcc_white));	        					
	        					payDriver.setBackgroundResource(R.drawable.bg_button_border_white_uns);
	        					payDriver.setTextColor(activity.getResources().getColor(R.color.tcc_white));
	        					payNow.setBackgroundResource(R.drawable.bg_button_border_white_sel);
	        					payNow.setTextColor(activity.getResources().getColor(R.color.tcc_light_gray));
	        				}
	        			});
	        		}
	       
	       
		}
		// Back press is ignored
		@Override
		public void onBackPressed(){
		}
		
	}
