/*
 * Spinner adapter over a list of places in which a null entry acts as a header. In the closed
 * spinner, that entry reads PLACE MARKS on orange, and real places show their name on green. In
 * the drop-down, the null entry collapses to a one-pixel row while real places get wrap-content
 * height. Every drop-down row has its extra address section hidden.
 */
package com.zenmero.bluebubble.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenmero.bluebubble.R;
import com.zenmero.bluebubble.models.Place;

import java.util.List;

public class PlaceMarkAdapter extends BaseAdapter {

	private final Context context;
	private final List<Place> places;
	
	/**
	 * The list is kept by reference, so changes made by the caller appear after
	 * notifyDataSetChanged.
	 */
	public PlaceMarkAdapter(Context context, List<Place> places) {
		this.places = places;
		this.context = context;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if(v==null) {
            LayoutInflater vi = LayoutInflater.from(context);
            v = vi.inflate(R.layout.sp_view, parent, false);
        }
        // Drop-down rows use no holder: views are looked up on every call, and the green
        // background and hidden extra section are reapplied each time.
        TextView tvPlace = (TextView) v.findViewById(R.id.tvAddress);
        FrameLayout llPlaceView = (FrameLayout)v.findViewById(R.id.flMain);
        LinearLayout llPlace = (LinearLayout)v.findViewById(R.id.llAddressView);
        llPlace.setBackgroundColor(context.getResources().getColor(R.color.tcc_green));
        LinearLayout llPlaceExtraView = (LinearLayout)v.findViewById(R.id.llAddressViewExtra);
        llPlaceExtraView.setVisibility(View.GONE);

        // A null entry leaves whatever text a recycled row had, but the row is shrunk to 1 pixel
        // so it is barely visible.
        if (places.get(position) != null) {
            tvPlace.setText(places.get(position).getName());
            adjustViewHeight(llPlaceView, true);
        } else {
            adjustViewHeight(llPlaceView, false);
        }

        return v;
	}
    /**
     * Sets the layout height to WRAP_CONTENT or to 1 pixel and reapplies the params so the change
     * takes effect; the view must already have layout params.
     */
    private void adjustViewHeight(View view, boolean show) {
	    ViewGroup.LayoutParams params = view.getLayoutParams();
	    if (show) {
            params.height = LinearLayout.LayoutParams.WRAP_CONTENT;
        } else {
            params.height = 1;
        }
        view.setLayoutParams(params);
    }
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final Place place = places.get(position);
        final ViewHolder holder;

        if(convertView == null){
            LayoutInflater mInflater = LayoutInflater.from(context);
            convertView = mInflater.inflate(R.layout.sp_view, parent, false);
            
            // The extra address section is hidden once at inflation, and recycled rows keep it
            // hidden.
            LinearLayout llPlaceExtraView = (LinearLayout)convertView.findViewById(R.id.llAddressViewExtra);
            llPlaceExtraView.setVisibility(View.GONE);

            holder = new ViewHolder();
            holder.name = (TextView)convertView.findViewById(R.id.tvAddress);
     		holder.llPlace = (LinearLayout)convertView.findViewById(R.id.llAddressView);
               holder.ivPin = (ImageView)convertView.findViewById(R.id.ivPin);
            convertView.setTag(holder);
        }else{
            holder = (ViewHolder)convertView.getTag();
        }
        
        if (place == null) {
        	holder.name.setText("PLACE MARKS");
            holder.llPlace.setBackgroundColor(context.getResources().getColor(R.color.tcc_orange));
         } else {
        	holder.name.setText(place.getName());
            holder.llPlace.setBackgroundColor(context.getResources().getColor(R.color.tcc_green));
        }

		return convertView;
	}

	@Override
	public int getCount() {
		return places.size();
	}

	@Override
	public Place getItem(int position) {
		return places.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

    static class ViewHolder {
        TextView name;
        LinearLayout llPlace;
        ImageView ivPin;
    }
}
