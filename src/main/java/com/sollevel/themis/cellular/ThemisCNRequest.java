/*
 * Wraps one CellularNetworkInfo as a cellular query request and formats lists of requests for
 * logging.
 */
package com.sollevel.themis.cellular;

import java.util.ArrayList;

public class ThemisCNRequest {

    private final CellularNetworkInfo mCellularNetworkInfo;
    public ThemisCNRequest(CellularNetworkInfo cellularNetworkInfo) {
        mCellularNetworkInfo = cellularNetworkInfo;
    }

    public CellularNetworkInfo getCellularNetwork() {
        return mCellularNetworkInfo;
    }

    /**
     * Each unique id is wrapped in braces and followed by a comma, so two requests give [{a},{b},]
     * and an empty list gives [].
     */
    public static String getLogString(ArrayList<ThemisCNRequest> requestList) {
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        for(ThemisCNRequest req: requestList) {
            sb.append("{");
            sb.append(req.mCellularNetworkInfo.getUniqueId());
            sb.append("}");
            sb.append(",");
        }
        sb.append("]");
        return sb.toString();
    }
}
