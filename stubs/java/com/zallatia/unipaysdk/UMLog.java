/*
 * Stand-in for com.zallatia.unipaysdk.UMLog, part of the UniPay reader SDK copy whose core is not in
 * the source (not served here): the SDK's log, written to android.util.Log.
 */
package com.zallatia.unipaysdk;

import android.util.Log;

public class UMLog {

    private UMLog() {
    }

    public static void e(String tag, String message) {
        Log.e(tag, message);
    }

    public static void w(String tag, String message) {
        Log.w(tag, message);
    }

    public static void i(String tag, String message) {
        Log.i(tag, message);
    }
}
