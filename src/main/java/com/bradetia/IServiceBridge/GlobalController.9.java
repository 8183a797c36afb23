package com.bradetia.IServiceBridge;

public class GlobalController  {

    /**
     * Returns the same instance. This lets an expression or inner scope reach the controller
     * without a qualified this.
     */
    public GlobalController thiss() {
        return this;
    }

	public boolean useEquipmentModelList() {
		// This key is a literal with no PrefNames constant. Renaming it means editing this string,
		// and doing so stops reading any value saved under the old name.
		return getPrfBoolean("UseEquipmentModelList", false);
	}
	
	public boolean showJobPrices() {
		// The stored flag means "hide", so the result is its negation. The default of false means
		// prices are shown unless HIDE_PRICES is set to true.
		return !getPrfBoolean(PrefNames.PRF_HideJobPrices, false);
	}
	
	public boolean allowEquipmentFrequencyManagement() {
		return getPrfBoolean(PrefNames.AllowEquipmentFrequencyManagement, false);
	}
	
	public boolean HelpGuideEnabled() {
		// This is hard-wired to false. The HELP_GUIDE keys in PrefNames are not consulted here.
		return false;
	}
	
	public int getCustomFormEngineVersion() {
		// Gives 1 when no value is stored. Callers must handle version 1 as well as any stored
		// value.
		return getPrfInteger(PrefNames.CustomFormsEngineVersion, 1);
	}

    public int getLastState() {
        // This is a fixed value. It does not read PRF_LAST_STATE, so stored state has no effect on
        // the result.
        return 200;
    }

    /**
     * These are constants only. The String fields are keys passed to the getPrf lookups, and the
     * lookup matches the string value, not the field name. Renaming a field is harmless, but
     * changing its string orphans values stored under the old key. The int fields are plain
     * values, not keys.
     */
    public static class PrefNames {

        /**
         * These come in pairs, a "2" form and a _2_8 form, with distinct keys. Each form is stored
         * separately.
         */
        public static final String PRF_JobCustomFieldEmptyOnFinishedPrompt2 = "JobCustomFieldEmptyOnFinishedPrompt2";

        public static final String PRF_JobCustomFieldEmptyOnFinishedPrompt_2_8 = "JobCustomFieldEmptyOnFinishedPrompt_2_8";

        public static final String PRF_JobCustomFieldEmptyOnFinishedReminder2 = "JobCustomFieldEmptyOnFinishedReminder2";

        public static final String PRF_JobCustomFieldEmptyOnFinishedReminder_2_8 = "JobCustomFieldEmptyOnFinishedReminder_2_8";

        /**
         * This is an int code, not a key. It shares the TC_ prefix with the String keys nearby,
         * but it cannot be passed to a String lookup.
         */
        public static final int PRF_TC_JOB_CODE = 3;

        public static final int PRF_TC_AVAILABLE_CODE = 1;

        public static final String PRF_NEWEST_VERSION = "NEWEST_VERSION";

        public static final String PRF_LAST_OLD_FILES_CLEAR = "LAST_OLD_FILES_CLEAR";

        /**
         * These OPQ numbers are int values, not keys. Changing them alters behaviour directly
         * rather than through stored preferences.
         */
        public static final int PRF_OPQ_RETRIES_WITOUT_DELAY = 3;

        public static final int PRF_OPQ_STUCK_OPS_RATE_MIN = 20;

        public static final int PRF_OPQ_RETRIES_MAX_def = 30;

        public static final int PRF_OPQ_RETRIES_EXPONENT = 9;

        public static final String PRF_TCS_LAST_REFRESH = "TCS_LAST_REFRESH";

        public static final String PRF_TC_LAST_REFRESH = "TC_LAST_REFRESH";

        public static final String PRF_LAST_PIN = "LAST_PIN";

        public static final String PRF_LAST_STATE = "LAST_STATE";

        public static final String CompanyId = "CompanyId";

        public static final String ExternalCompanyId = "ExternalCompanyId";

        public static final String CompanyName = "CompanyName";

        public static final String LogUploadEnabled = "LogUploadEnabled";
        /**
         * The key starts with a lowercase i, unlike the field, and lookups are case-sensitive.
         */
        public static final String IsMarketingCampaignRequired = "isMarketingCampaignRequired";
        public static final String CustomFormsEngineVersion = "CustomFormsEngineVersion";

        public static final String EnableZipCodeSuggest = "EnableZipCodeSuggest";
        public static final String CreditCardSwiperSupportEnabled = "CreditCardSwiperSupportEnabled";


        public static final String AdvancedCommissionsModuleEnabled = "AdvancedCommissionsModuleEnabled";

        public static final String PRF_JT_LAST_REFRESH_DATE = "JT_LAST_REFRESH_DATE";

        public static final String PRF_JT_LAST_REFRESH_SUCCESS_DATE = "JT_LAST_REFRESH_SUCCESS_DATE";

        public static final int PRF_JT_REFRESH_RATE_MIN = 15;

        public static final String PRF_SHOW_PROMT_FOR_FINAL_VISIT = "PRF_SHOW_PROMT_FOR_FINAL_VISIT";

        public static final String PRF_ALLOW_CUSTOM_TIME_CARDS_PERIOD = "PRF_ALLOW_CUSTOM_TIME_CARDS_PERIOD";

        public static final String PRF_ALLOW_SPLIT_JOB_DURATION_IN_TIME_CARDS = "ALLOW_SPLIT_JOB_DURATION_IN_TIME_CARDS";

        public static final String PRF_TC_ACTIVE_EMPLOYEE_ID = "TC_ACTIVE_EMPLOYEE_ID";

        public static final String PRF_ALLOW_HOURLY_SERVICE_QUANTITIES_UPDATE_ON_JOB_FINISH = "PRF_ALLOW_HOURLY_SERVICE_QUANTITIES_UPDATE_ON_JOB_FINISH";

        public static final String PRF_SHOW_CUSTOMER_PORTAL = "PRF_SHOW_CUSTOMER_PORTAL";

        public static final String PRF_ALLOW_CUSTOMERS_GROUP = "PRF_ALLOW_CUSTOMERS_GROUP";

        /**
         * These hold label text, not key names. They are the only String fields here whose value
         * is not a key name.
         */
        public static final String PRF_PBT_PHONE_TYPE1 = "Home";

        public static final String PRF_PBT_PHONE_TYPE2 = "Work";

        public static final String PRF_TC_NEW_BLOCK = "TC_NEW_BLOCK";

        public static final String PRF_TC_LIST_DATE = "TC_LIST_DATE";

        public static final String PRF_TC_LAST_REFRESH_SHOW = "TC_LAST_REFRESH_SHOW";

        public static final String PRF_DATA_OUT = "DATA_OUT";

        public static final String PRF_DATA_IN = "DATA_IN";

        public static final String PRF_SID = "SID";

        public static final String PRF_LAST_SID = "LAST_SID";

        public static final String PRF_BACKEND = "BACKEND";

        public static final String PRF_DEVICE_ID = "DEVICE_ID";

        public static final String PRF_LAST_DEVICE_ID = "LAST_DEVICE_ID";

        public static final String PRF_DAYS_BACK_NOT_FINISHED = "DAYS_BACK_NOT_FINISHED";

        public static final String PRF_DAILY_ROUTE = "DAILY_ROUTE";

        public static final String PRF_PURGED_DB = "PURGED_DB";

        public static final String PRF_DB_VERSION = "DB_VERSION";

        public static final String PRF_PURGE_DB = "PURGE_DB";

        public static final String PRF_PURGE_UPLOADS_DB = "PURGE_UPLOADS_DB";

        public static final String PRF_AutoLogin = "AUTO_LOGIN";

        public static final String PRF_AutoLoginShow = "AUTO_LOGIN_SHOW";

        public static final String PRF_DeviceEmployeeId = "DEVICE_EMPL_ID";

        public static final String PRF_DeviceEmployeeName = "DEVICE_EMPL_NAME";

        public static final String PRF_DeviceEmployeeAssigned = "DEVICE_EMPL_ASSIGNED";

        public static final String PRF_DeviceTeamId = "DEVICE_TEAM_ID";

        public static final String PRF_DeviceTeamName = "DEVICE_TEAM_NAME";

        public static final String PRF_DeviceTeamAssigned = "DEVICE_TEAM_ASSIGNED";

        public static final String PRF_DeviceSalesRepId = "DEVICE_SALESREP_ID";

        /**
         * The key has no _2_9 suffix even though the field does.
         */
        public static final String PRF_DeviceSalesRepAssigned_2_9 = "DEVICE_SALESREP_ASSIGNED";

        public static final String PRF_DEVICE_NOT_ACTIVATED = "DEVICE_NOT_ACTIVATED";

        public static final String PRF_DEVICE_ACTIVE_CHECK_STATUS = "DEVICE_ACTIVE_CHECK_STATUS";

        public static final String PRF_EMPL_LAST_REFRESH = "EMPL_LAST_REFRESH";

        public static final String PRF_TAX_CODES_LAST_REFRESH = "TAX_CODES_LAST_REFRESH";

        public static final String PRF_MARKETING_CODES_LAST_REFRESH = "MARKETING_CODES_LAST_REFRESH";

        public static final String PRF_NOTE_CODES_LAST_REFRESH = "NOTE_CODES_LAST_REFRESH";

        public static final String PRF_CUSTOMER_SUBTYPES_LAST_REFRESH = "CUSTOMER_SUBTYPES_LAST_REFRESH";

        public static final String PRF_JOB_PICS_GRIDVIEW_ON = "JOB_PICS_GRIDVIEW_ON";

        public static final String PRF_AgreementOnSignatureEnabled_2_7 = "AgreementOnSignatureEnabled_2_7";

        public static final String PRF_LSBR_BACKUP = "PRF_LSBR_BACKUP";

        public static final String PRF_LSBR = "LSBR";

        public static final String PRF_EQS_LAST_REFRESH = "EQS_LAST_REFRESH";

        public static final String PRF_NT_LAST_REFRESH = "NT_LAST_REFRESH";

        public static final String PRF_ALLOW_ANYTIME_JOB = "PRF_ALLOW_ANYTIME_JOB";

        public static final String PRF_JobSuspendedNotificationEnabled_2_5 = "JOB_SUSPENDED_NOTIFICATION_ENABLED_2_5";

        public static final String PRF_SendingRecieptEnabled = "SENDING_RECIEPT_ENABLED";

        public static final String PRF_ShowInvoiceNote = "SHOW_INVOICE_NOTE";

        public static final String PRF_AllowInvoiceNoteChanges = "CAN_CHANGE_INVOICE_NOTE";

        public static final String PRF_EQ_NEW = "PRF_EQ_NEW";

        public static final String PRF_EQ_MANUF = "PRF_EQ_MANUF";

        public static final String PRF_EQ_SEARCH = "PRF_EQ_SEARCH";

        public static final String PRF_EQ_PARTNO = "PRF_EQ_PARTNO";

        /**
         * The key begins with an underscore and has no version suffix, unlike the field name. Keep
         * it exactly as written.
         */
        public static final String PRF_AllowCustomForms_2_1 = "_CUSTOM_FORMS_ENABLED";

        public static final String PRF_AllowPricingChanges = "CAN_CHANGE_PS_PRICE";

        public static final String PRF_AllowProductRemoval = "CAN_DELETE_PS";

        public static final String PRF_IsTimeLoggingEnabled = "TIME_LOGGING_ENABLED";

        public static final String PRF_AllowWOMultipleCustomerEmails_2_6 = "AllowWOMultipleCustomerEmails_2_6";

        public static final String IsEquipmentCategoryRequired = "IsEquipmentCategoryRequired";

        public static final String IsEquipmentModelRequired = "IsEquipmentModelRequired";

        /**
         * This is an int value, not a key. LOGIN_LAST_DATE below is the stored key.
         */
        public static final int PRF_LOGIN_RATE_MIN_Value = 720;

        //TASKS
        public static final int PRF_TASKS_DAYS_BACK_Value = -2;

        public static final int PRF_TASKS_DAYS_FOWARD_Value = 7;

        public static final String PRF_LOGIN_LAST_DATE = "LOGIN_LAST_DATE";

        /**
         * The trailing space is part of the key, and this constant and the two below carry it.
         * Lookups match the exact string, so trimming it would stop finding values already stored
         * under the spaced key.
         */
        public static final String PRF_Slots_LAST_REFRESH = "Slots_LAST_REFRESH ";

        public static final String PRF_EqCon_LAST_REFRESH = "EqCon_LAST_REFRESH ";

        public static final String PRF_EqFN_LAST_REFRESH = "EqFN_LAST_REFRESH ";

        public static final String PRF_CF_LAST_REFRESH = "CF_LAST_REFRESH";

        public static final String PRF_CFORMS_LAST_REFRESH = "CFORMS_LAST_REFRESH";

        public static final String PRF_OT_LAST_REFRESH = "OT_LAST_REFRESH";

        public static final String PRF_AllowCustomerCustomFields_2_2_1 = "ALLOW_CUSTOMER_CF_2_2_1";

        public static final String PRF_AllowLocationCustomFields = "AllowLocationCustomFields";
        public static final String PRF_AllowJobCustomFields = "ALLOW_CUSTOM_FIELDS";

        public static final String PRF_JobCustomFieldArrivalReminder_2_1 = "JOB_CF_ARRIVAL_ALERT_2_1";

        public static final String PRF_AllowSignatureName = "ALLOW_SIGNATURE_NAME";

        /**
         * These keys use a HELP_GUIDE prefix rather than the BulletProof wording of the fields.
         */
        public static final String PRF_BulletProofEnabled_LAST_WAS_JOB_LIST = "HELP_GUIDE_LAST_WAS_JOB_LIST";

        public static final String PRF_BulletProofEnabled_2_2_1 = "HELP_GUIDE_2_2_1";

        public static final String PRF_DeviceTeamMembers_2_7 = "DeviceTeamMembers_2_7";

        public static final String PRF_HideThirdPartyResponsibility = "HIDE_TPB";

        public static final String PRF_HideJobPrices = "HIDE_PRICES";

        public static final String PRF_AllowTimeCards = "TC_ENABLED";

        public static final String PRF_AllowNewJob_2_0 = "ALLOW_NEWJOB";

        public static final String PRF_AllowDocsPrintPreview_2_5 = "DOCS_PRINT_PREVIEW_2_5";

        public static final String PRF_AllowCustomerNotes_2_5 = "CUSTOMER_NOTES_ENABLED_2_5";

        public static final String PRF_AllowLocationNotes_2_5 = "LOCATION_NOTES_ENABLED_2_5";

        public static final String PRF_AllowNewEstimate_2_2 = "ALLOW_NEWESTIMATES";

        public static final String PRF_SendingEstimatesEnabled_2_2 = "SENDING_ESTIMATES_ENABLED";

        public static final String PRF_AllowTaskCreation = "ALLOW_TASK_CREATION";

        public static final String PRF_SupervisorRoleEnabled_2_5 = "SUPERVISOR_ROLE_ENABLED_2_5";

        public static final String PRF_KnowledgeBaseEnabled_2_6 = "KnowledgeBaseEnabled_2_6";

        public static final String PRF_HidePaymentCapture = "HIDE_CAPTURE_PAYMENT";


        public static final String PRF_PICTURE_JPEG_COMPRESSION = "PICTURE_JPEG_COMPRESSION";

        public static final String PRF_SIGNATURE_JPEG_COMPRESSION = "SIGNATURE_JPEG_COMPRESSION";

        public static final String PRF_PICTURE_LARGE_MAX = "PICTURE_LARGE_MAX";

        public static final String PRF_PICTURE_THUMB_MAX = "PICTURE_THUMB_MAX";

        public static final String PRF_JobConfirmationEmailsEnabled_3_0 = "JobConfirmationEmailsEnabled_3_0";

        public static final String PRF_AllowCreateEstimateFromJob_3_0 = "AllowCreateEstimateFromJob_3_0";

        public static final String PRF_AllowOnlyOneNewEstimate_2_9 = "AllowOnlyOneNewEstimate_2_9";

        public static final String PRF_AllowAssignTeamsSalesRep_2_9 = "AllowAssignTeamsSalesRep_2_9";

        public static final String PRF_JobDaysBack_2_7 = "JobDaysBack_2_7";

        public static final String PRF_JobDaysFoward_2_7 = "JobDaysFoward_2_7";

        public static final String PRF_DisplayJobEditor_2_7 = "DisplayJobEditor_2_7";

        public static final String PRF_AllowNewProjectVisits_2_7 = "AllowNewProjectVisits_2_7";

        public static final String PRF_AllowViewCoworkers_2_7 = "AllowViewCoworkers_2_7";

        public static final String PRF_AllowJobHistory_2_7 = "AllowJobHistory_2_7";

        public static final String PRF_DisplayInFieldPayment_2_7 = "DisplayInFieldPayment_2_7";

        public static final String PRF_AllowJobDrawings_2_7 = "AllowJobDrawings_2_7";

        public static final String PRF_DisallowJobTimeBlocksEdit_2_6 = "DisallowJobTimeBlocksEdit_2_6";

        public static final String PRF_DisallowArriveAtTwoJobs_2_7 = "DisallowArriveAtTwoJobs_2_7";

        public static final String PRF_AllowPaymentHistory_2_7 = "AllowPaymentHistory_2_7";

        public static final String PRF_AllowJobLinesCustomFields_2_7 = "AllowJobLinesCustomFields_2_7";

        public static final String PRF_CCTestMode = "CCTestMode";

        public static final String PRF_CCIndustryType_2_8 = "CCIndustryType_2_8";

        public static final String PRF_CCTerminalID_2_8 = "CCTerminalID_2_8";

        /**
         * The key reads CCPXWebID, which differs from the field name. The key string is what
         * matters.
         */
        public static final String PRF_CCXWebID_2_8 = "CCPXWebID_2_8";

        public static final String PRF_CCAuthKey_2_8 = "CCAuthKey_2_8";

        public static final String PRF_CCPaymentType_2_8 = "CCPaymentType_2_8";

        public static final String PRF_EstimatesPrintJobPictures = "EstimatesPrintJobPictures";

        public static final String PRF_SplitBillingEnabled = "SplitBillingEnabled";

        public static final String PRF_PrintJobPictures = "PrintJobPictures";

        public static final String PRF_EstimatesCustomEstimates = "EstimatesCustomEstimates";

        public static final String PRF_MaxOperationsRetries = "MaxOperationsRetries";

        public static final String PRF_AllowJobPriceLevelSelection_3_0 = "AllowJobPriceLevelSelection_3_0";

        public static final String PRF_PRICE_LEVELS_LAST_REFRESH = "PRICE_LEVELS_LAST_REFRESH";

        public static final String PRF_DisplayNoProductsServicesReminder_2_8 = "DisplayNoProductsServicesReminder_2_8";

        /**
         * This is an int value, not a preference key.
         */
        public static final int PRF_JOB_LIST_PAGE_SIZE = 100;

        public static final String PRF_JOBS_FILTER_ASSIGNED = "PRF_JOBS_FILTER_ASSIGNED";

        public static final String PRF_JOBS_FILTER_INPROGRESS = "PRF_JOBS_FILTER_INPROGRESS";

        public static final String PRF_JOBS_FILTER_SUSPENDED = "PRF_JOBS_FILTER_SUSPENDED";

        public static final String PRF_JOBS_FILTER_FINISHED = "PRF_JOBS_FILTER_FINISHED";

        public static final String PRF_JOBS_FILTER_ANYTIME = "PRF_JOBS_FILTER_ANYTIME";

        public static final String PRF_JOBS_FILTER_DATE_RANGE_ENABLED = "PRF_JOBS_FILTER_DATE_RANGE_ENABLED";

        public static final String PRF_JOBS_FILTER_DATE_RANGE_FROM = "PRF_JOBS_FILTER_DATE_RANGE_FROM";

        public static final String PRF_JOBS_FILTER_DATE_RANGE_TO = "PRF_JOBS_FILTER_DATE_RANGE_TO";

        public static final String DisallowQuantityChanges = "DisallowQuantityChanges";

        /**
         * The key names kits although the field names assigned-job editing. Lookups use the key as
         * written.
         */
        public static final String PRF_DisallowAssignedJobEdit = "KITS_ASSIGNED_NOT_EDITABLE";

        public static final String PRF_HideJobPhonesAndEmail_2_8 = "HideJobPhonesAndEmail_2_8";

        public static final String PRF_ShowDocumentsHistory_2_8 = "ShowDocumentsHistory_2_8";

        public static final String PRF_HidePricesAndPaymentForTPBCustomer_2_7 = "HidePricesAndPaymentForTPBCustomer_2_7";

        public static final String PRF_AllowChangeJobDuration_2_8 = "AllowChangeJobDuration_2_8";

        public static final String AllowEquipmentFrequencyManagement = "AllowEquipmentFrequencyManagement";

        public static final String AllowTimeLoggingForAllCustomers = "AllowTimeLoggingForAllCustomers";

        /**
         * The key says LOST while the field says Loss. Match the key, not the field, when reading
         * stored data.
         */
        public static final String PRF_CeoTakeLossNotes = "CEO_TAKE_LOST_NOTES";

        public static final String PRF_CeoTakeWonNotes = "CEO_TAKE_WON_NOTES";

        public static final String LostCancelReasonRequired = "LostCancelReasonRequired";

        public static final String PRF_CeoInventoryEnabled = "INVENTORY_ENABLED";

        public static final String PRF_CeoEquipmentEnabled = "EQUIPMENT_ENABLED";

        public static final String PRF_CeoKitsEnabled = "KITS_ENABLED";

        public static final String PRF_DisplayJobDurationAndPriceE_2_5 = "DISPLAY_JOB_DURATION_AND_PRICE_2_5";

        public static final String PRF_DisplayJobLineTotal_2_6 = "DisplayJobLineTotal_2_6";

        public static final String PRF_ShowJobCampaign = "SHOW_JOB_CAMPAIGN";

        public static final String PRF_CustomWorkOrder = "CustomWorkOrder";

        /**
         * The _v2 suffix is part of the key. Values stored under a key without it are not read
         * through this constant.
         */
        public static final String PRF_SALESREP_ROLE_TEAMS = "SALESREP_ROLE_TEAMS_v2";

        public static final String PRF_SUPERVISOR_ROLE_TEAMS = "SUPERVISOR_ROLE_TEAMS_v2";

        public static final String PRF_SALESREP_ROLE_STATUSES = "SALESREP_ROLE_STATUSES";

        public static final String PRF_SALESREP_ROLE_SUBSTATUSES = "SALESREP_ROLE_SUBSTATUSES";

        public static final String PRF_SUPERVISOR_ROLE_SUBSTATUSES = "SUPERVISOR_ROLE_SUBSTATUSES";

        public static final String PRF_ASSIGN_JOB_TEAM_ONLINE = "ASSIGN_JOB_TEAM_ONLINE";

        /**
         * These are default values paired by name with the PICTURE_ and SIGNATURE_ keys above.
         * Editing a default affects only installs without a stored value for that key.
         */
        public static final int PRF_PICTURE_LARGE_MAX_defValue = 600;

        public static final int PRF_PICTURE_THUMB_MAX_defValue = 200;

        public static final int PRF_PICTURE_JPEG_COMPRESSION_defValue = 80;

        public static final int PRF_SIGNATURE_JPEG_COMPRESSION_defValue = 70;

        public static final String PRF_AGREEMENT_TEXT_EST = "AGREEMENT_TEXT_EST";

        public static final String PRF_AGREEMENT_TEXT_WO = "AGREEMENT_TEXT_WO";

        public static final String PRF_AGREEMENT_TEXTS_LAST_REFRESH = "AGREEMENT_TEXTS_LAST_REFRESH";
    }

}
