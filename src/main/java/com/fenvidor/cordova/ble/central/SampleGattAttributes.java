/*
 * Holds the constants for talking to a BLE device: service, characteristic and descriptor UUIDs,
 * each kept as a string and as a parsed UUID, plus command, status, type and action codes,
 * payload, download and chunk sizes, file-type codes, file names, and action and extra key
 * strings. A set of device names sits beside paired OLD_ and NEW_ size constants. The only mutable
 * state is the non-final UUID strings and two boolean flags.
 */
package com.fenvidor.cordova.ble.central;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class SampleGattAttributes {
    public static String SERVICE_NOTIFY = "454D7766-A122-058D-9B42-9D0F3772AF82";
    public static String SERVICE_COMMAND_AND_DATA = "454D7788-A122-058D-9B42-9D0F3772AF82";
    public static String SERVICE_SETTING= "50b85566-c2de-a994-094d-340090726877";
    /**
     * Each UUID is parsed once during class initialization from the string field declared above
     * it, so those strings must stay above these lines. Reassigning a string later leaves its UUID
     * unchanged, and a malformed string makes UUID.fromString throw, so the class fails to
     * initialize.
     */
    public static final UUID COMMAND_AND_DATA_SERVICE_UUID = UUID.fromString(SERVICE_COMMAND_AND_DATA);
    public static final UUID NOTIFY_SERVICE_UUID = UUID.fromString(SERVICE_NOTIFY);
    public static final UUID SETTING_SERVICE_UUID = UUID.fromString(SERVICE_SETTING);

    public static String CHAR_COMMAND_CHANNEL = "454D2288-A122-058D-9B42-9D0F3772AF82";
    public static String CHAR_NOTIFY_CHANNEL = "454D3388-A122-058D-9B42-9D0F3772AF82";
    public static String CHAR_DATA_CHANNEL = "454D1188-A122-058D-9B42-9D0F3772AF82";
    public static String CHAR_SETTING_CHANNEL = "50B81188-C2DE-A994-094D-340090726877";

    /**
     * These follow the same parse-once rule. UUID.fromString accepts upper and lower case alike,
     * so the upper-case setting characteristic and the lower-case setting service both parse to
     * normal UUID values.
     */
    public static final UUID COMMAND_CHANNEL_UUID = UUID.fromString(CHAR_COMMAND_CHANNEL);
    public static final UUID DATA_CHANNEL_UUID = UUID.fromString(CHAR_DATA_CHANNEL);
    public static final UUID NOTIFY_CHANNEL_UUID = UUID.fromString(CHAR_NOTIFY_CHANNEL);
    public static final UUID SETTING_CHANNEL_UUID = UUID.fromString(CHAR_SETTING_CHANNEL);

    /**
     * The set is filled by an instance initializer of an anonymous HashSet subclass. contains()
     * matches exact, case-sensitive names, so "Rider_530" matches but "rider_530" or "Rider530" do
     * not.
     */
    public static final Set<String> DEVICE_WITH_OLD_BT_CHANNEL = new HashSet<String>(){{
        add("Rider_530");
        add("Rider15");
        add("Rider_330");
        add("Rider_310");
        add("Rider405");
    }};
    /**
     * PAYLOAD_SIZE below holds the same 148 as NEW_DEVICE_PAYLOAD_SIZE as a separate literal, so
     * changing one leaves the other as it was.
     */
    public static final int OLD_DEVICE_PAYLOAD_SIZE = 18;
    public static final int NEW_DEVICE_PAYLOAD_SIZE = 148;

    public static final int OLD_DEVICE_DOWNLOAD_SIZE = 982;
    public static final int DOWNLOAD_SIZE = 6922;
    public static final int PAYLOAD_SIZE = 148;

    /**
     * This is the standard Bluetooth Client Characteristic Configuration descriptor (0x2902).
     * CLIENT_CHARACTERISTIC_CONFIG repeats it as a separate string.
     */
    public final static UUID CLIENT_CHARACTERISTIC_CONFIGURATION_UUID =
            UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    public static String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";

    /**
     * Command IDs share numeric values with the status and action codes below. For example, 0x05
     * is NUM_OF_PACKAGE_GET_LOG_FILE, STATUS_NEED_SYNC_TIME and ACTION_CODE_SET_NUM_OF_PACKAGE, so
     * a value means something only alongside the field it came from.
     */
    public static final int CMD_READ_DEVICE_INFO = 0x06;
    public static final int CMD_GET_DEVICE_STATUS = 0x07;
    public static final int CMD_SEND_USER_ADDRESS = 0x08;
    public static final int CMD_UPDATE_IMAGE = 0x09;
    public static final int NUM_OF_PACKAGE_GRID_SETTING = 0x0A; // to set number of BLE package from ITNT grid calculation
    public static final int CMD_GET_FILE_LIST = 0x0B; // to get the list of fit files from device
    public static final int CMD_GET_LOG_FILE = 0x0C; // to download log file from device
    public static final int NUM_OF_PACKAGE_GET_LOG_FILE = 0x05; // payload number of package request for get file cmd
    public static final int CMD_READ_GRID = 0x0F; // to read grid section
    public static final int CMD_SEND_FILE_TO_DEVICE = 0x10; // to send workout or route file to device
    public static final int CMD_GET_FILE_RANGE = 0x11; // to get list of fit files from device with time range
    /**
     * This evaluates to 39600 at compile time.
     */
    public static final int CMD_17_CHUNK_SIZE = 16*2475; // size get from the information of CMD_17
    public static final int STATUS_UNKNOWN_ERROR = 0x00;
    public static final int STATUS_BUSY = 0x01;
    public static final int STATUS_OK = 0x02;
    public static final int STATUS_FACTORY_STATUS = 0x03;
    public static final int STATUS_ADDRESS_ERROR = 0x04;
    public static final int STATUS_NEED_SYNC_TIME = 0x05;
    public static final int STATUS_NO_NEED_SYNC = 0x06;

    /**
     * Type codes form the range 0 to 3 and action codes the range 0 to 6, each consecutive from 0.
     */
    public static final int TYPE_CODE_COMMAND = 0;
    public static final int TYPE_CODE_RESPONSE = 1;
    public static final int TYPE_CODE_ACTION = 2;
    public static final int TYPE_CODE_RESERVE = 3;
    public static final int ACTION_CODE_UNKNOWN_ERROR = 0;
    public static final int ACTION_CODE_CRC_ERROR = 1;
    public static final int ACTION_CODE_PACKAGE_LOSE = 2;
    public static final int ACTION_CODE_SUCCESSFUL = 3;
    public static final int ACTION_CODE_ABORT = 4;
    public static final int ACTION_CODE_SET_NUM_OF_PACKAGE = 5;
    public static final int ACTION_CODE_CONTINUE = 6;

    /**
     * These are plain static, non-final flags that start false at class load and are shared by all
     * code in the process.
     */
    public static boolean isPostDataPhase2 = false;
    public static boolean isGetFileRangePhase2 = false;

    // file type for sending file to device
    public static final int SEND_FILE_TYPE_SYSTEM_INI = 0;
    /**
     * Codes 2, 4 to 8 and 10 are not defined here.
     */
    public static final int SEND_FILE_TYPE_ALTITUDE = 1;
    public static final int SEND_FILE_TYPE_FW_OS = 3;
    public static final int SEND_FILE_TYPE_WORKOUT = 9;
    public static final int SEND_FILE_TYPE_PLAN_TRIP = 11;

    public static final String saveGetLogFileName = "saveGetLogFile.fit";
    public static final String saveGetFileRangeName = "saveGetFileRange.fit";


    /**
     * Action and extra keys share one prefix. Matching works on these exact string values, not on
     * the field names.
     */
    public static final String ACTION_ANDROID_NOTIFY = "com.example.bluetooth.le.ACTION_ANDROID_NOTIFY";
    public static final String ACTION_NEW_SETTING_BT_TX_RX = "com.example.bluetooth.le.ACTION_NEW_SETTING_BT_TX_RX";
    public static final String ACTION_NOTIFY_SETTING = "com.example.bluetooth.le.ACTION_NOTIFY_SETTING";
    public static final String ACTION_READ_DEVICE_INFO = "com.example.bluetooth.le.ACTION_READ_DEVICE_INFO";
    public static final String ACTION_GET_FILE = "com.example.bluetooth.le.ACTION_GET_FILE";
    public static final String ACTION_REQUEST_DATA = "com.example.bluetooth.le.ACTION_REQUEST_DATA";
    public static final String ACTION_CRC_ERROR = "com.example.bluetooth.le.ACTION_CRC_ERROR";
    public static final String ACTION_STATUS_CODE_ERROR = "com.example.bluetooth.le.ACTION_STATUS_CODE_ERROR";
    public static final String ACTION_ACTION_CODE_ERROR = "com.example.bluetooth.le.ACTION_ACTION_CODE_ERROR";
    public static final String ACTION_RUN_RESULT = "com.example.bluetooth.le.ACTION_RUN_RESULT";
    public static final String ACTION_GET_FILE_LIST = "com.example.bluetooth.le.ACTION_GET_FILE_LIST";
    public static final String ACTION_GET_FILE_RANGE = "com.example.bluetooth.le.ACTION_GET_FILE_RANGE";
    public static final String ACTION_POST_DATA = "com.example.bluetooth.le.ACTION_POST_DATA";
    public static final String ACTION_TIMEOUT_ERROR = "com.example.bluetooth.le.ACTION_TIMEOUT_ERROR";
    public static final String EXTRA_DATA = "com.example.bluetooth.le.EXTRA_DATA";
    public static final String EXTRA_DATA_CMD_ID = "com.example.bluetooth.le.EXTRA_DATA_CMD_ID";

    /**
     * These are compile-time constants, which Java inlines into referencing classes, so changing
     * one requires recompiling those classes too.
     */
    public static final boolean openNormalLog = true;
    public static final boolean openDataLogDetail = true;
    public static final boolean openDataFormatDetail = false;
}
