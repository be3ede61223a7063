/*
 * Confirms a newly signed-up user's mobile number with a six-digit SMS code, then signs them in.
 * Setup reads the pre-verified User from Session. The center button validates the fields and calls
 * API.CheckSMSCode, and a successful check calls API.SignInUser with that user's email and
 * password. loginCallback authorizes the session and, when the device ID has changed, first sends
 * it through API.UpdateUser. Both paths end by opening HomeFragment when fine location is allowed,
 * or by asking the activity for permission.
 */
package com.zenmero.bluebubble;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.zenmero.bluebubble.listeners.EditTextChangeListener;
import com.zenmero.bluebubble.models.Session;
import com.zenmero.bluebubble.models.User;
import com.zenmero.bluebubble.utility.Utils;
import com.zenmero.bluebubble.webservice.API;
import com.zenmero.bluebubble.webservice.WebServiceRequest;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class VerifyFragment extends Fragment {
    public static final String tag = "VerifyFragment";

    /**
     * VerifyUser is read once in onViewCreated and supplies the ID, phone, email and password for
     * every request this fragment sends.
     */
    private Session VerifySession;
    private User VerifyUser;

    private EditText etMobilePhone;
    private EditText etVerifyCode;
    private TextView tvResendVerifyCode;
    private TextView tvMenu;

    /**
     * Request code that onRequestPermissionsResult matches to recognise this fragment's location
     * request.
     */
    private static final int MY_PERMISSIONS_REQUEST_FINE_LOCATION = 1;

    private MainActivity activity;

    /**
     * Held in a plain field rather than in the fragment arguments, so it is only present on
     * instances built through newInstance.
     */
    private String mobileNumber;

    public VerifyFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment VerifyFragment.
     */
    public static VerifyFragment newInstance(String mobileNo) {
        VerifyFragment fragment = new VerifyFragment();
        fragment.mobileNumber = mobileNo;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_verify, container, false);

        etMobilePhone = (EditText) rootView.findViewById(R.id.etVerifyPhone);
        // Prefills the phone field from newInstance. onViewCreated may then overwrite it with the
        // stored user's phone.
        etMobilePhone.setText(mobileNumber);
        etVerifyCode = (EditText) rootView.findViewById(R.id.etVerifyPassword);
        tvResendVerifyCode = (TextView) rootView.findViewById(R.id.tvForgottenPwd);
        tvMenu = (TextView) rootView.findViewById(R.id.tvMenu);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        activity = (MainActivity) getActivity();

        VerifySession = new Session(getActivity());
        VerifyUser = VerifySession.getPreVerifiedUser();
        etMobilePhone.addTextChangedListener(new EditTextChangeListener(etMobilePhone));
        // Runs after onCreateView has set the field, so a non-empty stored phone takes precedence
        // over the number passed to newInstance.
        if(!VerifyUser.getPhone().equals("")){
            etMobilePhone.setText(VerifyUser.getPhone());
        }


        etVerifyCode.addTextChangedListener(new EditTextChangeListener(etVerifyCode));

        tvResendVerifyCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A resend needs the user ID that sign-up stores. With an empty ID, the user is
                // prompted to finish sign-up instead.
                if(!VerifyUser.getId().equals("")) {
                    API.ResendSMS(getActivity(), VerifyUser, resendVerifyCodeCallback);
                }else{
                    Utils.showAlert(getActivity(), "Verify", "Please complete the Sign Up form first", "OK");
                }

            }
        });

        tvMenu.setVisibility(View.VISIBLE);
        tvMenu.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_back, 0, 0, 0);
        tvMenu.setText("Back");
        tvMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Back reuses the activity's cached login fragment and creates it only the first
                // time.
                if(activity.getLoginFragment()==null){
                    activity.setLoginFragment(new LoginTabFragment());
                }
                MainActivity.replaceFragment(activity, activity.getLoginFragment(), "LoginTabFragment", false);
            }
        });

        activity.getCenterButtonText().setText("VERIFY");
        activity.getCenterButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // checkInputs runs first, so its field errors appear even when the ID is empty.
                // With bad inputs and a non-empty ID, only the field errors show. With an empty ID
                // the sign-up alert also appears, whether or not the inputs pass.
                if (checkInputs() && !VerifyUser.getId().equals("")) {
                    API.CheckSMSCode(getActivity(), VerifyUser, etVerifyCode.getText().toString(), checkVerifyCodeCallback);
                } else if (VerifyUser.getId().equals("")) {
                    Utils.showAlert(getActivity(), "Verify", "Please complete the Sign Up form first", "OK");
                }
            }
        });
    }

    /**
     * When the system says a rationale should be shown, an explanation dialog comes first. The
     * request is then made only after OK, and only on API 23 or higher. Otherwise the request is
     * made at once.
     */
    public void requestLocationPermission() {

        if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {

            Utils.showMessageOKCancel(getActivity(), "Please allow access to Location so we can accurately determine your pick up and drop off addresses", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                MY_PERMISSIONS_REQUEST_FINE_LOCATION);
                    }
                }
            });
        } else {

            requestPermissions(
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    MY_PERMISSIONS_REQUEST_FINE_LOCATION);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_FINE_LOCATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if(activity.getHomeFragment()==null){
                        activity.setHomeFragment(new HomeFragment());
                    }
                    MainActivity.replaceFragment(activity, activity.getHomeFragment(), "HomeFragment", false);

                } else {
                    activity.getSupportActionBar().hide();

                    if(activity.getLoginFragment()==null){
                        activity.setLoginFragment(new LoginTabFragment());
                    }
                    MainActivity.replaceFragment(activity, activity.getLoginFragment(), "LoginTabFragment", false);
                }
                return;
            }
        }
    }

    /**
     * Checks both fields without stopping early, so both errors can show at once. When both fail,
     * the code field is the one left with focus. Example: a valid phone with "12345" gives only
     * the code error, and the method returns false. The length test counts characters, not digits.
     */
    public boolean checkInputs() {
        List<Boolean> errs = new ArrayList<>();
        if(!Utils.isValidMobile(etMobilePhone.getText().toString())){
            etMobilePhone.setError("Invalid mobile number");
            etMobilePhone.requestFocus();
            errs.add(true);
        }

        if(etVerifyCode.getText().length() != 6){
            etVerifyCode.setError("Invalid verify code");
            etVerifyCode.requestFocus();
            errs.add(true);
        }

        // errs only ever holds true, so this returns false exactly when at least one check failed.
        if(errs.contains(true))
            return false;
        else
            return true;
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * WebService response processor on Resend Verification Code
     *
     */
    private WebServiceRequest.Callback resendVerifyCodeCallback = new WebServiceRequest.Callback() {
        @Override
        public void onResult(int resultCode, String result, Exception exception) {
            // On a 200 reply with no exception, a null body shows nothing. A non-200 reply without
            // an exception gets the generic message. Exceptions other than IOException show no
            // alert.
            if (resultCode == HttpURLConnection.HTTP_OK && exception == null) {
                if (result != null) {
                    try {
                        JSONObject obj = new JSONObject(result);
                        if (obj.getBoolean("Successful")) {
                            Utils.showAlert(getActivity(), "SMS Resend","Resend SMS request successful", "OK");
                        } else {
                            // The server's ErrorMessage is shown as it comes.
                            Utils.showAlert(getActivity(), "SMS Resend", obj.getString("ErrorMessage"), "OK");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                if (exception != null) {
                    if (exception instanceof IOException) {
                        Utils.showAlert(getActivity(), "Failed", "Failed to request SMS resend, check your internet connection", "OK");
                    }
                } else {
                    Utils.showAlert(getActivity(), "SMS Resend Failed", "Check your inputs", "OK");
                }
            }
        }
    };

    /**
     * WebService response processor on Verification Code Check
     *
     */
    private WebServiceRequest.Callback checkVerifyCodeCallback = new WebServiceRequest.Callback() {
        @Override
        public void onResult(int resultCode, String result, Exception exception) {
            // Uses the same branching as the resend callback: a null body or a non-IO exception
            // gives no alert.
            if (resultCode == HttpURLConnection.HTTP_OK && exception == null) {
                if (result != null) {
                    try {
                        JSONObject obj = new JSONObject(result);
                        if (obj.getBoolean("Successful")) {

                            // The code was accepted, so sign in at once with the stored
                            // credentials, passing an empty string as the second argument.
                            // loginCallback handles the reply.
                            API.SignInUser(getActivity(),VerifyUser.getEmail(), "", VerifyUser.getPassword(), loginCallback);

                        } else {
                            Utils.showAlert(getActivity(), "Verify Registration", obj.getString("ErrorMessage"), "OK");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Utils.showAlert(getActivity(), "Verify Failed", "Unable to verify", "OK");
                    }
                }
            } else {
                if (exception != null) {
                    if (exception instanceof IOException) {
                        Utils.showAlert(getActivity(), "Verify Registration", "Failed to verify, check your internet connection", "OK");
                    }
                } else {
                    Utils.showAlert(getActivity(), "Verify Failed", "Check your inputs", "OK");
                }
            }
        }
    };

    /**
     * WebService response processor on Login
     *
     */
    private WebServiceRequest.Callback loginCallback = new WebServiceRequest.Callback() {
        @Override
        public void onResult(int resultCode, String response, Exception error) {
            if (resultCode == HttpURLConnection.HTTP_OK && error == null) {
                if (response != null) {

                    try {
                        JSONObject jResponse = new JSONObject(response);
                        if (jResponse.getBoolean("Successful")) {

                            // The user built from the login reply gets the password from
                            // VerifyUser, so the authorized user keeps the password used to sign
                            // in.
                            User wislUser = new User(jResponse);
                            wislUser.setPassword(VerifyUser.getPassword());


                            // Login counts only with a non-empty ID and an email that is not the
                            // literal text "null". Otherwise a generic failure is shown.
                            if (!wislUser.getId().equals("") && !wislUser.getEmail().equals("null")) {


                                // When the current device ID is non-empty and differs from the one
                                // on record, it is stored on the user and sent with UpdateUser.
                                // Navigation then waits for updateUserCallback. Otherwise
                                // navigation happens right away.
                                if (!Utils.getDeviceID(getActivity()).equals(wislUser.getDeviceId())
                                        && !Utils.getDeviceID(getActivity()).equals("")) {
                                    //Update Device ID
                                    wislUser.setDeviceId(Utils.getDeviceID(getActivity()));
                                    activity.getSupportActionBar().show();
                                    activity.getSession().authorize(wislUser);
                                    API.UpdateUser(activity, wislUser, "", updateUserCallback);
                                } else {
                                    activity.getSupportActionBar().show();
                                    activity.getSession().authorize(wislUser);
                                    // && binds tighter than ||, so this reads as (API 23+ and
                                    // permission granted) or below API 23. Below API 23,
                                    // permissions are granted at install.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                                            || Build.VERSION.SDK_INT<Build.VERSION_CODES.M) {

                                        if(activity.getHomeFragment()==null){
                                            activity.setHomeFragment(new HomeFragment());
                                        }
                                        MainActivity.replaceFragment(activity, activity.getHomeFragment(), "HomeFragment", false);

                                    }else{
                                        // Hands the request to the activity, so the result may not
                                        // come back to this fragment's onRequestPermissionsResult.
                                        activity.requestLocationPermission();
                                    }
                                }
                            } else {
                                Utils.showAlert(getActivity(), "Login Unsuccessful", "Unable to login", "OK");
                            }
                        }
                        else {
                            Utils.showAlert(getActivity(), "Login Unsuccessful", jResponse.getString("ErrorMessage"), "OK");
                        }
                    } catch (JSONException je) {
                        je.printStackTrace();
                        Utils.showAlert(getActivity(), "Login Unsuccessful", "Unable to login", "OK");
                    }
                }
            } else {
                // Only IOException gets a connection message. A non-200 reply with no exception is
                // treated as bad credentials.
                if (error != null) {
                    if (error instanceof IOException) {
                        Utils.showAlert(getActivity(), "Login Unsuccessful", "Unable to login, check your internet connection", "OK");
                    }
                } else {
                    Utils.showAlert(getActivity(), "Login Unsuccessful", "Incorrect Username and/or password", "OK");
                }
            }
        }
    };

    private WebServiceRequest.Callback updateUserCallback = new WebServiceRequest.Callback() {
        @Override
        public void onResult(int resultCode, String result, Exception e) {
            // The update result only decides whether an alert is shown. Navigation below runs
            // whatever the outcome, including network errors, so a failed device ID update never
            // blocks login.
            if (resultCode == HttpURLConnection.HTTP_OK && result != null && e == null) {
                try {
                    JSONObject jResult = new JSONObject(result);
                    if (!jResult.getBoolean("Successful")) {
                        Utils.showAlert(activity, "Failed", jResult.getString("ErrorMessage"), "OK");
                    }

                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }



            // Uses the same permission test as loginCallback: go home when location is usable,
            // otherwise have the activity request it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {

                if(activity.getHomeFragment()==null){
                    activity.setHomeFragment(new HomeFragment());
                }
                MainActivity.replaceFragment(activity, activity.getHomeFragment(), "HomeFragment", false);

            }else{
                activity.requestLocationPermission();
            }

        }
    };

}
