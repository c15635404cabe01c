/*
 * Collects credentials for either a Google or a PTC account and starts the sign-in through
 * LoginHelper. A blocking progress dialog stays up until one of the three result methods dismisses
 * it, and success opens the map and closes this screen. The register button also hands off to
 * LoginHelper, and a successful result for request 1300 opens a Google sign-in dialog for the new
 * account.
 */
package com.bridelor.activities;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.bridelor.R;
import com.bridelor.Utils;
import com.bridelor.helpers.LoginHelper;

public class LoginActivity extends BrideLorBaseActivity implements View.OnClickListener {

    private EditText mEmail;
    private EditText mPassword;
    private EditText mPtcUser;
    private EditText mPtcPassword;
    private ProgressDialog mProgressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        mEmail = (EditText) findViewById(R.id.login_email);
        mPassword = (EditText) findViewById(R.id.login_password);
        mPtcUser = (EditText) findViewById(R.id.login_ptc_user);
        mPtcPassword = (EditText) findViewById(R.id.login_ptc_password);

        findViewById(R.id.login_google).setOnClickListener(this);
        findViewById(R.id.login_ptc).setOnClickListener(this);
        findViewById(R.id.register).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.login_google:
                login(true, mEmail.getText().toString(), mPassword.getText().toString());
                break;
            case R.id.login_ptc:
                login(false, mPtcUser.getText().toString(), mPtcPassword.getText().toString());
                break;
            case R.id.register:
                LoginHelper.getInstance().registerNewAccount(this);
                break;
        }
    }

    // Returns true when the sign-in has started.
    private boolean login(boolean google, String user, String password) {
        // The user name is checked first, so when both fields are empty the message names the user
        // name.
        if (user.isEmpty() || password.isEmpty()) {
            new AlertDialog.Builder(this).setTitle(getString(R.string.bridelor_hey))
                    .setMessage(getString(user.isEmpty() ? R.string.username_empty : R.string.password_empty))
                    .setPositiveButton(getString(android.R.string.ok), null).show();
            return false;
        }
        // Without fine location the system prompt is shown and nothing starts; the user has to
        // press the button again after granting.
        if (!Utils.doWeHavePermission(this, true)) {
            return false;
        }
        // The dialog can't be cancelled, so the screen stays blocked until onLoggedIn,
        // onLoginFailed or onAsyncException dismisses it.
        mProgressDialog = ProgressDialog.show(this, null, getString(R.string.loading), true, false);
        if (google) {
            LoginHelper.getInstance().loginWithGoogle(this, user, password, 0);
        } else {
            LoginHelper.getInstance().loginWithPtc(this, user, password, 0);
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1300 && resultCode == RESULT_OK) {
            // the new account is made: sign in with it
            final Dialog dialog = new AlertDialog.Builder(this).setTitle(getString(R.string.bridelor_login_google))
                    .setView(R.layout.dialog_login_input).show();
            final EditText email = (EditText) dialog.findViewById(R.id.input_email);
            final EditText pass = (EditText) dialog.findViewById(R.id.input_password);
            dialog.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog stays open when login refuses to start, for example on an empty
                    // field or a missing permission, so the user can correct it.
                    if (login(true, email.getText().toString(), pass.getText().toString())) {
                        dialog.dismiss();
                    }
                }
            });
        }
    }

    /**
     * Like the two methods below, this expects login to have set mProgressDialog first.
     */
    public void onLoggedIn() {
        mProgressDialog.dismiss();
        // finish keeps the login screen out of the back stack, so Back from the map doesn't return
        // here.
        startActivity(new Intent(this, BrideLorActivity.class));
        finish();
    }

    public void onLoginFailed() {
        mProgressDialog.dismiss();
        Toast.makeText(this, R.string.bridelor_login_error, Toast.LENGTH_LONG).show();
    }

    public void onAsyncException() {
        mProgressDialog.dismiss();
        Toast.makeText(this, R.string.something_went_wrong, Toast.LENGTH_LONG).show();
    }
}
