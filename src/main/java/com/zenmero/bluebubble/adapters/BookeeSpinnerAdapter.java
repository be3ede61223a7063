/*
 * Backs a spinner of Bookee entries for the booking screen, where a null entry is an add-new row.
 * getConvertView inflates the closed view from sp_view_edit and fills nothing in. getDropDownView
 * builds dropdown rows carrying the name on alternating green bands. Tapping the add-new row opens
 * BookeeFragment with bookeeType. Tapping a bookee selects it, calls the spinner's
 * onDetachedFromWindow and, on a BookForFragment, passes on the name and phone number. A menu
 * toggle reveals a remove icon whose confirmed removal goes through API.RemoveFavoriteBookee to
 * the shared removeFavoriteCallback.
 */
package com.zenmero.bluebubble.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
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

import com.zenmero.bluebubble.BookForFragment;
import com.zenmero.bluebubble.BookeeFragment;
import com.zenmero.bluebubble.MainActivity;
import com.zenmero.bluebubble.R;
import com.zenmero.bluebubble.models.Bookee;
import com.zenmero.bluebubble.utility.Utils;
import com.zenmero.bluebubble.views.DetachableSpinner;
import com.zenmero.bluebubble.webservice.API;
import com.zenmero.bluebubble.webservice.WebServiceRequest;

import java.net.HttpURLConnection;
import java.util.List;

public class BookeeSpinnerAdapter extends BaseAdapter {
	public static final String tag = "BookeeSpinnerAdapter";
	private Context context;
	private List<Bookee> bookees;
	private DetachableSpinner spinner;
	private Fragment fragment;
	/**
	 * Passed as the first argument to BookeeFragment.newInstance when the add-new row is tapped.
	 */
	private int bookeeType;
	private int lastFocussedPosition = 0;

	private Handler handler = new Handler();

	public BookeeSpinnerAdapter(Context context, List<Bookee> bookees,
			DetachableSpinner spinner, Fragment fragment, int bookeeType) {
		super();
		this.context = context;
		this.bookees = bookees;
		this.spinner = spinner;
		this.fragment = fragment;
		this.bookeeType = bookeeType;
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
		return 0;
	}

	@Override
	public View getDropDownView(final int position, View convertView,
			ViewGroup parent) {
		// Recycled rows keep the listeners and visibility of their previous bind, so each bind
		// below sets menu visibility, background and all three click listeners again.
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

		LinearLayout llWhiteView = (LinearLayout) view
				.findViewById(R.id.llAddressViewExtra);
		llWhiteView.setVisibility(View.GONE);

		// The variable is reused so that the llAddressViewExtra panel, the llWhiteView panel and
		// the address icon all end up hidden.
		llWhiteView = (LinearLayout) view.findViewById(R.id.llWhiteView);
		ivAddress.setVisibility(View.GONE);
		llWhiteView.setVisibility(View.GONE);

		int dp5 = (int) context.getResources().getDimension(R.dimen.padding);
		tvAddressName.setPadding(dp5, dp5, dp5, dp5);
		tvAddressName.setAllCaps(true);

		// A null bookee stands for the "ADD NEW" entry

		if (bookee != null) {

			tvAddressName.setText(bookee.getName());
			tvAddressName.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);

			llMenuView.setVisibility(View.VISIBLE);

			// Alternates by position, e.g. 0 gets green_1 and 1 gets green_2.
			setBackGround(position, llAddressView);
			
		} else {
			tvAddressName.setText("ADD NEW");
			tvAddressName.setGravity(Gravity.CENTER_VERTICAL
					| Gravity.CENTER_HORIZONTAL);

			llMenuView.setVisibility(View.GONE);

			llAddressView.setBackgroundColor(context.getResources().getColor(
					R.color.tcc_orange));
		}

		// The remove dialog captures this bind's bookee, which the YES handler hands on to the API
		// call and its callback.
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
		
		tvAddressName.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// bookee is the final value captured at bind time, so each row's branch is fixed
				// until the row is bound again.
				if (bookee == null) {
					MainActivity.replaceFragment(
							(MainActivity) context,
							BookeeFragment.newInstance(bookeeType, null),
							"BookeeFragment", true);

				} else {
					// The selection is set first so the closed spinner shows this bookee.
					// onDetachedFromWindow is then invoked directly, which on a stock Spinner
					// dismisses its open popup.
					spinner.setSelection(position);
					spinner.onDetachedFromWindow();
					// Fragments of any other type only get the selection.
					if (fragment instanceof BookForFragment)
						((BookForFragment) fragment).setBookeeInfo(
								bookee.getName(), bookee.getPhoneNumber());

				}
			}

		});

		// Hiding the icon last means every bind, recycled or new, starts with it hidden until the
		// menu is toggled.
		ivRemoveFav.setVisibility(View.GONE);

		return view;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return getConvertView(position, convertView, parent);
	}

	/**
	 * Status 200 with no exception and a non-null body removes the row. A 200 with a null body
	 * does nothing.
	 */
	private WebServiceRequest.Callback removeFavoriteCallback(final Bookee bookee) {
		return new WebServiceRequest.Callback() {

		@Override
		public void onResult(int responseCode, String responseString, Exception e) {
			if (responseCode == HttpURLConnection.HTTP_OK && e == null) {
				if (responseString != null) {
					Utils.showAlert(context, "Favourite removed",
							"Successfully removed favourite", "OK");

					// Removing shifts later items down, and notifyDataSetChanged makes the spinner
					// rebind with the new positions.
					bookees.remove(bookee);
					notifyDataSetChanged();

				}
			} else if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
				// getActivity returns null for a detached fragment, so instanceof fails and no
				// logout happens.
				if (fragment.getActivity() instanceof MainActivity)
					((MainActivity) fragment.getActivity()).logout();
			} else {
				// Any other status, or an exception, shows the same connection message.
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
		// The closed view is returned without being filled. The bookee lookup below has no effect
		// on it, except that it throws for a position outside the list.
		View view = convertView;

		if (view == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.sp_view_edit, parent, false);
		}

		// get current item to be displayed
		Bookee bookee = bookees.get(position);

		return view;
	}

	private void setBackGround(int position, View row) {
		if (position % 2 == 0)
			row.setBackgroundColor(context
					.getResources().getColor(R.color.tcc_list_green_1));
		else
			row.setBackgroundColor(context
					.getResources().getColor(R.color.tcc_list_green_2));
	}
}
