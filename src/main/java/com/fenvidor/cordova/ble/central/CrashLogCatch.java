/*
 * Records crashes and caught exceptions as text entries, which are appended to a log file in the
 * app's external files directory and also echoed to logcat. initCrashLog must run first: it stores
 * the Context that writeLog, writeFile, hasLog and getAppVersion read. It also installs a
 * process-wide handler that routes uncaught exceptions through writeLog. Each entry starts with
 * the line from insertAppInfo (timestamp, app version, device brand, model, OS release), then adds
 * the exception text and stack frames, and is then handed to writeFile. The static fields are
 * shared by all callers, so a later initCrashLog call replaces the stored Context.
 */
package com.fenvidor.cordova.ble.central;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CrashLogCatch {

    static String TAG = "CrashLogCatch";
    /**
     * File name inside getExternalFilesDir(null); writeFile appends to it and hasLog checks
     * whether it exists.
     */
    static String LOG_NAME = "bsLog.txt";
    /**
     * Set only by initCrashLog; every other method dereferences it, so nothing here works before
     * that call.
     */
    static Context mContext;

    public static void initCrashLog(Context context){

        mContext = context;
        Log.d(TAG,"initCrashLog() -> context = "+context);
        // The previous default handler is captured before it is replaced, so it can still be
        // called from the new handler.
        final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

            @Override
            public void uncaughtException(Thread thread, Throwable exception) {
                // Failures while logging are caught here so the crash still reaches the previous
                // handler below.
                try {
                    Log.d(TAG,"發生  initCrashLog() -> e = "+exception);
                    writeLog(exception);
                }catch (Exception e){
                    e.printStackTrace();
                }
                // Forwarding keeps whatever crash handling was installed before, for example the
                // platform default that ends the process.
                if (defaultHandler != null) {
                    defaultHandler.uncaughtException(thread, exception);
                }
            }
        });
    }

    /**
     * Calls whose argument is statically typed Exception bind to the overload below, which builds
     * the same entry without the first debug log; this one receives other Throwables such as
     * Errors.
     */
    public static void writeLog(Throwable exception) {

        Log.d(TAG,"writeLog() -> e = "+exception);
        StringBuilder strBuilder = new StringBuilder();
        insertAppInfo(strBuilder);
        strBuilder.append(String.format("[%s] Exception -> ", mContext.getClass().getSimpleName()));
        strBuilder.append("\n");
        // When a cause exists, only the cause's toString and its frames are written, and the outer
        // exception's message and frames are left out. Otherwise the message (if any) and the
        // exception's own frames are used.
        if (exception.getCause() != null) {
            strBuilder.append(exception.getCause().toString());
            if (exception.getCause().getStackTrace() != null) {
                for (StackTraceElement stackTraceElement : exception.getCause().getStackTrace()) {
                    strBuilder.append(stackTraceElement.toString() + "\n");
                }
            }
        } else {
            if (exception.getMessage() != null) {
                strBuilder.append(exception.getMessage() + "\n");
            }
            if (exception.getStackTrace() != null) {
                for (StackTraceElement stackTraceElement : exception.getStackTrace()) {
                    strBuilder.append(stackTraceElement.toString() + "\n");
                }
            }
        }
        // A blank line separates entries in the appended file.
        strBuilder.append("\n");
        Log.i(TAG, strBuilder.toString());
        writeFile(strBuilder.toString());
    }

    public static void writeLog(Exception exception) {

        StringBuilder strBuilder = new StringBuilder();
        insertAppInfo(strBuilder);
        strBuilder.append(String.format("[%s] Exception -> ", mContext.getClass().getSimpleName()));
        strBuilder.append("\n");
        if (exception.getCause() != null) {
            strBuilder.append(exception.getCause().toString());
            if (exception.getCause().getStackTrace() != null) {
                for (StackTraceElement stackTraceElement : exception.getCause().getStackTrace()) {
                    strBuilder.append(stackTraceElement.toString() + "\n");
                }
            }
        } else {
            if (exception.getMessage() != null) {
                strBuilder.append(exception.getMessage() + "\n");
            }
            if (exception.getStackTrace() != null) {
                for (StackTraceElement stackTraceElement : exception.getStackTrace()) {
                    strBuilder.append(stackTraceElement.toString() + "\n");
                }
            }
        }
        strBuilder.append("\n");
        Log.i(TAG, strBuilder.toString());
        writeFile(strBuilder.toString());
    }

    private static void insertAppInfo(StringBuilder buffer) {

        Log.d(TAG,"insertAppInfo() -> buffer = "+buffer);
        // The timestamp is in the device's default time zone and uses a 24-hour clock.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String currentTime = sdf.format(new Date());
        buffer.append(currentTime);
        buffer.append(String.format(" App version: %s", getAppVersion()));
        buffer.append(String.format(" [%s %s %s]", getDeviceBrand(), getSystemModel(), getSystemVersion()));
        buffer.append("\n");
    }

    /**
     * Returns false on any failure. This includes getExternalFilesDir returning null when external
     * storage is unavailable, which throws at getAbsolutePath and is caught.
     */
    private static boolean writeFile(String content){

        boolean success = true;
        try {
            Log.d(TAG,"writeFile() -> content = "+content);

            File filesDir = mContext.getExternalFilesDir(null);
            String fileDir = filesDir.getAbsolutePath();
            File file = new File(fileDir+"/"+LOG_NAME);
            Log.d(TAG,"writeFile() -> fileDir = "+fileDir+"/"+LOG_NAME);
            Log.d(TAG,"writeFile() -> file = "+file);
            
            try (FileWriter writer = new FileWriter(file,true)) {   //true = 資料不清空，往下一行增加記錄
                writer.append(content);
                writer.flush();
            }
        }catch (Exception e){
            e.printStackTrace();
            success = false;
        }

        return success;
    }

    /**
     * True only when the log file exists; a missing file or any exception yields false.
     */
    public static boolean hasLog(){

        try {
            File filesDir = mContext.getExternalFilesDir(null);
            String fileDir = filesDir.getAbsolutePath();
            File file = new File(fileDir+"/"+LOG_NAME);
            if(file.exists()){
                return true;
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        return false;
    }

    public static String getSystemVersion() {
        return android.os.Build.VERSION.RELEASE;
    }

    public static String getSystemModel() { return android.os.Build.MODEL; }

    public static String getDeviceBrand() { return android.os.Build.BRAND; }

    /**
     * Reads versionName of this app's own package through the stored Context.
     */
    public static String getAppVersion() {

        PackageInfo pi = null;
        try {
            PackageManager pm = mContext.getPackageManager();
            pi = pm.getPackageInfo(mContext.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return pi.versionName;
    }
}
