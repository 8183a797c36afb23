package com.bradetia.IServiceBridge;

import android.support.v4.util.Pair;
import com.bradetia.IServiceBridge.data.entity.FormsDataD;
import com.bradetia.IServiceBridge.data.entity.FormsDataH;
import com.bradetia.IServiceBridge.data.entity.Job;
import com.bradetia.IServiceBridge.data.entity.Upload;
import com.bradetia.IServiceBridge.data.object.FormsWSParam;
import com.bradetia.IServiceBridge.data.object.JobsWSParam;
import com.bradetia.IServiceBridge.utils.DateUtils;
import com.bradetia.IServiceBridge.utils.OtherUtils;
import com.bradetia.IServiceBridge.utils.StringUtilis;
import com.bradetia.ServiceBridge.estimatestatusschema.EstimateStatus;
import com.bradetia.SysLog;

import java.io.File;
import java.util.Calendar;
import java.util.Vector;

/**
 * Writes job and form changes to the local database and queues matching Upload records for the
 * server. Most methods catch every exception and log it, so callers get no failure signal.
 */
public class DataBaseHelper {

	private GlobalController GC;

	//======================================================================
	/**
	 * The method for submit New job
	 * @param localJob job that need be submitted
	 */
	public void submitNewJob(Job localJob)
	{
		try
		{
			Upload newJobUpl = null;
			// Throws when no pending new-job upload exists; the outer catch only logs it, so
			// nothing below is queued or rewritten in that case.
			Vector ups = dbService().getEnitiesDB(Upload.getNewJobPendingUpload(localJob.getJobID()), Upload.class, null);
			String jobStr = JobsWSParam.postCreateNewJob(localJob);
			boolean allJobsSchedules = false;

			// retrieve udated new job upload from database
			newJobUpl = (Upload) ups.elementAt(0);
			//update job string
			newJobUpl.setRequest(jobStr);

			// update all schedules upload
			ups = dbService().getEnitiesDB(Upload.getSelectByOperationTypeAndJobIdSQL(8003, localJob.getJobID()), Upload.class, null);

			if (localJob.getRecOccur() != 0)
			{
				allJobsSchedules = true;
			}

			for (int i = 0; i < ups.size(); i++)
			{
				Upload curUpl = (Upload) ups.elementAt(i);
				// A recurring job drops the job id parameter from every pending 8003 upload,
				// otherwise only the schedule id parameter. replaceAll reads its first argument as
				// a regex, so the prefix has to match literally.
				if (allJobsSchedules)
					curUpl.setRequest(curUpl.plainRequest().replaceAll(JobsWSParam.strJobId + localJob.getJobID(), ""));
				else
					curUpl.setRequest(curUpl.plainRequest().replaceAll(JobsWSParam.strScheduleId + localJob.getScheduleID(), ""));

				dbService().executePreparedSQL(Upload.getPrepareUpdateSQL(),curUpl.getPrepareUpdateStatementBinders());
			}


			// Regular jobs pass an empty email, so the work order goes to no customer. Estimates
			// pass the job email only when send_to_customer is set.
			if (localJob.isRegular())
			{
				String wds = "";//wds means Work Order Email
				wds = JobsWSParam.postSendWorkOrder(localJob, wds, true);
				Upload uplToSaveWDS = new Upload(wds, 1, "", localJob.getJobID(), 40, 0, localJob.getJobID(), localJob.getScheduleID(), 456);
				executeUpload(uplToSaveWDS);
			}
			if (localJob.isEstimate())
			{
				String wds = "";
				wds = JobsWSParam.postSendWorkOrder(localJob, localJob.send_to_customer ? localJob.getEmail() : "", true);
				Upload uplToSaveWDS = new Upload(wds, 1, "", localJob.getJobID(), 40, 0, localJob.getJobID(), localJob.getScheduleID(), 456);
				executeUpload(uplToSaveWDS);
			}
			String strWSRefreshJobs = "";
			strWSRefreshJobs = JobsWSParam.postRefreshJob(localJob);
			Upload uplToSaveWSRJ = new Upload(strWSRefreshJobs, 1, "", localJob.getJobID(), 113, 0, localJob.getJobID(), localJob.getScheduleID(), 456);
			executeUpload(uplToSaveWSRJ);

			// Queued last, after the schedule uploads were rewritten and the work order and
			// refresh uploads were built. The updated request from above reaches it only through
			// this call.
			executeNewJobUpload(newJobUpl, localJob.getJobID());
		}
		catch (Exception ex)
		{
			logToDB("submitNewJob", ex.getMessage(), 1);
		}
	}

	//=============================================================================================================================
	/**
	 * The method for edit estimate for Sales Rep
	 * @param localJob that need be submitted
	 * @param fullEdit - if true, the sub status is updated as well
	 */
	public void updateEstimate(Job localJob, boolean fullEdit) {
		try
		{
			localJob.inEstimateEditMode = false;


			Vector vecRwToUpdate = new Vector();
			vecRwToUpdate.add(localJob);
			// Update Job in table Jobs and Job extended fields
			dbService().saveJobs(vecRwToUpdate, GC, false);
			if (fullEdit)
			{
			 	int statid = localJob.assign_me ? 1 : 0;
			 	String statname = localJob.assign_me ? "Assigned" : "";
				// When the job is not assigned to the user, the SB360 backend takes its sub status
				// from estimate schema status 5. Other backends get id 0 and an empty name.
				if (GC.IsBackendSB360() && statid == 0)
				{
					statid = EstimateStatus.getJobSubStatusIdForEstimateSchemaStatus(5);
					statname = EstimateStatus.getJobSubStatusNameForEstimateSchemaStatus(5);
				}
				localJob.setSubStatusID(statid);
				localJob.setSubStatusName(statname);
				dbService().executePlainSQL(localJob.getUpdateSubStatus(statid, statname));
			}

			//store any changes made to the local Job object so we can update the server later
			localJob.SetDirtyJob(1);
			dbService().executePlainSQL(Job.getDirtyJobUpdateSQL(1, localJob.getJobID()));

			String strWSUpdEstimate = JobsWSParam.postUpdateEstimate(localJob, fullEdit);
			Upload uplToSaveWSUE = new Upload(strWSUpdEstimate, 1, "", localJob.getJobID(), 122, 0, localJob.getJobID(), -1, -1);
			executeUpload(uplToSaveWSUE);

			String wds = "";//wds means Work Order Email
			wds = JobsWSParam.postSendWorkOrder(localJob, localJob.send_to_customer ? localJob.getEmail() : "", false);
			Upload uplToSaveWDS = new Upload(wds, 1, "", localJob.getJobID(), 40, 0,  localJob.getJobID(), -1, -1);
			executeUpload(uplToSaveWDS);
			// Reached only when every step above succeeded; after a failure the edit markers stay
			// set.
			localJob.ResetEstimateEditMarkers();
		} catch (Exception ex) {
			ex.printStackTrace();
			logToDB("editJob", ex.getMessage(), 1);
		}
	}
	/**
	 * The method for won / lost estimate Sales Rep
	 * @param localJob that need be submitted
	 */
	public void wonLostEstimate(Job localJob) {
		try
		{
			localJob.inEstimateEditMode = false;

			Vector vecRwToUpdate = new Vector();
			if (localJob.hasChanged())
			{
				vecRwToUpdate.add(localJob);
				// Update Job in table Jobs and Job extended fields
				dbService().saveJobs(vecRwToUpdate, GC, false);
			}
			if (localJob.hasChanged())
			{
				 	//store any changes made to the local Job object so we can update the server later
				localJob.SetDirtyJob(1);
				dbService().executePlainSQL(Job.getDirtyJobUpdateSQL(1, localJob.getJobID()));

				localJob.saveTeamAndStatus = false;
				String strWSUpdEstimate = JobsWSParam.postUpdateEstimate(localJob, false);
				Upload uplToSaveWSUE = new Upload(strWSUpdEstimate, 1, "", localJob.getJobID(), 122, 0, localJob.getJobID(), -1, -1);
				executeUpload(uplToSaveWSUE);
			}

			// Won gives status 6 and Lost gives 7. The sub status id becomes 0 in both cases.
			int statid = localJob.wonLostFlag ? 6 : 7;
			String statname = localJob.wonLostFlag ? "Won %EST%" : "Lost %EST%";

			localJob.setStatusID(statid);
			localJob.setStatusName(statname);
			dbService().executePlainSQL(localJob.getUpdateStatus(statid, statname));

			statid = 0;
			statname = localJob.wonLostFlag ? "Won Estimate" : "Lost Estimate";
			localJob.setSubStatusID(statid);
			localJob.setSubStatusName(statname);
			// The database gets an empty sub status name while the cached job keeps "Won Estimate"
			// or "Lost Estimate".
			dbService().executePlainSQL(localJob.getUpdateSubStatus(statid, ""));

			//store any changes made to the local Job object so we can update the server later
			localJob.SetDirtyJob(1);
			dbService().executePlainSQL(Job.getDirtyJobUpdateSQL(1, localJob.getJobID()));

			String strWSUpdEstimate = JobsWSParam.postWonLostEstimate(localJob);
			Upload uplToSaveWSUE = new Upload(strWSUpdEstimate, 1, "", localJob.getJobID(), 133, 0, localJob.getJobID(), -1, -1);
			executeUpload(uplToSaveWSUE);

			// Only a won estimate sends a work order, and it goes with an empty email.
			if (localJob.wonLostFlag)
			{
				String wds = "";//wds means Work Order Email
				wds = JobsWSParam.postSendWorkOrder(localJob, "", false);
				Upload uplToSaveWDS = new Upload(wds, 1, "", localJob.getJobID(), 40, 0,  localJob.getJobID(), -1, -1);
				executeUpload(uplToSaveWDS);
			}
			localJob.ResetEstimateEditMarkers();
		} catch (Exception ex) {
			ex.printStackTrace();
			logToDB("editJob", ex.getMessage(), 1);
		}
	}

	//===============================================================================================================
	/**
	 * Save Supervisor fields in database and prepare Upload to call updateJob4Supervisor
	 * @param localJob
	 */
	public void updateSupervisorJob(Job localJob, boolean fullUpdate)
	{
		try
		{
			localJob.SetDirtySupervisor(1);
			dbService().executePreparedSQL(localJob.getPrepareSupervisorUpdateSQL(), localJob.getPrepareSupervisorUpdateBinders());

			String request = JobsWSParam.postUpdateJob4Supervisor(localJob, fullUpdate, true);
			Upload newUpl = new Upload(request, 1, "", localJob.getJobID(), 123, 0, localJob.getJobID(), -1, -1);

			// Runs after the request string is built, so the request still carries the edited
			// fields.
			localJob.afterSupervisorFieldsSaved();

			if (GC.JobSuspendedNotificationEnabled() && !StringUtilis.strIsEmptyOrWhiteSpace(localJob.SuspensionReason))
			{
				// postType 9 carries the suspension reason. The reason is cleared so a later save
				// does not send it again. The same pattern appears in the sales rep and sub status
				// saves.
				newUpl.postType = 9;
				newUpl.setExtraString(localJob.SuspensionReason);
				localJob.SuspensionReason = "";
			}

			executeUpload(newUpl);

			GC.getAppController().recreatenotifications();
		}
		catch (Exception ex)
		{
				ex.printStackTrace();
				logToDB("updateSupervisorJob", ex.getMessage(), 1);
		}
	}
	//=====================================================================
	/**
	 * Save Sales Rep fields in database and prepare Upload to call updateJob4SalesRep
	 * @param localJob
*/
	public void updateSalesRepJob(Job localJob)
	{
		try
		{
			if (localJob.inSalesRepNormalEditMode)
			{
				localJob.SetDirtySalesRep(1);
				dbService().executePreparedSQL(localJob.getPrepareSalesRepUpdateSQL(), localJob.getPrepareSalesRepUpdateBinders());
				localJob.afterSalesRepNormalFieldsSaved();
			}

			String strWSJobSalesRepUpdate = JobsWSParam.postUpdateJob4SalesRep(localJob);
			// 456 only for a job created on the device and not yet synced, otherwise -1. For
			// example, created and unsynced gives 456, while created and synced gives -1.
			long wsScheduleID = localJob.isCreated() ? ((!localJob.isSynced()) ? 456 : -1) : -1;
			Upload uplToSaveWSJobUpdate = new Upload(strWSJobSalesRepUpdate, 1, "", localJob.getJobID(), 124, 0,  localJob.getJobID(), localJob.getScheduleID(), wsScheduleID);

			if (GC.JobSuspendedNotificationEnabled() && !StringUtilis.strIsEmptyOrWhiteSpace(localJob.SuspensionReason))
			{
				uplToSaveWSJobUpdate.postType = 9;
				uplToSaveWSJobUpdate.setExtraString(localJob.SuspensionReason);
				localJob.SuspensionReason = "";
			}
			localJob.hasChanged(false,false,false,"updateSalesRepJob");

			executeUpload(uplToSaveWSJobUpdate);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			logToDB("updateSalesRepJob", ex.getMessage(), 1);
		}
	}
//=======================================================================
// FORMS
//=======================================================================
	/**
	 * The method Submit Form to call SaveForm; unsynced visible child forms are submitted first
	 * @param form that need be submitted
	 * @param completed passed on to the SaveForm request
	 * @param saveAfterLogin passed on to the SaveForm request
	 */
	public void submitForm(FormsDataH form, boolean completed, boolean saveAfterLogin)
	{
		try
		{
			Vector childVec = dbService().getEnitiesDB(FormsDataH.getGetChildFormsSQL(form.getHID()), FormsDataH.class, null);
			for (int x = 0; x < childVec.size(); x++)
			{
				FormsDataH childHead = (FormsDataH)childVec.get(x);
				GC.updateCachedForm(childHead);
				// Hidden forms and forms that are already synced are skipped. This is the same
				// rule unblockParentForm checks before it releases the parent.
				if (!childHead.isVisible() || childHead.isSynced())
					continue; //this is a copy, or already uploaded

				//submit the child form
				submitForm(childHead, false, false);

			}

			// This must run before getXmlData is read into the upload's extra string below.
			form.formXmlData(); //this stores the value in the object;

			form.setSubmited(true);
			form.setSynced(false);
			form.setGuid("");//reset the form GUID - will be assigned on server update
			form.setFdate1(Calendar.getInstance());//update date submitted
			dbService().saveFormDataH(form, true);

			//iterate thru uploads and find the signatures
			Vector<FormsDataD> signatures = dbService().getEnitiesDB(FormsDataD.getSelectSignatures(form.getHID()), FormsDataD.class, null);
			SysLog.print("-- beforeFormSubmit: found form pictures: "+(OtherUtils.vempty(signatures)?0:signatures.size()));
			boolean noPictures = signatures == null || signatures != null && signatures.size() <= 0;
			String assignedJobNum = "";
			String assignedJobEstimateNr = "";
			if (form.getJobID() > 0)
			{
				Job ajob = GC.findJob(form.getJobID());
				assignedJobNum = ajob.getJobNumText();
				assignedJobEstimateNr = ajob.getEstimateNr();
			}

			String strWSSaveForm = FormsWSParam.postSaveForm(form, noPictures, completed, saveAfterLogin, assignedJobNum, assignedJobEstimateNr);
			// Uses 457 only when the form has child forms, otherwise -1. The last argument groups
			// uploads by parent HID, or by the form's own HID for a top-level form; the Long
			// parent HID is narrowed to int.
			Upload uplToSaveForm = new Upload(strWSSaveForm, 1, "", form.getHID(), 300, 0,  -1, -1, childVec != null && childVec.size() > 0 ? 457 : -1, form.getParentHID()==null?form.getHID(): form.getParentHID().intValue());
			uplToSaveForm.postType = 5;
			uplToSaveForm.setExtraString(form.getXmlData());
			executeUpload(uplToSaveForm);
		} catch (Exception ex)
		{
			logToDB("submitForm", ex.getMessage(), 1);
		}
	}
	/**
	 * Copies a form (and, for a top level form, its child forms) to a new HID; the source form is hidden
	 * @param sourceForm that need be Copied
	 * @param targetFormDataH HID of the copy
	 * @param targetParentFormID parent HID of the copy, null for a top level form
	 */
	public FormsDataH copyForm(FormsDataH sourceForm, long targetFormDataH, Long targetParentFormID) {
		FormsDataH cpyFormH = null;
		// Only a top-level copy copies its children. Each child gets a negative HID taken from the
		// current time and the new top-level HID as its parent. A child that fails is printed and
		// skipped, and the parent copy still goes on.
		if (targetParentFormID==null)
		{
			try
			{
				Vector childVec = dbService().getEnitiesDB(FormsDataH.getGetChildFormsSQL(sourceForm.getHID()), FormsDataH.class, null);
				for (int x=0; x<childVec.size(); x++)
				{
					FormsDataH childHead = copyForm((FormsDataH)childVec.get(x), -DateUtils.getTimeAsInt(), targetFormDataH);
					GC.updateCachedForm(childHead);
				}
			}catch(Exception ex)
			{
				ex.printStackTrace();
			}
		}
		try
		{
			//Hide original copy
			dbService().executePlainSQL(FormsDataH.setHiddenSQL(sourceForm.getHID()));
			sourceForm.setVisible(false);

			//change the details to the new hid
			Vector<FormsDataD> vFields = dbService().getEnitiesDB(FormsDataD.getSelectByHIDSQL(sourceForm.getHID()), FormsDataD.class, null);
			for (FormsDataD field :vFields)
				field.setHID(targetFormDataH);

			//Copy header object save in db;
			cpyFormH = (FormsDataH)dbService().getEntityDB(FormsDataH.getSelectSQL(sourceForm.getHID()), FormsDataH.class);
			cpyFormH.setHID(targetFormDataH);
			cpyFormH.setXmlData("");
			cpyFormH.setSubmited(false);
			cpyFormH.setSynced(false);
			cpyFormH.setGuid("");
			cpyFormH.setVisible(true);
			Calendar todayDate = Calendar.getInstance();
			cpyFormH.setCreatedOn(todayDate);
			cpyFormH.setFdate1(todayDate);
			if (targetParentFormID!=null)
				cpyFormH.setParentHID(targetParentFormID);
			
			dbService().saveEntitiesToDB(vFields, FormsDataD.class);
			dbService().saveFormDataH(cpyFormH, false);
			// Re-read from the database so the returned header reflects what was stored. Returns
			// null when the copy fails before this point.
			cpyFormH = (FormsDataH)dbService().getEntityDB(FormsDataH.getSelectSQL(targetFormDataH), FormsDataH.class);
		}
			catch (Exception ex)
		{
				ex.printStackTrace();
		}
		return cpyFormH;
	}
	/**
	 * This method add Upload record for send signature pictures
	 * 1) get localHID and associated FormHID from Service Bridge
	 * 2) Change localHID to FormHID in Forms and Uploads tables
	 * *) update cached form
	 * *) add upload to save pictures
	 * @param localHID local HID of the form
	 * @param newHID HID assigned by the server
	 */
	public void afterFormSubmited(long localHID, long newHID, String guid, boolean fromConverter, GlobalController gc) {
		try
		{
			// Keeps the remembered custom-form preference pointing at this form after its id
			// changes.
			if (gc.getPrfLong("VS_CUSTOM_FORMS_HID", 0)==localHID)
				gc.putPrfLong("VS_CUSTOM_FORMS_HID", newHID);

			//update the hidden forms id
			BGUpdater.CustomFormIdChange.onNext(Pair.create(localHID, newHID));//this will register that a change took place


			FormsDataH form = gc.findForm(localHID);

			if (form != null)
			{
				//update the form id from service bridge
				form.setHID(newHID);
				form.setGuid(guid);
				form.setSynced(fromConverter);
				if (fromConverter)
					BGUpdater.CustomFormSyncCompleted.onNext(newHID);

				if (form.isSynced() && form.getParentHID()==null)
					gc.refreshCFView();
				if (form.fields != null)
				  for (int a=0; a<form.fields.size(); a++)
				  {
					 FormsDataD field = (FormsDataD)form.fields.elementAt(a);
					 field.setHID(newHID);
				  }
			}


			String strUpdateHid = FormsDataH.getUpdateHId(localHID, newHID, guid, fromConverter);
			SysLog.print("-- afterFormSubmited: update form header hid in db:"+strUpdateHid);
			dbService().executePlainSQL(strUpdateHid);

			strUpdateHid = FormsDataD.getUpdateHId(localHID, newHID);
			SysLog.print("-- afterFormSubmited: update form fields hids in db:"+strUpdateHid);
			dbService().executePlainSQL(strUpdateHid);

			strUpdateHid = FormsDataH.getUpdateParentHId(localHID, newHID);
			dbService().executePlainSQL(strUpdateHid);

			// By now both the cached form and the database rows carry newHID, so this query finds
			// the fields under their new id.
			Vector<FormsDataD> signatures = dbService().getEnitiesDB(FormsDataD.getSelectSignatures(form.getHID()), FormsDataD.class, null);
			SysLog.print("-- afterFormSubmited: found form pictures: "+(OtherUtils.vempty(signatures)?0:signatures.size()));

			Calendar.getInstance();
			if (signatures != null && signatures.size() > 0)
			   for (int a=0; a<signatures.size(); a++)
				{
				 	// Only the final picture upload is flagged as last. When there are no
				 	// pictures, no upload is queued here.
				 	boolean isLastSignature = a==signatures.size()-1;
					FormsDataD sign = signatures.elementAt(a);
					String ftype = sign.getFieldType();
					// Signature and SignaturePrompt map to 1, Drawing to 3, Photo to 4, and any
					// other field type to 0.
					int imgType = ftype.equals("Signature") || ftype.equals("SignaturePrompt") ? 1 :
						(ftype.equals("Drawing")?3:(ftype.equals("Photo")?4:0));
					// A Photo sends only its file name in the request; the full path stays in the
					// upload's own value.
					String fldValue = ftype.equals("Photo")? new File(sign.getFieldValue()).getName() : sign.getFieldValue();
					String strWSSaveForm = FormsWSParam.postUploadFormPicture(newHID, sign.getFieldId(), isLastSignature, fldValue, imgType);
					// The grouping value is the HID the form had when submitForm queued it (its
					// own local HID, or the parent's), so these picture uploads stay grouped with
					// that SaveForm upload.
					Upload uplToSaveSign = new Upload(strWSSaveForm, 2, sign.getFieldValue(), -1, 301, 0,  -1, -1, -1,
							 form.getParentHID()==null?localHID: form.getParentHID().intValue());
					executeUpload(uplToSaveSign);
				}

			// When the call does not come from the converter, the parent stays blocked here.
			if (form.getParentHID()!=null  && fromConverter)
			{
				unblockParentForm(form.getParentHID().intValue());
			}

		} catch (Exception ex)
		{
			logToDB("afterFormSubmited", ex.getMessage(), 1);
		}
	}

	/**
	 * Update the form with related uploads to synced
	 * @param HID
	 */
	public void afterFormLastPicture(long HID, GlobalController gc)
	{
		try
		{
			FormsDataH form = gc.findForm(HID);
			if (form != null)
                form.setSynced(true);

			String updQuery = FormsDataH.getUpdateSynced(HID);
			SysLog.print("-- afterFormSubmited: getUpdateSynced in db:"+updQuery);
			dbService().executePlainSQL(updQuery);
			if (form.getParentHID() != null)
				unblockParentForm(form.getParentHID().intValue());
			else
				gc.refreshCFView();
			
			// Emitted whether the form is a child or a top-level form.
			BGUpdater.CustomFormSyncCompleted.onNext(HID);
		} catch (Exception ex)
		{
			logToDB("afterFormLastPicture", ex.getMessage(), 1);
		}
	}

	/**
	 * Releases the parent's blocked form upload only once no visible child is still unsynced, then
	 * wakes the background service to send it. Errors are printed, not logged.
	 */
	private void unblockParentForm(int parentHid)
	{
		try
		{
			Vector<FormsDataH> childVec = dbService().getEnitiesDB(FormsDataH.getGetChildFormsSQL(parentHid), FormsDataH.class, null);
			for (int x=0; x<childVec.size(); x++)
			{
				FormsDataH childHead = (FormsDataH)childVec.get(x);
				if (childHead.isVisible() && !childHead.isSynced())
				{
					return; //a visible child form is not uploaded yet
				}
			}
			this.dbService().executePlainSQL(Upload.unblockFormUpload(parentHid));
			GC.getAppController().wakeUpBgService("from databaseHelper.unblockParentForm");
		}catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	public void reopenEstimate(Job localJob)
	{

		// The dirty flag is set in memory even when the database update fails. The upload is
		// queued outside the try, so an error in it reaches the caller.
		localJob.SetDirtyStatus(1);
		try
		{
			dbService().executePreparedSQL(localJob.getPrepareReopenUpdateSQL(), localJob.getPrepareReopenUpdateBinders());
			dbService().executePlainSQL(Job.getDirtyStatusUpdateSQL(1, localJob.getJobID()));
		} catch (Exception ex)
		{
			ex.printStackTrace();
		}

		long jobID = localJob.getJobID();
		String strWSUpdEstimate = JobsWSParam.postReopenEstimate(jobID);
		Upload uplToSaveWSUE = new Upload(strWSUpdEstimate, 1, "", jobID, 9002, 0, jobID, -1, -1);
		executeUpload(uplToSaveWSUE);
	}
	//===================================================================================================================
	/**
	 * The method for save new substatus
	 * @param localJob job that need be updated
	 * @param sendToCustomer passed on to the ChangeJobStatus request
	 */
	public void saveJobSubStatus(Job localJob, boolean sendToCustomer)
	{
		try
		{
			localJob.SetDirtyStatus(1);
			dbService().executePreparedSQL(localJob.getPrepareSubStatusUpdateSQL(), localJob.getPrepareSubStatusUpdateBinders());
			String strWSJobUpdate = JobsWSParam.postChangeJobStatus(localJob, sendToCustomer);
			Upload uplToSaveWSJobUpdate = new Upload(strWSJobUpdate, 1, "", localJob.getJobID(), 1, 0,  localJob.getJobID(), -1, -1);
			if (GC.JobSuspendedNotificationEnabled() && !StringUtilis.strIsEmptyOrWhiteSpace(localJob.SuspensionReason))
			{
				uplToSaveWSJobUpdate.postType = 9;
				uplToSaveWSJobUpdate.setExtraString(localJob.SuspensionReason);
				localJob.SuspensionReason = "";
			}
			executeUpload(uplToSaveWSJobUpdate);
		} catch (Exception ex)
		{
			logToDB("saveJobSubStatus", ex.getMessage(), 1);
		}
	}
	//============================================================================================================================
	/**
	 * The method for save new estimate substatus
	 * @param localJob job that need be updated
	 */
	public void saveEstimateSubStatus(Job localJob)
	{
		try
		{
			localJob.SetDirtyStatus(1);
			dbService().executePreparedSQL(localJob.getPrepareSubStatusUpdateSQL(), localJob.getPrepareSubStatusUpdateBinders());
			String strWSJobUpdate = JobsWSParam.postChangeSalesRepEstimateSubstatus(localJob);
			// Uses the same operation 1 as saveJobSubStatus, and errors are logged under that
			// method's name.
			Upload uplToSaveWSJobUpdate = new Upload(strWSJobUpdate, 1, "", localJob.getJobID(), 1, 0,  localJob.getJobID(), -1, -1);

			if (GC.JobSuspendedNotificationEnabled() && !StringUtilis.strIsEmptyOrWhiteSpace(localJob.SuspensionReason))
			{
				uplToSaveWSJobUpdate.postType = 9;
				uplToSaveWSJobUpdate.setExtraString(localJob.SuspensionReason);
				localJob.SuspensionReason = "";
			}
			executeUpload(uplToSaveWSJobUpdate);
		} catch (Exception ex)
		{
			logToDB("saveJobSubStatus", ex.getMessage(), 1);
		}
	}

	//====================================================================================================================
	public void saveJobNotes(Job localJob)
	{
		try
		{
			dbService().executePreparedSQL(localJob.getPrepareNotesUpdateSQL(), localJob.getPrepareNotesUpdateBinders());

			String strWSJobUpdateNotes = JobsWSParam.postUpdateJobNotes(localJob);
			boolean isNew = localJob.isCreated()?(!localJob.isSynced()):false;
			Upload uplToSaveWSJobUpdateNotes = new Upload(strWSJobUpdateNotes, 1, "", localJob.getJobID(), 2, 0, localJob.getJobID(), localJob.getScheduleID(), isNew?456:-1);
			uplToSaveWSJobUpdateNotes.postType = 1;

			// If a new notes block was added, only that block is sent; otherwise the full notes
			// are sent. The block fields are cleared before executeUpload, so they are gone even
			// if queuing fails.
			if (localJob._newNotesBlockAdded)
			{
				uplToSaveWSJobUpdateNotes.jobPrivateNotes = localJob._newPrivateNotesBlock;
				uplToSaveWSJobUpdateNotes.jobPublicNotes = localJob._newWorkOrderNotesBlock;
				uplToSaveWSJobUpdateNotes.jobInvoiceNotes = localJob._newInvoiceNotesBlock;
			}else
			{
				uplToSaveWSJobUpdateNotes.jobPrivateNotes = localJob.getPrivateNotes();
				uplToSaveWSJobUpdateNotes.jobPublicNotes = localJob.getWorkOrderNotes();
				uplToSaveWSJobUpdateNotes.jobInvoiceNotes = localJob.getInvoiceNotes();
			}
			localJob._newNotesBlockAdded = false;
			localJob._newWorkOrderNotesBlock = "";
			localJob._newPrivateNotesBlock = "";
			localJob._newInvoiceNotesBlock = "";

			executeUpload(uplToSaveWSJobUpdateNotes);

			// Visits of the same batch job, including this job if it is cached, get its invoice
			// notes. A batch id of 0 or less never matches.
			if (localJob.getBatchJobID()>0 && localJob.isInvoiceNotesChanged())
			{

				dbService().executePreparedSQL(localJob.getPrepareInvoiceNotesVisitUpdateSQL(), localJob.getPrepareInvoiceNotesVisitUpdateBinders());
				//then update the invoice notes of the cached visits of the same batch job
				Vector jbs = GC.getJobsCash();
				for (int x=0; x<jbs.size(); x++)
				{
				  Job job2 = (Job)jbs.elementAt(x);
				  if (job2.getBatchJobID() == localJob.getBatchJobID() && job2.getBatchJobID()>0)
				  {
					  SysLog.print("Update visit #"+job2.getJobNumText()+" (Id:"+job2.getJobID()+") invoice notes");
					  job2.setInvoiceNotes(localJob.getInvoiceNotes(), true);
				  }
				}
			}
		} catch (Exception ex)
		{
			logToDB("saveJobNotes", ex.getMessage(), 1);
		}
	}

	public void saveJobTimeOnLocation(Job localJob, boolean sendValueToDB)
	{
		try
		{
				dbService().executePreparedSQL(localJob.getPrepareTimeOnLocationUpdateSQL(), localJob.getPrepareTimeOnLocationBinders());
				// The time on location is always stored locally. The server upload and the
				// notification refresh happen only when sendValueToDB is true.
				if (sendValueToDB)
				{
					localJob.SetDirtyJob(1);
					dbService().executePlainSQL(Job.getDirtyJobUpdateSQL(1, localJob.getJobID()));
					String strWSUpdTimeOnLocation = JobsWSParam.postUpdateTimeOnLocation(localJob);
					Upload uplToSaveWSUTimeOnLocation = new Upload(strWSUpdTimeOnLocation, 1, "", localJob.getJobID(), 600, 0,  localJob.getJobID(), -1, -1);
					executeUpload(uplToSaveWSUTimeOnLocation);

					GC.getAppController().recreatenotifications();

				}
		} catch (Exception ex)
		{
			logToDB("saveJobTimeOnLocation", ex.getMessage(), 1);
		}
	}
}
