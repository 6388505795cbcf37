/*
 * Counts the active notifications of the two watched packages whenever the listener connects or a
 * notification is posted or removed. Both counts are written to preferences, where
 * LauncherActivity's preference listener picks them up for the tile badges.
 */
package com.bravimex.easymode.home.notification;

import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import com.bravimex.easymode.util.LogUtils;
import com.bravimex.easymode.util.PrefUtils;

/**
 * Keeps the number of active facebook and whatsapp notifications in PrefUtils, under the keys
 * the home grid reads for its badges.
 */
public class NotificationListener extends NotificationListenerService {

    @Override
    public void onListenerConnected() {
        updateCounts();
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        updateCounts();
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        updateCounts();
    }

    /**
     * Recounts from the full active list on every event instead of adding or subtracting, so the
     * next event corrects an earlier miss. While the listener is not connected,
     * getActiveNotifications throws SecurityException and the stored counts are left as they were.
     */
    private void updateCounts() {
        int facebook = 0;
        int whatsapp = 0;
        try {
            StatusBarNotification[] active = getActiveNotifications();
            if (active != null) {
                for (StatusBarNotification notification : active) {
                    if (PrefUtils.facebookPackage.equals(notification.getPackageName())) {
                        facebook++;
                    } else if (PrefUtils.whatsappPackage.equals(notification.getPackageName())) {
                        whatsapp++;
                    }
                }
            }
        } catch (SecurityException e) {
            LogUtils.logException("NotificationListener", "not connected", e);
            return;
        }
        PrefUtils.putInt(this, PrefUtils.facebookPackage, facebook);
        PrefUtils.putInt(this, PrefUtils.whatsappPackage, whatsapp);
    }
}
