/*
 * Static helpers for byte handling: reading a stream fully, joining arrays, building an offset-
 * and length-prefixed package, rendering bytes as 8-digit binary strings, extracting bit fields,
 * and converting 4-byte big-endian second counts to UTC yyMMddHHmmss names and back.
 * fileIdToFormatString and fitNameToFormatName both build a 32-digit binary string with toBin and
 * parse it with stringToInt, so their 4 bytes are read as an unsigned number.
 */
package com.fenvidor.cordova.ble.central;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;

public class ParserUtil {
    private static final String TAG = "ParserUtil";

    /**
     * The method reads one byte at a time until read() returns -1 and does not close the given
     * stream, so the caller keeps ownership of it.
     */
    public static byte[] InputStreamToByte(InputStream is) throws IOException {
        ByteArrayOutputStream bytestream = new ByteArrayOutputStream();

        int ch;
        while ((ch = is.read()) != -1) {
            bytestream.write(ch);
        }

        byte[] bytes = bytestream.toByteArray();
        bytestream.close();
        return bytes;
    }

    /**
     * For example, {1, 2} joined with {3} gives {1, 2, 3}; the buffer is sized exactly to the two
     * lengths.
     */
    public static byte[] joinByteArray(byte[] byte1, byte[] byte2) {
        ByteBuffer buff = ByteBuffer.allocate(byte1.length + byte2.length);
        return buff.put(byte1).put(byte2).array();
    }

    /**
     * The header holds the offset and the total length of buf, not size. With buf.length 100,
     * offset 20 and size 10, the result is 00 00 00 14, 00 00 00 64, then buf[20..29], 18 bytes in
     * all. If offset + size runs past buf, copyOfRange pads the tail with zeros.
     */
    public static byte[] bufToDataPkg(byte[] buf, int offset, int size)
    {
        byte[] result = new byte[size + 8];

        // (1) 4 bytes: 代表"offset" + (2) 4 bytes: 代表"data length" + (3) data
        result = joinByteArray(joinByteArray(ByteBuffer.allocate(4).putInt(offset).array(), ByteBuffer.allocate(4).putInt(buf.length).array()), Arrays.copyOfRange(buf, offset, offset + size));

        return result;
    }

    public static String byteToBin(byte b) {
        String brStr = Integer.toBinaryString(b & 0xFF);
        if(brStr.length() < 8)
        {
            String sb = "00000000";
            sb = sb.substring(0, 8 - brStr.length()) + brStr;
            return sb;
        }
        return brStr;
    }

    /**
     * Bit 0 is the most significant bit, and both ends are inclusive: 0x48 with from 0 and to 2
     * gives "010" = 2. A range with from equal to or greater than to, or either end at 8 or more,
     * returns null.
     */
    public static Integer getBitByByte(byte b, int from, int to) {
        if(from < 8 && to < 8 && from < to)
        {
            String fullBinary = byteToBin(b);
            return Integer.parseInt(fullBinary.substring(from, to + 1), 2);
        }
        return null;
    }

    public static String toBin(byte b) {
        int unsigned = unsignedToBytes(b);

        if(unsigned == 0) {
            return "00000000";
        }

        String brStr = Integer.toBinaryString(unsigned);
        int remain = brStr.length() % 8;
        // A nonzero byte's binary string has 1 to 8 digits, so it is left-padded to 8; 5 becomes
        // "101" and then "00000101".
        if(8 - remain != 8) {
            for(int i = 0; i < 8 - remain; ++i) {
                brStr = "0" + brStr;
            }
        }

        return brStr;
    }

    /**
     * Each character is weighted by a power of two from the right, so "101" gives 5. A non-digit
     * character throws NumberFormatException.
     */
    public static long stringToInt(String bitStr) {
        bitStr = bitStr.trim();
        long value = 0L;

        for(int i = bitStr.length() - 1; i >= 0; --i) {
            int index = Integer.parseInt(String.valueOf(bitStr.charAt(i)));
            value = (long)(value + index * Math.pow(2.0D, bitStr.length() - 1 - i));
        }

        return value;
    }

    public static String fileIdToFormatString(int fileId) {
        Log.d(TAG, "fileIdToFormatString() -> fileId = " + fileId);

        byte[] bytes = ByteBuffer.allocate(4).putInt(fileId).array();
        String b1 = toBin(bytes[0]);
        String b2 = toBin(bytes[1]);
        String b3 = toBin(bytes[2]);
        String b4 = toBin(bytes[3]);
        String binaryStr = b1 + b2 + b3 + b4;

        Log.d(TAG, "fileIdToFormatString() -> binary = " + binaryStr);

        // Because the value comes from the 32-digit binary string, a negative fileId reads as
        // unsigned; -1 gives 4294967295 seconds. A fileId of 0 gives "700101000000".
        long longFileId = ParserUtil.stringToInt(binaryStr);
        Date date = new Date(longFileId * 1000L);
        SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmmss");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        String fileName = sdf.format(date);

        return fileName;
    }

    public static byte[] fitFileNameToByteArray(int fileId)
    {
        Log.d(TAG, "fitFileNameToByteArray() -> fileId = " + fileId);

        String fileName = ParserUtil.fileIdToFormatString(fileId);

        Log.d(TAG, "fitFileNameToByteArray() -> fileName = " + fileName);

        SimpleDateFormat fileNameToDateFormat = new SimpleDateFormat("yyMMddHHmmss");
        fileNameToDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date fileNameDate = null;
        try {
            // The yy field is resolved by SimpleDateFormat's default century window around the
            // current date. A parse failure is printed, leaves fileNameDate null and makes the
            // method return null.
            fileNameDate = fileNameToDateFormat.parse(fileName);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        if(fileNameDate != null)
        {
            // The milliseconds are divided to seconds and cast to int, and the result is then
            // split into 4 big-endian bytes, most significant first.
            int timeStamp = (int)(fileNameDate.getTime() / 1000);

            byte[] timeStampByte = new byte[4];
            timeStampByte[0] = (byte)(timeStamp >> 24);
            timeStampByte[1] = (byte)(timeStamp >> 16);
            timeStampByte[2] = (byte)(timeStamp >> 8);
            timeStampByte[3] = (byte)(timeStamp);

            return timeStampByte;
        }

        return null;
    }

    /**
     * Bytes 2 to 5 of data form the unsigned big-endian second count, so data needs at least 6
     * bytes.
     */
    public static String fitNameToFormatName(byte[] data) {
        String s1 = toBin(data[2]);
        String s2 = toBin(data[3]);
        String s3 = toBin(data[4]);
        String s4 = toBin(data[5]);
        String binaryStr = s1 + s2 + s3 + s4;
        long longFileId = ParserUtil.stringToInt(binaryStr);
        Date date = new Date(longFileId * 1000L);
        SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmmss");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        String fileName = sdf.format(date);

        return fileName;
    }

    // signed value of the byte
    public static int byte2Int(byte data) {
        return data;
    }

    public static int unsignedToBytes(byte b) {
        return b & 0xFF;
    }
    /**
     * This gives the same 0..255 result as unsignedToBytes; (byte) 0xC8 gives 200.
     */
    public static int getUnsignedByte (byte data){
        return data & 0x0FF ;
    }
}
