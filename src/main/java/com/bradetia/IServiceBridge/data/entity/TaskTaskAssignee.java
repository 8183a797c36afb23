/*
 * Maps one row of the TaskTaskAssignee table, which links a task to an assignee of a given
 * TaskAssigneeType and marks whether that assignee owns the task. It also builds the SQL text that
 * creates, fills, clears, deletes from and re-keys that table. Rows come in through the cursor
 * constructor, which reads each column by its Endesc position. Rows go out either by binding the
 * prepared insert or as the literal insert from getAddSQL. The Endesc positions must match the
 * column order of the schema, because getSelectSQL uses SELECT * and inflateFromCursor reads by
 * position.
 */
package com.bradetia.IServiceBridge.data.entity;

import com.bradetia.IServiceBridge.data.Endesc;
import com.bradetia.IServiceBridge.data.IEntity;
import com.bradetia.IServiceBridge.iservice.ICursor;
import com.bradetia.IServiceBridge.iservice.IStatement;

import org.json.JSONObject;

public class TaskTaskAssignee extends IEntity {

	public static String DB_TABLE_NAME = "TaskTaskAssignee";

	/**
	 * Each Endesc gives a position, a column name and an SQL type. The position is the column's
	 * place in the schema and its cursor index.
	 */
	public static Endesc col_taskAssigneeTypeId = new Endesc(0, "taskAssigneeTypeId", "INTEGER");
	public static Endesc col_taskAssigneeId = new Endesc(1, "taskAssigneeId", "INTEGER");
	public static Endesc col_taskId = new Endesc(2, "taskId", "INTEGER");
	public static Endesc col_isOwner = new Endesc(3, "isOwner", "INTEGER");

	/**
	 * These defaults, Unknown and -1, stand until a setter or a cursor read replaces them.
	 */
	private TaskAssignee.TaskAssigneeType _taskAssigneeType = TaskAssignee.TaskAssigneeType.Unknown;
	private long _taskAssigneeId =-1;
	private long _taskId = -1;
	private boolean _isOwner = false;

	public TaskTaskAssignee(ICursor cur) {
		inflateFromCursor(cur);
	}

	/**
	 * The flag is ignored, so the object keeps the field defaults until its setters are called.
	 */
	public TaskTaskAssignee(boolean isNew) {

	}

	public static String DB_TABLE_SCHEMA() {
		// The column order here must stay type, assignee, task, owner, so that positions 0 to 3
		// line up with SELECT * results.
		return "CREATE TABLE IF NOT EXISTS " + DB_TABLE_NAME + " ("
				+ col_taskAssigneeTypeId.name + " " + col_taskAssigneeTypeId.attr + "," 
				+ col_taskAssigneeId.name + " " + col_taskAssigneeId.attr + "," 
				+ col_taskId.name + " " + col_taskId.attr + "," 
				+ col_isOwner.name	+ " " + col_isOwner.attr
				+ " )";
	}

	public static String getSelectSQL() {
		return "SELECT * FROM " + DB_TABLE_NAME;
	}

	@Override
	public String GetPrepareInsertSQL() {
		return TaskTaskAssignee.getPrepareInsertSQL();
	}

	public static String getPrepareInsertSQL() {
		return "INSERT INTO " + DB_TABLE_NAME + "(" 
				+ col_taskAssigneeTypeId.name + "," 
				+ col_taskAssigneeId.name + "," 
				+ col_taskId.name + "," 
				+ col_isOwner.name + ") VALUES (?,?,?,?)";
	}

	@Override
	public void bindInsertStatement(IStatement ss) {
		try {
			// Statement parameters count from 1, while cursor columns count from 0. The owner flag
			// is stored as 1 or 0.
			ss.bind(1, _taskAssigneeType.getId());
			ss.bindLong(2, _taskAssigneeId);
			ss.bindLong(3, _taskId);
			ss.bind(4, _isOwner ? 1L : 0L);
		} catch (Exception e) {
			// Bind errors are printed and not rethrown, so the caller gets no signal that one
			// failed.
			e.printStackTrace();
		}
	}

	public static String getClearSQL() {
		// Deletes the assignee links of every task whose sync status is Synced. If task 5 is
		// Synced and task 6 is not, only task 5's links go.
		return "DELETE FROM " + DB_TABLE_NAME + " WHERE " 
				+ col_taskId.name + " IN ( SELECT " + Task.col_id.name
				+ " FROM " + Task.DB_TABLE_NAME 
				+ " WHERE " + Task.col_syncStatusId.name + "=" + IEntity.SyncStatus.Synced.getId() + ")";
	}
	
	public static String getClearSQLByTaskId(long taskId){
		return "DELETE FROM " + DB_TABLE_NAME + " WHERE " 
				+ col_taskId.name + "=" + taskId;
	}
	
	/**
	 * All values are numbers, so they are written unquoted. For example, type id 2, assignee 7,
	 * task 10 and owner true give VALUES (2,7,10,1).
	 */
	public static String getAddSQL(TaskTaskAssignee l) {
		return "INSERT INTO " + DB_TABLE_NAME + "(" 
				+ col_taskAssigneeTypeId.name + "," 
				+ col_taskAssigneeId.name + "," 
				+ col_taskId.name + "," 
				+ col_isOwner.name + ") VALUES (" 
				+ l.getTaskAssigneeType().getId() + ","
				+ l.getTaskAssigneeId() + "," 
				+ l.getTaskId() + ","
				+ (l.isOwner() ? 1 : 0) + ")";
	}

	/**
	 * All three keys must match, so the same assignee id under another assignee type is left in
	 * place.
	 */
	public static String getDeleteSQL(TaskTaskAssignee l){
		return "DELETE FROM " + DB_TABLE_NAME + " WHERE " 
				+ col_taskId.name + "=" + l.getTaskId() + " AND " 
				+ col_taskAssigneeTypeId.name + "=" + l.getTaskAssigneeType().getId() + " AND "
				+ col_taskAssigneeId.name + "=" + l.getTaskAssigneeId();
	}

	@Override
	public void inflateFromCursor(ICursor cur) {
		try {
			// Any nonzero isOwner value reads as true, which covers the 1 written on insert.
			_taskAssigneeType = TaskAssignee.TaskAssigneeType.fromId(cur.getInteger(col_taskAssigneeTypeId.idx));
			_taskAssigneeId = cur.getLong(col_taskAssigneeId.idx);
			_taskId = cur.getLong(col_taskId.idx);
			_isOwner = (cur.getInteger(col_isOwner.idx) != 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void inflateJSON(JSONObject json){
		throw new RuntimeException("Not implemented");
	}
	
	public void setTaskAssigneeType(TaskAssignee.TaskAssigneeType taskAssigneeType) {
		_taskAssigneeType = taskAssigneeType;
	}
	public TaskAssignee.TaskAssigneeType getTaskAssigneeType() {
		return _taskAssigneeType;
	}

	public void setTaskAssigneeId(long taskAssigneeId) {
		_taskAssigneeId = taskAssigneeId;
	}

	public long getTaskAssigneeId() {
		return _taskAssigneeId;
	}

	public void setTaskId(long taskId) {
		_taskId = taskId;
	}

	public long getTaskId() {
		return _taskId;
	}
	
	public void setOwner(boolean isOwner) {
		_isOwner = isOwner;
	}

	public boolean isOwner() {
		return _isOwner;
	}
	
	/**
	 * Moves every link of task oldId onto newId. For example, newId 120 and oldId -3 give SET
	 * taskId=120 WHERE taskId=-3.
	 */
	public static String getUpdateIdSQL(long newId, long oldId) {
		return "UPDATE " + DB_TABLE_NAME + " SET " 
				+ col_taskId.name + "=" + newId + " WHERE " 
				+ col_taskId.name + "=" + oldId;
	}
}
