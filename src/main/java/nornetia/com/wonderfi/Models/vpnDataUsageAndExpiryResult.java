package nornetia.com.wonderfi.Models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Body of GET /api/user/vpndata: {"success": bool, "result": {"total": n, "used": n or null}}.
 */
public class vpnDataUsageAndExpiryResult {
    @SerializedName("success")
    @Expose
    private boolean success;
    @SerializedName("result")
    @Expose
    private Result result;

    public boolean isSuccess() {
        return success;
    }

    public Result getResult() {
        return result;
    }

    public static class Result {
        @SerializedName("total")
        @Expose
        private double total;
        /** Null when the server has no usage yet. */
        @SerializedName("used")
        @Expose
        private Double used;

        public double getTotal() {
            return total;
        }

        public Double getUsed() {
            return used;
        }
    }
}
