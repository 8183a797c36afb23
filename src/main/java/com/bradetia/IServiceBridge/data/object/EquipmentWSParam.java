/*
 * Builds request strings for the equipment web service. An instance carries paging settings (page,
 * page size, an ms value and an order-by-date flag) set through the PagedEntityRequest setters,
 * and getRequestParams turns them into a GET URL for the paged retrieval.
 * getRequestParamsLocationIds builds an unpaged retrieval by location ids instead. The two static
 * methods build save and custom-field requests for one EquipmentItem as strings that start with
 * the literal "{{THEURL}}" and carry "XXX" as the session key. The instance methods instead start
 * from getUrlGET() and use gc's session key.
 */
package com.bradetia.IServiceBridge.data.object;

import com.bradetia.IServiceBridge.GlobalController;
import com.bradetia.IServiceBridge.WSParam;
import com.bradetia.IServiceBridge.data.entity.EquipmentItem;
import com.bradetia.IServiceBridge.utils.DateUtils;
import com.bradetia.IServiceBridge.utils.URLUTF8Encoder;
import com.bradetia.ServiceBridge.entity.PagedEntityRequest;

import org.joda.time.DateTimeFieldType;

public class EquipmentWSParam extends WSParam implements PagedEntityRequest {
    /**
     * Query keys that begin with "&", so they can be appended directly after earlier parameters.
     */
    public static String strTableId = "&TableId=";
    public static String strOSEquipID = "&OSEquipID=";
    
    /**
     * Stays 0 until setMs is called; after that it is never below 1.
     */
    private long ms = 0;

    public long getMs() {
        return  ms;
    }

    /**
     * Non-positive input is clamped to 1, so setMs(0) and setMs(-5) both store 1, while setMs(250)
     * stores 250.
     */
    @Override
    public void setMs(long ms) {
        this.ms = ms<=0 ? 1 : ms;
         
    }
   
    /**
     * Page and page size start at 0 and are sent exactly as set, with no range checks.
     */
    private int page;
    @Override    
    public void setPage(int page)
    {
        this.page = page;
    }
    
    public int getPage()
    {
        return page;
    }
    
    private int resultsPerRetrieve;
    @Override
    public void setResultsPerRetrieve(int resultsPerRetrieve)
    {
        this.resultsPerRetrieve = resultsPerRetrieve;
    }
    public int getResultsPerRetrieve()
    {
        return resultsPerRetrieve;
    }
    
    /**
     * Gives WSParam the paged retrieval method name. getRequestParamsLocationIds does not use it
     * and names its own method.
     */
    public EquipmentWSParam(String urlBase) {
        super(urlBase, "RetrieveEquipmentItemsPaged");
    }


    /**
     * Appends Page, ResultsPerRetrieve and ms from the setters. OrderByUpdatedOnDate=true is added
     * only after setOrderByDate(true); otherwise the key is omitted. Platform name and app version
     * come from GlobalController.GCPublic(), while the session key comes from the gc argument.
     */
    @Override
    public String getRequestParams(GlobalController gc) {
        int page = getPage();
        int resultsPerRetrieve = getResultsPerRetrieve();
        
        String str = getUrlGET() + "?Method=" + getMethod() + "&Version=" + version() + "&_cn=" + GlobalController.GCPublic().getDevice().getPlatformName() + "&_cv=" + GlobalController.GCPublic().getAppController().getAppVersion() + "&SessionKey=" + gc.getSessionKey() +
                   "&Page=" + page + "&ResultsPerRetrieve=" + resultsPerRetrieve + "&ms=" + getMs() +
                   (_orderByDate ? "&OrderByUpdatedOnDate=true" : "");
        return str;        
    }
    
    /**
     * Requests RetrieveEquipmentItems with no Page, ResultsPerRetrieve or ms. locationIds is
     * URL-encoded as one value, so any separators inside it are escaped along with the rest.
     */
    public String getRequestParamsLocationIds( GlobalController gc, String locationIds) {

        String str = getUrlGET() + "?Method=RetrieveEquipmentItems&Version=" + version() + "&_cn=" + GlobalController.GCPublic().getDevice().getPlatformName() + "&_cv=" + GlobalController.GCPublic().getAppController().getAppVersion() + "&SessionKey=" + gc.getSessionKey() +
                   "&LocationIds=" + URLUTF8Encoder.encode( locationIds );
        return str;                     
    }
  
    /**
     * Uses CreateEquipmentItem with a TempId key when item.isTotallyNew(), and UpdateEquipmentItem
     * with an OSEquipID key otherwise; both carry item.getOSEquipID(). Text fields are URL-encoded
     * and dates are ISO 8601 formatted. Next come the schedule keys, then the newUUID() text, then
     * the PBT-only fields (JobId, Status, Condition, AccessCardNumber, LaborWarrEndDate,
     * R00Number) when gc.IsBackendPBT() is true.
     */
    public static String postSaveItem(EquipmentItem item, GlobalController gc) {
        
        boolean isTotallyNew = item.isTotallyNew();
        
        boolean isBackendPBT = gc.IsBackendPBT();
        
        String str = "{{THEURL}}?Method=" + (isTotallyNew ? "CreateEquipmentItem" : "UpdateEquipmentItem") + "&Version=" + version() + "&_cn=" + GlobalController.GCPublic().getDevice().getPlatformName() + "&_cv=" + GlobalController.GCPublic().getAppController().getAppVersion() + "&SessionKey=" + "XXX" +
                (isTotallyNew ? "&TempId=" + item.getOSEquipID() : strOSEquipID + item.getOSEquipID()) +
                JobsWSParam.strCustomerId + item.getCustomerID() + 
                JobsWSParam.strLocationId + item.getLocationID() + 
                "&StatusID=" + item.getStatusID() + 
                "&SubStatusID=" + item.getSubStatusID() + 
                "&InstallDate=" + DateUtils.formatISO8601Date(item.getInstallDate()) + 
                "&RemovalDate=" + DateUtils.formatISO8601Date(item.getRemovalDate()) + 
                "&Manufac=" + URLUTF8Encoder.encode(item.getManufac()) + 
                "&ModelNo=" + URLUTF8Encoder.encode(item.getModelNo()) + 
                "&PartNo=" + URLUTF8Encoder.encode(item.getPartNo()) + 
                "&SerialNumber=" + URLUTF8Encoder.encode(item.getSerialNumber()) + 
                "&ParentID=" + item.getParentID() + 
                "&RowLevel=" + item.getRowLevel() + 
                "&Warranty=" + item.isWarranty() + 
                "&WarrStartDate=" + DateUtils.formatISO8601Date(item.getWarrStartDate()) + 
                "&WarrEndDate=" + DateUtils.formatISO8601Date(item.getWarrEndDate()) +
                "&EquipmentModelId=" + item.getModelId() +
                "&EquipmentCategoryId=" + item.getCategoryId() +
                "&Description=" + URLUTF8Encoder.encode(item.getDescription()) +
                "&ScheduleEnabled=" + ( item.ServiceSchedule.isEnabled() );
                // The if covers only the single str += statement, and the else sends
                // UpdateFrequencyData=false instead. When the schedule is enabled, TargetDate and
                // TargetTime are used without null checks, so both must be set; a target time of
                // 08:30 is sent as 30600. EarliestArrival and LatestDeparture are optional, and
                // their keys are left out when null.
                if( item.ServiceSchedule.isEnabled() )
                str += "&UpdateFrequencyData=true"+
                "&ContactId=" + item.getContactId() +
                "&Frequency=" + item.ServiceSchedule.getFrequency() +
                "&Threshold=" + item.ServiceSchedule.getThreshold() +
                "&TargetDate=" +
                        DateUtils.formatISO8601Date( item.ServiceSchedule.getTargetDate().toDateTimeAtStartOfDay().toCalendar(null)) +
                // times are sent as seconds of day
                "&TargetTime=" +
                     item.ServiceSchedule.getTargetTime().get(DateTimeFieldType.secondOfDay()) +
                "&EstimatedDuration="+ item.ServiceSchedule.getEstimatedDuration()
                +((item.ServiceSchedule.getEarliestArrival() != null) ?  
                    "&EarliestArrival=" + item.ServiceSchedule.getEarliestArrival().get(DateTimeFieldType.secondOfDay())
                        : "")
                +((item.ServiceSchedule.getLatestDeparture() != null) ? 
                    "&LatestDeparture=" + item.ServiceSchedule.getLatestDeparture().get(DateTimeFieldType.secondOfDay())
                    : "")
                + "&ScheduleNotes=" + URLUTF8Encoder.encode(item.ServiceSchedule.getSchedulingNotes())
                ;
             else{ 
                 str += "&UpdateFrequencyData=false";
             }
                
                // Appended whether or not the schedule is enabled, so it always comes before any
                // PBT fields.
                str += newUUID();                
                if( isBackendPBT ){
                    str += JobsWSParam.strJobId + item.getJobId();
                    str += "&Status=" + URLUTF8Encoder.encode( item.getStatus() );
                    str += "&Condition=" + URLUTF8Encoder.encode( item.getCondition() );
                    str += "&AccessCardNumber=" + URLUTF8Encoder.encode( item.getAccessCardNumber() );
                    str += "&LaborWarrEndDate=" + DateUtils.formatISO8601Date( item.getLaborWarrEndDate() );
                    str += "&R00Number=" + URLUTF8Encoder.encode( item.getR00Number() );
                }
        return str;
    }
           
        /**
         * Sends TableId as the equipment's OSEquipID and Type as CustomFieldsTypes.Equipment (3).
         * The custom field values themselves are not part of this string.
         */
        public static String postChangeEquipmentCustomFields(EquipmentItem item ){             
            String str = "{{THEURL}}?Method=UpdateCustomFields&Version=" + version() + "&_cn=" + GlobalController.GCPublic().getDevice().getPlatformName() + "&_cv=" + GlobalController.GCPublic().getAppController().getAppVersion() + "&SessionKey=" + "XXX" +
            strTableId + item.getOSEquipID()
            +"&Type=" + EnumSB.CustomFieldsTypes.Equipment
                    + newUUID();
            return str;
        }

    /**
     * getRequestParams reads this flag and adds the order-by-date key when it is true; it starts
     * false.
     */
    @Override
    public void setOrderByDate(boolean orderByDate) {
        this._orderByDate = orderByDate;
    }
    
    private boolean _orderByDate;
}
