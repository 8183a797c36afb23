/*
 * Holds one code-list row (ID, rank, type and description), filled from server JSON or a local
 * table, and builds the SQL to create, fill, clear and read that table. Inserts use the
 * placeholders of getPrepareInsertSQL, filled by bindInsertStatement. Reads either list all rows
 * grouped by Type or return one type ordered by Rank.
 */
package com.bradetia.IServiceBridge.data.entity;

import com.bradetia.IServiceBridge.data.Endesc;
import com.bradetia.IServiceBridge.data.IEntity;
import com.bradetia.IServiceBridge.iservice.ICursor;
import com.bradetia.IServiceBridge.iservice.IStatement;
import com.bradetia.sb.helpers.JSONHelper;

import org.json.JSONObject;

public class CeoNoteCodes extends IEntity{
	//Database
	public static String DB_TABLE_NAME = "CeoNoteCodes";
	/**
	 * The idx value is the column's position in DB_TABLE_SCHEMA and is what inflateFromCursor
	 * reads by.
	 */
	public static Endesc col_ID = new Endesc(0, "ID", "INTEGER");
	public static Endesc col_Rank = new Endesc(1, "Rank", "INTEGER");
	public static Endesc col_Type = new Endesc(2, "Type", "TEXT");
	public static Endesc col_description = new Endesc(3, "description", "TEXT");
	//members and accessors
	private long ID;
	private long Rank; 
	private String Type;
	private String description;
	
	public static String DB_TABLE_SCHEMA() {
		String retval =
				"CREATE TABLE IF NOT EXISTS '" +DB_TABLE_NAME + "' ( '" +  
				col_ID.name + "' " +col_ID.attr + ",'" +
				col_Rank.name + "' " + col_Rank.attr + ",'" +
				col_Type.name + "' " + col_Type.attr + ",'" +
				col_description.name + "' " + col_description.attr + " )";
		return retval;
	}

	public CeoNoteCodes(boolean withClearVars){
	}
	
	public CeoNoteCodes(ICursor cursor) { inflateFromCursor(cursor); }

	public CeoNoteCodes(JSONObject jObj) { inflateJSON(jObj); }

	@Override
	public String GetPrepareInsertSQL() { return getPrepareInsertSQL(); }
	public static String getPrepareInsertSQL() {
		return "INSERT INTO " + DB_TABLE_NAME + "(" +
				col_ID.name + "," +
				col_Rank.name + "," +
				col_Type.name + "," +
				col_description.name + 
				") VALUES (?,?,?,?)";
	}
	@Override
	public void bindInsertStatement(IStatement stmt) {
		// Positions 1 to 4 follow the column list in getPrepareInsertSQL; bind errors are printed
		// and swallowed.
		try {
			stmt.bindLong(1, this.getID());
			stmt.bindLong(2, this.getRank());
			stmt.bind(3, this.getType());
			stmt.bind(4, this.getDescription());
		} catch (Exception e) { e.printStackTrace(); }
	}

	@Override
	public void inflateFromCursor(ICursor cursor) {
		try {
			this.setID(cursor.getLong(col_ID.idx));
			this.setRank(cursor.getLong(col_Rank.idx));
			this.setType(cursor.getString(col_Type.idx));
			this.setDescription(cursor.getString(col_description.idx));
		} catch (Exception e) { e.printStackTrace(); } 
	}

	@Override
	public void inflateJSON(JSONObject jObj) {
		// The JSON key is "Id", not the column name "ID". A missing ID or Rank becomes -1, while a
		// missing Type or Description is left to JSONHelper.
		this.setID(jObj.optLong("Id", -1 ));
		this.setRank(jObj.optLong("Rank", -1 ));
		this.setType(JSONHelper.getOptionalStringValue(jObj, "Type"));
		this.setDescription(JSONHelper.getOptionalStringValue(jObj, "Description"));
	}

	public static String getClearSQL() { return "DELETE FROM " + DB_TABLE_NAME; }
	/**
	 * Returns the row count under the alias qq.
	 */
	public static String getCountSQL() { return "SELECT COUNT(*) as qq FROM " + DB_TABLE_NAME; }  
	/**
	 * Sorts only by Type, so the order of rows within one type is not fixed by this query.
	 */
	public static String getSelectSQL() { return "SELECT * FROM " + DB_TABLE_NAME + " ORDER BY "  + col_Type.name + " ASC";  }
	//single quotes are doubled so the value stays inside the SQL literal
	public static String getSelectByTypeSQL(String type) { return "SELECT * FROM " + DB_TABLE_NAME + " WHERE "  + col_Type.name + "='" + (type == null ? null : type.replace("'", "''")) + "' ORDER BY " + col_Rank.name + " ASC"; }
	public long getID() { return ID; }
	public void setID(long iD) { this.ID = iD; }
	public long getRank() { return Rank; }
	public void setRank(long Rank) { this.Rank = Rank; }
	public String getType() { return Type; }
	public void setType(String type) { this.Type = type; }
	public String getDescription() { return description; }
	public void setDescription(String description) { this.description = description; }
	public String getDeleteSQL() { return ""; }
	
}//end class
