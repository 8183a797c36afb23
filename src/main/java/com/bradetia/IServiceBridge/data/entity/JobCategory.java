/*
 * Holds a job category (ID and name) that is synced from JSON and kept in a two-column table, with
 * insert, update by ID, delete and lookup of existing IDs through IEntityUD. The change time and
 * type come only from JSON and are not stored, so a category read back from a cursor reports 0 and
 * an empty string for them.
 */
package com.bradetia.IServiceBridge.data.entity;

import com.bradetia.IServiceBridge.data.Endesc;
import com.bradetia.IServiceBridge.data.IEntityUD;
import com.bradetia.IServiceBridge.iservice.ICursor;
import com.bradetia.IServiceBridge.iservice.IStatement;
import com.bradetia.sb.helpers.JSONHelper;

import org.json.JSONObject;

public class JobCategory extends IEntityUD {
	public static String DB_TABLE_NAME = "JobCategory";
	public static Endesc col_Id = new Endesc(0,"Id","INTEGER");
	public static Endesc col_Name = new Endesc(1,"Name","TEXT");		

	private long _id;
	
	private String _name = "";

	private long _lastChangeMs;
	private String _lastChangeType = "";

	public JobCategory(boolean isMEDCreate) {
		
	}
	
	public static String DB_TABLE_SCHEMA() {		
		return "CREATE TABLE IF NOT EXISTS '" + DB_TABLE_NAME + "' ( " + 
														"'" + col_Id.name + "' " + col_Id.attr + "," +
														"'" + col_Name.name + "' " + col_Name.attr +
														" )";
	}

	public JobCategory(ICursor cursor){
		try {	
			_id = cursor.getLong(col_Id.idx);
			_name = cursor.getString(col_Name.idx);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public String GetPrepareUpdateSQL() {		
		return	"UPDATE " + DB_TABLE_NAME + " SET  " + 
				col_Name.name + "=? " +				
				"WHERE " + col_Id.name + "=?"
		;
	}
	
	/**
	 * Binds values from the entity passed in, not from this object, in the order
	 * GetPrepareUpdateSQL expects: the name first, then the ID for the WHERE clause.
	 */
	@Override
	public void BindUpdateStatement(IStatement stmt, IEntityUD _entity) {

		try {		
			JobCategory entity = (JobCategory)_entity;
			
			stmt.bindString(1, entity._name);			
			stmt.bindLong(2, entity._id);	
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * idsListStr is pasted into the IN list as is, so "4,9" yields IN (4,9).
	 */
	@Override
	public String GetSelectIdsSQL(String idsListStr) {		
		return	"SELECT " + col_Id.name + " FROM " + DB_TABLE_NAME + " WHERE " + col_Id.name + " IN (" + idsListStr + ")"; 
	}
	
	
	@Override
	public String GetDeleteSQL() {
		return "DELETE FROM " + DB_TABLE_NAME + " WHERE " + col_Id.name + "=" + _id;
	}
	
	@Override
	public long GetId() {
		return _id;
	}
	
	@Override
	public long getEntityId() {
		return _id;
	}
	
	@Override
	public long getLastChangeMs() {		
		return _lastChangeMs;		
	}
	@Override
	public String getLastChangeType() {	
		return _lastChangeType;		
	}
	
	@Override
	public String GetPrepareInsertSQL() {
				
		String sql = 	"INSERT INTO " + DB_TABLE_NAME + "(" + 
						col_Id.name + "," +
						col_Name.name + ")" +
					" VALUES (?,?)";
		
		return sql;
	}
	
	
	/**
	 * COLLATE NOCASE sorts names without regard to case, so "alpha" comes before "Beta".
	 */
	public static String getSelectSQL() {	
		return "SELECT * FROM " + DB_TABLE_NAME + " ORDER BY " + col_Name.name + " COLLATE NOCASE";
	}
	
	@Override
	public void bindInsertStatement(IStatement stmt) {
		
		stmt.bindLong(1, _id);
		stmt.bindString(2, _name);
		
	}
	
	
	/**
	 * A missing Id or Name yields 0 or an empty string, and the change type is read with "I" as
	 * its fallback.
	 */
	@Override
	public void inflateJSON(JSONObject j) {
		
		_id = j.optLong("Id");
		_name = j.optString("Name");	

		_lastChangeMs = j.optLong("LastChangeMS",0);
		_lastChangeType = JSONHelper.getOptionalStringValue(j, "LastChangeType","I");
	}

	public String getName() {
		return _name;
	}
	public long getId()
	{
		return _id;
	}
}
