/*
 * Writes log lines through the platform app controller and, when DebugVars enables LOG_OUTPUT, to
 * standard output. File logging is skipped when the app's logging switch is off or the controller
 * is not yet set; if reading the switch throws, logging stays on. The isTryingToLogToFile flag is
 * raised only around the file write and is read back through IsTryingToLogToFile.
 */
package com.bradetia;

import com.bradetia.IServiceBridge.GlobalController;
import com.bradetia.IServiceBridge.utils.DateUtils;
import com.bradetia.ServiceBridge.client.AppGlobal;

import java.util.Calendar;

public class SysLog {
    public static String CRASH_TAG = "<<CRASH>>";
    public static String ERROR_TAG = "<<ERROR>>";
    private boolean isTryingToLogToFile = false;

    private SysLog() {
    }

    private static SysLog _SysLog;

    public static void print(String aArg) {
        SysLog.print(aArg, false, false);
    }

    /**
     * object must be non-null: its class name and hash are read before the guarded call, so a null
     * throws out of this method.
     */
    public static void print(Object object, String aArg) {
        SysLog.print(object.getClass().getSimpleName() + "@" + object.hashCode() + "::" + aArg, false, false);
    }

    /**
     * Each file line holds the timestamp, app version and message; a crash or error flag first
     * writes a separate line with just the timestamp and tag. Example: both flags true give three
     * appendLog calls.
     */
    public static void print(String aArg, boolean isApplicationCrash, boolean isProtoCrash) {
        try {
            boolean isLogActivated = true;
            try {
                isLogActivated = AppGlobal.getInstance().GC.isAppLoggingEnabled();
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (isLogActivated) {
                if (_SysLog == null)
                    _SysLog = new SysLog();
                _SysLog.isTryingToLogToFile = true;
                try {
                if (GlobalController.GCPublic().getAppController() == null) {
                    // AppController not ready
                } else {
                    if (isApplicationCrash) {
                        String logTxt = DateUtils.Cal2StrLog(Calendar.getInstance()) + " " + CRASH_TAG;
                        GlobalController.GCPublic().getAppController().appendLog(logTxt);
                    }
                    if (isProtoCrash) {
                        String logTxt = DateUtils.Cal2StrLog(Calendar.getInstance()) + " " + ERROR_TAG;
                        GlobalController.GCPublic().getAppController().appendLog(logTxt);
                    }
                    String logTxt = DateUtils.Cal2StrLog(Calendar.getInstance()) + " " + GlobalController.GCPublic().getAppController().getAppVersion() + " " + aArg;
                    GlobalController.GCPublic().getAppController().appendLog(logTxt);

                }
                } finally {
                    // Reset in finally so an exception from appendLog cannot leave the flag
                    // raised.
                    _SysLog.isTryingToLogToFile = false;
                }
            }
            // Console output does not depend on the app logging switch.
            if (DebugVars.i().LOG_OUTPUT) {
                System.out.println(aArg);
            }
        } catch (Exception e) {
            // logging must never throw
        }
    }

    public static boolean IsTryingToLogToFile() {
        if (_SysLog == null)
            _SysLog = new SysLog();
        return _SysLog.isTryingToLogToFile;
    }

}
