/*
 * Maps one row of the TaskToJobLink table, which ties a task to a job and copies the job's
 * description, job number and parent description. It also builds the SQL that creates, inserts
 * into, clears, deletes from and re-keys that table. An instance is filled from a cursor by column
 * position, or from a job JSON object that holds no task id. After a JSON fill, setTaskId must be
 * called before the insert is bound, or the row is stored with task id -1. The job number and
 * parent description are set only by inflateFromCursor and inflateJSON.
 */
package com.bradetia.IServiceBridge.data.entity;

import com.bradetia.IServiceBridge.data.Endesc;
import com.bradetia.IServiceBridge.data.IEntity;
import com.bradetia.IServiceBridge.iservice.ICursor;
import com.bradetia.IServiceBridge.iservice.IStatement;

import org.json.JSONObject;

public class TaskToJobLink extends IEntity {

	public static String DB_TABLE_NAME = "TaskToJobLink";

	public static Endesc col_taskId = new Endesc(0, "taskId", "INTEGER");
	public static Endesc col_jobId = new Endesc(1, "jobId", "INTEGER");
	public static Endesc col_jobDescription = new Endesc(2, "jobDescription", "Text");
	public static Endesc col_jobNumber = new Endesc(3, "jobNumber", "Text");
	/**
	 * The stored column name is the string given here, and the schema, insert and cursor reads all
	 * take it from this Endesc.
	 */
	public static Endesc col_jobParentDescription = new Endesc(4, "jobParentDescrption", "Text");

	private long _taskId = -1;
	private long _jobId = -1;
	private String _jobDescription = "";
	private String _jobNumber = "";
	private String _jobParentDescription = "";

	public TaskToJobLink(boolean isNew) {

	}

	public TaskToJobLink(ICursor cur) {
		inflateFromCursor(cur);
	}

	/**
	 * The JSON fills only the job fields; the task id stays -1 until setTaskId.
	 */
	public TaskToJobLink(JSONObject customers) {
		inflateJSON(customers);
	}

	public static String DB_TABLE_SCHEMA() {

		// Column order must match positions 0 to 4 used by the cursor reads.
		return "CREATE TABLE IF NOT EXISTS " + DB_TABLE_NAME + " ("
				+ col_taskId.name + " " + col_taskId.attr + ","
				+ col_jobId.name + " " + col_jobId.attr + ","
				+ col_jobDescription.name + " " + col_jobDescription.attr + "," 
				+ col_jobNumber.name + " " + col_jobNumber.attr + ","
				+ col_jobParentDescription.name	+ " " + col_jobParentDescription.attr
				+ " )";
	}

	@Override
	public String GetPrepareInsertSQL() {
		return TaskToJobLink.getPrepareInsertSQL();
	}

	public static String getPrepareInsertSQL() {
		return "INSERT INTO " + DB_TABLE_NAME + "("
				+ col_taskId.name + "," 
				+ col_jobId.name + "," 
				+ col_jobDescription.name + "," 
				+ col_jobNumber.name + ","
				+ col_jobParentDescription.name
				+ ") VALUES (?,?,?,?,?)";
	}

	public static String getSelectSQL() {
		return "SELECT * FROM " + DB_TABLE_NAME;
	}

	/**
	 * Deletes the job links of tasks whose sync status is Synced, and keeps those of unsynced
	 * tasks.
	 */
	public static String getClearSQL() {
		return "DELETE FROM " + DB_TABLE_NAME + " WHERE " 
				+ col_taskId.name + " IN ( SELECT " + Task.col_id.name
				+ " FROM " + Task.DB_TABLE_NAME 
				+ " WHERE " + Task.col_syncStatusId.name + "=" + IEntity.SyncStatus.Synced.getId() + ")";
	}
	
	public static String getClearSQLByTaskId(long taskId) {
		return "DELETE FROM " + DB_TABLE_NAME + " WHERE " 
				+ col_taskId.name + "=" + taskId;
	}
	
	/**
	 * Matches on task and job id only; the descriptive text columns are ignored.
	 */
	public static String getDeleteSQL(TaskToJobLink link) {
		return "DELETE FROM " + DB_TABLE_NAME + " WHERE "
				+ col_taskId.name + "=" + link.getTaskId() + " AND " 
				+ col_jobId.name + "=" + link.getJobId();
	}

	@Override
	public void bindInsertStatement(IStatement ss) {
		try {
			// Parameters 1 to 5 follow the column order in getPrepareInsertSQL.
			ss.bindLong(1, _taskId);
			ss.bindLong(2, _jobId);
			ss.bind(3, _jobDescription);
			ss.bind(4, _jobNumber);
			ss.bind(5, _jobParentDescription);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void inflateFromCursor(ICursor cur) {
		try {
			_taskId = cur.getLong(col_taskId.idx);
			_jobId = cur.getLong(col_jobId.idx);
			_jobDescription = cur.getString(col_jobDescription.idx);
			_jobNumber = cur.getString(col_jobNumber.idx);
			// A failure on any read is printed, and fields read before it keep their new values.
			_jobParentDescription = cur.getString(col_jobParentDescription.idx);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void inflateJSON(JSONObject json) {
		try {
			// A missing Id gives -1. The job number comes from the JSON key JobNumText, and
			// missing text keys give empty strings.
			_jobId = json.optLong("Id", -1);
			_jobDescription = json.optString("Description");
			_jobNumber = json.optString("JobNumText");
			_jobParentDescription = json.optString("ParentDescription");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void setTaskId(long value) {
		_taskId = value;
	}

	public long getTaskId() {
		return _taskId;
	}

	public void setJobDescription(String value) {
		_jobDescription = value;
	}

	public String getJobDescription() {
		return _jobDescription;
	}

	public void setJobId(long value) {
		_jobId = value;
	}

	public long getJobId() {
		return _jobId;
	}
	
	/**
	 * Re-points all links of task oldId to newId in one UPDATE.
	 */
	public static String getUpdateIdSQL(long newId, long oldId) {
		return "UPDATE " + DB_TABLE_NAME + " SET " 
				+ col_taskId.name + "=" + newId + " WHERE " 
				+ col_taskId.name + "=" + oldId;
	}

}
