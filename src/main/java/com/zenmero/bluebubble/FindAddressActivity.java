/*
 * Lets the user pick one address from a serializable list passed in the launching intent, and
 * hands it back as an activity result. onCreate reads the list and finishes at once if it is
 * absent. Otherwise it adds an AddressesFragment and installs a custom action bar. The fragment
 * shows the addresses in a ListView under a CANCEL header row. Tapping an address calls
 * setAddressResult, which returns it under EXTRA_ADDRESS with RESULT_OK. The cancel row, the back
 * label with an empty back stack, and a missing list all finish without setting a result, so the
 * caller sees RESULT_CANCELED.
 */
package com.zenmero.bluebubble;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenmero.bluebubble.adapters.ListAddressesAdapter;
import com.zenmero.bluebubble.models.Address;

import java.util.ArrayList;

/**
 * Displays a list of addresses to choose from
 * and returns the selected one as the activity result.
 *
 */
public class FindAddressActivity extends ActionBarActivity {

	public static final String tag = "FindAddressActivity";

	public static final int REQUEST_SELECT_ADDRESS = 829;

	public static final String EXTRA_ADDRESSES = "extra.addresses";
	public static final String EXTRA_ADDRESS = "extra.address";

	private ArrayList<Address> addresses;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_find_address);

		// getSerializableExtra returns null when the extra is absent, and the branch below turns
		// that into an immediate finish; the cast is unchecked.
		addresses = (ArrayList<Address>)getIntent().getSerializableExtra(EXTRA_ADDRESSES);

		if (addresses != null) {
			// After recreation the fragment manager restores the fragment itself, so adding it
			// only on first creation avoids stacking a second list in the container.
			if (savedInstanceState == null) {
				FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
				transaction.add(R.id.container, AddressesFragment.newInstance(addresses)).commit();
			}
			initActionBar();
		} else {
			finish();
		}
	}

	private void initActionBar() {
		ViewGroup actionBarLayout = (ViewGroup) getLayoutInflater().inflate(R.layout.actionbar_search_address, null);
		final TextView tvBack = (TextView)actionBarLayout.findViewById(R.id.tvBack);
		final ViewGroup.LayoutParams params = new ViewGroup.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT,
																		ViewGroup.LayoutParams.MATCH_PARENT);
		actionBarLayout.setLayoutParams(params);
		tvBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Back pops a fragment if one was pushed; otherwise it closes the activity with no
				// result.
				if (getSupportFragmentManager().getBackStackEntryCount() > 0)
					getSupportFragmentManager().popBackStack();
				else
					finish();
			}
		});
		setActionBarView(actionBarLayout);
	}

	public void setActionBarView(View v) {
		ActionBar ab = getSupportActionBar();

		// Passing only DISPLAY_SHOW_CUSTOM clears the other display flags, so the title and home
		// icon give way to the inflated layout.
		ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		ab.setCustomView(v);
	}

	public void setAddressResult(Address address) {
		Intent intentResult = new Intent();
		intentResult.putExtra(EXTRA_ADDRESS, address);
		// RESULT_OK with the chosen address as a serializable extra is the only path that returns
		// data to the caller.
		setResult(RESULT_OK, intentResult);
		finish();
	}

	public static class AddressesFragment extends Fragment
	{
		public ArrayList<Address> addresses;
		private FindAddressActivity findAddressActivity;
		private ListView listView;

		private ListAddressesAdapter adapter;
		private TextView tvCancel;

		public AddressesFragment() {

		}

		public static Fragment newInstance(ArrayList<Address>addresses) {
			AddressesFragment fragment = new AddressesFragment();
			fragment.addresses = addresses;
			return fragment;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			listView = (ListView)inflater.inflate(R.layout.fragment_enter_address_list, container, false);

			return listView;
		}

		@Override
		public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
			super.onViewCreated(view, savedInstanceState);
			findAddressActivity = (FindAddressActivity) getActivity();
			// A fragment the system rebuilt has no list of its own; the activity reads it again from its intent.
			addresses = findAddressActivity.addresses;

			//create header
			View header = getActivity().getLayoutInflater().inflate(R.layout.list_simple_row, null);
			tvCancel = (TextView)header.findViewById(R.id.tv_row);
			tvCancel.setGravity(Gravity.CENTER);
			tvCancel.setText("CANCEL");
			tvCancel.setBackgroundColor(getResources().getColor(R.color.tcc_orange));
			tvCancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					findAddressActivity.finish();
				}
			});
			int padding = (int)getResources().getDimension(R.dimen.padding);
			tvCancel.setPadding(padding, padding, padding, padding);
			// The header takes list position 0 and is added before setAdapter, which older Android
			// releases require.
			listView.addHeaderView(tvCancel);


			adapter = new ListAddressesAdapter(getActivity(), R.layout.list_simple_row, addresses);
			listView.setAdapter(adapter);
			//Divider
			listView.setDivider(null);
			// With the divider drawable removed, this height leaves a 20-pixel blank gap between
			// rows.
			listView.setDividerHeight(20);
			// Example: tapping the first address row reports position 1, which maps to addresses
			// index 0.
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					//minus 1 for header
					findAddressActivity.setAddressResult(addresses.get(position-1));
				}
			});
		}
	}
}
