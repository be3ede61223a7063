/*
 * Backs a spinner of strings, filling the TextView tv_row of the given layout with upper-cased
 * text and uniform padding. getView and getDropDownView both go through getConvertView, which
 * reuses or inflates the row. Only getView then paints an alternating background, so the closed
 * spinner is striped while dropdown rows keep the layout's own background.
 */
package com.zenmero.bluebubble.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zenmero.bluebubble.R;

import java.util.List;

public class AlternateSpinnerAdapter extends ArrayAdapter<String> {

	private int viewSrc;
	private List<String>strs;
	private Context context;
	
	public AlternateSpinnerAdapter(Context context, int viewSrc, List<String> strs) {
		super(context, viewSrc, strs);
		this.context=context;
		this.viewSrc = viewSrc;
		this.strs = strs;
	}
	
	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return getConvertView(position, convertView, parent);
	}
	
	/**
	 * The layout passed as viewSrc must contain a TextView with id tv_row, or the setText call
	 * below fails on a null view.
	 */
	private View getConvertView(int position, View convertView, ViewGroup parent) {
		View view = convertView;

		if (view == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(viewSrc, parent, false);
		}

		TextView tvRow = (TextView) view.findViewById(R.id.tv_row);

	
		// Concatenating with an empty string shows a null entry as the text "null" instead of
		// throwing.
		tvRow.setText("" + strs.get(position));

		int dp5 = (int) context.getResources().getDimension(
				R.dimen.padding);
		tvRow.setPadding(dp5, dp5, dp5, dp5);

		tvRow.setAllCaps(true);
		return view;
	}

	private void setBackGround(int position, TextView tvRow) {
		// Even positions get lime and odd ones green, e.g. 0 and 2 lime, 1 green.
		if (position % 2 == 0)
			tvRow.setBackgroundColor(context
					.getResources().getColor(R.color.tcc_lime));
		else
			tvRow.setBackgroundColor(context
					.getResources().getColor(R.color.tcc_list_green_1));

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = getConvertView(position, convertView, parent);
		TextView tvRow = (TextView) view.findViewById(R.id.tv_row);
		setBackGround(position, tvRow);

		return view;
	}

}
