/*
 * Test fixture that writes a minimal profile as in-memory XML texts and zips them into profile.zip
 * inside the app's private profile-update folder. It then extracts them there with the production
 * ZipUtil, leaving the folder as a download would before ProvisionManager reads it. files() also
 * hands the same texts to the test server, as in ProfileUpdateTest, so both paths see one profile.
 * The directory ID and version are shared constants, which keeps the engine entry, the directory
 * file name and the directory's id attribute consistent.
 */
package com.sollevel.update;

import android.content.Context;

import com.sollevel.util.Constants;
import com.sollevel.util.ZipUtil;
import com.sollevel.util.iPassFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Leaves a profile in Profile_update the way the activation's resource download does (a fresh
 * folder, the "Profile" zip downloaded into it and extracted there).
 */
public final class DownloadedProfile {

    public static final String DIRECTORY_ID = "200";
    public static final String DIRECTORY_VERSION = "4";

    private DownloadedProfile() {
    }

    /** A profile with one directory holding one open network, ssid. */
    public static void download(Context context, String profileId, String platform, String ssid)
            throws IOException {
        // The folder is removed and recreated to mirror the fresh folder a real download starts
        // from.
        iPassFile updateDir = new iPassFile(context.getDir(Constants.MEM_PROFILE_UPDATE_DIR, Context.MODE_PRIVATE).getPath());
        updateDir.delete();
        updateDir.mkdirs();
        // The zip is written into the same folder it is extracted into, so profile.zip stays there
        // alongside the extracted XML files.
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(updateDir, "profile.zip")));
        // LinkedHashMap keeps insertion order, so profile.xml is always the first zip entry.
        for (Map.Entry<String, String> file : files(profileId, platform, ssid).entrySet()) {
            zip.putNextEntry(new ZipEntry(file.getKey()));
            zip.write(file.getValue().getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        zip.close();
        // extractZipFile reports failure by returning false; turning that into an IOException
        // fails the caller at setup rather than at a later assertion.
        if (!ZipUtil.extractZipFile(context, Constants.MEM_PROFILE_UPDATE_DIR, "profile.zip", Constants.MEM_PROFILE_UPDATE_DIR)) {
            throw new IOException("profile zip not extracted");
        }
    }

    /** The files of that profile (version 2), by name, as the profile server holds them. */
    public static Map<String, String> files(String profileId, String platform, String ssid) {
        Map<String, String> files = new LinkedHashMap<String, String>();
        // Version 2 is fixed here, so every profile from this fixture is newer than the bundled
        // version-1 profile; the platform string is what ProvisionManagerTest varies to get a
        // rejection.
        files.put("profile.xml", "<Profile><ProfileId>" + profileId + "</ProfileId><AccountId>5</AccountId>"
                + "<Version>2</Version><TestProfile>false</TestProfile><Platform>" + platform + "</Platform>"
                + "<PlatformVersion>1</PlatformVersion><ReplaceProfile>false</ReplaceProfile></Profile>");
        files.put("engine.xml", "<Engine><Directories><Directory id=\"" + DIRECTORY_ID
                + "\" fileName=\"Directory" + DIRECTORY_ID + "\" name=\"Partner\" authFormat=\"\" geoRegion=\"\""
                + " icon=\"\" usidEnabled=\"false\" autoConnect=\"enabled\" forcedAutoConnect=\"false\"/>"
                + "</Directories><CredentialsCheck>false</CredentialsCheck></Engine>");
        // The file name is built from DIRECTORY_ID: 200 gives Directory200.xml, which is
        // engine.xml's fileName plus the .xml extension.
        files.put("Directory" + DIRECTORY_ID + ".xml", "<NetworkDirectory id=\"" + DIRECTORY_ID + "\" version=\""
                + DIRECTORY_VERSION + "\" delimiter=\".\" geoRegion=\"\"><WifiEntryPoint ssid=\"" + ssid
                + "\"><Security>1</Security><AuthenticationMethod>GIS</AuthenticationMethod></WifiEntryPoint>"
                + "</NetworkDirectory>");
        files.put("accounts.xml", "<Accounts><AccountName>Partner</AccountName><Prefix/><Domains><Domain>partner"
                + "</Domain></Domains><AuthFormat>%u@%d</AuthFormat></Accounts>");
        // The update URL contains the profile ID, so an installed profile asks the local server
        // about its own ID.
        files.put("ServiceInterface.xml", "<ServiceInterface><UpdateURL>" + updateUrl(profileId) + "</UpdateURL>"
                + "<SQMConnectionURL>http://localhost:8080/sqm/connection</SQMConnectionURL></ServiceInterface>");
        return files;
    }

    /** The update URL the profile's ServiceInterface.xml names. */
    public static String updateUrl(String profileId) {
        return "http://localhost:8080/profile/" + profileId + "/update";
    }
}
