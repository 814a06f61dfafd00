/*
 * Shows one pass (voucher), chosen by its position in a shared list, and lets the user buy, redeem
 * or activate it. onCreate reads the position from the arguments, onCreateView inflates the layout
 * and wires the buttons through init, and onActivityCreated calls updateView, which fetches the
 * voucher from DataManager and draws one of three screen states. Activation sends the voucher id
 * through NetworkInterface. On success, the parsed voucher replaces the entry at the same position
 * in DataManager's list and updateView redraws. Network callbacks are moved to the UI thread and
 * do nothing once the fragment has no activity.
 */
package nornetia.com.wonderfi.Fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;

import nornetia.com.wonderfi.Activities.Main;
import nornetia.com.wonderfi.Analytics.Analytics;
import nornetia.com.wonderfi.Application.DataManager;
import nornetia.com.wonderfi.Interfaces.ActivateAccount;
import nornetia.com.wonderfi.Interfaces.PurchaseType;
import nornetia.com.wonderfi.Models.Voucher;
import nornetia.com.wonderfi.Network.NetworkInterface;
import nornetia.com.wonderfi.Network.iPass;
import nornetia.com.wonderfi.R;
import nornetia.com.wonderfi.Utils.Vouchers;

import java.text.SimpleDateFormat;

import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/***********************************************************************
 * This fragment shows the pass details
 * Here the user can also activate the pass.
 **************************************************************************/
public class VoucherFragment extends Fragment implements View.OnClickListener {

    final String TAG = VoucherFragment.class.getSimpleName();
    /**
     * Formats the expiry date as two-digit day, two-digit month and four-digit year, separated by
     * slashes.
     */
    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy");
    TextView txtStatus;
    TextView txtDesc;
    TextView txtDesc2;
    TextView txtDate;
    TextView btnBuy;
    TextView btnRedeem;
    TextView btnActivate;
    AdView adBanner;
    AdView adFullscreen;
    LinearLayout llPassView;
    /**
     * Position of the shown voucher in DataManager's voucher list, read in onCreate; mVoucher is
     * filled from that entry by updateView and replaced after a successful activation.
     */
    int mIndex;
    Voucher mVoucher;
    ImageView imgStatus;

    /**
     * Create new instance
     **/
    public static VoucherFragment newInstance(int ind, boolean ad) {
        // The index is kept in the argument bundle under "voucherIndex" so that onCreate can read
        // it back, including when the system recreates the fragment.
        VoucherFragment fragment = new VoucherFragment();
        Bundle args = new Bundle();
        args.putInt("voucherIndex", ind);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Makes this fragment the click listener for all three buttons, so onClick tells them apart by
     * view id. Redeem starts hidden, and every show method also sets it to GONE.
     */
    private void init(ViewGroup headerView) {
        txtStatus = (TextView) headerView.findViewById(R.id.txtStatus);
        txtDesc = (TextView) headerView.findViewById(R.id.txtDesc);
        txtDesc2 = (TextView) headerView.findViewById(R.id.txtDesc2);
        txtDate = (TextView) headerView.findViewById(R.id.txtDate);
        imgStatus = (ImageView) headerView.findViewById(R.id.imgStatus);
        btnBuy = (TextView) headerView.findViewById(R.id.btnBuy);
        btnBuy.setOnClickListener(this);
        btnRedeem = (TextView) headerView.findViewById(R.id.btnRedeem);
        btnRedeem.setOnClickListener(this);
        btnActivate = (TextView) headerView.findViewById(R.id.btnActivate);
        btnActivate.setOnClickListener(this);
        llPassView = (LinearLayout) headerView.findViewById(R.id.llPassView);

        btnRedeem.setVisibility(View.GONE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Expects the bundle that newInstance sets.
        mIndex = getArguments().getInt("voucherIndex");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup headerView = (ViewGroup) inflater.inflate(R.layout.fragment_voucher, container, false);
        init(headerView);
        return headerView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs here because by now onCreateView has found the views and the activity is attached,
        // and the show methods use both.
        updateView();
    }

    /**
     * onClick function to handle screen click events
     */
    @Override
    public void onClick(View v) {
        // Buy and activate cast the host to Main, so the fragment must be hosted by Main.
        switch (v.getId()) {
            case R.id.btnActivate:
                activatePass();
                break;
            case R.id.btnBuy:
                ((Main) getActivity()).buy(PurchaseType.PASS);
                break;
            case R.id.btnRedeem:
                Vouchers.redeemPass(getActivity());
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Analytics.setScreenName(getActivity(), getClass().getSimpleName());

    }

    // Update UI
    void updateView() {
        // The voucher at mIndex is read only when the shared list is non-empty; otherwise mVoucher
        // keeps its earlier value, which is null until an activation sets it, and the no-pass
        // state is drawn. An index past the end of the list throws inside the try, and the view is
        // left as it was; any other exception is treated the same way.
        try {
            if (DataManager.getInstance().getVouchersList() != null && DataManager.getInstance().getVouchersList().size() > 0)
                mVoucher = DataManager.getInstance().getVouchersList().get(mIndex);
            if (mVoucher == null) {
                showNoPass();
            } else {
                // Only "ACTIVE" and "PENDING" change the view; any other state leaves it as
                // inflated or as last drawn.
                String state = Voucher.getVoucherState(mVoucher);
                switch (state) {
                    case "ACTIVE":
                        showActive();
                        break;
                    case "PENDING":
                        showPending();
                        break;
                }
            }
        } catch (Exception ex) {
        }
    }


    /**
     * Show UI No active pass yet
     */
    void showNoPass() {
        // No-pass state: the buy button is enabled with its "buy now" text, while the date,
        // activate and redeem views are hidden.
        txtStatus.setText(getResources().getString(R.string.mypass_status_no_active));
        txtDesc2.setText(getResources().getString(R.string.passNotActiveDescription));
        txtDesc.setVisibility(View.GONE);
        txtDate.setVisibility(View.GONE);
        imgStatus.setImageResource(R.drawable.no_pass);
        btnBuy.setText(getResources().getString(R.string.buyPassNow));
        btnBuy.setEnabled(true);
        btnActivate.setVisibility(View.GONE);
        btnRedeem.setVisibility(View.GONE);
    }

    /**
     * Show UI Pass is pending
     */
    void showPending() {
        // Pending state: buying is hidden and activation is offered instead.
        txtStatus.setText(getResources().getString(R.string.mypass_status_pending));
        txtDesc2.setText(getResources().getString(R.string.passPendingDescription));
        txtDesc.setVisibility(View.GONE);
        txtDate.setVisibility(View.GONE);
        imgStatus.setImageResource(R.drawable.pending);
        btnRedeem.setVisibility(View.GONE);
        btnRedeem.setVisibility(View.GONE);
        btnBuy.setVisibility(View.GONE);

        // While DataManager reports an active voucher, the activate button is grayed and disabled
        // and the description is replaced; otherwise the button gets the orange style and is
        // enabled.
        if (DataManager.getInstance().hasActiveVoucher()) {
            btnActivate.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.gray_btn));
            btnActivate.setEnabled(false);
            txtDesc2.setText(getString(R.string.activate_voucher_text));
        } else {
            btnActivate.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.our_orange_btn));
            btnActivate.setEnabled(true);
        }
    }

    /**
     * Show UI Pass is active
     */
    void showActive() {
        // Active state: shows the expiry date from mVoucher.expireDate and offers buying another
        // pass; activate and redeem are hidden.
        String activationEndTime = "";
        txtStatus.setText(getResources().getString(R.string.mypass_status_active));
        activationEndTime = simpleDateFormat.format(mVoucher.expireDate);
        txtDesc2.setVisibility(View.VISIBLE);
        txtDate.setVisibility(View.VISIBLE);
        txtDesc.setText(getResources().getString(R.string.passExpireOn));
        txtDesc2.setText(getResources().getString(R.string.canPurchaseNow));
        txtDate.setText(activationEndTime);
        imgStatus.setImageResource(R.drawable.pass);
        btnBuy.setText(getString(R.string.buyAnotherPass));
        btnBuy.setVisibility(View.VISIBLE);
        btnBuy.setEnabled(true);
        btnActivate.setVisibility(View.GONE);
        btnRedeem.setVisibility(View.GONE);
    }

    /**
     * Activate pass
     */
    void activatePass() {
        // Main is captured before the asynchronous call so that callbacks can post to the UI
        // thread after this call returns. The request uses mVoucher._id, so updateView must
        // already have set mVoucher; this holds in the pending state, which is where the activate
        // button is enabled.
        final Main main = (Main) getActivity();
        ((Main) getActivity()).showLoading();
        NetworkInterface.getInstance().activateAccount(mVoucher._id, new ActivateAccount() {
            @Override
            public void onFailure() {
                // Callback results are posted to the UI thread before any view or toast is
                // touched. Once the fragment is detached they are dropped.
                main.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (getActivity() == null)
                                                        return;
                                                    Toast.makeText(getActivity(), getString(R.string.voucher_failed), Toast.LENGTH_LONG).show();
                                                    ((Main) getActivity()).hideLoading();
                                                }
                                            }
                );
            }

            @Override
            public void onResponse(Response response) {
                main.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String responseString = "";
                        // The body is read into a string before the detached check. If the body is
                        // unreadable, the string stays empty, and parsing it below throws
                        // JSONException, which is only logged.
                        if (response != null && response.body() != null) {
                            try {
                                responseString = response.body().string();
                            } catch (Exception ex) {
                            }
                        }
                        if (getActivity() == null)
                            return;

                        // On an HTTP success, background iPass activation starts and the loading
                        // indicator is hidden before the body is parsed, so it is hidden even if
                        // parsing fails.
                        if (response.isSuccessful()) {
                            iPass.getInstance().activateIPassInBackground(getContext());
                            ((Main) getActivity()).hideLoading();
                            try {
                                JSONObject jsonObject = new JSONObject(responseString);
                                // Only a "message" of "success", in any letter case, updates the
                                // pass in Main and stores the voucher parsed from "voucher". A
                                // missing key throws JSONException, which also skips updateView.
                                if (jsonObject.getString("message").equalsIgnoreCase("success")) {
                                    ((Main) getActivity()).setupPass();
                                    JSONObject vocherJsn = jsonObject.getJSONObject("voucher");
                                    mVoucher = Vouchers.initVoucher(vocherJsn);
                                    // Writing the voucher back at the same position lets
                                    // updateView, and any other reader of DataManager's list, see
                                    // the activated voucher.
                                    DataManager.getInstance().getVouchersList().set(mIndex, mVoucher);

                                }
                                updateView();
                            } catch (JSONException e) {
                                Log.e(TAG, "activateAccount() " + e.getMessage());
                            }
                        } else {
                            ((Main) getActivity()).hideLoading();
                            // Any non-success HTTP status hides the loading indicator and shows
                            // the same failure toast as onFailure.
                            Toast.makeText(getActivity(), getString(R.string.voucher_failed), Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        });
    }

}
