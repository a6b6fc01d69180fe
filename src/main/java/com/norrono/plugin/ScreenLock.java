/*
 * Cordova plugin that toggles the keep-screen-on window flag. "disable" sets the flag so the
 * screen stays on while the activity is shown, and "enable" clears it. Both change the window
 * inside runOnUiThread, because window changes belong on the UI thread. Both return true without
 * calling the callback.
 */
package com.norrono.plugin;

import android.view.WindowManager;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.LOG;
import org.json.JSONArray;
import org.json.JSONException;

public class ScreenLock extends CordovaPlugin {

	private static final String TAG = "ScreenLock";

	@Override
	public boolean execute(String action, JSONArray data,final CallbackContext callbackContext) throws JSONException {

		LOG.d(TAG, "action = "+action);

		if (action.equals("disable")) {
			cordova.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					cordova.getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				}
			});
			return true;
		} else if (action.equals("enable")) {
			cordova.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					cordova.getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				}
			});
			return true;
		}

		return false;
	}
}
