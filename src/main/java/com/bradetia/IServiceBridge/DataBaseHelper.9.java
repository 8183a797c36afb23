package com.bradetia.IServiceBridge;
import com.bradetia.IServiceBridge.data.entity.CeoCustomer;
import com.bradetia.IServiceBridge.data.entity.CeoLocation;
import com.bradetia.IServiceBridge.data.entity.EquipmentItem;
import com.bradetia.IServiceBridge.data.entity.Kit;
import com.bradetia.IServiceBridge.data.entity.KitItem;
import com.bradetia.IServiceBridge.data.entity.Product;
import com.bradetia.IServiceBridge.data.entity.Service;
import com.bradetia.IServiceBridge.data.entity.TaxCode;
import com.bradetia.IServiceBridge.data.entity.Upload;
import com.bradetia.IServiceBridge.data.entity.ZipCodeZone;
import com.bradetia.IServiceBridge.data.entity.Zone;
import com.bradetia.IServiceBridge.data.object.ServiceScheduleLineItemWSParam;
import com.bradetia.IServiceBridge.iservice.IStatement;
import com.bradetia.IServiceBridge.utils.DateUtils;
import com.bradetia.ServiceBridge.client.AppGlobal;
import com.bradetia.ServiceBridge.devicesetting.DeviceSettingService;
import com.bradetia.ServiceBridge.equipment.serviceschedule.entity.ServiceSchedule;
import com.bradetia.ServiceBridge.equipment.serviceschedule.entity.ServiceScheduleItem;
import com.bradetia.ServiceBridge.equipment.serviceschedule.entity.ServiceScheduleKitInstance;
import com.bradetia.ServiceBridge.helper.LineItemHelper;
import com.bradetia.ServiceBridge.jobpartpricinggroup.JobPartPricingGroupService;
import com.bradetia.core.applciation.CoreApplication;
import com.bradetia.sb.helpers.IntegerHelper;
import com.bradetia.sb.helpers.StringHelper;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 
 * Database Manager
 * 
 */
public class DataBaseHelper {
	
	private GlobalController GC;
	
	//region service schedule
	/**
	 * Insert or update a service schedule kit instance and add or update all the parts and services
	 * that belong to this kit
	 * @param instance instance to insert or update
	 * @param originalQuantity original quantity is set the only when the instance gets updated,
	 *                         we need this quantity to calculate the multiplier that we will use
	 *                         to update the quantities of the parts and services that belong to this
	 *                         instance
	 * @param taxCodeMap map of taxes to associate each part and service item of this kit with the right tax
	 */
	public void saveServiceScheduleKitInstance(ServiceScheduleKitInstance instance, BigDecimal originalQuantity,
			Map<Long, TaxCode> taxCodeMap) {
		try {
			// An instance with a database entity id counts as existing and is updated. Otherwise
			// it is inserted.
			boolean isUpdate = instance.getDBEntityId() != null;
            if (!isUpdate) {
				// insert new instance
				IStatement statement = AppGlobal.getInstance().GC.getDBHelper().dbService()
						.createStatement(ServiceScheduleKitInstance.getPrepareInsertSQL());
                instance.bindInsertStatement(statement);
				statement.execute();
			} else {
				// parts and services will be updated according to the quantity multiplier which they get from the
				// instance
				IStatement statement = AppGlobal.getInstance().GC.getDBHelper().dbService()
						.createStatement(ServiceScheduleKitInstance.getPreparedUpdateSql());
                instance.bindUpdateStatement(statement);
				statement.execute();
			}
			List<Upload> uploads = new ArrayList<Upload>();
			// first upload the instance itself (2004 update, 2003 insert)
			uploads.add(new Upload(ServiceScheduleLineItemWSParam.postSaveServiceScheduleKitInstance(instance), 1, "", instance.getId(),
					(isUpdate) ? 2004 : 2003,
					-1, -1, -1, -1));
			if (isUpdate) {
				// BigDecimal.equals also compares scale, so 3 and 3.00 count as different and the
				// lines are rescaled by a multiplier of 1.
				if (!originalQuantity.equals(instance.getQuantity())) {
					// The new quantity over the old one, kept at 7 decimals. Example: original 3
					// and new 2 give 0.6666667, and a line quantity of 6 then becomes 4.0000002.
					BigDecimal multiplier = instance.getQuantity().divide(originalQuantity,
							7, RoundingMode.HALF_UP);
					List<ServiceScheduleItem> items = dbService().<ServiceScheduleItem>getEnityList(
							ServiceScheduleItem.class, ServiceScheduleItem
									.getSelectByKitInstanceId(
											instance.getId()));
					for (ServiceScheduleItem item : items) {
						item.setQuantity(item.getQuantity().multiply(multiplier).setScale(7,
								RoundingMode.HALF_UP));
						updateServiceScheduleLine(item);
					}
				}
			} else {
				List<ServiceScheduleItem> lines = new ArrayList<ServiceScheduleItem>();
				// Keyed by the temporary line id so the sort below can order lines by kit link id
				// without reading it from the items.
				final Map<Long, Long> lineIdToKitLinkIdMap = new HashMap<Long, Long>();
				// Line ids are pre-incremented from the negated time. With a time value of 1000
				// the lines get -999, -998, -997 and so on in creation order, parts first and then
				// services, so they are distinct within one call.
				long linkId = -DateUtils.getTimeAsInt();
				Kit kit = GC.getDBHelper().dbService().<Kit>getEntityDB(Kit
						.getSelectSQL(instance.getKitId()), Kit.class);
				// the new lines get temporary negative line ids
				for (Product product : new ArrayList<Product>(kit.KitProducts)) {
					ServiceScheduleItem item = ServiceScheduleItem.fromKitProduct(product,
							instance.getEquipmentItemId(), taxCodeMap.get(product.getKitLinkID()),
							kit.getLockItems());
					item.setEquipmentItemId(instance.getEquipmentItemId());
					item.setKitInstanceId(instance.getId());
					// Each kit line's quantity is scaled by the instance quantity. A kit product
					// with quantity 2 in an instance of quantity 3 gets 6.0000000.
					item.setQuantity(item.getQuantity().multiply(instance.getQuantity())
							.setScale(7,
							RoundingMode.HALF_UP));
					item.setLineId(++linkId);
					lineIdToKitLinkIdMap.put(item.getLineId(), item.getKitLinkId());
					lines.add(item);
				}
				for (Service service : new ArrayList<Service>(kit.KitServices)) {
					ServiceScheduleItem item = ServiceScheduleItem.fromKitService(service,
							instance.getEquipmentItemId(), taxCodeMap.get(service.getKitLinkID()),
							kit.getLockItems());

					item.setEquipmentItemId(instance.getEquipmentItemId());
					item.setKitInstanceId(instance.getId());
					item.setQuantity(item.getQuantity().multiply(instance.getQuantity())
							.setScale(7, RoundingMode.HALF_UP));
					item.setLineId(++linkId);
					lineIdToKitLinkIdMap.put(item.getLineId(), item.getKitLinkId());
					lines.add(item);
				}
				// Parts and services are merged and inserted in kit link id order, so both the
				// database inserts and the uploads follow the kit's own order rather than parts
				// before services.
				Collections.sort(lines, new Comparator<ServiceScheduleItem>() {
					@Override
					public int compare(ServiceScheduleItem o1, ServiceScheduleItem o2) {
						return IntegerHelper.compare(lineIdToKitLinkIdMap.get(o1.getLineId()),
								lineIdToKitLinkIdMap.get(o2.getLineId()));
					}
				});
				for (ServiceScheduleItem l : lines)
					addServiceScheduleLine(l, uploads);
				// The instance upload is first in the list, followed by one upload per line in
				// insertion order, and all are handed over together.
				executeUploads(uploads, true);
			}
			// Runs on both paths, after the lines are stored.
			AppGlobal.getInstance().GC.getDBHelper().recalculateServiceSchedule(instance.getEquipmentItemId());
		} catch (Exception ex) {

		}
	}

	/**
	 * Delete the service schedule kit instance
	 * @param instance service schedule kit instance to be deleted
	 */
	public void deleteServiceScheduleKitInstance(ServiceScheduleKitInstance instance) {
		// The instance row and its delete upload go first. Each line is then removed and uploaded
		// on its own with code 2000, so the instance delete is queued ahead of the line deletes.
		try {
			// remove service schedule kit instance record in the database
			dbService().executePlainSQL(ServiceScheduleKitInstance.getDeleteByIdSql
					(instance.getId()));
			// insert the upload to let the WS know that this kit instance has been deleted
			Upload uploadKitInstance = new Upload(ServiceScheduleLineItemWSParam.postDeleteServiceScheduleKitInstance(instance), 1, "", instance.getId(),
					2005, -1, -1, -1, -1);
			executeUpload(uploadKitInstance);
			// remove the line items that belong to this kit instance
			List<ServiceScheduleItem> lineItems =
					GC.getDBHelper().dbService().<ServiceScheduleItem>getEnityList(ServiceScheduleItem.class,
							ServiceScheduleItem.getSelectByKitInstanceId(instance.getId()));
			for (ServiceScheduleItem lineItem : lineItems) {
				removeServiceScheduleLine(lineItem);
			}
			AppGlobal.getInstance().GC.getDBHelper().recalculateServiceSchedule(instance.getEquipmentItemId());
		} catch (Exception ex) {

		}
	}
	/**
	 * Inserts a service schedule item line in the database and in the queue to sync with WS
	 * @param lineItem service schedule item to insert
	 * @param uploads optional list of upload, if not null, the WS sync will not be called and
	 *                the uploads will only insert in this list, so they need to be handled outside of this functions
	 */
	public void addServiceScheduleLine(ServiceScheduleItem lineItem, List<Upload> uploads) {
		
		try {

			//Check if the customer of the equipment is taxable or not
			EquipmentItem equipment = dbService().<EquipmentItem>getEntityDB(EquipmentItem.getSelectByIdSQL(lineItem.getEquipmentItemId()), EquipmentItem.class);
			CeoCustomer oldCustomer = dbService().<CeoCustomer>getEntityDB(CeoCustomer.getSelectSql(equipment.getCustomerID()), CeoCustomer.class);
			// A non-taxable customer makes every line non-taxable regardless of zone or tax model.
			if (oldCustomer.isTaxable()){
				CeoLocation oldLocation = dbService().<CeoLocation>getEntityDB(CeoLocation.getSelectById(equipment.getLocationID()), CeoLocation.class);
				// tax model type 1 is the global tax model
				boolean isGlobalTax = CoreApplication.get().requestService(DeviceSettingService.class).getTaxModelType() == 1;
				// Under the global tax model the line's taxable flag is left as it came in.
				if (!isGlobalTax) {

					boolean zoneProductsTaxable = false;
					boolean zoneServicesTaxable = false;
					// The zone is looked up only when zip code suggestion is enabled and the
					// location has a postal code. Otherwise both flags stay false and the line
					// keeps its taxable flag.
					if (GC.isZipCodeSuggestEnabled() && StringHelper.isNotEmpty(oldLocation.getPostalCode())) {
						ZipCodeZone zipCodeZone = GC.getDBHelper().dbService().<ZipCodeZone>getEntityDB(ZipCodeZone.getByZipCodeSQL(oldLocation.getPostalCode()), ZipCodeZone.class);
						if (zipCodeZone != null) {
							Zone zone = GC.getDBHelper().dbService().<Zone>getEntityDB(Zone.getZoneByIdSQL(zipCodeZone.getZoneID()), Zone.class);
							if (zone != null) {
								// Each flag is true when the zone does not tax that kind of item,
								// and a true flag then clears the line's taxable flag. Nothing
								// here sets a line taxable.
								zoneProductsTaxable = !zone.areProductsTaxable();
								zoneServicesTaxable = !zone.areServicesTaxable();
							}
						}
					}

					// type 0 is a part, type 1 a service
					if (lineItem.getType() == 0 && zoneProductsTaxable)
						lineItem.setTaxable(false);
					if (lineItem.getType() == 1 && zoneServicesTaxable)
						lineItem.setTaxable(false);
				}
			} else {
				lineItem.setTaxable(false);
			}

			// save the line item in the database
			IStatement statement = AppGlobal.getInstance().GC.getDBHelper().dbService()
					.createStatement(
							ServiceScheduleItem.getPrepareInsertSQL());
            lineItem.bindInsertStatement(statement);
			statement.execute();
			// sync with the WS
			Upload uploadLine = new Upload(ServiceScheduleLineItemWSParam.postAddServiceScheduleLine
					(lineItem), 1, "",
					lineItem.getLineId(), 2002, -1, -1, -1, -1);
			// add the upload to the list of uploads if provided or send the upload to be
			// synced
			if (uploads == null)
				executeUpload(uploadLine);
			else
				uploads.add(uploadLine);
			// Totals are recalculated after every single line, even when its upload is only
			// collected into the caller's list.
			AppGlobal.getInstance().GC.getDBHelper().recalculateServiceSchedule(lineItem.getEquipmentItemId());
		} catch (Exception ex) {
		}
	}
	
	public void updateServiceScheduleLine(ServiceScheduleItem lineItem) {
		
		try {
			// update line item in the database
			IStatement statement = AppGlobal.getInstance().GC.getDBHelper().dbService()
					.createStatement(
							ServiceScheduleItem.getPreparedUpdateSql());
            lineItem.bindUpdateStatement(statement);
			statement.execute();
			// Update uploads carry -1 where inserts carry the line id.
			Upload uploadLine = new Upload(ServiceScheduleLineItemWSParam.postUpdateServiceScheduleLine
					(lineItem), 1, "",
					-1, 2001, -1, -1, -1, -1);

			// send upload to be synced
			executeUpload(uploadLine);
			AppGlobal.getInstance().GC.getDBHelper().recalculateServiceSchedule(lineItem.getEquipmentItemId());
		} catch (Exception ex) {
		}
	}
	
	public void removeServiceScheduleLine(ServiceScheduleItem lineItem) {
		
		try {
			// delete line item from the database
			dbService().executePlainSQL(ServiceScheduleItem
					.getDeleteByIdSql(lineItem.getLineId()));
			Upload uploadLine = new Upload(ServiceScheduleLineItemWSParam.postRemoveServiceScheduleLine
					(lineItem), 1,
					"", -1, 2000, -1, -1, -1, -1);
			// send upload to be synced
			executeUpload(uploadLine);
			AppGlobal.getInstance().GC.getDBHelper().recalculateServiceSchedule(lineItem.getEquipmentItemId());
		} catch (Exception ex) {
		}
	}

	//Method updates all SSI on equipment after location change
	public void updateServiceScheduleItemAfterLocationChange(long equipmentID, long locationId, 
                                                             long customerId, int taxSettingGlobal) {
		try{
			List<ServiceScheduleItem> serviceScheduleItemList = dbService().<ServiceScheduleItem>getEnityList(
					ServiceScheduleItem.class, ServiceScheduleItem.getSelectByEquipmentItemId(equipmentID));

			EquipmentItem oldEquipment = dbService()
					.<EquipmentItem>getEntityDB(EquipmentItem.getSelectByIdSQL(equipmentID),
							EquipmentItem.class);

			//Get old and new customers and locations to compare zones and price groups
			CeoCustomer oldCustomer = dbService()
					.<CeoCustomer>getEntityDB(CeoCustomer.getSelectSql(oldEquipment.getCustomerID()),
							CeoCustomer.class);
			CeoCustomer newCustomer = dbService()
					.<CeoCustomer>getEntityDB(CeoCustomer.getSelectSql(customerId),
							CeoCustomer.class);
			CeoLocation oldLocation = dbService()
					.<CeoLocation>getEntityDB(CeoLocation.getSelectById(oldEquipment.getLocationID()),
							CeoLocation.class);
			CeoLocation newLocation = dbService()
					.<CeoLocation>getEntityDB(CeoLocation.getSelectById(locationId),
							CeoLocation.class);

			if (CoreApplication.get().requestService(JobPartPricingGroupService.class).isPriceGroupsEnabled()) {
				// The new group is the location's if set, otherwise the customer's, which may
				// itself be 0. The old group falls back from location to customer to the zone of
				// the old postal code, and stays 0 when no zone matches.
				long newLocationPriceGroup = 0, oldLocationPriceGroup = 0;

				//Get new location or customer price group
				if (newLocation.getPriceGroupId() != 0)
					newLocationPriceGroup = newLocation.getPriceGroupId();
				else
					newLocationPriceGroup = newCustomer.getPriceGroupId();

				//Get old zone or old customer price group
				if (oldLocation.getPriceGroupId() > 0)
					oldLocationPriceGroup = oldLocation.getPriceGroupId();
				else if (oldCustomer.getPriceGroupId() > 0)
					oldLocationPriceGroup = oldCustomer.getPriceGroupId();
				else {
					//Get old zone
					long zoneId = 0;
					String zipCode = oldLocation.getPostalCode();
					ZipCodeZone zipCodeZone = GC.getDBHelper().dbService().<ZipCodeZone>getEntityDB(ZipCodeZone.getByZipCodeSQL(zipCode), ZipCodeZone.class);
					if (zipCodeZone != null) {
						zoneId = zipCodeZone.getZoneID();
						Zone zone = GC.getDBHelper().dbService().<Zone>getEntityDB(Zone.getZoneByIdSQL(zoneId), Zone.class);
						if (zone != null)
							oldLocationPriceGroup = zone.getPriceGroupId();
					}
				}

				// Prices are reloaded only when the two groups differ and there are lines.
				if (newLocationPriceGroup != oldLocationPriceGroup && serviceScheduleItemList.size() > 0) {
					JobPartPricingGroupService jobPartPricingGroupService = CoreApplication.get().requestService(JobPartPricingGroupService.class);

					for (int p = 0; p < serviceScheduleItemList.size(); p++) {
						ServiceScheduleItem eachServiceScheduleItem = serviceScheduleItemList.get(p);
						//Check if there is a price for the price group in part pricing groups
						if (eachServiceScheduleItem.getKitLinkId() != 0) { //kit
							// Lines from a kit are priced by kit link id, falling back to the kit
							// item price. Other lines are priced by part id, falling back to the
							// product or service price. A missing fallback record leaves the price
							// unchanged.
							if (jobPartPricingGroupService.hasKitLinkPriceForGroup(eachServiceScheduleItem.getKitLinkId(), oldLocationPriceGroup)) {
								//Price for the price group exists, set it to current serviceSc. List item
								double priceDouble = jobPartPricingGroupService.getKitLinkPriceForZone(eachServiceScheduleItem.getKitLinkId(), oldLocationPriceGroup);
								// new BigDecimal(double) keeps the double's full binary expansion,
								// so a price of 0.1 is stored as
								// 0.1000000000000000055511151231257827...
								eachServiceScheduleItem.setPrice(new BigDecimal(priceDouble));
							} else {
								KitItem kitObject = GC.getDBHelper().dbService().<KitItem>getEntityDB(KitItem.getSelectByKitLinkId(eachServiceScheduleItem.getKitLinkId()), KitItem.class);
								if (kitObject != null)
									eachServiceScheduleItem.setPrice(new BigDecimal(kitObject.getKitPrice().doubleValue()));
							}
						} else { //Part or Service
							if (jobPartPricingGroupService.hasPartPriceForGroup(eachServiceScheduleItem.getPartId(), oldLocationPriceGroup)) {
								double priceDouble = jobPartPricingGroupService.getPartPriceForZone(eachServiceScheduleItem.getPartId(), oldLocationPriceGroup);
								eachServiceScheduleItem.setPrice(new BigDecimal(priceDouble));
							} else {
								//Fill default prices for parts and services
								if (eachServiceScheduleItem.getType() == 0) {
									Product productRecord = GC.getDBHelper().dbService().<Product>getEntityDB(Product.getSelectSQL(eachServiceScheduleItem.getPartId()), Product.class);
									if (productRecord != null) {
										eachServiceScheduleItem.setPrice(new BigDecimal(productRecord.getPrice().doubleValue()));
									}

								} else if (eachServiceScheduleItem.getType() == 1) {
									Service serviceRecord = GC.getDBHelper().dbService().<Service>getEntityDB(Service.getSelectSQL(eachServiceScheduleItem.getPartId()), Service.class);
									if (serviceRecord != null) {
										eachServiceScheduleItem.setPrice(new BigDecimal(serviceRecord.getPrice().doubleValue()));
									}
								}
							}
						}
						// Under the global tax model the reloaded price is converted for the tax
						// calculation type passed in.
						boolean isGlobalSetting = CoreApplication.get().requestService(DeviceSettingService.class).getTaxModelType() == 1;
						if (isGlobalSetting) {
							LineItemHelper.convertPriceForTaxCalculationType(eachServiceScheduleItem, taxSettingGlobal);
						}

					}
				}
			}
			// Every line is saved and uploaded, repriced or not, and each save recalculates the
			// schedule totals.
			for (ServiceScheduleItem each : serviceScheduleItemList){
				updateServiceScheduleLine(each);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	//endregion

	//region Util
	public void recalculateServiceSchedule(long equipmentId) {
		try {
			ServiceSchedule serviceSchedule = null;

			List<ServiceScheduleItem> lineItems = dbService().<ServiceScheduleItem>getEnityList(
					ServiceScheduleItem.class, ServiceScheduleItem.getSelectByEquipmentItemId(equipmentId));
			LineItemHelper.LineItemTotals totals = null;
			boolean isGlobalTaxEnabled = CoreApplication.get().requestService(DeviceSettingService.class).getTaxModelType() == 1;

			// Global model totals use the schedule's own tax calculation type. Otherwise the
			// customer's taxable flag and the location's first tax rate decide the tax.
			if (isGlobalTaxEnabled) {
				serviceSchedule = dbService().<ServiceSchedule>getEntityDB(
						ServiceSchedule.getSelectByEquipmentItemId(equipmentId), ServiceSchedule.class);
				int taxCalculationType = serviceSchedule.getTaxCalculationType();
				List<LineItemHelper.GlobalLineItem> globalLineItems = LineItemHelper.GlobalLineItem.fromServiceScheduleItems(lineItems);
				totals = LineItemHelper.LineItemTotals.forGlobal(globalLineItems, taxCalculationType);
			} else{
				List<LineItemHelper.UsLineItem> usLineItems = LineItemHelper.UsLineItem.fromServiceScheduleItems(lineItems);
				EquipmentItem equipmentItem = dbService().<EquipmentItem>getEntityDB(
						EquipmentItem.getSelectByIdSQL(equipmentId), EquipmentItem.class);
				CeoCustomer customer = dbService().getEntityDB(
						CeoCustomer.getSelectSql(equipmentItem.getCustomerID()), CeoCustomer.class);
				CeoLocation location = dbService().getEntityDB(
						CeoLocation.getSelectById(equipmentItem.getLocationID()), CeoLocation.class);
				boolean isCustomerNonTaxable = !customer.isTaxable();
				BigDecimal taxRate = location.getTaxRate1();

				totals = LineItemHelper.LineItemTotals.forUS(usLineItems, isCustomerNonTaxable, taxRate);
			}

			// The computed subtotal, taxes and total are written back to the schedule row of this
			// equipment.
			dbService().executePlainSQL(ServiceSchedule.getUpdatePriceSql(
					totals.subTotal, totals.taxes, totals.total, equipmentId));
		} catch (Exception ex) {

		}

	}
	//endregion

	public void onEquipmentItemServiceScheduleTaxCalculationMethodChange(long equipmentId, int from, int to){
		// No change means no database writes, no upload and no recalculation.
		if (from == to)
			return;
		try {
			// One prepared statement is reused for every line. The reset after each execute clears
			// it for the next binding.
			IStatement statement = AppGlobal.getInstance().GC.getDBHelper().dbService()
					.createStatement(ServiceScheduleItem.getPreparedUpdateSql());
			ServiceSchedule serviceSchedule = dbService()
					.<ServiceSchedule>getEntityDB(ServiceSchedule.getSelectByEquipmentItemId(equipmentId), ServiceSchedule.class);
			// The in-memory schedule carries the new type so the upload payload built from it
			// matches the stored value.
			serviceSchedule.setTaxCalculationType(to);
			dbService().executePlainSQL(ServiceSchedule.getUpdateTaxCalculationTypeSql(equipmentId, to));
			List<ServiceScheduleItem> lineItems = dbService().<ServiceScheduleItem>getEnityList(
					ServiceScheduleItem.class, ServiceScheduleItem.getSelectByEquipmentItemId(equipmentId));
			for(ServiceScheduleItem lineItem : lineItems) {
				// Factor applied to the price: a tax rate of 8.25 gives 1.0825. Dividing by 100
				// always terminates, so no scale is needed here.
				BigDecimal taxRate = lineItem.getTaxRate().divide(new BigDecimal(100)).add(BigDecimal.ONE);
				// Removing tax works on the line total. Price 10.825 × quantity 2 = 21.65, divided
				// by 1.0825 gives 20.00, then 10.0000000 per unit.
				if (to == 0) {
					if (from == 1) {
						// take the tax out of the price
						lineItem.setPrice(lineItem.getPrice().multiply(lineItem.getQuantity()).setScale(2, RoundingMode.HALF_UP)
										.divide(taxRate, 2, RoundingMode.HALF_UP)
										.divide(lineItem.getQuantity(), 7, RoundingMode.HALF_UP));
					}
					// Coming from type 2, a line without a tax code takes the tax code and rate of
					// its part (type 0) or service (any other type). When that record is missing,
					// the line keeps its values.
					if (from == 2 && lineItem.getTaxCodeId() == 0) {
						if (lineItem.getType() == 0) {
							Product part = GC.getDBHelper().dbService().<Product>getEntityDB(Product.getSelectSQL(lineItem.getPartId()), Product.class);
							if (part != null){
								lineItem.setTaxCodeId(part.getTaxCodeId());
								lineItem.setTaxRate(new BigDecimal(part.getTaxRate()));
							}
						} else {
							Service part = GC.getDBHelper().dbService().<Service>getEntityDB(Service.getSelectSQL(lineItem.getPartId()), Service.class);
							if (part != null){
								lineItem.setTaxCodeId(part.getTaxCodeId());
								lineItem.setTaxRate(new BigDecimal(part.getTaxRate()));
							}
						}
					}
				} else if (to == 1) {
					// Adding tax rounds the line total to cents twice. Price 10 × quantity 2 =
					// 20.00, × 1.0825 = 21.65, then 10.8250000 per unit.
					if (from == 0) {
						// add the tax to the price
						lineItem.setPrice(lineItem.getPrice().multiply(lineItem.getQuantity()).setScale(2, RoundingMode.HALF_UP)
										.multiply(taxRate).setScale(2, RoundingMode.HALF_UP)
										.divide(lineItem.getQuantity(), 7, RoundingMode.HALF_UP));
					}
					if (from == 2 && lineItem.getTaxCodeId() == 0) {
						if (lineItem.getType() == 0) {
							Product part = GC.getDBHelper().dbService().<Product>getEntityDB(Product.getSelectSQL(lineItem.getPartId()), Product.class);
							if (part != null){
								lineItem.setTaxCodeId(part.getTaxCodeId());
								lineItem.setTaxRate(new BigDecimal(part.getTaxRate()));
							}
						} else {
							Service part = GC.getDBHelper().dbService().<Service>getEntityDB(Service.getSelectSQL(lineItem.getPartId()), Service.class);
							if (part != null){
								lineItem.setTaxCodeId(part.getTaxCodeId());
								lineItem.setTaxRate(new BigDecimal(part.getTaxRate()));
							}
						}
					}
				} else if (from == 1) {
					// take the tax out of the price
					lineItem.setPrice(lineItem.getPrice().multiply(lineItem.getQuantity()).setScale(2, RoundingMode.HALF_UP)
							.divide(taxRate, 2, RoundingMode.HALF_UP)
							.divide(lineItem.getQuantity(), 7, RoundingMode.HALF_UP));
				}

				lineItem.bindUpdateStatement(statement);
				statement.execute();
				statement.reset();
			}
			// The schedule payload goes as the upload data and the line list as Extra1, so the
			// lines updated above travel in the same upload.
			String data = ServiceScheduleLineItemWSParam.postUpdateEquipmentTaxCalculationAndLines(serviceSchedule);
			Upload uploadLine = new Upload(data, 4, "",
					-1, 2006, -1, -1, -1, -1);
			uploadLine.Extra1 = ServiceScheduleLineItemWSParam
					.getUpdateEquipmentTaxCalculationLineUpdateJsonString(lineItems);

			executeUpload(uploadLine);
			AppGlobal.getInstance().GC.getDBHelper().recalculateServiceSchedule(serviceSchedule.getEquipmentItemId());
		} catch (Exception ex) {

		}
	}
}
