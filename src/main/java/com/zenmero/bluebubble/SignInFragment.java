/*
 * Sign-in form holding email and password fields plus a forgotten-password link that opens a web
 * page in the browser. checkInputs validates both fields and the getters return their text; the
 * code that submits them lives elsewhere.
 */
package com.zenmero.bluebubble;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.zenmero.bluebubble.listeners.EditTextChangeListener;
import com.zenmero.bluebubble.utility.Utils;

import java.util.ArrayList;
import java.util.List;

public class SignInFragment extends Fragment {

    public static final String tag = "SignInFragment";
    public static final String QAForgotUrl = "http://203.0.113.12/SPTaxiPortal/account/lostpwd";
    public static final String LIVEForgotUrl = "http://portal.example/lostpwd";
    /**
     * Selects which of the two constants the forgotten-password link opens.
     */
    public static final String forgotUrl = LIVEForgotUrl;

    private EditText etEmail;
    private EditText etPassword;
    private TextView tvForgottenPwd;

    public SignInFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_sign_in, container, false);

        etEmail = (EditText) rootView.findViewById(R.id.etEmail);
        etPassword = (EditText) rootView.findViewById(R.id.etPassword);
        tvForgottenPwd = (TextView) rootView.findViewById(R.id.tvForgottenPwd);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Each field gets its own EditTextChangeListener bound to that field.
        etEmail.addTextChangedListener(new EditTextChangeListener(etEmail));
        etPassword.addTextChangedListener(new EditTextChangeListener(etPassword));

        tvForgottenPwd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(forgotUrl));
                // NO_HISTORY keeps the browser page off the back stack once left; NEW_TASK with
                // MULTIPLE_TASK starts it in a separate task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                startActivity(intent);
            }
        });
    }

    /**
     * Runs both checks so both fields can show an error at once; if both fail, focus ends on the
     * password field because it is requested last. Returns true only when neither check added an
     * entry.
     */
    public boolean checkInputs() {
        List<Boolean> errs = new ArrayList<>();
        if (!Utils.isValidEmail(etEmail.getText())) {
            etEmail.setError("Invalid email");
            etEmail.requestFocus();
            errs.add(true);
        }
        // Passwords shorter than 4 characters fail, so "abc" is rejected and "abcd" passes.
        if (etPassword.getText().length() < 4) {
            etPassword.setError("Invalid password input");
            etPassword.requestFocus();
            errs.add(true);
        }
        return !errs.contains(true);
    }

    public String getInputtedEmail() {
        return etEmail.getText().toString();
    }

    public String getInputtedPassword() {
        return etPassword.getText().toString();
    }
}
