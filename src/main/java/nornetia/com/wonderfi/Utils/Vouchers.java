/*
 * Drives voucher redemption and the voucher list. redeemPass asks for a code in a dialog and sends
 * it to the server; on success it creates a VPN user and then reloads vouchers. doGetVouchers
 * fetches the list, caches the raw JSON array in shared preferences, converts it to Voucher models
 * held by the DataManager, and refreshes the pass pager. The activity passed in is cast to Main to
 * show and hide the loading indicator, so callers must pass a Main.
 */
package nornetia.com.wonderfi.Utils;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import nornetia.com.wonderfi.Activities.Main;
import nornetia.com.wonderfi.Analytics.ButtonClicks;
import nornetia.com.wonderfi.Application.DataManager;
import nornetia.com.wonderfi.Fragments.MyPassFragment2;
import nornetia.com.wonderfi.Interfaces.DialogResponse;
import nornetia.com.wonderfi.Interfaces.redeemVoucher;
import nornetia.com.wonderfi.Interfaces.vpnCreateUser;
import nornetia.com.wonderfi.Models.Voucher;
import nornetia.com.wonderfi.Network.GetRequests;
import nornetia.com.wonderfi.Network.NetworkInterface;
import nornetia.com.wonderfi.Network.Networks;
import nornetia.com.wonderfi.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Vouchers {

    /**
     * Records the click first, then shows the no-internet dialog if offline. An empty code only
     * shows a toast and never reaches the server. Cancelling the dialog does nothing.
     */
    public static void redeemPass(final Activity activity)
    {
        ButtonClicks.redeemPass();
        if(Networks.isInternetAvailable(activity)) {
                    Notify.showDialog(activity,activity.getString(R.string.enter_voucher_code), new DialogResponse() {
                        @Override
                        public void response(String response) {

                            if(response.isEmpty()) {
                    Toast.makeText(activity, activity.getString(R.string.voucher_code_empty), Toast.LENGTH_SHORT).show();
                }
                else
                {
                                ((Main) activity).showLoading();
                                NetworkInterface.getInstance().redeemVoucher(activity, response, new redeemVoucher() {
                                    @Override
                                    public void response(String response) {

                                        // An error is recognised by the reply containing the
                                        // localized error text, and that reply itself becomes the
                                        // toast. The toast and hideLoading are posted to the UI
                                        // thread so they run there whatever thread delivers the
                                        // reply.
                                        if (response.contains(activity.getString(R.string.cd_error))) {
                                            activity.runOnUiThread(new Runnable() {
                                                public void run() {
                        Toast.makeText(activity, response, Toast.LENGTH_SHORT).show();
                                                    ((Main)activity).hideLoading();
                        }
                    });

                            }
                            else
                                {
                                            // Vouchers are reloaded whatever the VPN-user result
                                            // is, since the boolean is not checked. The loading
                                            // indicator stays visible until that fetch ends.
                                            NetworkInterface.getInstance().createVpnUser(new vpnCreateUser() {
                                                @Override
                                                public void response(boolean response) {
                                                    doGetVouchers(activity);
                    }
                    });
                }
                                    }
                                });
                }
                }

                        @Override
                        public void cancel() {

                    }
                });


                }
        else
                {
                    Networks.showNoInternetDialog(activity);
                }

            }


        static final String TAG = "Vouchers";

        /**
         * Both a failed call and any response hide the loading indicator before anything else
         * happens.
         */
        public static void doGetVouchers(final Activity activity) {
            GetRequests.getVouchers(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                 ((Main)activity).hideLoading();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                        ((Main)activity).hideLoading();
                    // A non-successful response only hides the loading and closes the response. No
                    // toast is shown and the cached vouchers stay unchanged.
                    if (response.isSuccessful()) {
                            // Parsing needs a top-level object with a "vouchers" array. The array
                            // is cached unfiltered under "vouchersJsonArray" before conversion
                            // filters it. Any exception, including a missing key, only logs a
                            // message and skips both the toast and the refresh.
                            try {
                                    JSONObject jsonObject = new JSONObject(response.body().string());
                                    JSONArray vouchersArr = jsonObject.getJSONArray("vouchers");
                                    SharedPrefs.getEditor(activity).putString("vouchersJsonArray", vouchersArr.toString()).apply();
                                // The returned list is not used here, because conversion stores it
                                // in the DataManager itself.
                                convertVouchersToList(vouchersArr);
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(activity, activity.getString(R.string.voucher_success), Toast.LENGTH_LONG).show();
                                            // The pager is refreshed only when a fragment instance
                                            // exists; the success toast shows either way.
                                            if(MyPassFragment2.getInstance()!=null)
                                            {
                                                MyPassFragment2.getInstance().refreshViewPager();
                                            }
                                    }
                                });
                            } catch (Exception ex) {
                                    Log.i(TAG, activity.getResources().getString(R.string.errorOnLogIn));
                            }
                    }
                    else
                    {
                        response.close();
                    }

                }
            });
        }

        /**
         * Missing fields become empty strings through optString. The three dates go through
         * DateUtil.convertToDate, and isActive is passed on as its raw string.
         */
        public static Voucher initVoucher(JSONObject obj) {
        Voucher v = new Voucher(obj.optString("_id"),
                obj.optString("username"),
                obj.optString("sequence"),
                DateUtil.convertToDate(obj.optString("creatingDate")),
                DateUtil.convertToDate(obj.optString("activatingDate")),
                DateUtil.convertToDate(obj.optString("expireDate")),
                obj.optString("isActive"));
        return v;
    }

        /**
         * Keeps only vouchers whose isActive is PENDING or ACTIVE, ignoring case. Each ACTIVE one
         * is inserted at index 0, so active vouchers lead in reverse order of appearance and
         * pending ones follow in order. For example, the input [P1, A1, P2, A2] gives [A2, A1, P1,
         * P2]. A JSONException, such as a missing isActive, stops the loop and skips saving to the
         * DataManager, but the partial list is still returned.
         */
        public static List<Voucher> convertVouchersToList(JSONArray vauchersArr)
        {
            List<Voucher> list = new ArrayList<>();
            try {
                    for(int i=0 ; i < vauchersArr.length() ; i++)
                    {
                            JSONObject json = (JSONObject) vauchersArr.get(i);
                    String isActive = json.getString("isActive");
                    if(isActive != null && !isActive.isEmpty() && (isActive.equalsIgnoreCase("PENDING") || isActive.equalsIgnoreCase("ACTIVE")))
                            {
                            Voucher v = initVoucher(json);
                            // Active vouchers go first
                            if (isActive.equalsIgnoreCase("ACTIVE"))
                            {
                            list.add(0, v);
                    }
                    else
                            {
                            list.add(v);
                    }
                            }
                    }
                    DataManager.getInstance().setVouchersList(list);
            } catch (JSONException ex) {
                    Log.e("convertVouchersToList", ex.toString());
            }

            return list;
    }

        /**
         * Replaces the DataManager list directly and leaves the cached JSON in preferences
         * unchanged.
         */
        public static void saveVouchers(List<Voucher> vouchers) {
        DataManager.getInstance().setVouchersList(vouchers);
    }

    }
