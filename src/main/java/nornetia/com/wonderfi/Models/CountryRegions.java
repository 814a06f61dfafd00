/*
 * Binds JSON objects with the keys "region" and "country" to this class and offers two static
 * parsers for caller-supplied JSON arrays. One parser yields CountryRegions items and the other
 * yields Address items; each call builds a new Gson and a new list.
 */
package nornetia.com.wonderfi.Models;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class CountryRegions {
    @SerializedName("region")
    @Expose
    private String region;
    @SerializedName("country")
    @Expose
    private String country;

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    /**
     * Expects a JSON array. Elements keep array order, and a missing key leaves that field null.
     */
    public static List<CountryRegions> jsonCountryRegions(String json) {
        Type listType = new TypeToken<ArrayList<CountryRegions>>() {}.getType();
        List<CountryRegions> countries = new Gson().fromJson(json,listType);
        return countries;
    }

    /**
     * Follows the same pattern with Address as the element type, and the TypeToken keeps that type
     * past erasure.
     */
    public static List<Address> getRegionDetails(String json) {
        Type listType = new TypeToken<ArrayList<Address>>() {}.getType();
        List<Address> regions = new Gson().fromJson(json, listType);
        return regions;
    }
}
