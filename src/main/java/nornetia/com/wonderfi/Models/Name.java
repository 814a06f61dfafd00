package nornetia.com.wonderfi.Models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The user's "name" object, under the same keys sign-up sends: {"fname": ..., "lname": ...}.
 */
public class Name {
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
