/*
 * Gson maps both keys onto these fields. A missing success reads as false, and a missing result
 * reads as null.
 */
package nornetia.com.wonderfi.Models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Body of POST /api/user/createvpnuser: {"success": bool, "result": "..."}.
 */
public class vpnCreateUserResult {
    @SerializedName("success")
    @Expose
    private boolean success;
    @SerializedName("result")
    @Expose
    private String result;

    public boolean isSuccess() {
        return success;
    }

    public String getResult() {
        return result;
    }
}
