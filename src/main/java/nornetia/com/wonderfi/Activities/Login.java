/*
 * Runs the login screen: it takes an email and password, checks them locally, and sends them with
 * the push token and the stored device id through NetworkInterface, opening Main on success. The
 * three buttons stay disabled until User.USER_TOKEN holds a token. A local broadcast with the
 * action "tokenReceiver", listened for only between onResume and onPause, saves the token and
 * re-runs the enable check. Network callbacks reach the UI through showProgress and runOnUiThread.
 * Failures go through showError, which turns known server text into string resources and unwraps a
 * JSON Response body when one parses.
 */
package nornetia.com.wonderfi.Activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnEditorAction;

import com.google.gson.Gson;

import nornetia.com.wonderfi.Analytics.Analytics;
import nornetia.com.wonderfi.Analytics.ButtonClicks;
import nornetia.com.wonderfi.Interfaces.iResponse;
import nornetia.com.wonderfi.Models.Response;
import nornetia.com.wonderfi.Models.User;
import nornetia.com.wonderfi.Network.NetworkInterface;
import nornetia.com.wonderfi.Network.Networks;
import nornetia.com.wonderfi.R;
import nornetia.com.wonderfi.Utils.Dialogs;
import nornetia.com.wonderfi.Utils.Keyboard;
import nornetia.com.wonderfi.Utils.SharedPrefs;
import nornetia.com.wonderfi.Utils.ValidationUtils;

public class Login extends AppCompatActivity implements View.OnClickListener {

    @BindView(R.id.mailEt) EditText mMailEt;
    @BindView(R.id.passEt) EditText mPassEt;

    @BindView(R.id.btnForgotPassword) TextView btnForgotPassword;
    @BindView(R.id.btnSignIn) TextView btnSignIn;
    @BindView(R.id.btnSignUp) TextView btnSignUp;

    @BindView(R.id.llLoading) LinearLayout llLoading;

    /**
     * Receives the push token by local broadcast, saves it in shared preferences under
     * "pushTokenId" and sets the static User.USER_TOKEN, which login sends and initControllers
     * checks. If the "token" extra is absent, the token is null and the buttons stay disabled.
     */
    private BroadcastReceiver tokenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String token = intent.getStringExtra("token");
            SharedPrefs.getEditor(Login.this.getApplicationContext()).putString("pushTokenId", token).apply();
            User.USER_TOKEN = token;
            initControllers();
        }
    };

    /*----------------------------------*/
    /*---------- LifeCycle ----------*/
    /*--------------------------------*/

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        ButterKnife.bind(this);

        // On a first launch with no token yet, this disables the buttons; they are enabled only
        // when the token broadcast arrives.
        this.initControllers();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Analytics.setScreenName(this, getClass().getSimpleName());

        // The receiver is registered only while the activity is resumed, so a token broadcast sent
        // while it is paused never reaches this screen.
        LocalBroadcastManager.getInstance(this).registerReceiver(
                tokenReceiver, new IntentFilter("tokenReceiver")
        );
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregisters what onResume registered; the two calls must stay paired.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(tokenReceiver);
    }

    /*------------------------------*/
    /*---------- Events ----------*/
    /*----------------------------*/

    @OnEditorAction(R.id.passEt) public boolean onEdit(TextView v, int actionId, KeyEvent event) {
        // Any editor action on the password field starts sign-in while the sign-in button is
        // enabled. Returning true consumes the event.
        if (btnSignIn.isEnabled()) {
            this.doSignIn();
        }
        return true;
    }

    @Override
    @OnClick({R.id.btnForgotPassword, R.id.btnSignIn, R.id.btnSignUp})
    public void onClick(View view) {
        // Forgot-password and sign-up check connectivity here, while sign-in does its own check
        // inside doSignIn so the keyboard editor action gets it too.
        switch (view.getId()) {
            case R.id.btnForgotPassword:
                if (Networks.isInternetAvailable(this)) {
                    this.doForgotPassword();
                } else {
                    Networks.showNoInternetDialog(this);
                }
                break;
            case R.id.btnSignIn:
                this.doSignIn();
                break;
            case R.id.btnSignUp:
                if (Networks.isInternetAvailable(this)) {
                    this.goToActivity(Register.class);
                } else {
                    Networks.showNoInternetDialog(this);
                }
                break;
        }
    }

    /*----------------------------------------------*/
    /*---------- Method(s): Initialization ----------*/
    /*--------------------------------------------*/

    private void initControllers() {
        // Sign-in needs the push token because login passes User.USER_TOKEN to the server, so no
        // action is allowed until it is set.
        if (User.USER_TOKEN != null) {
            this.enableControllers();
        } else {
            this.disableControllers();
        }
    }

    private void disableControllers() {
        btnSignIn.setEnabled(false);
        btnSignUp.setEnabled(false);
        btnForgotPassword.setEnabled(false);
    }

    private void enableControllers() {
        btnSignIn.setEnabled(true);
        btnSignUp.setEnabled(true);
        btnForgotPassword.setEnabled(true);
    }

    /*--------------------------------------------*/
    /*---------- Method(s): Forgot Pass ----------*/
    /*-------------------------------------------*/

    void doForgotPassword() {
        ButtonClicks.forgotPassword();
        final String email = mMailEt.getText().toString();
        // The email is checked for format before any request; a bad format shows the
        // login_email_no_exist message and sends nothing.
        if (ValidationUtils.isEmailValid(email)) {
            this.showProgress(true);
            NetworkInterface.getInstance().forgotPassword(this, email, new iResponse() {
                @Override
                public void response(boolean success, String response) {
                    // showProgress posts its work to the UI thread itself, but the dialog below
                    // builds views, so it is posted explicitly.
                    Login.this.showProgress(false);
                    if (success) {
                        Login.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Login.this.showForgotPasswordView();
                            }
                        });
                    } else {
                        // Passing null makes showError use the generic login_invalid_parameters
                        // text instead of the server reply.
                        Login.this.showError(null);
                    }
                }
            });
        } else {
            this.showError(getString(R.string.login_email_no_exist));
        }
    }

    /*-----------------------------------*/
    /*---------- Sign (In/Up) ----------*/
    /*---------------------------------*/

    void doSignIn() {
        ButtonClicks.login();
        Keyboard.hideKeyboard(this);

        // Checks run in this order: connectivity, empty email, empty password, then format, and
        // only the first failure is shown.
        if (Networks.isInternetAvailable(this)) {
            final String email = mMailEt.getText().toString();
            final String password = mPassEt.getText().toString();

            if (email.length() == 0) {
                this.showError("Please enter an email address.");
            } else if (password.length() == 0) {
                this.showError("Please enter a password.");
            } else {
                if (!ValidationUtils.isEmailValid(email)
                    || !ValidationUtils.isPasswordValid(password)) {
                    // When both fields are bad, only the email error is shown; for example, "abc"
                    // with password "1" gives errEmailInvalid.
                    showError(
                        (!ValidationUtils.isEmailValid(email))
                            ? getResources().getString(R.string.errEmailInvalid)
                            : getResources().getString(R.string.errPasswordTooShort)
                    );
                } else {
                    // Credentials go into static User fields because login reads them from there,
                    // not from the text fields.
                    User.USER_EMAIL = mMailEt.getText().toString();
                    User.USER_PASSWORD = mPassEt.getText().toString();
                    this.login();
                }
            }
        } else {
            Networks.showNoInternetDialog(this);
        }

    }

    void login() {
        SharedPreferences prefs = SharedPrefs.getSP(this.getBaseContext());
        // The device id must already be stored under "deviceId"; login only reads it from shared
        // preferences.
        final String deviceId = prefs.getString("deviceId", null);
        final String deviceIdType = "Android";

        // If the device id is missing or empty, login returns silently, with no progress indicator
        // and no message.
        if (deviceId != null && !deviceId.isEmpty()) {
            this.showProgress(true);

            NetworkInterface.getInstance().login(
                    this, User.USER_EMAIL, User.USER_PASSWORD, User.USER_TOKEN, deviceId, deviceIdType, new iResponse() {
                        @Override
                        public void response(boolean success, String response) {
                            Login.this.showProgress(false);
                            if (success) {
                                Login.this.goToActivity(Main.class);
                            }
                            else {
                                // A reply of the literal text "null" is treated like no reply and
                                // gives the generic message.
                                if (response != null && !response.equals("null")) {
                                    showError(response);
                                } else {
                                    showError(null);
                                }
                            }
                        }
                    }
            );
        }
    }

    /*------------------------------------------*/
    /*---------- Method(s): GoToView ----------*/
    /*----------------------------------------*/

    void goToActivity(Class clazz) {
        Intent intent = new Intent(this, clazz);
        startActivity(intent);
        // finish removes this screen from the back stack, so pressing back in Main or Register
        // does not return here.
        finish();
    }

    /*----------------------------------------*/
    /*---------- Method(s): ShowView ----------*/
    /*--------------------------------------*/

    private void showForgotPasswordView() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        LayoutInflater inflater = this.getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.view_forgot_password, null);
        dialogBuilder.setView(dialogView);

        final AlertDialog alertDialog = dialogBuilder.create();

        ImageView xBtn = (ImageView)dialogView.findViewById(R.id.btnX);
        xBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (alertDialog != null) {
                    alertDialog.dismiss();
                }
            }
        });

        TextView txtDescription = (TextView)dialogView.findViewById(R.id.txtForgotDescription);
        String text = txtDescription.getText().toString();
        text = text.replace("xxx@xxx.com", mMailEt.getText().toString());
        txtDescription.setText(text);

        // Touching outside the dialog also closes it, in addition to the X button.
        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.show();
    }

    /*----------------------------------*/
    /*---------- Show/Hide ----------*/
    /*--------------------------------*/

    void showError(String message) {
        if (message != null) {
            // This is a substring match, so any server text that contains the phrase is replaced
            // by the localized too-many-devices message.
            if (message.contains("Too much connected devices")) {
                message = this.getString(R.string.login_too_many_devices);
            }
        } else {
            message = this.getString(R.string.login_invalid_parameters);
        }

        // The message is tried as a JSON Response object. If Gson returns one, its message field
        // is shown; if Gson returns null, the raw text is shown; if parsing throws, the catch
        // shows the raw text instead.
        try {
            Gson gson = new Gson();
            Response resp = gson.fromJson(message, Response.class);
            if (resp != null) {
                Dialogs.showMessage(this, "Oops!", resp.getMessage(), true);
            } else {
                Dialogs.showMessage(this, "Oops!", message, true);
            }
        } catch (Exception e) {
            Dialogs.showMessage(this, "Oops!", message, true);
        }
    }

    void showProgress(final boolean show) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // While loading, the sign-in and sign-up buttons are set to GONE so they cannot be
                // tapped again. The forgot-password button stays visible.
                if (show) {
                    Login.this.llLoading.setVisibility(View.VISIBLE);
                    Login.this.btnSignIn.setVisibility(View.GONE);
                    Login.this.btnSignUp.setVisibility(View.GONE);
                } else {
                    Login.this.llLoading.setVisibility(View.GONE);
                    Login.this.btnSignIn.setVisibility(View.VISIBLE);
                    Login.this.btnSignUp.setVisibility(View.VISIBLE);
                }
            }
        });
    }
}
