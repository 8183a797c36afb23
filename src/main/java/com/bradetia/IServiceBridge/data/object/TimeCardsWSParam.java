/*
 * Builds the query strings for the time-card web service. getRequestParams makes the retrieve URL
 * from this object's start and end dates and the session key in the controller passed in. The
 * static methods build save, delete and send requests from a TimeCardBlock or from arguments.
 * Those static methods leave the literal text "{{THEURL}}" and "SessionKey=XXX" in what they
 * return and end with newUUID(). setStartDate and setEndDate should be called before
 * getRequestParams, because it formats both fields.
 */
package com.bradetia.IServiceBridge.data.object;

import com.bradetia.IServiceBridge.GlobalController;
import com.bradetia.IServiceBridge.WSParam;
import com.bradetia.IServiceBridge.data.entity.TimeCardBlock;
import com.bradetia.IServiceBridge.utils.DateUtils;
import com.bradetia.IServiceBridge.utils.URLUTF8Encoder;

import java.util.Calendar;

public class TimeCardsWSParam extends WSParam {

    /**
     * Both dates stay null until their setters run, and only getRequestParams reads them.
     */
    private Calendar startDate;
    private Calendar endDate;
    
    public TimeCardsWSParam(String urlGET) {
        super(urlGET,Method_Retrieve);
    }
    /**
     * Because this is a static constant, it is already set when the constructor passes it to
     * WSParam, even though it is declared after the constructor.
     */
    private static final String Method_Retrieve = "RetrieveTimeCards";
    
    public void setStartDate(Calendar startDate) {
        this.startDate = startDate;
    }
    public Calendar getStartDate() {
        return startDate;
    }
    
    public void setEndDate(Calendar endDate) {
        this.endDate = endDate;
    }
    public Calendar getEndDate() {
        return endDate;
    }
    
    
    /**
     * Platform name and app version come from GlobalController.GCPublic(), while the session key
     * comes from the gc argument. For example, the result has the form
     * "<urlGET>?Method=RetrieveTimeCards&Version=…&_cn=…&_cv=…&SessionKey=…&StartDate=…&EndDate=…".
     */
    @Override
    public String getRequestParams(GlobalController gc) {
        String params = getUrlGET() + "?" +
            "Method=" + getMethod() + "&" +
            "Version=" + version() + "&" +
            "_cn=" + GlobalController.GCPublic().getDevice().getPlatformName() + "&" +
            "_cv=" + GlobalController.GCPublic().getAppController().getAppVersion() + "&" +
            
            "SessionKey=" + gc.getSessionKey() + "&" +
            "StartDate=" + DateUtils.formatISO8601Date(getStartDate()) + "&" +
            "EndDate=" + DateUtils.formatISO8601Date(getEndDate());             

        return params;
    }

    
    /**
     * This text begins with '&', so both the save and the delete builders append the block id
     * right after whatever value comes before it. It is a public, non-final static, so any change
     * to it alters both requests.
     */
    public static String strTimeBlockId = "&TimeBlockId=";
    
    //SaveTimeCardBlock
    public static String postSaveTimeCardBlock(TimeCardBlock tcb) {
        
        // Concatenating with "" turns the numeric id into text.
        String paramVal = tcb.getTimeBlockId() + "";
        // Every block field is appended as raw text except ParentDesc, which goes through
        // URLUTF8Encoder. Numbers and booleans therefore appear in Java's default string form, for
        // example ParentCompleted=true. newUUID() is appended directly after the last value with
        // no separator added here.
        String params = "{{THEURL}}?" +
            "Method=SaveTimeBlock&" +
            "Version=" + version() + "&" +
            "_cn=" + GlobalController.GCPublic().getDevice().getPlatformName() + "&" +
            "_cv=" + GlobalController.GCPublic().getAppController().getAppVersion() + "&" +
            
            "SessionKey=XXX" + strTimeBlockId + paramVal +
            "&TimeCodeId=" + tcb.getTimeCodeId() + "&EmployeeId=" + tcb.getEmployeeId() + 
            "&SubTypeId=" + tcb.getSubTypeId() + "&DateTimeIn=" + DateUtils.formatISO8601Date(tcb.getDateTimeIn()) + 
            "&DateTimeOut=" + DateUtils.formatISO8601Date(tcb.getDateTimeOut()) + "&ParentType=" + tcb.getParentType() +
            "&ParentId=" + tcb.getParentId() + "&ParentDesc=" + URLUTF8Encoder.encode(tcb.getParentDesc()) + 
            "&ParentCompleted=" + tcb.isParentCompleted() +
            "&PaymentTypeID=" + tcb.getPaymentTypeID() + "&MiscAmt=" + tcb.getMiscAmt() + 
            "&TipAmt=" + tcb.getTipAmt() + "&BaseRate=" + tcb.getBaseRate() +
            "&CommAmt=" + tcb.getCommAmt() + "&PayCheckID=" + tcb.getPayCheckID() +
            "&CostToServConLineID=" + tcb.getCostToServConLineID() +
            "&CostToParentType1=" + tcb.getCostToParentType1() + "&CostToParentID1=" + tcb.getCostToParentID1() +
            "&CostToParentType2=" + tcb.getCostToParentType2() + "&CostToParentID2=" + tcb.getCostToParentID2() +
            newUUID(); 
        
        return params; 
    }
    



    /**
     * Only the block id identifies the block to delete. Here SessionKey comes after TimeBlockId,
     * which is the reverse of the save request.
     */
    public static String postDeleteTimeCardBlock(TimeCardBlock tcb) {
        String paramVal = tcb.getTimeBlockId() + "";
        String params = "{{THEURL}}?Method=DeleteTimeBlock&Version=" + version() + "&" +
                  "_cn=" + GlobalController.GCPublic().getDevice().getPlatformName() + "&" +
                  "_cv=" + GlobalController.GCPublic().getAppController().getAppVersion() +
                  strTimeBlockId + paramVal + "&SessionKey=XXX" + newUUID(); 
        return params; 
    }    
    
    
    //SendTimeCard
    public static String postSendTimeCard(long employeeId, Calendar periodStart, Calendar periodEnd, String fileName) {
        // Only the file name is URL-encoded. The employee id is written as a plain number and both
        // period dates are formatted as ISO 8601 by DateUtils.
        String params = "{{THEURL}}?Method=SendTimeCard&Version=" + version() + "&" +
                "_cn=" + GlobalController.GCPublic().getDevice().getPlatformName() + "&" + 
                "_cv=" + GlobalController.GCPublic().getAppController().getAppVersion() + "&"+

                "SessionKey=XXX&EmployeeId=" + employeeId + "&PeriodStart=" + DateUtils.formatISO8601Date(periodStart) + 
                "&PeriodEnd=" + DateUtils.formatISO8601Date(periodEnd) + "&FileName=" + URLUTF8Encoder.encode(fileName) + newUUID();

        return params;
        
    }
}
