/*
 * Builds the query-string URLs for the job web service calls: listing, fetching and updating jobs,
 * job lines, payments, estimates, custom fields, and customers with their locations and contacts.
 * The instance methods start from getUrlGET() and a live session key. The static builders start
 * with the literal text {{THEURL}}, write SessionKey=XXX, and append newUUID(). Every builder
 * reads global state at call time through GlobalController.GCPublic(), AppGlobal or
 * CoreApplication services: platform name, app version, tax model, price groups and the
 * IsBackendSB360() check. The same entity can therefore give a different URL when those settings
 * change. The only order between calls is that setPage and setPageSize must run before
 * getRequestParams for paging to apply.
 */
package com.bradetia.IServiceBridge.data.object;

import com.bradetia.IServiceBridge.GlobalController;
import com.bradetia.IServiceBridge.WSParam;
import com.bradetia.IServiceBridge.data.entity.CeoContact;
import com.bradetia.IServiceBridge.data.entity.CeoCustomer;
import com.bradetia.IServiceBridge.data.entity.CeoLocation;
import com.bradetia.IServiceBridge.data.entity.Job;
import com.bradetia.IServiceBridge.data.entity.JobLine;
import com.bradetia.IServiceBridge.data.entity.Payment;
import com.bradetia.IServiceBridge.utils.DateUtils;
import com.bradetia.IServiceBridge.utils.StringUtilis;
import com.bradetia.IServiceBridge.utils.URLUTF8Encoder;
import com.bradetia.ServiceBridge.client.AppGlobal;
import com.bradetia.ServiceBridge.devicesetting.DeviceSettingService;
import com.bradetia.ServiceBridge.jobpartpricinggroup.JobPartPricingGroupService;
import com.bradetia.core.applciation.CoreApplication;
import com.bradetia.sb.helpers.StringHelper;

import java.util.Calendar;

import org.joda.time.DateTimeFieldType;
import org.joda.time.LocalDate;
import org.joda.time.LocalTime;

/**
 * Turns job and customer entities into one URL string per service method. Apart from Page and
 * PageSize, it keeps no state between calls, so each builder's result depends only on its
 * arguments and the global settings it reads.
 */
public class JobsWSParam extends WSParam
{
    /**
     * Each key fragment already has its leading ampersand and trailing equals sign, so a builder
     * only appends the value. These are public non-final statics, so reassigning one changes every
     * URL built afterwards by every builder that uses it.
     */
    public static String strJobId       	   = "&JobId=";
    public static String strScheduleId  	   = "&ScheduleId=";
    public static String strScheduleLineId    = "&ScheduleLineId=";
    /**
     * The UpdateCustomFields builders put the job, job line, equipment or location id under this
     * key, and the Type parameter tells which of them it is.
     */
    public static String strTableId	   	   = "&TableId="; // for custom fields
    public static String strJobNumber   	   = "&WorkOrderNumber=";
    public static String strJobNumText  	   = "&JobNumText=";
    public static String strEstimateNr        = "&EstimateNr=";
    public static String strCustomerId  	   = "&CustomerId=";
    public static String strContactId   	   = "&ContactId=";
    public static String strDefaultEquipment  = "&OSEquipId=";
    public static String strKitInstId         = "&KitInstId=";
    public static String strLocationId  	   = "&LocationId=";

    public static String strOrderId           = "&OrderId=";
    /**
     * Only postRemoveJobLine uses this key, while postChangeJobLine sends the line id under
     * ScheduleLineId.
     */
    public static String strLineId            = "&LineId=";


    /**
     * Paging is off by default: getRequestParams adds paging only when both Page and PageSize are
     * above zero, so 0 or a negative value in either turns it off.
     */
    private int Page = 0;
    private int PageSize = 0;

    /**
     * Passes RetrieveAllJobs to WSParam as the method name. getRequestByLocationParams does not
     * use it and writes its own method name instead.
     */
    public JobsWSParam(String url)
    { super(url, "RetrieveAllJobs"); }

    public int getPage() { return Page; }
    public void setPage(int page) {
        Page = page;
    }

    public int getPageSize() {
        return PageSize;
    }

    public void setPageSize(int pageSize) {
        PageSize = pageSize;
    }

    /**
     * Wraps a value in a one-letter tag, for example tempId 42 gives <x>42</x>. The value is
     * concatenated as it is, with no escaping, so a value containing < or & would change the
     * markup.
     */
    public static String getPBTCustomFieldTempIdXmlParam(String tempId) { return "<x>" + tempId + "</x>"; }
    public static String getPBTCustomFieldInternalIdXmlParam(String internalId) { return "<i>" + internalId + "</i>"; }
    public static String getPBTAttachedToIdXmlParam(String attachedToId) { return "<p>" + attachedToId + "</p>"; }
    public static String getPBTAttachedToXmlParam(long attachedToType) { return "<t>" + attachedToType + "</t>"; }

    @Override
    public  String getRequestParams(GlobalController GC) {
        // The paging pair is added only when both values are positive. For example, page 2 with
        // size 50 adds &Page=2&ResultsPerRetrieve=50, while page 0 adds nothing and the server
        // decides how much to return. ExcludePastNotFinishedJobs=true is sent in every case, after
        // the paging part.
        return
            getUrlGET() +
            "?Method=" + getMethod() +
            "&Version=" + version() +
            "&_cn=" + GlobalController.GCPublic().getDevice().getPlatformName() +
            "&_cv=" + GlobalController.GCPublic().getAppController().getAppVersion() +
            "&SessionKey=" + GC.getSessionKey() +
            ((this.getPage() > 0 && this.getPageSize() > 0)?
             "&Page=" + this.getPage() + "&ResultsPerRetrieve=" + this.getPageSize() : "") +
             "&ExcludePastNotFinishedJobs=true";
    }

    /**
     * Takes page and pageSize as arguments rather than using the instance fields, and sends them
     * even when they are zero, unlike getRequestParams.
     */
    public String getRequestByLocationParams(GlobalController GC, long locationId, int page, int pageSize) {
		return
            getUrlGET() +
            "?Method=RetrieveJobsByLocation" +
            "&Version=" + version() +
            "&_cn=" + GlobalController.GCPublic().getDevice().getPlatformName() +
            "&_cv=" + GlobalController.GCPublic().getAppController().getAppVersion() +
            "&SessionKey=" + GC.getSessionKey() +
            "&LocationId=" + locationId +
            "&Page=" + page +
            "&ResultsPerRetrieve=" + pageSize;
	}
    /**
     * ChangedDate is the device's current time from Calendar.getInstance() when the URL is built,
     * not the moment the request is sent. The feedback flag is left out entirely when false,
     * rather than sent as False.
     */
    public static String postChangeJobStatus(Job job, boolean sendFeedbackEmail) {
    	return
            "{{THEURL}}?Method=ChangeJobStatus" +
            "&Version=" + version() +
            "&_cn=" + GlobalController.GCPublic().getDevice().getPlatformName() +
            "&_cv=" + GlobalController.GCPublic().getAppController().getAppVersion() +
            "&SessionKey=XXX" +
            "&NewStatus=" + job.getSubStatusID() +
            "&JobId=" + job.getJobID() +
            (sendFeedbackEmail ? "&SendJobFinishedFeedbackEmail=True" : "") +
            "&ChangedDate=" + DateUtils.formatISO8601Date(Calendar.getInstance()) +
            newUUID();
    }

    /**
     * Sends only the job id and the common parameters. JobId comes right after Method, but the
     * order of parameters in a query string does not change their meaning.
     */
    public static String postReopenEstimate(long jobId) {
    	return
            "{{THEURL}}?Method=ReopenEstimate" +
            strJobId + jobId +
            "&Version=" + version() +
            "&_cn=" + GlobalController.GCPublic().getDevice().getPlatformName() +
            "&_cv=" + GlobalController.GCPublic().getAppController().getAppVersion() +
            "&SessionKey=" + "XXX" +
            newUUID();
    }

    /**
     * Latitude and longitude are appended as the caller passes them, with no URL encoding, so they
     * must already be plain numeric text.
     */
    public static String postUpdateWorkOrderCoordinates(long jobId, String latitude, String longitude) {
    	return
            "{{THEURL}}?Method=UpdateWorkOrderCoordinates" +
            strJobId + jobId +
            "&Latitude=" + latitude +
            "&&Longitude=" + longitude +
            "&Version=" + version() +
            "&_cn=" + GlobalController.GCPublic().getDevice().getPlatformName() +
            "&_cv=" + GlobalController.GCPublic().getAppController().getAppVersion() +
            "&SessionKey=" + "XXX" +
            newUUID();
    }

    /**
     * A substatus id of -1 means the substatus is identified by name, so the encoded name is added
     * only in that case. For example, id -1 with the name "On hold" adds
     * &NewSubstatusName=On%20hold, while id 5 adds no name.
     */
    public static String postChangeSalesRepEstimateSubstatus(Job job) {
    	return
            "{{THEURL}}?Method=ChangeJobStatus" +
            "&Version=" + version() +
            "&_cn=" + GlobalController.GCPublic().getDevice().getPlatformName() +
            "&_cv=" + GlobalController.GCPublic().getAppController().getAppVersion() +
            "&SessionKey=" + "XXX" +
            "&NewStatus=" + job.getSubStatusID() +
            (job.getSubStatusID() == -1 ? "&NewSubstatusName=" + URLUTF8Encoder.encode(job.getSubStatusName()) : "") +
            "&JobId=" + job.getJobID() +
            newUUID();
    }

    /**
     * The URL carries only the job and schedule ids, and no note text, so the notes themselves
     * must reach the service some other way than this query string.
     */
    public static String postUpdateJobNotes(Job job) {
    	return
            "{{THEURL}}?Method=UpdateJobNotes" +
            "&Version=" + version() +
            "&_cn=" + GlobalController.GCPublic().getDevice().getPlatformName() +
            "&_cv=" + GlobalController.GCPublic().getAppController().getAppVersion() +
            "&SessionKey=" + "XXX" +
            strJobId + job.getJobID() +
            strScheduleId + job.getScheduleID() +
            newUUID();
    }

    /**
     * The arrival time is formatted first because it is the default StartTime. It is replaced only
     * in the completion or resume cases below.
     */
    public static String postUpdateTimeOnLocation(Job job) {
    	String arriveTimeStr = DateUtils.formatISO8601Date(job.getTimeArrive(false));

        // Reads a stored preference that is false when unset, so by default a resume does not move
        // the start time.
        boolean resumeUpdatesStartTime = GlobalController.GCPublic().getPrfBoolean("UPDATE_JOB_START_ON_RESUME", false);
    	// StartTime falls back to the job's scheduled start only when there is no arrival time and
    	// the substatus is 3, or it is 4 and the preference is on. For example, a completed job
    	// with no arrival time sends its start date-time, while the same job with an arrival time
    	// sends the arrival time.
    	String startTimeStr = ((job.getSubStatusID() == 3 /*COMPLETE*/) || (resumeUpdatesStartTime && job.getSubStatusID() == 4 /*RESUME*/)) && job.getTimeArrive(true) == null
                ? DateUtils.formatISO8601Date(job.getStartDateTime())
                : arriveTimeStr;
        // With duration split on, the time logged before today is added to today's elapsed time.
        // For example, 30 elapsed today plus 45 before today sends Duration=75 and
        // CurrentDuration=30. With split off, the same job sends Duration=30 and
        // CurrentDuration=0.
        boolean allowJobDurationSplit = GlobalController.GCPublic().allowJobDurationSplit();
        Integer totalDuration = job.getTimeDurationElapse() + (allowJobDurationSplit ? job.getDurationBeforeToday() : 0);

        // CurrentStartTime is present only when duration split is on, because only then does the
        // server get a separate current-session duration to go with it.
        return
            "{{THEURL}}?Method=UpdateTimeOnLocation" +
            "&Version=" + version() +
            "&_cn=" + GlobalController.GCPublic().getDevice().getPlatformName() +
            "&_cv=" + GlobalController.GCPublic().getAppController().getAppVersion() +
            "&SessionKey=XXX" +
            "&JobId=" + job.getJobID() +
            "&StartTime=" + startTimeStr +
            "&Duration=" + totalDuration +
            "&CurrentDuration=" + (allowJobDurationSplit ? job.getTimeDurationElapse() : "0") +
            (allowJobDurationSplit ? "&CurrentStartTime=" + DateUtils.formatISO8601Date(job.getTimeLastStart(true)) : "") +
            newUUID();
    }

    /**
     * Sends the job's stored duration as it is, unlike postUpdateTimeOnLocation, which adds up
     * elapsed time.
     */
    public static String postUpdateDuration(Job job) {
    	return
            "{{THEURL}}?Method=UpdateJobDuration" +
            "&Version=" + version() +
            "&_cn=" + GlobalController.GCPublic().getDevice().getPlatformName() +
            "&_cv=" + GlobalController.GCPublic().getAppController().getAppVersion() +
            "&SessionKey=XXX" +
            "&JobId=" + job.getJobID() +
            "&Duration=" + job.getDuration() +
            newUUID();
	}

    /**
     * The start date-time is always formatted, so the job must have a start set before this is
     * called.
     */
    public static String postUpdateStartTime(Job job) {
    	return
            "{{THEURL}}?Method=UpdateJobStartTime" +
            "&Version=" + version() +
            "&_cn=" + GlobalController.GCPublic().getDevice().getPlatformName() +
            "&_cv=" + GlobalController.GCPublic().getAppController().getAppVersion() +
            "&SessionKey=XXX" +
            "&JobId=" + job.getJobID() +
            "&StartDateTime=" + DateUtils.formatISO8601Date(job.getStartDateTime()) +
            newUUID();
	}

    /**
     * The summary is URL-encoded because it is free text that may contain spaces, ampersands or
     * equals signs.
     */
    public static String postUpdateSubject(Job job) {
    	return
            "{{THEURL}}?Method=UpdateJobSubject" +
            "&Version=" + version() +
            "&_cn=" + GlobalController.GCPublic().getDevice().getPlatformName() +
            "&_cv=" + GlobalController.GCPublic().getAppController().getAppVersion() +
            "&SessionKey=XXX" +
            "&JobId=" + job.getJobID() +
            "&Subject=" + URLUTF8Encoder.encode(job.getSummary()) +
            newUUID();
	}

    /**
     * The boolean is appended through string concatenation, giving the text true or false.
     */
    public static String postUpdateToDo(long jobId, long todoId, boolean isCompleted) {
    	return
            "{{THEURL}}?Method=UpdateJobTodo" +
            "&Version=" + version() +
            "&_cn=" + GlobalController.GCPublic().getDevice().getPlatformName() +
            "&_cv=" + GlobalController.GCPublic().getAppController().getAppVersion() +
            "&SessionKey=XXX" +
            "&JobId=" + jobId +
            "&TodoId=" + todoId +
            "&IsCompleted=" + isCompleted +
            newUUID();
	}

    /**
     * Sends only the job id and price level id. The blank line before newUUID() is still part of
     * the single concatenation.
     */
    public static String postUpdateJobPriceLevel(Job job) {
    	return
            "{{THEURL}}?Method=UpdateJobPriceLevel" +
            "&Version=" + version() +
            "&_cn=" + GlobalController.GCPublic().getDevice().getPlatformName() +
            "&_cv=" + GlobalController.GCPublic().getAppController().getAppVersion() +
            "&SessionKey=XXX" +
            "&JobId=" + job.getJobID() +
            "&PriceLevelId=" + job.getPriceLevelID() +

            newUUID();
	}

    /**
     * Builds the ChangeJobLine call for an existing line, sending its price, quantity,
     * description, type, equipment and service-contract coverage values.
     */
    public static String postChangeJobLine(JobLine joJL, long ScheduleID) {
    	String strTLParams = "";

    	// An empty explanation leaves the NewDescription key out entirely, instead of sending an
    	// empty value.
    	String description = StringUtilis.strIsEmpty(joJL.getExplanation()) ? "" : "&NewDescription=" + URLUTF8Encoder.encode(joJL.getExplanation());
    	// The line id is turned into text through a boxed Long, giving the same digits as
    	// concatenating the long directly.
    	String joJobLinelineID = new Long(joJL.getLineID()).toString();

    	// OSEquipId is sent with an empty value when the equipment id is 0, so zero is never
    	// passed as a real id. Price and quantity go through FORMAT_DOUBLE, which is inherited
    	// from WSParam.
    	strTLParams +=
            "{{THEURL}}?Method=ChangeJobLine" +
            "&Version=" + version() +
            "&_cn=" + GlobalController.GCPublic().getDevice().getPlatformName() +
            "&_cv=" + GlobalController.GCPublic().getAppController().getAppVersion() +
            strJobId + joJL.getJobID() +
            strScheduleId + ScheduleID +
            strScheduleLineId + joJobLinelineID +
            "&NewPrice=" + FORMAT_DOUBLE.format(joJL.getPrice()) +
            "&Quantity=" + FORMAT_DOUBLE.format(joJL.getQuantity()) +
            description +
            "&LineType=" + joJL.getLineType() +
            "&OSEquipId=" + (joJL.getOSEquipmentId() == 0 ? "" : String.valueOf(joJL.getOSEquipmentId())) +
            "&ServConLineId=" + joJL.getServConLineId() +
            "&ServConCovQty=" + joJL.getServConCovQty() +
            "&ServConCovChrg=" + joJL.getServConCovChrg() +
            "&ServConCovMatch=" + joJL.isServConCovMatch() +
            "&SessionKey=" + "XXX" +
            newUUID();

    	// Tax model type 1 adds the line's tax code and rate. These are appended after newUUID(),
    	// so they come last in the string.
    	boolean isTaxCodeParamApplicable = CoreApplication.get().requestService(DeviceSettingService.class).getTaxModelType() == 1;
    	if (isTaxCodeParamApplicable) {
    		strTLParams += "&TaxCodeId=" + joJL.getTaxCodeId();
    		strTLParams += "&TaxRate=" + joJL.getTaxRate();
    	}
    	return strTLParams;
	}

    /**
     * Chooses between AddService and AddProduct from the line type. Both calls carry the same
     * fields, except that the part id and quantity use Service or Product keys.
     */
    public static String postAddJobLine(JobLine joJL, long TempLineId, long ScheduleId, boolean isOffline) {
    	String strTLParams = "";

    	// The kit instance id is turned into text once and reused by both branches.
    	String strKitInstanceId = "" + joJL.getKitInstId();

        // line type 0 is a service, anything else a product
        if (joJL.getLineType() == 0) {
    		// When isOffline is true the job id is sent as 0, so the server relies on ScheduleId
    		// and TempLineID instead of a job that may not exist on the server yet.
    		strTLParams +=
                "{{THEURL}}?Method=AddService" +
                "&Version=" + version() +
                "&_cn=" + GlobalController.GCPublic().getDevice().getPlatformName() +
                "&_cv=" + GlobalController.GCPublic().getAppController().getAppVersion() +
                strJobId + (isOffline ? "0" : joJL.getJobID()) +
                strScheduleId + ScheduleId +
    			"&TempLineID=" + TempLineId +
    			strKitInstId + strKitInstanceId +
                "&ServiceId=" + joJL.getPartId() +
    			"&ServiceQty=" + FORMAT_DOUBLE.format(joJL.getQuantity()) +
    			"&Price=" + FORMAT_DOUBLE.format(joJL.getPrice()) +
    			"&Description=" + URLUTF8Encoder.encode(joJL.getExplanation()) +
    			"&OSEquipId=" + (joJL.getOSEquipmentId() == 0 ? "" : String.valueOf(joJL.getOSEquipmentId())) +
                "&ServConLineId=" + joJL.getServConLineId() +
                "&ServConCovQty=" + joJL.getServConCovQty() +
                "&ServConCovChrg=" + joJL.getServConCovChrg() +
                "&ServConCovMatch=" + joJL.isServConCovMatch() +
                "&KitLinkId=" + joJL.getKitLinkId() +
                "&SessionKey=" + "XXX" +
    			newUUID();
    	}
        else
        {
        	// Any line type other than 0 takes this branch, so an unknown type is still sent as a
        	// product.
        	strTLParams +=
                "{{THEURL}}?Method=AddProduct" +
                "&Version=" + version() +
                "&_cn=" + GlobalController.GCPublic().getDevice().getPlatformName() +
                "&_cv=" + GlobalController.GCPublic().getAppController().getAppVersion() +
                strJobId + (isOffline ? "0" : joJL.getJobID()) +
                strScheduleId + ScheduleId +
    			"&TempLineID=" + TempLineId +
    			strKitInstId + strKitInstanceId +
                "&ProductId=" + joJL.getPartId() +
                "&ProductQty=" + FORMAT_DOUBLE.format(joJL.getQuantity()) +
                "&Price=" + FORMAT_DOUBLE.format(joJL.getPrice()) +
                "&Description=" + URLUTF8Encoder.encode(joJL.getExplanation()) +
                "&OSEquipId=" + (joJL.getOSEquipmentId() == 0 ? "" : String.valueOf(joJL.getOSEquipmentId())) +
                "&ServConLineId=" + joJL.getServConLineId() +
                "&ServConCovQty=" + joJL.getServConCovQty() +
                "&ServConCovChrg=" + joJL.getServConCovChrg() +
                "&ServConCovMatch=" + joJL.isServConCovMatch() +
                "&KitLinkId=" + joJL.getKitLinkId() +
                "&SessionKey=" + "XXX" +
                newUUID();
        }

        // The same tax-model check as in postChangeJobLine, applied after the branch so that both
        // services and products get the tax code and rate.
        boolean isTaxCodeParamApplicable = CoreApplication.get().requestService(DeviceSettingService.class).getTaxModelType() == 1;
        if (isTaxCodeParamApplicable) {
            strTLParams += "&TaxCodeId=" + joJL.getTaxCodeId();
            strTLParams += "&TaxRate=" + joJL.getTaxRate();
        }

        return strTLParams;
	}

    /**
     * The line type selects RemoveService for 0 and RemoveProduct for anything else, the same
     * split as postAddJobLine.
     */
    public static String postRemoveJobLine(JobLine joJL, long ScheduleID) {
    	String strTLParams = "";

        // Only the method name differs between the two cases. The parameters that follow are
        // shared.
        String URLPostRemoveJobLine = joJL.getLineType() == 0 ? "{{THEURL}}?Method=RemoveService" : "{{THEURL}}?Method=RemoveProduct";
        String joJobLinelineID = new Long(joJL.getLineID()).toString();

        // The line id goes under the LineId key here, while postChangeJobLine sends it as
        // ScheduleLineId.
        strTLParams += URLPostRemoveJobLine +
            "&Version=" + version() +
            "&_cn=" + GlobalController.GCPublic().getDevice().getPlatformName() +
            "&_cv=" + GlobalController.GCPublic().getAppController().getAppVersion() +
            strJobId + joJL.getJobID() +
            strScheduleId + ScheduleID +
            strLineId + joJobLinelineID +
            "&SessionKey=" + "XXX" +
            newUUID();

        return strTLParams;
    }

    /**
     * The profile id is appended without URL encoding, so any reserved characters in it would pass
     * through unchanged.
     */
    public static String postSaveAuthNetCustomerProfileId(long customerId, String newProfileId) {
    	return
            "{{THEURL}}?Method=SaveAuthNetCustomerProfileId" +
            "&Version=" + version() +
            "&_cn=" + GlobalController.GCPublic().getDevice().getPlatformName() +
            "&_cv=" + GlobalController.GCPublic().getAppController().getAppVersion() +
            "&SessionKey=" + "XXX" +
            "&CustomerId=" + customerId +
            "&ProfileId=" + newProfileId +
            newUUID();
    }

    /**
     * PaymentId and the encoded email come after newUUID() in this URL, unlike most builders,
     * which end with it.
     */
    public static String postPaymentReceipt(long paymentId, String email) {
    	return  "{{THEURL}}?Method=SendPaymentReceipt" +
            "&Version=" + version() +
            "&_cn=" + GlobalController.GCPublic().getDevice().getPlatformName() +
            "&_cv=" + GlobalController.GCPublic().getAppController().getAppVersion() +
            "&SessionKey=XXX" +
            newUUID() +
            "&PaymentId=" + paymentId +
            "&Email=" + URLUTF8Encoder.encode(email);
    }

    /**
     * Builds a RecordPayment call from the job and the payment. TransactionId is added whenever it
     * is non-null, but CCPaymentType only when it is also non-empty. So an empty transaction id
     * sends an empty TransactionId and no CCPaymentType, and a null one sends neither.
     */
    public static String postRecordPayment(Job job, Payment payment, int tempTenderId, String transactionId) {
    	// Payment type 8 is sent as 3, and every other type is sent unchanged. CardExpiration is
    	// optional here. zip and holderName are read with length(), so they must be non-null, and
    	// an empty one leaves its key out.
    	return
            "{{THEURL}}?Method=RecordPayment" +
            "&Version=" + version() +
            "&_cn=" + GlobalController.GCPublic().getDevice().getPlatformName() +
            "&_cv=" + GlobalController.GCPublic().getAppController().getAppVersion() +
            "&SessionKey=XXX" +
            "&CustomerId=" + job.getCustomerID() +
            "&JobId=" + job.getJobID() +
            "&JobNumber=" + job.getWorkOrderNumber() +
            "&JobNumText=" + URLUTF8Encoder.encode(job.getJobNumText()) +
            "&TempTenderId=" + tempTenderId +
            "&PaymentMethod=" + (payment.getType() == 8 ? 3 : payment.getType()) +
            "&Amount=" + payment.getAmount().toString() +
            "&Note=" + URLUTF8Encoder.encode(payment.getNote()) +
            "&CheckNumber=" + URLUTF8Encoder.encode(payment.getCheckNumber()) +
            "&CardNumber=" + URLUTF8Encoder.encode(payment.getCcNumber()) +
            "&Alias=" + URLUTF8Encoder.encode(payment.Alias) +
            "&CardType=" + payment.getCardType() +
            (payment.getCardExpiration() != null ? "&CardExpiration=" + URLUTF8Encoder.encode(DateUtils.formatISO8601Date(payment.getCardExpiration())) : "") +
            "&CouponDescription=" + URLUTF8Encoder.encode(payment.getCoupon()) +
            (StringHelper.isNotEmpty(transactionId) ? "&CCPaymentType=" + GlobalController.GCPublic().getCCPaymentType() : "") +
            (transactionId == null ? "" : "&TransactionId=" + transactionId) +
            (payment.zip.length() > 0 ? "&ZIPCode=" + URLUTF8Encoder.encode(payment.zip) : "") +
            (payment.holderName.length() > 0 ? "&CardHolderName=" + URLUTF8Encoder.encode(payment.holderName) : "") +
            newUUID();
    }

    /**
     * Reports a charge that succeeded. The amount is appended through Java's default double text,
     * so 12.5 becomes 12.5 and very large or small values may use exponent form.
     */
    public static String postFinishSuccessfulPayment(long paymentId, String transactionId, double amount) {
        return
            "{{THEURL}}?method=CompleteTransaction" +
            "&Version=" + version() +
            "&_cn=" + GlobalController.GCPublic().getDevice().getPlatformName() +
            "&_cv=" + GlobalController.GCPublic().getAppController().getAppVersion() +
            "&SessionKey=" + "XXX" +
            newUUID() +
            "&ChargedSuccessfully=" + Boolean.toString(true) +
            "&TransactionId=" + transactionId +
            "&PaymentId=" + paymentId +
            "&Amount=" + amount;
    }


    /**
     * Reports a charge that failed. Unlike the success case, there is no transaction id, and the
     * amount goes through StringHelper.formatReal rather than the default double text.
     */
    public static String postFinishFailedPayment(long paymentId, double amount) {
        return
                "{{THEURL}}?method=CompleteTransaction" +
                "&Version=" + version() +
                "&_cn=" + GlobalController.GCPublic().getDevice().getPlatformName() +
                "&_cv=" + GlobalController.GCPublic().getAppController().getAppVersion() +
                "&SessionKey=" + "XXX" +
                newUUID() +
                "&ChargedSuccessfully=" + Boolean.toString(false) +
                "&PaymentId=" + paymentId +
                "&Amount=" + StringHelper.formatReal(amount);
    }


    /**
     * Instance form of a payment record, with the real URL and session key and
     * SaveOnlineWithoutCharge=true. Unlike postRecordPayment, the payment type is sent unchanged
     * and CardExpiration is always formatted, so the payment needs an expiration set.
     */
    public String postRecordOnlinePaypemt(Job job, Payment payment, GlobalController GC) {
    	return
            getUrlGET() +
            "?Method=RecordPayment" +
            "&Version=" + version() +
            "&_cn=" + GlobalController.GCPublic().getDevice().getPlatformName() +
            "&_cv=" + GlobalController.GCPublic().getAppController().getAppVersion() +
            "&SessionKey=" + GC.getSessionKey() +
            "&CustomerId=" + job.getCustomerID() +
            "&JobId=" + job.getJobID() +
            "&JobNumber=" + job.getWorkOrderNumber() +
            "&JobNumText=" + URLUTF8Encoder.encode(job.getJobNumText()) +
            "&PaymentMethod=" + payment.getType() +
            "&Amount=" + payment.getAmount().toString() +
            "&Note=" + URLUTF8Encoder.encode(payment.getNote()) +
            "&CheckNumber=" + URLUTF8Encoder.encode(payment.getCheckNumber()) +
            "&CardNumber=" + URLUTF8Encoder.encode(payment.getCcNumber()) +
            "&Alias=" + URLUTF8Encoder.encode(payment.Alias) +
            "&CardType=" + payment.getCardType() +
            "&CardExpiration=" + URLUTF8Encoder.encode(DateUtils.formatISO8601Date(payment.getCardExpiration())) +
            "&CouponDescription=" + URLUTF8Encoder.encode(payment.getCoupon()) +
            (payment.zip.length() > 0 ? "&ZIPCode=" + URLUTF8Encoder.encode(payment.zip) : "") +
            (payment.holderName.length() > 0 ? "&CardHolderName=" + URLUTF8Encoder.encode(payment.holderName) : "") +
            "&SaveOnlineWithoutCharge=true" +
            newUUID();
    }

    /**
     * Shortcut that sends no other contact emails and does not set the after-won flag.
     */
    public static String postSendWorkOrder(Job job, String email, boolean isGetAll) {
    	return postSendWorkOrder(job, email, isGetAll, "", false);
    }

    /**
     * Blank or whitespace-only work order numbers are sent as 0. OtherContactEmails is left out
     * when blank. AfterEstimateWon is true when the caller asks for it, or when the job is in
     * won/lost mode with the won flag set.
     */
    public static String postSendWorkOrder(Job job, String email, boolean isGetAll, String otherContactEmails, boolean afterEstimateWon) {
    	return
    		"{{THEURL}}?Method=SendWorkOrder" +
    		"&Version=" + version() +
    		"&_cn=" + GlobalController.GCPublic().getDevice().getPlatformName() +
    		"&_cv=" + GlobalController.GCPublic().getAppController().getAppVersion() +
    		"&SessionKey=" + "XXX" +
    		strJobId + job.getJobID() +
    		strScheduleId + job.getScheduleID() +
    		"&WorkOrderNumber=" + (StringUtilis.strIsEmptyOrWhiteSpace(job.getWorkOrderNumber()) ? "0" : job.getWorkOrderNumber()) +
    		"&JobNumText=" + URLUTF8Encoder.encode(job.getJobNumText()) +
    		"&Email=" + URLUTF8Encoder.encode(email) +
    		(StringUtilis.strIsEmptyOrWhiteSpace(otherContactEmails) ? "" : ("&OtherContactEmails=" + URLUTF8Encoder.encode(otherContactEmails))) +
    		"&SignatureName=" + URLUTF8Encoder.encode(job.getSignatureName()) +
    		"&IsNew=" + isGetAll +
    		"&AfterEstimateWon=" + (afterEstimateWon || (job.wonLostMode && job.wonLostFlag)) +
    		newUUID();
    }

    /**
     * Asks for a fresh copy of a job by job and schedule id, through the same static URL form used
     * for updates.
     */
    public static String postRefreshJob(Job job) {
    	return
    		"{{THEURL}}?Method=RetrieveJob" +
    		"&Version=" + version() +
    		"&_cn=" + GlobalController.GCPublic().getDevice().getPlatformName() +
    		"&_cv=" + GlobalController.GCPublic().getAppController().getAppVersion() +
    		"&SessionKey=" + "XXX" +
    		strJobId + job.getJobID() +
    		strScheduleId + job.getScheduleID() +
    		newUUID();
    }

    /**
     * Instance counterpart that fetches by job id alone, using getUrlGET() and the current global
     * session key.
     */
    public String postGetJob(long jobId) {
    	return
    		getUrlGET() +
    		"?Method=RetrieveJob" +
    		"&Version=" + version() +
    		"&_cn=" + GlobalController.GCPublic().getDevice().getPlatformName() +
            "&_cv=" + GlobalController.GCPublic().getAppController().getAppVersion() +
    		"&SessionKey=" + GlobalController.GCPublic().getSessionKey() +
    		strJobId + jobId +
    		newUUID();
    }

    /**
     * The job id is sent under TableId, not JobId, because UpdateCustomFields identifies its
     * record through TableId together with Type.
     */
    public static String postChangeJobCustomFields(Job job) {
    	return
            "{{THEURL}}?Method=UpdateCustomFields" +
            "&Version=" + version() +
            "&_cn=" + GlobalController.GCPublic().getDevice().getPlatformName() +
            "&_cv=" + GlobalController.GCPublic().getAppController().getAppVersion() +
            "&SessionKey=" + "XXX" +
            strTableId + job.getJobID() +
            strScheduleId + job.getScheduleID() +
            "&Type=" + 2 + // 2 means Job fields
            newUUID();
    }

    /**
     * With non-zero ids, lineId 12, jobId 0 and scheduleId 7 give &TableId=12&ScheduleId=7, with
     * no JobId.
     */
    public static String postChangeJobLineCustomFields(long lineId, long jobId, long scheduleId) {
        // jobId and scheduleId are only sent when non-zero
        return
            "{{THEURL}}?Method=UpdateCustomFields" +
            "&Version=" + version() +
            "&_cn=" + GlobalController.GCPublic().getDevice().getPlatformName() +
            "&_cv=" + GlobalController.GCPublic().getAppController().getAppVersion() +
            "&SessionKey=" + "XXX" +
            strTableId + lineId +
            (jobId != 0 ? strJobId + jobId : "") +
            (scheduleId != 0 ? strScheduleId + scheduleId : "") +
            "&Type=" + 7 + // 7 means JobLine fields
            newUUID();
    }

    /**
     * Equipment custom fields need only the equipment id and no job context.
     */
    public static String postChangeEquipmentCustomFields(long equipmentId) {
        return
            "{{THEURL}}?Method=UpdateCustomFields" +
            "&Version=" + version() +
            "&_cn=" + GlobalController.GCPublic().getDevice().getPlatformName() +
            "&_cv=" + GlobalController.GCPublic().getAppController().getAppVersion() +
            "&SessionKey=" + "XXX" +
            strTableId + equipmentId +
            "&Type=" + 3 + // 3 means Equipment fields
            newUUID();
    }


    /**
     * Location custom fields likewise carry only the location id.
     */
    public static String postChangeLocationCustomFields(long locationId) {
        return
            "{{THEURL}}?Method=UpdateCustomFields" +
            "&Version=" + version() +
            "&_cn=" + GlobalController.GCPublic().getDevice().getPlatformName() +
            "&_cv=" + GlobalController.GCPublic().getAppController().getAppVersion() +
            "&SessionKey=" + "XXX" +
            strTableId + locationId +
            "&Type=" + 8 + // 8 means Location fields
            newUUID();
    }

    /**
     * Takes a bare job id, so it can be used without a loaded Job, and encodes the email.
     */
    public static String postChangeEmail(long jobId, String email) {
    	return
            "{{THEURL}}?Method=UpdateJobCustomerEmail" +
            "&Version=" + version() +
            "&_cn=" + GlobalController.GCPublic().getDevice().getPlatformName() +
            "&_cv=" + GlobalController.GCPublic().getAppController().getAppVersion() +
            "&SessionKey=" + "XXX" +
            strJobId + jobId +
            "&Email=" + URLUTF8Encoder.encode(email) +
            newUUID();
    }

    /**
     * Builds a CreateJob call. The job's own id goes under TempId, and the parameters depend on
     * which start fields are set and on the tax, price-group and commission settings.
     */
    public static String postCreateNewJob(Job job) {
    	// Exactly one start parameter, or none, is chosen. A date with a time gives StartDateTime,
    	// a date alone gives StartDate, and a time alone gives StartTime in seconds. With neither
    	// set, no start parameter is sent.
    	String startDate = "";
    	if (job.getStartDateTime() != null && job.getStartTimeSeconds() != null) {
    		startDate = "&StartDateTime=" +  DateUtils.formatISO8601Date(job.getStartDateTime());
    	} else if (job.getStartDateTime() != null && job.getStartTimeSeconds() == null) {
    		startDate = "&StartDate=" +  DateUtils.formatISO8601Date(job.getStartDateTime());
    	} else if (job.getStartDateTime() == null && job.getStartTimeSeconds() != null) {
    		startDate = "&StartTime=" +  job.getStartTimeSeconds();
    	}
    	// The price-group setting is read before the URL is built, but is used only after
    	// newUUID() has been appended.
    	boolean priceGroupsEnabled = CoreApplication.get().requestService(JobPartPricingGroupService.class).isPriceGroupsEnabled();

        // Built up by appending to a String one step at a time, so the order of the steps is the
        // order of the parameters in the URL.
        String url = "";
        url += "{{THEURL}}?Method=CreateJob";
        url += "&Version="+version();
        url += "&_cn="+GlobalController.GCPublic().getDevice().getPlatformName();
        url += "&_cv="+GlobalController.GCPublic().getAppController().getAppVersion();
        url += "&SessionKey="+"XXX";
	    url += strCustomerId + job.getCustomerID();
        url += strLocationId + job.getLocationId();
	    url += strContactId + job.getContactId();
        url += "&Subject="+ URLUTF8Encoder.encode(job.getSummary());
    	url += startDate;
        url += "&Duration=" + job.getDuration();
        url += "&AutoAssign=" + job.assign_me;
        url += "&JobType="+( job.isEstimate()? "1" : "0" );
	    url += "&MarketingCodeId=" + job.getMarketingCodeId();
	    url += strDefaultEquipment + job.getOSEquipID();
        url += "&BatchJobId=" +job.getBatchJobID();
        url += "&SaveTeamAndStatus="+job.saveTeamAndStatus;
	    url += "&TeamId=" + job.getTeamId();
        url += "&StatusId="+job.getStatusID();
        url += "&SubstatusId="+job.getSubStatusID();
	    url += "&ProfileId=" + job.getProfileId();
        url += "&TaxRate1="+job.getTaxRate1();

        url += "&OrderType=" + URLUTF8Encoder.encode(job.getOrderType());
        url += "&District=" + URLUTF8Encoder.encode(job.getDistrict());
        url += "&SalesRegion=" + URLUTF8Encoder.encode(job.getSalesRegion());
        url += "&Store=" + URLUTF8Encoder.encode(job.getStore());
        url += "&JobType1Id=" + job.getJobType1Id();
        url += "&JobType1SKU=" + URLUTF8Encoder.encode(job.getJobType1SKU());
        url += "&JobType1Description=" + URLUTF8Encoder.encode(job.getJobType1Description());
        url += "&JobType2Id=" + job.getJobType2Id();
        url += "&JobType2SKU=" + URLUTF8Encoder.encode(job.getJobType2SKU());
        url += "&JobType2Description=" + URLUTF8Encoder.encode(job.getJobType2Description());

        // TempId carries the device-side job id so that the server's reply can be matched to the
        // local record.
        url += "&TempId="+job.getJobID();
        // sales rep is only sent when the advanced commissions module is enabled
        if (GlobalController.GCPublic().advancedCommissionsModuleEnabled()) {
            url += "&SalesRepId=" + job.getSalesRepId();
        }
        url += "&JobCategoryId=" + job.getCategoryId();

        // Everything appended after this point (tax, price group and recurrence) comes after
        // newUUID() in the final string.
        url += newUUID();

        // Tax model type 1 tells the server to use global tax calculation together with the job's
        // calculation type.
        boolean isTaxCodeParamApplicable = CoreApplication.get().requestService(DeviceSettingService.class).getTaxModelType() == 1;
        if (isTaxCodeParamApplicable) {
        	url += "&UseGlobalTaxCalculation=" + true;
        	url += "&TaxCalculation=" + job.getTaxCalculationType();
        }

        if(priceGroupsEnabled){
        	url += "&PricingGroupId=" + job.getPriceGroupId();
        }

        // Recurrence needs both a recurrence option other than -1 and a start date-time. A job
        // with only a start time in seconds is therefore always sent as Recur=False, even if it
        // has an option. RecurEndDate is formatted unconditionally inside this branch.
        if( (job.getRecOption() != -1) && (job.getStartDateTime() != null)) {
        	url += "&Recur=True";
	        url += "&RecOption="      + job.getRecOption();
	        url += "&Daily="          + job.getRecDaily();
	        url += "&Weekly="         + job.getRecWeekly();
	        url += "&Monthly="        + job.getRecMonthly();
	        url += "&MonthlyNth="     + job.getRecMonthlyNth();
	        url += "&Custom="         + URLUTF8Encoder.encode(job.getRecCustom());
	        url += "&Occur="          + job.getRecOccur();
	        url += "&RecurEndDate="   + DateUtils.formatISO8601Date(job.getRecEndDate());
		} else {
			// The else case still sends Recur=False explicitly, so the server never has to assume
			// a default.
			url += "&Recur=False";
		}

        return url;
    }

    /**
     * Creates a customer, a location and a contact in one call. Each record's device-side id goes
     * under its own Temp key, so the reply can be matched to all three local records.
     */
    public static String postCreateCustomerAndLocation(CeoCustomer customer, CeoLocation location, CeoContact contact) {
        // When IsBackendSB360() is true, BranchId, split contact first and last names, and Phone3
        // are sent, and an empty name becomes an empty value. Otherwise a single ContactName is
        // sent with no Phone3. The check is read through both GlobalController.GCPublic() and
        // AppGlobal.getInstance().GC.
        String url =
            "{{THEURL}}?Method=CreateCustomerAndLocation" +
            "&Version=" + version() +
            "&_cn=" + GlobalController.GCPublic().getDevice().getPlatformName() +
            "&_cv=" + GlobalController.GCPublic().getAppController().getAppVersion() +
            "&SessionKey=" + "XXX" +
            // customer
            "&CustTypeID=" + customer.getCustTypeID() +
            "&CustSubTypeID=" + customer.getCustSubTypeID() +
            "&CompanyName=" + URLUTF8Encoder.encode(customer.getCompanyName()) +
            "&FirstName=" + URLUTF8Encoder.encode(customer.getFirstName()) +
            "&LastName=" + URLUTF8Encoder.encode(customer.getLastName()) +
            "&ProfileId=" + customer.getProfileId() +
            "&TempCustomerId=" + customer.getCustomerID() +
            "&IsTaxable=" + customer.isTaxable() +
            "&DefaultCustomerTaxCodeId=" +  customer.getDefaultTaxId() +
            "&CustomerMarketingCampaignId=" + customer.getMarketingCodeId() +
            "" +

            // location
            "&LocationName=" + URLUTF8Encoder.encode(location.getLocationName()) +
            "&Address1=" + URLUTF8Encoder.encode(location.getAddress1()) +
            "&Address2=" + URLUTF8Encoder.encode(location.getAddress2()) +
            "&Address3=" + URLUTF8Encoder.encode(location.getAddress3()) +
            "&City=" + URLUTF8Encoder.encode(location.getCity()) +
            "&State=" + URLUTF8Encoder.encode(location.getStateOrProvince()) +
            "&PostalCode=" + URLUTF8Encoder.encode(location.getPostalCode()) +
            "&MapCode=" + URLUTF8Encoder.encode(location.getMapCode()) +
            "&KeyCode=" + URLUTF8Encoder.encode(location.getAccess()) +
            "&ZoneId=" + location.getZoneId() +
            "&TaxCodeID1=" + location.getTaxCodeId1() +
            "&TaxCodeID2=" + location.getTaxCodeId2() +
    	    "&TaxCodeID3=" + location.getTaxCodeId3() +
            (GlobalController.GCPublic().IsBackendSB360() ? "&BranchId=" + location.getCompanyBranchId() : "") +
    	    "&TempLocationId=" + location.getLocationID() +

            // contact
            (GlobalController.GCPublic().IsBackendSB360() ?
             ("&ContactFirstName=" + (StringHelper.isNotEmpty(contact.getFirstName()) ? URLUTF8Encoder.encode(contact.getFirstName()) : "")
                + "&ContactLastName=" + (StringHelper.isNotEmpty(contact.getLastName()) ? URLUTF8Encoder.encode(contact.getLastName()) : ""))
                :
              ("&ContactName=" + URLUTF8Encoder.encode(contact.getContactName())))+

    	    "&Type1=" + URLUTF8Encoder.encode(contact.getPhoneType1()) +
            "&Phone1A=" + URLUTF8Encoder.encode(contact.getPhone1A()) +
            "&Phone1=" + URLUTF8Encoder.encode(contact.getPhone1()) +
    		"&Type2=" + URLUTF8Encoder.encode(contact.getPhoneType2()) +
            "&Phone2A=" + URLUTF8Encoder.encode(contact.getPhone2A()) +
            "&Phone2=" + URLUTF8Encoder.encode(contact.getPhone2()) +
            (AppGlobal.getInstance().GC.IsBackendSB360() ? (
    		 "&Phone3A=" + URLUTF8Encoder.encode(contact.getPhone3A()) +
            "&Phone3=" + URLUTF8Encoder.encode(contact.getPhone3())) : "") +
    		"&Email=" + URLUTF8Encoder.encode(contact.getEmail()) +
    		"&TempContactId=" + contact.getContactID() +

            newUUID();

        return url;
    }

    /**
     * One builder serves both create and update. isTotalyNewForSaving() selects the method name
     * and whether the id goes under TempId or CustomerId.
     */
    public static String postCreateOrUpdateCustomer(CeoCustomer customer) {
        // For a new customer with id 42 this gives Method=CreateCustomer and &TempId=42. For an
        // existing one it gives Method=UpdateCustomer and &CustomerId=42.
        String url =
            "{{THEURL}}?Method=" + (customer.isTotalyNewForSaving() ? "CreateCustomer" : "UpdateCustomer") +
            "&Version=" + version() +
            "&_cn=" + GlobalController.GCPublic().getDevice().getPlatformName() +
            "&_cv=" + GlobalController.GCPublic().getAppController().getAppVersion() +
            "&SessionKey=" + "XXX" +
    		"&CustTypeID=" + customer.getCustTypeID() +
            "&CustSubTypeID=" + customer.getCustSubTypeID() +
            "&CompanyName=" + URLUTF8Encoder.encode(customer.getCompanyName()) +
            "&FirstName=" + URLUTF8Encoder.encode(customer.getFirstName()) +
            "&LastName=" + URLUTF8Encoder.encode(customer.getLastName()) +
            "&ProfileId=" + customer.getProfileId() +
            (customer.isTotalyNewForSaving() ? "&TempId=" : strCustomerId) + customer.getCustomerID() +
    		"&MarketingCampaignId=" + customer.getMarketingCodeId() +
            "" +

            newUUID();

        // Tax fields are added only when the backend check is true. With any other backend, no tax
        // parameter is sent for customers.
        boolean isRequiredTaxFields = AppGlobal.getInstance().GC.IsBackendSB360();
        if (isRequiredTaxFields) {
            // Here tax model 0 sends IsTaxable and DefaultTaxId, and any other model sends only
            // UseGlobalTaxCalculation=true. This is the reverse of the location builder, which
            // tests for model 1.
            boolean isTaxCodeParamApplicable = CoreApplication.get().requestService(DeviceSettingService.class).getTaxModelType() == 0;
            if (isTaxCodeParamApplicable) {
                url += "&IsTaxable=" + customer.isTaxable() +
                    "&DefaultTaxId=" + customer.getDefaultTaxId();
            } else {
                url += "&UseGlobalTaxCalculation=" + true;
            }
        }

        return url;
    }

    /**
     * Like the customer builder, isTotalyNewForSaving() selects CreateLocation or UpdateLocation,
     * and TempId or LocationId for the id. The customer id is always sent to attach the location.
     */
    public static String postCreateOrUpdateLocation(CeoLocation location) {
        // The address and access fields are URL-encoded because they are free text. CustomerId and
        // ZoneId are plain numbers.
        String url =
            "{{THEURL}}?Method=" + (location.isTotalyNewForSaving() ? "CreateLocation" : "UpdateLocation")
            + "&Version=" + version()
            + "&_cn=" + GlobalController.GCPublic().getDevice().getPlatformName()
            + "&_cv=" + GlobalController.GCPublic().getAppController().getAppVersion()
            + "&SessionKey=" + "XXX"
    		+ strCustomerId + location.getCustomerID() +
            "&LocationName=" + URLUTF8Encoder.encode(location.getLocationName()) +
            "&Address1=" + URLUTF8Encoder.encode(location.getAddress1()) +
            "&Address2=" + URLUTF8Encoder.encode(location.getAddress2()) +
            "&Address3=" + URLUTF8Encoder.encode(location.getAddress3()) +
            "&City=" + URLUTF8Encoder.encode(location.getCity()) +
            "&State=" + URLUTF8Encoder.encode(location.getStateOrProvince()) +
            "&PostalCode=" + URLUTF8Encoder.encode(location.getPostalCode()) +
            "&MapCode=" + URLUTF8Encoder.encode(location.getMapCode()) +
            "&KeyCode=" + URLUTF8Encoder.encode(location.getAccess()) +
            "&ZoneId=" + location.getZoneId();

        // TaxCodeID1 is left out only when the backend check is true and the tax model is 1. In
        // that case UseGlobalTaxCalculation=true is sent instead.
        boolean isPlaybookBackend = AppGlobal.getInstance().GC.IsBackendSB360();
        if (isPlaybookBackend) {
            boolean isTaxCodeParamApplicable = CoreApplication.get().requestService(DeviceSettingService.class).getTaxModelType() == 1;
            if (isTaxCodeParamApplicable) {
                url += "&UseGlobalTaxCalculation=" + true;
            } else {
                url += "&TaxCodeID1=" + location.getTaxCodeId1();
            }
        } else {
            // Backends other than the checked one always get TaxCodeID1, whatever the tax model.
            url += "&TaxCodeID1=" + location.getTaxCodeId1();
        }

        // TaxCodeID2 and TaxCodeID3 are sent in every case, followed by the id under TempId or
        // LocationId, and BranchId only when the backend check is true.
        url += "&TaxCodeID2=" + location.getTaxCodeId2() +
    	    "&TaxCodeID3=" + location.getTaxCodeId3() +
            (location.isTotalyNewForSaving() ? "&TempId=" : strLocationId) + location.getLocationID() +
            (GlobalController.GCPublic().IsBackendSB360() ? "&BranchId=" + location.getCompanyBranchId() : "") +
            newUUID();

        return url;
    }

    /**
     * Creates or updates a contact under its location. isTotalyNewForSaving() selects the method
     * and whether the id goes under TempId or ContactId.
     */
    public static String postCreateOrUpdateContact(CeoContact contact) {
        // When the backend check is true, the name is split into FirstName and LastName, each left
        // empty when not set, and Phone3 is added. Otherwise a single ContactName is sent with no
        // Phone3. Phone types and numbers are always encoded.
        String url =
            "{{THEURL}}?Method=" + (contact.isTotalyNewForSaving() ? "CreateContact" : "UpdateContact")
            + "&Version=" + version()
            + "&_cn=" + GlobalController.GCPublic().getDevice().getPlatformName()
            + "&_cv=" + GlobalController.GCPublic().getAppController().getAppVersion()
            + "&SessionKey=" + "XXX" +
    	    strLocationId + contact.getLocationID() +
            (GlobalController.GCPublic().IsBackendSB360() ? (
             "&FirstName=" + (StringHelper.isNotEmpty(contact.getFirstName()) ? URLUTF8Encoder.encode(contact.getFirstName()) : "")
                + "&LastName=" + (StringHelper.isNotEmpty(contact.getLastName()) ? URLUTF8Encoder.encode(contact.getLastName()) : "")) : ("&ContactName=" + URLUTF8Encoder.encode(contact.getContactName())))

    	    + "&Type1=" + URLUTF8Encoder.encode(contact.getPhoneType1())
            + "&Phone1A=" + URLUTF8Encoder.encode(contact.getPhone1A())
            + "&Phone1=" + URLUTF8Encoder.encode(contact.getPhone1())
    		+ "&Type2=" + URLUTF8Encoder.encode(contact.getPhoneType2())
            + "&Phone2A=" + URLUTF8Encoder.encode(contact.getPhone2A())
            + "&Phone2=" + URLUTF8Encoder.encode(contact.getPhone2())
            + (AppGlobal.getInstance().GC.IsBackendSB360() ? (
    		"&Phone3A=" + URLUTF8Encoder.encode(contact.getPhone3A())
            + "&Phone3=" + URLUTF8Encoder.encode(contact.getPhone3())) : "") +
    		"&Email=" + URLUTF8Encoder.encode(contact.getEmail()) +
    		(contact.isTotalyNewForSaving() ? "&TempId=" : strContactId) + contact.getContactID() +
            newUUID();

        return url;
    }

    /**
     * The start date-time is formatted with no null check, so an estimate needs a start set.
     * ChangeSubStatus passes the caller's flag through to the server.
     */
    public static String postUpdateEstimate(Job job, boolean changeSubStatus) {
        return
            "{{THEURL}}?Method=UpdateEstimate" +
            "&Version=" + version() +
            "&_cn=" + GlobalController.GCPublic().getDevice().getPlatformName() +
            "&_cv=" + GlobalController.GCPublic().getAppController().getAppVersion() +
            "&SessionKey=" + "XXX" +
            strJobId + job.getJobID() +
            "&Subject=" + URLUTF8Encoder.encode(job.getSummary()) +
            "&StartDateTime=" + DateUtils.formatISO8601Date(job.getStartDateTime()) +
    	    "&Duration=" + job.getDuration() +
            "&ChangeSubStatus=" + changeSubStatus +
            "&AutoAssign=" + job.assign_me +
            "&SaveTeamAndStatus="+job.saveTeamAndStatus+
            "&TeamId=" + job.getTeamId() +
            "&StatusId="+job.getStatusID()+
            "&SubstatusId="+job.getSubStatusID()+
            newUUID();
    }

    /**
     * Sends the won/lost fields stored on the job. WonLostDateTime is the device's current time
     * when the URL is built.
     */
    public static String postWonLostEstimate(Job job) {
        return
            "{{THEURL}}?Method=EstimateWonLost" +
            "&Version=" + version() +
            "&_cn=" + GlobalController.GCPublic().getDevice().getPlatformName() +
            "&_cv=" + GlobalController.GCPublic().getAppController().getAppVersion() +
            "&SessionKey=" + "XXX" +
            strJobId + job.getJobID() +
    		"&Won=" + job.wonLostFlag +
    		"&NoteCodeID=" + job.wonLostNoteCodeID +
    		"&Rank=" + job.wonLostRank +
    		"&Note=" + URLUTF8Encoder.encode(job.wonLostNote) +
            "&WonLostDateTime=" + DateUtils.formatISO8601Date(Calendar.getInstance()) +
            newUUID();
    }

    /**
     * Builds the supervisor update, sending the team, substatus, start, confirmation flag, and the
     * optional sales rep and cancellation reason.
     */
    public static String postUpdateJob4Supervisor(Job job, boolean sendConfirmationToDispatch, boolean updateStatus) {
    	// The same three-way start choice as postCreateNewJob, except that a date alone is sent in
    	// date-only form rather than through formatISO8601Date.
    	String startDate = "";
    	if (job.getStartDateTime() != null && job.getStartTimeSeconds() != null) {
    		startDate = "&StartDateTime=" +  DateUtils.formatISO8601Date(job.getStartDateTime());
    	} else if (job.getStartDateTime() != null && job.getStartTimeSeconds() == null) {
    		// Joda's LocalDate.fromCalendarFields keeps only the year, month and day of the
    		// Calendar, and toString() prints them as yyyy-MM-dd, so any time of day is dropped.
    		Calendar cal = job.getStartDateTime();
			LocalDate date = LocalDate.fromCalendarFields(cal);
    		startDate = "&StartDate=" + date.toString();
    	} else if (job.getStartDateTime() == null && job.getStartTimeSeconds() != null) {
    		startDate = "&StartTime=" +  job.getStartTimeSeconds();
    	}
         // with updateStatus the substatus is sent by name and the id is 0
         return
            "{{THEURL}}?Method=UpdateJobForSupervisor" +
            "&Version=" + version() +
            "&_cn=" + GlobalController.GCPublic().getDevice().getPlatformName() +
            "&_cv=" + GlobalController.GCPublic().getAppController().getAppVersion() +
            "&SessionKey=" + "XXX" +
            strJobId + job.getJobID() +
            "&NewSubstatus=" + (updateStatus ? 0L : job.getSubStatusID()) +
            "&NewSubstatusName=" + URLUTF8Encoder.encode(updateStatus ? job.getSubStatusName() : "") +
            "&TeamId=" + job.getTeamId() +
            startDate +
            "&SendJobConfirmation=" + sendConfirmationToDispatch +
    		(GlobalController.GCPublic().advancedCommissionsModuleEnabled() ? "&SalesRepId=" + job.getSalesRepId() : "") +
             (job._cancelattionReason != null ? ("&CancellationReason=" + URLUTF8Encoder.encode(job._cancelattionReason)) : "") +
            newUUID();
    }

    /**
     * SubstatusName, Subject and StartDateTime are always sent. The name and summary are encoded,
     * and the start must be set because it is formatted with no null check.
     */
    public static String postUpdateJob4SalesRep(Job job) {
        return
            "{{THEURL}}?Method=UpdateJobForSalesRep" +
            "&Version=" + version() +
            "&_cn=" + GlobalController.GCPublic().getDevice().getPlatformName() +
            "&_cv=" + GlobalController.GCPublic().getAppController().getAppVersion() +
            "&SessionKey=" + "XXX" +
            strJobId + job.getJobID() +
            "&TeamId=" + job.getTeamId() +
            "&StatusId="+job.getStatusID()+
            "&SubstatusName="+ URLUTF8Encoder.encode(job.getSubStatusName()) +
            "&Subject=" + URLUTF8Encoder.encode(job.getSummary()) +
            "&StartDateTime=" +  DateUtils.formatISO8601Date(job.getStartDateTime()) +
            "&Duration=" + job.getDuration() +
            newUUID();
    }

    /**
     * Unlike the other postChangeJobLineCustomFields overload, this one calls
     * UpdateJobLineCustomFields and sends the job and schedule ids unconditionally. The Type value
     * depends on the line type.
     */
    public static String postChangeJobLineCustomFields(JobLine lineData, Job job) {
        return
            "{{THEURL}}?Method=UpdateJobLineCustomFields" +
            "&Version=" + version() +
            "&_cn=" + GlobalController.GCPublic().getDevice().getPlatformName() +
            "&_cv=" + GlobalController.GCPublic().getAppController().getAppVersion() +
            "&SessionKey=" + "XXX" +
            strJobId + job.getJobID() +
            strScheduleId + job.getScheduleID() +
            strTableId + lineData.getLineID() +
            "&Type=" + (lineData.getLineType() == 1 ? 5 : 6) + // 5-Parts, 6-Services
            newUUID();
    }

    /**
     * Sends the job's current equipment id as it is, with no mapping of 0 to empty as the job-line
     * builders do.
     */
    public static String postUpdateJobEquipment(Job job) {
        return
    		"{{THEURL}}?Method=UpdateJobEquipment" +
    		"&Version=" + version() +
    		"&_cn=" + GlobalController.GCPublic().getDevice().getPlatformName() +
    		"&_cv=" + GlobalController.GCPublic().getAppController().getAppVersion() +
	  		"&SessionKey=" + "XXX" +
	  		strJobId + job.getJobID() +
	  		strScheduleId + job.getScheduleID() +
	  		"&OSEquipId=" + job.getOSEquipID() +
	  		newUUID();
    }

    /**
     * Instance builder using the real URL and global session key. It appends no newUUID(), and it
     * sends both the new and the previous team ids.
     */
    public String getUpdateJobTeamParams(long jobID, long teamID, long prevTeamID) {
    	return
            getUrlGET() +
            "?Method=UpdateJobTeam" +
            "&Version=" + version() +
            "&_cn=" + GlobalController.GCPublic().getDevice().getPlatformName() +
            "&_cv=" + GlobalController.GCPublic().getAppController().getAppVersion() +
    		"&SessionKey=" + GlobalController.GCPublic().getSessionKey() +
    		"&JobId=" + jobID +
    		"&TeamId=" + teamID +
    		"&OldTeamId=" + prevTeamID;
    }

    /**
     * Date, time and team are optional and left out when null. Duration and summary are always
     * sent, and SessionKey comes last in this URL.
     */
    public static String postWinEstimate(long jobId, LocalDate date, LocalTime time, int duration, String summary, Long teamId) {
        // Joda's secondOfDay turns the time into seconds since midnight, so 09:30 becomes 34200.
        // LocalDate prints as yyyy-MM-dd.
        return
            "{{THEURL}}?Method=WonEstimate" +
            "&JobId=" + jobId +
            (date != null ? ("&Date=" + date) : "") +
            (time != null ? ("&Time=" + time.get(DateTimeFieldType.secondOfDay())) : "") +
            "&Duration=" + duration +
            "&Summary=" + URLUTF8Encoder.encode(summary) +
            "&WonLostDateTime=" + DateUtils.formatISO8601Date(Calendar.getInstance()) +
            (teamId != null ? "&TeamId=" + teamId : "") +
            "&Version=" + version() +
            "&_cn=" + GlobalController.GCPublic().getDevice().getPlatformName() +
            "&_cv=" + GlobalController.GCPublic().getAppController().getAppVersion() +
            newUUID() +
            "&SessionKey=" + "XXX";

    }
}
