/*
 * Maps one task between the local SQLite table "Task", server JSON and the in-memory object. The
 * column descriptors hold each column's index, name and type, and the schema, insert, per-column
 * update, select and delete SQL are all built from them. Each descriptor's index must equal the
 * column's position in CREATE TABLE, because cursor reads go by that position. Server JSON comes
 * in through inflateJSON and is marked Synced, while tasks made on the device come from create()
 * and start as Created. getUpdateSyncStatusSQL marks a row Submited, and getUpdateIdSQL swaps in a
 * new id and marks the row Synced. Assignees, owner flags and job and customer links are held in
 * memory and are not written by any SQL here.
 */
package com.bradetia.IServiceBridge.data.entity;

import android.content.ContentValues;

import com.bradetia.IServiceBridge.GlobalController;
import com.bradetia.IServiceBridge.data.Binder;
import com.bradetia.IServiceBridge.data.Endesc;
import com.bradetia.IServiceBridge.data.IEntity;
import com.bradetia.IServiceBridge.data.entity.TaskAssignee.TaskAssigneeType;
import com.bradetia.IServiceBridge.iservice.ICursor;
import com.bradetia.IServiceBridge.iservice.IStatement;
import com.bradetia.IServiceBridge.utils.DateUtils;
import com.bradetia.ServiceBridge.client.AppGlobal;
import com.bradetia.sb.helpers.StringHelper;
import com.bradetia.sb.ui.fragment.StateFragment;
import com.bradetia.sb.ui.fragment.task.TaskPriorityAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.joda.time.DateTimeFieldType;
import org.joda.time.Duration;
import org.joda.time.LocalDate;
import org.joda.time.LocalTime;
import org.joda.time.format.ISODateTimeFormat;
import org.json.JSONObject;

public class Task extends IEntity
{
	public static String DB_TABLE_NAME = "Task";	

	/**
	 * The first argument is the column's position in DB_TABLE_SCHEMA and in SELECT * results, and
	 * inflateFromCursor reads by that index. A new column needs the next index and must be added
	 * to the schema, the insert SQL and bindInsertStatement together.
	 */
	public static Endesc col_id				= new Endesc(0, "id", "INTEGER");
	public static Endesc col_statusId		= new Endesc(1, "statusId", "INTEGER");
	public static Endesc col_substatusId	= new Endesc(2, "subsstatusId", "INTEGER");
	public static Endesc col_dueDate 		= new Endesc(3, "dueDate", "Text"); 
	public static Endesc col_dueTime 		= new Endesc(4, "dueTime", "INTEGER"); 
	public static Endesc col_summary 		= new Endesc(5, "summary", "Text");
	public static Endesc col_originator 	= new Endesc(6, "originator", "Text");
	public static Endesc col_notes 			= new Endesc(7, "notes", "Text"); 
	public static Endesc col_notesAvailable = new Endesc(8, "notesAvailable", "INTEGER");
	public static Endesc col_duration 		= new Endesc(9, "duration", "INTEGER"); 
	public static Endesc col_priorityId 	= new Endesc(10, "priorityId", "INTEGER");
	public static Endesc col_syncStatusId	= new Endesc(11, "syncStatusId", "INTEGER");
	public static Endesc col_number			= new Endesc(12, "number", "Text");
	public static Endesc col_locationId		= new Endesc(13, "locationId", "INTEGER");
    public static Endesc col_contactId		= new Endesc(14, "contactId", "INTEGER");
    public static Endesc col_isSummaryEditedByUser = new Endesc(15, "isSummaryEditedByUser", "INTEGER");
	
	/**
	 * create() gives every new task this summary until the user changes it.
	 */
	public static final String DEFAULT_TASK_SUMMARY = "New Task";

	/**
	 * Columns come out in descriptor-index order. IF NOT EXISTS turns the statement into a no-op
	 * on an existing table, so it never adds columns to an older table.
	 */
	public static String DB_TABLE_SCHEMA()
	{
		String sql = "CREATE TABLE IF NOT EXISTS " + DB_TABLE_NAME + " ("+
			col_id.name + " " + col_id.attr + ","+
			col_statusId.name + " " + col_statusId.attr + ","+
			col_substatusId.name + " " + col_substatusId.attr + ","+
			col_dueDate.name + " " + col_dueDate.attr + ","+
			col_dueTime.name + " " + col_dueTime.attr + ","+
			col_summary.name + " " + col_summary.attr + ","+
			col_originator.name + " " + col_originator.attr + ","+
			col_notes.name + " " + col_notes.attr + ","+
			col_notesAvailable.name + " " + col_notesAvailable.attr + ","+
			col_duration.name + " " + col_duration.attr + ","+
			col_priorityId.name + " " + col_priorityId.attr + ","+
			col_syncStatusId.name + " " + col_syncStatusId.attr + ","+
			col_number.name + " " + col_number.attr + ","+
			col_locationId.name + " " + col_locationId.attr + ","+
            col_contactId.name + " " + col_contactId.attr + ","+
            col_isSummaryEditedByUser.name + " " + col_isSummaryEditedByUser.attr +
			" )";
		return sql;
	}

	/**
	 * -1 means no id yet. create() sets a negated value from DateUtils.getTimeAsInt(), and
	 * getUpdateIdSQL later replaces a row's id with newId.
	 */
	private long _id = -1;
	private long _statusId = -1;
	private long _substatusId = -1;

	/**
	 * Written as ISO yyyy-MM-dd text, and null becomes SQL NULL.
	 */
	private LocalDate _dueDate = null;
	/**
	 * Written as whole seconds since midnight, so 09:30 is stored as 34200 and any milliseconds
	 * are dropped.
	 */
	private LocalTime _dueTime = null;

	private String _summary = "";
	private String _originator = "";
	private String _notes = "";
	private boolean _notesAvaialble = true;
	/**
	 * Stored in whole seconds, but inflateJSON reads it from JSON in minutes.
	 */
	private Duration _duration = null;
	private long _priorityId =0;

	/**
	 * A new object starts as Created. inflateJSON sets Synced and inflateFromCursor restores the
	 * stored value.
	 */
	private SyncStatus _syncStatus = SyncStatus.Created;

	private String _number = "";
	/**
	 * A boxed Long lets "no location" be written as SQL NULL. _contactId works the same way.
	 */
	private Long _locationId = null;
	private Long _contactId = null;

	/**
	 * Holds one list per assignee type. The private constructor fills in an empty list for every
	 * enum value, so get(type) never returns null.
	 */
	private Map<TaskAssigneeType,List<TaskAssignee>> _assignees = new HashMap<TaskAssigneeType, List<TaskAssignee>>();
	/**
	 * For each type, maps an assignee id to its owner flag. Only addAssignee(assignee, isOwner)
	 * writes here, and removeAssignee leaves the entry in place.
	 */
	private Map<TaskAssigneeType,Map<Long,Boolean>> _taskOwners = new HashMap<TaskAssigneeType, Map<Long, Boolean>>();

	private List<TaskToJobLink> _jobLinks = new ArrayList<TaskToJobLink>();
	private List<TaskToCustomerLink> _customerLinks = new ArrayList<TaskToCustomerLink>();

    private boolean _isSummaryEditedByUser;

	/**
	 * Each public constructor chains here first, so the per-type maps exist before inflation or
	 * any addAssignee call.
	 */
	private Task()
	{
		for(TaskAssigneeType type : TaskAssigneeType.values())
		{
			_assignees.put(type, new ArrayList<TaskAssignee>());
			_taskOwners.put(type, new HashMap<Long,Boolean>());
		}
	}

	public Task(boolean forCreate)
	{
		this();
	}

	public Task(ICursor cursor)
	{
		this();
		inflateFromCursor(cursor);
	}

	/**
	 * Fields that inflateJSON guards with isNull keep the defaults above when their key is missing
	 * or null.
	 */
	public Task(JSONObject json)
	{
		this();
		inflateJSON(json);
	}

	/*
         * (non-Javadoc)
         *
         * @see com.bradetia.IServiceBridge.data.IEntity#GetPrepareInsertSQL()
         */
	@Override
	public String GetPrepareInsertSQL()
	{
		return getPrepareInsertSQL();
	}

	/**
	 * Lists all 16 columns in schema order with one placeholder each. bindInsertStatement fills
	 * positions 1 to 16 in this same order, so the two must change together.
	 */
	public static String getPrepareInsertSQL()
	{
		String sql = "INSERT INTO " + DB_TABLE_NAME + "("+
			col_id.name + "," + 
			col_statusId.name + "," +
			col_substatusId.name + "," + 
			col_dueDate.name + "," + 
			col_dueTime.name + "," +
			col_summary.name + "," +
			col_originator.name + "," +
			col_notes.name + "," +
			col_notesAvailable.name + "," +
			col_duration.name + "," +
			col_priorityId.name + "," +
			col_syncStatusId.name + "," +
			col_number.name + "," +
			col_locationId.name + "," +
            col_contactId.name + "," +
            col_isSummaryEditedByUser.name +
			") VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";		
		return sql;
	}

	/*
         * (non-Javadoc)
         *
         * @see
         * com.bradetia.IServiceBridge.data.IEntity#bindInsertStatement(com.bradetia
         * .IServiceBridge.iservice.IStatement)
         */
	@Override
	public void bindInsertStatement(IStatement statement)
	{
		// An exception from any bind is printed and swallowed, which leaves the later positions
		// unbound while the method returns normally.
		try
		{
			statement.bindLong(1, _id);
			statement.bindLong(2, _statusId);
			statement.bindLong(3, _substatusId);
			// Binds yyyy-MM-dd text, which the select SQL passes to SQLite's date() for ordering.
			String dd = _dueDate != null ? _dueDate.toString(ISODateTimeFormat.date()) : null;
			statement.bind(4, dd);
			// 14:05:30 gives 14*3600 + 5*60 + 30 = 50730.
			Integer th = _dueTime != null ? _dueTime.get(DateTimeFieldType.secondOfDay()) : null;
			statement.bind(5, th);
			statement.bind(6, _summary);
			statement.bind(7, _originator);
			statement.bind(8, _notes);
			statement.bind(9, _notesAvaialble ? 1L : 0L);
			// A 90-minute duration binds as 5400, and an unset one binds as null.
			Long duration = _duration != null ? _duration.getStandardSeconds() : null;
			statement.bind(10, duration);
			statement.bindLong(11, _priorityId);
			statement.bind(12, _syncStatus.getId());
			statement.bind(13, _number);

			// With no location the column is written as NULL rather than a number.
			if (_locationId != null)
				statement.bindLong(14, _locationId);
			else
				statement.bindNull(14);

            if (_contactId != null)
                statement.bindLong(15, _contactId);
            else
                statement.bindNull(15);

            statement.bindBoolean(16, _isSummaryEditedByUser);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Each getPrepare...UpdateSQL pairs with its getPrepare...UpdateBinders. Placeholder 1 takes
	 * the new value and 2 takes _id, so the row matched is the one with the id this object holds
	 * now.
	 */
	public String getPrepareStatusUpdateSQL()
	{
		String sql = "UPDATE " + DB_TABLE_NAME + " SET " + 
			col_statusId.name + "=? WHERE " +
			col_id.name + "=?";
		return sql;
	}

	/**
	 * Returns a raw Vector of Binder objects in placeholder order.
	 */
	public Vector getPrepareStatusUpdateBinders()
	{
		Vector binders = new Vector();
		binders.addElement(Binder.fromLong(1, _statusId));
		binders.addElement(Binder.fromLong(2, _id));
		return binders;
	}

	public String getPreparePriorityUpdateSQL()
	{
		String sql = "UPDATE " + DB_TABLE_NAME + " SET " +
			col_priorityId.name + "=? WHERE " +
			col_id.name + "=?";
		return sql;
	}

	public Vector getPreparePriorityUpdateBinders()
	{
		Vector binders = new Vector();
		binders.addElement(Binder.fromLong(1, _priorityId));
		binders.addElement(Binder.fromLong(2, _id));
		return binders;
	}	

	public String getPrepareDueDateUpdateSQL()
	{
		String sql = "UPDATE " + DB_TABLE_NAME + " SET " +
			col_dueDate.name + "=? WHERE " +
			col_id.name + "=?";
		return sql;
	}

	public Vector getPrepareDueDateUpdateBinders()
	{
		Vector binders = new Vector();
		// A null due date is bound as null, which clears the column.
		binders.addElement(new Binder(1, _dueDate != null ? _dueDate.toString(ISODateTimeFormat.date()) : null, 1));
		binders.addElement(Binder.fromLong(2, _id));
		return binders;
	}

	public String getPrepareDueTimeUpdateSQL()
	{
		String sql = "UPDATE " + DB_TABLE_NAME + " SET " +
			col_dueTime.name + "=? WHERE " +
			col_id.name + "=?";
		return sql;
	}

	public Vector getPrepareDueTimeUpdateBinders()
	{
		Vector binders = new Vector();
		// Uses seconds since midnight, the same encoding as the insert.
		Integer th = _dueTime != null ? _dueTime.get(DateTimeFieldType.secondOfDay()) : null;
		binders.addElement(new Binder(1, th, 4));
		binders.addElement(Binder.fromLong(2, _id));
		return binders;
	}

	public String getPrepareDurationUpdateSQL()
	{
		String sql = "UPDATE " + DB_TABLE_NAME + " SET " +
			col_duration.name + "=? WHERE " +
			col_id.name + "=?";
		return sql;
	}

	public Vector getPrepareDurationUpdateBinders()
	{
		Vector binders = new Vector();
		// Binds the duration as seconds, or null when unset.
		binders.addElement(Binder.fromLong(1, _duration != null ? _duration.getStandardSeconds() : null));
		binders.addElement(Binder.fromLong(2, _id));
		return binders;
	}

	public String getPrepareSubstatusUpdateSQL()
	{
		String sql = "UPDATE " + DB_TABLE_NAME + " SET " +
			col_substatusId.name + "=? WHERE " +
			col_id.name + "=?";
		return sql;
	}

	public Vector getPrepareSubstatusUpdateBinders()
	{
		Vector binders = new Vector();
		binders.addElement(Binder.fromLong(1, _substatusId));
		binders.addElement(Binder.fromLong(2, _id));
		return binders;
	}

    public String getPrepareSummaryUpdateSQL()
    {
        String sql = "UPDATE " + DB_TABLE_NAME + " SET " +
                col_summary.name + "=? WHERE " +
                col_id.name + "=?";
        return sql;
    }

    public Vector getPrepareSummaryUpdateBinders()
    {
        Vector binders = new Vector();
        binders.addElement(new Binder(1, _summary, 1));
        binders.addElement(Binder.fromLong(2, _id));
        return binders;
    }

    public String getPrepareSummaryEditedByUserUpdateSQL()
    {
        String sql = "UPDATE " + DB_TABLE_NAME + " SET " +
                col_isSummaryEditedByUser.name + "=? WHERE " +
                col_id.name + "=?";
        return sql;
    }

    public Vector getPrepareSummaryEditedByUserUpdateBinders()
    {
        Vector binders = new Vector();
        binders.addElement(Binder.fromBoolean(1, _isSummaryEditedByUser));
        binders.addElement(Binder.fromLong(2, _id));
        return binders;
    }

	public String getPrepareLocationUpdateSQL()
	{
		String sql = "UPDATE " + DB_TABLE_NAME + " SET " +
			col_locationId.name + "=? WHERE " +
			col_id.name + "=?";
		return sql;
	}

	/**
	 * With no location, Binder.fromNull clears the column instead of binding a number.
	 */
	public Vector getPrepareLocationUpdateBinders()
	{
		Vector binders = new Vector();
		if (_locationId != null)
			binders.addElement(Binder.fromLong(1, _locationId));
		else
			binders.addElement(Binder.fromNull(1));

		binders.addElement(Binder.fromLong(2, _id));
		return binders;
	}

    /**
     * Changes location, summary and the user-edited flag in one statement so all three update
     * together. The placeholders run location, summary, flag, then id.
     */
    public String getPrepareLocationAndSummaryUpdateSQL()
    {
        String sql = "UPDATE " + DB_TABLE_NAME + " SET " +
                col_locationId.name + "=?," +
                col_summary.name + "=?," +
                col_isSummaryEditedByUser.name + "=?" +
                " WHERE " +
                col_id.name + "=?";
        return sql;
    }

    /**
     * The binder positions 1 to 4 must follow the placeholder order of
     * getPrepareLocationAndSummaryUpdateSQL.
     */
    public Vector getPrepareLocationAndSummaryUpdateBinders()
    {
        Vector binders = new Vector();
        if (_locationId != null)
            binders.addElement(Binder.fromLong(1, _locationId));
        else
            binders.addElement(Binder.fromNull(1));

        binders.addElement(new Binder(2, _summary, 1));
        binders.addElement(Binder.fromBoolean(3, _isSummaryEditedByUser));
        binders.addElement(Binder.fromLong(4, _id));
        return binders;
    }

	public String getPrepareContactUpdateSQL()
	{
		String sql = "UPDATE " + DB_TABLE_NAME + " SET " +
			col_contactId.name + "=? WHERE " +
			col_id.name + "=?";
		return sql;
	}

	public Vector getPrepareContactUpdateBinders()
	{
		Vector binders = new Vector();
		if (_contactId != null)
			binders.addElement(Binder.fromLong(1, _contactId));
		else
			binders.addElement(Binder.fromNull(1));

		binders.addElement(Binder.fromLong(2, _id));
		return binders;
	}

	/**
	 * Holds every column except id. Unset optional fields go in as explicit nulls, so an update
	 * with these values clears them instead of keeping the old values.
	 */
	public ContentValues getUpdateValues()
	{
		ContentValues cv = new ContentValues();
		cv.put(col_statusId.name, _statusId);
		cv.put(col_substatusId.name, _substatusId);
		if (_dueDate != null)
			cv.put(col_dueDate.name, _dueDate.toString(ISODateTimeFormat.date()));
		else
			cv.putNull(col_dueDate.name);
		if (_dueTime != null)
			cv.put(col_dueTime.name, _dueTime.get(DateTimeFieldType.secondOfDay()));
		else
			cv.putNull(col_dueTime.name);
		cv.put(col_summary.name, _summary);
		cv.put(col_originator.name, _originator);
		cv.put(col_notes.name, _notes);
		cv.put(col_notesAvailable.name, _notesAvaialble ? 1 : 0);
		if (_duration != null)
			cv.put(col_duration.name, _duration.getStandardSeconds());
		else
			cv.putNull(col_duration.name);
		cv.put(col_priorityId.name, _priorityId);
		cv.put(col_syncStatusId.name, _syncStatus.getId());
		cv.put(col_number.name, _number);

		if (_locationId != null)
			cv.put(col_locationId.name, _locationId);
		else
			cv.putNull(col_locationId.name);

        if (_contactId != null)
            cv.put(col_contactId.name, _contactId);
        else
            cv.putNull(col_contactId.name);

        cv.put(col_isSummaryEditedByUser.name, _isSummaryEditedByUser);

		return cv;
	}

	public String getPrepareNotesUpdateSQL()
	{
		String sql = "UPDATE " + DB_TABLE_NAME + " SET " +
			col_notes.name + "=? WHERE " +
			col_id.name + "=?";
		return sql;
	}

	public Vector getPrepareNotesUpdateBinders()
	{
		Vector binders = new Vector();
		binders.addElement(new Binder(1, _notes, 1));
		binders.addElement(Binder.fromLong(2, this._id));
		return binders;
	}

	/**
	 * Sets the row with oldId to Submited. The id is put into the SQL as a literal, not bound.
	 */
	public static String getUpdateSyncStatusSQL(long oldId)
	{
		String sql = "UPDATE " + DB_TABLE_NAME + " SET " +
			col_syncStatusId.name + "=" + SyncStatus.Submited.getId() + " WHERE " +
			col_id.name + "=" + oldId;
		return sql;
	}

	/**
	 * Renames the row and marks it Synced in one statement. For example, newId 1234 and oldId
	 * -5678 give "SET id=1234, syncStatusId=<Synced id> WHERE id=-5678".
	 */
	public static String getUpdateIdSQL(long newId, long oldId)
	{
		String sql = "UPDATE " + DB_TABLE_NAME + " SET " +
			col_id.name + "=" + newId + ", " + 
			col_syncStatusId.name + "=" + SyncStatus.Synced.getId() + 
			" WHERE " +
			col_id.name + "=" + oldId;
		return sql;
	}

	public static String getSelectSQL()
	{
		// Sorts by date() of the ISO text, then by seconds since midnight. In SQLite's ascending
		// order, rows with a NULL due date come first.
		String sql = "SELECT * FROM " + DB_TABLE_NAME 
			+ " ORDER BY date(" + col_dueDate.name + "), " + col_dueTime.name;
		return sql;
	}

	/**
	 * Only rows whose sync status is Synced, so Created and Submited tasks are left out.
	 */
	public static String getSelectNotNewSQL()
	{
		String sql = "SELECT * FROM " + DB_TABLE_NAME 
			+ " WHERE " + col_syncStatusId.name + "=" + SyncStatus.Synced.getId()
			+ " ORDER BY date(" + col_dueDate.name + "), " + col_dueTime.name;
		return sql;
	}

	/**
	 * Selects tasks due today by LocalDate.now() in the default time zone, Synced only. The date
	 * is fixed into the string when it is built, so a string built before midnight still selects
	 * the earlier day.
	 */
	public static String getSelectActiveSQL()
	{
		AppGlobal appGlobal = AppGlobal.getInstance();
		boolean isBackendSB360 = appGlobal.GC.IsBackendSB360();
		String sql;

		// The SB360 backend identifies statuses by name through a join on TaskStatus, and the
		// names must match exactly. The parentheses group the three ORs so that the following ANDs
		// apply to all of them.
		if (isBackendSB360)
		{
			sql = "SELECT " + DB_TABLE_NAME + ".* FROM " + DB_TABLE_NAME 
					+ " JOIN " + TaskStatus.DB_TABLE_NAME + " ON " + DB_TABLE_NAME + "." + col_statusId.name + "=" + TaskStatus.DB_TABLE_NAME + "." + TaskStatus.col_id.name 
					+ " WHERE " + "(" + TaskStatus.DB_TABLE_NAME + "." + TaskStatus.col_name.name + "=" + "'Assigned'" + " OR " + TaskStatus.DB_TABLE_NAME + "." + TaskStatus.col_name.name + "=" + "'In Progress'" + " OR " + TaskStatus.DB_TABLE_NAME + "." + TaskStatus.col_name.name + "=" + "'Suspended') AND "  
					+ DB_TABLE_NAME + "." + col_dueDate.name + "=" + "'" + LocalDate.now().toString(ISODateTimeFormat.date()) + "' AND "
					+ DB_TABLE_NAME + "." + col_syncStatusId.name + "=" + SyncStatus.Synced.getId()
					+ " ORDER BY date(" + col_dueDate.name + "), " + col_dueTime.name;
		}
		else
		{
			// Other backends match the fixed status id 9, the same id create() assigns for the CEO
			// backend.
			sql = "SELECT * FROM " + DB_TABLE_NAME 
					+ " WHERE " +  col_statusId.name + "=" + 9 + " AND " + DB_TABLE_NAME + "." + col_dueDate.name + "=" + "'" + LocalDate.now().toString(ISODateTimeFormat.date()) + "' AND "
					+ DB_TABLE_NAME + "." + col_syncStatusId.name + "=" + SyncStatus.Synced.getId()
					+ " ORDER BY date(" + col_dueDate.name + "), " + col_dueTime.name;
		}

		return sql;
	}

	public static String getSelectCompletedSQL()
	{
		AppGlobal appGlobal = AppGlobal.getInstance();
		boolean isBackendSB360 = appGlobal.GC.IsBackendSB360();
		String sql;

		// The SB360 backend matches the status named 'Finished' through the same join.
		if (isBackendSB360)
		{
			sql = "SELECT " + DB_TABLE_NAME + ".* FROM " + DB_TABLE_NAME
					+ " JOIN " + TaskStatus.DB_TABLE_NAME + " ON " + DB_TABLE_NAME + "." + col_statusId.name + "=" + TaskStatus.DB_TABLE_NAME + "." + TaskStatus.col_id.name
					+ " WHERE " + TaskStatus.DB_TABLE_NAME + "." + TaskStatus.col_name.name + "=" + "'Finished'" + " AND "
					+ DB_TABLE_NAME + "." + col_dueDate.name + "=" + "'" + LocalDate.now().toString(ISODateTimeFormat.date()) + "' AND "
					+ DB_TABLE_NAME + "." + col_syncStatusId.name + "=" + SyncStatus.Synced.getId()
					+ " ORDER BY date(" + col_dueDate.name + "), " + col_dueTime.name;
		}
		else
		{
			// Other backends match the fixed status id 10. This branch has no ORDER BY, so SQLite
			// decides the row order.
			sql = "SELECT * FROM " + DB_TABLE_NAME
					+ " WHERE " + col_statusId.name + "=" + 10 + " AND " + DB_TABLE_NAME + "." + col_dueDate.name + "=" + "'" + LocalDate.now().toString(ISODateTimeFormat.date()) + "' AND "
					+ DB_TABLE_NAME + "." + col_syncStatusId.name + "=" + SyncStatus.Synced.getId();
		}

		return sql;
	}

	/**
	 * Only rows still in Created state.
	 */
	public static String getSelectNotSyncedSQL()
	{
		String sql = "SELECT * FROM " + DB_TABLE_NAME 
			+ " WHERE " + col_syncStatusId.name + "=" + SyncStatus.Created.getId()
			+ " ORDER BY date(" + col_dueDate.name + "), " + col_dueTime.name;
		return sql;
	}

	/**
	 * Deletes every Synced row except the listed ids, and keeps Created and Submited rows. For
	 * example, {5, 7} appends " AND id NOT IN(5,7)", while an empty array deletes all Synced rows.
	 * ids must not be null.
	 */
	public static String getClearSQL(long[] ids)
	{
		String sql = "DELETE FROM " + DB_TABLE_NAME + " WHERE " +
			col_syncStatusId.name + "=" + SyncStatus.Synced.getId();		
		if (ids.length > 0)
		{
			sql += " AND " + col_id.name + " NOT IN(";
			// A comma goes before every id except the first.
			for (int i = 0; i < ids.length; ++i)
			{
				if (i != 0)
					sql += ",";
				sql += String.valueOf(ids[i]);
			}
			sql += ")";
		}
		return sql;
	}

	public static String getDeleteSQLById(long id)
	{
		String sql = "DELETE FROM " + DB_TABLE_NAME + " WHERE " + col_id.name + "=" + id;
		return sql;
	}

	/*
         * (non-Javadoc)
         *
         * @see
         * com.bradetia.IServiceBridge.data.IEntity#inflateFromCursor(com.bradetia
         * .IServiceBridge.iservice.ICursor)
         */
	@Override
	public void inflateFromCursor(ICursor cursor)
	{
		try
		{
			// Columns are read by descriptor index, so the cursor must come from SELECT * or
			// "Task.*" in schema order, as the select methods here produce.
			super.inflateFromCursor(cursor);
			_id = cursor.getLong(col_id.idx);
			_statusId = cursor.getLong(col_statusId.idx);
			_substatusId = cursor.getLong(col_substatusId.idx);
			// Nullable columns are checked first, and on NULL the field keeps its default of null.
			if (!cursor.isNull(col_dueDate.idx))
				_dueDate = new LocalDate(cursor.getString(col_dueDate.idx));
			// Seconds times 1000 gives milliseconds of day. 34200 becomes 34,200,000 ms, which is
			// 09:30, and the largest value, 86399, gives 86,399,000, which still fits in an int.
			if (!cursor.isNull(col_dueTime.idx))
				_dueTime = LocalTime.fromMillisOfDay(cursor.getInteger(col_dueTime.idx) * 1000);
			_summary = cursor.getString(col_summary.idx);
			_originator = cursor.getString(col_originator.idx);
			_notes = cursor.getString(col_notes.idx);
			// Any positive stored value counts as true.
			_notesAvaialble = cursor.getInteger(col_notesAvailable.idx) > 0;
			if (!cursor.isNull(col_duration.idx))
				_duration = Duration.standardSeconds(cursor.getLong(col_duration.idx));
			_priorityId = cursor.getLong(col_priorityId.idx);
			_syncStatus = SyncStatus.fromId(cursor.getInteger(col_syncStatusId.idx));
			_number = cursor.getString(col_number.idx);
			if (!cursor.isNull(col_locationId.idx))
				_locationId = cursor.getLong(col_locationId.idx);
            if (!cursor.isNull(col_contactId.idx))
                _contactId = cursor.getLong(col_contactId.idx);

            _isSummaryEditedByUser = cursor.getBoolean2(col_isSummaryEditedByUser.idx);

		}
		catch (Exception e)
		{
			// Errors are printed and swallowed, so the task keeps whatever fields were set before
			// the read that failed.
			e.printStackTrace();
		}
	}

	/*
         * (non-Javadoc)
         *
         * @see com.bradetia.IServiceBridge.data.IEntity#inflateJSON(org.json.JSONObject)
         */
	@Override
	public void inflateJSON(JSONObject json)
	{
		// TaskId and RealStatusId fall back to -1 when missing. SubstatusId and Priority fall back
		// to 0 through optLong.
		_id = json.optLong("TaskId", -1);
		_statusId = json.optLong("RealStatusId", -1);
		_substatusId = json.optLong("SubstatusId");
		// Only the first 10 characters are used, which is the yyyy-MM-dd part of an ISO timestamp.
		// A non-blank value shorter than 10 characters makes substring throw, and nothing here
		// catches it.
		if (!json.isNull("DueISO"))
		{
			String dueISO = json.optString("DueISO");
			if (!StringHelper.isEmptyOrWhiteSpace(dueISO))
				_dueDate = new LocalDate(dueISO.substring(0, 10));
		}
		// The JSON value is in minutes, so 90 becomes a Duration of 5400 seconds.
		if (!json.isNull("Duration"))
			_duration = Duration.standardMinutes(json.optInt("Duration"));
		// For the ServiceCEO backend a start time is taken only when a duration was also present.
		// Other backends take StartTime whenever it is not null. Both read it as seconds since
		// midnight.
		if (AppGlobal.getInstance().GC.IsBackendServiceCEO())
		{
			if (_duration != null && !json.isNull("StartTime"))
				_dueTime = LocalTime.fromMillisOfDay(json.optInt("StartTime") * 1000);
		}
		else
		{
			if (!json.isNull("StartTime"))
				_dueTime = LocalTime.fromMillisOfDay(json.optInt("StartTime") * 1000);
		}
		// optString returns an empty string for a missing key, so these fields are not left null
		// when the key is absent.
		_summary = json.optString("Subject");
		_originator = json.optString("Originator");
		_notes = json.optString("Notes");
		// NotesNA is inverted: true in JSON means notes are unavailable. A missing key reads as
		// false, so notes count as available.
		_notesAvaialble = !json.optBoolean("NotesNA");
		_priorityId = json.optLong("Priority");
		// Synced is the status that getSelectNotNewSQL, the active and completed selects and
		// getClearSQL filter on.
		_syncStatus = SyncStatus.Synced;
		_number = json.optString("TaskNumber");

		if (!json.isNull("LocationId"))
			_locationId = json.optLong("LocationId");

        if (!json.isNull("ContactId"))
            _contactId = json.optLong("ContactId");

        // Every task built from JSON is flagged as having a user-edited summary.
        _isSummaryEditedByUser = true;
	}

	public void setId(long id)
	{
		_id = id;
	}

	public long getId()
	{
		return _id;
	}

	public void setDueDate(LocalDate dueDate)
	{
		_dueDate = dueDate;
	}

	public LocalDate getDueDate()
	{
		return _dueDate;
	}

	public void setStatusId(long statusId)
	{
		_statusId = statusId;
	}

	public long getStatusId()
	{
		return _statusId;
	}

	public void setSubstatusId(long substatusId)
	{
		_substatusId = substatusId;
	}

	public long getSubstatusId()
	{
		return _substatusId;
	}

	public void setSummary(String summary)
	{
		_summary = summary;
	}

	public String getSummary()
	{
		return _summary;
	}

	public void setDueTime(LocalTime dueTime)
	{
		_dueTime = dueTime;
	}

	public LocalTime getDueTime()
	{
		return _dueTime;
	}

	public String getOriginator()
	{
		return _originator;
	}

	public void setNotes(String notes)
	{
		_notes = notes;
	}

	public String getNotes()
	{
		return _notes;
	}

	public boolean areNotesAvailable()
	{
		return _notesAvaialble;
	}

	public void setDuration(Duration duration)
	{
		_duration = duration;
	}

	public Duration getDuration()
	{
		return _duration;
	}

	public void setPriorityId(long priorityId)
	{
		_priorityId = priorityId;
	}

	public long getPriorityId()
	{
		return _priorityId;
	}

	/**
	 * Removes the first matching assignee, by equals, from the list for its type. Its owner flag
	 * in _taskOwners stays.
	 */
	public void removeAssignee(TaskAssignee assignee)
	{
		_assignees.get(assignee.getType()).remove(assignee);
	}

	public void addAssignee(TaskAssignee assignee)
	{
		_assignees.get(assignee.getType()).add(assignee);
	}

	/**
	 * Records ownership by type and id, then appends to the list. Adding the same assignee twice
	 * gives two list entries but only one owner flag, holding the last value.
	 */
	public void addAssignee(TaskAssignee assignee, boolean isOwner)
	{
		_taskOwners.get(assignee.getType()).put(assignee.getId(), isOwner);
		addAssignee(assignee);
	}

	/**
	 * Joins every type's list into a new list. The order of the types follows HashMap iteration
	 * and is not fixed.
	 */
	public List<TaskAssignee> getAssignees()
	{
		List<TaskAssignee> list = new ArrayList<TaskAssignee> ();
		Collection<List<TaskAssignee>> cList = _assignees.values();
		for(List<TaskAssignee> item : cList)
			list.addAll(item);
		return list;
	}

	/**
	 * Returns a copy, so callers who change it don't change the task. The elements themselves are
	 * shared.
	 */
	public List<TaskAssignee> getAssignees(TaskAssigneeType type)
	{
		List<TaskAssignee> list = new ArrayList<TaskAssignee> (_assignees.get(type));
		return list;
	}

	public void addJobLink(TaskToJobLink link)
	{
		_jobLinks.add(link);
	}

	public void removeJobLink(TaskToJobLink link)
	{
		_jobLinks.remove(link);
	}

	public void addCustomerLink(TaskToCustomerLink link)
	{
		_customerLinks.add(link);
	}

	public void removeCustomerLink(TaskToCustomerLink link)
	{
		_customerLinks.remove(link);
	}

	public List<TaskToJobLink> getJobLinks()
	{
		// Returns copies of the lists. To change the task's links, use addJobLink, removeJobLink
		// and the customer-link methods.
		return new ArrayList<TaskToJobLink>(_jobLinks);
	}

	public List<TaskToCustomerLink> getCustomerLinks()
	{
		return new ArrayList<TaskToCustomerLink>(_customerLinks);
	}

	public void setSyncStatus(SyncStatus syncStatus)
	{
		_syncStatus = syncStatus;
	}

	public SyncStatus getSyncStatus()
	{
		return _syncStatus;
	}

	/**
	 * Returns false when no flag was recorded for this type and id.
	 */
	public boolean isOwner(TaskAssignee assignee)
	{
		Boolean b = _taskOwners.get(assignee.getType()).get(assignee.getId());
		return b == null ? false : b.booleanValue();
	}

	public String getNumber()
	{
		return _number;
	}

	public void setLocationId(Long locationId)
	{
		_locationId = locationId;
	}

	public Long getLocationId()
	{
		return _locationId;
	}

	public void setContactId(Long contactId)
	{
		_contactId = contactId;
	}

	public Long getContactId()
	{
		return _contactId;
	}

	public void setSummaryEditedByUser(boolean isSummaryEditedByUser)
    {
        _isSummaryEditedByUser = isSummaryEditedByUser;
    }

    public boolean isSummaryEditedByUser()
    {
        return _isSummaryEditedByUser;
    }

	/**
	 * Builds an unsaved task on the device. It gets a negative local id, Created status, the
	 * default summary, medium priority for the backend and today's due date. The device's team and
	 * employee are added as owners when they are configured.
	 */
	public static Task create(StateFragment.Backend backend, GlobalController GC)
	{
		Task task = new Task(true);
		// The negated value of DateUtils.getTimeAsInt() is the row id until getUpdateIdSQL
		// replaces it.
		task.setId(- DateUtils.getTimeAsInt());
		task.setSyncStatus(SyncStatus.Created);
		task.setSummary(Task.DEFAULT_TASK_SUMMARY);
		task.setPriorityId(TaskPriorityAdapter.Prioroty.Medium.getId(backend));
		task.setDueDate(LocalDate.now());

		// The CEO backend uses the fixed status and substatus 9, the id that getSelectActiveSQL
		// matches for non-SB360 backends.
		if (backend == StateFragment.Backend.CEO)
		{
			task.setStatusId(9);
			task.setSubstatusId(9);
		}
		else
		{
			// Other backends look for the status named "assigned" in any letter case, and the
			// first match in map iteration wins. If none matches, status and substatus both stay
			// -1.
			Map<Long, TaskStatus> statuses = GC.getTaskStatusMap();
			statuses: for (TaskStatus status : statuses.values())
			{
				if (status.getName().toLowerCase().equals("assigned"))
				{
					task.setStatusId(status.getId());
					break statuses;
				}
			}
		}

		// Team and employee can both be added, each as an owner. A missing preference id falls
		// back to 0.
		if (GC.DeviceTeamAssigned())
		{
			TaskAssignee newAsignee = new TaskAssignee(true);
			newAsignee.setId(GC.getPrfLong("DEVICE_TEAM_ID", 0));
			newAsignee.setType(TaskAssigneeType.Team);
			newAsignee.setName(GC.DeviceTeamName());
			task.addAssignee(newAsignee, true);
		}

		if (GC.DeviceEmployeeAssigned())
		{
			TaskAssignee newAsignee = new TaskAssignee(true);
			newAsignee.setId(GC.getPrfLong("DEVICE_EMPL_ID", 0));
			newAsignee.setType(TaskAssigneeType.Employee);
			newAsignee.setName(GC.DeviceEmployeeName());
			task.addAssignee(newAsignee, true);
		}

		return task;
	}
}
