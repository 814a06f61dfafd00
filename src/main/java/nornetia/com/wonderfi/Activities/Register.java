/*
 * Runs a two-step sign-up screen: the first step asks for first and last name, the second for
 * email and two password entries, and validate() drives both steps from the same button and
 * keyboard actions. After the second step passes, the chain signUp, doGetDetails, doGetVouchers
 * and an optional device registration runs, each step starting the next from its callback. Any
 * failure shows a dialog through showError and restores the buttons through resetSecondForm,
 * leaving the user on the second step with their input intact. Only full success opens Main and
 * finishes this screen.
 */
package nornetia.com.wonderfi.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnEditorAction;

import nornetia.com.wonderfi.Analytics.Analytics;
import nornetia.com.wonderfi.Analytics.ButtonClicks;
import nornetia.com.wonderfi.Interfaces.iResponse;
import nornetia.com.wonderfi.Network.GetRequests;
import nornetia.com.wonderfi.Network.NetworkInterface;
import nornetia.com.wonderfi.Network.Networks;
import nornetia.com.wonderfi.R;
import nornetia.com.wonderfi.Utils.Dialogs;
import nornetia.com.wonderfi.Utils.Keyboard;
import nornetia.com.wonderfi.Utils.SharedPrefs;
import nornetia.com.wonderfi.Utils.ValidationUtils;
import nornetia.com.wonderfi.Views.TranslatedTextView;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Entered values live only in the EditText views, and the visibility of llDetails is the sole
 * marker of which step is showing; validate, onBackPressed and hideSecondForm all branch on it.
 */
public class Register extends AppCompatActivity {

    @BindView(R.id.fnameEt)
    EditText etFirstName;
    @BindView(R.id.lnameEt)
    EditText etLastName;
    @BindView(R.id.mailEt)
    EditText etEmail;
    @BindView(R.id.passEt)
    EditText etPassword;
    @BindView(R.id.passEt2)
    EditText etPassword2;
    @BindView(R.id.llDetails)
    LinearLayout llDetails;
    @BindView(R.id.llMoreDetails)
    LinearLayout llMoreDetails;
    @BindView(R.id.llLoading)
    LinearLayout llLoading;
    @BindView(R.id.btnSignUp)
    TranslatedTextView btnSignUp;
    @BindView(R.id.tvToLogin)
    TranslatedTextView tvToLogin;
    @BindView(R.id.tvSubtitle)
    TranslatedTextView tvSubtitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        ButterKnife.bind(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        Analytics.setScreenName(this, getClass().getSimpleName());
    }

    /**
     * Fires from the last-name field and the confirm-password field, so pressing the keyboard
     * action on either runs the same step logic as the button; returning true consumes the action
     * so the keyboard's default handling does not also run.
     */
    @OnEditorAction({R.id.lnameEt, R.id.passEt2})
    public boolean onEdit(TextView textView, int id, KeyEvent event) {

        validate();

        return true;
    }

    /**
     * tvToLogin leaves through goToActivity, which finishes this screen, so any entered values are
     * discarded.
     */
    @OnClick({R.id.btnSignUp, R.id.tvToLogin})
    public void onClick(View view) {

        switch (view.getId()) {

            case R.id.btnSignUp:
                validate();
                break;

            case R.id.tvToLogin:
                goToActivity(Login.class);
                break;
        }
    }

    /**
     * On step one, back leaves for Login and finishes this screen; on step two, back only returns
     * to step one, with all fields keeping their text.
     */
    @Override
    public void onBackPressed() {

        if (llDetails.getVisibility() == View.VISIBLE) {
            goToActivity(Login.class);
        } else {
            hideSecondForm();
        }

    }

    /**
     * All five fields are read on every call even though each step checks only its own; which step
     * runs is decided by llDetails visibility, not by the view that triggered the call.
     */
    void validate() {

        // Recorded on every attempt, including ones that fail validation or have no network.
        ButtonClicks.register();

        String firstname = etFirstName.getText().toString();
        String lastname = etLastName.getText().toString();
        String email = etEmail.getText().toString();
        String password = etPassword.getText().toString();
        String password2 = etPassword2.getText().toString();

        // Step one success swaps the two layouts, moves focus to email and relabels the button;
        // hideSecondForm is the exact reverse.
        if (llDetails.getVisibility() == View.VISIBLE) {
            if (validateFirstForm(firstname, lastname)) {

                llDetails.setVisibility(View.GONE);
                llMoreDetails.setVisibility(View.VISIBLE);
                etEmail.requestFocus();
                btnSignUp.setText(getString(R.string.signup_header));
                tvSubtitle.setText(getString(R.string.signup_almost_done));
            }
        } else {

            Keyboard.hideKeyboard(this);

            // The network check comes before field validation, so with no connection the
            // no-internet dialog appears even if the fields are empty.
            if(Networks.isInternetAvailable(this)){
                if (validateSecondForm(email, password, password2)) {

                    // Switches to the loading state; resetSecondForm is the only code that brings
                    // the two buttons back.
                    tvToLogin.setVisibility(View.GONE);
                    btnSignUp.setVisibility(View.GONE);
                    llLoading.setVisibility(View.VISIBLE);

                    tvSubtitle.setText(getString(R.string.signup_signing_up_now));
                    signUp(firstname, lastname, email, password);
                }
            } else {
                Networks.showNoInternetDialog(this);
            }
        }
    }

    /**
     * Stops at the first empty field, so only one error is shown; for example, with both names
     * empty only the first-name message appears. A name of only spaces is not empty and passes.
     */
    boolean validateFirstForm(String fname, String lname) {
        boolean valid = false;

        if (fname.isEmpty()) {
            showError(getString(R.string.signup_error_fname));
        } else if (lname.isEmpty()) {
            showError(getString(R.string.signup_error_lname));
        } else {
            valid = true;
        }

        return valid;
    }

    /**
     * Checks run in a fixed order and the first failure wins: empty email, invalid email, empty
     * password, empty confirmation, password rule on either entry, then mismatch. For example,
     * password "x" with an empty confirmation reports the missing confirmation before any
     * character rule is applied.
     */
    boolean validateSecondForm(String email, String password, String password2) {
        boolean valid = false;

        if (email.isEmpty()) {
            showError(getString(R.string.signup_error_email));
        } else if (!ValidationUtils.isEmailValid(email)) {
            showError(getString(R.string.signup_error_email_invalid));
        } else if (password.isEmpty()) {
            showError(getString(R.string.signup_error_password));
        } else if (password2.isEmpty()) {
            showError(getString(R.string.signup_error_password_confirm));
        } else if (!ValidationUtils.isPasswordValid(password) || !ValidationUtils.isPasswordValid(password2)){
            showError(getString(R.string.signup_error_password_chars));
        } else if (!password.equals(password2)) {
            showError(getString(R.string.signup_error_password_match));
        } else {
            valid = true;
        }

        return valid;
    }

    /**
     * The failure text from the sign-up call is shown to the user as is; success moves on to
     * fetching account details.
     */
    void signUp(String fname, String lname, String email, String password) {

        NetworkInterface.getInstance().signUp(this, fname, lname, email, password, new iResponse() {
            @Override
            public void response(boolean isSignedUp, String response) {

                if (!isSignedUp) {
                    showError(response);
                    resetSecondForm();
                } else {

                    doGetDetails();
                }
            }
        });
    }

    /**
     * Only a transport failure stops the chain here; any HTTP response, whatever its status, is
     * closed unread and the voucher request follows.
     */
    void doGetDetails() {

        GetRequests.getAccountDetails(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                showError(getString(R.string.signup_error));
                resetSecondForm();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

                response.close();
                doGetVouchers();

            }
        });
    }

    /**
     * Saves the voucher array first, then registers the device. Main opens only after that
     * registration succeeds. With no stored deviceId, no device is registered and Main opens.
     */
    private void doGetVouchers() {
        GetRequests.getVouchers(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                showError(getString(R.string.signup_error));
                resetSecondForm();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

                // A non-success status ends the chain with the generic sign-up error and its body
                // unread.
                if(!response.isSuccessful()){
                    response.close();
                    showError(getString(R.string.signup_error));
                    resetSecondForm();
                } else {

                    try {
                        // Reading the body consumes it; a missing "vouchers" key or malformed JSON
                        // throws and lands in the catch below with the generic error.
                        JSONObject jsnRes = new JSONObject(response.body().string());
                        JSONArray vouchersArr = jsnRes.getJSONArray("vouchers");
                        // Splash.getOfflineVouchers reads this key when starting without a
                        // connection, so it must stay a JSON array string.
                        SharedPrefs.getEditor(Register.this).putString("vouchersJsonArray", vouchersArr.toString()).apply();

                        String deviceId = SharedPrefs.getSP(getBaseContext()).getString("deviceId", null);
                        if (deviceId != null && !deviceId.isEmpty()) {
                            NetworkInterface.getInstance().registerDevice(Register.this, deviceId, new iResponse() {
                                @Override
                                public void response(boolean isOk, String response) {

                                    if (isOk) {
                                        goToActivity(Main.class);
                                    } else {
                                        showError(getString(R.string.signup_error));
                                        resetSecondForm();
                                    }
                                }
                            });
                        } else {
                            goToActivity(Main.class);
                        }
                    } catch (Exception e) {
                        showError(getString(R.string.signup_error));
                        resetSecondForm();
                    }
                }
            }
        });
    }

    /**
     * Finishing removes this screen from the back stack, so back from the target does not return
     * here.
     */
    void goToActivity(Class classToGo) {
        Intent intent = new Intent(this, classToGo);
        startActivity(intent);
        finish();
    }

    /**
     * Posted to the UI thread because it is called from network callbacks as well as from UI
     * handlers; it also resets the subtitle, overwriting the "signing up now" text set in
     * validate.
     */
    void showError(final String response) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Dialogs.showMessage(Register.this, "Oops!", response, true);
                tvSubtitle.setText(getString(R.string.signup_subtext));
            }
        });

    }

    /**
     * Undoes only the loading swap from validate; llDetails stays hidden, so the user remains on
     * step two and can retry.
     */
    void resetSecondForm() {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                llLoading.setVisibility(View.GONE);
                btnSignUp.setVisibility(View.VISIBLE);
                tvToLogin.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Reverses the step-one success swap in validate; field contents are kept.
     */
    void hideSecondForm() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                llDetails.setVisibility(View.VISIBLE);
                llMoreDetails.setVisibility(View.GONE);
                btnSignUp.setText(getString(R.string.button_next));
                tvSubtitle.setText(getString(R.string.signup_subtext));
            }
        });
    }
}
