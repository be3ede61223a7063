package com.zenmero.bluebubble;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowViewGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The host's part of a device for the app under Robolectric: permissions the user grants, a location, the device geocoder,
 * background work that can be waited for, and what the screen shows.
 */
public final class Host {

    private static final AtomicInteger running = new AtomicInteger();
    private static final ExecutorService pool = Executors.newCachedThreadPool();

    private Host() {
    }

    /** Runs AsyncTasks on a pool whose work can be waited for. */
    public static void trackBackgroundWork() {
        ShadowPausedAsyncTask.overrideExecutor(command -> {
            running.incrementAndGet();
            pool.execute(() -> {
                try {
                    command.run();
                } finally {
                    running.decrementAndGet();
                }
            });
        });
    }

    /** Holds the background work started from now on, as on a slow network; the step returned runs it in the order it was started, then settles. */
    public static Runnable holdBackgroundWork() {
        List<Runnable> held = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        return () -> {
            trackBackgroundWork();
            held.forEach(Runnable::run);
            settle();
        };
    }

    /** Lets the main thread and background work run until both are quiet. */
    public static void settle() {
        long end = System.currentTimeMillis() + 20000;
        int quiet = 0;
        while (quiet < 3 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (running.get() == 0) {
                quiet++;
            } else {
                quiet = 0;
            }
            try {
                Thread.sleep(running.get() == 0 ? 5 : 20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The device: the user grants location and calls, and stands at the given place. */
    public static void device(double latitude, double longitude) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CALL_PHONE);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            Location location = new Location(provider);
            location.setLatitude(latitude);
            location.setLongitude(longitude);
            location.setTime(System.currentTimeMillis());
            shadowOf(lm).setProviderEnabled(provider, true);
            shadowOf(lm).simulateLocation(location);
        }
    }

    public static ActivityController<MainActivity> launch() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        return controller;
    }

    /** The visible texts of a view tree, one per line. */
    public static String texts(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0) {
                out.append(shown).append('\n');
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    /** The device's own TabHost, in place of Robolectric's fake one, whose tab widget is missing until the view is attached. */
    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
        @Implements(TabHost.TabSpec.class)
        public static class RealTabSpec {
        }
    }

    /** The device's geocoder: the places it knows, found by position or by name. */
    @Implements(Geocoder.class)
    public static class DeviceGeocoder {
        public static final List<android.location.Address> places = new ArrayList<>();
        /** The thread the last lookup by name ran on. */
        public static volatile Thread lookedUpOn;

        public static android.location.Address place(String number, String street, String suburb, String city, double lat, double lng) {
            android.location.Address a = new android.location.Address(Locale.getDefault());
            a.setSubThoroughfare(number);
            a.setThoroughfare(street);
            a.setSubLocality(suburb);
            a.setLocality(city);
            a.setAddressLine(0, number + " " + street + ", " + suburb + ", " + city);
            a.setCountryName("New Zealand");
            a.setLatitude(lat);
            a.setLongitude(lng);
            places.add(a);
            return a;
        }

        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        @Implementation
        protected List<android.location.Address> getFromLocation(double latitude, double longitude, int maxResults) {
            List<android.location.Address> found = new ArrayList<>();
            android.location.Address best = null;
            double bestDistance = Double.MAX_VALUE;
            for (android.location.Address a : places) {
                double d = Math.hypot(a.getLatitude() - latitude, a.getLongitude() - longitude);
                if (d < bestDistance) {
                    best = a;
                    bestDistance = d;
                }
            }
            if (best != null && bestDistance < 0.05) {
                found.add(best);
            }
            return found;
        }

        @Implementation
        protected List<android.location.Address> getFromLocationName(String name, int maxResults) {
            return getFromLocationName(name, maxResults, -90, -180, 90, 180);
        }

        /** A place matches when each comma-separated part of the name is in its address line or is its country. */
        @Implementation
        protected List<android.location.Address> getFromLocationName(String name, int maxResults, double lowerLeftLatitude,
                double lowerLeftLongitude, double upperRightLatitude, double upperRightLongitude) {
            lookedUpOn = Thread.currentThread();
            List<android.location.Address> found = new ArrayList<>();
            for (android.location.Address a : places) {
                boolean matches = a.getLatitude() >= lowerLeftLatitude && a.getLatitude() <= upperRightLatitude
                        && a.getLongitude() >= lowerLeftLongitude && a.getLongitude() <= upperRightLongitude;
                for (String part : name.split(",")) {
                    part = part.trim().toLowerCase(Locale.ROOT);
                    matches &= a.getAddressLine(0).toLowerCase(Locale.ROOT).contains(part) || part.equalsIgnoreCase(a.getCountryName());
                }
                if (matches && found.size() < maxResults) {
                    found.add(a);
                }
            }
            return found;
        }
    }
}
