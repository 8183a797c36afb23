/*
 * Holds one service location (district, region, store, active flag and sales tax) and converts it
 * between a local table, cursor rows and JSON. Static column descriptors drive every generated
 * statement, so schema, insert, update and cursor positions stay aligned by index. A JSON or
 * cursor constructor fills the fields through the inflate methods, and the object then binds its
 * values into a prepared insert, or a peer's values into an update keyed by LocationID. The entity
 * id and last-change values are kept in memory and are not part of the table.
 */
package com.bradetia.IServiceBridge.data.entity;

import com.bradetia.IServiceBridge.data.Endesc;
import com.bradetia.IServiceBridge.data.IEntityUD;
import com.bradetia.IServiceBridge.iservice.ICursor;
import com.bradetia.IServiceBridge.iservice.IStatement;
import com.bradetia.sb.helpers.JSONHelper;

import org.json.JSONObject;

public class ServiceLocation extends IEntityUD
{
	public static String DB_TABLE_NAME = "ServiceLocation";//needs to be Unique

	/**
	 * Each descriptor's idx must equal the column's position in the schema, because
	 * inflateFromCursor reads by that position.
	 */
	static public Endesc col_LocationID = new Endesc(0,"LocationID","INTEGER");
	static public Endesc col_District = new Endesc(1,"District","TEXT");
	static public Endesc col_Region = new Endesc(2,"Region","TEXT");
	static public Endesc col_Store = new Endesc(3,"Store","TEXT");
	static public Endesc col_Active = new Endesc(4,"Active","INTEGER");
	static public Endesc col_SalesTax = new Endesc(5,"SalesTax","FLOAT");

	/**
	 * The output follows the same pattern as the other entity schemas: CREATE TABLE IF NOT EXISTS
	 * 'ServiceLocation' (  'LocationID' INTEGER,'District' TEXT, ... ,'SalesTax' FLOAT ).
	 */
	public static String DB_TABLE_SCHEMA()
	{
		String attr = "'";
		String attrEnd = " )";
		String strSchema = "CREATE TABLE IF NOT EXISTS "+ attr + DB_TABLE_NAME + attr + " (  ";
		strSchema += attr + col_LocationID.name+attr + " " + col_LocationID.attr;
		strSchema += "," + attr + col_District.name+attr + " " + col_District.attr;
		strSchema += "," + attr + col_Region.name+attr + " " + col_Region.attr;
		strSchema += "," + attr + col_Store.name+attr + " " + col_Store.attr;
		strSchema += "," + attr + col_Active.name+attr + " " + col_Active.attr;
		strSchema += "," + attr + col_SalesTax.name+attr + " " + col_SalesTax.attr;
		strSchema += attrEnd;

		return strSchema;
	}

	/**
	 * The flag is ignored; the text fields start as "", Active as false, SalesTax as 0.0 and
	 * LocationID as 0.
	 */
	public ServiceLocation(boolean createEmpty)
	{

	}

	public ServiceLocation(ICursor c) {
		inflateFromCursor(c);
	}

	public ServiceLocation(JSONObject jsonObject){
		inflateJSON(jsonObject);
	}

	/**
	 * LocationID is the row key used by GetId, both delete builders, GetSelectIdsSQL and the WHERE
	 * clause of the update.
	 */
	private long LocationID;
	@Override
	public long GetId() {
		return this.getLocationID();
	}

	@Override
	public String GetDeleteSQL() {
		return "DELETE FROM " + DB_TABLE_NAME + " WHERE " + col_LocationID.name + "=" + this.getLocationID();
	}

	@Override
	public String GetSelectIdsSQL(String inListStr) {
		String strSQL = "SELECT " + col_LocationID.name + " FROM " + DB_TABLE_NAME + " WHERE " + col_LocationID.name + " IN (" + inListStr + ")";
		return strSQL;
	}

	private long entityId = 0;
	@Override
	public long getEntityId() {
		return entityId;
	}
	public void setEntityId(long id) {
		this.entityId = id;
	}

	private long lastChangeMs = 0;
	@Override
	public long getLastChangeMs() {
		return lastChangeMs;
	}
	public void setLastChangeMs(long mss) {
		this.lastChangeMs = mss;
	}

	private String lastChangeType = "";
	@Override
	public String getLastChangeType() {
		return this.lastChangeType;
	}
	public void setLastChangeType(String lct) {
		this.lastChangeType = lct;
	}

	@Override
	public String GetPrepareInsertSQL()
	{
		return this.getPrepareInsertSQL();
	}

	public static String getPrepareInsertSQL()
	{
		String strSQL = "INSERT INTO " + DB_TABLE_NAME + "(";
		strSQL += col_LocationID.name + "," + col_District.name + "," + col_Region.name + "," + col_Store.name + "," + col_Active.name + "," + col_SalesTax.name;

		strSQL += ") VALUES (?,?,?,?,?,?)";

		return strSQL;
	}

	/**
	 * The count is aliased q, so a reader takes the result from the column named q.
	 */
	public String GetCountSQL()
	{
		return "SELECT COUNT(*) as q FROM " + DB_TABLE_NAME;
	}

	@Override
	public void bindInsertStatement(IStatement stmt)
	{
		try {
			stmt.bindLong(1, this.getLocationID());
			stmt.bind(2, this.getDistrict());
			stmt.bind(3, this.getRegion());
			stmt.bind(4, this.getStore());
			// Active is stored as 1 or 0, and inflateFromCursor turns it back into a boolean by
			// comparing it with 1.
			stmt.bind(5, this.isActive() ? 1L : 0L);
			stmt.bind(6, this.getSalesTax());
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public String GetPrepareUpdateSQL()
	{
		String strSQL = "UPDATE "+ DB_TABLE_NAME+" SET ";
		strSQL += " " 
+ col_District.name + "=?" 
+ "," + col_Region.name + "=?" 
+ "," + col_Store.name + "=?" 
+ "," + col_Active.name + "=?" 
+ "," + col_SalesTax.name + "=?" ;

		// The key is placed after the five SET columns, so BindUpdateStatement binds LocationID at
		// position 6.
		strSQL += " WHERE " + col_LocationID.name + "=?";

		return strSQL;
	}

	@Override
	public void BindUpdateStatement(IStatement stmt, IEntityUD obj)
	{
		try
		{
			// The values come from obj, which must be a ServiceLocation; a mismatched type throws
			// ClassCastException, and the catch below only prints it.
			stmt.bind(1, ((ServiceLocation)obj).getDistrict());
			stmt.bind(2, ((ServiceLocation)obj).getRegion());
			stmt.bind(3, ((ServiceLocation)obj).getStore());
			stmt.bind(4, ((ServiceLocation)obj).isActive() ? 1L : 0L);
			stmt.bind(5, ((ServiceLocation)obj).getSalesTax());
			stmt.bindLong(6, ((ServiceLocation)obj).getLocationID());

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void inflateFromCursor(ICursor c)
	{
		try {
			this.setLocationID(c.getLong(col_LocationID.idx));
			this.setDistrict(c.getString(col_District.idx));
			this.setRegion(c.getString(col_Region.idx));
			this.setStore(c.getString(col_Store.idx));
			// Only a stored 1 means active; 0 or any other integer reads as false.
			this.setActive(c.getInteger(col_Active.idx) == 1 ? true : false);
			this.setSalesTax(c.getDoubleClass(col_SalesTax.idx));
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void inflateJSON(JSONObject jsonObject) {
		// The JSON key is spelled LocationId, unlike the column LocationID, and a missing key
		// yields -1 rather than 0.
		this.setLocationID(jsonObject.optLong("LocationId", -1));
		this.setDistrict(JSONHelper.getOptionalStringValue(jsonObject, "District"));
		this.setRegion(JSONHelper.getOptionalStringValue(jsonObject, "Region"));
		this.setStore(JSONHelper.getOptionalStringValue(jsonObject, "Store"));
		this.setActive(jsonObject.optBoolean("Active"));
		// SalesTax is parsed with Double.valueOf from the string form, defaulting to "0.0". A
		// non-numeric string throws NumberFormatException out of this method, since nothing here
		// catches it.
		this.setSalesTax(Double.valueOf(JSONHelper.getOptionalStringValue(jsonObject, "SalesTax", "0.0")));
		this.setEntityId(jsonObject.optLong("EntityId", 0));
		this.setLastChangeMs(jsonObject.optLong("LastChangeMS", 0));
		this.setLastChangeType(JSONHelper.getOptionalStringValue(jsonObject, "LastChangeType", "I"));
	}

	public static String getClearSQL() {
		String strSQL = "";
		strSQL = "DELETE FROM " + DB_TABLE_NAME;
		return strSQL;
	}

	public String getDeleteSQL() {
		String strSQL = "";
		strSQL = "DELETE FROM " + DB_TABLE_NAME + " WHERE " + col_LocationID.name
				+ " = " + this.getLocationID();
		return strSQL;
	}

	public long getLocationID() {
		return LocationID;
	}

	public void setLocationID(long locationID) {
		LocationID = locationID;
	}

	public String getDistrict() {
		return District;
	}

	public void setDistrict(String district) {
		District = district;
	}

	public String getRegion() {
		return Region;
	}

	public void setRegion(String region) {
		Region = region;
	}

	public String getStore() {
		return Store;
	}

	public void setStore(String store) {
		Store = store;
	}

	public boolean isActive() {
		return Active;
	}

	public void setActive(boolean active) {
		Active = active;
	}

	public Double getSalesTax() {
		return SalesTax;
	}

	public void setSalesTax(Double salesTax) {
		SalesTax = salesTax;
	}

	private String District = "";
	private String Region = "";
	private String Store = "";
	private boolean Active = false;
	private Double SalesTax = 0.0;

}
