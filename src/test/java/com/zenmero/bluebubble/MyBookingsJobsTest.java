package com.zenmero.bluebubble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.Spinner;

import com.zenmero.bluebubble.models.User;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class MyBookingsJobsTest extends AppTest {

    private String auth;

    private MainActivity bookFromHome() throws Exception {
        MainActivity activity = Host.launch().get();
        Spinner drop = (Spinner) activity.findViewById(R.id.spDropOff);
        drop.getAdapter().getDropDownView(0, null, drop).findViewById(R.id.tvAddress).performClick();
        activity.getCenterButton().performClick();
        Host.settle();
        return activity;
    }

    @Test
    public void explore() throws Exception {
        User user = signedInUser("ana@example.com");
        auth = user.getId() + ":secret1";
        System.out.println(call("POST", "/api/FavouriteLocation", new JSONObject().put("AddressID", "1005").put("FavType", 2).toString(), auth));
        MainActivity activity = bookFromHome();
        Dialog d = ShadowDialog.getLatestDialog();
        System.out.println("DIALOG " + d + " " + (d == null ? "" : Host.texts(d.getWindow().getDecorView())));
        d.findViewById(R.id.bPayDriver).performClick();
        Host.settle();
        System.out.println("SCREEN " + Host.texts(activity.getWindow().getDecorView()));
        System.out.println(activity.getSupportFragmentManager().getFragments());
        System.out.println(call("GET", "/api/Booking?PersonID=1&Live=true", null, auth));
        org.robolectric.shadows.ShadowLooper.idleMainLooper(5, java.util.concurrent.TimeUnit.MILLISECONDS);
        Host.settle();
        System.out.println("SCREEN2 " + Host.texts(activity.getWindow().getDecorView()));
        System.out.println(activity.getPendingRidesDataSource().getAllItems());
        MyRidesTabFragment tabs = (MyRidesTabFragment) activity.getSupportFragmentManager().findFragmentByTag("MyRidesTabFragment");
        System.out.println("TAB " + tabs.getTabHost().getCurrentTab() + " " + tabs.getChildFragmentManager().getFragments());
        android.widget.ListView lv = (android.widget.ListView) tabs.getView().findViewById(android.R.id.list);
        System.out.println("LV " + lv + " " + (lv == null ? "" : lv.getAdapter() + " " + lv.getCount() + " " + lv.getChildCount()));
        org.robolectric.shadows.ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
        System.out.println("LV " + lv + " " + (lv == null ? "" : lv.getAdapter() + " " + lv.getCount() + " " + lv.getChildCount()));
        System.out.println("SCREEN3 " + Host.texts(activity.getWindow().getDecorView()));
        System.out.println(android.os.SystemClock.uptimeMillis());
    }
}
