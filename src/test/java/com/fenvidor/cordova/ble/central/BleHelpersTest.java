/*
 * Exercises the BLE plugin's byte-level helpers under Robolectric. It covers DataUtil's decoders
 * and command-frame builders, LogDetailUtil's logging of GATT traffic on each channel,
 * CrashLogCatch's log file and its hand-off of uncaught exceptions, and ParserUtil's byte and time
 * helpers. Frames are built with the bytes helper or with DataUtil itself and passed through a
 * BluetoothGattCharacteristic, and the resulting log lines are read back from ShadowLog.
 * Multi-byte fields in the expected arrays are big-endian. A command header byte reads, from the
 * top, as three type bits, three sequence bits and two spare bits.
 */
package com.fenvidor.cordova.ble.central;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.os.Build;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class BleHelpersTest {

    private static final int FILE_ID = 1600000000; // 2020-09-13 12:26:40 UTC, bytes 5F 5E 10 00

    /**
     * Keeps the low eight bits of each int literal, so 0xFB becomes -5 and 0x9A keeps its bit
     * pattern; this lets expected frames be written without casts.
     */
    private static byte[] bytes(int... values) {
        byte[] result = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            result[i] = (byte) values[i];
        }
        return result;
    }

    @Test
    public void fileListRecordsAreDecoded() throws Exception {
        // Two 36-byte record slots plus eight trailing bytes make 80 in all. Each record fills
        // only the first 19 bytes of its slot (1+4+4+4+1+4+1), and the rest stays zero. ByteBuffer
        // writes ints big-endian by default.
        ByteBuffer buffer = ByteBuffer.allocate(36 * 2 + 8);
        buffer.put((byte) 5).putInt(FILE_ID).putInt(3600).putInt(12345).put((byte) 1).putInt(7).put((byte) 2);
        // Starting the second record at 36 shows that the decoder steps by a fixed record size,
        // not by the bytes actually written.
        buffer.position(36);
        buffer.put((byte) 6).putInt(-1).putInt(60).putInt(-2).put((byte) 0).putInt(8).put((byte) 3);

        JSONObject result = new JSONObject(DataUtil.getFileListResult(buffer.array()));
        // The decoder reports extra as 2 for this buffer of two slots.
        assertEquals(2, result.getInt("extra"));
        JSONObject first = result.getJSONArray("result").getJSONObject(0);
        assertEquals(5, first.getInt("payloadSize"));
        assertEquals(FILE_ID, first.getInt("fileId"));
        assertEquals("200913122640", first.getString("fileIdToTimeStamp"));
        assertEquals(3600, first.getInt("activityTime"));
        assertEquals(12345, first.getInt("activityDist"));
        assertEquals(1, first.getInt("isWorkout"));
        assertEquals(7, first.getInt("workoutId"));
        assertEquals(2, first.getInt("sportType"));
        JSONObject second = result.getJSONArray("result").getJSONObject(1);
        // Negative ints come back signed, but the timestamp for -1 is formatted from the unsigned
        // value, as byteAndTimeHelpers checks again.
        assertEquals(-1, second.getInt("fileId"));
        assertEquals("060207062815", second.getString("fileIdToTimeStamp"));
        assertEquals(-2, second.getInt("activityDist"));
    }

    @Test
    public void deviceInfoFieldsAreSplitOnZeroRuns() throws Exception {
        // The leading zero, the doubled zero and the trailing zero are all separators that yield
        // no field. Each field is a two-letter key followed by its value, and the key ZZ gives an
        // empty pair.
        String fields = "\0UDabc\0\0IV1.2\0MNRider\0CPxy\0ZZq\0";
        JSONArray result = DataUtil.readDeviceInfoFormat(fields.getBytes(StandardCharsets.UTF_8)).getJSONArray("result");
        assertEquals("[[\"UD\",\"abc\"],[\"IV\",\"1.2\"],[\"MN\",\"Rider\"],[\"CP\",\"xy\"],[]]", result.toString());
    }

    @Test
    public void requestDataResultIsUrlSafeBase64OnOneLine() throws Exception {
        byte[] data = new byte[60];
        data[0] = (byte) 0xFB;
        data[1] = (byte) 0xFF;
        data[2] = 1;
        String result = DataUtil.requestDataResult(data).getString("result");
        // 60 bytes encode to exactly 80 characters (60 / 3 × 4), with no padding and no line
        // break.
        assertEquals(80, result.length());
        // FB FF 01 splits into the 6-bit groups 62, 63, 60 and 1, which the URL-safe alphabet
        // writes as '-', '_', '8', 'B' rather than '+' and '/'.
        assertTrue(result.startsWith("-_8B"));
    }

    @Test
    public void commandFramesAreLaidOutByType() {
        DataUtil util = DataUtil.getInstance();
        // header: type 000, 3-bit sequence, spare 00
        assertArrayEquals(bytes(7, 20), util.requestDataCmd(7, 5));
        // The sequence number is shifted left two bits: 5 gives 20, 1 gives 4, 4 gives 16 and 7
        // gives 28.
        assertArrayEquals(bytes(7, 4), util.requestDataCmd(7, 1));
        assertArrayEquals(bytes(7, 16), util.requestDataCmd(7, 4));
        assertArrayEquals(bytes(7, 28), util.requestDataCmd(7, 7));
        // Sequence 8 needs four bits, so only its low three bits (000) survive and the header byte
        // is 0.
        assertArrayEquals(bytes(7, 0), util.requestDataCmd(7, 8));

        // The address string is copied byte for byte after the header.
        assertArrayEquals(bytes(8, 4, 'A', 'B', '1', '2', 'C', 'D', '3', '4'), util.requestDataCmd(8, 1, "AB12CD34"));
        // Command 12 puts the file id big-endian after the header, followed by the file type 9.
        assertArrayEquals(bytes(12, 8, 0x5F, 0x5E, 0x10, 0x00, 9), util.requestDataCmd(12, 2, 9, FILE_ID, ""));
        // For command 15 the third argument does not reach the frame, which ends in 0, while
        // command 16 carries its 9.
        assertArrayEquals(bytes(15, 12, 0), util.requestDataCmd(15, 3, 9));
        assertArrayEquals(bytes(16, 12, 9), util.requestDataCmd(16, 3, 9));
        // Command 17 lays out the file id, then file type 11, then offset 258 as the four bytes 0
        // 0 1 2, then the chunk-size constant as four big-endian bytes.
        assertArrayEquals(bytes(17, 0, 0x5F, 0x5E, 0x10, 0x00, 11, 0, 0, 1, 2, 0, 0, 0x9A, 0xB0),
                util.requestDataCmd(17, 0, 11, FILE_ID, 258, SampleGattAttributes.CMD_17_CHUNK_SIZE, ""));
    }

    @Test
    public void smartNotificationsAreCutAndTerminated() {
        DataUtil util = DataUtil.getInstance();
        // Text and mail frames differ only in their second byte, and each ends in a 0 terminator.
        assertArrayEquals(bytes(3, 0x47, 0x30, 0), util.smartNotifyText(3));
        assertArrayEquals(bytes(3, 0x46, 0x30, 0), util.smartNotifyMail(3));
        // The phone string is cut to its first 16 characters, so XYZ is dropped. The argument 2
        // appears as 0x32 where the text and mail frames have 0x30.
        assertArrayEquals(bytes(1, 0x45, 0x32, '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f', 0),
                util.smartNotifyPhone(1, 2, "0123456789abcdefXYZ"));
        assertArrayEquals(bytes(1, 0x41, 0, 'h', 'i', 0), util.smartNotifyApp(1, 5, "hi"));
    }

    /**
     * Clears ShadowLog, then feeds each frame, through one characteristic with the given UUID, to
     * the LogDetailUtil singleton as either a write or a change. Returns the messages logged under
     * that class's tag, in order.
     */
    private static List<String> log(UUID channel, boolean write, byte[]... frames) {
        ShadowLog.clear();
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(channel, 0, 0);
        for (byte[] frame : frames) {
            characteristic.setValue(frame);
            if (write) {
                LogDetailUtil.getInstance().onCharacteristicWrite(characteristic);
            } else {
                LogDetailUtil.getInstance().onCharacteristicChanged(characteristic);
            }
        }
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("LogDetailUtil")) {
            messages.add(item.msg);
        }
        return messages;
    }

    @Test
    public void commandChannelFramesAreLoggedByType() {
        List<String> written = log(SampleGattAttributes.COMMAND_CHANNEL_UUID, true,
                DataUtil.getInstance().requestDataCmd(12, 1, 9, FILE_ID, ""),
                bytes(7, 0x45, 5, 1, 0),
                bytes(7, 0x20, 2),
                bytes(8, 0x04, 'A', 'B', '1', '2', 'C', 'D', '3', '4', 'X'));
        // Four frames give three entries, because the frame with header 0x20 is not logged on
        // write.
        assertEquals(3, written.size());
        // The file id is shown as a .fit file name built from its timestamp digits.
        assertTrue(written.get(0), written.get(0).contains("cmdId = 12, [type = 0, seqNo = 1, rsv = 0], File name = 200913122640.fit, Send File type = 9"));
        // Header 0x45 is 010 001 01, so type 2, sequence 1 and spare 1; the following bytes 1 and
        // 0 read big-endian give 256.
        assertTrue(written.get(1), written.get(1).contains("[type = 2, seqNo = 1, rsv = 1], actionCode = 5, Number of Package = 256"));
        // The address is the eight bytes after the header; the ninth byte, X, does not appear.
        assertTrue(written.get(2), written.get(2).contains("user address = AB12CD34, "));

        List<String> changed = log(SampleGattAttributes.COMMAND_CHANNEL_UUID, false, bytes(6, 0x20, 2), bytes(6, 0x04, 2));
        // On change, header 0x20 (type 1) is logged while 0x04 (type 0) is not.
        assertEquals(1, changed.size());
        assertTrue(changed.get(0), changed.get(0).contains("[type = 1, seqNo = 0, rsv = 0], statusCode = 2"));
    }

    @Test
    public void dataTransfersAreLoggedByFragment() {
        List<String> written = log(SampleGattAttributes.DATA_CHANNEL_UUID, true, bytes(5), bytes(0, 0, 0),
                bytes(0, 0, 0, 2, 10, 6, 33), bytes(0, 1, 9), bytes(0, 3, 0, 0, 0, 1, 2), bytes(0, 3, 0));
        // The one-byte frame and the three-byte frames at sequences 0 and 3 are not logged, which
        // leaves the start, data and end entries.
        assertEquals(3, written.size());
        assertTrue(written.get(0), written.get(0).contains("Start fragment: data.length = 7 -> seq no = 0, fragNum = 2, lastFragSize = 10, cmdId = 6"));
        assertTrue(written.get(1), written.get(1).contains("Data fragment: data.length = 3 -> seq no = 1"));
        // The CRC is the last four bytes read big-endian: 0, 0, 1, 2 gives 1 × 256 + 2 = 258.
        assertTrue(written.get(2), written.get(2).contains("End fragment: data.length = 7 -> seq no = 3, rsv = 0, crcVal = 258"));

        List<String> received = log(SampleGattAttributes.DATA_CHANNEL_UUID, false, bytes(5), bytes(0, 0, 0),
                bytes(0, 0, 0, 2, 10, 6, 33), bytes(0, 1, 0x01, 0xFF), bytes(0, 2, 2), bytes(0, 3, 0, 0, 0, 1, 2),
                bytes(0, 0, 0, 2, 10, 7, 33), bytes(0, 3, 0, 0, 0, 1, 2, 9));
        // Eight received frames give five entries, and the two end frames land at indices 3 and 4.
        assertEquals(5, received.size());
        assertTrue(received.get(0), received.get(0).contains("fragNum = 2, lastFragSize = 10, cmdId = 6, "));
        // Payload bytes are printed signed, so 0xFF shows as -1.
        assertTrue(received.get(1), received.get(1).contains("seq no = 1, payload = 1, -1, "));
        assertTrue(received.get(3), received.get(3).contains("crcVal = 258 [0, 0, 1, 2, ], APP"));
        // Only the first end frame's entry is checked for a computed CRC line as well as the
        // received crcVal.
        assertTrue(received.get(3), received.get(3).contains("CRC = 258"));
        assertTrue(received.get(4), received.get(4).contains("crcVal = 258 [0, 0, 1, 2, ], APP"));
    }

    @Test
    public void settingChannelIsLoggedAndNotifyChangesAreNot() {
        // Every write on the setting channel is logged, one entry per frame.
        assertEquals(2, log(SampleGattAttributes.SETTING_CHANNEL_UUID, true, bytes(1), bytes(2)).size());
        assertTrue(log(SampleGattAttributes.SETTING_CHANNEL_UUID, false, bytes(1, -1)).get(0)
                .contains("onCharacteristicChangedSettingChannel data.length = 2, (原始) -> 1, -1, "));
        // Changes on the notify channel produce no entry under this tag.
        assertTrue(log(SampleGattAttributes.NOTIFY_CHANNEL_UUID, false, bytes(1)).isEmpty());
    }

    @Test
    public void crashLogAppendsEntriesAndHandsUncaughtExceptionsOn() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        List<Throwable> handedOn = new ArrayList<>();
        // The previous default handler is saved here and restored in finally, so the handler that
        // initCrashLog installs does not carry over into other tests.
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // This recording handler is installed before initCrashLog, so it is the handler that
        // CrashLogCatch later hands uncaught exceptions on to.
        Thread.setDefaultUncaughtExceptionHandler((thread, exception) -> handedOn.add(exception));
        try {
            CrashLogCatch.initCrashLog(context);
            assertFalse(CrashLogCatch.hasLog());
            CrashLogCatch.writeLog(new RuntimeException("outer", new IllegalStateException("inner")));
            assertTrue(CrashLogCatch.hasLog());
            Throwable crash = new Error("crash");
            // Calling the newly installed default handler directly simulates an uncaught crash
            // without killing the test thread.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
            // The very same Throwable instance reaches the earlier handler.
            assertSame(crash, handedOn.get(0));

            String log = new String(Files.readAllBytes(new File(context.getExternalFilesDir(null), "bsLog.txt").toPath()),
                    StandardCharsets.UTF_8);
            // Entries are separated by a blank line, and the split yields exactly the writeLog
            // entry and the crash entry.
            String[] entries = log.split("\n\n");
            assertEquals(2, entries.length);
            // Each entry starts with a yyyy-MM-dd HH:mm:ss stamp, then the app version and the
            // device brand, model and release, then the exception line.
            String header = " App version: 1.0.0 [" + Build.BRAND + " " + Build.MODEL + " " + Build.VERSION.RELEASE + "]\n";
            for (String entry : entries) {
                assertTrue(entry, entry.matches("(?s)\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d" + java.util.regex.Pattern.quote(header) + "\\[Application\\] Exception -> \n.*"));
            }
            assertTrue(entries[0].contains("java.lang.IllegalStateException: inner"));
            // For an exception that has a cause, the entry holds the inner cause and not the outer
            // message.
            assertFalse(entries[0].contains("outer"));
            assertTrue(entries[1].contains("crash\n"));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
    }

    @Test
    public void byteAndTimeHelpers() {
        byte[] buf = new byte[100];
        for (int i = 0; i < buf.length; i++) {
            buf[i] = (byte) i;
        }
        // The package starts with the offset and the buffer length as four big-endian bytes each,
        // then the requested number of bytes from the offset: 20, 21, 22.
        assertArrayEquals(bytes(0, 0, 0, 20, 0, 0, 0, 100, 20, 21, 22), ParserUtil.bufToDataPkg(buf, 20, 3));
        // At offset 98 only two bytes remain, so the four requested come out as 98, 99 and two
        // zero bytes.
        assertArrayEquals(bytes(0, 0, 0, 98, 0, 0, 0, 100, 98, 99, 0, 0), ParserUtil.bufToDataPkg(buf, 98, 4));

        // Bit 0 is the most significant. 0x45 is 01000101, so bits 0 to 2 are 010 = 2 and bits 5
        // to 7 are 101 = 5.
        assertEquals(Integer.valueOf(2), ParserUtil.getBitByByte((byte) 0x45, 0, 2));
        assertEquals(Integer.valueOf(5), ParserUtil.getBitByByte((byte) 0x45, 5, 7));
        // An empty range or a reversed range returns null.
        assertNull(ParserUtil.getBitByByte((byte) 0x45, 3, 3));
        assertNull(ParserUtil.getBitByByte((byte) 0x45, 5, 2));

        // The id is read as unsigned seconds, so -1 becomes 4294967295.
        assertEquals("060207062815", ParserUtil.fileIdToFormatString(-1));
        // 60 seconds after the Unix epoch gives the yyMMddHHmmss digits with only the minute set.
        assertEquals("700101000100", ParserUtil.fileIdToFormatString(60));
    }
}
