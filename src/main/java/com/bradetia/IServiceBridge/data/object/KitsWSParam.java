/*
 * Builds request URLs for the kit web service calls: paged retrieval of kits, kit products or kit
 * services, lookup of kits by name, and saving or deleting a kit instance. The constructor fixes
 * the method name that getRequestParams sends, and setName switches the same object to a name
 * lookup that ignores the paging fields. Every URL carries the version, the device platform name
 * and the app version read from GlobalController.GCPublic(); the paged and name forms also carry
 * the controller's session key.
 */
package com.bradetia.IServiceBridge.data.object;

import com.bradetia.IServiceBridge.GlobalController;
import com.bradetia.IServiceBridge.WSParam;
import com.bradetia.IServiceBridge.data.entity.KitInstance;
import com.bradetia.IServiceBridge.utils.URLUTF8Encoder;
import com.bradetia.ServiceBridge.entity.PagedEntityRequest;

public class KitsWSParam extends WSParam implements PagedEntityRequest {

    private String name;
    private int page;
    private int resultsPerRetrieve;
    boolean byName = false;
    private long PriceLevelId;
    private long ZonePricingId;
    /**
     * Kept at 1 or more by setMs.
     */
    private long ms = 0;
    private boolean _orderByDate;

    /**
     * Query key shared by postSaveKitInstance and postRemoveKitInstance.
     */
    public static String strKitInstId = "&KitInstId=";

    public KitsWSParam(String serverUrl) {
        super(serverUrl, "RetrieveKitsPaged");
    }

    /**
     * whenProducts = true retrieves kit products, false retrieves kit services
     */
    public KitsWSParam(String serverUrl, boolean whenProducts) {
        super(serverUrl, whenProducts ? "RetrieveKitProductsPaged" : "RetrieveKitServicesPaged");
    }

    /**
     * Fixes the method to the kit products call so callers need no flag; KitServicesWSParam below
     * does the same for the kit services call.
     */
    public static class KitProductsWSParam extends KitsWSParam {
        public KitProductsWSParam(String ServerUrl) {
            super(ServerUrl, true);
        }
    }

    public static class KitServicesWSParam extends KitsWSParam {
        public KitServicesWSParam(String ServerUrl) {
            super(ServerUrl, false);
        }
    }

    public long getMs() {
        return ms;
    }

    @Override
    public void setMs(long ms) {
        // Zero and negatives become 1: setMs(0) and setMs(-5) both store 1, while setMs(250)
        // stores 250.
        this.ms = ms <= 0 ? 1 : ms;
    }

    public long getPriceLevelId() {
        return PriceLevelId;
    }

    public void setPriceLevelId(long priceLevelId) {
        PriceLevelId = priceLevelId;
    }

    @Override
    public void setPage(int page) {
        this.page = page;
    }

    public int getPage() {
        return page;
    }

    @Override
    public void setResultsPerRetrieve(int resultsPerRetrieve) {
        this.resultsPerRetrieve = resultsPerRetrieve;
    }

    public int getResultsPerRetrieve() {
        return resultsPerRetrieve;
    }

    public void setZonePricingId(long zonePricingId) {
        ZonePricingId = zonePricingId;
    }

    public long getZonePricingId() {
        return ZonePricingId;
    }

    @Override
    public String getRequestParams(GlobalController controller) {
        // Once setName has run, the request uses method RetrieveKits with the URL-encoded name and
        // both pricing ids; page, results per retrieve, ms and the date-order flag are left out.
        if (byName) {
            return getUrlGET()  + "?Method=RetrieveKits" + "&Version=" + version() + "&_cn=" + GlobalController.GCPublic().getDevice().getPlatformName() + "&_cv="
                    + GlobalController.GCPublic().getAppController().getAppVersion() + "&SessionKey=" + controller.getSessionKey() + "&KitName=" + URLUTF8Encoder.encode(getName())
                    + "&ZonePricingId=" + getZonePricingId() + "&PriceLevelId=" + getPriceLevelId();
        }

        // Uses the method chosen by the constructor; OrderByUpdatedOnDate is added only after
        // setOrderByDate(true).
        return  getUrlGET() + "?Method=" + getMethod() + "&Version=" + version() + "&_cn="
                + GlobalController.GCPublic().getDevice().getPlatformName() + "&_cv="
                + GlobalController.GCPublic().getAppController().getAppVersion()
                + "&SessionKey=" + controller.getSessionKey()
                + "&Page=" + getPage() + "&ResultsPerRetrieve=" + getResultsPerRetrieve() + "&ms=" + getMs()
                + (_orderByDate ? "&OrderByUpdatedOnDate=true" : "");
    }

    public void setName(String name) {
        this.name = name;
        // No setter clears this flag, so byName stays true for the rest of the object's life.
        this.byName = true;
    }

    public String getName() {
        return this.name;
    }

    /**
     * Builds the save URL from the kit instance alone, sending the instance's own id as KitInstId.
     * For a generic schedule the job id is sent as 0 whatever the instance holds; Qty is formatted
     * through FORMAT_DOUBLE and Explanation is URL-encoded.
     */
    public static String postSaveKitInstance(KitInstance ki, long scheduleId, boolean isGenericSchedule)
    {
        String newid = "" + ki.getKitInstID() ;
        String rez = "{{THEURL}}?Method=SaveKitInstance&Version=" + version() + "&_cn="+ GlobalController.GCPublic().getDevice().getPlatformName() + "&_cv="+ GlobalController.GCPublic().getAppController().getAppVersion() +

                JobsWSParam.strJobId + ( (isGenericSchedule ) ? "0" : ki.getJobID()) +
                JobsWSParam.strScheduleId + scheduleId +
                "&KitId=" + ki.getKitID() +
                strKitInstId + newid +
                "&Qty=" + FORMAT_DOUBLE.format(ki.getQty()) +
                "&InvPrintMode=" + ki.getInvPrintMode() +
                "&Explanation=" + URLUTF8Encoder.encode(ki.getExplanation()) +
                "&SessionKey=XXX" + newUUID();
        return rez;
    }

    /**
     * Sends the instance's own job id in every case, with no generic-schedule branch as in the
     * save builder.
     */
    public static String postRemoveKitInstance(KitInstance ki, long scheduleId)
    {
        String newid = "" + ki.getKitInstID() ;
        String rez = "{{THEURL}}?Method=DeleteKitInstance&Version=" + version() + "&_cn="+ GlobalController.GCPublic().getDevice().getPlatformName() + "&_cv="+ GlobalController.GCPublic().getAppController().getAppVersion() +
                strKitInstId + newid +
                JobsWSParam.strJobId + ki.getJobID() +
                JobsWSParam.strScheduleId + scheduleId +
                "&SessionKey=XXX" + newUUID();
        return rez;
    }

    @Override
    public void setOrderByDate(boolean orderByDate) {
        this._orderByDate = orderByDate;
    }
}
