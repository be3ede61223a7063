/*
 * Hosts the app's main screen. It swaps fragments into one container, drives the left navigation
 * drawer and a custom action bar, and routes permission and activity results back to the fragments
 * that asked for them. onCreate builds the views, drawer, action bar, first fragment and GCM
 * registration in that order, then jumps to the pending-ride flow if the local pending-rides
 * database still holds bookings. Fragments call back through public getters and setters to share
 * the current fleet, user location, address, city and vehicle types, which the activity keeps as
 * fields. Booking results return through BookingCallback, which deletes the stored pending booking
 * and shows the rides list, and GCM registration IDs are cached in shared preferences and treated
 * as missing when the app version code changes.
 */
package com.zenmero.bluebubble;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.maps.model.LatLng;
import com.zenmero.bluebubble.db.PendingRidesDataSource;
import com.zenmero.bluebubble.models.Address;
import com.zenmero.bluebubble.models.Booking;
import com.zenmero.bluebubble.models.Fleet;
import com.zenmero.bluebubble.models.Session;
import com.zenmero.bluebubble.utility.Utils;
import com.zenmero.bluebubble.views.PendingRideDialogClass;
import com.zenmero.bluebubble.webservice.API;
import com.zenmero.bluebubble.webservice.WebServiceRequest;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends ActionBarActivity {

    // sender ID for registering GCM
    private String SENDER_ID = "YOUR_GCM_SENDER_ID";
    /**
     * Log tag for the GCM lines only. The preferences file name in getGCMPreferences repeats the
     * same text as a literal, so editing this constant does not rename that file.
     */
    private static final String TAG = "GCMDemo";

    /**
     * Shared-preferences key for the cached GCM registration ID; it is public, so other classes
     * can read the stored ID under the same key.
     */
    public static final String PROPERTY_REG_ID = "registration_id";

    /**
     * Key for the version code saved next to the registration ID; getRegistrationId compares it
     * with the running version code to decide whether the ID is still usable.
     */
    private static final String PROPERTY_APP_VERSION = "appVersion";
    /**
     * Request code for the Play Services error dialog in checkPlayServices. onActivityResult has
     * no branch for it, so such a result only reaches the superclass.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    /**
     * Obtained in initGoogleCloudMessaging when Play Services is available, and obtained again
     * inside the background task if it is still null there.
     */
    private GoogleCloudMessaging gcm;
    private AtomicInteger msgId = new AtomicInteger();
    /**
     * Registration ID: the cached one from preferences, or the one just obtained. An empty string
     * means no valid ID and triggers registerInBackground. It is reassigned from the background
     * thread.
     */
    private String regid;

    public static final boolean DEBUG = false;
    public static final String tag = MainActivity.class.getSimpleName();

    /**
     * Values of the "extra.action" intent extra read in initServiceGetter. Only CANCEL_YES leads
     * to a cancel request; any other non-zero action only cancels its notification.
     */
    public static final int REQUEST_BOOKING_CANCEL_YES = 991;
    public static final int REQUEST_BOOKING_CANCEL_NO = 992;
    public static final String EXTRA_MESSAGE = "message";
    /**
     * Action read from the launch intent; 0, the default when the extra is absent, means the
     * activity was not opened from a notification action.
     */
    private int requestAction;
    /**
     * ID of the notification to dismiss, read from "extra.notification.id" alongside the action.
     */
    private int notificationID;

    /*
     *  Used for requesting Location access for Android 6+
      */
    private static final int MY_PERMISSIONS_REQUEST_FINE_LOCATION = 1;

    /*
     * Used for Call Phone access for Android 6+
      */
    private static final int MY_PERMISSIONS_REQUEST_CALL_PHONE = 2;


    /**
     * Used once in onCreate to post the splash screen launch.
     */
    private Handler handler;
    /**
     * Started in onStop and cancelled in onStart. If the activity stays stopped for the full ten
     * seconds, the cached user location and address are cleared.
     */
    private CountDownTimer countDownTimer;
    /**
     * Drawer entries in display order. Each row's index is the position passed to
     * setNavigationDrawerFragmentPosition, so reordering this array changes which switch case
     * runs; index 6 has no case and only closes the drawer.
     */
    private String[] mTitles = new String[] {"Home", "Settings", "My Bookings", "History", "Rate Last Ride", "Log Out","V2.3.1"};

    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private ActionBarDrawerToggle mDrawerToggle;
    private SharedPreferences prefs;
    /**
     * Created in onCreate before initFragments, which reads its authorization state, so that order
     * must be kept.
     */
    private Session session;
    /**
     * Time in milliseconds of the last root-level back press. Because it is static, it is kept
     * across activity instances in the same process.
     */
    private static long back_pressed;
    /**
     * City name, set from the geocoder's locality in getHeaderDetails or from the Book For pickup
     * address.
     */
    private String city;

    /**
     * The request code when calling startActivityForResult to a given Activity
     */
    public static final int TAG_FB_REQUEST = 64206;

    /**
     * Left item of the custom action bar. menuAsToggle, menuAsBack and menuAsNone switch its icon,
     * text and click action between drawer toggle, back-stack pop and logout.
     */
    private TextView llMenu;

    private FrameLayout actionBarBackground;
    private ImageView actionBarfleetIcon;
    private ImageView actionBarCallIcon;

    /**
     * Cached fragment instances. Most are created on first use and then reused by replaceFragment;
     * homeFragment is replaced with a new instance when Home is chosen or replaceWithHomePage
     * runs.
     */
    private Fragment homeFragment;
    private Fragment bookForFragment;
    private Fragment verifyFragment;
    private Fragment settingsFragment;
    private Fragment tripHistoryFragment;
    private Fragment loginFragment;
    private Fragment myRidesFragment;
    private Fragment rateMyRide;
    private Fragment bookeeFragment;

    /**
     * Bottom-bar and time views looked up once in onCreate and handed to fragments through
     * getters, so fragments can change them directly.
     */
    private ImageView bookForButton;
    private RelativeLayout zenmeRoButton;
    private LinearLayout centerButton;
    private FrameLayout bottomNavBar;
    private TextView centerButtonText;
    /**
     * Set through setCurrentFleet. The CALL_PHONE permission result reads it to dial the
     * dispatcher, so the number comes from whichever fleet is current when the user grants.
     */
    private Fleet currentFleet;
    /**
     * userLocation and userAddress are both cleared by the onStop countdown.
     */
    private Location userLocation;
    private Address userAddress;
    /**
     * In-memory copy of the locally stored pending bookings. It is reloaded from the data source
     * each time drawer position 2 runs, and index 0 is the booking the pending-ride dialog acts
     * on.
     */
    private ArrayList<Booking> pendingRides;
    /**
     * Opened in onCreate and closed in onDestroy; getPendingRidesDataSource gives fragments the
     * same open instance.
     */
    private PendingRidesDataSource pendingRidesDataSource;
    private TextView tvDisplayTime;
    private ImageView tvTime;

    /**
     * Filled by whatever fragment calls setVehicleTypes; it stays null until then.
     */
    private List<JSONObject>  vehicleTypes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Posting with a 1 ms delay starts SplashActivity after onCreate has returned, so the
        // splash sits on top while this activity finishes building its views and first fragment
        // underneath.
        handler=new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                startActivity(new Intent(MainActivity.this, SplashActivity.class));
            }
        }, 1);
        setContentView(R.layout.activity_main);
        Utils.printKeyHash(this);

            // The data source is opened before any fragment is chosen, because the pending-rides
            // check at the end of onCreate and the drawer's position 2 both read from it. An
            // SQLException is only printed, and setup continues.
            pendingRidesDataSource = new PendingRidesDataSource(this);
            try {
                pendingRidesDataSource.open();
            } catch (SQLException e) {
                e.printStackTrace();
            }
            bookForButton  = (ImageView) findViewById(R.id.tvBookFor);
            zenmeRoButton = (RelativeLayout) findViewById(R.id.llZenmeRo);
            centerButton = (LinearLayout)findViewById(R.id.llCenterButton);
            centerButtonText = (TextView)findViewById(R.id.tvCenterText);
            bottomNavBar = (FrameLayout)findViewById(R.id.flBottomNavBar);
            mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
            mDrawerList= (ListView) findViewById(R.id.left_drawer);
            // Must exist before initFragments, which asks it whether the server has authorized the
            // user.
            session = new Session(this);
            tvTime = (ImageView)findViewById(R.id.tvTime);
            tvDisplayTime = (TextView)findViewById(R.id.tvDisplayTime);
            // Order matters here. initActionBar calls menuAsToggle, which needs the llMenu it has
            // just looked up. initFragments can reach setNavigationDrawerFragmentPosition through
            // initServiceGetter, which uses the drawer list and bottom bar found above.
            initNavigationDrawer();
            initActionBar();
            initFragments();
            initGoogleCloudMessaging();
             bookeeFragment = new BookeeFragment();
             // If bookings from an earlier run are still stored, jump to drawer position 2, which
             // shows the pending-ride dialog for the first one instead of staying on the initial
             // fragment.
             pendingRides = getPendingRidesDataSource().getAllItems();
            if(pendingRides != null && pendingRides.size()>0) {
                setNavigationDrawerFragmentPosition(2);
            }
    }
    @Override
    protected void onStart() {
        super.onStart();
        // Returning within ten seconds of onStop cancels the countdown, so the cached location and
        // address are kept.
        if (countDownTimer != null)
            countDownTimer.cancel();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Ten-second countdown with one-second ticks. onTick does nothing; only onFinish has an
        // effect.
        countDownTimer = new CountDownTimer(10 * 1000, 1000) {
            @Override
            public void onTick(long l) {

            }

            @Override
            public void onFinish() {
                // Clearing both means that after a long stop, getUserLocation and getUserAddress
                // return null until a fragment sets them again.
                userAddress = null;
                userLocation = null;
                if (homeFragment != null) {
                }
            }
        }.start();
    }

    /**
     * Asks for fine location. If the system reports that a rationale should be shown, an OK/Cancel
     * message comes first and its OK makes the request (Android 6+ only); otherwise the request is
     * made at once. The answer arrives in onRequestPermissionsResult under
     * MY_PERMISSIONS_REQUEST_FINE_LOCATION.
     */
    public void requestLocationPermission() {

             if (ActivityCompat.shouldShowRequestPermissionRationale(this,Manifest.permission.ACCESS_FINE_LOCATION)) {
                 // Show an explanation to the user *asynchronously* -- don't block
                 // this thread waiting for the user's response! After the user
                 // sees the explanation, try again to request the permission.
                 Utils.showMessageOKCancel(this,
                         "Please allow access to Location so we can accurately determine your pick up and drop off addresses",
                         new DialogInterface.OnClickListener() {
                             @Override
                             public void onClick(DialogInterface dialog, int which) {
                                 // Only required on Android 6+
                                 if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                     requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                             MY_PERMISSIONS_REQUEST_FINE_LOCATION);
                                 }
                             }
                         });
             } else {
                 // No explanation needed, we can request the permission.
                 ActivityCompat.requestPermissions(this,
                         new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                         MY_PERMISSIONS_REQUEST_FINE_LOCATION);
             }

    }


    /**
     * Routes results by request code to the fragment that owns each flow, because this activity is
     * the one that receives them.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The null-data check means a Facebook login result without data is not forwarded to the
        // login fragment.
        if (data != null && requestCode == TAG_FB_REQUEST) {
            LoginTabFragment login = (LoginTabFragment) getSupportFragmentManager().findFragmentByTag("LoginTabFragment");
            if (login != null) {
                login.onActivityResult(requestCode, resultCode, data);
            }
        }

        // Codes 101, 102 and the address-selection code go to BookForFragment when it is attached,
        // otherwise to HomeFragment when that is attached. The early return keeps these codes away
        // from the checks below.
        if (requestCode == 101 || requestCode == 102 || requestCode == FindAddressActivity.REQUEST_SELECT_ADDRESS) {
            if (bookForFragment != null && bookForFragment.isAdded()) {
                bookForFragment.onActivityResult(requestCode, resultCode, data);
            } else if (homeFragment != null && homeFragment.isAdded()) {
                homeFragment.onActivityResult(requestCode, resultCode, data);
            }
            return;
        }

        // Codes 301 and 302 go to bookForFragment whenever it exists, attached or not; the
        // settings start-address code likewise goes to any existing settingsFragment.
        if (requestCode == 301 || requestCode == 302) {
            if (bookForFragment != null) {
                bookForFragment.onActivityResult(requestCode, resultCode, data);
            }
        } else if (requestCode == SettingsFragment.REQUEST_START_ADDRESS) {
            if (settingsFragment != null) {
                settingsFragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * Chooses the first fragment. Login is shown when the server has not authorized the session.
     * Otherwise home is shown, but on Android 6+ only once fine location is granted; when it is
     * missing, home waits until locationPermissionResult runs.
     */
    private void initFragments() {
        // Check whether the user is authorized
        if (!session.isAuthorizedByServer()) {
            if (loginFragment == null) {
                loginFragment = new LoginTabFragment();
            }
            replaceFragment(this, loginFragment, "LoginTabFragment", false);
        } else {
            // checkSelfPermission and runtime permissions exist only from API 23, so older devices
            // go straight to home.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    // Need to request Location permission
                    requestLocationPermission();
                } else {
                    // The cached instance is reused if one exists; replaceFragment swaps it into
                    // the container without adding a back-stack entry.
                    if (homeFragment == null) {
                        homeFragment = new HomeFragment();
                    }
                    replaceFragment(this, homeFragment, "HomeFragment", false);
                    // Check if launching from push notification
                    initServiceGetter();
                }
            } else {
                // Backwards compatibility for android < 6
                if (homeFragment == null) {
                    homeFragment = new HomeFragment();
                }
                replaceFragment(this, homeFragment, "HomeFragment", false);
                // Check if launching from push notification
                initServiceGetter();
            }
        }
    }

    /**
     * Receives the answers to the requests made by requestLocationPermission and by the call
     * icon's click handler, told apart by request code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_FINE_LOCATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    locationPermissionResult(true);
                } else {
                    // permission denied
                    locationPermissionResult(false);
                }
                return;
            }
            case MY_PERMISSIONS_REQUEST_CALL_PHONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Dials through ACTION_CALL with the trimmed phone number of currentFleet, not
                    // of the fleet captured when the click listener was set.
                    String uri = "tel:" + currentFleet.getPhoneNumber().trim() ;
                    Intent intent = new Intent(Intent.ACTION_CALL);
                    intent.setData(Uri.parse(uri));
                    startActivity(intent);
                } else {
                    // permission denied
                    Utils.showAlert(this, "Call Failed", "Unable to call dispatcher", "OK");
                }
            }
        }
    }

    /**
     * On a grant, shows home and then handles any notification action from the launch intent. On a
     * denial, hides the action bar, shows the login fragment and a message whose button does
     * nothing further.
     */
    private void locationPermissionResult(Boolean result) {
        if (result) {
            super.onPostResume();
            if (homeFragment == null) {
                homeFragment = new HomeFragment();
            }
            replaceFragment(this, homeFragment, "HomeFragment", false);
            // Check if launching from push notification
            initServiceGetter();
        } else {
            // User did not allow Location permissions to be able to load correct Fleet
            super.onPostResume();
            // Hidden here; replaceWithHomePage is the method that shows it again.
            getSupportActionBar().hide();
            if (loginFragment == null) {
                loginFragment = new LoginTabFragment();
            }
            replaceFragment(this, loginFragment, "LoginTabFragment", false);
            Utils.showMessageOKCancel(this,
                    "Blue Bubble needs access to Location to be able to operate",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();

    }

    private void initServiceGetter() {
        // Reads the extras of the intent that launched this activity. Nothing happens when the
        // action extra is missing or 0.
        requestAction = getIntent().getIntExtra("extra.action", 0);
        if (requestAction != 0) {
            notificationID = getIntent().getIntExtra("extra.notification.id", 0);
            // The notification is dismissed before the login check, so it goes away even when the
            // action cannot be carried out.
            cancelNotification(notificationID);

            String bookingID = getIntent().getStringExtra("extra.booking.id");
            // A cancel is sent only when the session is active; otherwise a toast asks the user to
            // log in.
            if (new Session(this).isActive()) {
                if (requestAction == REQUEST_BOOKING_CANCEL_YES) {
                    // Switches to drawer position 2 first, so the rides screen or the pending-ride
                    // dialog is already showing when the cancel response arrives.
                    setNavigationDrawerFragmentPosition(2);
                    cancelBooking(bookingID);
                }
            } else {
                Toast.makeText(this, "Unable to execute request. Please login.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Cancels the booking with the given ID and shows the result to the user
     * @param bookingID booking ID
     */
    private void cancelBooking(String bookingID) {
        // Sends the delete request. On HTTP 200 the JSON "Successful" flag chooses between a
        // success alert and the server's ErrorMessage, and in both cases an existing rides
        // fragment switches to tab index 1. A 401 logs the user out. Other codes and malformed
        // JSON show nothing.
        API.DeleteBooking(this, bookingID, new WebServiceRequest.Callback() {
            @Override
            public void onResult(int responseCode, String response, Exception error) {
                if (responseCode == 200 && response != null && error == null) {
                    try {
                        JSONObject jResult = new JSONObject(response);
                        if (jResult.getBoolean("Successful")) {
                            Utils.showAlert(MainActivity.this, "Success",  "Booking canceled", "OK");
                        } else {
                            Utils.showAlert(MainActivity.this, "Failed",  jResult.getString("ErrorMessage"), "OK");
                        }

                        if (myRidesFragment != null) {
                            ((MyRidesTabFragment) myRidesFragment).getTabHost().setCurrentTab(1);
                        }
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                } else if (responseCode == 401) {
                    MainActivity.this.logout();
                }
            }
        });
    }

    /**
     * NotificationManager matches on both tag and ID, so only a notification posted with the tag
     * "LocalService" and this ID is removed.
     */
    public void cancelNotification(int notificationID) {
        NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel("LocalService", notificationID);
    }

    private void initActionBar() {
        // Inflated without a parent, so it gets no layout params from one; they are set explicitly
        // a few lines below.
        ViewGroup actionBarLayout = (ViewGroup) getLayoutInflater().inflate(R.layout.actionbar_home, null);
        llMenu = (TextView) actionBarLayout.findViewById(R.id.ivMenu);
        actionBarBackground = (FrameLayout) actionBarLayout.findViewById(R.id.llBackground);
        actionBarfleetIcon = (ImageView) actionBarLayout.findViewById(R.id.ivFleetIcon);
        actionBarCallIcon = (ImageView) actionBarLayout.findViewById(R.id.ivCall);
        actionBarLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
        // Gives llMenu its default drawer-toggle role before the view goes into the action bar.
        menuAsToggle();
        setActionBarView(actionBarLayout);
        // Once setActionBarView has run, the custom view's parent is the support Toolbar. Setting
        // its content insets to zero lets the custom view span the full width. The cast depends on
        // setActionBarView being called first.
        Toolbar parent = (Toolbar) actionBarLayout.getParent();
        parent.setContentInsetsAbsolute(0,0);
    }

    /**
     * Sets the menu item as a back button to be used with fragments that will not show the drawer
     */
    public void menuAsBack() {
        // Turns the left item into a Back button. popBackStack only has an effect when a
        // transaction was added to the back stack, as the Book For and Payment transitions here
        // are.
        llMenu.setVisibility(View.VISIBLE);
        llMenu.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_back, 0, 0, 0);
        llMenu.setText("Back");
        // Set the onClickListener to pop the back stack
        llMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getSupportFragmentManager().popBackStack();
            }
        });
    }

    /**
     * Sets the menu item as a toggle to be used with the drawer
     */
    public void menuAsToggle() {
        // Restores the drawer toggle role: hamburger icon, empty text, and a click that opens or
        // closes the drawer.
        llMenu.setVisibility(View.VISIBLE);
        llMenu.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_line_white, 0, 0, 0);
        llMenu.setText("");
        // reset the onclick listener
        llMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleDrawer();
            }
        });
    }

    /**
     * Sets the menu item as disabled and shows a back button to the login page
     */
    public void menuAsNone() {
        // Looks like a Back button, but its click calls logout, which returns the user to the
        // login fragment.
        llMenu.setVisibility(View.VISIBLE);
        llMenu.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_back, 0, 0, 0);
        llMenu.setText("Back");
        // Set the onClickListener to log the user out
        llMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                logout();
            }
        });
    }

    /**
     * Toggles the drawer between open and closed
     */
    public void toggleDrawer() {
        // Checks and changes only the left-edge drawer.
        if (mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
            mDrawerLayout.closeDrawer(Gravity.LEFT);
        } else {
            mDrawerLayout.openDrawer(Gravity.LEFT);
        }
    }

    private void initNavigationDrawer() {
        // Fills the drawer with mTitles and sends row clicks to
        // setNavigationDrawerFragmentPosition. The toggle then keeps the options menu in step with
        // the drawer's open or closed state.
        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
        mDrawerList.setAdapter(new ArrayAdapter<String>(this, R.layout.drawer_list_item, mTitles));
        mDrawerList.setOnItemClickListener(new DrawerItemClickListener());
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.drawable.ic_drawer, R.string.drawer_open, R.string.drawer_close) {
            /**
             * Called when a drawer has settled in a completely closed state.
             */
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                // Invalidating on both open and close makes the options menu be prepared again for
                // the drawer's new state.
                invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
            }
            /**
             * Called when a drawer has settled in a completely open state.
             */
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
            }
        };
        mDrawerLayout.setDrawerListener(mDrawerToggle);
        // Requires the support action bar to exist, which it does for this ActionBarActivity after
        // setContentView.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The toggle has to receive configuration changes so its indicator matches the new
        // configuration.
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggle
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        mDrawerToggle.syncState();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Lets the toggle consume taps on the home button first; other items go to the superclass.
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The clicked row index is used directly as the drawer position.
     */
    private class DrawerItemClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            setNavigationDrawerFragmentPosition(position);

        }
    }

    /**
     * Sets the content view to the fragment associated with the chosen menu item
     * @param position
     */
    public void setNavigationDrawerFragmentPosition(int position) {
        // The container's margin params are changed in place and set again. A 100-pixel bottom
        // margin leaves room for the visible bottom bar; 0 is used when the bar is hidden.
        FrameLayout container = (FrameLayout) findViewById(R.id.container);
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) container.getLayoutParams();

        switch (position) {
            case 0: // Home
                // Home always builds a new HomeFragment and clears its two flags before showing
                // it, unlike the other positions, which reuse cached instances.
                homeFragment = new HomeFragment();
                ((HomeFragment)homeFragment).callOnce = false;
                ((HomeFragment)homeFragment).mapFleetIconSet = false;
                replaceFragment(this, homeFragment, "HomeFragment", false);
                params.setMargins(0, 0, 0, 100);
                container.setLayoutParams(params);
                bottomNavBar.setVisibility(View.VISIBLE);
                break;
            case 1:
                if (settingsFragment == null) {
                    settingsFragment = new SettingsFragment();
                }
                replaceFragment(this, settingsFragment, "SettingsFragment", false);
                params.setMargins(0, 0, 0, 100);
                container.setLayoutParams(params);
                bottomNavBar.setVisibility(View.VISIBLE);
                break;
            case 2:
                // Reloads pending bookings from the database. With at least one, a dialog offers
                // cancel, pay driver or pay now for the first booking only. With none, the rides
                // tab fragment is shown.
                pendingRides =  getPendingRidesDataSource().getAllItems();

                if(pendingRides !=null && pendingRides.size()>0){

                    // Transparent window background, and the dialog cannot be dismissed by
                    // touching outside it; the user has to pick one of its actions.
                    final PendingRideDialogClass cdd = new PendingRideDialogClass(MainActivity.this);
                    cdd.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    cdd.setCanceledOnTouchOutside(false);

                    cdd.show();

                    // The first booking is captured here so every button listener acts on the same
                    // booking even if the list is reloaded later.
                    final Booking booking =  pendingRides.get(0);

                    TextView cancel = (TextView)cdd.findViewById(R.id.tvCancel);
                    cancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // Asks for confirmation before discarding the pending trip.
                            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(MainActivity.this);

                            alertBuilder.setTitle("Cancel Trip");
                            alertBuilder.setMessage("Are you sure you want to cancel this trip?");

                            // "Yes" is placed on the negative button and "No" on the positive one,
                            // so the negative button is the one that deletes the trip.
                            alertBuilder.setNegativeButton("Yes", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {


                                    try {
                                        // Drops the first entry from the in-memory list and
                                        // deletes the same booking from the database. Any
                                        // exception is printed, and the pending-ride dialog is
                                        // dismissed either way.
                                        pendingRides.remove(0);
                                        if (MainActivity.this != null) {

                                            pendingRidesDataSource.deleteBooking(booking);
                                        }
                                        pendingRidesDataSource.getAllItems();

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    cdd.dismiss();


                                }
                            });

                            alertBuilder.setPositiveButton("No", null);
                            alertBuilder.create();
                            alertBuilder.show();



                        }
                    });

                    final Button bPayDriver = (Button)cdd.findViewById(R.id.bPayDriver);
                    bPayDriver.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The selected look is set and then at once replaced by the unselected
                            // look; the last two calls win, so the button ends in its unselected
                            // style.
                            bPayDriver.setBackgroundResource(R.drawable.bg_button_border_white_sel);
                            bPayDriver.setTextColor(getResources().getColor(R.color.tcc_light_gray));
                            bPayDriver.setBackgroundResource(R.drawable.bg_button_border_white_uns);
                            bPayDriver.setTextColor(getResources().getColor(R.color.tcc_white));
                            // Sends the stored booking through API.BookUser with false as the
                            // third argument. On success, BookingCallback deletes the local copy
                            // and shows the rides list.
                            API.BookUser(MainActivity.this, booking, false, new BookingCallback(0, booking));
                            cdd.dismiss();

                        }
                    });

                    final Button bPayNow = (Button)cdd.findViewById(R.id.bPayNow);
                    bPayNow.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            cdd.dismiss();

                            // Opens PaymentFragment on the back stack under the tag
                            // "PaymentFragment". After a successful booking, BookingCallback finds
                            // it by that tag and pops it.
                            replaceFragment(MainActivity.this, PaymentFragment.newInstance( booking,new BookingCallback(0, booking)), "PaymentFragment", true);

                        }
                    });


                } else {
                    if (myRidesFragment == null) {
                        myRidesFragment = new MyRidesTabFragment();
                    }

                    replaceFragment(this, myRidesFragment, "MyRidesTabFragment", false);

                    // The tab is switched in a posted runnable because commit is asynchronous: the
                    // fragment cannot be found by its tag until the transaction has executed.
                    Handler handler=new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            MyRidesTabFragment myridesTabFragment =(MyRidesTabFragment)getSupportFragmentManager().findFragmentByTag("MyRidesTabFragment");
                            if(myridesTabFragment!=null) {
                                // Reloads the in-memory pending list once the rides fragment is
                                // showing.
                                pendingRides =  getPendingRidesDataSource().getAllItems();
                                myridesTabFragment.getTabHost().setCurrentTab(1);
                            }
                        }
                    },1);

                    // No bottom margin here. INVISIBLE hides the bar but keeps its layout space,
                    // unlike GONE.
                    params.setMargins(0, 0, 0, 0);
                    container.setLayoutParams(params);
                    bottomNavBar.setVisibility(View.INVISIBLE);
                }
                break;
            case 3:
                if (tripHistoryFragment == null) {
                    tripHistoryFragment = new TripHistoryFragment();
                }
                replaceFragment(this, tripHistoryFragment, "TripHistoryFragment", false);
                params.setMargins(0, 0, 0, 100);
                container.setLayoutParams(params);
                bottomNavBar.setVisibility(View.VISIBLE);
                break;
            case 4:
                if (rateMyRide == null) {
                    rateMyRide = new RateMyRideFragment();
                }
                replaceFragment(this, rateMyRide, "RateMyRideFragment", false);
                params.setMargins(0, 0, 0, 100);
                container.setLayoutParams(params);
                bottomNavBar.setVisibility(View.VISIBLE);
                break;
            case 5:
                // Log Out only opens a confirmation dialog; nothing changes unless the user
                // confirms.
                logoutUser();
                break;
        }

        // Invalidate options menu so the proper menu items are shown for the selected fragment.
        invalidateOptionsMenu();

        // Close the drawer.
        mDrawerList.setItemChecked(position, true);
        // The drawer closes after every position, including 6, which has no case above.
        mDrawerLayout.closeDrawer(mDrawerList);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the data source opened in onCreate; it must not be used after this.
        pendingRidesDataSource.close();
    }


    @Override
    public void onBackPressed() {
        // Back first closes an open drawer, then pops a fragment back-stack entry if there is one.
        // Only at the root does it take the double-press path.
        if (mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
            mDrawerLayout.closeDrawer(Gravity.LEFT);
        } else if (this.getSupportFragmentManager().getBackStackEntryCount() > 0) {
            // First check is there are fragments in the stack to pop
            super.onBackPressed();
        } else { // force double press to exit
            // Exits only if the previous root-level press was less than 2000 ms ago. With presses
            // at 10000 and 11500 the second exits; with presses at 10000 and 12500 the second only
            // shows the toast again.
            if (back_pressed + 2000 > System.currentTimeMillis()) {
                super.onBackPressed();
            } else {
                Toast.makeText(getBaseContext(), "Press again to exit!", Toast.LENGTH_SHORT).show();
            }
            // Updated on every root-level press, including the one that exits.
            back_pressed = System.currentTimeMillis();
        }
    }


    /**
     * Accessors that let fragments show, hide and rewire the shared bottom-bar and action-bar
     * views.
     */
    public ImageView getTvTime() {
        return tvTime;
    }

    public TextView getTvDisplayTime(){
        return tvDisplayTime;
    }

    public ImageView getBookForButton() {
        return bookForButton;
    }

    public RelativeLayout getZenmeRoButton() {
        return zenmeRoButton;
    }

    public LinearLayout getCenterButton() {
        return centerButton;
    }

    public FrameLayout getBottomNavBar(){
        return bottomNavBar;
    }

    public TextView getCenterButtonText() {
        return centerButtonText;
    }

    public Fragment getHomeFragment() {
        return homeFragment;
    }

    /**
     * Replaces the cached instance that the address setters, the fleet-icon update and the Book
     * For handlers cast to HomeFragment.
     */
    public void setHomeFragment(Fragment homeFragment) {
        this.homeFragment = homeFragment;
    }

    public Session getSession() {
        return session;
    }

    public DrawerLayout getDrawerLayout() {
        return mDrawerLayout;
    }

    public ImageView getActionBarfleetIcon() {
        return actionBarfleetIcon;
    }

    public ImageView getActionBarCallIcon() {
        return actionBarCallIcon;
    }

    public Fragment getMyRidesFragment() {
        return myRidesFragment;
    }

    public void setMyRidesFragment(Fragment myRidesFragment) {

        this.myRidesFragment = myRidesFragment;
    }

    public Fragment getVerifyFragment() {
        return verifyFragment;
    }

    public void setVerifyFragment(Fragment verifyFragment) {
        this.verifyFragment = verifyFragment;
    }

    public Fragment getLoginFragment() {
        return loginFragment;
    }

    public void setLoginFragment(Fragment loginFragment) {
        this.loginFragment = loginFragment;
    }

    /**
     * Returns the single instance opened in onCreate; callers share it and should not close it.
     */
    public PendingRidesDataSource getPendingRidesDataSource() {
        return pendingRidesDataSource;
    }

    /*
    * Sets the actionBar to custom view
     */
    public void setActionBarView(View customView) {
        ActionBar actionBar = getSupportActionBar();
        // Passing only DISPLAY_SHOW_CUSTOM replaces the whole display-option mask. The title and
        // the home-as-up flag set in initNavigationDrawer are turned off, and the custom view
        // takes their place.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(customView);
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public Fleet getCurrentFleet() {
        return currentFleet;
    }

    /**
     * Sets the current Fleet template and updates views in the activity and fragments.
     * @param fleet the current fleet
     */
    public void setCurrentFleet(Fleet fleet) {
        // Stores the fleet first, then updates the action bar, then the home map icon. The call
        // permission handler reads the stored field later.
        this.currentFleet = fleet;
        setViewUsingFleet(fleet);
        setHomeFragmentUsingFleet(fleet);
    }

    /**
     * Updates the views in the activity to describe the Fleet template appropriately (icon, phone number)
     * @param fleet currentFleet
     */
    private void setViewUsingFleet(final Fleet fleet) {
        // Get the action bar icon
        int actionbarIconID = getResources().getIdentifier("title_bb_icon", "drawable", getPackageName());
        getActionBarfleetIcon().setImageResource(actionbarIconID);// image resource

        // On Android 6+ this checks CALL_PHONE. If it is granted, the fleet captured here is
        // dialled at once. Otherwise permission is requested, and the result handler dials
        // currentFleet.
        getActionBarCallIcon().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {

                        if (checkSelfPermission(Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {

                            // Need to request CALL PHONE permission via user
                            // Should we show an explanation?
                            if (ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.this,Manifest.permission.CALL_PHONE)) {
                                // Show an explanation to the user *asynchronously* -- don't block
                                // this thread waiting for the user's response! After the user
                                // sees the explanation, try again to request the permission.
                                Utils.showMessageOKCancel(MainActivity.this,
                                        "Please allow us to dial the taxi dispatcher for you",
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Only required on Android 6+
                                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                                    requestPermissions(new String[]{Manifest.permission.CALL_PHONE},
                                                            MY_PERMISSIONS_REQUEST_CALL_PHONE);
                                                }
                                            }
                                        });
                            } else {
                                // No explanation needed, we can request the permission.
                                requestPermissions(new String[]{Manifest.permission.CALL_PHONE},
                                        MY_PERMISSIONS_REQUEST_CALL_PHONE);
                            }
                        } else {
                            // CALL PHONE permission has already been granted.
                            // call the dispatcher associated with the fleet
                            String uri = "tel:" + fleet.getPhoneNumber().trim() ;
                            Intent intent = new Intent(Intent.ACTION_CALL);
                            intent.setData(Uri.parse(uri));
                            startActivity(intent);
                        }
                    } else {
                        // Backwards compatibility (SDK < 23)
                        String uri = "tel:" + fleet.getPhoneNumber().trim() ;
                        Intent intent = new Intent(Intent.ACTION_CALL);
                        intent.setData(Uri.parse(uri));
                        startActivity(intent);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Utils.showAlert(MainActivity.this, "Call Failed", "Unable to call dispatcher", "OK");
                }
            }
        });
    }

    /**
     * Update the homeFragment's view to reflect the change in Fleet template
     * @param fleet current fleet
     */
    private void setHomeFragmentUsingFleet(Fleet fleet) {
        // Does nothing until a home fragment exists. The fleet's map icon name is resolved to a
        // drawable ID, 0 when no such drawable exists.
        if (homeFragment != null) {
            int fleetMapIcon = getResources().getIdentifier(fleet.getMapIcon(), "drawable", getPackageName());
            ((HomeFragment)homeFragment).setMapFleetIcon(fleetMapIcon);
        }
    }

    public Location getUserLocation() {
        return userLocation;
    }

    /**
     * Sets the pickup address in the HomeFragment using an Address object.
     * @param fleetID the currentFleet's ID
     * @param address The address object of the pickup
     */
    public void setPickUpAddressHome(String fleetID, Address address) {
        ((HomeFragment)homeFragment).setFleetID(fleetID);
        ((HomeFragment)homeFragment).setPickupAddressList(address);
        ((HomeFragment)homeFragment).setCity(address);
    }

    /**
     * Sets the drop off address in the HomeFragment using an Address object.
     * @param fleetID The currentFleets ID
     * @param address The address object of the drop off
     */
    public void setDropOffAddressHome(String fleetID, Address address) {
        ((HomeFragment)homeFragment).setFleetID(fleetID);
        ((HomeFragment)homeFragment).setDropOffAddress(address);
    }

    /**
     * Sets the pickup address in the BookForFragment using an Address object.
     * @param fleetID the currentFleet's ID
     * @param address The address object of the pickup
     */
    public void setPickUpAddressBookfor(String fleetID, Address address) {
        ((BookForFragment)bookForFragment).setFleetID(fleetID);
        ((BookForFragment)bookForFragment).setPickupAddressList(address);
        // Unlike the home variant, this also stores the pickup address's city on the activity.
        this.setCity(address.getCity());
    }

    /**
     * Sets the drop off address in the BookForFragment using an Address object.
     * @param fleetID The currentFleets ID
     * @param address The address object of the drop off
     */
    public void setDropOffAddressBookfor(String fleetID, Address address) {
        ((BookForFragment)bookForFragment).setFleetID(fleetID);
        ((BookForFragment)bookForFragment).setDropOffAddress(address, false);
    }


    /**
     * Sets the user's current location and uses it to fetch the header details
     * @param userLocation
     */
    public void setUserLocation(Location userLocation, WebServiceRequest.Callback getHeaderDetailCallback) {
        // Stored before the lookup, so getUserLocation returns the new value even if geocoding
        // fails.
        this.userLocation = userLocation;
        // Use the user's location to lookup the fleet and get any missing header details
        LatLng userLatLng = new LatLng(userLocation.getLatitude(), userLocation.getLongitude());
        // Runs the geocoder lookup synchronously on the calling thread.
        getHeaderDetails(this, userLatLng, getHeaderDetailCallback);
    }

    /**
     * Reverse-geocodes to at most one address and uses its locality as the city for
     * API.GetHeaderDetails. getFromLocation blocks until the lookup completes. When it throws,
     * returns nothing or has no locality, the callback is never called.
     */
    public void getHeaderDetails(Context context, LatLng latLng, WebServiceRequest.Callback callback) {
        Geocoder gc = new Geocoder(context, Locale.getDefault());

        try {

            List<android.location.Address> addresses = gc.getFromLocation(latLng.latitude, latLng.longitude, 1);
            if (addresses != null && addresses.size() > 0) {
                // Use the city name of the address to find the fleet
                android.location.Address address = addresses.get(0);
                String city = address.getLocality();
                if (city != null) {
                    // The city is saved before the request is sent, so it is set even if the
                    // header request later fails.
                    setCity(address.getLocality());
              API.GetHeaderDetails(context, city, callback);

                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Gets the vehicle types associated with the current fleet
     * @param fleet current fleet
     * @param getVehicleTypesCallback callback function
     */
    public void getVehicleTypes(Fleet fleet, WebServiceRequest.Callback getVehicleTypesCallback) {
        // Looks up vehicle types by the fleet's ID; getVehicleTypesById does the same when only
        // the ID string is at hand.
        API.GetVehicleTypes(this, fleet.getId(), getVehicleTypesCallback);
    }
    
    public void getVehicleTypesById(String fleetid, WebServiceRequest.Callback getVehicleTypesCallback) {
        API.GetVehicleTypes(this, fleetid, getVehicleTypesCallback);
    }


    
    public List<JSONObject> getVehicleTypes() {
        return vehicleTypes;
    }

    public void setVehicleTypes(List<JSONObject> vehicleTypes) {
        this.vehicleTypes = vehicleTypes;
    }

    /**
     * Looks up the address associated with the latLng supplied
     * @param latLng user's coordinates to lookup address
     */
    public void getUserAddress(LatLng latLng, WebServiceRequest.Callback callback) {
        // Delegates the reverse geocoding to Utils, which reports its result through the callback.
        Utils.reverseGCCurrentLocation(this,latLng, callback);
    }

    /**
     * Used to set the address of the fragment that is currently showing
     * @param userAddress The address of the users current location
     */
    public void setUserAddress(Fragment fragment, Address userAddress) {
        // set the user address
        this.userAddress = userAddress;
        // Only HomeFragment and BookForFragment receive the address; for any other fragment, only
        // the activity's field is updated.
        if (fragment instanceof HomeFragment) {
            ((HomeFragment)fragment).setUserAddress(userAddress);
        } else if (fragment instanceof BookForFragment) {
            ((BookForFragment)fragment).setUserAddress(userAddress);
        }
    }

    /**
     * Gets the user's current address
     * @return userAddress
     */
    public Address getUserAddress() {
        return userAddress;
    }

    /**
     * Asks for confirmation first; only the positive "Yes" button calls logout.
     */
    public void logoutUser() {

        android.app.AlertDialog.Builder alertBuilder = new android.app.AlertDialog.Builder(this);

        alertBuilder.setTitle("Logout");
        alertBuilder.setMessage("Are you sure you want to logout?");

        alertBuilder.setNegativeButton("No", null);
        alertBuilder.setPositiveButton("Yes", //Assigning listener
                new DialogInterface.OnClickListener() {
                    /*
                     * If button associated with this listener is clicked
                     * This method will be called
                     */
                    public void onClick(DialogInterface dialog, int which) {
                        //If Yes is clicked
                        MainActivity.this.logout();
                    }
                });

        // The dialog returned by create is not kept; show builds and displays its own dialog from
        // the builder.
        alertBuilder.create();

        alertBuilder.show();
    }

    /**
     * Closes the Facebook session, and if the app session is active, clears its saved data and
     * resets the bottom bar to book-now state. It then deletes every stored pending ride and ends
     * on the login fragment.
     */
    public void logout() {
        // logout of facebook
        logoutFB(com.facebook.Session.getActiveSession());
        if (session != null && session.isActive()) {
            // Remove the saved user session data
            session.deAuthorize();

            if (loginFragment == null) {
                loginFragment = new LoginTabFragment();
            }
            replaceFragment(this, loginFragment, "LoginTabFragment", false);
            setBookNow();
        }
        // Runs whether or not a session was active, so logging out always discards local pending
        // bookings.
        pendingRidesDataSource.deleteAll();
        if (loginFragment == null) {
            loginFragment = new LoginTabFragment();
        }
        // Reached on every path, so even an inactive session ends on the login fragment.
        replaceFragment(this, loginFragment, "LoginTabFragment", false);
    }

    public void logoutFB(com.facebook.Session fbSession) {
        com.facebook.Session session ;
        // Uses the given session, or the active one when null; only an opened session has its
        // token cleared.
        if (fbSession != null) {
            session = fbSession;
        } else {
            session = com.facebook.Session.getActiveSession();
        }


        if(session != null && session.isOpened()) {
            session.closeAndClearTokenInformation();
        }
    }

    /**
     * Same as setBookFor, except that the click first clears HomeFragment's drop-off text, so
     * homeFragment must be a HomeFragment when the button is tapped.
     */
    public void setBookForHome() {
        getBookForButton().setVisibility(View.VISIBLE);
        getTvTime().setVisibility(View.VISIBLE);
        // INVISIBLE keeps the display-time view's space in the layout, while the advance-booking
        // icon replaces it.
        getTvDisplayTime().setVisibility(View.INVISIBLE);
        getTvTime().setImageResource(R.drawable.book_advanced);
        getBookForButton().setImageResource(R.drawable.book_for);
        getBookForButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(tag, "BOOK FOR clicked");
                ((HomeFragment)homeFragment).clearTextDropOff();
                if(bookForFragment == null) {
                    bookForFragment = new BookForFragment();
                }

                // Added to the back stack, so the Back item or the back key returns to the
                // previous fragment.
                replaceFragment(MainActivity.this, bookForFragment, "BookForFragment", true);
            }
        });

    }

    public void setBookFor() {
        getBookForButton().setVisibility(View.VISIBLE);
        getTvTime().setVisibility(View.VISIBLE);
        getTvDisplayTime().setVisibility(View.INVISIBLE);
        getTvTime().setImageResource(R.drawable.book_advanced);
        getBookForButton().setImageResource(R.drawable.book_for);
        getBookForButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(tag, "BOOK FOR clicked");

                if(bookForFragment == null) {
                    bookForFragment = new BookForFragment();
                }

                replaceFragment(MainActivity.this, bookForFragment, "BookForFragment", true);
            }
        });

    }
    

    public void setBookNow() {
        // GONE removes all three views from the layout entirely, unlike the INVISIBLE used in the
        // Book For variants.
        getBookForButton().setVisibility(View.GONE);
        getTvTime().setVisibility(View.GONE);
        getTvDisplayTime().setVisibility(View.GONE);

    }

    /**
     * Resets the content to a new home page
     */
    public void replaceWithHomePage() {
        // Shows the action bar again, since a location denial hides it, then builds a new
        // HomeFragment with both flags cleared and shows the bottom bar.
        getSupportActionBar().show();
        homeFragment = new HomeFragment();
        ((HomeFragment)homeFragment).callOnce = false;
        ((HomeFragment)homeFragment).mapFleetIconSet = false;
        replaceFragment(this, homeFragment, "HomeFragment", false);
        bottomNavBar.setVisibility(View.VISIBLE);
    }

    /**
     * Static so fragments can switch content through any ActionBarActivity. Commit is
     * asynchronous, so the new fragment cannot be found by tag until the transaction runs. Without
     * a back-stack entry, the replaced fragment cannot be reached with Back.
     */
    public static void replaceFragment(ActionBarActivity activity, Fragment fragment, String tag, boolean addToBackStack) {
        Log.i("MAIN", "REPLACE FRAGMENT: " + tag);
        FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.container, fragment, tag);
        if (addToBackStack) {
            // The tag also names the back-stack entry.
            ft.addToBackStack(tag);
        }
        ft.commit();
    }

    @Override
    protected Dialog onCreateDialog(int id){
      // Builds the same dialog for every ID: the pending rides list layout under the title
      // "Login".
      AlertDialog.Builder dialogbuilder;
      LayoutInflater inflater = LayoutInflater.from(this);
      View dialogview = inflater.inflate(R.layout.fragment_pending_rides_list, null);
      dialogbuilder = new AlertDialog.Builder(this);
      dialogbuilder.setTitle("Login");
      dialogbuilder.setView(dialogview);
      return dialogbuilder.create();
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

    }

    /**
     * Checks Play Services, reuses a cached registration ID when it is still valid, and otherwise
     * registers in the background. Without Play Services, nothing is registered.
     */
    private void initGoogleCloudMessaging() {
        // Check the device to make sure it has the Google Play Services APK. If
        // it doesn't, display a dialog that allows users to download the APK from
        // the Google Play Store or enable it in the device's system settings.
        if (checkPlayServices()) {
            gcm = GoogleCloudMessaging.getInstance(this);
            regid = getRegistrationId(this);

            Log.i(TAG, "registration ID= " + regid);

            // getRegistrationId returns "" rather than null, so isEmpty is safe here and means no
            // usable ID.
            if (regid.isEmpty()) {
                registerInBackground();
            }
        } else {
            Log.i(TAG, "No valid Google Play Services APK found.");
        }
    }

    /**
     * Check the device to make sure it has the Google Play Services APK.
     */
    private boolean checkPlayServices() {
        // Returns false when Play Services is unavailable. A recoverable error shows the system
        // dialog; any other error finishes this activity.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);

        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                finish();
            }
            return false;
        }

        return true;
    }

    /**
     * Gets the current registration id for application on GCM service, if there
     * is one.
     * <p>
     * If result is empty, the registration has failed.
     *
     * @return registration id, or empty string if the registration is not
     *         complete.
     */
    private String getRegistrationId(Context context) {
        // Returns the stored ID only when it is non-empty and was saved under the running version
        // code. For example, an ID saved at version 5 is returned as "" at version 6, which forces
        // registration again.
        final SharedPreferences prefs = getGCMPreferences();
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.isEmpty()) {
            return "";
        }
        // Check if app was updated; if so, it must clear the registration ID
        // since the existing regID is not guaranteed to work with the new
        // app version.
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion) {
            return "";
        }
        return registrationId;
    }

    /**
     * @return Application's {@code SharedPreferences}.
     */
    private SharedPreferences getGCMPreferences() {
        // The registration ID is persisted in shared preferences
        return getSharedPreferences(MainActivity.class.getSimpleName() +"GCMDemo",
                Context.MODE_PRIVATE);
    }

    /**
     * A NameNotFoundException is rethrown unchecked, so any failure here propagates to the caller.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }



    /**
     * Registers the application with GCM servers asynchronously.
     * <p>
     * Stores the registration ID and the app versionCode in the application's
     * shared preferences.
     */
    private void registerInBackground() {
        // gcm.register does blocking network work, so registration runs in an AsyncTask.
        new AsyncTask<Void,Void,String>() {
            @Override
            protected String doInBackground(Void... params) {
                String msg = "";
                try {
                    if (gcm == null) {
                        gcm = GoogleCloudMessaging.getInstance(MainActivity.this);
                    }
                    // The ID is stored only after register returns, so an IOException leaves
                    // preferences unchanged and the next launch tries again.
                    regid = gcm.register(SENDER_ID);
                    msg = "Device registered, registration ID= " + regid;

                    sendRegistrationIdToBackend();

                    // save the registration ID to shared preferences
                    storeRegistrationId(MainActivity.this, regid);
                } catch(IOException ex) {
                    msg = "Error :" + ex.getMessage();
                }
                // The status message is returned to onPostExecute, which does nothing with it.
                return msg;
            }

            @Override
            protected void onPostExecute(String msg) {
            }
        }.execute(null, null, null);
    }

    /**
     * Placeholder for sending the registration ID to the backend; currently does nothing.
     */
    private void sendRegistrationIdToBackend() {
    }

    /**
     * Stores the registration ID and the app versionCode in the application's
     * {@code SharedPreferences}.
     *
     * @param context application's context.
     * @param regId registration ID
     */
    private void storeRegistrationId(Context context, String regId) {
        // Saves the ID together with the current version code, which getRegistrationId compares on
        // later launches; commit writes synchronously, which here is on the background thread.
        final SharedPreferences prefs = getGCMPreferences();
        int appVersion = getAppVersion(context);
        Log.i(TAG, "Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        editor.commit();
    }

    /**
     * Handles booking submission results from the pay-driver and pay-now paths. The booking is
     * kept so it can be deleted from local storage once the server accepts it.
     */
    protected class BookingCallback implements WebServiceRequest.Callback {
        private int position;
        private Booking booking;
        public BookingCallback(int position, Booking booking) {
            this.position = position;
            this.booking = booking;
        }
        @Override
        public void onResult(int responseCode, String response, Exception error) {
            // Only HTTP 200 with a body and no error is parsed. A 401 logs out, and any other
            // outcome shows nothing.
            if (responseCode == 200 && response != null && error == null) {
                try {
                    JSONObject jResult = new JSONObject(response);
                    if (jResult.getBoolean("Successful")) {
                        // A missing "ID" throws JSONException and skips everything below,
                        // including deleting the local booking.
                        jResult.getString("ID");


                        PaymentFragment paymentFragment = (PaymentFragment) MainActivity.this.getSupportFragmentManager().findFragmentByTag("PaymentFragment");


                        // When payment was made through PaymentFragment, it is popped off the back
                        // stack first.
                        if (paymentFragment != null) {
                            getSupportFragmentManager().popBackStack();
                        }

                        Handler handler=new Handler();
                        // Posted so it runs after the pop above. It then clears the whole back
                        // stack, shows the rides fragment and hides the bottom bar.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {

                                if(myRidesFragment == null) {
                                    myRidesFragment = new MyRidesTabFragment();
                                }
                                // POP_BACK_STACK_INCLUSIVE with a null name pops every entry, so
                                // Back cannot return to the booking screens.
                                getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                                replaceFragment(MainActivity.this, myRidesFragment, "MyRidesTabFragment", false);
                                // Executing pending transactions at once makes the rides fragment
                                // findable by tag a few lines below.
                                getSupportFragmentManager().executePendingTransactions();

                                FrameLayout container = (FrameLayout) findViewById(R.id.container);
                                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) container.getLayoutParams();
                                params.setMargins(0, 0, 0, 0);
                                container.setLayoutParams(params);
                                bottomNavBar.setVisibility(View.INVISIBLE);
                                MyRidesTabFragment myRidesTabFragment = (MyRidesTabFragment)getSupportFragmentManager().findFragmentByTag("MyRidesTabFragment");
                                if(myRidesTabFragment!=null) {
                                    myRidesTabFragment.getTabHost().setCurrentTab(1);
                                }
                            }
                        },1);


                        // The local booking is deleted right away, before the posted runnable
                        // runs.
                        pendingRidesDataSource.deleteBooking(booking);
                    } else {
                        // A server-side failure leaves the pending booking in local storage, so it
                        // is offered again the next time position 2 runs.
                        Utils.showAlert(MainActivity.this, "Booking Failed", jResult.getString("ErrorMessage"), "OK");
                    }
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            } else if (responseCode == 401) {
                MainActivity.this.logout();
            }
        }
    }
}
