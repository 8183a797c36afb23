/*
 * Builds the POST URL that announces a log file upload, naming the file, its error and crash flags
 * and its sequence number.
 */
package com.bradetia.IServiceBridge.data.object;

import com.bradetia.IServiceBridge.GlobalController;
import com.bradetia.IServiceBridge.WSParam;
import com.bradetia.IServiceBridge.utils.URLUTF8Encoder;

public class LogsWSParam extends WSParam {

    public LogsWSParam(String ServerUrl) {
        super(ServerUrl, "UploadLog");
    }

    public String postUploadLog(String Identifier, String FileName, boolean HasErrors, boolean HasCrashes, int Sequence) {
        // Only FileName is URL-encoded; the booleans print as true or false, so HasErrors true and
        // Sequence 3 give "&HasErrors=true" and "&Seq=3".
        String rez = getUrlPOST() + "?Method=" + getMethod() + "&Version=" + version() + "&_cn=" + GlobalController.GCPublic().getDevice().getPlatformName() + "&_cv="
                + GlobalController.GCPublic().getAppController().getAppVersion() +
                "&SessionKey=XXX" +
                "&Identifier=" + Identifier +
                "&FileName=" +  URLUTF8Encoder.encode(FileName) +
                "&HasErrors=" + HasErrors +
                "&HasCrashes=" + HasCrashes +
                "&Seq=" + Sequence +
                newUUID();

        return rez;
    }


}
