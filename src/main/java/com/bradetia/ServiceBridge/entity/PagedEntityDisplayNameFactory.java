/*
 * Turns each PagedEntityType into a short human-readable label through a static map filled once
 * when the class loads. getFor does a plain lookup in that map.
 */
package com.bradetia.ServiceBridge.entity;

import java.util.HashMap;
import java.util.Map;

public class PagedEntityDisplayNameFactory
{
    /**
     * Filled by an instance initializer in an anonymous HashMap subclass. Each of the 21 enum
     * constants has exactly one entry, and a constant added to the enum without a line here would
     * have no label.
     */
    private static final Map<PagedEntity.PagedEntityType, String> PagedEntityTypeToDisplayNameMap =
        new HashMap<PagedEntity.PagedEntityType, String>()
        {
            {
                put(PagedEntity.PagedEntityType.PRODUCT, "Products");
                put(PagedEntity.PagedEntityType.SERVICE, "Services");
                // The KIT_ types are labelled as bundles, and the EQUIPMENT_ types below are
                // labelled as assets.
                put(PagedEntity.PagedEntityType.KIT_PRODUCT, "Bundle Products");
                put(PagedEntity.PagedEntityType.KIT_SERVICE, "Bundle Services");
                put(PagedEntity.PagedEntityType.KIT, "Bundles");
                put(PagedEntity.PagedEntityType.ZONE_PRICING, "Zone Pricing");
                put(PagedEntity.PagedEntityType.KNOWLEDGE_BASE_ITEM, "Knowledge Base");
                put(PagedEntity.PagedEntityType.EQUIPMENT_ITEM, "Assets");
                put(PagedEntity.PagedEntityType.EQUIPMENT_ITEM_CATEGORY, "Asset Categories");
                put(PagedEntity.PagedEntityType.EQUIPMENT_ITEM_MODEL, "Asset Models");
                // The three service contract labels are abbreviated forms.
                put(PagedEntity.PagedEntityType.SERVICE_CONTRACT_LINE, "Serv. Con. Lines");
                put(PagedEntity.PagedEntityType.SERVICE_CONTRACT_LINE_PRODUCT_SERVICE, "Serv. Con. Lines PS");
                put(PagedEntity.PagedEntityType.SERVICE_CONTRACT_LINE_EQUIPMENT, "Serv.Con. Lines Eq");
                put(PagedEntity.PagedEntityType.CUSTOMER, "Customers");
                put(PagedEntity.PagedEntityType.LOCATION, "Locations");
                put(PagedEntity.PagedEntityType.CONTACT, "Contacts");
                put(PagedEntity.PagedEntityType.ZIP_CODE_ZONE, "Zip Codes");
                put(PagedEntity.PagedEntityType.ZONE, "Zones");
                put(PagedEntity.PagedEntityType.JOB_PART_PRICE_GROUP, "Part Pricing Groups");
                put(PagedEntity.PagedEntityType.JOB_PART_GROUP_PRICE, "Part Group Prices");
                put(PagedEntity.PagedEntityType.JOB_CATEGORY, "Job Categories");
            }
        };

    public static String getFor(PagedEntity.PagedEntityType pagedEntityType)
    {
        // HashMap.get returns null both for a constant with no entry and for a null argument.
        return PagedEntityTypeToDisplayNameMap.get(pagedEntityType);
    }
}
