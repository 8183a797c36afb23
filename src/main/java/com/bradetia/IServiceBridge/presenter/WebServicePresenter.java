/*
 * Fetches device settings and reference lists from the backend through an IWebService and stores
 * them in preferences and the local database. readDeviceSettings maps each settings key to
 * preferences, commits them as one batch, then fetches lists gated by backend type, feature flags
 * and a 720-minute refresh stamp, ending with readTCSettings. Lists are replaced by runnables
 * posted to the controller's DB queue, and a stamped list's runnable sets its stamp only after the
 * save completes. The getEntities overloads check the session, send the request and inflate
 * entities; NetworkException passes through unchanged to mark receive failures.
 */
package com.bradetia.IServiceBridge.presenter;

import com.bradetia.IServiceBridge.BGUpdater;
import com.bradetia.IServiceBridge.GlobalController;
import com.bradetia.IServiceBridge.WSParam;
import com.bradetia.IServiceBridge.WSResult;
import com.bradetia.IServiceBridge.data.IEntity;
import com.bradetia.IServiceBridge.data.entity.CeoNoteCodes;
import com.bradetia.IServiceBridge.data.entity.CompanyBranch;
import com.bradetia.IServiceBridge.data.entity.CompanyProfile;
import com.bradetia.IServiceBridge.data.entity.CustomField;
import com.bradetia.IServiceBridge.data.entity.CustomFieldValue;
import com.bradetia.IServiceBridge.data.entity.CustomerSubType;
import com.bradetia.IServiceBridge.data.entity.Employee;
import com.bradetia.IServiceBridge.data.entity.EmployeeMyTeam;
import com.bradetia.IServiceBridge.data.entity.EquipmentStatus;
import com.bradetia.IServiceBridge.data.entity.EquipmentSubstatus;
import com.bradetia.IServiceBridge.data.entity.FormJson;
import com.bradetia.IServiceBridge.data.entity.GenDoc;
import com.bradetia.IServiceBridge.data.entity.Job;
import com.bradetia.IServiceBridge.data.entity.JobSubStatus;
import com.bradetia.IServiceBridge.data.entity.KitItem;
import com.bradetia.IServiceBridge.data.entity.MarketingCode;
import com.bradetia.IServiceBridge.data.entity.NotesTemplate;
import com.bradetia.IServiceBridge.data.entity.PriceLevel;
import com.bradetia.IServiceBridge.data.entity.TaskAssignee;
import com.bradetia.IServiceBridge.data.entity.TaskStatus;
import com.bradetia.IServiceBridge.data.entity.TaskSubstatus;
import com.bradetia.IServiceBridge.data.entity.TaxCode;
import com.bradetia.IServiceBridge.data.entity.TaxType;
import com.bradetia.IServiceBridge.data.entity.Team;
import com.bradetia.IServiceBridge.data.entity.TimeCardCode;
import com.bradetia.IServiceBridge.data.entity.TimeCardRole;
import com.bradetia.IServiceBridge.data.entity.TimeCardSettings;
import com.bradetia.IServiceBridge.data.entity.Upload;
import com.bradetia.IServiceBridge.data.object.EnumSB;
import com.bradetia.IServiceBridge.data.object.GenDocWSParam;
import com.bradetia.IServiceBridge.data.object.IPostRequest;
import com.bradetia.IServiceBridge.data.object.JobsWSParam;
import com.bradetia.IServiceBridge.data.object.SystemWSParam;
import com.bradetia.IServiceBridge.iservice.IWebService;
import com.bradetia.IServiceBridge.iservice.IWebServicePresenter;
import com.bradetia.IServiceBridge.utils.DateUtils;
import com.bradetia.IServiceBridge.utils.OtherUtils;
import com.bradetia.IServiceBridge.utils.StringUtilis;
import com.bradetia.ServiceBridge.client.AppGlobal;
import com.bradetia.ServiceBridge.client.service.AndroidWebService;
import com.bradetia.ServiceBridge.customaction.CustomActionService;
import com.bradetia.ServiceBridge.customaction.network.RetrieveCustomActionsRequest;
import com.bradetia.ServiceBridge.devicelocation.DeviceLocationService;
import com.bradetia.ServiceBridge.devicesetting.DeviceSettingService;
import com.bradetia.ServiceBridge.jobpartpricinggroup.JobPartPricingGroupService;
import com.bradetia.ServiceBridge.timesheets.RetrieveTimeSheetEntryCodesRequest;
import com.bradetia.ServiceBridge.timesheets.RetrieveTimeSheetEntryTagsRequest;
import com.bradetia.ServiceBridge.timesheets.RetrieveTimeSheetsRequest;
import com.bradetia.ServiceBridge.timesheets.TimeSheetService;
import com.bradetia.SysLog;
import com.bradetia.core.applciation.CoreApplication;
import com.bradetia.core.applciation.ServiceRequestResult;
import com.bradetia.core.entity.Entity2;
import com.bradetia.core.network.NetworkService;
import com.bradetia.core.network.PeriodicSyncService;
import com.bradetia.sb.helpers.JSONHelper;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.Calendar;
import java.util.Map;
import java.util.Vector;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.BufferedSink;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every network call in this class goes through the single IWebService held in service. The
 * constructor sets it, and setService can swap it later, so the transport can be replaced without
 * rebuilding the presenter.
 */
public class WebServicePresenter implements IWebServicePresenter {

    /**
     * Freshness window in minutes passed to isDateYoungEnough for each static list. 720 minutes is
     * twelve hours, so a list refreshed at 08:00 is skipped until 20:00 unless a settings change
     * pushes its stamp a hundred years into the past.
     */
    private static final int StaticListsRetrievalMins = 720;

    /**
     * Transport used by every request method below. It is read through getService on each call, so
     * a replacement set through setService takes effect on the next request.
     */
    private IWebService service;

    public IWebService getService() {
        return service;
    }

    public void setService(IWebService service) {
        this.service = service;
    }

    /**
     * The service is stored through setService, so the same field backs both construction and
     * later replacement.
     */
    public WebServicePresenter(IWebService service) {
        super();
        setService(service);
    }

    /**
     * Returns false only when the result failed with SessionInvalid_100. In that case it resets
     * the session unless a login is already running. A null result returns true without touching
     * the controller, so callers must cope with null themselves. For any other result it records
     * failure or success in the API-call error flag and wakes the background service, so every
     * checked call also nudges the background work.
     */
    private boolean checkSession(WSResult result, GlobalController GC) {
        if ((result != null) && !result.isSuccess() && result.getErrorCode() == WSResult.RetCodes.SessionInvalid_100) {
            SysLog.print("WSP=> checkSession: SessionInvalid >> resetSession()");
            // While a login is in progress the session it is building is left alone. The method
            // still returns false, so the caller treats the call as a failed session either way.
            if (BGUpdater.getInstance().login_in_progress){
                SysLog.print("WSP.checkSession=> login in progress (Login screen should be visible). Return");
                return false;
            }
            // Resetting here is what drops the current session key; the callers in this class then
            // call invokeRelogin and throw "Session expired!!".
            GC.resetSession("WSP.checkSession. result code: SessionInvalid");
            return false;
        }
        if (result != null) {
            // A non-success result that is not a session error still sets the API-call error flag,
            // so the flag reflects the outcome of the most recent checked call.
            GC.setAPICallError(!result.isSuccess());
            GC.getAppController().wakeUpBgService("From WebServerPresenter.checkSession");
        }
        return true;
    }

    // Implementation

    public final static int DeviceStatusActive = 1;
    /**
     * Together with DeviceStatusActive above, these are the codes isDeviceActive returns when the
     * request succeeds or nothing usable came back. A failed result returns the server's error
     * code in the same int instead.
     */
    public final static int DeviceStatusInactive = 0;
    public final static int DeviceStatusNA = -1;

    @Override
    public int isDeviceActive(SystemWSParam data) throws Exception {
        // NA stays in place when the service returns null, or when a successful result carries
        // something other than a Boolean.
        int res = DeviceStatusNA;
        try {
            WSResult result = getService().reqSendAPIRequest(data.getRequestParamsDeviceActive());
            // When the request failed but produced a result, its error code replaces NA. For
            // example, a result failing with SessionInvalid_100 returns that code rather than -1,
            // and no session reset happens here.
            if ((result == null) || !result.isSuccess()){
                if ((result != null) && (!result.isSuccess()))
                    res = result.getErrorCode();
            }
            else
            if (result.getData() instanceof Boolean) {
                Boolean flag = (Boolean) result.getData();
                // A Boolean true maps to 1 and false maps to 0, so a caller can compare directly
                // against the two constants.
                res = flag ? DeviceStatusActive : DeviceStatusInactive;
            }
        } catch (Exception e) {
            // Any exception is rethrown as a plain Exception carrying only the message, so its
            // original type and stack are not passed on.
            throw new Exception(e.getMessage());
        }
        return res;
    }

    /**
     * Returns true when settings were stored and every list step finished. It returns false on a
     * settings parse or save error, on an expired session (after requesting relogin), or on a
     * failed list fetch. A ResultRecieveError surfaces as NetworkException, and exceptions from
     * the time-sheet and custom-action requests near the end propagate as they are. List steps run
     * in a fixed order, and the first failing step returns false, which skips every later step.
     */
    @Override
    public boolean readDeviceSettings(SystemWSParam data, GlobalController GC) throws Exception {
        try {
            WSResult result = getService().reqSendAPIRequest(data.getRequestParamsDeviceSettings(GC));
            // On an invalid session, relogin is requested and the thrown exception is caught by
            // the outer catch below. That catch calls lastPreferences and returns false, so an
            // expired session does not escape as an exception.
            if (!checkSession(result, GC)){
                GC.invokeRelogin();
                throw new Exception("Session expired!!");
            }
            // A receive error becomes NetworkException. The matching catch at the end of this
            // block rethrows it instead of falling back to the previous preferences.
            if (result.getErrorCode() == WSResult.RetCodes.ResultRecieveError)
                throw new NetworkException();
            else
            if ((result == null) || !result.isSuccess() || !(result.getData() instanceof JSONArray)) {
                SysLog.print("WSP=> DeviceSettings: setting not saved: " + OtherUtils.printObject(result, "result"));
                return false;
            }
            // Geo-tracking values are collected across the loop and applied once after it. A key
            // that is absent leaves its value at 0, and the week-day array stays all false.
            int GeoTrackingInterval = 0;
            int GeoTrackingStartHour = 0;
            int GeoTrackingStartHourMin = 0;
            int GeoTrackingEndHour = 0;
            int GeoTrackingEndHourMin = 0;
            boolean[] GeoTrackingWeekDays = new boolean[7];
            // authKey and paymentType are gathered during the loop and post-processed after it. A
            // paymentType of -1 means no CCPaymentType entry was seen.
            String authKey = "";
            int paymentType = -1;
            JSONArray array = (JSONArray) result.getData();
            // Preference writes are deferred from here until CommitPreferencesNow after the loop,
            // so the settings land as one batch. If an exception interrupts the loop, the outer
            // catch calls lastPreferences instead of committing.
            GC.DoNotCommitPreferences();
            for (int i = 0; i < array.length(); i++) {
                String key = JSONHelper.getOptionalStringValue(array.getJSONObject(i), "key");
                String value = JSONHelper.getOptionalStringValue(array.getJSONObject(i), "value");
                // Each entry is an object with "key" and "value". The raw object is kept so the
                // value can also be read as a number below.
                JSONObject jSent = array.getJSONObject(i);
                boolean bval = false;
                long lval = 0;
                // A value that cannot be read as a long leaves lval at 0. A numeric key sent with
                // a non-numeric value therefore stores 0, and "abc" for JobDaysBack becomes 0.
                try {
                    lval = jSent.getLong("value");
                } catch (Exception e1) {
                }
                // bval is true for "true" in any case, for the string "1", or for a numeric 1. The
                // short-circuit skips getInt once a string test matches. For example, "TRUE" gives
                // true, while "yes" makes getInt throw and bval stays false. The outer catch
                // covers a null value, where toLowerCase throws.
                try {
                    String lowerValue = value.toLowerCase();
                    try {
                        bval = lowerValue.equals("true") || value.equals("1") || (jSent.getInt("value") == 1);
                    } catch (Exception e2) {
                    }
                } catch (Exception e3) {
                }
                // Every entry is compared with all keys through separate ifs rather than else-if,
                // and each key matches at most one branch. Keys not listed here are ignored.
                if (key.equals("BackendType"))
                    GC.putPrfLong("BACKEND", lval);
                // Keys mapped with value.equals("1") accept only the exact string 1, so "true"
                // stores false; keys mapped with bval accept the wider set above. Most flags are
                // written twice, to the working key and to a LAST_ copy with the same value.
                if (key.equals("AutoLogin")) {
                    GC.putPrfBoolean("AUTO_LOGIN", value.equals("1"));
                    GC.putPrfBoolean("AUTO_LOGIN_SHOW", value.equals("1"));
                }
                // The same pair pattern repeats for the pricing, removal, logging, receipt and
                // invoice-note flags that follow. Each pair stores the same boolean under the
                // working key and the LAST_ key.
                if (key.equals("AllowPricingChanges")) {
                    GC.putPrfBoolean("CAN_CHANGE_PS_PRICE", value.equals("1"));
                    GC.putPrfBoolean("LAST_CAN_CHANGE_PS_PRICE", value.equals("1"));
                }
                if (key.equals("AllowProductRemoval")) {
                    GC.putPrfBoolean("CAN_DELETE_PS", value.equals("1"));
                    GC.putPrfBoolean("LAST_CAN_DELETE_PS", value.equals("1"));
                }
                if (key.equals("IsTimeLoggingEnabled")) {
                    GC.putPrfBoolean("TIME_LOGGING_ENABLED", value.equals("1"));
                    GC.putPrfBoolean("LAST_TIME_LOGGING_ENABLED", value.equals("1"));
                }
                if (key.equals("SendingRecieptEnabled")) {
                    GC.putPrfBoolean("SENDING_RECIEPT_ENABLED", value.equals("1"));
                    GC.putPrfBoolean("LAST_SENDING_RECIEPT_ENABLED", value.equals("1"));
                }
                if (key.equals("ShowInvoiceNote")) {
                    GC.putPrfBoolean("SHOW_INVOICE_NOTE", value.equals("1"));
                    GC.putPrfBoolean("LAST_SHOW_INVOICE_NOTE", value.equals("1"));
                }
                if (key.equals("AllowInvoiceNoteChanges")) {
                    GC.putPrfBoolean("CAN_CHANGE_INVOICE_NOTE", value.equals("1"));
                    GC.putPrfBoolean("LAST_CAN_CHANGE_INVOICE_NOTE", value.equals("1"));
                }
                if (key.equals("HideThirdPartyResponsibility")) {
                    GC.putPrfBoolean("HIDE_TPB", value.equals("1"));
                    GC.putPrfBoolean("LAST_HIDE_TPB", value.equals("1"));
                }
                // The working key here matches the server key name, unlike most flags above, which
                // use their own upper-case preference names.
                if (key.equals("SplitBillingEnabled")) {
                    GC.putPrfBoolean("SplitBillingEnabled", value.equals("1"));
                    GC.putPrfBoolean("LAST_SplitBillingEnabled", value.equals("1"));
                }

                if (key.equals("AllowSignatureName")) {
                    GC.putPrfBoolean("ALLOW_SIGNATURE_NAME", value.equals("1"));
                    GC.putPrfBoolean("LAST_ALLOW_SIGNATURE_NAME", value.equals("1"));
                }

                // When this feature turns from off to on, CF_LAST_REFRESH is set a hundred years
                // back. The custom-field check after the commit then sees the list as stale and
                // fetches it in this same call. The comparison reads the stored flag before the
                // assignment just below overwrites it.
                if (key.equals("AllowJobCustomFields")) {
                    if (!GC.getPrfBoolean("ALLOW_CUSTOM_FIELDS", false) && value.equals("1")){
                        Calendar c = Calendar.getInstance();
                        c.add(Calendar.YEAR, -100);
                        GC.putPrfDate("CF_LAST_REFRESH", c);
                        SysLog.print("WSP=> DeviceSettings: AllowJobCustomFields changed, reseted list retrieval time");
                    }
                    GC.putPrfBoolean("ALLOW_CUSTOM_FIELDS", value.equals("1"));
                    GC.putPrfBoolean("LAST_ALLOW_CUSTOM_FIELDS", value.equals("1"));
                }
                // Same pattern for task creation: switching it on makes TSS_LAST_REFRESH stale, so
                // the sub-status, task-status and assignee block further down runs on this call.
                if (key.equals("AllowTaskCreation")) {
                    if (!GC.getPrfBoolean("ALLOW_TASK_CREATION", false) && value.equals("1")){
                        Calendar c = Calendar.getInstance();
                        c.add(Calendar.YEAR, -100);
                        GC.putPrfDate("TSS_LAST_REFRESH", c);
                        SysLog.print("WSP=> DeviceSettings: AllowTaskCreation changed, reseted list retrieval time");
                    }
                    GC.putPrfBoolean("ALLOW_TASK_CREATION", value.equals("1"));
                    GC.putPrfBoolean("LAST_ALLOW_TASK_CREATION", value.equals("1"));
                }

                // Team and employee assignment for the device, stored as flags and display names.
                // The numeric ids arrive under separate keys below.
                if (key.equals("DeviceTeamAssigned")){
                    GC.putPrfBoolean("DEVICE_TEAM_ASSIGNED", value.equals("1"));
                    GC.putPrfBoolean("LAST_DEVICE_TEAM_ASSIGNED", value.equals("1"));
                }
                if (key.equals("DeviceTeamName")){
                    GC.putPrfString("DEVICE_TEAM_NAME", value);
                    GC.putPrfString("LAST_DEVICE_TEAM_NAME", value);
                }
                if (key.equals("DeviceEmployeeAssigned")){
                    GC.putPrfBoolean("DEVICE_EMPL_ASSIGNED", value.equals("1"));
                    GC.putPrfBoolean("LAST_DEVICE_EMPL_ASSIGNED", value.equals("1"));
                }
                if (key.equals("DeviceEmployeeName")){
                    GC.putPrfString("DEVICE_EMPL_NAME", value);
                    GC.putPrfString("LAST_DEVICE_EMPL_NAME", value);
                }
                // Only the change from no sales rep to an id above zero makes the employee list
                // stale. An lval of 0 or less, including a non-numeric value, marks the device as
                // unassigned. For example, "0" stores DEVICE_SALESREP_ID 0 and
                // DEVICE_SALESREP_ASSIGNED false.
                if (key.equals("SalesRepId")){
                    if (!GC.getPrfBoolean("DEVICE_SALESREP_ASSIGNED", false) && lval>0){
                        Calendar c = Calendar.getInstance();
                        c.add(Calendar.YEAR, -100);
                        GC.putPrfDate("EMPL_LAST_REFRESH", c);
                        SysLog.print("WSP=> DeviceSettings: SalesRepId changed, reseted employees list retrieval time");
                    }
                    GC.putPrfLong("DEVICE_SALESREP_ID", lval);
                    GC.putPrfBoolean("DEVICE_SALESREP_ASSIGNED", lval>0);
                    GC.putPrfBoolean("LAST_DEVICE_SALESREP_ASSIGNED", lval>0);
                }
                // Team and employee ids use lval, so a missing or non-numeric value stores 0.
                if (key.equals("TeamId")){
                    GC.putPrfLong("DEVICE_TEAM_ID", lval);
                    GC.putPrfLong("LAST_DEVICE_TEAM_ID", lval);
                }
                if (key.equals("EmployeeId")){
                    GC.putPrfLong("DEVICE_EMPL_ID", lval);
                    GC.putPrfLong("LAST_DEVICE_EMPL_ID", lval);
                }

                // This key and the three after it use bval, so "true", "1" or a numeric 1 all
                // switch them on.
                if (key.equals("PrintJobPictures")){
                    GC.putPrfBoolean("PrintJobPictures", bval);
                    GC.putPrfBoolean("LAST_PrintJobPictures", bval);
                }

                if (key.equals("EstimatesPrintJobPictures")){
                    GC.putPrfBoolean("EstimatesPrintJobPictures", bval);
                    GC.putPrfBoolean("LAST_EstimatesPrintJobPictures", bval);
                }

                if (key.equals("CustomWorkOrder")){
                    GC.putPrfBoolean("CustomWorkOrder", bval);
                    GC.putPrfBoolean("LAST_CustomWorkOrder", bval);
                }

                if (key.equals("EstimatesCustomEstimates")){
                    GC.putPrfBoolean("EstimatesCustomEstimates", bval);
                    GC.putPrfBoolean("LAST_EstimatesCustomEstimates", bval);
                }


                if (key.equals("ShowJobCampaign")){
                    GC.putPrfBoolean("SHOW_JOB_CAMPAIGN", value.equals("1"));
                    GC.putPrfBoolean("LAST_SHOW_JOB_CAMPAIGN", value.equals("1"));
                }

                // Enabling time cards makes two stamps stale: TCS_LAST_REFRESH for the time-card
                // settings and TM_LAST_REFRESH for team members. readTCSettings checks both at the
                // end of this method.
                if (key.equals("AllowTimeCards")){
                    if (!GC.getPrfBoolean("TC_ENABLED", false) && value.equals("1")){
                        Calendar c = Calendar.getInstance();
                        c.add(Calendar.YEAR, -100);
                        GC.putPrfDate("TCS_LAST_REFRESH", c);
                        GC.putPrfDate("TM_LAST_REFRESH", c);
                        SysLog.print("WSP=> DeviceSettings: AllowTimeCards changed, reseted list retrieval time");
                    }

                    GC.putPrfBoolean("TC_ENABLED", value.equals("1"));
                    GC.putPrfBoolean("LAST_TC_ENABLED", value.equals("1"));
                }

                if (key.equals("DisallowAssignedJobEdit")){
                    GC.putPrfBoolean("KITS_ASSIGNED_NOT_EDITABLE", value.equals("1"));
                    GC.putPrfBoolean("LAST_KITS_ASSIGNED_NOT_EDITABLE", value.equals("1"));
                }

                if (key.equals("HideJobPrices")) {
                    GC.putPrfBoolean("HIDE_PRICES", value.equals("1"));
                    GC.putPrfBoolean("LAST_HIDE_PRICES", value.equals("1"));
                }

                if (key.equals("HidePaymentCapture")) {
                    GC.putPrfBoolean("HIDE_CAPTURE_PAYMENT", value.equals("1"));
                    GC.putPrfBoolean("LAST_HIDE_CAPTURE_PAYMENT", value.equals("1"));
                }

                if (key.equals("CeoKitsEnabled")) {
                    GC.putPrfBoolean("KITS_ENABLED", value.equals("1"));
                    GC.putPrfBoolean("LAST_KITS_ENABLED", value.equals("1"));
                }

                if (key.equals("CeoInventoryEnabled")) {
                    GC.putPrfBoolean("INVENTORY_ENABLED", value.equals("1"));
                    GC.putPrfBoolean("LAST_INVENTORY_ENABLED", value.equals("1"));
                }

                // The previous state is read through EquipmentEnabled() rather than the raw
                // preference. Turning equipment on invalidates both the custom-field stamp and the
                // equipment-status stamp, since both lists depend on it.
                if (key.equals("CeoEquipmentEnabled")) {
                    if (!GC.EquipmentEnabled() && value.equals("1")){
                        Calendar c = Calendar.getInstance();
                        c.add(Calendar.YEAR, -100);
                        GC.putPrfDate("CF_LAST_REFRESH", c);
                        GC.putPrfDate("EQS_LAST_REFRESH", c);
                        SysLog.print("WSP=> DeviceSettings: CeoEquipmentEnabled changed, reseted list retrieval time");
                    }
                    GC.putPrfBoolean("EQUIPMENT_ENABLED", value.equals("1"));
                    GC.putPrfBoolean("LAST_EQUIPMENT_ENABLED", value.equals("1"));
                }

                // The won-notes and loss-notes flags share NOTE_CODES_LAST_REFRESH. Turning on
                // either one makes the note-code list stale.
                if (key.equals("CeoTakeWonNotes")) {
                    if (!GC.CeoTakeWonNotes() && value.equals("1")){
                        Calendar c = Calendar.getInstance();
                        c.add(Calendar.YEAR, -100);
                        GC.putPrfDate("NOTE_CODES_LAST_REFRESH", c);
                        SysLog.print("WSP=> DeviceSettings: CeoTakeWonNotes changed, reseted list retrieval time");
                    }

                    GC.putPrfBoolean("CEO_TAKE_WON_NOTES", value.equals("1"));
                    GC.putPrfBoolean("LAST_CEO_TAKE_WON_NOTES", value.equals("1"));
                }
                if (key.equals("CeoTakeLossNotes")) {
                    if (!GC.CeoTakeLossNotes() && value.equals("1")){
                        Calendar c = Calendar.getInstance();
                        c.add(Calendar.YEAR, -100);
                        GC.putPrfDate("NOTE_CODES_LAST_REFRESH", c);
                        SysLog.print("WSP=> DeviceSettings: CeoTakeLossNotes changed, reseted list retrieval time");
                    }
                    GC.putPrfBoolean("CEO_TAKE_LOST_NOTES", value.equals("1"));
                    GC.putPrfBoolean("LAST_CEO_TAKE_LOST_NOTES", value.equals("1"));
                }

                if (key.equals("AllowNewJob")) {
                    GC.putPrfBoolean("ALLOW_NEWJOB", value.equals("1"));
                    GC.putPrfBoolean("LAST_ALLOW_NEWJOB", value.equals("1"));

                }

                // The previous state comes from CustomFormsEnabled(), and switching forms on makes
                // CFORMS_LAST_REFRESH stale for the form fetch below.
                if (key.equals("AllowCustomForms")) {
                    if (!GC.CustomFormsEnabled() && value.equals("1")){
                        Calendar c = Calendar.getInstance();
                        c.add(Calendar.YEAR, -100);
                        GC.putPrfDate("CFORMS_LAST_REFRESH", c);
                        SysLog.print("WSP=> DeviceSettings: AllowCustomForms changed, reseted list retrieval time");
                    }

                    GC.putPrfBoolean("_CUSTOM_FORMS_ENABLED", value.equals("1"));
                    GC.putPrfBoolean("LAST__CUSTOM_FORMS_ENABLED", value.equals("1"));
                }

                // A long narrowed to int keeps only the low 32 bits. Values inside int range pass
                // through unchanged.
                if (key.equals("JobCustomFieldArrivalReminder")) {
                    GC.putPrfInteger("JOB_CF_ARRIVAL_ALERT_2_1", (int) lval);
                    GC.putPrfInteger("LAST_JOB_CF_ARRIVAL_ALERT_2_1", (int) lval);

                }

                if (key.equals("AllowNewEstimate")) {
                    GC.putPrfBoolean("ALLOW_NEWESTIMATES", value.equals("1"));
                    GC.putPrfBoolean("LAST_ALLOW_NEWESTIMATES", value.equals("1"));
                }

                if (key.equals("SendingEstimatesEnabled")) {
                    GC.putPrfBoolean("SENDING_ESTIMATES_ENABLED", value.equals("1"));
                    GC.putPrfBoolean("LAST_SENDING_ESTIMATES_ENABLED", value.equals("1"));
                }
                // Turning on customer custom fields reuses CF_LAST_REFRESH, the stamp shared by
                // all custom-field types. Any type switching on refreshes every enabled
                // custom-field list.
                if (key.equals("AllowCustomerCustomFields")) {
                    if (!GC.getPrfBoolean("ALLOW_CUSTOMER_CF_2_2_1", false) && value.equals("1")){
                        Calendar c = Calendar.getInstance();
                        c.add(Calendar.YEAR, -100);
                        GC.putPrfDate("CF_LAST_REFRESH", c);
                        SysLog.print("WSP=> DeviceSettings: AllowCustomerCustomFields changed, reseted list retrieval time");
                    }
                    GC.putPrfBoolean("ALLOW_CUSTOMER_CF_2_2_1", value.equals("1"));
                    GC.putPrfBoolean("LAST_ALLOW_CUSTOMER_CF_2_2_1", value.equals("1"));
                }
                // No LAST_ copy is written for this flag, and the same holds for several later
                // keys such as JobDaysBack, UseWorkDayHours and the keys after them.
                if (key.equals("AllowLocationCustomFields")) {
                    GC.putPrfBoolean("AllowLocationCustomFields", value.equals("1"));
                }

                if (key.equals("BulletProofEnabled")) {
                    GC.putPrfBoolean("HELP_GUIDE_2_2_1", value.equals("1"));
                    GC.putPrfBoolean("LAST_HELP_GUIDE_2_2_1", value.equals("1"));
                }

                if (key.equals("WonLostEditEstimatesEnabled")) {
                    GC.putPrfBoolean("WON_LOST_EDIT_ESTIMATE_2_4", value.equals("1"));
                    GC.putPrfBoolean("LAST_WON_LOST_EDIT_ESTIMATE_2_4", value.equals("1"));
                }

                if (key.equals("DisplayJobDurationAndPrice")) {
                    GC.putPrfBoolean("DISPLAY_JOB_DURATION_AND_PRICE_2_5", value.equals("1"));
                    GC.putPrfBoolean("LAST_DISPLAY_JOB_DURATION_AND_PRICE_2_5", value.equals("1"));
                }

                if (key.equals("JobSuspendedNotificationEnabled")) {
                    GC.putPrfBoolean("JOB_SUSPENDED_NOTIFICATION_ENABLED_2_5", value.equals("1"));
                    GC.putPrfBoolean("LAST_JOB_SUSPENDED_NOTIFICATION_ENABLED_2_5", value.equals("1"));
                }

                if (key.equals("SupervisorRoleEnabled")) {
                    GC.putPrfBoolean("SUPERVISOR_ROLE_ENABLED_2_5", value.equals("1"));
                    GC.putPrfBoolean("LAST_SUPERVISOR_ROLE_ENABLED_2_5", value.equals("1"));
                }

                if (key.equals("AllowCustomerNotes")) {
                    GC.putPrfBoolean("CUSTOMER_NOTES_ENABLED_2_5", value.equals("1"));
                    GC.putPrfBoolean("LAST_CUSTOMER_NOTES_ENABLED_2_5", value.equals("1"));
                }

                if (key.equals("AllowLocationNotes")) {
                    GC.putPrfBoolean("LOCATION_NOTES_ENABLED_2_5", value.equals("1"));
                    GC.putPrfBoolean("LAST_LOCATION_NOTES_ENABLED_2_5", value.equals("1"));
                }

                if (key.equals("AllowDocsPrintPreview")) {
                    GC.putPrfBoolean("DOCS_PRINT_PREVIEW_2_5", value.equals("1"));
                    GC.putPrfBoolean("LAST_DOCS_PRINT_PREVIEW_2_5", value.equals("1"));
                }


                if (key.equals("DisplayJobLineTotal")) {
                    GC.putPrfBoolean("DisplayJobLineTotal_2_6", value.equals("1"));
                    GC.putPrfBoolean("LAST_DisplayJobLineTotal_2_6", value.equals("1"));
                }
                if (key.equals("DisallowJobTimeBlocksEdit")) {
                    GC.putPrfBoolean("DisallowJobTimeBlocksEdit_2_6", value.equals("1"));
                    GC.putPrfBoolean("LAST_DisallowJobTimeBlocksEdit_2_6", value.equals("1"));
                }
                // The interval is kept in a local and passed to DeviceLocationService after the
                // commit, together with the hours and week days.
                if (key.equals("GeoTrackingInterval")) {
                    GeoTrackingInterval = (int) lval;
                }
                // The value holds hours with a decimal fraction of an hour, converted to hour and
                // minute. For "6.3": hour 6, one fraction digit, 3*60=180, 180/10=18, giving 6:18.
                // For "6.25": 25*60=1500, 1500/100=15, giving 6:15. A value with no dot throws on
                // parts[1], and the catch leaves both locals unchanged.
                if (key.equals("GeoTrackingStartHour")) {
                    try {
                        // value: 6.3
                        String[] parts = value.split("\\.");
                        int hour = Integer.valueOf(parts[0]);
                        int prec = parts[1].length();
                        int numerator = Integer.valueOf(parts[1]) * 60;
                        double dvision = (double)numerator / Math.pow(10, prec);
                        GeoTrackingStartHourMin = (int)Math.round(dvision);
                        // The hour is assigned after the minutes are computed, so a parse failure
                        // never leaves one part updated without the other.
                        GeoTrackingStartHour = hour;

                    } catch (Exception e) {
                        SysLog.print("GeoTrackingStartHour parse error. " + e.getMessage(), false, true);
                    }
                }
                // End time is parsed the same way as the start, so "17.5" becomes 17:30.
                if (key.equals("GeoTrackingEndHour")) {
                    try {
                        String[] parts = value.split("\\.");
                        int hour = Integer.valueOf(parts[0]);
                        int prec = parts[1].length();
                        int numerator = Integer.valueOf(parts[1]) * 60;
                        double dvision = (double)numerator / Math.pow(10, prec);
                        GeoTrackingEndHourMin = (int)Math.round(dvision);
                        GeoTrackingEndHour = hour;

                    } catch (Exception e) {
                        SysLog.print("GeoTrackingEndHour parse error. " + e.getMessage(), false, true);
                    }
                }
                // Each digit present anywhere in the value switches on a day: 1 to 6 map to
                // indexes 0 to 5 and 0 maps to index 6. For example, "1,3,0" sets indexes 0, 2 and
                // 6. The test is contains, so "10" sets both day 1 and day 0. A null value throws,
                // and the earlier array is kept.
                if (key.equals("GeoTrackingWeekDays")) {
                    try {
                        boolean[] weekDays = new boolean[7];
                        if (value.contains("1")) weekDays[0] = true;
                        if (value.contains("2")) weekDays[1] = true;
                        if (value.contains("3")) weekDays[2] = true;
                        if (value.contains("4")) weekDays[3] = true;
                        if (value.contains("5")) weekDays[4] = true;
                        if (value.contains("6")) weekDays[5] = true;
                        if (value.contains("0")) weekDays[6] = true;

                        // The array is swapped in only after all seven checks, so a failure leaves
                        // the previous selection whole.
                        GeoTrackingWeekDays = weekDays;
                    } catch (Exception e) {
                        SysLog.print("GeoTrackingWeekDays parse error. " + e.getMessage(), false, true);
                    }
                }
                if (key.equals("KnowledgeBaseEnabled")) {
                    GC.putPrfBoolean("KnowledgeBaseEnabled_2_6", value.equals("1"));
                    GC.putPrfBoolean("LAST_KnowledgeBaseEnabled_2_6", value.equals("1"));
                }

                if (key.equals("AllowWOMultipleCustomerEmails")) {
                    GC.putPrfBoolean("AllowWOMultipleCustomerEmails_2_6", value.equals("1"));
                    GC.putPrfBoolean("LAST_AllowWOMultipleCustomerEmails_2_6", value.equals("1"));
                }
                if (key.equals("DisallowArriveAtTwoJobs")) {
                    GC.putPrfBoolean("DisallowArriveAtTwoJobs_2_7", value.equals("1"));
                    GC.putPrfBoolean("LAST_DisallowArriveAtTwoJobs_2_7", value.equals("1"));

                }
                if (key.equals("AllowJobHistory")) {
                    GC.putPrfBoolean("AllowJobHistory_2_7", value.equals("1"));
                    GC.putPrfBoolean("LAST_AllowJobHistory_2_7", value.equals("1"));
                }
                if (key.equals("AllowNewProjectVisits")) {
                    GC.putPrfBoolean("AllowNewProjectVisits_2_7", value.equals("1"));
                    GC.putPrfBoolean("LAST_AllowNewProjectVisits_2_7", value.equals("1"));
                }
                if (key.equals("AllowViewCoworkers")) {
                    GC.putPrfBoolean("AllowViewCoworkers_2_7", value.equals("1"));
                    GC.putPrfBoolean("LAST_AllowViewCoworkers_2_7", value.equals("1"));
                }
                if (key.equals("AllowPaymentHistory")) {
                    GC.putPrfBoolean("AllowPaymentHistory_2_7", value.equals("1"));
                    GC.putPrfBoolean("LAST_AllowPaymentHistory_2_7", value.equals("1"));
                }
                if (key.equals("AllowJobLinesCustomFields")) {
                    GC.putPrfBoolean("AllowJobLinesCustomFields_2_7", value.equals("1"));
                    GC.putPrfBoolean("LAST_AllowJobLinesCustomFields_2_7", value.equals("1"));
                }
                if (key.equals("AgreementOnSignatureEnabled")) {
                    GC.putPrfBoolean("AgreementOnSignatureEnabled_2_7", value.equals("1"));
                    GC.putPrfBoolean("LAST_AgreementOnSignatureEnabled_2_7", value.equals("1"));
                }
                if (key.equals("DisplayJobEditor")) {
                    GC.putPrfBoolean("DisplayJobEditor_2_7", value.equals("1"));
                    GC.putPrfBoolean("LAST_DisplayJobEditor_2_7", value.equals("1"));
                }
                if (key.equals("DeviceTeamMembers")) {
                    GC.putPrfString("DeviceTeamMembers_2_7", value);
                    GC.putPrfString("LAST_DeviceTeamMembers_2_7", value);
                }
                if (key.equals("DisplayInFieldPayment")) {
                    GC.putPrfBoolean("DisplayInFieldPayment_2_7", value.equals("1"));
                    GC.putPrfBoolean("LAST_DisplayInFieldPayment_2_7", value.equals("1"));
                }
                // The job day ranges are stored without LAST_ copies and truncated to int.
                if (key.equals("JobDaysBack")) {
                    GC.putPrfInteger("JobDaysBack_2_7", (int) lval);
                }
                if (key.equals("JobDaysFoward")) {
                    GC.putPrfInteger("JobDaysFoward_2_7", (int) lval);
                }
                // The retry limit is stored in both the working and LAST_ keys, like most flags.
                if (key.equals("MaxOperationsRetries")){
                    GC.putPrfInteger("MaxOperationsRetries", (int) lval);
                    GC.putPrfInteger("LAST_MaxOperationsRetries", (int) lval);
                }
                if (key.equals("AllowJobDrawings")){
                    GC.putPrfBoolean("AllowJobDrawings_2_7", value.equals("1"));
                    GC.putPrfBoolean("LAST_AllowJobDrawings_2_7", value.equals("1"));
                }
                if (key.equals("HidePricesAndPaymentForTPBCustomer")){
                    GC.putPrfBoolean("HidePricesAndPaymentForTPBCustomer_2_7", bval);
                    GC.putPrfBoolean("LAST_HidePricesAndPaymentForTPBCustomer_2_7", bval);
                }
                // The payment type is stored and also kept in a local for the check after the
                // loop.
                if (key.equals("CCPaymentType")){
                    paymentType = (int) lval;
                    GC.putPrfInteger("CCPaymentType_2_8", paymentType);
                    GC.putPrfInteger("LAST_CCPaymentType_2_8", paymentType);
                }
                if (key.equals("CCIndustryType")){
                    GC.putPrfString("CCIndustryType_2_8", value);
                    GC.putPrfString("LAST_CCIndustryType_2_8", value);
                }
                if (key.equals("CCXWebID")){
                    GC.putPrfString("CCPXWebID_2_8", value);
                    GC.putPrfString("LAST_CCPXWebID_2_8", value);
                }
                if (key.equals("CCTerminalID")){
                    GC.putPrfString("CCTerminalID_2_8", value);
                    GC.putPrfString("LAST_CCTerminalID_2_8", value);
                }
                // The auth key is stored and also kept in a local, so the post-loop step can move
                // it when the payment type calls for it.
                if (key.equals("CCAuthKey")){
                    GC.putPrfString("CCAuthKey_2_8", value);
                    GC.putPrfString("LAST_CCAuthKey_2_8", value);
                    authKey = value;
                }
                if (key.equals("CCTestMode")){
                    GC.putPrfBoolean("CCTestMode", bval);
                    GC.putPrfBoolean("LAST_CCTestMode", bval);
                }
                if (key.equals("DisplayNoProductsServicesReminder")) {
                    GC.putPrfBoolean("DisplayNoProductsServicesReminder_2_8", bval);
                    GC.putPrfBoolean("LAST_DisplayNoProductsServicesReminder_2_8", bval);
                }
                if (key.equals("JobCustomFieldEmptyOnFinishedReminder")) {
                    GC.putPrfInteger("JobCustomFieldEmptyOnFinishedReminder_2_8", (int) lval);
                    GC.putPrfInteger("LAST_JobCustomFieldEmptyOnFinishedReminder_2_8", (int) lval);

                }
                if (key.equals("JobCustomFieldEmptyOnFinishedPrompt")) {
                    GC.putPrfString("JobCustomFieldEmptyOnFinishedPrompt_2_8", value);
                    GC.putPrfString("LAST_JobCustomFieldEmptyOnFinishedPrompt_2_8", value);
                }

                if (key.equals("JobCustomFieldEmptyOnFinishedReminder2")) {
                    GC.putPrfInteger("JobCustomFieldEmptyOnFinishedReminder2", (int) lval);
                    GC.putPrfInteger("LAST_JobCustomFieldEmptyOnFinishedReminder2", (int) lval);

                }

                if (key.equals("JobCustomFieldEmptyOnFinishedPrompt2")) {
                    GC.putPrfString("JobCustomFieldEmptyOnFinishedPrompt2", value);
                    GC.putPrfString("LAST_JobCustomFieldEmptyOnFinishedPrompt2", value);
                }

                if (key.equals("AllowChangeJobDuration")){
                    GC.putPrfBoolean("AllowChangeJobDuration_2_8", bval);
                    GC.putPrfBoolean("LAST_AllowChangeJobDuration_2_8", bval);
                }
                if (key.equals("HideJobPhonesAndEmail")){
                    GC.putPrfBoolean("HideJobPhonesAndEmail_2_8", bval);
                    GC.putPrfBoolean("LAST_HideJobPhonesAndEmail_2_8", bval);
                }
                if (key.equals("ShowDocumentsHistory")){
                    GC.putPrfBoolean("ShowDocumentsHistory_2_8", bval);
                    GC.putPrfBoolean("LAST_ShowDocumentsHistory_2_8", bval);
                }
                if (key.equals("AllowOnlyOneNewEstimate")){
                    GC.putPrfBoolean("AllowOnlyOneNewEstimate_2_9", bval);
                    GC.putPrfBoolean("LAST_AllowOnlyOneNewEstimate_2_9", bval);
                }
                if (key.equals("AllowAssignTeamToJob")){
                    GC.putPrfBoolean("AllowAssignTeamsSalesRep_2_9", bval);
                    GC.putPrfBoolean("LAST_AllowAssignTeamsSalesRep_2_9", bval);
                }
                if (key.equals("AllowJobPriceLevelSelection")){
                    GC.putPrfBoolean("AllowJobPriceLevelSelection_3_0", bval);
                    GC.putPrfBoolean("LAST_AllowJobPriceLevelSelection_3_0", bval);
                }
                if (key.equals("AllowCreateEstimateFromJob")){
                    GC.putPrfBoolean("AllowCreateEstimateFromJob_3_0", bval);
                    GC.putPrfBoolean("LAST_AllowCreateEstimateFromJob_3_0", bval);
                }
                if (key.equals("JobConfirmationEmailsEnabled")){
                    GC.putPrfBoolean("JobConfirmationEmailsEnabled_3_0", bval);
                    GC.putPrfBoolean("LAST_JobConfirmationEmailsEnabled_3_0", bval);
                }

                // Work-day hours use an enable flag and two integer preferences for the start
                // offset and the duration.
                if (key.equals("UseWorkDayHours")) {
                    GC.putPrfBoolean("WORK_DAY_HOURS_ENABLED", bval);
                }


                if (key.equals("WorkDayStart")) {
                    GC.putPrfInteger("WORK_DAY_HOURS_START_OFFSET", (int) lval);
                }

                if (key.equals("WorkDayDuration")) {
                    GC.putPrfInteger("WORK_DAY_HOURS_DURATION", (int) lval);
                }

                // An empty value, null, or the literal text "null" in any case leaves the base URL
                // as it is. Otherwise a trailing slash is added, so a value ending in "api" is
                // stored ending in "api/". The new base is written both to the controller and to
                // the param object this method uses for its later requests.
                if (key.equals("BackendURL")){
                    if (value != null && value.length() > 0 && !value.toLowerCase().equals("null")){
                        if (!value.endsWith("/"))
                            value += "/";

                        GC.setSBAPIURL(value);
                        data.setUrl(value);
                    }
                }
                if (key.equals("ShowDailyRoute")){
                    GC.putPrfBoolean("DAILY_ROUTE", bval);
                }
                if (key.equals("AllowSplitJobDurationInTimeCards")){
                    GC.putPrfBoolean("ALLOW_SPLIT_JOB_DURATION_IN_TIME_CARDS", bval);
                }

                if (key.equals("UpdateJobStartOnResume")){
                    GC.putPrfBoolean("UPDATE_JOB_START_ON_RESUME", bval);
                }

                if (key.equals("AssignJobTeamOnline")){
                    GC.putPrfBoolean("ASSIGN_JOB_TEAM_ONLINE", bval);
                }
                if (key.equals("JobDaysBackNotFinished")){
                    GC.putPrfInteger("DAYS_BACK_NOT_FINISHED", (int)lval);
                }
                if (key.equals("AllowHourlyServiceQuantitiesUpdateOnJobFinish")) {
                    GC.putPrfBoolean("PRF_ALLOW_HOURLY_SERVICE_QUANTITIES_UPDATE_ON_JOB_FINISH", bval);
                }
                if (key.equals("AllowCustomTimeCardsPeriod")){
                    GC.putPrfBoolean("PRF_ALLOW_CUSTOM_TIME_CARDS_PERIOD", bval);
                }
                // The static change marker is raised whenever this key appears, whatever its
                // value, so it does not show whether the setting actually changed.
                if (key.equals("AllowAnyTimeJobs")){
                    GlobalController.AllowAnytimeJobsChanged = true;
                    GC.putPrfBoolean("PRF_ALLOW_ANYTIME_JOB", bval);
                }

                if (key.equals("ShowCustomerPortal")){
                    GC.putPrfBoolean("PRF_SHOW_CUSTOMER_PORTAL", bval);
                }

                if (key.equals("AllowCustomersGroup")){
                    GC.putPrfBoolean("PRF_ALLOW_CUSTOMERS_GROUP", bval);
                }

                if (key.equals("ShowPromptForFinalVisit")){
                    GC.putPrfBoolean("PRF_SHOW_PROMT_FOR_FINAL_VISIT", bval);
                }

                if (key.equals("CreditCardSwiperSupportEnabled")){
                    GC.putPrfBoolean("CreditCardSwiperSupportEnabled", bval);
                }

                if (key.equals("ShowJobTodos")) {
                    GC.putPrfBoolean("ShowJobToDos", bval);
                }

                if (key.equals("DisallowQuantityChanges")) {
                    GC.putPrfBoolean("DisallowQuantityChanges", bval);
                }
                if (key.equals("IsMarketingCampaignRequiredField")) {
                    GC.putPrfBoolean("isMarketingCampaignRequired", bval);
                }
                if (key.equals("AdvancedCommissionsModuleEnabled")) {
                    GC.putPrfBoolean("AdvancedCommissionsModuleEnabled", bval);
                }

                if (key.equals("DisablePhotoLibrary")) {
                    GC.putPrfBoolean("PhotoLibraryDisabled", bval);
                }

                if (key.equals("SalesRepRequiredForEstimates")) {
                    GC.putPrfBoolean("SalesRepRequiredForEstimates", bval);
                }
                if (key.equals("LostCancelReasonRequired")) {
                    GC.putPrfBoolean("LostCancelReasonRequired", bval);
                }

                if (key.equals("PaymentReceiptEnabled")) {
                    GC.putPrfBoolean("PaymentReceiptEnabled", bval);
                }

                if (key.equals("ShowCompanyDivisions")) {
                    GC.putPrfBoolean("ShowCompanyDivisions", bval);
                }

                if (key.equals("EnableZipCodeSuggest")) {
                    GC.putPrfBoolean("EnableZipCodeSuggest", bval);
                }

                // When log upload is switched off, queued log files are deleted from storage and
                // the SEND_LOG upload rows are cleared. Errors are only printed, so the settings
                // loop carries on. Switching it on triggers nothing extra.
                if (key.equals("LogUploadEnabled")){
                    GC.putPrfBoolean("LogUploadEnabled", bval);
                    if (!bval) {
                        try {
                            Vector<Upload> logs = GC.getDBHelper().dbService().getEnitiesDB(Upload.getSelectLogsSQL(), Upload.class, null);
                            for (Upload upload: logs) {
                                File file = AppGlobal.getInstance().getPictureFile(upload.getFileName());
                                if (file != null) {
                                    file.delete();
                                }
                            }
                            GC.getDBHelper().dbService().executePlainSQL(Upload.getClearSQLByType(Upload.OperType.SEND_LOG));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                // The tax model is set inside a service-ready callback, which may run after this
                // method moves on. The final copy lets the anonymous class capture bval. Global
                // tax maps to model 1, otherwise 0.
                if (key.equals("ShouldGlobalTaxCalculationBeUsed")) {
                    final boolean globalTax = bval;
                    CoreApplication.get().requestService(DeviceSettingService.class, new ServiceRequestResult<DeviceSettingService>() {
                        @Override
                        public void onServiceReady(DeviceSettingService service) {
                            if (globalTax) {
                                service.setTaxModelType(1);
                            } else {
                                service.setTaxModelType(0);
                            }
                        }
                    });
                }

                if (key.equals("TimeSheetsEnabled")) {
                    GC.putPrfBoolean("TimeSheetsEnabled", bval);
                }

                if (key.equals("PricingGroupsEnabled")) {
                    // This requestService overload returns the service directly, so the
                    // pricing-group flag is set right away, unlike the callback used for the tax
                    // model.
                    CoreApplication.get().requestService(JobPartPricingGroupService.class).setPriceGroupsEnabled(bval);
                }
                if (key.equals("CompanyName")) {
                    GC.putPrfString("CompanyName", value);
                }
                if (key.equals("IsTimesheetCustomerRequired")) {
                    GC.putPrfBoolean("TimesheetCustomerRequired", bval);
                }

                if (key.equals("AllowTimeLoggingForAllCustomers")) {
                    GC.putPrfBoolean("AllowTimeLoggingForAllCustomers", bval);
                }
                if (key.equals("CompanyId")) {
                    GC.putPrfLong("CompanyId", lval);
                }
                if (key.equals("ExternalCompanyId")) {
                    GC.putPrfLong("ExternalCompanyId", lval);
                }
                if (key.equals("PastDuePolicy")) {
                    GC.putPrfInteger("PastDuePolicy", (int) lval);
                }

                if (key.equals("IsEquipmentModelRequired")) {
                    GC.putPrfBoolean("IsEquipmentModelRequired", bval);
                }
                if (key.equals("IsEquipmentCategoryRequired")) {
                    GC.putPrfBoolean("IsEquipmentCategoryRequired", bval);
                }
                if (key.equals("UseEquipmentModelList")) {
                    GC.putPrfBoolean("UseEquipmentModelList", bval);
                }
                if (key.equals("AllowEquipmentFrequencyManagement")) {
                    GC.putPrfBoolean("AllowEquipmentFrequencyManagement", bval);
                }

                if (key.equals("CustomFormsEngineVersion")) {
                    GC.putPrfInteger("CustomFormsEngineVersion", (int) lval);
                }
            }
            // For payment type 2, the auth key is held in a static field on GlobalController and
            // the working CCAuthKey_2_8 preference is blanked before the commit.
            if (paymentType == 2) {
                GlobalController.intuitKey = authKey;
                GC.putPrfString("CCAuthKey_2_8", "");
            }
            // The commit comes only after the loop and post-processing end without error. Every
            // later step reads the new values, including the stamps that were pushed back above.
            GC.CommitPreferencesNow();

            // Geo-tracking is configured from the gathered locals. If the geo keys are missing,
            // zeros and an all-false week are passed.
            DeviceLocationService.setSettings(GeoTrackingInterval, GeoTrackingStartHour, GeoTrackingStartHourMin, GeoTrackingEndHour, GeoTrackingEndHourMin, GeoTrackingWeekDays);

            SysLog.print("WSP=> DeviceSettings: setting saved.");
        } catch (NetworkException e){
            throw e;
        } catch (Exception e) {
            GC.lastPreferences();
            SysLog.print("WSP=> error in device settings read: " + e.getMessage());
            return false;
        }

        // The periodic sync trigger runs only on the SB360 backend, and any failure here is
        // ignored.
        try {
            if (GC.IsBackendSB360()) {
                CoreApplication.get().requestService(PeriodicSyncService.class).trigger();
            }
        } catch (Exception e) {
            // ignore since it's optional part
        }

        // Company profiles are fetched on every call, with no freshness stamp. The fetch runs on
        // this thread, while clearing, saving and reloading the cache run later on the DB queue. A
        // null vector skips the save. A failed fetch returns false and skips every later step.
        try {
            final Vector<CompanyProfile> companyProfiles = getEntities (data.getRequestParamsCompanyProfiles(GC), GC, CompanyProfile.class);
            if (companyProfiles != null) {
                GC.getAppController().postDBRunnable(new Runnable() {
                    public void run() {
                        try {
                            // The table and the controller's cached profiles are cleared before
                            // the save, then getCompanyProfiles reloads the cache from the new
                            // rows.
                            GC.getDBHelper().dbService().executePlainSQL(CompanyProfile.getClearSQL());
                            GC.clearCompanyProfiles();
                            GC.getDBHelper().dbService().saveEntitiesToDB(companyProfiles, CompanyProfile.class);
                            GC.getCompanyProfiles();
                        }
                        catch (Exception e) {
                        }
                    }
                });
            }
        } catch (NetworkException e){
            throw e;
        } catch (Exception e) {
            return false;
        }

        // Branches are fetched only on SB360 with branches enabled. Otherwise the table and cache
        // are cleared at once on this thread rather than on the DB queue.
        if (GC.IsBackendSB360() && GC.isCompanyBranchesEnabled()) {
            try {
                final Vector<CompanyBranch> companyBraches = getEntities (data.getRequestParamsBranches(GC), GC, CompanyBranch.class);
                if (companyBraches != null) {
                    GC.getAppController().postDBRunnable(new Runnable() {
                        public void run() {
                            try {
                                GC.getDBHelper().dbService().executePlainSQL(CompanyBranch.getClearSQL());
                                GC.clearCompanyBranches();
                                GC.getDBHelper().dbService().saveEntitiesToDB(companyBraches, CompanyBranch.class);
                                GC.getCompanyBranches();
                            }
                            catch (Exception e) {
                            }
                        }
                    });
                }
            } catch (NetworkException e){
                throw e;
            } catch (Exception e) {
                return false;
            }
        } else {
            GC.getDBHelper().dbService().executePlainSQL(CompanyBranch.getClearSQL());
            GC.clearCompanyBranches();
        }

        // Task sub-statuses, task statuses and the assignee tree are fetched together when the
        // backend is not PBT and TSS_LAST_REFRESH is older than twelve hours. All three runnables
        // set the same stamp, so any one of them saving successfully marks the group as fresh.
        if (!GC.IsBackendPBT() && !GC.isDateYoungEnough("TSS_LAST_REFRESH", StaticListsRetrievalMins)){
            try {
                final Vector<JobSubStatus> statuses = getEntities (data.getRequestParamsActiveSubStatuses(GC), GC, JobSubStatus.class);
                if (statuses != null) {
                    GC.getAppController().postDBRunnable(new Runnable() {
                        public void run() {
                            try {
                                GC.getDBHelper().dbService().executePlainSQL(JobSubStatus.getClearSQL());
                                GC.getDBHelper().dbService().saveEntitiesToDB(statuses, JobSubStatus.class);
                                GC.recash_TaskSubStatuses();
                                GC.putPrfDate("TSS_LAST_REFRESH", Calendar.getInstance());
                            }
                            catch (Exception e) {
                            }
                        }
                    });
                }
            } catch (NetworkException e){
                throw e;
            } catch (Exception e) {
                return false;
            }
            // Task substatus rows are cleared along with task statuses before the statuses are
            // saved. After this list is saved, both tables hold only what this response contains.
            try {
                final Vector<TaskStatus> statuses = getEntities (data.getRequestParamsRetrieveTaskStatusesAndSubStatuses(GC), GC, TaskStatus.class);
                if (statuses != null) {
                    GC.getAppController().postDBRunnable(new Runnable() {
                        public void run() {
                            try {
                                GC.getDBHelper().dbService().executePlainSQL(TaskStatus.getClearSQL());
                                GC.getDBHelper().dbService().executePlainSQL(TaskSubstatus.getClearSQL());
                                GC.getDBHelper().dbService().saveEntitiesToDB(statuses, TaskStatus.class);
                                GC.recashTaskStatuses();
                                GC.putPrfDate("TSS_LAST_REFRESH", Calendar.getInstance());
                            }
                            catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            } catch (NetworkException e){
                throw e;
            } catch (Exception e) {
                return false;
            }
            // This catch swallows every exception, NetworkException included, so an assignee-tree
            // failure never stops the remaining steps.
            try {
                final Vector<TaskAssignee> statuses = getEntities (data.getRequestParamsRetrieveAssigneeTree(GC), GC, TaskAssignee.class);
                if (statuses != null) {
                    GC.getAppController().postDBRunnable(new Runnable() {
                        public void run() {
                            try {
                                GC.getDBHelper().dbService().executePlainSQL(TaskAssignee.getClearSQL());
                                GC.getDBHelper().dbService().saveEntitiesToDB(statuses, TaskAssignee.class);
                                GC.putPrfDate("TSS_LAST_REFRESH", Calendar.getInstance());
                            }
                            catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            } catch (Exception e) {
            }
        }
        else
            SysLog.print("WSP=> DeviceSettings: JobSubStatuses: Not SCEO backend or LAST REFRESH Date Young Enough or Create New Task disabled. Not retrieved");

        // All custom-field types share CF_LAST_REFRESH, so one stale stamp refreshes every enabled
        // type below.
        if (!GC.isDateYoungEnough("CF_LAST_REFRESH", StaticListsRetrievalMins)){
            // Job fields are fetched when job custom fields are allowed, when the arrival alert is
            // above zero, or on the PBT backend. Only when all three fail is the fetch skipped.
            if (!GC.getPrfBoolean("ALLOW_CUSTOM_FIELDS", false) && GC.JobCFArrivalAlert() <= 0 && !GC.IsBackendPBT())
                SysLog.print("WSP=> DeviceSettings: Job CustomFields: Job Custom Fields Disabled AND Job CG Arrival Alert==0. Not retrieved");
            else {
                try {
                    final Vector<CustomField> fields = getEntities(data.getRequestParamsCustomFields(GC, EnumSB.CustomFieldsTypes.Job), GC, CustomField.class);
                    if (fields != null) {
                        GC.getAppController().postDBRunnable(new Runnable() {
                            public void run() {
                                try {
                                    // On PBT, every custom field and value is cleared with the
                                    // PBT-specific statements. Other backends clear only Job-type
                                    // rows, which leaves equipment, customer and other types in
                                    // place.
                                    if (GC.IsBackendPBT()) {
                                        GC.getDBHelper().dbService().executePlainSQL(CustomFieldValue.getClearForPBTSQL());
                                        GC.getDBHelper().dbService().executePlainSQL(CustomField.getClearForPBTSQL());
                                    }
                                    else {
                                        GC.getDBHelper().dbService().executePlainSQL(CustomFieldValue.getClearSQL(EnumSB.CustomFieldsTypes.Job));
                                        GC.getDBHelper().dbService().executePlainSQL(CustomField.getClearByTypeSQL(EnumSB.CustomFieldsTypes.Job));
                                    }
                                    GC.getDBHelper().dbService().saveEntitiesToDB(fields, CustomField.class);
                                    GC.recash_CustomFieldsCash();

                                    GC.putPrfDate("CF_LAST_REFRESH", Calendar.getInstance());
                                    // Logs the stamp that was just written as a readable date.
                                    SysLog.print("DBServ=> XXX " + DateUtils.Cal2Str(GC.getPrfDate("CF_LAST_REFRESH", null)));
                                } catch (Exception e) {
                                }
                            }
                        });
                    }
                } catch (NetworkException e) {
                    throw e;
                } catch (Exception e) {
                    SysLog.print("WSP=> get Job Custom Fields: " + e.getMessage());
                    return false;
                }
            }

            // Equipment custom fields are fetched only when the backend is not PBT and equipment
            // is enabled. After saving, the equipment field cache and the equipment items are both
            // rebuilt.
            if (!GC.IsBackendPBT() && GC.EquipmentEnabled()){
                try {
                    final Vector<CustomField> fields = getEntities (data.getRequestParamsCustomFields(GC, EnumSB.CustomFieldsTypes.Equipment), GC, CustomField.class);
                    if (fields != null) {
                        GC.getAppController().postDBRunnable(new Runnable() {
                            public void run() {
                                try {
                                    GC.getDBHelper().dbService().executePlainSQL(CustomFieldValue.getClearSQL(EnumSB.CustomFieldsTypes.Equipment));
                                    GC.getDBHelper().dbService().executePlainSQL(CustomField.getClearByTypeSQL(EnumSB.CustomFieldsTypes.Equipment));
                                    GC.getDBHelper().dbService().saveEntitiesToDB(fields, CustomField.class);
                                    GC.recash_CustomFieldsEQCash();
                                    GC.recashEquipmentItems();
                                    GC.putPrfDate("CF_LAST_REFRESH", Calendar.getInstance());
                                } catch (Exception e) {
                                }
                            }
                        });
                    }
                } catch (NetworkException e) {
                    throw e;
                } catch (Exception e) {
                    SysLog.print("WSP=> get equipment custom fields: " + e.getMessage());
                    return false;
                }
            }
            else
                SysLog.print("WSP=> DeviceSettings: Equ CustomFields: Not SCEO backend or Equipment Disabled. Not retrieved");

            // When customer custom fields are disabled, the branch below still clears their values
            // and definitions, so no stale rows are left behind.
            if (GC.CustomerCFEnabled()){
                try {
                    final Vector<CustomField> fields = getEntities (data.getRequestParamsCustomFields(GC, EnumSB.CustomFieldsTypes.Customer), GC, CustomField.class);
                    if (fields != null) {
                        GC.getAppController().postDBRunnable(new Runnable() {
                            public void run() {
                                try {
                                    GC.getDBHelper().dbService().executePlainSQL(CustomFieldValue.getClearSQL(EnumSB.CustomFieldsTypes.Customer));
                                    GC.getDBHelper().dbService().executePlainSQL(CustomField.getClearByTypeSQL(EnumSB.CustomFieldsTypes.Customer));
                                    GC.getDBHelper().dbService().saveEntitiesToDB(fields, CustomField.class);
                                    GC.recash_CustomFieldsCuCash();
                                    GC.putPrfDate("CF_LAST_REFRESH", Calendar.getInstance());
                                } catch (Exception e) {
                                }
                            }
                        });
                    }
                } catch (NetworkException e) {
                    throw e;
                } catch (Exception e) {
                    SysLog.print("WSP=> get  Customer Custom Fields: " + e.getMessage());
                    return false;
                }
            }
            else {
                SysLog.print("WSP=> DeviceSettings: Cus CustomFields: not SCEO backend or Customer Custom Fields Disabled. Not retrieved");
                GC.getAppController().postDBRunnable(new Runnable() {
                    public void run() {
                        try {
                            GC.getDBHelper().dbService().executePlainSQL(CustomFieldValue.getClearSQL(EnumSB.CustomFieldsTypes.Customer));
                            GC.getDBHelper().dbService().executePlainSQL(CustomField.getClearByTypeSQL(EnumSB.CustomFieldsTypes.Customer));
                        } catch (Exception e) { }
                    }
                });
            }

            if (GC.LocationCFEnabled()){
                try {
                    // Location fields are requested as LocationAPI but stored as LocationLocal.
                    // Each field's parent type is rewritten before saving, and clearing also
                    // targets LocationLocal, so the delete matches what was saved.
                    final Vector<CustomField> fields = getEntities (data.getRequestParamsCustomFields(GC, EnumSB.CustomFieldsTypes.LocationAPI), GC, CustomField.class);
                    if (fields != null) {
                        GC.getAppController().postDBRunnable(new Runnable() {
                            public void run() {
                                try {
                                    GC.getDBHelper().dbService().executePlainSQL(CustomFieldValue.getClearSQL(EnumSB.CustomFieldsTypes.LocationLocal));
                                    GC.getDBHelper().dbService().executePlainSQL(CustomField.getClearByTypeSQL(EnumSB.CustomFieldsTypes.LocationLocal));
                                    for (CustomField field: fields) {
                                        field.setParentType(EnumSB.CustomFieldsTypes.LocationLocal);
                                    }
                                    GC.getDBHelper().dbService().saveEntitiesToDB(fields, CustomField.class);
                                    GC.putPrfDate("CF_LAST_REFRESH", Calendar.getInstance());
                                } catch (Exception e) {
                                }
                            }
                        });
                    }
                } catch (NetworkException e) {
                    throw e;
                } catch (Exception e) {
                    SysLog.print("WSP=> get  Location Custom Fields: " + e.getMessage());
                    return false;
                }
            }
            else {
                GC.getAppController().postDBRunnable(new Runnable() {
                    public void run() {
                        try {
                            GC.getDBHelper().dbService().executePlainSQL(CustomFieldValue.getClearSQL(EnumSB.CustomFieldsTypes.LocationLocal));
                            GC.getDBHelper().dbService().executePlainSQL(CustomField.getClearByTypeSQL(EnumSB.CustomFieldsTypes.LocationLocal));
                        } catch (Exception e) { }
                    }
                });
            }

            // Product and service field lists are fetched only for ServiceCEO or SB360 with
            // job-line custom fields allowed.
            if ((GC.IsBackendServiceCEO() || GC.IsBackendSB360()) && GC.AllowJobLinesCustomFields()){
                try {
                    final Vector<CustomField> fields = getEntities (data.getRequestParamsCustomFields(GC, EnumSB.CustomFieldsTypes.Products), GC, CustomField.class);
                    if (fields != null) {
                        GC.getAppController().postDBRunnable(new Runnable() {
                            public void run() {
                                try {
                                    // Values are cleared for each returned field id as well as by
                                    // type. This also removes values stored under another type for
                                    // the same field ids.
                                    for (CustomField field: fields)
                                        GC.getDBHelper().dbService().executePlainSQL(CustomFieldValue.getClearByFieldIdSQL(field.getID()));
                                    GC.getDBHelper().dbService().executePlainSQL(CustomFieldValue.getClearSQL(EnumSB.CustomFieldsTypes.Products));
                                    GC.getDBHelper().dbService().executePlainSQL(CustomField.getClearByTypeSQL(EnumSB.CustomFieldsTypes.Products));
                                    GC.getDBHelper().dbService().saveEntitiesToDB(fields, CustomField.class);
                                    GC.recash_CustomFieldsProdCash();
                                    GC.putPrfDate("CF_LAST_REFRESH", Calendar.getInstance());
                                } catch (Exception e) {
                                }
                            }
                        });
                    }
                } catch (NetworkException e) {
                    throw e;
                } catch (Exception e) {
                    SysLog.print("WSP=> get  product Custom Fields: " + e.getMessage());
                    return false;
                }

                // Service fields follow the same steps as product fields, and failures reuse the
                // product log message.
                try {
                    final Vector<CustomField> fields = getEntities (data.getRequestParamsCustomFields(GC, EnumSB.CustomFieldsTypes.Services), GC, CustomField.class);
                    if (fields != null) {
                        GC.getAppController().postDBRunnable(new Runnable() {
                            public void run() {
                                try {
                                    for (CustomField field: fields)
                                        GC.getDBHelper().dbService().executePlainSQL(CustomFieldValue.getClearByFieldIdSQL(field.getID()));
                                    GC.getDBHelper().dbService().executePlainSQL(CustomFieldValue.getClearSQL(EnumSB.CustomFieldsTypes.Services));
                                    GC.getDBHelper().dbService().executePlainSQL(CustomField.getClearByTypeSQL(EnumSB.CustomFieldsTypes.Services));
                                    GC.getDBHelper().dbService().saveEntitiesToDB(fields, CustomField.class);
                                    GC.recash_CustomFieldsServCash();
                                    GC.putPrfDate("CF_LAST_REFRESH", Calendar.getInstance());
                                } catch (Exception e) {
                                }
                            }
                        });
                    }
                } catch (NetworkException e) {
                    throw e;
                } catch (Exception e) {
                    SysLog.print("WSP=> get  product Custom Fields: " + e.getMessage());
                    return false;
                }
            }
            else
                SysLog.print("WSP=> DeviceSettings: P/S CustomFields: Not SCEO backend or jobline Custom Fields Disabled. Not retrieved");
        }
        else
            SysLog.print("WSP=> DeviceSettings: P/S CustomFields: LAST REFRESH Date Young Enough. Not retrieved");

        // Custom forms need both a stale CFORMS_LAST_REFRESH and forms enabled.
        if (!GC.isDateYoungEnough("CFORMS_LAST_REFRESH", StaticListsRetrievalMins) && GC.CustomFormsEnabled()){
            try {
                final Vector<FormJson> fields = getEntities (data.getRequestParamsCustomForms(GC), GC, FormJson.class);
                if (fields != null) {
                    GC.getAppController().postDBRunnable(new Runnable() {
                        public void run() {
                            try {
                                GC.getDBHelper().dbService().executePlainSQL(FormJson.getClearSQL());
                                GC.getDBHelper().dbService().saveEntitiesToDB(fields, FormJson.class);
                                GC.recash_CustomFormsCash();
                                GC.putPrfDate("CFORMS_LAST_REFRESH", Calendar.getInstance());
                            }
                            catch (Exception e) {
                            }
                        }
                    });
                }
            } catch (NetworkException e){
                throw e;
            } catch (Exception e) {
                SysLog.print("WSP=> getCustomForms: " + e.getMessage());
                return false;
            }
        }
        else
            SysLog.print("WSP=> DeviceSettings: CustomForms: LAST REFRESH Date Young Enough || Custom Forms Disabled. Not retrieved");


        // Equipment substatus rows are cleared along with statuses, and the save is done through
        // EquipmentStatus alone.
        if (!GC.isDateYoungEnough("EQS_LAST_REFRESH", StaticListsRetrievalMins) && GC.EquipmentEnabled()){
            try {
                final Vector<EquipmentStatus> fields = getEntities (data.getRequestParamsEquipmentStatuses(GC), GC, EquipmentStatus.class);
                if (fields != null) {
                    GC.getAppController().postDBRunnable(new Runnable() {
                        public void run() {
                            try {
                                GC.getDBHelper().dbService().executePlainSQL(EquipmentStatus.getClearSQL());
                                GC.getDBHelper().dbService().executePlainSQL(EquipmentSubstatus.getClearSQL());
                                GC.getDBHelper().dbService().saveEntitiesToDB(fields, EquipmentStatus.class);
                                GC.recash_EQSSCash();
                                GC.putPrfDate("EQS_LAST_REFRESH", Calendar.getInstance());
                            }
                            catch (Exception e) {
                            }
                        }
                    });
                }
            } catch (NetworkException e){
                throw e;
            } catch (Exception e) {
                SysLog.print("WSP=> getEquipmentStatuses: " + e.getMessage());
                return false;
            }
        }
        else
            SysLog.print("WSP=> DeviceSettings: equipment statuses: Not SCEO backend or LAST REFRESH Date Young Enough or Equipment Disabled. Not retrieved");

        // Note codes are needed only when either won or lost notes are taken, and only the
        // ServiceCEO backend fetches them.
        boolean canCall = GC.CeoTakeWonNotes() || GC.CeoTakeLossNotes();
        if (GC.IsBackendServiceCEO() && !GC.isDateYoungEnough("NOTE_CODES_LAST_REFRESH", StaticListsRetrievalMins) && canCall){
            try {
                final Vector<CeoNoteCodes> fields = getEntities (data.getRequestParamsCeoNoteCodes(GC), GC, CeoNoteCodes.class);
                if (fields != null) {
                    GC.getAppController().postDBRunnable(new Runnable() {
                        public void run() {
                            try {
                                GC.getDBHelper().dbService().executePlainSQL(CeoNoteCodes.getClearSQL());
                                GC.getDBHelper().dbService().saveEntitiesToDB(fields, CeoNoteCodes.class);
                                GC.putPrfDate("NOTE_CODES_LAST_REFRESH", Calendar.getInstance());
                            }
                            catch (Exception e) {
                            }
                        }
                    });
                }
            } catch (NetworkException e){
                throw e;
            } catch (Exception e) {
                SysLog.print("WSP=> getNoteCodes: " + e.getMessage());
                return false;
            }
        }
        else
            SysLog.print("WSP=> DeviceSettings: note codes: Not SCEO backend or LAST REFRESH Date Young Enough or (CeoTakeWonNotes and CeoTakeLossNotes) Disabled. Not retrieved");

        // Price levels are fetched only for ServiceCEO, twelve hours apart.
        if (GC.IsBackendServiceCEO() && !GC.isDateYoungEnough("PRICE_LEVELS_LAST_REFRESH", StaticListsRetrievalMins)){
            try {
                final Vector<PriceLevel> fields = getEntities (data.getRequestParamsPriceLevels(GC), GC, PriceLevel.class);
                if (fields != null) {
                    GC.getAppController().postDBRunnable(new Runnable() {
                        public void run() {
                            try {
                                GC.getDBHelper().dbService().executePlainSQL(PriceLevel.getClearSQL());
                                GC.getDBHelper().dbService().saveEntitiesToDB(fields, PriceLevel.class);
                                GC.recash_PriceLevelsCache();
                                GC.putPrfDate("PRICE_LEVELS_LAST_REFRESH", Calendar.getInstance());
                            }
                            catch (Exception e) {
                            }
                        }
                    });
                }
            } catch (NetworkException e){
                throw e;
            } catch (Exception e) {
                SysLog.print("WSP=> getCeoPriceLevel: " + e.getMessage());
                return false;
            }
        }
        else
            SysLog.print("WSP=> DeviceSettings: price levels: Not SCEO backend or LAST REFRESH Date Young Enough. Not retrieved");

        // Teams have no freshness stamp. They are fetched on every call when the supervisor role
        // is on, or on ServiceCEO with a sales rep assigned.
        if (GC.SupervisorRoleEnabled() || (GC.IsBackendServiceCEO() && GC.DeviceSalesRepAssigned())){
            try {
                final Vector<Team> fields = getEntities (data.getRequestParamsTeams(GC), GC, Team.class);
                if (fields != null) {
                    GC.getAppController().postDBRunnable(new Runnable() {
                        public void run() {
                            try {
                                GC.getDBHelper().dbService().executePlainSQL(Team.getClearSQL());
                                GC.getDBHelper().dbService().saveEntitiesToDB(fields, Team.class);
                                GC.recash_TeamsCash();
                                // save completed, now need to update preferences if some of them empty
                                String superTeams = "";
                                String allTeams = "";
                                if (!OtherUtils.vempty(fields)){
                                    for (int i = 0; i < fields.size(); i++) {
                                        Team t = fields.elementAt(i);
                                        allTeams += StringUtilis.dressIdTag(t.getTeamID());
                                        if (t.isSupervisorTeam())
                                            superTeams += StringUtilis.dressIdTag(t.getTeamID());
                                    }
                                }
                                if (GC.SupervisorRoleEnabled() && !OtherUtils.vempty(fields) && StringUtilis.strEqual("x", GC.getPrfString("SUPERVISOR_ROLE_TEAMS_v2", "x")))
                                    GC.putPrfString("SUPERVISOR_ROLE_TEAMS_v2", superTeams);
                                if (GC.DeviceSalesRepAssigned() && !OtherUtils.vempty(fields) && StringUtilis.strEqual("x", GC.getPrfString("SALESREP_ROLE_TEAMS_v2", "x"))) {
                                    allTeams += StringUtilis.dressIdTag(0L);
                                    GC.putPrfString("SALESREP_ROLE_TEAMS_v2", allTeams);
                                }
                            }
                            catch (Exception e) {
                            }
                        }
                    });
                }
            } catch (NetworkException e){
                throw e;
            } catch (Exception e) {
                SysLog.print("WSP=> getCeoTeam: " + e.getMessage());
                return false;
            }
        }
        else
            SysLog.print("WSP=> DeviceSettings: Supervisor teams: Not SCEO backend or Supervisor Role disabled. Not retrieved");

        if (!GC.IsBackendPBT() && !GC.isDateYoungEnough("MARKETING_CODES_LAST_REFRESH", StaticListsRetrievalMins)){
            try {
                final Vector<MarketingCode> fields = getEntities (data.getRequestParamsMarketingCodes(GC), GC, MarketingCode.class);
                if (fields != null) {
                    GC.getAppController().postDBRunnable(new Runnable() {
                        public void run() {
                            try {
                                GC.getDBHelper().dbService().executePlainSQL(MarketingCode.getClearSQL());
                                GC.getDBHelper().dbService().saveEntitiesToDB(fields, MarketingCode.class);
                                GC.recash_MarketingCodeCash();
                                GC.putPrfDate("MARKETING_CODES_LAST_REFRESH", Calendar.getInstance());
                            }
                            catch (Exception e) {
                            }
                        }
                    });
                }
            } catch (NetworkException e){
                throw e;
            } catch (Exception e) {
                SysLog.print("WSP=> getMarketingCode: " + e.getMessage());
                return false;
            }
        }
        else
            SysLog.print("WSP=> DeviceSettings: Marketing Code: Not SCEO backend or LAST REFRESH Date Young Enough. Not retrieved");

        // Tax types carry their tax codes. All three type flags are first set to false, then types
        // with id 1, 2 or 3 set their name and enabled state. Ids outside 1 to 3 still have their
        // codes saved.
        if (!GC.IsBackendPBT() && !GC.isDateYoungEnough("TAX_CODES_LAST_REFRESH", StaticListsRetrievalMins)){
            try {
                final Vector<TaxType> fields = getEntities (data.getRequestParamsTaxCodes(GC), GC, TaxType.class);
                if (fields != null) {
                    GC.getAppController().postDBRunnable(new Runnable() {
                        public void run() {
                            try {
                                GC.getDBHelper().dbService().executePlainSQL(TaxCode.getClearSQL());

                                GC.putPrfBoolean("TaxType1Enabled_2_7", false);
                                GC.putPrfBoolean("TaxType2Enabled_2_7", false);
                                GC.putPrfBoolean("TaxType3Enabled_2_7", false);
                                for (int i = 0; i < fields.size(); i++) {
                                    TaxType tt = fields.elementAt(i);
                                    if (tt.getTaxTypeId() == 1) {
                                        GC.putPrfString("TaxType1Name_2_7", tt.getTaxTypeName());
                                        GC.putPrfBoolean("TaxType1Enabled_2_7", tt.isEnabled());
                                    } else
                                        if (tt.getTaxTypeId() == 2){
                                            GC.putPrfString("TaxType2Name_2_7", tt.getTaxTypeName());
                                            GC.putPrfBoolean("TaxType2Enabled_2_7", tt.isEnabled());
                                        }
                                        else
                                            if (tt.getTaxTypeId() == 3){
                                                GC.putPrfString("TaxType3Name_2_7", tt.getTaxTypeName());
                                                GC.putPrfBoolean("TaxType3Enabled_2_7", tt.isEnabled());
                                            }
                                    // Codes are saved and the cache rebuilt once per tax type.
                                    // After the loop the table holds the codes of every returned
                                    // type, since it was cleared only once before the loop.
                                    GC.getDBHelper().dbService().saveEntitiesToDB(tt.TaxCodes, TaxCode.class);
                                    GC.recash_TaxCodeCash();
                                }
                                GC.putPrfDate("TAX_CODES_LAST_REFRESH", Calendar.getInstance());
                            }
                            catch (Exception e) {
                            }
                        }
                    });
                }
            } catch (NetworkException e){
                throw e;
            } catch (Exception e) {
                SysLog.print("WSP=> getTaxCode: " + e.getMessage());
                return false;
            }
        }
        else
            SysLog.print("WSP=> DeviceSettings: Tax Codes: Not SCEO backend or LAST REFRESH Date Young Enough. Not retrieved");

        if (GC.AgreementOnSignatureEnabled()){
            if (!GC.isDateYoungEnough("AGREEMENT_TEXTS_LAST_REFRESH", StaticListsRetrievalMins)){
                try {
                    // Agreement texts bypass getEntities, so no local session check or
                    // checkSession runs here. A failed result throws a plain Exception, which the
                    // catch turns into false.
                    WSResult result = getService().reqSendAPIRequest(data.getRequestParamsGetAgreementTexts(GC));
                    if (!result.isSuccess())
                        throw new Exception();
                    else
                    if ((result != null) && result.isSuccess() && (result.getData() instanceof JSONArray)) {
                        JSONArray array = (JSONArray) result.getData();
                        for (int i = 0; i < array.length(); i++) {
                            String key = JSONHelper.getOptionalStringValue(array.getJSONObject(i), "key");
                            String value = JSONHelper.getOptionalStringValue(array.getJSONObject(i), "value");

                            // Only two keys are read: one text for work orders and one for
                            // estimates. Other keys are ignored.
                            if (key.equals("WorkOrderCustomerAgreement"))
                                GC.putPrfString("AGREEMENT_TEXT_WO", value);
                            if (key.equals("EstimateCustomerAgreement"))
                                GC.putPrfString("AGREEMENT_TEXT_EST", value);
                        }
                        // The stamp advances only when the payload was an array, even if neither
                        // key was present.
                        GC.putPrfDate("AGREEMENT_TEXTS_LAST_REFRESH", Calendar.getInstance());
                    }
                } catch (NetworkException e){
                    throw e;
                } catch (Exception e) {
                    SysLog.print("WSP=> GetAgreementTexts: " + e.getMessage());
                    return false;
                }
            }
            else
                SysLog.print("WSP=> DeviceSettings: Agreement Texts: LAST REFRESH Date Young Enough. Not retrieved");
        }
        else
            SysLog.print("WSP=> DeviceSettings: Agreement Texts: Not SCEO backend or Agreement On Signature disabled. Not retrieved");

        // Customer subtypes, notes templates and employees follow below with the same gated
        // clear-then-save pattern, each under its own stamp.
        if (!GC.IsBackendPBT() && !GC.isDateYoungEnough("CUSTOMER_SUBTYPES_LAST_REFRESH", StaticListsRetrievalMins)){
            try {
                final Vector<CustomerSubType> fields = getEntities (data.getRequestParamsCustomerSubTypes(GC), GC, CustomerSubType.class);
                if (fields != null) {
                    GC.getAppController().postDBRunnable(new Runnable() {
                        public void run() {
                            try {
                                GC.getDBHelper().dbService().executePlainSQL(CustomerSubType.getClearSQL());
                                GC.getDBHelper().dbService().saveEntitiesToDB(fields, CustomerSubType.class);
                                GC.recash_CustomerSubTypesCash();
                                GC.putPrfDate("CUSTOMER_SUBTYPES_LAST_REFRESH", Calendar.getInstance());
                            }
                            catch (Exception e) {
                            }
                        }
                    });
                }
            } catch (NetworkException e){
                throw e;
            } catch (Exception e) {
                SysLog.print("WSP=> getCustomerSubTypes: " + e.getMessage());
                return false;
            }
        }
        else
            SysLog.print("WSP=> DeviceSettings: CustomerSubTypes: Not SCEO backend or LAST REFRESH Date Young Enough. Not retrieved");

        if (!GC.IsBackendPBT() && !GC.isDateYoungEnough("NT_LAST_REFRESH", StaticListsRetrievalMins)){
            try {
                final Vector<NotesTemplate> fields = getEntities (data.getRequestParamsNotesTemplates(GC), GC, NotesTemplate.class);
                if (fields != null) {
                    GC.getAppController().postDBRunnable(new Runnable() {
                        public void run() {
                            try {
                                GC.getDBHelper().dbService().executePlainSQL(NotesTemplate.getClearSQL());
                                GC.getDBHelper().dbService().saveEntitiesToDB(fields, NotesTemplate.class);
                                GC.recash_NotesTemplatesCash();
                                GC.putPrfDate("NT_LAST_REFRESH", Calendar.getInstance());
                            }
                            catch (Exception e) {
                            }
                        }
                    });
                }
            } catch (NetworkException e){
                throw e;
            } catch (Exception e) {
                SysLog.print("WSP=> NotesTemplates: " + e.getMessage());
                return false;
            }
        }
        else
            SysLog.print("WSP=> DeviceSettings: Notes Templates: Not SCEO backend or LAST REFRESH Date Young Enough. Not retrieved");

        // A sales-rep change in the settings loop pushes EMPL_LAST_REFRESH back, which makes this
        // block run on the same call.
        if (!GC.IsBackendPBT() && !GC.isDateYoungEnough("EMPL_LAST_REFRESH", StaticListsRetrievalMins)){
            try {
                final Vector<Employee> empls = getEntities (data.getRequestEmployees(GC), GC, Employee.class);
                if (empls != null) {
                    GC.getAppController().postDBRunnable(new Runnable() {
                        public void run() {
                            try {
                                GC.getDBHelper().dbService().executePlainSQL(Employee.getClearSQL());
                                GC.getDBHelper().dbService().saveEntitiesToDB(empls, Employee.class);
                                // Both the employee cache and the sales-rep cache are rebuilt from
                                // the new rows.
                                GC.recash_EmployeesCash();
                                GC.recash_EmployeesSalesRepsCash();
                                GC.putPrfDate("EMPL_LAST_REFRESH", Calendar.getInstance());
                            }
                            catch (Exception e) {
                            }
                        }
                    });
                }
            } catch (NetworkException e){
                throw e;
            } catch (Exception e) {
                SysLog.print("WSP=> getEmployees: " + e.getMessage());
                return false;
            }
        }
        else
            SysLog.print("WSP=> DeviceSettings: Not SCEO backend or getEmployees LAST REFRESH Date Young Enough. Not retrieved");

        // The remaining requests use NetworkService directly. They sit outside any try, so their
        // exceptions propagate out of this method unchanged.
        NetworkService networkService = CoreApplication.get().requestService(NetworkService.class);

        // Entry codes and tags are requested and saved before the time sheets themselves.
        if (GC.isTimeSheetsEnabled()) {
            TimeSheetService timeSheetService = CoreApplication.get().requestService(TimeSheetService.class);

            RetrieveTimeSheetEntryCodesRequest request = new RetrieveTimeSheetEntryCodesRequest();
            RetrieveTimeSheetEntryCodesRequest.RetrieveTimeSheetEntryCodesResponse timeSheetEntryCodesResponse = networkService.makeRequest(request, RetrieveTimeSheetEntryCodesRequest.RetrieveTimeSheetEntryCodesResponse.class);

            RetrieveTimeSheetEntryTagsRequest tagsRequest = new RetrieveTimeSheetEntryTagsRequest();
            RetrieveTimeSheetEntryTagsRequest.RetrieveTimeSheetEntryTagsResponse tagsResponse = networkService.makeRequest(tagsRequest, RetrieveTimeSheetEntryTagsRequest.RetrieveTimeSheetEntryTagsResponse.class);

            timeSheetService.saveEntryCodes(timeSheetEntryCodesResponse.getCodes());
            timeSheetService.saveEntryTags(tagsResponse.getTags());

            RetrieveTimeSheetsRequest retrieveTimeSheetsRequest = new RetrieveTimeSheetsRequest();
            RetrieveTimeSheetsRequest.RetrieveTimeSheetsResponse retrieveTimeSheetsResponse = networkService.makeRequest(retrieveTimeSheetsRequest, RetrieveTimeSheetsRequest.RetrieveTimeSheetsResponse.class);

            // Time sheets are saved together with the map from sheet id to entries, as one call.
            timeSheetService.saveTimeSheetsAndEntries(retrieveTimeSheetsResponse.getTimeSheets(), retrieveTimeSheetsResponse.getTimeSheetIdToEntryMap());
        }

        if (GC.IsBackendSB360()) {
            RetrieveCustomActionsRequest customActionsRequest = new RetrieveCustomActionsRequest();
            RetrieveCustomActionsRequest.RetrieveCustomActionsResponse customActionsResponse = networkService.makeRequest(customActionsRequest, RetrieveCustomActionsRequest.RetrieveCustomActionsResponse.class);

            // Custom actions are saved only when the response reports API success, so a failed
            // response leaves the stored actions untouched.
            if (customActionsResponse.isApiSuccess()) {
                CustomActionService customActionService = CoreApplication.get().requestService(CustomActionService.class);
                customActionService.saveCustomActions(customActionsResponse.getCustomActions());
            }
        }

        // PBT stops here. Other backends return whatever readTCSettings returns, so a time-card
        // failure makes the whole settings read report false.
        if (!GC.IsBackendPBT())
            return readTCSettings(data, GC, true);
        else
            return true;
    }


    /**
     * Refreshes time-card roles and codes, then team members, each behind its own twelve-hour
     * stamp. With forSettings true the database work is posted to the DB queue; with false it runs
     * on the calling thread before the method returns. Returns true when time cards are disabled
     * or both lists are fresh. NetworkException passes through, and other fetch errors return
     * false.
     */
    public boolean readTCSettings(SystemWSParam data, GlobalController GC, boolean forSettings) throws NetworkException {
        if (GC.TimeCardsEnabled()){
            if (!GC.isDateYoungEnough("TCS_LAST_REFRESH", StaticListsRetrievalMins)){

                try {
                    // An empty response makes elementAt(0) throw. The generic catch logs it and
                    // returns false without touching the tables.
                    TimeCardSettings tcs = (TimeCardSettings) getEntities(data.getRequestTimeCardSettings(GC), GC, TimeCardSettings.class).elementAt(0);
                    if (tcs != null) {
                        if (forSettings) {
                            GC.getAppController().postDBRunnable(new Runnable() {
                                public void run() {
                                    try {
                                        // Roles and codes are cleared and saved together, then
                                        // both caches are rebuilt before the stamp advances.
                                        GC.getDBHelper().dbService().executePlainSQL(TimeCardRole.getClearSQL());
                                        GC.getDBHelper().dbService().executePlainSQL(TimeCardCode.getClearSQL());
                                        GC.getDBHelper().dbService().saveEntitiesToDB(tcs.TimeCardRoles, TimeCardRole.class);
                                        GC.getDBHelper().dbService().saveEntitiesToDB(tcs.TimeCardCodes, TimeCardCode.class);
                                        GC.recash_TimeCardCodesCash();
                                        GC.recash_TimeCardRolesCash();
                                        GC.putPrfDate("TCS_LAST_REFRESH", Calendar.getInstance());
                                    }
                                    catch (Exception e) {
                                    }
                                }
                            });
                        }
                        else {
                            // The inline branch runs the same sequence as the posted one, but any
                            // error is swallowed and the stamp stays old.
                            try {
                                GC.getDBHelper().dbService().executePlainSQL(TimeCardRole.getClearSQL());
                                GC.getDBHelper().dbService().executePlainSQL(TimeCardCode.getClearSQL());
                                GC.getDBHelper().dbService().saveEntitiesToDB(tcs.TimeCardRoles, TimeCardRole.class);
                                GC.getDBHelper().dbService().saveEntitiesToDB(tcs.TimeCardCodes, TimeCardCode.class);
                                GC.recash_TimeCardCodesCash();
                                GC.recash_TimeCardRolesCash();
                                GC.putPrfDate("TCS_LAST_REFRESH", Calendar.getInstance());
                            } catch (Exception e) {
                            }
                        }
                    }
                } catch (NetworkException e){
                    throw e;
                } catch (Exception e) {
                    SysLog.print("WSP=> getTimeCardSettings: " + e.getMessage());
                    return false;
                }
            }
            else
                SysLog.print("WSP=> DeviceSettings: TimeCardSettings LAST REFRESH Date Young Enough. Not retrieved");

            if (!GC.isDateYoungEnough("TM_LAST_REFRESH", StaticListsRetrievalMins)){
                try {
                    final Vector<EmployeeMyTeam> empls = getEntities (data.getRequestTeamMembers(GC), GC, EmployeeMyTeam.class);
                    if (empls != null) {
                        if (forSettings) {
                            GC.getAppController().postDBRunnable(new Runnable() {
                                public void run() {
                                    try {
                                        GC.getDBHelper().dbService().executePlainSQL(EmployeeMyTeam.getClearSQL());
                                        GC.getDBHelper().dbService().saveEntitiesToDB(empls, EmployeeMyTeam.class);
                                        GC.recash_TeamMembersCash();
                                        // If no active time-card employee is stored (-1), or the
                                        // stored one is missing from the refreshed team, the first
                                        // team member becomes active. An empty team makes
                                        // elementAt(0) throw, and the catch leaves TM_LAST_REFRESH
                                        // unchanged, so the fetch repeats next time.
                                        long TCEmplID = GC.getPrfLong("TC_ACTIVE_EMPLOYEE_ID", -1);
                                        SysLog.print("WSP=> DeviceSettings: TCEmplID=" + TCEmplID);
                                        SysLog.print("WSP=> DeviceSettings: GC.getTeamMemeberCash(TCEmplID)==null: " + (GC.getTeamMemeberCash(TCEmplID) == null));
                                        if (TCEmplID < 0 || GC.getTeamMemeberCash(TCEmplID) == null) {
                                            EmployeeMyTeam mem = (EmployeeMyTeam) GC.get_TeamMembersCash().elementAt(0);
                                            long newTCEmplID = mem.getEmployeeID();
                                            GC.putPrfLong("TC_ACTIVE_EMPLOYEE_ID", newTCEmplID);
                                            SysLog.print("WSP=> DeviceSettings: NEW! TCEmplID=" + newTCEmplID);
                                        }
                                        GC.putPrfDate("TM_LAST_REFRESH", Calendar.getInstance());
                                    }
                                    catch (Exception e) {}
                                }
                            });
                        } else {
                            try {
                                GC.getDBHelper().dbService().executePlainSQL(EmployeeMyTeam.getClearSQL());
                                GC.getDBHelper().dbService().saveEntitiesToDB(empls, EmployeeMyTeam.class);
                                GC.recash_TeamMembersCash();
                                long TCEmplID = GC.getPrfLong("TC_ACTIVE_EMPLOYEE_ID", -1);
                                SysLog.print("WSP=> DeviceSettings: TCEmplID=" + TCEmplID);
                                SysLog.print("WSP=> DeviceSettings: GC.getTeamMemeberCash(TCEmplID)==null: " + (GC.getTeamMemeberCash(TCEmplID)==null));
                                if (TCEmplID < 0 || GC.getTeamMemeberCash(TCEmplID) == null) {
                                    EmployeeMyTeam mem = (EmployeeMyTeam) GC.get_TeamMembersCash().elementAt(0);
                                    long newTCEmplID = mem.getEmployeeID();
                                    GC.putPrfLong("TC_ACTIVE_EMPLOYEE_ID", newTCEmplID);
                                    SysLog.print("WSP=> DeviceSettings: NEW! TCEmplID=" + newTCEmplID);
                                }
                                GC.putPrfDate("TM_LAST_REFRESH", Calendar.getInstance());
                            } catch (Exception e) {
                            }
                        }
                    }
                } catch (NetworkException e){
                    throw e;
                } catch (Exception e) {
                    SysLog.print("WSP=> getTeamMembers: " + e.getMessage());
                    return false;
                }
            }
            else
                SysLog.print("WSP=> DeviceSettings: TeamMembers LAST REFRESH Date Young Enough. Not retrieved");
        }

        return true;
    }

    @Override
    public void getAppVersion (SystemWSParam data, GlobalController GC) throws Exception {
        // The version is cleared before the request, so any failure leaves NEWEST_VERSION empty
        // rather than stale.
        GC.putPrfString("NEWEST_VERSION", "");
        try {
            String request = data.getRequestParamsAppVersion();
            WSResult result = getService().reqSendAPIRequest(request);
            // Only a successful String payload is stored. Other payload types leave the empty
            // value in place.
            if ((result != null) && result.isSuccess() && (result.getData() instanceof String)) {
                String data0 = (String) result.getData();
                GC.putPrfString("NEWEST_VERSION", data0);
            }
        } catch (Exception e) {
            throw new Exception(e.getMessage());
        }
        return;
    }

    /**
     * Posts data and inflates each array element into a new instance of cs. cs needs a public
     * constructor taking a boolean, and it is called with false. A failed result throws a plain
     * Exception with the server message; this overload does not map receive errors to
     * NetworkException. A null or JSON-null payload returns an empty vector, and any other
     * non-array payload throws.
     */
    public <T extends WSParam & IPostRequest> Vector getEntities (T data, GlobalController GC, Class cs) throws Exception {
        if (!GC.checkSession()){
            throw new Exception("Local session is over! getEntities of " + cs.toString());
        }

        WSResult result;
        try {
            result = getService().reqSendAPIPost(data);
        } catch (Exception e) {
            // Transport exceptions set the API-call error flag and are rethrown with only the
            // message.
            GC.setAPICallError(true);
            SysLog.print("<=WSP=> Error: " + e.getMessage());
            throw new Exception(e.getMessage());
        }
        if (!checkSession(result, GC)){
            GC.invokeRelogin();
            throw new Exception("Session expired!!");
        }
        // The constructor is looked up before the success check, so a class without a boolean
        // constructor fails with a reflection exception even when the server reported an error.
        Constructor ctor = cs.getConstructor(boolean.class);
        Object[] ig = new Object[1];
        ig[0] = false;
        if (!result.isSuccess())
            throw new Exception(result.getErrorMessage());
        if ((result.getData() instanceof JSONArray)) {
            Vector items = new Vector();
            JSONArray array = (JSONArray) result.getData();
            IEntity item = null;
            for (int i = 0; i < array.length(); i++)
                try {
                    // On SB360, each array element for the custom-field class is a customer
                    // holding a CustomFields array. Every inner field becomes one item whose
                    // parent is that CustomerId. For example, [{CustomerId:5, CustomFields:[a,b]}]
                    // yields two items with parent 5.
                    if (StringUtilis.isClass(CustomField.SB360CustomField.class, cs) && GC.IsBackendSB360()) {
                        JSONObject jObj = array.getJSONObject(i);
                        JSONArray customFields = jObj.getJSONArray("CustomFields");
                        for (int j = 0; j < customFields.length(); j++) {
                            item = (IEntity) ctor.newInstance(ig);
                            item.inflateJSON(customFields.getJSONObject(j));
                            ((CustomField)item).setParentId(jObj.getLong("CustomerId"));
                            items.addElement(item);
                        }
                    } else {
                        item = (IEntity) ctor.newInstance(ig);
                        item.inflateJSON(array.getJSONObject(i));
                        items.addElement(item);
                    }
                } catch (JSONException e) {
                    SysLog.print("WSP=> Error: " + e.getMessage());
                    SysLog.print("WSP=> Error in WebServicePresenter." + StringUtilis.getClassName(cs) + ": " + e.getMessage());
                }
            return items;
        }
        // Both Java null and JSONObject.NULL count as an empty list.
        if ((result.getData() != null) && (result.getData() != JSONObject.NULL))
            throw new Exception("Result data is not JSONArray");
        return new Vector();
    }

    /**
     * Builds a plain GET for the URL and reads the response with the streaming parser below.
     */
    public <T extends Entity2> Vector<T> getEntities2(String url,
                                                      GlobalController GC, Class<T> theClass) throws Exception {
        Request request = new Request.Builder().url(url).build();
        return getEntities(request, theClass, GC);
    }

    public <T extends WSParam & IPostRequest, TT extends Entity2> Vector<TT> getEntities2(T data,
                                                                                        GlobalController GC, Class<TT> theClass) throws Exception {

        // Builds a form-encoded POST. The URL comes from getRequestParams(null) and the body from
        // data.getBody(), which is written each time the body is sent.
        Request request = new Request.Builder().url(data.getRequestParams(null)).post(new RequestBody() {
            @Override
            public MediaType contentType() {
                return MediaType.parse("application/x-www-form-urlencoded");
            }

            @Override
            public void writeTo(BufferedSink bufferedSink) throws IOException {
                bufferedSink.write(data.getBody());
            }
        }).build();

        return getEntities(request, theClass, GC);
    }

    /**
     * Streams the response instead of building a JSONArray. It expects a top-level object, parses
     * only the member named "data" (compared in lower case) as an array, and skips every other
     * member. Each element is read by the entity's inflateFromReader, which must consume exactly
     * one value. No checkSession runs on this path. Any exception, parse errors included, sets the
     * API-call error flag and is rethrown with only its message.
     */
    private <T extends Entity2> Vector<T> getEntities(Request request, Class<T> cs, GlobalController GC) throws Exception{
        Vector<T> items = new Vector<>();

        if (!GC.checkSession()){
                throw new Exception("Local session is over! getEntities of " + cs.toString());
        }
        try {
            // try-with-resources closes the response even when parsing throws partway through.
            try (Response response = AndroidWebService.HttpClient.newCall(request).execute()) {
                JsonReader reader = new JsonReader(response.body().charStream());

                reader.beginObject();
                while (reader.hasNext()) {
                    String name = reader.nextName();
                    if (name.toLowerCase().equals("data")) {
                        reader.beginArray();
                        while (reader.hasNext()) {
                            // On SB360 the custom-field class is flattened from customer objects,
                            // as in the tree-based path. Null properties are skipped before name
                            // matching. CustomerId may come after CustomFields, so parent ids are
                            // applied only after the whole object has been read.
                            if (StringUtilis.isClass(CustomField.SB360CustomField.class, cs) && GC.IsBackendSB360()) {
                                long customerId = 0;
                                Vector<CustomField.SB360CustomField> sb360CustomFields = new Vector<>();
                                reader.beginObject();
                                while (reader.hasNext()) {
                                    String jsonName = reader.nextName();
                                    JsonToken token = reader.peek();
                                    if (token == JsonToken.NULL) {
                                        reader.skipValue();
                                        continue;
                                    }
                                    if (jsonName.equals("CustomFields")) {
                                        reader.beginArray();
                                        while (reader.hasNext()) {
                                            CustomField.SB360CustomField sb360CustomField = new CustomField.SB360CustomField();
                                            sb360CustomField.inflateFromReader(reader);
                                            sb360CustomFields.add(sb360CustomField);
                                        }
                                        reader.endArray();
                                    } else if (jsonName.equals("CustomerId")) {
                                        customerId = reader.nextLong();
                                    } else {
                                        reader.skipValue();
                                    }
                                }
                                reader.endObject();

                                for (CustomField.SB360CustomField sb360CustomField : sb360CustomFields) {
                                    sb360CustomField.setParentId(customerId);
                                    items.add((T) sb360CustomField);
                                }
                            } else {
                                // Other classes need an accessible no-argument constructor,
                                // because newInstance calls it.
                                T item = cs.newInstance();
                                item.inflateFromReader(reader);
                                items.add(item);
                            }
                        }
                        reader.endArray();
                    } else {
                        reader.skipValue();
                    }
                }
                reader.endObject();
                reader.close();
            }
            return items;
        } catch (Exception e) {
            GC.setAPICallError(true);
            SysLog.print("<=WSP=> Error: " + e.getMessage(), false, false);
            throw new Exception(e.getMessage());
        }
    }

    @Override
    public Vector getEntities (String request, GlobalController GC, Class cs) throws Exception {
        // Delegates to the four-argument overload with forSettings false.
        return getEntities(request, GC, cs, false);
    }
    /**
     * GETs the request string and builds entities from the payload. A receive error becomes
     * NetworkException, and other failures throw a plain Exception. TimeCardSettings expects a
     * single object and returns a one-element vector. The two kit-item classes are built as plain
     * KitItem. Every other class uses the boolean constructor on each array element.
     */
    public Vector getEntities (String request, GlobalController GC, Class cs, boolean forSettings) throws Exception {
        Vector items = new Vector();

        if (!GC.checkSession()){
            throw new Exception("Local session is over! getEntities of " + cs.toString());
        }

        WSResult result = null;
        try {
            result = getService().reqSendAPIRequest(request);
        } catch (Exception e) {
            GC.setAPICallError(true);
            SysLog.print("<=WSP=> Error: " + e.getMessage());
            throw new Exception(e.getMessage());
        }
        if (!checkSession(result, GC)){
            GC.invokeRelogin();
            throw new Exception("Session expired!!");
        }
        Constructor ctor = cs.getConstructor(boolean.class);
        Object[] ig = new Object[1];
        ig[0] = false;
        // A receive error is mapped to NetworkException here, unlike the POST overload. This is
        // what lets readDeviceSettings pass it through.
        if (!result.isSuccess())
            if (result.getErrorCode() == WSResult.RetCodes.ResultRecieveError)
                throw new NetworkException();
            else
                throw new Exception(result.getErrorMessage());
        // For TimeCardSettings an object payload yields one item; an inflate failure is logged and
        // returns an empty vector. Any other non-null payload throws, while a null payload falls
        // through and ends as an empty vector.
        if (StringUtilis.isClass(TimeCardSettings.class, cs))
            if ((result.getData() instanceof JSONObject)) {
                items = new Vector<TimeCardSettings>();
                JSONObject data = (JSONObject) result.getData();
                TimeCardSettings item = null;
                try {
                    item = new TimeCardSettings();
                    item.inflateJSON(data);
                    items.add(item);
                } catch (Exception e) {
                    SysLog.print("WSP=> Error: " + e.getMessage());
                    SysLog.print("WSP=> Error in WebServicePresenter.getTimeCardSettings: " + e.getMessage());
                }
                return items;
            } else
            if ((result.getData() != null) && (result.getData() != JSONObject.NULL))
                throw new Exception("Result data is not JSONObject");
        // Product and service kit items are both built as KitItem. The boolean passed to
        // inflateJSON marks which kind each one is.
        if (StringUtilis.isClass(KitItem.KitProductItem.class, cs) || StringUtilis.isClass(KitItem.KitServiceItem.class, cs))
            if ((result.getData() instanceof JSONArray)) {
                items = new Vector();
                JSONArray data = (JSONArray) result.getData();
                KitItem item = null;
                for (int i = 0; i < data.length(); i++)
                    try {
                        item = new KitItem();
                        item.inflateJSON(data.getJSONObject(i), StringUtilis.isClass(KitItem.KitProductItem.class, cs));
                        items.addElement(item);
                    } catch (JSONException e) {
                        SysLog.print("WSP=> Error: " + e.getMessage());
                        SysLog.print("WSP=> Error in WebServicePresenter.getKitItems: " + e.getMessage());
                    }
                return items;
            } else
            if ((result.getData() != null) && (result.getData() != JSONObject.NULL))
                throw new Exception("Result data is not JSONArray");
        if ((result.getData() instanceof JSONArray)) {
            items = new Vector();
            JSONArray data = (JSONArray) result.getData();
            IEntity item = null;
            for (int i = 0; i < data.length(); i++)
                try {
                    // On SB360, custom fields are flattened per customer and take CustomerId as
                    // their parent, the same as in the POST overload.
                    if (StringUtilis.isClass(CustomField.SB360CustomField.class, cs) && GC.IsBackendSB360()) {
                        JSONObject jObj = data.getJSONObject(i);
                        JSONArray customFields = jObj.getJSONArray("CustomFields");
                        for (int j = 0; j < customFields.length(); j++) {
                            item = (IEntity) ctor.newInstance(ig);
                            item.inflateJSON(customFields.getJSONObject(j));
                            if (StringUtilis.isClass(CustomField.SB360CustomField.class, cs))
                                ((CustomField)item).setParentId(jObj.getLong("CustomerId"));
                            else
                                ((CustomField)item).setParentId(jObj.getLong("LocationId"));
                            items.addElement(item);
                        }
                    } else {
                        item = (IEntity) ctor.newInstance(ig);
                        item.inflateJSON(data.getJSONObject(i));
                        items.addElement(item);
                    }
                } catch (JSONException e) {
                    SysLog.print("WSP=> Error: " + e.getMessage());
                    SysLog.print("WSP=> Error in WebServicePresenter." + StringUtilis.getClassName(cs) + ": " + e.getMessage());
                }
        } else
        if ((result.getData() != null) && (result.getData() != JSONObject.NULL))
            throw new Exception("Result data is not JSONArray");
        return items;
    }

    /**
     * Carries no message. The methods that catch it in this class rethrow it unchanged, so callers
     * can tell a receive failure from a data or session failure.
     */
    public static class NetworkException extends java.lang.Exception {}


    /**
     * Scans a list of change records for the first one whose FieldName equals name and returns its
     * NewValue. It returns null when no record matches or when reading the array throws.
     */
    private static String getEquipmentHistoryChangeActionProperty(JSONArray arr, String name)
    {
        String val = null;
        try {
            for (int i = 0; i < arr.length(); i++) {
                JSONObject eq = arr.getJSONObject(i);
                String field = JSONHelper.getOptionalStringValue(eq, "FieldName", null);
                if (field != null) {
                    if (field.equals(name)) {
                        val = JSONHelper.getOptionalStringValue(eq, "NewValue", null);
                        break;
                    }
                }
            }
        } catch (Exception e) {
            val = null;
        }
        return  val;
    }
    /**
     * Linear search returning the first status with the given id, or null when none matches.
     */
    private static EquipmentStatus getEquipmentStatus(Vector v, long id){
        int i = 0;
        while (i < v.size()){
            EquipmentStatus ps = (EquipmentStatus)v.get(i);
            if (id == ps.getStatusID())
                return ps;
            i++;
        }
        return null;
    }
    /**
     * Returns the id of the substatus under the given parent status whose name matches exactly. It
     * returns null when none matches, which is why the result is a boxed Long.
     */
    private static Long getEquipmentSubStatusId(Vector v, long parentStatusId, String name){
        int i = 0;
        while (i < v.size()){
            EquipmentSubstatus ps = (EquipmentSubstatus)v.get(i);
            if (parentStatusId == ps.getStatusID() && ps.getSubStatusName().equals(name))
                return ps.getSubStatusID();
            i++;
        }
        return null;
    }

    // Additional API
    @Override
    public WSResult sendAPIRequest(String url, GlobalController GC)  throws Exception{
        // Fills the URL placeholders only when a controller is given: "&SessionKey=XXX" becomes
        // the current session key and "{{THEURL}}" becomes the base URL. For example,
        // "{{THEURL}}Jobs?x=1&SessionKey=XXX" is sent as the base URL followed by
        // "Jobs?x=1&SessionKey=" and the key.
        if (GC != null){
            url = StringUtilis.replaceAll(url, "&SessionKey=XXX", "&SessionKey=" + GC.getSessionKey());
            url = StringUtilis.replaceAll(url, "{{THEURL}}", GC.getSBAPIURL());
        }
        WSResult result = null;
        try {
            // The result comes back as it is, with no session check, so callers handle invalid
            // sessions themselves.
            result = getService().reqSendAPIRequest(url);
        } catch (Exception e) {
            throw new Exception(e.getMessage());
        }
        return result;
    }
    @Override
    public WSResult sendAPIPost(String url, String body) throws Exception{
        WSResult result = null;
        try {
            // Like the other forwarding methods below, any transport exception is rethrown as a
            // plain Exception keeping only the message.
            result = getService().reqSendAPIPost(url, body);
        } catch (Exception e) {
            throw new Exception(e.getMessage());
        }
        return result;
    }
    @Override
    public WSResult sendAPIEmptyPost(String url) throws Exception{
        WSResult result = null;
        try {
            // Sends a POST with no body through the service and returns its result unchecked.
            result = getService().reqSendAPIEmptyPost(url);
        } catch (Exception e) {
            throw new Exception(e.getMessage());
        }
        return result;
    }

    @Override
    public WSResult sendAPIPost(String url, Upload signature) throws Exception{
        WSResult result = null;
        try {
            // Uploads the given Upload as a POST body; session handling is left to the caller.
            result = getService().reqSendAPIPost(url, signature);
        } catch (Exception e) {
            throw new Exception(e.getMessage());
        }
        return result;
    }
    @Override
    public WSResult sendAPIPostXML(String url, Upload upXML) throws Exception{
        WSResult result = null;
        try {
            // XML variant of the upload post, with the same exception rewrapping.
            result = getService().reqSendAPIPostXML(url, upXML);
        } catch (Exception e) {
            throw new Exception(e.getMessage());
        }
        return result;
    }

    @Override
    public WSResult sendAPIPost(String url, Map<String, String> params) throws Exception{
        WSResult result = null;
        try {
            // Posts the map as request parameters; encoding is done by the service.
            result = getService().reqSendAPIPost(url, params);
        } catch (Exception e) {
            throw new Exception(e.getMessage());
        }
        return result;
    }
    @Override
    public String downloadFile(String remoteFileName, String localName){
        String filePath = "";
        try {
            filePath = getService().downloadFile(remoteFileName, localName);
        } catch (Exception e) {
            filePath = "";
        }
        catch (Error er){
            filePath = "";
        }
        return filePath;
    }

    /**
     * Reads one page of past jobs for a location, using startRowIndex and rows for paging, through
     * the controller's presenter. Every returned job is marked IsHistory so it can be told apart
     * from current jobs. Returns null when the request throws.
     */
    public Vector readHisoryJobs (GlobalController controller, long LocationId, int startRowIndex, int rows){
        JobsWSParam data =  new JobsWSParam(controller.getSBAPIURL());
        Vector<Job> jobs = null;
        try {
            jobs = controller.getWSP().getEntities(data.getRequestByLocationParams(controller, LocationId, startRowIndex, rows), controller, Job.class);
            if (!OtherUtils.vempty(jobs)){
                SysLog.print("HISTORY JOB: size:" + jobs.size());
                for (int i = 0; i < jobs.size(); i++)
                    jobs.elementAt(i).IsHistory = true;
            }
        } catch (Exception e) {
            SysLog.print("readHisoryJobs exception:" + e.getMessage());
        }
        return jobs;
    }
    /**
     * Reads one page of generated documents for a location in the same way as the job history.
     * Returns null when the request throws and logs the page size otherwise.
     */
    public Vector readJobLocationGenDocs (GlobalController controller, long LocationId, int startRowIndex, int rows){
        GenDocWSParam data =  new GenDocWSParam(controller.getSBAPIURL());
        Vector<GenDoc> genDocs = null;
        try {
            genDocs = controller.getWSP().getEntities(data.getRequestParams(controller, LocationId, startRowIndex, rows), controller, GenDoc.class);
            if (!OtherUtils.vempty(genDocs)){
                SysLog.print("LOCATION GENDOCS: size:" + genDocs.size());
            }
        } catch (Exception e) {
            SysLog.print("readJobLocationGenDocs exception:" + e.getMessage());
        }
        return genDocs;
    }
}
