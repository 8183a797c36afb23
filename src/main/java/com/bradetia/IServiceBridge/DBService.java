/*
 * Wraps an IDatabase handle with raw SQL helpers, reflection-based entity reads, and merge
 * routines that write synced server data into the local tables. Reads go through getEnitiesDB,
 * which builds each entity from a cursor through its ICursor constructor and then fills child
 * collections, either per row or with one batched query keyed by the ids it collected. Most writes
 * follow one shape: begin a transaction, prepare statements, then bind, execute and reset per row,
 * close, and commit, rolling back and logging on failure. The job, customer custom-field, note and
 * form saves also keep the GlobalController caches in step, and sections with a local dirty
 * counter above zero keep their cached values. Besides the db handle, the only shared state is a
 * contact lookup list that is reloaded at the start of each contact save.
 */
package com.bradetia.IServiceBridge;

import android.content.ContentValues;
import android.database.Cursor;

import com.bradetia.DebugVars;
import com.bradetia.IServiceBridge.data.Binder;
import com.bradetia.IServiceBridge.data.EntityId;
import com.bradetia.IServiceBridge.data.IEntity;
import com.bradetia.IServiceBridge.data.IEntityUD;
import com.bradetia.IServiceBridge.data.IntStringObj;
import com.bradetia.IServiceBridge.data.entity.CeoContact;
import com.bradetia.IServiceBridge.data.entity.CeoCustomer;
import com.bradetia.IServiceBridge.data.entity.CeoCustomerCustomFields;
import com.bradetia.IServiceBridge.data.entity.CeoCustomerNotes;
import com.bradetia.IServiceBridge.data.entity.CeoLocation;
import com.bradetia.IServiceBridge.data.entity.CeoLocationNotes;
import com.bradetia.IServiceBridge.data.entity.CustomField;
import com.bradetia.IServiceBridge.data.entity.CustomFieldValue;
import com.bradetia.IServiceBridge.data.entity.CustomerCustomField;
import com.bradetia.IServiceBridge.data.entity.CustomerCustomFieldValue;
import com.bradetia.IServiceBridge.data.entity.EmployeeMyTeam;
import com.bradetia.IServiceBridge.data.entity.EquipmentHistory;
import com.bradetia.IServiceBridge.data.entity.EquipmentItem;
import com.bradetia.IServiceBridge.data.entity.EquipmentStatus;
import com.bradetia.IServiceBridge.data.entity.EquipmentSubstatus;
import com.bradetia.IServiceBridge.data.entity.FormsDataD;
import com.bradetia.IServiceBridge.data.entity.FormsDataH;
import com.bradetia.IServiceBridge.data.entity.Job;
import com.bradetia.IServiceBridge.data.entity.JobAttachment;
import com.bradetia.IServiceBridge.data.entity.JobEquipment;
import com.bradetia.IServiceBridge.data.entity.JobLine;
import com.bradetia.IServiceBridge.data.entity.Kit;
import com.bradetia.IServiceBridge.data.entity.KitInstance;
import com.bradetia.IServiceBridge.data.entity.LocationContact;
import com.bradetia.IServiceBridge.data.entity.OrderType;
import com.bradetia.IServiceBridge.data.entity.Photo;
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
import com.bradetia.IServiceBridge.data.entity.ThirdPartyBiller;
import com.bradetia.IServiceBridge.data.entity.TimeCardBlock;
import com.bradetia.IServiceBridge.data.entity.TimeCardBlockTemp;
import com.bradetia.IServiceBridge.data.entity.TimeCardDay;
import com.bradetia.IServiceBridge.data.entity.ToDo;
import com.bradetia.IServiceBridge.data.entity.Upload;
import com.bradetia.IServiceBridge.data.object.JobAttachmentDBParam;
import com.bradetia.IServiceBridge.data.object.JobEquipmentDBParam;
import com.bradetia.IServiceBridge.data.object.JobLineDBParam;
import com.bradetia.IServiceBridge.data.object.KitInstanceDBParam;
import com.bradetia.IServiceBridge.data.object.ProductsDBParam;
import com.bradetia.IServiceBridge.data.object.ServicesDBParam;
import com.bradetia.IServiceBridge.data.object.ThirdPartyBillerDBParam;
import com.bradetia.IServiceBridge.iservice.ICursor;
import com.bradetia.IServiceBridge.iservice.IDatabase;
import com.bradetia.IServiceBridge.iservice.IStatement;
import com.bradetia.IServiceBridge.utils.DateUtils;
import com.bradetia.IServiceBridge.utils.OtherUtils;
import com.bradetia.IServiceBridge.utils.StringUtilis;
import com.bradetia.ServiceBridge.client.AppGlobal;
import com.bradetia.ServiceBridge.equipment.serviceschedule.entity.ServiceSchedule;
import com.bradetia.ServiceBridge.equipment.serviceschedule.entity.ServiceScheduleItem;
import com.bradetia.ServiceBridge.equipment.serviceschedule.entity.ServiceScheduleKitInstance;
import com.bradetia.SysLog;
import com.bradetia.sb.ui.fragment.task.TaskListFragment;

import java.io.File;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

public class DBService {
	/**
	 * Assigned once by the constructor; every cursor, statement and transaction in this class is
	 * obtained from it.
	 */
	private IDatabase db;

	/**
	 * Nothing in this class reassigns it. While it is false, the per-item and total logs of the
	 * customer custom-field, note and location-contact saves stay off even on staging builds; only
	 * their "Update NONE" lines print regardless.
	 */
	private boolean logJobRelatedItemsSaveInfo = false;

	public DBService(IDatabase db) {
		this.db = db;
	}

	/**
	 * Hands back a statement for the SQL without preparing it; callers in this class call
	 * prepare() on it before binding values.
	 */
	public IStatement createStatement(String sql) throws Exception {
		return db.createStatement(sql);
	}

	/**
	 * createDB, openDB, closeDB and isDBActive pass straight through to the wrapped database and
	 * return its success flag unchanged.
	 */
	public boolean createDB() {
		return db.createDB();
	}

	public boolean openDB() {
		return db.openDB();
	}

	public boolean closeDB() {
		return db.closeDB();
	}

	public boolean isDBActive() {
		return db.isDBActive();
	}

	/**
	 * Drops each named table in turn with DROP TABLE IF EXISTS, so a name that does not exist is
	 * not an error. It returns false at the first failing drop and leaves later names untouched.
	 * Tables dropped before the failure stay dropped, because no transaction surrounds the loop.
	 */
	public boolean deleteDB(String[] tables, boolean noUploads) {
		String msg;
		for (int j = 0; j < tables.length; j++) {			
			try {
				// The table named by Upload.DB_TABLE_NAME is dropped only when noUploads is true.
				// Example: for tables {A, uploads} with noUploads false only A is dropped; with
				// noUploads true both are.
				if (!tables[j].equals(Upload.DB_TABLE_NAME) || noUploads) {
					String query = "DROP TABLE IF EXISTS " + tables[j];
					SysLog.print("DBServ->> "+query);
					db.execSQL(query);
				}
			} catch (Exception sqle) {
				msg = "deleteDB - DatabaseException : " + sqle.getMessage();
				SysLog.print(msg);
				return false;
			}
		}
		return true;
	}

	/**
	 * Runs one DDL string and logs it only after it succeeds. A failure is logged with the
	 * database message and reported as false rather than thrown.
	 */
	public boolean createTable(String tableSql) {
		String msg;
		try {
			db.execSQL(tableSql);
			SysLog.print("DBServ->> "+tableSql);
			return true;
		} catch (Exception sqle) {
			msg = "createTable - DatabaseException : " + sqle.getMessage();
			SysLog.print(msg);
			return false;
		}
	}
	
	/**
	 * Same contract as createTable, applied to an index statement: true on success, or false with
	 * a logged message on failure. Nothing is logged on success.
	 */
	public boolean createIndex(String indexSql){
		String msg;
		try{
			db.execSQL(indexSql);
			return true;
		}catch (Exception sqle){
			msg = "createTable - DatabaseException : " + sqle.getMessage();
			SysLog.print(msg);
			return false;
		}
	}	

	/**
	 * Expects a query whose first column in the first row holds a count, such as SELECT COUNT(*).
	 * It returns 0 both when there is no row and when the query fails, so the time-card cleanup
	 * log cannot tell an error from an empty match.
	 */
	public int getTableRecordCount(String selectQ) {
		String msg;
		try {
			ICursor dbc = db.getCursor(selectQ);
			if (dbc.first()) {
				int res = dbc.getInteger(0);
				dbc.close();
				return res;
			}
			dbc.close();
		} catch (Exception sqle) {
			msg = "getTableRecordCount - DatabaseException : "
					+ sqle.getMessage();
			SysLog.print(msg);
		} finally {
		}
		return 0;
	}
	
	/**
	 * Reads the first column of the first row as a Double. Both a missing row and an exception
	 * give 0.0, so callers cannot tell a real zero from a failure.
	 */
	public Double getScalarDoubleValue(String selectQ) {
		String msg;
		try {
			ICursor dbc = db.getCursor(selectQ);
			if (dbc.first()) {
				Double res = dbc.getDoubleClass(0);
				dbc.close();
				return res;
			}
			dbc.close();
		} catch (Exception sqle) {
			msg = "getScalarDoubleValue - DatabaseException : " + sqle.getMessage();
			SysLog.print(msg);
		} finally {
		}
		return (double)0;
	}
	

	/**
	 * Wraps each row in an EntityId; saveEntitiesUDToDB uses the result to choose insert or update
	 * for each incoming id. Any failure is rethrown as a new Exception that carries only the
	 * message, so the original type and stack trace are not kept.
	 */
	public Vector getIdsList(String sql) throws Exception {
		Vector arlList = new Vector();
		try {
			ICursor dbc = db.getCursor(sql);
			while (dbc.next()) {
				EntityId accObj = new EntityId(dbc);
				arlList.addElement(accObj);
			}
			dbc.close();
		} catch (Exception ex) {
			throw new Exception(ex.getMessage());
		}
		return arlList;
	}

	/**
	 * Binds args into the query and builds the result from the first row only. With no row, or on
	 * error, the default-constructed object comes back, so callers never receive null.
	 */
	public IntStringObj getIntStringObj(String selectQ, String... args) {
		String msg;
		IntStringObj res = new IntStringObj();
		try {
			ICursor dbc = db.getCursor(selectQ, args);
			if (dbc.first())
				res = new IntStringObj(dbc);
			dbc.close();
		} catch (Exception sqle) {
			msg = "getIntStringObj - DatabaseException : " + sqle.getMessage();
			SysLog.print(msg);
		} finally {
		}
		return res;
	}

	/**
	 * Builds one IntStringObj per row. On error, the rows read so far are returned and the message
	 * is logged, so a partial list is possible.
	 */
	public Vector getIntStringObjList(String selectQ) {
		Vector list = new Vector();
		try {
			ICursor dbc = db.getCursor(selectQ);
			while (dbc.next()) {
				IntStringObj accObj = new IntStringObj(dbc);
				list.addElement(accObj);
			}
			dbc.close();
		} catch (Exception sqle) {
			SysLog.print("getIntStringObjList: " + sqle.getMessage());
		} finally {
		}
		return list;
	}

	/**
	 * Runs a single statement inside its own begin and commit, and on failure rolls back and
	 * rethrows with only the message. saveEntitiesUDToDB, the form helpers and the time-card
	 * cleanup call it, and saveEntitiesUDToDB does so while its own transaction is open, so the
	 * nesting behaviour comes from IDatabase.
	 */
	public void executePlainSQL(String sql) throws Exception {
		try {
			db.beginTransaction();
			try {
				db.execSQL(sql);
				db.commitTransaction();
			} catch (Exception e) {
				db.rollbackTransaction();
				throw new Exception(e.getMessage());
			}
		} finally {
		}
	}

	/**
	 * Returns the row id reported by execInsertSQL, or -1 when the insert or the transaction calls
	 * fail. Failures are printed, never thrown.
	 */
	public long executeInsert(String sql, ContentValues con) {
		long rowID = -1;
		try {
			db.beginTransaction();
			try {
				rowID = db.execInsertSQL(sql, con);
				db.commitTransaction();
			} catch (Exception ex) {
				db.rollbackTransaction();
			}
		} catch (Exception exc) {
			exc.printStackTrace();
		}
		return rowID;
	}

	/**
	 * Prepares one statement and lets every Binder in obj_list bind its values onto that same
	 * statement, then executes it once. The list therefore describes the parameters of a single
	 * execution, not a batch of rows. Errors roll back and are only logged, despite the throws
	 * clause.
	 */
	public void executePreparedSQL(String sql, Vector obj_list) throws Exception {
		try {
			db.beginTransaction();
			IStatement statement;
			try {
				statement = db.createStatement(sql);
				statement.prepare();				
				for (int i = 0; i < obj_list.size(); i++) {
					Binder bnd = (Binder) obj_list.elementAt(i);
					bnd.bindStatment(statement);
				}
				statement.execute();
				statement.reset();
				if (statement != null)
					statement.close();
				db.commitTransaction();
			} catch (Exception e) {
				db.rollbackTransaction();
				SysLog.print("executePreparedSQL - DatabaseException : "
						+ e.getMessage());
			}
		} finally {
		}
	}

	/**
	 * Same flow as executePreparedStatement, but it returns the result of executeInsert; -1 means
	 * the statement failed and was rolled back.
	 */
	public long executePreparedInsertStatement(String sql, IEntity obj) throws Exception {
		long res = -1;
		try {
			db.beginTransaction();
			IStatement statement;
			try {
				statement = db.createStatement(sql);
				statement.prepare();
				obj.bindInsertStatement(statement);
				res = statement.executeInsert();				
				statement.reset();				
				statement.close();
				db.commitTransaction();
			} catch (Exception e) {
				db.rollbackTransaction();
				SysLog.print("executePreparedStatement - DatabaseException : "
						+ e.getMessage());
			}
		} finally {
		}
		return res;
	}
	
	/**
	 * Binds obj through bindInsertStatement whatever the SQL is, executes it once in its own
	 * transaction, and logs failures instead of rethrowing them.
	 */
	public void executePreparedStatement(String sql, IEntity obj) throws Exception {
		try {
			db.beginTransaction();
			IStatement statement;
			try {
				statement = db.createStatement(sql);
				statement.prepare();
				obj.bindInsertStatement(statement);
				statement.execute();				
				statement.reset();				
				statement.close();
				db.commitTransaction();
			} catch (Exception e) {
				db.rollbackTransaction();
				SysLog.print("executePreparedStatement - DatabaseException : "
						+ e.getMessage());
			}
		} finally {
		}
	}	
	
	public Vector getJobs(String sql) throws Exception
	{
		Vector jobsList = new Vector();
		try {		
			ICursor dbc;
			try {
				dbc = db.getCursor(sql);
				while (dbc.next()) {
					Job job = new Job(dbc);					
					if (job.isCreated()) SysLog.print("----------- GOT CREATED JOB IN DB!");
					JobLineDBParam jobLineParam = new JobLineDBParam();
					jobLineParam.setJobID(job.getJobID());
					try {
						// Lines are read first so each line can get its billers and custom fields
						// before the job is added to the result. The line custom-field query is
						// keyed by type code 8, the line id and the job id.
						job.JobLineItems = getEnitiesDB(jobLineParam.getSelectSQL(), JobLine.class, null);
						for(int i=0; i<job.JobLineItems.size();i++) {
							JobLine jobLine = job.JobLineItems.elementAt(i);
							ThirdPartyBillerDBParam billerParam = new ThirdPartyBillerDBParam();
							billerParam.setLineID(jobLine.getLineID());
							try {
								jobLine.ThirdPartyBillers = (Vector<ThirdPartyBiller>)getEnitiesDB(billerParam.getSelectSQL(),ThirdPartyBiller.class, null);
							} catch (Exception e) {
								throw new Exception(e.getMessage());
							}						
							try {
								jobLine.CustomFields = (Vector<CustomField>)getEnitiesDB(CustomField.getSelectByTypeAndParentIdAndJobIdSQL(8, jobLine.getLineID(), job.getJobID()),CustomField.class, null);
							} catch (Exception e) {
								throw new Exception(e.getMessage());
							}
						}
					} catch (Exception e) {
						throw new Exception(e.getMessage());
					}
					
					ThirdPartyBillerDBParam billerParam = new ThirdPartyBillerDBParam();
					billerParam.setJobID(job.getJobID());
					try {
						job.ThirdPartyBillers = (Vector<ThirdPartyBiller>)getEnitiesDB(billerParam.getSelectSQL(), ThirdPartyBiller.class, null);
					} catch (Exception e) {
						throw new Exception(e.getMessage());
					}
					
					//+ Load correct KI's
					KitInstanceDBParam kitInstanceParam = new KitInstanceDBParam();
					kitInstanceParam.setJobID(job.getJobID());
					try {
						job.KitInstances = getEnitiesDB(kitInstanceParam.getSelectSQL(), KitInstance.class, null);
					} catch (Exception e) {
						throw new Exception(e.getMessage());
					}
					//- Load correct KI's
					
					try {
						job.CustomFields = getEnitiesDB(CustomField.getSelectByJobIdSQL(job.getJobID()), CustomField.class, null);
					} catch (Exception e) {
						throw new Exception(e.getMessage());
					}
					
					JobAttachmentDBParam attachParam = new JobAttachmentDBParam();
					attachParam.setJobId(job.getJobID());
					try {
						job.JobAttachments = getEnitiesDB(attachParam.getSelectSQL(), JobAttachment.class, null);
					} catch (Exception e) {
						throw new Exception(e.getMessage());
					}
					
					JobEquipmentDBParam equParam = new JobEquipmentDBParam();
					equParam.setJobId(job.getJobID());
					try {
						job.JobEquipments = getEnitiesDB(equParam.getSelectSQL(), JobEquipment.class, null);
					} catch (Exception e) {
						throw new Exception(e.getMessage());
					}
					try {
						job.ToDos = getEnitiesDB(ToDo.getSelectSQL(job.getJobID()), ToDo.class, null);
					} catch (Exception e) {
						throw new Exception(e.getMessage());
					}
					// Unlike the sections above, a photo-load failure is not wrapped here; it goes
					// straight to the outer catch, which rethrows it the same way.
					job.Photos = getEnitiesDB(Photo.getSelectJobPhotos(job.getJobID()), Photo.class, null);
					
					jobsList.addElement(job);
				}
				dbc.close();
			} catch (Exception ex) {
				throw new Exception(ex.getMessage());
			}
		} finally {
		}
		return jobsList;
	}

	/**
	 * Overload with forceMyJobUpdate false, so the my-job and supervisor updates of cached jobs
	 * run only when noDeletes is true.
	 */
	public void saveJobs(Vector jobsList, GlobalController controller, boolean noDeletes) throws Exception {
		saveJobs(jobsList, controller, noDeletes, false);
	}
	
	/**
	 * Merges server jobs into the local tables and into the controller's job cache within one
	 * transaction. When noDeletes is true, every stored job is first marked for deletion and the
	 * rows still marked at the end are purged, so the list acts as the full set. Uncached jobs are
	 * inserted with all their children, and cached jobs are updated section by section, skipping
	 * sections whose dirty counter is above zero. A rollback covers only the database; cache
	 * changes already applied remain.
	 */
	public void saveJobs(Vector jobsList, GlobalController controller, boolean noDeletes, boolean forceMyJobUpdate) throws Exception {
		// This statement is prepared before the try and closed in the finally block, so it is
		// released even when the merge fails; the other statements are closed only on the success
		// path.
		IStatement statementPhotoInsert = db.createStatement(Photo.getPrepareInsertSQL());
		statementPhotoInsert.prepare();
		try {
			db.beginTransaction();

			IStatement statementJobDeleteMF;
			// The mark must come before the loop, because the purge after the loop deletes
			// whatever is still marked. The cached jobs are marked the same way, so the later
			// cache purge removes the same jobs as the table purge.
			if (noDeletes) {
				statementJobDeleteMF = db.createStatement(Job.getMarkForDeletionSQL());
				statementJobDeleteMF.prepare();
				Job.bindMarkForDeletionStatement(statementJobDeleteMF);
				statementJobDeleteMF.execute();
				statementJobDeleteMF.close();
				controller.markCashJobsForDeletion();
			}

			// Each statement is prepared once and reused for every row with bind, execute and
			// reset; reset returns it to a reusable state before the next bind.
			IStatement statementJobInsert = db.createStatement(Job
					.getPrepareInsertSQL());
			statementJobInsert.prepare();
			IStatement statementJobLineInsert = db.createStatement(JobLine
					.getPrepareInsertSQL());
			statementJobLineInsert.prepare();
			IStatement statementJobTPBInsert = db
					.createStatement(ThirdPartyBiller.getPrepareInsertSQL());
			statementJobTPBInsert.prepare();
			IStatement statementJobKIInsert = db.createStatement(KitInstance
					.getPrepareInsertSQL());
			statementJobKIInsert.prepare();
			IStatement statementJobCFInsert = db
					.createStatement(CustomField.getPrepareInsertSQL());
			statementJobCFInsert.prepare();
			IStatement statementJobAttachmentsInsert = db
					.createStatement(JobAttachment.getPrepareInsertSQL());
			statementJobAttachmentsInsert.prepare();
			IStatement statementJobEquipmentsInsert = db
					.createStatement(JobEquipment.getPrepareInsertSQL());
			statementJobEquipmentsInsert.prepare();

			IStatement statementToDoInsert = db
					.createStatement(ToDo.getPrepareInsertSQL());

			IStatement statementJobUpdate = db.createStatement(Job
					.getPrepareUpdateSQL());
			statementJobUpdate.prepare();
			
			IStatement statementJobUpdateRec = db.createStatement(Job
					.getPrepareUpdateSQLRec());
			statementJobUpdateRec.prepare();
			
			IStatement statementJobUpdateMyJob = db.createStatement(Job.getPrepareUpdateSQLMyJob());
			statementJobUpdateMyJob.prepare();
			
			
			IStatement statementJobUpdateSupervisor = db.createStatement(Job
					.getPrepareUpdateSQLSupervisorJob());
			statementJobUpdateSupervisor.prepare();
			
			// Used in the branch that keeps a locally edited job, to write only its deletion
			// marker so the full-sync purge does not remove that job.
			IStatement statementJobDeleteMarkerOnlyUpdate = db.createStatement(Job.getPrepareUpdateDeleteMarkerOnly());
			statementJobDeleteMarkerOnlyUpdate.prepare();
			
			IStatement statementJobTPBDelete = db
					.createStatement(Job.getPreparedJobTPBDeleteSQL());
			statementJobTPBDelete.prepare();
			IStatement statementJobLineTPBDelete = db
					.createStatement(JobLine.getPreparedJobLineTPBDeleteSQL());
			statementJobLineTPBDelete.prepare();
			IStatement statementJobLineDelete = db
					.createStatement(Job.getPreparedJobLineDeleteSQL());
			statementJobLineDelete.prepare();
			IStatement statementJobKIDelete = db.createStatement(Job
					.getPreparedJobKIDeleteSQL());
			statementJobKIDelete.prepare();
			IStatement statementJobCFDelete = db.createStatement(Job
					.getPreparedJobCFDeleteSQL());
			statementJobCFDelete.prepare();
			IStatement statementJobAttachmentsDelete = db
					.createStatement(Job.getPreparedJobAttachmentsDeleteSQL());
			statementJobAttachmentsDelete.prepare();
			IStatement statementJobEquipmentsDelete = db
					.createStatement(Job.getPreparedJobEquipmentsDeleteSQL());
			statementJobEquipmentsDelete.prepare();

			// In full-sync mode, all type-8 custom fields for synced parents are cleared before
			// the loop. This is why the per-line custom-field clear further down runs only when
			// noDeletes is false.
			if (noDeletes) {
				IStatement statementJobCFClear = db
						.createStatement(CustomField
								.getPreparedClearByTypeForSyncedParentSQL());
				statementJobCFClear.prepare();

				CustomField.bindClearByTypeSQLStatement(statementJobCFClear, 8);
				statementJobCFClear.execute();
				statementJobCFClear.reset();

			}
						
			
			// file names of job photos still waiting to be uploaded
			Vector<Upload> jobPhotoUploadLog = getEnitiesDB(Upload.getSelectByOperationTypeSQL(44), Upload.class, null);			
			// Duplicates are removed with a linear contains check, so n uploads cost up to about
			// n²/2 comparisons. The resulting list is passed to dbJob.update for each cached job
			// that is refreshed.
			List<String> jobPhotoUploadFileNames = new ArrayList<String>();
			for(Upload u:jobPhotoUploadLog) {
				if (!jobPhotoUploadFileNames.contains(u.getFileName())) {
					jobPhotoUploadFileNames.add(u.getFileName());
				}
			}
						
			
			for (int i = 0; i < jobsList.size(); i++) {
				
				

				Job newJob = (Job) jobsList.elementAt(i);
				// The dbJob != newJob checks further down cover the case where the cached object
				// and the incoming one are the same instance; clearing dbJob's lists in that case
				// would also empty the lists being copied from.
				Job dbJob = controller.findJob(newJob.getJobID(), false);

				if (dbJob == null) {
					// not cached yet: add it to the cache and insert it into the database
					controller.getJobsCash().addElement(newJob);

					newJob.bindInsertStatement(statementJobInsert);
					statementJobInsert.execute();
					statementJobInsert.reset();
					
					// kit instances that have invoiced job lines
					Set<Long> invoicedKIIds = new HashSet<Long>();

					// + inserting Joblines
					JobLine jl;
					for (int jlc = 0; jlc < newJob.JobLineItems.size(); jlc++) {
						jl = newJob.JobLineItems.elementAt(jlc);

						// Invoiced kit instance ids are gathered while the lines are written,
						// because the kit-instance rows come afterwards and need the flag at
						// insert time. Example: lines with kit ids 5 (invoiced), 5 (not invoiced)
						// and 0 (invoiced) give {5}, since id 0 is skipped.
						if (jl.getKitInstId() != 0 && jl.isInvoiced()) {
							invoicedKIIds.add(jl.getKitInstId());
						}
						
						jl.bindInsertStatement(statementJobLineInsert);
						statementJobLineInsert.execute();
						statementJobLineInsert.reset();

						for (int jltpbc = 0; jltpbc < jl.ThirdPartyBillers
								.size(); jltpbc++) {
							ThirdPartyBiller jltpb = jl.ThirdPartyBillers
									.elementAt(jltpbc);
							jltpb.bindInsertStatement(statementJobTPBInsert);
							statementJobTPBInsert.execute();
							statementJobTPBInsert.reset();
						}
						
						for (CustomField jlcf : jl.CustomFields) {
							jlcf.bindInsertStatement(statementJobCFInsert);
							statementJobCFInsert.execute();
							statementJobCFInsert.reset();
						}						
					}
					// - inserting Joblines

					// + inserting KitInstances
					KitInstance ki;
					for (int kic = 0; kic < newJob.KitInstances.size(); kic++) {
						ki = newJob.KitInstances.elementAt(kic);
						
						// The in-memory flag is set before binding so the stored row carries it;
						// kit instances with no invoiced line keep the value they arrived with.
						if (invoicedKIIds.contains(ki.getKitInstID())) {
							ki.setHasInvoicedItems(true);
						}

						ki.bindInsertStatement(statementJobKIInsert);
						statementJobKIInsert.execute();
						statementJobKIInsert.reset();
					}

					// - inserting KitInstances

					// + inserting JobTPB
					ThirdPartyBiller jtpb;
					for (int jtpbc = 0; jtpbc < newJob.ThirdPartyBillers.size(); jtpbc++) {
						jtpb = newJob.ThirdPartyBillers
								.elementAt(jtpbc);
						jtpb.bindInsertStatement(statementJobTPBInsert);
						statementJobTPBInsert.execute();
						statementJobTPBInsert.reset();
					}
					// - inserting JobTPB

					// + inserting JobCF
					CustomField cf;
					for (int jcfc = 0; jcfc < newJob.CustomFields.size(); jcfc++) {
						cf = newJob.CustomFields.elementAt(jcfc);
						cf.bindInsertStatement(statementJobCFInsert);
						statementJobCFInsert.execute();
						statementJobCFInsert.reset();
					}
					// - inserting JobCF

					// + inserting Job Attachments
					JobAttachment attach;
					for (int ac = 0; ac < newJob.JobAttachments.size(); ac++) {
						attach = newJob.JobAttachments
								.elementAt(ac);
						attach.bindInsertStatement(statementJobAttachmentsInsert);
						statementJobAttachmentsInsert.execute();
						statementJobAttachmentsInsert.reset();
					}
					// - inserting Job Attachments

					
					// + inserting Job Equipments
					JobEquipment equp;
					for (int ec = 0; ec < newJob.JobEquipments.size(); ec++) {
						equp = newJob.JobEquipments.elementAt(ec);
						equp.bindInsertStatement(statementJobEquipmentsInsert);
						statementJobEquipmentsInsert.execute();
						statementJobEquipmentsInsert.reset();
					}
					// - inserting Job Equipments					
					
					
					// + inserting Job ToDo's
					for (ToDo deo : newJob.ToDos) {
						deo.bindInsertStatement(statementToDoInsert);
						statementToDoInsert.execute();
						statementToDoInsert.reset();
					}
					// - inserting Job ToDo's
					
					for (Photo ep : newJob.Photos) {
						ep.bindInsertStatement(statementPhotoInsert);
						statementPhotoInsert.execute();
						statementPhotoInsert.reset();
					}
					
				} else {


					// + inserting Job ToDo's
					db.execSQL(ToDo.getClearByJobId(newJob.getJobID()));
					for (ToDo deo : newJob.ToDos) {
						deo.bindInsertStatement(statementToDoInsert);
						statementToDoInsert.execute();
						statementToDoInsert.reset();
					}
					// - inserting Job ToDo's
										
					if (!(dbJob.inEstimateEditMode || dbJob.inSupervisorEditMode || dbJob.inSalesRepNormalEditMode || newJob.updateOnlyNotes) && dbJob.getDirty_job()<1)
					{ // update Job object in cache					
						// Each dirty counter above zero copies that section's local values into
						// newJob before the update, so the later write of newJob keeps them.
						// Example: dirty_status 1 with dirty_notes 0 keeps the local sub-status
						// but takes the server notes.
						if (dbJob.getDirty_status() > 0) {
							newJob.setSubStatusID(dbJob.getSubStatusID());
							newJob.setSubStatusName(dbJob.getSubStatusName());
							
							SysLog.print("DBService=> Save Jobs: Dirty Status Not Updated. Job #"+dbJob.getJobID());
						}

						// Both the current notes and their _old values are copied, so all six note
						// fields come from the local job; the false argument is passed unchanged
						// to each setter.
						if (dbJob.getDirty_notes() > 0 ) {
							newJob.setPrivateNotes(dbJob.getPrivateNotes(), false);
							newJob.setWorkOrderNotes(dbJob.getWorkOrderNotes(), false);
							newJob.setInvoiceNotes(dbJob.getInvoiceNotes(), false);			
							newJob.set_privateNotes_old(dbJob.get_privateNotes_old());
							newJob.set_workOrderNotes_old(dbJob.get_workOrderNotes_old());
							newJob.set_invoiceNotes_old(dbJob.get_invoiceNotes_old());		
							
							SysLog.print("DBService=> Save Jobs: Dirty Notes Not Updated. Job #"+dbJob.getJobID());
						}

						// Only the totals are carried over here; the local line items are kept
						// further down, because the line rewrite is skipped when dirty_dets is not
						// zero.
						if (dbJob.getDirty_dets() > 0) {
							newJob.setSubTotal(dbJob.getSubTotal());
							newJob.setThirdPartyTotal(dbJob.getThirdPartyTotal());
							newJob.setTaxes(dbJob.getTaxes());
							newJob.setGrandTotal(dbJob.getGrandTotal());	
							SysLog.print("DBService=> Save Jobs: Dirty Joblines Not Updated. Job #"+dbJob.getJobID());					
						}
						
						// All twenty-five extra fields move together; job custom fields are
						// likewise left untouched further down when dirty_extra is not zero.
						if (dbJob.getDirty_extra() > 0) {
							newJob.setExtra1(dbJob.getExtra1());
							newJob.setExtra2(dbJob.getExtra2());
							newJob.setExtra3(dbJob.getExtra3());
							newJob.setExtra4(dbJob.getExtra4());
							newJob.setExtra5(dbJob.getExtra5());
							newJob.setExtra6(dbJob.getExtra6());
							newJob.setExtra7(dbJob.getExtra7());
							newJob.setExtra8(dbJob.getExtra8());
							newJob.setExtra9(dbJob.getExtra9());
							newJob.setExtra10(dbJob.getExtra10());
							newJob.setExtra11(dbJob.getExtra11());
							newJob.setExtra12(dbJob.getExtra12());
							newJob.setExtra13(dbJob.getExtra13());
							newJob.setExtra14(dbJob.getExtra14());
							newJob.setExtra15(dbJob.getExtra15());
							newJob.setExtra16(dbJob.getExtra16());
							newJob.setExtra17(dbJob.getExtra17());
							newJob.setExtra18(dbJob.getExtra18());
							newJob.setExtra19(dbJob.getExtra19());
							newJob.setExtra20(dbJob.getExtra20());
							newJob.setExtra21(dbJob.getExtra21());
							newJob.setExtra22(dbJob.getExtra22());
							newJob.setExtra23(dbJob.getExtra23());
							newJob.setExtra24(dbJob.getExtra24());
							newJob.setExtra25(dbJob.getExtra25());	
							
							SysLog.print("DBService=> Save Jobs: Dirty Extras Not Updated. Job #"+dbJob.getJobID());
						}
						if(dbJob.getDirty_OSEquip() > 0){
							newJob.setOSEquipID(dbJob.getOSEquipID());
							newJob.setOSManufac(dbJob.getOSManufac());
							newJob.setOSModelNo(dbJob.getOSModelNo());
							newJob.setOSSerialNumber(dbJob.getOSSerialNumber());
							
							SysLog.print("DBService=> Save Jobs: Dirty Equipment Not Updated. Job #"+dbJob.getJobID());
						}
						
						
						// Supervisor edits keep the local sub-status, team, start date-time and
						// start seconds; the start date-time is passed through
						// DateUtils.produceNewCal before it is set.
						if (dbJob.getDirty_supervisor() > 0) {
							newJob.setSubStatusID(dbJob.getSubStatusID());
							newJob.setSubStatusName(dbJob.getSubStatusName());
							newJob.setTeamId(dbJob.getTeamId());
							newJob.setTeamName(dbJob.getTeamName());
							newJob.setStartDateTime(DateUtils.produceNewCal(dbJob.getStartDateTime()));
							newJob.setStartTimeSeconds(dbJob.getStartTimeSeconds());
							
							SysLog.print("DBService=> Save Jobs: Dirty Supervisor Not Updated. Job #"+dbJob.getJobID());
						}
						
						if (dbJob.getDirty_MarketingCode() > 0) {
							newJob.setMarketingCodeId(dbJob.getMarketingCodeId());
							newJob.setCampaing(dbJob.getCampaing());
							SysLog.print("DBService=> Save Jobs: Dirty MarketingCode Not Updated. Job #"+dbJob.getJobID());
						}

						
						{
							// The old photo list is copied before dbJob.update runs, so it can be
							// compared with dbJob.Photos after the update to find photos that were
							// dropped.
							List<Photo> dbPhotosToDelete = new ArrayList<Photo>(dbJob.Photos);
														
							dbJob.update(newJob, jobPhotoUploadFileNames);
							// The row is written from newJob, while the line above applies the
							// same values to dbJob, the cached copy, in memory.
							Job.bindUpdateStatement(statementJobUpdate, newJob);
							statementJobUpdate.execute();
							statementJobUpdate.reset();
							// The job's photo rows are deleted and rewritten from dbJob.Photos,
							// the list as it stands after the update, not from newJob.Photos.
							db.execSQL(Photo.getJobsPhotosDeleteSQL(dbJob.getJobID()));							
							
							for (Photo dbp2 : dbJob.Photos) {
								dbp2.bindInsertStatement(statementPhotoInsert);
								statementPhotoInsert.execute();
								statementPhotoInsert.reset();
							}
							
							// delete the files of all photos that are no longer on the job
							for (Photo dbp2 : dbPhotosToDelete) {
								// A photo's file is removed only when no photo in the updated list
								// has the same name; example: old {a, b} and new {b, c} remove
								// only a. Online photos are resolved inside the online picture
								// directory and skipped if that directory is null; other photos
								// are deleted by name.
								boolean delete = true;
								for (Photo dbp3 : dbJob.Photos) {
									if (dbp2.getName().equals(dbp3.getName())) {
										delete = false;
									}
								}
								
								if (delete) {
									if(dbp2.isOnline()){
										File directory = AppGlobal.getInstance()
												.getOnlinePictureDirectory();
										if (directory != null)
										{
											File file = new File(directory,
													dbp2.getName());
											AppGlobal.getInstance().deleteFile(file);
										}
									}else{
										AppGlobal.getInstance().deleteFile(dbp2.getName());
									}
								}
							}							
						}
						
						// Jobs reported as created also get the Rec update, applied to the cache
						// through updateRec and to the row through its own statement.
						if (newJob.isCreated()) {
							dbJob.updateRec(newJob);
							Job.bindUpdateStatementRec(statementJobUpdateRec, newJob);
							statementJobUpdateRec.execute();
							statementJobUpdateRec.reset();
						}
						
						// The my-job and supervisor updates run in full-sync mode or when the
						// caller forces them; each one changes the cached job first and then
						// writes the row from newJob.
						if (noDeletes || forceMyJobUpdate) {
							dbJob.updateMyJob(newJob);
							Job.bindUpdateStatementMyJob(statementJobUpdateMyJob, newJob);
							statementJobUpdateMyJob.execute();
							statementJobUpdateMyJob.reset();
							
							dbJob.updateSupervisorJob(newJob);
							Job.bindUpdateStatementSupervisorJob(statementJobUpdateSupervisor, newJob);
							statementJobUpdateSupervisor.execute();
							statementJobUpdateSupervisor.reset();
						}						

						
						// Job-level billers are deleted and reinserted whatever the dirty counters
						// are, and the cached list is rebuilt from newJob's billers unless both
						// are the same instance.
						Job.bindJobTPBDeleteSQLStatement(statementJobTPBDelete, newJob);
						statementJobTPBDelete.execute();
						statementJobTPBDelete.reset();
						if (dbJob != newJob) {
							dbJob.ThirdPartyBillers.clear();
						}
						

						// + inserting JobTPB
						for (int jtpbc = 0; jtpbc < newJob.ThirdPartyBillers
								.size(); jtpbc++) {
							ThirdPartyBiller jltpb = newJob.ThirdPartyBillers
									.elementAt(jtpbc);
							jltpb.bindInsertStatement(statementJobTPBInsert);
							statementJobTPBInsert.execute();
							statementJobTPBInsert.reset();
							if (dbJob != newJob) {
								dbJob.ThirdPartyBillers.addElement(jltpb);
							}
						}
						// - inserting JobTPB

						if (dbJob.getDirty_dets()==0)
						{
							// Line custom fields are cleared per old line only outside full-sync
							// mode, because full sync already cleared every type-8 field before
							// the loop. The old lines come from dbJob, so this clear must run
							// before the line delete and the cache clear just below.
							if (!noDeletes) {
								IStatement statmetClearJobLineCFNew = db
										.createStatement(CustomField
												.getPreparedClearByTypeAndParentIdAndJobIdSQL());
			
								for (int i1 = 0; i1 < dbJob.JobLineItems.size(); i1++) {
									JobLine oldLine = dbJob.JobLineItems
											.elementAt(i1);
									CustomField.bindClearByTypeAndParentIdAndJobIdSQLStatement(
											statmetClearJobLineCFNew,
											8,
											oldLine.getLineID(),
											dbJob.getJobID());
									statmetClearJobLineCFNew.execute();
									statmetClearJobLineCFNew.reset();
								}
							}			
		
							// The delete is bound from dbJob and the reinsert comes from newJob;
							// both were matched through the same job id.
							Job.bindJobLineDeleteSQLStatement(statementJobLineDelete, dbJob);
							statementJobLineDelete.execute();
							statementJobLineDelete.reset();
							if (dbJob != newJob) {
								dbJob.JobLineItems.clear();
							}
		
							// + inserting Joblines
							JobLine jl;
							// to collect kit instances having invoiced items
							Set<Long> invoicedKIIds = new HashSet<Long>();
							for (int jlc = 0; jlc < newJob.JobLineItems.size(); jlc++) {
								jl = newJob.JobLineItems.elementAt(jlc);
		
								for (CustomField jlc1 : jl.CustomFields) {
									jlc1.bindInsertStatement(statementJobCFInsert);
									statementJobCFInsert.execute();
									statementJobCFInsert.reset();
								}
		
								// Here each line's custom fields are written before the line
								// itself, the reverse of the insert path; both orders run in the
								// same transaction.
								if (jl.getKitInstId() != 0 && jl.isInvoiced()) {
									invoicedKIIds.add(jl.getKitInstId());
								}
		
								jl.bindInsertStatement(statementJobLineInsert);
								statementJobLineInsert.execute();
								statementJobLineInsert.reset();
								
								if (dbJob != newJob) {
									dbJob.JobLineItems.addElement(jl);
								}
		
								// Each line's billers are deleted by line before they are
								// reinserted, so a line id that already had biller rows does not
								// end up with duplicates.
								JobLine.bindJobLineTPBDeleteSQLStatement(statementJobLineTPBDelete, jl);
								statementJobLineTPBDelete.execute();
								statementJobLineTPBDelete.reset();
		
								for (int jltpbc = 0; jltpbc < jl.ThirdPartyBillers
										.size(); jltpbc++) {
									ThirdPartyBiller jltpb = jl.ThirdPartyBillers
											.elementAt(jltpbc);
									jltpb.bindInsertStatement(statementJobTPBInsert);
									statementJobTPBInsert.execute();
									statementJobTPBInsert.reset();
								}
							}
							// - inserting Joblines
		
							Job.bindJobKIDeleteSQLStatement(statementJobKIDelete, newJob);
							// Kit instances are rewritten only inside the dirty_dets == 0 block,
							// because their invoiced flag is recomputed from the lines just
							// written.
							statementJobKIDelete.execute();
							statementJobKIDelete.reset();
		
							if (dbJob != newJob) {
								dbJob.KitInstances.clear();
							}
		
							// + inserting KitInstances
							KitInstance ki;
							for (int kic = 0; kic < newJob.KitInstances.size(); kic++) {
								ki = newJob.KitInstances.elementAt(kic);
								
								if (invoicedKIIds.contains(ki.getKitInstID())) {
									ki.setHasInvoicedItems(true);
								}
								
								ki.bindInsertStatement(statementJobKIInsert);
								statementJobKIInsert.execute();
								statementJobKIInsert.reset();
		
								if (dbJob != newJob) {
									dbJob.KitInstances.addElement(ki);
								}
							}
		
							// - inserting KitInstances
						}
						
						// Captured once for the remaining sections; when it is true, the cached
						// lists already are newJob's lists and must not be cleared.
						boolean isSameJob = dbJob == newJob;
						
						// When dirty_extra is above zero, both the stored and the cached job
						// custom fields stay as they are, matching the extras kept from the local
						// job above.
						if (dbJob.getDirty_extra() == 0)
						{
							Job.bindJobCFDeleteSQLStatement(statementJobCFDelete, newJob);
							statementJobCFDelete.execute();
							statementJobCFDelete.reset();
		
							if (!isSameJob) {
								dbJob.CustomFields.clear();
							}
		
							// + inserting CustomFields
							CustomField cf;
							for (int jcfc = 0; jcfc < newJob.CustomFields.size(); jcfc++) {
								cf = newJob.CustomFields.elementAt(jcfc);
								cf.bindInsertStatement(statementJobCFInsert);
								
								statementJobCFInsert.execute();
								statementJobCFInsert.reset();
		
								if (!isSameJob) {
									dbJob.CustomFields.addElement(cf);
								}
							}
							// - inserting CustomFields
						} else {
							SysLog.print("DBService=> Save Jobs: Dirty job custom fields Not Updated. Job #"+dbJob.getJobID());
						}
						
						// + inserting JobAttachments
						Job.bindJobAttachmentsDeleteSQLStatement(statementJobAttachmentsDelete, newJob);
						statementJobAttachmentsDelete.execute();
						statementJobAttachmentsDelete.reset();
		
						// Attachments and equipment are replaced whatever the dirty counters are,
						// so the server lists overwrite any local version of them.
						if (!isSameJob) {
							dbJob.JobAttachments.clear();
						}
		
						for (int jc = 0; jc < newJob.JobAttachments.size(); jc++) {
							JobAttachment ja = newJob.JobAttachments
									.elementAt(jc);
							ja.bindInsertStatement(statementJobAttachmentsInsert);
							statementJobAttachmentsInsert.execute();
							statementJobAttachmentsInsert.reset();
		
							if (!isSameJob) {
								dbJob.JobAttachments.addElement(ja);
							}
						}
						// - inserting JobAttachments
						
						
						
						// + inserting JobEquipments
						Job.bindJobEquipmentsDeleteSQLStatement(statementJobEquipmentsDelete, newJob);
						statementJobEquipmentsDelete.execute();
						statementJobEquipmentsDelete.reset();
		
						if (!isSameJob) {
							dbJob.JobEquipments.clear();
						}
		
						for (int je = 0; je < newJob.JobEquipments.size(); je++) {
							JobEquipment jo = newJob.JobEquipments
									.elementAt(je);
							jo.bindInsertStatement(statementJobEquipmentsInsert);
							statementJobEquipmentsInsert.execute();
							statementJobEquipmentsInsert.reset();
		
							if (!isSameJob) {
								dbJob.JobEquipments.addElement(jo);
							}
						}
						// - inserting JobEquipments
						
						
						
						// + update Job ToDo's
						db.execSQL(ToDo.getClearByJobId(newJob.getJobID()));
						for (ToDo deo : newJob.ToDos) {
							deo.bindInsertStatement(statementToDoInsert);
							statementToDoInsert.execute();
							statementToDoInsert.reset();							
						}						
						// - update Job ToDo's
						
					}
					else {
						
						// For a notes-only update, the values flow the other way: the six note
						// fields go from newJob into the cached job, and the row is written from
						// dbJob, so its other local edits remain.
						if (newJob.updateOnlyNotes)
						{// update Job Notes in cache
							dbJob.setPrivateNotes(newJob.getPrivateNotes(), false);
							dbJob.setWorkOrderNotes(newJob.getWorkOrderNotes(), false);
							dbJob.setInvoiceNotes(newJob.getInvoiceNotes(), false);
							dbJob.set_privateNotes_old(newJob.get_privateNotes_old());
							dbJob.set_workOrderNotes_old(newJob.get_workOrderNotes_old());
							dbJob.set_invoiceNotes_old(newJob.get_invoiceNotes_old());
							
							Job.bindUpdateStatement(statementJobUpdate, dbJob);
							statementJobUpdate.execute();
							statementJobUpdate.reset();
						}
						
						
						// clear the job's deletion marker
						dbJob.setDelete(0);
						// The marker is reset on the cached object and written to the row here, so
						// a job kept for its local edits survives the full-sync purge after the
						// loop.
						Job.bindUpdateStatementDeleteMarkerOnly(statementJobDeleteMarkerOnlyUpdate, newJob);
						statementJobDeleteMarkerOnlyUpdate.execute();
						statementJobDeleteMarkerOnlyUpdate.reset();
						
						SysLog.print(">>!!!!  Job not update because local job in estimate or supervisor edit mode or dirty OR webjob.updateOnlyNotes !!!!!! Id:"+dbJob.getJobID()+" #"+dbJob.getJobNumText()+" Est#"+dbJob.getEstimateNr()+" dbJob.inEstimateEditMode="+dbJob.inEstimateEditMode +" dbJob.inSupervisorEditMode="+dbJob.inSupervisorEditMode+" dbJob.inSalesRepEditMode="+dbJob.inSalesRepNormalEditMode+" dbJob.getDirty_job="+dbJob.getDirty_job()+" webJob.updateOnlyNotes="+newJob.updateOnlyNotes);
					}

				}
				
			}
			
			// These closes run only on the success path; a failure earlier in the loop skips them
			// and goes straight to the rollback.
			if (statementJobInsert != null)
				statementJobInsert.close();
			if (statementJobUpdate != null)
				statementJobUpdate.close();
			if (statementJobUpdateRec != null)
				statementJobUpdateRec.close();
			if (statementJobUpdateMyJob != null)
				statementJobUpdateMyJob.close();
			if (statementJobUpdateSupervisor != null)
				statementJobUpdateSupervisor.close();
			if (statementJobDeleteMarkerOnlyUpdate != null)
				statementJobDeleteMarkerOnlyUpdate.close();
			if (statementJobLineInsert != null)
				statementJobLineInsert.close();
			if (statementJobTPBInsert != null)
				statementJobTPBInsert.close();
			if (statementJobKIInsert != null)
				statementJobKIInsert.close();
			if (statementJobCFInsert != null)
				statementJobCFInsert.close();
			if (statementJobAttachmentsInsert != null)
				statementJobAttachmentsInsert.close();
			if (statementJobEquipmentsInsert != null)
				statementJobEquipmentsInsert.close();
			if (statementJobLineDelete != null)
				statementJobLineDelete.close();
			if (statementJobLineTPBDelete != null)
				statementJobLineTPBDelete.close();
			if (statementJobTPBDelete != null)
				statementJobTPBDelete.close();
			if (statementJobKIDelete != null)
				statementJobKIDelete.close();
			if (statementJobCFDelete != null)
				statementJobCFDelete.close();
			if (statementJobAttachmentsDelete != null)
				statementJobAttachmentsDelete.close();
			if (statementJobEquipmentsDelete != null)
				statementJobEquipmentsDelete.close();
			if (statementToDoInsert != null)
				statementToDoInsert.close();

			// Deletes every job row still marked after the loop, then drops the same jobs from the
			// cache. It runs before the commit, so the merge and the purge succeed or fail
			// together.
			if (noDeletes) {
				IStatement statementJobDeleteMF2 = db.createStatement(Job
						.getMarkedForDeletionDeleteSQL());
				statementJobDeleteMF2.prepare();
				Job.bindMarkedForDeletionDeleteStatement(statementJobDeleteMF2);
				statementJobDeleteMF2.execute();
				statementJobDeleteMF2.close();
				controller.deleteCashJobsMarkedForDeletion();
			}
			
			db.commitTransaction();

			SysLog.print("DBServ=> Saved Jobs total items: " + jobsList.size());

		} catch (Exception e) {
			// The exception is logged and swallowed, so callers never see a merge failure despite
			// the throws clause; the recount below still runs.
			db.rollbackTransaction();
			SysLog.print("saveJobs - DatabaseException : " + e.getMessage());
			e.printStackTrace();
		} finally {
			// createStatement and prepare for this statement run before the try, so a failure
			// there propagates to the caller without reaching the recount below.
			statementPhotoInsert.close();
		}
		// Runs after every merge attempt, whether it was committed or rolled back; notifications
		// are rebuilt only after a full sync.
		controller.recountJobs();
		if (noDeletes) {
			controller.getAppController().recreatenotifications();			
		}		
	}

	/**
	 * Deletes a cached job and its dependent rows in one transaction: job billers, lines, each
	 * line's billers and type-8 custom fields, kit instances, job custom fields, and finally the
	 * job row.
	 */
	public void deleteJob(long jobID, GlobalController controller) throws Exception {
		try {
			Job j = controller.findJob(jobID);
			// A job that is not in the cache returns here, before any database work and before the
			// recount at the end of the method.
			if (j == null)
			{ SysLog.print("DeleteJob: could not find!"); return; }			
				

				db.beginTransaction();
				IStatement statement = null;
				IStatement statementTPB = db.createStatement(Job.getPreparedJobTPBDeleteSQL());
				statementTPB.prepare();
				IStatement statementLineTPB = db.createStatement(JobLine.getPreparedJobLineTPBDeleteSQL());
				statementLineTPB.prepare();
				IStatement statementLine = db.createStatement(Job.getPreparedJobLineDeleteSQL());
				statementLine.prepare();
				IStatement statementKI = db.createStatement(Job.getPreparedJobKIDeleteSQL());
				statementKI.prepare();
				IStatement statementCF = db.createStatement(Job.getPreparedJobCFDeleteSQL());
				statementCF.prepare();
				IStatement statementLineCF = db.createStatement(CustomField.getPreparedClearByTypeAndParentIdAndJobIdSQL());
				statementLineCF.prepare();

				Job.bindJobTPBDeleteSQLStatement(statementTPB, j);
				statementTPB.execute();
				statementTPB.reset();

				Job.bindJobLineDeleteSQLStatement(statementLine, j);
				statementLine.execute();
				statementLine.reset();
				
				// The loop walks the cached j.JobLineItems, so each line's billers and custom
				// fields can still be addressed after the line rows were deleted above.
				for (int i=0; i<j.JobLineItems.size(); i++) {
					JobLine jl = j.JobLineItems.elementAt(i);
					
					JobLine.bindJobLineTPBDeleteSQLStatement(statementLineTPB, jl);
					statementLineTPB.execute();
					statementLineTPB.reset();
					
					CustomField.bindClearByTypeAndParentIdAndJobIdSQLStatement(statementLineCF, 8, jl.getLineID(), j.getJobID());
					statementLineCF.execute();
					statementLineCF.reset();
				}

				Job.bindJobKIDeleteSQLStatement(statementKI, j);
				statementKI.execute();
				statementKI.reset();

				Job.bindJobCFDeleteSQLStatement(statementCF, j);
				statementCF.execute();
				statementCF.reset();

				if (statementLine != null)
					statementLine.close();
				if (statementLineTPB != null)
					statementLineTPB.close();
				if (statementTPB != null)
					statementTPB.close();
				if (statementKI != null)
					statementKI.close();
				if (statementCF != null)
					statementCF.close();
				if (statementLineCF != null)
					statementLineCF.close();

				// The job row itself is deleted last, after all the dependent rows removed above.
				statement = db.createStatement(Job.getDeleteByIdSQL());
				statement.prepare();
				
				Job.bindDeleteByIdStatement(statement, jobID);
				
				statement.execute();
				statement.close();

				// The cache entry is removed before the commit; if the commit fails, the rollback
				// restores the rows but not this cache entry.
				controller.deleteCacheJob(jobID);

				db.commitTransaction();

				SysLog.print("DBServ=> Job deleted!");

		} catch (Exception e) {
			// Failures are logged under the saveJobs label and not rethrown; the recount below
			// runs in both cases.
			db.rollbackTransaction();
			SysLog.print("saveJobs - DatabaseException : " + e.getMessage());
		}
		controller.recountJobs();
	}
	
	/**
	 * Inserts a single task-to-job link row in its own transaction; failures are printed and not
	 * rethrown.
	 */
	public void linkJobToTask(TaskToJobLink link) {
		try {
			db.beginTransaction();			
			IStatement stmt = db.createStatement(TaskToJobLink.getPrepareInsertSQL());
			stmt.prepare();
			link.bindInsertStatement(stmt);
			stmt.execute();
			stmt.reset();
			db.commitTransaction();
		} catch (Exception e) {				
			e.printStackTrace();
		}
	}

	/**
	 * Same flow as linkJobToTask, for a single task-to-customer link row.
	 */
	public void linkCustomerToTask(TaskToCustomerLink link) {
		try {
			db.beginTransaction();			
			IStatement stmt = db.createStatement(TaskToCustomerLink.getPrepareInsertSQL());
			stmt.prepare();
			link.bindInsertStatement(stmt);
			stmt.execute();
			stmt.reset();
			db.commitTransaction();
		} catch (Exception e) {				
			e.printStackTrace();
		}
	}


	/**
	 * Upserts tasks: each one is first updated by id and inserted only when the update touched no
	 * rows. In full-sync mode (noDeletes true), the clear statement built from all batch ids then
	 * runs. After the commit, the controller reloads its tasks and the task list screen reload is
	 * posted.
	 */
	public void saveTasks(Vector tasks, GlobalController controller, boolean noDeletes) throws Exception {
		try {
			db.beginTransaction();						
			IStatement insertStatement = db.createStatement(Task.getPrepareInsertSQL());
			insertStatement.prepare();
			
			
			
			// ids collects every incoming id in list order, including the ids of updated tasks;
			// only the full-sync clear uses it.
			long[] ids = new long[tasks.size()];
			for (int i=0; i<tasks.size(); i++) {
				Task t = (Task)tasks.elementAt(i);
				
				ids[i] = t.getId();
				
				ContentValues cv = t.getUpdateValues();
				// The where clause concatenates the numeric id, and the row count decides insert
				// versus update without a prior select. Example: a stored task updates 1 row and
				// skips the insert; a new task updates 0 rows and is inserted.
				int count = db.updateSQL(Task.DB_TABLE_NAME, cv, Task.col_id.name+"="+t.getId(), null);
				if (count == 0) {
					t.bindInsertStatement(insertStatement);	
					insertStatement.executeInsert();
					insertStatement.reset();
				}
			}
			
			insertStatement.close();
			if (noDeletes) {
				db.execSQL(Task.getClearSQL(ids));
			}

			db.commitTransaction();
			
			controller.refreshTasks();
			// The reload is posted through the app controller, so it runs on the main thread
			// rather than on the thread that saved the tasks.
			controller.getAppController().postMainRunnable(new Runnable() {				
				@Override
				public void run() {
					TaskListFragment.reloadData();
				}
			});
			
		} catch (Exception e) {
			db.rollbackTransaction();
			SysLog.print("saveTasks - DatabaseException : " + e.getMessage());
		}
	}
	
	/**
	 * Saves one task, then rebuilds its assignee relations, job links and customer links. The
	 * three helpers each call beginTransaction and commitTransaction while the transaction opened
	 * here is still open. Errors are printed and rolled back, not rethrown.
	 */
	public void saveTask(Task task) throws Exception {
		try {
			db.beginTransaction();
			ContentValues cv = task.getUpdateValues();
			int count = db.updateSQL(Task.DB_TABLE_NAME, cv, Task.col_id.name+"="+task.getId(), null);
			
			if (count == 0) {
				IStatement insertStatement = db.createStatement(Task.getPrepareInsertSQL());
				insertStatement.prepare();
				task.bindInsertStatement(insertStatement);	
				insertStatement.executeInsert();
			} 
			
			// Each assignee becomes a relation row with the task id, assignee id and type; the
			// owner flag is set exactly for the assignees that task.isOwner reports.
			List<TaskAssignee> assignees = task.getAssignees();
			List<TaskTaskAssignee> relations = new ArrayList<TaskTaskAssignee>();
			for (TaskAssignee ta:assignees) {
				TaskTaskAssignee tta = new TaskTaskAssignee(true);
				tta.setTaskId(task.getId());
				tta.setTaskAssigneeId(ta.getId());
				tta.setTaskAssigneeType(ta.getType());
				if (task.isOwner(ta)) {
					tta.setOwner(true);
				} else {
					tta.setOwner(false);
				}
				relations.add(tta);
			}			
			
			// With noDeletes false, the helpers clear only rows for the task id of the first
			// element, so an empty list clears nothing and leaves the existing rows for this task
			// in place.
			saveTaskTaskAssignee(relations, false);
			
			saveTaskToJobLinks(task.getJobLinks(), false);
			
			saveTaskToCustomerLinks(task.getCustomerLinks(), false);
			
			db.commitTransaction();
			
		}catch(Exception ex) {
			db.rollbackTransaction();
			ex.printStackTrace();
		}
	}

	/**
	 * Replaces task-assignee rows. Full-sync mode clears the whole table; otherwise only the rows
	 * for the first element's task id are cleared, so the list is expected to belong to one task.
	 * Every element is then inserted.
	 */
	public void saveTaskTaskAssignee(List<TaskTaskAssignee> assignees, boolean noDeletes) throws Exception {
		try {
			db.beginTransaction();
			
			IStatement insertStatement = db.createStatement(TaskTaskAssignee.getPrepareInsertSQL());
			insertStatement.prepare();
			
			if (noDeletes) {
				db.execSQL(TaskTaskAssignee.getClearSQL());
			} else {
				if (assignees.size() > 0) {
					db.execSQL(TaskTaskAssignee.getClearSQLByTaskId(assignees.get(0).getTaskId()));
				}
			}

			
			for (TaskTaskAssignee tta:assignees) {
				tta.bindInsertStatement(insertStatement);
				insertStatement.execute();
				insertStatement.reset();
			}
			insertStatement.close();
			db.commitTransaction();
		}catch(Exception ex) {
			db.rollbackTransaction();
			SysLog.print("saveTasks - DatabaseException : " + ex.getMessage());
		}
		
	}
	
	/**
	 * Same clear-then-insert scheme as saveTaskTaskAssignee, for task-to-job links; an empty list
	 * with noDeletes false neither clears nor writes anything.
	 */
	public void saveTaskToJobLinks(List<TaskToJobLink> links, boolean noDeletes) throws Exception {
		try {
			db.beginTransaction();
			
			IStatement insertStatement = db.createStatement(TaskToJobLink.getPrepareInsertSQL());
			insertStatement.prepare();
			
			if (noDeletes) {
				db.execSQL(TaskToJobLink.getClearSQL());
			} else {
				if (links.size() > 0) {
					db.execSQL(TaskToJobLink.getClearSQLByTaskId(links.get(0).getTaskId()));
				}
			}

			
			for (TaskToJobLink tta:links) {
				tta.bindInsertStatement(insertStatement);
				insertStatement.execute();
				insertStatement.reset();
			}
			insertStatement.close();
			db.commitTransaction();
		}catch(Exception ex) {
			db.rollbackTransaction();
			SysLog.print("saveTasks - DatabaseException : " + ex.getMessage());
		}
	}	
	
	
	/**
	 * Same scheme for task-to-customer links; the table-wide clear happens only when noDeletes is
	 * true.
	 */
	public void saveTaskToCustomerLinks(List<TaskToCustomerLink> links, boolean noDeletes) throws Exception {
		try {
			db.beginTransaction();
			
			IStatement insertStatement = db.createStatement(TaskToCustomerLink.getPrepareInsertSQL());
			insertStatement.prepare();
			
			if (noDeletes) {
				db.execSQL(TaskToCustomerLink.getClearSQL());
			} else {
				if (links.size() > 0) {
					db.execSQL(TaskToCustomerLink.getClearSQLByTaskId(links.get(0).getTaskId()));
				}
			}					
			for (TaskToCustomerLink tta:links) {
				tta.bindInsertStatement(insertStatement);
				insertStatement.execute();
				insertStatement.reset();
			}
			insertStatement.close();
			db.commitTransaction();
		}catch(Exception ex) {
			db.rollbackTransaction();
			SysLog.print("saveTasks - DatabaseException : " + ex.getMessage());
		}
	}		
	
	/**
	 * Inserts or fully updates one equipment item, then replaces its service schedule rows, all in
	 * one transaction. Whether the item exists is decided by a table read through the controller's
	 * DBHelper, not by the cache; a new item is also appended to EquipmentItemsCurrentCache.
	 */
	public void saveEquipmentItem(EquipmentItem eq, GlobalController controller) throws Exception {
		try {
			db.beginTransaction();

			IStatement statementInsert = db.createStatement(EquipmentItem
					.getPrepareInsertSQL());
			statementInsert.prepare();
			IStatement statementUpdate = db.createStatement(new EquipmentItem(
					true).GetPrepareUpdateSQL());
			statementUpdate.prepare();

			IStatement statementUpdateNoneNew = db.createStatement(EquipmentItem
					.getPrepareUpdateNoneSQL());
			statementUpdateNoneNew.prepare();
			
			EquipmentItem dbEI = controller.getDBHelper()
					.dbService().getEntityDB(
							EquipmentItem.getSelectByIdSQL(eq.getOSEquipID()),
							EquipmentItem.class);
			if (dbEI == null) {
				if (DebugVars.i().isStaging()) {
					SysLog.print("Job Related Items: Insert new Equipment item "+eq.toDebugString());
				}						
				
				controller.EquipmentItemsCurrentCache.addElement(eq);

				eq.bindInsertStatement(statementInsert);
				statementInsert.execute();
				statementInsert.reset();
			} else {		
				if (DebugVars.isStaging()) {
					SysLog.print("Job Related Items: Update FULL Equipment item "+eq.toDebugString());					
				}				
				
				// The row is written from eq, while dbEI, the copy just read from the table,
				// receives the same values in memory.
				dbEI.update(eq);

				new EquipmentItem(true).BindUpdateStatement(statementUpdate, eq);
				statementUpdate.execute();
				statementUpdate.reset();
			}

			if (statementInsert != null)
				statementInsert.close();
			if (statementUpdate != null)
				statementUpdate.close();
			if (statementUpdateNoneNew != null)
				statementUpdateNoneNew.close();

			// The schedule delete takes a parenthesised id list, here a single id such as (42),
			// the same form that saveEntitiesUDToDB builds in bulk. eq.ServiceSchedule must be
			// non-null, or the insert throws and the whole save rolls back.
			db.execSQL(ServiceSchedule.getDeleteByEquipmentItemIdSQL(new StringBuilder("("+eq.getOSEquipID()+")")));
			IStatement statementInsertSS = db.createStatement(ServiceSchedule.GetStaticPrepareInsertSQL());				
			statementInsertSS.prepare();
			eq.ServiceSchedule.bindInsertStatement(statementInsertSS);
			statementInsertSS.execute();
			statementInsertSS.close();
			
			db.commitTransaction();

		} catch (Exception e) {
			db.rollbackTransaction();
			SysLog.print("saveEquipmentItem - DatabaseException : " + e.getMessage());
		}

	}

	
	/**
	 * Merges customer custom-field records keyed by customer id. In full-sync mode all rows and
	 * cache entries are marked first, and whatever is still marked at the end is deleted. A cached
	 * copy with dirty above zero gets the partial updateNone path, otherwise a full update;
	 * unknown ids are inserted and cached. After a committed full sync, the cache is rebuilt.
	 */
	public void saveCustomerCFItems(Vector eqList, GlobalController controller, boolean noDeletes) throws Exception {
		try {		
			db.beginTransaction();

			IStatement statementInsert = db.createStatement(CeoCustomerCustomFields.getPrepareInsertSQL());
			statementInsert.prepare();
			IStatement statementUpdate = db.createStatement(CeoCustomerCustomFields.getPrepareUpdateSQL());
			statementUpdate.prepare();

			IStatement statementUpdateNoneNew = db.createStatement(CeoCustomerCustomFields.getPrepareUpdateNoneSQL());
			statementUpdateNoneNew.prepare();
			
			if (noDeletes) {
				db.execSQL(CeoCustomerCustomFields.getMarkForDeletionSQL());
				controller.markCashCustomerCFForDeletion();
			} 
			
			for (int i = 0; i < eqList.size(); i++) {
				CeoCustomerCustomFields newCeo = (CeoCustomerCustomFields) eqList.elementAt(i);

				CeoCustomerCustomFields dbCeo = controller.findCustomerCF(newCeo.getCustomerID());
				if (dbCeo == null) {
					if (DebugVars.isStaging() && logJobRelatedItemsSaveInfo) {
						SysLog.print("Job Related Items: Insert new CustomerCF item "+newCeo.getCustomerID());
					}
					// New records join the cache before the insert, so a later item in this batch
					// with the same customer id finds them and takes an update path.
					controller.getCustomerCFCash().addElement(newCeo);

					newCeo.bindInsertStatement(statementInsert);
					statementInsert.execute();
					statementInsert.reset();
				} else {
					
					// The path follows the cached copy's dirty counter: above zero, only the
					// fields covered by updateNone are applied, both in memory and in the row.
					if (dbCeo.getDirty() > 0) {
						SysLog.print("Job Related Items: Update NONE CustomerCF item "+newCeo.getCustomerID()+" Dirty="+newCeo.getDirty());
						
						dbCeo.updateNone(newCeo);

						CeoCustomerCustomFields.bindUpdateNoneStatement(statementUpdateNoneNew, newCeo);
						statementUpdateNoneNew.execute();
						statementUpdateNoneNew.reset();
					} else {
						
						if (DebugVars.isStaging() && logJobRelatedItemsSaveInfo) {
							SysLog.print("Job Related Items: Update FULL CustomerCF item "+newCeo.getCustomerID());
						}						
						
						dbCeo.update(newCeo);

						CeoCustomerCustomFields.bindUpdateStatement(statementUpdate, newCeo);
						statementUpdate.execute();
						statementUpdate.reset();
					}
				}
			}

			if (statementInsert != null)
				statementInsert.close();
			if (statementUpdate != null)
				statementUpdate.close();
			if (statementUpdateNoneNew != null)
				statementUpdateNoneNew.close();

			// The purge runs after the statements are closed and before the commit, so it belongs
			// to the same transaction as the merge.
			if (noDeletes) {
				db.execSQL(CeoCustomerCustomFields.getMarkedForDeletionDeleteSQL());
				controller.deleteCashCustomerCFMarkedForDeletion();
			}

			db.commitTransaction();
			
			// The cache is rebuilt only after the commit, so it is filled from committed rows.
			if (noDeletes) {
				controller.recashCustomerCF();
			}

			if (DebugVars.isStaging() && logJobRelatedItemsSaveInfo) {
				SysLog.print("Job Related Items: Saved CustomerCF total items: " + eqList.size());				
			}

		} catch (Exception e) {
			db.rollbackTransaction();
			SysLog.print("saveCustomerCFItems - DatabaseException : " + e.getMessage());
		}

	}

	/**
	 * Writes each custom field through the SB360 statement, using bindInsert360Statement, in one
	 * transaction. The statement is prepared before the try, so a prepare failure reaches the
	 * caller, while a row failure rolls back and is only logged.
	 */
	public void saveCustomerSB360CFItems(Vector eqList) throws Exception {		
		IStatement statementUpdate = db.createStatement(CustomField.getPrepareSB360UpdateSQL());
		statementUpdate.prepare();
		
		try {		
			db.beginTransaction();

			for (int i = 0; i < eqList.size(); i++) {
				CustomField cf = (CustomField) eqList.elementAt(i);
				cf.bindInsert360Statement(statementUpdate);
				statementUpdate.execute();
				statementUpdate.reset();
			}			
			
			db.commitTransaction();
			
		} catch (Exception e) {
			db.rollbackTransaction();
			SysLog.print("saveCustomerCFItems - DatabaseException : " + e.getMessage());
		}

	}	
	
	
	/**
	 * Same mark, merge and purge scheme as saveCustomerCFItems, keyed by customer id, for customer
	 * notes; after a committed full sync the cache is rebuilt with recashCustomerNotes.
	 */
	public void saveCustomerNotesItems(Vector eqList, GlobalController controller, boolean noDeletes) throws Exception {
		try {		
			db.beginTransaction();

			IStatement statementInsert = db.createStatement(CeoCustomerNotes.getPrepareInsertSQL());
			statementInsert.prepare();
			IStatement statementUpdate = db.createStatement(CeoCustomerNotes.getPrepareUpdateSQL());
			statementUpdate.prepare();

			IStatement statementUpdateNoneNew = db.createStatement(CeoCustomerNotes.getPrepareUpdateNoneSQL());
			statementUpdateNoneNew.prepare();
			
			if (noDeletes) {
				db.execSQL(CeoCustomerNotes.getMarkForDeletionSQL());
				controller.markCashCustomerNotesForDeletion();
			} 
			
			for (int i = 0; i < eqList.size(); i++) {
				CeoCustomerNotes newCeo = (CeoCustomerNotes) eqList.elementAt(i);

				CeoCustomerNotes dbCeo = controller.findCustomerNotes(newCeo.getCustomerID());
				if (dbCeo == null) {
					if (DebugVars.isStaging() && logJobRelatedItemsSaveInfo) {
						SysLog.print("Job Related Items: Insert new CustomerNotes item "+newCeo.getCustomerID());
					}
					controller.getCustomerNotesCash().addElement(newCeo);

					newCeo.bindInsertStatement(statementInsert);
					statementInsert.execute();
					statementInsert.reset();
				} else {
					
					if (dbCeo.getDirty() > 0) {
						SysLog.print("Job Related Items: Update NONE CustomerNotes item "+newCeo.getCustomerID()+" Dirty="+newCeo.getDirty());
						
						dbCeo.updateNone(newCeo);
						
						CeoCustomerNotes.bindUpdateNoneStatement(statementUpdateNoneNew, newCeo);
						statementUpdateNoneNew.execute();
						statementUpdateNoneNew.reset();
					} else {
						
						if (DebugVars.isStaging() && logJobRelatedItemsSaveInfo) {
							SysLog.print("Job Related Items: Update FULL CustomerNotes item "+newCeo.getCustomerID());
						}						
						
						dbCeo.update(newCeo);
						
						CeoCustomerNotes.bindUpdateStatement(statementUpdate, newCeo);
						statementUpdate.execute();
						statementUpdate.reset();
					}
				}
			}

			if (statementInsert != null)
				statementInsert.close();
			if (statementUpdate != null)
				statementUpdate.close();
			if (statementUpdateNoneNew != null)
				statementUpdateNoneNew.close();

			if (noDeletes) {
				db.execSQL(CeoCustomerNotes.getMarkedForDeletionDeleteSQL());
				controller.deleteCashCustomerNotesMarkedForDeletion();
			}

			db.commitTransaction();
			
			if (noDeletes) {
				controller.recashCustomerNotes();
			}

			if (DebugVars.isStaging() && logJobRelatedItemsSaveInfo) {
				SysLog.print("Job Related Items: Saved CustomerNotes total items: " + eqList.size());				
			}

		} catch (Exception e) {
			db.rollbackTransaction();
			SysLog.print("saveCustomerNotesItems - DatabaseException : " + e.getMessage());
		}

	}

	/**
	 * Same scheme for location notes, keyed by location id instead of customer id, with
	 * recashLocationNotes after a committed full sync.
	 */
	public void saveLocationNotesItems(Vector eqList, GlobalController controller, boolean noDeletes) throws Exception {
		try {		
			db.beginTransaction();

			IStatement statementInsert = db.createStatement(CeoLocationNotes.getPrepareInsertSQL());
			statementInsert.prepare();
			IStatement statementUpdate = db.createStatement(CeoLocationNotes.getPrepareUpdateSQL());
			statementUpdate.prepare();

			IStatement statementUpdateNoneNew = db.createStatement(CeoLocationNotes.getPrepareUpdateNoneSQL());
			statementUpdateNoneNew.prepare();
			
			if (noDeletes) {
				db.execSQL(CeoLocationNotes.getMarkForDeletionSQL());
				controller.markCashLocationNotesForDeletion();
			} 
			
			for (int i = 0; i < eqList.size(); i++) {
				CeoLocationNotes newCeo = (CeoLocationNotes) eqList.elementAt(i);

				CeoLocationNotes dbCeo = controller.findLocationNotes(newCeo.getLocationID());
				if (dbCeo == null) {
					if (DebugVars.isStaging() && logJobRelatedItemsSaveInfo) {
						SysLog.print("Job Related Items: Insert new LocationNotes item "+newCeo.getLocationID());
					}					
					controller.getLocationNotesCash().addElement(newCeo);

					newCeo.bindInsertStatement(statementInsert);
					statementInsert.execute();
					statementInsert.reset();					
				} else {
					
					if (dbCeo.getDirty() > 0) {
						SysLog.print("Job Related Items: Update NONE LocationNotes item "+newCeo.getLocationID()+" Dirty="+newCeo.getDirty());
						
						dbCeo.updateNone(newCeo);
						
						CeoLocationNotes.bindUpdateNoneStatement(statementUpdateNoneNew, newCeo);
						statementUpdateNoneNew.execute();
						statementUpdateNoneNew.reset();
					} else {
						
						if (DebugVars.isStaging() && logJobRelatedItemsSaveInfo) {
							SysLog.print("Job Related Items: Update FULL LocationNotes item "+newCeo.getLocationID());
						}						
						
						dbCeo.update(newCeo);
						
						CeoLocationNotes.bindUpdateStatement(statementUpdate, newCeo);
						statementUpdate.execute();
						statementUpdate.reset();
					}
				}
			}

			if (statementInsert != null)
				statementInsert.close();
			if (statementUpdate != null)
				statementUpdate.close();
			if (statementUpdateNoneNew != null)
				statementUpdateNoneNew.close();

			if (noDeletes) {
				db.execSQL(CeoLocationNotes.getMarkedForDeletionDeleteSQL());
				controller.deleteCashLocationNotesMarkedForDeletion();
			}
			
			db.commitTransaction();
			
			if (noDeletes) {
				controller.recashLocationNotes();
			}
			
			if (DebugVars.isStaging() && logJobRelatedItemsSaveInfo) {
				SysLog.print("Job Related Items: Saved LocationNotes total items: " + eqList.size());				
			}

		} catch (Exception e) {
			db.rollbackTransaction();
			SysLog.print("saveLocationNotesItems - DatabaseException : " + e.getMessage());
		}

	}
	
	/**
	 * Merges location contacts keyed by contact id without any controller cache. Lookups use
	 * locationContactsCache, reloaded from the table after the optional mark step, so it reflects
	 * the rows as they were before this batch was applied.
	 */
	public void saveLocationContactItems(Vector eqList, GlobalController controller, boolean noDeletes) throws Exception {
		try {
			db.beginTransaction();

			IStatement statementInsert = db.createStatement(LocationContact.getPrepareInsertSQL());
			statementInsert.prepare();
			IStatement statementUpdate = db.createStatement(LocationContact.getPrepareUpdateSQL());
			statementUpdate.prepare();

			IStatement statementUpdateNoneNew = db.createStatement(LocationContact.getPrepareUpdateNoneSQL());
			statementUpdateNoneNew.prepare();
			
			if (noDeletes) {
				db.execSQL(LocationContact.getMarkForDeletionSQL());
			} 
			
			// The reload happens inside the transaction, so the dirty counters reflect the table
			// at this moment; a load failure leaves an empty list, which sends every contact down
			// the insert path.
			cacheLocationContacts();
			
			for (int i = 0; i < eqList.size(); i++) {
				LocationContact newCeo = (LocationContact) eqList.elementAt(i);

				LocationContact dbCeo = findLocationContact(newCeo.getContactID());				
				
				if (dbCeo == null) {
					if (DebugVars.isStaging() && logJobRelatedItemsSaveInfo) {
						SysLog.print("Job Related Items: Insert new LocationContact item "+newCeo.getContactID());
					}

					newCeo.bindInsertStatement(statementInsert);
					statementInsert.execute();
					statementInsert.reset();
				} else {
					
					// Unlike the notes saves, no in-memory object is updated here; only the row is
					// written, through either the partial or the full update statement.
					if (dbCeo.getDirty() > 0) {
						SysLog.print("Job Related Items: Update NONE LocationContact item "+newCeo.getContactID()+" Dirty="+newCeo.getDirty());
						
						LocationContact.bindUpdateNoneStatement(statementUpdateNoneNew, newCeo);
						statementUpdateNoneNew.execute();
						statementUpdateNoneNew.reset();
					} else {
						
						if (DebugVars.isStaging() && logJobRelatedItemsSaveInfo) {
							SysLog.print("Job Related Items: Update FULL LocationContact item "+newCeo.getContactID());
						}						
						
						LocationContact.bindUpdateStatement(statementUpdate, newCeo);
						statementUpdate.execute();
						statementUpdate.reset();
					}
				}
			}

			if (statementInsert != null)
				statementInsert.close();
			if (statementUpdate != null)
				statementUpdate.close();
			if (statementUpdateNoneNew != null)
				statementUpdateNoneNew.close();

			if (noDeletes) {
				db.execSQL(LocationContact.getMarkedForDeletionDeleteSQL());
			}
			
			db.commitTransaction();
			
			if (DebugVars.isStaging() && logJobRelatedItemsSaveInfo) {
				SysLog.print("Job Related Items:  Saved LocationContact total items: " + eqList.size());				
			}

		} catch (Exception e) {
			db.rollbackTransaction();
			SysLog.print("saveLocationContactItems - DatabaseException : " + e.getMessage());
		}

	}

	
	/**
	 * Loads every location contact into locationContactsCache; any exception replaces it with an
	 * empty Vector instead of propagating.
	 */
	private void cacheLocationContacts() {
		try {
			locationContactsCache = 
					getEnitiesDB(LocationContact.getSelectAllSQL(), LocationContact.class, null);
		} catch (Exception e) {
			locationContactsCache = new Vector();			
		}		
	}
	
	/**
	 * Read only by findLocationContact; it keeps the last loaded list until the next contact save
	 * reloads it.
	 */
	private Vector locationContactsCache = new Vector();
	
	/**
	 * Linear scan by contact id that returns the first match or null, so n incoming contacts
	 * against m stored ones cost up to n·m comparisons.
	 */
	private LocationContact findLocationContact(long id) {
		for (int i=0; i<locationContactsCache.size(); i++) {
			LocationContact e = (LocationContact)locationContactsCache.elementAt(i);
			if (e.getContactID() == id) {
				return e;
			}
		}
		return null;
	}
	
	
	/**
	 * Makes sure every employee from EmployeeMyTeam has a TimeCardDay row on every day of the
	 * current time-card period. Missing day/employee pairs get an unsubmitted day inserted.
	 * Example: a 7-day period with 3 employees and 15 existing days gives 21 pairs and 6 inserts.
	 * Returns the number created, or 0 after a rollback on error.
	 */
	private int generateMissingDays(GlobalController controller, String tag) throws Exception {		
		
		Vector timePeriod = new Vector();
		Vector dayEmployeePairs = new Vector();				
		
		try {
			Calendar dateFrom = Calendar.getInstance();
			Calendar dateTo = Calendar.getInstance();
			// adjustTCPeriod sets both calendars in place to the period bounds used by the rest of
			// the method.
			controller.getDBHelper().adjustTCPeriod(dateFrom, dateTo);
			Calendar c = DateUtils.produceNewCal(dateFrom);			
			// The loop steps one day at a time while c is not after dateTo, so both bounds are
			// included; a 1-day period yields one entry.
			while (c.compareTo(dateTo) <= 0) {
				timePeriod.add(DateUtils.produceNewCal(c));
				c.add(Calendar.DATE, 1);
			}
			
			Vector employees = getEnitiesDB(EmployeeMyTeam.getSelectSQL(), EmployeeMyTeam.class, null);
			
			Vector timeCardDaysDB = getEnitiesDB(TimeCardDay.getSelectSQL(dateFrom,dateTo), TimeCardDay.class, null);						
			for (int i=0; i<timeCardDaysDB.size();i++) {
				TimeCardDay td = (TimeCardDay)timeCardDaysDB.elementAt(i);
				if (!isDayEmployeeInArray(td.getTimeCardDate(), td.getEmployeeId(), dayEmployeePairs)) {
					addToDayEmployeeArray(td.getTimeCardDate(), td.getEmployeeId(), dayEmployeePairs);
				}
			}
			
			int daysCreated = 0;
				
			db.beginTransaction();						
			IStatement statementInsertTimeCardDay = db.createStatement(TimeCardDay.getPrepareInsertSQL());
			statementInsertTimeCardDay.prepare();
			
			for (int i=0; i<employees.size();i++) {
				EmployeeMyTeam e = (EmployeeMyTeam)employees.elementAt(i);
				
				for (int k=0; k<timePeriod.size();k++) {
					Calendar c1 = (Calendar)timePeriod.elementAt(k);
												
					// Each pair is recorded right after its insert, so an employee listed twice in
					// EmployeeMyTeam does not get a second row for the same day.
					if (!isDayEmployeeInArray(c1, e.getEmployeeID(), dayEmployeePairs)) {
						// generate new day
						TimeCardDay t = new TimeCardDay(true);
						t.setSubmited(0);
						t.setEmployeeId(e.getEmployeeID());
						t.setTimeCardDate(c1);
						t.bindInsertStatement(statementInsertTimeCardDay);
						statementInsertTimeCardDay.execute();										
						statementInsertTimeCardDay.reset();

						SysLog.print("TC ::generateMissingDays:: "+tag+" Generated Empl #"+t.getEmployeeId()+" Date "+DateUtils.formatISO8601Date(t.getTimeCardDate()));							
						
						daysCreated++;
						addToDayEmployeeArray(c1, e.getEmployeeID(), dayEmployeePairs);
					}
				}		
			}
			
			SysLog.print("TC ::generateMissingDays:: "+tag+" Days generated:"+daysCreated);							

			if (statementInsertTimeCardDay != null) statementInsertTimeCardDay.close();					
			
			db.commitTransaction();	

			return daysCreated;
			
		} catch (Exception e) {
			db.rollbackTransaction();
			SysLog.print("generateMissingDays - DatabaseException : " + e.getMessage());			
			e.printStackTrace();
		} finally {			
		}
		
		return 0;
	}
	
	/**
	 * Replaces server time-card blocks day by day. Blocks on days with pending time-card uploads
	 * are dropped first. Days containing a server block (id above zero) are not gap-filled, while
	 * other days get auto blocks for their gaps. In one transaction, each non-dirty day loses its
	 * stored blocks once, gets a TimeCardDay row if missing, and receives the incoming blocks.
	 * Missing days and old-row cleanup follow outside that transaction.
	 */
	public void saveTimeCards(Vector timeCards, GlobalController controller, boolean clearAll) throws Exception {
		
		Vector recentPendingUploadsDayEmployeePairs = new Vector();
		Vector daysProcessed_DeleteAll = new Vector();
		Vector dayEmployeePairs = new Vector();
		Vector gapFilledDays = new Vector();
		Vector additionallTimeCardBlocks = new Vector();
		
		try {		
					
			Calendar dateFrom = Calendar.getInstance();
			Calendar dateTo = Calendar.getInstance();
			controller.getDBHelper().adjustTCPeriod(dateFrom, dateTo);			
			
			Vector timeCardDaysDB = getEnitiesDB(TimeCardDay.getSelectSQL(dateFrom,dateTo), TimeCardDay.class, null);
			
			// Mark days that have pending uploads
			
			Vector uploadTCOperations = getEnitiesDB(Upload.getTCOperationsSelectSQL(), Upload.class, null);
			
			// Each pending time-card upload contributes its extra date and extra int as a
			// day/employee pair; blocks on those pairs are removed below, so those days keep their
			// local blocks.
			for (int i=0; i<uploadTCOperations.size(); i++) {
				Upload u = (Upload)uploadTCOperations.elementAt(i);
				Calendar timeBlockDate = u.getExtraDate();
				long emloyeeId = u.getExtraInt();
				
				if (!isDayEmployeeInArray(timeBlockDate, emloyeeId, recentPendingUploadsDayEmployeePairs)) {
					addToDayEmployeeArray(timeBlockDate, emloyeeId, recentPendingUploadsDayEmployeePairs);
					
					SysLog.print("TC ::SaveTimeCards:: A day "+DateUtils.formatISO8601Date(timeBlockDate)+" for employee "+emloyeeId+" will not be updated because pending upload exists");
				}
			}
			
			int removedTCB = 0;
			
			for (int i=0; i<timeCards.size();i++) {
				TimeCardBlock t = (TimeCardBlock)timeCards.elementAt(i);
				// deleteMarker is recomputed for every block, so a value it carried before this
				// call does not survive.
				t.deleteMarker = isDayEmployeeInArray(t.getTimeBlockDate(), t.getEmployeeId(), recentPendingUploadsDayEmployeePairs);
			}
			
			// After each removal the scan restarts from index 0, because removeElement shifts the
			// later items. With n marked blocks this is about n² visits in the worst case.
			int ii = 0;
			while (ii < timeCards.size()) {
				TimeCardBlock t = (TimeCardBlock)timeCards.elementAt(ii);
				ii++;
			 	if (t.deleteMarker) {
					timeCards.removeElement(t);
					removedTCB++;					
					ii = 0;
			 	}
			}
			
			for (int i=0; i<timeCards.size();i++) {
				TimeCardBlock t = (TimeCardBlock)timeCards.elementAt(i);
				
				Calendar tBlockDate = t.getTimeBlockDate();
				long tEmployee = t.getEmployeeId();
				
				// One block with a positive id is enough to exempt its whole day from gap filling.
				if (t.getTimeBlockId()>0) {
					if (!isDayEmployeeInArray(tBlockDate, tEmployee, dayEmployeePairs)) {
						addToDayEmployeeArray(tBlockDate, tEmployee, dayEmployeePairs);
						
						SysLog.print("TC ::SaveTimeCards:: A day "+DateUtils.formatISO8601Date(tBlockDate)+" for employee "+tEmployee+" gaps will not be filled with auto blocks");
					}
				}				
			}			
			
			for (int i=0; i<timeCards.size();i++) {
				TimeCardBlock t = (TimeCardBlock)timeCards.elementAt(i);
				
				Calendar tBlockDate = t.getTimeBlockDate();
				long tEmployee = t.getEmployeeId();
				
				boolean daysProcessed_DFPool = isDayEmployeeInArray(tBlockDate, tEmployee, gapFilledDays);
				boolean daysProcessed_DSPool = isDayEmployeeInArray(tBlockDate, tEmployee, dayEmployeePairs);
				
				// gapFilledDays makes fillGaps run once per day/employee, even though every block
				// of that day passes through this loop.
				if (!daysProcessed_DFPool && !daysProcessed_DSPool) {
					fillGaps(tBlockDate, tEmployee, timeCards, additionallTimeCardBlocks, controller);
					addToDayEmployeeArray(tBlockDate, tEmployee, gapFilledDays);
				}				
			}			
			
			// Generated blocks are appended only after gap detection is done, so fillGaps sees
			// only incoming blocks and never another auto block.
			for (int i=0; i<additionallTimeCardBlocks.size(); i++) {
				TimeCardBlock auto = (TimeCardBlock)additionallTimeCardBlocks.elementAt(i);							
				timeCards.addElement(auto);				
			}

			// Read once per call; together with tmpIdDelta it numbers every block that still lacks
			// an id.
			int tmpId = DateUtils.getTimeAsInt();
			
			db.beginTransaction();			
			
			IStatement statementInsertTimeCardBlock = db.createStatement(TimeCardBlock.getPrepareInsertSQL());
			statementInsertTimeCardBlock.prepare();
			
			IStatement statementDeleteTimeCardBlocks = db.createStatement(TimeCardBlock.getPreparedDeleteSQL());
			statementDeleteTimeCardBlocks.prepare();
			
			IStatement statementInsertTimeCardDay = db.createStatement(TimeCardDay.getPrepareInsertSQL());
			statementInsertTimeCardDay.prepare();
			
			int skipped = 0;
			int total = timeCards.size();
			int length = 0;
			int daysCreated = 0;
			int tmpIdDelta = 0;
			
			for (int i=0; i<total; i++) {
				TimeCardBlock t = (TimeCardBlock)timeCards.elementAt(i);
				
				Calendar tdate = t.getTimeBlockDate();
				long employeeId = t.getEmployeeId();			
				
				// A day whose stored TimeCardDay has dirty above zero is skipped entirely, keeping
				// its local blocks; a day with no stored row counts as not dirty.
				if (!isTimeCardDayDirty(tdate, employeeId, timeCardDaysDB)) {
					
					// A day's stored blocks are deleted on its first incoming block, and the pair
					// is recorded so later blocks of that day only insert; the list size is the
					// "Day blocks deleted" figure in the log.
					if (!isDayEmployeeInArray(tdate, employeeId, daysProcessed_DeleteAll)) {
                          TimeCardBlock.bindDeleteSQLStatement(statementDeleteTimeCardBlocks, tdate, employeeId);
                          statementDeleteTimeCardBlocks.execute();
                          statementDeleteTimeCardBlocks.reset();                          
                          daysProcessed_DeleteAll.add(DateUtils.formatISO8601Date(tdate)+"#"+employeeId);
                    }					

					// A newly created day is appended to timeCardDaysDB, so the next block of the
					// same day finds it and no second row is made.
					if (!isTimeCardDayOnDB(tdate, employeeId, timeCardDaysDB)) {
						TimeCardDay t1 = new TimeCardDay(true);
						t1.setSubmited(0);
						t1.setEmployeeId(employeeId);
						t1.setTimeCardDate(tdate);
						t1.bindInsertStatement(statementInsertTimeCardDay);
						statementInsertTimeCardDay.execute();										
						statementInsertTimeCardDay.reset();
						
						timeCardDaysDB.add(t1);
						
						daysCreated++;
					}	

					// Example: tmpId 500 gives the first block with id 0 or below the id -500 and
					// the next one -501, keeping them negative and distinct from server ids.
					if (t.getTimeBlockId() <= 0) {
						t.setTimeBlockId((tmpId+tmpIdDelta) * -1);
						tmpIdDelta++;
					}
					
					t.bindInsertStatement(statementInsertTimeCardBlock);
					statementInsertTimeCardBlock.execute();										
					statementInsertTimeCardBlock.reset();
					length++;
				} else {
					// Skipped blocks still count toward total, so the log always shows total =
					// inserted + skipped.
					skipped++;
				}
				
				
			}
			
			SysLog.print("TC ::SaveTimeCards:: Blocks: " + total+"; inserted: "+length+"; skiped: "+skipped+"; Removed because of dirty uploads: "+removedTCB+". Days created: "+daysCreated+". Day blocks deleted:"+daysProcessed_DeleteAll.size());
			
			if (statementInsertTimeCardBlock != null) statementInsertTimeCardBlock.close();
			if (statementDeleteTimeCardBlocks != null) statementDeleteTimeCardBlocks.close();			
			if (statementInsertTimeCardDay != null) statementInsertTimeCardDay.close();
						
			db.commitTransaction();
		}catch(Exception ex){
			db.rollbackTransaction();
			SysLog.print("saveTimeCards - DatabaseException : "+ex.getMessage());
			ex.printStackTrace();
		} finally {		}		
		
		// Runs after the block transaction, whether it committed or rolled back, so days without
		// blocks still get a row.
		generateMissingDays(controller, "After:saveTimeCards");
		
		// Old TC cleanup
		
		try {
			
			String sql_01 = TimeCardDay.getClearOld();
			String sql_02 = TimeCardBlock.getClearOld();
			String sql_03 = TimeCardBlockTemp.getCleanSQL();		
			
			// Each cleanup statement has its DELETE keyword swapped for SELECT COUNT(*), so the
			// same filter yields the number of rows about to be removed; that number is logged
			// before the statement runs.
			String sql_01_fmt = sql_01.replace("DELETE", "SELECT COUNT(*) as qq ");
			String sql_02_fmt = sql_02.replace("DELETE", "SELECT COUNT(*) as qq ");
			String sql_03_fmt = sql_03.replace("DELETE", "SELECT COUNT(*) as qq ");
			
			int old_01 = this.getTableRecordCount(sql_01_fmt);
			int old_02 = this.getTableRecordCount(sql_02_fmt);
			int old_03 = this.getTableRecordCount(sql_03_fmt);
			
			SysLog.print("saveTimeCards Old TimeCardDay: "+old_01);
			SysLog.print("saveTimeCards Old TimeCardBlock: "+old_02);
			SysLog.print("saveTimeCards Old TimeCardBlockTemp: "+old_03);		
			
			// Each cleanup runs in its own transaction through executePlainSQL; the first failure
			// stops the remaining ones and is only logged.
			this.executePlainSQL(sql_01);
			this.executePlainSQL(sql_02);
			this.executePlainSQL(sql_03);
		} catch (Exception e) {
			SysLog.print("saveTimeCards error in clean old: "+e.getMessage());
		}
		
	}

	/**
	 * Finds the stored day by employee and exact Calendar comparison. compareTo compares instants,
	 * so stored and incoming dates must carry the same time of day to match. A day not found is
	 * reported as not dirty.
	 */
	private boolean isTimeCardDayDirty(Calendar day, long employeeId, Vector timeCardDays) {
		if (timeCardDays == null) return false;
		for (int i=0; i<timeCardDays.size(); i++) {
			TimeCardDay td = (TimeCardDay)timeCardDays.elementAt(i);
			if (employeeId == td.getEmployeeId() && day.compareTo(td.getTimeCardDate()) == 0) {
				return td.getDirty()>0? true:false;
			}
		}
		return false;
	}	
	
	/**
	 * Uses the same match rule as isTimeCardDayDirty and reports only whether such a row exists.
	 */
	private boolean isTimeCardDayOnDB(Calendar day, long employeeId, Vector timeCardDays) {
		if (timeCardDays == null) return false;
		for (int i=0; i<timeCardDays.size(); i++) {
			TimeCardDay td = (TimeCardDay)timeCardDays.elementAt(i);
			if (employeeId == td.getEmployeeId() && day.compareTo(td.getTimeCardDate()) == 0) {
				return true;
			}
		}
		return false;
	}	
	
    
    /**
     * Each pair is a string made from the formatted date and the employee id joined by "#"; lookup
     * is a linear string comparison, and a null array counts as empty.
     */
    private boolean isDayEmployeeInArray(Calendar d, long e, Vector array) {
            if (array == null) return false;
            String test = DateUtils.formatISO8601Date(d)+"#"+e;
            for (int i=0; i<array.size(); i++) {
                    String pair = (String)array.elementAt(i);
                    if (StringUtilis.strEqual(test,pair)) {
                            return true;
                    }
            }
            return false;
    }	
    
    /**
     * Appends without checking for duplicates; callers test with isDayEmployeeInArray first
     * wherever uniqueness matters.
     */
    private void addToDayEmployeeArray(Calendar d, long e, Vector array) {
    	array.add(DateUtils.formatISO8601Date(d)+"#"+e);
    }
    
    /**
     * Creates auto blocks for gaps of at least one minute in one employee's day. Each block's
     * start point (its in time for top-parent types, otherwise its out time) is compared with the
     * next block's in time. After the last block, if a top-parent block was seen, the gap from the
     * last out time to that top-parent block's out time is filled too.
     */
    private void fillGaps(Calendar day, long employeeId, Vector timeCardBlocks, Vector additionallTimeCardBlocks, GlobalController controller) {
    	    	
    	if (timeCardBlocks == null)
    		return;
    	
    	Vector dayBlocks = new Vector();
    	
    	for (int i=0; i<timeCardBlocks.size();i++) {
    		TimeCardBlock t = (TimeCardBlock)timeCardBlocks.elementAt(i);
    		if (t.getEmployeeId() == employeeId && t.getTimeBlockDate().compareTo(day)==0)
    			dayBlocks.addElement(t);
    	}
    	
    	// SortTimeCardsByDate orders the day's blocks, and each gap below is measured from one
    	// block to the next one in that order.
    	controller.getAppController().SortTimeCardsByDate(dayBlocks);
    	
    	long durationMS = 0;
    	
    	Calendar lastBreakIn = null;
    	
    	TimeCardBlock next;
    	TimeCardBlock current;
    	
    	Calendar dt_current_start;
    	
    	Calendar dt_next_start;
    	
    	int tmpId = DateUtils.getTimeAsInt();
    	int tmpDeltaId = 0;
    	
    	for (int i=0; i<dayBlocks.size(); i++) {
    		current = (TimeCardBlock)dayBlocks.elementAt(i);
    		
    		if ((i+1)<dayBlocks.size()) {
    			next = (TimeCardBlock)dayBlocks.elementAt(i+1);
    		} else {    			
    			next = null;
    		}
    		
    		// For a top-parent block, the gap start is its in time, and its out time is remembered
    		// in lastBreakIn; for any other block, the gap start is its out time.
    		boolean topParentType = GlobalController.PrefNames.TCIsTopParentType(current.getParentType());
    		
    		if (topParentType) {
    			lastBreakIn = DateUtils.produceNewCal(current.getDateTimeOut());
    		}
    		
    		dt_current_start = DateUtils.produceNewCal(current.getDateTimeOut());
    		
    		if (topParentType) {
    			dt_current_start = DateUtils.produceNewCal(current.getDateTimeIn());
    		}
    		
    		
    		if (next!=null) {
    			dt_next_start =  DateUtils.produceNewCal(next.getDateTimeIn());
    		} else {
    			dt_next_start = null;
    		}
    		
    		boolean doInsert = false;
    		
    		// Example: a gap start of 10:00 and a next in time of 10:05 give 300000 ms, which
    		// reaches the 60000 ms threshold, so a 5-minute block starting at 10:00 is produced. A
    		// 30-second or negative gap produces nothing.
    		if (dt_current_start!=null && dt_next_start!=null) {
    			durationMS = dt_next_start.getTimeInMillis()-dt_current_start.getTimeInMillis();
    			if (durationMS>= 60*1000) {
    				doInsert = true;
    			}
    		}
    		    		
    		if (doInsert) {
    			// Each produced block gets the next id -(tmpId + tmpDeltaId), and tmpId is read
    			// afresh on every fillGaps call.
    			TimeCardBlock t4 = controller.produceNewBlock((tmpId+tmpDeltaId)*-1, employeeId, day, dt_current_start, durationMS);    			
    			additionallTimeCardBlocks.add(t4);
    			tmpDeltaId++;
    		}
    		
    		// For the final block, the gap runs from its out time to lastBreakIn. Example:
    		// lastBreakIn 17:00 and a last out time of 16:30 give 1800000 ms, so a 30-minute
    		// filler starting at 16:30 is added.
    		if ((i+1)==dayBlocks.size())
    		{
    			doInsert = false;
    			if (lastBreakIn!=null) {
    				durationMS = lastBreakIn.getTimeInMillis()-current.getDateTimeOut().getTimeInMillis();
    				if (durationMS>= 60*1000) {
    					doInsert = true;
    				}
    			}
    			
    			if (doInsert)
    			{
    				TimeCardBlock t5 = controller.produceNewBlock((tmpId+tmpDeltaId)*-1, employeeId, day, current.getDateTimeOut(), durationMS);
    				additionallTimeCardBlocks.add(t5);
    				tmpDeltaId++;
    			}
    		}
    	}
    	
    }	
	
	/**
	 * Inserts or updates one form header depending on update, in its own transaction, with both
	 * statements prepared whichever one is used. A failure rolls back silently, with nothing
	 * logged or rethrown.
	 */
	public void saveFormDataH(FormsDataH fh, boolean update) throws Exception {

		try {
			db.beginTransaction();

			IStatement statementInsert = db.createStatement(FormsDataH.getPrepareInsertSQL());
			statementInsert.prepare();
			IStatement statementUpdate = db.createStatement(FormsDataH.getPrepareUpdateSQL());
			statementUpdate.prepare();

			if (!update) {
				fh.bindInsertStatement(statementInsert);
				statementInsert.execute();
				statementInsert.reset();
			} else {
				FormsDataH.bindUpdateStatement(statementUpdate, fh);
				statementUpdate.execute();
				statementUpdate.reset();
			}

			if (statementInsert != null)
				statementInsert.close();
			if (statementUpdate != null)
				statementUpdate.close();

			db.commitTransaction();

		} catch (Exception e) {
			db.rollbackTransaction();
		} finally {
		}
	}
	
	/**
	 * Builds the visibility update for the child forms of pFormNumber under the given job and runs
	 * it; every exception is swallowed.
	 */
	public void setChildFormVisible(long pFormNumber, String jobNumText, boolean visible){
		try{
			String sql = FormsDataH.getSetChildVisibleSQL(pFormNumber, jobNumText, visible);
			this.executePlainSQL(sql);
		}catch(Exception e){}
	}
	
	/**
	 * Deletes the form header row by number and swallows errors; field rows are removed separately
	 * through deleteFormDataD.
	 */
	public void deleteFormDataH(long formNumber, GlobalController controller) {
		try{
			String sql = FormsDataH.getDeleteSQL(formNumber);
			this.executePlainSQL(sql);
		}catch(Exception e){}
	}
	
	/**
	 * Deletes every field row belonging to the header number; errors are swallowed.
	 */
	public void deleteFormDataD(long formNumber, GlobalController controller){
		try{
	
			String sql = FormsDataD.getDeleteByHIDSQL(formNumber);
			this.executePlainSQL(sql);
		}catch(Exception e){}
	}
	
	public void deleteFormDataD(long formNumber, String field_id, GlobalController controller){
		try{
			String sql = FormsDataD.getDeleteByFieldIdSQL(formNumber, field_id);
			// The field leaves the cached form before its row is deleted; a form missing from the
			// cache throws here, before any SQL, and nothing is deleted.
			controller.findForm(formNumber).removeField(field_id);
			this.executePlainSQL(sql);
		}catch(Exception e){}
	}
	
	/**
	 * Upserts one form field by field id within its header, and the cached header decides which
	 * path runs, not the table. A new field is appended to the header's fields and inserted; an
	 * existing one is updated in memory and in its row.
	 */
	public void saveFormDataD(FormsDataD fd, GlobalController controller)
			throws Exception {

		try {
			db.beginTransaction();

			IStatement statementInsert = db.createStatement(FormsDataD.getPrepareInsertSQL());
			statementInsert.prepare();
			IStatement statementUpdate = db.createStatement(FormsDataD.getPrepareUpdateSQL());
			statementUpdate.prepare();

			// The header must be cached; otherwise h is null, the next line throws, and the
			// transaction rolls back without any log.
			FormsDataH h = controller.findForm(fd.getHID());
			FormsDataD dbDCash = h.findField(fd.getFieldId());
			
			if (dbDCash == null) {
				h.fields.addElement(fd);

				fd.bindInsertStatement(statementInsert);
				statementInsert.execute();
				statementInsert.reset();
			} else {
				dbDCash.update(fd);

				FormsDataD.bindUpdateStatement(statementUpdate, fd);
				statementUpdate.execute();
				statementUpdate.reset();
			}

			if (statementInsert != null)
				statementInsert.close();
			if (statementUpdate != null)
				statementUpdate.close();

			db.commitTransaction();

		} catch (Exception e) {
			db.rollbackTransaction();
		} finally {
		}
	}

	
	/**
	 * Returns the platform Cursor as it is; the caller owns it and must close it.
	 */
	public Cursor executeSelectQuery(String sql) {
		return db.getNativeCursor(sql);
	}
	
	
	/**
	 * Builds one entity per row through entityType's public constructor that takes an ICursor, so
	 * every class passed here needs one. Some types load their children per row through recursive
	 * calls. Kit, CeoCustomer, CeoLocation and ServConLine instead collect ids during the scan and
	 * load their children with batched queries after the cursor closes. When cancelled becomes
	 * true, the cursor is closed and an empty Vector is returned, discarding rows already read.
	 */
	public Vector getEnitiesDB(String selectQ, Class entityType, AtomicBoolean cancelled) throws Exception {
		Vector arlList = new Vector();
		try {
			ICursor dbc;
			// The id list starts from a fixed seed, so it always holds at least one entry; each
			// collected id is appended after a comma, so two kits 4 and 9 add ",4,9".
			String ids = "-123";
			dbc = db.getCursor(selectQ);
			Constructor<IEntity> con = entityType.getConstructor(ICursor.class);
			
			while (dbc.next()) {
									
				if (cancelled != null && cancelled.get() == true) {
					dbc.close();
					return new Vector();
				}
				
				IEntity e = con.newInstance(new Object[] {dbc});

				if (StringUtilis.isClass(Kit.class, entityType)) {
					ids+=","+((Kit)e).getKitID();
				}
				
				if (StringUtilis.isClass(CustomField.class, entityType)) {
					CustomField cf = (CustomField)e;						
					// Values are loaded per field, keyed by the field id and its parent id, so
					// reading n custom fields costs n extra queries.
					cf.CustomFieldValues = (Vector<CustomFieldValue>)getEnitiesDB(CustomFieldValue.getSelectSQL(cf.getID(), cf.getParentId()),
							CustomFieldValue.class,null);
				}
				
				if (StringUtilis.isClass(CustomerCustomField.class, entityType)) {
					CustomerCustomField customerCustomField = (CustomerCustomField)e;						
					customerCustomField.CustomFieldValues = (Vector<CustomerCustomFieldValue>)getEnitiesDB(CustomerCustomFieldValue.getSelectSQL(customerCustomField.getID(), customerCustomField.getCustomerId()),
							CustomerCustomFieldValue.class,null);
				}					

				
				if (StringUtilis.isClass(CeoCustomer.class, entityType)) {
					ids+=","+((CeoCustomer)e).getCustomerID();
				}
				
				// For locations the customer id, not the location id, goes into the list; the
				// contact query after the loop is built from these customer ids.
				if (StringUtilis.isClass(CeoLocation.class, entityType)) {
					ids+=","+((CeoLocation)e).getCustomerID();
				}
				
				if (StringUtilis.isClass(FormsDataH.class, entityType)) {
					FormsDataH a = (FormsDataH)e;
					a.fields = (Vector<FormsDataD>)getEnitiesDB(FormsDataD.getSelectByHIDSQL(a.getHID()), FormsDataD.class, null);
				}
				
				
				if (StringUtilis.isClass(EquipmentStatus.class, entityType)) {
					EquipmentStatus fd = (EquipmentStatus)e;
					fd.Substuses = getEnitiesDB(EquipmentSubstatus.getSelectByStatusIDSQL(fd.getStatusID()), EquipmentSubstatus.class, null);
				}
				
				
				if (StringUtilis.isClass(OrderType.class, entityType)) {
					OrderType fd = (OrderType)e;
					fd.QuestionAssociations = getEnitiesDB(QuestionAssociation.getSelectByParent(fd.getOrderTypeId(), 1), QuestionAssociation.class, null);
				}
				
				
				if (StringUtilis.isClass(ServConLine.class, entityType)) {
					ids+=","+((ServConLine)e).getServConLineId();
				}					
				
				if (StringUtilis.isClass(TaskStatus.class, entityType)) {
					TaskStatus a = (TaskStatus)e;
					a.setSubstatuses(getEnitiesDB(TaskSubstatus.getSelectByStatusId(a.getId()), TaskSubstatus.class, null));
				}					
				
				
				if (StringUtilis.isClass(Product.class, entityType)) {
					Product a = (Product)e;
					a.CustomFields = getEnitiesDB(CustomField.getSelectByTypeAndJobIdSQL(7, a.getID()), CustomField.class, null);						
				}					
				
				if (StringUtilis.isClass(Service.class, entityType)) {
					Service a = (Service)e;
					a.CustomFields = getEnitiesDB(CustomField.getSelectByTypeAndJobIdSQL(7, a.getID()), CustomField.class, null);												
				}
				
				
				if (StringUtilis.isClass(EquipmentItem.class, entityType)) {
					EquipmentItem ei = (EquipmentItem)e;
					
					
					// When no schedule row is found, ei.ServiceSchedule stays as the ICursor
					// constructor left it; getEntityDB logs errors and returns null, so a failure
					// here does not stop the equipment read.
					ServiceSchedule ss = getEntityDB(ServiceSchedule.getSelectByEquipmentItemId(ei.getOSEquipID()), ServiceSchedule.class);
					if (ss!=null)
						ei.ServiceSchedule = ss;
											
				}										
				
				
				if (StringUtilis.isClass(ServiceSchedule.class, entityType)) {
					ServiceSchedule ss = (ServiceSchedule)e;
																	
					// Schedule items and kit instances are loaded by the schedule's equipment item
					// id through getEnityList, which calls back into this method.
					ss.Items = getEnityList(ServiceScheduleItem.class, ServiceScheduleItem.getSelectByEquipmentItemId(ss.getEquipmentItemId()));
					ss.KitInstances = getEnityList(ServiceScheduleKitInstance.class, ServiceScheduleKitInstance.getSelectByEquipmentItemId(ss.getEquipmentItemId()));
											
				}					
				
				
				arlList.addElement(e);
			}
			// The cursor is closed before the batched child queries below, each of which opens its
			// own.
			dbc.close();
			
			// The locations of all loaded customers come from one query, and a Hashtable keyed by
			// customer id attaches each location to its customer. Reading CeoLocation here also
			// fills their contacts, through the branch below.
			if (StringUtilis.isClass(CeoCustomer.class, entityType)) {
				
				Vector locations = getEnitiesDB(CeoLocation.getSelectByIdsSQL(ids), CeoLocation.class, null);
				
				if (!OtherUtils.vempty(locations) && !OtherUtils.vempty(arlList)) {
									
					Hashtable customers = new Hashtable();
					
					for(int i=0; i<arlList.size();i++) {
						CeoCustomer customer = (CeoCustomer)arlList.elementAt(i);
						customers.put(customer.getCustomerID(), customer);
					}
					
					for (int j =0; j<locations.size(); j++) {
						CeoLocation currentLocation = (CeoLocation)locations.elementAt(j);
						// A location whose customer is not in the loaded list gets null from the
						// table; the resulting exception is caught and that location is dropped.
						try {							
							CeoCustomer customer = (CeoCustomer)customers.get(currentLocation.getCustomerID());
							if (customer.Locations == null) customer.Locations = new Vector<CeoLocation>();
							customer.Locations.add(currentLocation);
						} catch(Exception ex) {}
					}
				}
			}
			
			// Each contact goes into both Contacts and AllContacts of the location matching its
			// location id. A second pass then adds every other same-customer location's Contacts
			// to each location's AllContacts. Example: locations L1 and L2 of one customer with
			// contacts {a} and {b} end with L1.AllContacts {a, b} and L2.AllContacts {b, a}.
			if (StringUtilis.isClass(CeoLocation.class, entityType)) {								
				Vector contacts = getEnitiesDB(CeoContact.getSelectAllByCustomerIdsSQL(ids), CeoContact.class, null);				
				if (!OtherUtils.vempty(contacts) && !OtherUtils.vempty(arlList)) {									
					Hashtable locations = new Hashtable();									
					for(int i=0; i<arlList.size();i++) {
						CeoLocation customer = (CeoLocation)arlList.elementAt(i);
						locations.put(customer.getLocationID(), customer);
					}									
					for (int j =0; j<contacts.size(); j++) {
						CeoContact currentContact = (CeoContact)contacts.elementAt(j);
						try {							
							CeoLocation customer = (CeoLocation)locations.get(currentContact.getLocationID());
							if (customer.Contacts == null) customer.Contacts = new Vector<CeoContact>();
							customer.Contacts.add(currentContact);
							
							if (customer.AllContacts == null) customer.AllContacts = new Vector<CeoContact>();
							customer.AllContacts.add(currentContact);
							
						} catch(Exception ex) {}
					}
					
					// This pass compares every pair of loaded locations, so it is quadratic in
					// their number.
					for(int i=0; i<arlList.size();i++) {
						CeoLocation l1 = (CeoLocation)arlList.elementAt(i);

						for (int j=0; j<arlList.size();j++) {
							CeoLocation l2 = (CeoLocation)arlList.elementAt(j);
							if (l1.getLocationID() != l2.getLocationID() && l1.getCustomerID() == l2.getCustomerID()) {
								l1.AllContacts.addAll(l2.Contacts);
							}
						}
						
					}
				}
			}			
			
			// kits stays null when no kits were read, which makes both attach blocks below skip;
			// the product and service queries still run, using only the seed id.
			if (StringUtilis.isClass(Kit.class, entityType)) {
				Hashtable kits = null;
				if (OtherUtils.vempty(arlList)) {
					
				} else {
					kits = new Hashtable();									
					for(int i=0; i<arlList.size();i++) {
						Kit k = (Kit)arlList.elementAt(i);
						kits.put(k.getKitID(), k);
					}					
				}
				
				
				ProductsDBParam kitProductParam = new ProductsDBParam();
				kitProductParam.setKitIds(ids);
				Vector kitProducts = getEnitiesDB(kitProductParam.getSelectSQL(), Product.class, null);
				if (!OtherUtils.vempty(kitProducts) && !OtherUtils.vempty(arlList) && kits!=null) {																				
					for (int j =0; j<kitProducts.size(); j++) {
						Product currentKitProduct = (Product)kitProducts.elementAt(j);
						// A product whose kit id is not among the loaded kits gets null from the
						// table; the exception is caught and the product is dropped.
						try {							
							Kit cKit = (Kit)kits.get(currentKitProduct.getKitID());
							if (cKit.KitProducts == null) cKit.KitProducts = new Vector<Product>();
							cKit.KitProducts.add(currentKitProduct);
						} catch(Exception ex) {}
					}
				}
				
				ServicesDBParam kitServiceParam = new ServicesDBParam();
				kitServiceParam.setKitIds(ids);
				Vector kitServices = getEnitiesDB(kitServiceParam.getSelectSQL(), Service.class, null);
				if (!OtherUtils.vempty(kitServices) && !OtherUtils.vempty(arlList) && kits!=null) {																				
					for (int j =0; j<kitServices.size(); j++) {
						Service currentKitService = (Service)kitServices.elementAt(j);
						try {							
							Kit cKit = (Kit)kits.get(currentKitService.getKitID());
							if (cKit.KitServices == null) cKit.KitServices = new Vector<Service>();
							cKit.KitServices.add(currentKitService);
						} catch(Exception ex) {}
					}
				}
			}
			
			
			// Both child queries run before the emptiness checks; lines keyed by id receive their
			// LinePS and LineEquip rows, and children of lines not in the list are dropped through
			// the caught exception.
			if (StringUtilis.isClass(ServConLine.class, entityType)) {								
				Vector linePS = getEnitiesDB(ServConLinePS.getSelectByServConLineIdsSQL(ids), ServConLinePS.class, null);
				Vector lineEquip = getEnitiesDB(ServConLineEquip.getSelectByServConLineIdsSQL(ids), ServConLineEquip.class, null);
				
				Hashtable lines = null;
				
				if (!OtherUtils.vempty(arlList)) {
					lines = new Hashtable();									
					for(int i=0; i<arlList.size();i++) {
						ServConLine c = (ServConLine)arlList.elementAt(i);
						lines.put(c.getServConLineId(), c);
					}					
				}				
				
				if (!OtherUtils.vempty(linePS) && !OtherUtils.vempty(arlList) && lines!=null) {										
					for (int j =0; j<linePS.size(); j++) {
						ServConLinePS cPS = (ServConLinePS)linePS.elementAt(j);
						try {							
							ServConLine line = (ServConLine)lines.get(cPS.getServConLineId());
							if (line.LinePS == null) line.LinePS = new Vector<ServConLinePS>();
							line.LinePS.add(cPS);
						} catch(Exception ex) {}
					}
				}
				
				if (!OtherUtils.vempty(lineEquip) && !OtherUtils.vempty(arlList) && lines!=null) {										
					for (int j =0; j<lineEquip.size(); j++) {
						ServConLineEquip cEquip = (ServConLineEquip)lineEquip.elementAt(j);
						try {
							ServConLine line = (ServConLine)lines.get(cEquip.getServConLineId());
							if (line.LineEquip == null) line.LineEquip = new Vector<ServConLineEquip>();
							line.LineEquip.add(cEquip);
						} catch(Exception ex) {}
					}
				}				
											
			}			
		} catch (Exception ex) {
			throw new Exception(ex.getMessage());
		}
		return arlList;
	}
	
	/**
	 * Typed wrapper over getEnitiesDB with no cancellation flag.
	 */
	public <T> List<T> getEnityList(Class<T> entityType, String sql) throws Exception {
		return getEnityList(entityType, sql, null);
	}
	
	/**
	 * Copies the untyped Vector into an ArrayList without checking elements against T, so
	 * entityType must match the rows the query returns; a cancelled read gives an empty list.
	 */
	public <T> List<T> getEnityList(Class<T> entityType, String sql, AtomicBoolean cancelled) throws Exception {		
		Vector res = getEnitiesDB(sql, entityType, cancelled);
		List<T> castedList = new ArrayList<T>();
		if (res.size() > 0) {
			castedList.addAll(res);
		}
		return castedList;
	}	
	
	
	
	/**
	 * Returns the first entity the query yields, or null both when there is no row and when the
	 * read throws; errors are only logged.
	 */
	public <T extends IEntity> T getEntityDB(String selectQ, Class<T> entityType){	
		Vector res;
		try {
			res = getEnitiesDB(selectQ, entityType, null);
			if (!OtherUtils.vempty(res)) {				
				return (T)res.elementAt(0);
			}
		} catch (Exception e) {
			String msg = "getEntityDB error:"+e.getMessage();
			SysLog.print(msg);
		}		
		return null;
	}

	/**
	 * Default overload that opens and commits its own transaction.
	 */
	public void saveEntitiesToDB(Vector objList, Class entityType) throws Exception {
		saveEntitiesToDB(objList, entityType, true);
	}
	
	/**
	 * Inserts every element with the insert SQL of entityType, then saves known child collections.
	 * With commitTrn false it relies on the caller's open transaction, and failures are only
	 * logged. The child saves use the default overload, so each one opens its own transaction,
	 * even inside a caller's. Insert errors are never thrown, and they also skip the child saves.
	 */
	public void saveEntitiesToDB(Vector objList, Class entityType, boolean commitTrn) throws Exception {
		
		// Null or empty lists return before any statement is created, which also ends the
		// recursion for elements that have no children.
		if (objList == null) return;
		if (objList.size()==0) return;
		
		boolean error = true;
		
		try {		
			
			try {
				if (commitTrn) {
					db.beginTransaction();	
				}				
				
				// An instance built through the public (boolean) constructor with false supplies
				// the insert SQL, so every type saved here needs that constructor.
				IEntity e2 = (IEntity)entityType.getConstructor(Boolean.TYPE).newInstance(new Object[] {false});
				
				IStatement statementInsert = db.createStatement(e2.GetPrepareInsertSQL());
				statementInsert.prepare();			

				for (int i = 0; i < objList.size(); i++) {
					IEntity e = (IEntity) objList.elementAt(i);
					e.bindInsertStatement(statementInsert);
					statementInsert.execute();
					statementInsert.reset();					
				}

				if (statementInsert != null)
					statementInsert.close();
				
				if (commitTrn) {
					db.commitTransaction();
				}
					
				String typeInfo="";
				// For logging only: the first element's parent type 2, 1 or 3 is shown as JobType,
				// OrderType or Product, and any other value leaves just " of type ".
				if (StringUtilis.isClass(QuestionAssociation.class, entityType) && objList.size()>0) {  
					typeInfo = " of type ";
					try{
						QuestionAssociation d = (QuestionAssociation)objList.elementAt(0);
						
						if (d.getParentType()==2) typeInfo+=" JobType";
						if (d.getParentType()==1) typeInfo+=" OrderType";
						if (d.getParentType()==3) typeInfo+=" Product";						
						
					}catch(Exception ex){						
						typeInfo = ex.getMessage();
					}
				}
				
				if (DebugVars.isStaging()) {
					SysLog.print("DBServ=> Saved " + StringUtilis.getClassName(entityType) + typeInfo+ " total items: " + objList.size());
				}
				error = false;
				
			} catch (Exception ex) {
				if (commitTrn) {
					db.rollbackTransaction();	
				}				
				
				SysLog.print("saveEntitiesToDB "+entityType.toString()+"- DatabaseException : " + ex.getMessage());
			}
		} finally {
			
		}
		
		
		// Child saves run only after the parent inserts succeeded; each nested list is saved on
		// its own, and a null child list returns at once.
		if (!error && StringUtilis.isClass(CustomField.class, entityType)) {
			for (int i1 = 0; i1 < objList.size(); i1++) {
				CustomField d = (CustomField) objList.elementAt(i1);
				saveEntitiesToDB(d.CustomFieldValues, CustomFieldValue.class);				
			}							
		}
		
		
		if (!error && StringUtilis.isClass(CustomerCustomField.class, entityType)) {
			for (int i1 = 0; i1 < objList.size(); i1++) {
				CustomerCustomField d = (CustomerCustomField) objList.elementAt(i1);
				saveEntitiesToDB(d.CustomFieldValues, CustomerCustomFieldValue.class);				
			}							
		}		
		
		if (!error && StringUtilis.isClass(EquipmentStatus.class, entityType)) {
			for (int i1 = 0; i1 < objList.size(); i1++) {
				EquipmentStatus fd = (EquipmentStatus) objList.elementAt(i1);
				saveEntitiesToDB(fd.Substuses, EquipmentSubstatus.class);
			}							
		}		
		
		
		if (!error && StringUtilis.isClass(OrderType.class, entityType)) {
			for (int i1 = 0; i1 < objList.size(); i1++) {
				OrderType fd = (OrderType) objList.elementAt(i1);
				saveEntitiesToDB(fd.QuestionAssociations, QuestionAssociation.class);
			}							
		}
		
		
		if (!error && StringUtilis.isClass(TaskStatus.class, entityType)) {
			for (int i1 = 0; i1 < objList.size(); i1++) {
				TaskStatus fd = (TaskStatus) objList.elementAt(i1);
				// Substatus, schedule item and schedule kit-instance lists are copied into a new
				// Vector because saveEntitiesToDB takes a Vector.
				Vector v = new Vector(fd.getSubstatuses());
				saveEntitiesToDB(v, TaskSubstatus.class);
			}							
		}
		
		if (!error && StringUtilis.isClass(ServiceSchedule.class, entityType)) {
			for (int i1 = 0; i1 < objList.size(); i1++) {
				ServiceSchedule ss = (ServiceSchedule) objList.elementAt(i1);				
				Vector v = new Vector(ss.Items);
				saveEntitiesToDB(v, ServiceScheduleItem.class);				
				v = new Vector(ss.KitInstances);
				saveEntitiesToDB(v, ServiceScheduleKitInstance.class);
			}							
		}		
	}
	
	
	
	/**
	 * Linear search of EntityId rows for serverId; returns false for a null or empty list.
	 */
	public boolean findEntityUDInDb(long serverId, Vector dbList) {
		
		if (OtherUtils.vempty(dbList)) {
			return false;
		}
		
		for (int i=0; i<dbList.size(); i++) {
			EntityId e = (EntityId)dbList.elementAt(i);
			if (e.getId() == serverId) {
				return true;
			}
		}

		return false;
	}	
	
	/**
	 * Joins ids with commas after a leading 0, so ids 5 and 7 give "0,5,7", while an empty or null
	 * list gives "0"; the result is never empty.
	 */
	public String getEntitiesUDIdList(Vector objList) {
		
		if (OtherUtils.vempty(objList)) {
			return "0";
		}
		
		String ln = "0";		
		
		for(int i=0; i<objList.size(); i++) {
			IEntityUD e = (IEntityUD)objList.elementAt(i);
			ln+=","+e.GetId();
		}		
		
		return ln;
	}
	
	
	/**
	 * Return value of saveEntitiesUDToDB: the largest lastChangeMs seen in the batch, and the
	 * value that maximum displaced.
	 */
	public static class UDEntityMSResult {		
		public long maxMS;
		public long secondMaxMS;
	}
	
	/**
	 * Applies a batch of change records to entityType's table. It reads which incoming ids are
	 * already stored, then, within one transaction, deletes records with change type "D", inserts
	 * unknown ids and updates known ones. It also rewrites child rows for products, services,
	 * customers and equipment items. The highest change timestamps are returned even when the
	 * batch fails and is rolled back.
	 */
	public UDEntityMSResult saveEntitiesUDToDB(Vector objList, Class entityType) throws Exception {
		
		int added = 0;
		int updated = 0;
		int deleted = 0;
		int dbItemsFound = 0;
		
		
		// Both start at 1, so an empty batch, or one whose timestamps never exceed 1, returns 1
		// and 1.
		long maxChangeTypeMS = 1;		
		long secondMaxChangeTypeMS = 1;
		
		try {			
			try {
				
				IEntityUD e2 = (IEntityUD)entityType.getConstructor(Boolean.TYPE).newInstance(new Object[] {false});				
				
				String entityName = StringUtilis.getClassName(entityType);
				
				Vector dbItems = new Vector();

				
				// An empty list skips the query and the transaction; only the staging log runs.
				if (OtherUtils.vempty(objList)) {
					
				} else {
					
					// One query fetches which of the incoming ids are already stored, using the
					// "0,..." list from getEntitiesUDIdList.
					dbItems = this.getIdsList(e2.GetSelectIdsSQL(getEntitiesUDIdList(objList)));
					dbItemsFound = dbItems.size();
					
					db.beginTransaction();	
					
					IStatement statementInsert = db.createStatement(e2.GetPrepareInsertSQL());
					statementInsert.prepare();
					IStatement statementUpdate = db.createStatement(e2.GetPrepareUpdateSQL());
					statementUpdate.prepare();
					
					// equipment items marked for deletion are removed in bulk here instead of one by one below
					boolean deletedInBulk = false;
					
					// Equipment items first lose all custom fields, history and service-schedule
					// rows for every incoming id. The id list has the form "(id1,id2,...)", so
					// items 3, 8 and 12 give "(3,8,12)". deletedInBulk then keeps the per-item
					// delete below from running.
					if ((EquipmentItem.class.equals(entityType))  && objList.size()>0) {
						deletedInBulk = true;
						StringBuilder equipmentIds = new StringBuilder("(");						

						equipmentIds.append(((IEntityUD) objList.get(0)).GetId());
						for (int i=1; i<objList.size(); i++) {
							equipmentIds.append(",").append(((IEntityUD) objList.get(i)).GetId());
						}
						
						equipmentIds.append(")");
						
			            executePlainSQL(CustomField.getDeleteByQuipmentItemIdSQL(equipmentIds));
			            executePlainSQL(EquipmentHistory.getDeleteByEquipmentItemIdSQL(equipmentIds));
						
			            executePlainSQL(ServiceSchedule.getDeleteByEquipmentItemIdSQL(equipmentIds));
			            executePlainSQL(ServiceScheduleItem.getDeleteByEquipmentItemIdSQL(equipmentIds));
			            executePlainSQL(ServiceScheduleKitInstance.getDeleteByEquipmentItemIdSQL(equipmentIds));
			            
		                // Only records with change type "D" are gathered for the row delete, while
		                // the child deletes above cover every incoming equipment id.
		                List items = new LinkedList();                
		                for (IEntityUD ge : (Vector<IEntityUD>) objList){
		                    if (ge.getLastChangeType().equals("D")){
		                        items.add(ge);
		                    }
		                }			            
		                
		                if (items.size()>0)
		                {
		                	StringBuilder delIds = new StringBuilder("(");
		                	delIds.append(((IEntityUD)items.get(0)).GetId());
		                	
		                	for (int k=1; k<items.size(); k++) {
		                		delIds.append(",").append(((IEntityUD)items.get(k)).GetId());
		                	}
		                	delIds.append(")");
			                executePlainSQL(EquipmentItem.getDeleteSql(delIds));		                
		                }
					}
					
					// For each item: track the timestamps, clear the child rows of products,
					// customers and services, then delete, insert or update, and finally re-save
					// the children from the incoming object.
					for (int i = 0; i < objList.size(); i++) {
						IEntityUD newEnity = (IEntityUD) objList.elementAt(i);
						long changeTypeMS = newEnity.getLastChangeMs();
						
						// Only a new maximum shifts the old one into second place. Example:
						// timestamps 5, 9, 7 give max 9 and secondMax 5, because 7 does not exceed
						// 9 and is never recorded.
						if (changeTypeMS>maxChangeTypeMS) {
							
							secondMaxChangeTypeMS = maxChangeTypeMS;
							maxChangeTypeMS = newEnity.getLastChangeMs();														
						}
						
						
						// Child rows are cleared for every product, customer and service before
						// the change type is checked, so a deleted record loses them too; Product
						// and Service custom fields are cleared with type code 7 and job id 0.
						if (newEnity instanceof Product) {
							//QuestionAssociation
							executePlainSQL(QuestionAssociation.getDeleteByParent(newEnity.GetId(), 3));						
						}
						
						if (newEnity instanceof CeoCustomer) {
							executePlainSQL(CustomerCustomField.getDeleteByCustomerIdSQL(newEnity.GetId()));
							executePlainSQL(CustomerCustomFieldValue.getDeleteSQL(newEnity.GetId()));
						}
						
						if (newEnity instanceof Product) {
							executePlainSQL(CustomField.getClearByTypeAndParentIdAndJobIdSQL(7,newEnity.GetId(),0));
						}
						
						if (newEnity instanceof Service) {
							executePlainSQL(CustomField.getClearByTypeAndParentIdAndJobIdSQL(7,newEnity.GetId(),0));
						}						
						
						
						if (newEnity.getLastChangeType().equals("D")) {
							if (!deletedInBulk) {
								deleted++;
								if (DebugVars.isStaging()) {
									SysLog.print("EntityUD=> saveEntitiesUDToDB: DELETE " + entityName + " #"+newEnity.getEntityId());
								}
								executePlainSQL(newEnity.GetDeleteSQL());
							}
						} else {
							// The id is added to dbItems after its insert, so a second record with
							// the same id in this batch takes the update path instead of a second
							// insert.
							if (!findEntityUDInDb(newEnity.GetId(), dbItems)) {								
								
								added++;
								dbItems.add(new EntityId(newEnity.GetId()));
								
								newEnity.bindInsertStatement(statementInsert);
								statementInsert.execute();
								statementInsert.reset();
							} else {
								updated++;
								
								if (DebugVars.isStaging()) {
									SysLog.print("EntityUD=> saveEntitiesUDToDB: UPDATE " + entityName + " #"+newEnity.GetId());
								}								
								
								newEnity.BindUpdateStatement(statementUpdate, newEnity);
								statementUpdate.execute();
								statementUpdate.reset();
								
							}
							
							// Children are saved with commitTrn false, so their inserts belong to
							// this method's transaction; they are written after the parent row and
							// after the earlier clear of the same child rows.
							if (newEnity instanceof Product) {
								//QuestionAssociation								
								saveEntitiesToDB(((Product)newEnity).QuestionAssociations, QuestionAssociation.class, false);
							}
							
							if (newEnity instanceof CeoCustomer) {
								saveEntitiesToDB(((CeoCustomer)newEnity).CustomFields, CustomerCustomField.class, false);
							}
							
							if (newEnity instanceof EquipmentItem) {
								saveEntitiesToDB(((EquipmentItem)newEnity).customFields, CustomField.class, false);
								saveEntitiesToDB(((EquipmentItem)newEnity).history, EquipmentHistory.class, false);
								ServiceSchedule ss = ((EquipmentItem)newEnity).ServiceSchedule;
								if (ss!=null) {
									Vector v = new Vector();
									v.add(ss);									
									saveEntitiesToDB(v, ServiceSchedule.class, false);
								}																
							}
							
							if (newEnity instanceof Product) {
								saveEntitiesToDB(((Product)newEnity).CustomFields, CustomField.class, false);
							}
							
							if (newEnity instanceof Service) {
								saveEntitiesToDB(((Service)newEnity).CustomFields, CustomField.class, false);
							}							
						}			
					}

					if (statementInsert != null)
						statementInsert.close();
					if (statementUpdate != null)
						statementUpdate.close();					
					
					db.commitTransaction();
				}
				
				if (DebugVars.isStaging()) {
					SysLog.print("EntityUD=> Saved EntitiesUD of " + entityName + " web items: " + objList.size()+" dbItemsFound: "+dbItemsFound+"; inserted: "+added+"; updated: "+updated+"; deleted: "+deleted);	
				}			
	
			} catch (Exception ex) {
				db.rollbackTransaction();				
				SysLog.print("EntityUD=> saveEntitiesUDToDB - DatabaseException : " + ex.getMessage());
			}
		} finally {
			
		}
		
		// Built after the try, so a rolled-back batch still reports the timestamps gathered before
		// the failure.
		UDEntityMSResult res = new UDEntityMSResult();
		res.maxMS = maxChangeTypeMS;
		res.secondMaxMS = secondMaxChangeTypeMS;
		
		return res;
	}

	/**
	 * Passes straight to IDatabase.updateSQL and returns the affected row count; any exception is
	 * printed and reported as 0 rows.
	 */
	public int executeUpdate(String tableName, ContentValues cv, String whereClause, String [] whereArgs) {
		try{
			return db.updateSQL(tableName, cv, whereClause, whereArgs);
		}catch(Exception e){
			e.printStackTrace();
			return 0;
		}
	}
}
