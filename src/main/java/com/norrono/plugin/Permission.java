/*
 * Cordova plugin that answers permission queries from JavaScript. execute dispatches on the action
 * name. requestPermissions stores the callback in a static field and asks Cordova; the answer
 * arrives later in onRequestPermissionResult, which replies through that stored callback. The
 * other query actions reply at once. Every reply uses status OK and carries true or false rather
 * than an error status.
 */
package com.norrono.plugin;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class Permission extends CordovaPlugin {

	private static final String TAG = "Permission";
	/**
	 * Shared by all instances. A second request made before the first result arrives replaces it,
	 * so only the latest caller is answered.
	 */
	private static CallbackContext mCallbackContext;

	@Override
	public boolean execute(String action, JSONArray data,final CallbackContext callbackContext) throws JSONException {
		// Actions given an empty argument array fall through to return false, which Cordova
		// reports to JavaScript as an invalid action.
		if (action.equals("requestPermissions")) {
			if(data.length() > 0){
				List<String> permissions = new ArrayList<String>();
				for(int i=0 ; i<data.length() ; i++){
					permissions.add(data.getString(i));
				}
				String[] array = permissions.toArray(new String[permissions.size()]);
                mCallbackContext = callbackContext;
				requestPermissions(array,callbackContext);
                return true;
			}
		//判斷權限
		}else if(action.equals("hasPermission")){
			if(data.length() > 0){
				hasPermission(data.getString(0),callbackContext);
				return true;
			}
		//判斷是否有通知存取權限
		}else if(action.equals("hasNotificationAccess")){
			if(data.length() > 0){
				hasNotificationAccess(data.getString(0),callbackContext);
                return true;
			}
		//開啟通知存取權限設定畫面
		}else if(action.equals("showNotificationAccessSetting")){
			showNotificationAccessSetting(callbackContext);
            return true;
		}

		return false;
	}

	//要求權限
	private void requestPermissions(String[] permissions,CallbackContext callbackContext){
		// Request code 0 is used for every request, so results cannot be told apart by code.
		cordova.requestPermissions(this,0,permissions);
	}


	//權限 callback
	@Override
	public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {

		// Replies false at the first denied permission and true only if none was denied; an empty
		// result array yields true.
		for(int i=0 ; i<grantResults.length ; i++){
			if(grantResults[i] == PackageManager.PERMISSION_DENIED){
				mCallbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, false));
				return;
			}
		}
		mCallbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, true));
	}

	//判斷權限
	private void hasPermission(String permission,CallbackContext callbackContext){
		if(cordova.hasPermission(permission)){
			Log.i(TAG, permission+"....PERMISSION_GRANTED");
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, true));
		}else{
			Log.i(TAG, permission+"....PERMISSION_DENIED");
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, false));
		}
	}

	//判斷通知存取權限
	private void hasNotificationAccess(String packageName,CallbackContext callbackContext){

		// The setting holds enabled notification listener component names of the form
		// package/class, hence the "/" after the package name; a null setting yields false.
		String packageNames = Settings.Secure.getString(cordova.getActivity().getContentResolver(), "enabled_notification_listeners");
		Log.i(TAG, String.valueOf(packageNames));
		if (packageNames != null && packageNames.contains(packageName + "/")) {
			Log.i(TAG, "has NotificationAccess");
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, true));
		}else{
			Log.i(TAG, "no NotificationAccess");
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, false));
		}

	}

	//開啟通知存取權限設定畫面
	private void showNotificationAccessSetting(final CallbackContext callbackContext){
		Log.i(TAG, "showNotificationAccessSetting");

		// Opens the system notification-listener settings screen; no result is sent back through
		// callbackContext.
		Intent intent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
        cordova.startActivityForResult(this, intent, 0);
	}


}
