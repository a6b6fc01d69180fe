/*
 * Runs the Permission, ScreenLock, UpdateApk and NotificationCommands plugins through Cordova's
 * own plumbing under Robolectric. setUp builds a real activity, parses its config.xml and
 * initialises a CordovaWebViewImpl. run then looks up a plugin by feature name and executes an
 * action with a Results context that records what would go back to JavaScript. Permission answers
 * arrive later, so those tests feed the grant result through
 * CordovaInterfaceImpl.onRequestPermissionResult before reading the last result. Started
 * activities are read from the ShadowActivity queue, and the notification test relies on the
 * callback registered by listen.
 */
package com.norrono.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.view.WindowManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.ralnoro.notificationListener.NotificationService;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The plugins as a Cordova app runs them: the shipped config.xml, a CordovaWebViewImpl and each
 * plugin taken by its feature name from the PluginManager.
 */
@RunWith(RobolectricTestRunner.class)
public class PluginHostTest {

    private Activity activity;
    /**
     * Kept so that permission results can be delivered back to the plugin that asked for them.
     */
    private CordovaInterfaceImpl cordova;
    private CordovaWebViewImpl webView;

    /** Keeps what a plugin sends back to JS. */
    static class Results extends CallbackContext {
        /**
         * Every result sent, in order, including NO_RESULT results that only keep the callback
         * open.
         */
        final List<PluginResult> sent = new ArrayList<>();

        Results() {
            // No web view is passed because sendPluginResult is overridden and never forwards
            // anything.
            super("callback", null);
        }

        @Override
        public void sendPluginResult(PluginResult result) {
            sent.add(result);
        }

        /**
         * Returns the message of the most recent result, and throws if nothing has been sent.
         */
        String last() {
            return sent.get(sent.size() - 1).getMessage();
        }
    }

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume, so its window and resources
        // are usable.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        cordova = new CordovaInterfaceImpl(activity);
        ConfigXmlParser parser = new ConfigXmlParser();
        // Reads the app's config.xml resource, which supplies the feature names and preferences
        // used below.
        parser.parse(activity);
        webView = new CordovaWebViewImpl(CordovaWebViewImpl.createEngine(activity, parser.getPreferences()));
        // init registers the plugin entries with the PluginManager, so getPlugin can create each
        // plugin by its feature name.
        webView.init(cordova, parser.getPluginEntries(), parser.getPreferences());
    }

    private Results run(String feature, String action, String args) throws Exception {
        Results results = new Results();
        CordovaPlugin plugin = webView.getPluginManager().getPlugin(feature);
        // Fails the test if the plugin reports the action as unhandled.
        assertTrue(action, plugin.execute(action, new JSONArray(args), results));
        return results;
    }

    @Test
    public void requestPermissionsAnswersWhetherAnyWasDenied() throws Exception {
        String[] asked = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
        Results results = run("Permission", "requestPermissions", "[\"android.permission.CAMERA\",\"android.permission.RECORD_AUDIO\"]");
        // The shadow captures the plugin's request, including the request code needed to answer
        // it.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(List.of(asked), List.of(request.requestedPermissions));
        cordova.onRequestPermissionResult(request.requestCode, asked,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        // A single denial makes the answer false.
        assertEquals("false", results.last());

        results = run("Permission", "requestPermissions", "[\"android.permission.CAMERA\",\"android.permission.RECORD_AUDIO\"]");
        request = shadowOf(activity).getLastRequestedPermission();
        cordova.onRequestPermissionResult(request.requestCode, asked,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // With both permissions granted, the answer is true.
        assertEquals("true", results.last());
    }

    @Test
    public void hasPermissionFollowsTheGrant() throws Exception {
        assertEquals("false", run("Permission", "hasPermission", "[\"android.permission.CAMERA\"]").last());
        // Granting through the application shadow is what the next hasPermission check sees.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        assertEquals("true", run("Permission", "hasPermission", "[\"android.permission.CAMERA\"]").last());
    }

    @Test
    public void hasNotificationAccessMatchesTheWholePackageName() throws Exception {
        String args = "[\"com.norrono.plugin\"]";
        assertEquals("false", run("Permission", "hasNotificationAccess", args).last());
        // A listener whose package only starts with the asked-for name does not count.
        Settings.Secure.putString(activity.getContentResolver(), "enabled_notification_listeners",
                "com.norrono.plugin2/a.Listener");
        assertEquals("false", run("Permission", "hasNotificationAccess", args).last());
        // Entries are component names separated by colons, and a match is found on the package
        // before the slash of any entry.
        Settings.Secure.putString(activity.getContentResolver(), "enabled_notification_listeners",
                "other/b.Listener:com.norrono.plugin/net.ralnoro.notificationListener.NotificationService");
        assertEquals("true", run("Permission", "hasNotificationAccess", args).last());
    }

    @Test
    public void showNotificationAccessSettingStartsTheSettings() throws Exception {
        run("Permission", "showNotificationAccessSetting", "[]");
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS,
                shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void screenLockDisableKeepsTheScreenOnAndEnableClearsIt() throws Exception {
        run("ScreenLock", "disable", "[]");
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        run("ScreenLock", "enable", "[]");
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void installOpensADownloadedApkThroughTheFileProvider() throws Exception {
        File storage = Environment.getExternalStorageDirectory();
        // Public directories are rooted under the shadow's external storage, so Downloads resolves
        // to a writable folder.
        ShadowEnvironment.setExternalStoragePublicDirectory(storage.toPath());
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        downloads.mkdirs();
        new File(downloads, "update.apk").createNewFile();
        // x.apk sits one level above Downloads and is reachable only through the ../ path.
        new File(storage, "x.apk").createNewFile();

        run("UpdateApk", "install", "[\"update.apk\"]");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        // The content URI names the apkprovider authority, the download path and the file.
        assertEquals("content://com.norrono.plugin.apkprovider/download/update.apk", intent.getData().toString());
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        run("UpdateApk", "install", "[\"missing.apk\"]");
        run("UpdateApk", "install", "[\"../x.apk\"]");
        // getNextStartedActivity removes each intent it returns, so null here means neither the
        // missing file nor the ../ path started an activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void postedNotificationsReachTheListener() throws Exception {
        Results results = run("NotificationCommands", "listen", "[]");
        // listen answers NO_RESULT with keep-callback set, so the JavaScript callback stays open
        // for later results.
        assertEquals(PluginResult.Status.NO_RESULT.ordinal(), results.sent.get(0).getStatus());
        assertTrue(results.sent.get(0).getKeepCallback());

        Notification notification = new Notification.Builder(activity, "channel")
                .setContentTitle("Title").setContentText("Text").build();
        NotificationService service = Robolectric.setupService(NotificationService.class);
        // Posting to the service should reach NotificationCommands and be sent on the kept
        // callback.
        service.onNotificationPosted(new StatusBarNotification("com.example.chat", "com.example.chat", 1, null,
                Process.myUid(), 0, notification, Process.myUserHandle(), null, 0));

        JSONObject posted = new JSONObject(results.last());
        assertEquals("com.example.chat", posted.getString("package"));
        assertEquals("Title", posted.getString("title"));
        assertEquals("Text", posted.getString("text"));
        // Each notification result also keeps the callback, so later notifications can follow on
        // it.
        assertTrue(results.sent.get(1).getKeepCallback());
    }

    @Test
    public void emptyArgumentsAndUnknownActionsAreNotHandled() throws Exception {
        Results results = new Results();
        // Actions that need arguments get an empty array, and an unknown action is tried on every
        // plugin.
        for (String call : new String[]{"Permission requestPermissions", "Permission hasPermission",
                "Permission hasNotificationAccess", "UpdateApk install", "Permission other",
                "ScreenLock other", "UpdateApk other", "NotificationCommands other"}) {
            String[] parts = call.split(" ");
            assertFalse(call, webView.getPluginManager().getPlugin(parts[0]).execute(parts[1], new JSONArray(), results));
        }
        // Every call returned false without sending any result.
        assertTrue(results.sent.isEmpty());
    }
}
