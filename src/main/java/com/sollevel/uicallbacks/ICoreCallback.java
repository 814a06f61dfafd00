package com.sollevel.uicallbacks;

import android.content.Context;
import android.content.Intent;

import com.sollevel.conn.wlan.WiFiNetwork;

import java.util.ArrayList;
import java.util.List;

/**
 * Callbacks that the core raises on the client app. In this code, AuthorizationManager keeps one
 * instance statically and calls handleDeactivated only after a rejected authorization while
 * connected, just before it disconnects. ClientInitializer hands its instance to
 * CMPolicyManager.initialize on first activation. An implementation must be ready for calls from
 * whatever thread raises the event. handlePreConnectEvent returning false asks for the client's
 * own auto-connect logic to be suspended for that Wi-Fi connection. showAlert returns a boolean
 * whose meaning belongs to the implementer. The Intent-returning methods build intents for the
 * caller to start, while the launch methods start screens themselves. getDependentPartnerFiles
 * receives the caller's name and list and returns the files to keep.
 */
public interface ICoreCallback extends IBaseCallback
{
    /**
     * This will get called once upgrade is available, either automatic or forced and after
     * the upgrade notification is closed. Cient can update some counters or do some logic
     * here for retries etc etc.
     */
    void handleUpdate();

    /**
     * This method notifies the client to handle the notifications
     */

    abstract void handleNotifications();
    /**
     * This Method returns the version of last responded Profile Downloaded
     * @return null if version absent
     */

    String getNotificationsVersion();

    /**
     * Notification visible method
     * @param alertContent notification content
     */
    boolean showAlert(String alertContent, INotificationsInteractCallback interactCallback);

    /**
     * This method notifies client to handle the activation success
     */
    void handleAcaSucceeded();

    /**
     * This method notifies client to show the deactivation notification
     */
    void showAcaDeactivateNotification();

    /**
     * Auto Connect Policy: A new connection trigger event has occurred because a Wi-Fi connection
     * just came up.  If the client has implemented its own auto connect logic outside of the OMSDK, they can
     * use this callback to allow the OMSDK to suspend the client's logic if the OMSDK auto connect
     * parameters suggest that a connection should not be made.  If the OMSDK auto connect is disabled, this
     * callback will not be invoked.
     * @param WiFiNetwork for which connection ended.
     * @return boolean True if client auto connect is allowed, false if client auto connection to be suspended.
     */
    boolean handlePreConnectEvent(WiFiNetwork lastWiFiNetwork);

    /**
     * API to fetch list of dependent partner files of calling app.
     * Client needs to implement this API and return the list of required files
     */
    List<String> getDependentPartnerFiles(String caller, List<String> files);

    /**
     * API to delete hotspot db
     */
    void deleteHotspotDb(Context context);

    /**
     * This method notifies client to handle the activation Deactivated
     */
    void handleDeactivated();

    /**
     * This method notifies client to handle the provision deactivation
     */
    void handleProvisionDeactivated();

    /**
     * Used to dismiss deactivation notification
     * @param uniqueId
     *      which notification is to be dismissed
     */
    void dismissAlert(String uniqueId);

/******************************OMSDK WithPrompt Support - begin*************************************************************************/
    /**
     *  API to show small Notification Icon
     */
    void showNotification(int gravity, String messageType, INotificationsInteractCallback interact);

    /**
     * API to get named static Intent - User suspend notification
     * @return User suspended Intent
     */
    Intent handleUserSuspendedInActivated();

    /**
     *  API to handle User suspend (deactivated) notification
     */
    void handleUserSuspendedInDeactivated();

    /**
     *  API to handle email address required notification
     */
    void handleEmailAddressRequired(ArrayList<String> arrayList);

   /**
    * API to handle a roam server user
    */
    void handleRoamServerUser();

    /**
     * API to get Screen2 (EMA suspended) notification
     * @param arrayList
     */
    void launchEmailVerificationStartActivity(ArrayList<String> arrayList);

    /**
     * API to get Screen3 (EMA verified) notification
     * @param arrayList
     */
    void launchAcaEmailVerifiedActivity(ArrayList<String> arrayList);

    /**
     * API to make EMA verified screen Intent
     * @param arrayList
     */
    Intent makeAcaEmaVerifiedScreenIntent(ArrayList<String> arrayList);

    /**
     * API to get Screen4 (Activated) notification
     */
    void launchAcaSucceededActivity();

    /**
     * API to get Screen4 (Deactivated) notification
     */
    void launchAcaDeactivatedActivity();

    /**
     * API to make third party activation deactivation intent
     */
    Intent getAcaDeactivateIntent();

/******************************OMSDK WithPrompt Support - *END*************************************************************************/

}
