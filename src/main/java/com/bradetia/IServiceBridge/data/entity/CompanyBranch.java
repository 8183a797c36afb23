/*
 * Maps company branch rows (id, name and sort order) between server JSON, a local table and a
 * prepared insert. Reads come back ordered by sortOrder, then by name ignoring case.
 */
package com.bradetia.IServiceBridge.data.entity;

import com.bradetia.IServiceBridge.data.Endesc;
import com.bradetia.IServiceBridge.data.IEntity;
import com.bradetia.IServiceBridge.iservice.ICursor;
import com.bradetia.IServiceBridge.iservice.IStatement;

import org.json.JSONObject;

public class CompanyBranch extends IEntity {
	//Database
	public static String DB_TABLE_NAME = "CompanyBranch";
	public static Endesc col_id = new Endesc(0, "id", "INTEGER");
	public static Endesc col_name = new Endesc(1, "name", "TEXT");
	public static Endesc col_sortOrder = new Endesc(2, "sortOrder", "INTEGER");
	
	//members and accessors
	private long _id = 0;
	private String _name = "";
	private int _sortOrder = 0;

	public static String DB_TABLE_SCHEMA() {
		String retval = "CREATE TABLE IF NOT EXISTS " + DB_TABLE_NAME + " (" + 
				col_id.name + " " + col_id.attr + "," +
				col_name.name + " " + col_name.attr + "," +
				col_sortOrder.name + " " + col_sortOrder.attr + " )";
		return retval;
	}
	
	public CompanyBranch(boolean withClearVars){
		//placeholder for constructor, if needed.
	}

	/**
	 * Constructor for when data is coming from a Cursor
	 * @param cursor
	 */
	public CompanyBranch(ICursor cursor) { inflateFromCursor(cursor); }

	/**
	 * Constructor for when data is coming from a JSONObject
	 * @param jObj
	 */
	public CompanyBranch(JSONObject jObj) { inflateJSON(jObj); }

	@Override
	public String GetPrepareInsertSQL() {
		return "INSERT INTO " + DB_TABLE_NAME + "(" +
			col_id.name + "," +
			col_name.name + "," +
			col_sortOrder.name + 
			") VALUES (?,?,?)";
	}
	
	@Override
	public void bindInsertStatement(IStatement stmt) {
		try {
			stmt.bindLong(1, _id);
			stmt.bind(2, _name);
			// The sort order is bound as an int through the generic bind, unlike the id, which
			// uses bindLong.
			stmt.bind(3, _sortOrder);
		} catch (Exception e) {	e.printStackTrace(); }
	}
	
	@Override
	public void inflateJSON(JSONObject jObj) {
		try {
			// getLong, getString and getInt throw on a missing key. The catch stops at that field,
			// so later fields keep their defaults; for example, a missing "Name" leaves _name ""
			// and _sortOrder 0 even when SortOrder is present.
			_id = jObj.getLong("Id");
			_name = jObj.getString("Name");
			_sortOrder = jObj.getInt("SortOrder");
		}catch (Exception e) { e.printStackTrace(); }
	}

	@Override
	public void inflateFromCursor(ICursor cursor) {
		try {
			// Reads by Endesc position, so the cursor must return columns in schema order, as
			// getSelectSQL's SELECT * does.
			_id = cursor.getLong(col_id.idx);
			_name = cursor.getString(col_name.idx);
			_sortOrder = cursor.getInteger(col_sortOrder.idx);
		} catch (Exception e) { e.printStackTrace(); }
	}

	public static String getClearSQL() {
		return "DELETE FROM " + DB_TABLE_NAME;
	}

	public static String getSelectSQL() {
		// COLLATE NOCASE applies to name only, so branches with equal sortOrder sort by name
		// ignoring case.
		return "SELECT * FROM " + DB_TABLE_NAME + " ORDER BY " + col_sortOrder.name + "," + col_name.name + " COLLATE NOCASE";
	}
	
	public long getId() { return _id; }
	public String getName() { return _name; }
			
}
