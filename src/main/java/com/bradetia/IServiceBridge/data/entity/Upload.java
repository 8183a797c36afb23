/*
 * Keeps a local SQLite queue of pending server operations. Each Upload row holds a request
 * template plus the ids and payload text one operation needs, and this class builds every SQL
 * string used to create, fill, pick, hold, release and remove those rows. Rows are written through
 * getPrepareInsertSQL with bindInsertStatement or the Binder vector, both of which stamp crOrder
 * first, and are read back by column position through inflateFromCursor. getSelectSQL picks the
 * single next sendable row: it filters with getQueuePendingWhere (retry limit, dead ids, hold
 * markers, stale in-progress flags, back-off), keeps rows that share a job, schedule, operation or
 * form id in crOrder sequence, and joins temp tables to turn temporary ids into computed columns.
 * getInProgressSQL flags rows, getUpdateSQL clears the flag and stamps lastDate, and getDeleteSQL
 * removes a row by RID.
 */
package com.bradetia.IServiceBridge.data.entity;

import com.bradetia.IServiceBridge.GlobalController;
import com.bradetia.IServiceBridge.data.Binder;
import com.bradetia.IServiceBridge.data.Endesc;
import com.bradetia.IServiceBridge.data.IEntity;
import com.bradetia.IServiceBridge.iservice.ICursor;
import com.bradetia.IServiceBridge.iservice.IStatement;
import com.bradetia.IServiceBridge.utils.DateUtils;
import com.bradetia.IServiceBridge.utils.StringUtilis;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.Vector;

import org.json.JSONObject;

/**
 * One instance mirrors one Upload row. Fields left at -1 for jobID, scheduleID, opID or CFID take
 * no part in the ordering rules of getSelectSQL, which only group rows whose value is above zero.
 */
public class Upload extends IEntity {
	/**
	 * Operation codes stored in the opType column. Several of them drive SQL in this class: the
	 * job-line, tender, kit, time-block, equipment and customer/location/contact codes choose
	 * which temp-table join getSelectSQL applies, and SEND_LOG is kept out of the pending counts
	 * and, on request, out of the queue pick.
	 */
	public static class OperType {
		public static final int NEW_JOB = 111;
		
		public static final int NEW_LOCATION = 201;
		public static final int NEW_CLC = 200;
		public static final int EDIT_CUSTOMER = 203;
		public static final int EDIT_LOCATION = 204;
		public static final int EDIT_CONTACT = 205;
		public static final int NEW_CONTACT = 202;
		
		public static final int REFRESH_JOB = 113;
		public static final int WON_LOST_ESTIMATE = 133;
		public static final int EDIT_JOB_EQUIPMENT = 140;
		public static final int CHANGE_CE = 41;
		public static final int UPDATE_CE = 45;
		
		public static final int CUSTOMER_SAVE_AUTH_NET_CUSTOMER_PROFILE_ID = 700;

		public static final int JOB_STATUS = 1;
		public static final int FORM_SAVE = 300;
		public static final int JOB_NOTES = 2;
		public static final int JOB_DETS_A = 4;
		public static final int JOB_DETS_U = 5;
		public static final int JOB_DETS_D = 6;
		public static final int JOB_DETS_CF = 500;
		public static final int JOB_CUSTOMER_CUSTOM_FIELDS = 9;
		
		public static final int JOB_CUSTOM_FIELDS_SB360 = 8002;
		public static final int JOB_LINE_CUSTOM_FIELDS_SB360 = 8003;
		public static final int JOB_CUSTOM_FIELDS = 8;
		public static final int JOB_CUSTOM_FIELDS_PBT_GO = 8000;
		public static final int JOB_CUSTOM_FIELDS_PBT_STOP = 8001;
		public static final int JOB_EDIT_SUMMARY = 604;
		public static final int JOB_WORK_ORDER = 7;
		public static final int EDIT_JOB_ESTIMATE = 122;
		public static final int EDIT_JOB_SUPERVISOR = 123;
		public static final int EDIT_JOB_SALESREP = 124;
		
		public static final int SCHEDULE_JOB = 114;

		public static final int JOB_TIME_ON_LOCATION = 600;
		public static final int JOB_TO_DO_UPDATE = 9001;
		public static final int ESTIMATE_REOPEN = 9002;
		public static final int ESTIMATE_WIN = 2007;
		
		public static final int JOB_EDIT_DURATION = 601;
		public static final int JOB_EDIT_START_TIME = 603;
		public static final int JOB_EDIT_PRICE_LEVEL = 602;
		
		public static final int TASK_NOTES = 20;
		public static final int TASK_STATUS = 10;
		public static final int TASK_SUMMARY = 11;
		public static final int TASK_CREATE = 25;
		public static final int PAYM_ADD = 30;
		public static final int PAYM_DEL = 31;
		public static final int PAYM_SUCCESS_FINISH = 32;
		public static final int PAYM_FAILED_FINISH = 33;
		public static final int DEL_JOB_PIC = 43;
		public static final int UPL_JOB_PIC = 42;
		public static final int CUSTOMER_NOTES = 400;
		public static final int LOCATION_NOTES = 401;
		public static final int JOB_PIC_NOTES = 44;
		public static final int UPL_FORM_PIC = 301;
		public static final int LOCATIONS = 999;
		public static final int EQ_DETS_D = 2000;
		public static final int EQ_DETS_U = 2001;
		public static final int EQ_DETS_A = 2002;
		public static final int EQ_KIT_A = 2003;
		public static final int EQ_KIT_U = 2004;
		public static final int EQ_KIT_D = 2005;
		public static final int EQ_TAX_CHANGE = 2006;
		public static final int EQU_A = 70;
		public static final int EQU_A_PBT = 74;
		public static final int EQ_CUSTOM_FIELDS = 73;
		public static final int EQU_U = 71;
		public static final int EQU_U_PBT = 75;
		public static final int EQU_D = 72;
		
		public static final int SEND_WO = 40;
		
		
		
		public static final int KITS_A = 50;
		public static final int KITS_U = 51;
		public static final int KITS_D = 52;
		public static final int TCB_A = 60;
		public static final int TCB_U = 61;
		public static final int TCB_D = 62;
		
		
		
		//Time sheet
		public static final int SUBMIT_TIME_SHEET = 1003;
		public static final int DELETE_TIME_SHEET_ENTRY = 1002;
		public static final int SAVE_TIME_SHEET_ENTRY = 1001;
		public static final int DELETE_TIME_SHEET = 1004;
		public static final int SAVE_TIME_SHEET = 1000;
		public static final int TC_SUBMIT = 63;

		public static final int LOCATION_CUSTOM_FIELDS = 1006;
		
		/**
		 * Also written as the literal 100 in getPendingCountSQL, getPendingFullSQL and
		 * getSelectLogsSQL, so changing this constant alone would leave those queries out of step
		 * with the rest.
		 */
		public static final int SEND_LOG = 100;
		public static final int JOB_UPDATE_COORDINATES = 1005;
	}
	/**
	 * Values for the type column. FILE_POST rows are the ones getFileDeleteSQL matches by
	 * fileName.
	 */
	public static class UploadType {
		public final static int GET = 1;
		public final static int FILE_POST = 2;
		public final static int EMPTY_POST = 3;
		public final static int POST = 4;
	}
	/**
	 * Values for the postType column, which this class stores and reads back but does not
	 * interpret.
	 */
	public static class UploadPostType {
		public final static int JobNotes = 1;
		public final static int	TaskNotes = 2;
		public final static int	TimeBlock = 3;
		public final static int	JobCustomFields = 4;
		public final static int	CustomForm = 5;
		public final static int	EquipmentCustomFields = 6;
		public final static int	EquipmentNotes = 7;
		public final static int	JobCustomerCustomFields = 8; 
		public static final int JobChangeWithSuspensionReason = 9;
		public final static int	JobPictureNotes = 10;  
		public final static int	CustomerNotes = 11;
		public final static int	LocationNotes = 12;
		public final static int	JobLineCustomFields = 13;  
		
		public final static int	NewJob = 20;
		public final static int	Locations = 999;
		public final static int	XMLPost = -1;
		public final static int JobLineCustomFieldsSB360 = 1000;
		public final static int JobCustomerCustomFieldsSB360 = 1002;
		public final static int JobCustomFieldsSB360 = 1004;
		public final static int EquipmentCustomFieldsSB360 = 1003;
		public final static int LocationCustomFields = 1001;
	}
	public static String DB_TABLE_NAME = "Upload";
	/**
	 * Each Endesc index is the column's position in the CREATE TABLE text and in a SELECT * or u.*
	 * result, because inflateFromCursor reads by index. Reordering or inserting a column means
	 * shifting every later index, the insert placeholders and both binder lists together.
	 */
	public static Endesc col_RID = new Endesc(0, "RID", "INTEGER PRIMARY KEY AUTOINCREMENT "); 
	public static Endesc col_request = new Endesc(1, "request", "TEXT");
	public static Endesc col_lastDate = new Endesc(2, "lastDate", "DATE");
	public static Endesc col_type = new Endesc(3, "type", "INTEGER"); //1 - get 2 -send file 3 -empty post 4-post
	public static Endesc col_fileName = new Endesc(4, "fileName", "TEXT"); //for the upload of files
	public static Endesc col_itemID = new Endesc(5, "itemID", "INTEGER"); //to be able to remove the operation for the given item
	public static Endesc col_opType = new Endesc(6, "opType", "INTEGER");
	public static Endesc col_inProgress = new Endesc(7, "inProgress", "INTEGER"); //in progress 
	public static Endesc col_crOrder = new Endesc(8, "crOrder", "TEXT"); //creation order
	public static Endesc col_itemID2 = new Endesc(9, "itemID2", "INTEGER"); //to be able to remove the operation for the given item - used for a different id
	public static Endesc col_retries = new Endesc(10, "retries", "INTEGER"); 
	public static Endesc col_jobID = new Endesc(11, "jobID", "INTEGER"); 
	
	public static Endesc col_scheduleID = new Endesc(12, "scheduleID", "INTEGER"); 
	public static Endesc col_opID= new Endesc(13, "opID", "INTEGER"); //some extra id to be able to skip operations with this id
	
	public static Endesc col_ExtraDate= new Endesc(14, "ExtraDate", "TEXT"); 
	public static Endesc col_ExtraInt= new Endesc(15, "ExtraInt", "INTEGER"); 
	public static Endesc col_ExtraString= new Endesc(16, "ExtraString", "TEXT"); 

	public static Endesc col_jobPrivateNotes= new Endesc(17, "jobPrivateNotes", "TEXT"); 
	public static Endesc col_jobPublicNotes= new Endesc(18, "jobPublicNotes", "TEXT"); 
	public static Endesc col_jobInvoiceNotes= new Endesc(19, "jobInvoiceNotes", "TEXT"); 
	public static Endesc col_taskNotes= new Endesc(20, "taskNotes", "TEXT"); 
	public static Endesc col_tcbNotes= new Endesc(21, "tcbNotes", "TEXT"); 

	public static Endesc col_Extra1= new Endesc(22, "Extra1", "TEXT"); 
	public static Endesc col_Extra2= new Endesc(23, "Extra2", "TEXT"); 
	public static Endesc col_Extra3= new Endesc(24, "Extra3", "TEXT"); 
	public static Endesc col_Extra4= new Endesc(25, "Extra4", "TEXT"); 
	public static Endesc col_Extra5= new Endesc(26, "Extra5", "TEXT"); 
	public static Endesc col_Extra6= new Endesc(27, "Extra6", "TEXT"); 
	public static Endesc col_Extra7= new Endesc(28, "Extra7", "TEXT"); 
	public static Endesc col_Extra8= new Endesc(29, "Extra8", "TEXT"); 
	public static Endesc col_Extra9= new Endesc(30, "Extra9", "TEXT"); 
	public static Endesc col_Extra10= new Endesc(31, "Extra10", "TEXT"); 
	public static Endesc col_Extra11= new Endesc(32, "Extra11", "TEXT"); 
	public static Endesc col_Extra12= new Endesc(33, "Extra12", "TEXT"); 
	public static Endesc col_Extra13= new Endesc(34, "Extra13", "TEXT"); 
	public static Endesc col_Extra14= new Endesc(35, "Extra14", "TEXT"); 
	public static Endesc col_Extra15= new Endesc(36, "Extra15", "TEXT"); 
	public static Endesc col_Extra16= new Endesc(37, "Extra16", "TEXT");
	public static Endesc col_Extra17= new Endesc(38, "Extra17", "TEXT");
	public static Endesc col_Extra18= new Endesc(39, "Extra18", "TEXT");
	public static Endesc col_Extra19= new Endesc(40, "Extra19", "TEXT");
	public static Endesc col_Extra20= new Endesc(41, "Extra20", "TEXT");
	public static Endesc col_Extra21= new Endesc(42, "Extra21", "TEXT");
	public static Endesc col_Extra22= new Endesc(43, "Extra22", "TEXT");
	public static Endesc col_Extra23= new Endesc(44, "Extra23", "TEXT");
	public static Endesc col_Extra24= new Endesc(45, "Extra24", "TEXT");
	public static Endesc col_Extra25= new Endesc(46, "Extra25", "TEXT");
	
	public static Endesc col_postType= new Endesc(47, "postType", "INT");
	
	/**
	 * Groups form uploads: getSelectSQL holds a row back while an earlier row with the same
	 * positive CFID exists, and the deadCF list can skip such a group as a whole.
	 */
	public static Endesc col_CFID= new Endesc(48, "CFID", "INTEGER");
	
	//computed columns of the queue select, not part of the table
	public static Endesc col_jobLineID = new Endesc(49, "jobLineID", "xx");
	/**
	 * Indices 49 to 65 come after the 49 table columns (0 to 48) that u.* expands to, and must
	 * stay in the same order as the CASE expressions in getSelectSQL.
	 */
	public static Endesc col_jobTenderID = new Endesc(50, "jobTenderID", "xx");
	public static Endesc col_jobKitInstanceID = new Endesc(51, "jobKitInstanceID", "xx");
	public static Endesc col_timeBlockID = new Endesc(52, "timeBlockID", "xx");
	public static Endesc col_OSEquipID = new Endesc(53, "osEquipID", "xx");
	public static Endesc col_customer4locationID = new Endesc(54, "customer4locationID", "xx");
	public static Endesc col_location4contactID = new Endesc(55, "location4contactID", "xx");
	public static Endesc col_customer4CuCfID = new Endesc(56, "customer4CuCfID", "xx");
	public static Endesc col_customer4equipmentID = new Endesc(57, "customer4equipmentID", "xx");
	public static Endesc col_customer4equipPBTID = new Endesc(58, "customer4equipPBTID", "xx");
	public static Endesc col_location4equipmentID = new Endesc(59, "location4equipmentID", "xx");
	public static Endesc col_contact4loccontID = new Endesc(60, "contact4loccontID", "xx");
	public static Endesc col_customer4customerID = new Endesc(61, "customer4customerID", "xx");
	public static Endesc col_location4locationID = new Endesc(62, "location4locationID", "xx");
	public static Endesc col_contact4contactID = new Endesc(63, "contact4contactID", "xx");
	public static Endesc col_customer4NotesID = new Endesc(64, "customer4NotesID", "xx");
	public static Endesc col_location4NotesID = new Endesc(65, "location4NotesID", "xx");
	
	/**
	 * Builds the CREATE TABLE text from the name and attr of the 49 table columns in index order,
	 * leaving the computed columns out. Because of IF NOT EXISTS, a repeated call does nothing to
	 * an existing table and also adds no new columns to it.
	 */
	public static String DB_TABLE_SCHEMA() { 
		return "CREATE TABLE IF NOT EXISTS '" + DB_TABLE_NAME + "' ( " +
				"'" + col_RID.name + "' " + col_RID.attr + "," +
				"'" + col_request.name + "' " + col_request.attr + "," +
				"'" + col_lastDate.name + "' " + col_lastDate.attr + "," +
				"'" + col_type.name + "' " + col_type.attr + "," +
				"'" + col_fileName.name + "' " + col_fileName.attr + "," +
				"'" + col_itemID.name + "' " + col_itemID.attr + "," +
				"'" + col_opType.name + "' " + col_opType.attr + "," +
				"'" + col_inProgress.name + "' " + col_inProgress.attr + "," +
				"'" + col_crOrder.name + "' " + col_crOrder.attr + "," +
				"'" + col_itemID2.name + "' " + col_itemID2.attr + "," +
				"'" + col_retries.name + "' " + col_retries.attr + "," +
				"'" + col_jobID.name + "' " + col_jobID.attr + "," +
				"'" + col_scheduleID.name + "' " + col_scheduleID.attr + "," + 
				"'" + col_opID.name + "' " + col_opID.attr + "," + 

				"'" + col_ExtraDate.name + "' " + col_ExtraDate.attr + "," + 
				"'" + col_ExtraInt.name + "' " + col_ExtraInt.attr + "," + 
				"'" + col_ExtraString.name + "' " + col_ExtraString.attr + "," +
				
				"'" + col_jobPrivateNotes.name + "' " + col_jobPrivateNotes.attr + "," + 
				"'" + col_jobPublicNotes.name + "' " + col_jobPublicNotes.attr + "," + 
				"'" + col_jobInvoiceNotes.name + "' " + col_jobInvoiceNotes.attr + "," + 
				"'" + col_taskNotes.name + "' " + col_taskNotes.attr + "," + 
				"'" + col_tcbNotes.name + "' " + col_tcbNotes.attr + "," +
				
				"'" + col_Extra1.name + "' " + col_Extra1.attr + "," + 
				"'" + col_Extra2.name + "' " + col_Extra2.attr + "," + 
				"'" + col_Extra3.name + "' " + col_Extra3.attr + "," +
				"'" + col_Extra4.name + "' " + col_Extra4.attr + "," + 
				"'" + col_Extra5.name + "' " + col_Extra5.attr + "," +
				
				"'" + col_Extra6.name + "' " + col_Extra6.attr + "," + 
				"'" + col_Extra7.name + "' " + col_Extra7.attr + "," + 
				"'" + col_Extra8.name + "' " + col_Extra8.attr + "," +
				"'" + col_Extra9.name + "' " + col_Extra9.attr + "," + 
				"'" + col_Extra10.name + "' " + col_Extra10.attr + "," +
				"'" + col_Extra11.name + "' " + col_Extra11.attr + "," +
				"'" + col_Extra12.name + "' " + col_Extra12.attr + "," +
				"'" + col_Extra13.name + "' " + col_Extra13.attr + "," +
				"'" + col_Extra14.name + "' " + col_Extra14.attr + "," +
				"'" + col_Extra15.name + "' " + col_Extra15.attr + "," +
				"'" + col_Extra16.name + "' " + col_Extra16.attr + "," +
				"'" + col_Extra17.name + "' " + col_Extra17.attr + "," +
				"'" + col_Extra18.name + "' " + col_Extra18.attr + "," +
				"'" + col_Extra19.name + "' " + col_Extra19.attr + "," +
				"'" + col_Extra20.name + "' " + col_Extra20.attr + "," +
				"'" + col_Extra21.name + "' " + col_Extra21.attr + "," +
				"'" + col_Extra22.name + "' " + col_Extra22.attr + "," +
				"'" + col_Extra23.name + "' " + col_Extra23.attr + "," +
				"'" + col_Extra24.name + "' " + col_Extra24.attr + "," +
				"'" + col_Extra25.name + "' " + col_Extra25.attr + "," +

				"'" + col_postType.name + "' " + col_postType.attr + "," +
				
				"'" + col_CFID.name + "' " + col_CFID.attr + "" +
				
				" )";
	}
	
	/**
	 * Autoincrement key assigned by SQLite. It stays 0 on objects built in memory unless read
	 * through inflateFromCursor or set with setRID, and getDeleteSQL, getUpdateSQL and the update
	 * binders all target rows by it.
	 */
	private int RID;
	private String request;
	/**
	 * Compared as text against ISO 8601 strings in getQueuePendingWhere. A row is picked only once
	 * this is earlier than now and the back-off wait for its retry count has passed since it.
	 */
	private Calendar lastDate;
	private int type;
	private String fileName; //for upload of files
	private long itemID = -1; //id used for deletion of the given operation
	private int opType = -1;
	private int inProgress = 0;
	/**
	 * Placeholder until initCrOrder replaces it during binding, so every inserted row carries a
	 * millisecond count as text. Rows are ordered and grouped by comparing these strings, which
	 * matches numeric order while the counts have the same number of digits.
	 */
	private String crOrder  = "xx";
	private long itemID2 = -1; //we use this only sometotimes - when using jobTemp ids for adds
	private int retries = 0;
	private long jobID = -1;
	private long scheduleID = -1;
	private long opID = -1;
	
	private Calendar ExtraDate;
	/**
	 * Besides holding payload, getSelectSQL joins on this value as a temporary customer id for the
	 * PBT equipment codes and as a temporary location id for EQU_A and EQU_U.
	 */
	private long ExtraInt;
	private String ExtraString;
	
	public String jobPrivateNotes = "";
	public String jobPublicNotes = "";
	public String jobInvoiceNotes = "";
	public String taskNotes = "";
	public String tcbNotes = "";
	
	/**
	 * Free-form text slots bound as columns 22 to 46. inflateFromCursor replaces these empty
	 * defaults with whatever the cursor returns for each column.
	 */
	public String Extra1 = "";
	public String Extra2 = "";
	public String Extra3 = "";
	public String Extra4 = "";
	public String Extra5 = "";
	public String Extra6 = "";
	public String Extra7 = "";
	public String Extra8 = "";
	public String Extra9 = "";
	public String Extra10= "";
	public String Extra11= "";
	public String Extra12= "";
	public String Extra13= "";
	public String Extra14= "";
	public String Extra15= "";
	public String Extra16= "";
	public String Extra17= "";
	public String Extra18= "";
	public String Extra19= "";
	public String Extra20= "";
	public String Extra21= "";
	public String Extra22= "";
	public String Extra23= "";
	public String Extra24= "";
	public String Extra25= "";
	public int postType = 0;
	private long CFID = -1;
	
	/**
	 * -222 marks a value never loaded from a queue select. -333 is what getSelectSQL returns when
	 * the matching temp row is absent or the opType does not use that join. Any other value is the
	 * resolved id.
	 */
	public long jobLineID = -222;
	public long jobTenderID = -222;
	public long jobKitInstanceID = -222;
	public long timeBlockID = -222;
	public long OSEquipID = -222;
	public long customer4locationID = -222;
	public long location4contactID = -222;
	public long customer4CuCfID = -222;
	public long customer4equipmentID = -222;
	public long customer4equipPBTID = -222;
	public long location4equipmentID = -222;
	public long contact4loccontID = -222;
	
	public long customer4customerID = -222;
	public long location4locationID = -222;
	public long contact4contactID = -222;
	public long customer4NotesID = -222;
	public long location4NotesID = -222;
	
	public long ObjectActualId = 0;
	public long ObjectActualId2 = 0;
	
	/**
	 * The cursor must already be positioned on a row whose columns follow the Endesc indices, such
	 * as a row from SELECT * on this table or from getSelectSQL.
	 */
	public Upload(ICursor cursor) { 
		inflateFromCursor(cursor); 
	}

	public Upload(JSONObject uData) {
		inflateJSON(uData);
	}
	
	/**
	 * Builds a new row that is not yet stored. A jobID, scheduleID or opID of -1 or 0 keeps it out
	 * of the matching ordering group in getSelectSQL.
	 */
	public Upload(String request, int type, String fileName, long itemID, int opType, long itemID2, long jobID, long scheduleID, long opID) {
		init(request, type, fileName, itemID, opType,itemID2, jobID, scheduleID,  opID);
	}
	
	/**
	 * Same as the nine-argument form, and also sets CFID so the row is kept in creation order with
	 * the other uploads of the same form.
	 */
	public Upload(String request, int type, String fileName, long itemID, int opType, long itemID2, long jobID, long scheduleID, long opID, long CFID) { 
		init(request, type, fileName, itemID, opType, itemID2, jobID, scheduleID, opID);
		setCFID(CFID);
	}
	
	/**
	 * Resets the queue bookkeeping for a fresh row: not in progress, no retries, no ExtraDate,
	 * ExtraInt 0, empty ExtraString and postType 0. crOrder keeps its placeholder until binding.
	 */
	private void init(String request, int type, String fileName, long itemID, int opType, long itemID2, long jobID, long scheduleID, long opID) {
		this.request = request;
		Calendar cc = Calendar.getInstance();
		// Being earlier than now lets the row pass the lastDate < now test of getQueuePendingWhere
		// on the first poll after it is inserted.
		DateUtils.CalendarAdd(cc, -1000); //date it slightly in the past
		this.lastDate = cc;
		this.type = type;
		this.fileName = fileName;
		this.itemID = itemID;
		this.opType = opType;
		this.itemID2 = itemID2;
		this.setInProgress(0);
		this.setRetries(0);
		this.setJobID(jobID);
		this.setScheduleID(scheduleID);
		this.setOpID(opID);
		this.setExtraDate(null);
		this.setExtraInt(0);
		this.setExtraString("");
		this.postType = 0;
	}
	/**
	 * Leaves every field at its declared default, including a null request and lastDate, for
	 * callers that fill the object through setters. The boolean is not read.
	 */
	public Upload(boolean useEmptyConstructor) {
		//empty
	}
	@Override
	public String GetPrepareInsertSQL() {
		return getPrepareInsertSQL();
	}
	/**
	 * Lists the 48 columns after RID in index order with one placeholder each, so SQLite assigns
	 * RID. Placeholder n takes the column whose Endesc index is n.
	 */
	public static String getPrepareInsertSQL() {
		return "INSERT INTO " + DB_TABLE_NAME + "(" +
				col_request.name + "," + col_lastDate.name + "," + col_type.name + "," + col_fileName.name + "," + col_itemID.name + "," + col_opType.name + "," + col_inProgress.name + "," + col_crOrder.name + "," + col_itemID2.name + "," + col_retries.name + "," + col_jobID.name + "," + col_scheduleID.name + "," + col_opID.name + "," + col_ExtraDate.name + "," + col_ExtraInt.name + "," + col_ExtraString.name + ","+
				col_jobPrivateNotes.name + "," + col_jobPublicNotes.name + "," + col_jobInvoiceNotes.name + "," + col_taskNotes.name + "," + col_tcbNotes.name + "," +
				col_Extra1.name + "," + col_Extra2.name + "," + col_Extra3.name + "," + col_Extra4.name + "," + col_Extra5.name + "," + col_Extra6.name + "," + col_Extra7.name + "," + col_Extra8.name + "," + col_Extra9.name + "," + col_Extra10.name + "," + col_Extra11.name + "," + col_Extra12.name + "," + col_Extra13.name + "," + col_Extra14.name + "," + col_Extra15.name + "," + col_Extra16.name +","+
				col_Extra17.name + "," + col_Extra18.name + "," + col_Extra19.name + "," + col_Extra20.name + "," + col_Extra21.name + "," + col_Extra22.name + "," + col_Extra23.name + "," + col_Extra24.name + "," + col_Extra25.name + "," +
				col_postType.name + "," +
				col_CFID.name + 
		") VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
	}
	
	/**
	 * Binds the 48 placeholders of getPrepareInsertSQL by position. An exception while binding is
	 * printed and not rethrown, so the caller is not told, and later parameters stay unbound.
	 */
	@Override
	public void bindInsertStatement(IStatement statement) {
	    try {
			// Passing null keeps the request as stored, placeholders included, so the session key
			// and base URL are filled in only when getRequest is given a controller.
			statement.bind(1, getRequest(null));
			statement.bind(2, DateUtils.formatISO8601Date(getLastDate()));
			statement.bind(3, getType());
			statement.bind(4, getFileName());
			statement.bindLong(5, getItemID());
			statement.bind(6, getOpType());
			statement.bind(7, getInProgress());
			// Stamps crOrder with the current time just before it is bound, so queue order follows
			// when the row was written, not when the object was built. It also overwrites any
			// crOrder read from a cursor.
			initCrOrder();
			statement.bind(8, getCrOrder());
			statement.bindLong(9, getItemID2());
			statement.bind(10, getRetries());
			statement.bindLong(11, getJobID());
			statement.bindLong(12, getScheduleID());
			statement.bindLong(13, getOpID());
			statement.bind(14, DateUtils.formatISO8601Date(getExtraDate()));
			statement.bindLong(15, getExtraInt());
			statement.bind(16, getExtraString());
			statement.bind(17, this.jobPrivateNotes);
			statement.bind(18, this.jobPublicNotes);
			statement.bind(19, this.jobInvoiceNotes);
			statement.bind(20, this.taskNotes);
			statement.bind(21, this.tcbNotes);
			
			statement.bind(22, this.Extra1);
			statement.bind(23, this.Extra2);
			statement.bind(24, this.Extra3);
			statement.bind(25, this.Extra4);
			statement.bind(26, this.Extra5);
			statement.bind(27, this.Extra6);
			statement.bind(28, this.Extra7);
			statement.bind(29, this.Extra8);
			statement.bind(30, this.Extra9);
			statement.bind(31, this.Extra10);
			statement.bind(32, this.Extra11);
			statement.bind(33, this.Extra12);
			statement.bind(34, this.Extra13);
			statement.bind(35, this.Extra14);
			statement.bind(36, this.Extra15);
			statement.bind(37, this.Extra16);
			statement.bind(38, this.Extra17);
			statement.bind(39, this.Extra18);
			statement.bind(40, this.Extra19);
			statement.bind(41, this.Extra20);
			statement.bind(42, this.Extra21);
			statement.bind(43, this.Extra22);
			statement.bind(44, this.Extra23);
			statement.bind(45, this.Extra24);
			statement.bind(46, this.Extra25);

			statement.bind(47, this.postType);
			
			statement.bindLong(48, CFID);
		} catch (Exception e) {
			e.printStackTrace();
		}
	    
	}
	
	/**
	 * Holds the same 48 values as bindInsertStatement, returned as Binder objects for callers that
	 * bind later. The third Binder argument is 1 for text and 0 for int values, and longs go
	 * through Binder.fromLong. Calling this also restamps crOrder.
	 */
	public Vector getPrepareInsertStatementBinders() {
		Vector ss = new Vector();
		ss.addElement(new Binder(1, getRequest(null), 1));
		ss.addElement(new Binder(2, DateUtils.formatISO8601Date(getLastDate()), 1));
		ss.addElement(new Binder(3, getType(), 0));
		ss.addElement(new Binder(4, getFileName(), 1));
		ss.addElement(Binder.fromLong(5, getItemID()));
		ss.addElement(new Binder(6, getOpType(), 0));
		ss.addElement(new Binder(7, getInProgress(), 0));
		initCrOrder();
		ss.addElement(new Binder(8, getCrOrder(), 1));
		ss.addElement(Binder.fromLong(9, getItemID2()));
		ss.addElement(new Binder(10, getRetries(), 0));
		ss.addElement(Binder.fromLong(11, getJobID()));
		ss.addElement(Binder.fromLong(12, getScheduleID()));
		ss.addElement(Binder.fromLong(13, getOpID()));
		ss.addElement(new Binder(14, DateUtils.formatISO8601Date(getExtraDate()), 1));
		ss.addElement(Binder.fromLong(15, getExtraInt()));
		ss.addElement(new Binder(16, getExtraString(), 1));
		ss.addElement(new Binder(17, this.jobPrivateNotes, 1));
		ss.addElement(new Binder(18, this.jobPublicNotes, 1));
		ss.addElement(new Binder(19, this.jobInvoiceNotes, 1));
		ss.addElement(new Binder(20, this.taskNotes, 1));
		ss.addElement(new Binder(21, this.tcbNotes, 1));
		
		ss.addElement(new Binder(22, this.Extra1, 1));
		ss.addElement(new Binder(23, this.Extra2, 1));
		ss.addElement(new Binder(24, this.Extra3, 1));
		ss.addElement(new Binder(25, this.Extra4, 1));
		ss.addElement(new Binder(26, this.Extra5, 1));
		ss.addElement(new Binder(27, this.Extra6, 1));
		ss.addElement(new Binder(28, this.Extra7, 1));
		ss.addElement(new Binder(29, this.Extra8, 1));
		ss.addElement(new Binder(30, this.Extra9, 1));
		ss.addElement(new Binder(31, this.Extra10, 1));
		ss.addElement(new Binder(32, this.Extra11, 1));
		ss.addElement(new Binder(33, this.Extra12, 1));
		ss.addElement(new Binder(34, this.Extra13, 1));
		ss.addElement(new Binder(35, this.Extra14, 1));
		ss.addElement(new Binder(36, this.Extra15, 1));
		ss.addElement(new Binder(37, this.Extra16, 1));
		ss.addElement(new Binder(38, this.Extra17, 1));
		ss.addElement(new Binder(39, this.Extra18, 1));
		ss.addElement(new Binder(40, this.Extra19, 1));
		ss.addElement(new Binder(41, this.Extra20, 1));
		ss.addElement(new Binder(42, this.Extra21, 1));
		ss.addElement(new Binder(43, this.Extra22, 1));
		ss.addElement(new Binder(44, this.Extra23, 1));
		ss.addElement(new Binder(45, this.Extra24, 1));
		ss.addElement(new Binder(46, this.Extra25, 1));
		ss.addElement(new Binder(47, this.postType, 0));
		ss.addElement(Binder.fromLong(48, this.CFID));
		return ss;
	}
	
	/*UPDATE*/
	public static String getPrepareUpdateSQL() {
		// Rewrites only the request text of the row with this RID. The matching binders put the
		// request first and the RID second.
		return "UPDATE " + DB_TABLE_NAME + "  SET " +
					col_request.name + "=? WHERE " + col_RID.name + "=?";
	}
	
	public Vector getPrepareUpdateStatementBinders() {
		Vector ss = new Vector();
		ss.addElement(new Binder(1, getRequest(null), 1));
		ss.addElement(new Binder(2, getRID(), 0));
		return ss;
	}

	/**
	 * Changes ExtraString and opType together while keeping the row's RID and crOrder, so its
	 * place in the queue does not change.
	 */
	public static String getPrepareUpdateExtraStringAndOpTypeSQL() {
		return "UPDATE " + DB_TABLE_NAME + "  SET " +
					col_ExtraString.name + "=?, " + col_opType.name + "=? WHERE " + col_RID.name + "=?";
	}
	
	public Vector getPrepareUpdateExtraStringAndOpTypeStatementBinders() {
		Vector ss = new Vector();
		ss.addElement(new Binder(1, getExtraString(), 1));
		ss.addElement(new Binder(2, getOpType(), 0));
		ss.addElement(new Binder(3, getRID(), 0));
		return ss;
	}
	
	/**
	 * Same statement text as getPrepareUpdateSQL. Its binders read the request through
	 * plainRequest.
	 */
	public static String getPrepareUpdateRequest() {
		return "UPDATE " + DB_TABLE_NAME + " SET " + col_request.name + "=? WHERE " + col_RID.name + "=?";
	}
	
	public Vector getPrepareUpdateRequestStatementBinders() {
		Vector ss = new Vector();
		ss.addElement(new Binder(1, plainRequest(), 1));
		ss.addElement(new Binder(2, getRID(), 0));
		return ss;
	}
	
	/**
	 * Rewrites Extra1 and Extra2 of one row by RID and leaves its queue position and retry state
	 * as they are.
	 */
	public static String getPrepareUpdateExtra1AndExtra2SQL() {
		return "UPDATE " + DB_TABLE_NAME + "  SET " +
				col_Extra1.name + "=?, " + col_Extra2.name + "=? WHERE " + col_RID.name + "=?";
	}
	
	public Vector getPrepareUpdateExtra1AndExtra2StatementBinders() {
		Vector ss = new Vector();
		ss.addElement(new Binder(1, this.Extra1, 1));
		ss.addElement(new Binder(2, this.Extra2, 1));
		ss.addElement(new Binder(3, getRID(), 0));
		return ss;
	}

	
	/**
	 * Reads the 49 table columns by index, then tries the 17 computed columns. If the first block
	 * throws, the object keeps whatever was set before the failure, and the computed ids stay at
	 * -222.
	 */
	@Override
	public void inflateFromCursor(ICursor cursor) {
		try {
			setRID(cursor.getInteger(col_RID.idx));
			setRequest(cursor.getString(col_request.idx));
			setLastDate(DateUtils.parseISO8601Date(cursor.getString(col_lastDate.idx)));
			setType(cursor.getInteger(col_type.idx));
			setFileName(cursor.getString(col_fileName.idx));
			setItemID(cursor.getLong(col_itemID.idx));
			setOpType(cursor.getInteger(col_opType.idx));
			setInProgress(cursor.getInteger(col_inProgress.idx));
			setCrOrder(cursor.getString(col_crOrder.idx));
			setItemID2(cursor.getLong(col_itemID2.idx));
			setRetries(cursor.getInteger(col_retries.idx));
			setJobID(cursor.getLong(col_jobID.idx));
			setScheduleID(cursor.getLong(col_scheduleID.idx));
			setOpID(cursor.getLong(col_opID.idx));
			setExtraDate(DateUtils.parseISO8601Date(cursor.getString(col_ExtraDate.idx)));
			setExtraInt(cursor.getLong(col_ExtraInt.idx));
			setExtraString(cursor.getString(col_ExtraString.idx));
			
			this.jobPrivateNotes = cursor.getString(col_jobPrivateNotes.idx);
			this.jobPublicNotes = cursor.getString(col_jobPublicNotes.idx);
			this.jobInvoiceNotes = cursor.getString(col_jobInvoiceNotes.idx);
			this.taskNotes = cursor.getString(col_taskNotes.idx);
			this.tcbNotes = cursor.getString(col_tcbNotes.idx);
			
			this.Extra1 = cursor.getString(col_Extra1.idx);
			this.Extra2 = cursor.getString(col_Extra2.idx);
			this.Extra3 = cursor.getString(col_Extra3.idx);
			this.Extra4 = cursor.getString(col_Extra4.idx);
			this.Extra5 = cursor.getString(col_Extra5.idx);
			this.Extra6 = cursor.getString(col_Extra6.idx);
			this.Extra7 = cursor.getString(col_Extra7.idx);
			this.Extra8 = cursor.getString(col_Extra8.idx);
			this.Extra9 = cursor.getString(col_Extra9.idx);
			this.Extra10= cursor.getString(col_Extra10.idx);
			this.Extra11= cursor.getString(col_Extra11.idx);
			this.Extra12= cursor.getString(col_Extra12.idx);
			this.Extra13= cursor.getString(col_Extra13.idx);
			this.Extra14= cursor.getString(col_Extra14.idx);
			this.Extra15= cursor.getString(col_Extra15.idx);
			this.Extra16= cursor.getString(col_Extra16.idx);
			this.Extra17= cursor.getString(col_Extra17.idx);
			this.Extra18= cursor.getString(col_Extra18.idx);
			this.Extra19= cursor.getString(col_Extra19.idx);
			this.Extra20= cursor.getString(col_Extra20.idx);
			this.Extra21= cursor.getString(col_Extra21.idx);
			this.Extra22= cursor.getString(col_Extra22.idx);
			this.Extra23= cursor.getString(col_Extra23.idx);
			this.Extra24= cursor.getString(col_Extra24.idx);
			this.Extra25= cursor.getString(col_Extra25.idx);
			
			this.postType = cursor.getInteger(col_postType.idx);
			
			setCFID(cursor.getLong(col_CFID.idx));
		} catch (Exception ex) {
			ex.printStackTrace();
			return;
		}
		try { //computed columns exist only when read through the queue select
			// If a read throws, the fields read before it keep their values and the rest stay at
			// -222. The exception is dropped.
			this.jobLineID = cursor.getLong(col_jobLineID.idx);
			this.jobTenderID = cursor.getLong(col_jobTenderID.idx);
			this.jobKitInstanceID = cursor.getLong(col_jobKitInstanceID.idx);
			this.timeBlockID = cursor.getLong(col_timeBlockID.idx);
			this.OSEquipID = cursor.getLong(col_OSEquipID.idx);
			this.customer4locationID = cursor.getLong(col_customer4locationID.idx);
			this.location4contactID = cursor.getLong(col_location4contactID.idx);
			this.customer4CuCfID = cursor.getLong(col_customer4CuCfID.idx);
			
			this.customer4equipmentID = cursor.getLong(col_customer4equipmentID.idx);
			this.customer4equipPBTID = cursor.getLong(col_customer4equipPBTID.idx);
			this.location4equipmentID = cursor.getLong(col_location4equipmentID.idx);
			this.contact4loccontID = cursor.getLong(col_contact4loccontID.idx);
			
			this.customer4customerID = cursor.getLong(col_customer4customerID.idx);
			this.location4locationID = cursor.getLong(col_location4locationID.idx);
			this.contact4contactID = cursor.getLong(col_contact4contactID.idx);
			
			this.customer4NotesID = cursor.getLong(col_customer4NotesID.idx);
			this.location4NotesID = cursor.getLong(col_location4NotesID.idx);
		} catch (Exception ex) {
			
		}
	}
	
	@Override
	public void inflateJSON(JSONObject uData) {
	}
	
	/**
	 * Removes this row by RID, so it reaches the intended row only on an object read from the
	 * table.
	 */
	public String getDeleteSQL() {
		return "DELETE FROM " + DB_TABLE_NAME + " WHERE " + col_RID.name + "=" + getRID();
	}
	
	/**
	 * Ends an attempt: it clears inProgress, adds one to retries when asked, and sets lastDate to
	 * now. With updateRetries true, a row at retries 2 moves to 3, and getQueuePendingWhere then
	 * holds it until a minute after this lastDate.
	 */
	public String getUpdateSQL(boolean updateRetries) {
		return "UPDATE " + DB_TABLE_NAME + " SET " + col_inProgress.name + "=0, " + (updateRetries ? col_retries.name +"=" + col_retries.name + "+1, " : "") + col_lastDate.name + "=\"" + DateUtils.formatISO8601Date(Calendar.getInstance()) + "\" WHERE " + col_RID.name + "=" + getRID();
	}
	
	/**
	 * rids is inserted verbatim into IN (...), so it must be a comma-separated list of RID
	 * numbers, such as "3,7,12".
	 */
	public static String getInProgressSQL(String rids) {
		return "UPDATE " + DB_TABLE_NAME + " SET " + col_inProgress.name + "=1 " + " WHERE " + col_RID.name + " IN (" + rids + ")";
	}
	
	/**
	 * Counts every flagged row, including rows whose lastDate is old enough for
	 * getQueuePendingWhere to treat them as free again.
	 */
	public static String getInProgressCountSQL() {
		return "SELECT COUNT(*) FROM " + DB_TABLE_NAME + " WHERE " + col_inProgress.name + "!= 0";
	}
	
	/**
	 * Clears the flag on every row, which makes each of them pickable again no matter how long ago
	 * it was flagged.
	 */
	public static String getClearProgressSQL() {
		return "UPDATE " + DB_TABLE_NAME + " SET " + col_inProgress.name + "=0";
	}
	
	/**
	 * Returns at most one row: the pending upload with the smallest crOrder, as u.* followed by
	 * the 17 computed ids. Each LEFT JOIN carries its opType test in the ON clause, so an upload
	 * of another type still appears, with -333 for that id. retryCount and the dead lists go to
	 * getQueuePendingWhere, and doExcludeLogs drops SEND_LOG rows.
	 */
	public static String getSelectSQL(int retryCount, String inDeadJobs, String inDeadSJobs, String inDeadOps, String deadCF, boolean doExcludeLogs) {
		//build ids lists here
		String ol = "o." + JobLineTemp.col_lineID.name;
		// Tender ids come from JobTenderTemp for PAYM_ADD and PAYM_DEL rows, matched on itemID as
		// job id and itemID2 as temp line id. This is the same key pair the job-line join uses for
		// codes 4, 5, 6 and 500.
		String ot = "t." + JobTenderTemp.col_lineID.name;
		// Kit instance ids resolve only for KITS_A, KITS_U and KITS_D, matched on the same itemID
		// and itemID2 pair.
		String ok = "kit." + KitInstanceTemp.col_KitInstanceID.name;
		// The time-block join requires itemID to be -1 and matches on itemID2 alone, for TCB_A,
		// TCB_U and TCB_D.
		String ot2 = "tc." + TimeCardBlockTemp.col_TimeBlockID.name;
		// The equipment join matches on itemID2 only and applies to EQU_A, EQU_U, EQU_D,
		// EQ_CUSTOM_FIELDS and the two PBT codes.
		String os = "eq." + EquipmentItemTemp.col_OSEquipID.name;
		// Each CLCTemp alias returns col_TrueID from the row whose col_TempID equals the upload's
		// itemID, itemID2 or ExtraInt and whose type is 1, 2 or 3 as the join requires. cu4lo
		// serves NEW_LOCATION, lo4co serves NEW_CONTACT, and cu4cucf serves
		// JOB_CUSTOMER_CUSTOM_FIELDS, all by itemID.
		String cu4lo = "cu4lo." + CLCTemp.col_TrueID.name;
		String lo4cont = "lo4co." + CLCTemp.col_TrueID.name;
		String cu4cucf = "cu4cucf." + CLCTemp.col_TrueID.name;
		// cu4eqPBT and lo4eq match on ExtraInt instead of itemID. cu4eq and cu4eqPBT look up type
		// 1, and lo4eq looks up type 2.
		String cu4eqPBT = "cu4eqPBT." + CLCTemp.col_TrueID.name;
		String cu4eq = "cu4eq." + CLCTemp.col_TrueID.name;
		String lo4eq = "lo4eq." + CLCTemp.col_TrueID.name;
		// co4lc looks up a type 3 entry by itemID for UPDATE_CE rows.
		String co4lo = "co4lc." + CLCTemp.col_TrueID.name;
		// cu4cu, lo4lo and co4co match on itemID2 and serve EDIT_CUSTOMER, EDIT_LOCATION and
		// EDIT_CONTACT.
		String cu4cu = "cu4cu." + CLCTemp.col_TrueID.name;
		String lo4lo = "lo4lo." + CLCTemp.col_TrueID.name;
		String co4co = "co4co." + CLCTemp.col_TrueID.name;
		// cu4no and lo4no resolve by itemID for CUSTOMER_NOTES and LOCATION_NOTES.
		String cu4no = "cu4no." + CLCTemp.col_TrueID.name;
		// The NOT EXISTS tests of the returned query scan the whole table, not only pending rows.
		// A row with jobID 7 and crOrder 5000 therefore holds back another with jobID 7 and
		// crOrder 5200 until it is deleted, even while it is held, dead or out of retries. The
		// same applies to scheduleID, opID and CFID above zero.
		String lo4no = "lo4no." + CLCTemp.col_TrueID.name;
		
		//CLCTemp type: 1 - customer, 2 - location, 3 - contact
		return "SELECT u.*," +
				
				"(CASE WHEN " + ol + " IS NULL THEN -333 ELSE " + ol + " END) as " + col_jobLineID.name + "," +
				"(CASE WHEN " + ot + " IS NULL THEN -333 ELSE " + ot + " END) as " + col_jobTenderID.name + "," +
				"(CASE WHEN " + ok + " IS NULL THEN -333 ELSE " + ok + " END) as " + col_jobKitInstanceID.name + "," +
				"(CASE WHEN " + ot2 + " IS NULL THEN -333 ELSE " + ot2 + " END) as " + col_timeBlockID.name + "," +
				"(CASE WHEN " + os + " IS NULL THEN -333 ELSE " + os + " END) as " + col_OSEquipID.name + "," +
				"(CASE WHEN " + cu4lo + " IS NULL THEN -333 ELSE " + cu4lo + " END) as " + col_customer4locationID.name + "," +
				"(CASE WHEN " + lo4cont + " IS NULL THEN -333 ELSE " + lo4cont + " END) as " + col_location4contactID.name + "," +
				"(CASE WHEN " + cu4cucf + " IS NULL THEN -333 ELSE " + cu4cucf + " END) as " + col_customer4CuCfID.name + "," +
				
				"(CASE WHEN " + cu4eq + " IS NULL THEN -333 ELSE " + cu4eq + " END) as " + col_customer4equipmentID.name + "," +
				"(CASE WHEN " + cu4eqPBT + " IS NULL THEN -333 ELSE " + cu4eqPBT + " END) as " + col_customer4equipPBTID.name + "," +
				"(CASE WHEN " + lo4eq + " IS NULL THEN -333 ELSE " + lo4eq + " END) as " + col_location4equipmentID.name + "," +
				"(CASE WHEN " + co4lo + " IS NULL THEN -333 ELSE " + co4lo + " END) as " + col_contact4loccontID.name + "," +
				
				"(CASE WHEN " + cu4cu + " IS NULL THEN -333 ELSE " + cu4cu + " END) as " + col_customer4customerID.name + "," +
				"(CASE WHEN " + lo4lo + " IS NULL THEN -333 ELSE " + lo4lo + " END) as " + col_location4locationID.name + "," +
				"(CASE WHEN " + co4co + " IS NULL THEN -333 ELSE " + co4co + " END) as " + col_contact4contactID.name + "," +
				
				"(CASE WHEN " + cu4no + " IS NULL THEN -333 ELSE " + cu4no + " END) as " + col_customer4NotesID.name + "," +
				"(CASE WHEN " + lo4no + " IS NULL THEN -333 ELSE " + lo4no + " END) as " + col_location4NotesID.name +
				
				
				" FROM " + DB_TABLE_NAME + " u" +
				
				" LEFT JOIN " + JobLineTemp.DB_TABLE_NAME + " o ON u." + col_itemID.name + "=o." + JobLineTemp.col_jobID.name + " AND u." + col_itemID2.name + "=o." + JobLineTemp.col_lineTempID.name + 
					" AND (u." + col_opType.name + "=" + OperType.JOB_DETS_A + " OR u." + col_opType.name + "=" + OperType.JOB_DETS_U + " OR u." + col_opType.name + "=" + OperType.JOB_DETS_D + " OR u." + col_opType.name + "=" + OperType.JOB_DETS_CF + ")" + 
				
				" LEFT JOIN " + JobTenderTemp.DB_TABLE_NAME + " t ON u." + col_itemID.name + "=t." + JobTenderTemp.col_jobID.name + " AND u." + col_itemID2.name + "=t." + JobTenderTemp.col_lineTempID.name + 
					" AND (u." + col_opType.name + "=" + OperType.PAYM_ADD + " OR u." + col_opType.name + "=" + OperType.PAYM_DEL + ")" +
				" LEFT JOIN " + KitInstanceTemp.DB_TABLE_NAME + " kit ON u." + col_itemID.name + "=kit." + KitInstanceTemp.col_jobID.name + " AND u." + col_itemID2.name + "=kit." + KitInstanceTemp.col_lineTempID.name +
					" AND (u." + col_opType.name + "=" + OperType.KITS_A + " OR u." + col_opType.name + "=" + OperType.KITS_U + " OR u." + col_opType.name + "=" + OperType.KITS_D + ")" + 
					
				" LEFT JOIN " + TimeCardBlockTemp.DB_TABLE_NAME + " tc ON u." + col_itemID.name + "=-1 AND u." + col_itemID2.name + "=tc." + TimeCardBlockTemp.col_lineTempID.name +
					" AND (u." + col_opType.name + "=" + OperType.TCB_A + " OR u." + col_opType.name + "=" + OperType.TCB_U + " OR u." + col_opType.name + "=" + OperType.TCB_D + ")" + 

				" LEFT JOIN " + EquipmentItemTemp.DB_TABLE_NAME + " eq ON u." + col_itemID2.name + "=eq." + EquipmentItemTemp.col_lineTempID.name + 
					" AND (u." + col_opType.name + "=" + OperType.EQU_A + " OR u." + col_opType.name + "=" + OperType.EQU_U + "  OR u." + col_opType.name + "=" + OperType.EQU_D + " OR u." + col_opType.name + "=" + OperType.EQ_CUSTOM_FIELDS + "  OR u." + col_opType.name + "=" + OperType.EQU_A_PBT + " OR u." + col_opType.name + "=" + OperType.EQU_U_PBT + ")" + 

				" LEFT JOIN " + CLCTemp.DB_TABLE_NAME + " cu4lo ON u." + col_itemID.name + "=cu4lo." + CLCTemp.col_TempID.name + " AND cu4lo." + CLCTemp.col_type.name + "=" + 1 + " AND (u." + col_opType.name + "=" + OperType.NEW_LOCATION + ")" +
				" LEFT JOIN " + CLCTemp.DB_TABLE_NAME + " lo4co ON u." + col_itemID.name + "=lo4co." + CLCTemp.col_TempID.name + " AND lo4co." + CLCTemp.col_type.name + "=" + 2 + " AND (u." + col_opType.name + "=" + OperType.NEW_CONTACT + ")" +
				" LEFT JOIN " + CLCTemp.DB_TABLE_NAME + " cu4cucf ON u." + col_itemID.name + "=cu4cucf." + CLCTemp.col_TempID.name + " AND cu4cucf." + CLCTemp.col_type.name + "=" + 1 + " AND (u." + col_opType.name + "=" + OperType.JOB_CUSTOMER_CUSTOM_FIELDS + ")" +
				
				" LEFT JOIN " + CLCTemp.DB_TABLE_NAME + " cu4eq ON u." + col_itemID.name + "=cu4eq." + CLCTemp.col_TempID.name + " AND cu4eq." + CLCTemp.col_type.name + "=" + 1 + " AND (u." + col_opType.name + "=" + OperType.EQU_A + " OR u." + col_opType.name + "=" + OperType.EQU_U + ")" +
				" LEFT JOIN " + CLCTemp.DB_TABLE_NAME + " cu4eqPBT ON u." + col_ExtraInt.name + "=cu4eqPBT." + CLCTemp.col_TempID.name + " AND cu4eqPBT." + CLCTemp.col_type.name + "=" + 1 + " AND (u." + col_opType.name + "=" + OperType.EQU_A_PBT + " OR u." + col_opType.name + "=" + OperType.EQU_U_PBT + ")" +
				
				" LEFT JOIN " + CLCTemp.DB_TABLE_NAME + " lo4eq ON u." + col_ExtraInt.name + "=lo4eq." + CLCTemp.col_TempID.name + " AND lo4eq." + CLCTemp.col_type.name + "=" + 2 + " AND (u." + col_opType.name + "=" + OperType.EQU_A + " OR u." + col_opType.name + "=" + OperType.EQU_U + ")" +
				" LEFT JOIN " + CLCTemp.DB_TABLE_NAME + " co4lc ON u." + col_itemID.name + "=co4lc." + CLCTemp.col_TempID.name + " AND co4lc." + CLCTemp.col_type.name + "=" + 3 + " AND (u." + col_opType.name + "=" + OperType.UPDATE_CE + ")" +
				
				
				
				" LEFT JOIN " + CLCTemp.DB_TABLE_NAME + " cu4cu ON u." + col_itemID2.name + "=cu4cu." + CLCTemp.col_TempID.name + " AND cu4cu." + CLCTemp.col_type.name + "=" + 1 + " AND (u." + col_opType.name + "=" + OperType.EDIT_CUSTOMER + ")" +
				" LEFT JOIN " + CLCTemp.DB_TABLE_NAME + " lo4lo ON u." + col_itemID2.name + "=lo4lo." + CLCTemp.col_TempID.name + " AND lo4lo." + CLCTemp.col_type.name + "=" + 2 + " AND (u." + col_opType.name + "=" + OperType.EDIT_LOCATION + ")" +
				" LEFT JOIN " + CLCTemp.DB_TABLE_NAME + " co4co ON u." + col_itemID2.name + "=co4co." + CLCTemp.col_TempID.name + " AND co4co." + CLCTemp.col_type.name + "=" + 3 + " AND (u." + col_opType.name + "=" + OperType.EDIT_CONTACT + ")" +
				
				" LEFT JOIN " + CLCTemp.DB_TABLE_NAME + " cu4no ON u." + col_itemID.name + "=cu4no." + CLCTemp.col_TempID.name + " AND cu4no." + CLCTemp.col_type.name + "=" + 1 + " AND (u." + col_opType.name + "=" + OperType.CUSTOMER_NOTES + ")" +
				" LEFT JOIN " + CLCTemp.DB_TABLE_NAME + " lo4no ON u." + col_itemID.name + "=lo4no." + CLCTemp.col_TempID.name + " AND lo4no." + CLCTemp.col_type.name + "=" + 2 + " AND (u." + col_opType.name + "=" + OperType.LOCATION_NOTES + ")" +
				
				getQueuePendingWhere(retryCount, inDeadJobs, inDeadSJobs, inDeadOps, deadCF) + 
						" AND NOT EXISTS (select 1 from " + DB_TABLE_NAME + " ush  where ush." + col_scheduleID.name +">0 and u." + col_scheduleID.name +">0 and ush." + col_RID.name + "<>u." + col_RID.name +" and ush." + col_scheduleID.name +"=u." + col_scheduleID.name +" and ush." + col_crOrder.name +"<u." + col_crOrder.name +")" +//insure its not waiting for the same schedule to finish
						" AND NOT EXISTS (select 1 from " + DB_TABLE_NAME + " uj  where uj." + col_jobID.name +">0 AND u." + col_jobID.name +">0 and uj." + col_RID.name + "<>u." + col_RID.name +" and uj." + col_jobID.name +"=u." + col_jobID.name +" and uj." + col_crOrder.name +"<u." + col_crOrder.name +")" +//insure its not waiting for the same job to finish
						" AND NOT EXISTS (select 1 from " + DB_TABLE_NAME + " uOp  where uOp." + col_opID.name +">0 AND u." + col_opID.name +">0 and uOp." + col_RID.name + "<>u." + col_RID.name +" and uOp." + col_opID.name +"=u." + col_opID.name +" and uOp." + col_crOrder.name +"<u." + col_crOrder.name +")" +//insure its not waiting for the same operation id to finish
						" AND NOT EXISTS (select 1 from " + DB_TABLE_NAME + " uCF  where uCF." + col_CFID.name +">0 AND u." + col_CFID.name +">0 and uCF." + col_RID.name + "<>u." + col_RID.name +" and uCF." + col_CFID.name +"=u." + col_CFID.name +" and uCF." + col_crOrder.name +"<u." + col_crOrder.name +")" + //insure the same custom form fields has been already followed
			((doExcludeLogs) ? " AND " + col_opType.name + "<>" + OperType.SEND_LOG : "") + " ORDER BY " + col_crOrder.name + " ASC  LIMIT 0,1";
	}
	
	
	/**
	 * Shared WHERE for the queue pick and the location count. Columns are qualified with u., so
	 * the caller's FROM must alias the Upload table as u. The four dead lists are inserted
	 * verbatim into NOT IN (...). opID 456 and 457 act as hold markers that keep a row out until
	 * proceedNewJobPending* or unblockFormUpload change them.
	 */
	private static String getQueuePendingWhere(int retryCount, String inDeadJobs, String inDeadSJobs, String inDeadOps, String deadCF) {
		Calendar cAva = Calendar.getInstance();
		// An inProgress row counts as free again once its lastDate is at or before this cutoff,
		// which is now moved back through the same DateUtils.CalendarAdd helper used in init.
		DateUtils.CalendarAdd(cAva, -1200000);
		// A row passes only with retries at most retryCount, and getResetRetryCount lets
		// over-limit rows back in. The CASE adds back-off: retries 0 to 2 go at once, 3 waits 1
		// minute after lastDate, 4 waits 2, 5 waits 4, and so on up to 8, which waits 32; 9 or
		// more wait 60. So a row at retries 5 updated 3 minutes ago is skipped and qualifies a
		// minute later. These limits compare lastDate as text with SQLite's UTC date and time,
		// joined by T and ending in Z.
		return " WHERE " + col_retries.name + "<=" + retryCount + 
		
		" AND u." + col_scheduleID.name + " NOT IN (" + inDeadSJobs + ")" +
		" AND u." + col_jobID.name + " NOT IN (" + inDeadJobs + ")" +
		" AND u." + col_opID.name + " NOT IN (" + inDeadOps + ")" +
		" AND u." + col_CFID.name + " NOT IN (" + deadCF + ")" +
		" AND u." + col_opID.name + " != 456" +
		" AND u." + col_opID.name + " != 457" +
		
				
				" AND (" + col_inProgress.name + "=0 " +
				//entries stuck in progress are picked up again after a while
				" OR " + col_lastDate.name + "<=\"" + DateUtils.formatISO8601Date(cAva) + "\"" +
				" ) " +
				
				" AND " + col_lastDate.name + "<\"" + DateUtils.formatISO8601Date(Calendar.getInstance()) + "\"" +
				
				//retry back-off: the wait doubles with each retry, capped at an hour
				" AND ( CASE WHEN " + col_retries.name + "<3 THEN 1 " +
				" WHEN " + col_retries.name + ">=3 AND " + col_retries.name + "<9 AND ( " + 
				"   (" + col_retries.name + "=(4-1) and " + col_lastDate.name + "<=(date('now','-1  minute') || 'T' || time('now','-1  minute') || 'Z')) " +
				"or (" + col_retries.name + "=(5-1) and " + col_lastDate.name + "<=(date('now','-2  minute') || 'T' || time('now','-2  minute') || 'Z')) " +
				"or (" + col_retries.name + "=(6-1) and " + col_lastDate.name + "<=(date('now','-4  minute') || 'T' || time('now','-4  minute') || 'Z')) " +
				"or (" + col_retries.name + "=(7-1) and " + col_lastDate.name + "<=(date('now','-8  minute') || 'T' || time('now','-8  minute') || 'Z')) " +
				"or (" + col_retries.name + "=(8-1) and " + col_lastDate.name + "<=(date('now','-16 minute') || 'T' || time('now','-16 minute') || 'Z')) " +
				"or (" + col_retries.name + "=(9-1) and " + col_lastDate.name + "<=(date('now','-32 minute') || 'T' || time('now','-32 minute') || 'Z'))" +
				")" +
				" THEN 1 " +
				" WHEN " + col_retries.name + ">=9 AND " + col_lastDate.name + "<=(date('now','-60 minute') || 'T' || time('now','-60 minute') || 'Z') THEN 1 " +
				" ELSE 0 END = 1)" +
				
				" ";
	}
	/**
	 * Counts the rows the queue pick would consider, minus SEND_LOG rows. It applies
	 * getQueuePendingWhere only, so rows held back by an earlier row of the same job, schedule,
	 * operation or form are still counted.
	 */
	public static String getPendingCountForLocationsSQL(int retryCount, String inDeadJobs, String inDeadSJobs, String inDeadOps, String deadCF) {
		return "SELECT COUNT(*) as qq FROM " + DB_TABLE_NAME + " u" +
				getQueuePendingWhere(retryCount, inDeadJobs, inDeadSJobs, inDeadOps, deadCF) + 
				" AND " + col_opType.name + "!=" + OperType.SEND_LOG; 
	}
	/**
	 * Deletes every queued row of one opType, whatever its progress or retry state.
	 */
	public static String getClearSQLByType(int opType) {
		return "DELETE FROM " + DB_TABLE_NAME + " WHERE " + col_opType.name + "=" + opType;
	}
	/**
	 * Quotes in the name are doubled so the name stays inside the literal. A null name becomes the
	 * text null between the quotes.
	 */
	public static String getFileDeleteSQL(String fileName) {
		return "DELETE FROM " + DB_TABLE_NAME + " WHERE " + col_type.name + " = " + UploadType.FILE_POST + " AND " + col_fileName.name + " = \"" + (fileName == null ? null : fileName.replace("\"", "\"\"")) + "\"";
	}
	/**
	 * Finds other rows (RID not rid) that have a positive scheduleID, an itemID different from
	 * SID, and a job-line or kit update or delete code.
	 */
	public static String getScheduleUploads(long rid, long SID) {
		return "SELECT * FROM " + DB_TABLE_NAME + " WHERE " + col_RID.name + "!=" + rid + " AND " + col_scheduleID.name + ">0 AND " + col_itemID.name + "<>" + SID + " AND " + col_opType.name + " IN (" + OperType.JOB_DETS_U + "," + OperType.JOB_DETS_D + "," + OperType.KITS_U + "," + OperType.KITS_D + ")";
	}
	/**
	 * Returns every JOB_DETS_A row, for all jobs.
	 */
	public static String getKitInstanceUploads() {
		return "SELECT * FROM " + DB_TABLE_NAME + " WHERE " + col_opType.name + " IN (" + OperType.JOB_DETS_A +")";
	}
	/**
	 * Finds rows whose itemID equals SID and whose code is JOB_CUSTOM_FIELDS_PBT_STOP, leaving out
	 * the row with RID rid.
	 */
	public static String getPBTCustomFieldsUploads(long rid, long SID) {
		return "SELECT * FROM " + DB_TABLE_NAME + " WHERE " + col_RID.name + "!=" + rid + " AND " + col_itemID.name + "=" + SID + " AND " + col_opType.name + " IN (" + OperType.JOB_CUSTOM_FIELDS_PBT_STOP +")";
	}
	/**
	 * Returns every EQ_CUSTOM_FIELDS row whose itemID is EQID.
	 */
	public static String getPBTEqCustomFieldsUploads(long EQID) {
		return "SELECT * FROM " + DB_TABLE_NAME + " WHERE " + col_itemID.name + "=" + EQID + " AND " + col_opType.name + " IN (" + OperType.EQ_CUSTOM_FIELDS + ")";
	}
	
	/**
	 * Selects rows with any of 17 codes. Thirteen of them are the codes whose temporary customer,
	 * location or contact ids the CLCTemp joins of getSelectSQL resolve; the other four are
	 * NEW_JOB and the SB360 and PBT job custom field codes.
	 */
	public static String getNewJobsOrLCUploads() {
		return "SELECT * FROM " + DB_TABLE_NAME + " WHERE " + col_opType.name + " = " + OperType.NEW_JOB + " OR " + col_opType.name + " = " + OperType.NEW_LOCATION + " OR " + col_opType.name + " = " + OperType.NEW_CONTACT + " OR " + col_opType.name + " = " + OperType.EDIT_CUSTOMER + " OR " + col_opType.name + " = " + OperType.EDIT_LOCATION  + " OR " + col_opType.name + " = " + OperType.EDIT_CONTACT  + " OR " + col_opType.name + " = " + OperType.JOB_CUSTOMER_CUSTOM_FIELDS + " OR " + col_opType.name + " = " + OperType.EQU_A + " OR " + col_opType.name + " = " + OperType.EQU_U + " OR " + col_opType.name + " = " + OperType.EQU_A_PBT + " OR " + col_opType.name + " = " + OperType.EQU_U_PBT  + " OR " + col_opType.name + " = " + OperType.CUSTOMER_NOTES  + " OR " + col_opType.name + " = " + OperType.LOCATION_NOTES + " OR " + col_opType.name + " = " + OperType.UPDATE_CE + " OR " + col_opType.name + " = " + OperType.JOB_CUSTOM_FIELDS_SB360+ " OR " + col_opType.name + " = " + OperType.JOB_CUSTOM_FIELDS_PBT_GO + " OR " + col_opType.name + " = " + OperType.JOB_CUSTOM_FIELDS_PBT_STOP;
	}
	/**
	 * Releases a 457 hold for one item by setting opID to 0. That value is neither a hold marker
	 * nor a grouping value, so the row enters the normal queue.
	 */
	public static String unblockFormUpload(long itemID) {
		return "UPDATE " + DB_TABLE_NAME + " SET " + col_opID.name + " = 0 WHERE " + col_itemID.name + " = " + itemID + " AND " + col_opID.name + " = 457";
	}
	/**
	 * Releases the held NEW_JOB row of a job by changing opID from 456 to -1. The job's other held
	 * rows stay held until proceedNewJobPendingOtherUploads runs.
	 */
	public static String proceedNewJobPendingUpload(long jobID) {
		return "UPDATE " + DB_TABLE_NAME + " SET " + col_opID.name + "=-1 WHERE " + col_jobID.name + "=" + jobID + " AND " + col_opID.name + " = 456 AND " + col_opType.name + " = " + OperType.NEW_JOB;
	}
	
	/**
	 * Returns the NEW_JOB row of a job whether or not it is still held.
	 */
	public static String getNewJobPendingUpload(long jobID) {
		return "select * FROM " + DB_TABLE_NAME + " WHERE " + col_jobID.name + "=" + jobID + " AND " + col_opType.name + " = " + OperType.NEW_JOB;
	}
	
	/**
	 * Releases every 456 row of the job, including the NEW_JOB row if it is still held.
	 */
	public static String proceedNewJobPendingOtherUploads(long jobID) {
		return "UPDATE " + DB_TABLE_NAME + " SET " + col_opID.name + "=-1 WHERE " + col_jobID.name + "=" + jobID + " AND " + col_opID.name + " = 456";
	}
	/**
	 * Returns the held rows of the job other than the one with RID upid.
	 */
	public static String getNewJobPendingOtherUploads(long upid, long jobID) {
		return "select * FROM " + DB_TABLE_NAME + " WHERE " + col_jobID.name + "=" + jobID + " AND " + col_RID.name + "!=" + upid + " AND " + col_opID.name + " = 456";
	}
	/**
	 * For held rows whose itemID equals the old jobID, sets both itemID and jobID to
	 * newItemLocalID and scheduleID to newJobItemID. The match is on itemID, so held rows of that
	 * job with a different itemID are left unchanged.
	 */
	public static String updateItemsIdColumn(long jobID, long newItemLocalID, long newJobItemID) {
		return "UPDATE " + DB_TABLE_NAME + " SET " + col_itemID.name + "=" + newItemLocalID +" , " + col_jobID.name + "=" + newItemLocalID + " , " + col_scheduleID.name + "=" + newJobItemID + " WHERE " + col_itemID.name + "=" + jobID + " AND " + col_opID.name + " = 456";
	}
	/**
	 * Deletes only the held rows of the job; released rows stay.
	 */
	public static String DeleteNewJobPendingUploads(long jobID) {
		return "DELETE FROM " + DB_TABLE_NAME + " WHERE " + col_jobID.name + "=" + jobID + " AND " + col_opID.name + " = 456";
	}
	
	//CF
	public static String removeOperationsFromNewJob(long itemID, long jobID) {
		// Deletes the held rows that countOperationsFromNewJob counts, since both use
		// getWhereCFInsertsForNewJob.
		return "DELETE FROM " + DB_TABLE_NAME + getWhereCFInsertsForNewJob(itemID, jobID);
	}
	
	public static String countOperationsFromNewJob(long itemID, long jobID) {
		return "select count(*) as q FROM " + DB_TABLE_NAME + getWhereCFInsertsForNewJob(itemID, jobID);
	}
	
	/**
	 * The itemID argument is compared with the itemID2 column, and only rows still held with opID
	 * 456 match.
	 */
	private static String getWhereCFInsertsForNewJob(long itemID, long jobID) {
		return " WHERE " + col_itemID2.name + "=" + itemID + " AND " + col_jobID.name + "=" + jobID + " AND " + col_opID.name + " = 456";
	}
	
	public static String getCountSQL() {
		return "SELECT COUNT(*) as qq FROM " + DB_TABLE_NAME;
	}
	
	/**
	 * Counts all rows except SEND_LOG rows and 456 holds. Unlike the queue pick, it ignores
	 * retries, dead lists, progress flags and 457 holds.
	 */
	public static String getPendingCountSQL() {
		return "SELECT COUNT(*) as qq FROM " + DB_TABLE_NAME + " WHERE " + col_opType.name + "!=100 AND " + col_opID.name + "!=456";
	}
	
	/**
	 * Uses the same filter as getPendingCountSQL but returns the rows themselves.
	 */
	public static String getPendingFullSQL() {
		return "SELECT *  FROM " + DB_TABLE_NAME + " WHERE " + col_opType.name + "!=100 AND " + col_opID.name + "!=456";
	}
	
	/**
	 * Returns time-block add, update and delete rows, with no ORDER BY.
	 */
	public static String getTCOperationsSelectSQL() {
		return "SELECT * FROM " + DB_TABLE_NAME + " WHERE " + col_opType.name + "=" + Upload.OperType.TCB_A + " OR " + col_opType.name + "=" + Upload.OperType.TCB_U + " OR " + col_opType.name + "=" + Upload.OperType.TCB_D;
	}
	
	/**
	 * Deletes both the PBT go and stop custom-field rows of one item.
	 */
	public static String getDeletePBTJobCustomFieldsOperationsSQL(long itemID) {
		return "DELETE FROM " + DB_TABLE_NAME + "  WHERE " + col_itemID.name + "=" + itemID + " AND " + col_opType.name + " IN (" + OperType.JOB_CUSTOM_FIELDS_PBT_GO + "," + OperType.JOB_CUSTOM_FIELDS_PBT_STOP + ")";
	}
	
	
	/**
	 * Sets retries to 0 on every row, which lifts both the retryCount limit and the back-off wait
	 * in getQueuePendingWhere.
	 */
	public static String getResetRetryCount() {
		return "UPDATE " + DB_TABLE_NAME + " SET " + col_retries.name + "=0";
	}
	
	public static String getSelectLogsSQL() {
		return "SELECT * FROM " + DB_TABLE_NAME + " WHERE " + col_opType.name + "=100";
	}
	
	public static String getSelectByOperationTypeSQL(int opType) {
		return "SELECT * FROM " + DB_TABLE_NAME + " WHERE " + col_opType.name + "=" + opType;
	}
	
	public static String getSelectByOperationTypeAndJobIdSQL(int opType, long jobID) {
		return "SELECT * FROM " + DB_TABLE_NAME + " WHERE " + col_opType.name + "=" + opType + " AND " + col_jobID.name + "=" + jobID;
	}
	
	/**
	 * Returns the job-line add row for one job and temp line id, keyed as itemID and itemID2 the
	 * same way the JobLineTemp join keys them.
	 */
	public static String getJobLineAddForJob(long jobID, long lineID) {
		return "SELECT * FROM " + DB_TABLE_NAME + " WHERE " + col_opType.name + "=" + OperType.JOB_DETS_A + " AND " + col_itemID.name + "=" + jobID  + " AND " + col_itemID2.name + "=" + lineID;
	}
	
	/**
	 * Returns line custom-field rows of both the JOB_DETS_CF and the SB360 codes for one job line.
	 */
	public static String getJobLineCustomFieldUpdates(long jobID, long lineID) {
		return "SELECT * FROM " + DB_TABLE_NAME + " WHERE (" + col_opType.name + "=" + OperType.JOB_DETS_CF + " OR " + col_opType.name + "=" + OperType.JOB_LINE_CUSTOM_FIELDS_SB360 + ") AND " + col_itemID.name + "=" + jobID  + " AND " + col_itemID2.name + "=" + lineID;
	}
	
	/**
	 * Returns the kit add row for one job and line, keyed like getJobLineAddForJob.
	 */
	public static String getKitAddForJob(long jobID, long lineID) {
		return "SELECT * FROM " + DB_TABLE_NAME + " WHERE " + col_opType.name + "=" + OperType.KITS_A + " AND " + col_itemID.name + "=" + jobID  + " AND " + col_itemID2.name + "=" + lineID;
	}

	//getters and setters
	public String getRequest(GlobalController G) {
		// With a controller, the literal &SessionKey=XXX is replaced by the current session key
		// and {{THEURL}} by the API base URL. With null, the stored text comes back unchanged, and
		// that is how it is bound for storage.
		String theurl = request;
		if (G != null) {
			theurl = StringUtilis.replaceAll(theurl, "&SessionKey=XXX", "&SessionKey=" + G.getSessionKey());
			theurl = StringUtilis.replaceAll(theurl, "{{THEURL}}", G.getSBAPIURL() );
		}
		return theurl;
	}
	
	/**
	 * Returns the stored text with no placeholder substitution, the same as getRequest(null).
	 */
	public String plainRequest() {
		return this.request;
	}
	public void setRequest(String request) {
		this.request = request;
	}
	public Calendar getLastDate() {
		return lastDate;
	}
	public void setLastDate(Calendar lastDate) {
		this.lastDate = lastDate;
	}
	public void setRID(int rID) {
		this.RID = rID;
	}
	public int getRID() {
		return RID;
	}
	public void setType(int type) {
		this.type = type;
	}
	public int getType() {
		return type;
	}
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
	public String getFileName() {
		return fileName;
	}
	public void setItemID(long itemID) {
		this.itemID = itemID;
	}
	public long getItemID() {
		return itemID;
	}
	public void setOpType(int opType) {
		this.opType = opType;
	}
	public int getOpType() {
		return opType;
	}
	public void setInProgress(int inProgress) {
		this.inProgress = inProgress;
	}
	public int getInProgress() {
		return inProgress;
	}
	/**
	 * Stores the current instant as milliseconds since the epoch in decimal text. The Calendar is
	 * a fresh instance, so the time zone switch and restore touch no shared state.
	 */
	public void initCrOrder() {
		Calendar c = Calendar.getInstance();
		TimeZone tz = c.getTimeZone();
	    c.setTimeZone(TimeZone.getTimeZone("GMT"));
		setCrOrder("" + c.getTime().getTime());
	    c.setTimeZone(tz);
	}
	/**
	 * A value set here is replaced by initCrOrder when the row is bound for insert.
	 */
	public void setCrOrder(String crOrder) {
		this.crOrder = crOrder;
	}
	public String getCrOrder() {
		return crOrder;
	}
	public void setItemID2(long itemID2) {
		this.itemID2 = itemID2;
	}
	public long getItemID2() {
		return itemID2;
	}
	public void setRetries(int retries) {
		this.retries = retries;
	}
	public int getRetries() {
		return retries;
	}
	/**
	 * A value above zero puts the row in line behind earlier rows of the same job in getSelectSQL.
	 */
	public void setJobID(long jobID) {
		this.jobID = jobID;
	}
	public long getJobID() {
		return jobID;
	}
	/**
	 * A value above zero orders the row after earlier rows with the same scheduleID in
	 * getSelectSQL.
	 */
	public void setScheduleID(long scheduleID) {
		this.scheduleID = scheduleID;
	}
	public long getScheduleID() {
		return scheduleID;
	}
	/**
	 * Setting 456 or 457 keeps the row out of the queue pick. Any value above zero also orders it
	 * after earlier rows with the same opID.
	 */
	public void setOpID(long opID) {
		this.opID = opID;
	}
	public long getOpID() {
		return opID;
	}
	public void setExtraDate(Calendar extraDate) {
		this.ExtraDate = extraDate;
	}
	public Calendar getExtraDate() {
		return ExtraDate;
	}
	public void setExtraInt(long extraInt) {
		ExtraInt = extraInt;
	}
	public long getExtraInt() {
		return ExtraInt;
	}
	public void setExtraString(String extraString) {
		ExtraString = extraString;
	}
	public String getExtraString() {
		return ExtraString;
	}
	public long getCFID() {
		return CFID;
	}
	public void setCFID(long cFID) {
		CFID = cFID;
	}
	
}
