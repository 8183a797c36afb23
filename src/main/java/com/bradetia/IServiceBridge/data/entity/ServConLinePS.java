/*
 * Maps link rows that tie a ServConLineId to a ProdServId and ProdServType onto a local table, and
 * builds every SQL string for that table. Column descriptors supply the name, type and cursor
 * position used by the schema, insert, update, select and delete builders. Rows arrive from a
 * cursor or a JSON object through the inflate methods, and leave through the prepared insert or
 * update statement plus the matching bind method. LinkId is the key for identity, deletes and
 * updates, while entityId and the last-change fields live only in memory.
 */
package com.bradetia.IServiceBridge.data.entity;

import com.bradetia.IServiceBridge.data.Endesc;
import com.bradetia.IServiceBridge.data.IEntityUD;
import com.bradetia.IServiceBridge.iservice.ICursor;
import com.bradetia.IServiceBridge.iservice.IStatement;
import com.bradetia.sb.helpers.JSONHelper;

import org.json.JSONObject;

public class ServConLinePS extends IEntityUD
{
	public static String DB_TABLE_NAME = "ServConLinePS";//needs to be Unique

	/**
	 * For each descriptor, idx is the cursor position read by inflateFromCursor, name is used in
	 * every generated statement, and attr is the column type written into the schema.
	 */
	static public Endesc col_LinkId = new Endesc(0,"LinkId","INTEGER");
	static public Endesc col_ServConLineId = new Endesc(1,"ServConLineId","INTEGER");
	static public Endesc col_ProdServId = new Endesc(2,"ProdServId","INTEGER");
	static public Endesc col_ProdServType = new Endesc(3,"ProdServType","INTEGER");

	/**
	 * Table and column names are wrapped in single quotes, producing CREATE TABLE IF NOT EXISTS
	 * 'ServConLinePS' (  'LinkId' INTEGER,'ServConLineId' INTEGER,'ProdServId'
	 * INTEGER,'ProdServType' INTEGER ).
	 */
	public static String DB_TABLE_SCHEMA()
	{
		String attr = "'";
		String attrEnd = " )";
		String strSchema = "CREATE TABLE IF NOT EXISTS "+ attr + DB_TABLE_NAME + attr + " (  ";
		strSchema += attr + col_LinkId.name+attr + " " + col_LinkId.attr;
		strSchema += "," + attr + col_ServConLineId.name+attr + " " + col_ServConLineId.attr;
		strSchema += "," + attr + col_ProdServId.name+attr + " " + col_ProdServId.attr;
		strSchema += "," + attr + col_ProdServType.name+attr + " " + col_ProdServType.attr;
		strSchema += attrEnd;

		return strSchema;
	}

	/**
	 * The flag is ignored, so every id field stays 0 until a setter runs.
	 */
	public ServConLinePS(boolean createEmpty)
	{

	}

	public ServConLinePS(ICursor c) {
		inflateFromCursor(c);
	}

	public ServConLinePS(JSONObject jsonObject){
		inflateJSON(jsonObject);
	}

	private long LinkId;
	@Override
	public long GetId() {
		return this.getLinkId();
	}

	@Override
	public String GetDeleteSQL() {
		// Keys on LinkId, as getDeleteSQL below does.
		return "DELETE FROM " + DB_TABLE_NAME + " WHERE " + col_LinkId.name + "=" + this.getLinkId();
	}

	@Override
	public String GetSelectIdsSQL(String inListStr) {
		// The caller passes an already joined list, so "3,7" yields SELECT LinkId FROM
		// ServConLinePS WHERE LinkId IN (3,7).
		String strSQL = "SELECT " + col_LinkId.name + " FROM " + DB_TABLE_NAME + " WHERE " + col_LinkId.name + " IN (" + inListStr + ")";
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
		// This column order fixes the parameter positions 1 to 4 that bindInsertStatement fills.
		strSQL += col_LinkId.name + "," + col_ServConLineId.name + "," + col_ProdServId.name + "," + col_ProdServType.name;

		strSQL += ") VALUES (?,?,?,?)";

		return strSQL;
	}

	@Override
	public void bindInsertStatement(IStatement stmt)
	{
		try {
			stmt.bindLong(1, this.getLinkId());
			stmt.bindLong(2, this.getServConLineId());
			stmt.bindLong(3, this.getProdServId());
			stmt.bindLong(4, this.getProdServType());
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
+ col_ServConLineId.name + "=?" 
+ "," + col_ProdServId.name + "=?" 
+ "," + col_ProdServType.name + "=?" ;

		// The key comes last, which is why BindUpdateStatement binds LinkId at position 4 after
		// the three SET values.
		strSQL += " WHERE " + col_LinkId.name + "=?";

		return strSQL;
	}

	@Override
	public void BindUpdateStatement(IStatement stmt, IEntityUD obj)
	{
		// Values are read from obj rather than this, and obj must be a ServConLinePS; any other
		// type throws ClassCastException, which is caught and printed like a bind error.
		try
		{
			stmt.bindLong(1, ((ServConLinePS)obj).getServConLineId());
			stmt.bindLong(2, ((ServConLinePS)obj).getProdServId());
			stmt.bindLong(3, ((ServConLinePS)obj).getProdServType());
			stmt.bindLong(4, ((ServConLinePS)obj).getLinkId());

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void inflateFromCursor(ICursor c)
	{
		try {
			// Values are read by position, so the cursor's columns must follow schema order, as
			// SELECT * on this table gives.
			this.setLinkId(c.getLong(col_LinkId.idx));
			this.setServConLineId(c.getLong(col_ServConLineId.idx));
			this.setProdServId(c.getLong(col_ProdServId.idx));
			this.setProdServType(c.getLong(col_ProdServType.idx));
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void inflateJSON(JSONObject jsonObject) {
		// Missing keys yield 0 through optLong, while LastChangeType falls back to "I".
		this.setLinkId(jsonObject.optLong("LinkId"));
		this.setServConLineId(jsonObject.optLong("ServConLineId"));
		this.setProdServId(jsonObject.optLong("ProdServId"));
		this.setProdServType(jsonObject.optLong("ProdServType"));
		this.setEntityId(jsonObject.optLong("EntityId", 0));
		this.setLastChangeMs(jsonObject.optLong("LastChangeMS", 0));
		this.setLastChangeType(JSONHelper.getOptionalStringValue(jsonObject, "LastChangeType", "I"));
	}

	public String getDeleteSQL() {
		String strSQL = "";
		strSQL = "DELETE FROM " + DB_TABLE_NAME + " WHERE " + col_LinkId.name
				+ "=" + this.getLinkId();
		return strSQL;
	}

	public static String getClearSQL() {
		String strSQL = "";
		strSQL = "DELETE FROM " + DB_TABLE_NAME;
		return strSQL;
	}

	public static String getSelectByServConLineIdSQL(int id) {
		String strSQL = "SELECT * FROM " + DB_TABLE_NAME + " WHERE " + col_ServConLineId.name + "=" + id;
		return strSQL;
	}

	public static String getSelectByServConLineIdsSQL(String inListStr) {
		String strSQL = "SELECT * FROM " + DB_TABLE_NAME + " WHERE " + col_ServConLineId.name + " IN (" + inListStr + ")";
		return strSQL;
	}

	public long getLinkId() {
		return LinkId;
	}

	public void setLinkId(long linkId) {
		LinkId = linkId;
	}

	public long getServConLineId() {
		return ServConLineId;
	}

	public void setServConLineId(long servConLineId) {
		ServConLineId = servConLineId;
	}

	public long getProdServId() {
		return ProdServId;
	}

	public void setProdServId(long prodservId) {
		ProdServId = prodservId;
	}

	public long getProdServType() {
		return ProdServType;
	}

	public void setProdServType(long prodServType) {
		ProdServType = prodServType;
	}

	private long ServConLineId;
	private long ProdServId;
	private long ProdServType;

}
