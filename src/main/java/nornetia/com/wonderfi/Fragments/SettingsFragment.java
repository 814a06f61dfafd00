/*
 * Builds the settings screen: onCreateView inflates the layout, init looks up the views and fills
 * them from static app state and SharedPrefs, and initControllers makes this fragment the single
 * click and switch listener before loading saved switch states. Switch changes write straight to
 * SharedPrefs, and auto-connect and notifications also pass the change to the connection SDK or
 * the token service. Row clicks open dialogs or other activities, but only while the device is
 * online. The last created fragment and the pass status views are kept in static fields, so the
 * static setPassStatus and sendEmail can be called from elsewhere once a view has been created.
 */
package nornetia.com.wonderfi.Fragments;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fendatro.smartconnect.SolleVel;
import com.fendatro.smartconnect.SMCException;
import com.sollevel.util.Util;

import nornetia.com.wonderfi.Activities.DownloadMaps;
import nornetia.com.wonderfi.Activities.FAQ;
import nornetia.com.wonderfi.Activities.Main;
import nornetia.com.wonderfi.Activities.Tutorial;
import nornetia.com.wonderfi.Activities.Usage;
import nornetia.com.wonderfi.Analytics.Analytics;
import nornetia.com.wonderfi.Analytics.ButtonClicks;
import nornetia.com.wonderfi.Application.DataManager;
import nornetia.com.wonderfi.Application.Settings;
import nornetia.com.wonderfi.DB.SnappyDb;
import nornetia.com.wonderfi.Interfaces.PurchaseType;
import nornetia.com.wonderfi.Interfaces.TransactionResponseListener;
import nornetia.com.wonderfi.Interfaces.iResponse;
import nornetia.com.wonderfi.Models.User;
import nornetia.com.wonderfi.Models.Voucher;
import nornetia.com.wonderfi.Network.NetworkInterface;
import nornetia.com.wonderfi.Network.Networks;
import nornetia.com.wonderfi.Network.iPass;
import nornetia.com.wonderfi.R;
import nornetia.com.wonderfi.Utils.Distance;
import nornetia.com.wonderfi.Utils.HippoTranslation;
import nornetia.com.wonderfi.Utils.Keys;
import nornetia.com.wonderfi.Utils.Notify;
import nornetia.com.wonderfi.Utils.SharedPrefs;
import nornetia.com.wonderfi.Utils.Tokens;
import nornetia.com.wonderfi.Utils.Vouchers;
import nornetia.com.wonderfi.Views.TranslatedTextView;

import java.io.File;
import java.util.List;

public class SettingsFragment extends Fragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    /**
     * Set in onCreate, so it points at the most recently created fragment and stays null until one
     * exists.
     */
    static SettingsFragment instance;

    AlertDialog mDialogPassword;
    AlertDialog mDialogLanguage;

    SwitchCompat mAutoConnectSwitch;
    SwitchCompat mNotificationsSwitch;
    SwitchCompat mDistanceSwitch;
    RelativeLayout offlinemaps;
    RelativeLayout mChangePassRl;
    /**
     * Static so setPassStatus and sendEmail can reach these views without an instance; they hold
     * the views from the latest onCreateView.
     */
    static TextView mPassStatus;
    static SwitchCompat mPassStatusSwitch;
LinearLayout rlRedeemVoucher,rlPurchaseVoucher;
    RelativeLayout mFAQRl;
    RelativeLayout mViewTutorial;
    RelativeLayout mCheckUsage;
    RelativeLayout mReportRl;
    RelativeLayout mEmailRl;
    RelativeLayout mLanguageRl;

    TranslatedTextView tvUsername;
    TextView tvAppVersion;
    TextView tvIpassVersion;
    TextView mSelectedLanguageTv;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        instance = this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        ViewGroup headerView = (ViewGroup) inflater.inflate(R.layout.fragment_settings, container, false);

        // init must run first, because initControllers attaches listeners to the views that init
        // looks up.
        init(headerView);
        initControllers();

        return headerView;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The pass status switch shares this listener and falls through.
        switch (buttonView.getId()) {
            // These branches also run when code calls setChecked with a changed state after the
            // listeners are attached, not only on a user toggle, so restoring a saved value writes
            // it back and, for auto-connect and notifications, logs a click.
            case R.id.auto_connect_switch:
                ButtonClicks.autoConnect();
                setAutoConnect(isChecked);
                break;
            case R.id.notifications_switch:
                ButtonClicks.notifications();
                // The preference is saved even when offline, but the server token is updated only
                // when internet is available, so an offline toggle leaves the server side
                // unchanged.
                SharedPrefs.getEditor(getActivity()).putBoolean("isNotificationChecked", isChecked).apply();
                if (Networks.isInternetAvailable(getActivity()))
                    updateToken(isChecked);
                break;
            case R.id.distance_switch:
                // Distance.isKM is a shared static, so the unit changes for the whole app at once,
                // and the stored value lets it be restored later.
                Distance.isKM = isChecked;
                SharedPrefs.getEditor(getActivity()).putBoolean(Keys.KILOMETER, isChecked).apply();
                break;
        }
    }

    @Override
    public void onClick(View v) {

        // The connectivity check comes before the switch, so while offline every row, including
        // FAQ, tutorial and email, only shows the no-internet dialog.
        if(!Networks.isInternetAvailable((getActivity()))){
            Networks.showNoInternetDialog(getActivity());
            return;
        }
        switch (v.getId()) {
            case R.id.change_password_rl:
                showPassDialog();
                break;
            case R.id.offlinemaps:
                downloadOfflineMaps();
                break;
            case R.id.rlRedeemVoucher:
                Vouchers.redeemPass(getActivity());
                break;
            case R.id.rlPurchaseVoucher:
                ((Main)getActivity()).buy(PurchaseType.PASS);
                break;
            case R.id.view_tutorial:
                viewTutorial();
                break;
            case R.id.checkusage:
                openCheckUsage();
                break;
            case R.id.faq_rl:
                openFAQActivity();
                break;
            case R.id.email_us_rl:
                // An empty message adds nothing after the diagnostic block that sendEmail builds.
                sendEmail(getActivity(), "");
                break;
            case R.id.language_rl:
                showLanguageDialog();
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        Analytics.setScreenName(getActivity(), this.getClass().getSimpleName());

        /** set pass status (active, inactive or pending) */
        setPassStatus(getActivity());

        // Checked again on every resume because connectivity can change while the screen is away;
        // when offline the maps row is removed from the layout rather than disabled.
        if (Networks.isInternetAvailable(getActivity()))
            offlinemaps.setVisibility(View.VISIBLE);
        else
            offlinemaps.setVisibility(View.GONE);
    }

    /**
     * The arguments bundle is empty, and the fragment reads nothing from it.
     */
    public static SettingsFragment newInstance() {
        SettingsFragment fragment = new SettingsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public static SettingsFragment getInstance() {
        return instance;
    }

    void init(ViewGroup headerView) {

        tvUsername = (TranslatedTextView) headerView.findViewById(R.id.tvUsername);
        // The username is taken from the static User.USER_EMAIL when the view is created, so it
        // does not update if that value changes while the view exists.
        tvUsername.setText(User.USER_EMAIL);
        tvAppVersion = (TextView) headerView.findViewById(R.id.tvAppVersion);
        tvIpassVersion = (TextView) headerView.findViewById(R.id.tvIpassVersion);


        mAutoConnectSwitch = (SwitchCompat) headerView.findViewById(R.id.auto_connect_switch);
        // Set before initControllers attaches the listener, so no callback fires here;
        // setAutoConnectStatus later replaces this with the stored preference.
        mAutoConnectSwitch.setChecked(Settings.isAutoConnect);
        mNotificationsSwitch = (SwitchCompat) headerView.findViewById(R.id.notifications_switch);
        mDistanceSwitch = (SwitchCompat) headerView.findViewById(R.id.distance_switch);
        offlinemaps =  (RelativeLayout) headerView.findViewById(R.id.offlinemaps);
        mChangePassRl = (RelativeLayout) headerView.findViewById(R.id.change_password_rl);
        mPassStatus = (TextView) headerView.findViewById(R.id.pass_status);
        mPassStatusSwitch = (SwitchCompat) headerView.findViewById(R.id.pass_status_switch);
        rlRedeemVoucher=(LinearLayout)headerView.findViewById(R.id.rlRedeemVoucher);
        rlPurchaseVoucher=(LinearLayout)headerView.findViewById(R.id.rlPurchaseVoucher);
        // The redeem and language rows are hidden here but still get click listeners in
        // initControllers, so their onClick cases run only if the rows are made visible.
        rlRedeemVoucher.setVisibility(View.GONE);
        mFAQRl = (RelativeLayout) headerView.findViewById(R.id.faq_rl);
        mViewTutorial = (RelativeLayout) headerView.findViewById(R.id.view_tutorial);
        mCheckUsage = (RelativeLayout) headerView.findViewById(R.id.checkusage);
        mReportRl = (RelativeLayout) headerView.findViewById(R.id.report_problem_rl);
        mEmailRl = (RelativeLayout) headerView.findViewById(R.id.email_us_rl);
        mLanguageRl = (RelativeLayout) headerView.findViewById(R.id.language_rl);
        mLanguageRl.setVisibility(View.GONE);
        mSelectedLanguageTv = (TextView) headerView.findViewById(R.id.selectedLanguageTv);
        // Defaults to "EN" when no language was ever chosen; the language dialog uses the same key
        // and default.
        mSelectedLanguageTv.setText(SharedPrefs.getSP(getActivity().getApplicationContext()).getString("selectedLanguage", "EN"));
    }

    void initControllers() {

        mAutoConnectSwitch.setOnCheckedChangeListener(this);
        mNotificationsSwitch.setOnCheckedChangeListener(this);
        mDistanceSwitch.setOnCheckedChangeListener(this);
        // This fires onCheckedChanged when the state changes, which stores the same unit again.
        mDistanceSwitch.setChecked(Distance.isKM);
        mChangePassRl.setOnClickListener(this);
        offlinemaps.setOnClickListener(this);
        rlRedeemVoucher.setOnClickListener(this);
        rlPurchaseVoucher.setOnClickListener(this);
        mViewTutorial.setOnClickListener(this);
        mFAQRl.setOnClickListener(this);
        mCheckUsage.setOnClickListener(this);
        mReportRl.setOnClickListener(this);
        mEmailRl.setOnClickListener(this);
        mLanguageRl.setOnClickListener(this);

        // These run after the listeners are attached, so if a stored value differs from the
        // switch, onCheckedChanged fires and writes it back, and for auto-connect it calls the SDK
        // again.
        setAutoConnectStatus();
        setNotificationsStatus();

        tvAppVersion.setText("2.0.3");
        // This version comes from the SDK at runtime, unlike the literal app version above, which
        // has to match the literal used in sendEmail.
        tvIpassVersion.setText(Util.getSDKVersion().toString());
    }

    void showLanguageDialog() {
        // The dialog is built once and cached; later calls show it again with its last picker
        // position, without reading the saved language again.
        if (mDialogLanguage != null)
            mDialogLanguage.show();
        else {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
            View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_select_language, null);

            dialogBuilder.setView(view);
            mDialogLanguage = dialogBuilder.create();

            ImageView btnX = (ImageView) view.findViewById(R.id.btnX);
            final NumberPicker languagePicker = (NumberPicker) view.findViewById(R.id.numberPicker);
            TextView updateBtn = (TextView) view.findViewById(R.id.btnUpdateLanguage);


            final String[] LANGUAGES = DataManager.getInstance().getLanguages(getActivity().getApplicationContext());
            // Picker values are 1-based positions in LANGUAGES, so value v maps to LANGUAGES[v -
            // 1]. For example, with {"EN","DE","FR"} and "DE" saved, t = 1 sets value 2, and
            // pressing update sends LANGUAGES[1]. If the saved code is not in the list, the picker
            // stays at 1, the first language.
            languagePicker.setMinValue(1);
            languagePicker.setMaxValue(LANGUAGES.length);
            languagePicker.setDisplayedValues(LANGUAGES);
            for (int t=0; t < LANGUAGES.length; t++) {
                if (LANGUAGES[t].equals(SharedPrefs.getSP(getActivity().getApplicationContext()).getString("selectedLanguage", "EN")))
                    languagePicker.setValue(t + 1);
            }
            languagePicker.setEnabled(true);

            btnX.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mDialogLanguage != null)
                        mDialogLanguage.dismiss();
                }
            });

            updateBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Nothing is saved until the server returns the translations, so a failed
                    // request leaves the previous language fully in place.
                    HippoTranslation.getInstance(getActivity()).getTranslationFromServer(LANGUAGES[languagePicker.getValue() - 1], new TransactionResponseListener() {
                        @Override
                        public void onSuccess(String response) {

                            // Both the code and the fetched texts are stored so the choice
                            // survives a restart; the texts are then read back from SharedPrefs
                            // and given to HippoTranslation.
                            SharedPrefs.getEditor(getActivity().getApplicationContext()).putString("selectedLanguage", LANGUAGES[languagePicker.getValue() - 1]).apply();
                            SharedPrefs.getEditor(getActivity().getApplicationContext()).putString("selectedLanguageTxts", response).apply();

                            HippoTranslation.getInstance(getActivity().getApplicationContext()).setSelectedLanguage(SharedPrefs.getSP(getActivity().getApplicationContext()).getString("selectedLanguageTxts", ""));
                            mSelectedLanguageTv.setText(SharedPrefs.getSP(getActivity().getApplicationContext()).getString("selectedLanguage", "EN"));
                            if (mDialogLanguage != null)
                                mDialogLanguage.dismiss();

                            refreshApp();
                        }

                        // Starting a new Main and finishing the current one rebuilds the screens,
                        // so their text is drawn in the new language.
                        private void refreshApp() {
                            Intent t = new Intent(getActivity(), Main.class);
                            getActivity().startActivity(t);
                            getActivity().finish();
                        }

                        // On error the dialog only closes: no message is shown and nothing is
                        // stored.
                        @Override
                        public void onError(String response) {

                            if (mDialogLanguage != null)
                                mDialogLanguage.dismiss();
                        }
                    });
                }
            });

            mDialogLanguage.setCanceledOnTouchOutside(true);
            mDialogLanguage.show();
        }
    }

    void showPassDialog() {

        ButtonClicks.changePassword();
        // Like the language dialog, this is built once, so the fields keep their earlier text
        // between openings.
        if (mDialogPassword != null)
            mDialogPassword.show();
        else {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
            View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_change_password, null);

            dialogBuilder.setView(view);
            mDialogPassword = dialogBuilder.create();

            final View progressBar = view.findViewById(R.id.progressBar);
            ImageView btnX = (ImageView) view.findViewById(R.id.btnX);
            final EditText etCurrentPassword = (EditText) view.findViewById(R.id.current_password);
            final EditText etNewPassword = (EditText) view.findViewById(R.id.new_password);
            final EditText etConfirmPassword = (EditText) view.findViewById(R.id.confirm_password);
            TextView btnChangePassword = (TextView) view.findViewById(R.id.btnChangePassword);
            final TextView txtInvalid = (TextView) view.findViewById(R.id.txtInvalid);

            btnX.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mDialogPassword != null)
                        mDialogPassword.dismiss();
                }
            });

            btnChangePassword.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    txtInvalid.setVisibility(View.INVISIBLE);

                    final String currentPassword = etCurrentPassword.getText().toString();
                    final String newPassword = etNewPassword.getText().toString();
                    final String confirmPassword = etConfirmPassword.getText().toString();

                    String errorMessage = "";

                    // The check is local and comes before any network call; the progress bar shows
                    // and the request is sent only when both checks pass.
                    if (validateCurrentPassword(currentPassword) && validateNewPassword(newPassword, confirmPassword)) {
                        progressBar.setVisibility(View.VISIBLE);
                        NetworkInterface.getInstance().changePassword(getActivity(), currentPassword, newPassword, new iResponse() {
                            @Override
                            public void response(boolean success, String response) {
                                if (success) {
                                    // The new password is stored locally only after the server
                                    // confirms the change.
                                    SharedPrefs.getEditor(getActivity()).putString("password", newPassword).apply();
                                    mDialogPassword.dismiss();
                                    progressBar.setVisibility(View.GONE);
                                } else {
                                    // The server text replaces the message only when it is
                                    // present; a null or literal "null" response keeps whatever
                                    // txtInvalid already held.
                                    if (response != null && !response.equals("null"))
                                        txtInvalid.setText(response);
                                    txtInvalid.setVisibility(View.VISIBLE);
                                    progressBar.setVisibility(View.GONE);
                                }
                            }
                        });
                    } else {
                        // The message depends only on the first check: a current password that is
                        // too short gives the too-short string, and any other failure, such as new
                        // "abc" with confirm "abc", gives the not-equal string.
                        if (!validateCurrentPassword(currentPassword))
                            errorMessage = getResources().getString(R.string.errPasswordTooShort);
                        else
                            errorMessage = getResources().getString(R.string.errPasswordNotEquals);

                        txtInvalid.setText(errorMessage);
                        txtInvalid.setVisibility(View.VISIBLE);

                    }
                }
            });
            mDialogPassword.setCanceledOnTouchOutside(true);
            mDialogPassword.show();
        }

    }

    /** set pass status (active, inactive or pending) */
    public static void setPassStatus(Activity activity) {
        // Any exception, for example from a null list, a voucher with a null isActive, or a call
        // before the views exist, is caught and ignored, which leaves the previous text and switch
        // state.
        try {
            List<Voucher> vouchers = DataManager.getInstance().getVouchersList();

            boolean active = false;
            boolean pending = false;
            // Every voucher is scanned, so one ACTIVE voucher counts even when others are PENDING;
            // the status strings are matched exactly, including case.
            for (Voucher voucher : vouchers) {
                if (voucher.isActive.equals("ACTIVE"))
                    active = true;
                if (voucher.isActive.equals("PENDING"))
                    pending = true;
            }

            // Priority: active with the SDK activated shows ACTIVE, active without it shows ERROR
            // ACTIVATING, otherwise PENDING or NO PASS. For example, vouchers [PENDING, ACTIVE]
            // with iPass not activated give ERROR ACTIVATING with the switch on.
            if (active && iPass.getInstance().isActivated()) {
                /** VALID Pass & subscriptions */
                mPassStatus.setText("ACTIVE");
                mPassStatusSwitch.setChecked(true);
            }
            else if (active) {
                /** VALID . There is error Activating */
                mPassStatus.setText("ERROR ACTIVATING");
                mPassStatusSwitch.setChecked(true);
            }
            else {
                /** When INVALID Pass */
                mPassStatusSwitch.setChecked(false);

                if (pending)
                    mPassStatus.setText("PENDING");
                else
                    mPassStatus.setText("NO PASS");
            }

            /** translate default text */
            mPassStatus.setText(HippoTranslation.getInstance(activity).translate(mPassStatus.getText().toString()));

        } catch (Exception e) {
        }
    }

    void setAutoConnectStatus() {

        // Defaults to true when never saved, so auto-connect starts on for a new install.
        boolean isAutoConnect = SharedPrefs.getSP(getActivity()).getBoolean("autoConnect", true);
        mAutoConnectSwitch.setChecked(isAutoConnect);
    }

    void setNotificationsStatus() {
        boolean isChecked = SharedPrefs.getSP(getActivity()).getBoolean("isNotificationChecked", true);

        /** if there is no token, current state should always be off */
        String token = SharedPrefs.getSP(getActivity()).getString("pushTokenId", "NULL");
        // A missing token reads as the string "NULL", the default above, and is handled like null
        // or empty, forcing the switch off even when the preference is true.
        if (token == null || token.isEmpty() || token.equals("NULL"))
            isChecked = false;

        // Because the listener is already attached, switching off here can run onCheckedChanged,
        // which saves false to the preference.
        mNotificationsSwitch.setChecked(isChecked);
    }

    void setAutoConnect(boolean isChecked) {

        // The preference is saved before the SDK call, so if enableAutoConnect throws SMCException
        // the stored choice and the SDK state can differ; the error is only logged.
        SharedPrefs.getEditor(getActivity()).putBoolean("autoConnect", isChecked).apply();
        try {
            SolleVel.getConnectionManager().enableAutoConnect(isChecked);
        } catch (SMCException e) {
            Log.e("SMCException", e.toString());
        }
    }

    /**
     * Only the length is checked: at least 6 characters, and null fails.
     */
    boolean validateCurrentPassword(String currentPassword) {
        return (currentPassword != null && currentPassword.length() >= 6) ? true : false;
    }

    boolean validateNewPassword(String newPassword, String confirmPassword) {
        // Both new entries must be at least 6 characters and identical; for example, "secret1" and
        // "secret1" pass, while "secret1" and "secret2" fail.
        return (newPassword != null && newPassword.length() >= 6
                && confirmPassword != null
                && confirmPassword.length() >= 6
                && newPassword.equals(confirmPassword));
    }

    void viewTutorial() {
        ButtonClicks.viewTutorial();
        Intent intent = new Intent(getActivity(), Tutorial.class);
        startActivity(intent);
    }

    void downloadOfflineMaps() {

        ButtonClicks.offlineMaps();
        if (Networks.isInternetAvailable(getActivity()))
        {
            Intent downloadMapsActivity = new Intent(getActivity(),DownloadMaps.class);
            // If DownloadMaps is already in the task, CLEAR_TOP closes the activities above it
            // instead of stacking another copy.
            downloadMapsActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(downloadMapsActivity);
        }

        else
        {
            // Shown when offline; the message is a literal and is not translated.
            Notify.showCustomToast(getActivity(), "Please connect to the internet to download offline maps.", true);
            return;
        }
    }
    void updateToken(boolean isChecked) {

        // getActivity is null when the fragment is detached, and the SharedPrefs lookups below
        // need a context.
        if (getActivity() == null)
            return;
        /** get deviceid & rem. tokenid */
        String deviceId = SharedPrefs.getSP(getActivity()).getString("deviceId", null);
        String token = SharedPrefs.getSP(getActivity()).getString("pushTokenId", "NULL");
        // Without a stored device id nothing is sent; a missing push token is passed on as the
        // string "NULL".
        if (deviceId != null && !deviceId.isEmpty())
            Tokens.updateToken(isChecked, deviceId, token);
    }

    void openCheckUsage()
    {
        ButtonClicks.checkUsage();
       Intent t = new Intent(getActivity(), Usage.class);
        getActivity().startActivity(t);
    }

    void openFAQActivity() {
        ButtonClicks.openFAQ();
        Intent t = new Intent(getActivity(), FAQ.class);
        getActivity().startActivity(t);
    }




    /**
     * Static so other screens can open the support email. It reads the static mPassStatus, so if
     * no settings view has been created, the outer catch logs the error and no email is offered.
     */
    public static void sendEmail(Activity activity, String msg) {

        try {
            ButtonClicks.sendEmail();

            boolean vpnUser = SnappyDb.getVpnUserExists(activity);

            // The leading blank lines leave room for the user to type above the separator; the
            // diagnostics follow, then msg.
            String bodyText = "\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n" +
                    "-------------------------------------------------------\n\n" +
                    "Username\n   " + User.USER_EMAIL + "\n\n" +
                    "iPass Username\n   " + User.USER_NAME + "\n\n" +
                    "App Version\n   " + "2.0.3" + "\n\n" +
                    "iPass Version\n   " + Util.getSDKVersion().toString() + "\n\n" +
                    "iPass State\n   " + mPassStatus.getText().toString() + "\n\n" +
                    "VPN User?\n   " + vpnUser + "\n\n" +
                    msg;
            if (vpnUser)
                bodyText += "\n\nVPN Username\n   " + User.USER_EMAIL.replace("@", ".");

            List<Voucher> vouchers = DataManager.getInstance().getVouchersList();
            if (vouchers != null && vouchers.size() > 0) {
                bodyText += "\n\n" + vouchers.size() + " Voucher/s\n";
                for (Voucher v : vouchers) {
                    // One line per voucher: its status followed by its id.
                    bodyText += v.isActive + "  ID = " + v._id + "\n";
                }
            }

            Intent i = new Intent(Intent.ACTION_SEND);
            // message/rfc822 narrows the chooser to email apps.
            i.setType("message/rfc822");
            i.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@mail.example"});
            i.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.email_subject) + " - Android");
            i.putExtra(Intent.EXTRA_TEXT, bodyText);
            // Lets the receiving app read the attached content URI.
            i.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            try {
                // Extracts the SDK logs, which are expected as Logs.zip in the app's external
                // files directory, checked below.
                SolleVel.extractLogs();
                Uri uri = null;
                String zipPath = activity.getExternalFilesDir(null).getAbsolutePath() + "/Logs.zip";
                String packageName = activity.getPackageName();
                File zipFile = new File(zipPath);

                if (zipFile.exists()) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        uri = FileProvider.getUriForFile(activity, "com.nornetia.worldifi.bubblegum.provider", zipFile);
                    } else {
                        uri = Uri.fromFile(zipFile);
                    }
                }

                i.putExtra(Intent.EXTRA_STREAM, uri);
            } catch (Exception e) {
                Log.i("SupportLog", String.valueOf(e.getMessage()));
            }

            // A chooser always appears, so the user picks the mail app.
            activity.startActivity(Intent.createChooser(i, activity.getString(R.string.send_email)));

        } catch (Exception e) {
            Log.i("SupportLog", String.valueOf(e.getMessage()));
        }
    }
}
