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

public class DataBaseHelper {

	/**
	 * Raising this value makes the next open of an existing database drop and rebuild the tables
	 * in tableList.
	 */
	public  static final String dbVersion = "5.80";
	/**
	 * Only checked when the main database is already being rebuilt. Raising this alone never
	 * triggers a purge.
	 */
	public  static final String uploadVersion = "1.18";

	Collection<CustomField> _locationSB360CustomFields;

	String msg;

	private boolean connected = false;
	
	private DBService dbS;

	private GlobalController GC;

	/**
	 * This list is passed to deleteDB together with the purgeUpload flag whenever a rebuild
	 * happens. A new entity table must be listed here or it survives the rebuild.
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

	Vector jobsWSList = null;
	Vector tasksWSList = null;
	List<TaskReminder> _taskReminders = null;
	List<TaskTaskAssignee> _taskTaskAssigneeWSList = new ArrayList<>();
	List<TaskToJobLink> _taskToJobLinks = new ArrayList<>();
	List<TaskToCustomerLink> _taskToCustomerLinks = new ArrayList<>();
	Vector customerCFWSList = null;
	Vector customerSB360CFWSList = null;
	Vector jobContactsWSList = null;
	Vector customerNotesWSList = null;
	Vector locationNotesWSList = null;
	Vector TCWSList = null;
    

	public DataBaseHelper(DBService DBS, GlobalController GlC)
	{
		dbS = DBS;
		GC = GlC;
	}//METHOD:DataBaseHelper(DBService DBS, GlobalController GlC)
	
	
	/**
	 * Lazily reopens the database when it is inactive. The same service is returned even if
	 * reopening fails, so callers still see an inactive database.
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
     * Synchronized so concurrent callers, including those coming through dbService, cannot open,
     * purge or rebuild at the same time.
     */
    public synchronized boolean createOrOpenDatabase()
    {
		String prevDBVersion		= GC.getPrfString("DB_VERSION", "0.00");
		String prevUploadsVersion	= GC.getPrfString("UPLOADS_VERSION", "1.00");
		boolean purge_db			= GC.getPrfBoolean("PURGE_DB", false);
		boolean purge_uploads_db	= GC.getPrfBoolean("PURGE_UPLOADS_DB", false);

		// The purge requests are cleared before the open is attempted. A request is used up once,
		// even if opening fails or the simulated error path returns early.
		GC.putPrfBoolean("PURGE_DB", false);
		GC.putPrfBoolean("PURGE_UPLOADS_DB", false);

		// Debug-only path that reports a failed connection without touching the database at all.
		if(DebugVars.i().DEBUG == true && DebugVars.i().SIM_DB_ERR == true)
		{
			this.setConnected(false);
			return this.isConnected();
		}//if(DebugVars.i().DEBUG)

		// If opening fails, a new database is created with the full schema, including the upload
		// table.
		this.setConnected(dbS.openDB());

        if(!isConnected())
        {
            if(dbS.createDB())
        	{
                // True because no table exists yet in a freshly created database.
                this.createDBSchema(true);

                GC.putPrfString("DB_VERSION", dbVersion);
                GC.putPrfString("UPLOADS_VERSION", uploadVersion);

				// Marked connected whatever createDBSchema returned. The version preferences are
				// also stored before that result is known.
				this.setConnected(true);
        	}//if(dbS.createDB())
            
        }
        else
        {
			// Versions are compared as integers with the dot removed, so "5.80" becomes 580 and
			// the default "0.00" becomes 0. A missing preference therefore always counts as
			// outdated. Both strings must keep two decimals: "5.9" would give 59, which is less
			// than 580.
			if(purge_db || Integer.valueOf(prevDBVersion.replace(".", "")) < Integer.valueOf(dbVersion.replace(".", "")))
			{
				// Stays disconnected unless both the delete and the schema rebuild succeed. Each
				// failure path closes the database and leaves this false.
				this.setConnected(false);

				// Set before the delete runs, so it is true even when the rebuild below fails.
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

				if (purgeUpload)
					SysLog.print("DBHelper=> createOrOpenDatabase: Upload table will BE purged!");
				else
					SysLog.print("DBHelper=> createOrOpenDatabase: Upload table will NOT be purged!");

				// Tables are dropped first and then recreated. The version preferences are written
				// only after both succeed, so a failed rebuild is retried on the next open.
				if(dbS.deleteDB(tableList, purgeUpload))
				{
					if(this.createDBSchema(purgeUpload))
					{
						GC.putPrfString("DB_VERSION", dbVersion);
						GC.putPrfString("UPLOADS_VERSION", uploadVersion);
						this.setConnected(true);

	                    // Cached lists and privileges came from the dropped tables. They are reset
	                    // so they get fetched again.
	                    GC.clearCash();

	                    GC.resetListRetrievals();
	                    GC.resetLargeListsRetrievals();
	                    GC.resetPrivilegies();
					}
					else
					{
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
				// Runs on every open of an existing database. A failure is only logged and does
				// not change the returned connection state.
				dbS.executePlainSQL(Upload.getClearProgressSQL());
			}
			catch (Exception e)
			{
				SysLog.print("Progress clear:" + e.getMessage(), false, true);
			}
        }

        return this.isConnected();
    }//METHOD:public synchronized boolean createOrOpenDatabase()

}//CLASS:public class DataBaseHelper
