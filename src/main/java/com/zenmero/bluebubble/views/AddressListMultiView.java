/*
 * A full-screen dialog that lists addresses and passes the tapped one to MainActivity, then hides
 * itself. The constructor stores the list and two routing inputs, a book-for flag and a pickup or
 * drop-off type. onCreate builds the list, its adapter and a Cancel footer row, and wires the
 * click handlers. The tap handler uses those inputs to choose one of four MainActivity setters.
 */
package com.zenmero.bluebubble.views;

import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenmero.bluebubble.MainActivity;
import com.zenmero.bluebubble.R;
import com.zenmero.bluebubble.adapters.AddressSpinnerAdapter;
import com.zenmero.bluebubble.adapters.ListAddressesAdapter;
import com.zenmero.bluebubble.models.Address;
import com.zenmero.bluebubble.models.Session;
import com.zenmero.bluebubble.utility.Utils;

import java.util.ArrayList;

//This is a simple List Dialog used to choose from an available Address List
public class AddressListMultiView extends Dialog {

	public static final String tag = "AddressListFragment";
	public MainActivity activity;
	private TextView tvCancel;
	private ListView listView;
	private ListAddressesAdapter adapter;
	private ArrayList<Address> addresses;
	private Session wislSession;
	private int selected;
	private boolean addToBookee=false;
	private int favType;
	private String fleetID;

	/**
	 * The same addresses list is given to the adapter and indexed by the click handler, so its
	 * order must match the row order.
	 */
	public AddressListMultiView(MainActivity activity,ArrayList<Address> addresses,boolean addToBookee,int favType,String fleetID) {
		super(activity);
		this.activity = activity;
		this.addresses = addresses;
		this.addToBookee=addToBookee;
		this.favType=favType;
		this.fleetID=fleetID;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_address_multi);
		// Called after setContentView so the dialog's window fills the whole screen, not just the
		// content size.
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);

		listView = (ListView) findViewById(R.id.list_view_multi);
		// Cancel is built from the same row layout as the address rows so it looks like them, then
		// restyled below as a centred orange button.
		tvCancel = (TextView) activity.getLayoutInflater()
				.inflate(R.layout.list_simple_row, null)
				.findViewById(R.id.tv_row);
		tvCancel.setGravity(Gravity.CENTER);
		tvCancel.setText("CANCEL");
		tvCancel.setBackgroundColor(activity.getResources().getColor(
				R.color.tcc_orange));
		tvCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				hide();
			}
		});
		final int padding = (int) activity.getResources().getDimension(
				R.dimen.padding);
		tvCancel.setPadding(padding, padding, padding, padding);
		// The footer is added before setAdapter, which older ListView versions require.
		listView.addFooterView(tvCancel);
		adapter = new ListAddressesAdapter(activity,R.layout.list_simple_row,addresses);
		listView.setAdapter(adapter);
		listView.setDivider(null);
		listView.setDividerHeight(20);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// The footer comes after all address rows, so a row's position equals its index in
				// addresses. For example, position 2 maps to addresses.get(2).
				selected=position;
				
				// With addToBookee false the home setters are used, and with it true the book-for
				// setters are used. Within each branch, any favType other than SP_TYPE_PICKUP is
				// treated as drop-off.
				if(!addToBookee){
					if(favType==AddressSpinnerAdapter.SP_TYPE_PICKUP){
					activity.setPickUpAddressHome(fleetID, addresses.get(selected));
					}else{
						activity.setDropOffAddressHome(fleetID, addresses.get(selected));
					}
				}else{
					  if(favType==AddressSpinnerAdapter.SP_TYPE_PICKUP){
						activity.setPickUpAddressBookfor(fleetID, addresses.get(selected));
						}else{
							activity.setDropOffAddressBookfor(fleetID, addresses.get(selected));
						}
				}
				
				hide();
			}
		});
		// The soft keyboard is hidden so it does not cover the list when the dialog opens.
		Utils.hideKeyboard(activity);
	}
	
	
}
