/*
 * Gson model of the account-details name object. A key missing from the response leaves its field
 * null, and its getter returns null.
 */
package nornetia.com.wonderfi.Models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The "name" object of the account-details response: {"fname": ..., "lname": ...}.
 */
public class GetAccountDetailsName {
    @SerializedName("fname")
    @Expose
    private String fname;
    @SerializedName("lname")
    @Expose
    private String lname;

    public String getFname() {
        return fname;
    }

    public String getLname() {
        return lname;
    }
}
