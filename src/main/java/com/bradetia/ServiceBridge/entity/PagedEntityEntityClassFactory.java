/*
 * Resolves each PagedEntityType to the class that represents it, every one a subtype of IEntityUD,
 * through a static map built once at class load. Its keys are the same 21 constants as in
 * PagedEntityDisplayNameFactory. For any one type, that factory supplies the label and this one
 * supplies the class.
 */
package com.bradetia.ServiceBridge.entity;

import com.bradetia.IServiceBridge.data.IEntityUD;
import com.bradetia.IServiceBridge.data.entity.CeoContact;
import com.bradetia.IServiceBridge.data.entity.CeoCustomer;
import com.bradetia.IServiceBridge.data.entity.CeoLocation;
import com.bradetia.IServiceBridge.data.entity.EquipmentItem;
import com.bradetia.IServiceBridge.data.entity.JobCategory;
import com.bradetia.IServiceBridge.data.entity.JobPartGroupPrice;
import com.bradetia.IServiceBridge.data.entity.JobPartPriceGroup;
import com.bradetia.IServiceBridge.data.entity.KBItem;
import com.bradetia.IServiceBridge.data.entity.Kit;
import com.bradetia.IServiceBridge.data.entity.KitItem;
import com.bradetia.IServiceBridge.data.entity.Product;
import com.bradetia.IServiceBridge.data.entity.ServConLine;
import com.bradetia.IServiceBridge.data.entity.ServConLineEquip;
import com.bradetia.IServiceBridge.data.entity.ServConLinePS;
import com.bradetia.IServiceBridge.data.entity.Service;
import com.bradetia.IServiceBridge.data.entity.ZipCodeZone;
import com.bradetia.IServiceBridge.data.entity.Zone;
import com.bradetia.IServiceBridge.data.entity.ZonePricing;
import com.bradetia.ServiceBridge.equipment.entity.EquipmentItemCategory;
import com.bradetia.ServiceBridge.equipment.entity.EquipmentItemModel;

import java.util.HashMap;
import java.util.Map;

public class PagedEntityEntityClassFactory
{
    /**
     * Built by an instance initializer in an anonymous HashMap subclass. All 21 enum constants are
     * present, and the values are Class objects, not instances.
     */
    private static final Map<PagedEntity.PagedEntityType, Class<? extends IEntityUD>> PagedEntityTypeToEntityClassMap =
        new HashMap<PagedEntity.PagedEntityType, Class<? extends IEntityUD>>()
        {
            {
                put(PagedEntity.PagedEntityType.PRODUCT, Product.class);
                // Service here is the imported entity class, not the application Service interface
                // that DeviceSettingService implements.
                put(PagedEntity.PagedEntityType.SERVICE, Service.class);
                // Both kit item kinds map to nested classes of KitItem.
                put(PagedEntity.PagedEntityType.KIT_PRODUCT, KitItem.KitProductItem.class);
                put(PagedEntity.PagedEntityType.KIT_SERVICE, KitItem.KitServiceItem.class);
                put(PagedEntity.PagedEntityType.KIT, Kit.class);
                put(PagedEntity.PagedEntityType.ZONE_PRICING, ZonePricing.class);
                put(PagedEntity.PagedEntityType.KNOWLEDGE_BASE_ITEM, KBItem.class);
                put(PagedEntity.PagedEntityType.EQUIPMENT_ITEM, EquipmentItem.class);
                // The equipment category and model classes come from the equipment.entity package,
                // unlike the other classes here.
                put(PagedEntity.PagedEntityType.EQUIPMENT_ITEM_CATEGORY, EquipmentItemCategory.class);
                put(PagedEntity.PagedEntityType.EQUIPMENT_ITEM_MODEL, EquipmentItemModel.class);
                put(PagedEntity.PagedEntityType.SERVICE_CONTRACT_LINE, ServConLine.class);
                put(PagedEntity.PagedEntityType.SERVICE_CONTRACT_LINE_PRODUCT_SERVICE, ServConLinePS.class);
                put(PagedEntity.PagedEntityType.SERVICE_CONTRACT_LINE_EQUIPMENT, ServConLineEquip.class);
                put(PagedEntity.PagedEntityType.CUSTOMER, CeoCustomer.class);
                put(PagedEntity.PagedEntityType.LOCATION, CeoLocation.class);
                put(PagedEntity.PagedEntityType.CONTACT, CeoContact.class);
                put(PagedEntity.PagedEntityType.ZIP_CODE_ZONE, ZipCodeZone.class);
                put(PagedEntity.PagedEntityType.ZONE, Zone.class);
                put(PagedEntity.PagedEntityType.JOB_PART_PRICE_GROUP, JobPartPriceGroup.class);
                put(PagedEntity.PagedEntityType.JOB_PART_GROUP_PRICE, JobPartGroupPrice.class);
                put(PagedEntity.PagedEntityType.JOB_CATEGORY, JobCategory.class);
            }
        };

    public static Class<? extends IEntityUD> getFor(PagedEntity.PagedEntityType pagedEntityType)
    {
        // Returns null when the type has no entry or is null.
        return PagedEntityTypeToEntityClassMap.get(pagedEntityType);
    }
}
