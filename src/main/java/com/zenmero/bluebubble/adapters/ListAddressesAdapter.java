/*
 * Renders addresses as single text rows from the layout id given to the constructor. Each row
 * shows the display address in capitals with a location pin on the left, equal padding on every
 * side and a green background, and a view passed in for reuse is filled again instead of inflating
 * a new row.
 */
package com.zenmero.bluebubble.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zenmero.bluebubble.R;
import com.zenmero.bluebubble.models.Address;

import java.util.List;

public class ListAddressesAdapter extends ArrayAdapter<Address> {

	private Context context;
	private int viewSrc, margin;
	private List<Address> addresses;

	private int locPin = R.drawable.ic_loc_pin;

	public ListAddressesAdapter(Context context, int viewSrc, List<Address> addresses) {
		super(context, viewSrc, addresses);
		this.context = context;
		this.viewSrc = viewSrc;
		this.addresses = addresses;

		// getDimension returns pixels for this device, and the cast truncates the fraction.
		margin = (int) context.getResources().getDimension(R.dimen.margin);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;

		if (row == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(viewSrc, parent, false);
		}

		TextView tvRow = (TextView) row.findViewById(R.id.tv_row);
		// String concatenation turns a null display address into the text "null" instead of
		// throwing.
		tvRow.setText("" + addresses.get(position).getDisplayAddress());
		// The padding is read on every bind and used both for the gap to the icon and for all four
		// sides of the text.
		int padding = (int) context.getResources().getDimension(R.dimen.padding);
		tvRow.setAllCaps(true);
		tvRow.setCompoundDrawablePadding(padding);
		tvRow.setPadding(padding, padding, padding, padding);
		// With intrinsic bounds, the pin is drawn at its own size on the left side only.
		tvRow.setCompoundDrawablesWithIntrinsicBounds(locPin, 0, 0, 0);

		tvRow.setBackgroundColor(context.getResources().getColor(R.color.tcc_green));

		return row;
	}

}
