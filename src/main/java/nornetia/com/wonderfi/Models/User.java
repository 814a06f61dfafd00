/*
 * Holds user data in two separate ways. The static fields act as process-wide current credentials
 * that request code reads directly; GetRequests, for example, sends USER_NAME as a header. The
 * instance fields are Gson-mapped from a JSON user object through @SerializedName and @Expose.
 * Gson skips static fields by default, so parsing a user never changes the statics.
 */
package nornetia.com.wonderfi.Models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class User {
    /**
     * This default is sent until some code reassigns it. Because the field is static and not
     * final, every request built after a change uses the new value.
     */
    public static String USER_NAME = "Worldifi@Android";
    /**
     * Token, password and email start as null and stay null until assigned elsewhere.
     */
    public static String USER_TOKEN = null;
    public static String USER_PASSWORD = null;
    public static String USER_EMAIL = null;
    /**
     * If the JSON has no "vouchers" key, Gson leaves this null, so getVouchers can return null
     * rather than an empty list.
     */
    @SerializedName("vouchers")
    @Expose
    private List<Voucher> vouchers = null;
    @SerializedName("id")
    @Expose
    private String id;
    @SerializedName("username")
    @Expose
    private String username;
    @SerializedName("acaToken")
    @Expose
    private String acaToken;
    /**
     * Kept as a string, like the isActive field in GetAccountDetailsMessage.
     */
    @SerializedName("isActive")
    @Expose
    private String isActive;
    /**
     * Null when the key is missing, so unboxing it to int throws.
     */
    @SerializedName("downloadedMapsCount")
    @Expose
    private Integer downloadedMapsCount;
    @SerializedName("mapsDownloadAllowed")
    @Expose
    private Integer mapsDownloadAllowed;
    @SerializedName("downloadedMapsNames")
    @Expose
    private String downloadedMapsNames;
    @SerializedName("name")
    @Expose
    private Name name;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getAcaToken() {
        return acaToken;
    }

    public void setAcaToken(String acaToken) {
        this.acaToken = acaToken;
    }

    public String getIsActive() {
        return isActive;
    }

    public void setIsActive(String isActive) {
        this.isActive = isActive;
    }

    public Integer getDownloadedMapsCount() {
        return downloadedMapsCount;
    }

    public void setDownloadedMapsCount(Integer downloadedMapsCount) {
        this.downloadedMapsCount = downloadedMapsCount;
    }

    public Integer getMapsDownloadAllowed() {
        return mapsDownloadAllowed;
    }

    public void setMapsDownloadAllowed(Integer mapsDownloadAllowed) {
        this.mapsDownloadAllowed = mapsDownloadAllowed;
    }

    public String getDownloadedMapsNames() {
        return downloadedMapsNames;
    }

    public void setDownloadedMapsNames(String downloadedMapsNames) {
        this.downloadedMapsNames = downloadedMapsNames;
    }

    public Name getName() {
        return name;
    }

    public void setName(Name name) {
        this.name = name;
    }

    public List<Voucher> getVouchers() {
        return vouchers;
    }

    public void setVouchers(List<Voucher> vouchers) {
        this.vouchers = vouchers;
    }

}
