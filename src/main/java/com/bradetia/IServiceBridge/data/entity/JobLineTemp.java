/*
 * Records, for each job, a link between a line ID and a temporary line ID in a three-column table.
 * Rows are built from explicit IDs or from a cursor, then written either through
 * bindInsertStatement or through the Binder list, which use the same 1-based positions. Static
 * builders produce SQL that fills in the line ID for a temporary ID, moves rows to a new job ID,
 * and finds rows whose job no longer exists. getDeleteSQL removes a row only when all three
 * columns match.
 */
package com.bradetia.IServiceBridge.data.entity;

import com.bradetia.IServiceBridge.data.Binder;
import com.bradetia.IServiceBridge.data.Endesc;
import com.bradetia.IServiceBridge.data.IEntity;
import com.bradetia.IServiceBridge.iservice.ICursor;
import com.bradetia.IServiceBridge.iservice.IStatement;

import java.util.Vector;

import org.json.JSONObject;

public class JobLineTemp extends IEntity {
	public static String DB_TABLE_NAME = "JobLineTemp";
	public static Endesc col_jobID = new Endesc(0,"jobID","INTEGER");
	public static Endesc col_lineID = new Endesc(1,"lineID","INTEGER");
	public static Endesc col_lineTempID = new Endesc(2,"lineTempID","INTEGER");
	
	private long jobID = 0;
	private long lineID = 0;
	private long lineTempID = 0;
	
	public static String DB_TABLE_SCHEMA() {
		return "CREATE TABLE IF NOT EXISTS '" + DB_TABLE_NAME + "' (  " + 
														"'" + col_jobID.name + "' " + col_jobID.attr + "," + 
														"'" + col_lineID.name + "' " + col_lineID.attr + "," +
														"'" + col_lineTempID.name + "' " + col_lineTempID.attr +
														" )";
	}
	
	public JobLineTemp(long jobId,long lineId,long templineId){
		 this.jobID = jobId;
		 this.lineID = lineId;
		 this.lineTempID = templineId;
	}
	public JobLineTemp(ICursor cursor) {
		this.inflateFromCursor(cursor);
	}
	public JobLineTemp(JSONObject j) {
		inflateJSON(j);
	}
	public JobLineTemp(JSONObject j,long jobId) {
		this.setJobID(jobId);
		inflateJSON(j);
	}
	public JobLineTemp(boolean m) {
		
	}
	@Override
	public String GetPrepareInsertSQL() {
		return JobLineTemp.getPrepareInsertSQL();
	}
	public static String getPrepareInsertSQL() {
		String str = "INSERT INTO " + DB_TABLE_NAME + "(" + 
		col_jobID.name + "," + 
		col_lineID.name + "," + 
		col_lineTempID.name + 
		") VALUES (?,?,?)";
		
		return str;
	}
	public void bindInsertStatement(IStatement stmt) {
		
		try {
			stmt.bindLong(1, this.getJobID());
			stmt.bindLong(2, this.getLineID());
			stmt.bindLong(3, this.getLineTempID());
		} 
		catch(Exception e) {
			e.printStackTrace();
		}		
	}
	
	/**
	 * Holds the same three values as bindInsertStatement, as Binder objects at positions 1 to 3 in
	 * column order.
	 */
	public Vector getPrepareInsertStatementBinders() {
		Vector Binders = new Vector();
		
		Binders.addElement(Binder.fromLong(1, this.getJobID()));
		Binders.addElement(Binder.fromLong(2, this.getLineID()));
		Binders.addElement(Binder.fromLong(3, this.getLineTempID()));		
		
		return Binders;
	}
		
	/**
	 * Reads by each column's idx, which follows the table order, so the cursor must list columns
	 * as in DB_TABLE_SCHEMA; after a failed read the error is printed and later fields keep their
	 * values.
	 */
	public void inflateFromCursor(ICursor cursor) 
	{		
		try {
			setJobID(cursor.getLong(JobLineTemp.col_jobID.idx));
			setLineID(cursor.getLong(JobLineTemp.col_lineID.idx));
			setLineTempID(cursor.getLong(JobLineTemp.col_lineTempID.idx));
		}
		catch(Exception e) {
			e.printStackTrace();
		}		
	}	
	
	public void inflateJSON(JSONObject j)
	{
		 
	}
	
	public String getDeleteSQL(){
		return "DELETE FROM " + JobLineTemp.DB_TABLE_NAME + " WHERE " + JobLineTemp.col_jobID.name + " = " + this.getJobID() + " AND " +
				JobLineTemp.col_lineID.name + " = " + this.getLineID() + " AND " + JobLineTemp.col_lineTempID.name + " = " + this.getLineTempID();
	}
	/**
	 * Mind the argument order: getTempIDUpdateSQL(10, 3, 55) yields UPDATE JobLineTemp SET lineID
	 * = 55 WHERE jobID = 10 AND lineTempID = 3.
	 */
	public static String getTempIDUpdateSQL(long jobId,long tempLineId,long lineId) {
		String str = "";
		
		str = "UPDATE " + DB_TABLE_NAME + " SET " + col_lineID.name + " = " + lineId + " WHERE " +
				col_jobID.name + " = " + jobId + " AND " + col_lineTempID.name + " = " + tempLineId;

		return str;
	}
	/**
	 * Selects rows whose jobID has no matching Job row, since the LEFT JOIN leaves the job side
	 * NULL for them.
	 */
	public static String getCleanSQL() {
		return " SELECT p.* FROM " + JobLineTemp.DB_TABLE_NAME + " p " +
    			" LEFT JOIN " + Job.DB_TABLE_NAME + " j ON j." + Job.col_jobID.name + " = p." + col_jobID.name  +
    			" WHERE (j." + Job.col_jobID.name + " IS NULL)";
	}
	/**
	 * The new job ID is the SET value and the old one is the filter, so every row of the old job
	 * moves to the new one.
	 */
	public static String getJobIdUpdateSQL(long newJobId,long oldJobId) {
		String str = "";
		
		str = "UPDATE " + DB_TABLE_NAME + " SET " + col_jobID.name + " = " + newJobId + " WHERE " +
				col_jobID.name + " = " + oldJobId;

		return str;
		
	}
	
	public long getJobID() {
		return jobID;
	}
	public void setJobID(long jobId) {
		this.jobID = jobId;
	}
	public long getLineID() {
		return lineID;
	}
	public void setLineID(long kitId) {
		this.lineID = kitId;
	}
	
	public void setLineTempID(long multiplier) {
		this.lineTempID = multiplier;
	}
	public long getLineTempID() {
		return lineTempID;
	}
}
