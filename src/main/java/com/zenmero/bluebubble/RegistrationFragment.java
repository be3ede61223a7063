/*
 * Collects a new user's details for registration and checks them. onViewCreated attaches a change
 * listener to each text field, fills the account type spinner with three fixed labels, and shows
 * the verify-code link only when the pre-verified user read from Session has a non-empty id;
 * tapping it opens the activity's VerifyFragment. checkInputs marks each invalid field and reports
 * whether all pass, getUserInfo builds a User from the current fields, and clearInputs empties the
 * text fields.
 */
package com.zenmero.bluebubble;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.zenmero.bluebubble.adapters.AlternateSpinnerAdapter;
import com.zenmero.bluebubble.listeners.EditTextChangeListener;
import com.zenmero.bluebubble.models.Session;
import com.zenmero.bluebubble.models.User;
import com.zenmero.bluebubble.utility.Utils;
import com.zenmero.bluebubble.views.NoDefaultSpinner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RegistrationFragment extends Fragment{

    public static final String tag = RegistrationFragment.class.getSimpleName();
    private EditText etFirstName, etLastName, etPhone, etEmail, etPassword;
    private NoDefaultSpinner spAccoutType;
    /**
     * Spinner labels, shown in this order.
     */
    private static final List<String> userTypes= Arrays.asList("Standard", "Booker", "High Volume");
    private LinearLayout llAccountType;
    private Switch swLoyalty;
    private TextView tvVerifyCode;
    private MainActivity activity;
    /**
     * Read once in onViewCreated and not refreshed, so the link's visibility reflects the stored
     * state at that moment.
     */
    private Session VerifySession;
    private User VerifyUser;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_registration, container, false);

        etFirstName                 = (EditText) rootView.findViewById(R.id.etFirstName);
        etLastName                  = (EditText) rootView.findViewById(R.id.etLastName);
        etPhone                     = (EditText) rootView.findViewById(R.id.etPhone);
        etEmail                     = (EditText) rootView.findViewById(R.id.etEmail);
        etPassword                  = (EditText) rootView.findViewById(R.id.etPassword);
        spAccoutType                = (NoDefaultSpinner) rootView.findViewById(R.id.spAccoutType);
        llAccountType               = (LinearLayout) rootView.findViewById(R.id.llAccountType);
        swLoyalty                   = (Switch) rootView.findViewById(R.id.sw_loyalty);
        tvVerifyCode                = (TextView) rootView.findViewById(R.id.tvVerifyCode);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        activity = (MainActivity) getActivity();
        VerifySession = new Session(getActivity());
        VerifyUser = VerifySession.getPreVerifiedUser();

        // Each field gets its own listener instance bound to that field.
        etFirstName.addTextChangedListener(new EditTextChangeListener(etFirstName));
        etLastName.addTextChangedListener(new EditTextChangeListener(etLastName));
        etPhone.addTextChangedListener(new EditTextChangeListener(etPhone));
        etEmail.addTextChangedListener(new EditTextChangeListener(etEmail));
        etPassword.addTextChangedListener(new EditTextChangeListener(etPassword));

        AlternateSpinnerAdapter adapter = new AlternateSpinnerAdapter(getActivity(), R.layout.list_simple_row, userTypes);
        spAccoutType.setPrompt(getString(R.string.sp_prompt_account_type));
        spAccoutType.setAdapter(adapter);
        spAccoutType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Any selection turns the account type row green; nothing sets it back.
                llAccountType.setBackgroundColor(getResources().getColor(R.color.tcc_green));
            }
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        // The link is shown only when the pre-verified user's id is non-empty.
        if (VerifyUser.getId().equals("")) {
            tvVerifyCode.setVisibility(View.GONE);
        } else {
            tvVerifyCode.setVisibility(View.VISIBLE);
        }

        tvVerifyCode.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (VerifyUser != null) {
                    if (!VerifyUser.getId().equals("")) {
                        // VerifyFragment is created once and kept on the activity, so repeated
                        // taps reuse the same instance.
                        if (activity.getVerifyFragment() == null) {
                            activity.setVerifyFragment(new VerifyFragment());
                        }
                        MainActivity.replaceFragment(activity, activity.getVerifyFragment(), "VerifyFragment", false);
                    } else {
                        Utils.showAlert(getActivity(), "Verify User", "Please complete registration first", "OK");
                    }
                } else {
                    Utils.showAlert(getActivity(), "Verify User", "Please complete registration first", "OK");
                }
            }
        });

    }

    /**
     * Reads the fields as they are at call time and does no validation itself; the device id comes
     * from Utils.
     */
    public User getUserInfo() {
        User user                   = new User();
        user.setFirstName(etFirstName.getText().toString());
        user.setLastName(etLastName.getText().toString());
        user.setPhone(etPhone.getText().toString());
        user.setEmail(etEmail.getText().toString());
        user.setDeviceId(Utils.getDeviceID(getActivity()));
        // Account type follows the spinner row: Standard is 1, Booker 2 and High Volume 3.
        user.setAccountType(spAccoutType.getSelectedItemPosition() + 1);

        user.setLoyaltySW(swLoyalty.isChecked());

        user.setPassword(etPassword.getText().toString());

        return user;
    }

    /**
     * Only the text fields are emptied; the spinner, switch and any error marks set by checkInputs
     * stay as they are.
     */
    public void clearInputs() {
        etFirstName.setText("");
        etLastName.setText("");
        etPhone.setText("");
        etEmail.setText("");
        etPassword.setText("");
    }

    /**
     * Every check runs even after one fails, so each bad field gets its own error; because each
     * failure requests focus, the last failing field in order keeps it. Example: an empty first
     * name and a five-character password mark both, leave focus on the password and return false.
     */
    public boolean checkInputs() {
        List<Boolean> errs = new ArrayList<>();

        if (etFirstName.getText().length() == 0) {
            etFirstName.setError("Invalid first name");
            etFirstName.requestFocus();
            errs.add(true);
        }

        if (etLastName.getText().length() == 0) {
            etLastName.setError("Invalid last name");
            etLastName.requestFocus();
            errs.add(true);
        }

        if (!Utils.isValidMobile(etPhone.getText().toString())) {
            etPhone.setError("Invalid phone number");
            etPhone.requestFocus();
            errs.add(true);
        }

        // The non-short-circuit | evaluates both tests; the email fails when empty or when
        // Utils.isValidEmail rejects it.
        Boolean emailEmpty = (etEmail.getText().length() == 0) ? true : false;
        Boolean emailInvalid = !Utils.isValidEmail(etEmail.getText()) ? true : false;

        if (emailEmpty | emailInvalid) {
            etEmail.setError("Invalid email");
            etEmail.requestFocus();
            errs.add(true);
        }

        // Only the minimum length is checked here: "abcde" fails and "abcdef" passes.
        if (etPassword.getText().length() < 6) {
            etPassword.setError("Invalid password must be at least 6 characters and maximum 20");
            etPassword.requestFocus();
            errs.add(true);
        }

        // errs only ever holds true, so this is the same as asking whether any check failed.
        if (errs.contains(true)) {
            return false;
        } else {
            return true;
        }
    }

}
