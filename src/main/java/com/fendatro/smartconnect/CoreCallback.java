/*
 * Supplies a fallback core callback in which nearly every hook does nothing or returns a neutral
 * value: true, false, an empty Intent, an empty list or an empty string. The context given to the
 * constructor is kept only so that handleDeactivated can reach the SQM connection helper. That
 * teardown calls SolleVel.sendProvisionEvent, so it depends on SolleVel.initialize having already
 * set up the provision manager.
 */
package com.fendatro.smartconnect;

import android.content.Context;
import android.content.Intent;

import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.data.Config;
import com.sollevel.sqm.connection.SQMConnectionHelper;
import com.sollevel.uicallbacks.ICoreCallback;
import com.sollevel.uicallbacks.INotificationsInteractCallback;
import com.sollevel.util.ActivityDetectionUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Default ICoreCallback that SolleVel.initialize installs when the client passes no callback, or
 * one that does not implement ICoreCallback. Almost every hook does nothing; only
 * handleDeactivated does real work.
 */
class CoreCallback implements ICoreCallback {
    /**
     * Read only by handleDeactivated, to look up the SQMConnectionHelper instance.
     */
    private Context mContext;

    /**
     * Callback for Smart Connect UI
     */
    CoreCallback(Context ctxt) {
        mContext = ctxt;
    }

    @Override
    public boolean showAlert(String message, INotificationsInteractCallback callback) {
        return true;
    }

    @Override
    public void dismissAlert(String message) {
    }

    @Override
    public void showNotification(int index, String message, INotificationsInteractCallback callback) {
    }

    @Override
    public boolean handlePreConnectEvent(WiFiNetwork wiFiNetwork) {
        return false;
    }

    @Override
    public void showAcaDeactivateNotification() {
    }

    @Override
    public Intent getAcaDeactivateIntent() {
        // Returns a new, empty Intent rather than null, so callers always get a usable object that
        // has no action or component.
        return new Intent();
    }

    @Override
    public Intent handleUserSuspendedInActivated() {
        // Like the other Intent hooks, this gives an empty Intent, never null.
        return new Intent();
    }

    @Override
    public void handleUserSuspendedInDeactivated() {
    }

    @Override
    public void handleDeactivated() {
        // Configuration and activity detection are torn down first. The provision event is then
        // sent with startup false, because this is not an SDK start. The connection helper, looked
        // up through the stored context, is released last.
        Config.uninitialize();
        ActivityDetectionUtil.uninitialize();
        // sendProvisionEvent dereferences the provision manager that SolleVel.initialize assigns,
        // so this hook must not run before initialization finishes.
        SolleVel.sendProvisionEvent(false);
        SQMConnectionHelper.getInstance(mContext).uninitialize();
    }

    @Override
    public void launchAcaDeactivatedActivity() {
    }

    @Override
    public void handleEmailAddressRequired(ArrayList<String> notificationIds) {
    }

    @Override
    public void handleAcaSucceeded() {
    }

    @Override
    public void launchAcaSucceededActivity() {
    }

    @Override
    public void launchEmailVerificationStartActivity(ArrayList<String> notificationIds) {
    }

    @Override
    public Intent makeAcaEmaVerifiedScreenIntent(ArrayList<String> notificationIds) {
        return new Intent();
    }

    @Override
    public void launchAcaEmailVerifiedActivity(ArrayList<String> notificationIds) {
    }

    @Override
    public void handleNotifications() {
    }

    @Override
    public void handleUpdate() {
    }

    @Override
    public void handleRoamServerUser() {
    }

    @Override
    public List<String> getDependentPartnerFiles(String partnerName, List<String> fileNameList) {
        // Ignores both arguments and returns a fresh, modifiable empty list on every call.
        return new ArrayList<String>();
    }

    @Override
    public String getNotificationsVersion() {
        // No notifications version is tracked, so an empty string is returned.
        return "";
    }

    @Override
    public void deleteHotspotDb(Context context) {

    }

    @Override
    public void handleProvisionDeactivated() {
    }
}
