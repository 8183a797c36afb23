/*
 * Stores a price for a part or kit part within a price group, synced from JSON and kept in a
 * five-column table keyed by Id. It supports the IEntityUD insert, update by Id, delete and ID
 * lookup operations, plus two queries that fetch a positive group price for a part or for a kit
 * part. Change time and type come only from JSON and are not stored, so rows built from a cursor
 * report 0 and an empty string for them.
 */
package com.bradetia.IServiceBridge.data.entity;

import com.bradetia.IServiceBridge.data.Endesc;
import com.bradetia.IServiceBridge.data.IEntityUD;
import com.bradetia.IServiceBridge.iservice.ICursor;
import com.bradetia.IServiceBridge.iservice.IStatement;

import org.json.JSONObject;

public class JobPartGroupPrice extends IEntityUD {
	public static String DB_TABLE_NAME = "JobPartGroupPrice";
	
	public static Endesc col_Id = new Endesc(0,"Id","INTEGER");
	public static Endesc col_PriceGroupId = new Endesc(1,"PriceGroupId","INTEGER");
	public static Endesc col_PartId = new Endesc(2,"PartId","INTEGER");	
	public static Endesc col_KitPartId = new Endesc(3,"KitPartId","INTEGER");	
	public static Endesc col_Price = new Endesc(4,"Price","FLOAT");	
	
	private long _id;
	private long _priceGroupId;
	private long _partId;
	private long _kitPartId;
	private double _price;
			
	private long _lastChangeMs;
	private String _lastChangeType = "";
	
	public static String DB_TABLE_SCHEMA() {		
		return "CREATE TABLE IF NOT EXISTS '" + DB_TABLE_NAME + "' ( " + 
														"'" + col_Id.name + "' " + col_Id.attr + "," +
														"'" + col_PriceGroupId.name + "' " + col_PriceGroupId.attr + "," +
														"'" + col_PartId.name + "' " + col_PartId.attr + "," +
														"'" + col_KitPartId.name + "' " + col_KitPartId.attr + "," +
														"'" + col_Price.name + "' " + col_Price.attr +
														" )";
	}

	public JobPartGroupPrice(ICursor cursor){
		try {	
			_id = cursor.getLong(col_Id.idx);
			_priceGroupId = cursor.getLong(col_PriceGroupId.idx);
			_partId = cursor.getLong(col_PartId.idx);
			_kitPartId = cursor.getLong(col_KitPartId.idx);
			_price = cursor.getDouble(col_Price.idx);			
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	public JobPartGroupPrice(boolean isMEDCreate) {
		
	}

	@Override
	public String GetPrepareUpdateSQL() {		
		return	"UPDATE " + DB_TABLE_NAME + " SET  " + 
				col_PriceGroupId.name + "=?," +
				col_PartId.name + "=?," +
				col_KitPartId.name + "=?," +
				col_Price.name + "=? " +
				"WHERE " + col_Id.name + "=?"
		;
	}
	
	/**
	 * Values come from the entity passed in, bound in the SET order of GetPrepareUpdateSQL with
	 * the Id last for the WHERE clause; a failed cast or bind is printed and swallowed.
	 */
	@Override
	public void BindUpdateStatement(IStatement stmt, IEntityUD _entity) {

		try {		
			JobPartGroupPrice e = (JobPartGroupPrice)_entity;
			
			stmt.bindLong(1, e._priceGroupId);			
			stmt.bindLong(2, e._partId);	
			stmt.bindLong(3, e._kitPartId);	
			stmt.bindDouble(4, e._price);	
			stmt.bindLong(5, e._id);	
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public String GetSelectIdsSQL(String idsListStr) {		
		return	"SELECT " + col_Id.name + " FROM " + DB_TABLE_NAME + " WHERE " + col_Id.name + " IN (" + idsListStr + ")"; 
	}	
	
	/**
	 * Only rows with Price > 0 match, so a stored price of -1 or 0 counts as no group price; e.g.
	 * part 5 in group 2 gives WHERE PartId=5 AND PriceGroupId=2 AND Price>0.
	 */
	public static String getGroupPriceForPart(long partId,long groupId){				
		return "SELECT * FROM " + DB_TABLE_NAME + " WHERE " + col_PartId.name + "=" + partId + " AND " + col_PriceGroupId.name + "=" + groupId + " AND " + col_Price.name + ">0";
	}
	
	/**
	 * Works like getGroupPriceForPart but filters on KitPartId instead of PartId.
	 */
	public static String getGroupPriceForKitPart(long kitPartId,long groupId){		
		return "SELECT * FROM " + DB_TABLE_NAME + " WHERE " + col_KitPartId.name + "=" + kitPartId + " AND " + col_PriceGroupId.name + "=" + groupId + " AND " + col_Price.name + ">0";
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
						col_PriceGroupId.name + "," +
						col_PartId.name + "," +
						col_KitPartId.name + "," +
						col_Price.name + ")" +
					" VALUES (?,?,?,?,?)";
		
		return sql;		
	}
	/**
	 * Unlike BindUpdateStatement, this has no try/catch, so any exception from the statement
	 * reaches the caller.
	 */
	@Override
	public void bindInsertStatement(IStatement stmt) {
		
		stmt.bindLong(1, _id);
		stmt.bindLong(2, _priceGroupId);
		stmt.bindLong(3, _partId);
		stmt.bindLong(4, _kitPartId);
		stmt.bindDouble(5, _price);
	}
	
	@Override
	public void inflateJSON(JSONObject j) {
		
		_id = j.optLong("Id");
		// The JSON key is PricingGroupId, while the column it fills is PriceGroupId.
		_priceGroupId = j.optLong("PricingGroupId");	
		_partId = j.optLong("PartId");	
		_kitPartId = j.optLong("KitPartId");	
		// A missing or non-numeric Price becomes -1, which the Price > 0 filter in the group price
		// queries then excludes.
		_price = j.optDouble("Price", -1);	
		_lastChangeMs = j.optLong("LastChangeMS");
		_lastChangeType = j.optString("LastChangeType","I");
	}

	public double getPrice() {
		return _price;
	}
}
