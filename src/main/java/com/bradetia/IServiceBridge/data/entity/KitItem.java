/*
 * Maps one kit component row of the KitItem table. It builds the CREATE, INSERT, UPDATE, DELETE
 * and SELECT text, binds prepared statements from its fields, and fills those fields from a cursor
 * row or a JSON object. A row points at either a product or a service, and the unused id is held
 * at -1. kitLinkID serves as the row key for GetId, updates and selects. The sync fields entityId,
 * lastChangeMs and lastChangeType are read from JSON but are not table columns, so they do not
 * survive a round trip through the table.
 */
package com.bradetia.IServiceBridge.data.entity;

import com.bradetia.IServiceBridge.data.Endesc;
import com.bradetia.IServiceBridge.data.IEntityUD;
import com.bradetia.IServiceBridge.iservice.ICursor;
import com.bradetia.IServiceBridge.iservice.IStatement;
import com.bradetia.sb.helpers.JSONHelper;

import org.json.JSONObject;

public class KitItem extends IEntityUD {
	
	public static String DB_TABLE_NAME = "KitItem";
	/**
	 * The first Endesc argument is read back as the cursor column index in inflateFromCursor. Here
	 * it equals the column's position in DB_TABLE_SCHEMA, 0 to 5, so a row fetched with SELECT *
	 * lines up with it.
	 */
	public static Endesc col_kitID = new Endesc(0,"kitID","INTEGER");
	public static Endesc col_productID = new Endesc(1, "productID", "INTEGER");
	public static Endesc col_serviceID = new Endesc(2,"serviceID","INTEGER");
	public static Endesc col_kitLinkID = new Endesc(3,"kitLinkID","INTEGER");
	public static Endesc col_qtyPerKit = new Endesc(4,"qtyPerKit","FLOAT");
	public static Endesc col_kitPrice = new Endesc(5,"kitPrice","FLOAT");
	
	public static String DB_TABLE_SCHEMA()
	{
		
		// No primary key or constraint is declared, so the table itself accepts several rows with
		// the same kitLinkID.
		String TABLE_DATA = "CREATE TABLE IF NOT EXISTS '" + DB_TABLE_NAME + "' ( '"
				+ col_kitID.name + "' " + col_kitID.attr + ",'"
				+ col_productID.name + "' " + col_productID.attr + ",'"
				+ col_serviceID.name + "' " + col_serviceID.attr + ",'"
				+ col_kitLinkID.name + "' " + col_kitLinkID.attr + ",'"
				+ col_qtyPerKit.name + "' " + col_qtyPerKit.attr + ",'"
				+ col_kitPrice.name + "' " + col_kitPrice.attr
				+ " )";
		return TABLE_DATA;
	}
	
	public KitItem() {
		
	}
	
	public KitItem(boolean initField)
	{
		
	}
	
	@Override
	public long GetId()
	{
		return this.getKitLinkID();
	}
	@Override
	public String GetDeleteSQL()
	{
		// The key is matched against entityId, which is filled from the JSON EntityId key, not
		// against the kitLinkID field. An object whose entityId was never set deletes the rows
		// whose kitLinkID is 0.
		String Sql = "DELETE FROM "+KitItem.DB_TABLE_NAME+" WHERE "+KitItem.col_kitLinkID.name+"="+this.getEntityId();
		return Sql;
	}
	@Override
	public String GetSelectIdsSQL(String entityIds)
	{
		// entityIds goes verbatim inside IN (...), so the caller passes a comma-separated list
		// such as "3,8,12".
		String Sql = "SELECT "+KitItem.col_kitLinkID.name+" FROM "+KitItem.DB_TABLE_NAME+" WHERE "+KitItem.col_kitLinkID.name+" IN ("+entityIds+")";
		return Sql;
	}
	
	private long entityId = 0;
	public long getEntityId() {
		return entityId;
	}
	public void setEntityId(long paramEntityId) {
		entityId = paramEntityId;
	}
	
	private long lastChangeMs = 0;
	public long getLastChangeMs() {
		return lastChangeMs;
	}
	public void setLastChangeMs(long paramLastChangeMs) {
		lastChangeMs = paramLastChangeMs;
	}	
	
	private String lastChangeType = "";
	public String getLastChangeType() {
		return lastChangeType;
	}
	public void setLastChangeType(String paramLastChangeType) {
		lastChangeType = paramLastChangeType;
	}
		
	public String GetPrepareInsertSQL()
	{
		return KitItem.getPrepareInsertSQL();
	}
	
	public static String getPrepareInsertSQL()
	{
		String Sql = "INSERT INTO " + KitItem.DB_TABLE_NAME + "("
						+ col_kitID.name + ","
						+ col_productID.name + ","
						+ col_serviceID.name + ","
						+ col_kitLinkID.name + ","
						+ col_qtyPerKit.name + ","
						+ col_kitPrice.name
						+ ") VALUES (?,?,?,?,?,?)";
		return Sql;
	}
	
	@Override
	public void bindInsertStatement(IStatement pStatement)
	{
		try
		{
			// Indexes 1 to 6 follow the column order of getPrepareInsertSQL. If a bind throws, the
			// stack trace is printed and the remaining parameters stay unbound.
			pStatement.bindLong (1, this.getKitID());
			pStatement.bindLong (2, this.getProductID ());
			pStatement.bindLong (3, this.getServiceID ());
			pStatement.bindLong (4, this.getKitLinkID ());
			pStatement.bind (5, this.getQtyPerKit());
			pStatement.bind (6,this.getKitPrice());
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	@Override
	public String GetPrepareUpdateSQL()
	{
		// kitLinkID is left out of SET because it is the WHERE key, so this statement never
		// changes a row's link id.
		String query = 
		"UPDATE " + KitItem.DB_TABLE_NAME + " SET  "
		+ KitItem.col_kitID.name + "=?,"
		+ KitItem.col_productID.name + "=?,"
		+ KitItem.col_serviceID.name + "=?,"
		+ KitItem.col_qtyPerKit.name + "=?,"
		+ KitItem.col_kitPrice.name + "=?"
		+ " WHERE " + KitItem.col_kitLinkID.name + "=?";
		
		return query;
	}
	
	@Override
	public void BindUpdateStatement(IStatement pStatement,IEntityUD entity)
	{
		try
		{
			KitItem kitItem = (KitItem)entity;
			
			// The key is bound last, at 6, to match the trailing WHERE placeholder. The entity
			// must be a KitItem; otherwise the cast throws ClassCastException, which is caught and
			// printed, and nothing is bound.
			pStatement.bindLong (1, kitItem.getKitID()); 
			pStatement.bindLong (2, kitItem.getProductID ());
			pStatement.bindLong (3, kitItem.getServiceID ());
			pStatement.bind (4, kitItem.getQtyPerKit());
			pStatement.bind (5, kitItem.getKitPrice());
			pStatement.bindLong (6, kitItem.getKitLinkID ());
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	public KitItem(ICursor cursor)
	{
		inflateFromCursor(cursor);
	}
	@Override
	public void inflateFromCursor(ICursor cursor)
	{
		try
		{
			setKitID (cursor.getLong (col_kitID.idx));
			setProductID (cursor.getLong(col_productID.idx));
			setServiceID(cursor.getLong(col_serviceID.idx));
			setKitLinkID (cursor.getLong(col_kitLinkID.idx));
			setQtyPerKit (cursor.getDoubleClass(col_qtyPerKit.idx));
			setKitPrice (cursor.getDoubleClass(col_kitPrice.idx));
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
		
	/**
	 * The kit id comes from the caller, and only the matching product or service id is read from
	 * _id or Id. The other id stays -1. For example, isProduct true with {"Id":42} gives productID
	 * 42 and serviceID -1.
	 */
	public KitItem(JSONObject json, long pKitId, boolean isProduct)
	{	
		setKitID (pKitId);
		setProductID (-1);
		setServiceID (-1);
		
		if (isProduct)
			setProductID (JSONHelper.getOptionalLongValue(json, new String[]{ "_id", "Id" }, -1));
		else
			setServiceID(JSONHelper.getOptionalLongValue(json, new String[]{ "_id", "Id" }, -1));
		
		inflateJSON(json);
	}
		
	/**
	 * Works like the JSON constructor, but the kit id is taken from _kitId or KitId and defaults
	 * to -1.
	 */
	public void inflateJSON(JSONObject json, boolean isProduct)
	{	
		setKitID (JSONHelper.getOptionalLongValue(json, new String[]{ "_kitId", "KitId" }, -1));
		setProductID (-1);
		setServiceID(-1);
		
		if (isProduct)
			setProductID (JSONHelper.getOptionalLongValue(json, new String[]{ "_id", "Id" }, -1));
		else
			setServiceID(JSONHelper.getOptionalLongValue(json, new String[]{ "_id", "Id" }, -1));
		
		inflateJSON(json);
	}
	
	@Override
	public void inflateJSON(JSONObject json)
	{	
		setKitLinkID (JSONHelper.getOptionalLongValue(json, new String[]{ "_kitLinkId", "KitLinkId" }, -1));
		// Both values are parsed with Double.valueOf from their string form. A missing key gives
		// 0.0, and text that is not a number throws NumberFormatException out of this method.
		setQtyPerKit(Double.valueOf(JSONHelper.getOptionalStringValue(json, new String[]{ "_qtyPerKit", "QtyPerKit" }, "0.0")));
		setKitPrice(Double.valueOf(JSONHelper.getOptionalStringValue(json, new String[]{ "_price", "Price" }, "0.0")));

		//sync
		setEntityId(json.optLong("EntityId", 0));
		setLastChangeMs(json.optLong("LastChangeMS", 0));
		setLastChangeType(JSONHelper.getOptionalStringValue(json, "LastChangeType", "I"));
		
	}

	public static String getSelectByKitLinkId(long kitLinkId)
	{
		return "SELECT * FROM " + KitItem.DB_TABLE_NAME + " WHERE " + KitItem.col_kitLinkID.name + "=" + kitLinkId;
	}
	
	public static String getClearSQL(boolean isProduct)
	{
		// Deletes rows of one kind only. With isProduct true the condition is productID>0 AND
		// serviceID<0, which matches rows built from JSON with a product id and serviceID -1. Rows
		// holding 0 in either id column are kept.
		return "DELETE FROM " + KitItem.DB_TABLE_NAME + " WHERE " + (isProduct ? KitItem.col_productID : KitItem.col_serviceID).name + ">0 AND   " + (!isProduct ? KitItem.col_productID : KitItem.col_serviceID).name + "<0";
	}	
	
	public String getDeleteSQL()	
	{
		return "";
	}
	
	private long kitID;
	public long getKitID() {
		return kitID;
	}
	
	public void setKitID(long paramKitID) {
		kitID = paramKitID;
	}

	private long productID;
	public long getProductID() {
		return productID;
	}
	
	public void setProductID(long paramProductID) {
		productID = paramProductID;
	}

	private long serviceID;
	public long getServiceID() {
		return serviceID;
	}
	
	public void setServiceID(long paramServiceID) {
		serviceID = paramServiceID;
	}
	
	private long kitLinkID;
	public long getKitLinkID() {
		return kitLinkID;
	}
	
	public void setKitLinkID(long paramKitLinkID) {
		kitLinkID = paramKitLinkID;
	}		
	
	private Double qtyPerKit = 0.0;
	public Double getQtyPerKit() {
		return qtyPerKit;
	}
	
	public void setQtyPerKit(Double paramQtyPerKit) {
		qtyPerKit = paramQtyPerKit;
	}
	
	private Double KitPrice = 0.0;
	public Double getKitPrice() {
		return KitPrice;
	}
	
	public void setKitPrice(Double paramKitPrice) {
		KitPrice = paramKitPrice;
	}
	
	/**
	 * Inherits everything from KitItem and adds nothing, so it maps to the same KitItem table and
	 * SQL.
	 */
	public static class KitProductItem extends KitItem
    {
        public KitProductItem()
        {
            // Do Nothing
        }

        public KitProductItem(boolean initField)
        {
            // Do Nothing
        }
    }

    /**
     * Like KitProductItem, it adds nothing to KitItem.
     */
    public static class KitServiceItem extends KitItem
    {
        public KitServiceItem()
        {
            // Do Nothing
        }

        public KitServiceItem(boolean initField)
        {
            // Do Nothing
        }
    }
}
