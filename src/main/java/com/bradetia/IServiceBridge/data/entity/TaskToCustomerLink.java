/*
 * Maps one row of the TaskToCustomerLink table, which ties a task to a customer and keeps the
 * customer's description beside it. It also builds the SQL that creates, inserts into, clears,
 * deletes from and re-keys that table. An instance is filled from a cursor by column position, or
 * from a customer JSON object. The JSON carries only the customer's Id and Description, so the
 * task id stays -1 until setTaskId is called before the insert is bound.
 */
package com.bradetia.IServiceBridge.data.entity;

import com.bradetia.IServiceBridge.data.Endesc;
import com.bradetia.IServiceBridge.data.IEntity;
import com.bradetia.IServiceBridge.iservice.ICursor;
import com.bradetia.IServiceBridge.iservice.IStatement;

import org.json.JSONObject;

public class TaskToCustomerLink extends IEntity {

	public static String DB_TABLE_NAME = "TaskToCustomerLink";

	public static Endesc col_taskId = new Endesc(0, "taskId", "INTEGER");
	public static Endesc col_customerId = new Endesc(1, "customerId", "INTEGER");
	public static Endesc col_customerDescription = new Endesc(2, "customerDescription", "Text");

	private long _taskId = -1;
	private long _customerId = -1;
	private String _customerDescription = "";

	public TaskToCustomerLink(boolean isNew) {

	}

	public TaskToCustomerLink(ICursor cur) {
		inflateFromCursor(cur);
	}

	/**
	 * Only the customer fields come from the JSON; the task id keeps its -1 default.
	 */
	public TaskToCustomerLink(JSONObject customers) {
		inflateJSON(customers);
	}

	public static String DB_TABLE_SCHEMA() {

		// Column order must stay task, customer, description, to match positions 0 to 2 read by
		// inflateFromCursor.
		return "CREATE TABLE IF NOT EXISTS " + DB_TABLE_NAME + " ("
				+ col_taskId.name + " " + col_taskId.attr + ","
				+ col_customerId.name + " " + col_customerId.attr + ","
				+ col_customerDescription.name + " " + col_customerDescription.attr
				+ " )";
	}

	@Override
	public String GetPrepareInsertSQL() {
		return TaskToCustomerLink.getPrepareInsertSQL();
	}

	public static String getPrepareInsertSQL() {
		return "INSERT INTO " + DB_TABLE_NAME + "(" 
				+ col_taskId.name + "," 
				+ col_customerId.name + ","
				+ col_customerDescription.name + ") VALUES (?,?,?)";
	}

	public static String getSelectSQL() {
		return "SELECT * FROM " + DB_TABLE_NAME;
	}

	/**
	 * Removes the customer links of tasks whose sync status is Synced. Links of tasks not yet
	 * synced survive.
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

	@Override
	public void bindInsertStatement(IStatement ss) {
		try {
			// Parameter positions follow the column list in getPrepareInsertSQL.
			ss.bindLong(1, _taskId);
			ss.bindLong(2, _customerId);
			ss.bind(3, _customerDescription);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void inflateFromCursor(ICursor cur) {
		try {
			_taskId = cur.getLong(col_taskId.idx);
			_customerId = cur.getLong(col_customerId.idx);
			_customerDescription = cur.getString(col_customerDescription.idx);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void inflateJSON(JSONObject json) {
		try {
			// A missing Id gives -1, and a missing Description gives an empty string, since
			// optString defaults to empty.
			_customerId = json.optLong("Id", -1);
			_customerDescription = json.optString("Description");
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

	public void setCustomerId(long value) {
		_customerId = value;
	}

	public long getCustomerId() {
		return _customerId;
	}

	public void setCustomerDescription(String value) {
		_customerDescription = value;
	}

	public String getCustomerDescription() {
		return _customerDescription;
	}

	/**
	 * Matches on task and customer only, so the description plays no part in which row is deleted.
	 */
	public static String getDeleteSQL(TaskToCustomerLink e) {
		return "DELETE FROM " + DB_TABLE_NAME + " WHERE " 
				+ col_taskId.name + "=" + e.getTaskId() + " AND " 
				+ col_customerId.name + "=" + e.getCustomerId();
	}
	
	/**
	 * Re-points every link of task oldId to newId. For example, 88 and -2 give SET taskId=88 WHERE
	 * taskId=-2.
	 */
	public static String getUpdateIdSQL(long newId, long oldId) {
		return "UPDATE " + DB_TABLE_NAME + " SET " 
				+ col_taskId.name + "=" + newId + " WHERE " 
				+ col_taskId.name + "=" + oldId;
	}
}
