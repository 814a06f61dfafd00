/*
 * Shows whether the user has a VPN account, how much data it has used, and whether the device VPN
 * is on, with controls to buy data, open setup help, watch a video or open the system VPN
 * settings. setup is the entry point and runs on view creation and on every resume. When online,
 * it asks the server for the VPN user; if there is none and DataManager reports an active voucher,
 * it creates one and retries. It then loads usage and total and stores them in SnappyDb. When
 * offline, it uses the values last stored there. userExistsUi and userDoesntExistUI post their
 * changes to the UI thread, and setVpnIcon maps the device VPN state to icon, status text and
 * switch.
 */
package nornetia.com.wonderfi.Fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.gson.Gson;
import com.sevenheaven.iosswitch.ShSwitchView;

import nornetia.com.wonderfi.Activities.Main;
import nornetia.com.wonderfi.Activities.VpnHelp;
import nornetia.com.wonderfi.Activities.Web;
import nornetia.com.wonderfi.Analytics.Analytics;
import nornetia.com.wonderfi.Application.DataManager;
import nornetia.com.wonderfi.DB.SnappyDb;
import nornetia.com.wonderfi.Interfaces.PurchaseType;
import nornetia.com.wonderfi.Interfaces.iResponse;
import nornetia.com.wonderfi.Interfaces.vpnCreateUser;
import nornetia.com.wonderfi.Interfaces.vpnDataUsageAndExpiry;
import nornetia.com.wonderfi.Models.Response2;
import nornetia.com.wonderfi.Network.NetworkInterface;
import nornetia.com.wonderfi.Network.Networks;
import nornetia.com.wonderfi.R;
import nornetia.com.wonderfi.Utils.VPN;
import nornetia.com.wonderfi.Views.TranslatedTextView;

import java.util.Map;

//This Fragment Shows VPN State and other information about vpn user and settings

public class VpnFragment extends Fragment implements View.OnClickListener, ShSwitchView.OnSwitchStateChangeListener {

    /**
     * Last instance made by newInstance, returned by getInstance; it is null until newInstance
     * runs and is replaced on each call.
     */
    static VpnFragment fragment;
    final static String TAG = "VpnFragment";
    TranslatedTextView txtStatus;
    TranslatedTextView tvVpnDataDescription;
    TranslatedTextView tvLearnMoreVpn;
    TranslatedTextView btnGetMoreData;
    ShSwitchView btnTurnOnVpn;
    ImageView ivVPNStatus;
    LinearLayout llUserExists;
    LinearLayout llVpnTop;
    /**
     * Usage and total held as numeric strings from the server or SnappyDb; userExistsUi parses
     * them as doubles.
     */
    String usage = "";
    String total = "";
    boolean userExists = false;

    /**
     * Create new instance
     **/
    public static VpnFragment newInstance() {
        fragment = new VpnFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public static VpnFragment getInstance() {
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup headerView = (ViewGroup) inflater.inflate(R.layout.fragment_vpn, container, false);
        txtStatus = (TranslatedTextView) headerView.findViewById(R.id.txtStatus);
        ivVPNStatus = (ImageView) headerView.findViewById(R.id.ivVPNStatus);
        btnGetMoreData = (TranslatedTextView) headerView.findViewById(R.id.btnGetMoreData);
        btnGetMoreData.setOnClickListener(this);

        tvLearnMoreVpn = (TranslatedTextView) headerView.findViewById(R.id.tvLearnMoreVpn);
        tvLearnMoreVpn.setOnClickListener(this);
        tvVpnDataDescription = (TranslatedTextView) headerView.findViewById(R.id.tvVpnDataDescription);
        tvVpnDataDescription.setOnClickListener(this);
        btnTurnOnVpn = (ShSwitchView) headerView.findViewById(R.id.btnTurnOnVPN);
        btnTurnOnVpn.setOnSwitchStateChangeListener(this);
        llUserExists = (LinearLayout) headerView.findViewById(R.id.llUserExists);
        llVpnTop = (LinearLayout) headerView.findViewById(R.id.llVpnTop);

        // setup is called both here and in onResume, so on first show the server lookup runs
        // twice.
        setup();
        return headerView;

    }

    @Override
    public void onResume() {
        super.onResume();
        Analytics.setScreenName(getActivity(), getClass().getSimpleName());
        setup();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnGetMoreData:
                // The action follows the label currently on the button, which setVpnIcon and
                // userDoesntExistUI set, so the label acts as state; a label matching neither
                // string falls through to the settings branch.
                String btnText = btnGetMoreData.getText().toString();

                // check if button text is "VPN Setup" then it means vpn isn't set up yet
                if (btnText.equals(getString(R.string.vpn_setup))) {
                    Intent intent = new Intent(getActivity(), VpnHelp.class);
                    startActivity(intent);
                } else if (btnText.equals(getString(R.string.buy_vpn_data))) {
                    // button text is buy vpn data
                    ((Main) getActivity()).buy(PurchaseType.VPN);
                } else {
                    // all other cases then button text is VPN Setting so opens VPN setting using intent
                    VPN.openVpnSettings(getActivity());
                }
                break;
            case R.id.tvLearnMoreVpn:
                // Opens a link to youtube video about the VPN
                Intent intent = new Intent(getActivity(), Web.class);
                intent.putExtra("from", "");
                intent.putExtra("url", "https://youtu.be/LjxmRK4HQGY");
                getActivity().startActivity(intent);
                break;
        }
    }


    // When VPN state changes from on to off or off to on
    @Override
    public void onSwitchStateChange(boolean isOn) {
        // Opens vpn setting to configure vpn user
        VPN.openVpnSettings(getActivity());
    }

    // Gets VPN user first check if api call gives success then gets data usage and expiry else vpn user is fixed first
    public void setup() {
        // Without internet, no request is made and the values last saved in SnappyDb are shown.
        if (Networks.isInternetAvailable(getActivity())) {
            NetworkInterface.getInstance().getVpnUser(new iResponse() {
                @Override
                public void response(boolean success, String response) {
                    if (success) {
                        // A reply whose success flag is false is handled like a failed call: both
                        // go to fixVpnUser.
                        Response2 vpn = new Gson().fromJson(response, Response2.class);
                        if (vpn.getSuccess()) {
                            getDataUsageAndExpiry();
                        } else {
                            fixVpnUser();
                        }
                    } else {
                        fixVpnUser();
                    }
                }
            });
        } else {
            getFromDatabase();
        }
    }


    void fixVpnUser() {
        // A VPN user is created only with an active voucher, and setup then runs again whatever
        // the created flag says, repeating the lookup. Without an active voucher, the no-user UI
        // is shown.
        if (DataManager.getInstance().hasActiveVoucher()) {
            NetworkInterface.getInstance().createVpnUser(new vpnCreateUser() {
                @Override
                public void response(boolean created) {
                    setup();
                }
            });
        } else {
            userDoesntExistUI();
        }
    }

    // gets usage and expiry of vpn user
    void getDataUsageAndExpiry() {
        NetworkInterface.getInstance().getVpnDataUsageAndExpiry(new vpnDataUsageAndExpiry() {
            @Override
            public void dataUsageAndExpiryResponse(Map<String, String> dataUsageAndExpiry) {
                // A null map means no usage data and leads to the no-user UI. Missing keys default
                // to "0" so that parsing later yields 0. The values are saved in SnappyDb for the
                // offline path of setup, and any exception while storing them also falls back to
                // the no-user UI.
                if (dataUsageAndExpiry != null) {
                    try {

                        usage = dataUsageAndExpiry.get("usage");
                        total = dataUsageAndExpiry.get("total");
                        if (usage == null)
                            usage = "0";
                        if (total == null)
                            total = "0";
                        SnappyDb.setVpnDataUsed(getActivity(), usage);
                        SnappyDb.setVpnDataTotal(getActivity(), total);
                        userExistsUi();
                    } catch (Exception ex) {
                        userDoesntExistUI();
                    }
                } else {
                    userDoesntExistUI();
                }
            }
        });
    }


    // gets data from SnappyDB if vpn user exists this time
    void getFromDatabase() {
        // Offline path: relies on the flag that userExistsUi persisted the last time a user was
        // confirmed.
        userExists = SnappyDb.getVpnUserExists(getActivity());
        if (userExists) {
            usage = SnappyDb.getVpnDataUsed(getActivity());
            total = SnappyDb.getVpnDataTotal(getActivity());
            userExistsUi();
        } else {
            userDoesntExistUI();
        }
    }


    // its show vpn user exists UI
    private void userExistsUi() {
        // The flag is persisted before drawing so that getFromDatabase can show this state later
        // without a network.
        SnappyDb.setVpnUserExists(getActivity());
        userExists = true;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String data;
                if (Networks.isInternetAvailable(getActivity())) {
                    // Usage is divided by 1024 once and total twice, each rounded: usage "2048"
                    // and total "5242880" give 2 and 5 in the formatted string. Without internet,
                    // a fixed message is shown instead of numbers.
                    data = String.format(getString(R.string.vpn_data_usage), Math.round(Double.valueOf(usage) / 1024), Math.round(Double.valueOf(total) / 1024 / 1024));
                } else {
                    data = getString(R.string.vpn_data_no_internet);
                }
                tvVpnDataDescription.setText(data);
                llUserExists.setVisibility(View.VISIBLE);

                // The setup view in Main is shown only while the tab at index 3 is selected.
                if (((Main) getActivity()).getTabLayout() != null && (((Main) getActivity()).getTabLayout().getSelectedTabPosition() == 3)) {
                    ((Main) getActivity()).showVpnSetup();
                }
                setVpnIcon();
            }
        });
    }

    // its shows vpn user doesnt exists UI
    private void userDoesntExistUI() {
        userExists = false;
        // Attachment is checked before posting because this is reached from network callbacks.
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    llUserExists.setVisibility(View.GONE);
                    txtStatus.setText(getString(R.string.vpn_disabled));
                    ((Main) getActivity()).hideVpnSetup();
                    btnGetMoreData.setText(getString(R.string.buy_vpn_data));
                }
            });
        }
    }

    // Based on various state sets VPN icons and shows correct UI
    public void setVpnIcon() {
        // If SnappyDb reports that VPN setup is not done, the button becomes the setup entry and
        // the status shows disabled. Otherwise, the button label switches to buying data and the
        // value from VPN.checkVPN picks the screen: 1 shows enabled with the switch on, 2 shows
        // connecting, and 0 and 3 show disabled with the switch off. Values 0 and 2 also start
        // runVpnConnectionTimer. Any other value leaves the icon, status and switch unchanged.
        boolean isVpnSetup = SnappyDb.isVpnSetup(getActivity());
        if (isVpnSetup) {
            btnGetMoreData.setText(getString(R.string.buy_vpn_data));
            switch (VPN.checkVPN(getActivity())) {
                case 0:
                    ivVPNStatus.setImageDrawable(getResources().getDrawable(R.drawable.vpnoff));
                    txtStatus.setText(getString(R.string.vpn_disabled));
                    runVpnConnectionTimer();
                    btnTurnOnVpn.setOn(false);
                    break;

                case 1:
                    ivVPNStatus.setImageDrawable(getResources().getDrawable(R.drawable.vpn));
                    txtStatus.setText(getString(R.string.vpn_enabled));
                    btnTurnOnVpn.setOn(true);
                    break;

                case 2:
                    ivVPNStatus.setImageDrawable(getResources().getDrawable(R.drawable.vpnconnecting));
                    txtStatus.setText(getString(R.string.vpn_connecting));
                    runVpnConnectionTimer();
                    btnTurnOnVpn.setOn(false);
                    break;
                case 3:
                    ivVPNStatus.setImageDrawable(getResources().getDrawable(R.drawable.vpnoff));
                    txtStatus.setText(getString(R.string.vpn_disabled));
                    btnTurnOnVpn.setOn(false);
                    break;
            }
        } else {
            ivVPNStatus.setImageDrawable(getResources().getDrawable(R.drawable.vpnoff));
            btnGetMoreData.setText(getString(R.string.vpn_setup));
            txtStatus.setText(getString(R.string.vpn_disabled));
        }
    }


    // Waits in the background while the VPN state is 0, then refreshes the VPN icon on the UI thread
    // (neither once the fragment is detached)
    private void runVpnConnectionTimer() {
        // The activity is captured here because the background loop and the final post both use
        // it, even after getActivity starts returning null.
        final Activity activity = getActivity();
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                // When started from state 2, the loop condition is false at once, so the icon is
                // refreshed a single time right away.
                while (getActivity() != null && VPN.checkVPN(activity) == 0) {

                }
                // The post happens however the loop ended, so setVpnIcon's check runs again and
                // may start another wait if the state is 0 or 2.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() != null)
                            setVpnIcon();
                    }
                });

            }
        });
    }


}
