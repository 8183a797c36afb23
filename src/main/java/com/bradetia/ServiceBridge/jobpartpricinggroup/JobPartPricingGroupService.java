/*
 * Stores one on/off setting for part pricing groups and reads pricing groups and per-group part
 * and kit prices from the app database. setup must run first, since it opens the key-value store
 * that both setting methods use. Each database lookup catches any exception, prints its stack
 * trace and falls back to a default: an empty list for getPriceGroups, false for the has-methods.
 * Each get-price method runs the same query as its matching has-method, so callers can test for a
 * row before reading its price.
 */
package com.bradetia.ServiceBridge.jobpartpricinggroup;

import com.bradetia.IServiceBridge.data.entity.JobPartGroupPrice;
import com.bradetia.IServiceBridge.data.entity.JobPartPriceGroup;
import com.bradetia.ServiceBridge.client.AppGlobal;
import com.bradetia.ServiceBridge.storage.KeyValueStorage;
import com.bradetia.core.applciation.CoreApplication;
import com.bradetia.core.applciation.Service;

import java.util.ArrayList;
import java.util.List;

public class JobPartPricingGroupService implements Service {

    private static final String KEY_SETTING_STORAGE = "JobPartPricingGroupService";
    private static final String KEY_SETTING_PRICING_GROUPS_ENABLED = JobPartPricingGroupService.class.getName() + ".KEY_SETTING_PRICING_GROUPS_ENABLED";

    private KeyValueStorage _settingStorage;

    public JobPartPricingGroupService() {
    }

    @Override
    public void setup() {
        _settingStorage = CoreApplication.get().getKeyValueStorage(KEY_SETTING_STORAGE);
    }

    public void setPriceGroupsEnabled(boolean isEnabled) {
        _settingStorage.beginTransaction().putBoolean(KEY_SETTING_PRICING_GROUPS_ENABLED, isEnabled).commitTransaction();
    }

    public boolean isPriceGroupsEnabled() {
        // Reads false until setPriceGroupsEnabled has stored a value.
        return _settingStorage.getBoolean(KEY_SETTING_PRICING_GROUPS_ENABLED, false);
    }

    public List<JobPartPriceGroup> getPriceGroups()
    {
        // Starts as an empty list, so a query that throws still leaves an empty list to return.
        List<JobPartPriceGroup> jobPartPriceGroups = new ArrayList<>();

        try {
            jobPartPriceGroups = AppGlobal.getInstance().GC.getDBHelper().dbService().getEnitiesDB(JobPartPriceGroup.getSelectSQL(), JobPartPriceGroup.class, null);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return jobPartPriceGroups;
    }

    public boolean hasPartPriceForGroup(long pricingGroupId, long partId)
    {
        JobPartGroupPrice partPriceForPriceGroup = null;

        try {
            // The row is looked up by both the group id and the part id; if the query throws, the
            // variable stays null and the method returns false.
            partPriceForPriceGroup = AppGlobal.getInstance().GC.getDBHelper().dbService().getEntityDB(JobPartGroupPrice.getGroupPriceForPart(pricingGroupId, partId), JobPartGroupPrice.class);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return partPriceForPriceGroup != null;
    }

    /**
     * Reads the price from the row that the query in hasPartPriceForGroup finds for the same group
     * and part ids.
     */
    public double getPartPriceForZone(long pricingGroupId, long partId) {
        JobPartGroupPrice partPriceForPriceGroup = null;

        try {
            partPriceForPriceGroup = AppGlobal.getInstance().GC.getDBHelper().dbService().getEntityDB(JobPartGroupPrice.getGroupPriceForPart(pricingGroupId, partId), JobPartGroupPrice.class);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return partPriceForPriceGroup.getPrice();
    }

    public boolean hasKitLinkPriceForGroup(long pricingGroupId, long kitPartId)
    {
        JobPartGroupPrice kitPriceForGroup = null;

        try {
            // Same lookup as hasPartPriceForGroup, but keyed by a kit part id through
            // getGroupPriceForKitPart.
            kitPriceForGroup = AppGlobal.getInstance().GC.getDBHelper().dbService().getEntityDB(JobPartGroupPrice.getGroupPriceForKitPart(pricingGroupId, kitPartId), JobPartGroupPrice.class);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return kitPriceForGroup != null;
    }

    /**
     * Reads the price from the row that the query in hasKitLinkPriceForGroup finds for the same
     * group and kit part ids.
     */
    public double getKitLinkPriceForZone(long pricingGroupId, long kitPartId) {
        JobPartGroupPrice kitPriceForGroup = null;

        try {
            kitPriceForGroup = AppGlobal.getInstance().GC.getDBHelper().dbService().getEntityDB(JobPartGroupPrice.getGroupPriceForKitPart(pricingGroupId, kitPartId), JobPartGroupPrice.class);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return kitPriceForGroup.getPrice();
    }
}
