/*
 * Formats one Wi-Fi connection record as an XML document for upload. getFormattedRecord collects
 * the common fields and the Wi-Fi fields through the inherited attribute helpers, then wraps them
 * in a wifi element. It adds client, company, SDK, stage and index tags and an optional
 * geoLocation section inside a connection element, between the inherited header and footer. The
 * Context supplies the client ID timestamp and the location-provider state.
 */
package com.sollevel.sqm.connection;

import android.content.Context;

import com.sollevel.data.UserPref;
import com.sollevel.osplugin.location.LocationUtil;
import com.sollevel.util.StringUtil;

class SQMWifiConnectionRecord extends SQMConnectionRecord {

   private static final long serialVersionUID = -3066149848626509081L;

   /**
    * Element order is fixed: clientId, companyId, sdkVersion, stage/index, wifi, then geoLocation.
    * Attribute values are inserted with String.format as returned by getAttribute.
    */
   public String getFormattedRecord(Context context) {

      String commonConnectionFields = formatCommonConnectionFields();
      String wifiConnectionFields = FormatWiFiConnectionFields();
      String accessProcedure = getAttribute("accessProcedure");

      String locClassField = getLocClassAttribute();
      String wifiDetails = getWiFiDetailsAttribute();

      String wifiBlob = String.format(" <wifi>\n%s%s%s%s</wifi>\n",
            commonConnectionFields, wifiConnectionFields, locClassField, wifiDetails);

      String clientIdTag = String.format(" <clientId timestamp=\"%s\">%s</clientId>\n",
            UserPref.getInstance(context).getClientIDTimestamp(),
            getAttribute("clientId"));
      String companyID = String.format(" <companyId>%s</companyId>\n", 
            getAttribute("companyid"));
      
      String sdkVersion = String.format(" <sdkVersion>%s</sdkVersion>\n", 
            getAttribute("sdkVersion"));
      
      String recordFragment = String.format(" <stage>%s</stage><index>%s</index>\n", 
            getAttribute("stage"), getAttribute("index"));
      
      String geoLocationBlob = prepareLocationBlob(context, accessProcedure);

      String connectionXML = String.format("<connection>%s%s%s%s%s%s</connection>\n\n", clientIdTag,
                                            companyID, sdkVersion , recordFragment, wifiBlob, geoLocationBlob);

      return getXMLHeader() + connectionXML + getXMLFooter();
   }

   /**
    * gisReplyMessage goes through addRawAttribute, while every other field uses addAttribute.
    */
   private String FormatWiFiConnectionFields() {
      StringBuffer sb = new StringBuffer(1000);

      addAttribute(sb, "loginString");
      addAttribute(sb, "clientMacAddress");
      addAttribute(sb, "accessPointMacAddress");
      addAttribute(sb, "ssid");
      addAttribute(sb, "locationDescription");
      addAttribute(sb, "locationGroupId");
      addAttribute(sb, "locationId");
      addAttribute(sb, "loginUrl");
      addAttribute(sb, "securityMode");
      addAttribute(sb, "accessProcedure");
      addAttribute(sb, "authMethod");
      addAttribute(sb, "directoryId");
      addAttribute(sb, "signalStrength");
      addRawAttribute(sb, "gisReplyMessage");

      return sb.toString();
   }

   private String getLocClassAttribute() {
      StringBuffer sb = new StringBuffer(1000);
      addAttribute(sb, "locClass");
      return sb.toString();
   }

   private String getWiFiDetailsAttribute() {
      StringBuffer sb = new StringBuffer(1000);

      addAttribute(sb, "linkSpeed");

      // Frequency is included only when it has a non-empty value; linkSpeed is always passed to
      // addAttribute.
      if (!StringUtil.isNullOrEmpty(getAttribute("frequency")))
         addAttribute(sb, "frequency");

      return sb.toString();
   }

   /**
    * Returns an empty string unless three conditions all hold: accessProcedure is non-empty, a
    * location provider is enabled, and the latlong/source fields produced some text. So the
    * geoLocation element either appears with content or not at all.
    */
   private String prepareLocationBlob(Context context, String accessProcedure)
   {
      String geoLocationConnectionFields = formatGeoLocationConnectionFields();
      String geoLocationBlob = "";

      boolean isAnyProviderEnabled = LocationUtil.isAnyProviderEnabled(context);
      if ((!StringUtil.isNullOrEmpty(accessProcedure)) && (isAnyProviderEnabled)) {
         if(!StringUtil.isNullOrEmpty(geoLocationConnectionFields)) {
            geoLocationBlob = String.format("<geoLocation>\n%s</geoLocation>\n", geoLocationConnectionFields);
         } 
      }

      return geoLocationBlob;
   }

   private String formatGeoLocationConnectionFields() {
      StringBuffer sb = new StringBuffer(1000);

      addAttribute(sb, "latlong");
      addAttribute(sb, "source");

      return sb.toString();
   }
}
