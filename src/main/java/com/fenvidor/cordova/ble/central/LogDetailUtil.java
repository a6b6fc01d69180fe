/*
 * Decodes values that the app writes to, or receives from, a peripheral's GATT characteristics and
 * writes a readable description of each to the debug log. onCharacteristicWrite and
 * onCharacteristicChanged pick a per-channel formatter by upper-cased characteristic UUID. The
 * command-channel formatters split byte 1 into type, sequence and reserved bit fields, while the
 * data-channel formatters classify each frame as a start, data or end fragment from its 2-byte
 * sequence number. The data-channel formatters keep static state between calls: the fragment count
 * from the last start fragment and, on the receive side, a running byte sum, so a start fragment
 * must arrive before its data and end fragments are classified correctly.
 */
package com.fenvidor.cordova.ble.central;

import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;

/**
 * getInstance creates one instance on its first call and returns that same instance afterwards;
 * the constructor is protected, so same-package code and subclasses can still construct their own.
 */
public class LogDetailUtil {

    private static LogDetailUtil instance;
    private static final String TAG = LogDetailUtil.class.getSimpleName();

    /**
     * Fragment count taken from the most recent written start fragment (seqNo 0). A later written
     * frame with a higher seqNo is treated as the end fragment. Because the field is static, every
     * instance shares it.
     */
    static int onWriteDataFragNum = 0;

    /**
     * Running sum of the unsigned payload bytes of received data fragments. It is reset only when
     * a received start fragment arrives and is printed beside the device's CRC value at the end
     * fragment.
     */
    static int onChangeDataCrcCount = 0;

    /**
     * Fragment count from the most recent received start fragment, used like onWriteDataFragNum
     * but for incoming frames.
     */
    static int onChangeDataFragNum = 0;

    public static LogDetailUtil getInstance()
    {
        if (instance == null)
        {
            instance = new LogDetailUtil();
        }
        return instance;
    }

    protected LogDetailUtil()
    {

    }

    /**
     * Frames with a null or empty value are skipped, and so are frames on any UUID other than the
     * four channel constants. UUID.toString yields lowercase hex, so the value is upper-cased
     * first; matching therefore depends on the constants being upper-case.
     */
    public void onCharacteristicWrite(BluetoothGattCharacteristic characteristic)
    {
        byte[] data = characteristic.getValue();
        if(data != null && data.length > 0)
        {
            final String uuid = characteristic.getUuid().toString().toUpperCase();

            if(uuid.equals(SampleGattAttributes.CHAR_COMMAND_CHANNEL))
            {
                onCharacteristicWriteCommandChannel(data);
            }
            else if(uuid.equals(SampleGattAttributes.CHAR_DATA_CHANNEL))
            {
                onCharacteristicWriteDataChannel(data);
            }
            else if(uuid.equals(SampleGattAttributes.CHAR_NOTIFY_CHANNEL))
            {
                onCharacteristicWriteNotifyChannel(data);
            }
            else if(uuid.equals(SampleGattAttributes.CHAR_SETTING_CHANNEL))
            {
                onCharacteristicWriteSettingChannel(data);
            }
        }
    }

    /**
     * This is the receive-side counterpart of onCharacteristicWrite with the same null, empty and
     * UUID rules. Notify-channel values are dispatched but produce no log line.
     */
    public void onCharacteristicChanged(BluetoothGattCharacteristic characteristic)
    {
        byte[] data = characteristic.getValue();
        if(data != null && data.length > 0)
        {
            final String uuid = characteristic.getUuid().toString().toUpperCase();

            if(uuid.equals(SampleGattAttributes.CHAR_COMMAND_CHANNEL))
            {
                onCharacteristicChangedCommandChannel(data);
            }
            else if(uuid.equals(SampleGattAttributes.CHAR_DATA_CHANNEL))
            {
                onCharacteristicChangedDataChannel(data);
            }
            else if(uuid.equals(SampleGattAttributes.CHAR_NOTIFY_CHANNEL))
            {
                // notify channel changes are not logged
            }
            else if(uuid.equals(SampleGattAttributes.CHAR_SETTING_CHANNEL))
            {
                onCharacteristicChangedSettingChannel(data);
            }
        }
    }

    /**
     * The frame layout is cmdId in byte 0 and a bit-field byte in byte 1, so the method needs at
     * least two bytes; only emptiness is checked earlier, and a 1-byte frame throws
     * ArrayIndexOutOfBoundsException here. Frames of any type other than command or action are
     * dropped without logging.
     */
    private void onCharacteristicWriteCommandChannel(byte[] data)
    {
        String message = "onCharacteristicWriteCommandChannel";

        int commandId = ParserUtil.byte2Int(data[0]); // Command ID

        // getBitByByte counts bit positions from the most significant bit. For data[1] = 0x48
        // (01001000), type = "010" = 2, seqNo = "010" = 2 and rsv = "00" = 0.
        int type = ParserUtil.getBitByByte(data[1], 0, 2); // type
        int seqNo = ParserUtil.getBitByByte(data[1], 3, 5); // Seq no
        int rsv = ParserUtil.getBitByByte(data[1], 6, 7); // rsv

        String content = "";

        if(type == SampleGattAttributes.TYPE_CODE_COMMAND) // User content
        {
            for(int i = 0; i < data.length; i++)
            {
                // byte2Int keeps the sign, so a raw byte 0xC8 appears as -56 in the dump.
                content += (ParserUtil.byte2Int(data[i]) + ", "); // payload
            }

            switch (commandId)
            {
                case SampleGattAttributes.CMD_SEND_USER_ADDRESS: // User address
                    // Copies data[2..9]; later bytes are not part of the address. A shorter value
                    // leaves trailing zero bytes, which decode as NUL characters in the logged address.
                    byte[] address = new byte[8];
                    for(int i = 0; i < data.length && i < 10; i++)
                    {
                        if(i > 1)
                        {
                            address[i - 2] = data[i];
                        }
                    }
                    // The eight bytes are decoded as UTF-8; invalid sequences become replacement
                    // characters rather than throwing.
                    String userAddress = new String(address, StandardCharsets.UTF_8);
                    message += (" data.length = " + data.length
                            + ", cmdId = " + commandId
                            + ", [type = " + type + ", seqNo = " + seqNo + ", rsv = " + rsv + "]"
                            + ", user address = " + userAddress
                            + ", (原始) -> " + content);
                    break;
                case SampleGattAttributes.CMD_GET_LOG_FILE: // File Information
                    // fitNameToFormatName reads data[2..5] as an unsigned big-endian second count
                    // and formats it as a UTC yyMMddHHmmss name. Together with data[6], this case
                    // needs at least 7 bytes.
                    String fileName12 = ParserUtil.fitNameToFormatName(data);
                    int fileType12 = ParserUtil.byte2Int(data[6]);

                    message += (" data.length = " + data.length
                            + ", cmdId = " + commandId
                            + ", [type = " + type + ", seqNo = " + seqNo + ", rsv = " + rsv + "]"
                            + ", File name = " + fileName12 + ".fit"
                            + ", Send File type = " + fileType12
                            + ", (原始) -> " + content);
                    break;
                case SampleGattAttributes.CMD_READ_GRID: // Send File
                    // For this command, byte 2 is logged as the file type.
                    int fileType15 = ParserUtil.byte2Int(data[2]);

                    message += (" data.length = " + data.length
                            + ", cmdId = " + commandId
                            + ", [type = " + type + ", seqNo = " + seqNo + ", rsv = " + rsv + "]"
                            + ", Send File type = " + fileType15
                            + ", (原始) -> " + content);
                    break;
                case SampleGattAttributes.CMD_SEND_FILE_TO_DEVICE:
                    int fileType16 = ParserUtil.byte2Int(data[2]);

                    message += (" data.length = " + data.length
                            + ", cmdId = " + commandId
                            + ", [type = " + type + ", seqNo = " + seqNo + ", rsv = " + rsv + "]"
                            + ", Send File Type = " + fileType16
                            + ", (原始) -> " + content);
                    break;
                case SampleGattAttributes.CMD_GET_FILE_RANGE: // Specific File Information
                    String fileName17 = ParserUtil.fitNameToFormatName(data);

                    int fileType17 = ParserUtil.byte2Int(data[6]);
                    // Offset and chunk size are 4-byte big-endian signed values read by
                    // BigInteger, so this case needs at least 15 bytes. For example, {0, 0, 1, 0}
                    // gives 256, and a first byte of 0x80 or more gives a negative value.
                    byte[] b17 = new byte[]{data[7], data[8], data[9], data[10]};
                    BigInteger bi17 = new BigInteger(b17);
                    int offset17 = bi17.intValue();

                    byte[] b17_2 = new byte[]{data[11], data[12], data[13], data[14]};
                    BigInteger bi17_2 = new BigInteger(b17_2);
                    int chunkSize17 = bi17_2.intValue();

                    message += (" data.length = " + data.length
                            + ", cmdId = " + commandId
                            + ", [type = " + type + ", seqNo = " + seqNo + ", rsv = " + rsv + "]"
                            + ", File name = " + fileName17 + ".fit"
                            + ", Send File type = " + fileType17
                            + ", Offset = " + offset17
                            + ", ChunkSize = " + chunkSize17
                            + ", (原始) -> " + content);
                    break;
                default:
                    message += (" data.length = " + data.length
                            + ", cmdId = " + commandId
                            + ", [type = " + type + ", seqNo = " + seqNo + ", rsv = " + rsv + "]"
                            + ", (原始) -> " + content);
                    break;
            }
        }
        else if(type == SampleGattAttributes.TYPE_CODE_ACTION) // Action Code
        {
            // Action frames carry the action code in byte 2, so at least 3 bytes are needed.
            int actionCode = ParserUtil.byte2Int(data[2]);
            int numberOfPackage = 0;
            if(actionCode == SampleGattAttributes.ACTION_CODE_SET_NUM_OF_PACKAGE) // Action Code == 5才有這個欄位
            {
                // The package count is a 2-byte signed big-endian value; {0x01, 0x2C} gives 300,
                // and {0xFF, 0xFF} would give -1. This case needs 5 bytes.
                byte[] b = new byte[]{data[3], data[4]};
                BigInteger bi = new BigInteger(b);
                numberOfPackage = bi.intValue();
            }
            for(int i = 0; i < data.length; i++)
            {
                content += (ParserUtil.byte2Int(data[i]) + ", "); // payload
            }
            message += (" data.length = " + data.length
                    + ", cmdId = " + commandId
                    + ", [type = " + type + ", seqNo = " + seqNo + ", rsv = " + rsv + "]"
                    + ", actionCode = " + actionCode
                    + ((actionCode == SampleGattAttributes.ACTION_CODE_SET_NUM_OF_PACKAGE) ? (", Number of Package = " + numberOfPackage) : "")
                    + ", (原始) -> " + content);
        }
        else
        {
            // other types are not logged
            return;
        }

        Log.d(TAG, message);
    }

    /**
     * Frames shorter than 2 bytes leave b as {0, 0}, so they read as seqNo 0 and are then dropped
     * by the length check. With fragNum 3 from the start fragment, seqNo 1 to 3 log as data
     * fragments and seqNo 4 counts as the end. If no start fragment has been written yet, fragNum
     * is 0, so any positive seqNo takes the end branch.
     */
    private void onCharacteristicWriteDataChannel(byte[] data)
    {
        String message = "";

        byte[] b = new byte[2];
        if(data.length >= 2)
        {
            b[0] = data[0];
            b[1] = data[1];
        }
        // BigInteger reads the two bytes as a signed big-endian number: {0x00, 0x05} gives 5, and
        // a first byte of 0x80 or more gives a negative seqNo, which takes the data-fragment
        // branch.
        BigInteger bi = new BigInteger(b);
        int seqNo = bi.intValue();

        if(seqNo == 0)
        {
            // seqNo(2), fragNum(2), lastFragSize(1), cmdId(1), payload; a shorter frame is not logged
            if(data.length < 7)
            {
                return;
            }
            byte[] b2 = new byte[]{data[2], data[3]};
            BigInteger bi2 = new BigInteger(b2);
            // The count is stored in the static field so that later calls for the same transfer
            // can recognise the end fragment.
            onWriteDataFragNum = bi2.intValue(); // fragNum

            // These two fields are read unsigned (0..255), while the payload byte and the raw dump
            // stay signed.
            int lastFragSize = ParserUtil.getUnsignedByte(data[4]);
            int cmdId = ParserUtil.getUnsignedByte(data[5]);

            int payload = ParserUtil.byte2Int(data[6]);
            String content = "";
            for(int i = 0; i < data.length; i++)
            {
                content += (ParserUtil.byte2Int(data[i]) + ", "); // payload
            }

            message += ("onCharacteristicWriteDataChannel Start fragment: data.length = " + data.length
                    + " -> seq no = " + seqNo
                    + ", fragNum = " + onWriteDataFragNum
                    + ", lastFragSize = " + lastFragSize
                    + ", cmdId = " + cmdId
                    + ", payload(待分割) = " + payload
                    + ", (原始) -> " + content
            );
        }
        else if(seqNo > onWriteDataFragNum) // onWriteDataFragNum = fragNum
        {
            // end
            if(data.length == 7)
            {
                // seqNo(2), rsv(1), crc(4)
                int rsv = ParserUtil.byte2Int(data[2]);

                byte[] crcVal = new byte[4];
                String crcStr = "";
                for(int i = 3; i < data.length; i++)
                {
                    crcVal[i - 3] = data[i];
                    crcStr += (ParserUtil.byte2Int(data[i]) + ", ");
                }
                // The CRC is read as a 4-byte signed big-endian int: {0, 0, 0x12, 0x34} gives
                // 4660, and a first byte of 0x80 or more gives a negative value.
                BigInteger bi3 = new BigInteger(crcVal);
                int crcIntVal = bi3.intValue();

                String content = "";
                for(int i = 0; i < data.length; i++)
                {
                    content += (ParserUtil.byte2Int(data[i]) + ", "); // payload
                }

                message += ("onCharacteristicWriteDataChannel End fragment: data.length = " + data.length
                        + " -> seq no = " + seqNo
                        + ", rsv = " + rsv
                        + ", crcVal = " + crcIntVal + " [" + crcStr + "]"
                        + ", (原始) -> " + content);
            }
        }
        else // 單純封包內容
        {
            String content = "";
            for(int i = 0; i < data.length; i++)
            {
                content += (ParserUtil.byte2Int(data[i]) + ", "); // payload
            }

            message += ("onCharacteristicWriteDataChannel Data fragment: data.length = " + data.length
                    + " -> seq no = " + seqNo
                    + ", (原始) -> " + content);
        }

        // The end branch can leave message empty; this check avoids writing blank log lines.
        if(message.length() > 0)
        {
            Log.d(TAG, message);
        }
    }

    /**
     * Notify-channel writes are dumped raw, with the length and signed byte values and no field
     * decoding.
     */
    private void onCharacteristicWriteNotifyChannel(byte[] data)
    {
        String message = "";

        String content = "";
        for(int i = 0; i < data.length; i++)
        {
            content += (ParserUtil.byte2Int(data[i]) + ", "); // payload
        }

        message += ("onCharacteristicWriteNotifyChannel data.length = " + data.length
                + ", (原始) -> " + content);

        Log.d(TAG, message);
    }

    /**
     * Setting-channel writes are dumped raw in the same way.
     */
    private void onCharacteristicWriteSettingChannel(byte[] data)
    {
        String message = "";

        String content = "";
        for(int i = 0; i < data.length; i++)
        {
            content += (ParserUtil.byte2Int(data[i]) + ", "); // payload
        }

        message += ("onCharacteristicWriteSettingChannel data.length = " + data.length
                + ", (原始) -> " + content);

        Log.d(TAG, message);
    }

    /**
     * This uses the same header decoding as the write side, but it handles response frames, which
     * have the status code in byte 2, and action frames; every other type is dropped. Both handled
     * cases need at least 3 bytes.
     */
    private void onCharacteristicChangedCommandChannel(byte[] data)
    {
        String message = "onCharacteristicChangedCommandChannel";

        int commandId = ParserUtil.byte2Int(data[0]); // Command ID

        int type = ParserUtil.getBitByByte(data[1], 0, 2); // type
        int seqNo = ParserUtil.getBitByByte(data[1], 3, 5); // Seq no
        int rsv = ParserUtil.getBitByByte(data[1], 6, 7); // rsv

        String content = "";
        for(int i = 0; i < data.length; i++)
        {
            content += (ParserUtil.byte2Int(data[i]) + ", "); // payload
        }

        if(type == SampleGattAttributes.TYPE_CODE_RESPONSE) // Status code
        {
            int statusCode = ParserUtil.byte2Int(data[2]);
            message += (" data.length = " + data.length
                    + ", cmdId = " + commandId
                    + ", [type = " + type + ", seqNo = " + seqNo + ", rsv = " + rsv + "]"
                    + ", statusCode = " + statusCode + ", (原始) -> " + content);
        }
        else if(type == SampleGattAttributes.TYPE_CODE_ACTION) // Action code
        {
            int actionCode = ParserUtil.byte2Int(data[2]);
            int numberOfPackage = 0;
            if(actionCode == SampleGattAttributes.ACTION_CODE_SET_NUM_OF_PACKAGE) // Action Code == 5才有這個欄位
            {
                byte[] b = new byte[]{data[3], data[4]};
                BigInteger bi = new BigInteger(b);
                numberOfPackage = bi.intValue();
            }

            message += (" data.length = " + data.length
                    + ", cmdId = " + commandId
                    + ", [type = " + type + ", seqNo = " + seqNo + ", rsv = " + rsv + "]"
                    + ", actionCode = " + actionCode
                    + ((actionCode == SampleGattAttributes.ACTION_CODE_SET_NUM_OF_PACKAGE) ? (", Number of Package = " + numberOfPackage) : "")
                    + ", (原始) -> " + content);
        }
        else
        {
            // other types are not logged
            return;
        }

        Log.d(TAG, message);
    }

    /**
     * Holds the cmdId of the most recent received start fragment. It is static and
     * package-visible, and it is overwritten each time a start fragment of 7 or more bytes
     * arrives.
     */
    static int nowDataCommandId = 0;
    /**
     * Incoming frames use the same start, data and end classification as the write side, plus a
     * byte sum. Data fragments add their payload bytes to onChangeDataCrcCount, and the end
     * fragment prints that sum beside the device's CRC. Unlike the write side, an end fragment of
     * any length is logged, but it needs at least 3 bytes for rsv.
     */
    private void onCharacteristicChangedDataChannel(byte[] data)
    {
        String message = "";

        // As on the write side, fewer than 2 bytes read as seqNo 0.
        byte[] b = new byte[2];
        if(data.length >= 2)
        {
            b[0] = data[0];
            b[1] = data[1];
        }
        BigInteger bi = new BigInteger(b);
        int seqNo = bi.intValue();

        if(seqNo == 0)
        {
            // a start fragment shorter than the layout below is not logged
            if(data.length < 7)
            {
                return;
            }
            // reset CRC sum
            onChangeDataCrcCount = 0;

            // seqNo(2), fragNum(2), lastFragSize(1), cmdId(1), payload
            byte[] b2 = new byte[]{data[2], data[3]};
            BigInteger bi2 = new BigInteger(b2);
            // fragNum is a 2-byte signed big-endian value, so {0x00, 0x0A} means ten fragments
            // follow before the end fragment.
            onChangeDataFragNum = bi2.intValue(); // fragNum

            int lastFragSize = ParserUtil.getUnsignedByte(data[4]);
            int cmdId = ParserUtil.getUnsignedByte(data[5]);
            nowDataCommandId = cmdId;

            String content = "";
            for(int i = 0; i < data.length; i++)
            {
                content += (ParserUtil.byte2Int(data[i]) + ", "); // payload
            }

            // Only these five command IDs produce a log line. For any other cmdId the message
            // stays empty and nothing is logged, although the fragment count, the sum reset and
            // nowDataCommandId have already been updated.
            if(cmdId == SampleGattAttributes.CMD_READ_DEVICE_INFO)
            {
                int payload = ParserUtil.byte2Int(data[6]);

                message += ("onCharacteristicChangedDataChannel data.length = " + data.length
                        + ", seq no = " + seqNo
                        + ", fragNum = " + onChangeDataFragNum
                        + ", lastFragSize = " + lastFragSize
                        + ", cmdId = " + cmdId
                        + ", payload(待分割) = " + payload
                        + ", (原始) -> " + content);
            }
            else if(cmdId == SampleGattAttributes.CMD_GET_FILE_LIST)
            {
                // The file count is the 2 bytes after the payload byte, signed big-endian, so this
                // case needs at least 9 bytes.
                byte[] b11 = new byte[]{data[7], data[8]};
                BigInteger bi11 = new BigInteger(b11);
                int fileNum = bi11.intValue(); // File Number

                int payload = ParserUtil.byte2Int(data[6]);
                message += ("onCharacteristicChangedDataChannel data.length = " + data.length
                        + ", seq no = " + seqNo
                        + ", fragNum = " + onChangeDataFragNum
                        + ", lastFragSize = " + lastFragSize
                        + ", cmdId = " + cmdId
                        + ", payload(待分割) = " + payload
                        + ", File Number = " + fileNum
                        + ", (原始) -> " + content);
            }
            else if(cmdId == SampleGattAttributes.CMD_GET_LOG_FILE)
            {
                int payload = ParserUtil.byte2Int(data[6]);
                // For this command, byte 7 is logged as the file type, so the frame needs at least
                // 8 bytes.
                int fileType = ParserUtil.byte2Int(data[7]); // File Type
                message += ("onCharacteristicChangedDataChannel data.length = " + data.length
                        + ", seq no = " + seqNo
                        + ", fragNum = " + onChangeDataFragNum
                        + ", lastFragSize = " + lastFragSize
                        + ", cmdId = " + cmdId
                        + ", payload(待分割) = " + payload
                        + ", File Type = " + fileType
                        + ", (原始) -> " + content);
            }
            else if(cmdId == SampleGattAttributes.CMD_READ_GRID)
            {
                // This uses the same 2-byte signed read at bytes 7 and 8 as the file-list case, so
                // at least 9 bytes are needed.
                byte[] b15 = new byte[]{data[7], data[8]};
                BigInteger bi15 = new BigInteger(b15);
                int fileNum = bi15.intValue(); // ??? File Number

                int payload = ParserUtil.byte2Int(data[6]);
                message += ("onCharacteristicChangedDataChannel data.length = " + data.length
                        + ", seq no = " + seqNo
                        + ", fragNum = " + onChangeDataFragNum
                        + ", lastFragSize = " + lastFragSize
                        + ", cmdId = " + cmdId
                        + ", payload(待分割) = " + payload
                        + ", File Number ?? = " + fileNum
                        + ", (原始) -> " + content);
            }
            else if(cmdId == SampleGattAttributes.CMD_GET_FILE_RANGE)
            {
                int payload = ParserUtil.byte2Int(data[6]);
                int fileType = ParserUtil.byte2Int(data[7]); // File Type
                message += ("onCharacteristicChangedDataChannel data.length = " + data.length
                        + ", seq no = " + seqNo
                        + ", fragNum = " + onChangeDataFragNum
                        + ", lastFragSize = " + lastFragSize
                        + ", cmdId = " + cmdId
                        + ", payload(待分割) = " + payload
                        + ", File Type = " + fileType
                        + ", (原始) -> " + content);
            }
        }
        else if(seqNo > onChangeDataFragNum)
        {
            // seqNo(2), rsv(1), crc(4)
            int rsv = ParserUtil.byte2Int(data[2]);

            // Bytes data[3..6] fill crcVal from the front; later bytes are not part of the CRC. A
            // 5-byte frame gives {data[3], data[4], 0, 0}, which shifts the value left by 16 bits.
            byte[] crcVal = new byte[4];
            String crcStr = "";
            for(int i = 3; i < data.length && i < 7; i++)
            {
                crcVal[i - 3] = data[i];
                crcStr += (ParserUtil.byte2Int(data[i]) + ", ");
            }
            BigInteger bi3 = new BigInteger(crcVal);
            int crcIntVal = bi3.intValue();

            String content = "";
            for(int i = 0; i < data.length; i++)
            {
                content += (ParserUtil.byte2Int(data[i]) + ", "); // payload
            }
            // The logged sum covers every data fragment since the last start fragment. It is not
            // reset here, so a second end fragment without a new start shows the same total.
            message += ("onCharacteristicChangedDataChannel data.length = " + data.length
                    + ", seq no = " + seqNo
                    + ", rsv = " + rsv
                    + ", crcVal = " + crcIntVal + " [" + crcStr + "]"
                    + ", APP自己加總 CRC = " + onChangeDataCrcCount // 驗算
                    + ", (原始) -> " + content);
        }
        else
        {
            String content = "";
            String originContent = "";
            // payload starts after seqNo(2)
            for(int i = 2; i < data.length; i++)
            {
                // Each payload byte is added unsigned, so the fragment {seq 0x00 0x01, 0x10, 0xFF}
                // adds 16 + 255 = 271. The two sequence-number bytes are excluded from the sum.
                onChangeDataCrcCount += ParserUtil.getUnsignedByte(data[i]);
                content += (ParserUtil.byte2Int(data[i]) + ", "); // payload
            }
            // The second pass rebuilds the full frame, including the sequence bytes, for the raw
            // dump.
            for(int i = 0; i < data.length; i++)
            {
                originContent += (ParserUtil.byte2Int(data[i]) + ", ");
            }

            message += ("onCharacteristicChangedDataChannel data.length = " + data.length
                    + ", seq no = " + seqNo
                    + ", payload = " + content
                    + " (原始) -> " + originContent);
        }

        if(message.length() > 0)
        {
            Log.d(TAG, message);
        }
    }

    /**
     * Incoming setting-channel values are dumped raw, with the length and signed bytes only.
     */
    private void onCharacteristicChangedSettingChannel(byte[] data)
    {
        String message = "";

        String content = "";
        for(int i = 0; i < data.length; i++)
        {
            content += (ParserUtil.byte2Int(data[i]) + ", "); // payload
        }

        message += ("onCharacteristicChangedSettingChannel data.length = " + data.length
                + ", (原始) -> " + content);

        Log.d(TAG, message);
    }
}
