/*
 * Builds the URL for submitting a time sheet, with TIME_SHEET_ID_PLACEHOLDER literally in the Id
 * position. Each call stamps the current instant in UTC as SubmissionDate and a fresh random .jpg
 * name as SignatureImageFileName, so two calls give different strings.
 */
package com.bradetia.ServiceBridge.timesheets;

import com.bradetia.IServiceBridge.GlobalController;
import com.bradetia.IServiceBridge.WSParam;

import java.util.UUID;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class SubmitTimeSheetRequest {

    //region RequestParameterPlaceholders
    public final static String TIME_SHEET_ID_PLACEHOLDER = "{{TimeSheetId}}";
    //endregion

    public SubmitTimeSheetRequest() {
    }

    public static String getUrl() {
        return "{{THEURL}}"
                + "?Method=SubmitTimeSheet"
                + "&Id=" + TIME_SHEET_ID_PLACEHOLDER
                + "&SubmissionDate=" + new DateTime(DateTime.now(), DateTimeZone.UTC).toString()
                + "&SignatureImageFileName=" + UUID.randomUUID().toString() + ".jpg"
                + "&Version=" + WSParam.version()
                + "&_cn=" + GlobalController.GCPublic().getDevice().getPlatformName()
                + "&_cv=" + GlobalController.GCPublic().getAppController().getAppVersion()
                + "&SessionKey=XXX"
                + WSParam.newUUID();
    }
}
