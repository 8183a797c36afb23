/*
 * Holds one price level, made up of a name, service and product multipliers and an apply-to-cost
 * flag, and maps it to the five-column "PriceLevel" table. Values come from a cursor, read by
 * column position, or from a JSON object whose keys differ from the column names. Inserts either
 * bind an IStatement directly or build a Binder vector, both numbered to match
 * getPrepareInsertSQL. Static helpers clear, count and list the table ordered by name, and an
 * instance deletes itself by ID.
 */
package com.bradetia.IServiceBridge.data.entity;

import com.bradetia.IServiceBridge.data.Binder;
import com.bradetia.IServiceBridge.data.Endesc;
import com.bradetia.IServiceBridge.data.IEntity;
import com.bradetia.IServiceBridge.iservice.ICursor;
import com.bradetia.IServiceBridge.iservice.IStatement;
import com.bradetia.sb.helpers.JSONHelper;

import java.util.Vector;

import org.json.JSONObject;

public class PriceLevel extends IEntity {
	
	public static String DB_TABLE_NAME = "PriceLevel";
	
	public static  Endesc col_PriceLevelID = new Endesc(0,"PriceLevelID","INTEGER");
	public static  Endesc col_PriceLevelName = new Endesc(1,"PriceLevelName","TEXT");
	public static  Endesc col_ServiceMultiplier = new Endesc(2,"ServiceMultiplier","FLOAT");
	public static  Endesc col_ProductMultiplier = new Endesc(3,"ProductMultiplier","FLOAT");
	/**
	 * Stores the flag as INTEGER 1 or 0, converted from the JSON boolean in inflateJSON.
	 */
	public static Endesc col_ApplyToCost = new Endesc(4, "ApplyToCost", "INTEGER");
	
	
	public static String DB_TABLE_SCHEMA() {
		 String sql = "CREATE TABLE IF NOT EXISTS '"+ DB_TABLE_NAME + "' (  "
				            	+ "'" + col_PriceLevelID.name + "' "  + col_PriceLevelID.attr+","
				            	+ "'" + col_PriceLevelName.name + "' " + col_PriceLevelName.attr+","
								+ "'" + col_ServiceMultiplier.name + "' "  + col_ServiceMultiplier.attr+","
								+ "'" + col_ProductMultiplier.name + "' " + col_ProductMultiplier.attr+","
								+ "'" + col_ApplyToCost.name + "' " + col_ApplyToCost.attr
				            	+ " )";
		return sql;
	}

	private long PriceLevelID;
	private String PriceLevelName;
	private Double ServiceMultiplier = 0.0;
	private Double ProductMultiplier = 0.0;
	/**
	 * Kept as a long (1 or 0) rather than a boolean so it binds and reads like the other integer
	 * columns.
	 */
	private long ApplyToCost;
	
	public long getPriceLevelID()
	{
		return PriceLevelID;
	}
	
	public void setPriceLevelID(long priceLeveld)
	{
		PriceLevelID=priceLeveld;
	}
	
	public Double getServiceMultiplier()
	{
		return ServiceMultiplier;
	}
	
	public void setServiceMultiplier(Double serviceMultiplier)
	{
		ServiceMultiplier=serviceMultiplier;
	}
	
	public Double getProductMultiplier()
	{
		return ProductMultiplier;
	}
	
	public void setProductMultiplier(Double productMultiplier)
	{
		ProductMultiplier=productMultiplier;
	}

	public long getApplyToCost()
	{
		return ApplyToCost;
	}

	public void setApplyToCost(long applyToCost)
	{
		ApplyToCost = applyToCost;
	}
	
	public String getPriceLevelName()
	{
		return PriceLevelName;
	}

	public void setPriceLevelName(String priceLevelName)
	{
		PriceLevelName = priceLevelName;
	}

	
	/**
	 * The boolean is ignored; both multipliers start at 0.0, the ID and flag at 0, and the name at
	 * null.
	 */
	public PriceLevel(boolean emptyObject) {
	}

	public PriceLevel(final ICursor cursor) {
		inflateFromCursor(cursor);
	}
	
	public PriceLevel(JSONObject json)
	{
		inflateJSON(json);
	}

	@Override
	public String GetPrepareInsertSQL() {
		return getPrepareInsertSQL();
		
	}
	
	public static String getPrepareInsertSQL() {
		String sql = "INSERT INTO " + DB_TABLE_NAME + "("
				+ col_PriceLevelID.name + ","
				+col_PriceLevelName.name + ","
				+col_ServiceMultiplier.name + ","
				+col_ProductMultiplier.name + ","
				+col_ApplyToCost.name+ ") VALUES (?,?,?,?,?)";
		return sql;
	}
	
	/**
	 * Binds the five values in the column order of getPrepareInsertSQL. A failure is printed and
	 * swallowed, leaving the later parameters unbound.
	 */
	@Override
	public void bindInsertStatement(final IStatement stmt) {
		try {
			stmt.bindLong(1, getPriceLevelID());
			stmt.bind(2, getPriceLevelName());
			stmt.bind(3,this.getServiceMultiplier());
			stmt.bind(4,this.getProductMultiplier());
			stmt.bindLong(5,this.getApplyToCost());
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Mirrors bindInsertStatement: the ID and flag go through fromLong, while the name and each
	 * multiplier get a Binder with a type code.
	 */
	public Vector getPrepareInsertStatementBinders() {
		Vector binders = new Vector();
		binders.addElement(Binder.fromLong(1, getPriceLevelID()));
		binders.addElement(new Binder(2, getPriceLevelName(), 1));
		
		binders.addElement(new Binder(3,this.getServiceMultiplier(), 2));
		binders.addElement(new Binder(4,this.getProductMultiplier(), 2));
		binders.addElement(Binder.fromLong(5,this.getApplyToCost()));
		
		return binders;
	}

	public String getPrepareUpdateSQL() {
		return "";
	}
	
	public Vector getPrepareUpdateBinders() {
		return null;
	}


	/**
	 * Relies on the positions 0 to 4 from the column descriptors, so the cursor must list columns
	 * in table order, as getSelectSQL does with SELECT *. An exception is printed and leaves the
	 * later fields unchanged.
	 */
	@Override
	public void inflateFromCursor(final ICursor cursor) {
		try {
			
			setPriceLevelID(cursor.getLong(col_PriceLevelID.idx));
			setPriceLevelName(cursor.getString(col_PriceLevelName.idx));
			setServiceMultiplier(cursor.getDoubleClass(col_ServiceMultiplier.idx));
			setProductMultiplier(cursor.getDoubleClass(col_ProductMultiplier.idx));
			setApplyToCost(cursor.getLong(col_ApplyToCost.idx));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void inflateJSON(JSONObject json) {
		
		// A missing PriceLevelID becomes -1 rather than 0.
		setPriceLevelID(json.optLong("PriceLevelID",-1));
		setPriceLevelName( JSONHelper.getOptionalStringValue(json,"Name"));
		// Multipliers are read as strings and parsed, so "1.25" gives 1.25 and a missing key gives
		// 0.0. A non-numeric string throws NumberFormatException out of this method, and out of
		// the JSON constructor, because nothing catches it here.
		setServiceMultiplier(Double.valueOf(JSONHelper.getOptionalStringValue(json,"ServiceMultiplier","0.0")));
		setProductMultiplier(Double.valueOf(JSONHelper.getOptionalStringValue(json,"ProductMultiplier","0.0")));
		// True maps to 1 and false or missing maps to 0.
		setApplyToCost(json.optBoolean("ApplyToCost",false)?1L:0L);
	}
	
	/**
	 * The ID is concatenated as a number, so only rows with exactly this PriceLevelID are removed.
	 */
	public String getDeleteSQL() {
		String sql = "DELETE FROM " + DB_TABLE_NAME + " WHERE "+col_PriceLevelID.name+" = "+this.getPriceLevelID();
		return sql;
	}
	
	public static String getClearSQL() {
		String sql = "DELETE FROM " + DB_TABLE_NAME;
		return sql;
	}

	public static String getCountSQL() {
		// The count column is aliased as qq, so a caller can read it by that name.
		String sql = "SELECT COUNT(*) as qq FROM " + DB_TABLE_NAME;
		return sql;
	}
	
	public static String getSelectSQL(){
		// Rows come back sorted by name, which decides the order callers see.
		String sql = "SELECT * FROM "+DB_TABLE_NAME+" ORDER BY "+col_PriceLevelName.name;
		return sql;
	}
}
