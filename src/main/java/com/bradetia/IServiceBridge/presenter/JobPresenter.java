/*
 * Presenter behind the job screens: it loads a job by id on a database worker thread, fills
 * display data such as custom fields, contacts, knowledge base counts, locations, job type names,
 * sales reps and team, and then, on the main thread, pushes the job to the view through gotoJob.
 * Status changes run as a prompt chain: onWantsStatusButton leads to view.confirmStatusButton, and
 * each dialog answer calls onConfirmedStatusButton again with an answer code until every guard is
 * passed. The result is then saved on the database thread. Submitting validates with checkJob or
 * checkSupervisorJob, confirms through the view, and saves in submitJobNow. The mutable fields,
 * theJob and the status-button fields, are read and written by the database and main runnables
 * posted through GC.
 */
package com.bradetia.IServiceBridge.presenter;

import com.bradetia.DebugVars;
import com.bradetia.IServiceBridge.GlobalController;
import com.bradetia.IServiceBridge.JTHelper;
import com.bradetia.IServiceBridge.data.IntStringObj;
import com.bradetia.IServiceBridge.data.entity.CeoContact;
import com.bradetia.IServiceBridge.data.entity.CeoLocation;
import com.bradetia.IServiceBridge.data.entity.CustomField;
import com.bradetia.IServiceBridge.data.entity.CustomFieldValue;
import com.bradetia.IServiceBridge.data.entity.CustomerCustomField;
import com.bradetia.IServiceBridge.data.entity.Employee;
import com.bradetia.IServiceBridge.data.entity.EmployeeMyTeam;
import com.bradetia.IServiceBridge.data.entity.FormsDataH;
import com.bradetia.IServiceBridge.data.entity.Job;
import com.bradetia.IServiceBridge.data.entity.JobLine;
import com.bradetia.IServiceBridge.data.entity.JobType;
import com.bradetia.IServiceBridge.data.entity.KBItem;
import com.bradetia.IServiceBridge.data.entity.LocationContact;
import com.bradetia.IServiceBridge.data.entity.NotesTemplate;
import com.bradetia.IServiceBridge.data.entity.TimeCardBlock;
import com.bradetia.IServiceBridge.data.entity.TimeCardCode;
import com.bradetia.IServiceBridge.data.entity.Upload;
import com.bradetia.IServiceBridge.data.object.EnumSB;
import com.bradetia.IServiceBridge.data.object.GetFormPDFWSParam;
import com.bradetia.IServiceBridge.data.object.KBItemsDBParam;
import com.bradetia.IServiceBridge.data.object.PhotosDBParam;
import com.bradetia.IServiceBridge.iview.IJobClientView;
import com.bradetia.IServiceBridge.iview.IJobCustomFieldsView;
import com.bradetia.IServiceBridge.iview.IJobGenDocView;
import com.bradetia.IServiceBridge.iview.IJobView;
import com.bradetia.IServiceBridge.utils.DateUtils;
import com.bradetia.IServiceBridge.utils.OtherUtils;
import com.bradetia.IServiceBridge.utils.StringUtilis;
import com.bradetia.ServiceBridge.client.AppGlobal;
import com.bradetia.ServiceBridge.client.CFUtils;
import com.bradetia.ServiceBridge.client.service.AndroidWebService;
import com.bradetia.ServiceBridge.devicesetting.DeviceSettingService;
import com.bradetia.ServiceBridge.estimatestatusschema.EstimateSchemaService;
import com.bradetia.ServiceBridge.estimatestatusschema.EstimateStatusSchemaHelper;
import com.bradetia.SysLog;
import com.bradetia.core.applciation.CoreApplication;
import com.bradetia.sb.helpers.StringHelper;
import com.bradetia.sb.timetracker.TimeTracker;
import com.bradetia.sb.ui.fragment.StateFragment;

import java.util.Calendar;
import java.util.Vector;

import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class JobPresenter implements IJobView.IJobPresenter {
	/**
	 * Pseudo button numbers handed to view.askClientEmail and view.askSuspensionReason, so that
	 * the reply comes back into onConfirmedStatusButton and is routed to email or suspension
	 * handling instead of the 1/2/3 status branches.
	 */
	final static int PseudoStatusButtonJustWantEmail = 99;
	final static int PseudoStatusButtonJustWantSuspensionReason = 98;

	/**
	 * Tab ids; meIsInState holds one of them. JOB_CLIENT is special: gotoJob never auto-saves a
	 * new job from it, and onGotoTab never closes it.
	 */
	public final static int JOB_CLIENT = 500;
	public final static int JOB_DETAIL = 510;
	public final static int JOB_NOTES = 520;
	public final static int JOB_PICS = 530;
	public final static int JOB_SKETCH = 535;
	public final static int JOB_SIGNATURE = 540;
	public final static int JOB_GENDOC = 541;
	public final static int JOB_CUSTOM_FIELDS = 545;

	/**
	 * Answer codes the view returns to onConfirmedStatusButton. A CLOSE_WITHOUT_* answer lets the
	 * chain continue past its own guard, a DO_NOT_CLOSE_* answer opens the tab where the missing
	 * data is entered, and later guards list the earlier "continue" answers so that they still
	 * fire.
	 */
	public final static int A_NOTHING = 0;
	public final static int A_RESUME_DO_NOT_RESET = 1;
	public final static int A_RESUME_RESET_TIME = 2;
	public final static int A_CLOSE_WITHOUT_PAYMENT = 3;
	public final static int A_DO_NOT_CLOSE_WITHOUT_PAYMENT = 4;
	public final static int A_CLOSE_WITHOUT_SIGNATURE = 5;
	public final static int A_DO_NOT_CLOSE_WITHOUT_SIGNATURE = 6;
	public final static int A_CLOSE_EMAIL_PROVIDED = 7;
	public final static int A_CLOSE_EMAIL_NOT_PROVIDED = 8;
	public final static int A_CLOSE_SEND_WORK_ORDER = 9;
	public final static int A_CLOSE_DO_NOT_SEND_WORK_ORDER = 10;
	public final static int A_CLOSE_WITHOUT_CUSTOM_FIELDS = 11;
	public final static int A_DO_NOT_CLOSE_WITHOUT_CUSTOM_FIELDS = 12;
	public final static int A_CLOSE_WITHOUT_BEFORE_PICS = 13;
	public final static int A_DO_NOT_CLOSE_WITHOUT_BEFORE_PICS = 14;
	public final static int A_CLOSE_WITHOUT_AFTER_PICS = 15;
	public final static int A_DO_NOT_CLOSE_WITHOUT_AFTER_PICS = 16;
	public final static int A_CLOSE_WITHOUT_DETAILS = 17;
	public final static int A_DO_NOT_CLOSE_WITHOUT_DETAILS = 18;
	public final static int A_CLOSE_WITHOUT_CUSTOM_FIELD_X_ENTERED = 19;
	public final static int A_DO_NOT_CLOSE_WITHOUT_CUSTOM_FIELD_X_ENTERED = 20;
	public final static int A_CLOSE_WITHOUT_CUSTOM_FIELD_X_ENTERED_2 = 21;
	public final static int A_DO_NOT_CLOSE_WITHOUT_CUSTOM_FIELD_X_ENTERED_2 = 22;
	public final static int A_UPDATE_SERVICES_YES = 23;
	public final static int A_UPDATE_SERVICES_NO = 24;
	public final static int A_SEND_JOB_FINISHED_FEEDBACK_EMAIL_YES = 25;
	public final static int A_SEND_JOB_FINISHED_FEEDBACK_EMAIL_NO = 26;

	/**
	 * Treated like A_NOTHING by the resume branches. Because the arrival reminder only fires on
	 * A_NOTHING, passing this code skips that reminder.
	 */
	public final static int A_NOTHING_ARRIVAL_ALERT_SHOWN = 99;
	public final static int A_SUSPENDED_REASON_ENTERED = 100;

	/**
	 * Shared controller that supplies preferences, caches, the database helper and the thread
	 * posting used by every method here.
	 */
	GlobalController GC = null;
	IJobView view;
	/**
	 * Tab this presenter serves; it is saved by onSaveState and checked by gotoJob, onGotoTab and
	 * initiateScreenDataRefresh.
	 */
	int meIsInState = 0;
	/**
	 * Assigned on the database thread in onRefresh and restoreCurrentJob, and read on the main
	 * thread; most methods return early while it is null.
	 */
	public Job theJob = null;
	/**
	 * Id used to look the job up in onRefresh; gotoJob resets it from the loaded job.
	 */
	long jobID = 0;
	/**
	 * Both flags survive between rounds of onConfirmedStatusButton and are cleared only when a
	 * finish starts with answer A_NOTHING, so answers given to earlier prompts reach the final
	 * save.
	 */
	boolean _shouldUpdateHourlyServices = false;
	boolean _sendJobFinishedFeedbackEmail = false;

	/**
	 * Job note templates, refreshed from the GC cache on every onRefresh.
	 */
	public Vector<NotesTemplate> notesTemplates = new Vector<>();

	// Status button relevant data
	int newSubStatusId = -1;
	String newSubStatusName = "";
	// - time data
	boolean saveJobTime = false;
	boolean sendJobTime = false;
	/**
	 * Work order state kept across prompt rounds: the chosen email, whether the email question is
	 * settled, the extra contacts, and whether to send. The database runnable clears all of it
	 * after each status change.
	 */
	String clientEmail2SaveAndSend = "";
	boolean clientEmailOK = false;
	Vector otherContacts = null;
	boolean sendWorkOrder = false;
	// presenter state (where it is or what it does)
	boolean reloginOn = false;

	/**
	 * onRestoreState may start a relogin and set reloginOn, and onRefresh then does nothing until
	 * a later restore succeeds.
	 */
	public JobPresenter(GlobalController controller, IJobView view, int meIsInState_) {
		this.GC = controller;
		this.view = view;
		meIsInState = meIsInState_;
		onRestoreState();
	}

	/**
	 * Also stores the id in GC, so that onRestoreState and forceJobRefresh read the same
	 * selection.
	 */
	public void setCurrentJobID(long jobID) {
		this.jobID = jobID;
		GC.putSelectedJobId(jobID);
	}

	public int getInWhatState() {
		return meIsInState;
	}

	/**
	 * Runs only for the PBT backend with a loaded job; the rebuild itself runs on the database
	 * thread.
	 */
	public void formPBTCustomFields() {
		if (!GC.IsBackendPBT()) return;
		if (theJob == null) return;
		GC.getAppController().postDBRunnable(new Runnable() {
			@Override
			public void run() {
				JobPresenter.pullAndSavePBTCustomFields(theJob, GC);
			}
		});
	}

	/**
	 * Rebuilds the job's PBT custom fields from the definitions: it clears the in-memory list, the
	 * stored field and value rows and the pending upload operations, then adds definitions for job
	 * type 1, job type 2, order type, customer-wide fields and each job line's part, and saves the
	 * whole list. Exceptions are printed and not rethrown.
	 */
	public static void pullAndSavePBTCustomFields(Job theJob, GlobalController GC) {
		if (!GC.IsBackendPBT()) return;
		if (theJob == null) return;
		SysLog.print("pullAndSavePBTCustomFields");
		try {
			// Resets the dirty-extra marker both on the object and in the database, so the two
			// stay in step.
			theJob.setDirty_extra(0);
			GC.getDBHelper().dbService().executePlainSQL(Job.getJustDirtyExtraUpdateSQL(0, theJob.getJobID()));
			// Clearing before the deletes and the reload ensures the saved list holds only the
			// freshly derived fields.
			theJob.CustomFields.clear();
			GC.getDBHelper().dbService().executePlainSQL(theJob.getJobCFDeleteSQL());
			GC.getDBHelper().dbService().executePlainSQL(theJob.getJobCFValuesDeleteSQL());
			GC.getDBHelper().dbService().executePlainSQL(Upload.getDeletePBTJobCustomFieldsOperationsSQL(theJob.getJobID()));
			// The queries run before any conversion; each result is later converted with its own
			// attached-to kind.
			Vector vCFs = GC.getDBHelper().dbService().getEnitiesDB(CustomField.getSelectForPBTJobTypeSQL(theJob.getJobType1Id()), CustomField.class, null);
			Vector vCFs2 = GC.getDBHelper().dbService().getEnitiesDB(CustomField.getSelectForPBTJobTypeSQL(theJob.getJobType2Id()), CustomField.class, null);
			Vector vCFs3 = GC.getDBHelper().dbService().getEnitiesDB(CustomField.getSelectForPBTJobOrderTypeSQL(theJob.getOrderType()), CustomField.class, null);
			Vector vCFs4 = GC.getDBHelper().dbService().getEnitiesDB(CustomField.getSelectForPBTJobCustomerSQL(), CustomField.class, null);
			// Customer-specific values, matched below against the customer-wide definitions.
			Vector vCustomerCFs = GC.getDBHelper().dbService().getEnitiesDB(CustomerCustomField.getSelectByCustomerIdSQL(theJob.getCustomerID()), CustomerCustomField.class, null);
			// attached-to types: 1 order type, 2 job type 1, 3 job type 2, 4 job line, 5 customer
			if (!OtherUtils.vempty(vCFs)) {
				for (int i = 0; i < vCFs.size(); i++)
					convertAndAddCompanyWideToJobCustomField(theJob, null, GC, (CustomField) vCFs.elementAt(i), EnumSB.PBTCustomFieldAttachedTo.JobType1);
			}
			if (!OtherUtils.vempty(vCFs2)) {
				for (int i = 0; i < vCFs2.size(); i++)
					convertAndAddCompanyWideToJobCustomField(theJob, null, GC, (CustomField) vCFs2.elementAt(i), EnumSB.PBTCustomFieldAttachedTo.JobType2);
			}
			if (!OtherUtils.vempty(vCFs3)) {
				for (int i = 0; i < vCFs3.size(); i++)
					convertAndAddCompanyWideToJobCustomField(theJob, null, GC, (CustomField) vCFs3.elementAt(i), EnumSB.PBTCustomFieldAttachedTo.OrderType);
			}
			// The customer field is added to the job before its values are copied. Because the
			// list holds the same object, the copied id, temp id and value still reach the saved
			// list. When nothing matches, the ID stays the empty string set by the conversion;
			// when several match, the last match wins.
			if (!OtherUtils.vempty(vCFs4)) {
				for (int i = 0; i < vCFs4.size(); i++) {
					CustomField cf = (CustomField) vCFs4.elementAt(i);
					convertAndAddCompanyWideToJobCustomField(theJob, null, GC, cf, EnumSB.PBTCustomFieldAttachedTo.Customer);
					for (int j = 0; j < vCustomerCFs.size(); j++) {
						CustomerCustomField ccf = (CustomerCustomField) vCustomerCFs.elementAt(j);
						if (ccf.isCustomFieldForThisCustomerCustomField(cf)) {
							cf.setID(ccf.getID());
							cf.setTempId(ccf.getTempId());
							cf.setValue(ccf.getValue());
						}
					}
				}
			}
			// Each job line contributes the fields defined for its part, attached as OrderPart
			// with that line.
			for (int i = 0; i < theJob.JobLineItems.size(); i++) {
				JobLine jl = theJob.JobLineItems.elementAt(i);
				Vector vCFsForJL = GC.getDBHelper().dbService().getEnitiesDB(CustomField.getSelectForPBTJobPartSQL(jl.getPartId()), CustomField.class, null);
				if (!OtherUtils.vempty(vCFsForJL)) {
					if (DebugVars.isStaging()) SysLog.print("found jobline custom fields: " + vCFsForJL.size());
					for (int j = 0; j < vCFsForJL.size(); j++)
						convertAndAddCompanyWideToJobCustomField(theJob, jl, GC, (CustomField) vCFsForJL.elementAt(j), EnumSB.PBTCustomFieldAttachedTo.OrderPart);
				}
			}
			// Persists every converted field in one call, after all sources have been merged.
			GC.getDBHelper().dbService().saveEntitiesToDB(theJob.CustomFields, CustomField.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Turns a definition into a field owned by the job, and mutates the passed object. Example: a
	 * JobType1 field on job 123 gets an empty ID, parentId 123, parentType -1 and attachedToId
	 * "123". A Customer field gets the customer id instead, and an OrderPart field gets the line's
	 * part id, which is why jl is only needed for OrderPart.
	 */
	private static void convertAndAddCompanyWideToJobCustomField(Job theJob, JobLine jl, GlobalController GC, CustomField cf, int attachedToType) {
		try {
			cf.setID("");
			cf.setParentId(theJob.getJobID());
			cf.setParentType(-1);
			cf.setAttachedTo(attachedToType);
			if (attachedToType == EnumSB.PBTCustomFieldAttachedTo.Customer)
				cf.setAttachedToId(theJob.getCustomerID() + "");
			else if (attachedToType == EnumSB.PBTCustomFieldAttachedTo.OrderPart)
				cf.setAttachedToId(jl.getPartId() + "");
			else
				cf.setAttachedToId(theJob.getJobID() + "");
			// Added before its values are stamped; the stamping changes the same objects, so the
			// list sees them.
			theJob.CustomFields.add(cf);
			// Every value gets the job id, so the saved values belong to this job.
			if (!OtherUtils.vempty(cf.CustomFieldValues)) {
				for (int j = 0; j < cf.CustomFieldValues.size(); j++) {
					CustomFieldValue cfv = (CustomFieldValue) cf.CustomFieldValues.elementAt(j);
					cfv.setJobID(theJob.getJobID());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Skipped while a relogin is pending. Otherwise it shows progress and clears the title arrows,
	 * then on the database thread loads the job and the data the current view type needs. It
	 * finishes on the main thread with note indicators and gotoJob, which hides nothing itself, so
	 * hideProgress is called first.
	 */
	@Override
	public void onRefresh() {
		if (reloginOn) return;
		view.showProgress();
		view.setTitleStatusArrows(null);
		view.setSpecialJobView(FromNewJobCame(GC), FromNewJobEstimateCame(GC), FromSupervisorListCame(GC), FromSalesRepresentedListCame(GC));

		GC.getAppController().postDBRunnable(new Runnable() {

			@Override
			public void run() {
				// Both loads run off the main thread; theJob can be null here if the id is not
				// found.
				notesTemplates = GC.get_notesTemplatesCashByType(EnumSB.NotesTemplateType.Job);
				theJob = GC.findJob(jobID);
				try {
					// Only custom-field views receive a list, and any failure while building it is
					// logged and leaves the view's list unset.
					if (view instanceof IJobCustomFieldsView) {
						Vector vCustomFields = null;
						// PBT: keeps fields with system type 1, and keeps customer-attached fields
						// only when customer custom fields are enabled. Header1 names the source
						// (order type, job type, part or customer). Header2 names the kind, except
						// that QA questions append " QA" to header1 and leave header2 alone.
						if (GC.IsBackendPBT()) {
							vCustomFields = new Vector();
							if (!OtherUtils.vempty(theJob.CustomFields)) {
								for (int i = 0; i < theJob.CustomFields.size(); i++) {
									CustomField cf = theJob.CustomFields.elementAt(i);

									if (cf.getSystemType() == 1 && (GC.CustomerCFEnabled() || cf.getAttachedTo() != EnumSB.PBTCustomFieldAttachedTo.Customer)) {
										if (cf.getAttachedTo() == EnumSB.PBTCustomFieldAttachedTo.OrderType)
											cf.setHeader1("Order Type - " + theJob.getOrderType());
										else if (cf.getAttachedTo() == EnumSB.PBTCustomFieldAttachedTo.JobType1)
											cf.setHeader1("Job Type 1");
										else if (cf.getAttachedTo() == EnumSB.PBTCustomFieldAttachedTo.JobType2)
											cf.setHeader1("Job Type 2");
										else if (cf.getAttachedTo() == EnumSB.PBTCustomFieldAttachedTo.OrderPart) {
											// For OrderPart fields attachedToId holds the part id
											// written by convertAndAddCompanyWideToJobCustomField;
											// a missing line gives an empty part name.
											JobLine jl = theJob.searchJobLine(Long.parseLong(cf.getAttachedToId()));
											cf.setHeader1("Part - " + ((jl == null) ? "" : jl.getDescription()));
										} else if (cf.getAttachedTo() == EnumSB.PBTCustomFieldAttachedTo.Customer)
											cf.setHeader1("Customer");
										if (cf.getQuestionType() == EnumSB.PBTCustomFieldQuestionType.Field)
											cf.setHeader2("Custom Fields");
										else if (cf.getQuestionType() == EnumSB.PBTCustomFieldQuestionType.Question)
											cf.setHeader2("Questions");
										else if (cf.getQuestionType() == EnumSB.PBTCustomFieldQuestionType.QAQuestion)
											cf.setHeader1(cf.getHeader1() + " QA");
										vCustomFields.add(cf);
										if (DebugVars.isStaging())
											SysLog.print("add CF - jobid=" + cf.getParentId() + " id=" + cf.getID() + " tempid=" + cf.getTempId() + " value=" + cf.getValue());
									}
									// Runs once per job field after any addition, so the list is
									// sorted after the last pass.
									GC.getAppController().SortCustomFields(vCustomFields);
								}
							}
						} else {
							// Non-PBT: copies the global cache before recashing it, and then fills
							// saved values from the job, or from tempCreatedJob when theJob is
							// null, only on SB360.
							vCustomFields = new Vector(GC.get_CustomFieldsCash());
							GC.recash_CustomFieldsCash();
							Job jobWithG = adjustTheJob(theJob, GC);
							if (GC.IsBackendSB360())
								GC.fillSavedCustomFieldsValues(vCustomFields, jobWithG.CustomFields, jobWithG.getJobID());
						}
						((IJobCustomFieldsView) view).setCFList(vCustomFields);
					}
				} catch (Exception ex) {
					SysLog.print("Failed setCFList: " + ex.getMessage());
				}

				// Each block below catches its own failure, so one missing table or row does not
				// stop the others.
				if (theJob != null) {
					GC.putPrfLong("VS_JOB_SELECTED_EQID", theJob.getOSEquipID());
					// Contacts are reset to an empty vector before the query, so a failure leaves
					// an empty list rather than stale data.
					if (GC.AllowWOMultipleCustomerEmails() && view instanceof IJobClientView) {
						SysLog.print("Job properties fill: LocationContacts");
						theJob.LocationContacts = new Vector();
						try {
							theJob.LocationContacts = GC.getDBHelper().dbService().getEnitiesDB(LocationContact.getSelectSQL(theJob.getLocationId(), theJob.getContactId()), LocationContact.class, null);
						} catch (Exception ex) {
							SysLog.print("OnRefresh. Fill flag theJob.LocationContacts error: " + ex.getMessage());
						}
					}
					// The count ends at 0 when the lookup is empty or fails; gotoJob shows the
					// knowledge base entry only when it is above 0.
					if (GC.KnowledgeBaseEnabled() && view instanceof IJobClientView) {
						SysLog.print("Job properties fill: KBItemsCount");
						theJob.KBItemsCount = 0;
						try {
							Vector j_kbitems = JobKBListPresenter.GetJobKbItems(theJob, GC);
							theJob.KBItemsCount = OtherUtils.vempty(j_kbitems) ? 0 : j_kbitems.size();
						} catch (Exception ex) {
							SysLog.print("OnRefresh. Fill flag theJob.KBItemsCount error: " + ex.getMessage());
						}
					}
					// Customer locations are refreshed only for the client view.
					if (view instanceof IJobClientView) {
						SysLog.print("Job properties fill: CustomerLocations");
						theJob.CustomerLocations = new Vector();
						try {
							theJob.CustomerLocations = GC.getDBHelper().dbService().getEnitiesDB(CeoLocation.getSelectSQL(theJob.getCustomerID()), CeoLocation.class, null);
						} catch (Exception ex) {
							SysLog.print("OnRefresh. Fill flag theJob.CustomerLocations error: " + ex.getMessage());
						}
					}
					// Leaving the generated-documents view resets its page to 0 and drops its
					// cache, so it reloads when opened again.
					if (!(view instanceof IJobGenDocView)) {
						GC.putPrfInteger("PRF_VS_GD_LIST_FILTER_PAGE", 0);
						GC.clearJobLocationGenDocsCache();
					}
					// PBT job type names are resolved from the ids and stay blank when a lookup
					// finds nothing.
					if (view instanceof IJobClientView && GC.IsBackendPBT()) {
						SysLog.print("Job properties fill: PBT JobType");
						theJob.setJobType1("");
						theJob.setJobType2("");
						try {
							IntStringObj iso = GC.getDBHelper().dbService().getIntStringObj(JobType.getSelectIdNameSQL(theJob.getJobType1Id()));
							if (iso != null) theJob.setJobType1(iso.StrVal);
							IntStringObj iso2 = GC.getDBHelper().dbService().getIntStringObj(JobType.getSelectIdNameSQL(theJob.getJobType2Id()));
							if (iso2 != null) theJob.setJobType2(iso2.StrVal);
						} catch (Exception ex) {
							SysLog.print("OnRefresh. Fill flag theJob.JobType1/2 error: " + ex.getMessage());
						}
					}
					// Sales rep and team names are only filled for non-PBT client views.
					if (view instanceof IJobClientView && !GC.IsBackendPBT()) {
						SysLog.print("Job properties fill: Sales Reps, Team members");
						JobPresenter.FillJobSalesRepInfo(theJob, GC);
						JobPresenter.FillJobTeamInfo(theJob, GC);
					}
				}
				// View calls happen here because views must be touched on the main thread.
				GC.getAppController().postMainRunnable(new Runnable() {
					@Override
					public void run() {
						CheckNotesEmpty(theJob, GC);
						view.hideProgress();
						gotoJob();
					}
				});
			}
		});
	}

	/**
	 * Checks run in order and the first match decides. With the help guide on and the selected job
	 * not the first form today, the job is locked. A null job is locked. A new job is editable
	 * once saved and not submitted. History jobs are locked, and so are supervisor views with
	 * online team assignment. Otherwise the substatus decides, except that saved SB360 estimates
	 * defer to the estimate schema. Example: an assigned job with assigned editing disabled and no
	 * sales rep gives false.
	 */
	public static boolean isJobEditable(Job jobToCheck, boolean isNewJob, GlobalController gc) {
		if (gc.HelpGuideEnabled() && !gc.isSelectedJobIdFirstFormToday()) return false;
		if (jobToCheck == null) return false;
		boolean edititable = true;

		if (isNewJob)
			return !jobToCheck.notSavedYet && !jobToCheck.isSubmited();
		if (jobToCheck.IsHistory)
			return false;
		// The supervisor lock applies only when online team assignment is also enabled.
		if (gc.getPrfBoolean("VS_JOB_SHOW_SUPERVISOR", false) && gc.isAssignJobTeamOnlineEnabled())
			return false;

		// The sales rep check reads GlobalController.GCPublic() rather than the gc parameter. A
		// substatus of -1 also allows editing.
		if (jobToCheck.getSubStatusID() == EnumSB.JobTaskStatuses.JobSubStatus_InProgress) // in progress, the status allows it
			edititable = true;
		else if ((jobToCheck.getSubStatusID() == EnumSB.JobTaskStatuses.JobSubStatus_Assigned) && (gc.assignedJobEditingDisabled() == false))
			edititable = true;
		else if (GlobalController.GCPublic().DeviceSalesRepAssigned() && (jobToCheck.isOpenEstimateOrRegularActiveOrPending()))
			edititable = true;
		else if (jobToCheck.getSubStatusID() == -1)
			edititable = true;
		else
			edititable = false;

		// For saved SB360 estimates this overrides the substatus result entirely, with separate
		// rules for the supervisor list.
		if (jobToCheck.isEstimate() && jobToCheck.getJobID() > 0 && gc.IsBackendSB360()) {
			if (FromSupervisorListCame(gc))
				return EstimateStatusSchemaHelper.isSupervisorEstimateGeneralInfoEditable(jobToCheck);
			return EstimateStatusSchemaHelper.isRegularEstimateGeneralInfoEditable(jobToCheck);
		}

		return edititable;
	}

	/**
	 * These four read navigation flags from preferences, defaulting to false when unset.
	 */
	public static boolean FromNewJobCame(GlobalController gc) {
		return gc.getPrfBoolean("VS_JOB_SHOW_NEW", false);
	}

	public static boolean FromNewJobEstimateCame(GlobalController gc) {
		return gc.getPrfBoolean("VS_JOB_SHOW_NEW_ESTIMATE", false);
	}

	public static boolean FromSupervisorListCame(GlobalController gc) {
		return gc.getPrfBoolean("VS_JOB_SHOW_SUPERVISOR", false);
	}

	public static boolean FromSalesRepresentedListCame(GlobalController gc) {
		return gc.getPrfBoolean("VS_JOB_SHOW_REPRESENTED", false);
	}

	/**
	 * Falls back to the job kept by gotoJob for new jobs, and only when the lookup gave null.
	 */
	public static Job adjustTheJob(Job theJob, GlobalController GC) {
		if (theJob == null && GC.tempCreatedJob != null) return GC.tempCreatedJob;
		return theJob;
	}

	/**
	 * True only when all three hold: a job exists, it came from the new-job screen, and it is not
	 * saved yet.
	 */
	public static boolean needSaveNewJob(Job _theJob, GlobalController GC) {
		if (_theJob == null) return false;
		if (!FromNewJobCame(GC)) return false;
		if (!_theJob.notSavedYet) return false;

		return true;
	}

	/**
	 * A null job updates no indicator; invoice notes only count when ShowInvoiceNotes is on.
	 */
	public static void CheckNotesEmpty(Job theJob, GlobalController gc) {
		if (theJob != null) {
			gc.notifyJobNotesIndicatorHandler(theJob.hasSomeNotes(gc.ShowInvoiceNotes()));
			gc.notifyJobNotesTabsIndicatorHandler(theJob.hasWorkOrderNotes(), theJob.hasPrivateNotes(), theJob.hasInvoiceNotes(gc.ShowInvoiceNotes()));
		}
	}

	/**
	 * Rebuilds the team fields from the comma-separated id list. Blank entries and ids not in the
	 * employee cache are skipped, and names are joined with ", ". Example: ids "12,,15" with only
	 * 12 cached give one employee and that single name. A parse error is logged, and whatever was
	 * filled before it stays.
	 */
	public static void FillJobTeamInfo(Job theJob, GlobalController GC) {
		theJob.IsTeamAssigned = (theJob.getTeamId() > 0);
		theJob.TeamMembers = "";
		theJob.TeamMembersEmpl = new Vector();
		try {
			// The ...Safe getter is used so that split receives the job's id text even when no
			// members are set.
			String[] emplIDs = StringUtilis.split(theJob.getTeamMembersIdsSafe(), ",");
			for (int i = 0; i < emplIDs.length; i++) {
				if (!StringUtilis.strIsEmptyOrWhiteSpace(emplIDs[i])) {
					Employee e = GC.getEmployeeCash(Long.parseLong(emplIDs[i]));
					if (e != null) {
						theJob.TeamMembersEmpl.add(e);
						theJob.TeamMembers += (StringUtilis.strIsEmptyOrWhiteSpace(theJob.TeamMembers) ? "" : ", ") + e.getEmployeeName();
					}
				}
			}
			// A team id alone is not enough: with no resolvable member, the job is shown as having
			// no team.
			if (theJob.IsTeamAssigned && OtherUtils.vempty(theJob.TeamMembersEmpl))
				theJob.IsTeamAssigned = false;
		} catch (Exception e) {
			SysLog.print("OnRefresh. Fill team members error: " + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Same parsing as FillJobTeamInfo, but the assigned flag starts true and the loop clears it
	 * when no rep resolves, so there is no id check.
	 */
	public static void FillJobSalesRepInfo(Job theJob, GlobalController GC) {
		theJob.IsSalesRepAssigned = true;
		theJob.SalesReps = "";
		theJob.SalesRepsEmpl = new Vector();
		try {
			String[] repsIDs = StringUtilis.split(theJob.getSalesRepIdsSafe(), ",");
			for (int i = 0; i < repsIDs.length; i++) {
				if (!StringUtilis.strIsEmptyOrWhiteSpace(repsIDs[i])) {
					Employee e = GC.getEmployeeCash(Long.parseLong(repsIDs[i]));
					if (e != null) {
						theJob.SalesRepsEmpl.add(e);
						theJob.SalesReps += (StringUtilis.strIsEmptyOrWhiteSpace(theJob.SalesReps) ? "" : ", ") + e.getEmployeeName();
					}
				}
			}
			if (theJob.IsSalesRepAssigned && OtherUtils.vempty(theJob.SalesRepsEmpl))
				theJob.IsSalesRepAssigned = false;
		} catch (Exception e) {
			SysLog.print("OnRefresh. Fill Sales Reps error: " + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Convenience entry used after refreshes and saves.
	 */
	protected boolean gotoJob() {
		return gotoJob(true);
	}

	/**
	 * When a new unsaved job needs saving, it saves on the database thread and then re-enters
	 * gotoJob on the main thread. It returns true so the current gotoJob stops and the re-entry
	 * renders the job.
	 */
	private boolean saveNewJob() {
		if (!needSaveNewJob(theJob, GC)) return false;
		// SAVE JOB BEFORE showing job data
		GC.getAppController().postDBRunnable(new Runnable() {

			@Override
			public void run() {
				SysLog.print("Saving not saved new job before showing job data " + theJob.print());
				GC.getDBHelper().saveNewJob(theJob);
				GC.getAppController().postMainRunnable(new Runnable() {

					@Override
					public void run() {
						gotoJob();
					}
				});
			}
		});
		return true;
	}

	/**
	 * Resolves the job, may auto-save a new job, closes the view when there is no job, updates
	 * tempCreatedJob and jobID, then computes editability, extra menu entries and status buttons,
	 * and finally pushes the data. Returns false when nothing was rendered.
	 */
	protected boolean gotoJob(boolean first) {
		theJob = adjustTheJob(theJob, GC);
		// The client tab skips the auto-save; it is where customer, location and contact are still
		// being picked.
		if (meIsInState != JOB_CLIENT)
			if (saveNewJob()) return false;
		if (theJob == null) {
			SysLog.print("JobPresenter=> goto Job. theJob==null !!!!!!!!!! ");
			view.closeSelf();
			return false;
		}
		if (view == null) {
			SysLog.print("JobPresenter=> goto Job. View==null !!!!!!!!!! ");
			return false;
		}

		// Keeps a new job reachable through adjustTheJob if a later lookup by id returns null; any
		// other navigation drops it.
		if (FromNewJobCame(GC))
			GC.tempCreatedJob = theJob;
		else
			GC.tempCreatedJob = null;

		jobID = theJob.getJobID();
		SysLog.print("JobPresenter=> goto Job Id:" + jobID + " Nr:" + theJob.getJobNumText() + " PriceLevelID:"
				+ theJob.getPriceLevelID() + " ZonePricingID:" + theJob.getZonePricingID() + " zoneActive:"
				+ (theJob.isZoneActive() ? "true" : "false"));
		if (theJob == null) {
			view.closeSelf();
			return false;
		}
		if (view == null) {
			SysLog.print("JobPresenter=> goto Job 2. View==null !!!!!!!!!! ");
			return false;
		}

		view.setTitleStatusArrows(theJob);

		// isNewJob and notNewJob both hold FromNewJobCame, so notNewJob is true for new jobs and
		// forms are hidden for them.
		boolean isNewJob = FromNewJobCame(GC);

		boolean isEdittable = isJobEditable(theJob, isNewJob, GC);
		view.setJobEditable(isEdittable);

		boolean notNewJob = FromNewJobCame(GC);
		// Tasks need the preference on a non-PBT backend and a saved id above 0. The job must be
		// regular or an estimate, or belong to a sales rep device with an open, active or pending
		// job, and it must not be history.
		boolean allowTasks = GC.getPrfBoolean("ALLOW_TASK_CREATION", false) && !GC.IsBackendPBT();
		allowTasks = allowTasks && theJob.getJobID() > 0;
		allowTasks = (allowTasks && ((GC.DeviceSalesRepAssigned() && theJob.isOpenEstimateOrRegularActiveOrPending()) ||
				(theJob.isRegular() || theJob.isEstimate())));
		allowTasks = allowTasks && !theJob.IsHistory;

		// Forms follow the same job rules as tasks, but need forms shown on jobs and custom forms
		// enabled, and are hidden for new jobs.
		boolean showForms = GC.ShowFormsOnJobs() && GC.CustomFormsEnabled();
		showForms = showForms && !notNewJob;
		showForms = showForms && ((GC.DeviceSalesRepAssigned() && theJob.isOpenEstimateOrRegularActiveOrPending()) ||
				(theJob.isRegular() || theJob.isEstimate()));
		showForms = showForms && !theJob.IsHistory;

		// KBItemsCount is only filled by onRefresh for client views, so other views see whatever
		// count the job already holds.
		boolean allowKB = GC.KnowledgeBaseEnabled();
		allowKB = allowKB && (theJob.KBItemsCount > 0);

		boolean showAtt = !OtherUtils.vempty(theJob.JobAttachments);

		view.setJobSpecFuncVisible(allowTasks, showForms, allowKB, showAtt);
		// The buttons are refreshed before beforeSettingJobData and setJobData, so subclasses see
		// consistent button state.
		refreshJobChangeStatusMenu();
		beforeSettingJobData();
		view.setJobData(theJob);
		return true;
	}

	/**
	 * Maps the substatus to three buttons (kind, enabled). Assigned gives 0/on for all. In
	 * progress gives a=1 off and b, c = 0/on. Suspended gives a=2 on, b=0 on, c=1 off. Finished
	 * gives a=2 on, b=1 off, c=0 on. Any other status gives -1 and off for all. Callers check
	 * theJob for null beforehand.
	 */
	private void refreshJobChangeStatusMenu() {
		boolean btn_a_enabled;
		boolean btn_b_enabled;
		boolean btn_c_enabled;
		int btn_a_what;
		int btn_b_what;
		int btn_c_what;

		long subStatusID = theJob.getSubStatusID();
		if (subStatusID == EnumSB.JobTaskStatuses.JobSubStatus_Assigned) { // assigned
			btn_a_what = 0;
			btn_a_enabled = true;
			btn_b_what = 0;
			btn_b_enabled = true;
			btn_c_what = 0;
			btn_c_enabled = true;
		} else if (subStatusID == EnumSB.JobTaskStatuses.JobSubStatus_InProgress) { // in progress
			btn_a_what = 1;
			btn_a_enabled = false;
			btn_b_what = 0;
			btn_b_enabled = true;
			btn_c_what = 0;
			btn_c_enabled = true;
		} else if (subStatusID == EnumSB.JobTaskStatuses.JobSubStatus_Suspended) { // suspended
			btn_a_what = 2;
			btn_a_enabled = true;
			btn_b_what = 0;
			btn_b_enabled = true;
			btn_c_what = 1;
			btn_c_enabled = false;
		} else if (subStatusID == EnumSB.JobTaskStatuses.JobSubStatus_Finished) { // finished
			btn_a_what = 2;
			btn_a_enabled = true;
			btn_b_what = 1;
			btn_b_enabled = false;
			btn_c_what = 0;
			btn_c_enabled = true;
		} else {
			btn_a_what = btn_b_what = btn_c_what = -1;
			btn_a_enabled = btn_b_enabled = btn_c_enabled = false;
		}

		view.setJobStatusButtons(btn_a_what, btn_a_enabled, btn_b_what, btn_b_enabled, btn_c_what, btn_c_enabled);
	}

	/**
	 * Keeps GC.jobListCache in step with the job. A job flagged by set_needDelete is removed and
	 * the list re-sorted only if removal succeeded; otherwise the job is appended and sorted when
	 * no cached job has its id. Nothing happens without a job or cache.
	 */
	private void deleteJobFromList() {
		if (theJob == null) return;
		if (GC.jobListCache == null) return;
		if (theJob.is_needDelete()) {
			if (GC.jobListCache.removeElement(theJob)) {
				GC.getAppController().SortJobsByDate(GC.jobListCache, false);
			}
		} else {
			// The id scan avoids adding a second entry for a job already in the list.
			Vector current = GC.jobListCache;
			boolean found = false;
			for (int i = 0; i < current.size(); i++) {
				if (((Job) current.elementAt(i)).getJobID() == theJob.getJobID())
					found = true;
			}
			if (found == false) {
				GC.jobListCache.addElement(theJob);
				GC.getAppController().SortJobsByDate(GC.jobListCache, false);
			}
		}
	}

	/**
	 * From any tab but the client tab, the current view closes first; a request for the client tab
	 * then stops there, otherwise GC shows the requested tab.
	 */
	@Override
	public void onGotoTab(int tab) {
		if (meIsInState != JOB_CLIENT) {
			view.closeSelf();
			if (tab == JOB_CLIENT) return;
		}
		GC.showState(tab);
	}

	/**
	 * Pre-checks before the confirmation dialog. Nothing happens without a job or when GC refuses
	 * substatus changes. Finish (2) loads the custom field cache and, with the help guide, the
	 * before and after photos, so the finish prompts see current data. Arrive (1) can be blocked
	 * by another in-progress job.
	 */
	@Override
	public void onWantsStatusButton(final int buttonNr) {
		if (theJob == null) return;
		if (!theJob.canSubstatusBeChanged(GC)) return;
		if (buttonNr == 2) {
			GC.getAppController().postDBRunnable(new Runnable() {
				@Override
				public void run() {
					GC.get_CustomFieldsCash();
					theJob.setCFCash(GC);
					// The photo lists feed the PicsBefore and PicsAfter checks in
					// onConfirmedStatusButton.
					if (GC.HelpGuideEnabled()) {
						PhotosDBParam dbParamFile = new PhotosDBParam();
						dbParamFile.setJobID(theJob.getJobID());
						dbParamFile.setType(EnumSB.UploadPictureType.BeforePicture);

						theJob.PicsBefore = GC.getDBHelper().getPhotosFromDB(dbParamFile);
						dbParamFile = new PhotosDBParam();
						dbParamFile.setJobID(theJob.getJobID());
						dbParamFile.setType(EnumSB.UploadPictureType.AfterPicture);
						theJob.PicsAfter = GC.getDBHelper().getPhotosFromDB(dbParamFile);
					}
					GC.getAppController().postMainRunnable(new Runnable() {
						@Override
						public void run() {
							view.confirmStatusButton(buttonNr, theJob);
						}
					});
				}
			});
		} else if (buttonNr == 1 && GC.HelpGuideEnabled()) {
			// With the help guide, any in-progress job in the cache blocks arrival, regardless of
			// type or date.
			GC.getAppController().postDBRunnable(new Runnable() {
				@Override
				public void run() {
					Vector jobs = GC.getJobsCash();
					for (int i = 0; i < jobs.size(); i++) {
						final Job job = (Job) jobs.elementAt(i);
						if (job.getSubStatusID() == EnumSB.JobTaskStatuses.JobSubStatus_InProgress) {
							GC.getAppController().postMainRunnable(new Runnable() {
								@Override
								public void run() {
									view.showOtherJobInProgress(job.getJobNumText(), job.getStartDateTime());
								}
							});
							// Returning from run() means confirmStatusButton is never posted for
							// this press.
							return;
						}
					}
					GC.getAppController().postMainRunnable(new Runnable() {
						@Override
						public void run() {
							view.confirmStatusButton(buttonNr, theJob);
						}
					});
				}
			});
		} else if (buttonNr == 1 && theJob.isRegular() && GC.DisallowArriveAtTwoJobs()) {
			// Only regular jobs owned by this device, in progress and scheduled today block
			// arrival at another regular job.
			GC.getAppController().postDBRunnable(new Runnable() {
				@Override
				public void run() {
					Vector jobs = GC.getJobsCash();
					for (int i = 0; i < jobs.size(); i++) {
						final Job job = (Job) jobs.elementAt(i);
						if (job.isRegular() && job.isMyJob() && job.getSubStatusID() == EnumSB.JobTaskStatuses.JobSubStatus_InProgress &&
								JTHelper.checkIfItemForToday(job.getStartDateTime(), job.getStartTimeSeconds(), job.getDisplayOrder(), GC)) {
							GC.getAppController().postMainRunnable(new Runnable() {
								@Override
								public void run() {
									view.showOtherJobInProgress27(job.getJobNumText(), job.getJobID());
								}
							});
							return;
						}
					}
					GC.getAppController().postMainRunnable(new Runnable() {
						@Override
						public void run() {
							view.confirmStatusButton(buttonNr, theJob);
						}
					});
				}
			});
		} else {
			// Other buttons, or no restriction, confirm at once on the calling thread.
			view.confirmStatusButton(buttonNr, theJob);
		}
	}

	/**
	 * These overloads fill defaults: answer A_NOTHING, an empty answer string and a null extra.
	 */
	@Override
	public void onConfirmedStatusButton(int buttonNr) {
		onConfirmedStatusButton(buttonNr, 0);
	}

	@Override
	public void onConfirmedStatusButton(int buttonNr, int answer) {
		onConfirmedStatusButton(buttonNr, answer, "");
	}

	@Override
	public void onConfirmedStatusButton(int buttonNr, int answer, String answer_string) {
		onConfirmedStatusButton(buttonNr, answer, answer_string, null);
	}

	/**
	 * Runs again for every dialog answer with the same buttonNr. Each guard returns after asking,
	 * and a later call passes it once its answer is outside the guard's list. Example: finishing a
	 * regular job with no signature, receipts on and nothing else missing: answer 0 shows
	 * confirmNoSignature. Answer 5 (close without signature) skips that guard and reaches
	 * askIfSendWorkPrder. Once all guards pass, the substatus and time are saved on the database
	 * thread.
	 */
	public void onConfirmedStatusButton(int buttonNr, int answer, String answer_string, Object extra) {
		if (theJob == null) return;
		// Any unsubmitted job form blocks every change, including the email and suspension pseudo
		// buttons, and only the first such form is shown.
		GC.filterCashForms(1, theJob.getJobID());
		if (GC.formsCacheJob != null && GC.formsCacheJob.size() > 0) {
			for (FormsDataH form : (Vector<FormsDataH>) GC.formsCacheJob) {
				if (!form.isSubmited()) {
					view.showNotSubmitedForm(form.getName(), form.getHID(), form.getFID());
					return;
				}
			}
		}

		// Here answer carries A_CLOSE_EMAIL_PROVIDED or A_CLOSE_EMAIL_NOT_PROVIDED and
		// answer_string carries the email.
		if (buttonNr == PseudoStatusButtonJustWantEmail) {
			onConfirmedEmail(answer, answer_string);
			return;
		}

		// Stores the reason and submits; there is no return, but 98 matches none of the 1/2/3
		// branches, so the method ends at the final else return.
		if (buttonNr == PseudoStatusButtonJustWantSuspensionReason) {
			theJob.SuspensionReason = answer_string;
			submitJobNow(false);
		}

		// Per-round state is reset; the hourly-services and feedback flags are not, so they
		// persist between rounds.
		newSubStatusId = -1;
		newSubStatusName = "";
		saveJobTime = false;
		sendJobTime = false;
		sendWorkOrder = false;
		// Regular jobs use the receipt preference and estimates the estimate preference.
		boolean sendingReceipt = theJob.isRegular() ? GC.getPrfBoolean("SENDING_RECIEPT_ENABLED", false) :
				GC.getPrfBoolean("SENDING_ESTIMATES_ENABLED", false);
		// Time logging is never active on the PBT backend.
		boolean TimeLogging = GC.getPrfBoolean("TIME_LOGGING_ENABLED", false) && !GC.IsBackendPBT();
		boolean TimeSplit = GC.allowJobDurationSplit();
		boolean UpdateTimeOnResume = GC.getPrfBoolean("UPDATE_JOB_START_ON_RESUME", false);

		// sub statuses: 1 assigned, 2 suspended, 3 finished, 4 in progress
		if (buttonNr == 1) {
			// Assigned to in progress. The arrival reminder needs a configured index above 0, a
			// non-blank value at that index, a regular job and answer A_NOTHING; any other answer
			// skips it.
			if (theJob.getSubStatusID() == EnumSB.JobTaskStatuses.JobSubStatus_Assigned) {
				newSubStatusId = EnumSB.JobTaskStatuses.JobSubStatus_InProgress;
				newSubStatusName = EnumSB.JobTaskStatuses.getInProgressStatusName(GC.IsBackendSB360() ? StateFragment.Backend.SB360 : StateFragment.Backend.CEO);
				int jobArrivalIndex = GC.JobCFArrivalAlert();
				SysLog.print("JobPresenter: Job Arrival custom field idx=" + jobArrivalIndex + " Value=" + theJob.getExtraFieldValue(jobArrivalIndex));
				if (jobArrivalIndex > 0 && !StringUtilis.strIsEmptyOrWhiteSpace(theJob.getExtraFieldValue(jobArrivalIndex)) && theJob.isRegular() && answer == A_NOTHING) {
					String title = GC.getCustomFieldTitle(jobArrivalIndex);
					view.showJobCFArrivalReminder(buttonNr, "Please enter the following: " + title + ": " + theJob.getExtraFieldValue(jobArrivalIndex));
					return;
				}
				// Starts timing from zero with the arrival and last start set to now, and marks
				// the time for saving and sending.
				if (TimeLogging) {
					theJob.setTimeArrive(Calendar.getInstance());
					theJob.setTimeLastStart(Calendar.getInstance());
					theJob.setTimeDurationElapse(0);
					theJob.setDurationBeforeToday(0);
					saveJobTime = true;
					sendJobTime = true;
				}
				// Reminders are gathered asynchronously and do not block the status change.
				if(GC.KnowledgeBaseEnabled())
					displayKBReminders();
			} else if (theJob.getSubStatusID() == EnumSB.JobTaskStatuses.JobSubStatus_Suspended) {
				// Resume from suspended. With update-on-resume the start and arrival become now.
				// With split durations the elapsed time is folded into the before-today total:
				// elapsed 1800 and before 3600 become 0 and 5400.
				if (TimeLogging && UpdateTimeOnResume) {
					theJob.setNewStartDateTime(Calendar.getInstance());
					theJob.setTimeArrive(Calendar.getInstance());
					saveJobTime = true;
					sendJobTime = true;
				}
				if (TimeSplit && TimeLogging) {
					theJob.setDurationBeforeToday(theJob.getDurationBeforeToday() + theJob.getTimeDurationElapse());
					theJob.setTimeDurationElapse(0);
				}
				newSubStatusId = EnumSB.JobTaskStatuses.JobSubStatus_InProgress;
				newSubStatusName = EnumSB.JobTaskStatuses.getInProgressStatusName(GC.IsBackendSB360() ? StateFragment.Backend.SB360 : StateFragment.Backend.CEO);
				// Nested checks see the substatus before the change, so in this branch it is still
				// Suspended and only the last start is reset.
				if (TimeLogging) {
					if (answer == A_NOTHING || answer == A_NOTHING_ARRIVAL_ALERT_SHOWN) {
						if ((!TimeSplit && theJob.getTimeDurationElapse() > 0) || (TimeSplit && (theJob.getTimeDurationElapse() > 0 || theJob.getDurationBeforeToday() > 0))) {
							if (theJob.getSubStatusID() != EnumSB.JobTaskStatuses.JobSubStatus_Suspended) {
								view.askResetTime(buttonNr);
								return;
							} else {
								theJob.setTimeLastStart(Calendar.getInstance());
								saveJobTime = true;
								sendJobTime = false;
							}
						} else {
							// No recorded time: timing restarts at zero with nothing to send.
							theJob.setTimeLastStart(Calendar.getInstance());
							theJob.setTimeDurationElapse(0);
							saveJobTime = true;
							sendJobTime = false;
						}
					}
					// Reset answer: all counters are zeroed and the arrival becomes now.
					if (answer == A_RESUME_RESET_TIME) {
						theJob.setTimeLastStart(Calendar.getInstance());
						theJob.setTimeDurationElapse(0);
						theJob.setDurationBeforeToday(0);
						saveJobTime = true;
						sendJobTime = false;
						theJob.setTimeArrive(Calendar.getInstance());
					}
					// Keep answer: timing continues, and with split durations the elapsed time
					// moves into before-today.
					if (answer == A_RESUME_DO_NOT_RESET) {
						theJob.setTimeLastStart(Calendar.getInstance());
						if (TimeSplit) {
							theJob.setDurationBeforeToday(theJob.getDurationBeforeToday() + theJob.getTimeDurationElapse());
							theJob.setTimeDurationElapse(0);
						}
						saveJobTime = true;
						sendJobTime = false;
					}
				}
			} else if (theJob.getSubStatusID() == EnumSB.JobTaskStatuses.JobSubStatus_Finished) {
				// Reopening a finished job. Here the nested check is true, so recorded time
				// triggers askResetTime. Example: no split and elapsed 900 asks, and the reply
				// comes back as A_RESUME_RESET_TIME or A_RESUME_DO_NOT_RESET.
				newSubStatusId = EnumSB.JobTaskStatuses.JobSubStatus_InProgress;
				newSubStatusName = EnumSB.JobTaskStatuses.getInProgressStatusName(GC.IsBackendSB360() ? StateFragment.Backend.SB360 : StateFragment.Backend.CEO);
				if (TimeLogging) {
					if (answer == A_NOTHING || answer == A_NOTHING_ARRIVAL_ALERT_SHOWN) {
						if ((!TimeSplit && theJob.getTimeDurationElapse() > 0) || (TimeSplit && (theJob.getTimeDurationElapse() > 0 || theJob.getDurationBeforeToday() > 0))) {
							if (theJob.getSubStatusID() != EnumSB.JobTaskStatuses.JobSubStatus_Suspended) {
								view.askResetTime(buttonNr);
								return;
							} else {
								theJob.setTimeLastStart(Calendar.getInstance());
								saveJobTime = true;
								sendJobTime = false;
							}
						} else {
							theJob.setTimeLastStart(Calendar.getInstance());
							theJob.setTimeDurationElapse(0);
							saveJobTime = true;
							sendJobTime = false;
						}
					}
					if (answer == A_RESUME_RESET_TIME) {
						theJob.setTimeLastStart(Calendar.getInstance());
						theJob.setTimeDurationElapse(0);
						theJob.setDurationBeforeToday(0);
						saveJobTime = true;
						sendJobTime = false;
						theJob.setTimeArrive(Calendar.getInstance());
					}
					if (answer == A_RESUME_DO_NOT_RESET) {
						theJob.setTimeLastStart(Calendar.getInstance());
						if (TimeSplit) {
							theJob.setDurationBeforeToday(theJob.getDurationBeforeToday() + theJob.getTimeDurationElapse());
							theJob.setTimeDurationElapse(0);
						}
						saveJobTime = true;
						sendJobTime = false;
					}
				}
			}
		} else if (buttonNr == 2) {
			// Finish. The guards run in order: custom fields, two reminder fields, help guide
			// pictures and details, payment, signature, work order email, hourly services and
			// feedback email, then the time is stopped.
			newSubStatusId = EnumSB.JobTaskStatuses.JobSubStatus_Finished;
			newSubStatusName = "Finished";
			// For SB360 estimates, receipts also need the rule set for status 4 to allow customer
			// email.
			if (theJob.isEstimate() && GC.IsBackendSB360()) {
				EstimateSchemaService schemaService = CoreApplication.get().requestService(EstimateSchemaService.class);
				sendingReceipt = sendingReceipt && schemaService.getRuleSetByStatus(4).isCustomerEmailAllowed();
			}
			// A fresh finish press clears the flags carried over from an earlier chain.
			if (answer == A_NOTHING) {
				_shouldUpdateHourlyServices = false;
				_sendJobFinishedFeedbackEmail = false;
			}

			// Incomplete custom fields prompt once; answer 12 opens the fields tab, and any other
			// answer continues.
			if (GC.getPrfBoolean("ALLOW_CUSTOM_FIELDS", false) && !theJob.areAllExtraFieldsOK()) {
				if (answer == A_NOTHING) {
					view.confirmNoExtraFields(buttonNr);
					return;
				} else if (answer == A_DO_NOT_CLOSE_WITHOUT_CUSTOM_FIELDS) { //do not close ->open extra fields
					view.openJobCustomFieldsFragmentOrTab();
					return;
				}
			}
			// Two configurable reminders. Each needs an index above 0, a non-blank prompt, an
			// empty value and a regular job.
			int jobFinishedIndex = GC.JobCustomFieldEmptyOnFinishedReminderIndex();
			int jobFinishedIndex2 = GC.JobCustomFieldEmptyOnFinishedReminder2Index();
			SysLog.print("JobPresenter: Job Finished custom field idx=" + jobFinishedIndex + " prompt=" + GC.JobCustomFieldEmptyOnFinishedPrompt() + " Value=" + theJob.getExtraFieldValue(jobFinishedIndex));
			SysLog.print("JobPresenter: Job Finished custom field idx2=" + jobFinishedIndex2 + " prompt=" + GC.JobCustomFieldEmptyOnFinished2Prompt() + " Value=" + theJob.getExtraFieldValue(jobFinishedIndex2));

			if (jobFinishedIndex > 0 && !StringUtilis.strIsEmptyOrWhiteSpace(GC.JobCustomFieldEmptyOnFinishedPrompt()) && StringUtilis.strIsEmptyOrWhiteSpace(theJob.getExtraFieldValue(jobFinishedIndex)) && theJob.isRegular()) {
				if (answer == A_NOTHING) {
					view.confirmEmptyCustomFieldX(buttonNr, GC.JobCustomFieldEmptyOnFinishedPrompt(), A_DO_NOT_CLOSE_WITHOUT_CUSTOM_FIELD_X_ENTERED, A_CLOSE_WITHOUT_CUSTOM_FIELD_X_ENTERED);
					return;
				} else if (answer == A_DO_NOT_CLOSE_WITHOUT_CUSTOM_FIELD_X_ENTERED) { //do not close ->open extra fields
					view.openJobCustomFieldsFragmentOrTab();
					return;
				}
			}
			// The second reminder also fires right after answer 19 from the first, chaining the
			// two prompts.
			if (jobFinishedIndex2 > 0 && !StringUtilis.strIsEmptyOrWhiteSpace(GC.JobCustomFieldEmptyOnFinished2Prompt()) && StringUtilis.strIsEmptyOrWhiteSpace(theJob.getExtraFieldValue(jobFinishedIndex2)) && theJob.isRegular()) {
				if (answer == A_NOTHING || answer == A_CLOSE_WITHOUT_CUSTOM_FIELD_X_ENTERED) {
					view.confirmEmptyCustomFieldX(buttonNr, GC.JobCustomFieldEmptyOnFinished2Prompt(), A_DO_NOT_CLOSE_WITHOUT_CUSTOM_FIELD_X_ENTERED_2, A_CLOSE_WITHOUT_CUSTOM_FIELD_X_ENTERED_2);
					return;
				} else if (answer == A_DO_NOT_CLOSE_WITHOUT_CUSTOM_FIELD_X_ENTERED_2) { //do not close ->open extra fields
					view.openJobCustomFieldsFragmentOrTab();
					return;
				}
			}

			// With the help guide on, missing before or after pictures each prompt. The details
			// confirmation is then asked whenever the answer is in its list, with no check on job
			// data.
			if (GC.HelpGuideEnabled()) {
				if (OtherUtils.vempty(theJob.PicsBefore)) {
					if (answer == A_NOTHING ||
							answer == A_CLOSE_WITHOUT_CUSTOM_FIELDS ||
							answer == A_CLOSE_WITHOUT_CUSTOM_FIELD_X_ENTERED ||
							answer == A_CLOSE_WITHOUT_CUSTOM_FIELD_X_ENTERED_2) {
						view.confirmNoPicsBefore(buttonNr);
						return;
					} else if (answer == A_DO_NOT_CLOSE_WITHOUT_BEFORE_PICS) { //do not close -> open pics before entry
						view.openJobPicsFragmentOrTab();
						return;
					}
				}
				if (OtherUtils.vempty(theJob.PicsAfter)) {
					if (answer == A_NOTHING ||
							answer == A_CLOSE_WITHOUT_CUSTOM_FIELDS ||
							answer == A_CLOSE_WITHOUT_CUSTOM_FIELD_X_ENTERED ||
							answer == A_CLOSE_WITHOUT_CUSTOM_FIELD_X_ENTERED_2 ||
							answer == A_CLOSE_WITHOUT_BEFORE_PICS) {
						view.confirmNoPicsAfter(buttonNr);
						return;
					} else if (answer == A_DO_NOT_CLOSE_WITHOUT_AFTER_PICS) { //do not close -> open pics after entry
						view.openJobPicsFragmentOrTab();
						return;
					}
				}
				if (answer == A_NOTHING ||
						answer == A_CLOSE_WITHOUT_CUSTOM_FIELDS ||
						answer == A_CLOSE_WITHOUT_CUSTOM_FIELD_X_ENTERED ||
						answer == A_CLOSE_WITHOUT_CUSTOM_FIELD_X_ENTERED_2 ||
						answer == A_CLOSE_WITHOUT_BEFORE_PICS ||
						answer == A_CLOSE_WITHOUT_AFTER_PICS) {
					view.confirmNoDetails(buttonNr);
					return;
				} else if (answer == A_DO_NOT_CLOSE_WITHOUT_DETAILS) { //do not close -> open details entry
					view.openJobDetailFragmentOrTab();
					return;
				}
			}

			// Payment prompt for regular jobs only: it needs jpID not above 0, a nonzero grand
			// total, payment capture and prices not hidden, and the help guide off.
			if (theJob.jpID <= 0 && theJob.isRegular() && !theJob.isGrandTotalZero() && !GC.getPrfBoolean("HIDE_CAPTURE_PAYMENT", false) && !GC.getPrfBoolean("HIDE_PRICES", false) && !GC.HelpGuideEnabled()) {
				if (answer == A_NOTHING ||
						answer == A_CLOSE_WITHOUT_CUSTOM_FIELDS ||
						answer == A_CLOSE_WITHOUT_CUSTOM_FIELD_X_ENTERED ||
						answer == A_CLOSE_WITHOUT_CUSTOM_FIELD_X_ENTERED_2 ||
						answer == A_CLOSE_WITHOUT_BEFORE_PICS ||
						answer == A_CLOSE_WITHOUT_AFTER_PICS ||
						answer == A_CLOSE_WITHOUT_DETAILS) {
					view.confirmNoPayment(buttonNr);
					return;
				} else if (answer == A_DO_NOT_CLOSE_WITHOUT_PAYMENT) { //do not close -> open details entry
					view.openJobDetailFragmentOrTab();
					return;
				}
			}

			// Signature prompt for regular jobs without a signature when the help guide is off.
			if (!theJob.hasSignature && theJob.isRegular() && !GC.HelpGuideEnabled()) {
				if (answer == A_NOTHING ||
						answer == A_CLOSE_WITHOUT_CUSTOM_FIELDS ||
						answer == A_CLOSE_WITHOUT_CUSTOM_FIELD_X_ENTERED ||
						answer == A_CLOSE_WITHOUT_CUSTOM_FIELD_X_ENTERED_2 ||
						answer == A_CLOSE_WITHOUT_BEFORE_PICS ||
						answer == A_CLOSE_WITHOUT_AFTER_PICS ||
						answer == A_CLOSE_WITHOUT_DETAILS ||
						answer == A_CLOSE_WITHOUT_PAYMENT) {
					view.confirmNoSignature(buttonNr);
					return;
				} else if (answer == A_DO_NOT_CLOSE_WITHOUT_SIGNATURE) { //do not close -> open signature
					view.openJobSignatureFragmentOrTab();
					return;
				}
			}
			// Work order email. Choosing to send opens a contact picker when several location
			// contacts exist and multiple emails are allowed; otherwise the job email is used or
			// asked for. A provided email comes from answer_string, or from the first contact's
			// email when that contact is selected. Declining clears the address.
			if (sendingReceipt) {
				if (answer == A_NOTHING ||
						answer == A_CLOSE_WITHOUT_CUSTOM_FIELDS ||
						answer == A_CLOSE_WITHOUT_SIGNATURE ||
						answer == A_CLOSE_WITHOUT_CUSTOM_FIELD_X_ENTERED ||
						answer == A_CLOSE_WITHOUT_CUSTOM_FIELD_X_ENTERED_2 ||
						answer == A_CLOSE_WITHOUT_BEFORE_PICS ||
						answer == A_CLOSE_WITHOUT_AFTER_PICS ||
						answer == A_CLOSE_WITHOUT_DETAILS ||
						answer == A_CLOSE_WITHOUT_PAYMENT) {
					view.askIfSendWorkPrder(buttonNr, theJob);
					return;
				} else if (answer == A_CLOSE_SEND_WORK_ORDER) {
					// Both the picker and askClientEmail return with answer A_CLOSE_EMAIL_PROVIDED
					// or A_CLOSE_EMAIL_NOT_PROVIDED.
					if (GC.AllowWOMultipleCustomerEmails() && !OtherUtils.vempty(theJob.LocationContacts) && theJob.LocationContacts.size() > 1) {
						view.showContactsSelector(buttonNr, theJob.LocationContacts);
						return;
					}
					if (StringUtilis.strIsEmpty(theJob.getEmail())) {
						view.askClientEmail(buttonNr);
						return;
					} else
						clientEmail2SaveAndSend = theJob.getEmail();
					clientEmailOK = true;
				} else if (answer == A_CLOSE_DO_NOT_SEND_WORK_ORDER) {
					clientEmail2SaveAndSend = "";
					clientEmailOK = true;
					otherContacts = new Vector();
				} else if (answer == A_CLOSE_EMAIL_PROVIDED) {
					clientEmail2SaveAndSend = answer_string;
					clientEmailOK = true;
					// extra holds the contact vector from the picker, and only its first element
					// decides the main address.
					if (extra != null) {
						otherContacts = (Vector) extra;
						LocationContact lc = (LocationContact) otherContacts.elementAt(0);
						if (lc.selected) {
							clientEmail2SaveAndSend = lc.getEmail();
						}
					}
				} else if (answer == A_CLOSE_EMAIL_NOT_PROVIDED) { //close email not provided -> ask email
					view.askClientEmail(buttonNr);
					return;
				}
				// clientEmailOK stays true from an earlier round, so later answers such as
				// A_UPDATE_SERVICES_YES still set sendWorkOrder.
				if (clientEmailOK) sendWorkOrder = true;
			} else {
				// With receipts off, no email or contacts are kept.
				clientEmail2SaveAndSend = "";
				otherContacts = new Vector();
			}

			// Hourly services prompt: asked once when any service line is charged hourly. The list
			// leaves out both update answers, so the reply is not asked about again.
			if (TimeLogging) {
				if (GC.allowHourlyServicQuantitiessUpdateOnJobFinish()) {
					if (answer == A_NOTHING ||
							answer == A_CLOSE_EMAIL_NOT_PROVIDED ||
							answer == A_CLOSE_EMAIL_PROVIDED ||
							answer == A_CLOSE_DO_NOT_SEND_WORK_ORDER ||
							answer == A_CLOSE_SEND_WORK_ORDER ||
							answer == A_CLOSE_WITHOUT_SIGNATURE ||
							answer == A_CLOSE_WITHOUT_CUSTOM_FIELDS ||
							answer == A_CLOSE_WITHOUT_CUSTOM_FIELD_X_ENTERED ||
							answer == A_CLOSE_WITHOUT_CUSTOM_FIELD_X_ENTERED_2 ||
							answer == A_CLOSE_WITHOUT_BEFORE_PICS ||
							answer == A_CLOSE_WITHOUT_AFTER_PICS ||
							answer == A_CLOSE_WITHOUT_DETAILS ||
							answer == A_CLOSE_WITHOUT_PAYMENT) {
						boolean needAsk = false;
						for (JobLine jl : theJob.JobLineItems) {
							if (jl.getLineType() == EnumSB.JobLineType.Service && jl.getChargeTypeId() == EnumSB.ChargeTypeId.Hourly)
								needAsk = true;
						}
						if (needAsk) {
							view.askIfUpdateHourlyServices(buttonNr, theJob);
							return;
						}
					}
					// Only YES sets the flag, and the flag survives until the next finish that
					// starts with A_NOTHING.
					if (answer == A_UPDATE_SERVICES_YES) {
						_shouldUpdateHourlyServices = true;
					}
				}
			}

			// Feedback email prompt for non-estimates; only the YES answer sets the flag.
			if (GC.showPromtForFinalVisit() && !theJob.isEstimate()){
				if (answer == A_NOTHING ||
						answer == A_UPDATE_SERVICES_NO ||
						answer == A_UPDATE_SERVICES_YES ||
						answer == A_CLOSE_EMAIL_NOT_PROVIDED ||
						answer == A_CLOSE_EMAIL_PROVIDED ||
						answer == A_CLOSE_DO_NOT_SEND_WORK_ORDER ||
						answer == A_CLOSE_SEND_WORK_ORDER ||
						answer == A_CLOSE_WITHOUT_SIGNATURE ||
						answer == A_CLOSE_WITHOUT_CUSTOM_FIELDS ||
						answer == A_CLOSE_WITHOUT_CUSTOM_FIELD_X_ENTERED ||
						answer == A_CLOSE_WITHOUT_CUSTOM_FIELD_X_ENTERED_2 ||
						answer == A_CLOSE_WITHOUT_BEFORE_PICS ||
						answer == A_CLOSE_WITHOUT_AFTER_PICS ||
						answer == A_CLOSE_WITHOUT_DETAILS ||
						answer == A_CLOSE_WITHOUT_PAYMENT) {
					view.askSendJobFinishedFeedbackEmail(buttonNr, theJob);
					return;
				} else if (answer == A_SEND_JOB_FINISHED_FEEDBACK_EMAIL_YES) {
					_sendJobFinishedFeedbackEmail = true;
				}
			}

			// Adds the live seconds since the last start. Example: last start 10:00:00 and now
			// 10:45:30 add 2730 seconds. The last start is then cleared.
			if (TimeLogging && !TimeSplit) {
				int duration = (int) ((Calendar.getInstance().getTime().getTime() - theJob.getTimeLastStart(false).getTime().getTime()) / 1000); // duration in seconds
				theJob.setTimeDurationElapse(theJob.getTimeDurationElapse() + duration);
				theJob.setTimeLastStart(null);
				saveJobTime = true;
				sendJobTime = true;
			}
			// With split durations a suspended job has no live interval, so its elapsed time is
			// folded into before-today instead.
			if (TimeLogging && TimeSplit) {
				if (theJob.getSubStatusID() != EnumSB.JobTaskStatuses.JobSubStatus_Suspended) {
					int duration = (int) ((Calendar.getInstance().getTime().getTime() - theJob.getTimeLastStart(false).getTime().getTime()) / 1000); // duration in seconds
					theJob.setTimeDurationElapse(theJob.getTimeDurationElapse() + duration);
				} else {
					theJob.setDurationBeforeToday(theJob.getDurationBeforeToday() + theJob.getTimeDurationElapse());
					theJob.setTimeDurationElapse(0);
				}
				saveJobTime = true;
				sendJobTime = true;
			}
		} else if (buttonNr == 3) {
			// Suspend. Without split durations the live time is added before the reason prompt.
			newSubStatusId = EnumSB.JobTaskStatuses.JobSubStatus_Suspended;
			newSubStatusName = "Suspended";
			if (TimeLogging && !TimeSplit) {
				int duration = (int) ((Calendar.getInstance().getTime().getTime() - theJob.getTimeLastStart(false).getTime().getTime()) / 1000); // duration in seconds
				theJob.setTimeDurationElapse(theJob.getTimeDurationElapse() + duration);
				theJob.setTimeLastStart(null);
				saveJobTime = true;
				sendJobTime = true;
			}
			// When notifications are on, a blank reason asks for one and ends this round; a given
			// reason is stored on the job.
			if (GC.JobSuspendedNotificationEnabled()) {
				if (StringUtilis.strIsEmptyOrWhiteSpace(answer_string)) {
					view.askSuspensionReason(buttonNr);
					return;
				} else
					theJob.SuspensionReason = answer_string;
			}
			// Split durations add the live time unless the job was finished, in which case elapsed
			// folds into before-today. Only the local save is flagged here.
			if (TimeLogging && TimeSplit) {
				int duration = (int) ((Calendar.getInstance().getTime().getTime() - theJob.getTimeLastStart(false).getTime().getTime()) / 1000); // duration in seconds
				if (theJob.getSubStatusID() != EnumSB.JobTaskStatuses.JobSubStatus_Finished) {
					theJob.setTimeDurationElapse(theJob.getTimeDurationElapse() + duration);
				} else {
					theJob.setDurationBeforeToday(theJob.getDurationBeforeToday() + theJob.getTimeDurationElapse());
					theJob.setTimeDurationElapse(0);
				}
				saveJobTime = true;
			}
		} else return;

		// The old substatus is kept for the time rules in the database runnable; any button other
		// than 1, 2 or 3 has already returned.
		final long oldSubstatus = theJob.getSubStatusID();

		// A negative target means no transition applies, for example arrive on a status outside
		// assigned, suspended or finished.
		if (newSubStatusId < 0) return;
		// Nothing is saved when both the id and the name already match.
		if (theJob.getSubStatusID() == newSubStatusId && newSubStatusName.equals(theJob.getSubStatusName())) return;
		// The send-only mode counts only for estimates on sales rep devices, and the job flag is
		// consumed on every pass that reaches here.
		final boolean DoNotChangeStatusAndDurationOnlySendWorkOrder = theJob.DoNotChangeStatusAndDurationOnlySendWorkOrder && GC.DeviceSalesRepAssigned() && theJob.isEstimate();
		theJob.DoNotChangeStatusAndDurationOnlySendWorkOrder = false;

		// The status is changed in memory, and the job is flagged for removal from the cached list
		// when its new status falls outside the current list filter.
		if (!DoNotChangeStatusAndDurationOnlySendWorkOrder) {
			theJob.setSubStatusID(newSubStatusId);
			theJob.setSubStatusName(newSubStatusName);
			int jobFilter = GC.getPrfInteger("VS_JT_LIST_FILTER", -1);
			jobFilter = JobListPresenter.correctFilter(jobFilter);
			boolean needDelete = !JTHelper.isJobInFilter(jobFilter, newSubStatusId);
			theJob.set_needDelete(needDelete);
		}
		// The flags are copied to finals because the runnable runs later and needs their current
		// values.
		final boolean shouldUpdateHourlyServicesFinal = _shouldUpdateHourlyServices;
		final boolean sendJobFeedbackForm = _sendJobFinishedFeedbackEmail;
		final boolean finalSendingReceipt = sendingReceipt;
		// Saving happens on the database thread; the UI refresh is posted back afterwards.
		GC.getAppController().postDBRunnable(new Runnable() {

			@Override
			public void run() {

				if (!DoNotChangeStatusAndDurationOnlySendWorkOrder) {
					// Saves the new substatus and passes the feedback email choice along.
					GC.getDBHelper().saveJobSubStatus(theJob, sendJobFeedbackForm);
					// On SB360 a job entering in progress stops the time tracker.
					if (GC.IsBackendSB360() && theJob.getSubStatusID() == EnumSB.JobTaskStatuses.JobSubStatus_InProgress) {
						TimeTracker.get().stopStracking();
					}
					// On SB360 with time cards, suspending or finishing records a time block for
					// each cached team member. The code is the first cached time code of type 3,
					// the time in is the job start (or now minus elapsed with split durations),
					// the time out is now, and the notes are the customer name or company - number
					// - summary.
					if (GC.IsBackendSB360() && GC.TimeCardsEnabled() && (theJob.getSubStatusID() == EnumSB.JobTaskStatuses.JobSubStatus_Suspended || theJob.getSubStatusID() == EnumSB.JobTaskStatuses.JobSubStatus_Finished)) {
						TimeCardBlock tcb = new TimeCardBlock(true, true);
						// A negative id taken from the current time marks the block as created
						// locally.
						tcb.setTimeBlockId(DateUtils.getTimeAsInt() * -1);
						// The loop stops at the first matching code; with none, the block keeps
						// its constructor defaults.
						for (TimeCardCode timeCardCode : (Vector<TimeCardCode>) GC.get_TimeCardCodesCash()) {
							if (timeCardCode.getTimeCodeType() == 3) {
								tcb.setTimeCodeId(timeCardCode.getTimeCodeId());
								tcb.setTimeCodeName(timeCardCode.getCodeName());
								break;
							}
						}
						if (!TimeSplit) {
							tcb.setDateTimeIn(theJob.getStartDateTime());
						} else {
							Calendar aCal = Calendar.getInstance();
							aCal.add(Calendar.SECOND, -theJob.getTimeDurationElapse());
							tcb.setDateTimeIn(aCal);
						}
						tcb.setDateTimeOut(Calendar.getInstance());
						tcb.setNotes(theJob.getCustomerName().length() != 0 ? theJob.getCustomerName() : (theJob.getCompanyName() + " - " + theJob.getJobNumText() + " - " + theJob.getSummary()));
						// The same block object is reused, with only the employee id changed
						// before each save.
						for (EmployeeMyTeam emt : (Vector<EmployeeMyTeam>) AppGlobal.getInstance().GC.get_TeamMembersCash()) {
							tcb.setEmployeeId(emt.getEmployeeID());
							AppGlobal.getInstance().GC.getDBHelper().saveTimeBlock360(tcb);
						}
					}
					// Time persistence. sendJobTime is recomputed: it is true for a split suspend,
					// for split or update-on-resume in progress, for finish, and for in progress
					// coming from assigned or finished.
					if (TimeLogging) {
						if (saveJobTime || sendJobTime) {
							sendJobTime = false;
							if (TimeSplit && theJob.getSubStatusID() == EnumSB.JobTaskStatuses.JobSubStatus_Suspended || ((TimeSplit || UpdateTimeOnResume) && theJob.getSubStatusID() == EnumSB.JobTaskStatuses.JobSubStatus_InProgress))
								sendJobTime = true;
							if (theJob.getSubStatusID() == EnumSB.JobTaskStatuses.JobSubStatus_Suspended && TimeSplit) {
								// A split suspend reports the total: elapsed plus before-today.
								theJob.setDuration(theJob.getTimeDurationElapse() + theJob.getDurationBeforeToday());
							}
							// Finish sets the start to the arrival time when one exists, otherwise
							// keeps the original start. The duration is the total. Example, split:
							// 1200 + 3600 = 4800 seconds.
							if (theJob.getSubStatusID() == EnumSB.JobTaskStatuses.JobSubStatus_Finished) {
								sendJobTime = true;
								if (theJob.getTimeArrive(true) == null)
									theJob.setNewStartDateTime(theJob.getStartDateTime());
								else
									theJob.setNewStartDateTime(theJob.getTimeArrive(true));
								if (!TimeSplit)
									theJob.setDuration(theJob.getTimeDurationElapse());
								else
									theJob.setDuration(theJob.getTimeDurationElapse() + theJob.getDurationBeforeToday());
							}
							// Values are swapped for the first save and then restored. In progress
							// from assigned or finished sends the stored duration as elapsed (no
							// split) or before-today (split, from assigned). The original values
							// are then saved locally without sending.
							int duration_old = theJob.getTimeDurationElapse();
							int durBToday_old = theJob.getDurationBeforeToday();
							if (theJob.getSubStatusID() == EnumSB.JobTaskStatuses.JobSubStatus_InProgress && (oldSubstatus == EnumSB.JobTaskStatuses.JobSubStatus_Assigned || oldSubstatus == EnumSB.JobTaskStatuses.JobSubStatus_Finished)) {
								sendJobTime = true;
								theJob.setNewStartDateTime(theJob.getTimeArrive(false));
								if (!TimeSplit)
									theJob.setTimeDurationElapse(theJob.getDuration());
								else if (oldSubstatus == EnumSB.JobTaskStatuses.JobSubStatus_Assigned)
									theJob.setDurationBeforeToday(theJob.getDuration());
							}
							// Sending also requires a start date and time.
							GC.getDBHelper().saveJobTimeOnLocation(theJob, (sendJobTime && theJob.getStartDateTime() != null));
							if (!TimeSplit)
								theJob.setTimeDurationElapse(duration_old);
							else if (oldSubstatus == EnumSB.JobTaskStatuses.JobSubStatus_Assigned)
								theJob.setDurationBeforeToday(durBToday_old);
							GC.getDBHelper().saveJobTimeOnLocation(theJob, false);
						}
						if (shouldUpdateHourlyServicesFinal) {
							// Hourly service quantities follow the final duration. Example: 5400 s
							// gives 5400/36 = 150, rounded to 150, /100 = 1.5 hours; 5000 s gives
							// 138.9, rounded to 139, which is 1.39.
							for (JobLine jl : theJob.JobLineItems) {
								if (jl.getLineType() == EnumSB.JobLineType.Service && jl.getChargeTypeId() == EnumSB.ChargeTypeId.Hourly) {
									// seconds to hours, rounded to two decimals
									jl.setQuantity(Math.round(theJob.getDuration() / 36.0) / 100.0);
									GC.getDBHelper().changeJobLine(jl, theJob, null);
								}
							}
						}
					}
				}
				// Work order on finish or in send-only mode. With receipts on, it is sent only
				// when an email was settled; with receipts off, it is sent with an empty email and
				// no contacts.
				if (theJob.getSubStatusID() == EnumSB.JobTaskStatuses.JobSubStatus_Finished || DoNotChangeStatusAndDurationOnlySendWorkOrder) {
					if (finalSendingReceipt) {
						if (sendWorkOrder) {
							GC.getDBHelper().sendWorkOrder(theJob, clientEmail2SaveAndSend, otherContacts);
						}
					} else {
						GC.getDBHelper().sendWorkOrder(theJob, "", null);
					}
				}
				// Clears the email state so the next finish starts clean.
				clientEmailOK = false;
				clientEmail2SaveAndSend = "";
				otherContacts = new Vector();
				// In TM mode the cached job list is synced here, and the list view is refreshed
				// afterwards on the main thread.
				if (GC.TM()) {
					SysLog.print(":: deleteJobFromList");
					deleteJobFromList();
				}
				GC.recountJobs();
				GC.getAppController().postMainRunnable(new Runnable() {

					@Override
					public void run() {
						gotoJob();
						if (GC.TM()) {
							SysLog.print(":: refreshJobListView");
							GC.refreshJobListView();
						}
					}
				});
			}
		});

	}

	/**
	 * Counts reminder knowledge-base items for the job: equipment items for its line parts, plus
	 * reminder items for the customer, the job's equipment and its location. The view is told the
	 * count only when it is above zero. All lookups run on the database thread.
	 */
	private void displayKBReminders() {
		GC.getAppController().postDBRunnable(new Runnable() {

			@Override
			public void run() {
				if (theJob == null)
					return;

				// The leading "0" keeps the id list well formed with no lines; parts 7 and 9 give
				// "0,7,9".
				String equipIDs = "0";
				for (int i=0; i<theJob.JobLineItems.size(); i++){
					JobLine jl = theJob.JobLineItems.elementAt(i);
					equipIDs += ","+jl.getPartId();
				}
				Vector vKB = new Vector();
				// Items from this helper are added without the isReminder filter used below.
				Vector vEquipKBItems = GC.getDBHelper().getKBItemsFromDB(0, 0, equipIDs, true);
				if (vEquipKBItems != null){
					vKB.addAll(vEquipKBItems);
				}

                try{
                    // A failure in any of the three lookups skips the rest but keeps what was
                    // gathered so far.
                    Vector vCustomerKBItems = GC.getDBHelper().dbService().getEnitiesDB(KBItem.getSelectByCustomerId(theJob.getCustomerID()), KBItem.class, null);
                    for (Object itemObj : vCustomerKBItems){
                        KBItem item = (KBItem) itemObj;
                        if (!item.isReminder()) continue;
                        vKB.add(item);
                    }

                    // Equipment items are looked up by the job's equipment id.
                    final KBItemsDBParam dbParamResourceEquipment = new KBItemsDBParam();
                    dbParamResourceEquipment.setId(theJob.getOSEquipID());
                    dbParamResourceEquipment.setType(EnumSB.KBItemType.Equipment);

                    for (KBItem item : GC.getDBHelper().dbService().getEnityList(KBItem.class, dbParamResourceEquipment.getSelectSQL())) {
                        if (!item.isReminder()) continue;
                        vKB.add(item);
                    }

                    // Location items are looked up by the job's location id.
                    final KBItemsDBParam dbParamOTContact = new KBItemsDBParam();
                    dbParamOTContact.setId(theJob.getLocationId());
                    dbParamOTContact.setType(EnumSB.KBItemType.Location);

                    for (KBItem item : GC.getDBHelper().dbService().getEnityList(KBItem.class, dbParamOTContact.getSelectSQL())) {
                        if (!item.isReminder()) continue;
                        vKB.add(item);
                    }

                }catch (Exception e){
                    e.printStackTrace();
                }

                if(!OtherUtils.vempty(vKB)){
                    final int count = vKB.size();
                    GC.getAppController().postMainRunnable(new Runnable() {

                        @Override
                        public void run() {
                            view.showKBReminder(count);
                        }
                    });
                }

            }
        });
    }

    /**
     * Moves an estimate into editing by setting in progress. Sales rep devices and jobs already in
     * progress are ignored. Unlike the status flow, it refreshes only the buttons and title, not
     * the full job view.
     */
    @Override
    public void estimateToEditMode() {
        if (theJob == null) return;
        if (GC.DeviceSalesRepAssigned()) return;

        final String newSubS = EnumSB.JobTaskStatuses.getInProgressStatusName(GC.IsBackendSB360() ? StateFragment.Backend.SB360 : StateFragment.Backend.CEO);
        if (theJob.getSubStatusID() == EnumSB.JobTaskStatuses.JobSubStatus_InProgress) return;
		theJob.setSubStatusID(EnumSB.JobTaskStatuses.JobSubStatus_InProgress);
		theJob.setSubStatusName(newSubS);
		int jobFilter = GC.getPrfInteger("VS_JT_LIST_FILTER", -1);
		jobFilter = JobListPresenter.correctFilter(jobFilter);
		// The same list-filter rule as the status change decides removal from the cached list.
		boolean needDelete = !JTHelper.isJobInFilter(jobFilter, EnumSB.JobTaskStatuses.JobSubStatus_InProgress);
		theJob.set_needDelete(needDelete);

		GC.getAppController().postDBRunnable(new Runnable() {
			@Override
			public void run() {
				GC.getDBHelper().saveJobSubStatus(theJob, false);
				if (GC.TM()) {
					SysLog.print(":: deleteJobFromList");
					deleteJobFromList();
				}
				GC.recountJobs();
				GC.getAppController().postMainRunnable(new Runnable() {

					@Override
					public void run() {
						refreshJobChangeStatusMenu();
						view.setTitleStatusArrows(theJob);
						if (GC.TM()) {
							SysLog.print(":: refreshJobListView");
							GC.refreshJobListView();
						}
					}
				});
			}
		});
	}

	/**
	 * Custom field screens are never auto-refreshed here; other views refresh on the main thread.
	 */
	public void initiateScreenDataRefresh() {
		if (meIsInState == JOB_CUSTOM_FIELDS) return;
		GC.getAppController().postMainRunnable(new Runnable() {
			@Override
			public void run() {
				view.doCurrentRefresh();
			}
		});
	}

	/**
	 * Re-reads the selected id before refreshing, so a selection changed elsewhere is picked up.
	 */
	public void forceJobRefresh() {
		this.jobID = GC.getSelectedJobId();
		GC.getAppController().postMainRunnable(new Runnable() {
			@Override
			public void run() {
				view.doCurrentRefresh();
			}
		});
	}

	/**
	 * An invalid session starts a relogin and sets reloginOn, which turns onRefresh into a no-op.
	 * Otherwise it restores the selected id, clears closePSList and registers this presenter with
	 * GC, which onSaveState undoes.
	 */
	@Override
	public void onRestoreState() {
		reloginOn = false;
		if (!GC.checkSession()) {
			GC.relogin(-1, false);
			reloginOn = true;
			return;
		}

		this.jobID = GC.getSelectedJobId();
		if (GC.closePSList) {
			GC.closePSList = false;
		}

		GC.setJobPresenter(this);
	}

	/**
	 * Only looks the job up when none is held, so an in-memory edited job is kept.
	 */
	@Override
	public void restoreCurrentJob() {
		if (theJob == null) {
			theJob = GC.findJob(jobID);
			SysLog.print("JobPresenter=> restoreCurrentJob. " + OtherUtils.printObject(theJob, "theJob"));
		}
	}

	/**
	 * Stores the tab and the job id for restoration and unregisters the presenter.
	 */
	@Override
	public void onSaveState() {
		GC.saveLastState(meIsInState);
		GC.putSelectedJobId(jobID);
		GC.setJobPresenter(null);
	}

	/**
	 * Validates before saving or submitting; the first failure is shown and false returned. A
	 * plain save (saveEvent true) skips the customer, location, contact, duration, order type, job
	 * type, sales rep and tax checks. A missing start date is allowed only on SB360 with any-time
	 * jobs, and a blank summary fails on every backend except PBT.
	 */
	private boolean checkJob(boolean saveEvent) {
		if (theJob == null) return false;

		// showJobNotSaved reasons: 1 customer, 2 location, 3 contact, 4 date, 5 duration, 6 summary,
		// 7 order type, 8 job type 1, 10 team, 11 sales rep, 12 tax code
		if (!saveEvent && theJob.getCustomerID() == 0) {
			view.showJobNotSaved(EnumSB.NewJobNotSavedReason.Customer, theJob);
			return false;
		} else if (!saveEvent && theJob.getLocationId() == 0) {
			view.showJobNotSaved(EnumSB.NewJobNotSavedReason.Location, theJob);
			return false;
		} else if (!saveEvent && theJob.getContactId() == 0) {
			view.showJobNotSaved(EnumSB.NewJobNotSavedReason.Contact, theJob);
			return false;
		} else if (theJob.getStartDateTime() == null) {
			if (!GC.IsBackendSB360() || !GC.allowAnyTimeJobs()) {
				view.showJobNotSaved(EnumSB.NewJobNotSavedReason.StartDateTime, theJob);
				return false;
			}
		}
		// Duration and summary are checked outside PBT; order type and job type 1 are checked only
		// on PBT.
		if (!GC.IsBackendPBT()) {
			if (!saveEvent && theJob.getDuration() < 0) {
				view.showJobNotSaved(EnumSB.NewJobNotSavedReason.Duration, theJob);
				return false;
			}
			if (StringUtilis.strIsEmptyOrWhiteSpace(theJob.getSummary())) {
				view.showJobNotSaved(EnumSB.NewJobNotSavedReason.Subject, theJob);
				return false;
			}
		}
		if (GC.IsBackendPBT()) {
			if (!saveEvent && StringUtilis.strIsEmptyOrWhiteSpace(theJob.getOrderType())) {
				view.showJobNotSaved(EnumSB.NewJobNotSavedReason.OrderType, theJob);
				return false;
			}
			if (!saveEvent && theJob.getJobType1Id() <= 0) {
				view.showJobNotSaved(EnumSB.NewJobNotSavedReason.JobType, theJob);
				return false;
			}
		}

		// Estimates need a sales rep when the setting requires one.
		if (!saveEvent && theJob.isEstimate() && GC.isSalesRepRequiredForEstimates() && theJob.getSalesRepId() == 0) {
			view.showJobNotSaved(EnumSB.NewJobNotSavedReason.SalesRepRequired, theJob);
			return false;
		}
		// Tax model type 1 with a calculation type other than 2 needs a tax code id of at least 1
		// on every line.
		if (!saveEvent && CoreApplication.get().requestService(DeviceSettingService.class).getTaxModelType() == 1) {
			if (theJob.getTaxCalculationType() != 2) {
				for (JobLine jobLine : theJob.JobLineItems) {
					if (jobLine.getTaxCodeId() < 1) {
						view.showJobNotSaved(EnumSB.NewJobNotSavedReason.AllJobLinesMustHaveTaxSet, theJob);
						return false;
					}
				}
			}
		}

		return true;
	}

	/**
	 * Supervisor edits need a start date and a team id above 0.
	 */
	private boolean checkSupervisorJob() {
		if (theJob == null) return false;

		if (theJob.getStartDateTime() == null) {
			view.showJobNotSaved(EnumSB.NewJobNotSavedReason.StartDateTime, theJob);
			return false;
		}
		if (theJob.getTeamId() <= 0) {
			view.showJobNotSaved(EnumSB.NewJobNotSavedReason.Team, theJob);
			return false;
		}
		return true;
	}

	/**
	 * A plain save runs the reduced checks, saves on the database thread and re-renders the job.
	 */
	@Override
	public void onWantsSaveJob() {
		if (!checkJob(true)) return;

		GC.getAppController().postDBRunnable(new Runnable() {

			@Override
			public void run() {
				GC.getDBHelper().saveNewJob(theJob);
				GC.getAppController().postMainRunnable(new Runnable() {

					@Override
					public void run() {
						gotoJob();
						if (GC.TM()) {
							SysLog.print(":: onWantsSaveJob - refreshJobListView");
							GC.refreshJobListView();
						}
					}
				});
			}
		});
	}

	/**
	 * Saved jobs outside estimate edit mode use the supervisor checks and confirm with assignMe
	 * false and sendToCustomer true. Others get the full checks, with assign offered only on team
	 * devices without a sales rep and the send option hidden for sales reps.
	 */
	@Override
	public void onWantsSubmitJob() {
		if (theJob.getJobID() >= 0 && theJob.inEstimateEditMode == false) {
			if (!checkSupervisorJob()) return;
			view.confirmSubmitJob(theJob, false, true);
		} else {
			if (!checkJob(false)) return;
			view.confirmSubmitJob(theJob, !GC.DeviceSalesRepAssigned() && GC.DeviceTeamAssigned(), !GC.DeviceSalesRepAssigned());
		}
	}

	/**
	 * Supervisor edits ask about a notification only when confirmation emails are on, the job is
	 * assigned, and the team, start or substatus changed. The reply arrives through
	 * onShouldSendJobNotification.
	 */
	@Override
	public void onConfirmedSubmitJob(final boolean assignMe, final boolean sendToCustomer) {
		if (theJob.inSupervisorEditMode) {
			if (GC.JobConfirmationEmailsEnabled() && theJob.getSubStatusID() == EnumSB.JobTaskStatuses.JobSubStatus_Assigned && (theJob.isTeamChanged() || theJob.isStartDateTimeChanged() || theJob.isSubstatusChanged()))
				view.askShouldSendJobNotification(theJob.getCustomerName(), assignMe, sendToCustomer);
			else
				onConfirmedSubmitJob(assignMe, sendToCustomer, false);
		} else
			onConfirmedSubmitJob(assignMe, sendToCustomer, false);
	}

	public void onShouldSendJobNotification(final boolean assignMe, final boolean sendToCustomer, final boolean sendNotification) {
		onConfirmedSubmitJob(assignMe, sendToCustomer, sendNotification);
	}

	/**
	 * The flags are stored on the job for the save. Before submitting, a supervisor-suspended
	 * regular job asks for a reason through pseudo button 98. Sending to the customer without a
	 * valid email asks through pseudo button 99.
	 */
	@Override
	public void onConfirmedSubmitJob(final boolean assign_me, final boolean send_to_customer, final boolean sendNotification) {
		theJob.assign_me = assign_me;
		theJob.send_to_customer = send_to_customer;
		theJob.saveTeamAndStatus = GC.DeviceSalesRepAssigned();

		if (GC.JobSuspendedNotificationEnabled() && theJob.getJobID() > 0 && theJob.inSupervisorEditMode && theJob.isRegular() && theJob.isSubstatusChanged() && theJob.getSubStatusID() == EnumSB.JobTaskStatuses.JobSubStatus_Suspended) {
			view.askSuspensionReason(PseudoStatusButtonJustWantSuspensionReason);
			return;
		}

		// The email check uses CEO rules when the backend is CEO, otherwise SB360 rules.
		if (send_to_customer && (StringUtilis.strIsEmptyOrWhiteSpace(theJob.getEmail()) || !StringHelper.isEmailAddress(theJob.getEmail(), GC.IsBackendServiceCEO() ? StateFragment.Backend.CEO : StateFragment.Backend.SB360))) {
			view.askClientEmail(PseudoStatusButtonJustWantEmail);
			return;
		}
		// Submits right away only when neither prompt was needed.
		submitJobNow(sendNotification);

	}

	/**
	 * A provided email is stored on the job, if any, and the job is submitted with notification
	 * false. Not provided asks again, looping until an email is given. Other codes do nothing.
	 */
	@Override
	public void onConfirmedEmail(int buttonNr, final String email) {
		if (buttonNr == A_CLOSE_EMAIL_PROVIDED) {
			if (theJob != null)
				theJob.setEmail(email);
			submitJobNow(false);
		}
		if (buttonNr == A_CLOSE_EMAIL_NOT_PROVIDED) {
			view.askClientEmail(PseudoStatusButtonJustWantEmail);
			return;
		}
	}

	/**
	 * Won/lost submit uses the full checks before confirming.
	 */
	@Override
	public void onWantsSubmitWonLostEstimate() {
		if (!checkJob(false)) return;
		view.confirmSubmitWonLostEstimate();
	}

	/**
	 * Records the won or lost result, recounts and re-renders the job; with no job it only logs.
	 */
	@Override
	public void onConfirmedSubmitWonLostEstimate() {
		GC.getAppController().postDBRunnable(new Runnable() {

			@Override
			public void run() {
				if (theJob == null) {
					SysLog.print("onConfirmedSubmitWonLostEstimate thejob==null!!??");
					return;
				}
				GC.getDBHelper().wonLostEstimate(theJob);
				GC.recountJobs();
				GC.getAppController().postMainRunnable(new Runnable() {

					@Override
					public void run() {
						gotoJob();
						if (GC.TM()) {
							SysLog.print(":: onConfirmedSubmitWonLostEstimate - refreshJobListView");
							GC.refreshJobListView();
						}
					}
				});
			}
		});
	}

	/**
	 * Chooses the save by job id and mode. A saved estimate in edit mode updates the estimate. A
	 * saved supervisor or sales rep edit updates accordingly. A new job (id below 0) is marked
	 * submitted, saved and submitted. Anything else, such as id 0 with no edit mode, is logged
	 * with the caller's stack trace and the view is not refreshed.
	 */
	private void submitJobNow(final boolean sendJobNotification) {
		String _a = "";
		try {
			// The trace is captured on the calling thread, so the log shows who requested the
			// submit.
			Exception em = new Exception("StackTrace");
			_a = CFUtils.printStackTrace(em);
		} catch (Exception e) {
		}
		final String finalUnknownActionTrace = _a;
		GC.getAppController().postDBRunnable(new Runnable() {

			@Override
			public void run() {
				if (theJob == null) {
					SysLog.print("submitJobNow thejob==null!!??");
					return;
				}
				boolean ok = true;

				// The contact's email is updated too; a failure there is ignored.
				if (theJob.getJobID() > 0 && theJob.isEstimate() && theJob.inEstimateEditMode) {
					theJob.saveTeamAndStatus = false;
					GC.getDBHelper().updateEstimate(theJob, true);
					GC.recountJobs();
					try {
						GC.getDBHelper().dbService().executePlainSQL(CeoContact.getEmailUpdateSQL(theJob.getContactId(), theJob.getEmail()));
					} catch (Exception ex) {
					}
				} else if (theJob.getJobID() > 0 && (theJob.inSupervisorEditMode || theJob.inSalesRepNormalEditMode)) {
					// A job can be in both modes, in which case both updates run.
					if (theJob.inSupervisorEditMode) {
						GC.getDBHelper().updateSupervisorJob(theJob, sendJobNotification);
						theJob._cancelattionReason = null;
					}
					if (theJob.inSalesRepNormalEditMode)
						GC.getDBHelper().updateSalesRepJob(theJob);
					GC.recountJobs();

                } else if (theJob.getJobID() < 0) {
                    // Sales rep devices adjust the status before saving. Team assignment allowed,
                    // a regular active or pending job and a team give status 2 and substatus 1
                    // with the names set alongside. Otherwise the team, substatus and assign flag
                    // are cleared, and the job gets status 4 if regular active or pending, or
                    // status 5 if an estimate.
                    theJob.setSubmited(true);

                    if (GC.DeviceSalesRepAssigned()) {
                        if (GC.AllowAssignTeamsSalesRep() && theJob.isRegularActiveOrPending() && theJob.getTeamId() > 0) {
                            theJob.setStatusID(2L);
                            theJob.setStatusName("Active Job");
                            theJob.setSubStatusID(1L);
                            theJob.setSubStatusName("Assigned");
                        } else
                        { // In this case status and substatus should be deleted
                            theJob.assign_me = false;
                            theJob.saveTeamAndStatus = false;
                            theJob.setTeamId(0L);
                            theJob.setSubStatusID(0L);
                            theJob.setSubStatusName("");
                            if (theJob.isRegularActiveOrPending()) {
                                theJob.setStatusID(4L);
                                theJob.setStatusName("Pending Job");
                            }
                            if (theJob.isEstimate()) {
                                theJob.setStatusID(5L);
                                theJob.setStatusName("Open %EST%");
                            }
                        }
                        try {
                            GC.getDBHelper().dbService().executePlainSQL(theJob.getUpdateSubStatus(theJob.getSubStatusID(), theJob.getSubStatusName()));
                            GC.getDBHelper().dbService().executePlainSQL(theJob.getUpdateStatus(theJob.getStatusID(), theJob.getStatusName()));
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                    // The save comes before the contact email update and the submit call.
                    GC.getDBHelper().saveNewJob(theJob);
                    try {
                        GC.getDBHelper().dbService().executePlainSQL(CeoContact.getEmailUpdateSQL(theJob.getContactId(), theJob.getEmail()));
                    } catch (Exception ex) {
                    }
                    GC.getDBHelper().submitNewJob(theJob);
                } else {
                    SysLog.print(":: submitJobNow - unknown action !!!!!", true, false);
                    SysLog.print("jobid=" + theJob.getJobID() + " theJob.isEstimate()=" + theJob.isEstimate()
                            + " theJob.inEstimateEditMode=" + theJob.inEstimateEditMode
                            + " theJob.inSupervisorEditMode=" + theJob.inSupervisorEditMode
                            + " theJob.inSalesRepNormalEditMode=" + theJob.inSalesRepNormalEditMode, false, true);
                    try {
                        if (finalUnknownActionTrace != null)
                            SysLog.print(finalUnknownActionTrace, false, true);
                    } catch (Exception ex) {
                    }
                    ok = false;
                }

				// Only a recognised action refreshes the view and calls the onJobSubmit hook.
				if (ok) {
					GC.getAppController().postMainRunnable(new Runnable() {

						@Override
						public void run() {
							gotoJob();
							onJobSubmit();
							if (GC.TM()) {
								SysLog.print(":: submitJobNow - refreshJobListView");
								GC.refreshJobListView();
							}
						}
					});
				}
			}
		});
	}

	/**
	 * Asks before the web refresh.
	 */
	@Override
	public void onWantsRefreshCLC() {
		view.confirmCLCRefresh();
	}

	/**
	 * Runs GC's web read on the web-service thread, then re-renders the held job. The offline
	 * notice appears when GC reports errors.
	 */
	@Override
	public void onConfirmedRefreshCLC() {
		view.showCLCProgress();

		GC.getAppController().postWSRunnable(new Runnable() {

			@Override
			public void run() {
				GC.getDBHelper().readProdsServsKitsZPCLCFromWeb(true, true, false, false);

				GC.getAppController().postMainRunnable(new Runnable() {

					@Override
					public void run() {
						view.setJobData(theJob);
						view.hideCLCProgress();
						if (!GC.isOnlineNoErrors())
							view.showOffline();
					}
				});
			}
		});
	}

	/**
	 * Switches the presenter to another job id and reloads it; the list view is refreshed first in
	 * TM mode.
	 */
	@Override
	public void onTakeToJobById(long jobId) {
		setCurrentJobID(jobId);
		if (GC.TM())
			GC.refreshJobListView();
		onRefresh();
	}

	/**
	 * The three selectors work only for created jobs. They write the preferences the selection
	 * screen reads: the item type, list mode, customer id (0 when picking a customer, the job's
	 * customer otherwise) and an empty filter. In TM mode no state change is made here.
	 */
	@Override
	public void onSelectCustomer(boolean listMode) {
		if (theJob == null) return;
		if (!theJob.isCreated()) return;

		GC.putPrfInteger("VS_JOB_CUSTOMER_LIST_TYPE", EnumSB.NewJobClientType.ItemCustomer);
		GC.putPrfBoolean("VS_JOB_CUSTOMER_LIST_MODE", listMode);
		GC.putPrfLong("VS_JOB_CUSTOMER_LIST_CUSTOMER_ID", 0L);
		GC.putPrfString("VS_JOB_CUSTOMER_LIST_FILTER", "");
		if (!GC.TM()) GC.showState(GlobalController.STATE_JOB_SELECT_CUSTOMER);
	}

	@Override
	public void onSelectLocation(boolean listMode) {
		if (theJob == null) return;
		if (!theJob.isCreated()) return;

		GC.putPrfInteger("VS_JOB_CUSTOMER_LIST_TYPE", EnumSB.NewJobClientType.ItemLocation);
		GC.putPrfBoolean("VS_JOB_CUSTOMER_LIST_MODE", listMode);
		GC.putPrfLong("VS_JOB_CUSTOMER_LIST_CUSTOMER_ID", theJob.getCustomerID());
		GC.putPrfString("VS_JOB_CUSTOMER_LIST_FILTER", "");
		if (!GC.TM()) GC.showState(GlobalController.STATE_JOB_SELECT_CUSTOMER);
	}

	@Override
	public void onSelectContact(boolean listMode) {
		if (theJob == null) return;
		if (!theJob.isCreated()) return;

		GC.putPrfInteger("VS_JOB_CUSTOMER_LIST_TYPE", EnumSB.NewJobClientType.ItemContact);
		GC.putPrfBoolean("VS_JOB_CUSTOMER_LIST_MODE", listMode);
		GC.putPrfLong("VS_JOB_CUSTOMER_LIST_CUSTOMER_ID", theJob.getCustomerID());
		GC.putPrfString("VS_JOB_CUSTOMER_LIST_FILTER", "");
		if (!GC.TM()) GC.showState(GlobalController.STATE_JOB_SELECT_CUSTOMER);
	}

	/**
	 * Blank ids are ignored. The PDF URL is built from the id, downloaded on the web-service
	 * thread under doc_name, and opened on the main thread.
	 */
	@Override
	public void onDocumentPreview(String documentguid, String doc_name) {
		if (theJob == null) return;
		if (StringUtilis.strIsEmptyOrWhiteSpace(documentguid)) return;
		final String guid = documentguid;
		SysLog.print("onDocumentPreview guid=" + guid);
		view.showDownloadProgress();

		final String theURL = "" + GetFormPDFWSParam.getUrl(guid, GC);
		final String saveAs = doc_name;

		GC.getAppController().postWSRunnable(new Runnable() {
			@Override
			public void run() {
				final String path = GC.getWSP().downloadFile(theURL, saveAs);
				GC.getAppController().postMainRunnable(new Runnable() {
					@Override
					public void run() {
						view.hideDownloadProgress();
						GC.getAppController().openKnownFile(path, EnumSB.KnowFilesToOpen.PDF);
					}
				});
			}
		});
	}

	/**
	 * Asks the server for the latest document: the JSON field "Data" holds the address passed to
	 * downloadFile. On failure the exception is printed and path stays null. The progress
	 * indicator is hidden in every case, since the main post follows the try.
	 */
	public void onLatestDocumentPreview(long jobId, String saveAs) {
		SysLog.print("onLatestDocumentPreview jobId=" + jobId);
		view.showDownloadProgress();

		GC.getAppController().postWSRunnable(new Runnable() {
			// A field rather than a local so the inner runnable can read a value set after it was
			// declared.
			private String path;

			@Override
			public void run() {
				final String theURL = GetFormPDFWSParam.getUrlForLatest(jobId, GC);
				Request request = new Request.Builder()
						.url(theURL).build();
				// try-with-resources closes the response even when parsing fails.
				try (Response response = AndroidWebService.HttpClient.newCall(request).execute()) {
					JSONObject json = new JSONObject(response.body().string());
					path = GC.getWSP().downloadFile(json.getString("Data"), saveAs);
				} catch (Exception e) {
					e.printStackTrace();
				}
				GC.getAppController().postMainRunnable(new Runnable() {
					@Override
					public void run() {
						view.hideDownloadProgress();
						GC.getAppController().openKnownFile(path, EnumSB.KnowFilesToOpen.PDF);
					}
				});
			}
		});

	}

	/**
	 * Remembers the current job, filters history by the job's location starting at page 0, clears
	 * the history cache and shows the history list.
	 */
	@Override
	public void onJobHistory() {
		if (theJob == null) return;
		GC.putLastNormalSelectedJobId(GC.getSelectedJobId());
		GC.putPrfLong("PRF_VS_JT_LIST_FILTER_LOC_ID", theJob.getLocationId());
		GC.putPrfInteger("PRF_VS_JT_LIST_FILTER_PAGE", 0);
		GC.clearJobsHistoryCache();
		GC.showState(GlobalController.STATE_JOB_LIST_HISTORY);
	}

	/**
	 * Hook for subclasses, called in gotoJob just before setJobData.
	 */
	protected void beforeSettingJobData() {
	}

	/**
	 * Hook for subclasses, called after a successful submitJobNow has re-rendered the job.
	 */
	public void onJobSubmit() {
	}
}
