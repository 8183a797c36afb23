package com.bradetia.IServiceBridge;
import com.bradetia.IServiceBridge.data.entity.CeoCustomer;
import com.bradetia.IServiceBridge.data.entity.CeoLocation;
import com.bradetia.IServiceBridge.data.entity.LocationInfo;
import com.bradetia.IServiceBridge.data.entity.Photo;
import com.bradetia.IServiceBridge.data.entity.Product;
import com.bradetia.IServiceBridge.data.entity.ServConLine;
import com.bradetia.IServiceBridge.data.entity.Service;
import com.bradetia.IServiceBridge.data.entity.TimeCardDay;
import com.bradetia.IServiceBridge.data.entity.Upload;
import com.bradetia.IServiceBridge.data.entity.ZipCodeZone;
import com.bradetia.IServiceBridge.data.entity.Zone;
import com.bradetia.IServiceBridge.data.object.CeoCustomerDBParam;
import com.bradetia.IServiceBridge.data.object.CeoCustomerWSParam;
import com.bradetia.IServiceBridge.data.object.CeoLocationDBParam;
import com.bradetia.IServiceBridge.data.object.CeoLocationWSParam;
import com.bradetia.IServiceBridge.data.object.LogsWSParam;
import com.bradetia.IServiceBridge.data.object.ProductsDBParam;
import com.bradetia.IServiceBridge.data.object.ProductsWSParam;
import com.bradetia.IServiceBridge.data.object.ServConLineWSParam;
import com.bradetia.IServiceBridge.data.object.ServicesDBParam;
import com.bradetia.IServiceBridge.data.object.ServicesWSParam;
import com.bradetia.IServiceBridge.data.object.TimeCardsWSParam;
import com.bradetia.IServiceBridge.data.object.ZipCodeZoneWSParam;
import com.bradetia.IServiceBridge.data.object.ZoneWSParam;
import com.bradetia.IServiceBridge.utils.DateUtils;
import com.bradetia.IServiceBridge.utils.OtherUtils;
import com.bradetia.IServiceBridge.utils.StringUtilis;
import com.bradetia.ServiceBridge.entity.PagedEntity;
import com.bradetia.ServiceBridge.entity.PagedEntityDisplayNameFactory;
import com.bradetia.ServiceBridge.entity.PagedEntityEntityClassFactory;
import com.bradetia.ServiceBridge.entity.PagedEntityHelper;
import com.bradetia.ServiceBridge.entity.PagedEntityRequest;
import com.bradetia.ServiceBridge.entity.PagedEntityRequestFactory;
import com.bradetia.ServiceBridge.entity.ServerTimeRequest;
import com.bradetia.ServiceBridge.entity.ServerTimeResponse;
import com.bradetia.ServiceBridge.equipment.serviceschedule.fragment.ServiceScheduleDetailsFragment;
import com.bradetia.ServiceBridge.jobpartpricinggroup.JobPartPricingGroupService;
import com.bradetia.SysLog;
import com.bradetia.core.applciation.CoreApplication;
import com.bradetia.core.network.NetworkService;
import java.util.Calendar;
import java.util.Vector;

import org.joda.time.DateTime;

public class DataBaseHelper {

    private GlobalController GC;

    //region Timecard
    public boolean sendTimeCard(Photo photo, long employeeId, Calendar dateFrom, Calendar dateTo) {
        // Unsaved blocks for the period are saved first so that the submitted-state update below
        // also covers them.
        saveAllNotSavedBlocks(employeeId, dateFrom, dateTo);
        // Without a photo nothing is uploaded and only the local days are marked as submitted. If
        // the photo request or upload fails, the method returns false before the days are marked.
        if (photo != null) {
            try {
                String guid = TimeCardsWSParam.postSendTimeCard(employeeId, dateFrom, dateTo, photo.getName());
                Upload up = new Upload(guid, 2, photo.getName(), -1L, 63, 0L, -1L, -1L, 123L);
                up.setExtraInt(employeeId);
                up.setExtraDate(dateFrom);
                up.setExtraString(DateUtils.formatISO8601Date(dateFrom));
                executeUpload(up);
            } catch (Exception e) {
                logToDB("sendTimeCard", e.getMessage(), 1);
                return false;
            }
        }
        try {
            dbService().executePlainSQL(TimeCardDay.getSubmitedUpdateSQL(employeeId, dateFrom, dateTo));
        } catch (Exception e) {
            logToDB("sendTimeCard,2", e.getMessage(), 1);
            return false;
        }

        return true;
    }

    /**
     * With fixed periods the guid is written to the stored and cached days of the employee in the
     * period; with custom periods it is only kept as the "TCLastGuid" preference. The GC
     * parameter, not the field, is used throughout.
     */
    public void afterTimeCardSubmited(long employeeId, Calendar dateFrom, Calendar dateTo, String guid, GlobalController GC) {
        if (!GC.allowCustomTimeCardsPeriod()) {
            try {
                String updateGuidSQL = TimeCardDay.getUpdateGuid(employeeId, dateFrom, dateTo, guid);
                SysLog.print("-- afterTimeCardSubmited: update TimeCardDay guid in db:" + updateGuidSQL);
                dbService().executePlainSQL(updateGuidSQL);
                // Also update the cached time card days of this employee within the period
                Vector tds = GC.getTCDaysCash();
                TimeCardDay td;
                for (int i = 0; i < tds.size(); i++) {
                    td = (TimeCardDay) tds.elementAt(i);
                    // Both period ends are inclusive: a day equal to dateFrom or dateTo is
                    // updated.
                    if (
                            (td.getTimeCardDate().compareTo(dateFrom) >= 0) &&
                                    (td.getTimeCardDate().compareTo(dateTo) <= 0) &&
                                    (td.getEmployeeId() == employeeId)) {
                        td.setGuid(guid);
                    }
                }
                GC.refreshTCScreenAfterUpdates();
            } catch (Exception e) {
                logToDB("afterFormSubmited", e.getMessage(), 1);
            }
        } else {
            GC.putPrfString("TCLastGuid", guid);
            GC.refreshTCScreenAfterUpdates();
        }
    }

    //endregion
    //region LocationService
    public void saveLocationInfo(LocationInfo locationInfo) {
        // The background service is only woken if the insert succeeded; failures are logged, not
        // rethrown.
        try {
            GC.getDBHelper().dbService().executePreparedStatement(LocationInfo.getPrepareInsertSQL(), locationInfo);
            GC.getAppController().wakeUpBgService("from saveLocationInfo");
        } catch (Exception e) {
            logToDB("saveLocationInfo", e.getMessage(), 1);
        }
    }
    //endregion

    //region Logs
    public boolean uploadLog(String fileName, boolean attachAll, boolean attachTimecardsForms, int logLevel) {
        // The web call returns the guid that the queued upload is tied to. Any failure there or
        // while queueing gives false.
        try {
            LogsWSParam webMethod = new LogsWSParam(GC.getSBAPIURL());
            String guid = webMethod.postUploadLog(GC.getDevice().getDeviceID(GC), fileName, attachAll, attachTimecardsForms, logLevel);
            executeUpload(new Upload(guid,
                    2,
                    fileName,
                    -1L,
                    100,
                    0L,
                    -1L,
                    -1L,
                    -1L
            ));
            return true;
        } catch (Exception e) {
            logToDB("uploadLog", e.getMessage(), 1);
            return false;
        }
    }
    //endregion

    //region Products

    public Vector getProductsFromDB(ProductsDBParam DBParam, boolean allowWebSearch, long zonePricingID, long jobPricingID) {
        // Goes online only when web search is allowed, the local query found nothing, and products
        // are not yet fully synced. Returns null if the local query itself throws.
        Vector products = null;
        try {
            products = dbService().getEnitiesDB(DBParam.getSelectSQL(), Product.class, null);
            if (allowWebSearch && OtherUtils.vempty(products) && !PagedEntityHelper.wasFullySynced(PagedEntity.PagedEntityType.PRODUCT)) {
                SysLog.print("DBHelper=> Searching products to Add. Not found in DB. Not all retrieved yet. Retrieve online");
                // A failed online search yields null
                products = null;
                ProductsWSParam WSParam = new ProductsWSParam(GC.getSBAPIURL());
                // Products are searched online by filter or serial, services below by filter only.
                WSParam.setName(DBParam.getFilterOrSerial());
                WSParam.setZonePricingId(zonePricingID);
                WSParam.setPriceLevelId(jobPricingID);
                products = GC.getWSP().getEntities(WSParam.getRequestParams(GC), GC, Product.class);
            }
        } catch (Exception e) {
            logToDB("getProductsFromDB", e.getMessage(), 1);
        }
        return products;
    }

    //endregion

    //region Services

    public Vector getServicesFromDB(ServicesDBParam DBParam, boolean allowWebSearch, long zonePricingID, long jobPricingID) {
        // Same fallback rules as getProductsFromDB.
        Vector services = null;
        try {
            services = dbService().getEnitiesDB(DBParam.getSelectSQL(), Service.class, null);
            if (allowWebSearch && OtherUtils.vempty(services) && !PagedEntityHelper.wasFullySynced(PagedEntity.PagedEntityType.SERVICE)) {
                SysLog.print("DBHelper=> Searching services to Add. Not found in DB. Not all retrieved yet. Retrieve online");
                // A failed online search yields null
                services = null;
                ServicesWSParam WSParam = new ServicesWSParam(GC.getSBAPIURL());
                WSParam.setName(DBParam.getFilter());
                WSParam.setZonePricingId(zonePricingID);
                WSParam.setPriceLevelId(jobPricingID);
                services = GC.getWSP().getEntities(WSParam.getRequestParams(GC), GC, Service.class);
            }
        } catch (Exception e) {
            logToDB("getServicesFromDB", e.getMessage(), 1);
        }
        return services;
    }

    //endregion

    //region ServiceContracts

    public Vector getServConLinesFromDB(long serv_con_id, long otherId) {
        // Goes online when no local lines were found and any of the three contract line types is
        // not fully synced. The online request is filtered by serv_con_id only; otherId is used
        // only in the local query.
        Vector lines = null;
        try {
            lines = dbService().getEnitiesDB(ServConLine.getSelectByServConIdSQL(serv_con_id, otherId), ServConLine.class, null);
            if (OtherUtils.vempty(lines) && (!PagedEntityHelper.wasFullySynced(PagedEntity.PagedEntityType.SERVICE_CONTRACT_LINE)
                    || !PagedEntityHelper.wasFullySynced(PagedEntity.PagedEntityType.SERVICE_CONTRACT_LINE_PRODUCT_SERVICE)
                    || !PagedEntityHelper.wasFullySynced(PagedEntity.PagedEntityType.SERVICE_CONTRACT_LINE_EQUIPMENT))
            ) {
                SysLog.print("DBHelper=> Searching ServConLine. Not found in DB. Not all retrieved yet. Retrieve online");
                // A failed online search yields null
                lines = null;
                ServConLineWSParam WSParam = new ServConLineWSParam(GC.getSBAPIURL());
                WSParam.setServConId(serv_con_id);
                lines = GC.getWSP().getEntities(WSParam.getRequestParams(GC), GC, ServConLine.class);
            }
        } catch (Exception e) {
            logToDB("getServicesFromDB", e.getMessage(), 1);
        }
        return lines;
    }

    //endregion

    //region General methods

    private String pageStr(int page) {
        // Page 1 gets no suffix; page 3 gives " (3)".
        return page < 2 ? "" : " (" + page + ")";
    }

    /**
     * Pulls one entity type page by page into the local database. Returns false on the first
     * failing page or when the server time needed to start an initial sync cannot be read; in that
     * case no page is fetched.
     */
    private boolean syncPagedEntity(PagedEntity.PagedEntityType entityType) {
        PagedEntityRequest request = PagedEntityRequestFactory.buildFor(entityType);
        PagedEntityHelper helper = PagedEntityHelper.getFor(entityType);
        String displayName = PagedEntityDisplayNameFactory.getFor(entityType);
        Class entityClass = PagedEntityEntityClassFactory.getFor(entityType);
        helper.onSyncStart();
        if (helper.shouldInitialSyncStartTimeBeSet()) {
            ServerTimeResponse response = CoreApplication.get().requestService(NetworkService.class).makeRequest(new ServerTimeRequest(), ServerTimeResponse.class);
            if (response.isNetworkSuccess() && response.isApiSuccess())
                helper.setInitialSyncStartTime(response.getServerTime());
            else
                return false;
        }
        // Must match the 500 used below to detect the last page.
        request.setResultsPerRetrieve(500);
        request.setMs(helper.getLastUpdateTime());
        request.setOrderByDate(helper.shouldOrderByDate());
        while (helper.hasNextPage()) {
            GC.PSKCLCREADING_CASE(displayName + " " + pageStr(helper.getPageToSync()));
            request.setPage(helper.getPageToSync());
            try {
                Vector entities = GC.getWSP().getEntities(request.getRequestParams(GC), GC, entityClass);
                DBService.UDEntityMSResult result = dbService().saveEntitiesUDToDB(entities, entityClass);
                // A page of exactly 500 rows, the requested page size, means more pages may
                // follow, so the page is closed with secondMaxMS; a shorter page (for example 499
                // or 0 rows) ends the sync with maxMS. Keep this 500 equal to the value passed to
                // setResultsPerRetrieve.
                if (entities.size() < 500) {
                    helper.onSyncComplete(result.maxMS);
                } else {
                    helper.onPageComplete(result.secondMaxMS);
                }
            } catch (Exception e) {
                // On failure the progress text is left as "Sync Fail" / "on <name>" and no further
                // pages are read.
                logToDB("read" + displayName, e.getMessage(), 1);
                GC.PSKCLCREADING_STEP("Sync Fail");
                GC.PSKCLCREADING_CASE("on " + displayName);
                return false;
            }
            request.setPage(helper.getPageToSync());
        }
        return true;
    }

    /**
     * Returns before any download in two cases: a scheduled sync without needData only queues a
     * background refresh check, and a non-scheduled sync without skipPs does nothing. Only the
     * remaining combinations run the full sync.
     */
    public boolean readProdsServsKitsZPCLCFromWeb(final boolean needData, final boolean inWS, boolean isNotScheduledSync, boolean skipPs) {
        boolean allOk;
        if (!isNotScheduledSync && !needData) {
            GC.getAppController().postHeavyRunnable(new Runnable() {
                @Override
                public void run() {
                    checkIfPSWebRefreshNeeded(inWS);
                }
            }); //check if data for ps should be refreshed
            return true;
        } else if (isNotScheduledSync && !skipPs) {
            return true;
        }
        GC.PSKCLCREADING_STEP("Syncing");
        GC.PSKCLCREADING_CASE("...");
        //Request latest data

        allOk = syncPagedEntity(PagedEntity.PagedEntityType.JOB_CATEGORY);
        GC.clearJobCategoriesCashe();

        allOk = allOk && syncPagedEntity(PagedEntity.PagedEntityType.PRODUCT);
        allOk = allOk && syncPagedEntity(PagedEntity.PagedEntityType.SERVICE);
        if (GC.KitsEnabled()) {
            allOk = allOk && syncPagedEntity(PagedEntity.PagedEntityType.KIT_PRODUCT);
            allOk = allOk && syncPagedEntity(PagedEntity.PagedEntityType.KIT_SERVICE);
            allOk = allOk && syncPagedEntity(PagedEntity.PagedEntityType.KIT);
        }
        if (GC.IsBackendServiceCEO()) {
            allOk = allOk && syncPagedEntity(PagedEntity.PagedEntityType.ZONE_PRICING);
        }
        if (GC.KnowledgeBaseEnabled()) {
            allOk = allOk && syncPagedEntity(PagedEntity.PagedEntityType.KNOWLEDGE_BASE_ITEM);
        }
        if (GC.IsBackendSB360()) {
            // Categories are synced and re-cached before models, and models before equipment
            // items.
            allOk = allOk && syncPagedEntity(PagedEntity.PagedEntityType.EQUIPMENT_ITEM_CATEGORY);
            GC.recashEquipmentItemCategories();
            allOk = allOk && syncPagedEntity(PagedEntity.PagedEntityType.EQUIPMENT_ITEM_MODEL);
            GC.recashEquipmentItemModels();
        }
        allOk = allOk && syncPagedEntity(PagedEntity.PagedEntityType.EQUIPMENT_ITEM);

        // Equipment in memory and the open schedule details screen are refreshed even if an
        // earlier sync step failed. The screen reload is posted to the main runnable queue.
        GC.refreshEquipmentInMemory();
        GC.getAppController().postMainRunnable(new Runnable() {
            @Override
            public void run() {
                if (ServiceScheduleDetailsFragment.Instance != null) {
                    ServiceScheduleDetailsFragment.Instance.reload();
                }
            }
        });
        if (GC.IsBackendServiceCEO()) {
            allOk = allOk && syncPagedEntity(PagedEntity.PagedEntityType.SERVICE_CONTRACT_LINE);
            allOk = allOk && syncPagedEntity(PagedEntity.PagedEntityType.SERVICE_CONTRACT_LINE_PRODUCT_SERVICE);
            allOk = allOk && syncPagedEntity(PagedEntity.PagedEntityType.SERVICE_CONTRACT_LINE_EQUIPMENT);
        }
        if (GC.AllowNewJob() || GC.allowNewEstimate() || GC.isTimeSheetsEnabled() || GC.allowCustomersGroup()) {
            allOk = allOk && syncPagedEntity(PagedEntity.PagedEntityType.CUSTOMER);
            allOk = allOk && syncPagedEntity(PagedEntity.PagedEntityType.LOCATION);
            allOk = allOk && syncPagedEntity(PagedEntity.PagedEntityType.CONTACT);
        } else {
            SysLog.print("CLC Data skiped.");
        }
        // Read once; it decides both the zip code/zone sync and the price group sync below.
        boolean jobPartPriceGroupsEnabled = CoreApplication.get().requestService(JobPartPricingGroupService.class).isPriceGroupsEnabled();
        if (GC.isZipCodeSuggestEnabled() || jobPartPriceGroupsEnabled) {
            allOk = allOk && syncPagedEntity(PagedEntity.PagedEntityType.ZIP_CODE_ZONE);
            allOk = allOk && syncPagedEntity(PagedEntity.PagedEntityType.ZONE);
        }
        if (jobPartPriceGroupsEnabled) {
            allOk = allOk && syncPagedEntity(PagedEntity.PagedEntityType.JOB_PART_PRICE_GROUP);
            allOk = allOk && syncPagedEntity(PagedEntity.PagedEntityType.JOB_PART_GROUP_PRICE);
        }
        GC.PSKCLCREADING_STEP("");
        GC.PSKCLCREADING_CASE("");
        PagedEntityHelper.setLastSuccessfulAllEntitySyncDateTime(DateTime.now());
        return allOk;
    }
    //endregion

    //region CLC
    public Vector getCustomersFromDB(CeoCustomerDBParam DBParam) {
        // The local database is used only when customers, locations and contacts are all fully
        // synced; otherwise the name filter is sent online. Returns null on failure.
        Vector customers = null;
        try {
            if (PagedEntityHelper.wasFullySynced(PagedEntity.PagedEntityType.CUSTOMER) && PagedEntityHelper.wasFullySynced(PagedEntity.PagedEntityType.LOCATION) && PagedEntityHelper.wasFullySynced(PagedEntity.PagedEntityType.CONTACT)) {
                SysLog.print("DBHelper=> Searching customers. All Cu,Lo,Co retrieved. Retrieve from db.");
                customers = dbService().getEnitiesDB(DBParam.getSelectSQL(), CeoCustomer.class, null);
            } else {
                SysLog.print("DBHelper=> Searching customers. Not all Cu,Lo,Co retrieved yet. Retrieve online");
                CeoCustomerWSParam params = new CeoCustomerWSParam(GC.getSBAPIURL());
                params.setName(DBParam.getFilter());
                customers = GC.getWSP().getEntities(params.getRequestParams(GC), GC, CeoCustomer.class);
            }
        } catch (Exception e) {
            logToDB("getCustomersFromDB", e.getMessage(), 1);
        }
        return customers;
    }

    /**
     * The local database is used only when locations and contacts are both fully synced; otherwise
     * the customer id is sent online. Returns null on failure.
     */
    public Vector getLocationsFromDB(CeoLocationDBParam DBParam) {
        Vector locations = null;
        try {
            if (PagedEntityHelper.wasFullySynced(PagedEntity.PagedEntityType.LOCATION) && PagedEntityHelper.wasFullySynced(PagedEntity.PagedEntityType.CONTACT)) {
                SysLog.print("DBHelper=> Searching locations. All Lo,Co retrieved yet. Retrieve from db.");
                locations = dbService().getEnitiesDB(DBParam.getSelectSQL(), CeoLocation.class, null);
            } else {
                SysLog.print("DBHelper=> Searching locations. Not all Lo,Co retrieved yet. Retrieve online");
                CeoLocationWSParam params = new CeoLocationWSParam(GC.getSBAPIURL());
                params.setCustomerId(DBParam.getCid());
                locations = GC.getWSP().getEntities(params.getRequestParams(GC), GC, CeoLocation.class);
            }
        } catch (Exception e) {
            logToDB("getLocationsFromDB", e.getMessage(), 1);
        }
        return locations;
    }

    /**
     * Never returns null: a failed lookup yields an empty vector.
     */
    public Vector getZonesFromDB() {
        Vector zones = null;
        try {
            if (!PagedEntityHelper.wasFullySynced(PagedEntity.PagedEntityType.ZONE)) {
                SysLog.print("DBHelper=> Getting zones. Zone NOT retrieved yet. Retrieve online");
                ZoneWSParam zoneParam = new ZoneWSParam(GC.getSBAPIURL());
                zones = GC.getWSP().getEntities(zoneParam.getRetrieveOnlineParams(GC), GC, Zone.class);
            } else {
                SysLog.print("DBHelper=> Getting zones. Zones retrieved yet. Retrieve from db.");
                zones = dbService().getEnitiesDB(Zone.getZoneListSQL(), Zone.class, null);
            }
        } catch (Exception e) {
            logToDB("getZonesFromDB", e.getMessage(), 1);
        }
        return zones == null ? new Vector<Zone>() : zones;
    }

    /**
     * Never returns null. Zip code matching runs only when zones exist and zipCode has non-blank
     * text.
     */
    public Vector getZonesSelectorFromDB(String zipCode) {
        Vector zones = null;
        try {
            if (GC.IsBackendPBT()) {    // No zones for the PBT backend
                return new Vector<Zone>();
            }
            zones = getZonesFromDB();
            if (!OtherUtils.vempty(zones) && !StringUtilis.strIsEmptyOrWhiteSpace(zipCode)) {
                Vector zipCodeZones = null;
                if (!PagedEntityHelper.wasFullySynced(PagedEntity.PagedEntityType.ZIP_CODE_ZONE)) {
                    SysLog.print("DBHelper=> Getting ZipCodeZone. ZipCodeZone NOT retrieved yet. Retrieve online");
                    ZipCodeZoneWSParam zipCodeParam = new ZipCodeZoneWSParam(GC.getSBAPIURL());
                    zipCodeZones = GC.getWSP().getEntities(zipCodeParam.getRetrieveOnlineParams(GC, zipCode), GC, ZipCodeZone.class);
                } else {
                    SysLog.print("DBHelper=> Getting ZipCodeZone. ZipCodeZone retrieved yet. Retrieve from db.");
                    zipCodeZones = dbService().getEnitiesDB(ZipCodeZone.searchZoneID(zipCode), ZipCodeZone.class, null);
                }
                // Every zone's flag is reset, then set if any zip code zone has the same zone id.
                // Zones are re-sorted only when at least one zip code zone was found.
                if (!OtherUtils.vempty(zipCodeZones)) {
                    Zone zon;
                    for (int i = 0; i < zones.size(); i++) {
                        zon = (Zone) zones.elementAt(i);
                        zon.isRecommended = false;
                        for (int j = 0; j < zipCodeZones.size(); j++) {
                            if (( (ZipCodeZone) zipCodeZones.elementAt(j)).getZoneID() == zon.getZoneID()) {
                                zon.isRecommended = true;
                            }
                        }
                    }
                    GC.getAppController().SortZoneList(zones);
                }
            }
        } catch (Exception e) {
            logToDB("getZonesSelectorFromDB", e.getMessage(), 1);
        }
        return zones == null ? new Vector<Zone>() : zones;
    }
    //endregion

}
