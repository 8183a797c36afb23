/*
 * Maps one customer's notes row between a local SQL table, JSON input and an in-memory object used
 * by a notes screen. The static column descriptors drive the schema, the INSERT/UPDATE text and
 * the cursor indexes, so the bind and inflate methods all depend on one column order. A sync cycle
 * can mark every clean row for deletion, clear the marker on rows the server still sends
 * (update/updateNone), then delete what is still marked. A dirty counter records local edits that
 * are not yet synced; rows with a non-zero count are never marked for deletion. Old-note baselines
 * let the screen tell whether text was edited.
 */
package com.bradetia.IServiceBridge.data.entity;

import com.bradetia.IServiceBridge.data.Binder;
import com.bradetia.IServiceBridge.data.IEntity;
import com.bradetia.IServiceBridge.iservice.ICursor;
import com.bradetia.IServiceBridge.iservice.IStatement;
import com.bradetia.IServiceBridge.utils.StringUtilis;
import com.bradetia.SysLog;
import com.bradetia.core.entity.Entity2;
import com.bradetia.sb.helpers.JSONHelper;

import java.util.Vector;

import org.json.JSONObject;

/**
 * Per-customer notes entity; CustomerID is both the row key used in every WHERE clause and the
 * value returned by getID.
 */
public class CeoCustomerNotes extends IEntity implements IEntityNotes, Entity2 {

	public static String DB_TABLE_NAME = "CeoCustomerNotes";

	/**
	 * Each descriptor carries a cursor index, a column name and an SQL type; the indexes 0..6 must
	 * match the column order in DB_TABLE_SCHEMA, because inflateFromCursor reads by index from
	 * SELECT * results.
	 */
	public static com.bradetia.IServiceBridge.data.Endesc col_CustomerID = new com.bradetia.IServiceBridge.data.Endesc(0,
			"CustomerID", "INTEGER");
	public static com.bradetia.IServiceBridge.data.Endesc col_MainNotes = new com.bradetia.IServiceBridge.data.Endesc(1, "MainNotes",
			"TEXT");
	public static com.bradetia.IServiceBridge.data.Endesc col_PrivateNotes = new com.bradetia.IServiceBridge.data.Endesc(2, "PrivateNotes",
			"TEXT");
	public static com.bradetia.IServiceBridge.data.Endesc col_MainNotesNA = new com.bradetia.IServiceBridge.data.Endesc(3, "MainNotesNA",
			"INTEGER");
	public static com.bradetia.IServiceBridge.data.Endesc col_PrivateNotesNA = new com.bradetia.IServiceBridge.data.Endesc(4,
			"PrivateNotesNA", "INTEGER");
	public static com.bradetia.IServiceBridge.data.Endesc col_dirty = new com.bradetia.IServiceBridge.data.Endesc(5, "dirty", "INTEGER");
	/**
	 * The Java field is named delete but the column is deleteMarker, so SQL must always go through
	 * col_delete.name.
	 */
	public static com.bradetia.IServiceBridge.data.Endesc col_delete = new com.bradetia.IServiceBridge.data.Endesc(6, "deleteMarker",
			"INTEGER");

	private long CustomerID = 0;
	private String MainNotes = "";
	private String PrivateNotes = "";
	private boolean MainNotesNA = false;
	private boolean PrivateNotesNA = false;
	/**
	 * Count of local edits not yet synced; 0 means the row is clean and may be marked for
	 * deletion.
	 */
	private int dirty = 0;
	/**
	 * 1 marks the row for removal by getMarkedForDeletionDeleteSQL; 0 keeps it.
	 */
	private int delete = 0;
	
	// For notes screen
	boolean notesModified = false;
	/**
	 * UI-only state for the notes screen; it is not stored in any column.
	 */
	boolean inNotesEditMode = false;
	private Vector templatesList; // cached data
	
	/**
	 * Baselines for isPrivateNotesChanged and isMainNotesChanged; setters called with initOld true
	 * reset them to the current text.
	 */
	private String _privateNotes_old = "";
	private String _mainNotes_old = "";
	
	/**
	 * Builds CREATE TABLE IF NOT EXISTS with quoted names, in descriptor order, so running it
	 * again on an existing table does nothing.
	 */
	public static String DB_TABLE_SCHEMA() {
		StringBuilder sb = new StringBuilder("CREATE TABLE IF NOT EXISTS '");
		sb.append(DB_TABLE_NAME).append("' ");
		sb.append(" (");
		sb.append("  '").append(col_CustomerID.name).append("' " + col_CustomerID.attr);
		sb.append(",'").append(col_MainNotes.name).append("' " + col_MainNotes.attr);
		sb.append(",'").append(col_PrivateNotes.name).append("' " + col_PrivateNotes.attr);
		sb.append(",'").append(col_MainNotesNA.name).append("' " + col_MainNotesNA.attr);
		sb.append(",'").append(col_PrivateNotesNA.name).append("' " + col_PrivateNotesNA.attr);
		sb.append(",'").append(col_dirty.name).append("' " + col_dirty.attr);
		sb.append(",'").append(col_delete.name).append("' " + col_delete.attr);
		sb.append(" )");

		return sb.toString();
	}

	public CeoCustomerNotes() {

	}

	/**
	 * The flag is ignored; this behaves the same as the no-argument constructor.
	 */
	public CeoCustomerNotes(boolean dummy) {

	}

	/**
	 * Loads every column, including dirty and delete, from the cursor's current row.
	 */
	public CeoCustomerNotes(ICursor cursor) {

		inflateFromCursor(cursor);
	}

	/**
	 * Loads only the server fields; dirty and delete keep their defaults of 0.
	 */
	public CeoCustomerNotes(JSONObject jsonObject) {

		inflateJSON(jsonObject);
	}

	/****************************************************/
	/******************* Notes screen *******************/
	/****************************************************/
	
	// Notes screen
	public boolean notesModified() {
		return notesModified;
	}
	
	public void notesModified(boolean notesModified) {
		this.notesModified = notesModified;
	}
	
	public boolean inNotesEditMode() {
		return inNotesEditMode;
	}
	
	public void inNotesEditMode(boolean inNotesEditMode) {
		this.inNotesEditMode = inNotesEditMode;
	}
	
	public void setTemplatesList(Vector templatesList) {
		this.templatesList = templatesList;
	}
	
	public Vector getTemplatesList() {
		return templatesList;
	}

	/****************************************************/
	/******************** Insert sql ********************/
	/****************************************************/
	
	public String GetPrepareInsertSQL() {
		return getPrepareInsertSQL();
	}

	/**
	 * The seven placeholders follow the column order in the list above; bindInsertStatement binds
	 * them in the same order.
	 */
	public static String getPrepareInsertSQL() {
		StringBuilder sql = new StringBuilder();
		sql.append("INSERT INTO ").append(DB_TABLE_NAME).append("(");
		sql.append(col_CustomerID.name).append(",");
		sql.append(col_MainNotes.name).append(",");
		sql.append(col_PrivateNotes.name).append(",");
		sql.append(col_MainNotesNA.name).append(",");
		sql.append(col_PrivateNotesNA.name).append(",");
		sql.append(col_dirty.name).append(",");
		sql.append(col_delete.name);
		sql.append(") VALUES (?,?,?,?,?,?,?)");

		return sql.toString();
	}

	/**
	 * Inserts always write deleteMarker 0, whatever the delete field holds. Booleans are stored as
	 * 1L/0L. If a bind throws, the exception is only printed and the statement may be left partly
	 * bound.
	 */
	public void bindInsertStatement(IStatement st) {
		try {
			st.bindLong(1, getCustomerID());
			st.bind(2, getMainNotes());
			st.bind(3, getPrivateNotes());
			st.bind(4, isMainNotesNA() ? 1L : 0L);
			st.bind(5, isPrivateNotesNA() ? 1L : 0L);
			st.bind(6, getDirty());
			st.bind(7, 0L);
		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	/****************************************************/
	/******************** update sql ********************/
	/****************************************************/
	
	public static String getPrepareUpdateSQL() {
		StringBuilder sql = new StringBuilder();
		sql.append("UPDATE ").append(DB_TABLE_NAME).append(" SET  ");
		sql.append(col_MainNotes.name).append("=?,");
		sql.append(col_PrivateNotes.name).append("=?,");
		sql.append(col_MainNotesNA.name).append("=?,");
		sql.append(col_PrivateNotesNA.name).append("=?,");
		sql.append(col_delete.name).append("=?");
		sql.append(" WHERE ").append(col_CustomerID.name).append("=?");
		return sql.toString();
	}

	/**
	 * Placeholders 1 to 5 are the SET values and 6 is CustomerID; this order must stay in step
	 * with getPrepareUpdateSQL.
	 */
	public static void bindUpdateStatement(IStatement st, CeoCustomerNotes cn) {
		try {
			st.bind(1, cn.getMainNotes());
			st.bind(2, cn.getPrivateNotes());
			st.bind(3, cn.isMainNotesNA() ? 1L : 0L);
			st.bind(4, cn.isPrivateNotesNA() ? 1L : 0L);
			st.bind(5, 0L);// If we updated this means entry is clean (no delete )
			st.bindLong(6, cn.getCustomerID());
		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	/**
	 * Copies server values and resets the old-note baselines (initOld true), so the change checks
	 * report no edits afterward. The local dirty count is kept.
	 */
	public void update(CeoCustomerNotes srv) {
		try {
			setMainNotes(srv.getMainNotes(), true);
			setPrivateNotes(srv.getPrivateNotes(), true);
			setMainNotesNA(srv.isMainNotesNA());
			setPrivateNotesNA(srv.isPrivateNotesNA());
			// dirty is local state
			setDelete(0);// CLEAR DELETION MARKER
		} catch (Exception e) {
			SysLog.print("Error in CeoCustomerNotes.update: " + e.getMessage());
		}
	}

	/**
	 * Writes the edited text and raises dirty by one in the same statement, which protects the row
	 * from the next deletion marking. Only three placeholders are used, matching
	 * getPrepareNotesUpdateBinders.
	 */
	public static String getPrepareNotesUpdateSQL() {
		StringBuilder sql = new StringBuilder();
		sql.append("UPDATE ").append(DB_TABLE_NAME).append(" SET ");
		sql.append(col_MainNotes.name).append("=?,");
		sql.append(col_PrivateNotes.name).append("=?,");
		sql.append(col_dirty.name).append(" = ").append(col_dirty.name).append("+1");
		sql.append(" WHERE ").append(col_CustomerID.name).append("=?");
		return sql.toString();
	}

	/**
	 * Builds binders for positions 1 to 3 in the order of getPrepareNotesUpdateSQL: main notes,
	 * private notes, then the CustomerID key.
	 */
	public Vector getPrepareNotesUpdateBinders() {
		Vector v = new Vector();
		Binder b = new Binder(1, getMainNotes(), 1);
		v.addElement(b);
		b = new Binder(2, getPrivateNotes(), 1);
		v.addElement(b);
		b = Binder.fromLong(3, getCustomerID());
		v.addElement(b);
		return v;
	}

	/**
	 * Clears the deletion marker of a row the server still has, without touching any notes data.
	 */
	public static String getPrepareUpdateNoneSQL() {
		StringBuilder sql = new StringBuilder();
		sql.append("UPDATE ").append(DB_TABLE_NAME).append(" SET  ");
		sql.append(col_delete.name).append("=?");
		sql.append(" WHERE ").append(col_CustomerID.name).append("=?");
		return sql.toString();
	}

	public static void bindUpdateNoneStatement(IStatement st, CeoCustomerNotes cn) {
		try {
			st.bind(1, 0L);
			st.bindLong(2, cn.getCustomerID());
		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	/**
	 * In-memory counterpart of bindUpdateNoneStatement; the argument is not used and only this
	 * object's marker is cleared.
	 */
	public void updateNone(CeoCustomerNotes cn) {
		try {
			setDelete(0);
		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	/****************************************************/
	/************** JSON parsing & cursor ***************/
	/****************************************************/
	
	public void inflateFromCursor(ICursor c) {
		// Integer flags become true only when they equal exactly 1, so any other stored value
		// reads as false.
		try {
			setCustomerID(c.getLong(col_CustomerID.idx));
			setMainNotes(c.getString(col_MainNotes.idx), true);
			setPrivateNotes(c.getString(col_PrivateNotes.idx), true);
			setMainNotesNA(c.getInteger(col_MainNotesNA.idx) == 1 ? true : false);
			setPrivateNotesNA(c.getInteger(col_PrivateNotesNA.idx) == 1 ? true : false);
			setDirty(c.getInteger(col_dirty.idx));
			setDelete(c.getInteger(col_delete.idx));
		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	/**
	 * CustomerID starts at -1, so an object without an id field keeps -1. JSON null values are
	 * skipped and leave the current values in place. Both "CustomerID" and "CustomerId" are
	 * accepted, and unknown names are skipped so the reader stays in step.
	 */
	public void inflateFromReader(com.google.gson.stream.JsonReader reader) throws Exception {
		setCustomerID(-1);
			
		reader.beginObject();
		while (reader.hasNext()) {
			String name = reader.nextName();
			if (reader.peek() == com.google.gson.stream.JsonToken.NULL) {
				reader.skipValue();
				continue;
			}
			if (name.equals("CustomerID") || name.equals("CustomerId")) {
				setCustomerID(reader.nextLong());
				continue;
			}

			if (name.equals("MainNotes")) {
				setMainNotes(reader.nextString(), true);
			} else if (name.equals("PrivateNotes")) {
				setPrivateNotes(reader.nextString(), true);
			} else if (name.equals("MainNotesNA")) {
				setMainNotesNA(reader.nextBoolean());
			} else if (name.equals("PrivateNotesNA")) {
				setPrivateNotesNA(reader.nextBoolean());
			} else
				reader.skipValue();
		}
		reader.endObject();
	}

	/**
	 * Missing ids become -1 and missing flags become false; both id spellings are tried, as in
	 * inflateFromReader.
	 */
	public void inflateJSON(JSONObject jsonObject) {
		
		setCustomerID(JSONHelper.getOptionalLongValue(jsonObject, new String[]{"CustomerID", "CustomerId"}, -1L));
		setMainNotes(JSONHelper.getOptionalStringValue(jsonObject, "MainNotes"), true);
		setPrivateNotes(JSONHelper.getOptionalStringValue(jsonObject, "PrivateNotes"), true);
		setMainNotesNA(jsonObject.optBoolean("MainNotesNA", false));		
		setPrivateNotesNA(jsonObject.optBoolean("PrivateNotesNA", false));
	}

	/****************************************************/
	/**************** Deletion marking ******************/
	/****************************************************/
	
	public static String getMarkForDeletionSQL() {
		StringBuilder sql = new StringBuilder();
		sql.append("UPDATE ").append(DB_TABLE_NAME);
		sql.append(" SET ");
		sql.append(col_delete.name).append(" = CASE ");
		sql.append("WHEN ").append(col_dirty.name).append("=0 THEN 1 ");
		sql.append("ELSE 0 ");
		sql.append("END");
		return sql.toString();
	}

	/**
	 * Run after the server rows have been applied, so only rows the server no longer sent and that
	 * have no local edits are removed.
	 */
	public static String getMarkedForDeletionDeleteSQL() {
		StringBuilder sql = new StringBuilder();
		sql.append("DELETE FROM ").append(DB_TABLE_NAME);
		sql.append(" WHERE ").append(col_delete.name).append("=1");
		return sql.toString();
	}

	/**
	 * Same rule as getMarkForDeletionSQL, applied to this object only.
	 */
	public void markForDeletion() {
		if (getDirty() == 0) 
			setDelete(1);
		else
			setDelete(0);
	}

	/****************************************************/
	/************************ SQL ***********************/
	/****************************************************/
	
	public static String getClearSQL() {
		StringBuilder sql = new StringBuilder();
		sql.append("DELETE FROM ").append(DB_TABLE_NAME);
		return sql.toString();
	}

	/**
	 * The id is concatenated into the SQL text, not bound as a parameter.
	 */
	public String getDeleteSQL() {
		StringBuilder sql = new StringBuilder();
		sql.append("DELETE FROM ").append(DB_TABLE_NAME).append(" WHERE ").append(col_CustomerID.name);
		sql.append(" = ").append(getCustomerID());
		return sql.toString();
	}

	/**
	 * Moves notes from one customer id to another; both ids are written as literal numbers.
	 */
	public static String getUpdateCustomerId(long oldCustomerId, long newCustomerId) {
		StringBuilder sql = new StringBuilder();
		sql.append("UPDATE ").append(DB_TABLE_NAME).append(" SET ");
		sql.append(col_CustomerID.name).append("=").append(newCustomerId);
		sql.append(" WHERE ").append(col_CustomerID.name).append("=").append(oldCustomerId);

		return sql.toString();
	}

	public static String getCountSQL() {
		return "SELECT Count(*) FROM " + DB_TABLE_NAME;
	}

	public static String getSelectAllSQL() {
		return "SELECT * FROM " + DB_TABLE_NAME;
	}
	
	public static String getSelectByCustomerId(long customerId) {
		return "SELECT * FROM " + DB_TABLE_NAME + " WHERE " + col_CustomerID.name + " = " + customerId;
	}

	/**
	 * Selects by the customer table's rowid rather than by CustomerID, joining the two tables on
	 * CustomerID. For example, 12 finds the notes of whichever customer row has rowid 12.
	 */
	public static String getSelectByCustomerEntityId(long customerEntityId) {
		StringBuilder sql = new StringBuilder("");
		sql.append("SELECT ").append(DB_TABLE_NAME).append(".*");
		sql.append("  FROM ").append(DB_TABLE_NAME);
		sql.append(" INNER JOIN ").append(CeoCustomer.DB_TABLE_NAME);
		sql.append(" ON ").append(CeoCustomer.DB_TABLE_NAME).append(".").append(CeoCustomer.col_CustomerID.name);
		sql.append("=").append(DB_TABLE_NAME).append(".").append(col_CustomerID.name);
		sql.append(" WHERE ").append(CeoCustomer.DB_TABLE_NAME).append(".rowid").append("=").append(customerEntityId);

		return sql.toString();
	}	
	
	public static String getSelectDistinctCustomerIdsSQL() {
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT DISTINCT ").append(col_CustomerID.name);
		sql.append(" FROM ").append(DB_TABLE_NAME);
		return sql.toString();
	}

	/****************************************************/
	/******************* Other methods ******************/
	/****************************************************/
	
	public long getID() {
		return getCustomerID();
	}

	public void set_privateNotes_old(String str) {
		_privateNotes_old = str;
	}

	public String get_privateNotes_old() {
		return _privateNotes_old;
	}

	/**
	 * True when the current private text differs from the baseline set by the last initOld call or
	 * set_privateNotes_old.
	 */
	public boolean isPrivateNotesChanged() {
		boolean result = !StringUtilis.strEqual(getPrivateNotes(), get_privateNotes_old());
		return result;
	}

	public void set_mainNotes_old(String str) {
		_mainNotes_old = str;
	}

	public String get_mainNotes_old() {
		return _mainNotes_old;
	}

	public boolean isMainNotesChanged() {
		boolean result = !StringUtilis.strEqual(getMainNotes(), get_mainNotes_old());
		return result;
	}

	/**
	 * Passing initOld true records the text as unedited; passing false leaves the baseline so the
	 * change check can detect the edit.
	 */
	public synchronized void setPrivateNotes(String privateNotes, boolean initOld) {
		PrivateNotes = privateNotes;
		if (initOld)
			set_privateNotes_old(privateNotes);
	}

	public synchronized String getPrivateNotes() {
		return PrivateNotes;
	}

	public synchronized void setMainNotes(String mainNotes, boolean initOld) {
		MainNotes = mainNotes;
		if (initOld)
			set_mainNotes_old(mainNotes);
	}

	public synchronized String getMainNotes() {
		return MainNotes;
	}

	/**
	 * Increments or decrements dirty; dirty never drops below zero.
	 * 
	 * @param delta
	 *            positive to increment, otherwise decrement
	 */
	public void SetDirtyUpdate(int delta) {
		if (delta > 0) {
			setDirty(getDirty() + 1);
			SysLog.print("CeoCustomerNotes #" + getCustomerID() + " dirty incremented to: " + getDirty());
		} else {
			setDirty((getDirty() - 1) < 0 ? 0 : getDirty() - 1);
			SysLog.print("CeoCustomerNotes #" + getCustomerID() + " dirty decremented to: " + getDirty());
		}
	}

	/**
	 * Builds the SQL that increments or decrements dirty of the given notes.
	 * 
	 * @param delta
	 *            positive to increment, otherwise decrement
	 * @param customerId
	 *            notes id
	 * @return sql as String
	 */
	public String getDirtyUpdateSQL(int delta, long customerId) {
		// In this SQL +1 or -1 is not binded but hardcoded in SQL.
		if (delta > 0) {
			StringBuilder sql = new StringBuilder();
			sql.append("UPDATE ").append(DB_TABLE_NAME).append("  SET ").append(col_dirty.name);
			sql.append(" = ").append(col_dirty.name).append("+1");
			sql.append(" WHERE ").append(col_CustomerID.name);
			sql.append(" = ").append(customerId);

			return sql.toString();
		} else {
			StringBuilder sql = new StringBuilder();
			sql.append("UPDATE ").append(DB_TABLE_NAME).append("  SET ").append(col_dirty.name);
			sql.append("=").append("CASE WHEN (").append(col_dirty.name).append("-1)<0 THEN 0 ELSE (").append(col_dirty.name)
					.append("-1)").append(" END");
			sql.append(" WHERE ").append(col_CustomerID.name);
			sql.append(" = ").append(customerId);

			return sql.toString();
		}
	}

	/****************************************************/
	/******************** Properties ********************/
	/****************************************************/
	
	public long getCustomerID() {
		return CustomerID;
	}

	public void setCustomerID(long customerID) {
		this.CustomerID = customerID;
	}

	public int getDirty() {
		return dirty;
	}

	/**
	 * Private so that outside code changes dirty only through SetDirtyUpdate or by loading a
	 * cursor.
	 */
	private void setDirty(int dirty) {
		this.dirty = dirty;
	}

	public int getDelete() {
		return delete;
	}

	public void setDelete(int delete) {
		this.delete = delete;
	}

	public boolean isMainNotesNA() {
		return MainNotesNA;
	}

	public void setMainNotesNA(boolean mainNotesNA) {
		MainNotesNA = mainNotesNA;
	}

	public boolean isPrivateNotesNA() {
		return PrivateNotesNA;
	}

	public void setPrivateNotesNA(boolean privateNotesNA) {
		PrivateNotesNA = privateNotesNA;
	}

	/**
	 * A fixed type code for this entity kind.
	 */
	@Override
	public int getType() {

		return 1;
	}

}
