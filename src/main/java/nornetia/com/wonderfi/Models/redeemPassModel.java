/*
 * Gson reads the voucher error's message. getMessage returns null when the body has no such key.
 */
package nornetia.com.wonderfi.Models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Error body of POST /api/voucher/consumeVoucher: {"message": "..."}.
 */
public class redeemPassModel {
    @SerializedName("message")
    @Expose
    private String message;

    public String getMessage() {
        return message;
    }
}
