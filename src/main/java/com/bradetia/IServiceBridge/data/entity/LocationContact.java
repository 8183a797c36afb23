/*
 * Maps one row of the LocationContact table, an email contact tied to a location, and builds the
 * SQL text that reads and writes it. Fields are filled from a cursor row, a JSONObject or a
 * streaming JsonReader, and are written back through prepared INSERT and UPDATE statements bound
 * by index. Two extra columns support syncing: dirty counts local edits and deleteMarker flags
 * rows for removal. When these statements run in the order mark, update, delete-marked, clean rows
 * that were not updated in between are removed. Rows with pending edits are never marked.
 */
package com.bradetia.IServiceBridge.data.entity;

import com.bradetia.IServiceBridge.data.Binder;
import com.bradetia.IServiceBridge.data.Endesc;
import com.bradetia.IServiceBridge.data.IEntity;
import com.bradetia.IServiceBridge.iservice.ICursor;
import com.bradetia.IServiceBridge.iservice.IStatement;
import com.bradetia.core.entity.Entity2;
import com.bradetia.sb.helpers.JSONHelper;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.util.Vector;

import org.json.JSONObject;

public class LocationContact extends IEntity implements Entity2 {
	public static String DB_TABLE_NAME = "LocationContact";
	/**
	 * Each idx equals the column's position in DB_TABLE_SCHEMA and is used as the cursor index in
	 * inflateFromCursor, so rows from SELECT * line up.
	 */
	public static Endesc col_ContactID = new Endesc(0,"ContactID","INTEGER");
	public static Endesc col_LocationID = new Endesc(1, "LocationID", "INTEGER");
	public static Endesc col_email = new Endesc(2,"email","TEXT");
	public static Endesc col_displayOrder = new Endesc(3,"displayOrder","INTEGER");
	public static Endesc col_contactName = new Endesc(4,"contactName","TEXT");
	public static Endesc col_dirty = new Endesc(5,"dirty","INTEGER"); //count of pending local edits
	public static Endesc col_delete = new Endesc(6,"deleteMarker","INTEGER"); //this is deletion marker
	
	public static String DB_TABLE_SCHEMA()
	{
		
		String TABLE_DATA = "CREATE TABLE IF NOT EXISTS '" + DB_TABLE_NAME + "' ("
				+ "  '" + col_ContactID.name + "' " + col_ContactID.attr + ",'"
				+ col_LocationID.name + "' " + col_LocationID.attr + ",'"
				+ col_email.name + "' " + col_email.attr + ",'"
				+ col_displayOrder.name + "' " + col_displayOrder.attr + ",'"
				+ col_contactName.name + "' " + col_contactName.attr + ",'"
				+ col_dirty.name + "' " + col_dirty.attr + ",'"
				+ col_delete.name + "' " + col_delete.attr
				+ " )";
		return TABLE_DATA;
	}
	
	public LocationContact() {
	}
	
	public LocationContact(boolean initField)
	{
		
	}
	
	public String GetPrepareInsertSQL()
	{
		return LocationContact.getPrepareInsertSQL();
	}
	
	public static String getPrepareInsertSQL()
	{
		String Sql = "INSERT INTO " + LocationContact.DB_TABLE_NAME + "("
						+ col_ContactID.name + ","
						+ col_LocationID.name + ","
						+ col_email.name + ","
						+ col_displayOrder.name + ","
						+ col_contactName.name + ","
						+ col_dirty.name + ","
						+ col_delete.name
						+ ") VALUES (?,?,?,?,?,?,?)";
		return Sql;
	}
	
	@Override
	public void bindInsertStatement(IStatement pStatement)
	{
		try
		{
			// Parameters follow the column order of getPrepareInsertSQL. dirty is written from the
			// field, which only a cursor load can set, and deleteMarker is always inserted as 0.
			pStatement.bindLong (1, this.getContactID());
			pStatement.bindLong (2, this.getLocationID ());
			pStatement.bind (3, this.getEmail());
			pStatement.bind (4, this.getDisplayOrder());
			pStatement.bind (5, this.getContactName());
			pStatement.bind (6, this.getDirty());
			pStatement.bind (7, 0L);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * ContactID is the WHERE key and is not in SET. dirty is not touched either, so an update
	 * keeps the count of local edits. Binding 0 into deleteMarker unmarks a row that
	 * getMarkForDeletionSQL flagged.
	 */
	public static String getPrepareUpdateSQL()
	{
		String query =  "UPDATE " + LocationContact.DB_TABLE_NAME + " SET  "
									+ LocationContact.col_LocationID.name + "=?,"
									+ LocationContact.col_email.name + "=?,"
									+ LocationContact.col_displayOrder.name + "=?,"
									+ LocationContact.col_contactName.name + "=?,"
									+ LocationContact.col_delete.name + "=? "
									+ "WHERE " + LocationContact.col_ContactID.name + "=?";
		return query;
	}
	
	public static void bindUpdateStatement(
			IStatement pStatement,LocationContact pLocationContact)
	{
		try
		{
			pStatement.bindLong (1, pLocationContact.getLocationID ());
			pStatement.bind (2, pLocationContact.getEmail ());
			pStatement.bind (3, pLocationContact.getDisplayOrder ());
			pStatement.bind (4, pLocationContact.getContactName());
			pStatement.bind (5, 0L);
			// The key is bound last to match the WHERE placeholder at index 6.
			pStatement.bindLong (6, pLocationContact.getContactID());
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Clears deleteMarker for one contact and leaves its data as it is, so an unchanged row
	 * survives the next delete of marked rows.
	 */
	public static String getPrepareUpdateNoneSQL()
	{
		String query =  "UPDATE " + LocationContact.DB_TABLE_NAME + " SET  "
									+ LocationContact.col_delete.name + "=? "
									+ "WHERE " + LocationContact.col_ContactID.name + "=?";
		return query;
	}
	
	public static void bindUpdateNoneStatement(
			IStatement pStatement,LocationContact pLocationContact)
	{
		try
		{
			pStatement.bind (1, 0L);
			pStatement.bindLong (2, pLocationContact.getContactID());
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	
	/**
	 * Unlike getEmailUpdateSQL, this also adds 1 to dirty. The row then counts as locally edited,
	 * and getMarkForDeletionSQL will not mark it.
	 */
	public static String getPrepareEmailUpdateSQL()
	{
		return "UPDATE " + LocationContact.DB_TABLE_NAME + " SET "
				+ col_email.name + "=?,"
				+ col_dirty.name + " = " + col_dirty.name + "+1"
				+ " WHERE " + col_ContactID.name + "=?";
	}
	
	/**
	 * The binders line up with the two placeholders: the email at 1 and the contact id at 2.
	 */
	public Vector getPrepareEmailUpdateBinders()
	{
		Vector vecParams = new Vector ();
	  vecParams.addElement(new Binder (1, this.getEmail(), 1));
                  vecParams.addElement (Binder.fromLong(2, this.getContactID ()));
		return vecParams;
	}
	
	/**
	 * Builds a literal statement rather than a prepared one and leaves dirty unchanged. A null
	 * email writes SQL NULL, and O'Neil is written as 'O''Neil'.
	 */
	public static String getEmailUpdateSQL(long contactId, String email)
	{
		// single quotes are doubled so the value stays inside the SQL literal
		return "UPDATE " + LocationContact.DB_TABLE_NAME + " SET "
				+ col_email.name + "=" + (email == null ? "NULL" : "'" + email.replace("'", "''") + "'")
				+ " WHERE " + col_ContactID.name + "=" + contactId;
	}
	
	/**
	 * Copies the five shared fields from a CeoContact. dirty and deleteMarker stay at 0, so
	 * inserting the result starts a clean row.
	 */
	public static LocationContact populateFromContact(CeoContact contact)
	{
		LocationContact locationContact = new LocationContact(true);
		locationContact.setContactID (contact.getContactID());
		locationContact.setLocationID (contact.getLocationID());
		locationContact.setEmail (contact.getEmail());
		locationContact.setDisplayOrder (contact.getDisplayOrder());
		locationContact.setContactName (contact.getContactName());
		return locationContact;
	}
	
	public LocationContact(ICursor cursor)
	{
		inflateFromCursor(cursor);
	}
	
	
	 public LocationContact(JSONObject json)
	   {
	      inflateJSON(json);
	   }
	
	public void inflateFromCursor(ICursor cursor)
	{
		try
		{
			setContactID (cursor.getLong (col_ContactID.idx));
			setLocationID (cursor.getLong (col_LocationID.idx));
			setEmail (cursor.getString (col_email.idx ));
			// iniEmail is set only here, so objects built from JSON keep its empty default.
			iniEmail =getEmail();
			setDisplayOrder (cursor.getInteger (col_displayOrder.idx));
			setContactName (cursor.getString(col_contactName.idx));
			setDirty (cursor.getInteger (col_dirty.idx));
			setDelete (cursor.getInteger(col_delete.idx));
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	@Override
	public void inflateFromReader(JsonReader _reader) throws Exception
	{
		// Defaults are set first because a JSON null or a missing key leaves the field untouched.
		// For example, {"ContactId":5,"DisplayOrder":null} gives ContactID 5, LocationID -1 and
		// DisplayOrder 1. The reader must be positioned at the start of an object, and a value
		// that cannot be read as the expected type throws out of the method.
		this.setContactID (-1);
		this.setLocationID (-1);
		this.setDisplayOrder (1);
		_reader.beginObject();
		while (_reader.hasNext())
    {
			String name = _reader.nextName();
      if (_reader.peek() == JsonToken.NULL)
			{
         _reader.skipValue();
		}
			else if (name.equals("ContactId") || name.equals("ContactID"))
			{
				this.setContactID (_reader.nextLong ());
			}
			else if (name.equals("LocationId") || name.equals("LocationID"))
			{
				this.setLocationID (_reader.nextLong ());
			}
			else if (name.equals("Email"))
			{
				this.setEmail (_reader.nextString ());
			}
			else if (name.equals("DisplayOrder"))
			{
				this.setDisplayOrder (_reader.nextInt ());
			}
			else if (name.equals("ContactName"))
			{
				this.setContactName (_reader.nextString ());
			}
			else
      {
				_reader.skipValue();
      }
    }
		_reader.endObject ();
  }

	/**
	 * Accepts the same keys and defaults as inflateFromReader, including both spellings of the id
	 * keys, and DisplayOrder falls back to 1.
	 */
	public void inflateJSON(JSONObject json)
	{	
		setContactID (JSONHelper.getOptionalLongValue(json, new String[]{ "ContactId", "ContactID" },-1));
		setLocationID (JSONHelper.getOptionalLongValue(json, new String[]{ "LocationId", "LocationID" },-1));
		setEmail (JSONHelper.getOptionalStringValue(json,"Email"));
		setDisplayOrder (json.optInt("DisplayOrder", 1));
		setContactName (JSONHelper.getOptionalStringValue(json,"ContactName"));
	}

	/**
	 * There is no WHERE clause, so every row gets deleteMarker 1 if dirty is 0 and 0 otherwise. A
	 * row with dirty 2 is therefore kept by getMarkedForDeletionDeleteSQL.
	 */
	public static String getMarkForDeletionSQL()
	{
		return ("UPDATE " + LocationContact.DB_TABLE_NAME + " SET "
				+ LocationContact.col_delete.name+ " = " 
				+ "CASE WHEN " + LocationContact.col_dirty.name + "=0 THEN 1 ELSE 0" + " END");
	}
	
	public static String getMarkedForDeletionDeleteSQL()
	{
		return ("DELETE FROM " + LocationContact.DB_TABLE_NAME + " WHERE "
				+ LocationContact.col_delete.name + "=1");
	}
	
	public static String getClearSQL()
	{
		return "DELETE FROM " + LocationContact.DB_TABLE_NAME;
	}
	
	public String getDeleteSQL()
	{
		return "DELETE FROM " + LocationContact.DB_TABLE_NAME + " WHERE "
				+ LocationContact.col_ContactID.name + " = " + this.getContactID();
	}
	
	/**
	 * Rewrites every row that has oldLocationId. For example, (-5, 120) moves all contacts of
	 * location -5 to location 120.
	 */
	public static String getUpdateLocationId(long oldLocationId, long newLocationId)
	{
		return "UPDATE " + LocationContact.DB_TABLE_NAME + " SET " + LocationContact.col_LocationID.name + "=" + newLocationId + " WHERE " + LocationContact.col_LocationID.name + "=" + oldLocationId;
	}
	
	/**
	 * Changes the id on every row that matches oldContactId, across all locations.
	 */
	public static String getUpdateContactId(long oldContactId, long newContactId)
	{
		return "UPDATE " + LocationContact.DB_TABLE_NAME + " SET " + LocationContact.col_ContactID.name + "=" + newContactId + " WHERE " + LocationContact.col_ContactID.name + "=" + oldContactId;
	}
	
	public static String getSelectAllSQL()
	{
		return "SELECT * FROM " + LocationContact.DB_TABLE_NAME + " ORDER BY " + LocationContact.col_displayOrder.name;
	}
	
	public static String getSelectSQL(long locationId, long contactId)
	{
		// Limited to one location. The CASE gives the row whose ContactID equals contactId the key
		// 1 and sorts it first, then the rest by displayOrder. With contactId 7 and rows 3, 7 and
		// 9 having orders 1, 2 and 3, the result is 7, 3, 9.
		return "SELECT * FROM " + LocationContact.DB_TABLE_NAME + " WHERE " + LocationContact.col_LocationID.name + "=" + locationId + " ORDER BY CASE WHEN " + LocationContact.col_ContactID.name + "=" + contactId + " THEN 1 ELSE 0 END DESC, " + LocationContact.col_displayOrder.name;
	}
	
	/**
	 * Any sign above 0 increments the count. A sign of 0 or below decrements it but clamps at 0,
	 * so dirty 0 stays 0 and dirty 3 becomes 2.
	 */
	public String getDirtyUpdateSQL(int sign, long pContactId)
	{
		if (sign > 0)
		{
			return "UPDATE " + LocationContact.DB_TABLE_NAME + "  SET " + LocationContact.col_dirty.name + " = " + LocationContact.col_dirty.name + "+1 WHERE " + LocationContact.col_ContactID.name + " = " + pContactId;
		}
		else
		{
			return "UPDATE " + LocationContact.DB_TABLE_NAME + "  SET " + LocationContact.col_dirty.name + "=CASE WHEN (" + LocationContact.col_dirty.name + "-1)<0 THEN 0 ELSE (" + LocationContact.col_dirty.name + "-1) END WHERE " + LocationContact.col_ContactID.name + " = " + pContactId;
		}
	}
	
	private long ContactID = 0;
	public long getContactID()
	{
		return ContactID;
	}
	public void setContactID(long pContactID)
	{
		ContactID = pContactID;
	}
	private long LocationID = 0;
	public long getLocationID()
	{
		return LocationID;
	}
	public void setLocationID(long pLocationID)
	{
		LocationID = pLocationID;
	}
	
	private String email = "";
	public String getEmail()
	{
		return email;
	}
	public String getEmailXmlSafe()
	{
		// "&" is replaced first so the entities added afterwards are not escaped again; "a<b"
		// becomes "a&lt;b". A null email throws NullPointerException.
		return getEmail().replace("&", "&amp;").replace(">", "&gt;").replace("<", "&lt;").replace("\"", "&quot;").replace("'", "&apos;");
	}
	public void setEmail(String email)
	{
		this.email = email;
	}
	private int displayOrder;
	public int getDisplayOrder()
	{
		return displayOrder;
	}
	public void setDisplayOrder(int displayOrder)
	{
		this.displayOrder = displayOrder;
	}
	private String contactName = "";
	public String getContactName()
	{
		return contactName;
	}
	public void setContactName(String contactName)
	{
		this.contactName = contactName;
	}

	private int dirty = 0;	

	public int getDirty() {
		return dirty;
	}

	/**
	 * Private, so within this class only inflateFromCursor sets dirty. The SQL helpers change the
	 * stored count instead.
	 */
	private void setDirty(int dirty) {
		this.dirty = dirty;
	}
	
	private int delete = 0;

	public int getDelete() {
		return delete;
	}

	public void setDelete(int delete) {
		this.delete = delete;
	}
	
	// email as it was loaded from the cursor
	public String iniEmail = "";
	
	public boolean parsedAlready = false;
	
	public boolean selected = false;
	
	public boolean update = false;
}
