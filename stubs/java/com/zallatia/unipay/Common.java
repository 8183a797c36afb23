/*
 * Stand-in for com.zallatia.unipay.Common, part of the UniPay reader SDK copy whose core is not in
 * the source (not served here): the shared timing state of a command exchange and small helpers
 * (time, hex, the log folder, command framing).
 */
package com.zallatia.unipay;

import android.content.Context;

import java.io.File;
import java.util.Locale;

public class Common {

    // start of the current command exchange (milliseconds)
    public static long beginTimeEachCmd = 0;
    // time allowed for the current command exchange (seconds)
    public static double commandTime = 5.0d;
    // when true, commands are played at every baud rate the readers use
    public static boolean coverAllBaudRate = false;
    // timing notes of the current exchange, for the log
    public static String strTimeCost = "";

    private Common() {
    }

    public static long getCurrentTime() {
        return System.currentTimeMillis();
    }

    /**
     * Seconds since the given getCurrentTime() value.
     */
    public static double getTimeInfoMs(long since) {
        return (getCurrentTime() - since) / 1000d;
    }

    /**
     * The app's external files folder, or its private files folder when there is no external one.
     */
    public static File getDir_externalOrSandbox(Context context) {
        File dir = context.getExternalFilesDir(null);
        return dir != null ? dir : context.getFilesDir();
    }

    public static String getHexStringFromBytes(byte[] data) {
        if (data == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) {
            sb.append(String.format(Locale.US, "%02X", b & 0xff));
        }
        return sb.toString();
    }

    /**
     * Frames a hex command as STX, length (low, high), data, LRC (xor of the data), sum of the data,
     * ETX, and returns the frame as hex. powerupLast (ms of power before the command) is not part of
     * the frame; it is for the player, which this stand-in never reaches because no reader connects.
     */
    public static String makeCommand(String command, short powerupLast) {
        int length = command.length() / 2;
        byte lrc = 0;
        int sum = 0;
        for (int i = 0; i < length; i++) {
            int b = Integer.parseInt(command.substring(2 * i, 2 * i + 2), 16);
            lrc ^= (byte) b;
            sum += b;
        }
        return String.format(Locale.US, "02%02X%02X", length & 0xff, (length >> 8) & 0xff)
                + command.toUpperCase(Locale.US)
                + String.format(Locale.US, "%02X%02X03", lrc & 0xff, sum & 0xff);
    }

    /**
     * The set-baud-rate-and-level command is part of the reader's own protocol, which this stand-in
     * does not have; it is only asked for when coverAllBaudRate is set, which nothing does.
     */
    public static byte[] makeSetBaudAndLevelCommand(StructConfigParameters config, int baudRate) {
        throw new UnsupportedOperationException("set-baud-and-level command is not part of the stand-in reader SDK");
    }
}
