package com.bradetia.IServiceBridge;

import com.bradetia.IServiceBridge.data.entity.CeoContact;
import com.bradetia.IServiceBridge.data.entity.CeoCustomer;
import com.bradetia.IServiceBridge.data.entity.CeoCustomerNotes;
import com.bradetia.IServiceBridge.data.entity.CeoLocationNotes;
import com.bradetia.IServiceBridge.data.entity.CustomField;
import com.bradetia.IServiceBridge.data.entity.EquipmentItem;
import com.bradetia.IServiceBridge.data.entity.Job;
import com.bradetia.IServiceBridge.data.entity.JobLine;
import com.bradetia.IServiceBridge.data.entity.JobPayed;
import com.bradetia.IServiceBridge.data.entity.JobTenderTemp;
import com.bradetia.IServiceBridge.data.entity.LocationContact;
import com.bradetia.IServiceBridge.data.entity.Payment;
import com.bradetia.IServiceBridge.data.entity.ServConLine;
import com.bradetia.IServiceBridge.data.entity.ServConLinePS;
import com.bradetia.IServiceBridge.data.entity.Tender;
import com.bradetia.IServiceBridge.data.entity.Upload;
import com.bradetia.IServiceBridge.data.object.CeoCustomerCustomFieldsWSParam;
import com.bradetia.IServiceBridge.data.object.CeoCustomerNotesWSParam;
import com.bradetia.IServiceBridge.data.object.CeoLocationNotesWSParam;
import com.bradetia.IServiceBridge.data.object.EnumSB;
import com.bradetia.IServiceBridge.data.object.JobsWSParam;
import com.bradetia.IServiceBridge.data.object.TenderWSParam;
import com.bradetia.IServiceBridge.utils.DateUtils;
import com.bradetia.IServiceBridge.utils.OtherUtils;
import com.bradetia.ServiceBridge.devicesetting.DeviceSettingService;
import com.bradetia.SysLog;
import com.bradetia.core.applciation.CoreApplication;
import com.bradetia.sb.helpers.StringHelper;
import java.util.Calendar;
import java.util.List;
import java.util.Vector;

/**
 * Persists local edits to jobs, notes, custom fields and payments, and queues an Upload for each
 * one through executeUpload. Most methods catch and log their own exceptions, so callers get no
 * error signal.
 */
public class DataBaseHelper {
	private GlobalController GC;
	
	public void saveSB360EquipmentCustomField(EquipmentItem equip, CustomField customField) {
		try {
			dbService().executePreparedSQL(CustomField.getPrepareSB360UpdateSQL(), 
					customField.getPrepareSB360UpdateBinders(-3));
			
			String params = JobsWSParam.postChangeEquipmentCustomFields( equip.GetId());
			Upload upload = new Upload(params, 1, "", equip.GetId(), 73, 0, -1, -1, equip.getCustomerID());
			upload.postType = 1003;
			// The custom field value goes through getValueXmlSafe, while the id is inserted into
			// the XML as is.
			String extra = "<e><f><i>" + customField.getID() + "</i>" +  
						     "<v>" + customField.getValueXmlSafe() + "</v>"+
						     "<t>3</t></f></e>";
			upload.setExtraString(extra);
			executeUpload(upload);
		} catch (Exception e) {
			logToDB("saveSb360CustomField", e.getMessage(), 1);
			e.printStackTrace();
		}
	}
	
	public void saveSB360LocationCustomField(long locationId, CustomField customField) {
		try {
			dbService().executePreparedSQL(CustomField.getPrepareSB360UpdateSQL(), 
					customField.getPrepareSB360UpdateBinders(-9));
			
			String params = JobsWSParam.postChangeLocationCustomFields(locationId);
			
			Upload upload = new Upload(params, 1, "", locationId, 1006, 0, -1, -1, -1);
			upload.postType = 1001;
			String extra = "<e><f><i>"+customField.getID()+"</i>"+
						 "<v>"+customField.getValueXmlSafe()+"</v>"+
						 "<t>8</t></f></e>";
			upload.setExtraString(extra);
			executeUpload(upload);
		} catch (Exception e) {
			logToDB("saveSb360CustomField", e.getMessage(), 1);
			e.printStackTrace();
		}
	}
	
	/**
	 * Unlike the equipment and location variants, a failed local update here is caught on its own,
	 * and the upload is still queued.
	 */
	public void saveSB360CustomerCustomField(CustomField customField) {
		try {
			dbService().executePreparedSQL(CustomField.getPrepareSB360UpdateSQL(),
					customField.getPrepareSB360UpdateBinders(-2));
		} catch (Exception e) {
			e.printStackTrace();
		}	
		
		String extra = "<e><f><i>"+customField.getID()+"</i>"+
								  "<p>"+customField.getParentId()+"</p>"+
								  "<v>"+customField.getValueXmlSafe()+"</v>"+
								  "<t>0</t></f></e>";
		
		String params = CeoCustomerCustomFieldsWSParam.postUpdateCustomerCustomField(customField, customField.getParentId());
		Upload upload = new Upload(params, 1, "", customField.getParentId(), 8002, 0, customField.getParentId(), -1, -1);
		upload.setExtraString(extra);
		upload.postType = 1002;
		executeUpload(upload);		
	}
	
	public void saveJobCustomerNotes(CeoCustomerNotes notes) {
		try {
			dbService().executePreparedSQL(CeoCustomerNotes.getPrepareNotesUpdateSQL(), notes.getPrepareNotesUpdateBinders());
			int kind = 0;
			// Kind starts at 0 and a private-notes change overrides it. So kind is 1 whenever
			// private notes changed, including when both changed, and 0 otherwise.
			if ( notes.isMainNotesChanged() ) {
				kind = 0;
			}
			if ( notes.isPrivateNotesChanged() ) {
				kind = 1;
			}
			String params = CeoCustomerNotesWSParam.postUpdateCustomerNotes(notes, kind);
			Upload upload = new Upload(params, 1, "", notes.getCustomerID(), 400, 0, -1, -1, -1);
			upload.postType = 11;
			// Extra1 and Extra2 carry only the notes that changed and are empty otherwise.
			upload.Extra1 = notes.isMainNotesChanged()? notes.getMainNotes() : "";
			upload.Extra2 = notes.isPrivateNotesChanged()? notes.getPrivateNotes() : "";
			executeUpload(upload);
		} catch (Exception e) {
			logToDB("saveJobCustomerNotes", e.getMessage(), 1);
		}
		
	}
	
	public void saveJobLocationNotes(CeoLocationNotes notes) {
		try {
			dbService().executePreparedSQL(CeoLocationNotes.getPrepareNotesUpdateSQL(), 
					notes.getPrepareNotesUpdateBinders());
			// Kind starts at -1 here, so it stays -1 when neither note changed. When both changed,
			// private wins with 1.
			int kind = -1;
			if ( notes.isMainNotesChanged() ) {
				kind = 0;
			}
			if ( notes.isPrivateNotesChanged() ) {
				kind = 1;
			}
			String params = CeoLocationNotesWSParam.postUpdateLocationNotes(notes, kind);
			Upload upload = new Upload(params, 1, "", notes.getLocationID(), 401, 0, -1, -1, -1);
			upload.postType = 12;
			upload.Extra1 = notes.isMainNotesChanged()? notes.getMainNotes() : "";
			upload.Extra2 = notes.isPrivateNotesChanged()? notes.getPrivateNotes() : "";
			executeUpload(upload);
		} catch (Exception e) {
			logToDB("saveJobLocationNotes", e.getMessage(), 1);
		}		
	}

	/**
	 * Three tables are updated and then any cached Job objects for this contact, so in-memory jobs
	 * match the database. An exception stops the remaining steps and is only printed.
	 */
	private void changeContactEmailWherePossible(long contactID, String email) {
		try{
			dbService().executePlainSQL(Job.getClientEmailUpdateSQL(contactID, email));
			dbService().executePlainSQL(CeoContact.getEmailUpdateSQL(contactID, email));
			dbService().executePlainSQL(LocationContact.getEmailUpdateSQL(contactID, email));
			Vector jobs = GC.getJobsCash();
			if (jobs != null) {
				for (int i = 0; i < jobs.size(); i++) {
					Job job = (Job) jobs.elementAt(i);
					if (job.getContactId() == contactID) {
						job.setEmail(email);
					}
				}
			}
		}
		catch(Exception ex){
			SysLog.print("changeContactEmailWherePossible failed: " + ex.getMessage());
		}
	}
	public void changeClientEmail(Job job, String clientEmail) {
		try {
			changeContactEmailWherePossible(job.getContactId(), clientEmail);
			// The job is marked dirty in memory and in the database before the upload is queued.
			job.SetDirtyJob(1);
			dbService().executePlainSQL(Job.getDirtyJobUpdateSQL(1, job.getJobID()));
			String params = JobsWSParam.postChangeEmail(job.getJobID(), clientEmail);
			Upload upload = new Upload(params, 1, "", job.getJobID(), 41, 
					0, job.getJobID(), job.getScheduleID(), -1);
			executeUpload(upload);
		} catch (Exception e) {
			logToDB("changeClientEmail", e.getMessage(), 1);
		}
	}
	
	public void updateJobEquipment(Job job) {
		try {
			job.SetDirtyEquipment(1);
			dbService().executePreparedSQL(job.getPrepareEquipmentUpdateSQL(), 
					job.getPrepareEquipmentUpdateBinders());
			String params = JobsWSParam.postUpdateJobEquipment(job);
			// The last Upload argument depends on whether the job was created locally and not yet
			// synced. The same rule is used in recordJobPayment.
			Upload upload = new Upload(params, 1, "", job.getJobID(), 140, 0, job.getJobID(), -1, job.isCreated() && !job.isSynced()? 456:-1);
			executeUpload(upload);
		} catch (Exception e) {
			e.printStackTrace();
			logToDB("updateJobEquipment", e.getMessage(), 1);
		}	
	}
	
	public void updateJobTaxCalculationType(Job job) {
		try{
			dbService().executePreparedSQL(job.getPrepareTaxCalculationTypeUpdateSQL(), job.getPrepareTaxCalculationTypeUpdateBinders());
		} catch (Exception e){
			e.printStackTrace();
			logToDB("updateJobTaxCalculationType", e.getMessage(), 1);
		}
	}
	
	public void saveAuthorizeNetCustomerProfileId(long customerId, String profileId, List<String> paymentProfileIds)
	{
		// The upload is queued before the local profile ids are stored. A local failure is only
		// printed, and the upload stays queued.
		String params=JobsWSParam.postSaveAuthNetCustomerProfileId(customerId, profileId);
		
		executeUpload(new Upload(params, 1, "", 0, 700, 0, 0, -1, -1));
		
		try {
			dbService().executePlainSQL(CeoCustomer.getUpdateAuthNetCustomerProfileId(customerId, paymentProfileIds));
		} 
		catch (Exception _ex) 
		{
			_ex.printStackTrace();
		}
	}
	
	/**
	 * A tender recorded here gets a negative id built from the job's offline tender count and the
	 * current time in seconds. For example, 2 offline tenders at time 1000 give -(2+1) - 1000 =
	 * -1003. If the count query fails, the id stays -1 before the time is subtracted, giving
	 * -1001.
	 */
	public void recordJobPayment(Job job, Payment payment, String cardToken, String actionName, boolean isCreditCardType){
		int tenderID = -1;
		try {
			try {
				int offlineCount = dbService().getTableRecordCount(com.bradetia.IServiceBridge.data.entity.Tender.getMinusIDCount(job.getJobID()));
				tenderID = offlineCount + 1;
				tenderID = tenderID * (-1);			
			} catch (Exception err) {
				logToDB("recordJobPayment,0", err.getMessage(), 1);
			}
			int timeInSeconds = DateUtils.getTimeAsInt();
			tenderID = tenderID - timeInSeconds;
			
			String postParams = JobsWSParam.postRecordPayment(job, payment, tenderID, cardToken);			
			// The same negative tenderID goes into the queued upload, the Tender row and the
			// JobTenderTemp link, so all three must keep using one value.
			Upload upload = new Upload(postParams, 1, "", job.getJobID(), 30, tenderID, job.getJobID(), -1, job.isCreated() && !job.isSynced()? 456:-1);
			
			if (StringHelper.isNotEmpty(actionName)) {
				upload.Extra1 = actionName;
			}
			// The upload is queued before any local tender rows are written. A later local failure
			// is only logged and does not withdraw the upload.
			executeUpload(upload);
			try{
				JobPayed jobPayed = new JobPayed(job.getJobID());
				// The old JobPayed row is deleted before the insert, so the job keeps at most one
				// such row, and jpID follows the new one.
				dbService().executePreparedSQL(JobPayed.getPrepareDeletePreviousSQL(), jobPayed.getPrepareDeletePreviousBinders());
				dbService().executePreparedSQL(JobPayed.getPrepareInsertSQL(), jobPayed.getPrepareInsertStatementBinders());
				job.jpID = jobPayed.getJobID();
			}catch(Exception e1){
				logToDB("saveJobSubStatus:JobPayed", e1.getMessage(), 1);
			}
			Tender tender = new Tender(false);
			tender.setTenderID(tenderID);
			tender.setJobID(job.getJobID());
			tender.setPaymentMethod(EnumSB.PaymentMethodToString(payment.getType()));
			tender.setAmount(payment.getAmount());
			tender.setDate(Calendar.getInstance());
			tender.setPartial(isCreditCardType);
			tender.setTransactionId(cardToken);
			dbService().executePreparedSQL(Tender.getPrepareInsertSQL(), tender.getPrepareInsertStatementBinders());
			
			try{
				// A failure here is logged separately, so the Tender row inserted above stays in
				// place.
				JobTenderTemp jtt=new JobTenderTemp(job.getJobID(), -111L, tender.getTenderID());
				dbService().executePreparedSQL(JobTenderTemp.getPrepareInsertSQL(), jtt.getPrepareInsertStatementBinders());
			}catch(Exception e1){
				logToDB("recordJobPayment,1.2", e1.getMessage(), 1);
			}
			
		} catch (Exception err) {
			logToDB("recordJobPayment", err.getMessage(), 1);
		}
	}
	
	/**
	 * The Tender row is stored under the tenderID and transactionId passed in. The local JobPayed
	 * and Tender writes run only after the upload is queued.
	 */
	public void finishSuccessfulJobPayment(long tenderID,String transactionId,double amount, String note, Job job, Payment payment, boolean isCreditCardType) {
		try {
			String post = JobsWSParam.postFinishSuccessfulPayment(tenderID,transactionId,amount);
			Upload upload = new Upload(post, 1, "", tenderID, 32, 0, 0, 0, 0);
			if (StringHelper.isNotEmpty(note)) {
				upload.Extra1 = note;
			}
			executeUpload(upload);
			try{
				JobPayed jobPayed = new JobPayed(job.getJobID());
				dbService().executePreparedSQL(JobPayed.getPrepareDeletePreviousSQL(), jobPayed.getPrepareDeletePreviousBinders());
				dbService().executePreparedSQL(JobPayed.getPrepareInsertSQL(), jobPayed.getPrepareInsertStatementBinders());
				job.jpID = jobPayed.getJobID();
			}catch(Exception e){
				logToDB("saveJobSubStatus:JobPayed", e.getMessage(), 1);
			}
			Tender tender = new Tender(false);
			tender.setTenderID(tenderID);
			tender.setJobID(job.getJobID());
			tender.setPaymentMethod(EnumSB.PaymentMethodToString(payment.getType()));
			tender.setAmount(payment.getAmount());
			tender.setDate(Calendar.getInstance());
			tender.setPartial(isCreditCardType);
			tender.setTransactionId(transactionId);
			dbService().executePreparedSQL(Tender.getPrepareInsertSQL(), tender.getPrepareInsertStatementBinders());
		} catch (Exception err) {
			logToDB("finishSuccessfulJobPayment", err.getMessage(), 1);
		}
	}
	
	public void finishFailedJobPayment(long tenderID,double amount) {
		try {
			String post = JobsWSParam.postFinishFailedPayment(tenderID,amount);			
			executeUpload(new Upload(post, 1, "", tenderID, 33, 0, 0, 0, 0));
		} catch (Exception err) {
			logToDB("finishFailedJobPayment", err.getMessage(), 1);
		}
	}

	
	public void removeTender(Tender tender, Job job){
		try {
			dbService().executePlainSQL(tender.getSetDeletedSQL());
		} catch (Exception e) {
			logToDB("removeTender,1", e.getMessage(), 1);
		}			
		try{
			// This runs after the tender is marked deleted. When the count is zero, the job's
			// JobPayed row is removed and jpID is reset to -1.
			int tendersLeft=dbService().getTableRecordCount(Tender.getJobPaymentsCount( job.getJobID()) );
			if(tendersLeft==0){				
				JobPayed jobPayed = new JobPayed(job.getJobID());
				dbService().executePreparedSQL(JobPayed.getPrepareDeletePreviousSQL(), jobPayed.getPrepareDeletePreviousBinders());
				job.jpID = -1;
			}
		}catch(Exception e1){
			logToDB("removeTender:JobPayed", e1.getMessage(), 1);
		}
		 
		// The removal upload is queued even if both local steps above failed.
		String postParams = TenderWSParam.postRemoveTender(tender);
		executeUpload(new Upload(postParams, 1, "", tender.getJobID(), 31, tender.getTenderID(), -1, -1, -1));
	}

	/**
	 * Does nothing when the job is not in the controller. A nonzero tax model type always uses
	 * global taxes.
	 */
	private void calcJob(long jid){
		Job job=GC.findJob(jid);
		if(job!=null){
			// Set Taxes
			int tmt=CoreApplication.get().requestService(DeviceSettingService.class).getTaxModelType();
			if(tmt!=0){
				job.calculateGlobalTaxes();
			}else{
				if( GC.IsBackendSB360() ){
					// Customer tax info is taken into account for SB360 job line taxes
					CeoCustomer customer = (CeoCustomer)GC.getDBHelper().dbService().getEntityDB(CeoCustomer.getSelectSql(job.getCustomerID()), CeoCustomer.class);
					// A customer missing from the database is passed as false, the same as a
					// taxable customer.
					job.calculateSB360Taxes(customer != null ? !customer.isTaxable() : false);
				}else{
					job.calculateTaxes();					
				}
			}
			// Saving JOB to local DB
			try{
				dbService().executePreparedSQL(job.getPrepareTotalsUpdateSQL(),
						job.getPrepareTotalsUpdateBinders());
			}catch(Exception e){
				logToDB("-->>>> calc job totals",e.getMessage(),1);
			}
		}	
	}
	
	/**
	 * Adjust Job Line Service Contract properties
	 */
	private void AdjustJobLineServContProps(JobLine jobLine, Job job){
		ServConLine servConLine = null;
		// Skipped when the job has no service contract or the backend is PBT, which leaves the
		// line's coverage fields unchanged.
		if (job != null && jobLine != null && job.getServConId() > 0 && !GC.IsBackendPBT()) {
			try {
				//Load the Service Contract lines of the job
				Vector servConLines = getServConLinesFromDB( job.getServConId(), jobLine.getServConLineId() );
				if ( OtherUtils.vempty(servConLines) ){
					return;
				}
				//Try to reuse the Service Contract line the job line already points to
				if(jobLine.getServConLineId() > 0){
					ServConLine servConL = (ServConLine)servConLines.elementAt(0);
					if(servConL.getServConLineId() == jobLine.getServConLineId()){
						servConLine = servConL;
					}
				}
				//Reset ServCont job line properties
				jobLine.setServConLineId(0);
				jobLine.setServConCovChrg(0.00);
				jobLine.setServConCovQty(0.00);
				jobLine.setServConCovMatch(false);
				// If not use current, find matching Service Contract line
				boolean conditionA = false;
				boolean conditionB = false;
				boolean conditionC = false;
				if(servConLine == null){
					SysLog.print("ServCont: search for serv con line to fit");
					for(int i=0;i<servConLines.size();i++){
						conditionA = false;
						conditionB = false;
						conditionC = false;
						ServConLine candidate = (ServConLine)servConLines.elementAt(i);
						//check product/service is covered
						if( candidate.getUnitId() == -1 ||
							candidate.getUnitId() == 0 ||
							(candidate.getUnitId() == -3 && jobLine.getLineType() == 1 ) ||
							(
								candidate.getUnitId() == -2 &&
								jobLine.getLineType() == 0 &&
								jobLine.getChargeTypeId() == 2
							) ||
							( candidate.getUnitId() > 0 && candidate.getUnitId() == jobLine.getUnitId() ) ) {
							conditionA = true;
						}
						//check is restricted to specific parts and services
						if(conditionA){
							if(!candidate.isRestrictPS() || OtherUtils.vempty(candidate.LinePS)){
								conditionB = true;
							}else{
								for(int j=0;j<candidate.LinePS.size();j++){
									ServConLinePS sclps = (ServConLinePS)candidate.LinePS.elementAt(j);
									// Line type 0 pairs with product/service type 1, and line type
									// 1 pairs with type 2. The part id must also match.
									if(
											(jobLine.getLineType() == 0 && sclps.getProdServType() == 1 ||
											 jobLine.getLineType() == 1 && sclps.getProdServType() == 2) 
										&&
											jobLine.getPartId() == sclps.getProdServId()
									){
										// Setting j to the size ends the loop at the first
										// matching part or service.
										j = candidate.LinePS.size();
										conditionB = true;
									}
								}
							}
						}
						//check is restricted to specific equipment
						if(conditionA && conditionB && (!candidate.isRestrictEquip() || OtherUtils.vempty(candidate.LineEquip))){
							conditionC = true;
						}
						// If matched, stop search and use this Service Contract line
						if(conditionA && conditionB && conditionC){
							// The first candidate meeting all three conditions wins, and the loop
							// ends.
							i=servConLines.size();
							servConLine = candidate;
						}
					}
				}
				//If Service Contract line found
				if(servConLine != null){
					SysLog.print("ServCont: serv con line found");
					jobLine.setServConLineId(servConLine.getServConLineId());
					//pass coverage
					if(servConLine.getCoverageMode() == 1 && !(jobLine.getLineType() == 0 && jobLine.isFlatFee())){
						//covered Qty
						jobLine.setCoverageMode(servConLine.getCoverageMode());
						//full coverage or partial
						if( servConLine.isFullCoverage() ) {
							jobLine.setServConCovMatch( true );
							jobLine.setServConCovQty( new Double(jobLine.getQuantity().doubleValue()) );
						} else {
							jobLine.setServConCovMatch( servConLine.getQty().compareTo(jobLine.getQuantity()) >= 0 );
							jobLine.setServConCovQty( new Double(servConLine.getQty().doubleValue()) );
						}
					}
					if( servConLine.getCoverageMode() == 2 ){
						//covered Cash
						jobLine.setCoverageMode(servConLine.getCoverageMode());
						//full coverage or partial
						if( servConLine.isFullCoverage() ) {
							jobLine.setServConCovMatch( true );
							jobLine.setServConCovChrg( new Double(jobLine.calcLineTotal()) );
						} else {
							// For partial coverage with coverage amount 50 and line total 80,
							// match is false and covered charge is 50.
							jobLine.setServConCovMatch( servConLine.getCoverageAmount().compareTo((new Double(jobLine.calcLineTotal()))) >= 0 );
							jobLine.setServConCovChrg( new Double(servConLine.getCoverageAmount().doubleValue()) );
						}
					}
					// The log shows "Cash" for every coverage mode other than 1.
					SysLog.print(
						"ServCont: results line: "+
							jobLine.getDescription()+
							" CoverageMode="+(jobLine.getCoverageMode() == 1?"Qty":"Cash")+
							" Match=" +jobLine.isServConCovMatch()+ " Chrg="+jobLine.getServConCovChrg()+
							" Qty="+jobLine.getServConCovQty()
					);
				}
			} catch (Exception e) {
				e.printStackTrace();
				SysLog.print("-->>>> AdjustJobLineServContProps error: " + e.getMessage());
			}
		}
	}
	
}
