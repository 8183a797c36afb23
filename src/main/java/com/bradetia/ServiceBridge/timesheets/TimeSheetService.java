/*
 * Keeps a local SQLite copy of timesheets, their entries, entry codes and tags, and queues Upload
 * records that carry local edits to the server. saveTimeSheetsAndEntries merges a server snapshot
 * into the tables but keeps rows that still have queued uploads. It finds those rows by the server
 * ids that the save, delete and submit methods place in Upload extras. A tracker keeps a running
 * start time, notes, code, customer and tag ids in key-value storage. finishTimeSheetTracking
 * turns that span into one entry per calendar day and creates daily sheets as needed. Registered
 * listeners are run after bulk merges and deletes.
 */
package com.bradetia.ServiceBridge.timesheets;

import android.database.Cursor;

import com.bradetia.IServiceBridge.DBService;
import com.bradetia.IServiceBridge.data.entity.Upload;
import com.bradetia.ServiceBridge.client.AppGlobal;
import com.bradetia.ServiceBridge.storage.KeyValueStorage;
import com.bradetia.core.applciation.CoreApplication;
import com.bradetia.core.applciation.Service;
import com.bradetia.core.entity.LongProperty;
import com.bradetia.core.sqlite.SQLiteQueryBuilder;
import com.bradetia.sb.helpers.IntegerHelper;
import com.bradetia.sb.helpers.StringHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.LocalTime;
import org.json.JSONArray;

/**
 * setup must run before any tracker method, because those methods use the storage it opens. The
 * database methods reach the store through AppGlobal on each call instead of through a field.
 */
public class TimeSheetService implements Service {

    /**
     * Keys in the tracker's key-value store. Tracking counts as running while the start time key
     * is present.
     */
    private static final String KEY_TRACKER_START_DATE_TIME = "TRACKER_START_DATE_TIME";
    private static final String KEY_TRACKER_NOTES = "TRACKER_NOTES";
    private static final String KEY_TRACKER_CODE_ID = "TRACKER_CODE_ID";
    private static final String KEY_TRACKER_TAG_IDS = "TRACKER_TAG_IDS";
    private static final String KEY_TRACKER_CUSTOMER_ID = "TRACKER_CUSTOMER_ID";

    /**
     * Set by setup and used by every tracker method, so it is null until setup has run.
     */
    private KeyValueStorage _storage;
    /**
     * Callbacks run by notifyChange. Because this is a set, a Runnable added several times is held
     * only once.
     */
    private Set<Runnable> _changeListeners = new HashSet<Runnable>();

    @Override
    public void setup() {
        _storage = CoreApplication.get().getKeyValueStorage("TimeSheetService");
    }

    /**
     * Merges a server snapshot of timesheets, with their entries keyed by server timesheet id.
     * Sheets and entries that have queued uploads keep their local state, and the rest are
     * upserted by server id. Afterwards it deletes sheets missing from the snapshot, entries whose
     * sheet is gone, and server-known entries that were neither saved nor kept here. Listeners are
     * notified at the end, even after a failed step, because failures are only printed.
     */
    public void saveTimeSheetsAndEntries(List<TimeSheet> timeSheets, Map<Long, List<TimeSheetEntry>> entries) {
        // Collect server ids that still have pending uploads
        List<Long> validTimeSheetIdList = new ArrayList<>();
        // Server timesheet ids held in Extra3 of queued delete (1004) and submit (1003) uploads,
        // as deleteTimeSheet and submitTimeSheet set them.
        List<Long> serverTimeSheetIdList = new ArrayList<>();
        // Server entry ids held in Extra4 of queued entry delete (1002) and entry save (1001)
        // uploads.
        List<Long> serverEntryIdList = new ArrayList<>();
        // Local rowids of the entries kept in this pass. The final entry delete spares them.
        List<Long> savedEntryLocalIds = new ArrayList<>();
        try {
            Vector<Upload> uploads = null;
            // If any of these four reads fails, the lists stay partly filled and the merge goes on
            // with them. Uploads without the extra set add nothing, for example those for items
            // the server has never received.
            uploads = (Vector<Upload>) AppGlobal.getInstance().GC.getDBHelper().dbService().getEnitiesDB(Upload.getSelectByOperationTypeSQL(1004), Upload.class, null);
            for (Upload upload : uploads){
                if (StringHelper.isNotEmpty(upload.Extra3)) {
                    serverTimeSheetIdList.add(Long.valueOf(upload.Extra3));
                }
            }
            uploads = (Vector<Upload>) AppGlobal.getInstance().GC.getDBHelper().dbService().getEnitiesDB(Upload.getSelectByOperationTypeSQL(1003), Upload.class, null);
            for (Upload upload : uploads){
                if (StringHelper.isNotEmpty(upload.Extra3)) {
                    serverTimeSheetIdList.add(Long.valueOf(upload.Extra3));
                }
            }

            uploads = (Vector<Upload>) AppGlobal.getInstance().GC.getDBHelper().dbService().getEnitiesDB(Upload.getSelectByOperationTypeSQL(1002), Upload.class, null);
            for (Upload upload : uploads){
                if (StringHelper.isNotEmpty(upload.Extra4)) {
                    serverEntryIdList.add(Long.valueOf(upload.Extra4));
                }
            }
            uploads = (Vector<Upload>) AppGlobal.getInstance().GC.getDBHelper().dbService().getEnitiesDB(Upload.getSelectByOperationTypeSQL(1001), Upload.class, null);
            for (Upload upload : uploads){
                if (StringHelper.isNotEmpty(upload.Extra4)) {
                    serverEntryIdList.add(Long.valueOf(upload.Extra4));
                }
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
        // Every snapshot sheet's server id goes into validTimeSheetIdList, whether or not it was
        // saved. That keeps sheets with queued uploads out of the delete below.
        for (TimeSheet timeSheet : timeSheets) {
            // Skip timesheets that have pending uploads
            if (!serverTimeSheetIdList.contains(timeSheet.Id.get())) {
                // createOperation is false because server data must not queue uploads back to the
                // server. The call sets the sheet's LocalEntityId, which the entries below need.
                saveTimeSheet(timeSheet, false);

                // The map is keyed by server timesheet id, so it needs an entry list for every
                // sheet passed in.
                for (TimeSheetEntry entry : entries.get(timeSheet.Id.get())) {
                    // An entry with a queued save or delete is not overwritten by the server copy.
                    if (!serverEntryIdList.contains(entry.Id.get())) {
                        // Points the entry at the sheet's local rowid, because entries link to
                        // sheets by local id, not by server id.
                        entry.LocalTimeSheetId.set(timeSheet.LocalEntityId.get());
                        saveTimeSheetEntry(entry, false);
                        //save list of local ids
                        savedEntryLocalIds.add(entry.LocalEntityId.get());
                    }
                }
            } else {
                // Keep the stored entries of a sheet that still has pending uploads
                long serverId = timeSheet.Id.get();
                // Finds the local copy by server id and records the rowids of its entries so the
                // cleanup below keeps them. This includes entries added locally that the server
                // does not know yet.
                for (TimeSheet localSheet : getTimeSheets()) {
                    if (localSheet.Id.isSet() && localSheet.Id.get() == serverId) {
                        for (TimeSheetEntry entry : getTimeSheetEntries(localSheet.LocalEntityId.get())) {
                            savedEntryLocalIds.add(entry.LocalEntityId.get());
                        }
                    }
                }
            }
            //save list of server ids
            validTimeSheetIdList.add(timeSheet.Id.get());
        }

        SQLiteQueryBuilder<TimeSheet> queryBuilder = new SQLiteQueryBuilder<>();
        TimeSheetSQLiteEntityPropertyMap propertyMap = new TimeSheetSQLiteEntityPropertyMap();
        queryBuilder.setPropertyMap(propertyMap);
        // Targets only rows that have a server id. Rows without one, created locally and not yet
        // sent, fail the >0 test because SQL comparisons with NULL are never true, so they
        // survive.
        String sql = "DELETE FROM " + propertyMap.getTableName() + " WHERE " + propertyMap.getPrimaryIdProperty().Name + " >0 AND "+propertyMap.getPrimaryIdProperty().Name +" != 'null'";
        try {
            DBService dbService = AppGlobal.getInstance().GC.getDBHelper().dbService();
            // With no sheets in the snapshot the NOT IN clause is left out, and every server-known
            // sheet is deleted. Example: ids 5 and 7 give "... NOT IN (5,7)".
            if (validTimeSheetIdList.size() > 0) {
                //delete all missing items
                sql += " AND " + propertyMap.getPrimaryIdProperty().Name + " NOT IN (" + validTimeSheetIdList.get(0);
                for (int i = 1; i < validTimeSheetIdList.size(); i++) {
                    sql += "," + validTimeSheetIdList.get(i);
                }
                sql += ")";
            }
            
            dbService.executePlainSQL(sql);
            queryBuilder = new SQLiteQueryBuilder<>();
            // Supplies the entry table name for the two entry deletes below.
            TimeSheetEntrySQLiteEntityPropertyMap entryPropertyMap = new TimeSheetEntrySQLiteEntityPropertyMap();
            queryBuilder.setPropertyMap(propertyMap);

            List<Long> ids = new ArrayList<>();
            // Rowids of the sheets left after the delete above. The order matters: reading them
            // before that delete would keep entries of deleted sheets.
            for(TimeSheet ts : getTimeSheets(EnumSet.allOf(Status.class))){
                ids.add(ts.LocalEntityId.get());
            }

            // Delete entries of timesheets that no longer exist
            String sqlRoom = "DELETE FROM " + entryPropertyMap.getTableName();
            
            // If no sheet remains, the WHERE clause is dropped and all entries are deleted.
            // Example: rowids 1, 4 and 9 give "WHERE LocalTimeSheetId not in (1,4,9)".
            if (ids.size() > 0) {
                String inClause = ids.get(0).toString();
                for (Long id : ids .subList(1, ids.size())) {
                    inClause += "," + id.toString();
                }
                sqlRoom += " WHERE LocalTimeSheetId not in (" + inClause + ")";
            }
            
            dbService.executePlainSQL(sqlRoom);
            
            // Delete entries
            String deleteEntriesSql = "DELETE FROM " + entryPropertyMap.getTableName() + " WHERE " + propertyMap.getPrimaryIdProperty().Name + ">0 AND "+propertyMap.getPrimaryIdProperty().Name +"!= 'null'";

            // Keep entries saved above
            if (savedEntryLocalIds.size() > 0) {
                //delete all missing items
                deleteEntriesSql += " AND rowid NOT IN (" + savedEntryLocalIds.get(0);
                for (int i = 1; i < savedEntryLocalIds.size(); i++) {
                    deleteEntriesSql += "," + savedEntryLocalIds.get(i);
                }
                deleteEntriesSql += ")";
            }

            if (serverEntryIdList.size() > 0) {
                //delete all missing items
                deleteEntriesSql += " AND " + propertyMap.getPrimaryIdProperty().Name + " NOT IN (" + serverEntryIdList.get(0);
                for (int i = 1; i < serverEntryIdList.size(); i++) {
                    deleteEntriesSql += "," + serverEntryIdList.get(i);
                }
                deleteEntriesSql += ")";
            }

            dbService.executePlainSQL(deleteEntriesSql);
            
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Runs even if a step above failed, because exceptions are only printed.
        notifyChange();
    }

    /**
     * Upserts a timesheet so that entity.LocalEntityId holds its rowid afterwards. A sheet with a
     * server id is updated by that id, or inserted when no row matched. A sheet without one is
     * updated by rowid when known, or else inserted. Only that second path can queue an upload
     * (type 1000, Extra1 = local id), and only when createOperation is true. If an insert throws,
     * LocalEntityId stays unset.
     */
    public void saveTimeSheet(TimeSheet entity, boolean createOperation) {

        DBService db = AppGlobal.getInstance().GC.getDBHelper().dbService();
        SQLiteQueryBuilder<TimeSheet> queryBuilder = new SQLiteQueryBuilder<>();
        TimeSheetSQLiteEntityPropertyMap propertyMap = new TimeSheetSQLiteEntityPropertyMap();
        queryBuilder.setPropertyMap(propertyMap);

        if(entity.Id.isSet()) {  // If created, try update
            // executeUpdate returns the number of changed rows. Zero means the server sheet is not
            // stored yet.
            if(db.executeUpdate(propertyMap.getTableName(), queryBuilder.buildContentValues(entity), propertyMap.getPrimaryIdProperty().Name + "=" + entity.Id.get(), null) == 0) {
                
                try {
                    long newId = db.executeInsert(propertyMap.getTableName(), queryBuilder.buildContentValues(entity));
                    entity.LocalEntityId.set(newId);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                
            } else {
                // The update does not return the rowid, so the row is read back and only its
                // LocalEntityId is copied onto the entity.
                Cursor cursor = db.executeSelectQuery(queryBuilder.buildSelectByPrimaryIdQuery(entity.Id.get()));
                TimeSheet timeSheet = new TimeSheet();
                try {
                    cursor.moveToNext();
                    propertyMap.mapCursorToEntity(cursor, timeSheet);
                } finally {
                    cursor.close();
                }
                entity.LocalEntityId.set(timeSheet.LocalEntityId.get());
            }
        } else {
            if (entity.LocalEntityId.isSet()) {
                db.executeUpdate(propertyMap.getTableName(), queryBuilder.buildContentValues(entity), "rowid=" + entity.LocalEntityId.get(), null);
            } else {
                

                try {
                    long newId = db.executeInsert(propertyMap.getTableName(), queryBuilder.buildContentValues(entity));
                    entity.LocalEntityId.set(newId);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                
            }
            if (createOperation) {
                // The queued request uses entity.LocalEntityId, so the insert above must have
                // succeeded.
                Upload upload = new Upload(GetOrCreateTimeSheetRequest.getUrl(entity), 1, "", 0L, 1000, 0L, 0L, 0L, entity.LocalEntityId.get());
                upload.Extra1 = String.valueOf(entity.LocalEntityId.get());
                AppGlobal.getInstance().GC.getDBHelper().executeUpload(upload);
            }
        }
    }

    /**
     * Performs the same upsert as saveTimeSheet, for entries. LocalTimeSheetId must already point
     * at the local sheet row. Unlike saveTimeSheet, createOperation queues an upload (type 1001)
     * whether or not the entry has a server id, so both creation and edits are sent.
     */
    public void saveTimeSheetEntry(TimeSheetEntry entity, boolean createOperation) {
        DBService db = AppGlobal.getInstance().GC.getDBHelper().dbService();
        SQLiteQueryBuilder<TimeSheetEntry> queryBuilder = new SQLiteQueryBuilder<>();
        TimeSheetEntrySQLiteEntityPropertyMap propertyMap = new TimeSheetEntrySQLiteEntityPropertyMap();
        queryBuilder.setPropertyMap(propertyMap);

        if(entity.Id.isSet()) {  // If created, try update
            if(db.executeUpdate(propertyMap.getTableName(), queryBuilder.buildContentValues(entity), propertyMap.getPrimaryIdProperty().Name + "=" + entity.Id.get(), null) == 0) {
                try {
                    long newId = db.executeInsert(propertyMap.getTableName(), queryBuilder.buildContentValues(entity));
                    entity.LocalEntityId.set(newId);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                Cursor cursor = db.executeSelectQuery(queryBuilder.buildSelectByPrimaryIdQuery(entity.Id.get()));
                TimeSheetEntry timeSheetEntry = new TimeSheetEntry();
                try {
                    cursor.moveToNext();
                    propertyMap.mapCursorToEntity(cursor, timeSheetEntry);
                } finally {
                    cursor.close();
                }
                entity.LocalEntityId.set(timeSheetEntry.LocalEntityId.get());
            }
        } else {
            if (entity.LocalEntityId.isSet()) {
                db.executeUpdate(propertyMap.getTableName(), queryBuilder.buildContentValues(entity), "rowid=" + entity.LocalEntityId.get(), null);
            } else {
                try {
                    long newId = db.executeInsert(propertyMap.getTableName(), queryBuilder.buildContentValues(entity));
                    entity.LocalEntityId.set(newId);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        if (createOperation) {
            // Looked up to copy its server id into Extra3. A sheet that has not been uploaded has
            // no server id, so Extra3 stays empty.
            TimeSheet timeSheet = getTimeSheet(entity.LocalTimeSheetId.get());

            // Extras hold: 1 the local entry id, 2 the local sheet id, 3 the server sheet id, 4
            // the server entry id, 5 the tag ids, 6 the notes. saveTimeSheetsAndEntries reads
            // Extra4 of these uploads so it does not overwrite the entry.
            Upload upload = new Upload(SaveTimeSheetEntryRequest.getUrl(entity), 4, "", 0L, 1001, 0L, 0L, 0L, entity.LocalTimeSheetId.get());

            upload.Extra1 = String.valueOf(entity.LocalEntityId.get());
            upload.Extra2 = String.valueOf(entity.LocalTimeSheetId.get());
            if (timeSheet != null && timeSheet.Id.isSet()) {
                upload.Extra3 = String.valueOf(timeSheet.Id.get());
            }
            if (entity.Id.isSet()) {
                upload.Extra4 = String.valueOf(entity.Id.get());
            }

            if (entity.TagIds.getValues() != null && entity.TagIds.getValues().size() > 0) {
                // Joins tag ids with commas and no spaces, so ids 3, 8 and 12 give "3,8,12". An
                // empty or null list leaves Extra5 unset.
                String ids = "" + String.valueOf(entity.TagIds.getValues().get(0).get());
                if (entity.TagIds.getValues().size() > 1) {
                    for (int i = 1; i < entity.TagIds.getValues().size(); i++) {
                        ids += "," + entity.TagIds.getValues().get(i).get();
                    }
                }
                upload.Extra5 = ids;
            }

            if (entity.Notes.isSet()) {
                upload.Extra6 = entity.Notes.get();
            }

            AppGlobal.getInstance().GC.getDBHelper().executeUpload(upload);
        }

    }

    /**
     * Reads every timesheet row, filters by status in memory, then sorts by StartDateTime
     * ascending. If a read fails, the error is printed and the rows read so far are still sorted
     * and returned. The comparator needs a StartDateTime on every sheet.
     */
    public List<TimeSheet> getTimeSheets(EnumSet<Status> statuses) {
        List<TimeSheet> returnList = new ArrayList<>();
        SQLiteQueryBuilder<TimeSheet> queryBuilder = new SQLiteQueryBuilder<>();
        TimeSheetSQLiteEntityPropertyMap propertyMap = new TimeSheetSQLiteEntityPropertyMap();
        queryBuilder.setPropertyMap(propertyMap);

        DBService db = AppGlobal.getInstance().GC.getDBHelper().dbService();
        try {
            Cursor cursor = db.executeSelectQuery(queryBuilder.buildSelectQuery());
            try {
                while (cursor.moveToNext()) {
                    TimeSheet timeSheet = new TimeSheet();
                    propertyMap.mapCursorToEntity(cursor, timeSheet);

                    if (statuses.contains(timeSheet.Status.get()))
                        returnList.add(timeSheet);
                }
            } catch (Exception exp) {
                exp.printStackTrace();
            } finally {
                cursor.close();
            }
        } catch (Exception exp) {
            exp.printStackTrace();
        }

        Collections.sort(returnList, new Comparator<TimeSheet>() {
            @Override
            public int compare(TimeSheet o1, TimeSheet o2) {
                return o1.StartDateTime.get().compareTo(o2.StartDateTime.get());
            }
        });

        return returnList;
    }

    /**
     * Sheets still open for edits. finishTimeSheetTracking adds entries only to sheets with these
     * two statuses.
     */
    public List<TimeSheet> getActiveTimeSheets() {
        return getTimeSheets(EnumSet.of(Status.NotSubmitted, Status.Rejected));
    }

    /**
     * Sheets closed for edits. submitTimeSheet moves a sheet here at once, because it saves
     * Submitted locally before the upload is sent.
     */
    public List<TimeSheet> getArchivedTimeSheets() {
        return getTimeSheets(EnumSet.of(Status.Submitted, Status.Approved));
    }

    /**
     * Scans all sheets linearly for the local rowid and returns null when none matches.
     */
    public TimeSheet getTimeSheet(long localId) {
        for (TimeSheet timeSheet : getTimeSheets(EnumSet.allOf(Status.class))) {
            if (timeSheet.LocalEntityId.get() == localId) {
                return timeSheet;
            }
        }

        return null;
    }

    public List<TimeSheet> getTimeSheets() {
        return getTimeSheets(EnumSet.allOf(Status.class));
    }

    /**
     * Returns every entry row, unsorted, in the order the query yields. On failure the error is
     * printed and the rows read so far are returned.
     */
    public List<TimeSheetEntry> getTimeSheetEntries() {
        List<TimeSheetEntry> returnList = new ArrayList<>();
        SQLiteQueryBuilder<TimeSheetEntry> queryBuilder = new SQLiteQueryBuilder<>();
        TimeSheetEntrySQLiteEntityPropertyMap propertyMap = new TimeSheetEntrySQLiteEntityPropertyMap();
        queryBuilder.setPropertyMap(propertyMap);

        DBService db = AppGlobal.getInstance().GC.getDBHelper().dbService();
        try {
            Cursor cursor = db.executeSelectQuery(queryBuilder.buildSelectQuery());
            try {
                while (cursor.moveToNext()) {
                    TimeSheetEntry entry = new TimeSheetEntry();
                    propertyMap.mapCursorToEntity(cursor, entry);

                    returnList.add(entry);
                }
            } catch (Exception exp) {
                exp.printStackTrace();
            } finally {
                cursor.close();
            }
        } catch (Exception exp) {
            exp.printStackTrace();
        }

        return returnList;
    }

    /**
     * The argument is the local sheet rowid (LocalTimeSheetId), not a server id.
     */
    public List<TimeSheetEntry> getTimeSheetEntries(long timeSheetId) {
        List<TimeSheetEntry> entries = getTimeSheetEntries();
        List<TimeSheetEntry> returnEntries = new ArrayList<>();
        for (TimeSheetEntry entry : entries) {
            if (entry.LocalTimeSheetId.get() == timeSheetId) {
                returnEntries.add(entry);
            }
        }

        return returnEntries;
    }

    /**
     * Scans all entries linearly for the local rowid and returns null when none matches.
     */
    public TimeSheetEntry getEntry(long localId) {
        for (TimeSheetEntry timeSheetEntry : getTimeSheetEntries()) {
            if (timeSheetEntry.LocalEntityId.get() == localId) {
                return timeSheetEntry;
            }
        }

        return null;
    }

    /**
     * Replaces the whole code table: it deletes all rows, then inserts each code. An empty list
     * leaves the table empty. If an insert fails, the rest are skipped and the table holds only
     * the codes before it.
     */
    public void saveEntryCodes(List<TimeSheetEntryCode> entryCodes) {
        SQLiteQueryBuilder<TimeSheetEntryCode> queryBuilder = new SQLiteQueryBuilder<>();
        queryBuilder.setPropertyMap(new TimeSheetEntryCodeSQLiteEntityPropertyMap());

        DBService db = AppGlobal.getInstance().GC.getDBHelper().dbService();
        try {
            db.executePlainSQL(queryBuilder.buildDeleteQuery());

            for (TimeSheetEntryCode entryCode : entryCodes) {
                db.executePlainSQL(queryBuilder.buildInsertQuery(entryCode));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the whole tag table, the same way saveEntryCodes does for codes.
     */
    public void saveEntryTags(List<TimeSheetEntryTag> entryTags) {
        SQLiteQueryBuilder<TimeSheetEntryTag> queryBuilder = new SQLiteQueryBuilder<>();
        queryBuilder.setPropertyMap(new TimeSheetEntryTagSQLiteEntityPropertyMap());

        DBService db = AppGlobal.getInstance().GC.getDBHelper().dbService();
        try {
            db.executePlainSQL(queryBuilder.buildDeleteQuery());

            for (TimeSheetEntryTag entryTag : entryTags) {
                db.executePlainSQL(queryBuilder.buildInsertQuery(entryTag));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public List<TimeSheetEntryCode> getEntryCodes() {
        List<TimeSheetEntryCode> returnList = new ArrayList<>();
        SQLiteQueryBuilder<TimeSheetEntryCode> queryBuilder = new SQLiteQueryBuilder<>();
        TimeSheetEntryCodeSQLiteEntityPropertyMap propertyMap = new TimeSheetEntryCodeSQLiteEntityPropertyMap();
        queryBuilder.setPropertyMap(propertyMap);

        DBService db = AppGlobal.getInstance().GC.getDBHelper().dbService();
        try {
            Cursor cursor = db.executeSelectQuery(queryBuilder.buildSelectQuery());
            try {
                while (cursor.moveToNext()) {
                    TimeSheetEntryCode code = new TimeSheetEntryCode();
                    propertyMap.mapCursorToEntity(cursor, code);

                    returnList.add(code);
                }

                // Sorts by Order, then by name ignoring case, so (1, "b"), (1, "A"), (0, "z") sort
                // as z, A, b. Every code needs Order and Name set.
                Collections.sort(returnList, new Comparator<TimeSheetEntryCode>() {
                    @Override
                    public int compare(TimeSheetEntryCode code1, TimeSheetEntryCode code2) {
                        int result = IntegerHelper.compare(code1.Order.get(), code2.Order.get());
                        return result == 0 ? code1.Name.get().compareToIgnoreCase(code2.Name.get()) : result;
                    }
                });
            } catch (Exception exp) {
                exp.printStackTrace();
            } finally {
                cursor.close();
            }
        } catch (Exception exp) {
            exp.printStackTrace();
        }

        return returnList;
    }

    public List<TimeSheetEntryTag> getEntryTags() {
        List<TimeSheetEntryTag> returnList = new ArrayList<>();
        SQLiteQueryBuilder<TimeSheetEntryTag> queryBuilder = new SQLiteQueryBuilder<>();
        TimeSheetEntryTagSQLiteEntityPropertyMap propertyMap = new TimeSheetEntryTagSQLiteEntityPropertyMap();
        queryBuilder.setPropertyMap(propertyMap);

        DBService db = AppGlobal.getInstance().GC.getDBHelper().dbService();
        try {
            Cursor cursor = db.executeSelectQuery(queryBuilder.buildSelectQuery());
            try {
                while (cursor.moveToNext()) {
                    TimeSheetEntryTag tag = new TimeSheetEntryTag();
                    propertyMap.mapCursorToEntity(cursor, tag);

                    returnList.add(tag);
                }

                // Sorts alphabetically by name, ignoring case.
                Collections.sort(returnList, new Comparator<TimeSheetEntryTag>() {
                    @Override
                    public int compare(TimeSheetEntryTag tag1, TimeSheetEntryTag tag2) {
                        return tag1.Name.get().compareToIgnoreCase(tag2.Name.get());
                    }
                });
            } catch (Exception exp) {
                exp.printStackTrace();
            } finally {
                cursor.close();
            }
        } catch (Exception exp) {
            exp.printStackTrace();
        }

        return returnList;
    }

    public void addChangeListener(Runnable runnable) {
        _changeListeners.add(runnable);
    }

    public void removeChangeListener(Runnable runnable) {
        _changeListeners.remove(runnable);
    }

    private void notifyChange() {
        // Iterates a copy so a listener may add or remove listeners while it runs. A listener that
        // throws does not stop the others. Because this is a HashSet, the call order is not
        // defined.
        Set<Runnable> runnables = new HashSet<>(_changeListeners);
        for (Runnable runnable : runnables) {
            try {
                runnable.run();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Deletes the sheet row by rowid, notifies listeners, then queues a delete upload (type 1004).
     * Its entries are not deleted here; saveTimeSheetsAndEntries later drops entries whose sheet
     * is gone.
     */
    public void deleteTimeSheet(long localId) {
        // Read before the delete, because afterwards the lookup would find nothing to build the
        // upload from.
        TimeSheet timeSheet = getTimeSheet(localId);

        SQLiteQueryBuilder<TimeSheet> queryBuilder = new SQLiteQueryBuilder<>();
        queryBuilder.setPropertyMap(new TimeSheetSQLiteEntityPropertyMap());

        DBService db = AppGlobal.getInstance().GC.getDBHelper().dbService();
        try {
            db.executePlainSQL(queryBuilder.buildDeleteByLocalEntityIdQuery(localId));
        } catch (Exception e) {
            e.printStackTrace();
        }

        notifyChange();

        // No upload is queued for an unknown local id. Extra3 carries the server id that
        // saveTimeSheetsAndEntries checks, so a server snapshot does not re-save the sheet before
        // the delete is sent.
        if (timeSheet != null) {
            Upload upload = new Upload(DeleteTimeSheetRequest.getUrl(), 1, "", 0L, 1004, 0L, 0L, 0L, timeSheet.LocalEntityId.get());

            upload.Extra2 = String.valueOf(timeSheet.LocalEntityId.get());
            if (timeSheet.Id.isSet()) {
                upload.Extra3 = String.valueOf(timeSheet.Id.get());
            }

            AppGlobal.getInstance().GC.getDBHelper().executeUpload(upload);
        }
    }

    /**
     * Follows the same order as deleteTimeSheet for one entry: read it, delete by rowid, notify,
     * then queue a type 1002 upload. Its Extra4 server id keeps saveTimeSheetsAndEntries from
     * re-saving the entry.
     */
    public void deleteTimeSheetEntry(long localId) {
        TimeSheetEntry entry = getEntry(localId);

        SQLiteQueryBuilder<TimeSheetEntry> queryBuilder = new SQLiteQueryBuilder<>();
        queryBuilder.setPropertyMap(new TimeSheetEntrySQLiteEntityPropertyMap());

        DBService db = AppGlobal.getInstance().GC.getDBHelper().dbService();
        try {
            db.executePlainSQL(queryBuilder.buildDeleteByLocalEntityIdQuery(localId));
        } catch (Exception e) {
            e.printStackTrace();
        }

        notifyChange();

        if (entry != null) {
            Upload upload = new Upload(DeleteTimeSheetEntryRequest.getUrl(entry), 1, "", 0L, 1002, 0L, 0L, 0L, entry.LocalTimeSheetId.get());

            upload.Extra1 = String.valueOf(entry.LocalEntityId.get());
            if (entry.Id.isSet()) {
                upload.Extra4 = String.valueOf(entry.Id.get());
            }

            AppGlobal.getInstance().GC.getDBHelper().executeUpload(upload);
        }
    }

    /**
     * The sheet must exist locally. Its status is saved as Submitted first so lists update at
     * once. The upload (type 1003) carries the signature file name, and Extra3 holds the server id
     * that protects the sheet from server merges until the upload is sent.
     */
    public void submitTimeSheet(long timeSheetId, String signatureFileName) {
        TimeSheet timeSheet = getTimeSheet(timeSheetId);
        timeSheet.Status.set(Status.Submitted);
        saveTimeSheet(timeSheet, false);

        Upload upload = new Upload(SubmitTimeSheetRequest.getUrl(), 2, signatureFileName, 0L, 1003, 0L, 0L, 0L, timeSheetId);
        upload.Extra2 = String.valueOf(timeSheetId);
        if (timeSheet.Id.isSet()) {
            upload.Extra3 = String.valueOf(timeSheet.Id.get());
        }
        AppGlobal.getInstance().GC.getDBHelper().executeUpload(upload);
    }

    /**
     * Lets callers run the listeners after changes made outside this class.
     */
    public void pushChangeNotification() {
        notifyChange();
    }

    public void startTimeSheetEntryTracking() {
        // Stores the current time as an ISO local date-time string, and its presence marks
        // tracking as running. Calling this again restarts tracking from the new time.
        _storage.beginTransaction().putString(KEY_TRACKER_START_DATE_TIME, LocalDateTime.now().toString()).commitTransaction();
    }

    public boolean isTimeSheetEntryStarted() {
        return _storage.contains(KEY_TRACKER_START_DATE_TIME);
    }

    public LocalDateTime getTrackerTimeSheetEntryStartDateTime() {
        // The empty default is never parsed, because presence is checked first.
        if (_storage.contains(KEY_TRACKER_START_DATE_TIME))
            return LocalDateTime.parse(_storage.getString(KEY_TRACKER_START_DATE_TIME, ""));
        return null;
    }

    public void cancelTracking() {
        // Clears only the start time and notes. The code, customer and tag ids stay and carry over
        // to the next tracking.
        _storage.beginTransaction().remove(KEY_TRACKER_START_DATE_TIME).remove(KEY_TRACKER_NOTES).commitTransaction();
    }

    public String getTimeSheetTrackerNotes() {
        // Returns null when no notes are stored.
        return _storage.getString(KEY_TRACKER_NOTES, null);
    }

    public void setTimeSheetTrackerNotes(String notes) {
        _storage.beginTransaction().putString(KEY_TRACKER_NOTES, notes).commitTransaction();
    }

    /**
     * Flags returned by finishTimeSheetTracking. HadOverlappingEntries means an entry overlapped
     * one already on its sheet. HadFreezedTimeSheets means a day's sheet was Submitted or
     * Approved, so no entry was made for that day.
     */
    public static class TrackingFinishResult {
        public boolean HadOverlappingEntries;
        public boolean HadFreezedTimeSheets;
    }

    /**
     * Ends tracking and books the span as entries, one per calendar day, each on the sheet whose
     * StartDateTime falls on that day. If no such sheet exists, a NotSubmitted one is created.
     * Call this only while tracking runs, because the start time is read without a check. Example:
     * start 22:47 on day D and end 01:12 on D+2 give D 22:47–23:59, D+1 00:00–23:59 and D+2
     * 00:00–01:12.
     */
    public TrackingFinishResult finishTimeSheetTracking() {
        TrackingFinishResult result = new TrackingFinishResult();

        // Seconds and milliseconds are cut on both ends, so 22:47:35 becomes 22:47:00.
        LocalDateTime startTime = getTrackerTimeSheetEntryStartDateTime().withSecondOfMinute(0).withMillisOfSecond(0);
        LocalDateTime endTime = LocalDateTime.now().withSecondOfMinute(0).withMillisOfSecond(0);
        String notes = getTimeSheetTrackerNotes();
        JSONArray tagIdsJsonArray = new JSONArray();
        try {
            // A stored value that is not a JSON array leaves the empty array. Elements that are
            // not numbers are skipped one at a time below.
            tagIdsJsonArray = new JSONArray(_storage.getString(KEY_TRACKER_TAG_IDS, "[]"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        List<LongProperty> tagIds = new ArrayList<>();
        for (int i = 0; i < tagIdsJsonArray.length(); i++)
            try {
                tagIds.add(LongProperty.withValue(tagIdsJsonArray.getLong(i)));
            } catch (Exception e) {
                e.printStackTrace();
            }

        // Clean variables for next tracking
        cancelTracking();

        // Read after cancelTracking, which keeps these keys. Missing values become 0.
        Long codeId = _storage.getLong(KEY_TRACKER_CODE_ID, 0L);
        Long customerId = _storage.getLong(KEY_TRACKER_CUSTOMER_ID, 0L);

        TimeSheet timeSheet;

        LocalDate startDate = startTime.toLocalDate();
        LocalDate endDate = endTime.toLocalDate();

        // Fetched once, so sheets created below are not in the list. That is enough because each
        // day is looked up only once.
        List<TimeSheet> timeSheets = getTimeSheets(EnumSet.allOf(Status.class));

        timeSheet = null;
        for (TimeSheet sheet : timeSheets) {
            // Takes the first sheet, in start order, whose start date is that day.
            if (startDate.equals(sheet.StartDateTime.get().toLocalDate())) {
                timeSheet = sheet;
                break;
            }
        }

        // If no such timesheet then create new
        if (timeSheet == null) {
            timeSheet = new TimeSheet();
            timeSheet.StartDateTime.set(startDate.toLocalDateTime(LocalTime.MIDNIGHT));
            // A new day sheet runs from midnight to 23:59:59, that is midnight plus one day minus
            // one second.
            timeSheet.EndDateTime.set(startDate.toLocalDateTime(LocalTime.MIDNIGHT).plusDays(1).minusSeconds(1));
            timeSheet.Status.set(Status.NotSubmitted);
            // Saving with createOperation true inserts the sheet, sets the LocalEntityId the entry
            // below needs, and queues a type 1000 upload.
            saveTimeSheet(timeSheet, true);
        }

        // Only NotSubmitted or Rejected sheets take entries. Any other status sets
        // HadFreezedTimeSheets and skips the day.
        if (timeSheet.Status.get() == Status.NotSubmitted || timeSheet.Status.get() == Status.Rejected) {
            TimeSheetEntry entry = new TimeSheetEntry();
            entry.StartDateTime.set(startTime);
            if (startDate.equals(endDate)) {
                entry.EndDateTime.set(endTime);
            } else {
                // The span continues past midnight, so this part ends at the sheet's end with
                // seconds cut, which is 23:59 for a new sheet.
                entry.EndDateTime.set(timeSheet.EndDateTime.get().withSecondOfMinute(0));
            }
            entry.CustomerId.set(customerId);
            entry.CodeId.set(codeId);
            entry.Notes.set(notes);
            entry.LocalTimeSheetId.set(timeSheet.LocalEntityId.get());
            entry.TagIds.setValues(tagIds);
            // Checked before the save so the new entry is not compared with itself. Once one
            // overlap is found, later days are not checked.
            if (!result.HadOverlappingEntries)
                result.HadOverlappingEntries = checkTimeSheetEntryOverlapping(timeSheet.LocalEntityId.get(), entry);
            saveTimeSheetEntry(entry, true);
        } else {
            result.HadFreezedTimeSheets = true;
        }

        // If multiple days
        if (endDate.compareTo(startDate) == 1) {
            // From start date to day before end date
            for (int i = 1; endDate.compareTo(startDate.plusDays(i)) > 0; i++) {
                // Middle days run while startDate plus i is before endDate. For D to D+3, i = 1
                // and 2 give D+1 and D+2, and each gets a whole-day entry from the sheet's start
                // to its end with seconds cut.
                LocalDate day = startDate.plusDays(i);

                timeSheet = null;
                for (TimeSheet sheet : timeSheets) {
                    if (day.equals(sheet.StartDateTime.get().toLocalDate())) {
                        timeSheet = sheet;
                        break;
                    }
                }

                if (timeSheet == null) {
                    timeSheet = new TimeSheet();
                    timeSheet.StartDateTime.set(day.toLocalDateTime(LocalTime.MIDNIGHT));
                    timeSheet.EndDateTime.set(day.toLocalDateTime(LocalTime.MIDNIGHT).plusDays(1).minusSeconds(1));
                    timeSheet.Status.set(Status.NotSubmitted);
                    saveTimeSheet(timeSheet, true);
                }

                if (timeSheet.Status.get() == Status.NotSubmitted || timeSheet.Status.get() == Status.Rejected) {
                    TimeSheetEntry entry = new TimeSheetEntry();
                    entry.StartDateTime.set(timeSheet.StartDateTime.get());
                    entry.EndDateTime.set(timeSheet.EndDateTime.get().withSecondOfMinute(0));
                    entry.CustomerId.set(customerId);
                    entry.CodeId.set(codeId);
                    entry.Notes.set(notes);
                    entry.LocalTimeSheetId.set(timeSheet.LocalEntityId.get());
                    entry.TagIds.setValues(tagIds);
                    if (!result.HadOverlappingEntries)
                        result.HadOverlappingEntries = checkTimeSheetEntryOverlapping(timeSheet.LocalEntityId.get(), entry);
                    saveTimeSheetEntry(entry, true);
                } else {
                    result.HadFreezedTimeSheets = true;
                }
            }

            // Last day: the entry runs from that sheet's start to the actual end time.
            timeSheet = null;
            for (TimeSheet sheet : timeSheets) {
                if (endDate.equals(sheet.StartDateTime.get().toLocalDate())) {
                    timeSheet = sheet;
                    break;
                }
            }

            if (timeSheet == null) {
                timeSheet = new TimeSheet();
                timeSheet.StartDateTime.set(endDate.toLocalDateTime(LocalTime.MIDNIGHT));
                timeSheet.EndDateTime.set(endDate.toLocalDateTime(LocalTime.MIDNIGHT).plusDays(1).minusSeconds(1));
                timeSheet.Status.set(Status.NotSubmitted);
                saveTimeSheet(timeSheet, true);
            }

            if (timeSheet.Status.get() == Status.NotSubmitted || timeSheet.Status.get() == Status.Rejected) {
                TimeSheetEntry entry = new TimeSheetEntry();
                entry.StartDateTime.set(timeSheet.StartDateTime.get());
                entry.EndDateTime.set(endTime);
                entry.CustomerId.set(customerId);
                entry.CodeId.set(codeId);
                entry.Notes.set(notes);
                entry.LocalTimeSheetId.set(timeSheet.LocalEntityId.get());
                entry.TagIds.setValues(tagIds);
                if (!result.HadOverlappingEntries)
                    result.HadOverlappingEntries = checkTimeSheetEntryOverlapping(timeSheet.LocalEntityId.get(), entry);
                saveTimeSheetEntry(entry, true);
            } else {
                result.HadFreezedTimeSheets = true;
            }
        }

        return result;
    }

    public void setTimeSheetTrackerCodeId(Long codeId) {
        // Passing null removes the key, so getTimeSheetTrackerCodeId returns null again and
        // finishTimeSheetTracking uses 0.
        if (codeId != null)
            _storage.beginTransaction().putLong(KEY_TRACKER_CODE_ID, codeId).commitTransaction();
        else
            _storage.beginTransaction().remove(KEY_TRACKER_CODE_ID).commitTransaction();
    }

    /**
     * Returns null for "not set" to tell it apart from a stored value.
     */
    public Long getTimeSheetTrackerCodeId() {
        if (_storage.contains(KEY_TRACKER_CODE_ID))
            return _storage.getLong(KEY_TRACKER_CODE_ID, 0L);
        return null;
    }

    public void setTimeSheetTrackerTagIds(List<Long> tagIds) {
        // Stored as a JSON array string, so ids 3 and 8 give "[3,8]". finishTimeSheetTracking
        // reads it back.
        JSONArray tagIdsJsonArray = new JSONArray();
        for (Long id : tagIds)
            tagIdsJsonArray.put(id);
        _storage.beginTransaction().putString(KEY_TRACKER_TAG_IDS, tagIdsJsonArray.toString()).commitTransaction();
    }

    /**
     * There is no remove counterpart, so once set the id stays for later trackings.
     */
    public void setTimeSheetTrackerCustomerId(long customerId) {
        _storage.beginTransaction().putLong(KEY_TRACKER_CUSTOMER_ID, customerId).commitTransaction();
    }

    /**
     * Compares the entry with every entry already on the local sheet and returns true at the first
     * overlap. Touching spans do not count: with existing 09:00–10:00, a new 10:00–11:00 fails
     * every test because 10:00 is neither before nor after 10:00. A new 09:30–11:00 passes
     * startsAfterStart and startsBeforeEnd.
     */
    private boolean checkTimeSheetEntryOverlapping(long timeSheetId, TimeSheetEntry entry) {
        boolean isOverlapping = false;

        List<TimeSheetEntry> existingEntries = getTimeSheetEntries(timeSheetId);
        if (existingEntries.size() > 0) {
            for (TimeSheetEntry existingEntry : existingEntries) {
                boolean startsAfterStart = entry.StartDateTime.get().compareTo(existingEntry.StartDateTime.get()) > 0;
                boolean startsBeforeEnd = entry.StartDateTime.get().compareTo(existingEntry.EndDateTime.get()) < 0;
                boolean endsAfterStart = entry.EndDateTime.get().compareTo(existingEntry.StartDateTime.get()) > 0;
                boolean endsBeforeEnd = entry.EndDateTime.get().compareTo(existingEntry.EndDateTime.get()) < 0;
                boolean startsBeforeStart = entry.StartDateTime.get().compareTo(existingEntry.StartDateTime.get()) < 0;
                boolean endsAfterEnd = entry.EndDateTime.get().compareTo(existingEntry.EndDateTime.get()) > 0;
                boolean sameStart = entry.StartDateTime.get().equals(existingEntry.StartDateTime.get());
                boolean sameEnd = entry.EndDateTime.get().equals(existingEntry.EndDateTime.get());

                // If the entry overlaps the existing entry in any way
                if ((startsAfterStart && startsBeforeEnd) || (endsAfterStart && endsBeforeEnd) || (startsBeforeStart && endsAfterEnd) || (sameStart && sameEnd) || (sameStart && endsAfterEnd) || (sameEnd && startsBeforeStart)) {
                    isOverlapping = true;
                    break;
                }
            }
        }

        return isOverlapping;
    }
}
