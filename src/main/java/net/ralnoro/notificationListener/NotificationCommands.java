package net.ralnoro.notificationListener;

import android.app.Notification;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cordova plugin that hands posted notifications to the app: "listen" keeps the caller's callback
 * open, and each notification NotificationService forwards is sent to it as a JSON object.
 */
public class NotificationCommands extends CordovaPlugin {
    private static final String TAG = "NotificationCommands";

    /**
     * Static, because NotificationService runs apart from the plugin instance. Only the most
     * recent listen call receives notifications.
     */
    private static CallbackContext listener;

    @Override
    public boolean execute(String action, JSONArray data, final CallbackContext callbackContext) throws JSONException {
        if (action.equals("listen")) {
            listener = callbackContext;
            PluginResult result = new PluginResult(PluginResult.Status.NO_RESULT);
            result.setKeepCallback(true);
            callbackContext.sendPluginResult(result);
            return true;
        }
        return false;
    }

    public static void notifyListener(StatusBarNotification notification) {
        if (listener == null) {
            Log.i(TAG, "no listener");
            return;
        }
        Bundle extras = notification.getNotification().extras;
        JSONObject json = new JSONObject();
        try {
            json.put("package", notification.getPackageName());
            json.put("title", extras.getCharSequence(Notification.EXTRA_TITLE));
            json.put("text", extras.getCharSequence(Notification.EXTRA_TEXT));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        PluginResult result = new PluginResult(PluginResult.Status.OK, json);
        result.setKeepCallback(true);
        listener.sendPluginResult(result);
    }
}
