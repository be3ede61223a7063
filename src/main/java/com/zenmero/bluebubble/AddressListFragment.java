/*
 * Lists candidate addresses under a CANCEL header row and passes the tapped one back to the
 * hosting EnterAddressActivity. When addToFav is set and the session is active, the tapped address
 * is first saved as a favourite on the server. addToFavCallback then hands the updated address to
 * the activity. The selected field links the click handler to that callback, so the callback reads
 * the same list entry that was tapped.
 */
package com.zenmero.bluebubble;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenmero.bluebubble.adapters.ListAddressesAdapter;
import com.zenmero.bluebubble.models.Address;
import com.zenmero.bluebubble.models.Session;
import com.zenmero.bluebubble.utility.Utils;
import com.zenmero.bluebubble.webservice.API;
import com.zenmero.bluebubble.webservice.WebServiceRequest.Callback;

import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class AddressListFragment extends Fragment {
    public static final String tag = "AddressListFragment";
    private ListView listView;
    private ArrayList<Address> addresses;
    private ListAddressesAdapter adapter;
    private int favType;
    private Session wislSession;
    private boolean addToFav;
    private TextView tvCancel;
    private EnterAddressActivity enterAddressActivity;
    private String fleetID;
    /**
     * Stores its arguments straight into fields. The list is kept as passed and is used both by
     * the adapter and by the click and callback code.
     */
    public static Fragment newInstance(String fleetID, ArrayList<Address> addresses, int favType, boolean addToFav){
        AddressListFragment fragment = new AddressListFragment();
        fragment.addresses = addresses;
        fragment.favType = favType;
        fragment.addToFav = addToFav;
        fragment.fleetID = fleetID;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        listView = (ListView) inflater.inflate(R.layout.fragment_enter_address_list, container, false);
        return listView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        wislSession = new Session(getActivity());
        enterAddressActivity = (EnterAddressActivity) getActivity();
        // The header row is inflated from the same row layout as the items, then centred, coloured
        // and padded so it stands apart as the cancel button.
        tvCancel = (TextView) getActivity().getLayoutInflater().inflate(R.layout.list_simple_row, null).findViewById(R.id.tv_row);
        tvCancel.setGravity(Gravity.CENTER);
        tvCancel.setText("CANCEL");
        tvCancel.setBackgroundColor(getResources().getColor(R.color.tcc_orange));
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getFragmentManager().popBackStack();
            }
        });
        int padding = (int) getResources().getDimension(R.dimen.padding);
        tvCancel.setPadding(padding,padding,padding,padding);
        // Adding the header shifts every list position by one: position 0 is CANCEL and the
        // address at index i sits at position i + 1.
        listView.addHeaderView(tvCancel);
        adapter = new ListAddressesAdapter(getActivity(), R.layout.list_simple_row, addresses);
        listView.setAdapter(adapter);
        listView.setDivider(null);
        listView.setDividerHeight(20);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Kept in a field because the favourite callback runs later and needs the same
                // entry. Tapping the first address gives position 1, so index 0 is used.
                selected = position;
                // When addToFav is set but the session is not active, the address is returned
                // straight away without being saved as a favourite.
                if(addToFav){
                    if (wislSession.isActive()) {
                        API.AddFaveLocation(getActivity(), favType, addresses.get(selected - 1), addToFavCallback);
                    }else{
                        enterAddressActivity.setAddressResult(fleetID, addresses.get(selected-1));
                    }
                }else{
                    enterAddressActivity.setAddressResult(fleetID, addresses.get(selected-1));
                }
            }
        });
    }
    private int selected;
    private Callback addToFavCallback = new Callback() {
        @Override
        public void onResult(int httpCode, String httpMessage, Exception e) {
            // A 200 reply with a null body passes this test but then does nothing, so the activity
            // gets no result in that case.
            if(httpCode == HttpURLConnection.HTTP_OK && e == null){//Succeded
                if(httpMessage != null){
                    try {
                        JSONObject jResponse = new JSONObject(httpMessage);
                        if(jResponse.getBoolean("Successful")){
                            Address initialAddress = addresses.get(selected-1);
                            // The server's FavouriteID is written onto the original list object
                            // before it is returned, so the caller receives an address that
                            // already has its favourite id and flag.
                            initialAddress.setId(jResponse.getString("FavouriteID"));
                            initialAddress.setFav(true);
                            enterAddressActivity.setAddressResult(fleetID, initialAddress);
                        } else {
                            Utils.showAlert(getActivity(), "Failed to save location", jResponse.getString("ErrorMessage"), "OK");
                        }
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                        Utils.showAlert(getActivity(), "Failed to save location", "Check your internet connection first", "OK");
                    }
                }
            }else if(httpCode == HttpURLConnection.HTTP_UNAUTHORIZED){
                // Logout is called only when the host is a MainActivity. Under any other host, a
                // 401 has no visible effect.
                if(getActivity() instanceof MainActivity) {
                    ((MainActivity)getActivity()).logout();
                }
            }else{
                Utils.showAlert(getActivity(), "Failed to save location", "Check your internet connection first", "OK");
            }
        }
    };
}
