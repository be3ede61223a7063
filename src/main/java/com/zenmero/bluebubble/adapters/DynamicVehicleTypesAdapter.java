/*
 * Binds a list of JSON vehicle descriptions to spinner-style rows, each showing the vehicle's
 * "Name" in capitals with an icon picked from a fixed table of four drawables by its "IconID". The
 * closed view and the dropdown view both go through getConvertView, which reuses or inflates the
 * row layout and fills its tv_row text. The dropdown path then applies small white text again and
 * a lime background. A null list entry shows a "No cars available" row instead of a vehicle.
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

import org.json.JSONException;
import org.json.JSONObject;

public class DynamicVehicleTypesAdapter extends ArrayAdapter<JSONObject> {
    private Context context;
    private int viewSrc;
    private List<JSONObject> vehicles;

    /**
     * IconID is 1-based into this table: IconID 1 picks vehicle_type1 and IconID 4 picks
     * vehicle_type4.
     */
    private int imgSrc[] = {R.drawable.vehicle_type1, R.drawable.vehicle_type2, R.drawable.vehicle_type3, R.drawable.vehicle_type4};

    public DynamicVehicleTypesAdapter(Context context, int viewSrc, List<JSONObject> vehicles) {
        super(context, viewSrc, vehicles);
        this.context = context;
        this.viewSrc = viewSrc;
        this.vehicles = vehicles;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {

        // Builds the same row as getView, then styles it for the open list, so the dropdown gets
        // the lime background and the closed view does not.
        View row = getConvertView(position, convertView, parent);

        TextView tvRow = (TextView) row.findViewById(R.id.tv_row);
        tvRow.setTextAppearance(context, android.R.style.TextAppearance_Small);
        tvRow.setTextColor(context.getResources().getColor(R.color.tcc_white));
        setBackGround(position, tvRow);

        return row;
    }

    private View getConvertView(int position, View convertView, ViewGroup parent) {

        View row = convertView;

        if (row == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(viewSrc, parent, false);
        }
        int vehicleIconID;

        TextView tvRow = (TextView) row.findViewById(R.id.tv_row);

        // A null entry gets only the text, with no icon or styling applied here.
        if (vehicles.get(position) == null) {
            tvRow.setText("No cars available");
        } else {
            try {

                // Both keys are read before setText, so if either is missing the JSONException
                // skips every change below and the row keeps the text and icon it already had,
                // which for a recycled view are the previous item's.
                String vehicleName = vehicles.get(position).getString("Name");
                vehicleIconID = vehicles.get(position).getInt("IconID");
                tvRow.setText("" + vehicleName);
                int padding = (int) context.getResources().getDimension(R.dimen.padding);
                tvRow.setAllCaps(true);
                tvRow.setTextAppearance(context, android.R.style.TextAppearance_Small);
                tvRow.setTextColor(context.getResources().getColor(R.color.tcc_white));
                try {
                    tvRow.setCompoundDrawablePadding(padding);
                    // IconID 3 gives imgSrc[2]; IconID 0 or 5 gives index -1 or 4, which throws
                    // ArrayIndexOutOfBoundsException and is caught below.
                    tvRow.setCompoundDrawablesWithIntrinsicBounds(imgSrc[vehicleIconID-1], 0, 0, 0);
                } catch (Exception e) {
                    // unknown icon id falls back to the first vehicle icon
                    tvRow.setCompoundDrawablesWithIntrinsicBounds(imgSrc[0], 0, 0, 0);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return row;
    }

    /**
     * The position is ignored, so every dropdown row gets the same lime background.
     */
    private void setBackGround(int position, TextView tvRow) {
        tvRow.setBackgroundColor(context.getResources().getColor(R.color.tcc_lime));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // The closed spinner view is the bound row with no extra styling.
        return getConvertView(position, convertView, parent);
    }
}
