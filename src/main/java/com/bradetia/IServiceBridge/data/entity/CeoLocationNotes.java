/*
 * Stores a location's main and private notes in a local SQL table and loads them from a cursor, a
 * streaming JsonReader or a JSONObject. Each load path passes updateOld=true, so the "_old"
 * snapshots match the loaded text and the changed-checks report only later edits. The dirty
 * counter and deleteMarker column drive a mark-then-sweep cleanup: rows with no pending edits are
 * flagged, rows matched again by an update have the flag cleared, and the remaining flagged rows
 * are deleted. The Endesc indexes must follow the column order of the schema, because cursor reads
 * go by position.
 */
package com.bradetia.IServiceBridge.data.entity;

import com.bradetia.IServiceBridge.data.Binder;
import com.bradetia.IServiceBridge.data.Endesc;
import com.bradetia.IServiceBridge.data.IEntity;
import com.bradetia.IServiceBridge.iservice.ICursor;
import com.bradetia.IServiceBridge.iservice.IStatement;
import com.bradetia.IServiceBridge.utils.StringUtilis;
import com.bradetia.SysLog;
import com.bradetia.core.entity.Entity2;
import com.bradetia.sb.helpers.JSONHelper;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.util.Vector;

import org.json.JSONObject;

/** Notes for a location.
 */
public class CeoLocationNotes extends IEntity implements IEntityNotes, Entity2 {
	//Database
	public static String DB_TABLE_NAME = "CeoLocationNotes";
	/**
	 * The first Endesc argument is the column's position in DB_TABLE_SCHEMA and is the index
	 * inflateFromCursor reads, so reordering columns here and there must happen together.
	 */
	public static Endesc col_LocationID = new Endesc(0, "LocationID", "INTEGER");
	public static Endesc col_MainNotes = new Endesc(1, "MainNotes", "TEXT");
	public static Endesc col_PrivateNotes = new Endesc(2, "PrivateNotes", "TEXT");
	public static Endesc col_MainNotesNA = new Endesc(3, "MainNotesNA", "INTEGER");
	public static Endesc col_PrivateNotesNA = new Endesc(4, "PrivateNotesNA", "INTEGER");
	/**
	 * Counts pending local edits; the deletion-marking logic spares any row whose count is above
	 * 0.
	 */
	public static Endesc col_dirty = new Endesc(5, "dirty", "INTEGER");
	public static Endesc col_delete = new Endesc(6, "deleteMarker", "INTEGER");
	//members and accessors
	private long LocationID = 0;
	private String MainNotes = "";
	private String PrivateNotes = "";
	private boolean MainNotesNA = false;
	private boolean PrivateNotesNA = false;
	private int dirty = 0;
	private int delete = 0;
	
	/**
	 * In-memory state only; neither flag has a column, so both reset to false on every load.
	 */
	boolean notesModified = false;
	boolean inNotesEditMode = false;
	private Vector templatesList;
	
	/**
	 * Snapshots of the notes as last loaded; isPrivateNotesChanged and isMainNotesChanged compare
	 * the current text against them.
	 */
	private String _privateNotes_old = "";
	private String _mainNotes_old = "";
	public CeoLocationNotes() {}
	public CeoLocationNotes(boolean WithClearedVars) {}

	public static String DB_TABLE_SCHEMA() {
		// The column order built here fixes the positions that SELECT * returns and that the
		// Endesc idx values assume.
		String retval = "CREATE TABLE IF NOT EXISTS '" + DB_TABLE_NAME + "' (  " +
		"'" + CeoLocationNotes.col_LocationID.name + "' " + CeoLocationNotes.col_LocationID.attr + "," +
		"'" + CeoLocationNotes.col_MainNotes.name + "' " + CeoLocationNotes.col_MainNotes.attr + "," + 
		"'" + CeoLocationNotes.col_PrivateNotes.name + "' " + CeoLocationNotes.col_PrivateNotes.attr + "," + 
		"'" + CeoLocationNotes.col_MainNotesNA.name + "' " + CeoLocationNotes.col_MainNotesNA.attr + "," + 
		"'" + CeoLocationNotes.col_PrivateNotesNA.name + "' " + CeoLocationNotes.col_PrivateNotesNA.attr + "," + 
		"'" + CeoLocationNotes.col_dirty.name + "' " + CeoLocationNotes.col_dirty.attr + "," +
		"'" + CeoLocationNotes.col_delete.name + "' " + CeoLocationNotes.col_delete.attr  + " )";
		return retval;
	}

	@Override
	public boolean notesModified() { return notesModified; }
	@Override
	public void notesModified(boolean notesModified) { this.notesModified = notesModified; }
	@Override
	public boolean inNotesEditMode() { return inNotesEditMode; }
	@Override
	public void inNotesEditMode(boolean inNotesEditMode) { this.inNotesEditMode = inNotesEditMode; }

	//holding area for templates list.
	@Override
	public void setTemplatesList(Vector list) {	templatesList = list;  }
	@Override
	public Vector getTemplatesList() {  return templatesList; }

	/** CeoLocationNotes
	 * Constructor for when data is coming from a Cursor
	 * @param cursor
	 */
	public CeoLocationNotes(ICursor cursor) {
		inflateFromCursor(cursor);
	}

	/** CeoLocationNotes
	 * Constructor for when data is coming from a JSONObject
	 * @param jObj
	 */
	public CeoLocationNotes(JSONObject jObj) {
		inflateJSON(jObj);
	}

	@Override
	public String GetPrepareInsertSQL() { return getPrepareInsertSQL(); }
	public static String getPrepareInsertSQL() {
		// The seven placeholders follow this column list and are filled by position in
		// bindInsertStatement.
		return "INSERT INTO " + DB_TABLE_NAME + "(" +
				col_LocationID.name + "," +
				col_MainNotes.name + "," + 
				col_PrivateNotes.name + "," + 
				col_MainNotesNA.name + "," + 
				col_PrivateNotesNA.name + "," +
				col_dirty.name + "," +
				col_delete.name +
				") VALUES (?,?,?,?,?,?,?)";
	}
	
	@Override
	public void bindInsertStatement(IStatement stmt) {
        try{
			// Positions match getPrepareInsertSQL; the NA booleans are stored as 1 or 0.
			stmt.bindLong(1, this.getLocationID());
			stmt.bind(2, this.getMainNotes());
			stmt.bind(3, this.getPrivateNotes());		
			stmt.bind(4, this.isMainNotesNA() ? 1L : 0L);
			stmt.bind(5, this.isPrivateNotesNA() ? 1L : 0L);	
			stmt.bind(6, this.getDirty());
			// New rows always start unmarked, whatever the object's delete field holds. A bind
			// exception is printed and swallowed, leaving the statement partly bound.
			stmt.bind(7, 0L); //not modified for delete.
        } catch(Exception e) { e.printStackTrace(); }
	}	
	
	//Updating existing record.
	public static String getPrepareUpdateSQL() {
		// Leaves dirty untouched, so the stored pending-edit count survives a full update;
		// LocationID is the last placeholder, used as the key.
		return "UPDATE " + DB_TABLE_NAME + " SET  " +
				col_MainNotes.name + "=?," + 
				col_PrivateNotes.name + "=?," +
				col_MainNotesNA.name + "=?," + 
				col_PrivateNotesNA.name + "=?," + 
				col_delete.name+"=?"+
				" WHERE " + col_LocationID.name+ "=?";
	}
	//static builder.
	public static void bindUpdateStatement(IStatement stmt, CeoLocationNotes locNotes) {
		try {
			// Placeholder order follows getPrepareUpdateSQL, with deleteMarker always cleared to 0
			// so the row survives the next sweep.
			stmt.bind(1, locNotes.getMainNotes());
			stmt.bind(2, locNotes.getPrivateNotes());			
			stmt.bind(3, locNotes.isMainNotesNA() ? 1L : 0L);
			stmt.bind(4, locNotes.isPrivateNotesNA() ? 1L : 0L);			
            stmt.bind(5, 0L);
            stmt.bindLong(6, locNotes.getLocationID());
		} catch (Exception e) { e.printStackTrace();  }
	}

	/**
	 * In-memory counterpart of bindUpdateStatement. It resets both snapshots so the copied text
	 * counts as unchanged and clears the delete marker, but leaves LocationID and dirty as they
	 * were.
	 */
	public void update(CeoLocationNotes locNotes) {
		try {
			this.setMainNotes(locNotes.getMainNotes(), true);
			this.setPrivateNotes(locNotes.getPrivateNotes(), true);
			this.setMainNotesNA(locNotes.isMainNotesNA());
			this.setPrivateNotesNA(locNotes.isPrivateNotesNA());
			this.setDelete(0);				
		} catch (Exception e) { SysLog.print("Error in CeoLocationNotes.update: " + e.getMessage());	}
	}


	public static String getPrepareNotesUpdateSQL() { 
		// dirty is incremented inside the SQL rather than bound, so each save adds one to the
		// stored count.
		return "UPDATE " + DB_TABLE_NAME + " SET " + 
			col_MainNotes.name +   "=?," + 
			col_PrivateNotes.name +  "=?," +
			col_dirty.name +  " = " + col_dirty.name + "+1" +
			" WHERE " + col_LocationID.name + "=?"; 
	}
	/**
	 * Binder positions 1 to 3 match the three placeholders of getPrepareNotesUpdateSQL, with
	 * LocationID bound as a long for the WHERE clause.
	 */
	public Vector getPrepareNotesUpdateBinders() {
		Vector vBinders = new Vector();
		vBinders.addElement(new Binder(1, this.getMainNotes(), 1));
		vBinders.addElement(new Binder(2, this.getPrivateNotes(), 1));
		vBinders.addElement(Binder.fromLong(3, this.getLocationID()));
        return vBinders;
	}
	
	/**
	 * Touches only deleteMarker, so a row matched again keeps its stored notes and escapes
	 * getMarkedForDeletionDeleteSQL.
	 */
	public static String getPrepareUpdateNoneSQL() {
		return "UPDATE " + DB_TABLE_NAME + " SET  " +
				col_delete.name+"=?"+
				" WHERE " + col_LocationID.name + "=?";
	}
	//static builder.
	public static void bindUpdateNoneStatement(IStatement stmt, CeoLocationNotes locNotes) {
		try {
            stmt.bind(1, 0L);
            stmt.bindLong(2, locNotes.getLocationID());
		} catch (Exception e) { e.printStackTrace();  }
	}
	/**
	 * Mirrors bindUpdateNoneStatement in memory; the argument is not read.
	 */
	public void updateNone(CeoLocationNotes locNotes) {
		try {
			this.setDelete(0);				
		} catch (Exception e) { e.printStackTrace(); }
	}
	
	
	@Override
	public void inflateFromCursor(ICursor cursor) {
		try {
			// Reads go by Endesc idx, so the cursor must return this table's columns in schema
			// order, as the SELECT * and table.* queries here do. An exception stops the load at
			// that field and is printed.
			this.setLocationID(cursor.getLong(col_LocationID.idx));
			this.setMainNotes(cursor.getString(col_MainNotes.idx), true);
			this.setPrivateNotes(cursor.getString(col_PrivateNotes.idx), true);
			// A stored value counts as true only when it is exactly 1.
			this.setMainNotesNA(cursor.getInteger(col_MainNotesNA.idx) == 1);
			this.setPrivateNotesNA(cursor.getInteger(col_PrivateNotesNA.idx) == 1);
			this.setDirty(cursor.getInteger(col_dirty.idx));
			this.setDelete(cursor.getInteger(col_delete.idx));
		} catch (Exception e) { e.printStackTrace();}
	}
	
	@Override
	public void inflateFromReader(JsonReader reader) throws Exception {
		// Stays -1 when neither the LocationID nor the LocationId key is present.
		this.setLocationID(-1);
		reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            // A JSON null is skipped, so that field keeps its earlier value, such as the default
            // "" or false.
            if (reader.peek() == JsonToken.NULL) { reader.skipValue();  }
            else {
	            if (name.equals("LocationID") || name.equals("LocationId")) {
	                this.setLocationID(reader.nextLong());
	            } else if (name.equals("Notes")) {
	            	// The JSON key "Notes" fills MainNotes, and updateOld keeps the snapshot equal
	            	// to it.
	            	this.setMainNotes(reader.nextString(), true);
	            } else if (name.equals("PrivateNotes")) {
	            	this.setPrivateNotes(reader.nextString(), true);
	            } else if (name.equals("MainNotesNA")) {
	            	this.setMainNotesNA(reader.nextBoolean());
	            } else if (name.equals("PrivateNotesNA")) {
	            	this.setPrivateNotesNA(reader.nextBoolean());
	            } else { reader.skipValue(); }
            }
        }
        reader.endObject();
	}

	@Override
	public void inflateJSON(JSONObject jObj) {
		setLocationID(JSONHelper.getOptionalLongValue(jObj, new String[]{ "LocationID", "LocationId" }, -1));
		setMainNotes(JSONHelper.getOptionalStringValue(jObj, "Notes"), true);
		setPrivateNotes(JSONHelper.getOptionalStringValue(jObj, "PrivateNotes"), true);		
		// Falls back to a "NotesNA" key, then to false. For example, {"NotesNA":true} gives true,
		// but {"MainNotesNA":false,"NotesNA":true} gives false.
		setMainNotesNA(jObj.optBoolean("MainNotesNA", jObj.optBoolean("NotesNA", false)));
		setPrivateNotesNA(jObj.optBoolean("PrivateNotesNA", false));
	}

	/**
	 * Flags every row in one pass: dirty 0 becomes 1 and anything else becomes 0. The delete SQL
	 * that follows then removes only clean rows that no later update has cleared.
	 */
	public static String getMarkForDeletionSQL() { return "UPDATE " + DB_TABLE_NAME + " SET " + col_delete.name + " = CASE WHEN " + col_dirty.name + "=0 THEN 1 ELSE 0 END";   }
	public static String getMarkedForDeletionDeleteSQL() {	return "DELETE FROM " + DB_TABLE_NAME + " WHERE " + col_delete.name + "=1";  }
	/**
	 * Applies the same rule as getMarkForDeletionSQL to a single object.
	 */
	public void markForDeletion() {	if(this.getDirty()==0)  this.setDelete(1);  else this.setDelete(0);	}
	
	public static String getClearSQL() { return "DELETE FROM " + DB_TABLE_NAME; }
	public String getDeleteSQL() { return "DELETE FROM " + DB_TABLE_NAME + " WHERE " + col_LocationID.name+" = "+this.getLocationID(); }
	public static String getUpdateLocationId(long oldID, long newID) {
		// Rewrites the key in place; for example, oldID -5 and newID 42 give "... SET
		// LocationID=42 WHERE LocationID=-5".
		return "UPDATE " + DB_TABLE_NAME + " SET " + col_LocationID.name + "=" + newID + " WHERE " + col_LocationID.name + "=" + oldID;
	}
	public static String getCountSQL() { return "SELECT Count(*) FROM " + DB_TABLE_NAME; }
	public static String getSelectAllSQL() { return "SELECT * FROM " + DB_TABLE_NAME; }
	public static String getSelectByLocationId(long locationId) { return "SELECT * FROM " + DB_TABLE_NAME + " WHERE " + col_LocationID.name + "=" + locationId; }
	public static String getSelectByLocationEntityId(long locationEntityId) {
		return "SELECT "+DB_TABLE_NAME+".*" +
				"  FROM " + DB_TABLE_NAME + 
				" INNER JOIN " + CeoLocation.DB_TABLE_NAME + " ON " + CeoLocation.DB_TABLE_NAME+"."+CeoLocation.col_LocationID.name+"="+DB_TABLE_NAME+"."+col_LocationID.name +
				" WHERE " + CeoLocation.DB_TABLE_NAME + ".rowid=" + locationEntityId; 		//caller knows the location's rowid, not its LocationID, thus joining
	}
	
	/**
	 * Returns the distinct LocationID values stored in this table.
	 */
	public static String getSelectDistinctCustomerIdsSQL() { return "SELECT DISTINCT "+col_LocationID.name+" FROM " + DB_TABLE_NAME; }

	@Override
	public long getID() { return getLocationID(); }
	@Override
	public void set_privateNotes_old(String notes) { _privateNotes_old = notes; }; 
	@Override
	public String get_privateNotes_old() { return _privateNotes_old; }; 

	/**
	 * Becomes true once setPrivateNotes is called with updateOld false and different text; any
	 * inflate resets it to false.
	 */
	@Override
	public boolean isPrivateNotesChanged() {
		return !StringUtilis.strEqual(getPrivateNotes(), get_privateNotes_old());  //handles nulls
	}
	@Override
	public void set_mainNotes_old(String notes) { _mainNotes_old = notes; }; 
	@Override
	public String get_mainNotes_old() { return _mainNotes_old; }; 
	@Override
	public boolean isMainNotesChanged() {
		return !StringUtilis.strEqual(getMainNotes(), get_mainNotes_old());  //handles nulls			
	}
	@Override
	public synchronized void setPrivateNotes(String notes, boolean updateOld){ 
		this.PrivateNotes = notes; 
		if(updateOld) set_privateNotes_old(notes);
	}
	@Override
	public synchronized String getPrivateNotes() { return PrivateNotes; }
	@Override
	public synchronized void setMainNotes(String notes, boolean updateOld){ 
		this.MainNotes = notes; 
		if(updateOld) set_mainNotes_old(notes);
	}
	@Override
	public synchronized String getMainNotes() { return MainNotes; }
	@Override
	public void SetDirtyUpdate(int dir) {
		// Any positive dir adds exactly 1. Zero or a negative value subtracts 1, floored at 0, so
		// dirty 0 with dir -1 stays 0. Only the in-memory value changes.
		if(dir > 0) {
			this.setDirty(this.getDirty() + 1);
			SysLog.print("CeoLocationNotes #" + this.getLocationID() + " dirty incremented to: " + this.getDirty());
		} else {
			this.setDirty((this.getDirty() - 1) < 0 ? 0 : this.getDirty() - 1);
			SysLog.print("CeoLocationNotes #" + this.getLocationID() + " dirty decremented to: " + this.getDirty());
		}
	}
	@Override
	public String getDirtyUpdateSQL(int dir, long id) {
		if(dir>0) {
			return "UPDATE " + DB_TABLE_NAME + "  SET " + col_dirty.name + " = " + col_dirty.name + "+1 WHERE " + col_LocationID.name + " = " + id;  
		}else{
		    // The CASE applies the same floor at 0 as SetDirtyUpdate, so the stored and in-memory
		    // counts move alike.
		    return "UPDATE " + DB_TABLE_NAME + "  SET " + col_dirty.name + "=CASE WHEN (" + col_dirty.name+"-1)<0 THEN 0 ELSE (" + col_dirty.name+"-1) END WHERE " + col_LocationID.name + " = " + id;			//dirty not going below 0.			
		}
	}																																//the natural key for this table
	public long getLocationID() { return LocationID; }
	public void setLocationID(long locationId) { LocationID = locationId; }
	public int getDirty() { return dirty; }   
	/**
	 * Private, so only inflateFromCursor and SetDirtyUpdate change the count.
	 */
	private void setDirty(int dirty) { this.dirty = dirty; }
	public int getDelete() { return delete; }
	public void setDelete(int delete) { this.delete = delete; }
	@Override
	public boolean isMainNotesNA() { return MainNotesNA; }
	public void setMainNotesNA(boolean mainNotesNA) { MainNotesNA = mainNotesNA; }
	@Override
	public boolean isPrivateNotesNA() { return PrivateNotesNA; }
	public void setPrivateNotesNA(boolean privateNotesNA) { PrivateNotesNA = privateNotesNA; }
	@Override
	public int getType(){ 
		return 2; 
	}	
	
}//end class CeoLocationNotes
