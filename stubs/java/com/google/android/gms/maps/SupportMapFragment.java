/*
 * Stand-in for Google Maps' com.google.android.gms.maps.SupportMapFragment (a renderer backed by
 * Play services, which can't be had here). Its view is a plain placeholder with the word "Map";
 * its GoogleMap keeps the markers and camera it is given.
 */
package com.google.android.gms.maps;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class SupportMapFragment extends Fragment {

    private final GoogleMap map = new GoogleMap();

    public static SupportMapFragment newInstance() {
        return new SupportMapFragment();
    }

    public GoogleMap getMap() {
        return map;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout placeholder = new FrameLayout(inflater.getContext());
        placeholder.setBackgroundColor(Color.rgb(0xCF, 0xE3, 0xC8));
        TextView label = new TextView(inflater.getContext());
        label.setText("Map");
        label.setTextColor(Color.rgb(0x33, 0x33, 0x33));
        placeholder.addView(label, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        return placeholder;
    }
}
