/*
 * Adapts a list of Bookee objects to rows of the shared sp_view layout for a spinner-like control.
 * getView and getDropDownView both go through getConvertView and differ only in the flag that
 * controls the menu area, which is visible in the closed view and invisible in the dropdown. A
 * null entry shows the heading "BOOKEES" instead of a name, and the extra address section is
 * hidden on every row.
 */
package com.zenmero.bluebubble.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenmero.bluebubble.R;
import com.zenmero.bluebubble.models.Bookee;

import java.util.List;

public class FavouriteBookeeAdapter extends BaseAdapter {

    private Context context;
    private List<Bookee> bookees;

    public FavouriteBookeeAdapter(Context context, List<Bookee> bookees) {
        super();
        this.context = context;
        this.bookees = bookees;

    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {

        // Passing false hides the menu area in the open list.
        return getConvertView(position, convertView, parent, false);
    }

    @Override
    public Bookee getItem(int i) {
        return bookees.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Every position reports id 0, so item ids cannot tell rows apart.
        return 0;
    }

    @Override
    public int getCount() {
        return bookees.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getConvertView(position, convertView, parent, true);
    }

    private View getConvertView(int position, View convertView, ViewGroup parent, boolean showMenuIcon) {

        View row = convertView;

        if (row == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(R.layout.sp_view, parent, false);
        }

        // An index outside the list throws here from List.get.
        Bookee bookee = bookees.get(position);

        TextView tvAddress = (TextView) row.findViewById(R.id.tvAddress);
        LinearLayout llMenu = (LinearLayout) row.findViewById(R.id.llMenuView);
        LinearLayout llAddress = (LinearLayout) row.findViewById(R.id.llAddressView);
        LinearLayout llAddressViewExtra = (LinearLayout) row.findViewById(R.id.llAddressViewExtra);
        // Hidden on every bind, because a recycled row might otherwise keep it visible.
        llAddressViewExtra.setVisibility(View.GONE);

        if (bookee != null) {
            tvAddress.setText("" + bookee.getName());
        } else {
            tvAddress.setText("BOOKEES");
        }

        // INVISIBLE, unlike GONE, keeps the menu's space in the layout.
        llMenu.setVisibility(showMenuIcon ? View.VISIBLE : View.INVISIBLE);
        llAddress.setBackgroundColor(context.getResources().getColor(R.color.tcc_lime));

        return row;
    }
}
