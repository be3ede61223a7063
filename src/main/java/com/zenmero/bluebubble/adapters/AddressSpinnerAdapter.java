/*
 * Backs a pickup or drop-off address spinner owned by a HomeFragment or BookForFragment inside
 * MainActivity. getView draws the closed spinner as a coloured bar with a favourite icon.
 * getDropDownView routes each open-list row through getConvertView: non-favourite addresses
 * collapse to a hidden one-pixel row, and the null entry becomes an "ADD NEW", airport or driver
 * row. Row clicks hand the chosen address back to the owning fragment or start
 * EnterAddressActivity for a result. Removing a favourite calls the web service and, on success,
 * edits the shared address list and refreshes the spinner.
 */
package com.zenmero.bluebubble.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenmero.bluebubble.BookForFragment;
import com.zenmero.bluebubble.EnterAddressActivity;
import com.zenmero.bluebubble.HomeFragment;
import com.zenmero.bluebubble.MainActivity;
import com.zenmero.bluebubble.R;
import com.zenmero.bluebubble.models.Address;
import com.zenmero.bluebubble.utility.Utils;
import com.zenmero.bluebubble.views.DetachableSpinner;
import com.zenmero.bluebubble.webservice.API;
import com.zenmero.bluebubble.webservice.WebServiceRequest;

import java.net.HttpURLConnection;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AddressSpinnerAdapter extends BaseAdapter {
	/**
	 * Must be a MainActivity, because the constructor casts it into activity and throws
	 * ClassCastException for any other Context.
	 */
	private Context context;
	/**
	 * Layout resource used for the normal row in both getView and getConvertView; the collapsed
	 * row always uses R.layout.sp_view instead.
	 */
	private int viewSrc;
	/**
	 * Held by reference, so removeFavCallback removes from the caller's own list object. A null
	 * element stands for the "ADD NEW" / extra-options entry.
	 */
	private List<Address> addresses;
	/**
	 * Set true by the driver and airport row clicks just before notifyDataSetChanged, so the next
	 * getView paints the null entry green rather than orange. Every getConvertView bind resets it
	 * to false.
	 */
	private boolean hasClickedButton;
	private DetachableSpinner spinner;
	public static final int SP_TYPE_PICKUP = 1;
	public static final int SP_TYPE_DROP_OFF = 2;
	/**
	 * SP_TYPE_PICKUP or SP_TYPE_DROP_OFF. Most branches treat any value other than SP_TYPE_PICKUP
	 * as drop-off, but the HomeFragment long-click in getView acts only on the two exact values.
	 */
	private int favType;
	private Fragment fragment;
	private final MainActivity activity;
	public static final String tag = "AddressSpinnerAdapter";
	/**
	 * When non-null, the drop-down row whose id equals this address's id is collapsed unless that
	 * address is a favourite.
	 */
	private Address addressToDisable;

	public AddressSpinnerAdapter(Context context, int viewSrc,
			List<Address> addresses, int favType, DetachableSpinner spinner,
			Fragment fragment, Address addressToDisable) {
		this.context = context;
		// The cast happens here, so a wrong Context fails at construction rather than on first
		// click.
		this.activity = (MainActivity) context;
		this.viewSrc = viewSrc;
		this.addresses = addresses;
		this.favType = favType;
		this.spinner = spinner;
		this.fragment = fragment;
		this.addressToDisable = addressToDisable;
	}

	@Override
	public int getCount() {
		return addresses.size();
	}

	@Override
	public Address getItem(int position) {
		return addresses.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so the spinner can tell items apart only by position.
		return 0;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		View view = null;
		// Every branch of this nest ends in one of the same two outcomes. A non-null item that is
		// not a favourite gets a freshly inflated sp_view collapsed to one pixel and GONE. A
		// favourite, or the null entry, gets the full row from getAdjustedDropDownView at
		// WRAP_CONTENT height.
		if (addressToDisable != null) {
			if (addresses.get(position) != null) {
				if (addressToDisable.getId() != null) {
					if (addressToDisable.getId().equals(
							addresses.get(position).getId())) {
						if (!addresses.get(position).isFav()) {
							
							// A new sp_view is inflated rather than reusing convertView, so the
							// collapsed row never carries bindings from getConvertView.
							LayoutInflater inflater = (LayoutInflater) context
									.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
							view = inflater
									.inflate(R.layout.sp_view, parent, false);
							FrameLayout flMain = (FrameLayout) view.findViewById(R.id.flMain);
							flMain.setBackgroundColor(context.getResources().getColor(R.color.black_text_color));
							flMain.setVisibility(LinearLayout.GONE);
							// Only flMain is shrunk here, not the inflated root.
							adjustViewHeight(flMain, false);
						} else {
							view = getAdjustedDropDownView(position,
									convertView, parent);
							FrameLayout flMain = (FrameLayout) view.findViewById(R.id.flMain);
							flMain.setVisibility(LinearLayout.VISIBLE);
							adjustViewHeight(view, true);
						}
					} else {
						if (addresses.get(position) != null) {
							view = setVisibilityIfFavorite(addresses.get(position), position, convertView, parent);
						} else {
							view = getAdjustedDropDownView(position,
									convertView, parent);
							FrameLayout flMain = (FrameLayout) view.findViewById(R.id.flMain);
							flMain.setVisibility(LinearLayout.VISIBLE);
							adjustViewHeight(view, true);
						}
					}
				} else {
					if (addresses.get(position) != null) {
						view = setVisibilityIfFavorite(addresses.get(position), position, convertView, parent);
					} else {
						view = getAdjustedDropDownView(position, convertView,
								parent);
						FrameLayout flMain = (FrameLayout) view.findViewById(R.id.flMain);
						flMain.setVisibility(LinearLayout.VISIBLE);
						adjustViewHeight(view, true);
					}
				}
			} else {
				if (addresses.get(position) != null) {
					view = setVisibilityIfFavorite(addresses.get(position), position, convertView, parent);
				} else {
					view = getAdjustedDropDownView(position, convertView, parent);
					FrameLayout flMain = (FrameLayout) view.findViewById(R.id.flMain);
					flMain.setVisibility(LinearLayout.VISIBLE);
					adjustViewHeight(view, true);
				}
			}
		} else {
			if (addresses.get(position) != null) {
				view = setVisibilityIfFavorite(addresses.get(position), position, convertView, parent);
			} else {
				view = getAdjustedDropDownView(position, convertView, parent);
				FrameLayout flMain = (FrameLayout) view.findViewById(R.id.flMain);
				flMain.setVisibility(LinearLayout.VISIBLE);
				adjustViewHeight(view, true);
			}
		}
		
		return view;
	}

	/**
	 * Decides between the collapsed row and the full row by address.isFav(). address must be
	 * non-null, because isFav() is called on it directly.
	 */
	private View setVisibilityIfFavorite(Address address, int position,
			View convertView, ViewGroup parent) {
		
		View view;
		
		if (!address.isFav()) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater
					.inflate(R.layout.sp_view, parent, false);
			FrameLayout flMain = (FrameLayout) view.findViewById(R.id.flMain);
			flMain.setBackgroundColor(context.getResources().getColor(R.color.black_text_color));
			flMain.setVisibility(LinearLayout.GONE);
			adjustViewHeight(flMain, false);
		} else {
			view = getAdjustedDropDownView(position,
					convertView, parent);
			FrameLayout flMain = (FrameLayout) view.findViewById(R.id.flMain);
			flMain.setVisibility(LinearLayout.VISIBLE);
			adjustViewHeight(view, true);
		}
		return view;
	}

	/**
	 * The one-pixel height hides the row inside the open list while keeping its position, so
	 * spinner positions still line up with the list indexes. The view must already have layout
	 * params, which inflating with a parent supplies.
	 */
	private void adjustViewHeight(View view, boolean isFav) {
		ViewGroup.LayoutParams lp = view.getLayoutParams();
		if (isFav) {
			lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		} else {
			lp.height = 1;
		}
		view.setLayoutParams(lp);
	}

	/**
	 * Binds the row through getConvertView, then recolours the address strip. Even positions get
	 * tcc_list_green_1 and odd positions get tcc_list_green_2; for example, position 3 gives 3 % 2
	 * = 1, so green_2. The null entry is orange with its menu hidden.
	 */
	private View getAdjustedDropDownView(int position, View convertView,
			ViewGroup parent) {
		
		View view = getConvertView(position, convertView, parent);
		
		LinearLayout llMenuView = (LinearLayout) view
				.findViewById(R.id.llMenuView);
		LinearLayout llAddress = (LinearLayout) view
				.findViewById(R.id.llAddressView);
		Address address = addresses.get(position);
		if (address == null) {
			llMenuView.setVisibility(LinearLayout.GONE);
			llAddress.setBackgroundColor(context.getResources().getColor(
					R.color.tcc_orange));
		} else {
			llMenuView.setVisibility(LinearLayout.VISIBLE);
			if (position % 2 == 0) {
				llAddress.setBackgroundColor(context.getResources().getColor(
						R.color.tcc_list_green_1));
			} else {
				llAddress.setBackgroundColor(context.getResources().getColor(
						R.color.tcc_list_green_2));
			}
		}
		return view;
	}

	/**
	 * Opens EnterAddressActivity to enter a new address, called with a null address and addToFav
	 * true from the "ADD NEW" row. The drop-down is closed first and the fragment's
	 * add-to-favourite icon is hidden before the intent is sent.
	 */
	private void callEnterAddFragment(Address address, boolean addToFav) {
		spinner.onDetachedFromWindow();
		if (fragment instanceof HomeFragment) {
			((HomeFragment) fragment).hideAddToFavoriteIcon();
		} else if (fragment instanceof BookForFragment) {
			((BookForFragment) fragment).hideAddToFavoriteIcon();
		}
		
		Intent intent = new Intent(context, EnterAddressActivity.class);
		intent.putExtra("extra.address", address);
		intent.putExtra("extra.city", activity.getCity());
		intent.putExtra("extra.add.fav", addToFav);

		// The fleet id extra is added only when the activity has a current fleet, so the receiving
		// activity may find it absent.
		if (activity.getCurrentFleet() != null) {
			intent.putExtra("extra.address.fleet.id", activity
					.getCurrentFleet().getId());
		}
		
		intent.putExtra(
				"extra.fav.location",
				favType == SP_TYPE_PICKUP ? EnterAddressActivity.FAV_TYPE_PICKUP
						: EnterAddressActivity.FAV_TYPE_DROP_OFF);
		// Request codes: pickup 101 (home) / 301 (book for), drop-off 102 (home) / 302 (book for)
		activity.startActivityForResult(
					intent,
					favType == SP_TYPE_PICKUP ? 
						(fragment instanceof HomeFragment ? 101 : 301 ) 
							: (fragment instanceof HomeFragment ? 102 : 302));
		
	}

	/**
	 * Binds a drop-down row, reusing convertView when given. Listeners are re-attached on every
	 * bind, so each click captures this row's position and address rather than those of an earlier
	 * use of the view.
	 */
	private View getConvertView(final int position, View convertView,
			ViewGroup parent) {
		View view = convertView;
		final Address address = addresses.get(position);
		if (view == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(viewSrc, parent, false);
		}
		
		TextView tvAddressName = (TextView) view.findViewById(R.id.tvAddress);
		final LinearLayout llMenuView = (LinearLayout) view
				.findViewById(R.id.llMenuView);
		LinearLayout llAddress = (LinearLayout) view
				.findViewById(R.id.llAddressView);
		LinearLayout llWhiteView = (LinearLayout) view
				.findViewById(R.id.llWhiteView);
		LinearLayout llAddressViewExtra = (LinearLayout) view
				.findViewById(R.id.llAddressViewExtra);
		final ImageView ivRemoveFav = (ImageView) view
				.findViewById(R.id.ivRemoveFav);
		final ImageView ivAddress = (ImageView) view
				.findViewById(R.id.ivAddress);
		ImageView ivPlane = (ImageView) view.findViewById(R.id.plane);
		LinearLayout whteLine = (LinearLayout) view.findViewById(R.id.whteLine);
		TextView tvAddresssPlaces = (TextView) view.findViewById(R.id.tvAddresssPlaces);
		LinearLayout llDriver = (LinearLayout) view.findViewById(R.id.llDriver);
		LinearLayout llAirport = (LinearLayout) view.findViewById(R.id.llAirport);
		
		// Resetting here means a flag set by a driver or airport click lasts only until the next
		// drop-down bind.
		hasClickedButton = false;
		
		// The favourite icon and white spacer are always hidden in the open list; only getView
		// shows the icon.
		ivAddress.setVisibility(LinearLayout.GONE);
		llWhiteView.setVisibility(LinearLayout.GONE);
		int padding = (int) context.getResources().getDimension(R.dimen.padding);
		tvAddressName.setPadding(padding, padding, padding, padding);
		 tvAddressName.setAllCaps(true);
		 
		
		// A real address shows its display text left-aligned on alternating green. The null entry
		// shows "ADD NEW" centred on orange and opens the extra-options panel.
		if (address != null) {
			tvAddressName.setText(addresses.get(position).getDisplayAddress());
			tvAddressName.setGravity(Gravity.CENTER_VERTICAL
					| Gravity.LEFT);
			 setBackGround(position, tvAddressName); 
			llAddressViewExtra.setVisibility(LinearLayout.GONE);
			llAddress.setVisibility(LinearLayout.VISIBLE);
		} else {
			tvAddressName.setText("ADD NEW");
			tvAddressName.setGravity(Gravity.CENTER);
			tvAddressName.setBackgroundColor(context.getResources().getColor(
					R.color.tcc_orange));
			if (fragment instanceof HomeFragment) {
				// For pickup spinners the extra panel keeps only the airport option. The driver
				// option, divider, address strip and menu are all hidden, and the label reads
				// "Airport Pick Up".
				if (favType == SP_TYPE_PICKUP) {
					llAddressViewExtra.setVisibility(LinearLayout.VISIBLE);
					whteLine.setVisibility(LinearLayout.GONE);
					llDriver.setVisibility(LinearLayout.GONE);
					llAddress.setVisibility(LinearLayout.GONE);
					llMenuView.setVisibility(LinearLayout.GONE);
					tvAddresssPlaces.setText("Airport Pick Up");
					tvAddresssPlaces.setGravity(Gravity.LEFT);
					tvAddresssPlaces.setTextAppearance(activity,
							android.R.style.TextAppearance_Medium);
				} else {
					// For drop-off spinners the extra panel is shown without hiding the driver or
					// airport options, and only the address strip is hidden.
					llAddressViewExtra.setVisibility(LinearLayout.VISIBLE);
					llAddress.setVisibility(LinearLayout.GONE);
				}
			} else if (fragment instanceof BookForFragment) {
				if (favType == SP_TYPE_PICKUP) {
					llAddressViewExtra.setVisibility(LinearLayout.VISIBLE);
					whteLine.setVisibility(LinearLayout.GONE);
					llDriver.setVisibility(LinearLayout.GONE);
					llAddress.setVisibility(LinearLayout.GONE);
					llMenuView.setVisibility(LinearLayout.GONE);
					tvAddresssPlaces.setText("Airport Pick Up");
					tvAddresssPlaces.setGravity(Gravity.LEFT);
					tvAddresssPlaces.setTextAppearance(activity,
							android.R.style.TextAppearance_Medium);
				} else {
					llAddressViewExtra.setVisibility(LinearLayout.VISIBLE);
					llAddress.setVisibility(LinearLayout.GONE);
				}
			}
		}

		llDriver.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					// The flag is set before notifyDataSetChanged so the refresh already sees it,
					// and the dialog is closed first so the fragment update happens with the list
					// dismissed.
					hasClickedButton = true;
					spinner.onDetachedFromWindow();
					notifyDataSetChanged();
					// Placeholder drop-off meaning the passenger will tell the driver
					JSONObject objTellDriver = new JSONObject(
							"{\"FavouriteID\":\"123456-1e56-46ae-956f-03af6d222926\",\"Number\":\"\",\"Street\":\"I'LL TELL THE DRIVER\",\"Designation\":\"\",\"Suburb\":\"\",\"City\":\"\",\"IconID\":-1,\"FleetID\":\"fb28a190-2435-43ee-a745-ffa7a08799cc\"}");
					// Built from the fixed JSON object and always passed to the fragment as a
					// drop-off address, whatever favType is. A JSONException is only logged, so
					// nothing is set if parsing fails.
					Address driveAddress = new Address(objTellDriver, true);
					if (fragment instanceof HomeFragment) {
						((HomeFragment) fragment).setDropOffAddress(driveAddress);
					} else if (fragment instanceof BookForFragment) {
						((BookForFragment) fragment).setDropOffAddress(driveAddress, false);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		});

		llAirport.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				hasClickedButton = true;
				spinner.onDetachedFromWindow();
				notifyDataSetChanged();
				// Pickup spinners call the fragment's airport-pickup setter and drop-off spinners
				// the airport drop-off setter. Any fragment that is not a HomeFragment is cast to
				// BookForFragment.
				if (fragment instanceof HomeFragment) {
					if (favType == SP_TYPE_PICKUP) {
						((HomeFragment) fragment).setUserAirportAddressPickup();
					} else {
						((HomeFragment) fragment).setUserAirportAddress();
					}
				}else{
					if (favType == SP_TYPE_PICKUP) {
						((BookForFragment) fragment).setUserAirportAddressPickup();
					} else {
						((BookForFragment) fragment).setUserAirportAddress();
					}
				}
			}
		});

		tvAddressName.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The null entry starts EnterAddressActivity with addToFav true. A real address is
				// selected at this position, the list is closed, and the address goes to the
				// fragment's pickup or drop-off setter according to favType.
				if (address == null) {
					callEnterAddFragment(address, true);
				} else {
					
						// The selection is set before the dialog is closed so the closed view
						// redraws with this item after notifyDataSetChanged.
						spinner.setSelection(position);
					spinner.onDetachedFromWindow();
					notifyDataSetChanged();
					Drawable starDrawable = context.getResources()
					.getDrawable(R.drawable.full_star_fav);
					ivAddress.setImageDrawable(starDrawable);
					if(fragment instanceof HomeFragment){
						if (favType == SP_TYPE_PICKUP) {
							((HomeFragment)fragment).setPickupAddress(address);
						} else {
							((HomeFragment)fragment).setDropOffAddress(address);
						}
					}else if (fragment instanceof BookForFragment) {
						if (favType == SP_TYPE_PICKUP) {
							((BookForFragment)fragment).setPickupAddress(address, true);
						} else {
							((BookForFragment)fragment).setDropOffAddress(address, false);
						}
					}
					
				}
			}
		});

		llMenuView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Tapping the menu area toggles the remove-favourite icon, which starts hidden on
				// each bind.
				if (ivRemoveFav.getVisibility() == LinearLayout.VISIBLE)
					ivRemoveFav.setVisibility(LinearLayout.GONE);
				else
					ivRemoveFav.setVisibility(LinearLayout.VISIBLE);
			}
		});

		ivRemoveFav.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The server call is made only for a non-null favourite and only after the user
				// confirms YES. Other cases show an alert and change nothing.
				if (address != null) {
					if (address.isFav()) {
						AlertDialog.Builder alert = new AlertDialog.Builder(
								context);
						alert.setTitle("Remove to favourite");
						alert.setMessage("Are you sure you want to remove this to your favourite");
						alert.setPositiveButton("YES",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										API.RemoveFaveLocation(context,
												address, removeFavCallback(address));
									}
								});
						alert.setNegativeButton("NO", null);
						alert.create();
						alert.show();
					} else {
						Utils.showAlert(context,
								"Unable to remove favourite",
								"Not a favourite address", "OK");
					}
				} else {
					Utils.showAlert(context, "Unable to remove to favourite",
							"Not a valid address", "OK");
				}
			}
		});
		// Hidden on every bind, so a recycled row never opens with the remove icon already
		// showing.
		ivRemoveFav.setVisibility(LinearLayout.GONE);
		return view;
	}

	/**
	 * Same even/odd colour rule as getAdjustedDropDownView, applied to the text view instead of
	 * the strip.
	 */
	private void setBackGround(int position, TextView tvRow) {

		if (position % 2 == 0) {
			tvRow.setBackgroundColor(context.getResources().getColor(
					R.color.tcc_list_green_1));
		} else {
			tvRow.setBackgroundColor(context.getResources().getColor(
					R.color.tcc_list_green_2));
		}
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view = convertView;
		final Address address = addresses.get(position);
		if (view == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(viewSrc, parent, false);
		}
		
		TextView tvAddressName = (TextView) view.findViewById(R.id.tvAddress);
		LinearLayout llAddress = (LinearLayout) view
				.findViewById(R.id.llAddressView);
		LinearLayout llAddressViewExtra = (LinearLayout) view
				.findViewById(R.id.llAddressViewExtra);
		final ImageView ivAddress = (ImageView) view
				.findViewById(R.id.ivAddress);
		
		llAddressViewExtra.setVisibility(LinearLayout.GONE);
		tvAddressName.setAllCaps(true);
		// A long press marks the icon as favourite and asks the fragment to add the spinner's
		// current address as a pickup or drop-off favourite.
		ivAddress.setOnLongClickListener(new OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				if (fragment instanceof HomeFragment) {
					if (favType == SP_TYPE_DROP_OFF) {
						Drawable starDrawable = activity.getResources()
								.getDrawable(R.drawable.full_star_fav);
						ivAddress.setImageDrawable(starDrawable);
						((HomeFragment) fragment).addToFavourite(spinner, EnterAddressActivity.FAV_TYPE_DROP_OFF);
					} else if (favType == SP_TYPE_PICKUP) {
						Drawable starDrawable = activity.getResources()
								.getDrawable(R.drawable.full_star_fav);
						ivAddress.setImageDrawable(starDrawable);
						((HomeFragment) fragment).addToFavourite(spinner, EnterAddressActivity.FAV_TYPE_PICKUP);
					}
				}else if (fragment instanceof BookForFragment) {
					if (favType == SP_TYPE_PICKUP) {
						Drawable starDrawable = activity.getResources()
								.getDrawable(R.drawable.full_star_fav);
						ivAddress.setImageDrawable(starDrawable);
						((BookForFragment) fragment).addToFavourite(spinner, EnterAddressActivity.FAV_TYPE_PICKUP);
					} else{
						Drawable starDrawable = activity.getResources()
								.getDrawable(R.drawable.full_star_fav);
						ivAddress.setImageDrawable(starDrawable);
						((BookForFragment) fragment).addToFavourite(spinner, EnterAddressActivity.FAV_TYPE_DROP_OFF);
					}
				}
				return true;
			}
		});
		
		// A real address gives a green bar, with the full star if it is a favourite or the
		// add-favourite icon if not. The null entry starts orange and turns green if a driver or
		// airport click set hasClickedButton, or if the fragment's pickup or drop-off text is
		// non-empty.
		if (address != null) {
			llAddress.setBackgroundColor(context.getResources().getColor(
					R.color.tcc_green));
			tvAddressName.setText("");
			if (address.isFav()) {
				Drawable starDrawable = activity.getResources()
						.getDrawable(R.drawable.full_star_fav);
				ivAddress.setImageDrawable(starDrawable);
			} else {
				Drawable addFavDrawable = activity.getResources()
						.getDrawable(R.drawable.ic_fav_add);
				ivAddress.setImageDrawable(addFavDrawable);
			}
		} else {
			llAddress.setBackgroundColor(context.getResources().getColor(
					R.color.tcc_orange));
			if (hasClickedButton) {
				llAddress.setBackgroundColor(context.getResources().getColor(
						R.color.tcc_green));
			}
			if (favType == SP_TYPE_PICKUP) {
					tvAddressName.setText("");

				if (fragment instanceof HomeFragment) {
					String textVal = ((HomeFragment) fragment)
							.getPickupText();
					if (!TextUtils.isEmpty(textVal)) {
						llAddress.setBackgroundColor(context.getResources()
								.getColor(R.color.tcc_green));
					}
					// Only a HomeFragment pickup spinner updates the map here, and it passes the
					// null address.
					Utils.setMapPickUp(activity, address,
								((HomeFragment) fragment).getMap());
				} else if (fragment instanceof BookForFragment) {
					String textVal = ((BookForFragment) fragment).getPickupText();
					if (!TextUtils.isEmpty(textVal)) {
						llAddress.setBackgroundColor(context.getResources()
								.getColor(R.color.tcc_green));
					}
				}
			} else {
					tvAddressName.setText("");
				if (fragment instanceof HomeFragment) {
					String textVal = ((HomeFragment) fragment)
							.getDropOffText();
					if (!TextUtils.isEmpty(textVal)) {
						llAddress.setBackgroundColor(context.getResources()
								.getColor(R.color.tcc_green));
					}
				} else if (fragment instanceof BookForFragment) {
					String textVal = ((BookForFragment) fragment).getDropOffText();
					if (!TextUtils.isEmpty(textVal)) {
						llAddress.setBackgroundColor(context.getResources()
								.getColor(R.color.tcc_green));
					}
				}

			}
		}

		// Tapping the icon hides the keyboard and then opens the drop-down, since the closed view
		// has no other visible content.
		ivAddress.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Utils.hideKeyboard(activity);
				spinner.performClick();
				
			}
		});
		
		// Forces a re-measure and redraw, because visibility and height may have changed on a
		// reused view.
		view.requestLayout();
		view.invalidate();
		return view;
	}

	/**
	 * Builds the callback for API.RemoveFaveLocation. It removes the address only on HTTP 200 with
	 * no exception and a non-null response. HTTP 401 logs the user out, and any other code or an
	 * exception shows a connection error. A 200 with a null response does nothing.
	 */
	private WebServiceRequest.Callback removeFavCallback(final Address address) {
		return new WebServiceRequest.Callback() {

		@Override
		public void onResult(int responseCode, String response, Exception ex) {
			if (responseCode == HttpURLConnection.HTTP_OK && ex == null) {
				if (response != null) {
					Utils.showAlert(context, "Favourite removed",
							"Successfully removed favourite", "OK");
					// List.remove matches by equals(), so an address equal to another element
					// removes the first match.
					addresses.remove(address);
					notifyDataSetChanged();
					// After removal, one remaining item is selected automatically. With two
					// remaining, item 0 is selected only when it is not a favourite; for example,
					// with the list [plain address, favourite] position 0 is selected.
					if (addresses.size() == 1) {
						spinner.setSelection(0, true);
					} else if (addresses.size() == 2) {
						if (addresses.get(0).isFav() == false) {
							spinner.setSelection(0, true);
						}
					}
				}
			} else if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
				activity.logout();
			} else {
				Utils.showAlert(context, "Failed to remove location",
						"Check your internet connection first", "OK");
			}
		}

	};
	}
}
