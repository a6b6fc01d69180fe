/*
 * Cordova plugin that opens the system installer for an APK already in the public Downloads
 * directory. The "install" action resolves the given name inside that directory. It uses
 * isInsideDir to check that the path does not leave the directory and checks that the file exists.
 * It then starts an ACTION_VIEW intent with the package-archive MIME type.
 */
package com.norrono.plugin;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.IOException;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class UpdateApk extends CordovaPlugin {

	private static final String TAG = "UpdateApk";

	@Override
	public boolean execute(String action, JSONArray data,final CallbackContext callbackContext) throws JSONException {

		if (action.equals("install")) {
			if(data.length() > 0){
				String fileName = data.getString(0);
				Log.i(TAG,"install apk->"+fileName);
				Log.i(TAG,"Update apk plugin version 0.1");
				Log.i(TAG,"Android api level "+Build.VERSION.SDK_INT);
				File downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
				File file = new File(downloadDir, fileName);
				if(isInsideDir(downloadDir, file) && file.exists()){
					Log.i(TAG,file.getAbsolutePath());
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

					Uri apkUri;
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
						Log.i(TAG,"Open apk file from content.");
						apkUri = FileProvider.getUriForFile(cordova.getActivity().getApplicationContext(), cordova.getActivity().getApplicationContext().getPackageName() + ".apkprovider", file);
						intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					}else{
						Log.i(TAG,"Open apk file from file.");
						apkUri = Uri.fromFile(file);
					}
					intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
					cordova.getActivity().startActivity(intent);
				}else{
					Log.i(TAG,"Open apk file failed");
				}
				// Returns true once a file name is given, whether or not the installer was opened.
				return true;
			}
		}

		return false;
	}

	/**
	 * Canonical paths resolve ".." and symbolic links. Appending the separator stops a sibling
	 * such as Download2 from matching the base Download. Any IOException counts as outside.
	 */
	private static boolean isInsideDir(File baseDir, File file) {
		try {
			String basePath = baseDir.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			return filePath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
		} catch (IOException e) {
			return false;
		}
	}



}
