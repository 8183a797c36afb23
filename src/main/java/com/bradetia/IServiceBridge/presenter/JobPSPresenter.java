/*
 * Drives the screen for adding or editing one product, service or kit line on a job, moving data
 * between the view, the job held by GC and the database. The constructor restores the job id, item
 * type, selected line id and new/edit flag from preferences. onRefresh then loads the job and
 * branches to onRefreshAdd, which prices a freshly picked catalog item, or to onRefreshChange,
 * which rebuilds a working Product, Service or Kit from the existing line. onSubmit reads
 * quantity, price and description back from the view, fills a JobLine or KitInstance, saves it on
 * the DB runnable and closes the screen on the main runnable. Fields such as line, kitInstance,
 * lineCF and theJob are shared between these steps, so a refresh must have run before a submit.
 */
package com.bradetia.IServiceBridge.presenter;

import com.bradetia.IServiceBridge.GlobalController;
import com.bradetia.IServiceBridge.data.entity.CeoCustomer;
import com.bradetia.IServiceBridge.data.entity.CustomField;
import com.bradetia.IServiceBridge.data.entity.Job;
import com.bradetia.IServiceBridge.data.entity.JobLine;
import com.bradetia.IServiceBridge.data.entity.KBItem;
import com.bradetia.IServiceBridge.data.entity.Kit;
import com.bradetia.IServiceBridge.data.entity.KitInstance;
import com.bradetia.IServiceBridge.data.entity.Product;
import com.bradetia.IServiceBridge.data.entity.Service;
import com.bradetia.IServiceBridge.data.entity.ZipCodeZone;
import com.bradetia.IServiceBridge.data.entity.Zone;
import com.bradetia.IServiceBridge.data.object.EnumSB;
import com.bradetia.IServiceBridge.iview.ICustomFieldsOwner;
import com.bradetia.IServiceBridge.iview.IJobPSView;
import com.bradetia.ServiceBridge.devicesetting.DeviceSettingService;
import com.bradetia.ServiceBridge.jobpartpricinggroup.JobPartPricingGroupService;
import com.bradetia.SysLog;
import com.bradetia.core.applciation.CoreApplication;
import com.bradetia.sb.helpers.StringHelper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Iterator;
import java.util.Vector;

/**
 * Serves both as the view's presenter and as the custom-fields owner whose callbacks write edits
 * into lineCF.
 */
public class JobPSPresenter implements ICustomFieldsOwner, IJobPSView.IJobPSPresenter
{
	GlobalController GC;
	private IJobPSView view;
	
	/**
	 * Taken from GC.getSelectedJobId in onRestoreState; onRefresh closes the view when it is 0.
	 */
	public long jobID = -1;
	/**
	 * One of the EnumSB.JobItemType values ItemProd, ItemServ or ItemKit, read from a preference
	 * and, in edit mode, reset from the type of the line that was found.
	 */
	int ItemType;
	
	/**
	 * In add mode prod, serv and kit are the very objects held in GC.selectedPS_*, so price
	 * changes made here change those shared objects; in edit mode they are fresh copies built from
	 * the line.
	 */
	Product prod;
	Service serv;
	Kit kit;
	/**
	 * The line being edited, or the line created by onSubmit when newRecord is true.
	 */
	public JobLine line;
	Vector list;
	Job theJob;

	/**
	 * Separate JobLine that only carries the extra fields and custom fields; it stays null when
	 * job-line custom fields are not allowed, and field edits are then dropped.
	 */
	JobLine lineCF;
	
	/**
	 * Line id or kit instance id searched for by onRefreshChange; -1 when none was saved.
	 */
	long jobItemID = -1;
	/**
	 * True adds a new line, false edits the one named by jobItemID; it defaults to true when no
	 * preference is stored.
	 */
	boolean newRecord = false;
	/**
	 * When true the view shows a zero price while the real one is kept in realPrice, and onSubmit
	 * writes realPrice back.
	 */
	boolean hidePrice = false;
	
	// The selected item and its price before any adjustment, so a repeated refresh starts again
	// from the unadjusted price. Static, as the item is shared through GC and a screen made again
	// (e.g. the device is turned) gets a new presenter.
	static Object basePriceItem = null;
	static Double basePrice = null;
	
	/**
	 * Restores state at once, so every field comes from preferences before the first refresh; a
	 * failed session check leaves reloginOn set and makes onRefresh a no-op.
	 */
	public JobPSPresenter(IJobPSView view, GlobalController par_GC)
	{
		this.view = view;
		GC = par_GC;
		
		onRestoreState();
	}
	
	/**
	 * Validates the view input, builds or updates the line or kit instance on the calling thread,
	 * then hands the database write to the DB runnable. It returns without any message when the
	 * selected item is missing, or when editing and onRefreshChange found neither a line nor a kit
	 * instance.
	 */
	public void onSubmit()
	{
		if(ItemType==EnumSB.JobItemType.ItemProd && prod==null) return;
		if(ItemType==EnumSB.JobItemType.ItemServ && serv==null) return;
		if(ItemType==EnumSB.JobItemType.ItemKit && kit==null) return;
		if(newRecord==false && line==null && kitInstance==null) return;
		Double qty = view.getQuantity();
		Double prc = view.getPrice();
		String description = view.getDescription();
		if(ItemType != EnumSB.JobItemType.ItemKit)
		{
			// Products and services accept a quantity of zero; only null or negative values are
			// rejected.
			if(qty==null || qty<0){ view.showNoQuantityMessage(); return; }
		}else{ //kit
			// Kits need a quantity above zero, so 0 is rejected here.
			if(qty==null || qty<=0){ view.showNoQuantityMessage(); return; }
		}
		// A price is required only when the preference allows price changes; kits never carry a
		// price of their own.
		if(GC.getPrfBoolean("CAN_CHANGE_PS_PRICE", false) && ItemType != EnumSB.JobItemType.ItemKit)
		{
			if(prc==null){ view.showNoPriceMessage(); return; }
		}
		boolean disableProductTax = false;
		boolean disableServiceTax = false;
		// grtModel means tax model type 1; tax then comes from the tax code chosen in the view
		// instead of the item's tax flags.
		boolean grtModel = (CoreApplication.get().requestService(DeviceSettingService.class).getTaxModelType() == 1);
		// Zone lookup chain: job postal code, then ZipCodeZone, then Zone, whose flags can switch
		// off product or service tax. A blank postal code or any missing link leaves both flags
		// false, so tax stays on.
		if(GC.IsBackendSB360() && !grtModel && GC.isZipCodeSuggestEnabled())
		{
			if(StringHelper.isNotEmpty(theJob.getPostalCode()))
			{
				ZipCodeZone zipCodeZone = GC.getDBHelper().dbService().getEntityDB(ZipCodeZone.getByZipCodeSQL(theJob.getPostalCode()), ZipCodeZone.class);
				if(zipCodeZone != null)
				{
					Zone zone = GC.getDBHelper().dbService().getEntityDB(Zone.getZoneByIdSQL(zipCodeZone.getZoneID()), Zone.class);
					if(zone != null)
					{
						disableProductTax = !zone.areProductsTaxable();
						disableServiceTax = !zone.areServicesTaxable();
					}
				}
			}
		}
		
		if(ItemType != EnumSB.JobItemType.ItemKit)
		{
			if(newRecord)
			{
				// A new line copies the catalog item's fields; line id -1 marks it as not yet
				// stored until addJobLine runs.
				line = new JobLine(false);
				line.setJobID(jobID);
				line.setPartId((ItemType==EnumSB.JobItemType.ItemProd) ? prod.getID() : serv.getID());
				line.setLineID(-1);
				line.setLineType((ItemType==EnumSB.JobItemType.ItemProd) ? EnumSB.JobLineType.Product : EnumSB.JobLineType.Service);
				line.setDescription( (ItemType==EnumSB.JobItemType.ItemProd) ? prod.getItemName() : serv.getItemName());
				line.setExplanation( (ItemType==EnumSB.JobItemType.ItemProd) ? prod.getItemDescription() : serv.getItemDescription());
				line.setUseQty((ItemType==EnumSB.JobItemType.ItemProd) ? prod.getUseQty() : serv.getUseQty());
				line.setSerialNumber((ItemType==EnumSB.JobItemType.ItemProd) ? prod.getSerialNumber() : serv.getSerialNumber());
				// Non-SB360 backends copy all three tax flags and rates; SB360 uses either the tax
				// code (grtModel) or only tax slot 1.
				if(!GC.IsBackendSB360())
				{
					line.setIsTaxable1( (ItemType==EnumSB.JobItemType.ItemProd) ? prod.getIsTaxable1() : serv.getIsTaxable1());
					line.setIsTaxable2( (ItemType==EnumSB.JobItemType.ItemProd) ? prod.getIsTaxable2() : serv.getIsTaxable2());
					line.setIsTaxable3( (ItemType==EnumSB.JobItemType.ItemProd) ? prod.getIsTaxable3() : serv.getIsTaxable3());
					line.setTaxRate1( (ItemType==EnumSB.JobItemType.ItemProd) ? prod._taxRate1 : serv._taxRate1);
					line.setTaxRate2( (ItemType==EnumSB.JobItemType.ItemProd) ? prod._taxRate2 : serv._taxRate2);
					line.setTaxRate3( (ItemType==EnumSB.JobItemType.ItemProd) ? prod._taxRate3 : serv._taxRate3);
				}
				else
				{
					if(grtModel)
					{
						line.setTaxIncludedInPrice((ItemType==EnumSB.JobItemType.ItemProd) ? prod.isTaxIncludedInPrice() : serv.isTaxIncludedInPrice());
						long tcId = view.getTaxCodeId();
						line.setTaxCodeId(tcId);
						line.setTaxRate(GC.getTaxRate(tcId));
					}
					else
					{
						// A customer that is not found counts as taxable. Example: a product in a
						// zone whose products are taxable, for a customer whose isTaxable() is
						// false, gets tax rate 1 set to 0.0.
						CeoCustomer customer = GC.getDBHelper().dbService().getEntityDB(CeoCustomer.getSelectSql(theJob.getCustomerID()), CeoCustomer.class);
						line.setIsTaxable1( (ItemType==EnumSB.JobItemType.ItemProd) ? prod.getIsTaxable1() : serv.getIsTaxable1());
						if(((ItemType==EnumSB.JobItemType.ItemProd)? !disableProductTax : !disableServiceTax) && (customer == null || customer.isTaxable()))
						{
							line.setTaxRate1( (ItemType==EnumSB.JobItemType.ItemProd) ? prod._taxRate1 : serv._taxRate1);
						}
						else
						{
							line.setTaxRate1(0.0);
						}
					}
				}
				line.setUnitId((ItemType==EnumSB.JobItemType.ItemProd) ? prod.getUnitId() : serv.getUnitId());
				line.setChargeTypeId((ItemType==EnumSB.JobItemType.ItemProd) ? prod._ChargeTypeId : serv.getChargeTypeId());
				line.setServConCovChrg((ItemType==EnumSB.JobItemType.ItemProd) ? prod._ServConCovChrg : serv._ServConCovChrg);
				line.setServConCovQty((ItemType==EnumSB.JobItemType.ItemProd) ? prod._ServConCovQty : serv._ServConCovQty);
				line.setServConCovMatch((ItemType==EnumSB.JobItemType.ItemProd) ? prod._ServConCovMatch : serv._ServConCovMatch);
				line.setServConLineId((ItemType==EnumSB.JobItemType.ItemProd) ? prod._ServConLineId : serv._ServConLineId);
			}
			
			// Runs for edited lines too, so a tax code changed in the view on edit is saved; for
			// new lines on this model it repeats the values already set.
			if(grtModel)
			{
				line.setTaxIncludedInPrice((ItemType==EnumSB.JobItemType.ItemProd) ? prod.isTaxIncludedInPrice() : serv.isTaxIncludedInPrice());
				long tcId = view.getTaxCodeId();
				line.setTaxCodeId(tcId);
				line.setTaxRate(GC.getTaxRate(tcId));
			}
			
			// Equipment fields are always taken from the view, on edit as well as on add.
			line.setOSEquipmentId(view.getOSEquipmentId());
			line.setOSEquipmentManufacturer(view.getOSEquipmentManufacturer());
			line.setOSEquipmentModelNumber(view.getOSEquipmentModelNumber());
			line.setOSEquipmentSerialNumber(view.getOSEquipmentSerialNumber());
			
			// The typed price is used only when the preference allows it and the line is not
			// locked; otherwise the item's price is used. The explanation comes from the view in
			// both branches.
			if(GC.getPrfBoolean("CAN_CHANGE_PS_PRICE", false) && this.linePEditable(line)) 
			{ 
				line.setPrice(prc); 
				line.setExplanation(description);
			} 
			else
			{ 
				// In edit mode prod and serv were built from this line, so this writes back the
				// line's own price, or zero when the job is no-charge for that type.
				line.setPrice((ItemType==EnumSB.JobItemType.ItemProd) ? prod.getPrice() : serv.getPrice()); 
				line.setExplanation(description);
			}
			
			// The view showed zero, so the hidden real price replaces whichever price was chosen
			// above.
			if(hidePrice)
			{
				line.setPrice((ItemType==EnumSB.JobItemType.ItemProd) ? prod.realPrice : serv.realPrice);
			}

			Double oldQty = line.getQuantity();
			// A line without a quantity, such as a new one, falls back to 1 if the quantity cannot
			// be changed.
			if(oldQty==null) oldQty = new Double(1);
			line.setQuantity(qty);
			
			// Flat-fee lines are forced to 1, and locked lines keep their previous quantity.
			// Example: a locked line holding 3 where the user typed 5 is saved with 3.
			if(isFlatFee(line))
			{
				line.setQuantity(new Double(1)); //all Flat fee items must have quantity = 1
			}else if(!this.lineQEditable(line))
			{
				line.setQuantity(oldQty);
			}
		}else{
			//kit
			if(newRecord)
			{
				// New kit instance with id -1, copying the kit's identity and print mode.
				kitInstance = new KitInstance(false);
				kitInstance.setJobID(jobID);
				kitInstance.setKitInstID(-1);
				kitInstance.setKitID(kit.getKitID());
				kitInstance.setInvPrintMode(kit.getInvPrintMode());
				kitInstance.setKitName(kit.getKitName());
				kitInstance.setKitNumber(kit.getKitNumber());
			}
			Double oldQty = kitInstance.getQty();
			if(oldQty==null) oldQty = new Double(1);
			// Kept on the instance before setQty overwrites it, so the previous quantity still
			// travels with the instance to changeKitInstance or addKitInstance.
			kitInstance.oldQty = oldQty;
			kitInstance.setQty(qty);
			kitInstance.setExplanation(description);
		}
		
		view.showPSSaveProgress();

		// Final copies let the anonymous Runnable read the zone tax flags.
		final boolean finalDisableProductTax = disableProductTax;
		final boolean finalDisableServiceTax = disableServiceTax;
		// The write happens later on the DB runnable and reads line, kitInstance, theJob and
		// lineCF as they are at that time.
		GC.getAppController().postDBRunnable(new Runnable() {
			@Override
			public void run()
			{
				if(newRecord == false)
				{
					//update
					if(ItemType != EnumSB.JobItemType.ItemKit)
					{
						GC.getDBHelper().changeJobLine(line, theJob, lineCF);
					}else{
						GC.getDBHelper().changeKitInstance(kitInstance, theJob);
					}
				}
				else
				{
					//insert
					if(ItemType != EnumSB.JobItemType.ItemKit)
					{
						if(theJob!=null)
						{
							// Keeps the in-memory job returned by GC.findJob in step with the
							// inserted row.
							theJob.JobLineItems.addElement(line);
						}
						GC.getDBHelper().addJobLine(line, theJob, lineCF);
					}else{
						theJob.KitInstances.addElement(kitInstance);
						// The zone tax flags are passed along, because the kit's lines are created
						// inside addKitInstance rather than here.
						GC.getDBHelper().addKitInstance(kitInstance, theJob, kit, finalDisableProductTax, finalDisableServiceTax);
					}
				}
				//PBT: save custom fields to the job when a new record was added coming from a new job
				if (GC.IsBackendPBT() && newRecord && theJob.isCreated())
				{
					if (JobPresenter.FromNewJobCame(GC))
					{
						JobPresenter.pullAndSavePBTCustomFields(theJob, GC);
					}
				}
				
				// UI follow-up goes back to the main runnable only after the DB write has
				// finished.
				GC.getAppController().postMainRunnable(new Runnable() {
					@Override
					public void run()
					{
						// Set before the view is closed.
						GC.closePSList = true;
						view.notifySaved();
						view.hidePSSaveProgress();
						view.closeSelf();
					}
				});
			}
		});
	}

	/**
	 * Reloads the job and hands off to the add or edit path. hidePrice is recomputed on each call,
	 * and prod, serv and lineCF are cleared so objects from an earlier refresh are not reused; kit
	 * is not cleared.
	 */
	public void onRefresh()
	{
		if(reloginOn) return;
		if(jobID==0)
		{ 
			view.closeSelf();
			SysLog.print("JobPSPresenter: jobID==0. Job not specified!"); 
			return; 
		}
		
		hidePrice = false;
		theJob = GC.findJob(jobID);
		if(theJob != null)
		{
			// Prices are hidden only when getTPR() is exactly 100 and the HIDE_TPB preference is
			// on.
			hidePrice = (theJob.getTPR() == 100 && GC.getPrfBoolean("HIDE_TPB", false));
		}
		
		if(theJob == null)
		{
			view.closeSelf();
			SysLog.print("JobPSPresenter: theJob==null. Job not specified!"); 
			return; 
		}
		
		prod = null;
		serv = null;
		lineCF = null;
		
		if(newRecord == false)
		{
			//change
			onRefreshChange();
		}else{
			//add
			if(newRecord == false) 
			{ 
				view.closeSelf();
				SysLog.print("JobPSPresenter: !newRecord && psID<0. Action not specified!"); 
				return; 
			}
			
			onRefreshAdd();
		}
	}
	
	/**
	 * Loads the picked catalog item, prices it on the DB runnable and then fills the view on the
	 * main runnable. Editing is switched off until loading ends. A missing selection closes the
	 * view.
	 */
	public void onRefreshAdd()
	{
		view.showProgress();
		view.setPriceQuantityEditable(false, false, false, false);
		if(ItemType==EnumSB.JobItemType.ItemProd) prod = GC.selectedPS_Product;
		if(ItemType==EnumSB.JobItemType.ItemServ) serv = GC.selectedPS_Service;
		if(ItemType==EnumSB.JobItemType.ItemKit) kit = GC.selectedPS_Kit;
		
		if( (ItemType==EnumSB.JobItemType.ItemProd && prod==null) || (ItemType==EnumSB.JobItemType.ItemServ && serv==null) || (ItemType==EnumSB.JobItemType.ItemKit && kit==null))
		{ 
			view.closeSelf();
			SysLog.print("JobPSPresenter: newRecord selected item(prod/serv/kit)==null. Return"); 
			return; 
		}
		
		if(ItemType==EnumSB.JobItemType.ItemProd || ItemType==EnumSB.JobItemType.ItemServ)
		{
			// Compared by identity, so a different object is treated as a new item even when it
			// has the same id.
			Object item = (ItemType==EnumSB.JobItemType.ItemProd) ? (Object)prod : (Object)serv;
			// Restores the unadjusted price before pricing again. Example: if pricing turned 50
			// into 45, the next refresh resets the item to 50 and prices from there instead of
			// from 45.
			if(basePriceItem != item)
			{
				basePriceItem = item;
				basePrice = (ItemType==EnumSB.JobItemType.ItemProd) ? prod.getPrice() : serv.getPrice();
			}
			else
			{
				if(ItemType==EnumSB.JobItemType.ItemProd) prod.setPrice(basePrice);
				else serv.setPrice(basePrice);
			}
		}
		
		// Pricing order is the price-group price first, then either the tax-model conversion or
		// the zone and price-level rules, all off the main thread.
		GC.getAppController().postDBRunnable(new Runnable() {
			@Override
			public void run()
			{
				final JobPartPricingGroupService jobPartPricingGroupService = CoreApplication.get().requestService(JobPartPricingGroupService.class);
				// When price groups are on, a part price defined for the job's price group
				// replaces the item price before any other rule is applied.
				if(jobPartPricingGroupService.isPriceGroupsEnabled())
				{
					if(ItemType==EnumSB.JobItemType.ItemProd && jobPartPricingGroupService.hasPartPriceForGroup(prod.getID(), theJob.getPriceGroupId()) )
					{
						prod.setPrice(jobPartPricingGroupService.getPartPriceForZone(prod.getID(), theJob.getPriceGroupId()));
					}
					if(ItemType==EnumSB.JobItemType.ItemServ && jobPartPricingGroupService.hasPartPriceForGroup(serv.getID(), theJob.getPriceGroupId()) )
					{
						serv.setPrice(jobPartPricingGroupService.getPartPriceForZone(serv.getID(), theJob.getPriceGroupId()));
					}
				}
				boolean grtModel = (CoreApplication.get().requestService(DeviceSettingService.class).getTaxModelType() == 1);
				if(grtModel)
				{
					calculateGlobalItemPrice(ItemType, prod, serv, theJob, GC);
				}
				else
				{
					calculateItemPrice(ItemType, prod, serv, theJob, GC);
				}
				
                // For ServiceCEO backends the view's custom field list is taken from the cached
                // product or service field list.
                if(GC.IsBackendServiceCEO() && GC.AllowJobLinesCustomFields())
                {
                    if(ItemType == EnumSB.JobItemType.ItemProd) view.setCFList(GC.get_CustomFieldsProdCash());
                    if(ItemType == EnumSB.JobItemType.ItemServ) view.setCFList(GC.get_CustomFieldsServCash());
                }
				GC.getAppController().postMainRunnable(new Runnable() {
					@Override
					public void run()
					{
						// Keeps the calculated price in realPrice and shows zero; onSubmit writes
						// realPrice back to the line.
						if(hidePrice)
						{
							if(ItemType==EnumSB.JobItemType.ItemProd)
							{
								prod.realPrice = prod.getPrice();
								prod.setPrice(0);
							}
							if(ItemType==EnumSB.JobItemType.ItemServ)
							{
								serv.realPrice = serv.getPrice();
								serv.setPrice(0);
							}
						}
						
						if(ItemType==EnumSB.JobItemType.ItemProd){ view.setProduct(prod); setKBItems(prod.getID(), EnumSB.KBItemType.Product); }
						if(ItemType==EnumSB.JobItemType.ItemServ){ view.setService(serv); setKBItems(serv.getID(), EnumSB.KBItemType.Service); }
						
						if(ItemType==EnumSB.JobItemType.ItemKit){ view.setKit(kit); setKitKBItems(kit, null); }
						
						if(ItemType==EnumSB.JobItemType.ItemProd || ItemType==EnumSB.JobItemType.ItemServ)
						{
							if(GC.AllowJobLinesCustomFields())
							{
								// Working custom-field line for the new entry: id -1, extra fields
								// copied from the catalog item, and its custom fields copied as
								// JobLine fields of this job.
								lineCF = new JobLine(true);
								lineCF.setLineID(-1);
								lineCF.setLineType(ItemType==EnumSB.JobItemType.ItemProd ? EnumSB.JobLineType.Product : EnumSB.JobLineType.Service);
								lineCF.setExtra1((ItemType==EnumSB.JobItemType.ItemProd)? prod.getExtra1() : serv.getExtra1());
								lineCF.setExtra2((ItemType==EnumSB.JobItemType.ItemProd)? prod.getExtra2() : serv.getExtra2());
								lineCF.setExtra3((ItemType==EnumSB.JobItemType.ItemProd)? prod.getExtra3() : serv.getExtra3());
								lineCF.setExtra4((ItemType==EnumSB.JobItemType.ItemProd)? prod.getExtra4() : serv.getExtra4());
								lineCF.setExtra5((ItemType==EnumSB.JobItemType.ItemProd)? prod.getExtra5() : serv.getExtra5());
								lineCF.setExtra6((ItemType==EnumSB.JobItemType.ItemProd)? prod.getExtra6() : serv.getExtra6());
								lineCF.setExtra7((ItemType==EnumSB.JobItemType.ItemProd)? prod.getExtra7() : serv.getExtra7());
								lineCF.setExtra8((ItemType==EnumSB.JobItemType.ItemProd)? prod.getExtra8() : serv.getExtra8());
								lineCF.setExtra9((ItemType==EnumSB.JobItemType.ItemProd)? prod.getExtra9() : serv.getExtra9());
								lineCF.setExtra10((ItemType==EnumSB.JobItemType.ItemProd)? prod.getExtra10() : serv.getExtra10());
								lineCF.setExtra11((ItemType==EnumSB.JobItemType.ItemProd)? prod.getExtra11() : serv.getExtra11());
								lineCF.setExtra12((ItemType==EnumSB.JobItemType.ItemProd)? prod.getExtra12() : serv.getExtra12());
								lineCF.setExtra13((ItemType==EnumSB.JobItemType.ItemProd)? prod.getExtra13() : serv.getExtra13());
								lineCF.setExtra14((ItemType==EnumSB.JobItemType.ItemProd)? prod.getExtra14() : serv.getExtra14());
								lineCF.setExtra15((ItemType==EnumSB.JobItemType.ItemProd)? prod.getExtra15() : serv.getExtra15());
								lineCF.setExtra16((ItemType==EnumSB.JobItemType.ItemProd)? prod.getExtra16() : serv.getExtra16());
								lineCF.setExtra17((ItemType==EnumSB.JobItemType.ItemProd)? prod.getExtra17() : serv.getExtra17());
								lineCF.setExtra18((ItemType==EnumSB.JobItemType.ItemProd)? prod.getExtra18() : serv.getExtra18());
								lineCF.setExtra19((ItemType==EnumSB.JobItemType.ItemProd)? prod.getExtra19() : serv.getExtra19());
								lineCF.setExtra20((ItemType==EnumSB.JobItemType.ItemProd)? prod.getExtra20() : serv.getExtra20());
								lineCF.setExtra21((ItemType==EnumSB.JobItemType.ItemProd)? prod.getExtra21() : serv.getExtra21());
								lineCF.setExtra22((ItemType==EnumSB.JobItemType.ItemProd)? prod.getExtra22() : serv.getExtra22());
								lineCF.setExtra23((ItemType==EnumSB.JobItemType.ItemProd)? prod.getExtra23() : serv.getExtra23());
								lineCF.setExtra24((ItemType==EnumSB.JobItemType.ItemProd)? prod.getExtra24() : serv.getExtra24());
								lineCF.setExtra25((ItemType==EnumSB.JobItemType.ItemProd)? prod.getExtra25() : serv.getExtra25());
								lineCF.initTempExtraFieldsValues();
								lineCF.CustomFields = CustomField.copy((ItemType==EnumSB.JobItemType.ItemProd)? prod.CustomFields : serv.CustomFields, EnumSB.CustomFieldsTypes.JobLine, lineCF.getLineID(), theJob.getJobID());
                                // SB360 shows the full cached field list, copied and filled with
                                // values already on lineCF; -1 is passed because the line is not
                                // stored yet.
                                if (GC.IsBackendSB360())
                                {
                                    Vector list = new Vector();
                                    if(ItemType == EnumSB.JobItemType.ItemProd) list = CustomField.copy(GC.get_CustomFieldsProdCash(), EnumSB.CustomFieldsTypes.JobLine, lineCF.getLineID(), theJob.getJobID());
                                    if(ItemType == EnumSB.JobItemType.ItemServ) list = CustomField.copy(GC.get_CustomFieldsServCash(), EnumSB.CustomFieldsTypes.JobLine, lineCF.getLineID(), theJob.getJobID());
                                    GC.fillSavedCustomFieldsValues(list, lineCF.CustomFields, -1);
                                    view.setCFList(list);
                                }
								view.setJobLineCF(lineCF);
							}
						}
						// Quantity can be edited unless the item is a service whose UseQty is 0;
						// products and kits leave serv null and stay editable.
						boolean quantityEditable = (serv == null || serv.getUseQty()!=0);
						
						if(GC.disallowQuantityChanges()) quantityEditable = false;
						// Price editing is blocked by a no-charge job for that type, by a missing
						// CAN_CHANGE_PS_PRICE preference, or by hidden prices.
						boolean priceEditable = (ItemType == EnumSB.JobItemType.ItemProd && theJob.isProdNoCharge()) ? false : true;
						priceEditable = (ItemType == EnumSB.JobItemType.ItemServ && theJob.isServNoCharge()) ? false : priceEditable;
						priceEditable = GC.getPrfBoolean("CAN_CHANGE_PS_PRICE", false) ? priceEditable : false;
						priceEditable = hidePrice ? false : priceEditable;
						// Prices are hidden by the HIDE_PRICES preference, by a TPB payer when
						// that setting is on, or whenever a kit is loaded.
						boolean visible = true;
						if(GC.getPrfBoolean("HIDE_PRICES", false))
						{
							visible = false;
						}
						else
						{
							if(theJob.isTPBPayer() && GC.HidePricesAndPaymentForTPBCustomer())
							{
								visible = false;
							}
						}
						// The kit field is not cleared by onRefresh, so once a kit has been loaded
						// it keeps prices hidden here.
						if(JobPSPresenter.this.kit != null)
						{
							visible = false;
						}
						
						view.setPriceQuantityEditable(priceEditable, quantityEditable, visible, true);
						view.setItemType(ItemType, false);
						view.hideProgress();
					}
				});
			}
		});
	}
	
	/**
	 * Converts the item price between tax-included and tax-excluded according to the job's tax
	 * calculation type, and writes it back onto prod or serv. Type 0 on an included price divides
	 * it to 2 decimals; type 1 on an excluded price multiplies it to 2 decimals; any other type on
	 * an included price divides it to 7 decimals; every other case keeps the price. Examples at
	 * rate 21: included 121 with type 0 gives 100.00; excluded 100 with type 1 gives 121.00.
	 */
	private static void calculateGlobalItemPrice(int itemType, Product prod, Service serv, Job job, GlobalController GC)
	{
		BigDecimal price = BigDecimal.ZERO;
		BigDecimal taxRate = BigDecimal.ZERO;
		boolean isTaxIncluded = false;
		if(itemType == EnumSB.JobItemType.ItemProd)
		{
			// BigDecimal.valueOf goes through the double's decimal string, so 19.99 stays 19.99
			// before being scaled to 7 places.
			price = BigDecimal.valueOf(prod.getPrice()).setScale(7, RoundingMode.HALF_UP);
			taxRate = BigDecimal.valueOf(prod.getTaxRate());
			isTaxIncluded = prod.isTaxIncludedInPrice();
		}
		if(itemType == EnumSB.JobItemType.ItemServ)
		{
			price = BigDecimal.valueOf(serv.getPrice()).setScale(7, RoundingMode.HALF_UP);
			taxRate = BigDecimal.valueOf(serv.getTaxRate());
			isTaxIncluded = serv.isTaxIncludedInPrice();
		}
		
		// taxKoef is 1 + rate/100; the exact divide cannot fail because dividing by 100 always
		// terminates. Example: rate 21 gives 1.2100.
		BigDecimal taxKoef = taxRate
				.setScale(4, RoundingMode.HALF_UP)
				.divide(new BigDecimal("100"))
				.add(BigDecimal.ONE);
		if(isTaxIncluded)
		{
			if(job.getTaxCalculationType() == 0)
			{
				price = price.divide(taxKoef, 2, RoundingMode.HALF_UP);
			}
			else if(job.getTaxCalculationType() == 1)
			{
				//do nothing
			}
			else
			{
				price = price.divide(taxKoef, 7, RoundingMode.HALF_UP);
			}
		}
		else
		{
			if(job.getTaxCalculationType() == 0)
			{
				//do nothing
			}
			else if(job.getTaxCalculationType() == 1)
			{
				price = price.multiply(taxKoef).setScale(2, RoundingMode.HALF_UP);
			}
		}
		
		// Type 2 also clears the item's tax code and rate, which is why checkCanSubmit does not
		// ask for a tax code in that case.
		if(job.getTaxCalculationType() == 2)
		{
			if(itemType == EnumSB.JobItemType.ItemProd)
			{
				prod.setTaxCodeId(0);
				prod.setTaxRate(0);
			}
			if(itemType == EnumSB.JobItemType.ItemServ)
			{
				serv.setTaxCodeId(0);
				serv.setTaxRate(0);
			}
		}
		
		if(itemType == EnumSB.JobItemType.ItemProd)
		{
			prod.setPrice(price.doubleValue());
		}
		if(itemType == EnumSB.JobItemType.ItemServ)
		{
			serv.setPrice(price.doubleValue());
		}
	}
	
	/**
	 * Applies the non-global pricing rules to prod or serv in place: inventory zone rate first,
	 * then price level on the result, then no-charge zeroing. A null result or an exception in
	 * either lookup leaves the price from the step before, and the exception is only logged.
	 */
	public static void calculateItemPrice(int itemType, Product prod, Service serv, Job job, GlobalController GC)
	{
		Double price = null;
		//apply Inventory Zone
		try
		{
			if(itemType == EnumSB.JobItemType.ItemProd){
				// Passes 2 for products and 1 for services as the second argument.
				price = GC.getDBHelper().getInventoryZonePriceRate(prod.getID(), 2, job.getJobID(), 0);
			}
			if(itemType == EnumSB.JobItemType.ItemServ){
				price = GC.getDBHelper().getInventoryZonePriceRate(serv.getID(), 1, job.getJobID(), 0);
			}
			if(price != null){
				if(itemType == EnumSB.JobItemType.ItemProd) prod.setPrice(price);
				if(itemType == EnumSB.JobItemType.ItemServ) serv.setPrice(price);
			}
		}catch(Exception ex){ SysLog.print("JobPSPresenter.getInventoryZonePriceRate cought error! "+ex.getMessage()); }

		//apply Price Level (after Inventory Zone)
		try
		{
			if(itemType == EnumSB.JobItemType.ItemProd){
				// Products pass their cost to the price-level rule, while services pass null.
				price = GC.getDBHelper().applyPriceLevel(true, prod.getPrice(), prod.getCost(), job.getPriceLevelID());
			}
			if(itemType == EnumSB.JobItemType.ItemServ){
				price = GC.getDBHelper().applyPriceLevel(false, serv.getPrice(), null, job.getPriceLevelID());
			}
			if(price != null){
				if(itemType == EnumSB.JobItemType.ItemProd) prod.setPrice(price);
				if(itemType == EnumSB.JobItemType.ItemServ) serv.setPrice(price);
			}
		}catch(Exception ex){ SysLog.print("JobPSPresenter.getPriceLevel cought error! "+ex.getMessage()); }
		
		//NoCharge: set zero price
		if(itemType == EnumSB.JobItemType.ItemProd && job.isProdNoCharge()) prod.setPrice(0);
		if(itemType == EnumSB.JobItemType.ItemServ && job.isServNoCharge()) serv.setPrice(0);
	}
	
	/**
	 * Quantity is fixed for flat-fee lines and for lines with locked items.
	 */
	private boolean lineQEditable(JobLine line)
	{
		if(line.isFlatFee()) return false;
		if(line.isLockItems()){ SysLog.print("JobPSPresenter: line.isLockItems=true. Qty Not Editable"); return false; }
		return true;
	}
	
	/**
	 * Only locked items block price edits; flat-fee lines stay price-editable.
	 */
	private boolean linePEditable(JobLine line)
	{
		if(line.isLockItems()){ SysLog.print("JobPSPresenter: line.isLockItems=true. Price Not Editable"); return false; }
		return true;
	}
	
	private boolean isFlatFee(JobLine line)
	{
		if(line.isFlatFee()) return true;
		return false;
	}
	
	/**
	 * Finds the saved line by jobItemID, first among job lines and then among kit instances, and
	 * loads it into the view. A job line with a matching id wins over a kit instance with the same
	 * id. Edit controls are further restricted for invoiced lines, and the view closes when
	 * nothing matches.
	 */
	public void onRefreshChange()
	{
		view.showProgress();
		view.setPriceQuantityEditable(false, false, false, false);
		// Uses its own GC.findJob result for the search rather than theJob.
		Job src = GC.findJob(jobID);
		if(src == null){ view.closeSelf(); SysLog.print("JobPSPresenter: GC.findJob returned null."); return; }
		
		line = null;
		kitInstance = null;
		if(src != null)
		for(int i=0;i<src.JobLineItems.size();i++)
		{
			JobLine item = src.JobLineItems.elementAt(i);
			if(item.getLineID() == jobItemID)
			{
				line = item;
				// Stops the search by pushing the index past the end of the list.
				i = src.JobLineItems.size()+1; //exit cycle
			}
		}
		if(line == null && src != null)
		{
			for(int i=0;i<src.KitInstances.size();i++)
			{
				KitInstance item = src.KitInstances.elementAt(i);
				if(item.getKitInstID() == jobItemID)
				{
					kitInstance = item;
					i = src.KitInstances.size()+1; //exit cycle
				}
			}
		}
		
		if(line != null)
		{
			// Line types other than Product or Service leave ItemType as restored, so neither prod
			// nor serv is built.
			if(line.getLineType()==EnumSB.JobLineType.Product) ItemType = EnumSB.JobItemType.ItemProd;
			if(line.getLineType()==EnumSB.JobLineType.Service) ItemType = EnumSB.JobItemType.ItemServ;
			//customer
			if(ItemType == EnumSB.JobItemType.ItemProd || ItemType == EnumSB.JobItemType.ItemServ){
				// Prices are also hidden when split billing is on and the line's TPB share is 100
				// or more.
				hidePrice = hidePrice || (GC.getPrfBoolean("SplitBillingEnabled", false) && (line.GetLineTPBShare() >= 100));
			}
			if(ItemType==EnumSB.JobItemType.ItemProd)
			{
				// Working copy of the line as a product. A no-charge job zeroes the price before
				// the hidePrice step, so realPrice then holds 0 and onSubmit saves 0.
				prod = new Product(false);
				prod.setID(line.getPartId());
				prod.setItemName(line.getDescription());
				prod.setItemDescription(line.getExplanation());
				prod.setPrice(line.getPrice());
				prod.setSerialNumber(line.getSerialNumber());
				prod._qty = line.getQuantity();
				prod.setIsTaxable1(line.getIsTaxable1());
				prod.setIsTaxable2(line.getIsTaxable2());
				prod.setIsTaxable3(line.getIsTaxable3());
				prod._taxRate1 = line.getTaxRate1();
				prod._taxRate2 = line.getTaxRate2();
				prod._taxRate3 = line.getTaxRate3();
				//price
				if(theJob.isProdNoCharge()) prod.setPrice(0);
				if(hidePrice)
				{
					prod.realPrice = prod.getPrice();
					prod.setPrice(0);
				}
				//line related
				prod._ChargeTypeId = line.getChargeTypeId();
				prod.setUnitId(line.getUnitId());
				prod._ServConCovChrg = line.getServConCovChrg();
				prod._ServConCovQty = line.getServConCovQty();
				prod._ServConCovMatch = line.isServConCovMatch();
				prod._ServConLineId = line.getServConLineId();
				
				view.setProduct(prod);
				setKBItems(prod.getID(), EnumSB.KBItemType.Product);
			}
			if(ItemType==EnumSB.JobItemType.ItemServ)
			{
				serv = new Service(false);
				serv.setID(line.getPartId());
				serv.setItemName(line.getDescription());
				serv.setItemDescription(line.getExplanation());
				serv.setPrice(line.getPrice());
				serv.setUseQty(line.getUseQty());
				serv._qty = line.getQuantity();
				serv.setIsTaxable1(line.getIsTaxable1());
				serv.setIsTaxable2(line.getIsTaxable2());
				serv.setIsTaxable3(line.getIsTaxable3());
				serv._taxRate1 = line.getTaxRate1();
				serv._taxRate2 = line.getTaxRate2();
				serv._taxRate3 = line.getTaxRate3();
				//price
				if(theJob.isServNoCharge()) serv.setPrice(0);
				if(hidePrice)
				{
					serv.realPrice = serv.getPrice();
					serv.setPrice(0);
				}
				//line related
				serv.setChargeTypeId(line.getChargeTypeId());
				serv.setUnitId(line.getUnitId());
				serv._ServConCovChrg = line.getServConCovChrg();
				serv._ServConCovQty = line.getServConCovQty();
				serv._ServConCovMatch = line.isServConCovMatch();
				serv._ServConLineId = line.getServConLineId();
				
				view.setService(serv);
				setKBItems(serv.getID(),EnumSB.KBItemType.Service);
			}

			// Custom-field line for an existing entry keeps the real line id, so new custom fields
			// are tied to it.
			if(GC.AllowJobLinesCustomFields())
			{
				lineCF = new JobLine(true);
				lineCF.setLineID(line.getLineID());
				lineCF.setLineType(line.getLineType());
				lineCF.setExtra1(line.getExtra1());
				lineCF.setExtra2(line.getExtra2());
				lineCF.setExtra3(line.getExtra3());
				lineCF.setExtra4(line.getExtra4());
				lineCF.setExtra5(line.getExtra5());
				lineCF.setExtra6(line.getExtra6());
				lineCF.setExtra7(line.getExtra7());
				lineCF.setExtra8(line.getExtra8());
				lineCF.setExtra9(line.getExtra9());
				lineCF.setExtra10(line.getExtra10());
				lineCF.setExtra11(line.getExtra11());
				lineCF.setExtra12(line.getExtra12());
				lineCF.setExtra13(line.getExtra13());
				lineCF.setExtra14(line.getExtra14());
				lineCF.setExtra15(line.getExtra15());
				lineCF.setExtra16(line.getExtra16());
				lineCF.setExtra17(line.getExtra17());
				lineCF.setExtra18(line.getExtra18());
				lineCF.setExtra19(line.getExtra19());
				lineCF.setExtra20(line.getExtra20());
				lineCF.setExtra21(line.getExtra21());
				lineCF.setExtra22(line.getExtra22());
				lineCF.setExtra23(line.getExtra23());
				lineCF.setExtra24(line.getExtra24());
				lineCF.setExtra25(line.getExtra25());
				lineCF.initTempExtraFieldsValues();
				lineCF.CustomFields = CustomField.copy(line.CustomFields, EnumSB.CustomFieldsTypes.JobLine, lineCF.getLineID(), theJob.getJobID());
				// The cached field list is read on the DB runnable; SB360 copies it and fills in
				// the values saved for this line id, while other backends pass the cached list
				// unchanged.
				GC.getAppController().postDBRunnable(new Runnable() {
					@Override
					public void run()
					{
						if(ItemType == EnumSB.JobItemType.ItemProd || ItemType == EnumSB.JobItemType.ItemServ){
                            Vector list = new Vector();
                            if(ItemType == EnumSB.JobItemType.ItemProd) list = GC.get_CustomFieldsProdCash();
                            if(ItemType == EnumSB.JobItemType.ItemServ) list = GC.get_CustomFieldsServCash();
                            if (GC.IsBackendSB360())
                            {
                                list = CustomField.copy(list, EnumSB.CustomFieldsTypes.JobLine, lineCF.getLineID(), theJob.getJobID());
                                GC.fillSavedCustomFieldsValues(list, lineCF.CustomFields, line.getLineID());
                            }
                            view.setCFList(list);
						}
						GC.getAppController().postMainRunnable(new Runnable() {
							@Override
							public void run()
							{
								view.setJobLineCF(lineCF);
							}
						});
					}
				});
			}
			
			boolean quantityEditable = lineQEditable(line);
			if(GC.disallowQuantityChanges()) quantityEditable = false;
			
			boolean priceEditable = (ItemType == EnumSB.JobItemType.ItemProd && theJob.isProdNoCharge()) ? false : true;
			priceEditable = (ItemType == EnumSB.JobItemType.ItemServ && theJob.isServNoCharge()) ? false : priceEditable;
			boolean visible = true;
			if(GC.getPrfBoolean("HIDE_PRICES", false))
			{
				visible = false;
			}
			else
			{
				if(theJob.isTPBPayer() && GC.HidePricesAndPaymentForTPBCustomer())
				{
					visible = false;
				}
			}
			if(JobPSPresenter.this.kit != null)
			{
				visible = false;
			}
			// The preference, hidePrice, lock and invoiced checks can only turn editing off, never
			// back on.
			priceEditable = GC.getPrfBoolean("CAN_CHANGE_PS_PRICE", false) ? priceEditable : false;
			priceEditable = hidePrice ? false : priceEditable;
			priceEditable = priceEditable && linePEditable(line); //no editable when line Lock Items

			// Invoiced lines block both edits and pass false as the last view flag.
			priceEditable = priceEditable ? !line.isInvoiced() : priceEditable; //disable for invoiced
			quantityEditable = quantityEditable ? !line.isInvoiced() : quantityEditable; //disable for invoiced
			
			view.setPriceQuantityEditable(priceEditable, quantityEditable, visible, !line.isInvoiced());
			view.setItemType(ItemType, true);
			view.hideProgress();
		}else if(kitInstance != null){
			
			// Kit edit path: a Kit is rebuilt from the instance, its price is never editable or
			// shown, and only the quantity may change.
			ItemType = EnumSB.JobItemType.ItemKit;
			kit = new Kit(false);
			kit.setKitID(kitInstance.getKitID());
			kit.setKitName(kitInstance.getKitName());
			
			kit.setKitDescription(kitInstance.getExplanation());
			
			kit.setKitNumber(kitInstance.getKitNumber());
			kit.setInvPrintMode(kitInstance.getInvPrintMode());
			
			kit.setLockItems(kitInstance.getLockItems());

			kit._qty = kitInstance.getQty();
			
			view.setKit(kit);
			setKitKBItems(null, kitInstance);

			boolean quantityEditable = true;
			if(GC.disallowQuantityChanges()) quantityEditable = false;
			
			// Quantity is frozen once any item of the instance has been invoiced.
			quantityEditable = quantityEditable ? !kitInstance.hasInvoicedItems() : quantityEditable; //disable for invoiced
			
			view.setPriceQuantityEditable(false, quantityEditable, false, !kitInstance.hasInvoicedItems());
			view.setItemType(ItemType, true);
			view.hideProgress();
			
		}else{
			view.closeSelf();
		}
	}
	
	/**
	 * Loads knowledge-base items for one part on the DB runnable and publishes them on the main
	 * runnable; with the knowledge base off, the view is cleared with null.
	 */
	private void setKBItems(final long partId, final int partType)
	{
		if (!GC.KnowledgeBaseEnabled())
		{
			GC.getAppController().postMainRunnable(new Runnable() {
				@Override
				public void run()
				{
					view.setKBItems(null);
				}
			});
			return;
		}
		
		GC.getAppController().postDBRunnable(new Runnable() {
			@Override
			public void run()
			{
				// Single-part lookup, so the id-list argument is empty.
				final Vector kbItems = GC.getDBHelper().getKBItemsFromDB(partId, partType, "", false);
				GC.getAppController().postMainRunnable(new Runnable() {
					@Override
					public void run()
					{
						view.setKBItems(kbItems);
					}
				});
			}
		});
	}

	/**
	 * Collects knowledge-base items for every part of a kit, taken from the kit definition on add
	 * or from the job lines belonging to the instance on edit, and renames them for display. The
	 * database lookup runs directly in the calling method; only the view update is posted to the
	 * main runnable.
	 */
	private void setKitKBItems(final Kit kit, final KitInstance instance)
	{
		if (!GC.KnowledgeBaseEnabled())
		{
			GC.getAppController().postMainRunnable(new Runnable() {
				@Override
				public void run()
				{
					view.setKBItems(null);
				}
			});
			return;
		}
		
		// Seeded with -1 so the list is never empty. Example: a kit with product 12 and service 40
		// gives "-1,12,40".
		String partIdsList = "-1";
		if (kit != null)
		{
			for(int i = 0; i < kit.KitProducts.size(); i++)
			{
				Product product = kit.KitProducts.elementAt(i);
				partIdsList += "," + product.getID();
			}
			for(int i = 0; i < kit.KitServices.size(); i++)
			{
				Service service = kit.KitServices.elementAt(i);
				partIdsList += "," + service.getID();
			}
		}
		
		if (instance != null)
		{
			for(int i = 0; i < theJob.JobLineItems.size(); i++)
			{
				JobLine jobLine = theJob.JobLineItems.elementAt(i);
				if (jobLine.getKitInstId() == instance.getKitInstID())
				{
					partIdsList += "," + jobLine.getPartId();
				}
			}
		}
		
		final String finalPartIdsList = partIdsList;
		final Vector kbItems = GC.getDBHelper().getKBItemsFromDB(0, 0, finalPartIdsList, false);
		
		//update display names of the kb items from the kit parts
		if (kit != null)
		{
			for(int i = 0; i < kit.KitProducts.size(); i++)
			{
				Product product = kit.KitProducts.elementAt(i);
				
				for(int j = 0; j < kbItems.size(); j++)
				{
					KBItem kbItem = (KBItem)kbItems.elementAt(j);
					// In this match, item type 1 marks a product and 0 a service; the name gets
					// the product's description with serial.
					if (kbItem.getItemId() == product.getID() && kbItem.getItemType() == 1L)
					{
						kbItem.setItemName(product.getDescriptionWithSerial());
					}
				}
			}
			for(int i = 0; i < kit.KitServices.size(); i++)
			{
				Service service = kit.KitServices.elementAt(i);
				
				for(int j = 0; j < kbItems.size(); j++)
				{
					KBItem kbItem = (KBItem)kbItems.elementAt(j);
					if (kbItem.getItemId() == service.getID() && kbItem.getItemType() == 0L)
					{
						kbItem.setItemName(service.getItemDescription());
					}
				}
			}
		}
		
		//update display name for kb items with serial number
		if (instance != null)
		{			
			for(int i = 0; i < theJob.JobLineItems.size(); i++)
			{
				JobLine jobLine = theJob.JobLineItems.elementAt(i);
				
				for(int j = 0; j < kbItems.size(); j++)
				{
					KBItem kbItem = (KBItem)kbItems.elementAt(j);
					// The KB item type is compared directly with the job line's line type, and
					// only lines of this instance are renamed.
					if (kbItem.getItemId() == jobLine.getPartId() && kbItem.getItemType() == jobLine.getLineType() && jobLine.getKitInstId() == instance.getKitInstID())
					{
						kbItem.setItemName(jobLine.getDescriptionWithSerial());
					}
				}
			}
		}
		
		GC.getAppController().postMainRunnable(new Runnable() {
			@Override
			public void run()
			{
				view.setKBItems(kbItems);
			}
		});
	}

	/**
	 * The kit instance being edited or created; null for product and service lines.
	 */
	KitInstance kitInstance;
	
	/**
	 * Starts equipment entry from a product line only, storing its name and serial in preferences
	 * and switching to the equipment state. On edit the line's description and serial are used; on
	 * add, the catalog item's name and serial.
	 */
	public void onAddEquipment()
	{
		if(ItemType==EnumSB.JobItemType.ItemProd && newRecord==false && line==null) return;
		if(ItemType==EnumSB.JobItemType.ItemProd && newRecord==true && prod==null) return;
		if(ItemType==EnumSB.JobItemType.ItemServ) return;
		if(ItemType==EnumSB.JobItemType.ItemKit) return;
		
		GC.getAppController().postDBRunnable(new Runnable() {
			@Override
			public void run()
			{
				// Nothing happens when the job can no longer be found.
				Job result = GC.findJob(jobID);
				if(result != null)
				{
					if(newRecord == false)
					{
						//update
						GC.putPrfString("PRF_EQ_MANUF", line.getDescription());
						GC.putPrfString("PRF_EQ_PARTNO", line.getSerialNumber());
					}else{
						GC.putPrfString("PRF_EQ_MANUF", prod.getItemName());
						GC.putPrfString("PRF_EQ_PARTNO", prod.getSerialNumber());
					}
					GC.putPrfBoolean("PRF_EQ_NEW", true);
					GC.putPrfLong("VS_EQ_SELECTED_ID", 0);
					GC.getAppController().postMainRunnable(new Runnable() {
						@Override
						public void run()
						{
							GC.showState(GlobalController.STATE_EQ_ITEM);
						}
					});
				}
			}
		});
	}
	/**
	 * Set when the session check fails; while true, onRefresh returns at once.
	 */
	boolean reloginOn = false;
	
	/**
	 * A failed session starts a relogin and returns before reading the other preferences, so they
	 * keep their previous values.
	 */
	public void onRestoreState()
	{
		reloginOn = false;
		if(!GC.checkSession())
		{
			GC.relogin(-1, false);
			reloginOn = true;
			return;
		}
		
		jobID = GC.getSelectedJobId();
		// Defaults when nothing is stored: product type, line id -1, new record.
		ItemType = GC.getPrfInteger("VS_JOB_PS_TYPE_INT", EnumSB.JobItemType.ItemProd);
		jobItemID = GC.getPrfLong("VS_JOB_SELECTED_JOBLINEID", -1);
		newRecord = GC.getPrfBoolean("VS_JOB_PS_NEW_RECORD", true);
	}

	/**
	 * Writes the keys read by onRestoreState and records STATE_JOB_INSERT_PSK as the last state;
	 * the job id is not saved here because it comes from GC.
	 */
	public void onSaveState()
	{
		GC.putPrfInteger("VS_JOB_PS_TYPE_INT", ItemType);
		GC.putPrfLong("VS_JOB_SELECTED_JOBLINEID", jobItemID);
		GC.putPrfBoolean("VS_JOB_PS_NEW_RECORD", newRecord);
		GC.saveLastState(GlobalController.STATE_JOB_INSERT_PSK);
	}
	
	@Override
	public void onCustomFieldChanged(int index, String value, boolean isPicker)
	{
		SysLog.print("onCustomFieldChanged: "+index+"-> "+value);
		// Index-based extra-field edits are dropped when job-line custom fields are off and lineCF
		// was never built.
		if(lineCF == null)
		{
			SysLog.print("lineCF is null!");
			return;
		}
		lineCF.setExtraFieldValue(index, value);
	}

    @Override
    public void onCustomFieldChanged(CustomField item, String newValue)
    {
        changeCustomFieldCache(item, newValue);
    }

	@Override
	public void onCustomFieldChange2(CustomField item, String newValue)
	{
		changeCustomFieldCache(item, newValue);
	}

    /**
     * Updates the first field in lineCF whose ID equals the item's ID, or appends a new JobLine
     * field tied to lineCF's line id and the job. It expects lineCF to exist, which holds only
     * when job-line custom fields are allowed.
     */
    private void changeCustomFieldCache(CustomField item, String newValue)
    {
        boolean found = false;
        Iterator iterator = lineCF.CustomFields.iterator();
        while(iterator.hasNext())
        {
            CustomField field = (CustomField)iterator.next();
            if(field.getID().equals(item.getID()))
            {
                field.setValue(newValue);
                found = true;
                break;
            }
        }
        if(!found)
        {
            CustomField newField = new CustomField(true);
            newField.setID(item.getID());
            newField.setParentType(EnumSB.CustomFieldsTypes.JobLine);
            newField.setParentId(lineCF.getLineID());
            newField.setValue(newValue);
            newField.setJobIdForReal(theJob.getJobID());
            lineCF.CustomFields.add(newField);
        }
    }

	/**
	 * On the tax-code model, a product or service line needs a tax code id of at least 1 unless
	 * the job's tax calculation type is 2. Example: type 0 with code 0 shows the message and
	 * returns false.
	 */
	public boolean checkCanSubmit()
	{
		boolean grtModel = (CoreApplication.get().requestService(DeviceSettingService.class).getTaxModelType() == 1);
		if(kit == null && grtModel && theJob.getTaxCalculationType() != 2 && view.getTaxCodeId() < 1)
		{
			view.showTaxMustBeSelected();
			return false;
		}
		return true;
	}
}
