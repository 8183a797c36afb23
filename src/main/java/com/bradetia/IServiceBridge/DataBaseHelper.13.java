package com.bradetia.IServiceBridge;
import com.bradetia.IServiceBridge.data.entity.CLCTemp;
import com.bradetia.IServiceBridge.data.entity.CeoContact;
import com.bradetia.IServiceBridge.data.entity.CeoCustomer;
import com.bradetia.IServiceBridge.data.entity.CeoLocation;
import com.bradetia.IServiceBridge.data.entity.Job;
import com.bradetia.IServiceBridge.data.entity.KBItem;
import com.bradetia.IServiceBridge.data.entity.Kit;
import com.bradetia.IServiceBridge.data.entity.LocationContact;
import com.bradetia.IServiceBridge.data.entity.PriceLevel;
import com.bradetia.IServiceBridge.data.entity.ToDo;
import com.bradetia.IServiceBridge.data.entity.Upload;
import com.bradetia.IServiceBridge.data.entity.ZonePricing;
import com.bradetia.IServiceBridge.data.object.JobsWSParam;
import com.bradetia.IServiceBridge.data.object.KBItemsDBParam;
import com.bradetia.IServiceBridge.data.object.KBItemsWSParam;
import com.bradetia.IServiceBridge.data.object.KitsDBParam;
import com.bradetia.IServiceBridge.data.object.KitsWSParam;
import com.bradetia.IServiceBridge.iservice.IStatement;
import com.bradetia.IServiceBridge.utils.OtherUtils;
import com.bradetia.IServiceBridge.utils.StringUtilis;
import com.bradetia.ServiceBridge.client.screens.FragmentJobClient;
import com.bradetia.ServiceBridge.entity.PagedEntity;
import com.bradetia.ServiceBridge.entity.PagedEntityHelper;
import com.bradetia.SysLog;
import java.util.Vector;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.joda.time.LocalTime;

public class DataBaseHelper {


	private GlobalController GC;





	public Vector getKBItemsFromDB(long itemId, int itemType, String exportQueryTemplateIds, boolean flag) {
		Vector vect = new Vector();
		// With the knowledge base disabled, the result is always empty and no lookup is made.
		if (!GC.KnowledgeBaseEnabled()) {
			return vect;
		}

		try {


			// The local table is only queried once every knowledge base page has been synced.
			// Until then the items come from the web service.
			if (!PagedEntityHelper.wasFullySynced(PagedEntity.PagedEntityType.KNOWLEDGE_BASE_ITEM)) {
				SysLog.print("DBHelper=> Getting KBItems. KBItems NOT retrieved yet. Retrieve online");
				KBItemsWSParam p = new KBItemsWSParam(GC.getSBAPIURL());
				// A non-blank exportQueryTemplateIds takes precedence over itemId and itemType,
				// and flag is only applied in that case. The same rule holds for the DB branch
				// below.
				if (!StringUtilis.strIsEmptyOrWhiteSpace(exportQueryTemplateIds)) {
					p.setItemIds(exportQueryTemplateIds);
					p.setOnlyReminders(flag);
				} else {
					p.setItemId(itemId);
					p.setItemType(itemType);
				}
				vect = GC.getWSP().getEntities(p.getRequestParams(GC), GC, KBItem.class);
			} else {
				SysLog.print("DBHelper=> Getting KBItems. KBItems retrieved yet. Retrieve from db.");
				KBItemsDBParam p = new KBItemsDBParam();
				if (!StringUtilis.strIsEmptyOrWhiteSpace(exportQueryTemplateIds)) {
					p.setItemIds(exportQueryTemplateIds);
					p.setOnlyReminders(flag);
				} else {
					p.setId(itemId);
					p.setType(itemType);
				}
				vect = dbService().getEnitiesDB(p.getSelectSQL(), KBItem.class, null);
			}
		} catch (Exception ex) {
			logToDB("getKBItemsFromDB", ex.getMessage(), 1);
		}

		// A null from the web service or DB call, or an exception before any result, is turned
		// into an empty vector so callers never get null.
		if (vect == null) {
			vect = new Vector();
		}
		//Check display
		for (int i = 0; i < vect.size(); i++) {
			KBItem it = (KBItem) vect.elementAt(i);
			if (!it.isDisplay()) {
				SysLog.print("Removed KBItem, cause not isDisplay");
				vect.remove(it);
				// vect.remove shifts later elements left, so setting i to -1 restarts the scan at
				// index 0 after the loop increment and no element is skipped. The scan ends only
				// after a full pass removes nothing.
				i = -1;
			}
		}

		return vect;
	}

	public Vector getServiceLocationsFromDB() {

		Vector vect = new Vector();

		return vect;
	}

	public Vector getJobTypesFromDB(String whereIn) {

		Vector vect = new Vector();


		return vect;
	}



	public void saveCustomerAndLocation(CeoCustomer customer, CeoLocation location, CeoContact contact) {

		try {
			// Each returned id is stored on its entity before the next step. The LocationContact
			// row and the CLCTemp rows are built from these entities.
			customer.setDBEntityId(dbService().executePreparedInsertStatement(CeoCustomer.getPrepareInsertSQL(), customer));
			location.setDBEntityId(dbService().executePreparedInsertStatement(CeoLocation.getPrepareInsertSQL(), location));
			contact.setDBEntityId(dbService().executePreparedInsertStatement(CeoContact.getPrepareInsertSQL(), contact));
			dbService().executePreparedStatement(LocationContact.getPrepareInsertSQL(), LocationContact.populateFromContact(contact));

			// Each CLCTemp insert has its own try, so a failure is logged and the next insert and
			// the upload still run. The codes 1, 2 and 3 pair with customer, location and contact,
			// as in saveLocation and saveContact.
			try {
				CLCTemp clc1 = new CLCTemp(1, -111L, customer.getCustomerID());
				dbService().executePreparedSQL(CLCTemp.getPrepareInsertSQL(), clc1.getPrepareInsertStatementBinders());
			} catch (Exception e) {
				logToDB("saveCustomerAndLocation,1.1", e.getMessage(), 1);
			}

			try {
				CLCTemp clc2 = new CLCTemp(2, -111L, location.getLocationID());
				dbService().executePreparedSQL(CLCTemp.getPrepareInsertSQL(), clc2.getPrepareInsertStatementBinders());
			} catch (Exception e) {
				logToDB("saveCustomerAndLocation,1.2", e.getMessage(), 1);
			}
			try {
				CLCTemp clc3 = new CLCTemp(3, -111L, contact.getContactID());
				dbService().executePreparedSQL(CLCTemp.getPrepareInsertSQL(), clc3.getPrepareInsertStatementBinders());
			} catch (Exception e) {
				logToDB("saveCustomerAndLocation,1.3", e.getMessage(), 1);
			}



			// The upload is queued only after the local inserts. Any exception from the four
			// inserts above skips it.
			String url = JobsWSParam.postCreateCustomerAndLocation(customer, location, contact);
			Upload upload = new Upload(url, 1, "", -1L, 200, customer.getCustomerID(), 0L, 0L, -1L);
			executeUpload(upload);

		} catch (Exception e) {
			logToDB("saveCustomerAndLocation", e.getMessage(), 1);
		}


	}

	public void saveCustomer(CeoCustomer customer) {

		try {
			IStatement adb = dbService().createStatement(customer.GetPrepareUpdateSQL());
			adb.prepare();
			customer.BindUpdateStatement(adb, customer);
			adb.execute();
			adb.reset();
			adb.close();

			GC.getDBHelper().dbService().executePreparedSQL(Job.getPrepareCustomerInfoUpdateSQL(), Job.getPrepareCustomerInfoUpdateBinders(customer));

			// Cached Job objects are patched to match the rows just updated, so the UI shows the
			// new customer data without reloading.
			Vector jobs = GC.getJobsCash();
			for (int i = 0; i < jobs.size(); i++) {
				Job j = (Job) jobs.elementAt(i);
				if (j.getCustomerID() == customer.getCustomerID()) {
					j.updateCustomerInfo(customer);
				}
			}

			String url = JobsWSParam.postCreateOrUpdateCustomer(customer);
			Upload upload = new Upload(url, 1, "", -1L, 203, customer.getCustomerID(), 0L, 0L, -1L);
			executeUpload(upload);


		} catch (Exception e) {
			logToDB("saveCustomer", e.getMessage(), 1);
		}
	}

	public void saveLocation(CeoLocation location) {

		try {



			if (location.isTotalyNewForSaving()) {
				dbService().executePreparedStatement(CeoLocation.getPrepareInsertSQL(), location);

				try {
					CLCTemp clc2 = new CLCTemp(2, -111L, location.getLocationID());
					dbService().executePreparedSQL(CLCTemp.getPrepareInsertSQL(), clc2.getPrepareInsertStatementBinders());
				} catch (Exception e) {
					logToDB("saveLocation,1.2", e.getMessage(), 1);
				}

			} else {
				IStatement adb = dbService().createStatement(location.GetPrepareUpdateSQL());
				adb.prepare();
				location.BindUpdateStatement(adb, location);
				adb.execute();
				adb.reset();
				adb.close();

				GC.getDBHelper().dbService().executePreparedSQL(Job.getPrepareLocationInfoUpdateSQL(), Job.getPrepareLocationInfoUpdateBinders(location));

				// Both updates run, so saved jobs and not-submitted jobs both get the new location
				// data.
				GC.getDBHelper().dbService().executePreparedSQL(Job.getPrepareLocationInfoUpdateForNotSubmitedJobsSQL(), Job.getPrepareLocationInfoUpdateForNotSubmitedJobsBinders(location));
				//Update jobs cash
				Vector jobs = GC.getJobsCash();
				for (int i = 0; i < jobs.size(); i++) {
					Job j = (Job) jobs.elementAt(i);
					if (j.getLocationId() == location.getLocationID()) {
						j.updateLocationInfo(location);
					}
				}
			}


			String url = JobsWSParam.postCreateOrUpdateLocation(location);
			// 201 or 204 is chosen by reading isTotalyNewForSaving again after the save, so the
			// save must not change that flag.
			Upload upload = new Upload(url, 1, "", location.getCustomerID(), location.isTotalyNewForSaving() ? 201 : 204, location.getLocationID(), 0L, 0L, -1L);

			executeUpload(upload);


		} catch (Exception e) {
			logToDB("saveLocation", e.getMessage(), 1);
		}

	}

	public void saveContact(CeoContact contact) {

		try {
			if (contact.isTotalyNewForSaving()) {
				dbService().executePreparedStatement(CeoContact.getPrepareInsertSQL(), contact);

				dbService().executePreparedStatement(LocationContact.getPrepareInsertSQL(), LocationContact.populateFromContact(contact));

				try {
					CLCTemp clc3 = new CLCTemp(3, -111L, contact.getContactID());
					dbService().executePreparedSQL(CLCTemp.getPrepareInsertSQL(), clc3.getPrepareInsertStatementBinders());
				} catch (Exception e) {
					logToDB("saveContact,1.2", e.getMessage(), 1);
				}


			} else {
				IStatement adb = dbService().createStatement(contact.GetPrepareUpdateSQL());
				adb.prepare();
				contact.BindUpdateStatement(adb, contact);
				adb.execute();
				adb.reset();
				adb.close();

				adb = dbService().createStatement(LocationContact.getPrepareUpdateSQL());
				adb.prepare();
				LocationContact.bindUpdateStatement(adb, LocationContact.populateFromContact(contact));
				adb.execute();
				adb.reset();
				adb.close();

				GC.getDBHelper().dbService().executePreparedSQL(Job.getPrepareContactInfoUpdateSQL(), Job.getPrepareContactInfoUpdateBinders(contact));

				Vector jobs = GC.getJobsCash();
				for (int i = 0; i < jobs.size(); i++) {
					Job j = (Job) jobs.elementAt(i);
					if (j.getContactId() == contact.getContactID()) {
						j.updateContactInfo(contact);
					}
				}
			}

			String url = JobsWSParam.postCreateOrUpdateContact(contact);
			Upload upload = new Upload(url, 1, "", contact.getLocationID(), contact.isTotalyNewForSaving() ? 202 : 205, contact.getContactID(), 0L, 0L, -1L);
			executeUpload(upload);

		} catch (Exception e) {
			logToDB("saveContact", e.getMessage(), 1);
		}
	}


	private void checkIfPSWebRefreshNeeded(final boolean forced) {

		DateTime lastRefresh = PagedEntityHelper.getLastSuccessfulAllEntitySyncDateTime();
		// A null last sync time means a full sync never completed, so a reload is needed.
		// Otherwise it reloads only after an hour, e.g. last sync at 10:00 triggers a reload only
		// after 11:00.
		boolean needReload = lastRefresh == null
				? true
				: lastRefresh.plusHours(1).isBeforeNow();

		if (needReload) {
			// Forced refreshes go on the web-service queue, other refreshes on the heavy queue.
			// Both run the same read.
			if (forced) {
				GC.getAppController().postWSRunnable(new Runnable() {
					@Override
					public void run() {
						readProdsServsKitsZPCLCFromWeb(false, false, true, true);
					}
				});
			} else {
				GC.getAppController().postHeavyRunnable(new Runnable() {
					@Override
					public void run() {
						readProdsServsKitsZPCLCFromWeb(false, false, true, true);
					}
				});
			}
		}
	}




	/**
	 * Returns the rate of the first matching row, or null when none match or the query fails.
	 */
	public Double getInventoryZonePriceRate(long itemId, int itemType, long jobId, long kitLinkId) {
		SysLog.print("ZP_____: id=" + itemId + " type=" + itemType + " jobid=" + jobId + " kitLinkId=" + kitLinkId);


		try {
			Vector vect = dbService().getEnitiesDB(ZonePricing.getInventoryPriceRate(itemId, itemType, jobId, kitLinkId), ZonePricing.class, null);

			if ((vect != null) && (vect.size() > 0)) {
				SysLog.print("ZP_____: not null not empty = " + ((ZonePricing) vect.elementAt(0)).getRate());
				return ((ZonePricing) vect.elementAt(0)).getRate();
			} else {
				SysLog.print("ZP_____: null or empty");
			}

		} catch (Exception e) {
			logToDB("getInventoryZonePriceRate", e.getMessage(), 1);
		}

		return null;
	}

	public Double applyPriceLevel(boolean isProduct, Double defaultPrice, Double cost, long priceLevelID) {
		SysLog.print("PriceLevel__: forProduct=" + isProduct + " thePrice=" + defaultPrice + " priceLevelId=" + priceLevelID);

		try {

			PriceLevel p = GC.findPriceLevel(priceLevelID);

			if (p != null) {
				SysLog.print("PriceLevel__: not null not empty");
				if (isProduct) {
					// With getApplyToCost() equal to 1, the product multiplier applies to cost
					// instead of the price, e.g. cost 10.00 × 1.5 gives 15.00. Services always use
					// defaultPrice.
					if (p.getApplyToCost() == 1) {
						return OtherUtils.Round2(cost * p.getProductMultiplier());
					} else {
						return OtherUtils.Round2(defaultPrice * p.getProductMultiplier());
					}
				} else {
					return OtherUtils.Round2(defaultPrice * p.getServiceMultiplier());
				}
			} else {
				SysLog.print("PriceLevel__: null or empty");
			}

		} catch (Exception e) {
			logToDB("getPriceLevel", e.getMessage(), 1);
		}

		// An unknown price level, or an exception such as unboxing a null cost, returns
		// defaultPrice unchanged.
		return defaultPrice;
	}

















	/**
	 * Returns null on an exception or a failed online search, so callers must check for both null
	 * and empty.
	 */
	public Vector getKitsFromDB(KitsDBParam param, boolean loadFromWSIfNotLoaded, long zonePricingID, long priceLevelID, String tempJobID) {
		Vector rez = null;
		try {

			rez = dbService().getEnitiesDB(param.getSelectSQL(), Kit.class, null);

			if (loadFromWSIfNotLoaded) {
				// The web service is asked only when the DB returned nothing, and only when the
				// caller allowed it.
				if (OtherUtils.vempty(rez)) {

					// The kit search goes online if any one of kits, kit products or kit services
					// is not fully synced, because local kits could then lack their items.
					if (!PagedEntityHelper.wasFullySynced(PagedEntity.PagedEntityType.KIT) || !PagedEntityHelper.wasFullySynced(PagedEntity.PagedEntityType.KIT_PRODUCT) || !PagedEntityHelper.wasFullySynced(PagedEntity.PagedEntityType.KIT_SERVICE)) {
						SysLog.print("DBHelper=> Searching kits to Add. Not all Kits with their items retrieved yet. Retrieve online. Token=" + tempJobID);

						// a failed online search yields null
						rez = null;
						KitsWSParam wsParam = new KitsWSParam(GC.getSBAPIURL());
						wsParam.setName(param.getFilter());
						wsParam.setZonePricingId(zonePricingID);
						wsParam.setPriceLevelId(priceLevelID);
						return GC.getWSP().getEntities(wsParam.getRequestParams(GC), GC, Kit.class);

					}


				}
			}
		} catch (Exception ex) {
			logToDB("getKitsFromDB", ex.getMessage(), 1);
		}
		return rez;
	}




	public void updateJobLastHelpGuideStep(final long jobNr, final int lastStepNr) {
		GC.getAppController().postDBRunnable(new Runnable() {
			@Override
			public void run() {
				// Runs on the DB queue. If the job is not in memory, neither the cached job nor
				// the table is updated.
				Job job = GC.findJob(jobNr);
				if (job != null) {
					job.setLastHelpGuideStep(lastStepNr);
					try {
						dbService().executePlainSQL(Job.getUpdateLastHelpStep(lastStepNr, jobNr));
					} catch (Exception ex) {
						logToDB("updateJobLastHelpGuideStep", ex.getMessage(), 1);
					}
				}
			}
		});
	}


	String msg;

	public void logToDB(String methodName, String errorMsg, int type) {
		msg = "[" + methodName + "] " + errorMsg;

		boolean isError = false;
		// 0 adds the "D " prefix, 1 adds the error tag and marks the line as an error, and any
		// other value leaves the message as is.
		switch (type) {
			case 0:
				msg = "D " + msg;
				break;
			case 1:
				isError = true;
				msg = SysLog.ERROR_TAG + " " + msg;
				break;
			default:
				msg = "" + msg;
				break;
		}

		SysLog.print("DBHelper=> " + msg, false, isError);
	}

	public void updateToDo(long itemID, long jobId, boolean markAsDone) {
		try {

			dbService().executePlainSQL(ToDo.getUpdateCompletedSQL(jobId, itemID, markAsDone));

			String url = JobsWSParam.postUpdateToDo(itemID, jobId, markAsDone);
			Upload upload = new Upload(url, 1, "", -1L, 9001, 0L, -1L, -1L, -1L);
			executeUpload(upload);

		} catch (Exception e) {
			logToDB("saveJobSummary", e.getMessage(), 1);
		}
	}

	public void winEstimate(long estimateId, LocalDate date, LocalTime time, int marketingCode, String note, Long dispositionId) {
		try {
			if (!GC.isOnline()) {
				// Offline, the estimate id is left on FragmentJobClient for that screen to pick
				// up.
				FragmentJobClient.EstimateWonMessageJobId = estimateId;
			}

			Job job = GC.findJob(estimateId);
			if (job != null) {
				long statuID = 6;// 6 = Won %EST%

				job.setStatusID(statuID);
				job.setStatusName("Won %EST%");
				dbService().executePlainSQL(job.getUpdateStatus(statuID, "Won %EST%"));

				// Winning also clears the sub-status, both in memory and in the table.
				job.setSubStatusID(0L);
				job.setSubStatusName("");
				dbService().executePlainSQL(job.getUpdateSubStatus(0L, ""));
			}

			// The win upload is queued even when the job is not cached. The work order upload
			// follows only for a cached job, after the win.
			String url = JobsWSParam.postWinEstimate(estimateId, date, time, marketingCode, note, dispositionId);
			Upload upload = new Upload(url, 1, "", estimateId, 2007, -1L, estimateId, -1L, -1L);
			executeUpload(upload);

			if (job != null) {
				url = JobsWSParam.postSendWorkOrder(job, "", false, "", true);
				upload = new Upload(url, 1, "", job.getJobID(), 40, 0L, job.getJobID(), -1L, -1L);
				executeUpload(upload);
			}

		} catch (Exception ex) {
		}
		// Exceptions above are dropped silently, and the job counts are always recounted.
		GC.recountJobs();
	}

	public void changeJobMarketingCode(Job job, int marketingCode) {

	}

}
