/*
 * Maps one recorded position (latitude, longitude, accuracy and a timestamp) to a row of a local
 * SQLite table and back. Rows are written through the positional insert statement and read back by
 * the cursor constructor. The static helpers build an upload payload: a batch of at most 50 rows
 * is selected and rendered as compact XML, and its RIDs are joined into a list that the
 * delete-by-RIDs statement can take. The time is stored and read as an ISO 8601 string.
 */
package com.bradetia.IServiceBridge.data.entity;

import com.bradetia.IServiceBridge.data.Binder;
import com.bradetia.IServiceBridge.data.Endesc;
import com.bradetia.IServiceBridge.data.IEntity;
import com.bradetia.IServiceBridge.iservice.ICursor;
import com.bradetia.IServiceBridge.iservice.IStatement;
import com.bradetia.IServiceBridge.utils.DateUtils;

import java.util.Calendar;
import java.util.Vector;

import org.json.JSONObject;

public class LocationInfo extends IEntity
{

    private String latitude;
    private String longitude;
    private String accuracy;
    private Calendar time;
    /**
     * Row id assigned by the database; it stays 0 on objects built from values until they are read
     * back from a cursor.
     */
    private int RID;

    /**
     * Column order here sets each column's position, which must match the idx of its Endesc
     * because inflateFromCursor reads SELECT * results by index.
     */
    public static String DB_TABLE_SCHEMA()
    {
        return "CREATE TABLE IF NOT EXISTS '" + DB_TABLE_NAME + "' ( " + "'" + col_RID.name + "' " + col_RID.attr + "," + "'" + col_latitude.name + "' " + col_latitude.attr + "," + "'" + col_longitude.name + "' " + col_longitude.attr + "," + "'" + col_accuracy.name + "' " + col_accuracy.attr + "," + "'" + col_time.name + "' " + col_time.attr + " )";
    }

    public static String DB_TABLE_NAME = "LocationInfo";

    /**
     * RID is an INTEGER PRIMARY KEY, so SQLite fills it with the row id when an insert leaves it
     * out, as getPrepareInsertSQL does.
     */
    public static Endesc col_RID = new Endesc(0, "RID", "INTEGER PRIMARY KEY");
    public static Endesc col_latitude = new Endesc(1, "latitude", "STRING");
    public static Endesc col_longitude = new Endesc(2, "longitude", "STRING");
    public static Endesc col_accuracy = new Endesc(3, "accuracy", "STRING");
    public static Endesc col_time = new Endesc(4, "time", "STRING");

    public LocationInfo(boolean temp) {
    }

    public LocationInfo(String latitude, String longitude, String accuracy, Calendar time)
    {
        this.latitude = latitude;
        this.longitude = longitude;
        this.accuracy = accuracy;
        this.time = time;
    }

    public LocationInfo(ICursor cursor) {
        inflateFromCursor(cursor);
    }

    public LocationInfo(JSONObject row) {
        inflateJSON(row);
    }

    public String GetPrepareInsertSQL() {
        return getPrepareInsertSQL();
    }
    /**
     * RID is left out, so placeholder 1 is latitude and 4 is time; bindInsertStatement and
     * getPrepareInsertStatementBinders use the same positions and must change with this list.
     */
    public static String getPrepareInsertSQL() {
        return "INSERT INTO " + DB_TABLE_NAME + "(" + col_latitude.name + "," + col_longitude.name + ","
                + col_accuracy.name + "," + col_time.name +
                ") VALUES (?,?,?,?)";
    }

    /**
     * Any exception during binding is printed and not rethrown, leaving the remaining placeholders
     * unbound.
     */
    public void bindInsertStatement(IStatement statement) {
        try {
            statement.bind(1, getLatitude());
            statement.bind(2, getLongitude());
            statement.bind(3, getAccuracy());
            statement.bind(4, DateUtils.formatISO8601Date(getTime()));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the same four values as bindInsertStatement as Binder objects with matching 1-based
     * positions, instead of binding them directly.
     */
    public Vector getPrepareInsertStatementBinders() {
        Vector vResult = new Vector();
        vResult.addElement(new Binder(1, getLatitude(), 1));
        vResult.addElement(new Binder(2, getLongitude(), 1));
        vResult.addElement(new Binder(3, getAccuracy(), 1));
        vResult.addElement(new Binder(4, DateUtils.formatISO8601Date(getTime()), 1));

        return vResult;
    }

    public void inflateFromCursor(ICursor cursor)
    {
        try
        {
            RID = cursor.getInteger(col_RID.idx);
            // STRING columns store the coordinates as REAL, which getString gives to six digits only
            latitude = String.valueOf(cursor.getDouble(col_latitude.idx));
            longitude = String.valueOf(cursor.getDouble(col_longitude.idx));
            accuracy = cursor.getString(col_accuracy.idx);
            // The stored ISO 8601 text is parsed back to a Calendar; a failure here or above ends
            // the read early, and later fields keep their previous values.
            time = DateUtils.parseISO8601Date(cursor.getString(col_time.idx));
        } catch (Exception e) { e.printStackTrace(); }
    }

    @Override
    public void inflateJSON(JSONObject row) {

    }

    /**
     * Targets one row by RID; on an object never read from the table, RID is 0.
     */
    public String getDeleteSQL() {
        return "DELETE FROM " + LocationInfo.DB_TABLE_NAME +
                " WHERE " + col_RID.name + "=" + getRID();

    }

    public static String getSelectForUploadingSQL()
    {
        // Returns the oldest rows first by RID, at most 50 per call (offset 0, count 50), so a
        // large backlog goes out in batches.
        return "SELECT * FROM " + DB_TABLE_NAME + " ORDER BY " + col_RID.name + " ASC LIMIT 0, 50";
    }

    /**
     * Each element must be a LocationInfo or the cast fails. A null or empty vector yields just
     * "<ro></ro>"; each row adds a <re> block holding ti, ha, lo and la with the values inserted
     * as they are.
     */
    public static String formatLocationsDataXml(Vector locations)
    {
        String result = "<ro>";
        if (locations != null)
        {
            for (int i = 0; i < locations.size(); i++)
            {
                LocationInfo row = (LocationInfo)locations.elementAt(i);
                result += "<re>";
                result += "<ti>" + DateUtils.formatISO8601Date(row.getTime()) + "</ti>";
                result += "<ha>" + row.getAccuracy() + "</ha>";
                result += "<lo>" + row.getLongitude() + "</lo>";
                result += "<la>" + row.getLatitude() + "</la>";
                result += "</re>";
            }
        }
        result += "</ro>";
        return result;
    }

    public static String getLocationsIdsList(Vector locations)
    {
        // Starting from -1 keeps the list non-empty, so the IN clause built from it stays valid;
        // RIDs 5 and 7 give "-1,5,7", and a null or empty vector gives "-1".
        String result = "-1";
        if (locations != null)
        {
            for (int i = 0; i < locations.size(); i++)
            {
                LocationInfo row = (LocationInfo)locations.elementAt(i);
                result += "," + row.getRID();
            }
        }
        return result;
    }

    /**
     * The ids string goes into the statement verbatim, so it must already be a comma-separated
     * list such as the output of getLocationsIdsList.
     */
    public static String getDeleteByRIDsSQL(String ids)
    {
        return "DELETE FROM " + DB_TABLE_NAME + " WHERE " + col_RID.name + " IN (" + ids + ")";
    }

    public static String getSelectSQL()
    {
        return "SELECT * FROM " + DB_TABLE_NAME;
    }

    public static String getCountSQL() { return "SELECT Count(*) as q FROM " + DB_TABLE_NAME; }

    public static String getClearSQL()
    {
        return "DELETE FROM " + DB_TABLE_NAME;
    }

    public int getRID() {
        return RID;
    }

    public void setRID(int RID) {
        this.RID = RID;
    }

    public String getLatitude()
    {
        return latitude;
    }

    public void setLatitude(String latitude)
    {
        this.latitude = latitude;
    }

    public String getLongitude()
    {
        return longitude;
    }

    public void setLongitude(String longitude)
    {
        this.longitude = longitude;
    }

    public String getAccuracy()
    {
        return accuracy;
    }

    public void setAccuracy(String accuracy)
    {
        this.accuracy = accuracy;
    }

    public void setTime(Calendar time)
    {
        this.time = time;
    }

    public Calendar getTime()
    {
        return time;
    }

}
