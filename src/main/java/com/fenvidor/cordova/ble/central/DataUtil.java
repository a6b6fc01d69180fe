/*
 * Converts between raw byte payloads exchanged with a BLE device and the JSON or byte commands the
 * plugin uses. Incoming data goes through static parsers: requestDataResult wraps bytes as Base64,
 * getFileListResult decodes fixed 36-byte file records, and readDeviceInfoFormat splits
 * zero-delimited tagged fields with split and convertToPrimitiveArray. Outgoing commands come from
 * instance methods reached through getInstance. The smartNotify builders produce notification
 * frames, and the requestDataCmd overloads all funnel into the seven-argument version. That
 * version builds a type byte, a sequence header byte and type-specific fields. The static
 * sendFileType keeps the last file type sent with CMD_SEND_FILE_TO_DEVICE.
 */
package com.fenvidor.cordova.ble.central;

import android.util.Base64;
import android.util.Log;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataUtil {

    private static final String TAG = "DataUtil";
    private static DataUtil instance;

    protected DataUtil(){

    }
    /**
     * Lazily creates one shared instance on the first call; the instance methods below keep no
     * per-object state.
     */
    public static DataUtil getInstance() {
        if(instance == null) {
            instance = new DataUtil();
        }
        return instance;
    }

    /**
     * Written only by requestDataCmd for CMD_SEND_FILE_TO_DEVICE; package visibility lets other
     * classes in this package read the last type sent.
     */
    static int sendFileType;


    /**
     * NO_WRAP keeps the output on one line, and URL_SAFE uses '-' and '_' in place of '+' and '/'.
     */
    public static JSONObject requestDataResult( byte[] dataArray){
        JSONObject jsonObject = new JSONObject();
        String encoded = Base64.encodeToString(dataArray, Base64.NO_WRAP | Base64.URL_SAFE);
        try {
            jsonObject.put("result", encoded);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    public static String getFileListResult(  byte[] dataArray ){
        // Each record is 36 bytes, and integer division drops a trailing partial record: 80 bytes
        // give 2 records, with 8 bytes ignored. The record count goes out as "extra".
        int length = dataArray.length/36;

        JSONObject numObject = new JSONObject();
        try {
            numObject.put("extra", length);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONArray array = new JSONArray();

        int payloadSize = 0;
        // Scratch buffers reused across records; each is fully overwritten for a record before it
        // is read.
        byte[] fileName = new byte[4];
        byte[] activityTime = new byte[4];
        byte[] activityDist = new byte[4];
        int isWorkout = 0;
        byte[] workoutId = new byte[4];
        int sportType = 0;
        byte[] unknown = new byte[17];

        for(int i=0 ; i < length;i++){

            // Record layout from offset i*36: byte 0 payload size, 1–4 file id, 5–8 activity time,
            // 9–12 activity distance, 13 workout flag, 14–17 workout id, 18 sport type, 19–35
            // trailing bytes.
            payloadSize = ParserUtil.byte2Int(dataArray[i*36]);
            for (int k = 0; k < 4; k++) {
                fileName[k] = dataArray[k + 1+i*36];
            }
            // BigInteger reads the bytes as a big-endian two's-complement value, so intValue gives
            // the same signed 32-bit number; bytes 00 00 01 00 give 256.
            BigInteger finalFileName = new BigInteger(fileName);
            long file = (ParserUtil.stringToInt(ParserUtil.toBin(fileName[0]) + ParserUtil.toBin(fileName[1]) + ParserUtil.toBin(fileName[2]) + ParserUtil.toBin(fileName[3]))); //二進位轉十進位
            // The file id is treated as seconds since the epoch and multiplied by 1000 for Date's
            // milliseconds. Formatting in UTC makes the yyMMddHHmmss string independent of the
            // phone's time zone.
            Date date = new Date(file * 1000);
            SimpleDateFormat df2 = new SimpleDateFormat("yyMMddHHmmss");
            df2.setTimeZone(TimeZone.getTimeZone("UTC"));
            String dateTime = df2.format(date);


            for (int k = 0; k < 4; k++) {
                activityTime[k] = dataArray[k + 5+i*36];
            }
            BigInteger finalActivityTime = new BigInteger(activityTime);

            for (int q = 0; q < 4; q++) {
                activityDist[q] = dataArray[q + 9+i*36];
            }
            BigInteger finalActivityDist = new BigInteger(activityDist);

            isWorkout = ParserUtil.byte2Int(dataArray[13+i*36]);


            for (int z = 0; z < 4; z++) {
                workoutId[z] = dataArray[z + 14+i*36];
            }
            BigInteger finalWorkoutId = new BigInteger(workoutId);

            sportType = ParserUtil.byte2Int(dataArray[18+i*36]);


            for (int w = 0; w < 17; w++) {
                unknown[w] = dataArray[w + 19+i*36];
            }
            BigInteger finalUnknown = new BigInteger(unknown);

            // Any exception while filling this object skips the record without a trace, so the
            // result array can hold fewer entries than "extra".
            JSONObject object = new JSONObject();
            try {
                object.put("activityDist", finalActivityDist.intValue());
                object.put("activityTime",finalActivityTime.intValue());
                object.put("fileId",finalFileName.intValue());
                object.put("isWorkout",isWorkout);
                object.put("sportType",sportType);
                object.put("workoutId",finalWorkoutId.intValue());
                object.put("fileIdToTimeStamp",dateTime);
                object.put("payloadSize",payloadSize);

                array.put(object);
            }catch (Exception exception){

            }
        }

        try {
            numObject.put("result", array);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Returned as a JSON string, whereas the other two parsers return a JSONObject.
        return numObject.toString();
    }

    /**
     * Each zero-separated segment that starts with UD, IV, MN or CP becomes a two-element array
     * [tag, rest]. Any other segment still appends an empty array, so positions stay aligned with
     * segments. With no segments at all, the returned object has no "result" key.
     */
    public static JSONObject readDeviceInfoFormat(byte[] dataArray){

        List<byte[]> list = split(dataArray,(byte)0);

        JSONObject numObject = new JSONObject();
        JSONArray array = new JSONArray();

        for(byte[] data: list) {
            Log.d(TAG,"readDeviceInfoArray dataArray split = "+ Arrays.toString(data));
            String splitString = new String(data, StandardCharsets.UTF_8);
            JSONArray jsonArray = new JSONArray();
            String printString = "";
            // The tag is the first two characters of the segment decoded as UTF-8.
            if("UD".equals(splitString.substring(0,2))){
                jsonArray.put("UD");
                jsonArray.put(splitString.substring(2));
                printString = "uuid = "+splitString.substring(2);
            }else if("IV".equals(splitString.substring(0,2))){
                jsonArray.put("IV");
                jsonArray.put(splitString.substring(2));
                printString = "version = "+splitString.substring(2);
            }else if("MN".equals(splitString.substring(0,2))){
                jsonArray.put("MN");
                jsonArray.put(splitString.substring(2));
                printString = "modelName = "+splitString.substring(2);
            }else if("CP".equals(splitString.substring(0,2))){
                jsonArray.put("CP");
                jsonArray.put(splitString.substring(2));
                printString = "Capability = "+splitString.substring(2);
            }
            array.put(jsonArray);
            try {
                // The same array is put again on each pass, so the final object holds the array
                // with every segment.
                numObject.put("result", array);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Log.d(TAG,"readDeviceInfoArray 切割欄位 = "+printString);

        }
        return numObject;
    }

    /**
     * Splits on every delimiter byte without producing empty pieces, because leading, trailing and
     * repeated delimiters are skipped. For example, {5, 0, 0, 7, 0} gives [{5}, {7}].
     */
    private static List<byte[]> split(byte[] byteStream, byte delimiter) {
        List<byte[]> result = new ArrayList<>();
        List<Byte> temp = new ArrayList<>();
        for (byte eachByte : byteStream) {
            if (eachByte == delimiter && !temp.isEmpty()) {
                result.add(convertToPrimitiveArray(temp));
                temp = new ArrayList<>();
            } else if (eachByte != delimiter) {
                temp.add(eachByte);
            }
        }
        // Adds the last piece when the input does not end with the delimiter.
        if (!temp.isEmpty()) {
            result.add(convertToPrimitiveArray(temp));
        }
        return result;
    }

    private static byte[] convertToPrimitiveArray(List<Byte> list){
        byte[] result = new byte[list.size()];
        for (int i = 0; i < list.size(); i++) {
            result[i] = list.get(i);
        }
        return result;
    }

    /**
     * Frame is callType and two fixed bytes, followed by a 0 terminal byte passed to
     * joinByteArray.
     */
    public byte[] smartNotifyText(int callType){
        byte terminal = 0x00;  // or NULL;
        byte[] joinByte = {(byte)callType , (byte)0x47 , (byte)0x30};
        return ParserUtil.joinByteArray(joinByte,new byte[] {terminal});
    }

    public byte[] smartNotifyMail(int callType){
        byte terminal = 0x00;  // or NULL;
        byte[] joinByte = {(byte)callType , (byte)0x46 , (byte)0x30};
        return ParserUtil.joinByteArray(joinByte,new byte[] {terminal});
    }

    public byte[] smartNotifyPhone(int callType,int smartType,String message){
        byte terminal = 0x00;  // or NULL;

        byte[] joinBytes =  new byte[3];
        joinBytes[0] = (byte)callType;
        joinBytes[1] = (byte)0x45;
        // smartType 0, 1 and 2 select 0x30, 0x31 and 0x32; any other value leaves this byte 0.
        switch (smartType){
            case 0:
                joinBytes[2] = (byte)0x30;
                break;
            case 1:
                joinBytes[2] = (byte)0x31;
                break;
            case 2:
                joinBytes[2] = (byte)0x32;
                break;
        }


        byte[] destination;
        // getBytes uses the platform default charset. Only the first 16 bytes are kept, so a
        // 20-byte message loses its last 4 bytes and a multi-byte character can be cut.
        byte[] source = message.getBytes();
        int length =source.length < 16 ? source.length:16;
        destination = new byte[length];
        for (int i = 0; i < destination.length; i++) {
            destination[i] = source[i];
        }

        byte[]  joined = ParserUtil.joinByteArray(joinBytes,destination);
        return ParserUtil.joinByteArray(joined,new byte[] {terminal});
    }

    /**
     * Same frame layout and smartType mapping as smartNotifyPhone, with 0x41 as the second byte.
     */
    public byte[] smartNotifyApp(int callType,int smartType,String message){
        byte terminal = 0x00;  // or NULL;

        byte[] joinBytes =  new byte[3];
        joinBytes[0] = (byte)callType;
        joinBytes[1] = (byte)0x41;
        switch (smartType){
            case 0:
                joinBytes[2] = (byte)0x30;
                break;
            case 1:
                joinBytes[2] = (byte)0x31;
                break;
            case 2:
                joinBytes[2] = (byte)0x32;
                break;
        }
        byte[] destination;
        byte[] source = message.getBytes();
        int length =source.length < 16 ? source.length:16;
        destination = new byte[length];
        for (int i = 0; i < destination.length; i++) {
            destination[i] = source[i];
        }

        byte[]  joined = ParserUtil.joinByteArray(joinBytes,destination);
        return ParserUtil.joinByteArray(joined,new byte[] {terminal});
    }

    /**
     * The shorter overloads fill missing arguments with 0 and an empty address, then end in the
     * seven-argument form.
     */
    public  byte[] requestDataCmd(int type , int seqNo){
        return requestDataCmd(type,seqNo,0,0,"");
    }

    public  byte[] requestDataCmd(int type , int seqNo , String macAddress){
        return requestDataCmd(type,seqNo,0,0,macAddress);
    }

    public byte[] requestDataCmd(int type , int seqNo , int meType){
        return requestDataCmd(type, seqNo, meType,0,"");
    }

    public byte[] requestDataCmd(int type , int seqNo , int meType ,int fileId ,  String  macAddress ){
        return requestDataCmd(type, seqNo, meType,fileId,0,0,macAddress);
    }

    public byte[] requestDataCmd(int type , int seqNo , int meType ,int fileId ,int position ,int size ,  String  macAddress ){
        byte[] head ;

        // Beyond the 2 bytes of type and header, the types add: 8 address bytes; 4 file-id bytes
        // plus meType; one meType byte; or file id, meType, a 4-byte position and a 4-byte size
        // (15 in total). CMD_READ_GRID gets 3 bytes, but its third byte is never set below and
        // stays 0.
        switch (type){
            case SampleGattAttributes.CMD_SEND_USER_ADDRESS:
                head = new byte[10];
                break;
            case SampleGattAttributes.CMD_GET_LOG_FILE:
                head = new byte[7];
                break;
            case SampleGattAttributes.CMD_READ_GRID:
            case SampleGattAttributes.CMD_SEND_FILE_TO_DEVICE:
                head = new byte[3];
                break;
            case SampleGattAttributes.CMD_GET_FILE_RANGE:
                head = new byte[15];
                break;
            default:
                head = new byte[2];
                break;
        }
        head[0] =(byte) type;

        // 3-bit sequence number; longer values leave the sequence bits empty
        String sequenceBits = Integer.toBinaryString(seqNo);
        String pkgType = "000";
        String spareBit = "00";
        String paddedSequence = "";
        if (sequenceBits.length() == 1){
            paddedSequence = "00" + sequenceBits;
        }else if (sequenceBits.length() == 2){
            paddedSequence = "0" + sequenceBits;
        }else if (sequenceBits.length() == 3){
            paddedSequence = sequenceBits;
        }
        // Header bits are three zeros, three sequence bits and two spare zeros. For example, seqNo 5
        // becomes "101", then "00010100", which is 20. SeqNo 0 gives 0.
        String header = pkgType+paddedSequence+spareBit;
        // parseByte with radix 2 reads the eight-character string; the largest possible value,
        // "00011100", is 28, well within byte range.
        head[1] = Byte.parseByte(header,2);

        switch (type){
            case SampleGattAttributes.CMD_GET_LOG_FILE:
                // The first four bytes returned for the file id are copied in order into bytes
                // 2–5, followed by meType.
                byte[] fitFileNameToByteArray = ParserUtil.fitFileNameToByteArray(fileId);
                head[2] = fitFileNameToByteArray[0];
                head[3] = fitFileNameToByteArray[1];
                head[4] = fitFileNameToByteArray[2];
                head[5] = fitFileNameToByteArray[3];
                head[6] = (byte)meType;
                break;
            case SampleGattAttributes.CMD_GET_FILE_RANGE:
                fitFileNameToByteArray = ParserUtil.fitFileNameToByteArray(fileId);
                head[2] = fitFileNameToByteArray[0];
                head[3] = fitFileNameToByteArray[1];
                head[4] = fitFileNameToByteArray[2];
                head[5] = fitFileNameToByteArray[3];
                head[6] = (byte)meType;

                // ByteBuffer defaults to big-endian, so position 258 becomes 00 00 01 02 in bytes
                // 7–10; size fills bytes 11–14 the same way.
                byte[] positionBytes = ByteBuffer.allocate(4).putInt(position).array();
                head[7] = positionBytes[0];
                head[8] = positionBytes[1];
                head[9] = positionBytes[2];
                head[10] = positionBytes[3];

                byte[] sizeBytes = ByteBuffer.allocate(4).putInt(size).array();
                head[11] = sizeBytes[0];
                head[12] = sizeBytes[1];
                head[13] = sizeBytes[2];
                head[14] = sizeBytes[3];
                break;
            case SampleGattAttributes.CMD_SEND_FILE_TO_DEVICE:
                // Stored in the shared static field, so later readers see the type of the most
                // recent send-file command.
                sendFileType = meType;
                head[2] = (byte)meType;
                break;
            case SampleGattAttributes.CMD_SEND_USER_ADDRESS:
                // Copies the first 8 bytes of the address into bytes 2–9; the address must encode
                // to at least 8 bytes, or the copy throws ArrayIndexOutOfBoundsException.
                byte[] addressBytes = macAddress.getBytes();
                for (int i = 2; i < head.length; i++) {
                    head[i] = addressBytes[i - 2];
                }
                break;
        }

        return head;
    }


}
