/*
 * Lets a signed-in user edit their name, phone, email and password, and set a four-digit PIN if
 * none exists yet, then sends the changes to the server. A caller builds it with newInstance and
 * may set a booking, a payment card and the create-PIN flag before it is shown. onCreateView binds
 * the views, and onViewCreated wires and fills them. onActivityCreated captures the host
 * MainActivity and a Session, and onStart turns the activity's center button into DONE. DONE
 * validates the fields, asks for confirmation and calls API.UpdateUser; updateUserCallback then
 * saves the user in the session, closes the screen and, when a PIN was requested, resumes card
 * creation.
 */
package com.zenmero.bluebubble;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenmero.bluebubble.listeners.EditTextChangeListener;
import com.zenmero.bluebubble.listeners.PinListener;
import com.zenmero.bluebubble.models.Booking;
import com.zenmero.bluebubble.models.PaymentCard;
import com.zenmero.bluebubble.models.Session;
import com.zenmero.bluebubble.models.User;
import com.zenmero.bluebubble.utility.Utils;
import com.zenmero.bluebubble.webservice.API;
import com.zenmero.bluebubble.webservice.WebServiceRequest;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsEditFragment extends Fragment{

    public static final String tag = "SettingsEditFragment";
    public static final String QAForgotUrl = "http://203.0.113.12/portal/account/lostpin";
    public static final String LIVEForgotUrl = "http://taxiapp.example/lostpin";
    /**
     * The forgotten-PIN link always opens this value, which points at LIVEForgotUrl.
     */
    public static final String forgotUrl = LIVEForgotUrl;
    private EditText etFirstName, etLastName, etPhone, etEmail, etPassword;
    private EditText etPin1, etPin2, etPin3, etPin4;
    private LinearLayout llPinContainer;
    private TextView tvForgottenPin;

    /**
     * When true, a successful update also sends paymentCard to any open card fragment, and
     * onDestroyView restores the book-for button even when a booking is set.
     */
    private boolean requestCreatePin = false;
    private MainActivity activity;
    private Session session;
    private User user, userUpdate;
    private Booking booking;
    private PaymentCard paymentCard;
    /**
     * updateUserCallback counts a reply as success only if the code is 200, the body is present,
     * there is no exception and Successful is true. A 401 logs the user out, and any other result
     * is dropped without a message.
     */
    private WebServiceRequest.Callback bookingCallback, updateUserCallback = new WebServiceRequest.Callback() {
        @Override
        public void onResult(int responseCode, String responseMessage, Exception e) {
            if (responseCode == 200 && responseMessage != null && e == null) {
                try {
                    JSONObject jResult = new JSONObject(responseMessage);
                    if (jResult.getBoolean("Successful")) {

                        // Marking the PIN as "YES" makes setViewWithUser hide the PIN fields the
                        // next time this user is shown.
                        userUpdate.setPin("YES");
                        session.authorize(userUpdate);

                        // popBackStack is asynchronous, so the findFragmentByTag lookups below
                        // still run against the current fragment set.
                        activity.getSupportFragmentManager().popBackStack();

                        // Each tag is looked up on its own and one request is sent for every
                        // fragment found; if neither exists, no card is created.
                        if (requestCreatePin) {
                            AddTaxiChargeCardFragment addTaxiChargeCardFragment =
                                    (AddTaxiChargeCardFragment) activity.getSupportFragmentManager().findFragmentByTag("AddTaxiCCFrag");
                            if(addTaxiChargeCardFragment != null) {
                                API.CreatePaymentCard(activity, paymentCard, addTaxiChargeCardFragment.getCreatePaymentCardCallback());
                            }
                            CreditCardWebviewFragment creditCardWebviewFragment =
                                    (CreditCardWebviewFragment) activity.getSupportFragmentManager().findFragmentByTag("CCWebviewFrag");
                            if(creditCardWebviewFragment != null) {
                                API.CreatePaymentCard(activity, paymentCard, creditCardWebviewFragment.getCreatePaymentCardCallback());
                            }

                            activity.menuAsToggle();

                        }
                    } else {
                        // Shows the server's ErrorMessage and keeps the screen open so the user
                        // can retry.
                        Utils.showAlert(activity, "Failed", jResult.getString("ErrorMessage"), "OK");
                    }
                } catch (JSONException ex) {
                    // A malformed reply is only logged; the screen stays open with no message.
                    ex.printStackTrace();
                }
            } else if (responseCode == 401) {
                activity.logout();
            }
        }
    };

    /**
     * The user is kept in a plain field, and setViewWithUser runs only when it is non-null.
     */
    public static SettingsEditFragment newInstance(User user) {
        SettingsEditFragment instance = new SettingsEditFragment();
        instance.user = user;
        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Every field reference must be assigned here, because onViewCreated attaches listeners to
        // them right after.
        View rootView = inflater.inflate(R.layout.fragment_settings_edit, container, false);

        etFirstName = (EditText) rootView.findViewById(R.id.etFirstName);
        etLastName = (EditText) rootView.findViewById(R.id.etLastName);
        etPhone = (EditText) rootView.findViewById(R.id.etPhone);
        etEmail = (EditText) rootView.findViewById(R.id.etEmail);
        etPassword = (EditText) rootView.findViewById(R.id.etPassword);

        llPinContainer = (LinearLayout) rootView.findViewById(R.id.llPinContainer);
        etPin1 = (EditText) rootView.findViewById(R.id.etPin1);
        etPin2 = (EditText) rootView.findViewById(R.id.etPin2);
        etPin3 = (EditText) rootView.findViewById(R.id.etPin3);
        etPin4 = (EditText) rootView.findViewById(R.id.etPin4);
        tvForgottenPin = (TextView) rootView.findViewById(R.id.tvSEForgottenPin);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        etFirstName.addTextChangedListener(new EditTextChangeListener(etFirstName));
        etLastName.addTextChangedListener(new EditTextChangeListener(etLastName));
        etPhone.addTextChangedListener(new EditTextChangeListener(etPhone));
        etEmail.addTextChangedListener(new EditTextChangeListener(etEmail));
        etPassword.addTextChangedListener(new EditTextChangeListener(etPassword));

        etPin1.addTextChangedListener(new EditTextChangeListener(etPin1));
        etPin2.addTextChangedListener(new EditTextChangeListener(etPin2));
        etPin3.addTextChangedListener(new EditTextChangeListener(etPin3));
        etPin4.addTextChangedListener(new EditTextChangeListener(etPin4));

        // The PIN listeners are added after the EditTextChangeListener ones, so both run on each
        // change.
        setPinListener();

        if (user != null) {
            setViewWithUser(user);
        }

        tvForgottenPin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the forgotten-PIN page in an external viewer. NO_HISTORY keeps it out of
                // the history, and NEW_TASK with MULTIPLE_TASK starts it in its own task.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(forgotUrl));
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                startActivity(intent);
            }
        });

    }
    // Moves focus to the next PIN field once a digit is entered
    private void setPinListener(){
        // etPin4 gets no PinListener because it is the last field in the chain.
        etPin1.addTextChangedListener(new PinListener(etPin2));
        etPin2.addTextChangedListener(new PinListener(etPin3));
        etPin3.addTextChangedListener(new PinListener(etPin4));
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The host must be a MainActivity or this cast throws. onStart, the callbacks and
        // onDestroyView all use activity and session, so they depend on this method having run.
        activity = (MainActivity) getActivity();
        session = new Session(activity);

        // Hidden while editing; onDestroyView shows it again unless a booking is set without a PIN
        // request.
        activity.getBookForButton().setVisibility(View.GONE);
    }

    @Override
    public void onStart() {
        super.onStart();

        activity.menuAsBack();

        activity.getCenterButtonText().setText("DONE");
        // The listener is replaced on every onStart. An inactive session makes DONE do nothing,
        // even when the inputs are valid.
        activity.getCenterButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isValidInputs()) {
                    if (session.isActive()) {
                        updateProfile();
                    }
                }
            }
        });

    }

    private void updateProfile() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
        alertDialogBuilder.setTitle("Update Profile");
        alertDialogBuilder.setMessage("Are you sure you want to save changes?");
        alertDialogBuilder.setNegativeButton("No", null);
        alertDialogBuilder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // userUpdate is the same object as user, so the setters below change the user this
                // fragment holds before the server answers.
                userUpdate = user;
                userUpdate.setFirstName(etFirstName.getText().toString());
                userUpdate.setLastName(etLastName.getText().toString());
                userUpdate.setPhone(etPhone.getText().toString());
                userUpdate.setEmail(etEmail.getText().toString());
                userUpdate.setPassword(etPassword.getText().toString());
                // Joins the four single-character fields; for example, 1, 2, 3 and 4 give "1234".
                String pin = etPin1.getText().toString() + etPin2.getText().toString() + etPin3.getText().toString() + etPin4.getText().toString();
                API.UpdateUser(activity, userUpdate, pin, updateUserCallback);
            }
        });
        // The result of create() is discarded; show() builds and shows its own dialog.
        alertDialogBuilder.create();
        alertDialogBuilder.show();
    }

    public boolean isValidInputs() {
        // Every check runs, so all bad fields are marked at once, and focus ends on the last bad
        // one. For example, an empty last name plus a five-character password leaves focus on the
        // password field.
        boolean hasError = false;
        List<Boolean> errs = new ArrayList<Boolean>();
        boolean[] err = new boolean[10];

        err[0] = etFirstName.getText().length() == 0;
        if (err[0]) {
            etFirstName.setError("Invalid first name");
            etFirstName.requestFocus();
            errs.add(true);
        }
        err[1] = etLastName.getText().length() == 0;
        if (err[1]) {
            etLastName.setError("Invalid last name");
            etLastName.requestFocus();
            errs.add(true);
        }
        // err[2] holds true for a valid number, so the branch tests its negation.
        err[2] = Utils.isValidMobile(etPhone.getText().toString());
        if (!err[2]) {
            etPhone.setError("Invalid phone number");
            etPhone.requestFocus();
            errs.add(true);
        }
        err[3] = etEmail.getText().length() == 0;
        err[4] = !Utils.isValidEmail(etEmail.getText());
        // Both flags are already computed, so the non-short-circuit | flags an empty field and a
        // badly formed address alike.
        if (err[3] | err[4]) {
            etEmail.setError("Invalid email");
            etEmail.requestFocus();
            errs.add(true);
        }
        // For example, "abc12" (5 characters) fails and "abc123" passes.
        err[5] = etPassword.getText().length() < 6;
        if (err[5]) {
            etPassword.setError("Invalid password must be at least 6 characters");
            etPassword.requestFocus();
            errs.add(true);
        }
        // While the PIN row is shown, each PIN field must hold exactly one character, so an empty
        // field or a pasted "12" is rejected. A hidden row means a PIN exists and none is sent.
        boolean pinShown = llPinContainer.getVisibility() == View.VISIBLE;
        err[6] = pinShown && etPin1.getText().length() != 1;
        if (err[6]) {
            etPin1.setError("Invalid PIN");
            etPin1.requestFocus();
            errs.add(true);
        }
        err[7] = pinShown && etPin2.getText().length() != 1;
        if (err[7]) {
            etPin2.setError("Invalid PIN");
            etPin2.requestFocus();
            errs.add(true);
        }
        err[8] = pinShown && etPin3.getText().length() != 1;
        if (err[8]) {
            etPin3.setError("Invalid PIN");
            etPin3.requestFocus();
            errs.add(true);
        }
        err[9] = pinShown && etPin4.getText().length() != 1;
        if (err[9]) {
            etPin4.setError("Invalid PIN");
            etPin4.requestFocus();
            errs.add(true);
        }

        // errs only ever receives true, so this is the same as errs being non-empty.
        hasError = errs.contains(true);

        return !hasError;
    }

    private void setViewWithUser(User user) {
        etFirstName.setText(user.getFirstName());
        etLastName.setText(user.getLastName());
        // The literal text "null" from the user record is shown as an empty field.
        if (user.getPhone().equals("null")) {
            etPhone.setText("");
        } else {
            etPhone.setText(user.getPhone());
        }
        etEmail.setText(user.getEmail());
        etPassword.setText(user.getPassword());

        // "YES" means a PIN already exists, so the PIN entry row is hidden.
        if (user.getPin().equals("YES")) {
            llPinContainer.setVisibility(View.GONE);
        } else {
            llPinContainer.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Restores the activity's chrome. With no booking, the book-for button returns and the
        // menu becomes a toggle. A booking with a PIN request does the same, and a booking without
        // one leaves the menu as none.
        if (booking == null) {
            activity.getBookForButton().setVisibility(View.VISIBLE);
            activity.menuAsToggle();
        } else {
            if (booking != null && requestCreatePin) {
                activity.getBookForButton().setVisibility(View.VISIBLE);
                activity.menuAsToggle();
            } else {
                activity.menuAsNone();
            }
        }
    }

    /**
     * The setters below must be called before the fragment is shown, since their values are read
     * only in the callback and in onDestroyView.
     */
    public void setBooking(Booking booking) {
        this.booking = booking;
    }

    public void setRequestCreatePin(boolean requestCreatePin) {
        this.requestCreatePin = requestCreatePin;
    }

    public void setBookingCallback(WebServiceRequest.Callback bookingCallback) {
        this.bookingCallback = bookingCallback;
    }

    /**
     * Returns the card passed to setPaymentCard, or null if none was set.
     */
    public PaymentCard getPaymentCard() {
        return paymentCard;
    }

    public void setPaymentCard(PaymentCard paymentCard) {
        this.paymentCard = paymentCard;
    }

}
