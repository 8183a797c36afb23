/*
 * Links a job to a piece of equipment by pairing a job ID with an equipment ID in a two-column
 * table. Entries come from JSON, where only OSEquipId is read and the job ID is supplied by the
 * caller, or from a cursor. They are stored via getPrepareInsertSQL and bindInsertStatement.
 * Static builders produce SQL that counts rows, finds rows whose job no longer exists, and
 * rewrites equipment or job IDs across all matching rows.
 */
package com.bradetia.IServiceBridge.data.entity;

import com.bradetia.IServiceBridge.data.Endesc;
import com.bradetia.IServiceBridge.data.IEntity;
import com.bradetia.IServiceBridge.iservice.ICursor;
import com.bradetia.IServiceBridge.iservice.IStatement;
import com.bradetia.core.entity.Entity2;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import org.json.JSONObject;

public class JobEquipment extends IEntity implements Entity2 {
	public static String DB_TABLE_NAME = "JobEquipment";
	/**
	 * The idx values follow the column order of DB_TABLE_SCHEMA, which inflateFromCursor relies
	 * on.
	 */
	public static Endesc col_JobId = new Endesc(0,"JobId","INTEGER");
	public static Endesc col_OSEquipID = new Endesc(1,"OSEquipID","INTEGER");
	
	private long JobId = 0;
	private long OSEquipID = 0;
	
	public static String DB_TABLE_SCHEMA() {
		return "CREATE TABLE IF NOT EXISTS '" + DB_TABLE_NAME + "' (  " + 
														"'" + col_JobId.name + "' " + col_JobId.attr + "," + 
														"'" + col_OSEquipID.name + "' " + col_OSEquipID.attr +
														" )";
	}
	public JobEquipment() {
		
	}
	public JobEquipment(boolean isMEDCreate) {
		
	}
	public JobEquipment(long JobID,long OSEquipId){
		setJobId(JobID);
		setOSEquipID(OSEquipId);
	}
	public JobEquipment(ICursor cursor) {
		this.inflateFromCursor(cursor);
	}
	public JobEquipment(JSONObject j,long jobId) {
		setJobId(jobId);
		inflateJSON(j);
	}
	@Override
	public String GetPrepareInsertSQL() {
		return JobEquipment.getPrepareInsertSQL();
	}
	
	public static String getPrepareInsertSQL() {
		String str = "INSERT INTO " + DB_TABLE_NAME + " (" + 
		col_JobId.name + "," +
		col_OSEquipID.name + 
		") VALUES (?,?)";
	
	return str;
	}
	
	public void bindInsertStatement(IStatement stmt) {
		
		try {
			stmt.bindLong(1, this.getJobId());
			stmt.bindLong(2, this.getOSEquipID());
		} 
		catch(Exception e) {
			e.printStackTrace();
		}		
	}	
	public void inflateFromCursor(ICursor cursor) 
	{		
		try {
			setJobId(cursor.getLong(JobEquipment.col_JobId.idx));
			setOSEquipID(cursor.getLong(JobEquipment.col_OSEquipID.idx));
		}
		catch(Exception e) {
			e.printStackTrace();
		}		
	}	
	public void inflateFromReader(JsonReader reader) throws Exception
	{
		
	    reader.beginObject();
	    while (reader.hasNext()) {
	      String name = reader.nextName();
	      // A null value is skipped first because nextLong would throw on it, so OSEquipID keeps
	      // its current value.
	      if(reader.peek() == JsonToken.NULL){
	      			reader.skipValue();
        			continue;
	      }
	      if (name.equals("OSEquipId")) {
	    	  		setOSEquipID(reader.nextLong());
	      }
	      else {
	        reader.skipValue();
	      }

	    }
	    reader.endObject();
	}
	public void inflateJSON(JSONObject j)
	{			
		// optLong gives 0 when OSEquipId is absent or not a number.
		setOSEquipID(j.optLong("OSEquipId"));
	}
	public static String getCountSQL(){
		return "SELECT COUNT(*) as q" +
			   " FROM " + DB_TABLE_NAME 
			   	  ;	
	}
	/**
	 * Matches on the equipment ID alone, so every row holding that ID is removed, whatever its
	 * job.
	 */
	public String getDeleteSQL() {
		return "DELETE FROM " + JobEquipment.DB_TABLE_NAME + " WHERE " + JobEquipment.col_OSEquipID.name + "=" + this.getOSEquipID();
	}
	/**
	 * Returns rows whose JobId matches no Job row, found by the LEFT JOIN leaving the job side
	 * NULL.
	 */
	public static String getCleanSQL() {
		return " SELECT p.* FROM " + JobEquipment.DB_TABLE_NAME + " p " +
	    			" LEFT JOIN " + Job.DB_TABLE_NAME + " j ON j." + Job.col_jobID.name + " = p." + col_JobId.name  +
	    			" WHERE (j." + Job.col_jobID.name + " IS NULL)";
	}
	/**
	 * Example: getUpdateOSEquipID(7, 42) yields UPDATE JobEquipment SET OSEquipID=42 WHERE
	 * OSEquipID=7.
	 */
	public static String getUpdateOSEquipID(long oldId,long newId){
		String str = "";
		str = "UPDATE " + DB_TABLE_NAME + " SET " + col_OSEquipID.name + "=" + newId + " WHERE " + col_OSEquipID.name + "=" + oldId;
		return str;
	}
	/**
	 * The new ID is the first argument and becomes the SET value, so every row of the old job is
	 * moved to the new one.
	 */
	public static String getJobIdUpdateSQL(long newJobId,long oldJobId){
			String str = "";
		
			str = "UPDATE " + DB_TABLE_NAME + " SET " + col_JobId.name + " = " + newJobId + " WHERE " +
					col_JobId.name + " = " + oldJobId;
	
			return str;
	}

	public long getJobId() {
		return JobId;
	}
	public void setJobId(long jobId) {
		JobId = jobId;
	}
	public long getOSEquipID() {
		return OSEquipID;
	}
	public void setOSEquipID(long oSEquipID) {
		OSEquipID = oSEquipID;
	}
}
