/*
 * Builds one of three knowledge-base GET URLs from stored state: a lookup by one item id and type,
 * a lookup by a list of item ids, or the paged retrieval used through PagedEntityRequest.
 * setItemId and setItemIds switch the mode by raising flags that are never reset. The setters must
 * therefore run before getRequestParams, and a reused object keeps its mode.
 */
package com.bradetia.IServiceBridge.data.object;

import com.bradetia.IServiceBridge.GlobalController;
import com.bradetia.IServiceBridge.WSParam;
import com.bradetia.IServiceBridge.utils.URLUTF8Encoder;
import com.bradetia.ServiceBridge.entity.PagedEntityRequest;

public class KBItemsWSParam extends WSParam implements PagedEntityRequest{

    private long ItemId;
    private int ItemType;

    private String ItemIds;
    private boolean onlyReminders;

    /**
     * When both flags are set, the single-id lookup wins because it is checked first.
     */
    private boolean byItemId = false;
    private boolean byItemIds = false;

    private int page;
    private int resultsPerRetrieve;
    /**
     * Starts at 0, which is sent as is if setMs is never called; setMs itself never stores a value
     * below 1.
     */
    private long ms = 0;
    private boolean _orderByDate;

    public KBItemsWSParam(String urlGET)
    {
        super(urlGET, "RetrieveKnowledgeBaseItemsPaged");
    }

    public long getMs() {
        return ms;
    }

    @Override
    public void setMs(long ms) {
        // Non-positive values become 1: setMs(0) or setMs(-5) stores 1, while setMs(42) stores 42.
        this.ms = ms <=0 ? 1 : ms;
    }

    public int getPage() {
        return page;
    }

    @Override
    public void setPage(int page) {
        this.page = page;
    }

    public int getResultsPerRetrieve() {
        return resultsPerRetrieve;
    }

    @Override
    public void setResultsPerRetrieve(int resultsPerRetrieve) {
        this.resultsPerRetrieve = resultsPerRetrieve;
    }

    @Override
    public void setOrderByDate(boolean orderByDate) {
        _orderByDate = orderByDate;
    }

    @Override
    public String getRequestParams(GlobalController GlobalController) {
        if (byItemId) {
            // Item type 1 is sent as "P" and any other value as "S". The id is numeric, so it is
            // not encoded, and paging fields are ignored in this mode.
            String res = getUrlGET() + "?" +
                    "Method=RetrieveKnowledgeBaseItems"
                    + "&Version=" + version()
                    + "&_cn=" + GlobalController.GCPublic().getDevice().getPlatformName()
                    + "&_cv=" + GlobalController.GCPublic().getAppController().getAppVersion()
                    + "&SessionKey=" + GlobalController.getSessionKey()
                    + "&ItemId=" + getItemId()
                    + "&ItemType=" + (getItemType() == 1 ? "P" : "S");
            return res;
        } else if  (byItemIds) {
            // The id list is URL-encoded as one value, and OnlyReminders is always sent as true or
            // false.
            String res = getUrlGET() + "?" +
                    "Method=RetrieveKnowledgeBaseItems"
                    + "&Version=" + version()
                    + "&_cn=" + GlobalController.GCPublic().getDevice().getPlatformName()
                    + "&_cv=" + GlobalController.GCPublic().getAppController().getAppVersion()
                    + "&SessionKey=" + GlobalController.getSessionKey()
                    + "&ItemsIds=" + URLUTF8Encoder.encode(getItemIds())
                    + "&OnlyReminders=" + isOnlyReminders();
            return res;
        } else {
            // Only the paged mode uses the method name given to the constructor; the other two
            // modes fix the method to RetrieveKnowledgeBaseItems.
            String res = getUrlGET()+ "?" +
                    "Method="+getMethod()+
                    "&Version=" + version()+
                    "&_cn=" + GlobalController.GCPublic().getDevice().getPlatformName()+
                    "&_cv="+ GlobalController.GCPublic().getAppController().getAppVersion()+
                    "&SessionKey="+ GlobalController.getSessionKey()+
                    "&Page=" + getPage() +
                    "&ResultsPerRetrieve="+getResultsPerRetrieve()+
                    "&ms=" + getMs() +
                    (_orderByDate ? "&OrderByUpdatedOnDate=true" : "");
            return res;
        }
    }

    public long getItemId() {
        return ItemId;
    }

    public void setItemId(long itemId) {
        ItemId = itemId;
        byItemId = true;
    }

    public int getItemType() {
        return ItemType;
    }

    public void setItemType(int itemType) {
        ItemType = itemType;
    }


    public String getItemIds() {
        return ItemIds;
    }

    public void setItemIds(String itemIds) {
        ItemIds = itemIds;
        byItemIds = true;
    }

    public boolean isOnlyReminders() {
        return onlyReminders;
    }

    public void setOnlyReminders(boolean onlyReminders) {
        this.onlyReminders = onlyReminders;
    }
}
