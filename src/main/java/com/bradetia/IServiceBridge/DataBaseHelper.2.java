package com.bradetia.IServiceBridge;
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

public class DataBaseHelper {

    // Every table is attempted; failures are logged and make the result false.
    public boolean createDBSchema(boolean createUploadTable) {
        // The first result seeds res directly, so res stays true only while every step so far has
        // succeeded. The method returns true only if every table it attempts and the Job index
        // were created. With createUploadTable false, the Upload table is neither attempted nor
        // counted.
        boolean created = dbService().createTable(Job.DB_TABLE_SCHEMA());
        boolean res = created;
        if (!created) {
            logToDB("TABLE NOT CREATED!!", "Job", 1);
        }
        // The index is attempted only when the Job table was created. If the Job table fails,
        // created stays false, so two entries are logged: the table failure, then the index
        // failure below.
        if (created) {
            // IF NOT EXISTS lets this run again on a database that already has the index without
            // failing. SQLite reads the single-quoted names here as identifiers.
            created = dbService().createIndex("CREATE INDEX IF NOT EXISTS  'col_jobID_IDX'"
                    + "  ON " + Job.DB_TABLE_NAME + " (" + "'" + Job.col_jobID.name + "'" + ")");
        }
        // res already holds the Job table result. This adds the index result, which is always
        // false when the table failed.
        res = res && created;
        if (!created) {
            logToDB("TABLE INDEX NOT CREATED!!", "col_jobID_IDX", 1);
        }

        created = dbService().createTable(Task.DB_TABLE_SCHEMA());
        // The create call gets its own statement before the && on purpose. Folding it into "res =
        // res && createTable(...)" would short-circuit once res became false. For example, a
        // failed Task table would then leave every table after it uncreated and unlogged.
        res = res && created;
        if (!created) {
            logToDB("TABLE NOT CREATED!!", "Task", 1);
        }
        created = dbService().createTable(TaskReminder.DB_TABLE_SCHEMA());
        res = res && created;
        if (!created) {
            logToDB("TABLE NOT CREATED!!", "TaskReminder", 1);
        }
        // When the flag is false, Upload is skipped entirely, so its absence neither writes a log
        // entry nor turns the result false.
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
            // The label logged for LocationInfo is "Location", not the class name, so log searches
            // must use this string.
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
            // The label logged for EquipmentStatus is "EquipmentStatuses".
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
            // The label logged for PriceLevel is "CeoPriceLevel".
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
            // The label logged for Team is "CeoTeam".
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
            // The label logged for TaskToJobLink is "TaskToJob".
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

        // These four tables have no static schema. Each CREATE statement is built from its
        // property map, and the log label comes from getTableName(), so both follow the map. A
        // column change for these tables belongs in the map, not in this method.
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
        // Example: with createUploadTable true and only the Photo table failing, every other table
        // is still attempted, one "TABLE NOT CREATED!!" entry names Photo, and false is returned.
        return res;
    }

}
