/*
 * Maps payment tenders recorded against jobs between a database table, JSON and in-memory objects,
 * using the same column-descriptor pattern as the other entities. Rows carry a soft-delete flag
 * and a create-synced flag. Static builders produce SQL to count tenders with negative IDs, swap
 * an ID for a new one, mark rows as synced, total unsynced amounts and find tenders whose job row
 * no longer exists. Objects read from a cursor are marked isOwnRecord, while those read from JSON
 * are not, and the JSON path leaves the flag fields at their initial values.
 */
package com.bradetia.IServiceBridge.data.entity;

import com.bradetia.IServiceBridge.data.Binder;
import com.bradetia.IServiceBridge.data.Endesc;
import com.bradetia.IServiceBridge.data.IEntity;
import com.bradetia.IServiceBridge.iservice.ICursor;
import com.bradetia.IServiceBridge.iservice.IStatement;
import com.bradetia.IServiceBridge.utils.DateUtils;
import com.bradetia.sb.helpers.JSONHelper;

import java.util.Calendar;
import java.util.Vector;

import org.json.JSONObject;

public class Tender extends IEntity {
	// Data definition
	
	public static String DB_TABLE_NAME = "Tender";
		
	/**
	 * RID is the INTEGER PRIMARY KEY and is left out of the insert, so the database assigns it.
	 * Each idx must match the column's position in DB_TABLE_SCHEMA, because the cursor is read by
	 * position.
	 */
	public static Endesc col_RID = new Endesc(0, "RID", "INTEGER PRIMARY KEY");
	public static Endesc col_jobID = new Endesc(1, "jobID", "INTEGER");
	public static Endesc col_tenderID = new Endesc(2, "tenderID", "INTEGER");												
	public static Endesc col_paymentMethod = new Endesc(3, "paymentMethod", "TEXT"); 	
	public static Endesc col_amount = new Endesc(4, "amount", "FLOAT");	
	public static Endesc col_date = new Endesc(5, "date", "DATE");	
	public static Endesc col_estimateId = new Endesc(6, "estimateId",  "INTEGER");
	public static Endesc col_isPartial = new Endesc(7, "isPartial",  "INTEGER");		
	public static Endesc col_transactionId = new Endesc(8, "transactionId",  "TEXT");
	public static Endesc col_isDeleted = new Endesc(9, "isDeleted", "INTEGER");
	public static Endesc col_isCreateSynced = new Endesc(10, "isCreateSynced", "INTEGER");
	
	/**
	 * Set to true by inflateFromCursor and to false by inflateJSON. It is never stored.
	 */
	public boolean isOwnRecord = false;
	
	/**
	 * Creates database schema for this entity 
	 * @return SQL Code for schema creation
	 */
	public static String DB_TABLE_SCHEMA() {
		
		return "CREATE TABLE IF NOT EXISTS '" + DB_TABLE_NAME + "' ( " + "'"
				+ col_RID.name + "' "
				+ col_RID.attr + ",'" + col_jobID.name + "' "
				+ col_jobID.attr + ",'" + col_tenderID.name + "' "
				+ col_tenderID.attr + ",'" + col_paymentMethod.name + "' "
				+ col_paymentMethod.attr + ",'" + col_amount.name+ "' "
				+ col_amount.attr  + ",'" + col_date.name + "' "
				+ col_date.attr + ",'"  + col_estimateId.name + "' "
				+ col_estimateId.attr  + ",'" + col_isPartial.name + "' "
				+ col_isPartial.attr +",'" + col_transactionId.name + "' "
				+ col_transactionId.attr +",'" + col_isDeleted.name +"' "
				+ col_isDeleted.attr + ",'" + col_isCreateSynced.name +"' "
				+ col_isCreateSynced.attr +" )";
	}

	/**
	 * Filled only from a cursor. The JSON path sets it to -1.
	 */
	private int RID;
	private long jobID;
	private String paymentMethod;
	private Double amount = 0.0;
	private Calendar date;
	private long _estimateId;
	private long tenderID;
	private boolean _isPartial= false;
	private String _transactionId = "";
	private boolean _isDeleted = false;
	private boolean _isCreateSynced = false;
	
	public Tender(boolean test) {
	}	

	public Tender(ICursor cursor) {
		inflateFromCursor(cursor);
	}

	public Tender(JSONObject j) {
		inflateJSON(j);
	}

	@Override
	public String GetPrepareInsertSQL() {		
		return getPrepareInsertSQL();
	}
	
	/**
	 * There are ten placeholders, with RID omitted. Positions 1 to 10 in bindInsertStatement and
	 * getPrepareInsertStatementBinders must follow this exact column order.
	 */
	public static String getPrepareInsertSQL() {
		return "INSERT INTO " + DB_TABLE_NAME 
				+ "(" + col_jobID.name + ","
					  + col_tenderID.name + ","
					  + col_paymentMethod.name + ","
					  + col_amount.name + ","
					  + col_date.name + ","
					  + col_estimateId.name + ","
					  + col_isPartial.name + ","
					  + col_transactionId.name+","
					  + col_isDeleted.name + ","
					  + col_isCreateSynced.name 
					  + ") VALUES (?,?,?,?,?,?,?,?,?,?)";

	}
	
	@Override
	public void bindInsertStatement(IStatement statement) {		
		try {
			statement.bindLong(1, getJobID());
			statement.bindLong(2, getTenderID());
			statement.bind(3, getPaymentMethod());
			statement.bind(4, getAmount());
			// The date is stored as ISO 8601 text even though the column is declared DATE.
			// inflateFromCursor parses it back with parseISO8601Date.
			statement.bind(5, DateUtils.formatISO8601Date(getDate()));
			statement.bindLong(6, getEstimateId());
			statement.bind(7, (long) (_isPartial ? 1 : 0));
			statement.bind(8, _transactionId);
			statement.bind(9, (long)(_isDeleted ? 1 : 0));
			statement.bind(10, (long)(_isCreateSynced ? 1 : 0));
		} catch (Exception ex) {
            ex.printStackTrace();
		}		
	}
	
	/**
	 * Carries the same ten values as bindInsertStatement, in the same positions, but collected as
	 * Binder objects in a Vector instead of being bound directly. Longs go through
	 * Binder.fromLong, and the other values use the three-argument constructor.
	 */
	public Vector getPrepareInsertStatementBinders() {
		
		Vector v = new Vector();
		v.addElement(Binder.fromLong(1, getJobID()));
		v.addElement(Binder.fromLong(2, getTenderID()));
		v.addElement(new Binder(3, getPaymentMethod(), 1));
		v.addElement(new Binder(4, getAmount(), 2));
		v.addElement(new Binder(5, DateUtils.formatISO8601Date(getDate()), 1));
		v.addElement(Binder.fromLong(6, getEstimateId()));
		v.addElement(new Binder(7, _isPartial ? 1 : 0, 0));
		v.addElement(new Binder(8, _transactionId, 1));
		v.addElement(new Binder(9, _isDeleted ? 1 : 0, 0));
		v.addElement(new Binder(10, _isCreateSynced ? 1 : 0, 0));
		
		return v;
	}


	@Override
	public void inflateFromCursor(ICursor cursor) {
		try {					
			setRID(cursor.getInteger(col_RID.idx));
			setJobID(cursor.getLong(col_jobID.idx));
			setTenderID(cursor.getLong(col_tenderID.idx));
			setPaymentMethod(cursor.getString(col_paymentMethod.idx));
			setAmount(cursor.getDoubleClass(col_amount.idx));
			setDate(DateUtils.parseISO8601Date(cursor.getString(col_date.idx)));			
			setEstimateId(cursor.getLong(col_estimateId.idx));
			// All three flags are stored as 1 or 0, and any value other than 1 reads as false.
			_isPartial = cursor.getInteger(col_isPartial.idx) == 1;
			_transactionId = cursor.getString(col_transactionId.idx);
			_isDeleted = cursor.getInteger(col_isDeleted.idx) == 1;
			_isCreateSynced = cursor.getInteger(col_isCreateSynced.idx) == 1;
			isOwnRecord = true;
			
		} catch (Exception ex) {
            ex.printStackTrace();
		}
	}
	
	@Override
	public void inflateJSON(JSONObject j){
		
		// JSON carries no RID, so it is set to -1.
		setRID(-1);
		setTenderID(JSONHelper.getOptionalLongValue(j, new String[] {"_tenderID", "TenderId"}, -1L));
		setPaymentMethod(JSONHelper.getOptionalStringValue(j, new String[] {"_paymentMethod", "PaymentMethod"}, ""));
		// When PaymentMethodOrg is present, it overrides the value found under the earlier keys,
		// even if it is an empty string.
		if (j.has("PaymentMethodOrg")) setPaymentMethod(j.optString("PaymentMethodOrg"));
		// The amount is read as text and parsed with Double.valueOf, falling back to "0.0" when
		// both keys are absent. Non-numeric text throws NumberFormatException, and nothing here
		// catches it.
		setAmount(Double.valueOf(JSONHelper.getOptionalStringValue(j, new String[] {"_amount", "Amount"}, "0.0")));
		setDate(DateUtils.parseMSEvilDate(JSONHelper.getOptionalStringValue(j, new String[] {"_dateTendered", "DateTendered"}, "")));
		// With org.json, optLong gives 0 when the key is absent.
		setEstimateId(j.optLong("EstimateId"));
		setJobID(j.optLong("JobId"));
		
		// _isPartial, _transactionId, _isDeleted and _isCreateSynced are not read from JSON. They
		// keep their initial values of false, "", false and false.
		isOwnRecord = false;
	}

	// SQL queries stuff
	
	public String getDeleteSQL() {
		
		// Matches on both job and tender ID. The static overload below matches on tender ID alone,
		// across all jobs.
		return "DELETE FROM " + DB_TABLE_NAME 
				+ " WHERE " + col_jobID.name + "=" + getJobID() + " AND "
				+ col_tenderID.name + "=" + getTenderID();		
	}
	
	public static String getDeleteSQL(long tenderID) {
		
		return "DELETE FROM " + DB_TABLE_NAME 
				+ " WHERE " + col_tenderID.name + "=" + tenderID;
	}

	/**
	 * This is a soft delete: the row stays and isDeleted becomes 1, so getJobTendersOffline with
	 * includeDeleted false hides it.
	 */
	public String getSetDeletedSQL() {

		return "UPDATE " + DB_TABLE_NAME + " SET "
			+ col_isDeleted.name + "=1 WHERE "
			+ col_jobID.name + "=" + getJobID() + " AND "
			+ col_tenderID.name + "=" + getTenderID();
	}
	
	public static String getJobTendersOffline(long jobID, boolean includeDeleted) {
		// When includeDeleted is false, rows with isDeleted=0 are kept. Rows are ordered by the
		// stored date text, descending.
		return "SELECT * FROM " + DB_TABLE_NAME 
				+ " WHERE " + col_jobID.name + "=" + jobID 
				+ (includeDeleted ? "" : " AND "+col_isDeleted.name+"=0")
				+ " ORDER BY " + col_date.name + " DESC";
	}
	
	/**
	 * Counts a job's tenders whose ID is negative. For example, job 5 holding tender IDs -1, -2
	 * and 7 gives CNT 2.
	 */
	public static String getMinusIDCount(long jobID) {
		return "SELECT COUNT(*) AS CNT  FROM " + DB_TABLE_NAME 
				+ " WHERE " + col_jobID.name 
				+ " = " + jobID
				+ " AND " + col_tenderID.name + "<0";				
	}
	
	/**
	 * Renumbers a single tender within one job. For example, jobID 5, oldTenderID -1 and
	 * newTenderID 42 change only the row with job 5 and tender -1.
	 */
	public static String getTempIDUpdateSQL(long jobID, long oldTenderID, long newTenderID) {
		return "UPDATE " + DB_TABLE_NAME
				+ " SET " + col_tenderID.name + " = " + newTenderID 
				+ " WHERE " + col_jobID.name + " = " + jobID
				+ " AND " + col_tenderID.name + " = " + oldTenderID; 
	}
	
	public static String getSetCreateSyncedSQL(long tenderID) {
		return "UPDATE " + DB_TABLE_NAME 
				+ " SET " + col_isCreateSynced.name + "=1" 
				+ " WHERE " + col_tenderID.name + "=" + tenderID;
	}
	
	public static String getById(long id)
	{ 
		return "SELECT * FROM " + DB_TABLE_NAME + " WHERE " 
				+ col_tenderID.name + "=" + id ;
	} 
	
	public static String getCleanSQL()
	{
		// The LEFT JOIN combined with IS NULL keeps only tenders whose jobID has no matching row
		// in the Job table.
		return " SELECT p.* FROM " +  
		DB_TABLE_NAME + " p"  +
		" LEFT JOIN " +  Job.DB_TABLE_NAME + " j ON j." +
		Job.col_jobID.name + " = " + "p."+col_jobID.name +
		" WHERE (j." + Job.col_jobID.name + " IS NULL)";
	}
	
	/**
	 * Moves every tender of job oldId to job newId, with no filter on tender ID.
	 */
	public static String getJobIdUpdateSQL(long newId, long oldId)
	{
		return  "UPDATE " + DB_TABLE_NAME + " SET " +
		col_jobID.name + " = " + newId +
		" WHERE " + col_jobID.name + " = " + oldId;
	}
	
	public static String getJobNotSyncedAmount(long jobID) {
		// Adds up the amounts that are unsynced and not deleted, then subtracts the amounts that
		// are synced and deleted. TOTAL returns 0.0 when no rows match. For example, unsynced
		// amounts of 10 and 5, minus a synced deleted amount of 3, give s = 12.
		return "SELECT (SELECT TOTAL(" + col_amount.name + ") FROM " + DB_TABLE_NAME 
				+ " WHERE " + col_jobID.name + "=" + jobID
				+ " AND " + col_isCreateSynced.name + "=0"
				+ " AND " + col_isDeleted.name + "=0)-(SELECT TOTAL(" + col_amount.name + ") FROM " + DB_TABLE_NAME 
				+ " WHERE " + col_jobID.name + "=" + jobID
				+ " AND " + col_isCreateSynced.name + "=1"
				+ " AND " + col_isDeleted.name + "=1) as s";
	}
	
	public static String getJobPaymentsCount(long jobID) {
		return "SELECT Count(*) as q FROM " + DB_TABLE_NAME 
				+ " WHERE " + col_jobID.name + "=" + jobID 
				+ " AND "+col_isDeleted.name+"=0";
	}
	
	public static String getByTransactionIdSQL(String transactionId) {
		// Single quotes are doubled so the value stays inside the SQL literal
		String escaped = transactionId == null ? null : transactionId.replace("'", "''");
		return "SELECT * FROM " + DB_TABLE_NAME
		        + " WHERE " + col_transactionId.name + "='"+escaped+"'"; 
	}

	// Setters and getters
	
	public String getPaymentMethod() { return paymentMethod; }
	public void setPaymentMethod(String paymentMethod) { this.paymentMethod = paymentMethod;	}
	public Double getAmount() { return amount; }
	public void setAmount(Double amount) { this.amount = amount; }	
	public Calendar getDate() { return date; }
	public void setDate(Calendar date) { this.date = date; }
	public void setJobID(long jobID) { this.jobID = jobID;}
	public long getJobID() {return jobID; }
	public void setRID(int rid) { RID = rid;}
	public int getRID() {return RID; }
	public void setTenderID(long tenderID) { this.tenderID = tenderID; }
	public long getTenderID() { return tenderID; }	
	public long getEstimateId() {return _estimateId; }
	public void setEstimateId(long estimateId){ _estimateId = estimateId;}
	public void setPartial(boolean partial) {_isPartial = partial; }
	public boolean isPartial() { return _isPartial; }
	public void setTransactionId(String transactionId) { _transactionId = transactionId; }
	public String getTransactionId() {return _transactionId; }
	public void setDeleted(boolean deleted) {_isDeleted = deleted;}
	public boolean isDeleted() {return _isDeleted;}
	
	@Override
	public boolean equals(Object o) {
		// Return if same object
		if(o == this) {
			return true;
		}
		
		// Anything other than a Tender throws ClassCastException, and a null argument throws
		// NullPointerException when getTenderID is called.
		Tender t = (Tender)o;
		
		// Equality depends on tenderID alone, so two tenders with the same ID in different jobs
		// are equal.
		return t.getTenderID() == getTenderID();
	}
	
	@Override
	public int hashCode() {
		long id = getTenderID();
		// Folds the 64-bit ID into an int by XORing its high and low halves, the same way
		// Long.hashCode does. This keeps the hash consistent with equals, which also uses only
		// tenderID.
		return (int) (id ^ (id >>> 32));
	}
	
}
