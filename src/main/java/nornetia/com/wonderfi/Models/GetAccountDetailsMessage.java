/*
 * Gson data holder for an account-details response. Every field is bound by @SerializedName to the
 * JSON key of the same spelling and marked @Expose, so a Gson built to skip fields without @Expose
 * still reads and writes all of them. The nested "name" object maps to GetAccountDetailsName. The
 * getters and setters pass values through unchanged; nothing is validated, parsed or derived here.
 */
package nornetia.com.wonderfi.Models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class GetAccountDetailsMessage {

    @SerializedName("name")
    @Expose
    private GetAccountDetailsName name;

    @SerializedName("email")
    @Expose
    private String email;
    @SerializedName("gender")
    @Expose
    private String gender;
    /**
     * Account activity is kept as text, while ipassIsActive below is a Boolean, so callers compare
     * strings for one flag and test a Boolean for the other.
     */
    @SerializedName("isActive")
    @Expose
    private String isActive;
    @SerializedName("username")
    @Expose
    private String username;
    /**
     * Integer wrappers stay null when the key is missing from the JSON, so unboxing either count
     * to int throws NullPointerException.
     */
    @SerializedName("mapsDownloadCount")
    @Expose
    private Integer mapsDownloadCount;
    @SerializedName("mapsDownloadAllowed")
    @Expose
    private Integer mapsDownloadAllowed;
    /**
     * A single string exactly as sent; any separator or list format inside it is not handled here.
     */
    @SerializedName("mapsNames")
    @Expose
    private String mapsNames;
    /**
     * Both dates are raw strings; no date parsing happens in this class.
     */
    @SerializedName("creatingDate")
    @Expose
    private String creatingDate;
    @SerializedName("acaToken")
    @Expose
    private String acaToken;
    /**
     * Boolean wrapper, so null means the key was absent, not false.
     */
    @SerializedName("ipassIsActive")
    @Expose
    private Boolean ipassIsActive;
    @SerializedName("webuuid")
    @Expose
    private String webuuid;
    @SerializedName("purchaseDate")
    @Expose
    private String purchaseDate;

    public GetAccountDetailsName getName() {
        return name;
    }

    public void setName(GetAccountDetailsName name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getIsActive() {
        return isActive;
    }

    public void setIsActive(String isActive) {
        this.isActive = isActive;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public Integer getMapsDownloadCount() {
        return mapsDownloadCount;
    }

    public void setMapsDownloadCount(Integer mapsDownloadCount) {
        this.mapsDownloadCount = mapsDownloadCount;
    }

    public Integer getMapsDownloadAllowed() {
        return mapsDownloadAllowed;
    }

    public void setMapsDownloadAllowed(Integer mapsDownloadAllowed) {
        this.mapsDownloadAllowed = mapsDownloadAllowed;
    }

    public String getMapsNames() {
        return mapsNames;
    }

    public void setMapsNames(String mapsNames) {
        this.mapsNames = mapsNames;
    }

    public String getCreatingDate() {
        return creatingDate;
    }

    public void setCreatingDate(String creatingDate) {
        this.creatingDate = creatingDate;
    }

    public String getAcaToken() {
        return acaToken;
    }

    public void setAcaToken(String acaToken) {
        this.acaToken = acaToken;
    }

    public Boolean getIpassIsActive() {
        return ipassIsActive;
    }

    public void setIpassIsActive(Boolean ipassIsActive) {
        this.ipassIsActive = ipassIsActive;
    }

    public String getWebuuid() {
        return webuuid;
    }

    public void setWebuuid(String webuuid) {
        this.webuuid = webuuid;
    }

    public String getPurchaseDate() {
        return purchaseDate;
    }

    public void setPurchaseDate(String purchaseDate) {
        this.purchaseDate = purchaseDate;
    }

}
