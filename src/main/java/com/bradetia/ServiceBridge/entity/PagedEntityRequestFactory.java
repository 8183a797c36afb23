/*
 * Creates the request object for a paged entity type by looking up its request class in a fixed
 * table and building it by reflection with the API URL from GlobalController. Each mapped class
 * must therefore offer a public constructor taking a single String. Failures of any kind are
 * printed and end in a null result, so callers must check for null before using the request.
 */
package com.bradetia.ServiceBridge.entity;

import com.bradetia.IServiceBridge.GlobalController;
import com.bradetia.IServiceBridge.data.object.CeoContactWSParam;
import com.bradetia.IServiceBridge.data.object.CeoCustomerWSParam;
import com.bradetia.IServiceBridge.data.object.CeoLocationWSParam;
import com.bradetia.IServiceBridge.data.object.EquipmentWSParam;
import com.bradetia.IServiceBridge.data.object.JobCategoryWSParam;
import com.bradetia.IServiceBridge.data.object.JobPartGroupPriceWSParam;
import com.bradetia.IServiceBridge.data.object.JobPartPriceGroupWSParam;
import com.bradetia.IServiceBridge.data.object.KBItemsWSParam;
import com.bradetia.IServiceBridge.data.object.KitsWSParam;
import com.bradetia.IServiceBridge.data.object.ProductsWSParam;
import com.bradetia.IServiceBridge.data.object.ServConLineEquipWSParam;
import com.bradetia.IServiceBridge.data.object.ServConLinePSWSParam;
import com.bradetia.IServiceBridge.data.object.ServConLineWSParam;
import com.bradetia.IServiceBridge.data.object.ServicesWSParam;
import com.bradetia.IServiceBridge.data.object.ZipCodeZoneWSParam;
import com.bradetia.IServiceBridge.data.object.ZonePricingWSParam;
import com.bradetia.IServiceBridge.data.object.ZoneWSParam;
import com.bradetia.ServiceBridge.equipment.EquipmentItemCategoryWSParam;
import com.bradetia.ServiceBridge.equipment.EquipmentItemModelWSParam;

import java.util.HashMap;
import java.util.Map;

public class PagedEntityRequestFactory
{
	/**
	 * An anonymous HashMap subclass fills the table once at class load. KIT_PRODUCT and
	 * KIT_SERVICE map to classes nested in KitsWSParam, while KIT maps to KitsWSParam itself. Any
	 * type not listed here gets null from the lookup.
	 */
	private static final Map<PagedEntity.PagedEntityType, Class<? extends PagedEntityRequest>> EntityClassToRequestClassMap = new HashMap<PagedEntity.PagedEntityType, Class<? extends PagedEntityRequest>>()
	{
		{
			put(PagedEntity.PagedEntityType.PRODUCT, ProductsWSParam.class);
			put(PagedEntity.PagedEntityType.SERVICE, ServicesWSParam.class);
			put(PagedEntity.PagedEntityType.KIT_PRODUCT, KitsWSParam.KitProductsWSParam.class);
			put(PagedEntity.PagedEntityType.KIT_SERVICE, KitsWSParam.KitServicesWSParam.class);
			put(PagedEntity.PagedEntityType.KIT, KitsWSParam.class);
			put(PagedEntity.PagedEntityType.ZONE_PRICING, ZonePricingWSParam.class);
			put(PagedEntity.PagedEntityType.KNOWLEDGE_BASE_ITEM, KBItemsWSParam.class);
			put(PagedEntity.PagedEntityType.EQUIPMENT_ITEM, EquipmentWSParam.class);
			put(PagedEntity.PagedEntityType.EQUIPMENT_ITEM_CATEGORY, EquipmentItemCategoryWSParam.class);
			put(PagedEntity.PagedEntityType.EQUIPMENT_ITEM_MODEL, EquipmentItemModelWSParam.class);
			put(PagedEntity.PagedEntityType.SERVICE_CONTRACT_LINE, ServConLineWSParam.class);
			put(PagedEntity.PagedEntityType.SERVICE_CONTRACT_LINE_PRODUCT_SERVICE, ServConLinePSWSParam.class);
			put(PagedEntity.PagedEntityType.SERVICE_CONTRACT_LINE_EQUIPMENT, ServConLineEquipWSParam.class);
			put(PagedEntity.PagedEntityType.CUSTOMER, CeoCustomerWSParam.class);
			put(PagedEntity.PagedEntityType.LOCATION, CeoLocationWSParam.class);
			put(PagedEntity.PagedEntityType.CONTACT, CeoContactWSParam.class);
			put(PagedEntity.PagedEntityType.ZIP_CODE_ZONE, ZipCodeZoneWSParam.class);
			put(PagedEntity.PagedEntityType.ZONE, ZoneWSParam.class);
			put(PagedEntity.PagedEntityType.JOB_PART_PRICE_GROUP, JobPartPriceGroupWSParam.class);
			put(PagedEntity.PagedEntityType.JOB_PART_GROUP_PRICE, JobPartGroupPriceWSParam.class);
			put(PagedEntity.PagedEntityType.JOB_CATEGORY, JobCategoryWSParam.class);
		}
	};

	public static PagedEntityRequest buildFor(PagedEntity.PagedEntityType type)
	{
		// For an unmapped type requestClass is null, so getConstructor below throws a
		// NullPointerException, which the catch block turns into a null result.
		Class<? extends PagedEntityRequest> requestClass = EntityClassToRequestClassMap.get(type);

		PagedEntityRequest request = null;

		try
		{
			// Each call builds a fresh instance, so callers can set page and time fields without
			// affecting each other.
			request = requestClass.getConstructor(String.class).newInstance(GlobalController.GCPublic().getSBAPIURL());
		}
		catch (Exception e)
		{
			// Reflection errors and exceptions thrown by the constructor all end here, and the
			// method returns null.
			e.printStackTrace();
		}

		return request;
	}
}
