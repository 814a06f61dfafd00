/*
 * Plain voucher record whose public fields are all set by the constructor.
 */
package nornetia.com.wonderfi.Models;

import java.util.Date;

public class Voucher {
    public String _id;
    public String username;
    public String sequence;
    public Date creatingDate;
    public Date activatingDate;
    public Date expireDate;
    public String isActive;

    public Voucher(String _id, String username, String sequence, Date creatingDate, Date activatingDate, Date expireDate, String isActive) {
        this._id = _id;
        this.username = username;
        this.sequence = sequence;
        this.creatingDate = creatingDate;
        this.activatingDate = activatingDate;
        this.expireDate = expireDate;
        this.isActive = isActive;
    }

    /**
     * A null voucher yields the literal "NOT_ACTIVE". Otherwise isActive is returned as it stands,
     * and that value may itself be null.
     */
    public static String getVoucherState(Voucher voucher){
        return voucher == null ? "NOT_ACTIVE" : voucher.isActive;
    }
}
