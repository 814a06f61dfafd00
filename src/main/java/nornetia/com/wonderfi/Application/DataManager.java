/*
 * Lazily created process-wide holder for the current User and the voucher list, plus a helper that
 * reads the language list from shared preferences. Callers store data with the setters and read it
 * back through getInstance. clear drops both the data and the singleton, so the next getInstance
 * builds an empty holder.
 */
package nornetia.com.wonderfi.Application;

import android.content.Context;

import nornetia.com.wonderfi.Models.User;
import nornetia.com.wonderfi.Models.Voucher;
import nornetia.com.wonderfi.Utils.SharedPrefs;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class DataManager {
    private static DataManager instance;
    private User user;
    private List<Voucher> vouchersList;

    private DataManager(){
    }

    public static synchronized DataManager getInstance(){
        if(instance == null)
            instance = new DataManager();
        return instance;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public void setVouchersList(List<Voucher> vouchersList) {
        this.vouchersList = vouchersList;
    }

    /**
     * Sorts the stored list in place by the natural ordering of each voucher's isActive and then
     * returns that same list. A null isActive throws NullPointerException.
     */
    public List<Voucher> getVouchersList() {
        if(vouchersList == null) return null;
        Collections.sort(vouchersList, new Comparator<Voucher>() {
            public int compare(Voucher  object1,  Voucher object2) {
                return object1.isActive.compareTo(object2.isActive);
            }
        });

        return vouchersList;
    }

    /**
     * Returns true at the first voucher whose isActive equals "ACTIVE"; a null or empty list gives
     * false.
     */
    public boolean hasActiveVoucher(){
        List<Voucher> vouchers = DataManager.getInstance().getVouchersList();
        if(vouchers != null && vouchers.size() > 0) {
            for (Voucher voucher : vouchers) {
                if (voucher.isActive.equals("ACTIVE"))
                    return true;
            }
        }
        return false;
    }

    public String[] getLanguages(Context context){

        String lang = SharedPrefs.getSP(context).getString("languages","EN");
        // Splits on commas, so "EN,FR" gives {"EN","FR"} and a missing key gives {"EN"}.
        return lang.split(",");
    }

    public void clear(){
        // Only the static reference is reset; code still holding this object sees its fields as
        // null.
        instance = null;
        vouchersList = null;
        user = null;
    }

}
