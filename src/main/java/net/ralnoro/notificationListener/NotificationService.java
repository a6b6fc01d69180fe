/*
 * Android notification listener that logs its creation and destruction, logs each posted
 * notification's string form, key and group key, and logs each removal. Only posted notifications
 * are forwarded, to NotificationCommands.notifyListener.
 */
package net.ralnoro.notificationListener;

import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Log;

public class NotificationService extends NotificationListenerService {
    private static final String TAG = "NotificationService";


    @Override
    public void onCreate() {
        Log.i(TAG, "onCreate");
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy");
    }
    @Override
    public void onNotificationPosted(StatusBarNotification notification) {
        Log.i(TAG, "onNotificationPosted: " + notification.toString());
        Log.i(TAG, "getKey: " + notification.getKey());
        Log.i(TAG, "getGroupKey: " + notification.getGroupKey());
        // This forwards after the logging, so the three log lines appear before any handling done
        // by NotificationCommands.
        NotificationCommands.notifyListener( notification );
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification notification) {
        Log.i(TAG, "onNotificationRemoved:" + notification.toString());
    }
}
