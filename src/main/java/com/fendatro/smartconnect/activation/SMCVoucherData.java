package com.fendatro.smartconnect.activation;

/**
 * The details a voucher is redeemed with: the voucher code, the company it belongs to and the
 * user who redeems it.
 */
public class SMCVoucherData extends SMCActivationData {

    private final String mVoucherCode;
    private final String mCompanyId;
    private final String mEmail;
    private final String mFirstName;
    private final String mLastName;

    public SMCVoucherData(String voucherCode, String companyId, String email, String firstName,
                          String lastName) {
        mVoucherCode = voucherCode;
        mCompanyId = companyId;
        mEmail = email;
        mFirstName = firstName;
        mLastName = lastName;
    }

    public String getVoucherCode() {
        return mVoucherCode;
    }

    public String getCompanyId() {
        return mCompanyId;
    }

    public String getEmail() {
        return mEmail;
    }

    public String getFirstName() {
        return mFirstName;
    }

    public String getLastName() {
        return mLastName;
    }
}
