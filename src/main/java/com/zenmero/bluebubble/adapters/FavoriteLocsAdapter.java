/*
 * Shows Address items as rows holding the display address text and two icons. Tapping the
 * show-delete icon runs translateView on the row's llAddress container. Rows are inflated from the
 * layout id given to the constructor only when Android passes no view to reuse.
 */
package com.zenmero.bluebubble.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenmero.bluebubble.R;
import com.zenmero.bluebubble.models.Address;

import java.util.List;

public class FavoriteLocsAdapter extends ArrayAdapter<Address> {
    /**
     * Identifier string exposed as a public constant.
     */
    public static final String tag = "FavoriteLocsAdapter";

    private Context context;
    private int viewSrc;
    private List<Address> addresses;

    public FavoriteLocsAdapter(Context context, int viewSrc, List<Address> addresses) {
        super(context, viewSrc, addresses);
        this.context = context;
        this.viewSrc = viewSrc;
        this.addresses = addresses;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;

        // A recycled row is reused as-is, so every field set below has to be set on each bind.
        if (row == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(viewSrc, parent, false);
        }

        TextView tvAddress = (TextView) row.findViewById(R.id.tvAddress);
        ImageView ivShowDelete = (ImageView) row.findViewById(R.id.ivvAddress);
        ImageView ivRemoveFav = (ImageView) row.findViewById(R.id.ivDeleteFav);
        // Declared final so the click listener below can capture it.
        final LinearLayout llAddress = (LinearLayout) row.findViewById(R.id.llAddress);

        tvAddress.setText("" + addresses.get(position).getDisplayAddress());
        // Listeners are set on every bind, replacing any left over from the row's earlier use.
        ivShowDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                translateView(llAddress);
            }
        });

        ivRemoveFav.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        return row;
    }

    private void translateView(LinearLayout llAddress) {
        // Starts and ends at a 20 pixel downward offset with fillAfter keeping it there, and a
        // duration of 0, so the container moves 20 pixels down at once and stays there.
        TranslateAnimation anim = new TranslateAnimation(0, 0, 20, 20);
        anim.setFillAfter(true);
        anim.setDuration(000);
        llAddress.startAnimation(anim);

    }


}
