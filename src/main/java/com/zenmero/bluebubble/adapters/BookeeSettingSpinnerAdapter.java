/*
 * Backs a settings spinner of Bookee entries, where a null entry stands for an add-new row. The
 * closed view shows the current bookee's name on green, or PASSENGERS on lime for null. It hands
 * left and right swipes to the hosting fragment and turns a tap into a spinner click. Dropdown
 * rows open a BookeeFragment when their text is tapped. A menu toggle reveals a remove icon, whose
 * confirm dialog calls API.RemoveFavoriteBookee. The removeFavoriteCallback made for that bookee
 * then drops it from the list and refreshes the spinner.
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
import android.widget.Spinner;
import android.widget.TextView;

import com.zenmero.bluebubble.BookForFragment;
import com.zenmero.bluebubble.BookeeFragment;
import com.zenmero.bluebubble.MainActivity;
import com.zenmero.bluebubble.R;
import com.zenmero.bluebubble.SettingsFragment;
import com.zenmero.bluebubble.models.Bookee;
import com.zenmero.bluebubble.utility.Utils;
import com.zenmero.bluebubble.views.OnSwipeTouchListener;
import com.zenmero.bluebubble.webservice.API;
import com.zenmero.bluebubble.webservice.WebServiceRequest;

import java.net.HttpURLConnection;
import java.util.List;

public class BookeeSettingSpinnerAdapter extends BaseAdapter {
	public static final String tag = "BookeeSpinnerAdapter";
	private Context context;
	private List<Bookee> bookees;
	/**
	 * This is the spinner the adapter feeds. Swipe handlers pass it to the fragment, and taps open
	 * it via performClick.
	 */
	private Spinner spinner;
	/**
	 * Must be a BookForFragment or a SettingsFragment, because the swipe handlers cast to the
	 * first and fall back to the second.
	 */
	private Fragment fragment;

	public BookeeSettingSpinnerAdapter(Context context, List<Bookee> bookees,
			Spinner spinner, Fragment fragment) {
		super();
		this.context = context;
		this.bookees = bookees;
		this.spinner = spinner;
		this.fragment = fragment;
	}

	@Override
	public int getCount() {
		return bookees.size();
	}

	@Override
	public Bookee getItem(int position) {
		return bookees.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so rows can only be told apart by position.
		return 0;
	}

	@Override
	public View getDropDownView(final int position, View convertView,
			ViewGroup parent) {
		// Recycled views keep the listeners and visibility of the row they last showed, so both
		// branches below reset the text, gravity, menu visibility and click listener.
		View view = convertView;

		if (view == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.sp_view, parent, false);
		}

		// get current item to be displayed
		final Bookee bookee = bookees.get(position);

		TextView tvAddressName = (TextView) view.findViewById(R.id.tvAddress);
		final LinearLayout llMenuView = (LinearLayout) view
				.findViewById(R.id.llMenuView);
		final ImageView ivRemoveFav = (ImageView) view
				.findViewById(R.id.ivRemoveFav);

		final LinearLayout llAddressView = (LinearLayout) view
				.findViewById(R.id.llAddressView);

		ImageView ivAddress = (ImageView) view.findViewById(R.id.ivAddress);
		Drawable starDrawable = context.getResources().getDrawable(
				R.drawable.full_star_fav);
		ivAddress.setImageDrawable(starDrawable);
		LinearLayout llAddressViewExtra = (LinearLayout) view
				.findViewById(R.id.llAddressViewExtra);
		// The extra address panel is always hidden in this adapter, for dropdown and closed views
		// alike.
		llAddressViewExtra.setVisibility(View.GONE);

		// getDimension returns pixels for the padding resource, and the cast truncates, e.g. 7.5
		// px becomes 7.
		int dp5 = (int) context.getResources().getDimension(R.dimen.padding);
		tvAddressName.setPadding(dp5, dp5, dp5, dp5);
		tvAddressName.setAllCaps(true);

		// A null bookee stands for the "ADD NEW" entry

		if (bookee != null) {

			tvAddressName.setText(bookee.getName());
			tvAddressName.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);

			llMenuView.setVisibility(View.VISIBLE);
			// The remove icon starts hidden on each bind, and the menu toggle below reveals it.
			ivRemoveFav.setVisibility(View.GONE);

			// setBackGround ignores position, so every bookee row in the dropdown is lime.
			setBackGround(position, llAddressView);

			tvAddressName.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// The context must be a MainActivity, otherwise the cast throws
					// ClassCastException.
					MainActivity
							.replaceFragment(
									(MainActivity) context,
									BookeeFragment.newInstance(BookeeFragment.TYPE_EDIT, bookee),
									"BookeeFragment", true);

				}
			});
		} else {

			ivRemoveFav.setVisibility(View.GONE);
			tvAddressName.setText("ADD NEW");
			tvAddressName.setGravity(Gravity.CENTER_VERTICAL
					| Gravity.CENTER_HORIZONTAL);
			llMenuView.setVisibility(View.GONE);

			llAddressView.setBackgroundColor(context.getResources().getColor(
					R.color.tcc_orange));

			tvAddressName.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// bookee is always null in this branch, so BookeeFragment gets 2 and a null
					// bookee.
					MainActivity.replaceFragment((MainActivity) context,
							BookeeFragment.newInstance(BookeeFragment.TYPE_ADD, bookee),
							"BookeeFragment", true);

				}
			});
		}

		// This listener is registered on every row. On the add-new row the menu is gone and the
		// icon hidden, so it cannot be reached there.
		ivRemoveFav.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				android.app.AlertDialog.Builder alert = new android.app.AlertDialog.Builder(
						context);
				alert.setTitle("Remove Favorite Bookee");
				alert.setMessage("Are you sure you want to remove this?");
				alert.setPositiveButton("YES",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								API.RemoveFavoriteBookee(context, bookee,
										removeFavoriteCallback(bookee));
							}
						});
				alert.setNegativeButton("NO", null);
				alert.create();
				alert.show();
			}
		});

		// Toggle the remove-favourite icon when the menu is clicked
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
	public View getView(int position, View convertView, ViewGroup parent) {
		return getConvertView(position, convertView, parent);
	}

	/**
	 * Success needs status 200, no exception and a non-null body. A 200 with a null body does
	 * nothing: no alert and no removal.
	 */
	private WebServiceRequest.Callback removeFavoriteCallback(final Bookee bookee) {
		return new WebServiceRequest.Callback() {

		@Override
		public void onResult(int responseCode, String responseString, Exception e) {
			if (responseCode == HttpURLConnection.HTTP_OK && e == null) {
				if (responseString != null) {
					Utils.showAlert(context, "Favourite removed",
							"Successfully removed favourite", "OK");

					// Removing shifts the later items down one place, and notifyDataSetChanged
					// makes the spinner rebind with the new positions.
					bookees.remove(bookee);
					notifyDataSetChanged();

				}
			} else {
				// Any status other than 200, or any exception, lands here with the same connection
				// message.
				Utils.showAlert(context, "Failed to delete favourite",
						"Check your internet connection", "OK");
			}

		}

	};
	}

	/**
	 * Builds the collapsed spinner view.
	 */
	private View getConvertView(int position, View convertView, ViewGroup parent) {
		View view = convertView;

		if (view == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.sp_view, parent, false);
		}

		// get current item to be displayed
		Bookee bookee = bookees.get(position);

		TextView tvAddressName = (TextView) view.findViewById(R.id.tvAddress);
		LinearLayout llMenuView = (LinearLayout) view
				.findViewById(R.id.llMenuView);
		LinearLayout llAddressView = (LinearLayout) view
				.findViewById(R.id.llAddressView);
		final ImageView ivRemoveFav = (ImageView) view
				.findViewById(R.id.ivRemoveFav);

		ImageView ivAddress = (ImageView) view.findViewById(R.id.ivAddress);
		Drawable starDrawable = context.getResources().getDrawable(
				R.drawable.full_star_fav);
		ivAddress.setImageDrawable(starDrawable);
		LinearLayout llAddressViewExtra = (LinearLayout) view
				.findViewById(R.id.llAddressViewExtra);
		llAddressViewExtra.setVisibility(View.GONE);
		
		int dp5 = (int) context.getResources().getDimension(R.dimen.padding);
		tvAddressName.setPadding(dp5, dp5, dp5, dp5);
		tvAddressName.setAllCaps(true);

		// A null selected item shows PASSENGERS on lime, and any other shows its name on green.
		if (bookee != null) {

			tvAddressName.setText(bookee.getName());
			tvAddressName.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);

			llAddressView.setBackgroundColor(context.getResources().getColor(
					R.color.tcc_green));
		} else {
	
			tvAddressName.setText("PASSENGERS");
			tvAddressName.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);

			llAddressView.setBackgroundColor(context.getResources().getColor(
					R.color.tcc_lime));
		}

		// The swipe listener takes over touches on the text. Right and left swipes slide the host
		// fragment, and a plain tap opens the dropdown.
		tvAddressName.setOnTouchListener(new OnSwipeTouchListener(context) {

			@Override
			public void onSwipeRight() {
				// For any fragment that is not a BookForFragment the cast throws
				// ClassCastException, and the catch then treats it as a SettingsFragment.
				try {
					((BookForFragment) fragment).slideToRight(spinner);
				} catch (Exception e) {
					((SettingsFragment) fragment).slideToRight(spinner);
				}

			}

			@Override
			public void onSwipeLeft() {
				// On a SettingsFragment a left swipe also calls slideToRight, so both directions
				// move it the same way.
				try {
					((BookForFragment) fragment).slideToLeft(spinner);
				} catch (Exception e) {
					((SettingsFragment) fragment).slideToRight(spinner);
				}
			}

			@Override
			public void onClick() {
				spinner.performClick();
			}
		});

		return view;
	}

	/**
	 * position is unused, so every row gets lime.
	 */
	private void setBackGround(int position, View row) {
		row.setBackgroundColor(context.getResources().getColor(R.color.tcc_lime));
	}
}
