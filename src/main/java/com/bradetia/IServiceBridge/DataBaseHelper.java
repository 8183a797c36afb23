/*
 * Keeps the app's local database and its queue of pending server operations. It opens, creates or
 * purges the schema according to version preferences, loads and saves entities through DBService,
 * and turns each local edit into an Upload row that the background service sends later. Most write
 * methods follow one order: update the local row, mark the entity dirty, build a request string
 * with a WSParam helper, then queue an Upload through executeUpload, which posts the insert to the
 * DB thread. Web refreshes of jobs, tasks, time cards and paged reference data fill shared fields
 * on a worker thread and hand them to a DB-thread runnable that saves them. Local records get
 * temporary negative ids: minus the count of existing negative ids plus one, then minus the
 * current time as an int; *Temp link rows pair them with their later server ids.
 */
package com.bradetia.IServiceBridge;

import com.bradetia.DebugVars;
import com.bradetia.IServiceBridge.data.entity.CLCTemp;
import com.bradetia.IServiceBridge.data.entity.CeoContact;
import com.bradetia.IServiceBridge.data.entity.CeoCustomer;
import com.bradetia.IServiceBridge.data.entity.CeoCustomerCustomFields;
import com.bradetia.IServiceBridge.data.entity.CeoCustomerNotes;
import com.bradetia.IServiceBridge.data.entity.CeoLocation;
import com.bradetia.IServiceBridge.data.entity.CeoLocationNotes;
import com.bradetia.IServiceBridge.data.entity.CeoNoteCodes;
import com.bradetia.IServiceBridge.data.entity.CompanyBranch;
import com.bradetia.IServiceBridge.data.entity.CompanyProfile;
import com.bradetia.IServiceBridge.data.entity.CustomField;
import com.bradetia.IServiceBridge.data.entity.CustomFieldValue;
import com.bradetia.IServiceBridge.data.entity.CustomerCustomField;
import com.bradetia.IServiceBridge.data.entity.CustomerCustomFieldValue;
import com.bradetia.IServiceBridge.data.entity.CustomerSubType;
import com.bradetia.IServiceBridge.data.entity.Employee;
import com.bradetia.IServiceBridge.data.entity.EmployeeMyTeam;
import com.bradetia.IServiceBridge.data.entity.EquipmentCondition;
import com.bradetia.IServiceBridge.data.entity.EquipmentFieldName;
import com.bradetia.IServiceBridge.data.entity.EquipmentHistory;
import com.bradetia.IServiceBridge.data.entity.EquipmentItem;
import com.bradetia.IServiceBridge.data.entity.EquipmentItemTemp;
import com.bradetia.IServiceBridge.data.entity.EquipmentStatus;
import com.bradetia.IServiceBridge.data.entity.EquipmentSubstatus;
import com.bradetia.IServiceBridge.data.entity.FormJson;
import com.bradetia.IServiceBridge.data.entity.FormsDataD;
import com.bradetia.IServiceBridge.data.entity.FormsDataH;
import com.bradetia.IServiceBridge.data.entity.GenDoc;
import com.bradetia.IServiceBridge.data.entity.Job;
import com.bradetia.IServiceBridge.data.entity.JobAttachment;
import com.bradetia.IServiceBridge.data.entity.JobCategory;
import com.bradetia.IServiceBridge.data.entity.JobEquipment;
import com.bradetia.IServiceBridge.data.entity.JobLine;
import com.bradetia.IServiceBridge.data.entity.JobLineTemp;
import com.bradetia.IServiceBridge.data.entity.JobPartGroupPrice;
import com.bradetia.IServiceBridge.data.entity.JobPartPriceGroup;
import com.bradetia.IServiceBridge.data.entity.JobPayed;
import com.bradetia.IServiceBridge.data.entity.JobSubStatus;
import com.bradetia.IServiceBridge.data.entity.JobTenderTemp;
import com.bradetia.IServiceBridge.data.entity.KBItem;
import com.bradetia.IServiceBridge.data.entity.Kit;
import com.bradetia.IServiceBridge.data.entity.KitInstance;
import com.bradetia.IServiceBridge.data.entity.KitInstanceTemp;
import com.bradetia.IServiceBridge.data.entity.KitItem;
import com.bradetia.IServiceBridge.data.entity.LocationContact;
import com.bradetia.IServiceBridge.data.entity.LocationInfo;
import com.bradetia.IServiceBridge.data.entity.Log;
import com.bradetia.IServiceBridge.data.entity.MarketingCode;
import com.bradetia.IServiceBridge.data.entity.NotesTemplate;
import com.bradetia.IServiceBridge.data.entity.OrderType;
import com.bradetia.IServiceBridge.data.entity.Payment;
import com.bradetia.IServiceBridge.data.entity.Photo;
import com.bradetia.IServiceBridge.data.entity.PriceLevel;
import com.bradetia.IServiceBridge.data.entity.Product;
import com.bradetia.IServiceBridge.data.entity.QuestionAssociation;
import com.bradetia.IServiceBridge.data.entity.ServConLine;
import com.bradetia.IServiceBridge.data.entity.ServConLineEquip;
import com.bradetia.IServiceBridge.data.entity.ServConLinePS;
import com.bradetia.IServiceBridge.data.entity.Service;
import com.bradetia.IServiceBridge.data.entity.Task;
import com.bradetia.IServiceBridge.data.entity.TaskAssignee;
import com.bradetia.IServiceBridge.data.entity.TaskStatus;
import com.bradetia.IServiceBridge.data.entity.TaskSubstatus;
import com.bradetia.IServiceBridge.data.entity.TaskTaskAssignee;
import com.bradetia.IServiceBridge.data.entity.TaskToCustomerLink;
import com.bradetia.IServiceBridge.data.entity.TaskToJobLink;
import com.bradetia.IServiceBridge.data.entity.TaxCode;
import com.bradetia.IServiceBridge.data.entity.Team;
import com.bradetia.IServiceBridge.data.entity.Tender;
import com.bradetia.IServiceBridge.data.entity.ThirdPartyBiller;
import com.bradetia.IServiceBridge.data.entity.TimeCardBlock;
import com.bradetia.IServiceBridge.data.entity.TimeCardBlockTemp;
import com.bradetia.IServiceBridge.data.entity.TimeCardCode;
import com.bradetia.IServiceBridge.data.entity.TimeCardDay;
import com.bradetia.IServiceBridge.data.entity.TimeCardRole;
import com.bradetia.IServiceBridge.data.entity.ToDo;
import com.bradetia.IServiceBridge.data.entity.Upload;
import com.bradetia.IServiceBridge.data.entity.ZipCodeZone;
import com.bradetia.IServiceBridge.data.entity.Zone;
import com.bradetia.IServiceBridge.data.entity.ZonePricing;
import com.bradetia.ServiceBridge.customaction.CustomAction;
import com.bradetia.ServiceBridge.equipment.entity.EquipmentItemCategory;
import com.bradetia.ServiceBridge.equipment.entity.EquipmentItemModel;
import com.bradetia.ServiceBridge.equipment.serviceschedule.entity.ServiceSchedule;
import com.bradetia.ServiceBridge.equipment.serviceschedule.entity.ServiceScheduleItem;
import com.bradetia.ServiceBridge.equipment.serviceschedule.entity.ServiceScheduleKitInstance;
import com.bradetia.ServiceBridge.taskreminder.TaskReminder;
import com.bradetia.SysLog;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Vector;
import com.bradetia.ServiceBridge.timesheets.TimeSheet;
import com.bradetia.ServiceBridge.timesheets.TimeSheetEntry;
import com.bradetia.ServiceBridge.timesheets.TimeSheetEntryCode;
import com.bradetia.ServiceBridge.timesheets.TimeSheetEntryCodeSQLiteEntityPropertyMap;
import com.bradetia.ServiceBridge.timesheets.TimeSheetEntrySQLiteEntityPropertyMap;
import com.bradetia.ServiceBridge.timesheets.TimeSheetEntryTag;
import com.bradetia.ServiceBridge.timesheets.TimeSheetEntryTagSQLiteEntityPropertyMap;
import com.bradetia.ServiceBridge.timesheets.TimeSheetSQLiteEntityPropertyMap;
import com.bradetia.core.sqlite.SQLiteEntityPropertyMap;
import com.bradetia.core.sqlite.SQLiteQueryBuilder;
import com.bradetia.IServiceBridge.data.object.JobsDBParam;
import com.bradetia.IServiceBridge.data.object.CeoContactWSParam;
import com.bradetia.IServiceBridge.data.object.CeoCustomerCustomFieldsWSParam;
import com.bradetia.IServiceBridge.data.object.CeoCustomerNotesWSParam;
import com.bradetia.IServiceBridge.data.object.CeoLocationNotesWSParam;
import com.bradetia.IServiceBridge.data.object.JobsWSParam;
import com.bradetia.IServiceBridge.data.object.SystemWSParam;
import com.bradetia.IServiceBridge.data.object.TasksWSParam;
import com.bradetia.IServiceBridge.iservice.IStatement;
import com.bradetia.IServiceBridge.presenter.WebServicePresenter;
import com.bradetia.IServiceBridge.utils.DateUtils;
import com.bradetia.IServiceBridge.utils.OtherUtils;
import com.bradetia.IServiceBridge.utils.StringUtilis;
import com.bradetia.ServiceBridge.api28DeviceIdMigration.DeviceIdMigrationRequest;
import com.bradetia.ServiceBridge.api28DeviceIdMigration.DeviceIdMigrationRequestResponse;
import com.bradetia.ServiceBridge.client.Device;
import com.bradetia.ServiceBridge.customfield.network.RetrieveLocationCustomFieldValuesRequest;
import com.bradetia.ServiceBridge.customfield.network.RetrieveLocationCustomFieldValuesResponse;
import com.bradetia.ServiceBridge.job.RetrievePastNotFinishedJobsRequest;
import com.bradetia.ServiceBridge.taskreminder.TaskReminderService;
import com.bradetia.core.applciation.CoreApplication;
import com.bradetia.core.network.NetworkService;
import java.util.Calendar;
import java.util.Set;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.bradetia.IServiceBridge.data.object.TimeCardsDBParam;
import com.bradetia.IServiceBridge.data.object.TimeCardsWSParam;
import com.bradetia.ServiceBridge.client.AppGlobal;
import java.io.File;
import java.util.HashSet;
import android.support.v4.util.Pair;
import com.bradetia.IServiceBridge.data.object.FormsWSParam;
import com.bradetia.ServiceBridge.estimatestatusschema.EstimateStatus;
import com.bradetia.IServiceBridge.data.IEntity;
import com.bradetia.IServiceBridge.data.object.EnumSB;
import com.bradetia.IServiceBridge.data.object.TenderWSParam;
import com.bradetia.ServiceBridge.devicesetting.DeviceSettingService;
import com.bradetia.sb.helpers.StringHelper;
import com.bradetia.IServiceBridge.data.object.ServiceScheduleLineItemWSParam;
import com.bradetia.ServiceBridge.helper.LineItemHelper;
import com.bradetia.ServiceBridge.jobpartpricinggroup.JobPartPricingGroupService;
import com.bradetia.sb.helpers.IntegerHelper;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import com.bradetia.IServiceBridge.data.object.KitsWSParam;
import com.bradetia.IServiceBridge.data.object.EquipmentWSParam;
import com.bradetia.IServiceBridge.data.object.PhotosDBParam;
import com.bradetia.IServiceBridge.data.object.PhotosWSParam;
import com.bradetia.IServiceBridge.data.object.CeoCustomerDBParam;
import com.bradetia.IServiceBridge.data.object.CeoCustomerWSParam;
import com.bradetia.IServiceBridge.data.object.CeoLocationDBParam;
import com.bradetia.IServiceBridge.data.object.CeoLocationWSParam;
import com.bradetia.IServiceBridge.data.object.LogsWSParam;
import com.bradetia.IServiceBridge.data.object.ProductsDBParam;
import com.bradetia.IServiceBridge.data.object.ProductsWSParam;
import com.bradetia.IServiceBridge.data.object.ServConLineWSParam;
import com.bradetia.IServiceBridge.data.object.ServicesDBParam;
import com.bradetia.IServiceBridge.data.object.ServicesWSParam;
import com.bradetia.IServiceBridge.data.object.ZipCodeZoneWSParam;
import com.bradetia.IServiceBridge.data.object.ZoneWSParam;
import com.bradetia.ServiceBridge.entity.PagedEntity;
import com.bradetia.ServiceBridge.entity.PagedEntityDisplayNameFactory;
import com.bradetia.ServiceBridge.entity.PagedEntityEntityClassFactory;
import com.bradetia.ServiceBridge.entity.PagedEntityHelper;
import com.bradetia.ServiceBridge.entity.PagedEntityRequest;
import com.bradetia.ServiceBridge.entity.PagedEntityRequestFactory;
import com.bradetia.ServiceBridge.entity.ServerTimeRequest;
import com.bradetia.ServiceBridge.entity.ServerTimeResponse;
import com.bradetia.ServiceBridge.equipment.serviceschedule.fragment.ServiceScheduleDetailsFragment;
import org.joda.time.DateTime;
import com.bradetia.IServiceBridge.data.object.KBItemsDBParam;
import com.bradetia.IServiceBridge.data.object.KBItemsWSParam;
import com.bradetia.IServiceBridge.data.object.KitsDBParam;
import com.bradetia.ServiceBridge.client.screens.FragmentJobClient;
import org.joda.time.LocalDate;
import org.joda.time.LocalTime;

/**
 * 
 * Database Manager
 * 
 */
public class DataBaseHelper {

	/**
	 * Compared with the stored DB_VERSION preference by removing the dot and comparing the
	 * integers, so "5.80" becomes 580. A stored value below it makes createOrOpenDatabase drop and
	 * rebuild the tables. Both values must keep exactly two decimals: "5.8" would become 58 and
	 * compare as older.
	 */
	public  static final String dbVersion = "5.80";
	/**
	 * Compared the same way with the stored UPLOADS_VERSION ("1.18" becomes 118). Only when the
	 * stored value is lower, or a purge of uploads was requested, is the Upload table dropped
	 * during a purge. Otherwise queued operations survive the rebuild.
	 */
	public  static final String uploadVersion = "1.18";

	/**
	 * Location custom field values returned by the location custom field request during a
	 * jobs/tasks refresh. The saving runnable writes them only when the whole collection
	 * succeeded.
	 */
	Collection<CustomField> _locationSB360CustomFields;

	/**
	 * Holds the last message formatted by logToDB. It is an instance field shared by every thread
	 * that logs through this helper.
	 */
	String msg;

	/**
	 * Result of the last open or create attempt. It is reported by createOrOpenDatabase and set to
	 * false during a purge until the schema is rebuilt.
	 */
	private boolean connected = false;
	
	/**
	 * Read through dbService() rather than directly, so that an inactive database is reopened
	 * before use.
	 */
	private DBService dbS;

	/**
	 * Supplies preferences, in-memory caches, the web service presenter and the runnable queues
	 * used throughout.
	 */
	private GlobalController GC;

	/**
	 * Tables handed to dbS.deleteDB when a purge runs. The boolean passed with it decides whether
	 * the Upload table is kept. A new table added to createDBSchema must also be listed here to be
	 * dropped and recreated on a version change.
	 */
	protected String[] tableList = new String[]
	{
		Job.DB_TABLE_NAME,
		Task.DB_TABLE_NAME,
		Upload.DB_TABLE_NAME,
		Service.DB_TABLE_NAME,
		Product.DB_TABLE_NAME,
		Payment.DB_TABLE_NAME,
		JobLine.DB_TABLE_NAME,
		Photo.DB_TABLE_NAME,
		LocationInfo.DB_TABLE_NAME,
		JobPayed.DB_TABLE_NAME,
		JobLineTemp.DB_TABLE_NAME,
		ThirdPartyBiller.DB_TABLE_NAME,
		Tender.DB_TABLE_NAME,
		JobTenderTemp.DB_TABLE_NAME,
		ZonePricing.DB_TABLE_NAME,
		JobSubStatus.DB_TABLE_NAME,
		CustomField.DB_TABLE_NAME,
		CustomFieldValue.DB_TABLE_NAME,
		CustomerCustomField.DB_TABLE_NAME,
		CustomerCustomFieldValue.DB_TABLE_NAME,
		Employee.DB_TABLE_NAME,
		EmployeeMyTeam.DB_TABLE_NAME,
		TimeCardCode.DB_TABLE_NAME,
		TimeCardRole.DB_TABLE_NAME,
		TimeCardBlock.DB_TABLE_NAME,
		TimeCardDay.DB_TABLE_NAME,
		TimeCardBlockTemp.DB_TABLE_NAME,
		KitItem.DB_TABLE_NAME,
		Kit.DB_TABLE_NAME,
		KitInstance.DB_TABLE_NAME,
		KitInstanceTemp.DB_TABLE_NAME,
		CeoCustomer.DB_TABLE_NAME,
		CeoContact.DB_TABLE_NAME,
		CeoLocation.DB_TABLE_NAME,
		CLCTemp.DB_TABLE_NAME,
		FormJson.DB_TABLE_NAME,
		FormsDataH.DB_TABLE_NAME,
		FormsDataD.DB_TABLE_NAME,
		EquipmentStatus.DB_TABLE_NAME,
		EquipmentSubstatus.DB_TABLE_NAME,
		EquipmentItem.DB_TABLE_NAME,
		EquipmentItemTemp.DB_TABLE_NAME,
		CeoCustomerCustomFields.DB_TABLE_NAME,
		ZipCodeZone.DB_TABLE_NAME,
		Zone.DB_TABLE_NAME,
		CeoNoteCodes.DB_TABLE_NAME,
		PriceLevel.DB_TABLE_NAME,
		CeoCustomerNotes.DB_TABLE_NAME,
		CeoLocationNotes.DB_TABLE_NAME,
		Team.DB_TABLE_NAME,
		LocationContact.DB_TABLE_NAME,
		KBItem.DB_TABLE_NAME,
		MarketingCode.DB_TABLE_NAME,
		TaxCode.DB_TABLE_NAME,
		OrderType.DB_TABLE_NAME,
		EquipmentFieldName.DB_TABLE_NAME,
		EquipmentCondition.DB_TABLE_NAME,
		QuestionAssociation.DB_TABLE_NAME,
		CustomerSubType.DB_TABLE_NAME,
		GenDoc.DB_TABLE_NAME,
		NotesTemplate.DB_TABLE_NAME,
		JobAttachment.DB_TABLE_NAME,
		JobEquipment.DB_TABLE_NAME,
		CompanyProfile.DB_TABLE_NAME,
		ServConLine.DB_TABLE_NAME,
		ServConLinePS.DB_TABLE_NAME,
		ServConLineEquip.DB_TABLE_NAME,
		Log.DB_TABLE_NAME,
		EquipmentHistory.DB_TABLE_NAME,
		TaskStatus.DB_TABLE_NAME,
		TaskSubstatus.DB_TABLE_NAME,
		TaskAssignee.DB_TABLE_NAME,
		TaskTaskAssignee.DB_TABLE_NAME,
		TaskToJobLink.DB_TABLE_NAME,
		TaskToCustomerLink.DB_TABLE_NAME,
		ToDo.DB_TABLE_NAME,
		CompanyBranch.DB_TABLE_NAME,
		TaskReminder.DB_TABLE_NAME,
		CustomAction.DB_TABLE_NAME,
		Log.DB_TABLE_NAME,
		JobPartPriceGroup.DB_TABLE_NAME,
		JobPartGroupPrice.DB_TABLE_NAME,
		JobCategory.DB_TABLE_NAME,
		ServiceSchedule.DB_TABLE_NAME,
		EquipmentItemCategory.DB_TABLE_NAME,
		EquipmentItemModel.DB_TABLE_NAME,
		ServiceScheduleItem.DB_TABLE_NAME,
		ServiceScheduleKitInstance.DB_TABLE_NAME
	};

	/**
	 * Refresh results are kept in fields, not locals, because readJobsTasksSettingsFromWebWS fills
	 * them on the web-service thread and a runnable on the DB thread reads them later. Null means
	 * a step was skipped or failed, and the saving runnable nulls most of them after saving.
	 */
	Vector jobsWSList = null;
	Vector tasksWSList = null;
	/**
	 * Reminders built while tasks are parsed. A reminder is built only for a task with a due date,
	 * a due time and a positive ReminderMinutesBefore. They are handed to TaskReminderService
	 * after the tasks are saved.
	 */
	List<TaskReminder> _taskReminders = null;
	/**
	 * Assignee links for all parsed tasks. Each of the four assignment kinds adds rows here. The
	 * list is cleared rather than replaced at the start of a parse and when the tasks step fails.
	 */
	List<TaskTaskAssignee> _taskTaskAssigneeWSList = new ArrayList<>();
	/**
	 * Task-to-job links taken from each task's LinkedJobs array, tagged with the task id.
	 */
	List<TaskToJobLink> _taskToJobLinks = new ArrayList<>();
	/**
	 * Task-to-customer links taken from each task's LinkedCustomers array, tagged with the task
	 * id.
	 */
	List<TaskToCustomerLink> _taskToCustomerLinks = new ArrayList<>();
	/**
	 * Customer custom field rows for backends other than SB360. They are saved only when the whole
	 * collection succeeded.
	 */
	Vector customerCFWSList = null;
	/**
	 * Customer custom fields when the backend is SB360. Before saving, they get parent type -2,
	 * which matches the rows that the saving runnable clears.
	 */
	Vector customerSB360CFWSList = null;
	/**
	 * Location contacts fetched for every location referenced by the downloaded jobs and by the
	 * local created-job caches.
	 */
	Vector jobContactsWSList = null;
	Vector customerNotesWSList = null;
	Vector locationNotesWSList = null;
	/**
	 * Time card blocks downloaded by refreshTimeCardsFromWeb. The field is nulled again right
	 * after they are saved.
	 */
	Vector TCWSList = null;
    
	/**
	 * The database is not opened here. The first dbService() call opens it through
	 * createOrOpenDatabase.
	 */
	public DataBaseHelper(DBService DBS, GlobalController GlC)
	{
		dbS = DBS;
		GC = GlC;
	}//METHOD:DataBaseHelper(DBService DBS, GlobalController GlC)
	
	/**
	 * Every data access in this class goes through here, so an inactive connection is reopened on
	 * first use. If reopening fails, dbS is still returned and the following call will fail inside
	 * the caller's try block.
	 */
	public DBService dbService()
	{
		if(!dbS.isDBActive())
		{
			this.createOrOpenDatabase();
		}
		
		return dbS;
	}//METHOD:DBService dbService()
    
    /**
     * Synchronized so that two threads cannot create or purge at the same time. It opens the file
     * and, if that fails, creates a fresh database with the full schema. If an open database is
     * outdated or a purge was requested, it drops the tables and rebuilds them. It returns the
     * resulting connected flag.
     */
    public synchronized boolean createOrOpenDatabase()
    {
		// The defaults make a first run over an existing file compare as outdated: "0.00" gives 0,
		// which is below 580.
		String prevDBVersion		= GC.getPrfString("DB_VERSION", "0.00");
		String prevUploadsVersion	= GC.getPrfString("UPLOADS_VERSION", "1.00");
		boolean purge_db			= GC.getPrfBoolean("PURGE_DB", false);
		boolean purge_uploads_db	= GC.getPrfBoolean("PURGE_UPLOADS_DB", false);

		// The purge requests are consumed before any work is done, so a purge that fails is not
		// retried on the next open.
		GC.putPrfBoolean("PURGE_DB", false);
		GC.putPrfBoolean("PURGE_UPLOADS_DB", false);

		// Debug switch that reports a failed connection without touching the database, to test
		// error handling.
		if(DebugVars.i().DEBUG == true && DebugVars.i().SIM_DB_ERR == true)
		{
			this.setConnected(false);
			return this.isConnected();
		}//if(DebugVars.i().DEBUG)

		this.setConnected(dbS.openDB());

        // Opening failed, so a new database is created. createDBSchema(true) includes the Upload
        // table, and both versions are stored so the next open does not purge.
        if(!isConnected())
        {
            if(dbS.createDB())
        	{
                this.createDBSchema(true);

                GC.putPrfString("DB_VERSION", dbVersion);
                GC.putPrfString("UPLOADS_VERSION", uploadVersion);

				// Connected is set only when createDB succeeded; otherwise the flag stays false
				// from the failed open.
				this.setConnected(true);
        	}//if(dbS.createDB())
            
        }
        else
        {
			// Worked example: stored "5.79" gives 579 < 580, so the purge runs. Stored "5.80" with
			// PURGE_DB false skips it.
			if(purge_db || Integer.valueOf(prevDBVersion.replace(".", "")) < Integer.valueOf(dbVersion.replace(".", "")))
			{
				// Connected stays false until the rebuild succeeds, so a failed purge leaves the
				// helper reported as disconnected.
				this.setConnected(false);

				// Records that a purge happened, for other code to read from the preferences.
				GC.putPrfBoolean("PURGED_DB", true);

				if (purge_db)
					SysLog.print("DBHelper=> createOrOpenDatabase: Database will be purged!");

				//If true Upload table will be also purged
				boolean purgeUpload;

				// Upload table is purged when its version is outdated or its purge was requested
				if (Integer.valueOf(prevUploadsVersion.replace(".", "")) < Integer.valueOf(uploadVersion.replace(".","")) || purge_uploads_db)
					purgeUpload = true;
				else
					purgeUpload = false;

				// The decision is only logged here. It takes effect through the flag passed to
				// deleteDB and createDBSchema.
				if (purgeUpload)
					SysLog.print("DBHelper=> createOrOpenDatabase: Upload table will BE purged!");
				else
					SysLog.print("DBHelper=> createOrOpenDatabase: Upload table will NOT be purged!");

				// With purgeUpload false, deleteDB keeps the Upload table and
				// createDBSchema(false) does not recreate it, so pending operations are preserved
				// across a schema upgrade.
				if(dbS.deleteDB(tableList, purgeUpload))
				{
					if(this.createDBSchema(purgeUpload))
					{
						// The versions are stored only after a full rebuild, so a failed rebuild
						// purges again on the next open.
						GC.putPrfString("DB_VERSION", dbVersion);
						GC.putPrfString("UPLOADS_VERSION", uploadVersion);
						this.setConnected(true);

	                    // In-memory caches and retrieval markers refer to rows that were just
	                    // dropped, so they are cleared to force fresh loads.
	                    GC.clearCash();

	                    GC.resetListRetrievals();
	                    GC.resetLargeListsRetrievals();
	                    GC.resetPrivilegies();
					}
					else
					{
						// The rebuild failed; the database is closed and the connected flag stays
						// false.
						dbS.closeDB();
					}
				}
				else
				{
					dbS.closeDB();
				}//if(dbS.deleteDB(tableList, purgeUpload))
			}
			else if(Integer.valueOf(prevDBVersion.replace(".", "")) < Integer.valueOf(dbVersion.replace(".", "")))
			{
				this.createDBSchema(true);

				GC.putPrfString("DB_VERSION", dbVersion);
				GC.putPrfString("UPLOADS_VERSION", uploadVersion);
			}

			// Clean the progress field after opening an existing database
			try {
				// Runs on every open of an existing database, to reset upload progress left over
				// from an earlier session. A failure is only logged.
				dbS.executePlainSQL(Upload.getClearProgressSQL());
			}
			catch (Exception e)
			{
				SysLog.print("Progress clear:" + e.getMessage(), false, true);
			}
        }

        return this.isConnected();
    }//METHOD:public synchronized boolean createOrOpenDatabase()

    // Every table is attempted; failures are logged and make the result false.
    public boolean createDBSchema(boolean createUploadTable) {
        // A failure here makes res false, and the Job index step below is skipped because created
        // is false.
        boolean created = dbService().createTable(Job.DB_TABLE_SCHEMA());
        boolean res = created;
        if (!created) {
            logToDB("TABLE NOT CREATED!!", "Job", 1);
        }
        if (created) {
            // The index is created only when the Job table exists. Its failure also makes the
            // result false.
            created = dbService().createIndex("CREATE INDEX IF NOT EXISTS  'col_jobID_IDX'"
                    + "  ON " + Job.DB_TABLE_NAME + " (" + "'" + Job.col_jobID.name + "'" + ")");
        }
        res = res && created;
        if (!created) {
            logToDB("TABLE INDEX NOT CREATED!!", "col_jobID_IDX", 1);
        }

        created = dbService().createTable(Task.DB_TABLE_SCHEMA());
        res = res && created;
        if (!created) {
            logToDB("TABLE NOT CREATED!!", "Task", 1);
        }
        created = dbService().createTable(TaskReminder.DB_TABLE_SCHEMA());
        res = res && created;
        if (!created) {
            logToDB("TABLE NOT CREATED!!", "TaskReminder", 1);
        }
        // When a purge kept the Upload table, it is not recreated here.
        if (createUploadTable) {
            created = dbService().createTable(Upload.DB_TABLE_SCHEMA());
            res = res && created;
            if (!created) {
                logToDB("TABLE NOT CREATED!!", "Upload", 1);
            }
        }
        created = dbService().createTable(Service.DB_TABLE_SCHEMA());
        res = res && created;
        if (!created) {
            logToDB("TABLE NOT CREATED!!", "Service", 1);
        }
        created = dbService().createTable(Product.DB_TABLE_SCHEMA());
        res = res && created;
        if (!created) {
            logToDB("TABLE NOT CREATED!!", "Product", 1);
        }
        created = dbService().createTable(Payment.DB_TABLE_SCHEMA());
        res = res && created;
        if (!created) {
            logToDB("TABLE NOT CREATED!!", "Payment", 1);
        }
        created = dbService().createTable(JobLine.DB_TABLE_SCHEMA());
        res = res && created;
        if (!created) {
            logToDB("TABLE NOT CREATED!!", "JobLine", 1);
        }
        created = dbService().createTable(Photo.DB_TABLE_SCHEMA());
        res = res && created;
        if (!created) {
            logToDB("TABLE NOT CREATED!!", "Photo", 1);
        }
        created = dbService().createTable(LocationInfo.DB_TABLE_SCHEMA());
        res = res && created;
        if (!created) {
            logToDB("TABLE NOT CREATED!!", "Location", 1);
        }
        created = dbService().createTable(JobPayed.DB_TABLE_SCHEMA());
        res = res && created;
        if (!created) {
            logToDB("TABLE NOT CREATED!!", "JobPayed", 1);
        }
        created = dbService().createTable(JobLineTemp.DB_TABLE_SCHEMA());
        res = res && created;
        if (!created) {
            logToDB("TABLE NOT CREATED!!", "JobLineTemp", 1);
        }
        created = dbService().createTable(ThirdPartyBiller.DB_TABLE_SCHEMA());
        res = res && created;
        if (!created) {
            logToDB("TABLE NOT CREATED!!", "ThirdPartyBiller", 1);
        }
        created = dbService().createTable(Tender.DB_TABLE_SCHEMA());
        res = res && created;
        if (!created) {
            logToDB("TABLE NOT CREATED!!", "Tender", 1);
        }
        created = dbService().createTable(JobTenderTemp.DB_TABLE_SCHEMA());
        res = res && created;
        if (!created) {
            logToDB("TABLE NOT CREATED!!", "JobTenderTemp", 1);
        }
        created = dbService().createTable(ZonePricing.DB_TABLE_SCHEMA());
        res = res && created;
        if (!created) {
            logToDB("TABLE NOT CREATED!!", "ZonePricing", 1);
        }
        created = dbService().createTable(JobSubStatus.DB_TABLE_SCHEMA());
        res = res && created;
        if (!created) {
            logToDB("TABLE NOT CREATED!!", "JobSubStatus", 1);
        }
        created = dbService().createTable(CustomField.DB_TABLE_SCHEMA());
        res = res && created;
        if (!created) {
            logToDB("TABLE NOT CREATED!!", "CustomField", 1);
        }
        created = dbService().createTable(CustomFieldValue.DB_TABLE_SCHEMA());
        res = res && created;
        if (!created) {
            logToDB("TABLE NOT CREATED!!", "CustomFieldValue", 1);
        }
        created = dbService().createTable(CustomerCustomField.DB_TABLE_SCHEMA());
        res = res && created;
        if (!created) {
            logToDB("TABLE NOT CREATED!!", "CustomerCustomField", 1);
        }
        created = dbService().createTable(CustomerCustomFieldValue.DB_TABLE_SCHEMA());
        res = res && created;
        if (!created) {
            logToDB("TABLE NOT CREATED!!", "CustomerCustomFieldValue", 1);
        }
        created = dbService().createTable(Employee.DB_TABLE_SCHEMA());
        res = res && created;
        if (!created) {
            logToDB("TABLE NOT CREATED!!", "Employee", 1);
        }
        created = dbService().createTable(EmployeeMyTeam.DB_TABLE_SCHEMA());
        res = res && created;
        if (!created) {
            logToDB("TABLE NOT CREATED!!", "EmployeeMyTeam", 1);
        }
        created = dbService().createTable(TimeCardCode.DB_TABLE_SCHEMA());
        res = res && created;
        if (!created) {
            logToDB("TABLE NOT CREATED!!", "TimeCardCode", 1);
        }
        created = dbService().createTable(TimeCardRole.DB_TABLE_SCHEMA());
        res = res && created;
        if (!created) {
            logToDB("TABLE NOT CREATED!!", "TimeCardRole", 1);
        }
        created = dbService().createTable(TimeCardBlock.DB_TABLE_SCHEMA());
        res = res && created;
        if (!created) {
            logToDB("TABLE NOT CREATED!!", "TimeCardBlock", 1);
        }
        created = dbService().createTable(TimeCardDay.DB_TABLE_SCHEMA());
        res = res && created;
        if (!created) {
            logToDB("TABLE NOT CREATED!!", "TimeCardDay", 1);
        }
        created = dbService().createTable(TimeCardBlockTemp.DB_TABLE_SCHEMA());
        res = res && created;
        if (!created) {
            logToDB("TABLE NOT CREATED!!", "TimeCardBlockTemp", 1);
        }
        created = dbService().createTable(KitItem.DB_TABLE_SCHEMA());
        res = res && created;
        if (!created) {
            logToDB("TABLE NOT CREATED!!", "KitItem", 1);
        }
        created = dbService().createTable(Kit.DB_TABLE_SCHEMA());
        res = res && created;
        if (!created) {
            logToDB("TABLE NOT CREATED!!", "Kit", 1);
        }
        created = dbService().createTable(KitInstance.DB_TABLE_SCHEMA());
        res = res && created;
        if (!created) {
            logToDB("TABLE NOT CREATED!!", "KitInstance", 1);
        }
        created = dbService().createTable(KitInstanceTemp.DB_TABLE_SCHEMA());
        res = res && created;
        if (!created) {
            logToDB("TABLE NOT CREATED!!", "KitInstanceTemp", 1);
        }
        created = dbService().createTable(CeoCustomer.DB_TABLE_SCHEMA());
        res = res && created;
        if (!created) {
            logToDB("TABLE NOT CREATED!!", "CeoCustomer", 1);
        }
        created = dbService().createTable(CeoContact.DB_TABLE_SCHEMA());
        res = res && created;
        if (!created) {
            logToDB("TABLE NOT CREATED!!", "CeoContact", 1);
        }
        created = dbService().createTable(CeoLocation.DB_TABLE_SCHEMA());
        res = res && created;
        if (!created) {
            logToDB("TABLE NOT CREATED!!", "CeoLocation", 1);
        }
        created = dbService().createTable(CLCTemp.DB_TABLE_SCHEMA());
        res = res && created;
        if (!created) {
            logToDB("TABLE NOT CREATED!!", "CLCTemp", 1);
        }
        created = dbService().createTable(FormJson.DB_TABLE_SCHEMA());
        res = res && created;
        if (!created) {
            logToDB("TABLE NOT CREATED!!", "FormJson", 1);
        }
        created = dbService().createTable(FormsDataH.DB_TABLE_SCHEMA());
        res = res && created;
        if (!created) {
            logToDB("TABLE NOT CREATED!!", "FormsDataH", 1);
        }
        created = dbService().createTable(FormsDataD.DB_TABLE_SCHEMA());
        res = res && created;
        if (!created) {
            logToDB("TABLE NOT CREATED!!", "FormsDataD", 1);
        }
        created = dbService().createTable(EquipmentStatus.DB_TABLE_SCHEMA());
        res = res && created;
        if (!created) {
            logToDB("TABLE NOT CREATED!!", "EquipmentStatuses", 1);
        }
        created = dbService().createTable(EquipmentSubstatus.DB_TABLE_SCHEMA());
        res = res && created;
        if (!created) {
            logToDB("TABLE NOT CREATED!!", "EquipmentSubstatus", 1);
        }
        created = dbService().createTable(EquipmentItem.DB_TABLE_SCHEMA());
        res = res && created;
        if (!created) {
            logToDB("TABLE NOT CREATED!!", "EquipmentItem", 1);
        }
        created = dbService().createTable(EquipmentHistory.DB_TABLE_SCHEMA());
        res = res && created;
        if (!created) {
            logToDB("TABLE NOT CREATED!!", "EquipmentHistory", 1);
        }
        created = dbService().createTable(EquipmentItemTemp.DB_TABLE_SCHEMA());
        res = res && created;
        if (!created) {
            logToDB("TABLE NOT CREATED!!", "EquipmentItemTemp", 1);
        }
        created = dbService().createTable(CeoCustomerCustomFields.DB_TABLE_SCHEMA());
        res = res && created;
        if (!created) {
            logToDB("TABLE NOT CREATED!!", "CeoCustomerCustomFields", 1);
        }
        created = dbService().createTable(ZipCodeZone.DB_TABLE_SCHEMA());
        res = res && created;
        if (!created) {
            logToDB("TABLE NOT CREATED!!", "ZipCodeZone", 1);
        }
        created = dbService().createTable(Zone.DB_TABLE_SCHEMA());
        res = res && created;
        if (!created) {
            logToDB("TABLE NOT CREATED!!", "Zone", 1);
        }
        created = dbService().createTable(CeoNoteCodes.DB_TABLE_SCHEMA());
        res = res && created;
        if (!created) {
            logToDB("TABLE NOT CREATED!!", "CeoNoteCodes", 1);
        }
        created = dbService().createTable(PriceLevel.DB_TABLE_SCHEMA());
        res = res && created;
        if (!created) {
            logToDB("TABLE NOT CREATED!!", "CeoPriceLevel", 1);
        }
        created = dbService().createTable(CeoCustomerNotes.DB_TABLE_SCHEMA());
        res = res && created;
        if (!created) {
            logToDB("TABLE NOT CREATED!!", "CeoCustomerNotes", 1);
        }
        created = dbService().createTable(CeoLocationNotes.DB_TABLE_SCHEMA());
        res = res && created;
        if (!created) {
            logToDB("TABLE NOT CREATED!!", "CeoLocationNotes", 1);
        }
        created = dbService().createTable(Team.DB_TABLE_SCHEMA());
        res = res && created;
        if (!created) {
            logToDB("TABLE NOT CREATED!!", "CeoTeam", 1);
        }
        created = dbService().createTable(LocationContact.DB_TABLE_SCHEMA());
        res = res && created;
        if (!created) {
            logToDB("TABLE NOT CREATED!!", "LocationContact", 1);
        }
        created = dbService().createTable(KBItem.DB_TABLE_SCHEMA());
        res = res && created;
        if (!created) {
            logToDB("TABLE NOT CREATED!!", "KBItem", 1);
        }
        created = dbService().createTable(MarketingCode.DB_TABLE_SCHEMA());
        res = res && created;
        if (!created) {
            logToDB("TABLE NOT CREATED!!", "MarketingCode", 1);
        }
        created = dbService().createTable(TaxCode.DB_TABLE_SCHEMA());
        res = res && created;
        if (!created) {
            logToDB("TABLE NOT CREATED!!", "TaxCode", 1);
        }
        created = dbService().createTable(OrderType.DB_TABLE_SCHEMA());
        res = res && created;
        if (!created) {
            logToDB("TABLE NOT CREATED!!", "OrderType", 1);
        }
        created = dbService().createTable(EquipmentCondition.DB_TABLE_SCHEMA());
        res = res && created;
        if (!created) {
            logToDB("TABLE NOT CREATED!!", "EquipmentCondition", 1);
        }

        created = dbService().createTable(EquipmentFieldName.DB_TABLE_SCHEMA());
        res = res && created;
        if (!created) {
            logToDB("TABLE NOT CREATED!!", "EquipmentFieldName", 1);
        }
        created = dbService().createTable(QuestionAssociation.DB_TABLE_SCHEMA());
        res = res && created;
        if (!created) {
            logToDB("TABLE NOT CREATED!!", "QuestionAssociation", 1);
        }
        created = dbService().createTable(CustomerSubType.DB_TABLE_SCHEMA());
        res = res && created;
        if (!created) {
            logToDB("TABLE NOT CREATED!!", "CustomerSubType", 1);
        }
        created = dbService().createTable(GenDoc.DB_TABLE_SCHEMA());
        res = res && created;
        if (!created) {
            logToDB("TABLE NOT CREATED!!", "GenDoc", 1);
        }
        created = dbService().createTable(NotesTemplate.DB_TABLE_SCHEMA());
        res = res && created;
        if (!created) {
            logToDB("TABLE NOT CREATED!!", "NotesTemplate", 1);
        }
        created = dbService().createTable(JobAttachment.DB_TABLE_SCHEMA());
        res = res && created;
        if (!created) {
            logToDB("TABLE NOT CREATED!!", "JobAttachment", 1);
        }
        created = dbService().createTable(JobEquipment.DB_TABLE_SCHEMA());
        res = res && created;
        if (!created) {
            logToDB("TABLE NOT CREATED!!", "JobEquipment", 1);
        }
        created = dbService().createTable(CompanyProfile.DB_TABLE_SCHEMA());
        res = res && created;
        if (!created) {
            logToDB("TABLE NOT CREATED!!", "CompanyProfile", 1);
        }
        created = dbService().createTable(ServConLine.DB_TABLE_SCHEMA());
        res = res && created;
        if (!created) {
            logToDB("TABLE NOT CREATED!!", "ServConLine", 1);
        }
        created = dbService().createTable(ServConLinePS.DB_TABLE_SCHEMA());
        res = res && created;
        if (!created) {
            logToDB("TABLE NOT CREATED!!", "ServConLinePS", 1);
        }
        created = dbService().createTable(ServConLineEquip.DB_TABLE_SCHEMA());
        res = res && created;
        if (!created) {
            logToDB("TABLE NOT CREATED!!", "ServConLineEquip", 1);
        }
        created = dbService().createTable(TaskStatus.DB_TABLE_SCHEMA());
        res = res && created;
        if (!created) {
            logToDB("TABLE NOT CREATED!!", "TaskStatus", 1);
        }
        created = dbService().createTable(TaskSubstatus.DB_TABLE_SCHEMA());
        res = res && created;
        if (!created) {
            logToDB("TABLE NOT CREATED!!", "TaskSubstatus", 1);
        }
        created = dbService().createTable(TaskAssignee.DB_TABLE_SCHEMA());
        res = res && created;
        if (!created) {
            logToDB("TABLE NOT CREATED!!", "TaskAssignee", 1);
        }
        created = dbService().createTable(TaskTaskAssignee.DB_TABLE_SCHEMA());
        res = res && created;
        if (!created) {
            logToDB("TABLE NOT CREATED!!", "TaskTaskAssignee", 1);
        }
        created = dbService().createTable(TaskToJobLink.DB_TABLE_SCHEMA());
        res = res && created;
        if (!created) {
            logToDB("TABLE NOT CREATED!!", "TaskToJob", 1);
        }
        created = dbService().createTable(TaskToCustomerLink.DB_TABLE_SCHEMA());
        res = res && created;
        if (!created) {
            logToDB("TABLE NOT CREATED!!", "TaskToCustomerLink", 1);
        }
        created = dbService().createTable(ToDo.DB_TABLE_SCHEMA());
        res = res && created;
        if (!created) {
            logToDB("TABLE NOT CREATED!!", "ToDo", 1);
        }
        created = dbService().createTable(CompanyBranch.DB_TABLE_SCHEMA());
        res = res && created;
        if (!created) {
            logToDB("TABLE NOT CREATED!!", "CompanyBranch", 1);
        }
        created = dbService().createTable(Log.DB_TABLE_SCHEMA());
        res = res && created;
        if (!created) {
            logToDB("TABLE NOT CREATED!!", "Log", 1);
        }
        created = dbService().createTable(JobPartPriceGroup.DB_TABLE_SCHEMA());
        res = res && created;
        if (!created) {
            logToDB("TABLE NOT CREATED!!", "JobPartPriceGroup", 1);
        }
        created = dbService().createTable(JobPartGroupPrice.DB_TABLE_SCHEMA());
        res = res && created;
        if (!created) {
            logToDB("TABLE NOT CREATED!!", "JobPartGroupPrice", 1);
        }
        created = dbService().createTable(JobCategory.DB_TABLE_SCHEMA());
        res = res && created;
        if (!created) {
            logToDB("TABLE NOT CREATED!!", "JobCategory", 1);
        }
        created = dbService().createTable(CustomAction.DB_TABLE_SCHEMA());
        res = res && created;
        if (!created) {
            logToDB("TABLE NOT CREATED!!", "CustomAction", 1);
        }
        created = dbService().createTable(ServiceSchedule.DB_TABLE_SCHEMA());
        res = res && created;
        if (!created) {
            logToDB("TABLE NOT CREATED!!", "ServiceSchedule", 1);
        }
        created = dbService().createTable(EquipmentItemCategory.DB_TABLE_SCHEMA());
        res = res && created;
        if (!created) {
            logToDB("TABLE NOT CREATED!!", "EquipmentItemCategory", 1);
        }
        created = dbService().createTable(EquipmentItemModel.DB_TABLE_SCHEMA());
        res = res && created;
        if (!created) {
            logToDB("TABLE NOT CREATED!!", "EquipmentItemModel", 1);
        }
        created = dbService().createTable(ServiceScheduleItem.DB_TABLE_SCHEMA());
        res = res && created;
        if (!created) {
            logToDB("TABLE NOT CREATED!!", "ServiceScheduleItem", 1);
        }
        created = dbService().createTable(ServiceScheduleKitInstance.DB_TABLE_SCHEMA());
        res = res && created;
        if (!created) {
            logToDB("TABLE NOT CREATED!!", "ServiceScheduleKitInstance", 1);
        }

        // The time-sheet tables have no DB_TABLE_SCHEMA. Their CREATE statements are built from
        // SQLiteEntityPropertyMap classes, which also supply the table name used in the log
        // message.
        final SQLiteEntityPropertyMap<TimeSheetEntryCode> codeMap = new TimeSheetEntryCodeSQLiteEntityPropertyMap();
        created = dbService().createTable(new SQLiteQueryBuilder<TimeSheetEntryCode>().setPropertyMap(codeMap).buildCreateTableQuery());
        res = res && created;
        if (!created) {
            logToDB("TABLE NOT CREATED!!", codeMap.getTableName(), 1);
        }
        final SQLiteEntityPropertyMap<TimeSheetEntryTag> tagMap = new TimeSheetEntryTagSQLiteEntityPropertyMap();
        created = dbService().createTable(new SQLiteQueryBuilder<TimeSheetEntryTag>().setPropertyMap(tagMap).buildCreateTableQuery());
        res = res && created;
        if (!created) {
            logToDB("TABLE NOT CREATED!!", tagMap.getTableName(), 1);
        }
        final SQLiteEntityPropertyMap<TimeSheet> sheetMap = new TimeSheetSQLiteEntityPropertyMap();
        created = dbService().createTable(new SQLiteQueryBuilder<TimeSheet>().setPropertyMap(sheetMap).buildCreateTableQuery());
        res = res && created;
        if (!created) {
            logToDB("TABLE NOT CREATED!!", sheetMap.getTableName(), 1);
        }
        final SQLiteEntityPropertyMap<TimeSheetEntry> entryMap = new TimeSheetEntrySQLiteEntityPropertyMap();
        created = dbService().createTable(new SQLiteQueryBuilder<TimeSheetEntry>().setPropertyMap(entryMap).buildCreateTableQuery());
        res = res && created;
        if (!created) {
            logToDB("TABLE NOT CREATED!!", entryMap.getTableName(), 1);
        }
        return res;
    }

	public void setConnected(boolean connected) {
		this.connected = connected;
	}

	public boolean isConnected() {
		return connected;
	}

	/**
	 * Public entry that always wakes the background sender after the insert.
	 */
	public void executeUpload(final Upload upload){
		executeUpload(upload, true);
	}

	/**
	 * Posts the inserts to the DB thread and returns at once, so the rows do not exist yet when
	 * the caller continues. Uploads are inserted in list order. An exception stops the remaining
	 * inserts and skips the wake-up.
	 */
	public void executeUploads(final List<Upload> uploads, final boolean wakeUpBg){
		
		GC.getAppController().postDBRunnable(new Runnable() {			 
			@Override
			public void run() {
				try {
					for(Upload upload : uploads){
						dbService().executePreparedSQL(
							Upload.getPrepareInsertSQL(), 
							upload.getPrepareInsertStatementBinders());
					}

					if(wakeUpBg)
						GC.getAppController().wakeUpBgService("from databaseHelper.executeUpload");
				} catch (Exception e) {
					logToDB("executeUpload", e.getMessage(), 1);
				}
			}
		});
	}

	/**
	 * Wraps one upload in a list. Callers pass wakeUpBg false when more uploads follow, or when
	 * the upload must wait, as for a new job before submitNewJob.
	 */
	private void executeUpload(final Upload upload, final boolean wakeUpBg) {
		
		List<Upload> uploads = new ArrayList<Upload>();
		uploads.add(upload);
		
		executeUploads(uploads, wakeUpBg);

	}

	/**
	 * Runs on the DB thread. It first rewrites the stored NEW_JOB upload with its final request,
	 * then updates the job foreign keys of every pending upload created under the temporary job
	 * id, and finally wakes the sender.
	 */
	public void executeNewJobUpload(final Upload upload, final long oldJobId) {
		
		GC.getAppController().postDBRunnable(new Runnable() {			 
			@Override
			public void run() {
				try {
					
					dbService().executePreparedSQL(
					Upload.getPrepareUpdateSQL(), 
					upload.getPrepareUpdateStatementBinders());

					// update job fk(s) in all pending uploads

					dbService().executePlainSQL(
						Upload.proceedNewJobPendingUpload(oldJobId));

					GC.getAppController().wakeUpBgService("from databaseHelper.executeNewJobUpload");
					
				} catch (Exception e) {
					logToDB("executeNewJobUpload", e.getMessage(), 1);
				}
			}
		});
	}

	/**
	 * Returns null when the query fails, so callers must treat null as "no data".
	 */
	public Vector getJobsFromDB() {

		Vector rez = null;
		try {
			rez = dbService().getJobs(new JobsDBParam().getSelectSQL());
		} catch (Exception e) {
			logToDB("getJobsFromDB", e.getMessage(), 1);
		}
		return rez;
	}

    /**
     * Loads the equipment items of a job and estimate, then fills each item's custom fields
     * (parent type -3, the same value that saveSB360EquipmentCustomField binds) and its history. A
     * failure while filling children still returns the item list, with the items before the
     * failure filled.
     */
    public Vector getEquipmentItemsFromDB(long jobId, long estId) {

        Vector rez = null;

        try {
            rez = dbService().getEnitiesDB(
                    EquipmentItem.getSelectAllSQL(jobId, estId), EquipmentItem.class, null);

            for (EquipmentItem item : (Vector<EquipmentItem>) rez) {

                item.customFields = dbService().getEnitiesDB(
                        CustomField.getSelectByTypeAndJobIdSQL(-3, item.GetId()),
                        CustomField.class, null);
                
                item.history = dbService().getEnitiesDB(
                        EquipmentHistory.getByEquipmentIdSql(item.GetId()),
                        EquipmentHistory.class, null);

            }

        } catch (Exception e) {
            logToDB("getEquipmentItemsFromDB", e.getMessage(), 1);
        }

        return rez;
    }

    /**
     * Same as the other overload, but the history of each item is not loaded.
     */
    public Vector getEquipmentItemsFromDB(long jobId) {

        Vector rez = null;

        try {
            rez = dbService().getEnitiesDB(
                    EquipmentItem.getSelectAllSQL(jobId), EquipmentItem.class, null);

            // A null result from getEnitiesDB makes this loop throw, so the method logs the error
            // and returns null.
            for (EquipmentItem item : (Vector<EquipmentItem>) rez) {

                item.customFields = dbService().getEnitiesDB(
                        CustomField.getSelectByTypeAndJobIdSQL(-3, item.GetId()),
                        CustomField.class, null);

            }

        } catch (Exception e) {
            logToDB("getEquipmentItemsFromDB", e.getMessage(), 1);
        }

        return rez;
    }

    /**
     * Returns the first matching item with its custom fields. When no row matches, elementAt(0)
     * throws, the error is logged, and null is returned.
     */
    public EquipmentItem findEquipmentItem(long invItemId) {

        Vector rez = null;

        try {
            rez = dbService().getEnitiesDB(
                    EquipmentItem.getSelectByIdSQL(invItemId), EquipmentItem.class, null);

            for (EquipmentItem item : (Vector<EquipmentItem>) rez) {

                item.customFields = dbService().getEnitiesDB(
                        CustomField.getSelectByTypeAndJobIdSQL(-3, item.GetId()),
                        CustomField.class, null);

            }

            return (EquipmentItem)rez.elementAt(0);

        } catch (Exception e) {
            logToDB("getEquipmentItemsFromDB", e.getMessage(), 1);
        }

        return null;
    }

    public Vector getCustomerCFFromDB() {
        Vector rez = null;
        try {
            rez = dbService().getEnitiesDB(
                CeoCustomerCustomFields.getSelectAllSQL(),
                CeoCustomerCustomFields.class, null);

        } catch (Exception e) {
            logToDB("getCustomerCFFromDB", e.getMessage(), 1);
        }
        return rez;
    }

	public Vector getCustomerNotesFromDB() {
        Vector rez = null;
        try {
            rez = dbService().getEnitiesDB(
                    CeoCustomerNotes.getSelectAllSQL(),
                    CeoCustomerNotes.class, null);

        } catch (Exception e) {
            logToDB("getCustomerNotesFromDB", e.getMessage(), 1);
        }
        return rez;
    }

	public Vector getLocationNotesFromDB() {
		Vector rez = null;
		try {
			rez = dbService().getEnitiesDB(
					CeoLocationNotes.getSelectAllSQL(),
					CeoLocationNotes.class, null);

		} catch (Exception e) {
			logToDB("getLocationNotesFromDB", e.getMessage(), 1);
		}
		return rez;
	}

	/**
	 * Hops threads twice: on the DB thread it snapshots the caches of locally created jobs and
	 * estimates, then it posts the download to the web-service thread. Those two caches become the
	 * jobsList and tasksList arguments, and their ids are added to the contact, field and note
	 * requests.
	 */
	public void readJobsTasksSettingsFromWeb(final boolean forced) {

		GC.getAppController().postDBRunnable(new Runnable() {

			@Override
			public void run() {
				final Vector jobsCreatedCache = GC.GetJobsCreatedCash();
				final Vector jobsCreatedEstCache = GC.GetJobsCreatedEstCash();

				GC.getAppController().postWSRunnable(new Runnable() {
					@Override
					public void run() {
						readJobsTasksSettingsFromWebWS(forced, jobsCreatedCache, jobsCreatedEstCache);
					}
				});
			}
		});

	}
	
	/**
	 * Downloads settings, jobs, tasks, contacts, custom fields and notes in order. Each step runs
	 * only while collectDataFromWeb is true, so the first failure stops the later steps and is
	 * recorded in stepFailed. Everything collected is saved in one DB-thread runnable at the end,
	 * which also clears the reading flag.
	 */
	private void readJobsTasksSettingsFromWebWS(final boolean immediately, Vector jobsList, Vector tasksList){

		if (!immediately) {
			Calendar lastCheckDate,curDate;
			curDate=Calendar.getInstance();
			lastCheckDate=GC.getPrfDate("JT_LAST_REFRESH_DATE", curDate);
			// Throttle of 600000 ms, which is ten minutes. A refresh stored at 10:00 makes a
			// non-immediate call at 10:07 return early, and one at 10:11 continues. With no stored
			// date, the default is now, so the call also returns early.
			if (lastCheckDate.getTime().getTime()+600000  >= curDate.getTime().getTime()){
				SysLog.print("DBHelper=> Jobs/Tasks: date is young enough ["+DateUtils.Cal2Str(lastCheckDate)+"]. Return.");
				return ;
			}
		}

		GC.PSKCLCREADING_CASE("");
		GC.PSKCLCREADING_STEP("");

		// The flag set right below is cleared only by the saving runnable at the end, so a second
		// refresh is turned away until the first has saved.
		if (GC.JTREADING()) {
			SysLog.print("DBHelper=> Jobs/Tasks: Already reading. Return.");
			return; // already reading
		}

		GC.JTREADING(true);
		SysLog.print("DBHelper=> Jobs/Tasks: will refresh.");

		//get settings

		String stepFailed="";
		GC.JTREADING_STEP("Downloading");
		GC.JTREADING_CASE("Settings");
		SystemWSParam param = new SystemWSParam(GC.getSBAPIURL(), "");
		boolean sucDevice = false, collectDataFromWeb = false, networkFail = false;

		try{
			// A forced refresh first resets the list retrieval markers.
			if (immediately){
				GC.resetListRetrievals();
			}
			sucDevice = GC.getWSP().readDeviceSettings(param,GC); //might trigger exceptions
		} catch (WebServicePresenter.NetworkException e){
			// Only a NetworkException sets networkFail. The final status then shows a connection
			// error instead of naming the failed step.
			sucDevice = collectDataFromWeb = false;
			networkFail = true;
		} catch (Exception e){
			e.printStackTrace();
			stepFailed = "Settings";
			sucDevice=false;
		}
		// Without device settings no other step runs, because collectDataFromWeb stays false.
		if (!sucDevice){
			stepFailed = "Settings";
			collectDataFromWeb = false;
		}

		//try to migrate api28DeviceId (on success of core settings and if needed)
		if (sucDevice) {
			try {
				if (Device.isMigrationNeeded()) {
					DeviceIdMigrationRequest r = new DeviceIdMigrationRequest();
					r.setNewId(Device.getApi28DeviceId());
					DeviceIdMigrationRequestResponse response = CoreApplication.get()
							.requestService(NetworkService.class)
							.makeRequest(r, DeviceIdMigrationRequestResponse.class);
					if (response.isNetworkSuccess() && (response.isApiSuccess() ||
							response.getError() == 1)) {
						Device.clearRememberedDeviceId(GC);
					}
				}
			} catch (Exception e) {
			}
		}

		//jobs
		if (sucDevice) {
			GC.JTREADING_STEP("Downloading");
			GC.JTREADING_CASE("Jobs");

			JobsWSParam p2 = new JobsWSParam(GC.getSBAPIURL());
			// Pages of 100 are requested until a page is shorter. For example, 250 jobs come as
			// pages of 100, 100 and 50. With exactly 200 jobs, a third request returns nothing and
			// ends the loop.
			p2.setPageSize(100);
			collectDataFromWeb = true;

			int loop = 0;
			int pageNo = 1;
			jobsWSList = new Vector();
			int loaded = 100;
			while (loaded >= 100 && collectDataFromWeb) {
				loop++;
				if(loop > 1) GC.JTREADING_CASE("Jobs (" + loop +")");
				p2.setPage(pageNo++);
				Vector jWSList = null;
				try {
					jWSList = GC.getWSP().getEntities2(p2.getRequestParams(GC), GC, Job.class);
					jobsWSList.addAll(jWSList);
				} catch (Exception e) {
					// Any page failure discards every job already collected. Saving then skips
					// jobs entirely rather than storing a partial list.
					jobsWSList = null;
					logToDB("readDataFromWeb,1", e.getMessage(), 1);
					stepFailed = "Jobs";
					collectDataFromWeb = false;
				}

				// After a failure jWSList is null, which gives 0 and ends the loop.
				loaded = OtherUtils.vempty(jWSList)? 0: jWSList.size();
			}

			//get past not finished jobs
			if(collectDataFromWeb){
				// Past unfinished jobs are appended to the same list, page by page. A page with
				// fewer than 100 jobs is taken as the last one.
				NetworkService ns = CoreApplication.get().requestService(NetworkService.class);
				RetrievePastNotFinishedJobsRequest r = new RetrievePastNotFinishedJobsRequest();

				int pg = 1;
				while(true) {
					r.setPage(pg);
					RetrievePastNotFinishedJobsRequest.PastNotFinishedJobsResponse res = ns.makeRequest(r,
							RetrievePastNotFinishedJobsRequest.PastNotFinishedJobsResponse.class);
					// A failed page also discards the regular jobs already collected.
					if (!res.isNetworkSuccess() || !res.isApiSuccess()) {
						jobsWSList = null;
						collectDataFromWeb = false;
						stepFailed = "Jobs";
						break;
					} else {
						Collection<Job> jList = res.getJobs();
						int size = jList.size();
						jobsWSList.addAll(jList);
						pg++;
						if (size < 100) break;
					}
				}
			}

		}

//tasks

		if (!GC.IsBackendPBT() && collectDataFromWeb) {

			// Tasks are not requested on the PBT backend or after an earlier failure.
			TasksWSParam p3 = new TasksWSParam(GC.getSBAPIURL());

			GC.JTREADING_CASE("Tasks");
			try {
				// A closed local session throws here, outside the inner try, so it reaches the
				// outer handler without setting the API call error flag.
				if (!GC.checkSession())
					throw new Exception("Local session is over! getEntities of " + Task.class.toString());
				try {
					WSResult taskResult;
					taskResult = GC.getWSP().getService().reqSendAPIRequest(p3.getRequestParams(GC));

					// Error code -999 becomes a NetworkException, but the inner handler rethrows
					// it as a plain Exception, so networkFail stays false for tasks.
					if (!taskResult.isSuccess()) {
						if (taskResult.getErrorCode() == -999)
							throw new WebServicePresenter.NetworkException();
						else
							throw new Exception(taskResult.getErrorMessage());
					}

					// All task result lists are reset before parsing, so the lists hold only the
					// links of this download.
					try {
						tasksWSList = new Vector();
						_taskReminders = new ArrayList<>();
						_taskTaskAssigneeWSList.clear();
						_taskToCustomerLinks.clear();
						_taskToJobLinks.clear();

						JSONObject jso;
						JSONArray requestData = (JSONArray) taskResult.getData();
						for (int idx = 0; idx < requestData.length(); idx++) {
							jso = requestData.getJSONObject(idx);
							Task task = new Task(jso);
							tasksWSList.add(task);
							//Assigned employees
							JSONArray jsonTaskAssignees = jso.optJSONArray("AssignedEmployees");
							if (jsonTaskAssignees != null && jsonTaskAssignees.length() > 0) {
								for (int i = 0; i < jsonTaskAssignees.length(); i++) {
									TaskTaskAssignee tta = new TaskTaskAssignee(true);
									tta.setTaskAssigneeType(TaskAssignee.TaskAssigneeType.Employee);
									// getLong and getBoolean throw JSONException when "Id" or
									// "Owner" is missing. That ends the parse for all remaining
									// tasks, while the tasks and links parsed so far are kept.
									tta.setTaskAssigneeId(jsonTaskAssignees.getJSONObject(i).getLong("Id"));
									tta.setTaskId(task.getId());
									tta.setOwner(jsonTaskAssignees.getJSONObject(i).getBoolean("Owner"));
									_taskTaskAssigneeWSList.add(tta);
								}
							}
							//Assigned logins
							JSONArray jsonAssignedLogins = jso.optJSONArray("AssignedLogins");
							if (jsonAssignedLogins != null && jsonAssignedLogins.length() > 0) {
								for (int i = 0; i < jsonAssignedLogins.length(); i++) {
									TaskTaskAssignee tta = new TaskTaskAssignee(true);
									tta.setTaskAssigneeType(TaskAssignee.TaskAssigneeType.Login);
									tta.setTaskAssigneeId(jsonAssignedLogins.getJSONObject(i).getLong("Id"));
									tta.setTaskId(task.getId());
									tta.setOwner(jsonAssignedLogins.getJSONObject(i).getBoolean("Owner"));
									_taskTaskAssigneeWSList.add(tta);
								}
							}
							//Assigned teams
							JSONArray jsonAssignedTeams = jso.optJSONArray("AssignedTeams");
							if (jsonAssignedTeams != null && jsonAssignedTeams.length() > 0) {
								for (int i = 0; i < jsonAssignedTeams.length(); i++) {
									TaskTaskAssignee tta = new TaskTaskAssignee(true);
									tta.setTaskAssigneeType(TaskAssignee.TaskAssigneeType.Team);
									tta.setTaskAssigneeId(jsonAssignedTeams.getJSONObject(i).getLong("Id"));
									tta.setTaskId(task.getId());
									tta.setOwner(jsonAssignedTeams.getJSONObject(i).getBoolean("Owner"));
									_taskTaskAssigneeWSList.add(tta);
								}
							}
							//Assigned user groups
							JSONArray jsonAssignedUserGroups = jso.optJSONArray("AssignedUserGroups");
							if (jsonAssignedUserGroups != null && jsonAssignedUserGroups.length() > 0) {
								for (int i = 0; i < jsonAssignedUserGroups.length(); i++) {
									TaskTaskAssignee tta = new TaskTaskAssignee(true);
									tta.setTaskAssigneeType(TaskAssignee.TaskAssigneeType.UserGroup);
									tta.setTaskAssigneeId(jsonAssignedUserGroups.getJSONObject(i).getLong("Id"));
									tta.setTaskId(task.getId());
									tta.setOwner(jsonAssignedUserGroups.getJSONObject(i).getBoolean("Owner"));
									_taskTaskAssigneeWSList.add(tta);
								}
							}
							//LinkedJobs
							JSONArray linkedJobs = jso.optJSONArray("LinkedJobs");
							if (linkedJobs != null && linkedJobs.length() > 0) {
								for (int i = 0; i < linkedJobs.length(); i++) {
									TaskToJobLink tjl = new TaskToJobLink(linkedJobs.optJSONObject(i));
									tjl.setTaskId(task.getId());
									_taskToJobLinks.add(tjl);
								}
							}
							//LinkedCustomers
							JSONArray linkedCustomers = jso.optJSONArray("LinkedCustomers");
							if (linkedCustomers != null && linkedCustomers.length() > 0) {
								for (int i = 0; i < linkedCustomers.length(); i++) {
									TaskToCustomerLink tcl = new TaskToCustomerLink(linkedCustomers.optJSONObject(i));
									tcl.setTaskId(task.getId());
									_taskToCustomerLinks.add(tcl);
								}
							}
							//Set reminder
							if (task.getDueDate() != null && task.getDueTime() != null) {
								int reminderMinutes = jso.optInt("ReminderMinutesBefore");
								if (reminderMinutes > 0) {
									TaskReminder tr = new TaskReminder(true);
									tr.setTaskId(task.getId());
									tr.setReminderMessage(jso.optString("ReminderMessage", ""));
									tr.setReminderDateTime(task.getDueDate().toLocalDateTime(task.getDueTime()).minusMinutes(reminderMinutes));
									_taskReminders.add(tr);
								}
							}
						}
					} catch (JSONException e) {
						SysLog.print("WSP=> Error: " + e.getMessage());
						SysLog.print("WSP=> Error in WebServicePresenter." + StringUtilis.getClassName(Task.class) + ": " + e.getMessage());

					}
					GC.putPrfDate("JT_LAST_REFRESH_DATE", Calendar.getInstance());
				} catch (Exception e) {
					// request failures mark the API call error; a closed session does not
					GC.setAPICallError(true);
					SysLog.print("<=WSP=> Error: " + e.getMessage());
					throw new Exception(e.getMessage());
				}

			} catch (Exception e) {
				// On any tasks failure, the task list and its link lists are emptied.
				// collectDataFromWeb false then skips the remaining steps.
				tasksWSList = null;
				_taskTaskAssigneeWSList.clear();
				_taskToJobLinks.clear();
				_taskToCustomerLinks.clear();
				logToDB("readDataFromWeb,3", e.getMessage(), 1);
				stepFailed = "Tasks";
				collectDataFromWeb = false;
			}

		}

//now contacts, custom fields and notes
		if (!GC.IsBackendPBT() && collectDataFromWeb) {
			//location (sort of) contacts
			jobContactsWSList = null;
			Vector contacts = new Vector();
			// Location ids are gathered from the downloaded jobs and from both local caches into
			// one comma list seeded with "-1". For example, ids 12 and 7 give "-1,12,7", and
			// removing "-1," leaves "12,7".
			int sA = jobsWSList == null ? 0 : jobsWSList.size();
			SysLog.print("Contacts=> try to retriev");
			//creates out of job ids parameters
			String curCidsParams = compileLocationsList(jobsWSList, contacts, "-1", sA);
			curCidsParams = compileLocationsList(jobsList, contacts, curCidsParams, jobsList == null ? 0 : jobsList.size());
			curCidsParams = compileLocationsList(tasksList, contacts, curCidsParams, tasksList == null ? 0 : tasksList.size());

			// With no positive location id, no request is made and jobContactsWSList stays null,
			// so no contacts are saved.
			if (contacts.size() > 0) {
				String parameterList = curCidsParams.replace("-1,", "");
				SysLog.print("Contacts=> There are some locations. try to retrieve.");

				GC.JTREADING_CASE("Loc. Contacts");
				Vector tmp;

				try {
					CeoContactWSParam p = new CeoContactWSParam(
							GC.getSBAPIURL()
					);

					p.setLocationIds(parameterList);
					tmp = GC.getWSP().getEntities2(p, GC, LocationContact.class);
					if (jobContactsWSList == null)
						jobContactsWSList = new Vector();
					jobContactsWSList.addAll(tmp);

				} catch (Exception e) {
					logToDB("readDataFromWeb,4.1", e.getMessage(), 1);
					jobContactsWSList = null;
					stepFailed = "Loc. Contacts";
					collectDataFromWeb = false;
				}

			}

			// Customer custom fields are requested only when that feature is on and all earlier
			// steps succeeded. Customer ids are compiled the same way as location ids.
			if (GC.CustomerCFEnabled() && collectDataFromWeb) {

				GC.JTREADING_CASE("Customer Fields");

				customerCFWSList = null;
				customerSB360CFWSList = null;
				Vector cids = new Vector();

				int sB = jobsWSList == null ? 0 : jobsWSList.size();
				SysLog.print("Customer CF=> Customers CF Enabled. try to retriev");
				String curCustParams = compileCustomersList(jobsWSList, cids, "-1", sB);
				curCustParams = compileCustomersList(jobsList, cids, curCustParams, jobsList == null ? 0 : jobsList.size());
				curCustParams = compileCustomersList(tasksList, cids, curCustParams, tasksList == null ? 0 : tasksList.size());

				if (cids.size() > 0) {
					String parameterList = curCustParams.replace("-1,", "");
					SysLog.print("Customer CF=> There are some customers. Count: " + cids.size());

					try {
						CeoCustomerCustomFieldsWSParam p = new CeoCustomerCustomFieldsWSParam(
								GC.getSBAPIURL(),
								parameterList);
						Vector tmp = null;
						// The SB360 backend returns a different entity class, which is kept in a
						// separate list. The saving runnable checks the backend again to decide
						// which list to store.
						if (GC.IsBackendSB360()) {
							tmp = GC.getWSP().getEntities2(p, GC, CustomField.SB360CustomField.class);
						} else {
							tmp = GC.getWSP().getEntities2(p, GC, CeoCustomerCustomFields.class);
						}

						if (!GC.IsBackendSB360()) {
							if (customerCFWSList == null)
								customerCFWSList = new Vector();
							customerCFWSList.addAll(tmp);
						} else {
							customerSB360CFWSList = new Vector();
							customerSB360CFWSList.addAll(tmp);
						}

					} catch (Exception e) {
						logToDB("readDataFromWeb,5", e.getMessage(), 1);
						customerSB360CFWSList = null;
						customerCFWSList = null;
						stepFailed = "Customer Fields";
						collectDataFromWeb = false;
					}

				}

			} else {
				SysLog.print("Customer CF=> Customers CF not enabled. not retrieved");
			}

			// Runs whenever location custom fields are enabled, even after an earlier step failed.
			// Its own failure still stops the notes steps below.
			if (GC.LocationCFEnabled()) {
				Set<Long> ids = extractLocationIdsFromJobs(jobsWSList);
				ids.addAll(extractLocationIdsFromJobs(jobsList));
				ids.addAll(extractLocationIdsFromJobs(tasksList));

				if (ids.size() > 0) {
					RetrieveLocationCustomFieldValuesResponse res = CoreApplication.get()
							.requestService(NetworkService.class)
							.makeRequest(new RetrieveLocationCustomFieldValuesRequest(8, ids), RetrieveLocationCustomFieldValuesResponse.class);
					if (res.isNetworkSuccess() && res.isApiSuccess()) {
						_locationSB360CustomFields = res.getCustomFields();
					} else {
						collectDataFromWeb = false;
						stepFailed = "Location Fields";
					}
				}
			}

			// Customer notes use the same customer id list as the custom fields, rebuilt here
			// because the earlier one may not have been built.
			if (GC.CustomerNotesEnabled() && collectDataFromWeb) {

				GC.JTREADING_CASE("Customer Notes");
				customerNotesWSList = null;
				Vector cids = new Vector();

				int sB = jobsWSList == null ? 0 : jobsWSList.size();
				SysLog.print("Customer Notes=> Customers Notes Enabled. try to retriev");
				String curCustParams = compileCustomersList(jobsWSList, cids, "-1", sB);
				curCustParams = compileCustomersList(jobsList, cids, curCustParams, jobsList == null ? 0 : jobsList.size());
				curCustParams = compileCustomersList(tasksList, cids, curCustParams, tasksList == null ? 0 : tasksList.size());

				if (cids.size() > 0) {
					String parameterList = curCustParams.replace("-1,", "");
					SysLog.print("Customer Notes=> There are some customers. Count: " + cids.size());

					try {
						CeoCustomerNotesWSParam p = new CeoCustomerNotesWSParam(
								GC.getSBAPIURL());
						p.setCustomerIds(parameterList);
						Vector tmp = null;
						tmp = GC.getWSP().getEntities2(p, GC, CeoCustomerNotes.class);

						if (customerNotesWSList == null)
							customerNotesWSList = new Vector();
						customerNotesWSList.addAll(tmp);
					} catch (Exception e) {
						logToDB("readDataFromWeb,6", e.getMessage(), 1);
						customerNotesWSList = null;
						stepFailed = "Customer Notes";
						collectDataFromWeb = false;
					}
				}
			} else {
				SysLog.print("Customer Notes=> Customers Notes not enabled. not retrieved");
			}

			// Location notes are requested for the same set of locations as the contacts.
			if (GC.LocationNotesEnabled() && collectDataFromWeb) {
				GC.JTREADING_CASE("Location notes");
				locationNotesWSList = null;
				Vector lids = new Vector();
				int sB = jobsWSList == null ? 0 : jobsWSList.size();
				SysLog.print("Location Notes=> Enabled. try to retriev");
				String curLidsParams = compileLocationsList(jobsWSList, lids, "-1", sB);
				curLidsParams = compileLocationsList(jobsList, lids, curLidsParams, jobsList == null ? 0 : jobsList.size());
				curLidsParams = compileLocationsList(tasksList, lids, curLidsParams, tasksList == null ? 0 : tasksList.size());

				if (lids.size() > 0) {
					String parameterList = curLidsParams.replace("-1,", "");
					SysLog.print("Location Notes=> There are some locations. Count: " + lids.size());

					try {
						CeoLocationNotesWSParam p = new CeoLocationNotesWSParam(
								GC.getSBAPIURL(), parameterList
						);

						Vector tmp = GC.getWSP().getEntities2(p, GC, CeoLocationNotes.class);
						if (locationNotesWSList == null)
							locationNotesWSList = new Vector();
						locationNotesWSList.addAll(tmp);

					} catch (Exception e) {
						logToDB("readDataFromWeb,7", e.getMessage(), 1);
						stepFailed = "Location notes";
						collectDataFromWeb = false;
					}

				}
			} else {
				SysLog.print("Location Notes=> not enabled. not retrieved");
			}
		}

		// The refresh date is stamped before saving, even after a failure, so a failed refresh
		// also throttles the next non-immediate call for ten minutes.
		GC.JTREADING_STEP("Saving");
		GC.putPrfDate("JT_LAST_REFRESH_DATE", Calendar.getInstance());

		// Copies into finals so that the runnable can read the outcome after this method returns.
		final boolean finalCollectDataFromWeb = collectDataFromWeb;
		final boolean finalNetworkFail = networkFail;
		final String finalStepFailed = stepFailed;
		GC.getAppController().postDBRunnable(new Runnable() {
			@Override
			public void run() {
				try{

					// Contacts are saved whenever they were fetched, even if a later step failed.
					if (jobContactsWSList != null) {
						GC.JTREADING_CASE("Loc. Contacts");
						saveJobLocationsContacts(jobContactsWSList);
					}

					// The stored custom fields of parent types -2 and -9 are cleared only after a
					// fully successful collection, and then rewritten. A failed refresh keeps the
					// old values instead of leaving them empty. -2 and -9 are the values that the
					// customer and location save methods below bind.
					if (finalCollectDataFromWeb) {// if are able to read custom fields
						IStatement statement = GC.getDBHelper().dbService().createStatement(CustomField.getPreparedClearByTypeForSyncedParentSQL());
						statement.prepare();
						CustomField.bindClearByTypeSQLStatement(statement, -2);
						statement.execute();
						statement.reset();

						CustomField.bindClearByTypeSQLStatement(statement, -9);
						statement.execute();
						statement.reset();
						statement.close();

						if (GC.IsBackendSB360()) {
							if (customerSB360CFWSList != null) {
								GC.JTREADING_CASE("Customer Fields");

								// The downloaded customer fields are stamped with parent type -2
								// so that they replace the rows just cleared.
								for (int i = 0; i < customerSB360CFWSList.size(); i++) {
									((CustomField) customerSB360CFWSList.get(i)).setParentType(-2);
								}
								saveSB360CustomField(customerSB360CFWSList);
							}
							if (_locationSB360CustomFields != null) {
								saveSB360CustomField(new Vector<>(_locationSB360CustomFields));
							}
						} else {
							if (customerCFWSList != null) {
								GC.JTREADING_CASE("Customer Fields");
								saveCustomerCF(customerCFWSList);
							}
						}

					}

					if (customerNotesWSList != null) {
						GC.JTREADING_CASE("Customer Notes");
						saveCustomerNotes(customerNotesWSList);
					}

					if (locationNotesWSList != null) {
						GC.JTREADING_CASE("Location Notes");
						saveLocationNotes(locationNotesWSList);
					}

					// Runs when either list is present. The reminders and the assignee and link
					// lists are saved with the tasks, so a failed tasks step (empty lists) is
					// saved together with jobs only.
					if (jobsWSList != null || tasksWSList != null) {
						GC.JTREADING_CASE("Jobs/Tasks");
						saveJobsAndTasks(jobsWSList, tasksWSList);
						CoreApplication.get().requestService(TaskReminderService.class).setReminders(_taskReminders);
						dbService().saveTaskTaskAssignee(_taskTaskAssigneeWSList, true);
						dbService().saveTaskToJobLinks(_taskToJobLinks, true);
						dbService().saveTaskToCustomerLinks(_taskToCustomerLinks, true);
					}

					// The job/task screen is refreshed first with true. On failure it is refreshed
					// again with false, and a status message is set: the failed step name, or a
					// connection hint when networkFail is set.
					GC.refreshJTScreenAfterUpdates(true);

					if (!finalCollectDataFromWeb) {
						GC.refreshJTScreenAfterUpdates(false);
						if (!finalNetworkFail) {
                            GC.PSKCLCREADING_CASE(finalStepFailed);
                            GC.PSKCLCREADING_STEP("Download failed");
                        }else{
                            GC.PSKCLCREADING_CASE("Check your connection and manually refresh.");
                            GC.PSKCLCREADING_STEP("Connection error");

                        }
                    }else{
                        GC.PSKCLCREADING_CASE("");
                        GC.PSKCLCREADING_STEP("");

                    }

					// The shared results are released after saving, so the next refresh starts
					// from null.
					customerCFWSList = null;
					jobContactsWSList = null;
					customerNotesWSList = null;
					locationNotesWSList = null;
					jobsWSList = null;
					tasksWSList = null;

				} catch (Exception e) {
					SysLog.print("Jobs/Tasks saving exception: " + e.getMessage());
				}
				// Runs even when saving threw, so the reading flag is always released once this
				// runnable executes.
				GC.putPrfDate("JT_LAST_REFRESH_DATE", Calendar.getInstance());
				GC.JTREADING(false);
				// The products, kits and CLC refresh is chained only after a successful
				// collection, and it inherits the forced flag.
				if (finalCollectDataFromWeb) {
					GC.PSK_ZP_CLC_Refresh(immediately);

				}
			}
		});

	}

    /**
     * Adds each positive, not yet seen location id of the first quantity jobs to locations_list
     * and appends it to the comma list. The vector holds boxed Longs, so indexOf finds duplicates
     * by value. Every element is cast to Job, so only job vectors may be passed.
     */
    private String compileLocationsList(Vector jobs, Vector locations_list, String locations_list_comma, int quantity) {
        for (int i = 0; i < quantity; i++) {
            Job item = (Job) jobs.elementAt(i);
            long location_id = item.getLocationId();
            if (location_id > 0 && locations_list.indexOf(location_id) == -1) {
                locations_list.add(location_id);
                locations_list_comma += "," + location_id;
            }
        }
        return locations_list_comma;
    }

    /**
     * Same as compileLocationsList, but it collects customer ids.
     */
    private String compileCustomersList(Vector jobs, Vector customers_list, String customers_list_comma, int quantity) {
        for (int i = 0; i < quantity; i++) {
            Job item = (Job) jobs.elementAt(i);
            long customer_id = item.getCustomerID();
            if (customer_id > 0 && customers_list.indexOf(customer_id) == -1) {
                customers_list.add(customer_id);
                customers_list_comma += "," + customer_id;
            }
        }
        return customers_list_comma;
    }

    /**
     * Set-based version that tolerates a null list and skips ids that are zero or negative.
     */
    private Set<Long> extractLocationIdsFromJobs(List<Job> jobs) {
        Set<Long> locationIds = new HashSet<>();
        if (jobs == null) return locationIds;
        for (final Job job : jobs) {
            long locationId = job.getLocationId();

            if (locationId > 0) {
                locationIds.add(locationId);
            }
        }
        return locationIds;
    }

    /**
     * Deletes the job and then runs the cleanup passes, each of which removes rows no longer
     * linked to an existing job. Finally it drops the uploads still queued for the job as a new
     * job. Any failure stops the remaining passes and is only printed.
     */
    public void deleteJob(long jobID) {
        try {
            dbService().deleteJob(jobID, GC);
            cleanJobPhotos();
            cleanPayed();
            cleanJLOffline();
            cleanTPB();
            cleanJobAttachments();
            cleanJobEquipments();
            cleanTenders();
            cleanKIOffline();
            cleanCustomForms();
            cleanEQOffline();
            {
                dbService().executePlainSQL(Upload.DeleteNewJobPendingUploads(jobID));
            }
        } catch (Exception e) {
            SysLog.print("Failed to delete job:" + e.getMessage());
        }
    }

    private void saveJobsAndTasks(Vector jobs_list, Vector tasks_list) {
        if (jobs_list != null) {
            try {
                dbService().saveJobs(jobs_list, GC, true);
                cleanJobPhotos();
                cleanPayed();
                cleanJLOffline();
                cleanTPB();
                cleanJobAttachments();
                cleanJobEquipments();
                cleanTenders();
                cleanKIOffline();
                cleanCustomForms();
                cleanEQOffline();
                cleanToDos();
            } catch (Exception e) {
                logToDB("saveJobsAndTasks", e.getMessage(), 1);
            }
        } else {
            SysLog.print("DBHelper=> saveJobsAndTasks::>> jobsList==null");
        }
        if (tasks_list != null) {
            try {
                dbService().saveTasks(tasks_list, GC, true);
            } catch (Exception e) {
                logToDB("saveJobsAndTasks", e.getMessage(), 1);
            }
        } else {
            SysLog.print("DBHelper=> saveJobsAndTasks::>> tasksList==null");
        }
    }

    /**
     * Log text names saveCustomerCF, but this saves location contacts.
     */
    private void saveJobLocationsContacts(Vector items_list) {
        if (items_list != null) {
            try {
                dbService().saveLocationContactItems(items_list, GC, true);
            } catch (Exception e) {
                logToDB("saveJobLocationsContacts", e.getMessage(), 1);
            }
        } else {
            SysLog.print("DBHelper=> saveCustomerCF::>> itemsList==null");
        }
    }

    public void saveCustomerCF(Vector items_list) {
        if (items_list != null) {
            try {
                dbService().saveCustomerCFItems(items_list, GC, true);
            } catch (Exception e) {
                logToDB("saveCustomerCF", e.getMessage(), 1);
            }
        } else {
            SysLog.print("DBHelper=> saveCustomerCF::>> itemsList==null");
        }
    }

    /**
     * Saves SB360 custom fields as they are; the parent type must already be set on each field.
     */
    public void saveSB360CustomField(Vector items_list) {
        if (items_list != null) {
            try {
                dbService().saveCustomerSB360CFItems(items_list);
            } catch (Exception e) {
                logToDB("saveCustomerSB360CF", e.getMessage(), 1);
            }
        } else {
            SysLog.print("DBHelper=> saveCustomerSB360CF::>> itemsList==null");
        }
    }

    private void saveCustomerNotes(Vector items_list) {
        if (items_list != null) {
            try {
                dbService().saveCustomerNotesItems(items_list, GC, true);
            } catch (Exception e) {
                logToDB("saveCustomerNotes", e.getMessage(), 1);
            }
        } else {
            SysLog.print("DBHelper=> saveCustomerNotes::>> itemsList==null");
        }
    }

    private void saveLocationNotes(Vector items_list) {
        if (items_list != null) {
            try {
                dbService().saveLocationNotesItems(items_list, GC, true);
            } catch (Exception e) {
                logToDB("saveLocationNotes", e.getMessage(), 1);
            }
        } else {
            SysLog.print("DBHelper=> saveLocationNotes::>> itemsList==null");
        }
    }

    /**
     * Loads the blocks of the period chosen by adjustTCPeriod. It returns null when the query
     * fails.
     */
    public Vector getTimeCardsFromDB() {
        Calendar dStart = Calendar.getInstance();
        Calendar dEnd = Calendar.getInstance();
        adjustTCPeriod(dStart, dEnd);
        Vector dbList = null;
        try {
            String sqlq = new TimeCardsDBParam().getSelectSQL(dStart, dEnd);
            dbList = dbService().getEnitiesDB(sqlq, TimeCardBlock.class, null);
        } catch (Exception e) {
            dbList = null;
            logToDB("getTimeCardsFromDB", e.getMessage(), 1);
        }

        return dbList;
    }

    /**
     * Fills both calendars in place: the stored custom period when history or custom periods are
     * enabled and both ends are set, otherwise the current week. The get() calls after set() make
     * Calendar recompute its fields at once. Example: on a Thursday at 10:15, start becomes Monday
     * 00:00:00.000 and end becomes the following Sunday 00:00, the start of that day.
     */
    public void adjustTCPeriod(Calendar dStart, Calendar dEnd) {
        if ((GC.showTCHistory || GC.allowCustomTimeCardsPeriod()) && GC.tcPeriodFrom != null && GC.tcPeriodTo != null) {
            dStart.setTimeInMillis(GC.tcPeriodFrom.getTimeInMillis());
            dStart.get(Calendar.MINUTE);
            dEnd.setTimeInMillis(GC.tcPeriodTo.getTimeInMillis());
            dEnd.get(Calendar.MINUTE);
        } else {
            // Default period: the current week starting on Monday
            dStart.set(Calendar.HOUR_OF_DAY, 0);
            dStart.set(Calendar.MINUTE, 0);
            dStart.set(Calendar.SECOND, 0);
            dStart.set(Calendar.MILLISECOND, 0);
            dStart.get(Calendar.SECOND);
            // Steps back one day at a time until Monday; on a Monday no step is taken.
            while (dStart.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY)
                dStart.add(Calendar.DATE, -1);
            dEnd.setTime(dStart.getTime());
            dEnd.get(Calendar.SECOND);
            dEnd.add(Calendar.DATE, 6);
        }
    }

    /**
     * Runs on the caller's thread. The TCREADING flag prevents overlapping refreshes and is
     * cleared in saveTimeCards. A non-forced call returns early while TC_LAST_REFRESH is recent
     * according to isDateYoungEnough with 15.
     */
    public void refreshTimeCardsFromWeb(boolean force) {
        if (GC.TimeCardsEnabled()) {
            if (GC.TCREADING()) {
                SysLog.print("DBHelper=> TC force=" + force + " Reading Time Cards: Already reading. Return");
                return;
            }
            if (!force) {
                Calendar currentTime = Calendar.getInstance();
                String strCurTime = DateUtils.Cal2Str(GC.getPrfDate("TC_LAST_REFRESH", currentTime));
                boolean recent = GC.isDateYoungEnough("TC_LAST_REFRESH", 15);
                if (recent) {
                    SysLog.print("DBHelper=> TC force=" + force + " Reading Time Cards: Last Refr Date (" + strCurTime + ") Young Enough. Return");
                    return;
                } else {
                    SysLog.print("DBHelper=> TC force=" + force + " Reading Time Cards:Last Refr Date (" + strCurTime + ") IS NOT Young Enough. Return");
                }
            }
            GC.TCREADING(true);
            SysLog.print("DBHelper=> TC force=" + force + " Refreshing Time Cards: retrieving started");
            // The in-memory time card cache is emptied before downloading, so screens reload from
            // the database after saving.
            GC.cleanTCCash();

            try {
                // Moving both refresh dates a hundred years back makes any age check on them treat
                // the data as stale.
                Calendar newTMTime = Calendar.getInstance();
                newTMTime.add(Calendar.YEAR, -100);
                GC.putPrfDate("TM_LAST_REFRESH", newTMTime);
                GC.putPrfDate("TCS_LAST_REFRESH", newTMTime);
                //Read Settings
                SystemWSParam sysParam = new SystemWSParam(GC.getSBAPIURL(), "");
                // A settings failure is only printed; the time cards are still downloaded.
                GC.getWSP().readTCSettings(sysParam, GC, false);
            } catch (Exception e) {
                e.printStackTrace();
            }

            TimeCardsWSParam wspobj = new TimeCardsWSParam(GC.getSBAPIURL());
            Calendar dStart = Calendar.getInstance();
            Calendar dEnd = Calendar.getInstance();
            adjustTCPeriod(dStart, dEnd);
            wspobj.setStartDate(dStart);
            wspobj.setEndDate(dEnd);

            try {
                TCWSList = GC.getWSP().getEntities(wspobj.getRequestParams(GC), GC, TimeCardBlock.class);
            } catch (Exception e) {
                TCWSList = null;
                logToDB("readTimeCardsFromWeb,1", e.getMessage(), 1);
            }
            // Called even when the download failed, because it is also what clears TCREADING.
            saveTimeCards(TCWSList);

            GC.refreshTCScreenAfterUpdates();
            TCWSList = null;
            GC.putPrfDate("TC_LAST_REFRESH", Calendar.getInstance());
            GC.putPrfDate("TC_LAST_REFRESH_SHOW", Calendar.getInstance());
        }
    }

    private void saveTimeCards(Vector tcList) {
        if (tcList != null) {
            try {
                dbService().saveTimeCards(tcList, GC, true);
            } catch (Exception e) {
                logToDB("saveTimeCards", e.getMessage(), 1);
            }
        } else {
            SysLog.print("DBHelper=> saveTimeCards::>> tcList==null");
        }
        GC.TCREADING(false);
    }

    /**
     * For each photo row returned by the clean query, it deletes the image file first and then the
     * row. An online photo is looked up by name in the online picture directory; any other photo
     * is deleted by name. File errors are ignored, so the row is removed even when the file could
     * not be.
     */
    private void cleanJobPhotos() {
        int i;
        Vector dbList = null;
        Photo currentObj;
        try {
            dbList = dbService().getEnitiesDB(Photo.getJobsImagesCleanSQL(), Photo.class, null);
        } catch (Exception e) {
            logToDB("cleanJobPhotos 1", e.getMessage(), 1);
        }
        if (dbList != null) {
            for (i = 0; i < dbList.size(); i++) {
                currentObj = (Photo) dbList.elementAt(i);
                try {
                    if (currentObj.isOnline()) {
                        File file = AppGlobal.getInstance().getOnlinePictureDirectory();
                        if (file != null) {
                            AppGlobal.getInstance().deleteFile(new File(file, currentObj.getName()));
                        }
                    } else {
                        AppGlobal.getInstance().deleteFile(currentObj.getName());
                    }
                } catch (Exception e) {
                }
                try {
                    dbService().executePlainSQL(currentObj.getDeleteSQL());
                } catch (Exception e2) {
                    logToDB("cleanPhotos 2", e2.getMessage(), 1);
                }
            }
        }
        SysLog.print(">>>Cleanup: cleanJobPhotos. Deleted unlinked items:" + ((dbList != null) ? dbList.size() : 0));
    }

    private void cleanToDos() {
        try {
            dbService().executePlainSQL(ToDo.getCleanSQL());
        } catch (Exception e2) {
            logToDB("Clean ToDo: ", e2.getMessage(), 1);
        }
        SysLog.print(">>>Cleanup: ToDo. ");
    }

    /**
     * Same pattern for payment markers: select the orphans, then delete each by its own SQL,
     * logging failures one by one.
     */
    private void cleanPayed() {
        int i;
        Vector dbList = null;
        JobPayed currentObj;
        try {
            dbList = dbService().getEnitiesDB(JobPayed.getCleanSQL(), JobPayed.class, null);
        } catch (Exception e) {
            logToDB("cleanPayed 1", e.getMessage(), 1);
        }
        if (dbList != null) {
            for (i = 0; i < dbList.size(); i++) {
                currentObj = (JobPayed) dbList.elementAt(i);
                try {
                    dbService().executePlainSQL(currentObj.getDeleteSQL());
                } catch (Exception e2) {
                    logToDB("cleanPayed 2", e2.getMessage(), 1);
                }
            }
        }
        SysLog.print(">>>Cleanup: cleanPayed. Deleted unlinked items:" + ((dbList != null) ? dbList.size() : 0));
    }

    /**
     * Removes JobLineTemp rows returned by the clean query, one delete per row.
     */
    private void cleanJLOffline() {
        int i;
        Vector dbList = null;
        JobLineTemp currentObj;
        try {
            dbList = dbService().getEnitiesDB(JobLineTemp.getCleanSQL(), JobLineTemp.class, null);
        } catch (Exception e) {
            logToDB("cleanJLOffline 1", e.getMessage(), 1);
        }
        if (dbList != null) {
            for (i = 0; i < dbList.size(); i++) {
                currentObj = (JobLineTemp) dbList.elementAt(i);
                try {
                    dbService().executePlainSQL(currentObj.getDeleteSQL());
                } catch (Exception e2) {
                    logToDB("cleanJLOffline 2", e2.getMessage(), 1);
                }
            }
        }
        SysLog.print(">>>Cleanup: cleanJLOffline. Deleted unlinked items:" + ((dbList != null) ? dbList.size() : 0));
    }

    /**
     * Removes ThirdPartyBiller rows returned by the clean query.
     */
    private void cleanTPB() {
        int i;
        Vector dbList = null;
        ThirdPartyBiller currentObj;
        try {
            dbList = dbService().getEnitiesDB(ThirdPartyBiller.getCleanSQL(), ThirdPartyBiller.class, null);
        } catch (Exception e) {
            logToDB("cleanTPB 1", e.getMessage(), 1);
        }
        if (dbList != null) {
            for (i = 0; i < dbList.size(); i++) {
                currentObj = (ThirdPartyBiller) dbList.elementAt(i);
                try {
                    dbService().executePlainSQL(currentObj.getDeleteSQL());
                } catch (Exception e2) {
                    logToDB("cleanTPB 2", e2.getMessage(), 1);
                }
            }
        }
        SysLog.print(">>>Cleanup: cleanTPB. Deleted unlinked items:" + ((dbList != null) ? dbList.size() : 0));
    }

    /**
     * Removes JobAttachment rows returned by the clean query.
     */
    private void cleanJobAttachments() {
        int i;
        Vector dbList = null;
        JobAttachment currentObj;
        try {
            dbList = dbService().getEnitiesDB(JobAttachment.getCleanSQL(), JobAttachment.class, null);
        } catch (Exception e) {
            logToDB("cleanJobAttachments 1", e.getMessage(), 1);
        }
        if (dbList != null) {
            for (i = 0; i < dbList.size(); i++) {
                currentObj = (JobAttachment) dbList.elementAt(i);
                try {
                    dbService().executePlainSQL(currentObj.getDeleteSQL());
                } catch (Exception e2) {
                    logToDB("cleanJobAttachments 2", e2.getMessage(), 1);
                }
            }
        }
        SysLog.print(">>>Cleanup: cleanJobAttachments. Deleted unlinked items:" + ((dbList != null) ? dbList.size() : 0));
    }

    /**
     * Removes JobEquipment rows returned by the clean query.
     */
    private void cleanJobEquipments() {
        int i;
        Vector dbList = null;
        JobEquipment currentObj;
        try {
            dbList = dbService().getEnitiesDB(JobEquipment.getCleanSQL(), JobEquipment.class, null);
        } catch (Exception e) {
            logToDB("cleanJobEquipments 1", e.getMessage(), 1);
        }
        if (dbList != null) {
            for (i = 0; i < dbList.size(); i++) {
                currentObj = (JobEquipment) dbList.elementAt(i);
                try {
                    dbService().executePlainSQL(currentObj.getDeleteSQL());
                } catch (Exception e2) {
                    logToDB("cleanJobEquipments 2", e2.getMessage(), 1);
                }
            }
        }
        SysLog.print(">>>Cleanup: cleanJobEquipments. Deleted unlinked items:" + ((dbList != null) ? dbList.size() : 0));
    }

    /**
     * Removes Tender rows returned by the clean query.
     */
    private void cleanTenders() {
        int i;
        Vector dbList = null;
        Tender currentObj;
        try {
            dbList = dbService().getEnitiesDB(Tender.getCleanSQL(), Tender.class, null);
        } catch (Exception e) {
            logToDB("cleanTender 1", e.getMessage(), 1);
        }
        if (dbList != null) {
            for (i = 0; i < dbList.size(); i++) {
                currentObj = (Tender) dbList.elementAt(i);
                try {
                    dbService().executePlainSQL(currentObj.getDeleteSQL());
                } catch (Exception e2) {
                    logToDB("cleanTender 2", e2.getMessage(), 1);
                }
            }
        }
        SysLog.print(">>>Cleanup: cleanTenders. Deleted unlinked items:" + ((dbList != null) ? dbList.size() : 0));
    }

    /**
     * Removes KitInstanceTemp rows returned by the clean query.
     */
    private void cleanKIOffline() {
        int i;
        Vector dbList = null;
        KitInstanceTemp currentObj;
        try {
            dbList = dbService().getEnitiesDB(KitInstanceTemp.getCleanSQL(), KitInstanceTemp.class, null);
        } catch (Exception e) {
            logToDB("cleanKIOffline 1", e.getMessage(), 1);
        }
        if (dbList != null) {
            for (i = 0; i < dbList.size(); i++) {
                currentObj = (KitInstanceTemp) dbList.elementAt(i);
                try {
                    dbService().executePlainSQL(currentObj.getDeleteSQL());
                } catch (Exception e2) {
                    logToDB("cleanKIOffline 2", e2.getMessage(), 1);
                }
            }
        }
        SysLog.print(">>>Cleanup: cleanKIOffline. Deleted unlinked items:" + ((dbList != null) ? dbList.size() : 0));
    }

    /**
     * Removes EquipmentItemTemp rows returned by the clean query.
     */
    private void cleanEQOffline() {
        int i;
        Vector dbList = null;
        EquipmentItemTemp currentObj;
        try {
            dbList = dbService().getEnitiesDB(EquipmentItemTemp.getCleanSQL(), EquipmentItemTemp.class, null);
        } catch (Exception e) {
            logToDB("cleanEQOffline 1", e.getMessage(), 1);
        }
        if (dbList != null) {
            for (i = 0; i < dbList.size(); i++) {
                currentObj = (EquipmentItemTemp) dbList.elementAt(i);
                try {
                    dbService().executePlainSQL(currentObj.getDeleteSQL());
                } catch (Exception e2) {
                    logToDB("cleanEQOffline 2", e2.getMessage(), 1);
                }
            }
        }
        SysLog.print(">>>Cleanup: cleanEQOffline. Deleted unlinked items:" + ((dbList != null) ? dbList.size() : 0));
    }

    /**
     * Removes the form headers returned by the clean query, in three steps: headers first, then
     * the form image files and rows through cleanFormPhotos, then the detail rows of each removed
     * header. The same header list drives the first and third steps.
     */
    private void cleanCustomForms() {
        int i, j;
        Vector dbList = null;
        FormsDataH currentObj;
        try {
            dbList = dbService().getEnitiesDB(FormsDataH.getCleanSQL(), FormsDataH.class, null);
        } catch (Exception e) {
            logToDB("cleanCustomForms 1", e.getMessage(), 1);
        }
        if (dbList != null) {
            for (i = 0; i < dbList.size(); i++) {
                currentObj = (FormsDataH) dbList.elementAt(i);
                SysLog.print(">>>Cleanup: cleanCustomForms. Delete FormsDataH Where Id=" + currentObj.getHID());
                try {
                    dbService().deleteFormDataH(currentObj.getHID(), GC);
                } catch (Exception e2) {
                    logToDB("cleanCustomForms 2", e2.getMessage(), 1);
                }
            }
        }
        // Runs after the headers are deleted and before their detail rows are, keeping that order.
        cleanFormPhotos();
        if (dbList != null) {
            for (j = 0; j < dbList.size(); j++) {
                currentObj = (FormsDataH) dbList.elementAt(j);
                SysLog.print(">>>Cleanup: cleanCustomForms. Delete FormsDataD Where HId=" + currentObj.getHID());
                try {
                    dbService().deleteFormDataD(currentObj.getHID(), GC);
                } catch (Exception e2) {
                    logToDB("cleanCustomForms 3", e2.getMessage(), 1);
                }
            }
        }
        SysLog.print(">>>Cleanup: cleanCustomForms. Deleted unlinked items:" + ((dbList != null) ? dbList.size() : 0));
    }

    /**
     * For each detail row returned by the image clean query, it deletes the file named by its
     * field value through the app controller and then deletes the row. The file result is only
     * logged, so the row is removed either way.
     */
    private void cleanFormPhotos() {
        int i;
        Vector dbList = null;
        FormsDataD currentObj;
        try {
            dbList = dbService().getEnitiesDB(FormsDataD.getFormsImagesCleanSQL(), FormsDataD.class, null);
        } catch (Exception e) {
            logToDB("cleanFormPhotos 1", e.getMessage(), 1);
        }
        if (dbList != null) {
            for (i = 0; i < dbList.size(); i++) {
                currentObj = (FormsDataD) dbList.elementAt(i);
                boolean deleted = GC.getAppController().deleteJobFile(currentObj.getFieldValue());
                SysLog.print(">>>Cleanup: cleanFormPhotos. file " + currentObj.getFieldValue() + " deleted=" + deleted);
                try {
                    dbService().executePlainSQL(currentObj.getDeleteSQL());
                    SysLog.print(">>>Cleanup: cleanFormPhotos. sql delete " + currentObj.getDeleteSQL());
                } catch (Exception e2) {
                    logToDB("cleanPhotos 2", e2.getMessage(), 1);
                }
            }
        }
        SysLog.print(">>>Cleanup: cleanFormPhotos. Deleted unlinked items:" + ((dbList != null) ? dbList.size() : 0));
    }

    /**
     * Saves a new job locally. Only on its first save, while notSavedYet is true, does it queue a
     * NEW_JOB upload, without waking the sender: submitNewJob later rewrites that upload and
     * triggers the send.
     */
    public void saveNewJob(Job newJob) {
        Vector arrNewJobs;
        try {
            if (newJob.getCreationDate() == null)
                newJob.setCreationDate(Calendar.getInstance());
            // A missing start is set to now, except on the SB360 backend when jobs without a time
            // are allowed.
            if (newJob.getStartDateTime() == null) {
                if (!GC.IsBackendSB360() || !GC.allowAnyTimeJobs())
                    newJob.setNewStartDateTime(Calendar.getInstance());
            }
            arrNewJobs = new Vector();
            arrNewJobs.add(newJob);
            dbService().saveJobs(arrNewJobs, GC, false);
            dbService().executePlainSQL(newJob.getUpdateLocalNewJobProperties());
            if (newJob.notSavedYet) {
                String requestMessage = JobsWSParam.postCreateNewJob(newJob);
                // The NEW_JOB_QUEUED_OPERATIONS_CODE in the last argument groups this upload with
                // the other operations queued for the unsynced new job.
                Upload pu = new Upload(requestMessage, Upload.UploadType.GET, "", newJob.getJobID(), Upload.OperType.NEW_JOB, 0L, newJob.getJobID(), newJob.getScheduleID(), BGUpdater.NEW_JOB_QUEUED_OPERATIONS_CODE);
                executeUpload(pu, false);
            }
            newJob.notSavedYet = false;
            newJob.hasChanged(false, false, false, "SaveNewJob");
            // Sales-rep estimates refresh the job list on the main thread, because this may run on
            // a worker thread.
            if (GC.TM() && GC.DeviceSalesRepAssigned() && newJob.isEstimate()) {
                GC.getAppController().postMainRunnable( new Runnable() {
                    @Override
                    public void run() {
                        GC.refreshJobListView();
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
            logToDB("saveNewJob", e.getMessage(), 1);
        }
    }


	//======================================================================
	/**
	 * The method for submit New job
	 * @param localJob job that need be submitted
	 */
	public void submitNewJob(Job localJob)
	{
		try
		{
			// Fetches the NEW_JOB upload queued by saveNewJob and refreshes its request from the
			// current job. It strips the job-id or schedule-id marker from every pending upload of
			// operation type 8003, queues work order and refresh uploads, and finally rewrites the
			// NEW_JOB upload through executeNewJobUpload, which wakes the sender. Without a queued
			// NEW_JOB upload, elementAt(0) throws and nothing is queued.
			Upload newJobUpl = null;
			Vector ups = dbService().getEnitiesDB(Upload.getNewJobPendingUpload(localJob.getJobID()), Upload.class, null);
			String jobStr = JobsWSParam.postCreateNewJob(localJob);
			boolean allJobsSchedules = false;

			// retrieve udated new job upload from database
			newJobUpl = (Upload) ups.elementAt(0);
			//update job string
			newJobUpl.setRequest(jobStr);

			// update all schedules upload
			ups = dbService().getEnitiesDB(Upload.getSelectByOperationTypeAndJobIdSQL(8003, localJob.getJobID()), Upload.class, null);

			// A non-zero getRecOccur() selects removing the job-id marker; otherwise the
			// schedule-id marker of this job is removed.
			if (localJob.getRecOccur() != 0)
			{
				allJobsSchedules = true;
			}

			for (int i = 0; i < ups.size(); i++)
			{
				Upload curUpl = (Upload) ups.elementAt(i);
				// replaceAll treats the marker as a regular expression and removes every
				// occurrence in the stored request.
				if (allJobsSchedules)
					curUpl.setRequest(curUpl.plainRequest().replaceAll(JobsWSParam.strJobId + localJob.getJobID(), ""));
				else
					curUpl.setRequest(curUpl.plainRequest().replaceAll(JobsWSParam.strScheduleId + localJob.getScheduleID(), ""));

				dbService().executePreparedSQL(Upload.getPrepareUpdateSQL(),curUpl.getPrepareUpdateStatementBinders());
			}

			if (localJob.isRegular())
			{
				String wds = "";//wds means Work Order Email
				wds = JobsWSParam.postSendWorkOrder(localJob, wds, true);
				Upload uplToSaveWDS = new Upload(wds, Upload.UploadType.GET, "", localJob.getJobID(), Upload.OperType.SEND_WO, 0, localJob.getJobID(), localJob.getScheduleID(), BGUpdater.NEW_JOB_QUEUED_OPERATIONS_CODE);
				executeUpload(uplToSaveWDS);
			}
			if (localJob.isEstimate())
			{
				String wds = "";
				// The estimate's work order goes to the job email only when send_to_customer is
				// set; otherwise an empty address is passed.
				wds = JobsWSParam.postSendWorkOrder(localJob, localJob.send_to_customer ? localJob.getEmail() : "", true);
				Upload uplToSaveWDS = new Upload(wds, Upload.UploadType.GET, "", localJob.getJobID(), Upload.OperType.SEND_WO, 0, localJob.getJobID(), localJob.getScheduleID(), BGUpdater.NEW_JOB_QUEUED_OPERATIONS_CODE);
				executeUpload(uplToSaveWDS);
			}
			String strWSRefreshJobs = "";
			strWSRefreshJobs = JobsWSParam.postRefreshJob(localJob);
			Upload uplToSaveWSRJ = new Upload(strWSRefreshJobs, Upload.UploadType.GET, "", localJob.getJobID(), Upload.OperType.REFRESH_JOB, 0, localJob.getJobID(), localJob.getScheduleID(), BGUpdater.NEW_JOB_QUEUED_OPERATIONS_CODE);
			executeUpload(uplToSaveWSRJ);

			// Runs last, so the new job's own upload is finalized after the uploads above have
			// been queued.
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
			// Leaves edit mode first, then saves the job. With fullEdit, it also sets the sub
			// status locally. The job is marked dirty, then an estimate-edit upload and a work
			// order upload are queued.
			localJob.inEstimateEditMode = false;

			Vector vecRwToUpdate = new Vector();
			vecRwToUpdate.add(localJob);
			// Update Job in table Jobs and Job extended fields
			dbService().saveJobs(vecRwToUpdate, GC, false);
			if (fullEdit)
			{
			 	// Sub status 1 "Assigned" when assign_me is set, otherwise 0 with no name. On
			 	// SB360 a 0 is replaced by the sub status mapped from estimate schema status 5.
			 	int statid = localJob.assign_me ? 1 : 0;
			 	String statname = localJob.assign_me ? "Assigned" : "";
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
			Upload uplToSaveWSUE = new Upload(strWSUpdEstimate, Upload.UploadType.GET, "", localJob.getJobID(), Upload.OperType.EDIT_JOB_ESTIMATE, 0, localJob.getJobID(), -1, -1);
			executeUpload(uplToSaveWSUE);

			String wds = "";//wds means Work Order Email
			wds = JobsWSParam.postSendWorkOrder(localJob, localJob.send_to_customer ? localJob.getEmail() : "", false);
			Upload uplToSaveWDS = new Upload(wds, Upload.UploadType.GET, "", localJob.getJobID(), Upload.OperType.SEND_WO, 0,  localJob.getJobID(), -1, -1);
			executeUpload(uplToSaveWDS);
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
			// The job row is saved and an edit upload queued only when the job has unsaved
			// changes, so the won/lost upload below follows any pending edit.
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

				// Cleared before building the edit request, which passes fullEdit false.
				localJob.saveTeamAndStatus = false;
				String strWSUpdEstimate = JobsWSParam.postUpdateEstimate(localJob, false);
				Upload uplToSaveWSUE = new Upload(strWSUpdEstimate, Upload.UploadType.GET, "", localJob.getJobID(), Upload.OperType.EDIT_JOB_ESTIMATE, 0, localJob.getJobID(), -1, -1);
				executeUpload(uplToSaveWSUE);
			}

			// Status 6 with "Won %EST%" when wonLostFlag is set, else status 7 with "Lost %EST%".
			int statid = localJob.wonLostFlag ? 6 : 7;
			String statname = localJob.wonLostFlag ? "Won %EST%" : "Lost %EST%";

			localJob.setStatusID(statid);
			localJob.setStatusName(statname);
			dbService().executePlainSQL(localJob.getUpdateStatus(statid, statname));

			statid = 0;
			// The sub status name "Won Estimate" or "Lost Estimate" is kept only in memory; the
			// row receives sub status 0 with an empty name.
			statname = localJob.wonLostFlag ? "Won Estimate" : "Lost Estimate";
			localJob.setSubStatusID(statid);
			localJob.setSubStatusName(statname);
			dbService().executePlainSQL(localJob.getUpdateSubStatus(statid, ""));

			//store any changes made to the local Job object so we can update the server later
			localJob.SetDirtyJob(1);
			dbService().executePlainSQL(Job.getDirtyJobUpdateSQL(1, localJob.getJobID()));

			String strWSUpdEstimate = JobsWSParam.postWonLostEstimate(localJob);
			Upload uplToSaveWSUE = new Upload(strWSUpdEstimate, Upload.UploadType.GET, "", localJob.getJobID(), Upload.OperType.WON_LOST_ESTIMATE, 0, localJob.getJobID(), -1, -1);
			executeUpload(uplToSaveWSUE);

			// Only a won estimate queues a work order, with no email address.
			if (localJob.wonLostFlag)
			{
				String wds = "";//wds means Work Order Email
				wds = JobsWSParam.postSendWorkOrder(localJob, "", false);
				Upload uplToSaveWDS = new Upload(wds, Upload.UploadType.GET, "", localJob.getJobID(), Upload.OperType.SEND_WO, 0,  localJob.getJobID(), -1, -1);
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
			// Marks the supervisor fields dirty and saves them. The request is built before
			// afterSupervisorFieldsSaved is called, so it reflects the state before that call.
			localJob.SetDirtySupervisor(1);
			dbService().executePreparedSQL(localJob.getPrepareSupervisorUpdateSQL(), localJob.getPrepareSupervisorUpdateBinders());

			String request = JobsWSParam.postUpdateJob4Supervisor(localJob, fullUpdate, true);
			Upload newUpl = new Upload(request, Upload.UploadType.GET, "", localJob.getJobID(), Upload.OperType.EDIT_JOB_SUPERVISOR, 0, localJob.getJobID(), -1, -1);

			localJob.afterSupervisorFieldsSaved();

			// When suspension notices are enabled and a reason is present, the reason travels with
			// the upload and is then cleared so it is not sent again.
			if (GC.JobSuspendedNotificationEnabled() && !StringUtilis.strIsEmptyOrWhiteSpace(localJob.SuspensionReason))
			{
				newUpl.postType = Upload.UploadPostType.JobChangeWithSuspensionReason;
				newUpl.setExtraString(localJob.SuspensionReason);
				localJob.SuspensionReason = "";
			}

			executeUpload(newUpl);

			// Notifications are rebuilt because supervisor edits may change job times.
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
			// The local save runs only in normal sales-rep edit mode; the upload is queued in
			// either case.
			if (localJob.inSalesRepNormalEditMode)
			{
				localJob.SetDirtySalesRep(1);
				dbService().executePreparedSQL(localJob.getPrepareSalesRepUpdateSQL(), localJob.getPrepareSalesRepUpdateBinders());
				localJob.afterSalesRepNormalFieldsSaved();
			}

			String strWSJobSalesRepUpdate = JobsWSParam.postUpdateJob4SalesRep(localJob);
			// Only a job created on the device and not yet synced gets the NEW_JOB code; every
			// other case uses -1.
			long wsScheduleID = localJob.isCreated() ? ((!localJob.isSynced()) ? BGUpdater.NEW_JOB_QUEUED_OPERATIONS_CODE : -1) : -1;
			Upload uplToSaveWSJobUpdate = new Upload(strWSJobSalesRepUpdate, Upload.UploadType.GET, "", localJob.getJobID(), Upload.OperType.EDIT_JOB_SALESREP, 0,  localJob.getJobID(), localJob.getScheduleID(), wsScheduleID);

			if (GC.JobSuspendedNotificationEnabled() && !StringUtilis.strIsEmptyOrWhiteSpace(localJob.SuspensionReason))
			{
				uplToSaveWSJobUpdate.postType = Upload.UploadPostType.JobChangeWithSuspensionReason;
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
			// Unsynced visible child forms are submitted first, recursively, with completed and
			// saveAfterLogin false. Hidden copies and already synced children are skipped.
			Vector childVec = dbService().getEnitiesDB(FormsDataH.getGetChildFormsSQL(form.getHID()), FormsDataH.class, null);
			for (int x = 0; x < childVec.size(); x++)
			{
				FormsDataH childHead = (FormsDataH)childVec.get(x);
				GC.updateCachedForm(childHead);
				if (!childHead.isVisible() || childHead.isSynced())
					continue; //this is a copy, or already uploaded

				//submit the child form
				submitForm(childHead, false, false);

			}

			// Builds the form XML and stores it on the object; getXmlData() below reads that
			// stored value.
			form.formXmlData(); //this stores the value in the object;

			form.setSubmited(true);
			form.setSynced(false);
			// The GUID is cleared so that the server assigns a new one. afterFormSubmited stores
			// it.
			form.setGuid("");//reset the form GUID - will be assigned on server update
			form.setFdate1(Calendar.getInstance());//update date submitted
			dbService().saveFormDataH(form, true);

			//iterate thru uploads and find the signatures
			Vector<FormsDataD> signatures = dbService().getEnitiesDB(FormsDataD.getSelectSignatures(form.getHID()), FormsDataD.class, null);
			SysLog.print("-- beforeFormSubmit: found form pictures: "+(OtherUtils.vempty(signatures)?0:signatures.size()));
			// True when no signature rows were found, including a null result.
			boolean noPictures = signatures == null || signatures != null && signatures.size() <= 0;
			String assignedJobNum = "";
			String assignedJobEstimateNr = "";
			if (form.getJobID() > 0)
			{
				// A form linked to a job that is not cached throws here, and the form is not
				// queued.
				Job ajob = GC.findJob(form.getJobID());
				assignedJobNum = ajob.getJobNumText();
				assignedJobEstimateNr = ajob.getEstimateNr();
			}

			String strWSSaveForm = FormsWSParam.postSaveForm(form, noPictures, completed, saveAfterLogin, assignedJobNum, assignedJobEstimateNr);
			// A form with any child rows gets the parent-form code, which holds its upload until
			// unblockParentForm releases it. The last argument is the parent HID, or the form's
			// own HID for a top-level form.
			Upload uplToSaveForm = new Upload(strWSSaveForm, Upload.UploadType.GET, "", form.getHID(), Upload.OperType.FORM_SAVE, 0,  -1, -1, childVec != null && childVec.size() > 0 ? BGUpdater.PARENT_FORM_QUEUED_OPERATIONS_CODE : -1, form.getParentHID()==null?form.getHID(): form.getParentHID().intValue());
			uplToSaveForm.postType = Upload.UploadPostType.CustomForm;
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
		// Only a top-level copy (no parent given) copies its children. Each child copy gets a
		// negative HID from the current time and the new HID as its parent.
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
			// The detail rows are moved to the new HID in memory before being saved.
			for (FormsDataD field :vFields)
				field.setHID(targetFormDataH);

			//Copy header object save in db;
			cpyFormH = dbService().getEntityDB(FormsDataH.getSelectSQL(sourceForm.getHID()), FormsDataH.class);
			// The header copy starts from a fresh read of the source row and is reset to an
			// unsubmitted, unsynced, visible form dated today.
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
			// Returns the header as stored under the new HID, or null if any step above threw.
			cpyFormH = dbService().getEntityDB(FormsDataH.getSelectSQL(targetFormDataH), FormsDataH.class);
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
			// Steps to take the server HID: the preference pointer and the id-change event, then
			// the cached form and its fields. Next the header, field and parent pointers in the
			// database, then one picture upload per signature-type field. A child form finished by
			// the converter then tries to unblock its parent.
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
				// fromConverter decides whether the form counts as synced now; otherwise
				// afterFormLastPicture marks it synced when the last picture is done.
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

			// Child forms pointing at the local HID are repointed at the server HID, so
			// unblockParentForm can find them.
			strUpdateHid = FormsDataH.getUpdateParentHId(localHID, newHID);
			dbService().executePlainSQL(strUpdateHid);
			// A form not in the cache is read back under its new HID, so the picture loop has its
			// parent information.
			if (form == null)
				form = dbService().getEntityDB(FormsDataH.getSelectSQL(newHID), FormsDataH.class);

			Vector<FormsDataD> signatures = dbService().getEnitiesDB(FormsDataD.getSelectSignatures(form.getHID()), FormsDataD.class, null);
			SysLog.print("-- afterFormSubmited: found form pictures: "+(OtherUtils.vempty(signatures)?0:signatures.size()));

			Calendar.getInstance();
			if (signatures != null && signatures.size() > 0)
			   for (int a=0; a<signatures.size(); a++)
				{
				 	// Only the last picture is flagged as last, which lets the server finish the
				 	// form after it.
				 	boolean isLastSignature = a==signatures.size()-1;
					FormsDataD sign = signatures.elementAt(a);
					String ftype = sign.getFieldType();
					// Maps the field type to an image type: "Signature" or "SignaturePrompt" gives
					// 1, "Drawing" gives 3, "Photo" gives 4, anything else 0.
					int imgType = ftype.equals("Signature") || ftype.equals("SignaturePrompt") ? 1 :
						(ftype.equals("Drawing")?3:(ftype.equals("Photo")?4:0));
					// Photos send only the file name; other types send their stored value.
					String fldValue = ftype.equals("Photo")? new File(sign.getFieldValue()).getName() : sign.getFieldValue();
					String strWSSaveForm = FormsWSParam.postUploadFormPicture(newHID, sign.getFieldId(), isLastSignature, fldValue, imgType);
					// Picture uploads are grouped under the parent HID, or under the local HID for
					// a top-level form.
					Upload uplToSaveSign = new Upload(strWSSaveForm, Upload.UploadType.FILE_POST, sign.getFieldValue(), -1, Upload.OperType.UPL_FORM_PIC, 0,  -1, -1, -1,
							 form.getParentHID()==null?localHID: form.getParentHID().intValue());
					executeUpload(uplToSaveSign);
				}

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
			// Marks the form synced in the cache, or reads it from the database when not cached,
			// and sets the synced flag in its row. A child form then tries to release its parent;
			// a top-level form refreshes the forms view.
			FormsDataH form = gc.findForm(HID);
			if (form != null)
                form.setSynced(true);
			else
				form = dbService().getEntityDB(FormsDataH.getSelectSQL(HID), FormsDataH.class);

			String updQuery = FormsDataH.getUpdateSynced(HID);
			SysLog.print("-- afterFormSubmited: getUpdateSynced in db:"+updQuery);
			dbService().executePlainSQL(updQuery);
			if (form != null && form.getParentHID() != null)
				unblockParentForm(form.getParentHID().intValue());
			else
				gc.refreshCFView();
			
			// Published last, after the row is marked synced.
			BGUpdater.CustomFormSyncCompleted.onNext(HID);
		} catch (Exception ex)
		{
			logToDB("afterFormLastPicture", ex.getMessage(), 1);
		}
	}

	/**
	 * Releases the parent's held upload only when every visible child is synced. One pending child
	 * keeps the parent blocked, and the last child to finish releases it.
	 */
	private void unblockParentForm(int parentHid)
	{
		try
		{
			Vector<FormsDataH> childVec = dbService().getEnitiesDB(FormsDataH.getGetChildFormsSQL(parentHid), FormsDataH.class, null);
			for (int x=0; x<childVec.size(); x++)
			{
				FormsDataH childHead = childVec.get(x);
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

		// The dirty status is set before the try, and the reopen upload is queued even when the
		// local update fails.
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
		Upload uplToSaveWSUE = new Upload(strWSUpdEstimate, Upload.UploadType.GET, "", jobID, Upload.OperType.ESTIMATE_REOPEN, 0, jobID, -1, -1);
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
			// Marks the status dirty, saves the sub status, and queues a JOB_STATUS upload,
			// carrying the suspension reason when that notice is enabled.
			localJob.SetDirtyStatus(1);
			dbService().executePreparedSQL(localJob.getPrepareSubStatusUpdateSQL(), localJob.getPrepareSubStatusUpdateBinders());
			String strWSJobUpdate = JobsWSParam.postChangeJobStatus(localJob, sendToCustomer);
			Upload uplToSaveWSJobUpdate = new Upload(strWSJobUpdate, Upload.UploadType.GET, "", localJob.getJobID(), Upload.OperType.JOB_STATUS, 0,  localJob.getJobID(), -1, -1);
			if (GC.JobSuspendedNotificationEnabled() && !StringUtilis.strIsEmptyOrWhiteSpace(localJob.SuspensionReason))
			{
				uplToSaveWSJobUpdate.postType = Upload.UploadPostType.JobChangeWithSuspensionReason;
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
			// Same as saveJobSubStatus with the same operation type, but it builds the sales-rep
			// estimate sub status request and has no send-to-customer option.
			String strWSJobUpdate = JobsWSParam.postChangeSalesRepEstimateSubstatus(localJob);
			Upload uplToSaveWSJobUpdate = new Upload(strWSJobUpdate, Upload.UploadType.GET, "", localJob.getJobID(), Upload.OperType.JOB_STATUS, 0,  localJob.getJobID(), -1, -1);

			if (GC.JobSuspendedNotificationEnabled() && !StringUtilis.strIsEmptyOrWhiteSpace(localJob.SuspensionReason))
			{
				uplToSaveWSJobUpdate.postType = Upload.UploadPostType.JobChangeWithSuspensionReason;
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
			// Only a job created on the device and not yet synced gets the NEW_JOB code, so its
			// notes wait for the job to be created.
			boolean isNew = localJob.isCreated()?(!localJob.isSynced()):false;
			Upload uplToSaveWSJobUpdateNotes = new Upload(strWSJobUpdateNotes, Upload.UploadType.GET, "", localJob.getJobID(), Upload.OperType.JOB_NOTES, 0, localJob.getJobID(), localJob.getScheduleID(), isNew?BGUpdater.NEW_JOB_QUEUED_OPERATIONS_CODE:-1);
			uplToSaveWSJobUpdateNotes.postType = Upload.UploadPostType.JobNotes;

			// When a notes block was just added, only the new block texts are uploaded; otherwise
			// the full notes are sent. The block fields are reset after being copied.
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

			// Invoice notes of a batch visit are copied to the other visits of the same batch:
			// first in the database, then in the cached jobs.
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
				// The local time on location is saved always, but only with sendValueToDB is the
				// job marked dirty and the change queued for the server.
				if (sendValueToDB)
				{
					localJob.SetDirtyJob(1);
					dbService().executePlainSQL(Job.getDirtyJobUpdateSQL(1, localJob.getJobID()));
					String strWSUpdTimeOnLocation = JobsWSParam.postUpdateTimeOnLocation(localJob);
					Upload uplToSaveWSUTimeOnLocation = new Upload(strWSUpdTimeOnLocation, Upload.UploadType.GET, "", localJob.getJobID(), Upload.OperType.JOB_TIME_ON_LOCATION, 0,  localJob.getJobID(), -1, -1);
					executeUpload(uplToSaveWSUTimeOnLocation);

					GC.getAppController().recreatenotifications();

				}
		} catch (Exception ex)
		{
			logToDB("saveJobTimeOnLocation", ex.getMessage(), 1);
		}
	}


    public void saveJobDuration(final Job job) {
        try {
            // Same pattern as the other job field editors: prepared update, dirty job flag in
            // memory and row, then an upload of the matching operation type.
            dbService().executePreparedSQL(job.getPrepareDurationUpdateSQL(), job.getPrepareDurationUpdateBinders());
            job.SetDirtyJob(1);
            dbService().executePlainSQL(Job.getDirtyJobUpdateSQL(1,job.getJobID()));
            String input=JobsWSParam.postUpdateDuration(job);
            executeUpload(new Upload(input, Upload.UploadType.GET, "", job.getJobID(), Upload.OperType.JOB_EDIT_DURATION, 0, job.getJobID(), -1, -1));

        } catch (Exception e) {
            logToDB("saveJobDuration", e.getMessage(),1);
        }
    }

    public void saveJobStartDateTime(final Job job) {
        try {
            dbService().executePreparedSQL(job.getPrepareStartDateTimeUpdateSQL(), job.getPrepareStartDateTimeUpdateBinders());
            job.SetDirtyJob(1);
            dbService().executePlainSQL(Job.getDirtyJobUpdateSQL(1, job.getJobID()));
            String input = JobsWSParam.postUpdateStartTime(job);
            executeUpload(new Upload(input, Upload.UploadType.GET, "", job.getJobID(), Upload.OperType.JOB_EDIT_START_TIME, 0, job
                    .getJobID(), -1, -1));
            // Notifications are rebuilt because they depend on the start time.
            GC.getAppController().recreatenotifications();
        } catch (Exception e) {
            logToDB("saveJobStartTime", e.getMessage(),1);
        }
    }

    public void saveJobSummary(final Job job) {
        try{
            dbService().executePreparedSQL(job.getPrepareSummaryUpdateSQL(), job.getPrepareSummaryUpdateBinders());
            job.SetDirtyJob(1);
            dbService().executePlainSQL(Job.getDirtyJobUpdateSQL(1, job.getJobID()));
            String input = JobsWSParam.postUpdateSubject(job);
            executeUpload(new Upload(input, Upload.UploadType.GET, "", job.getJobID(), Upload.OperType.JOB_EDIT_SUMMARY, 0, job
                    .getJobID(), -1, -1));

        } catch (Exception e) {
            logToDB("saveJobSummary", e.getMessage(),1);
        }
    }

    public void saveJobPriceLevel(final Job job) {
        try {
            dbService().executePreparedSQL(job.getPreparePriceLevelUpdateSQL(), job.getPreparePriceLevelUpdateBinders());
            job.SetDirtyJob(1);
            dbService().executePlainSQL(Job.getDirtyJobUpdateSQL(1, job.getJobID()));
            String input = JobsWSParam.postUpdateJobPriceLevel(job);
             Upload priceLevelUpload;

            // A job created on the device and not yet synced gets the NEW_JOB code, so the price
            // level change waits for the job.
            priceLevelUpload = new Upload(input, Upload.UploadType.GET, "", job.getJobID(), Upload.OperType.JOB_EDIT_PRICE_LEVEL, 0,
            		job
                    .getJobID(), job.getScheduleID(), 
                    (job.isCreated() && !job.isSynced())?BGUpdater.NEW_JOB_QUEUED_OPERATIONS_CODE:-1L);

            executeUpload(priceLevelUpload);

        } catch (Exception e) {
            logToDB("saveJobPriceLevel", e.getMessage(),1);
        }
    }

    /**
    *
    * Modify task status
    * @param task
    */
    public void saveTaskStatus(final Task task) {
        try {
            dbService().executePreparedSQL(task.getPrepareStatusUpdateSQL(), task.getPrepareStatusUpdateBinders());
            // Tasks with a negative id are saved locally only; no server upload is queued.
            if (task.getId() >= 0) {
                String input = TasksWSParam.postChangeTaskStatus(task);
                this.executeUpload(new Upload(input, Upload.UploadType.GET, "", task.getId(), Upload.OperType.TASK_STATUS, 0, -1, -1, -1));
            }
        } catch (Exception e) {
            logToDB("saveTaskStatus", e.getMessage(),1);
        }
    }

    /**
     *
     * Modify task due date
     * @param task
     */

    public void saveTaskDueDate(final Task task) {
        try{
            dbService().executePreparedSQL(task.getPrepareDueDateUpdateSQL(), task.getPrepareDueDateUpdateBinders());

            // Due date, due time and duration all send the same date/time request, with the
            // TASK_STATUS operation type.
            if (task.getId()>= 0) {

                String input = TasksWSParam.postTaskDueDateTimeChange(task);
                executeUpload(new Upload(input, Upload.UploadType.GET, "", task.getId(), Upload.OperType.TASK_STATUS, 0, -1, -1, -1));
            }

        } catch (Exception e) {
            logToDB("saveTaskDueDate", e.getMessage(),1);
        }
    }

    public void saveTaskDueTime(final Task task) {
        try{
            dbService().executePreparedSQL(task.getPrepareDueTimeUpdateSQL(), task.getPrepareDueTimeUpdateBinders());
            if (task.getId() >= 0) {
                String input = TasksWSParam.postTaskDueDateTimeChange(task);
                executeUpload(new Upload(input, Upload.UploadType.GET, "", task.getId(), Upload.OperType.TASK_STATUS, 0, -1, -1, -1));
            }
        } catch (Exception e) {
            logToDB("saveTaskDueTime", e.getMessage(),1);
        }
    }

    public void saveTaskDuration(final Task task) {
        try{
            dbService().executePreparedSQL(task.getPrepareDurationUpdateSQL(), task.getPrepareDurationUpdateBinders());
            if (task.getId() >= 0) {
                String input = TasksWSParam.postTaskDueDateTimeChange(task);
                executeUpload(new Upload(input, Upload.UploadType.GET, "", task.getId(), Upload.OperType.TASK_STATUS, 0, -1, -1, -1));
            }
        } catch (Exception e) {
            logToDB("saveTaskDuration", e.getMessage(),1);
        }
    }

    /**
     * Priority is saved locally only.
     */
    public void saveTaskPriority(final Task task) {
        try{
            dbService().executePreparedSQL(task.getPreparePriorityUpdateSQL(), task.getPreparePriorityUpdateBinders());
        } catch (Exception e) {
            logToDB("saveTaskPriority", e.getMessage(),1);
        }
    }

    public void removeTaskAssignee(final Task task, final TaskAssignee a) {
        try {
            // A link object is built only to produce the delete statement for this task and
            // assignee.
            TaskTaskAssignee asToRemove = new TaskTaskAssignee(true);
            asToRemove.setTaskId(task.getId());
            asToRemove.setTaskAssigneeType( a.getType());
            asToRemove.setTaskAssigneeId(a.getId());

            dbService().executePlainSQL(TaskTaskAssignee.getDeleteSQL(asToRemove));

            if (task.getId()>= 0) {

                String input = TasksWSParam.postRemoveTaskAssignee( task, a);
                executeUpload(new Upload(input, Upload.UploadType.GET, "", task.getId(), Upload.OperType.TASK_STATUS, 0, -1, -1, -1));
            }

        } catch (Exception e) {
            logToDB("removeTaskAssignee", e.getMessage(),1);
        }
    }

    /**
     * Removes the link locally only; no upload is queued.
     */
    public void removeTaskLinkedCustomer(final Task task, final TaskToCustomerLink c) {
        try{
            dbService().executePlainSQL(TaskToCustomerLink.getDeleteSQL(c));
        } catch (Exception e) {
            logToDB("removeTaskLinkedCustomer", e.getMessage(),1);
        }
    }
    public void removeTaskLinkedJob(final Task task, final TaskToJobLink j) {
        try{
            dbService().executePlainSQL(TaskToJobLink.getDeleteSQL(j));
        } catch (Exception e) {
            logToDB("removeTaskLinkedJob", e.getMessage(),1);
        }
    }

    /**
     * submit the prebuilt task
     * @param task
     */
    public void submitTask(final Task task) {
        try {
        	// The sync status is updated before the create upload is queued. The task id is also
        	// passed as the last argument, which groups later task uploads with it.
        	dbService().executePlainSQL(Task.getUpdateSyncStatusSQL(task.getId()));
           
            String input = TasksWSParam.postCreateTask(task);
            this.executeUpload(new Upload(input, Upload.UploadType.GET, "", task.getId(), Upload.OperType.TASK_CREATE, 0, -1, -1, task.getId()));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void saveTaskSummary(final Task task) {
        try{
            dbService().executePreparedSQL(task.getPrepareSummaryUpdateSQL(), task.getPrepareSummaryUpdateBinders());

            // A second update records that the summary was edited by the user.
            dbService().executePreparedSQL(task.getPrepareSummaryEditedByUserUpdateSQL(), task.getPrepareSummaryEditedByUserUpdateBinders());

            if (task.getId() >= 0) {
                String input = TasksWSParam.postChangeTaskSummary(task);
                executeUpload(new Upload(input, Upload.UploadType.GET, "", task.getId(), Upload.OperType.TASK_SUMMARY, 0, -1, -1, -1));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void saveTaskLocation(final Task task) {
        try{
            dbService().executePreparedSQL(task.getPrepareLocationUpdateSQL(), task.getPrepareLocationUpdateBinders());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void saveTaskLocationAndSummary(final Task task) {
        try{
            dbService().executePreparedSQL(task.getPrepareLocationAndSummaryUpdateSQL(), task.getPrepareLocationAndSummaryUpdateBinders());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void saveTaskContact(final Task task) {
        try {
            dbService().executePreparedSQL(task.getPrepareContactUpdateSQL(), task.getPrepareContactUpdateBinders());
        } catch (Exception e) {
           e.printStackTrace();
        }
    }

    public void saveTaskSubstatus(final Task task) {
        try {
            dbService().executePreparedSQL(task.getPrepareSubstatusUpdateSQL(), task.getPrepareSubstatusUpdateBinders());

            if (task.getId()>= 0) {

                String input = TasksWSParam.postChangeTaskSubstatus(task);
                executeUpload(new Upload(input, Upload.UploadType.GET, "", task.getId(), Upload.OperType.TASK_STATUS , 0, -1, -1, -1));
            }
        } catch (Exception e) {
            logToDB("saveTaskSubstatus", e.getMessage(),1);
        }
    }

    /**
     * 
     * @param task
     */
    public void saveTaskNotes(final Task task) {
    	try {
    		dbService().executePreparedSQL(task.getPrepareNotesUpdateSQL(), task.getPrepareNotesUpdateBinders());
    		
    		// Unlike the other task editors, which check for a non-negative id, notes are uploaded
    		// only for a task whose sync status is Synced.
    		if (task.getSyncStatus() == IEntity.SyncStatus.Synced) {
    			String input = TasksWSParam.postUpdateTaskNotes(task);
    			Upload upload = new Upload(input, Upload.UploadType.GET, "", task.getId(), Upload.OperType.TASK_NOTES, 0, -1, -1, -1);
    			upload.postType = Upload.UploadPostType.TaskNotes;
    			upload.taskNotes = task.getNotes();
    			executeUpload(upload);
    		}
    	}catch (Exception e) {
            logToDB("saveTaskNotes", e.getMessage(),1);
        }
    }

    public void addTaskAssignee(final Task task, final TaskAssignee a) {
        try {

            TaskTaskAssignee taToAdd = new TaskTaskAssignee(true);
            taToAdd.setTaskId(task.getId());
            taToAdd.setTaskAssigneeType( a.getType());
            taToAdd.setTaskAssigneeId(a.getId());

            // Adds the link locally only. Failures are logged under createNewTask.
            dbService().executePlainSQL(TaskTaskAssignee.getAddSQL(taToAdd)); //append a task-assignee record
        } catch (Exception e) {
            logToDB("createNewTask", e.getMessage(),1);
        }
    }

    public void sendWorkOrder(final Job job, String email, Vector contacts) {
    	try{
    	
    		// A given email is first written to every job, contact and location contact that uses
    		// this contact.
    		if (!StringUtilis.strIsEmpty(email)) {
                changeContactEmailWherePossible(job.getContactId(), email);
            }

            String sContactsEmailXml="";
            if(!OtherUtils.vempty(contacts)) {

                sContactsEmailXml = "<ro>";

                // Only selected contacts after the first element are written to the XML. For
                // example, a selected contact with id 42 at index 1 gives "<ro><re> <id>42</id>
                // <eml>…</eml> <upd>false</upd></re></ro>".
                for (int i=0; i<contacts.size(); i++) {
                    LocationContact c= (LocationContact) contacts.elementAt(i);
                    if(c.selected) {
                        if(i>0) {
                            sContactsEmailXml += "<re>";
                            sContactsEmailXml += " <id>"+c.getContactID()+"</id>";
                            sContactsEmailXml += " <eml>"+c.getEmailXmlSafe()+"</eml>";
                            sContactsEmailXml += " <upd>"+ "false" +"</upd>";
                            sContactsEmailXml += "</re>";

                            // A contact flagged for update also gets its email changed locally and
                            // its own UPDATE_CE upload, queued before the work order.
                            if (c.update) {
                                try {
                                    changeContactEmailWherePossible(c.getContactID(), c.getEmail());
                                    dbService().executePreparedSQL(LocationContact.getPrepareEmailUpdateSQL(), c.getPrepareEmailUpdateBinders());
                                    String input = CeoContactWSParam.posUpdateContactEmail(c.getContactID(), c.getEmail());
                                    Upload upload = new Upload(input, Upload.UploadType.GET, "", c.getContactID(), Upload.OperType.UPDATE_CE, 0, job
                                            .getJobID(), job.getScheduleID(), -1);
                                    executeUpload(upload);
                                } catch (Exception e) {
                                    SysLog.print("SendWorkOrder contact update failed: " + e.getMessage());
                                }
                            }
                        }
                    }
                }
                sContactsEmailXml += "</ro>";
            }

            // The work order and a job refresh are queued with -1 as the entity id and the job id
            // as the job reference.
            String input = JobsWSParam.postSendWorkOrder(job, email, false, sContactsEmailXml, false);
            executeUpload(new Upload(input, Upload.UploadType.GET, "", -1, Upload.OperType.SEND_WO, 0, job
                    .getJobID(), -1, -1));
            
            input = JobsWSParam.postRefreshJob(job);
            executeUpload(new Upload(input, Upload.UploadType.GET, "", -1, Upload.OperType.REFRESH_JOB, 0, job
                    .getJobID(), -1, -1));
            
    	} catch (Exception e) {
            logToDB("sendWorkOrder", e.getMessage(),1);
        }
    }

    public void saveJobCustomFields(Job job) {
        try{
            // All 25 extra fields are stored together, and all 25 travel in the upload whatever
            // changed.
            dbService().executePreparedSQL(Job.getPrepareExtraUpdateSQL(), job.getPrepareExtraUpdateBinders());

            String input = JobsWSParam.postChangeJobCustomFields(job);
            Upload upload;
            upload = new Upload(input, Upload.UploadType.GET, "", job.getJobID(), Upload.OperType.JOB_CUSTOM_FIELDS, 0, job
                    .getJobID(), -1, 
                    (job.isCreated() && !job.isSynced())?BGUpdater.NEW_JOB_QUEUED_OPERATIONS_CODE:-1L);
            upload.postType=Upload.UploadPostType.JobCustomFields;
            upload.Extra1 = job.getExtra1();
            upload.Extra2 = job.getExtra2();
            upload.Extra3 = job.getExtra3();
            upload.Extra4 = job.getExtra4();
            upload.Extra5 = job.getExtra5();

            upload.Extra6 = job.getExtra6();
            upload.Extra7 = job.getExtra7();
            upload.Extra8 = job.getExtra8();
            upload.Extra9 = job.getExtra9();
            upload.Extra10 = job.getExtra10();

            upload.Extra11 = job.getExtra11();
            upload.Extra12 = job.getExtra12();
            upload.Extra13 = job.getExtra13();
            upload.Extra14 = job.getExtra14();
            upload.Extra15 = job.getExtra15();

            upload.Extra16 = job.getExtra16();
            upload.Extra17 = job.getExtra17();
            upload.Extra18 = job.getExtra18();
            upload.Extra19 = job.getExtra19();
            upload.Extra20 = job.getExtra20();

            upload.Extra21 = job.getExtra21();
            upload.Extra22 = job.getExtra22();
            upload.Extra23 = job.getExtra23();
            upload.Extra24 = job.getExtra24();
            upload.Extra25 = job.getExtra25();

            executeUpload(upload);
        }
        catch (Exception e) {
            logToDB("saveJobCustomFields", e.getMessage(),1);
        }
    }

    /**
     *
     * @param job job the custom field belongs to
     * @param field field which has just been changed
     */
    public void savePBTCustomField(Job job, CustomField field) {
        String input;
        int uploadType;
        //A customer custom field is stored separately for each job of the customer,
        //in the database and in Job.CustomFields; those copies are updated below.

        try{
            // With no server id, the field needs a temporary id. If it already has one, the STOP
            // operation type is used; otherwise a new one is made and the GO type is used. A field
            // with a server id always uses GO.
            if (StringUtilis.strIsEmptyOrWhiteSpace(field.getID())) {
                //get unused tempId
                if(field.getTempId() != 0) {
                    uploadType = Upload.OperType.JOB_CUSTOM_FIELDS_PBT_STOP;
                }
                else {
                    int fieldIdx = -1;
                    try {
                        // Example: two fields already with negative ids give (2 + 1) * -1 = -3,
                        // and the temporary id is -3 minus the current time as an int. If the
                        // count fails, -1 is used.
                        fieldIdx = (dbService().getTableRecordCount(CustomField.getMinusIDCount(job.getJobID()))+1) * -1;
                    } catch (Exception e) {
                        logToDB("savePBTCustomField,"+0, e.getMessage(),1);
                    }
                    field.setTempId(fieldIdx-DateUtils.getTimeAsInt());
                    uploadType = Upload.OperType.JOB_CUSTOM_FIELDS_PBT_GO;
                }
            } else {
                uploadType = Upload.OperType.JOB_CUSTOM_FIELDS_PBT_GO;
            }

            dbService().executePreparedSQL(CustomField.getPreparePBTUpdateSQL(), field.getPreparePBTUpdateBinders());

	    	if (DebugVars.isStaging()) {
	    		SysLog.print("savePBTCustomField id=" + field.getID() + " tempid=" + field.getTempId() + " value=" + field.getValue() 
	        			+ " Category=" + field.getCategory() + " QuestionId=" + field.getQuestionId() + " QuestionType=" + field.getQuestionType() + " ParentType=" + field.getParentType() + " AttachedTo=" + field.getAttachedTo());
	    	}
            
            // Attached-to 5 makes the value shared across the customer's jobs. It is copied to the
            // customer custom field rows, to every matching field row of the customer's jobs, and
            // to those jobs in the cache.
            if(field.getAttachedTo() == 5) {
                Vector<com.bradetia.IServiceBridge.data.entity.CustomerCustomField> ccusFields = GC.getDBHelper().dbService().getEnitiesDB(CustomerCustomField.getSelectByCustomerIdSQL(job.getCustomerID()), CustomerCustomField.class, null);
                for(int j=0; j<ccusFields.size(); j++){
                    CustomerCustomField ccf = ccusFields.elementAt(j);

                    if (ccf.isCustomFieldForThisCustomerCustomField(field)) {
                        ccf.setID(field.getID());
                        ccf.setTempId(field.getTempId());
                        ccf.setValue(field.getValue());

                        dbService().executePreparedSQL(CustomerCustomField.getPrepareUpdateValueSQL(), ccf.getPrepareUpdateValueBinders());
                                
	    		    	if (DebugVars.isStaging()) {
	    		    		SysLog.print("savePBTCustomField - updated customer custom field: id=" + ccf.getID() + " tempid=" + ccf.getTempId() + " value=" + ccf.getValue());
	    		    	}
                                    
                    }
                }

                //get all matching custom fields from other jobs, this job too
                Vector<CustomField> CFields = GC.getDBHelper().dbService().getEnitiesDB(field.getSelectOtherJobsCustomerCFsSQL(job), CustomField.class, null);
                for(int j=0; j<CFields.size(); j++){
                    CustomField c = CFields.elementAt(j);
                    c.setID(field.getID());
                    c.setTempId(field.getTempId());
                    c.setValue(field.getValue());

                    dbService().executePreparedSQL(CustomField.getPreparePBTUpdateSQL(), c.getPreparePBTUpdateBinders());
                    
    		    	if (DebugVars.isStaging()) {
    		    		SysLog.print("savePBTCustomField - updated customer custom field in DB:  jobid="+c.getParentId()+" id=" + c.getID() + " tempid=" + c.getTempId() + " value=" + c.getValue());
    		    	}
    		    	
                    Job inMemoryJob = GC.findJob(c.getParentId());

                    if (inMemoryJob != null){
                        if (!OtherUtils.vempty(inMemoryJob.CustomFields)) {
                            for (int k = 0; k < inMemoryJob.CustomFields.size(); k++) {
                                CustomField cc = inMemoryJob.CustomFields.elementAt(k);
                                if (cc.getAttachedTo()==5 && cc.isCustomFieldTheSame(field)) {
                                    cc.setID(field.getID());
                                    cc.setTempId(field.getTempId());
                                    cc.setValue(field.getValue());
                                    
                                    if (DebugVars.isStaging()) {
        				    			SysLog.print("savePBTCustomField - updated customer custom field in memory:  jobid="+cc.getParentId()+" id=" + cc.getID() + " tempid=" + cc.getTempId() + " value=" + cc.getValue());
        				    		}
                                }
                            }
                        }
                    }
                }

            }

	    		input=JobsWSParam.postChangeJobCustomFields(job);
				Upload upload;
				upload = new Upload(input, Upload.UploadType.GET, "", job.getJobID(), uploadType, 0, job.getJobID(), -1, 
	                    (job.isCreated() && !job.isSynced())?BGUpdater.NEW_JOB_QUEUED_OPERATIONS_CODE:-1L);
				upload.postType=Upload.UploadPostType.JobCustomFields;
				upload.setExtraInt(field.getAttachedTo());
				upload.Extra1 = field.getAttachedToId();
				// The XML carries question id, server id, value, attached-to, attached-to id and
				// temporary id. The server can then match a field that has only a temporary id.
				upload.setExtraString(   "<e>" +
				"<f><q>" + field.getQuestionId() + "</q>"  //question id
				+JobsWSParam.getPBTCustomFieldInternalIdXmlParam( field.getID() +   "" )+
				"<v>" +field.getValueXmlSafe() + "</v>"+
				JobsWSParam.getPBTAttachedToXmlParam(field.getAttachedTo()) +
				JobsWSParam.getPBTAttachedToIdXmlParam("" + field.getAttachedToId()) +     //Depending on "AttachedTo"
				JobsWSParam.getPBTCustomFieldTempIdXmlParam("" + field.getTempId()) + "</f></e>"
		    );

		executeUpload(upload);

        } catch (Exception e) {

            logToDB("savePBTCustomField", e.getMessage(), 1);

            e.printStackTrace();
        }
    }

    ///Saves an SB360 custom field in the DB and in Job.CustomFields, then queues its upload
    public void saveSB360CustomField(Job job, CustomField field) {
        String input = "";

        try {
            // The job's cached fields get the new field by replacing the one with the same ID, or
            // by appending it when none matches. A job with a null list is left unchanged.
            if(job.CustomFields != null) {
                boolean b = false;
                for (int i =0;i<job.CustomFields.size();i++) {
                    CustomField fld = job.CustomFields.elementAt(i);
                    if (fld.getID().equals(field.getID())) {
                        job.CustomFields.set(i,field); //Replace existing CF by a new one
                        b = true;
                        break;
                    }
                }
                if(!b) {
                    job.CustomFields.add(field);
                }
            }
            // Bound with parent type -1; the equipment, location and customer versions below bind
            // -3, -9 and -2.
            dbService().executePreparedSQL(CustomField.getPrepareSB360UpdateSQL(), field.getPrepareSB360UpdateBinders(-1) );
            if(DebugVars.isStaging()) {SysLog.print("saveSb360CustomField id="+field.getID()+" jobid="+field.getParentId()+ " value="+field.getValue());}

            input = JobsWSParam.postChangeJobCustomFields(job);
            Upload upload;
            upload = new Upload(input, Upload.UploadType.GET, "", job.getJobID(), Upload.OperType.JOB_CUSTOM_FIELDS_SB360, 0,
                    job.getJobID(), -1, (job.isCreated() && !job.isSynced())?BGUpdater.NEW_JOB_QUEUED_OPERATIONS_CODE:-1L);
            upload.postType=Upload.UploadPostType.JobCustomFieldsSB360;
            // Type 2 in the XML, with the job id as the attached-to id.
            upload.setExtraString( "<e><f><i>"+field.getID()+"</i>"+
                    JobsWSParam.getPBTAttachedToIdXmlParam( "" + field.getParentId()) +"<v>"+field.getValueXmlSafe()+"</v>"+
                    "<t>"+"2"+ "</t></f></e>"
            );
            executeUpload(upload);
        } catch (Exception e) {
            logToDB("saveSb360CustomField", e.getMessage(),1);
            e.printStackTrace();
        }
    }

	
	public void saveSB360EquipmentCustomField(EquipmentItem equip, CustomField customField) {
		try {
			dbService().executePreparedSQL(CustomField.getPrepareSB360UpdateSQL(), 
					customField.getPrepareSB360UpdateBinders(-3));
			
			String params = JobsWSParam.postChangeEquipmentCustomFields( equip.GetId());
			// The customer id is passed as the last argument, so equipment uploads are grouped per
			// customer.
			Upload upload = new Upload(params, Upload.UploadType.GET, "", equip.GetId(), Upload.OperType.EQ_CUSTOM_FIELDS, 0, -1, -1, equip.getCustomerID());
			upload.postType = Upload.UploadPostType.EquipmentCustomFieldsSB360;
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
			
			Upload upload = new Upload(params, Upload.UploadType.GET, "", locationId, Upload.OperType.LOCATION_CUSTOM_FIELDS, 0, -1, -1, -1);
			upload.postType = Upload.UploadPostType.LocationCustomFields;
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
	 * A failed local save is only printed; the upload is still queued.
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
		Upload upload = new Upload(params, Upload.UploadType.GET, "", customField.getParentId(), Upload.OperType.JOB_CUSTOM_FIELDS_SB360, 0, customField.getParentId(), -1, -1);
		upload.setExtraString(extra);
		upload.postType = Upload.UploadPostType.JobCustomerCustomFieldsSB360;
		executeUpload(upload);		
	}
	
	public void saveJobCustomerNotes(CeoCustomerNotes notes) {
		try {
			dbService().executePreparedSQL(CeoCustomerNotes.getPrepareNotesUpdateSQL(), notes.getPrepareNotesUpdateBinders());
			int kind = 0;
			// kind stays 0 unless the private notes changed. When both changed, kind is 1, and
			// both texts still go in Extra1 and Extra2.
			if ( notes.isMainNotesChanged() ) {
				kind = 0;
			}
			if ( notes.isPrivateNotesChanged() ) {
				kind = 1;
			}
			String params = CeoCustomerNotesWSParam.postUpdateCustomerNotes(notes, kind);
			Upload upload = new Upload(params, Upload.UploadType.GET, "", notes.getCustomerID(), Upload.OperType.CUSTOMER_NOTES, 0, -1, -1, -1);
			upload.postType = Upload.UploadPostType.CustomerNotes;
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
			// Unlike customer notes, kind stays -1 when neither note changed.
			int kind = -1;
			if ( notes.isMainNotesChanged() ) {
				kind = 0;
			}
			if ( notes.isPrivateNotesChanged() ) {
				kind = 1;
			}
			String params = CeoLocationNotesWSParam.postUpdateLocationNotes(notes, kind);
			Upload upload = new Upload(params, Upload.UploadType.GET, "", notes.getLocationID(), Upload.OperType.LOCATION_NOTES, 0, -1, -1, -1);
			upload.postType = Upload.UploadPostType.LocationNotes;
			upload.Extra1 = notes.isMainNotesChanged()? notes.getMainNotes() : "";
			upload.Extra2 = notes.isPrivateNotesChanged()? notes.getPrivateNotes() : "";
			executeUpload(upload);
		} catch (Exception e) {
			logToDB("saveJobLocationNotes", e.getMessage(), 1);
		}		
	}

	/**
	 * Writes the email to job rows, contact rows and location contact rows, then to the cached
	 * jobs of this contact. Errors are only printed so that the calling operation continues.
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
			job.SetDirtyJob(1);
			dbService().executePlainSQL(Job.getDirtyJobUpdateSQL(1, job.getJobID()));
			String params = JobsWSParam.postChangeEmail(job.getJobID(), clientEmail);
			Upload upload = new Upload(params, Upload.UploadType.GET, "", job.getJobID(), Upload.OperType.CHANGE_CE, 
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
			Upload upload = new Upload(params, Upload.UploadType.GET, "", job.getJobID(), Upload.OperType.EDIT_JOB_EQUIPMENT, 0, job.getJobID(), -1, job.isCreated() && !job.isSynced()? BGUpdater.NEW_JOB_QUEUED_OPERATIONS_CODE:-1);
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
		// The upload is queued before the local update, and a failed local update does not
		// withdraw it.
		String params=JobsWSParam.postSaveAuthNetCustomerProfileId(customerId, profileId);
		
		executeUpload(new Upload(params, Upload.UploadType.GET, "", 0, Upload.OperType.CUSTOMER_SAVE_AUTH_NET_CUSTOMER_PROFILE_ID, 0, 0, -1, -1));
		
		try {
			dbService().executePlainSQL(CeoCustomer.getUpdateAuthNetCustomerProfileId(customerId, paymentProfileIds));
		} 
		catch (Exception _ex) 
		{
			_ex.printStackTrace();
		}
	}
	
	public void recordJobPayment(Job job, Payment payment, String cardToken, String actionName, boolean isCreditCardType){
		// Builds a temporary negative tender id, queues the payment upload, replaces the job's
		// paid marker, inserts the local tender row, and links it through JobTenderTemp. Example:
		// no offline tenders and time 50000 give -1 - 50000 = -50001. A failed count gives the
		// same starting value of -1.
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
			Upload upload = new Upload(postParams, Upload.UploadType.GET, "", job.getJobID(), Upload.OperType.PAYM_ADD, tenderID, job.getJobID(), -1, job.isCreated() && !job.isSynced()? BGUpdater.NEW_JOB_QUEUED_OPERATIONS_CODE:-1);
			
			if (StringHelper.isNotEmpty(actionName)) {
				upload.Extra1 = actionName;
			}
			executeUpload(upload);
			try{
				// The previous paid marker of the job is deleted before inserting, so each job
				// keeps one marker.
				JobPayed jobPayed = new JobPayed(job.getJobID());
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
			// The partial flag of the local tender takes the value of isCreditCardType.
			tender.setPartial(isCreditCardType);
			tender.setTransactionId(cardToken);
			dbService().executePreparedSQL(Tender.getPrepareInsertSQL(), tender.getPrepareInsertStatementBinders());
			
			try{
				// The link row uses -111 as its second value, like every *Temp row created in this
				// class.
				JobTenderTemp jtt=new JobTenderTemp(job.getJobID(), -111L, tender.getTenderID());
				dbService().executePreparedSQL(JobTenderTemp.getPrepareInsertSQL(), jtt.getPrepareInsertStatementBinders());
			}catch(Exception e1){
				logToDB("recordJobPayment,1.2", e1.getMessage(), 1);
			}
			
		} catch (Exception err) {
			logToDB("recordJobPayment", err.getMessage(), 1);
		}
	}
	
	public void finishSuccessfulJobPayment(long tenderID,String transactionId,double amount, String note, Job job, Payment payment, boolean isCreditCardType) {
		try {
			// Queues the success upload keyed by the tender id, replaces the paid marker, and
			// inserts a local tender row with the given id and transaction id.
			String post = JobsWSParam.postFinishSuccessfulPayment(tenderID,transactionId,amount);
			Upload upload = new Upload(post, Upload.UploadType.GET, "", tenderID, Upload.OperType.PAYM_SUCCESS_FINISH, 0, 0, 0, 0);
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
			executeUpload(new Upload(post, Upload.UploadType.GET, "", tenderID, Upload.OperType.PAYM_FAILED_FINISH, 0, 0, 0, 0));
		} catch (Exception err) {
			logToDB("finishFailedJobPayment", err.getMessage(), 1);
		}
	}

	public void removeTender(Tender tender, Job job){
		try {
			// The tender is marked deleted rather than removed. When no payments remain for the
			// job, the paid marker is dropped and jpID is set to -1. The removal upload is queued
			// even when the local steps fail.
			dbService().executePlainSQL(tender.getSetDeletedSQL());
		} catch (Exception e) {
			logToDB("removeTender,1", e.getMessage(), 1);
		}			
		try{
			int tendersLeft=dbService().getTableRecordCount(Tender.getJobPaymentsCount( job.getJobID()) );
			if(tendersLeft==0){				
				JobPayed jobPayed = new JobPayed(job.getJobID());
				dbService().executePreparedSQL(JobPayed.getPrepareDeletePreviousSQL(), jobPayed.getPrepareDeletePreviousBinders());
				job.jpID = -1;
			}
		}catch(Exception e1){
			logToDB("removeTender:JobPayed", e1.getMessage(), 1);
		}
		 
		String postParams = TenderWSParam.postRemoveTender(tender);
		executeUpload(new Upload(postParams, Upload.UploadType.GET, "", tender.getJobID(), Upload.OperType.PAYM_DEL, tender.getTenderID(), -1, -1, -1));
	}

	/**
	 * Only a job present in the cache is recalculated. A non-zero tax model uses global taxes.
	 * Otherwise SB360 uses the customer's taxable flag (a missing customer counts as taxable) and
	 * other backends use calculateTaxes. The totals are then saved.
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
					CeoCustomer customer = GC.getDBHelper().dbService().getEntityDB(CeoCustomer.getSelectSql(job.getCustomerID()), CeoCustomer.class);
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
		// Matches a job line to a line of the job's service contract and sets its coverage. The
		// line already linked is reused when it is the first contract line returned; otherwise the
		// first candidate passing the unit, product/service and equipment checks is taken. Nothing
		// is done without a contract, on PBT, or when no contract lines are found.
		ServConLine servConLine = null;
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
							// An unrestricted candidate, or one with no product/service rows,
							// passes. Otherwise line type 0 must meet type 1 or line type 1 must
							// meet type 2, with the same part id.
							if(!candidate.isRestrictPS() || OtherUtils.vempty(candidate.LinePS)){
								conditionB = true;
							}else{
								for(int j=0;j<candidate.LinePS.size();j++){
									ServConLinePS sclps = (ServConLinePS)candidate.LinePS.elementAt(j);
									if(
											(jobLine.getLineType() == 0 && sclps.getProdServType() == 1 ||
											 jobLine.getLineType() == 1 && sclps.getProdServType() == 2) 
										&&
											jobLine.getPartId() == sclps.getProdServId()
									){
										// Setting j to the size ends the loop after the first
										// match.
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
							// Setting i to the size ends the search with the first full match.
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
					// Cash coverage works the same way on the line total: a coverage amount of 100
					// and a line total of 80 give a match with 100 recorded as the covered charge.
					if( servConLine.getCoverageMode() == 2 ){
						//covered Cash
						jobLine.setCoverageMode(servConLine.getCoverageMode());
						//full coverage or partial
						if( servConLine.isFullCoverage() ) {
							jobLine.setServConCovMatch( true );
							jobLine.setServConCovChrg( new Double(jobLine.calcLineTotal()) );
						} else {
							jobLine.setServConCovMatch( servConLine.getCoverageAmount().compareTo((new Double(jobLine.calcLineTotal()))) >= 0 );
							jobLine.setServConCovChrg( new Double(servConLine.getCoverageAmount().doubleValue()) );
						}
					}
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
			// An instance without a DB entity id is new and is inserted; otherwise its row is
			// updated.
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
			uploads.add(new Upload(ServiceScheduleLineItemWSParam.postSaveServiceScheduleKitInstance(instance), Upload.UploadType.GET, "", instance.getId(),
					(isUpdate) ? Upload.OperType.EQ_KIT_U : Upload.OperType.EQ_KIT_A,
					-1, -1, -1, -1));
			// On update, the instance upload is queued first. When the quantity changed, each line
			// is scaled by new/original quantity to seven places. For example, 2 to 3 gives
			// 1.5000000, and a line of 4 becomes 6.0000000. originalQuantity must be non-null and
			// non-zero here.
			if (isUpdate) {
				executeUploads(uploads, true);
				if (!originalQuantity.equals(instance.getQuantity())) {
					BigDecimal multiplier = instance.getQuantity().divide(originalQuantity,
							7, RoundingMode.HALF_UP);
					List<ServiceScheduleItem> items = dbService().<ServiceScheduleItem>getEnityList(
							ServiceScheduleItem.class, ServiceScheduleItem
									.getSelectByKitInstanceId(
											instance.getId()));
					for (ServiceScheduleItem item : items) {
						item.setQuantity(item.getQuantity().multiply(multiplier).setScale(7,
								RoundingMode.HALF_UP));
						// Each scaled line saves, queues its own update upload and recalculates
						// the totals.
						updateServiceScheduleLine(item);
					}
				}
			} else {
				List<ServiceScheduleItem> lines = new ArrayList<ServiceScheduleItem>();
				final Map<Long, Long> lineIdToKitLinkIdMap = new HashMap<Long, Long>();
				// Temporary line ids count up from minus the current time as an int: a time of
				// 40000 gives -39999, then -39998, and so on.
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
					// Each kit line's quantity is multiplied by the instance quantity, so a kit
					// line of 2 in an instance of 3 becomes 6.0000000.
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
				// Lines are sorted by kit link id so that they keep the kit's order, whichever
				// list they came from.
				Collections.sort(lines, new Comparator<ServiceScheduleItem>() {
					@Override
					public int compare(ServiceScheduleItem o1, ServiceScheduleItem o2) {
						return IntegerHelper.compare(lineIdToKitLinkIdMap.get(o1.getLineId()),
								lineIdToKitLinkIdMap.get(o2.getLineId()));
					}
				});
				// The line uploads are appended to the same list after the instance upload and
				// queued in one call, so the instance reaches the server before its lines.
				for (ServiceScheduleItem l : lines)
					addServiceScheduleLine(l, uploads);
				executeUploads(uploads, true);
			}
			AppGlobal.getInstance().GC.getDBHelper().recalculateServiceSchedule(instance.getEquipmentItemId());
		} catch (Exception ex) {
			logToDB("saveServiceScheduleKitInstance", ex.getMessage(), 1);
		}
	}

	/**
	 * Delete the service schedule kit instance
	 * @param instance service schedule kit instance to be deleted
	 */
	public void deleteServiceScheduleKitInstance(ServiceScheduleKitInstance instance) {
		try {
			// remove service schedule kit instance record in the database
			dbService().executePlainSQL(ServiceScheduleKitInstance.getDeleteByIdSql
					(instance.getId()));
			// insert the upload to let the WS know that this kit instance has been deleted
			Upload uploadKitInstance = new Upload(ServiceScheduleLineItemWSParam.postDeleteServiceScheduleKitInstance(instance), Upload.UploadType.GET, "", instance.getId(),
					Upload.OperType.EQ_KIT_D, -1, -1, -1, -1);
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
			// A non-taxable customer makes the line non-taxable. For a taxable customer outside
			// the global tax model (type 1), the zone of the location's postal code decides. The
			// flags below hold the negation of the zone's taxable settings, so a true flag turns
			// the line's taxable off.
			CeoCustomer oldCustomer = dbService().<CeoCustomer>getEntityDB(CeoCustomer.getSelectSql(equipment.getCustomerID()), CeoCustomer.class);
			if (oldCustomer.isTaxable()){
				CeoLocation oldLocation = dbService().<CeoLocation>getEntityDB(CeoLocation.getSelectById(equipment.getLocationID()), CeoLocation.class);
				// tax model type 1 is the global tax model
				boolean isGlobalTax = CoreApplication.get().requestService(DeviceSettingService.class).getTaxModelType() == 1;
				if (!isGlobalTax) {

					boolean zoneProductsTaxable = false;
					boolean zoneServicesTaxable = false;
					if (GC.isZipCodeSuggestEnabled() && StringHelper.isNotEmpty(oldLocation.getPostalCode())) {
						ZipCodeZone zipCodeZone = GC.getDBHelper().dbService().<ZipCodeZone>getEntityDB(ZipCodeZone.getByZipCodeSQL(oldLocation.getPostalCode()), ZipCodeZone.class);
						if (zipCodeZone != null) {
							Zone zone = GC.getDBHelper().dbService().<Zone>getEntityDB(Zone.getZoneByIdSQL(zipCodeZone.getZoneID()), Zone.class);
							if (zone != null) {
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
			statement.close();
			// sync with the WS
			Upload uploadLine = new Upload(ServiceScheduleLineItemWSParam.postAddServiceScheduleLine
					(lineItem), Upload.UploadType.GET, "",
					lineItem.getLineId(), Upload.OperType.EQ_DETS_A, -1, -1, -1, -1);
			// add the upload to the list of uploads if provided or send the upload to be
			// synced
			if (uploads == null)
				executeUpload(uploadLine);
			else
				uploads.add(uploadLine);
			// The schedule totals are recalculated after every single line, including lines added
			// in a batch.
			AppGlobal.getInstance().GC.getDBHelper().recalculateServiceSchedule(lineItem.getEquipmentItemId());
		} catch (Exception ex) {
			logToDB("addServiceScheduleLine", ex.getMessage(), 1);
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
			statement.close();
			Upload uploadLine = new Upload(ServiceScheduleLineItemWSParam.postUpdateServiceScheduleLine
					(lineItem), Upload.UploadType.GET, "",
					-1, Upload.OperType.EQ_DETS_U, -1, -1, -1, -1);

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
					(lineItem), Upload.UploadType.GET,
					"", -1, Upload.OperType.EQ_DETS_D, -1, -1, -1, -1);
			// send upload to be synced
			executeUpload(uploadLine);
			AppGlobal.getInstance().GC.getDBHelper().recalculateServiceSchedule(lineItem.getEquipmentItemId());
		} catch (Exception ex) {
		}
	}

	//Method updates all SSI on equipment after location change
	public void updateServiceScheduleItemAfterLocationChange(long equipmentID, long locationId, 
                                                             long customerId, int taxSettingGlobal) {
		// Reprices the equipment's schedule lines when price groups are enabled and the group
		// changes. The new group is the new location's group, or else the new customer's. The old
		// group is the old location's, else the old customer's, else the group of the zone of the
		// old postal code. The price lookups below use oldLocationPriceGroup. Every line is then
		// saved and queued, whether repriced or not.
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

				if (newLocationPriceGroup != oldLocationPriceGroup && serviceScheduleItemList.size() > 0) {
					JobPartPricingGroupService jobPartPricingGroupService = CoreApplication.get().requestService(JobPartPricingGroupService.class);

					for (int p = 0; p < serviceScheduleItemList.size(); p++) {
						ServiceScheduleItem eachServiceScheduleItem = serviceScheduleItemList.get(p);
						//Check if there is a price for the price group in part pricing groups
						if (eachServiceScheduleItem.getKitLinkId() != 0) { //kit
							if (jobPartPricingGroupService.hasKitLinkPriceForGroup(eachServiceScheduleItem.getKitLinkId(), oldLocationPriceGroup)) {
								//Price for the price group exists, set it to current serviceSc. List item
								double priceDouble = jobPartPricingGroupService.getKitLinkPriceForZone(eachServiceScheduleItem.getKitLinkId(), oldLocationPriceGroup);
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
						boolean isGlobalSetting = CoreApplication.get().requestService(DeviceSettingService.class).getTaxModelType() == 1;
						// Under the global tax model, the price is converted to the job's tax
						// calculation type with taxSettingGlobal.
						if (isGlobalSetting) {
							LineItemHelper.convertPriceForTaxCalculationType(eachServiceScheduleItem, taxSettingGlobal);
						}

					}
				}
			}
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

			// Global tax model: totals from the lines using the schedule's tax calculation type.
			// Otherwise totals use the customer's taxable flag and the location's first tax rate.
			// The subtotal, taxes and total are written to the schedule row. Exceptions are
			// ignored.
			List<ServiceScheduleItem> lineItems = dbService().<ServiceScheduleItem>getEnityList(
					ServiceScheduleItem.class, ServiceScheduleItem.getSelectByEquipmentItemId(equipmentId));
			LineItemHelper.LineItemTotals totals = null;
			boolean isGlobalTaxEnabled = CoreApplication.get().requestService(DeviceSettingService.class).getTaxModelType() == 1;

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
				double taxRate = location.getTaxRate1();

				totals = LineItemHelper.LineItemTotals.forUS(usLineItems, isCustomerNonTaxable, taxRate);
			}

			dbService().executePlainSQL(ServiceSchedule.getUpdatePriceSql(
					totals.subTotal, totals.taxes, totals.total, equipmentId));
		} catch (Exception ex) {

		}

	}
	//endregion

	public void onEquipmentItemServiceScheduleTaxCalculationMethodChange(long equipmentId, int from, int to){
		// Nothing to do when the type does not change.
		if (from == to)
			return;
		try {
			IStatement statement = AppGlobal.getInstance().GC.getDBHelper().dbService()
					.createStatement(ServiceScheduleItem.getPreparedUpdateSql());
			ServiceSchedule serviceSchedule = dbService()
					.<ServiceSchedule>getEntityDB(ServiceSchedule.getSelectByEquipmentItemId(equipmentId), ServiceSchedule.class);
			serviceSchedule.setTaxCalculationType(to);
			dbService().executePlainSQL(ServiceSchedule.getUpdateTaxCalculationTypeSql(equipmentId, to));
			List<ServiceScheduleItem> lineItems = dbService().<ServiceScheduleItem>getEnityList(
					ServiceScheduleItem.class, ServiceScheduleItem.getSelectByEquipmentItemId(equipmentId));
			for(ServiceScheduleItem lineItem : lineItems) {
				// The factor is 1 + rate/100, so 13 gives 1.13.
				BigDecimal taxRate = lineItem.getTaxRate().divide(new BigDecimal(100)).add(BigDecimal.ONE);
				if (to == 0) {
					// Leaving type 1 takes the tax out. Example: price 11.3000000, quantity 3 and
					// rate 13 give 33.90, divided by 1.13 is 30.00, then 10.0000000 per unit.
					// Quantity must be non-zero.
					if (from == 1) {
						// take the tax out of the price
						lineItem.setPrice(lineItem.getPrice().multiply(lineItem.getQuantity()).setScale(2, RoundingMode.HALF_UP)
										.divide(taxRate, 2, RoundingMode.HALF_UP)
										.divide(lineItem.getQuantity(), 7, RoundingMode.HALF_UP));
					}
					// Leaving type 2 for a line without a tax code copies the tax code and rate
					// from its product (type 0) or service.
					if (from == 2 && lineItem.getTaxCodeId() == 0) {
						if (lineItem.getType() == 0) {
							Product part = GC.getDBHelper().dbService().<Product>getEntityDB(Product.getSelectSQL(lineItem.getPartId()), Product.class);
							if (part != null){
								lineItem.setTaxCodeId(part.getTaxCodeId());
								lineItem.setTaxRate(BigDecimal.valueOf(part.getTaxRate()));
							}
						} else {
							Service part = GC.getDBHelper().dbService().<Service>getEntityDB(Service.getSelectSQL(lineItem.getPartId()), Service.class);
							if (part != null){
								lineItem.setTaxCodeId(part.getTaxCodeId());
								lineItem.setTaxRate(BigDecimal.valueOf(part.getTaxRate()));
							}
						}
					}
				} else if (to == 1) {
					// From type 0 to 1 the tax is added. Example: price 10, quantity 3 and rate 13
					// give 30.00 × 1.13 = 33.90, divided by 3 is 11.3000000.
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
								lineItem.setTaxRate(BigDecimal.valueOf(part.getTaxRate()));
							}
						} else {
							Service part = GC.getDBHelper().dbService().<Service>getEntityDB(Service.getSelectSQL(lineItem.getPartId()), Service.class);
							if (part != null){
								lineItem.setTaxCodeId(part.getTaxCodeId());
								lineItem.setTaxRate(BigDecimal.valueOf(part.getTaxRate()));
							}
						}
					}
				} else if (from == 1) {
					// take the tax out of the price
					lineItem.setPrice(lineItem.getPrice().multiply(lineItem.getQuantity()).setScale(2, RoundingMode.HALF_UP)
							.divide(taxRate, 2, RoundingMode.HALF_UP)
							.divide(lineItem.getQuantity(), 7, RoundingMode.HALF_UP));
				}

				// One prepared statement is bound and executed for each line, then reset for the
				// next.
				lineItem.bindUpdateStatement(statement);
				statement.execute();
				statement.reset();
			}
			String data = ServiceScheduleLineItemWSParam.postUpdateEquipmentTaxCalculationAndLines(serviceSchedule);
			// One POST upload carries the schedule change, with the JSON of all lines in Extra1.
			Upload uploadLine = new Upload(data, Upload.UploadType.POST, "",
					-1, Upload.OperType.EQ_TAX_CHANGE, -1, -1, -1, -1);
			uploadLine.Extra1 = ServiceScheduleLineItemWSParam
					.getUpdateEquipmentTaxCalculationLineUpdateJsonString(lineItems);

			executeUpload(uploadLine);
			AppGlobal.getInstance().GC.getDBHelper().recalculateServiceSchedule(serviceSchedule.getEquipmentItemId());
		} catch (Exception ex) {

		}
	}


    public void addJobLine(JobLine jobLine, Job jobObject, JobLine forscheduleLine) {
        // A negative job id means the job exists only on the device, which the add request is told
        // through processedOffline.
        boolean processedOffline = (jobObject.getJobID() < 0);

        AdjustJobLineServContProps(jobLine, jobObject);

        int tempJobLineId = -1;

        try {
            int cntJobLines = dbService().getTableRecordCount(JobLine.getMinusIDCount(jobLine.getJobID())) + 1;
            tempJobLineId = cntJobLines * -1;
        } catch (Exception e) {
            logToDB("addJobLine,0", e.getMessage(), 1);
        }
        // Example: four existing negative lines give -5, and a time of 70000 gives -70005. The
        // schedule copy receives the same id, and its custom fields are re-parented to it.
        long newLineId = tempJobLineId - DateUtils.getTimeAsInt();
        jobLine.setLineID(newLineId);

        if (forscheduleLine != null) {
            forscheduleLine.setLineID(newLineId);
            for (CustomField field : forscheduleLine.CustomFields)
                field.setParentId(newLineId);
        }

        try {
            dbService().executePreparedSQL(JobLine.getPrepareInsertSQL(), jobLine.getPrepareInsertStatementBinders());
        } catch (Exception e) {
            logToDB("addJobLine,1", e.getMessage(), 1);
        }

        // Totals are recalculated after the insert, so they include the new line.
        calcJob(jobLine.getJobID());

        try {
            // Links the temporary line id to a server id filled in later, with -111 as the
            // placeholder.
            JobLineTemp jobLineTemp = new JobLineTemp(jobLine.getJobID(), -111L, jobLine.getLineID());
            dbService().executePreparedSQL(JobLineTemp.getPrepareInsertSQL(), jobLineTemp.getPrepareInsertStatementBinders());
        } catch (Exception e) {
            logToDB("addJobLine,1.2", e.getMessage(), 1);
        }

        try {   //update the dirty state on jobobject and db
            dbService().executePlainSQL(Job.getDirtyDetsUpdateSQL(1, jobLine.getJobID()));
            jobObject.SetDirtyDets(1);
        } catch (Exception e) {
            logToDB("addJobLine,2 DirtyDets", e.getMessage(), 1);
        }

        int operation = -1;
        Upload upload = null;
        boolean isCreatedOffline = jobObject.isCreated() && !jobObject.isSynced(); //Offline job
        String request;

        request = JobsWSParam.postAddJobLine(jobLine, newLineId, jobObject.getScheduleID(), processedOffline);

        operation = Upload.OperType.JOB_DETS_A;
        upload = new Upload(request, Upload.UploadType.GET, "", jobLine.getJobID(), operation, jobLine.getLineID(),
                jobObject.getJobID(), jobObject.getScheduleID(), isCreatedOffline ? BGUpdater.NEW_JOB_QUEUED_OPERATIONS_CODE : -1L);

        executeUpload(upload);

        // forscheduleLine is passed as the source of custom fields and jobLine as the target, with
        // setDirty false.
        if (forscheduleLine != null)
            saveJobLineCustomFields(forscheduleLine, jobLine, jobObject, false);

        SysLog.print("addJobLine. job dets dirty=: " + jobObject.getDirty_dets());
    }

    public void changeJobLine(JobLine jobLine, Job jobObject, JobLine forscheduleLine) {
        AdjustJobLineServContProps(jobLine, jobObject);
        try {
            dbService().executePreparedSQL(jobLine.getPrepareUpdateSQL(), jobLine.getPrepareUpdateBinders());
        } catch (Exception e) {
            logToDB("changeJobLine,1", e.getMessage(), 1);
        }

        calcJob(jobLine.getJobID());

        //for an offline job with a pending add upload, that upload's request is updated instead
        int operation =  -1;
        Upload upload = null;
        // A device-only job whose add upload is still queued gets that upload's request rewritten
        // with the new values, so the server receives one add with the final state and no update.
        boolean isOffline = jobObject.getJobID() < 0;
        boolean found = false;
        if (isOffline) {
            upload = dbService().getEntityDB(Upload.getJobLineAddForJob(jobObject.getJobID(), jobLine.getLineID()), Upload.class);

            if (upload != null) found = true;
        }
        String request;
        if (found) {
            request = JobsWSParam.postAddJobLine(jobLine, jobLine.getLineID(), jobObject.getScheduleID(), true);
            upload.setRequest(request);
            try {
                dbService().executePreparedSQL(Upload.getPrepareUpdateRequest(), upload.getPrepareUpdateRequestStatementBinders());
            } catch (Exception e) {
                logToDB("addJobLine,2 DirtyDets", e.getMessage(), 1);
            }
        } else {
            try {   //update the dirty state on jobobject and db
                dbService().executePlainSQL(Job.getDirtyDetsUpdateSQL(1, jobLine.getJobID()));
                jobObject.SetDirtyDets(1);
            } catch (Exception e) {
                logToDB("addJobLine,2 DirtyDets", e.getMessage(), 1);
            }

            request = JobsWSParam.postChangeJobLine(jobLine, jobObject.getScheduleID());

            operation = Upload.OperType.JOB_DETS_U;
            upload = new Upload(request, Upload.UploadType.GET, "", jobLine.getJobID(), operation, jobLine.getLineID(),
                    jobObject.getJobID(), jobObject.getScheduleID(),
                    jobObject.isCreated() && !jobObject.isSynced() ? BGUpdater.NEW_JOB_QUEUED_OPERATIONS_CODE : -1L);

            executeUpload(upload);
        }

        if (forscheduleLine != null)
            saveJobLineCustomFields(forscheduleLine, jobLine, jobObject, false);

        SysLog.print("changeJobLine. job dets dirty=: " + jobObject.getDirty_dets());
    }

    public void removeJobLine(JobLine jobLine, Job jobObject) {
        int operation =  -1;

        try {
            dbService().executePlainSQL(jobLine.getDeleteSQL());
            // The line's custom fields are removed with it, using parent type 8, which
            // saveJobLineCustomFields also uses.
            dbService().executePlainSQL(CustomField.getClearByTypeAndParentIdAndJobIdSQL(
                    8, jobLine.getLineID(), jobObject.getJobID()));
        } catch (Exception e) {
            logToDB("removeJobLine,1", e.getMessage(), 1);
        }

        calcJob(jobLine.getJobID());

        // A server job queues a delete. A device-only job instead drops the queued add and the
        // custom field uploads of the line, lowering the dirty count once per removed upload.
        // Without a queued add, nothing is queued.
        if (jobObject.getJobID() > 0) {
            try {   //update the dirty state on jobobject and db
                dbService().executePlainSQL(Job.getDirtyDetsUpdateSQL(1, jobLine.getJobID()));
                jobObject.SetDirtyDets(1);
            } catch (Exception e) {
                logToDB("removeJobLine,2 DirtyDets", e.getMessage(), 1);
            }

            String request = JobsWSParam.postRemoveJobLine(jobLine, jobObject.getScheduleID());

            operation = Upload.OperType.JOB_DETS_D;
            Upload upload = new Upload(request, Upload.UploadType.GET, "", jobLine.getJobID(), operation, jobLine.getLineID(),
                    jobObject.getJobID(), jobObject.getScheduleID(), jobObject.isCreated() && !jobObject.isSynced() ? BGUpdater.NEW_JOB_QUEUED_OPERATIONS_CODE : -1L);

            executeUpload(upload);
        } else {
            Upload joblineUploadAdd = dbService().getEntityDB(Upload.getJobLineAddForJob(jobObject.getJobID(), jobLine.getLineID()), Upload.class);
            Vector joblineUploadUpd = null;
            try {
                joblineUploadUpd = dbService().getEnitiesDB(Upload.getJobLineCustomFieldUpdates(jobObject.getJobID(), jobLine.getLineID()), Upload.class, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (joblineUploadAdd != null) {
                try {
                    dbService().executePlainSQL(joblineUploadAdd.getDeleteSQL());
                    dbService().executePlainSQL(Job.getDirtyDetsUpdateSQL(-1, jobLine.getJobID()));
                    jobObject.SetDirtyDets(-1);

                    if (joblineUploadUpd != null) {
                        for (Object obj : joblineUploadUpd) {
                            try {
                                Upload uploadUpd = (Upload) obj;
                                dbService().executePlainSQL(uploadUpd.getDeleteSQL());
                                dbService().executePlainSQL(Job.getDirtyDetsUpdateSQL(-1, jobLine.getJobID()));
                                jobObject.SetDirtyDets(-1);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } catch (Exception e) {
                    logToDB("removeJobLine,22 DirtyDets", e.getMessage(), 1);
                }
            }
        }

        SysLog.print("removeJobLine. job dets dirty=: " + jobObject.getDirty_dets());
    }

    /**
     * Saves job line custom fields for a scheduled job
     * @param newJobLine
     * @param forscheduleLine
     */
    public void saveJobLineCustomFields(JobLine newJobLine, JobLine forscheduleLine, Job jobObject, boolean setDirty) {
        try {
            // SB360: the line's stored fields are replaced by newJobLine's, the job is marked
            // dirty, and an XML upload with type 7 is queued. Example: field 5 with value A on
            // line -70005 gives "<e><f><i>5</i><v>A</v><p>-70005</p><t>7</t></f></e>".
            if (GC.IsBackendSB360()) {
                String param;
                try {
                    //removing all custom fields from local db for this jobline
                    dbService().executePlainSQL(CustomField.getClearByTypeAndParentIdAndJobIdSQL(
                            8, forscheduleLine.getLineID(), jobObject.getJobID()));

                    IStatement statement = dbService().createStatement(CustomField.getPrepareInsertSQL());
                    statement.prepare();

                    //Inserting custom fields to db
                    for (CustomField field : newJobLine.CustomFields) {
                        field.bindInsertStatement(statement);
                        statement.execute();
                        statement.reset();
                    }

                    dbService().executePlainSQL(Job.getDirtyDetsUpdateSQL(1, jobObject.getJobID()));
                    if (jobObject != null) {
                        jobObject.SetDirtyDets(1);
                    }
                } catch (Exception e) {
                    logToDB("saveJobLineCustomFields DirtyDets", e.getMessage(), 1);
                }

                forscheduleLine.CustomFields = newJobLine.CustomFields;
                // A job with a positive id sends 0 as the schedule id; a device-only job sends its
                // schedule id.
                param = JobsWSParam.postChangeJobLineCustomFields(forscheduleLine.getLineID(), jobObject.getJobID(),
                        jobObject.getJobID() > 0 ? 0L : jobObject.getScheduleID());
                Upload upload = new Upload(param, Upload.UploadType.GET, "", forscheduleLine.getJobID(), Upload.OperType.JOB_LINE_CUSTOM_FIELDS_SB360,
                        forscheduleLine.getLineID(), jobObject.getJobID(), -1L, jobObject.isCreated() && !jobObject.isSynced() ?
                        BGUpdater.NEW_JOB_QUEUED_OPERATIONS_CODE : -1L);
                upload.postType = Upload.UploadPostType.JobLineCustomFieldsSB360;
                String xml = "<e>";
                for (CustomField field : forscheduleLine.CustomFields) {
                    String f = "<f>";
                    f += "<i>" + field.getID() + "</i><v>" + field.getValueXmlSafe() + "</v><p>" +
                            forscheduleLine.getLineID() + "</p><t>7</t>";
                    f += "</f>";
                    xml += f;
                }
                xml += "</e>";
                upload.setExtraString(xml);
                executeUpload(upload);
                return;
            } else {
                String param;

                // Other backends store the 25 extra fields and copy them to the schedule line. An
                // upload is queued only when setDirty is true or the extras changed.
                dbService().executePreparedSQL(JobLine.getPrepareExtraUpdateSQL(),newJobLine.getPrepareExtraUpdateBinders());

                forscheduleLine.updateCustomFields(newJobLine);

                if (setDirty || newJobLine.isExtraFieldsChanged()) {
                    try {
                        dbService().executePlainSQL(Job.getDirtyDetsUpdateSQL(1, jobObject.getJobID()));
                        if (jobObject != null) {
                            jobObject.SetDirtyDets(1);
                        }
                    } catch (Exception e) {
                        logToDB("saveJobLineCustomFields DirtyDets", e.getMessage(), 1);
                    }

                    param = JobsWSParam.postChangeJobLineCustomFields(newJobLine, jobObject);
                    Upload upload = new Upload(param, Upload.UploadType.GET, "", jobObject.getJobID(), Upload.OperType.JOB_DETS_CF,
                            newJobLine.getLineID(), jobObject.getJobID(), jobObject.getScheduleID(), jobObject.isCreated() && !jobObject.isSynced() ?
                            BGUpdater.NEW_JOB_QUEUED_OPERATIONS_CODE : -1L);
                    upload.postType = Upload.UploadPostType.JobLineCustomFields;
                    upload.Extra1 = newJobLine.getExtra1();
                    upload.Extra2 = newJobLine.getExtra2();
                    upload.Extra3 = newJobLine.getExtra3();
                    upload.Extra4 = newJobLine.getExtra4();
                    upload.Extra5 = newJobLine.getExtra5();
                    upload.Extra6 = newJobLine.getExtra6();
                    upload.Extra7 = newJobLine.getExtra7();
                    upload.Extra8 = newJobLine.getExtra8();
                    upload.Extra9 = newJobLine.getExtra9();
                    upload.Extra10 = newJobLine.getExtra10();
                    upload.Extra11 = newJobLine.getExtra11();
                    upload.Extra12 = newJobLine.getExtra12();
                    upload.Extra13 = newJobLine.getExtra13();
                    upload.Extra14 = newJobLine.getExtra14();
                    upload.Extra15 = newJobLine.getExtra15();
                    upload.Extra16 = newJobLine.getExtra16();
                    upload.Extra17 = newJobLine.getExtra17();
                    upload.Extra18 = newJobLine.getExtra18();
                    upload.Extra19 = newJobLine.getExtra19();
                    upload.Extra20 = newJobLine.getExtra20();
                    upload.Extra21 = newJobLine.getExtra21();
                    upload.Extra22 = newJobLine.getExtra22();
                    upload.Extra23 = newJobLine.getExtra23();
                    upload.Extra24 = newJobLine.getExtra24();
                    upload.Extra25 = newJobLine.getExtra25();
                    executeUpload(upload);
                }
            }

        } catch(Exception e) {
            logToDB("saveJobLineCustomFields", e.getMessage(), 1);
        }
    }

    public void addKitInstance(KitInstance kitInstance, Job jobObject, Kit pasteFromKitTemplate, boolean noTaxProducts, boolean noTaxServices) {
        boolean processedOffline = (jobObject.getJobID() < 0);

        int tempKitInstId = -1;

        try {
            int cntKitInsts = dbService().getTableRecordCount(KitInstance.getMinusIDCount(kitInstance.getJobID())) + 1;
            tempKitInstId = cntKitInsts * (-1);
        } catch (Exception e) {
            logToDB("addKitInstance,0", e.getMessage(), 1);
        }

        // Same temporary id scheme as job lines: minus (count + 1), then minus the current time as
        // an int.
        kitInstance.setKitInstID(tempKitInstId - DateUtils.getTimeAsInt());

        try {
            dbService().executePreparedSQL(KitInstance.getPrepareInsertSQL(), kitInstance.getPrepareInsertStatementBinders());
        } catch (Exception e) {
            logToDB("addKitInstance,1", e.getMessage(), 1);
        }

        try {
            KitInstanceTemp kitInstanceTemp = new KitInstanceTemp(kitInstance.getJobID(), -111L, kitInstance.getKitInstID());
            dbService().executePreparedSQL(KitInstanceTemp.getPrepareInsertSQL(), kitInstanceTemp.getPrepareInsertStatementBinders());
        } catch (Exception e) {
            logToDB("addKitInstance,1.2", e.getMessage(), 1);
        }

        try {   //update the dirty state on jobobject and db
            dbService().executePlainSQL(Job.getDirtyDetsUpdateSQL(1, kitInstance.getJobID()));
            jobObject.SetDirtyDets(1);
        } catch (Exception e) {
            logToDB("addKitInstance,2 DirtyDets", e.getMessage(), 1);
        }

        boolean isCreatedOffline = jobObject.isCreated() && !jobObject.isSynced(); //Offline job
        String param = KitsWSParam.postSaveKitInstance(kitInstance, jobObject.getScheduleID(), processedOffline);

        Upload upload = new Upload(param, Upload.UploadType.GET, "", kitInstance.getJobID(), Upload.OperType.KITS_A,
                kitInstance.getKitInstID(), jobObject.getJobID(), jobObject.getScheduleID(), isCreatedOffline ?
                BGUpdater.NEW_JOB_QUEUED_OPERATIONS_CODE : -1L);
        executeUpload(upload);

        // Pasting a kit template builds one job line per kit product and service. Tax is zeroed
        // when requested, and the lines are sorted by kit link id. Each is appended to the job and
        // added through addJobLine, so its add upload follows the kit's.
        if (pasteFromKitTemplate != null) {
            List<JobLine> kitInstJobLines = new ArrayList<JobLine>();
            Map<JobLine, Long> relativePositions = new HashMap<JobLine, Long>();

            if (pasteFromKitTemplate.KitProducts != null){
                for (int k=0; k<pasteFromKitTemplate.KitProducts.size(); k++){

                    Product aKitProduct = pasteFromKitTemplate.KitProducts.get(k);
                    JobLine aKitJobLine = aKitProduct.produceNewJoblineFromKitItem(jobObject, kitInstance, GC);

                    if (noTaxProducts) { aKitJobLine.setTaxRate1(0d); }

                    kitInstJobLines.add(aKitJobLine);
                    relativePositions.put(aKitJobLine, aKitProduct.getKitLinkID());
                }
            }
            if (pasteFromKitTemplate.KitServices != null){
                for (int k = 0; k<pasteFromKitTemplate.KitServices.size(); k++){

                    Service aKitService = pasteFromKitTemplate.KitServices.get(k);
                    JobLine aKitJobLine = aKitService.produceNewJoblineFromKitItem(jobObject, kitInstance, GC);

                    if (noTaxServices) { aKitJobLine.setTaxRate1(0d); }

                    kitInstJobLines.add(aKitJobLine);
                    relativePositions.put(aKitJobLine, aKitService.getKitLinkID());
                }
            }

            // keep the kit items in their kit link order
            Collections.sort(kitInstJobLines, new Comparator<JobLine>() {
                @Override
                public int compare(JobLine line1, JobLine line2){
                    return IntegerHelper.compare(relativePositions.get(line1).longValue(), relativePositions.get(line2).longValue());
                }
            });

            for (JobLine aKitJobLine: kitInstJobLines){
                jobObject.JobLineItems.addElement(aKitJobLine);

                addJobLine(aKitJobLine, jobObject, aKitJobLine);
            }
        }

        SysLog.print("addKitInstance. job dets dirty=: "+jobObject.getDirty_dets());
    }

    public void changeKitInstance(KitInstance kitInstance, Job jobObject) {
        try {
            dbService().executePreparedSQL(kitInstance.getPrepareUpdateSQL(), kitInstance.getPrepareUpdateBinders());
        } catch (Exception e) {
            logToDB("changeKitInstance,1", e.getMessage(), 1);
        }

        double relativeQty = 1d;

        // Scales the kit's lines by new/old quantity when the old quantity is usable. Example: old
        // 2 and new 3 give 1.5, so a line of 4 becomes 6.00 after round2, and flat-fee lines are
        // set to 1. oldQty is updated so the next change is relative to this one.
        if (!Double.isInfinite(kitInstance.oldQty) && !Double.isNaN(kitInstance.oldQty) && kitInstance.oldQty != 0){
            relativeQty = kitInstance.getQty() / kitInstance.oldQty;
        }
        kitInstance.oldQty = kitInstance.getQty();

        boolean found = false;
        Upload upload = null;
        // A device-only job with its kit add still queued gets that upload rewritten instead of a
        // KITS_U upload being queued.
        if (jobObject.getJobID() < 0) {
            upload = dbService().getEntityDB(Upload.getKitAddForJob(jobObject.getJobID(), kitInstance.getKitInstID()), Upload.class);

            if (upload != null) found = true;
        }
        String param;

        if (found) {
            param = KitsWSParam.postSaveKitInstance(kitInstance, jobObject.getScheduleID(), true);

            upload.setRequest(param);

            try {
                dbService().executePreparedSQL(Upload.getPrepareUpdateRequest(), upload.getPrepareUpdateRequestStatementBinders());
            } catch (Exception e) {
                logToDB("changeKitInstance,2 DirtyDets", e.getMessage(), 1);
            }
        } else {
            try {   //update the dirty state on jobobject and db
                dbService().executePlainSQL(Job.getDirtyDetsUpdateSQL(1, kitInstance.getJobID()));
                jobObject.SetDirtyDets(1);
            } catch (Exception e) {
                logToDB("changeKitInstance,2 DirtyDets", e.getMessage(), 1);
            }

            param = KitsWSParam.postSaveKitInstance(kitInstance, jobObject.getScheduleID(), false);

            upload = new Upload(param, Upload.UploadType.GET, "", kitInstance.getJobID(), Upload.OperType.KITS_U,
                    kitInstance.getKitInstID(), jobObject.getJobID(), jobObject.getScheduleID(),
                    jobObject.isCreated() && !jobObject.isSynced() ? BGUpdater.NEW_JOB_QUEUED_OPERATIONS_CODE : -1L);
            executeUpload(upload);
        }
        if (relativeQty != 1){
            for (int i= 0;i<jobObject.JobLineItems.size(); i++){
                JobLine aItem = jobObject.JobLineItems.elementAt(i);
                if (aItem.getKitInstId() == kitInstance.getKitInstID()){
                    if (aItem.isFlatFee())
                        aItem.setQuantity(new Double(1));
                    else
                        aItem.setQuantity(new Double(OtherUtils.round2(aItem.getQuantity() * relativeQty)));
                    changeJobLine(aItem, jobObject, null);
                }
            }
        }
        SysLog.print("changeKitInstance. job dets dirty=: "+jobObject.getDirty_dets());
    }

    public void removeKitInstance(KitInstance kitInstance, Job jobObject) {
        try {
            dbService().executePlainSQL(kitInstance.getDeleteSQL());
        } catch (Exception e) {
            logToDB("removeKitInstance,1", e.getMessage(), 1);
        }

        Upload kitUpload;
        // A server kit queues a delete. For a device-only kit, the queued add is dropped and the
        // dirty count lowered.
        if (jobObject.getJobID() > 0) {
            try {   //update the dirty state on jobobject and db
                dbService().executePlainSQL(Job.getDirtyDetsUpdateSQL(1, kitInstance.getJobID()));
                jobObject.SetDirtyDets(1);
            } catch (Exception e) {
                logToDB("removeKitInstance,2 DirtyDets", e.getMessage(), 1);
            }

            String request = KitsWSParam.postRemoveKitInstance(kitInstance, jobObject.getScheduleID());

            kitUpload = new Upload(request, Upload.UploadType.GET, "", kitInstance.getJobID(),
                    Upload.OperType.KITS_D, kitInstance.getKitInstID(), jobObject.getJobID(),
                    jobObject.getScheduleID(), jobObject.isCreated() && !jobObject.isSynced()
                    ? BGUpdater.NEW_JOB_QUEUED_OPERATIONS_CODE : -1L);

            executeUpload(kitUpload);
        } else {
            Upload kitUpAdd = dbService().getEntityDB(Upload.getKitAddForJob(jobObject.getJobID(),
                    kitInstance.getKitInstID()), Upload.class);
            if (kitUpAdd != null) {
                try {
                    dbService().executePlainSQL(kitUpAdd.getDeleteSQL());
                    dbService().executePlainSQL(Job.getDirtyDetsUpdateSQL(-1, kitInstance.getJobID()));
                    jobObject.SetDirtyDets(-1);
                } catch (Exception e) {
                    logToDB("removeKitInstance,22 DirtyDets", e.getMessage(), 1);
                }
            }
        }

        // Lines of the kit are removed from the job and through removeJobLine. After a removal the
        // index is moved back so the element that shifted into its place is checked next.
        int i = 0;
        while(i<jobObject.JobLineItems.size()){
            JobLine aItem = jobObject.JobLineItems.elementAt(i);
            i++;
            if (aItem.getKitInstId() == kitInstance.getKitInstID()){
                jobObject.JobLineItems.removeElement(aItem);
                i--;
                if (i<0) i=0;
                removeJobLine(aItem, jobObject);
            }
        }

        SysLog.print("removeKitInstance. job dets dirty=: "+jobObject.getDirty_dets());
    }

    public void saveAllNotSavedBlocks(long employeeId, Calendar dateStart, Calendar dateEnd) {

        // Saves every cached unsaved block (negative id, dirty 0) of the employee dated within the
        // period, inclusive. Only the first saved block wakes the sender; the rest are only
        // queued.
        Vector tcList = GC.getTCBlocksCash();
        if (tcList == null) return;
        boolean firstBlock = true;
        for (int i=0; i<tcList.size(); i++){
            TimeCardBlock aItem = (TimeCardBlock) tcList.elementAt(i);
            if ( aItem.getTimeBlockId() < 0 && aItem.getDirty() == 0 &&
                    aItem.getEmployeeId() == employeeId &&
                    aItem.getTimeBlockDate().compareTo(dateStart) >= 0 &&
                    aItem.getTimeBlockDate().compareTo(dateEnd) <= 0 ) {
                aItem.setGenLocal(false);
                saveTimeCardBlock(aItem, false, firstBlock);
                firstBlock = false;
            }
        }
    }

    /**
     * Saves the other unsaved blocks of the same employee whose date equals forDate exactly, by
     * Calendar compareTo, from the working list. Only the first wakes the sender.
     */
    private void saveAllBlocksExcept(long exceptBlockId, long employeeLogin, Calendar forDate) {
        if (GC.tcListWork == null) return;
        boolean firstBlock = true;
        for (int i=0; i<GC.tcListWork.size(); i++){
            TimeCardBlock aItem = (TimeCardBlock) GC.tcListWork.elementAt(i);
            if (aItem.getTimeBlockId() != exceptBlockId &&
                    aItem.getTimeBlockId() < 0 && aItem.getDirty() == 0 &&
                    aItem.getEmployeeId() == employeeLogin &&
                    aItem.getTimeBlockDate().compareTo(forDate) == 0 ) {
                saveTimeCardBlock(aItem, false, firstBlock);
                firstBlock = false;
            }
        }
    }

    /**
     * The second argument becomes saveOtherBlocks, and the upload always wakes the sender.
     */
    public void saveTimeCardBlock(TimeCardBlock tcBlock, boolean saveOffline) {
        saveTimeCardBlock(tcBlock, saveOffline, true);
    }
	
	public void saveTimeCardBlock(TimeCardBlock block, boolean saveOtherBlocks, boolean uploadFlag) {
		try {
			this.dbService().executePreparedSQL(TimeCardBlock.getPrepareUpdateSQL(), block.getPrepareUpdateStatementBinders());
		} catch (Exception ex) {
			logToDB("addTimeCardBlock,4", ex.getMessage(), 1);
		}
		SysLog.print("TCB::>> | saveTimeCardBlock | updated block operation  - #" +block.getTimeBlockId()+" empl #"+ block.getEmployeeId() + " Date: " + DateUtils.formatISO8601Date(block.getTimeBlockDate()));

        // A block that is new (negative id, never saved) gets a link row pairing it with its
        // future server id.
        if (block.getDirty() == 0 && block.getTimeBlockId() < 0)
        {
        	try
        	{
        		TimeCardBlockTemp tcbTemp = new TimeCardBlockTemp(-111L, block.getTimeBlockId());
        		this.dbService().executePreparedSQL(TimeCardBlockTemp.getPrepareInsertSQL(), tcbTemp.getPrepareInsertStatementBinders());
        	}
        	catch (Exception ex)
        	{
        		logToDB("addTimeCardBlock,1.2", ex.getMessage(), 1);
        	}
    		SysLog.print("TCB::>> | saveTimeCardBlock | Temp/ServerId link       - #" +block.getTimeBlockId()+" empl #"+ block.getEmployeeId() + " Date: " + DateUtils.formatISO8601Date(block.getTimeBlockDate()));
        }
        
		String servicePath = TimeCardsWSParam.postSaveTimeCardBlock(block);

		// op type 60 = add, 61 = update
		Upload up = new Upload(servicePath, Upload.UploadType.GET, "", -1L, block.getDirty() == 0 && block.getTimeBlockId() < 0 ? Upload.OperType.TCB_A : Upload.OperType.TCB_U, block.getTimeBlockId(), -1L, -1L, BGUpdater.TC_QUEUED_OPERATIONS_CODE);
        up.setExtraDate(block.getTimeBlockDate());
        up.setExtraInt(block.getEmployeeId());
        up.postType = Upload.UploadPostType.TimeBlock;
        up.tcbNotes = block.getNotes();
		executeUpload(up, uploadFlag);
		
		SysLog.print("TCB::>> | saveTimeCardBlock | operType=                    - " + (up.getOpType() == Upload.OperType.TCB_A ? "OperType.TCB_A" : "OperType.TCB_U") + " #" +block.getTimeBlockId()+" empl #"+ block.getEmployeeId() + " Date: " + DateUtils.formatISO8601Date(block.getTimeBlockDate()));
		
		// The block and its day are both marked dirty, in memory and in their rows, so the day
		// shows pending changes.
		block.SetDirtyInc(1);
		try
		{
			this.dbService().executePlainSQL(TimeCardBlock.getDirtyIncUpdateSQL(1, block.getTimeBlockId()));
		}
		catch (Exception ex)
		{
			logToDB("removeTimeCardBlock,2.1 DirtyInc", ex.getMessage(), 1);
		}
		
		TimeCardDay tcDay = GC.findTimeCardDay(block.getTimeBlockDate(), block.getEmployeeId());
		if(tcDay != null)
		{
			tcDay.SetDirtyInc(1);
			SysLog.print("TCB::>> TCDay found!");
		} else SysLog.print("TCB::>> TCDay NOT FOUND!" );

		try
		{
			this.dbService().executePlainSQL(TimeCardDay.getDirtyIncUpdateSQL(1, block.getTimeBlockDate(), block.getEmployeeId()));
		}
		catch (Exception ex)
		{
			logToDB("removeTimeCardBlock,2.2 DirtyInc", ex.getMessage(), 1);
		}
		
		// Saving one block also saves the other unsaved blocks of that day.
		if(saveOtherBlocks)
			saveAllBlocksExcept(block.getTimeBlockId(), block.getEmployeeId(), block.getTimeBlockDate());
		
	}
	
	public void saveTimeBlock360(TimeCardBlock block) {
		try {
			// Inserts the block instead of updating it, and skips the temporary link and dirty
			// counters that saveTimeCardBlock handles.
			this.dbService().executePreparedSQL(TimeCardBlock.getPrepareInsertSQL(), block.getPrepareInsertStatementBinders());
	        
			String servicePath = TimeCardsWSParam.postSaveTimeCardBlock(block);

			Upload up = new Upload(servicePath, Upload.UploadType.GET, "", -1L, block.getDirty() == 0 && block.getTimeBlockId() < 0 ? Upload.OperType.TCB_A : Upload.OperType.TCB_U, block.getTimeBlockId(), -1L, -1L, BGUpdater.TC_QUEUED_OPERATIONS_CODE);
	        up.setExtraDate(block.getTimeBlockDate());
	        up.setExtraInt(block.getEmployeeId());
	        up.postType = Upload.UploadPostType.TimeBlock;
	        up.tcbNotes = block.getNotes();
			executeUpload(up);
			
		} catch (Exception ex) {
			logToDB("addTimeCardBlock,4", ex.getMessage(), 1);
		}
	}
	
	public void removeTimeCardBlock(TimeCardBlock block) {
		try {
			this.dbService().executePlainSQL(block.getDeleteSQL());
		} catch (Exception ex) {
			logToDB("removeTimeCardBlock,1", ex.getMessage(), 1);
		}
		
		// A block that was saved before, or has a server id, is marked dirty and gets a delete
		// upload. A never-saved block is removed locally only.
		if(block.getDirty() > 0 || block.getTimeBlockId() > 0) 
        {
			block.SetDirtyInc(1);
			try
			{
				this.dbService().executePlainSQL(TimeCardBlock.getDirtyIncUpdateSQL(1, block.getTimeBlockId()));
			}
			catch (Exception ex)
			{
				logToDB("removeTimeCardBlock,2.1 DirtyInc", ex.getMessage(), 1);
			}
			
			TimeCardDay tcDay = GC.findTimeCardDay(block.getTimeBlockDate(), block.getEmployeeId());
			if(tcDay != null)
			{
				tcDay.SetDirtyInc(1);
				SysLog.print("TCB::>> TCDay found!");
			} else SysLog.print("TCB::>> TCDay NOT FOUND!" );

			try
			{
				this.dbService().executePlainSQL(TimeCardDay.getDirtyIncUpdateSQL(1, block.getTimeBlockDate(), block.getEmployeeId()));
			}
			catch (Exception ex)
			{
				logToDB("removeTimeCardBlock,2.2 DirtyInc", ex.getMessage(), 1);
			}
			
			String servicePath = TimeCardsWSParam.postDeleteTimeCardBlock(block);

			// op type 62 = delete
			Upload up = new Upload(servicePath, Upload.UploadType.GET, "", -1L, Upload.OperType.TCB_D, block.getTimeBlockId(), -1L, -1L, BGUpdater.TC_QUEUED_OPERATIONS_CODE);
            up.setExtraDate(block.getTimeBlockDate());
            up.setExtraInt(block.getEmployeeId());
			executeUpload(up);
			SysLog.print("TCB::>> | removeTimeCardBlock | removed block operatio - #" +block.getTimeBlockId()+" empl #"+ block.getEmployeeId() + " Date: " + DateUtils.formatISO8601Date(block.getTimeBlockDate()));
        }
		else SysLog.print("TCB::>> | removeTimeCardBlock | removed block (mem+db) - #" +block.getTimeBlockId()+" empl #"+ block.getEmployeeId() + " Date: " + DateUtils.formatISO8601Date(block.getTimeBlockDate()));
		
		// The other unsaved blocks of that day are saved after the removal.
		saveAllBlocksExcept(block.getTimeBlockId(), block.getEmployeeId(), block.getTimeBlockDate());
		
	}
    
    public Vector getFormDataFromDB(){
    	Vector v = null;
		try
		{
			v = this.dbService().getEnitiesDB(FormsDataH.getSelectSQL(), FormsDataH.class, null);
		}
		catch (Exception ex)
		{
			logToDB("getFormDataFromDB", ex.getMessage(), 1);
		}
		return v;
    }

	/**
	 * Returns the first matching child form, or null when the query fails or finds none.
	 */
	public FormsDataH getCustomFormFromDB(String where, long formTypeId, String requestBy) {
		Vector v = null;
		try
		{
			v = this.dbService().getEnitiesDB(FormsDataH.getChildSelectSQL(where, formTypeId, requestBy), FormsDataH.class, null);
		}
		catch (Exception ex)
		{
			logToDB("getCustomFormFromDB", ex.getMessage(), 1);
		}
		
		FormsDataH fd = null;
        if (v != null && v.size() > 0)
        {
            fd = (FormsDataH)v.get(0);
        }
        
        return fd;
	}
	
	public void saveEquipmentItem(EquipmentItem equipmentItem, Job job)
	{
		// Two independent phases: the main fields, when changed or new, and then the extra fields,
		// when changed. Each phase saves the item, marks it dirty and queues its own upload.
		boolean isTotallyNew = equipmentItem.isTotallyNew();
		
		if (equipmentItem.isFieldsChanged() || isTotallyNew)
		{
			SysLog.print("EQ::>> | saveEquipmentItem | fields were changed!");
			try
	    	{
	    		this.dbService().saveEquipmentItem(equipmentItem, GC);
	    	}
			catch (Exception ex)
	    	{
	    		logToDB("saveEquipmentItem,1", ex.getMessage(), 1);
	    	}

			// A new item gets a link row with -111 as placeholder. On PBT it is also linked to the
			// job in the database and in the job's equipment list.
			if(isTotallyNew)
	    	{
				try
                {
					EquipmentItemTemp eqItemTemp = new EquipmentItemTemp(-111L, equipmentItem.getOSEquipID());
					this.dbService().executePreparedSQL(EquipmentItemTemp.getPrepareInsertSQL(), eqItemTemp.getPrepareInsertStatementBinders());
                }
                catch (Exception ex)
                {
                	logToDB("saveEquipmentItem,1.2", ex.getMessage(), 1);
                	ex.printStackTrace();
                }
				SysLog.print("EQ::>> | saveEquipmentItem | Temp/ServerId link #" + equipmentItem.getOSEquipID());
				
				if (GC.IsBackendPBT())
		        {
					try{
		    			JobEquipment jobEquipment = new JobEquipment(equipmentItem.getJobId(), equipmentItem.getOSEquipID());
		    			this.dbService().executePreparedStatement(JobEquipment.getPrepareInsertSQL(), jobEquipment);
		    			
		    			job.JobEquipments.add(jobEquipment);
			    		SysLog.print("EQ::>> | PBT saveEquipmentItem | JobEquipment record created #" + equipmentItem.getOSEquipID());
		    		}
		    		catch (Exception e){
		    			SysLog.print("EQ::>> | PBT saveEquipmentItem | JobEquipment record error " + e.getMessage());
		    			e.printStackTrace();
		    		}
		        }
				
	    	}
			
			String service = EquipmentWSParam.postSaveItem(equipmentItem, GC);
			Upload up;
			String opTypeName;
			// PBT keys the upload by job and groups it with an unsynced new job. Other backends
			// key it by customer and send the notes and location id with it. SB360 also passes the
			// customer id to group equipment uploads.
			if(GC.IsBackendPBT())
			{
				up = new Upload(service, Upload.UploadType.GET, "", equipmentItem.getJobId(), isTotallyNew ? Upload.OperType.EQU_A_PBT : Upload.OperType.EQU_U_PBT, equipmentItem.getOSEquipID(), job.getJobID(), job.getScheduleID(), job.isCreated() && !job.isSynced() ? BGUpdater.NEW_JOB_QUEUED_OPERATIONS_CODE : -1L);
				up.setExtraInt(equipmentItem.getCustomerID());
				opTypeName = up.getOpType() == Upload.OperType.EQU_A_PBT ? "OperType.EQU_A_PBT" : "OperType.EQU_U_PBT";
			} else
			{
				if(GC.IsBackendSB360())
				{
					up = new Upload(service, Upload.UploadType.GET, "", equipmentItem.getCustomerID(), isTotallyNew ? Upload.OperType.EQU_A : Upload.OperType.EQU_U, equipmentItem.getOSEquipID(), -1L, -1L, equipmentItem.getCustomerID());
				} else
					up = new Upload(service, Upload.UploadType.GET, "", equipmentItem.getCustomerID(), isTotallyNew ? Upload.OperType.EQU_A : Upload.OperType.EQU_U, equipmentItem.getOSEquipID(), -1L, -1L, -1L);
				
				up.postType = Upload.UploadPostType.EquipmentNotes;
				up.setExtraString(equipmentItem.getNotes());
				up.setExtraInt(equipmentItem.getLocationID());
				opTypeName = up.getOpType() == Upload.OperType.EQU_A ? "OperType.EQU_A" : "OperType.EQU_U";
			}
			
			executeUpload(up);
			SysLog.print("EQ::>> | saveEquipmentItem | operType=                     " + opTypeName + " #" + equipmentItem.getOSEquipID());

			equipmentItem.SetDirtyUpdate(1);
			try
			{
				this.dbService().executePlainSQL(EquipmentItem.getDirtyUpdateSQL(1, equipmentItem.getOSEquipID()));
			}
			catch (Exception ex)
			{
				logToDB("saveEquipmentItem,2.1 DirtyInc", ex.getMessage(), 1);
			}
		}
		else
			SysLog.print("EQ::>> | saveEquipmentItem | fields NOT changed!");
		
		if (equipmentItem.isExtraFieldsChanged())
		{
			SysLog.print("EQ::>> | saveEquipmentItem | custom fields were changed!");
			
	        try
	        {
	        	this.dbService().saveEquipmentItem(equipmentItem, GC);
	        }
	        catch (Exception ex)
	        {
	        	logToDB("saveEquipmentItem,3.0", ex.getMessage(), 1);
	        }
			
			try{
				equipmentItem.SetDirtyUpdate(1);
				try
				{
					this.dbService().executePlainSQL(EquipmentItem.getDirtyUpdateSQL(1, equipmentItem.getOSEquipID()));
				}
				catch (Exception ex)
				{
					logToDB("saveEquipmentItem,3.1 DirtyInc", ex.getMessage(), 1);
				}
				
				String path = EquipmentWSParam.postChangeEquipmentCustomFields(equipmentItem);

				Upload up = new Upload(path, Upload.UploadType.GET, "", -1L, Upload.OperType.EQ_CUSTOM_FIELDS, equipmentItem.getOSEquipID(), -1L, -1L, -1L);
				up.postType = Upload.UploadPostType.EquipmentCustomFields;

				up.Extra1 = equipmentItem.getExtra1();
				up.Extra2 = equipmentItem.getExtra2();
				up.Extra3 = equipmentItem.getExtra3();
				up.Extra4 = equipmentItem.getExtra4();
				up.Extra5 = equipmentItem.getExtra5();
				up.Extra6 = equipmentItem.getExtra6();
				up.Extra7 = equipmentItem.getExtra7();
				up.Extra8 = equipmentItem.getExtra8();
				up.Extra9 = equipmentItem.getExtra9();
				up.Extra10 = equipmentItem.getExtra10();
				up.Extra11 = equipmentItem.getExtra11();
				up.Extra12 = equipmentItem.getExtra12();
				up.Extra13 = equipmentItem.getExtra13();
				up.Extra14 = equipmentItem.getExtra14();
				up.Extra15 = equipmentItem.getExtra15();
				up.Extra16 = equipmentItem.getExtra16();
				up.Extra17 = equipmentItem.getExtra17();
				up.Extra18 = equipmentItem.getExtra18();
				up.Extra19 = equipmentItem.getExtra19();
				up.Extra20 = equipmentItem.getExtra20();
				up.Extra21 = equipmentItem.getExtra21();
				up.Extra22 = equipmentItem.getExtra22();
				up.Extra23 = equipmentItem.getExtra23();
				up.Extra24 = equipmentItem.getExtra24();
				up.Extra25 = equipmentItem.getExtra25();

		        executeUpload(up);

			} catch (Exception e) {
				logToDB("saveEquipmentItem Custom Fields", e.getMessage(), 1);
			}
		}
		else
			SysLog.print("EQ::>> | saveEquipmentItem | custom fields NOT changed!");
	
	}
	
	public void saveNewEquipmentStatus(String eqStatus){
		EquipmentStatus stat = new EquipmentStatus(true);

		// Saved with id 0; the status cache is reloaded so the new status can be picked at once.
		stat.setStatusID(0L);
		stat.setStatusName(eqStatus);
		try{
			this.dbService().executePreparedStatement(EquipmentStatus.getPrepareInsertSQL(), stat);
			GC.recash_EQSSCash();
		}
		catch (Exception ex)
		{
			SysLog.print("DID NOT SAVE NewEquipmentStatus "+ex.getMessage());
			ex.printStackTrace();
		}
	}
	
	public void saveJobCustomerCustomFields(CeoCustomerCustomFields custCustomFields)
	{
		try {
			// Stores the 25 extra fields and queues them all in one customer custom field upload.
			this.dbService().executePreparedSQL(CeoCustomerCustomFields.getPrepareExtraUpdateSQL(), custCustomFields.getPrepareExtraUpdateBinders());
			
			String path = CeoCustomerCustomFieldsWSParam.postChangeEquipmentCustomFields(custCustomFields);

			Upload up = new Upload(path, Upload.UploadType.GET, "", custCustomFields.getCustomerID(),
					Upload.OperType.JOB_CUSTOMER_CUSTOM_FIELDS, 0L, -1L, -1L, -1L);
			up.postType = Upload.UploadPostType.JobCustomerCustomFields;

			up.Extra1 = custCustomFields.getExtra1();
			up.Extra2 = custCustomFields.getExtra2();
			up.Extra3 = custCustomFields.getExtra3();
			up.Extra4 = custCustomFields.getExtra4();
			up.Extra5 = custCustomFields.getExtra5();
			up.Extra6 = custCustomFields.getExtra6();
			up.Extra7 = custCustomFields.getExtra7();
			up.Extra8 = custCustomFields.getExtra8();
			up.Extra9 = custCustomFields.getExtra9();
			up.Extra10 = custCustomFields.getExtra10();
			up.Extra11 = custCustomFields.getExtra11();
			up.Extra12 = custCustomFields.getExtra12();
			up.Extra13 = custCustomFields.getExtra13();
			up.Extra14 = custCustomFields.getExtra14();
			up.Extra15 = custCustomFields.getExtra15();
			up.Extra16 = custCustomFields.getExtra16();
			up.Extra17 = custCustomFields.getExtra17();
			up.Extra18 = custCustomFields.getExtra18();
			up.Extra19 = custCustomFields.getExtra19();
			up.Extra20 = custCustomFields.getExtra20();
			up.Extra21 = custCustomFields.getExtra21();
			up.Extra22 = custCustomFields.getExtra22();
			up.Extra23 = custCustomFields.getExtra23();
			up.Extra24 = custCustomFields.getExtra24();
			up.Extra25 = custCustomFields.getExtra25();

	        executeUpload(up);
		} catch (Exception e) {
			logToDB("saveJobCustomerCustomFields", e.getMessage(), 1);
		}
	}
	
	public Vector getPhotosFromDB(PhotosDBParam params) {
    	Vector v = null;
		try
		{
			v = this.dbService().getEnitiesDB(params.getSelectSQL(), Photo.class, null);
		}
		catch (Exception ex)
		{
			logToDB("getPhotosFromDB", ex.getMessage(), 1);
		}
		return v;
    }
	
	public boolean deletePhotoFromDB(PhotosDBParam params) {
    	try
		{
			// these photo types are only marked as deleted, the rest are removed
			if(params.getType() == 1 || params.getType() == 2 || params.getType() == 5 || params.getType() == 6 || params.getType() == 7)
			{ 
				this.dbService().executePlainSQL(Photo.getSetDeletedSQL(params.getName()));
			} else {
				this.dbService().executePlainSQL(params.getDeleteSQL());
			}
			this.dbService().executePlainSQL(Upload.getFileDeleteSQL(params.getName()));
			
			// type 3 is a signature
			if(params.getType() == 3)
			{
				Job j = GC.findJob(params.getJobID());
				if(j != null)
				{
					j.hasSignature = false;
				}
			}
			return true;
		}
		catch (Exception ex)
		{
			logToDB("deletePhotoFromDB", ex.getMessage(), 1);
		}
		return false;
    }
	
	public boolean savePhotoToDB(Photo mph){
		try
		{
			this.dbService().executePreparedSQL(Photo.getPrepareInsertSQL(), mph.getPrepareInsertStatementBinders());
			// Type 3 is the signature type, as in deletePhotoFromDB; only a cached job gets its
			// flag set.
			if(mph.getType() == 3)
			{
				Job j = GC.findJob(mph.getJobID());
				if(j != null)
				{
					j.hasSignature = true;
				}
			}
			return true;
		}
		catch (Exception ex)
		{
			logToDB("savePhotoToDB", ex.getMessage(), 1);
		}
		return false;
	}
	
	public boolean uploadSavedPhoto(Photo mph, Job j, Long sourceJobId, String sourceFileName)
	{
		try{
        	PhotosWSParam wsParam = new PhotosWSParam(GC.getSBAPIURL());
        	
        	wsParam.setJobId(mph.getJobID());
			wsParam.setFileName(mph.getName());
			wsParam.setImageType(mph.getType());
			wsParam.setJobNumText(j != null ? j.getJobNumText() : "");
			wsParam.setWorkOrderNumber(j != null ? j.getWorkOrderNumber() : "");
			wsParam.setEstimateNr(j != null ? j.getEstimateNr() : "");
			wsParam._notes = mph.getNotes();
        	
        	// With a source job, the picture is referenced from that job and the upload has no
        	// file body (EMPTY_POST). Otherwise the file itself is posted.
        	if(sourceJobId != null)
			{
				wsParam.sourceJobId = sourceJobId;
				wsParam.sourceFileName = sourceFileName;
        	}
			
			Upload up = new Upload(wsParam.postUploadPicture(), sourceJobId != null ? Upload.UploadType.EMPTY_POST : Upload.UploadType.FILE_POST, wsParam.getFileName(), mph.getJobID(), 
					Upload.OperType.UPL_JOB_PIC, 0L, mph.getJobID(), -1L, j != null && j.isCreated() && !j.isSynced() ? BGUpdater.NEW_JOB_QUEUED_OPERATIONS_CODE : -1L);
			executeUpload(up);
			
			return true;
        	} catch (Exception e) {
        		logToDB("uploadSavedPhoto", e.getMessage(), 1);
            	return false;
        	}
	}
	
	public boolean deleteSavedPhoto(Photo mph, Job j)
	{
		try{
        	PhotosWSParam wsParam = new PhotosWSParam(GC.getSBAPIURL());
        	wsParam.setJobId(mph.getJobID());
			wsParam.setFileName(mph.getName());
			wsParam.setImageType(mph.getType());
			wsParam.setJobNumText(j != null ? j.getJobNumText() : "");
			wsParam.setWorkOrderNumber(j != null ? j.getWorkOrderNumber() : "");
			wsParam.setEstimateNr(j != null ? j.getEstimateNr() : "");
        	
			// The job must be non-null: its id and sync state are read directly here.
			Upload up = new Upload(wsParam.postDeletePicture(), Upload.UploadType.GET, wsParam.getFileName(), j.getJobID(), 
					Upload.OperType.DEL_JOB_PIC, 0L, mph.getJobID(), -1L, j.isCreated() && !j.isSynced() ? BGUpdater.NEW_JOB_QUEUED_OPERATIONS_CODE : -1L);
			executeUpload(up);
			
			return true;
        	} catch (Exception e) {
        		logToDB("deleteSavedPhoto", e.getMessage(), 1);
            	return false;
        	}
	}
	
	public void updatePhotoNotes(Photo mph, Job j) {
		try {
			this.dbService().executePreparedSQL(mph.getPrepareNotesUpdateSQL(), mph.getPrepareNotesUpdateBinders());
			
			PhotosWSParam wsParam = new PhotosWSParam(GC.getSBAPIURL());
        	wsParam.setJobId(mph.getJobID());
			wsParam.setFileName(mph.getName());
			wsParam.setImageType(mph.getType());
			wsParam.setJobNumText(j != null ? j.getJobNumText() : "");
			wsParam.setWorkOrderNumber(j != null ? j.getWorkOrderNumber() : "");
			wsParam.setEstimateNr(j != null ? j.getEstimateNr() : "");
        	
			Upload up = new Upload(wsParam.postUpdatePictureNotes(), Upload.UploadType.GET, wsParam.getFileName(), mph.getJobID(), 
					Upload.OperType.JOB_PIC_NOTES, 0L, mph.getJobID(), -1L, j != null && j.isCreated() && !j.isSynced() ? BGUpdater.NEW_JOB_QUEUED_OPERATIONS_CODE : -1L);
			up.postType = Upload.UploadPostType.JobPictureNotes;
			up.setExtraString(mph.getNotes());
			executeUpload(up);
			
        } catch (Exception ex) {
        	logToDB("updatePhotoNotes", ex.getMessage(), 1);
        }
		
	}

    //region Timecard
    public boolean sendTimeCard(Photo photo, long employeeId, Calendar dateFrom, Calendar dateTo) {
        // Unsaved blocks of the period are saved first, so their uploads are queued before the
        // submission. The submission is queued only when a signature photo is given; the days are
        // marked submitted in either case.
        saveAllNotSavedBlocks(employeeId, dateFrom, dateTo);
        if (photo != null) {
            try {
                String guid = TimeCardsWSParam.postSendTimeCard(employeeId, dateFrom, dateTo, photo.getName());
                Upload up = new Upload(guid, Upload.UploadType.FILE_POST, photo.getName(), -1L, Upload.OperType.TC_SUBMIT, 0L, -1L, -1L, BGUpdater.TC_QUEUED_OPERATIONS_CODE);
                up.setExtraInt(employeeId);
                up.setExtraDate(dateFrom);
                up.setExtraString(DateUtils.formatISO8601Date(dateFrom));
                executeUpload(up);
            } catch (Exception e) {
                logToDB("sendTimeCard", e.getMessage(), 1);
                return false;
            }
        }
        try {
            dbService().executePlainSQL(TimeCardDay.getSubmitedUpdateSQL(employeeId, dateFrom, dateTo));
        } catch (Exception e) {
            logToDB("sendTimeCard,2", e.getMessage(), 1);
            return false;
        }

        return true;
    }

    public void afterTimeCardSubmited(long employeeId, Calendar dateFrom, Calendar dateTo, String guid, GlobalController GC) {
        // In a standard period the GUID is stored on each day of the employee in the period, in
        // the database and the cache. With custom periods it is kept only in the TCLastGuid
        // preference.
        if (!GC.allowCustomTimeCardsPeriod()) {
            try {
                String updateGuidSQL = TimeCardDay.getUpdateGuid(employeeId, dateFrom, dateTo, guid);
                SysLog.print("-- afterTimeCardSubmited: update TimeCardDay guid in db:" + updateGuidSQL);
                dbService().executePlainSQL(updateGuidSQL);
                // Also update the cached time card days of this employee within the period
                Vector tds = GC.getTCDaysCash();
                TimeCardDay td;
                for (int i = 0; i < tds.size(); i++) {
                    td = (TimeCardDay) tds.elementAt(i);
                    if (
                            (td.getTimeCardDate().compareTo(dateFrom) >= 0) &&
                                    (td.getTimeCardDate().compareTo(dateTo) <= 0) &&
                                    (td.getEmployeeId() == employeeId)) {
                        td.setGuid(guid);
                    }
                }
                GC.refreshTCScreenAfterUpdates();
            } catch (Exception e) {
                logToDB("afterFormSubmited", e.getMessage(), 1);
            }
        } else {
            GC.putPrfString("TCLastGuid", guid);
            GC.refreshTCScreenAfterUpdates();
        }
    }

    //endregion
    //region LocationService
    public void saveLocationInfo(LocationInfo locationInfo) {
        try {
            GC.getDBHelper().dbService().executePreparedStatement(LocationInfo.getPrepareInsertSQL(), locationInfo);
            GC.getAppController().wakeUpBgService("from saveLocationInfo");
        } catch (Exception e) {
            logToDB("saveLocationInfo", e.getMessage(), 1);
        }
    }
    //endregion

    //region Logs
    public boolean uploadLog(String fileName, boolean attachAll, boolean attachTimecardsForms, int logLevel) {
        try {
            LogsWSParam webMethod = new LogsWSParam(GC.getSBAPIURL());
            // Queues the log file for upload with the device id; it returns false only if building
            // the request fails.
            String guid = webMethod.postUploadLog(GC.getDevice().getDeviceID(GC), fileName, attachAll, attachTimecardsForms, logLevel);
            executeUpload(new Upload(guid,
                    Upload.UploadType.FILE_POST,
                    fileName,
                    -1L,
                    Upload.OperType.SEND_LOG,
                    0L,
                    -1L,
                    -1L,
                    -1L
            ));
            return true;
        } catch (Exception e) {
            logToDB("uploadLog", e.getMessage(), 1);
            return false;
        }
    }
    //endregion

    //region Products

    public Vector getProductsFromDB(ProductsDBParam DBParam, boolean allowWebSearch, long zonePricingID, long jobPricingID) {
        Vector products = null;
        try {
            products = dbService().getEnitiesDB(DBParam.getSelectSQL(), Product.class, null);
            // Falls back to an online search only when the local search is empty and products are
            // not fully synced.
            if (allowWebSearch && OtherUtils.vempty(products) && !PagedEntityHelper.wasFullySynced(PagedEntity.PagedEntityType.PRODUCT)) {
                SysLog.print("DBHelper=> Searching products to Add. Not found in DB. Not all retrieved yet. Retrieve online");
                // A failed online search yields null
                products = null;
                ProductsWSParam WSParam = new ProductsWSParam(GC.getSBAPIURL());
                WSParam.setName(DBParam.getFilterOrSerial());
                WSParam.setZonePricingId(zonePricingID);
                WSParam.setPriceLevelId(jobPricingID);
                products = GC.getWSP().getEntities(WSParam.getRequestParams(GC), GC, Product.class);
            }
        } catch (Exception e) {
            logToDB("getProductsFromDB", e.getMessage(), 1);
        }
        return products;
    }

    //endregion

    //region Services

    public Vector getServicesFromDB(ServicesDBParam DBParam, boolean allowWebSearch, long zonePricingID, long jobPricingID) {
        Vector services = null;
        try {
            services = dbService().getEnitiesDB(DBParam.getSelectSQL(), Service.class, null);
            if (allowWebSearch && OtherUtils.vempty(services) && !PagedEntityHelper.wasFullySynced(PagedEntity.PagedEntityType.SERVICE)) {
                SysLog.print("DBHelper=> Searching services to Add. Not found in DB. Not all retrieved yet. Retrieve online");
                // A failed online search yields null
                services = null;
                ServicesWSParam WSParam = new ServicesWSParam(GC.getSBAPIURL());
                WSParam.setName(DBParam.getFilter());
                WSParam.setZonePricingId(zonePricingID);
                WSParam.setPriceLevelId(jobPricingID);
                services = GC.getWSP().getEntities(WSParam.getRequestParams(GC), GC, Service.class);
            }
        } catch (Exception e) {
            logToDB("getServicesFromDB", e.getMessage(), 1);
        }
        return services;
    }

    //endregion

    //region ServiceContracts

    public Vector getServConLinesFromDB(long serv_con_id, long otherId) {
        Vector lines = null;
        try {
            lines = dbService().getEnitiesDB(ServConLine.getSelectByServConIdSQL(serv_con_id, otherId), ServConLine.class, null);
            // Falls back online when the local search is empty and any of the three contract line
            // types is not fully synced. The online request uses serv_con_id only.
            if (OtherUtils.vempty(lines) && (!PagedEntityHelper.wasFullySynced(PagedEntity.PagedEntityType.SERVICE_CONTRACT_LINE)
                    || !PagedEntityHelper.wasFullySynced(PagedEntity.PagedEntityType.SERVICE_CONTRACT_LINE_PRODUCT_SERVICE)
                    || !PagedEntityHelper.wasFullySynced(PagedEntity.PagedEntityType.SERVICE_CONTRACT_LINE_EQUIPMENT))
            ) {
                SysLog.print("DBHelper=> Searching ServConLine. Not found in DB. Not all retrieved yet. Retrieve online");
                // A failed online search yields null
                lines = null;
                ServConLineWSParam WSParam = new ServConLineWSParam(GC.getSBAPIURL());
                WSParam.setServConId(serv_con_id);
                lines = GC.getWSP().getEntities(WSParam.getRequestParams(GC), GC, ServConLine.class);
            }
        } catch (Exception e) {
            logToDB("getServicesFromDB", e.getMessage(), 1);
        }
        return lines;
    }

    //endregion

    //region General methods

    private String pageStr(int page) {
        // Page suffix for progress text: 1 gives "", 3 gives " (3)".
        return page < 2 ? "" : " (" + page + ")";
    }

    /**
     * Syncs one paged entity type in pages of 500, starting from the helper's last update time.
     * The first sync captures the server time and stops with false when it cannot be read.
     * Example: 1200 rows arrive as 500, 500 and 200, and the short page completes the sync with
     * its highest time. A failure returns false and shows the entity name in the progress text.
     */
    private boolean syncPagedEntity(PagedEntity.PagedEntityType entityType) {
        PagedEntityRequest request = PagedEntityRequestFactory.buildFor(entityType);
        PagedEntityHelper helper = PagedEntityHelper.getFor(entityType);
        String displayName = PagedEntityDisplayNameFactory.getFor(entityType);
        Class entityClass = PagedEntityEntityClassFactory.getFor(entityType);
        helper.onSyncStart();
        if (helper.shouldInitialSyncStartTimeBeSet()) {
            ServerTimeResponse response = CoreApplication.get().requestService(NetworkService.class).makeRequest(new ServerTimeRequest(), ServerTimeResponse.class);
            if (response.isNetworkSuccess() && response.isApiSuccess())
                helper.setInitialSyncStartTime(response.getServerTime());
            else
                return false;
        }
        request.setResultsPerRetrieve(500);
        request.setMs(helper.getLastUpdateTime());
        request.setOrderByDate(helper.shouldOrderByDate());
        while (helper.hasNextPage()) {
            GC.PSKCLCREADING_CASE(displayName + " " + pageStr(helper.getPageToSync()));
            request.setPage(helper.getPageToSync());
            try {
                Vector entities = GC.getWSP().getEntities(request.getRequestParams(GC), GC, entityClass);
                DBService.UDEntityMSResult result = dbService().saveEntitiesUDToDB(entities, entityClass);
                if (entities.size() < 500) {
                    helper.onSyncComplete(result.maxMS);
                } else {
                    // A full page advances with secondMaxMS as reported by the save, while the
                    // last page records maxMS.
                    helper.onPageComplete(result.secondMaxMS);
                }
            } catch (Exception e) {
                logToDB("read" + displayName, e.getMessage(), 1);
                GC.PSKCLCREADING_STEP("Sync Fail");
                GC.PSKCLCREADING_CASE("on " + displayName);
                return false;
            }
            request.setPage(helper.getPageToSync());
        }
        return true;
    }

    public boolean readProdsServsKitsZPCLCFromWeb(final boolean needData, final boolean inWS, boolean isNotScheduledSync, boolean skipPs) {
        boolean allOk;
        // A scheduled call that does not need data only checks, on a heavy thread, whether a
        // refresh is due. A non-scheduled call without skipPs returns at once.
        // checkIfPSWebRefreshNeeded calls with isNotScheduledSync and skipPs both true, which is
        // the path that syncs.
        if (!isNotScheduledSync && !needData) {
            GC.getAppController().postHeavyRunnable(new Runnable() {
                @Override
                public void run() {
                    checkIfPSWebRefreshNeeded(inWS);
                }
            }); //check if data for ps should be refreshed
            return true;
        } else if (isNotScheduledSync && !skipPs) {
            return true;
        }
        GC.PSKCLCREADING_STEP("Syncing");
        GC.PSKCLCREADING_CASE("...");
        //Request latest data

        allOk = syncPagedEntity(PagedEntity.PagedEntityType.JOB_CATEGORY);
        GC.clearJobCategoriesCashe();

        allOk = allOk && syncPagedEntity(PagedEntity.PagedEntityType.PRODUCT);
        allOk = allOk && syncPagedEntity(PagedEntity.PagedEntityType.SERVICE);
        if (GC.KitsEnabled()) {
            allOk = allOk && syncPagedEntity(PagedEntity.PagedEntityType.KIT_PRODUCT);
            allOk = allOk && syncPagedEntity(PagedEntity.PagedEntityType.KIT_SERVICE);
            allOk = allOk && syncPagedEntity(PagedEntity.PagedEntityType.KIT);
        }
        if (GC.IsBackendServiceCEO()) {
            allOk = allOk && syncPagedEntity(PagedEntity.PagedEntityType.ZONE_PRICING);
        }
        if (GC.KnowledgeBaseEnabled()) {
            allOk = allOk && syncPagedEntity(PagedEntity.PagedEntityType.KNOWLEDGE_BASE_ITEM);
        }
        if (GC.IsBackendSB360()) {
            allOk = allOk && syncPagedEntity(PagedEntity.PagedEntityType.EQUIPMENT_ITEM_CATEGORY);
            // Caches and the open service schedule screen are refreshed even when a sync failed,
            // since these calls are not guarded by allOk.
            GC.recashEquipmentItemCategories();
            allOk = allOk && syncPagedEntity(PagedEntity.PagedEntityType.EQUIPMENT_ITEM_MODEL);
            GC.recashEquipmentItemModels();
        }
        allOk = allOk && syncPagedEntity(PagedEntity.PagedEntityType.EQUIPMENT_ITEM);

        GC.refreshEquipmentInMemory();
        GC.getAppController().postMainRunnable(new Runnable() {
            @Override
            public void run() {
                if (ServiceScheduleDetailsFragment.Instance != null) {
                    ServiceScheduleDetailsFragment.Instance.reload();
                }
            }
        });
        if (GC.IsBackendServiceCEO()) {
            allOk = allOk && syncPagedEntity(PagedEntity.PagedEntityType.SERVICE_CONTRACT_LINE);
            allOk = allOk && syncPagedEntity(PagedEntity.PagedEntityType.SERVICE_CONTRACT_LINE_PRODUCT_SERVICE);
            allOk = allOk && syncPagedEntity(PagedEntity.PagedEntityType.SERVICE_CONTRACT_LINE_EQUIPMENT);
        }
        // Customers, locations and contacts are synced only when a feature that creates or groups
        // them is enabled.
        if (GC.AllowNewJob() || GC.allowNewEstimate() || GC.isTimeSheetsEnabled() || GC.allowCustomersGroup()) {
            allOk = allOk && syncPagedEntity(PagedEntity.PagedEntityType.CUSTOMER);
            allOk = allOk && syncPagedEntity(PagedEntity.PagedEntityType.LOCATION);
            allOk = allOk && syncPagedEntity(PagedEntity.PagedEntityType.CONTACT);
        } else {
            SysLog.print("CLC Data skiped.");
        }
        boolean jobPartPriceGroupsEnabled = CoreApplication.get().requestService(JobPartPricingGroupService.class).isPriceGroupsEnabled();
        if (GC.isZipCodeSuggestEnabled() || jobPartPriceGroupsEnabled) {
            allOk = allOk && syncPagedEntity(PagedEntity.PagedEntityType.ZIP_CODE_ZONE);
            allOk = allOk && syncPagedEntity(PagedEntity.PagedEntityType.ZONE);
        }
        if (jobPartPriceGroupsEnabled) {
            allOk = allOk && syncPagedEntity(PagedEntity.PagedEntityType.JOB_PART_PRICE_GROUP);
            allOk = allOk && syncPagedEntity(PagedEntity.PagedEntityType.JOB_PART_GROUP_PRICE);
        }
        GC.PSKCLCREADING_STEP("");
        GC.PSKCLCREADING_CASE("");
        // The last full sync time is stamped even when allOk is false, which delays the next
        // hourly check.
        PagedEntityHelper.setLastSuccessfulAllEntitySyncDateTime(DateTime.now());
        return allOk;
    }
    //endregion

    //region CLC
    public Vector getCustomersFromDB(CeoCustomerDBParam DBParam) {
        Vector customers = null;
        try {
            // The local database is searched only when customers, locations and contacts are all
            // fully synced; otherwise it searches online by name.
            if (PagedEntityHelper.wasFullySynced(PagedEntity.PagedEntityType.CUSTOMER) && PagedEntityHelper.wasFullySynced(PagedEntity.PagedEntityType.LOCATION) && PagedEntityHelper.wasFullySynced(PagedEntity.PagedEntityType.CONTACT)) {
                SysLog.print("DBHelper=> Searching customers. All Cu,Lo,Co retrieved. Retrieve from db.");
                customers = dbService().getEnitiesDB(DBParam.getSelectSQL(), CeoCustomer.class, null);
            } else {
                SysLog.print("DBHelper=> Searching customers. Not all Cu,Lo,Co retrieved yet. Retrieve online");
                CeoCustomerWSParam params = new CeoCustomerWSParam(GC.getSBAPIURL());
                params.setName(DBParam.getFilter());
                customers = GC.getWSP().getEntities(params.getRequestParams(GC), GC, CeoCustomer.class);
            }
        } catch (Exception e) {
            logToDB("getCustomersFromDB", e.getMessage(), 1);
        }
        return customers;
    }

    public Vector getLocationsFromDB(CeoLocationDBParam DBParam) {
        Vector locations = null;
        try {
            if (PagedEntityHelper.wasFullySynced(PagedEntity.PagedEntityType.LOCATION) && PagedEntityHelper.wasFullySynced(PagedEntity.PagedEntityType.CONTACT)) {
                SysLog.print("DBHelper=> Searching locations. All Lo,Co retrieved yet. Retrieve from db.");
                locations = dbService().getEnitiesDB(DBParam.getSelectSQL(), CeoLocation.class, null);
            } else {
                SysLog.print("DBHelper=> Searching locations. Not all Lo,Co retrieved yet. Retrieve online");
                CeoLocationWSParam params = new CeoLocationWSParam(GC.getSBAPIURL());
                params.setCustomerId(DBParam.getCid());
                locations = GC.getWSP().getEntities(params.getRequestParams(GC), GC, CeoLocation.class);
            }
        } catch (Exception e) {
            logToDB("getLocationsFromDB", e.getMessage(), 1);
        }
        return locations;
    }

    /**
     * Never returns null: a failure or missing data yields an empty Vector.
     */
    public Vector getZonesFromDB() {
        Vector zones = null;
        try {
            if (!PagedEntityHelper.wasFullySynced(PagedEntity.PagedEntityType.ZONE)) {
                SysLog.print("DBHelper=> Getting zones. Zone NOT retrieved yet. Retrieve online");
                ZoneWSParam zoneParam = new ZoneWSParam(GC.getSBAPIURL());
                zones = GC.getWSP().getEntities(zoneParam.getRetrieveOnlineParams(GC), GC, Zone.class);
            } else {
                SysLog.print("DBHelper=> Getting zones. Zones retrieved yet. Retrieve from db.");
                zones = dbService().getEnitiesDB(Zone.getZoneListSQL(), Zone.class, null);
            }
        } catch (Exception e) {
            logToDB("getZonesFromDB", e.getMessage(), 1);
        }
        return zones == null ? new Vector<Zone>() : zones;
    }

    public Vector getZonesSelectorFromDB(String zipCode) {
        Vector zones = null;
        try {
            if (GC.IsBackendPBT()) {    // No zones for the PBT backend
                return new Vector<Zone>();
            }
            zones = getZonesFromDB();
            if (!OtherUtils.vempty(zones) && !StringUtilis.strIsEmptyOrWhiteSpace(zipCode)) {
                Vector zipCodeZones = null;
                if (!PagedEntityHelper.wasFullySynced(PagedEntity.PagedEntityType.ZIP_CODE_ZONE)) {
                    SysLog.print("DBHelper=> Getting ZipCodeZone. ZipCodeZone NOT retrieved yet. Retrieve online");
                    ZipCodeZoneWSParam zipCodeParam = new ZipCodeZoneWSParam(GC.getSBAPIURL());
                    zipCodeZones = GC.getWSP().getEntities(zipCodeParam.getRetrieveOnlineParams(GC, zipCode), GC, ZipCodeZone.class);
                } else {
                    SysLog.print("DBHelper=> Getting ZipCodeZone. ZipCodeZone retrieved yet. Retrieve from db.");
                    zipCodeZones = dbService().getEnitiesDB(ZipCodeZone.searchZoneID(zipCode), ZipCodeZone.class, null);
                }
                if (!OtherUtils.vempty(zipCodeZones)) {
                    Zone zon;
                    // Zones whose id appears in the zip code lookup are flagged recommended, and
                    // the others are cleared, before the list is sorted.
                    for (int i = 0; i < zones.size(); i++) {
                        zon = (Zone) zones.elementAt(i);
                        zon.isRecommended = false;
                        for (int j = 0; j < zipCodeZones.size(); j++) {
                            if (( (ZipCodeZone) zipCodeZones.elementAt(j)).getZoneID() == zon.getZoneID()) {
                                zon.isRecommended = true;
                            }
                        }
                    }
                    GC.getAppController().SortZoneList(zones);
                }
            }
        } catch (Exception e) {
            logToDB("getZonesSelectorFromDB", e.getMessage(), 1);
        }
        return zones == null ? new Vector<Zone>() : zones;
    }
    //endregion

	public Vector getKBItemsFromDB(long itemId, int itemType, String exportQueryTemplateIds, boolean flag) {
		Vector vect = new Vector();
		if (!GC.KnowledgeBaseEnabled()) {
			return vect;
		}

		try {

			if (!PagedEntityHelper.wasFullySynced(PagedEntity.PagedEntityType.KNOWLEDGE_BASE_ITEM)) {
				SysLog.print("DBHelper=> Getting KBItems. KBItems NOT retrieved yet. Retrieve online");
				KBItemsWSParam p = new KBItemsWSParam(GC.getSBAPIURL());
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

		if (vect == null) {
			vect = new Vector();
		}
		//Check display
		for (int i = 0; i < vect.size(); i++) {
			KBItem it = (KBItem) vect.elementAt(i);
			if (!it.isDisplay()) {
				SysLog.print("Removed KBItem, cause not isDisplay");
				vect.remove(it);
				i = -1;
			}
		}

		return vect;
	}

	/**
	 * Returns a new empty Vector every time.
	 */
	public Vector getServiceLocationsFromDB() {

		return new Vector();
	}

	/**
	 * Returns a new empty Vector and ignores whereIn.
	 */
	public Vector getJobTypesFromDB(String whereIn) {

		return new Vector();
	}

	public void saveCustomerAndLocation(CeoCustomer customer, CeoLocation location, CeoContact contact) {

		// Inserts customer, location, contact and the location-contact pairing. It then adds link
		// rows of kinds 1, 2 and 3 for customer, location and contact, and queues one NEW_CLC
		// upload for all three.
		try {
			customer.setDBEntityId(dbService().executePreparedInsertStatement(CeoCustomer.getPrepareInsertSQL(), customer));
			location.setDBEntityId(dbService().executePreparedInsertStatement(CeoLocation.getPrepareInsertSQL(), location));
			contact.setDBEntityId(dbService().executePreparedInsertStatement(CeoContact.getPrepareInsertSQL(), contact));
			dbService().executePreparedStatement(LocationContact.getPrepareInsertSQL(), LocationContact.populateFromContact(contact));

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

			String url = JobsWSParam.postCreateCustomerAndLocation(customer, location, contact);
			Upload upload = new Upload(url, Upload.UploadType.GET, "", -1L, Upload.OperType.NEW_CLC, customer.getCustomerID(), 0L, 0L, -1L);
			executeUpload(upload);

		} catch (Exception e) {
			logToDB("saveCustomerAndLocation", e.getMessage(), 1);
		}

	}

	public void saveCustomer(CeoCustomer customer) {

		try {
			// Updates the customer, the customer info copied into job rows, and the cached jobs of
			// that customer, then queues an EDIT_CUSTOMER upload.
			IStatement adb = dbService().createStatement(customer.GetPrepareUpdateSQL());
			adb.prepare();
			customer.BindUpdateStatement(adb, customer);
			adb.execute();
			adb.reset();
			adb.close();

			GC.getDBHelper().dbService().executePreparedSQL(Job.getPrepareCustomerInfoUpdateSQL(), Job.getPrepareCustomerInfoUpdateBinders(customer));

			Vector jobs = GC.getJobsCash();
			for (int i = 0; i < jobs.size(); i++) {
				Job j = (Job) jobs.elementAt(i);
				if (j.getCustomerID() == customer.getCustomerID()) {
					j.updateCustomerInfo(customer);
				}
			}

			String url = JobsWSParam.postCreateOrUpdateCustomer(customer);
			Upload upload = new Upload(url, Upload.UploadType.GET, "", -1L, Upload.OperType.EDIT_CUSTOMER, customer.getCustomerID(), 0L, 0L, -1L);
			executeUpload(upload);

		} catch (Exception e) {
			logToDB("saveCustomer", e.getMessage(), 1);
		}
	}

	public void saveLocation(CeoLocation location) {

		try {

			// A new location is inserted with a link row. An existing one also updates the
			// location info in job rows (including unsubmitted jobs) and in cached jobs.
			// isTotalyNewForSaving is read again when choosing the operation type, so it must not
			// change in between.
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
			Upload upload = new Upload(url, Upload.UploadType.GET, "", location.getCustomerID(), location.isTotalyNewForSaving() ? Upload.OperType.NEW_LOCATION : Upload.OperType.EDIT_LOCATION, location.getLocationID(), 0L, 0L, -1L);

			executeUpload(upload);

		} catch (Exception e) {
			logToDB("saveLocation", e.getMessage(), 1);
		}

	}

	public void saveContact(CeoContact contact) {

		try {
			// Same split for contacts. A new contact also gets a location-contact row, and an
			// existing one updates that row, the job rows and the cached jobs.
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
			Upload upload = new Upload(url, Upload.UploadType.GET, "", contact.getLocationID(), contact.isTotalyNewForSaving() ? Upload.OperType.NEW_CONTACT : Upload.OperType.EDIT_CONTACT, contact.getContactID(), 0L, 0L, -1L);
			executeUpload(upload);

		} catch (Exception e) {
			logToDB("saveContact", e.getMessage(), 1);
		}
	}

	private void checkIfPSWebRefreshNeeded(final boolean forced) {

		DateTime lastRefresh = PagedEntityHelper.getLastSuccessfulAllEntitySyncDateTime();
		// A refresh is due when there was never a full sync, or when the last one is more than an
		// hour old. forced runs it on the web-service thread, otherwise on the heavy thread.
		boolean needReload = lastRefresh == null
				? true
				: lastRefresh.plusHours(1).isBeforeNow();

		if (needReload) {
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

	public Double getInventoryZonePriceRate(long itemId, int itemType, long jobId, long kitLinkId) {
		SysLog.print("ZP_____: id=" + itemId + " type=" + itemType + " jobid=" + jobId + " kitLinkId=" + kitLinkId);

		try {
			// Returns the rate of the first matching zone pricing row, or null when none matches
			// or the query fails.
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

			// Without a price level, the default price is returned unchanged. Products use the
			// product multiplier on cost when applyToCost is 1, else on the price; services use
			// the service multiplier. Example: cost 10 and multiplier 1.5 give 15.00. A null cost
			// in that case throws, and the default price is returned.
			PriceLevel p = GC.findPriceLevel(priceLevelID);

			if (p != null) {
				SysLog.print("PriceLevel__: not null not empty");
				if (isProduct) {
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

		return defaultPrice;
	}

	public Vector getKitsFromDB(KitsDBParam param, boolean loadFromWSIfNotLoaded, long zonePricingID, long priceLevelID, String tempJobID) {
		Vector rez = null;
		try {

			rez = dbService().getEnitiesDB(param.getSelectSQL(), Kit.class, null);

			if (loadFromWSIfNotLoaded) {
				if (OtherUtils.vempty(rez)) {

					// Searches online only when the local result is empty and kits or their items
					// are not fully synced.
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
		// Runs on the DB thread; only a job found in the cache is updated, in memory and in its
		// row.
		GC.getAppController().postDBRunnable(new Runnable() {
			@Override
			public void run() {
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

	public void logToDB(String methodName, String errorMsg, int type) {
		msg = "[" + methodName + "] " + errorMsg;

		boolean isError = false;
		// Type 0 prefixes "D ", type 1 adds the error tag and prints as an error, and any other
		// type adds no prefix. Output goes to SysLog, not to a table.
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
			Upload upload = new Upload(url, Upload.UploadType.GET, "", -1L, Upload.OperType.JOB_TO_DO_UPDATE, 0L, -1L, -1L, -1L);
			executeUpload(upload);

		} catch (Exception e) {
			logToDB("saveJobSummary", e.getMessage(), 1);
		}
	}

	public void winEstimate(long estimateId, LocalDate date, LocalTime time, int marketingCode, String note, Long dispositionId) {
		try {
			// When offline, the estimate id is left in a static field of FragmentJobClient for
			// that screen to pick up.
			if (!GC.isOnline()) {
				FragmentJobClient.EstimateWonMessageJobId = estimateId;
			}

			Job job = GC.findJob(estimateId);
			// Only a cached estimate is updated locally, to status 6 with an empty sub status, and
			// only then is a work order queued. The win upload itself is always queued. Exceptions
			// are ignored, and the job count is refreshed in every case.
			if (job != null) {
				long statuID = 6;// 6 = Won %EST%

				job.setStatusID(statuID);
				job.setStatusName("Won %EST%");
				dbService().executePlainSQL(job.getUpdateStatus(statuID, "Won %EST%"));

				job.setSubStatusID(0L);
				job.setSubStatusName("");
				dbService().executePlainSQL(job.getUpdateSubStatus(0L, ""));
			}

			String url = JobsWSParam.postWinEstimate(estimateId, date, time, marketingCode, note, dispositionId);
			Upload upload = new Upload(url, Upload.UploadType.GET, "", estimateId, Upload.OperType.ESTIMATE_WIN, -1L, estimateId, -1L, -1L);
			executeUpload(upload);

			if (job != null) {
				url = JobsWSParam.postSendWorkOrder(job, "", false, "", true);
				upload = new Upload(url, Upload.UploadType.GET, "", job.getJobID(), Upload.OperType.SEND_WO, 0L, job.getJobID(), -1L, -1L);
				executeUpload(upload);
			}

		} catch (Exception ex) {
		}
		GC.recountJobs();
	}

	/**
	 * The body is empty; calling it changes nothing.
	 */
	public void changeJobMarketingCode(Job job, int marketingCode) {

	}

}//CLASS:public class DataBaseHelper
