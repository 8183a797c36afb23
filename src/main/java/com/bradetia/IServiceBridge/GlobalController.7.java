package com.bradetia.IServiceBridge;

import com.bradetia.IServiceBridge.utils.DateUtils;
import com.bradetia.IServiceBridge.utils.StringUtilis;
import com.bradetia.ServiceBridge.entity.PagedEntityHelper;
import com.bradetia.SysLog;
import java.util.Calendar;

/**
 * Keeps session and privilege state in preferences through appController. Every method
 * dereferences appController, so it must be non-null before any call.
 */
public class GlobalController {

	private IAppController appController;

	/**
	 * Clears the session first, then records LAST_STATE 100 and LSBR 0. It also empties
	 * registrations and marks every list for refresh, then shows the login view. The preference
	 * writes in resetListRetrievals are committed before the view is shown.
	 */
	public void logout() {
		resetSession("GC.logout");
		saveLastState(100);
		putPrfInteger("LSBR", 0);
		clearRegistered();
		resetListRetrievals();
		appController.showLoginView(this, true);
	}

	/**
	 * With showLoginScreen true, LSBR records lastMenuAction. Otherwise the previous LSBR value is
	 * kept aside first.
	 */
	public void relogin(int lastMenuAction, boolean showLoginScreen) {
		resetSession("GC.relogin");
		if (showLoginScreen) {
			putPrfInteger("LSBR", lastMenuAction);
		} else {
			// LSBR is read into PRF_LSBR_BACKUP before it is overwritten with -66, so this order
			// must stay. The backup gets -1 when LSBR was never stored.
			putPrfInteger("PRF_LSBR_BACKUP", getPrfInteger("LSBR", -1));
			putPrfInteger("LSBR", -66);
		}
		appController.showLoginView(this, true);
	}
	
	
	/**
	 * An empty SID makes checkSession false until setSessionKey stores a new key. initiatorTag
	 * plays no part in the reset.
	 */
	public void resetSession(String initiatorTag) {
		SysLog.print("-- resetSession");
		putPrfString("SID", "");
	}
	
	public void resetListRetrievals(){
		SysLog.print("-- resetListRetrievals");
		// The writes up to CommitPreferencesNow are committed together. An exception between the
		// two calls skips the commit.
		DoNotCommitPreferences();
		// Each list's refresh time is set a century back rather than removed. JT_LAST_REFRESH_DATE
		// is the one key given null.
		Calendar now = Calendar.getInstance();
		now.add(Calendar.YEAR, -100);
		
		putPrfDate("TSS_LAST_REFRESH", 			now);		
		putPrfDate("CF_LAST_REFRESH", 			now);
		putPrfDate("TM_LAST_REFRESH",			now);
		putPrfDate("TCS_LAST_REFRESH", 			now);
		putPrfDate("CFORMS_LAST_REFRESH", 		now);
		putPrfDate("EQS_LAST_REFRESH", 			now);
		putPrfDate("NOTE_CODES_LAST_REFRESH", 	now);
		
		putPrfDate("PRICE_LEVELS_LAST_REFRESH",        now);
		putPrfDate("MARKETING_CODES_LAST_REFRESH", 	   now);
		putPrfDate("CUSTOMER_SUBTYPES_LAST_REFRESH",   now);
		putPrfDate("TAX_CODES_LAST_REFRESH",      	   now);
		putPrfDate("AGREEMENT_TEXTS_LAST_REFRESH",     now);
		putPrfString("AGREEMENT_TEXT_WO",     "");
		putPrfString("AGREEMENT_TEXT_EST",     "");
		
		putPrfDate("OT_LAST_REFRESH",	now);
		putPrfDate("NT_LAST_REFRESH",	now);
		
		putPrfDate("EqFN_LAST_REFRESH ", 	now);
		putPrfDate("EqCon_LAST_REFRESH ",	now);
		putPrfDate("Slots_LAST_REFRESH ",	now);
		putPrfDate("EMPL_LAST_REFRESH",		now);
	
		putPrfDate("TC_LAST_REFRESH", 			now);
		putPrfDate("JT_LAST_REFRESH_DATE",		null);

		CommitPreferencesNow();
	}
	
	
	/**
	 * Touches no preferences; it only clears PagedEntityHelper.
	 */
	public void resetLargeListsRetrievals() {
		SysLog.print("-- resetLargeListsRetrievals");
		PagedEntityHelper.clear();
	}

	/**
	 * Sets every listed privilege to false, and names and team members to "". MaxOperationsRetries
	 * is the exception and goes back to 30. lastPreferences restores most of these keys from
	 * LAST_-prefixed copies, so a key added here needs a matching line there.
	 */
	public void resetPrivilegies() {
		SysLog.print("-- resetPrivilegies");
		DoNotCommitPreferences();
		putPrfBoolean("CAN_CHANGE_PS_PRICE", false);
		putPrfBoolean("CAN_DELETE_PS", false);
		putPrfBoolean("TIME_LOGGING_ENABLED", false);
		putPrfBoolean("SENDING_RECIEPT_ENABLED", false);
		putPrfBoolean("SHOW_INVOICE_NOTE", false);
		putPrfBoolean("CAN_CHANGE_INVOICE_NOTE", false);
		putPrfBoolean("HIDE_TPB", false);
		putPrfBoolean("SplitBillingEnabled", false);

		putPrfBoolean("ALLOW_SIGNATURE_NAME", false);

		putPrfBoolean("ALLOW_CUSTOM_FIELDS", false);
		putPrfBoolean("ALLOW_TASK_CREATION", false);
		
		putPrfBoolean("DEVICE_TEAM_ASSIGNED", false);
		putPrfString("DEVICE_TEAM_NAME", "");
		putPrfBoolean("DEVICE_EMPL_ASSIGNED", false);
		putPrfString("DEVICE_EMPL_NAME", "");
		putPrfBoolean("DEVICE_SALESREP_ASSIGNED", false);

		putPrfBoolean("SHOW_JOB_CAMPAIGN", false);
		putPrfBoolean("TC_ENABLED", false);
		putPrfBoolean("KITS_ASSIGNED_NOT_EDITABLE", false);
		putPrfBoolean("HIDE_PRICES", false);
		putPrfBoolean("HIDE_CAPTURE_PAYMENT", false);
		
		putPrfBoolean("KITS_ENABLED", false);
		putPrfBoolean("INVENTORY_ENABLED", false);
		putPrfBoolean("EQUIPMENT_ENABLED", false);
		
		putPrfBoolean("CEO_TAKE_WON_NOTES", false);
		putPrfBoolean("CEO_TAKE_LOST_NOTES", false);
		
		putPrfBoolean("ALLOW_NEWJOB", false);
		putPrfBoolean("_CUSTOM_FORMS_ENABLED", false);
		putPrfInteger("JOB_CF_ARRIVAL_ALERT_2_1", 0);
		
		// 2_2
		putPrfBoolean("ALLOW_NEWESTIMATES", false);
		putPrfBoolean("SENDING_ESTIMATES_ENABLED", false);
		putPrfBoolean("ALLOW_CUSTOMER_CF_2_2_1", false);
		putPrfBoolean("HELP_GUIDE_2_2_1", false);
		putPrfBoolean("WON_LOST_EDIT_ESTIMATE_2_4", false);
		
		//2_5:
		putPrfBoolean("DISPLAY_JOB_DURATION_AND_PRICE_2_5", false);
		putPrfBoolean("JOB_SUSPENDED_NOTIFICATION_ENABLED_2_5", false);
		putPrfBoolean("SUPERVISOR_ROLE_ENABLED_2_5", false);
		
		putPrfBoolean("CUSTOMER_NOTES_ENABLED_2_5", false);
		putPrfBoolean("LOCATION_NOTES_ENABLED_2_5", false);
		putPrfBoolean("DOCS_PRINT_PREVIEW_2_5", false);
		//2.6:
		putPrfBoolean("DisplayJobLineTotal_2_6", false);
		putPrfBoolean("DisallowJobTimeBlocksEdit_2_6", false);
		putPrfBoolean("KnowledgeBaseEnabled_2_6", false);
		putPrfBoolean("AllowWOMultipleCustomerEmails_2_6", false);
		//2.7:
		putPrfBoolean("DisallowArriveAtTwoJobs_2_7", false);
		putPrfBoolean("AllowJobHistory_2_7", false);
		putPrfBoolean("AllowNewProjectVisits_2_7", false);
		putPrfBoolean("AllowViewCoworkers_2_7", false);
		putPrfBoolean("AllowPaymentHistory_2_7", false);
		putPrfBoolean("AllowJobLinesCustomFields_2_7", false);
		putPrfBoolean("AgreementOnSignatureEnabled_2_7", false);
		putPrfBoolean("DisplayJobEditor_2_7", false);
		putPrfString("DeviceTeamMembers_2_7", "");
		putPrfBoolean("DisplayInFieldPayment_2_7", false);
		putPrfInteger("MaxOperationsRetries", 30);
		putPrfBoolean("AllowJobDrawings_2_7", false);
		putPrfBoolean("HidePricesAndPaymentForTPBCustomer_2_7", false);
		
		CommitPreferencesNow();
	}
	
	
	/**
	 * Copies each setting from its LAST_-prefixed key. The defaults match what resetPrivilegies
	 * writes, so a missing LAST_ key leaves the reset value (false, "", 0, or 30 for
	 * MaxOperationsRetries). The whole batch is committed once at the end.
	 */
	public void lastPreferences() {
		DoNotCommitPreferences();
		putPrfBoolean("CAN_CHANGE_PS_PRICE", getPrfBoolean("LAST_CAN_CHANGE_PS_PRICE", false));
		putPrfBoolean("CAN_DELETE_PS", getPrfBoolean("LAST_CAN_DELETE_PS", false));
		putPrfBoolean("TIME_LOGGING_ENABLED", getPrfBoolean("LAST_TIME_LOGGING_ENABLED", false));
		putPrfBoolean("SENDING_RECIEPT_ENABLED", getPrfBoolean("LAST_SENDING_RECIEPT_ENABLED", false));
		putPrfBoolean("SHOW_INVOICE_NOTE", getPrfBoolean("LAST_SHOW_INVOICE_NOTE", false));
		putPrfBoolean("CAN_CHANGE_INVOICE_NOTE", getPrfBoolean("LAST_CAN_CHANGE_INVOICE_NOTE", false));
		putPrfBoolean("HIDE_TPB", getPrfBoolean("LAST_HIDE_TPB", false));
		putPrfBoolean("SplitBillingEnabled", getPrfBoolean("LAST_SplitBillingEnabled", false));
		putPrfBoolean("ALLOW_SIGNATURE_NAME", getPrfBoolean("LAST_ALLOW_SIGNATURE_NAME", false));
		putPrfBoolean("ALLOW_CUSTOM_FIELDS", getPrfBoolean("LAST_ALLOW_CUSTOM_FIELDS", false));
		putPrfBoolean("ALLOW_TASK_CREATION", getPrfBoolean("LAST_ALLOW_TASK_CREATION", false));
		
		putPrfBoolean("DEVICE_TEAM_ASSIGNED", getPrfBoolean("LAST_DEVICE_TEAM_ASSIGNED", false));
		putPrfString("DEVICE_TEAM_NAME", getPrfString("LAST_DEVICE_TEAM_NAME", ""));
		putPrfBoolean("DEVICE_EMPL_ASSIGNED", getPrfBoolean("LAST_DEVICE_EMPL_ASSIGNED", false));
		putPrfString("DEVICE_EMPL_NAME", getPrfString("LAST_DEVICE_EMPL_NAME", ""));
		putPrfBoolean("DEVICE_SALESREP_ASSIGNED", getPrfBoolean("LAST_DEVICE_SALESREP_ASSIGNED", false));
		
		putPrfBoolean("SHOW_JOB_CAMPAIGN", getPrfBoolean("LAST_SHOW_JOB_CAMPAIGN", false));
		putPrfBoolean("TC_ENABLED", getPrfBoolean("LAST_TC_ENABLED", false));
		putPrfBoolean("KITS_ASSIGNED_NOT_EDITABLE", getPrfBoolean("LAST_KITS_ASSIGNED_NOT_EDITABLE", false));
		putPrfBoolean("HIDE_PRICES", getPrfBoolean("LAST_HIDE_PRICES", false));
		putPrfBoolean("HIDE_CAPTURE_PAYMENT", getPrfBoolean("LAST_HIDE_CAPTURE_PAYMENT", false));
		
		
		putPrfBoolean("KITS_ENABLED", getPrfBoolean("KITS_ENABLED", false));
		putPrfBoolean("INVENTORY_ENABLED", getPrfBoolean("INVENTORY_ENABLED", false));
		putPrfBoolean("EQUIPMENT_ENABLED", getPrfBoolean("EQUIPMENT_ENABLED", false));
		
		putPrfBoolean("CEO_TAKE_WON_NOTES", getPrfBoolean("LAST_CEO_TAKE_WON_NOTES", false));
		putPrfBoolean("CEO_TAKE_LOST_NOTES", getPrfBoolean("LAST_CEO_TAKE_LOST_NOTES", false));
		
		putPrfBoolean("ALLOW_NEWJOB", getPrfBoolean("LAST_ALLOW_NEWJOB", false));
		putPrfBoolean("_CUSTOM_FORMS_ENABLED", getPrfBoolean("LAST__CUSTOM_FORMS_ENABLED", false));
		putPrfInteger("JOB_CF_ARRIVAL_ALERT_2_1", getPrfInteger("LAST_JOB_CF_ARRIVAL_ALERT_2_1", 0));

		// 2_2
		putPrfBoolean("ALLOW_NEWESTIMATES", getPrfBoolean("LAST_ALLOW_NEWESTIMATES", false));
		putPrfBoolean("SENDING_ESTIMATES_ENABLED", getPrfBoolean("LAST_SENDING_ESTIMATES_ENABLED", false));
		putPrfBoolean("ALLOW_CUSTOMER_CF_2_2_1", getPrfBoolean("LAST_ALLOW_CUSTOMER_CF_2_2_1", false));
		putPrfBoolean("HELP_GUIDE_2_2_1", getPrfBoolean("LAST_HELP_GUIDE_2_2_1", false));
		putPrfBoolean("WON_LOST_EDIT_ESTIMATE_2_4", getPrfBoolean("LAST_WON_LOST_EDIT_ESTIMATE_2_4", false));
		
		//2_5:
		putPrfBoolean("DISPLAY_JOB_DURATION_AND_PRICE_2_5", getPrfBoolean("LAST_DISPLAY_JOB_DURATION_AND_PRICE_2_5", false));
		putPrfBoolean("JOB_SUSPENDED_NOTIFICATION_ENABLED_2_5", getPrfBoolean("LAST_JOB_SUSPENDED_NOTIFICATION_ENABLED_2_5", false));
		putPrfBoolean("SUPERVISOR_ROLE_ENABLED_2_5", getPrfBoolean("LAST_SUPERVISOR_ROLE_ENABLED_2_5", false));
		
		putPrfBoolean("CUSTOMER_NOTES_ENABLED_2_5", getPrfBoolean("LAST_CUSTOMER_NOTES_ENABLED_2_5", false));
		putPrfBoolean("LOCATION_NOTES_ENABLED_2_5", getPrfBoolean("LAST_LOCATION_NOTES_ENABLED_2_5", false));
		putPrfBoolean("DOCS_PRINT_PREVIEW_2_5", getPrfBoolean("LAST_DOCS_PRINT_PREVIEW_2_5", false));
		
		//2.6:
		putPrfBoolean("DisplayJobLineTotal_2_6", getPrfBoolean("LAST_DisplayJobLineTotal_2_6", false));
		putPrfBoolean("DisallowJobTimeBlocksEdit_2_6", getPrfBoolean("LAST_DisallowJobTimeBlocksEdit_2_6", false));
		putPrfBoolean("KnowledgeBaseEnabled_2_6", getPrfBoolean("LAST_KnowledgeBaseEnabled_2_6", false));
		putPrfBoolean("AllowWOMultipleCustomerEmails_2_6", getPrfBoolean("LAST_AllowWOMultipleCustomerEmails_2_6", false));
		//2.7:
		putPrfBoolean("DisallowArriveAtTwoJobs_2_7", getPrfBoolean("LAST_DisallowArriveAtTwoJobs_2_7", false));
		putPrfBoolean("AllowJobHistory_2_7", getPrfBoolean("LAST_AllowJobHistory_2_7", false));
		putPrfBoolean("AllowNewProjectVisits_2_7", getPrfBoolean("LAST_AllowNewProjectVisits_2_7", false));
		putPrfBoolean("AllowViewCoworkers_2_7", getPrfBoolean("LAST_AllowViewCoworkers_2_7", false));
		putPrfBoolean("AllowPaymentHistory_2_7", getPrfBoolean("LAST_AllowPaymentHistory_2_7", false));
		putPrfBoolean("AllowJobLinesCustomFields_2_7", getPrfBoolean("LAST_AllowJobLinesCustomFields_2_7", false));
		putPrfBoolean("AgreementOnSignatureEnabled_2_7", getPrfBoolean("LAST_AgreementOnSignatureEnabled_2_7", false));
		putPrfBoolean("DisplayJobEditor_2_7", getPrfBoolean("LAST_DisplayJobEditor_2_7", false));
		putPrfString("DeviceTeamMembers_2_7", getPrfString("LAST_DeviceTeamMembers_2_7", ""));
		putPrfBoolean("DisplayInFieldPayment_2_7", getPrfBoolean("LAST_DisplayInFieldPayment_2_7", false));
		putPrfInteger("MaxOperationsRetries", getPrfInteger("LAST_MaxOperationsRetries", 30));
		putPrfBoolean("AllowJobDrawings_2_7", getPrfBoolean("LAST_AllowJobDrawings_2_7", false));
		putPrfBoolean("HidePricesAndPaymentForTPBCustomer_2_7", getPrfBoolean("LAST_HidePricesAndPaymentForTPBCustomer_2_7", false));
		
		//2.8:
		putPrfInteger("CCPaymentType_2_8", getPrfInteger("LAST_CCPaymentType_2_8", 0));
		putPrfString("CCIndustryType_2_8", getPrfString("LAST_CCIndustryType_2_8", ""));
		putPrfString("CCPXWebID_2_8", getPrfString("LAST_CCPXWebID_2_8", ""));
		putPrfString("CCTerminalID_2_8", getPrfString("LAST_CCTerminalID_2_8", ""));
		putPrfString("CCAuthKey_2_8", getPrfString("LAST_CCAuthKey_2_8", ""));
		putPrfBoolean("DisplayNoProductsServicesReminder_2_8", getPrfBoolean("LAST_DisplayNoProductsServicesReminder_2_8", false));
		putPrfInteger("JobCustomFieldEmptyOnFinishedReminder_2_8", getPrfInteger("LAST_JobCustomFieldEmptyOnFinishedReminder_2_8", 0));
		putPrfString("JobCustomFieldEmptyOnFinishedPrompt_2_8", getPrfString("LAST_JobCustomFieldEmptyOnFinishedPrompt_2_8", ""));

		putPrfInteger("JobCustomFieldEmptyOnFinishedReminder2", getPrfInteger("LAST_JobCustomFieldEmptyOnFinishedReminder2", 0));
		putPrfString("JobCustomFieldEmptyOnFinishedPrompt2", getPrfString("LAST_JobCustomFieldEmptyOnFinishedPrompt2", ""));
		putPrfBoolean("AllowChangeJobDuration_2_8", getPrfBoolean("LAST_AllowChangeJobDuration_2_8", false));
		putPrfBoolean("HideJobPhonesAndEmail_2_8", getPrfBoolean("LAST_HideJobPhonesAndEmail_2_8", false));
		putPrfBoolean("ShowDocumentsHistory_2_8", getPrfBoolean("LAST_ShowDocumentsHistory_2_8", false));
		
		//2.9
		putPrfBoolean("AllowOnlyOneNewEstimate_2_9", getPrfBoolean("LAST_AllowOnlyOneNewEstimate_2_9", false));
		putPrfBoolean("AllowAssignTeamsSalesRep_2_9", getPrfBoolean("LAST_AllowAssignTeamsSalesRep_2_9", false));
		
		//3.0
		putPrfBoolean("AllowJobPriceLevelSelection_3_0", getPrfBoolean("LAST_AllowJobPriceLevelSelection_3_0", false));
		putPrfBoolean("AllowCreateEstimateFromJob_3_0", getPrfBoolean("LAST_AllowCreateEstimateFromJob_3_0", false));
		putPrfBoolean("JobConfirmationEmailsEnabled_3_0", getPrfBoolean("LAST_JobConfirmationEmailsEnabled_3_0", false));
		
		putPrfBoolean("WORK_DAY_HOURS_ENABLED", getPrfBoolean("LAST_WORK_DAY_HOURS_ENABLED", false));
		putPrfInteger("WORK_DAY_HOURS_START_OFFSET", getPrfInteger("LAST_WORK_DAY_HOURS_START_OFFSET", 0));
		putPrfInteger("WORK_DAY_HOURS_DURATION", getPrfInteger("LAST_WORK_DAY_HOURS_DURATION", 0));
		
		CommitPreferencesNow();
	}

	/**
	 * True only for a non-empty SID stamped less than 12 hours ago. A cleared SID or an expired
	 * one both give false.
	 */
	public boolean checkSession() {
		return !StringUtilis.strIsEmpty(getSessionKey());
	}

	/**
	 * Returns "" once the 12-hour window has passed, even though SID itself is still stored.
	 * Callers see an expired session exactly as a missing one.
	 */
	public String getSessionKey() {
		String sid = getPrfString("SID","");
		return isReLoginNeeded() ? "" : sid;
	}

	/**
	 * Each call restarts the 12-hour window, because it also stamps LOGIN_LAST_DATE with the
	 * current time.
	 */
	public void setSessionKey(String sessionKey) {
		putPrfString("SID", sessionKey);
		putPrfDate("LOGIN_LAST_DATE", Calendar.getInstance());
	}

	/**
	 * The stored login time is valid for 12 hours (43,200,000 ms). With no LOGIN_LAST_DATE stored,
	 * the default is 24 hours back, so a login is needed. Example: a login at 08:00 passes until
	 * 20:00 and fails from 20:00:00.001. Both products fit in int: 86,400,000 and 43,200,000.
	 */
	private boolean isReLoginNeeded() {
		Calendar yesterday = Calendar.getInstance();
		DateUtils.CalendarAdd(yesterday, -1000 * 3600 * 24);

		Calendar lastDate = getPrfDate("LOGIN_LAST_DATE",	yesterday);
		Calendar nowDate = Calendar.getInstance();
		return (lastDate.getTime().getTime() + 1000 * 3600 * 12 < nowDate.getTime().getTime());
	}
	
	public void saveLastState(int state) {
		putPrfInteger("LAST_STATE",state);
	}
	

    /**
     * Starts a batch of preference writes that lasts until CommitPreferencesNow. Every batch in
     * this class ends with that call.
     */
    public void DoNotCommitPreferences()
    {
        appController.DoNotCommitPreferences();
    }
    
    public void CommitPreferencesNow()
    {
    	appController.CommitPreferencesNow();
    }

    public void putPrfString(String key, String value)
    {
    	appController.PreferencesPutString(key,value);
    }

    public void putPrfBoolean(String key, boolean value)
    {
    	appController.PreferencesPutBoolean(key,value);
    }

    public void putPrfInteger(String key, int value)
    {
    	appController.PreferencesPutInteger(key,value);
    }

    public void putPrfDate(String key, Calendar value)
    {
    	appController.PreferencesPutDate(key,value);
    }

    public void putPrfLong(String key, long value)
    {
    	appController.PreferencesPutLong(key,value);
    }
    
    public String getPrfString(String key, String defValue)
    {
    	return appController.PreferencesGetString(key,defValue);
    }
    
    public boolean getPrfBoolean(String key, boolean defValue)
    {
    	return appController.PreferencesGetBoolean(key,defValue);
    }

    public int getPrfInteger(String key, int defValue)
    {
    	return appController.PreferencesGetInteger(key,defValue);
    }


}
