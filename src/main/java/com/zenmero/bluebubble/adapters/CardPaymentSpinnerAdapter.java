/*
 * Supplies the rows of a saved-card spinner, using the sp_view layout for both the closed spinner
 * and its open dropdown. A null entry in the list acts as an "add new" slot. Tapping it opens a
 * card-entry screen chosen by cardType when the signed-in user's PIN flag is "YES", and sends them
 * to edit their settings otherwise. Tapping a card row selects it and passes cardType and the
 * option to the owning PaymentFragment. The menu area toggles a remove icon; confirming removal
 * calls API.DeletePaymentCard, and the callback removes the option from the shared list and
 * refreshes the spinner on success.
 */
package com.zenmero.bluebubble.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenmero.bluebubble.AddTaxiChargeCardFragment;
import com.zenmero.bluebubble.CreditCardWebviewFragment;
import com.zenmero.bluebubble.MainActivity;
import com.zenmero.bluebubble.PaymentFragment;
import com.zenmero.bluebubble.R;
import com.zenmero.bluebubble.SettingsEditFragment;
import com.zenmero.bluebubble.models.PaymentOption;
import com.zenmero.bluebubble.models.Session;
import com.zenmero.bluebubble.utility.Utils;
import com.zenmero.bluebubble.views.DetachableSpinner;
import com.zenmero.bluebubble.webservice.API;
import com.zenmero.bluebubble.webservice.WebServiceRequest;

import java.net.HttpURLConnection;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CardPaymentSpinnerAdapter extends BaseAdapter {

	public static final String tag = "CardPaySpinAdapter";
	
	private Context context;
	/**
	 * The caller's list itself, not a copy: a successful delete removes the entry from it, so its
	 * owner sees the change too. A null entry stands for the "add new" slot.
	 */
	private List<PaymentOption> paymentOptions;
	private Fragment fragment;	
	private DetachableSpinner spinner;
	/**
	 * Read from the fragment in the constructor, so the fragment must be hosted by a MainActivity;
	 * the cast throws for any other activity type.
	 */
	private final MainActivity activity;
	private Session session;	
	/**
	 * Picks the screen the "add new" row opens: 1 for CreditCardWebviewFragment, 2 for
	 * AddTaxiChargeCardFragment. It is also handed to PaymentFragment when a card is picked.
	 */
	private int cardType;
	
	public CardPaymentSpinnerAdapter(Context context, int cardType, List<PaymentOption> paymentOptions,DetachableSpinner spinner,Fragment frag){
		this.context = context;
		this.paymentOptions=paymentOptions;
		this.spinner=spinner;						
		this.fragment=frag;		
		this.activity = (MainActivity) frag.getActivity();		
		this.cardType = cardType;
	}
	
	@Override
	public int getCount() {
		return this.paymentOptions.size();
	}

	@Override
	public PaymentOption getItem(int i) {
		return paymentOptions.get(i);
	}

	@Override
	public long getItemId(int i) {
		return 0;
	}
	
	/**
	 * Builds each row of the open dropdown. Every listener is set again on each call, so a
	 * recycled view never keeps handlers bound to the option it showed before.
	 */
	@Override
	public View getDropDownView(final int position, View view, ViewGroup parent){
		if (view == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.sp_view, parent, false);        
		}
				
		final PaymentOption paymentOption = paymentOptions.get(position);		
		TextView tvAddressName = (TextView)view.findViewById(R.id.tvAddress);		
		
		LinearLayout llMenuView = (LinearLayout)view.findViewById(R.id.llMenuView);				
		final ImageView ivRemoveFav = (ImageView)view.findViewById(R.id.ivRemoveFav);
		
		LinearLayout llAddressView = (LinearLayout)view.findViewById(R.id.llAddressView);
		ImageView ivAddress = (ImageView)view.findViewById(R.id.ivAddress);				
		LinearLayout llAddressViewExtra = (LinearLayout) view.findViewById(R.id.llAddressViewExtra);
		llAddressViewExtra.setVisibility(View.GONE);
		
		Drawable starDrawable = activity.getResources().getDrawable(R.drawable.full_star_fav);
		ivAddress.setImageDrawable(starDrawable);
	    
		int padding = (int) context.getResources().getDimension(R.dimen.padding);		
		tvAddressName.setPadding(padding, padding, padding, padding);		
		tvAddressName.setAllCaps(true);
		
		// Rebuilt on each bind and stored in the field. The tap handler reads the field when
		// tapped, so it sees the session from the latest bind.
		session = new Session(activity);
		
		if(paymentOption != null){
			setBackGround(llAddressView);
			tvAddressName.setText(paymentOption.getNickname());
			tvAddressName.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			llMenuView.setVisibility(View.VISIBLE);
			// The remove icon starts hidden on every bind, including recycled rows; the menu
			// area's handler toggles it.
			ivRemoveFav.setVisibility(View.GONE);
		} else {
			ivRemoveFav.setVisibility(View.GONE);
			tvAddressName.setText("ADD NEW");
			tvAddressName.setGravity(Gravity.CENTER);
			llMenuView.setVisibility(View.GONE);
			llAddressView.setBackgroundColor(context.getResources().getColor(R.color.tcc_orange));
		}	
		
		
		tvAddressName.setOnClickListener(new OnClickListener() {
							
			@Override
			public void onClick(View v) {
				if(paymentOption==null){
					// The PIN field is checked as a flag string, and only the exact value "YES"
					// lets the user add a card. A cardType other than 1 or 2 makes the tap do
					// nothing.
					if (session.getAuthorizedUser().getPin().equals("YES")){
						if(cardType == 1){							
							MainActivity.replaceFragment(activity, new CreditCardWebviewFragment(), "CCWebviewFrag", true);
						} else if(cardType == 2) {
							MainActivity.replaceFragment(activity, new AddTaxiChargeCardFragment(), "AddTaxiCCFrag", true);
						}
					} else {
						// Without a PIN the user is sent to the settings edit screen for their
						// account, and the alert tells them why.
						SettingsEditFragment settingsEditFragment = new SettingsEditFragment();
						settingsEditFragment = SettingsEditFragment.newInstance(session.getAuthorizedUser());
						MainActivity.replaceFragment(activity, settingsEditFragment, "SettingsEditFragment", true);						
						Utils.showAlert(activity, "Enter Payment PIN", "Before we proceed, please ensure you have a payment PIN set", "OK");
					}
				} else {
					// Tapping a card selects it in the spinner with animation, then calls the
					// spinner's own onDetachedFromWindow directly.
					spinner.setSelection(position, true);
		            spinner.onDetachedFromWindow();
					// The cast throws if the owning fragment is not a PaymentFragment; the null
					// check only covers a null fragment.
					PaymentFragment paymentfragment = (PaymentFragment) fragment;
					if(paymentfragment!=null){						
						paymentfragment.setSpinnerSelection(cardType);
						paymentfragment.setSelectedPaymentOption(paymentOption);
					}
				}
				
				
			}
		});
		
        ivRemoveFav.setOnClickListener(new OnClickListener() {												
			@Override
			public void onClick(View v) {
				final AlertDialog.Builder alert = new AlertDialog.Builder(context);
				alert.setTitle("Remove Card");
				alert.setMessage("Are you sure you want to remove this?");
				// Only YES sends the delete request. NO has no listener and just closes the
				// dialog.
				alert.setPositiveButton("YES", new DialogInterface.OnClickListener() {						
						@Override
						public void onClick(DialogInterface dialog, int which){																				
							API.DeletePaymentCard(context, paymentOption.getId(), deleteCardCallback(paymentOption));							
						}
				});
				
				alert.setNegativeButton("NO", null);
				alert.create();
				alert.show();				
			}					
		});		
			
        llMenuView.setOnClickListener(new OnClickListener() {
						
			@Override
			public void onClick(View v) {						
				if (ivRemoveFav.getVisibility() == View.VISIBLE) {
					ivRemoveFav.setVisibility(View.GONE);
				} else {
					ivRemoveFav.setVisibility(View.VISIBLE);
				}						
			}
		});
						
		return view;
	}

	@Override
	public View getView(int position,View convertView, ViewGroup parent) {
		return getConvertView(position, convertView, parent);
	}

	/**
	 * Builds the closed spinner's face from the same layout and sets no listeners. A card shows
	 * its nickname on green; the null slot shows the spinner's prompt on orange.
	 */
	private View getConvertView(final int position,View view, ViewGroup parent) {
		if (view == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.sp_view, parent, false);
        }
		
		final PaymentOption paymentOption  = paymentOptions.get(position);		
		
		TextView tvAddressName = (TextView)view.findViewById(R.id.tvAddress);
		LinearLayout llMenuView = (LinearLayout)view.findViewById(R.id.llMenuView);
		
		LinearLayout llAddressView = (LinearLayout)view.findViewById(R.id.llAddressView);
		
		ImageView ivRemoveFav = (ImageView)view.findViewById(R.id.ivRemoveFav);
		ImageView ivAddress = (ImageView)view.findViewById(R.id.ivAddress);		
		Drawable starDrawable = activity.getResources().getDrawable(R.drawable.full_star_fav);
		ivAddress.setImageDrawable(starDrawable);
		LinearLayout llAddressViewExtra = (LinearLayout) view.findViewById(R.id.llAddressViewExtra);
		llAddressViewExtra.setVisibility(View.GONE);
		
		int padding = (int) context.getResources().getDimension(R.dimen.padding);		
		tvAddressName.setPadding(padding, padding, padding, padding);		
		tvAddressName.setAllCaps(true);
		
		if(paymentOption != null){		
			tvAddressName.setText(paymentOption.getNickname());
			tvAddressName.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			llAddressView.setBackgroundColor(context.getResources().getColor(R.color.tcc_green));
		} else {
			tvAddressName.setText(spinner.getPrompt());
			tvAddressName.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			llAddressView.setBackgroundColor(context.getResources().getColor(R.color.tcc_orange));
		}			
		return view;
	}
	
	private void setBackGround(View row) {
		row.setBackgroundColor(context.getResources().getColor(R.color.tcc_lime));		
	}
	
	/**
	 * Handles the delete response for one option. A 200 with a body is parsed as JSON. If
	 * Successful is true, that option is removed from the shared list and the spinner is
	 * refreshed; if false, the server's ErrorMessage is shown. A 200 with a null body falls
	 * through to the last branch.
	 */
	private WebServiceRequest.Callback deleteCardCallback(final PaymentOption paymentOption) {
		return new WebServiceRequest.Callback() {
		@Override
		public void onResult(int responseCode, String responseMessage,
				Exception exception) {		
			if(responseCode==HttpURLConnection.HTTP_OK&& responseMessage!=null){
				try {
					
					JSONObject jResult=new JSONObject(responseMessage);
					if(jResult.getBoolean("Successful")){
						paymentOptions.remove(paymentOption);
						notifyDataSetChanged();
					} else {
						String errorMessage = jResult.getString("ErrorMessage");
						Utils.showAlert(context, "Failed",errorMessage , "OK");
					}					
				} catch (JSONException e) {				
					e.printStackTrace();
					Utils.showAlert(context,"Failed","Check your internet connection", "OK");
				}
				
			} else if(responseCode == HttpURLConnection.HTTP_UNAUTHORIZED){
				activity.logout();
			} else {
				// Any other outcome shows the exception's message when the request threw, and the
				// generic alert otherwise.
				if (exception != null){
					exception.printStackTrace();			
					Utils.showAlert(context,"Failed","Caused by "+exception.getMessage(), "OK");
				} else {
					Utils.showAlert(context,"Failed","Check your internet connection", "OK");
				}
			}
		}
	};
	}
		
}
