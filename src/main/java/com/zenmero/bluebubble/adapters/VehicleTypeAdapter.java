/*
 * Supplies spinner rows for a list of labels, each shown upper-cased in small white text with one
 * of four vehicle icons on its left, chosen by row position. getView and getDropDownView both
 * build the row through getConvertView, which reuses or inflates the layout and fills its tv_row
 * text view. The drop-down path then adds an alternating background through setBackGround.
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

public class VehicleTypeAdapter extends ArrayAdapter<String> {

    private Context context;
    private int viewSrc;
    private List<String> strs;
    /**
     * Indexed directly by row position, so the list given to the constructor must hold at most
     * four labels; a fifth row would read past the end of this array.
     */
    private int[] imgSrc = { R.drawable.vehicle_type1, R.drawable.vehicle_type2,
                R.drawable.vehicle_type3, R.drawable.vehicle_type4 };

    public VehicleTypeAdapter(Context context, int viewSrc, List<String> strs) {
        super(context, viewSrc, strs);
        this.context = context;
        this.viewSrc = viewSrc;
        this.strs = strs;
    }

    @Override
    public View getDropDownView(final int position, View convertView, ViewGroup parent) {
        View view = getConvertView(position, convertView, parent);
        final TextView tvRow = (TextView) view.findViewById(R.id.tv_row);
        tvRow.setTextAppearance(context, android.R.style.TextAppearance_Small);
        tvRow.setTextColor(context.getResources().getColor(R.color.tcc_white));
        setBackGround(position, tvRow);

        return view;
    }

    /**
     * Reuses convertView when the list hands one back and inflates viewSrc only when it is null,
     * then resets every text property so a recycled row carries nothing over from its previous
     * position.
     */
    private View getConvertView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(viewSrc, parent, false);
        }

        TextView tvRow = (TextView) view.findViewById(R.id.tv_row);
        // String concatenation turns a null entry into the text "null" rather than throwing.
        tvRow.setText("" + strs.get(position));
        int padding = (int) context.getResources().getDimension(R.dimen.padding);
        tvRow.setAllCaps(true);
        tvRow.setTextAppearance(context, android.R.style.TextAppearance_Small);
        tvRow.setTextColor(context.getResources().getColor(R.color.tcc_white));
        tvRow.setCompoundDrawablePadding(padding);
        tvRow.setCompoundDrawablesWithIntrinsicBounds(imgSrc[position], 0, 0, 0);

        return view;
    }

    private void setBackGround(int position, TextView tvRow) {

        // Alternates by parity: positions 0 and 2 get tcc_lime, positions 1 and 3 get
        // tcc_list_green_1.
        if (position % 2 == 0) {
            tvRow.setBackgroundColor(context.getResources().getColor(R.color.tcc_lime));
        } else {
            tvRow.setBackgroundColor(context.getResources().getColor(R.color.tcc_list_green_1));
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getConvertView(position, convertView, parent);
    }

}
