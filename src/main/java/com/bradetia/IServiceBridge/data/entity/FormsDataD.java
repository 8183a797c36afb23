/*
 * Stores one field value of a filled form as a row of FormsDataD, keyed by the header id HID
 * together with the field id. Rows come in from a cursor and go out either by direct IStatement
 * binding or as Vectors of Binder objects, for inserts and for updates that match on FieldId and
 * HID. Static builders produce the select, delete and cleanup SQL, including a join against
 * FormsDataH that finds rows whose header row is gone. Section field ids are recognised and split
 * into a section id and an inner field id. getFieldValueXmlSafe prepares a value for XML,
 * optionally normalising date and time values first.
 */
package com.bradetia.IServiceBridge.data.entity;

import com.bradetia.IServiceBridge.data.Binder;
import com.bradetia.IServiceBridge.data.Endesc;
import com.bradetia.IServiceBridge.data.IEntity;
import com.bradetia.IServiceBridge.iservice.ICursor;
import com.bradetia.IServiceBridge.iservice.IStatement;
import com.bradetia.IServiceBridge.utils.DateUtils;
import com.bradetia.IServiceBridge.utils.StringUtilis;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.LocalTime;
import org.json.JSONObject;

public class FormsDataD extends IEntity {

    public static String DB_TABLE_NAME = "FormsDataD";
    /**
     * Cursor reads use these indexes, so they must stay in the order in which the schema lists the
     * columns.
     */
    public static Endesc col_HID = new Endesc(0, "HID", "INTEGER");
    public static Endesc col_FieldId = new Endesc(1, "FieldId", "TEXT");
    public static Endesc col_FieldValue = new Endesc(2, "FieldValue", "TEXT");
    public static Endesc col_FieldType = new Endesc(3, "FieldType", "DATE");

    private long HID = 0;
    private String FieldId = "";
    private String FieldValue = "";
    private String FieldType = "";

    public static String DB_TABLE_SCHEMA() {
        String schema = "CREATE TABLE IF NOT EXISTS '" + DB_TABLE_NAME + "' ( "
                + "'" + col_HID.name + "' " + col_HID.attr
                + ",'" + col_FieldId.name + "' " + col_FieldId.attr
                + ",'" + col_FieldValue.name + "' " + col_FieldValue.attr
                + ",'" + col_FieldType.name + "' " + col_FieldType.attr
                + " )";
        return schema;
    }

    public FormsDataD(long hid, String fieldid, String fieldtype, String fieldvalue) {
        setHID(hid);
        setFieldId(fieldid);
        setFieldType(fieldtype);
        setFieldValue(fieldvalue);
    }

    public FormsDataD(ICursor cursor) {
        inflateFromCursor(cursor);
    }

    public FormsDataD(JSONObject o) {
        inflateJSON(o);
    }

    public FormsDataD(boolean i) {

    }

    //special form field id
    //section field id: three dot-separated parts, the middle one three characters long (for example - "7ECB15A2-C35E-4B12-8812-0A3C02FA6C17.003.F0CC2D14-9BA0-4A15-9A30-E9359387A41D")

    //util method
    static public boolean isFieldIdSectionId(String aFId) {
        // The dot check skips the split for plain ids. Following the rule above, A.003.B passes,
        // while A.03.B and A.003 do not.
        if (aFId.contains(".")) {
            String[] splitted = StringUtilis.split(aFId, ".");
            if (splitted.length == 3) {
                if (splitted[1].length() == 3) return true;
            }
        }
        return false;
    }

    public boolean isSectionField() {
        return isFieldIdSectionId(getFieldId());
    }

    /**
     * Expects a section field id, so check with isSectionField first: for A.003.B it returns
     * A.003, and an id with no dot fails at splitted[1].
     */
    public String getSectionId() {
        String[] splitted = StringUtilis.split(getFieldId(), ".");
        return splitted[0] + "." + splitted[1];
    }

    /**
     * For A.003.B this returns B, the field id inside the section.
     */
    public String getSectionFieldId() {
        String[] splitted = StringUtilis.split(getFieldId(), ".");
        return splitted[2];
    }

    public String GetPrepareInsertSQL() {
        return getPrepareInsertSQL();
    }

    public static String getPrepareInsertSQL() {
        String sql = "INSERT INTO " + DB_TABLE_NAME + "(" + col_HID.name + "," + col_FieldId.name + "," + col_FieldValue.name + "," + col_FieldType.name + ") VALUES (?,?,?,?)";
        return sql;
    }

    //------------------------------------bind
    public void bindInsertStatement(IStatement p) {
        try {
            // Positions follow the column list in getPrepareInsertSQL, and HID goes through
            // bindLong.
            p.bindLong(1, getHID());
            p.bind(2, getFieldId());
            p.bind(3, getFieldValue());
            p.bind(4, getFieldType());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Carries the same values and positions as bindInsertStatement, collected as Binder objects
     * instead of being bound at once.
     */
    public Vector getPrepareInsertStatementBinders() {
        Vector v = new Vector();
        v.addElement(Binder.fromLong(1, getHID()));
        v.addElement(new Binder(2, getFieldId(), 1));
        v.addElement(new Binder(3, getFieldValue(), 1));
        v.addElement(new Binder(4, getFieldType(), 1));
        return v;
    }

    //------------------------------------update
    public static String getPrepareUpdateSQL() {
        // The SET columns come first and the WHERE keys after them, which fixes the positions used
        // in bindUpdateStatement and getPrepareUpdateStatementBinders.
        String s = "UPDATE " + DB_TABLE_NAME + " SET "
                + " " + col_FieldValue.name + "=?" //1
                + "," + col_FieldType.name + "=?" //2
                + " WHERE "
                + col_FieldId.name + "=?" //3
                + " AND "
                + col_HID.name + "=?";//4
        return s;
    }

    public static void bindUpdateStatement(IStatement s, FormsDataD d) {
        try {
            s.bind(1, d.getFieldValue());
            s.bind(2, d.getFieldType());
            s.bind(3, d.getFieldId());
            s.bindLong(4, d.getHID());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public Vector getPrepareUpdateStatementBinders() {
        Vector result = new Vector();
        result.addElement(new Binder(1, getFieldValue(), 1));
        result.addElement(new Binder(2, getFieldType(), 1));
        result.addElement(new Binder(3, getFieldId(), 1));
        result.addElement(Binder.fromLong(4, getHID()));
        return result;
    }

    /**
     * Copies only the value and the type, leaving HID and FieldId as they are, since those two
     * pick the row in the update's WHERE clause.
     */
    public void update(FormsDataD d) {
        setFieldValue(d.getFieldValue());
        setFieldType(d.getFieldType());
    }


    public void inflateFromCursor(ICursor c) {
        try {
            // A failing read is printed and stops the rest, so the later fields keep their
            // previous values.
            setHID(c.getLong(col_HID.idx));
            setFieldId(c.getString(col_FieldId.idx));
            setFieldValue(c.getString(col_FieldValue.idx));
            setFieldType(c.getString(col_FieldType.idx));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * NOT IMPLEMENTED ! DO NOT USE
     */
    public void inflateJSON(JSONObject o) {

    }

    public String getDeleteSQL() {
        // Targets the single HID and field id pair, the same keys the update statement matches on.
        return "DELETE FROM " + DB_TABLE_NAME + " WHERE " + col_HID.name + "=" + getHID() + " AND " + col_FieldId.name + "='" + sqlText(getFieldId()) + "'";
    }

    private static String sqlText(Object v) {
        return String.valueOf(v).replace("'", "''");
    }


    public static String getCountSQL() {
        return "SELECT COUNT(*) as qq FROM " + DB_TABLE_NAME;
    }

    public static String getSelectByHIDSQL(long hid) {
        // Ordering by FieldId keeps the fields of one section together, because they share the
        // prefix before the last dot.
        return "SELECT * FROM " + DB_TABLE_NAME + " WHERE " + col_HID.name + "=" + hid + " ORDER BY " + col_FieldId.name + " ASC ";
    }

    public static String getDeleteByHIDSQL(long hid) {
        return "DELETE FROM " + DB_TABLE_NAME + " WHERE " + col_HID.name + "=" + hid;
    }

    public static String getSelectByHIDAndFieldIdSQL(long hid, String fieldId) {
        return "SELECT * FROM " + DB_TABLE_NAME + " WHERE " + col_HID.name + "=" + hid + " AND " + col_FieldId.name + "='" + sqlText(fieldId) + "'";
    }

    public static String getUpdateHId(long hid, long toHid) {
        // Moves every detail row from one header id to another, for example from HID 5 to HID 9.
        return "UPDATE " + DB_TABLE_NAME + " SET " + col_HID.name + "=" + toHid + " WHERE " + col_HID.name + "=" + hid;
    }

    public static String getSelectSignatures(long hid) {
        // Returns only the non-empty values of the four image-like field types.
        return "SELECT * FROM " + DB_TABLE_NAME + " WHERE " + col_HID.name + "=" + hid + " AND " +
                col_FieldType.name + " IN ('Signature','SignaturePrompt','Drawing', 'Photo') AND " +
                "length(" + col_FieldValue.name + ") > 0";
    }

    public static String getFormsImagesCleanSQL() {
        // The LEFT JOIN with IS NULL keeps the detail rows whose HID has no row in FormsDataH,
        // limited to the image field types.
        return " SELECT d.* FROM " + DB_TABLE_NAME + " d" +
                " LEFT JOIN " + FormsDataH.DB_TABLE_NAME + " h ON h." + FormsDataH.col_HID.name + " = d." + col_HID.name +
                " WHERE (h." + FormsDataH.col_HID.name + " IS NULL) AND d." + col_FieldType.name + " IN ('Signature','SignaturePrompt','Drawing','Photo')";
    }

    public static String getDeleteBySectionSQL(long hid, String sectionId) {
        // The dot before % matches A.003.B for section A.003, but not A.0031.B.
        return "DELETE FROM " + DB_TABLE_NAME + " WHERE " + col_HID.name + "=" + hid + " AND " + col_FieldId.name + " LIKE '" + sqlText(sectionId) + ".%'";
    }

    public static String getDeleteByFieldIdSQL(long hid, String fieldId) {
        return "DELETE FROM " + DB_TABLE_NAME + " WHERE " + col_HID.name + "=" + hid + " AND " + col_FieldId.name + " = '" + sqlText(fieldId) + "'";
    }

    /*
    This methods selects from FormsDataD table Title field value for every stored form
     */
    public static String getFormHeaderIdAndTitleFieldValues(Map<Long, String> TitleFieldIds) {
        String s = "SELECT " + col_HID.name + ", " + col_FieldValue.name + " FROM " + DB_TABLE_NAME + " WHERE ";
        List list = new ArrayList<Map.Entry<Long, String>>(TitleFieldIds.entrySet());
        // Each entry is a header id with its title field id, and the entries are joined by OR. The
        // map must hold at least one entry, or list.get(0) throws. For {5=T1, 7=T2} the clause is
        // (HID=5 AND FieldId='T1') OR (HID=7 AND FieldId='T2').
        Map.Entry a = (Map.Entry) list.get(0);
        s = s + "(" + col_HID.name + "=" + a.getKey() + " AND " + col_FieldId.name + "='" + sqlText(a.getValue()) + "')";
        for (int i = 1; i < list.size(); i++) {
            Map.Entry b = (Map.Entry) list.get(i);
            s = s + " OR (" + col_HID.name + "=" + b.getKey() + " AND " + col_FieldId.name + "='" + sqlText(b.getValue()) + "')";
        }
        return s;
    }

    public long getHID() {
        return HID;
    }

    public void setHID(long e) {
        HID = e;
    }

    public String getFieldId() {
        return FieldId;
    }

    public void setFieldId(String e) {
        FieldId = e;
    }

    public String getFieldValue() {
        return FieldValue;
    }

    public void setFieldValue(String e) {
        FieldValue = e;
    }

    public String getFieldType() {
        return FieldType;
    }

    public void setFieldType(String e) {
        FieldType = e;
    }

    public String getFieldValueXmlSafe(boolean correctFormat) {
        String r = getFieldValue();

        if (correctFormat) {
            // The type checks ignore case, and other types keep their stored text. Joda's parse
            // throws on text it cannot read, and nothing here catches that.
            if (getFieldType().equalsIgnoreCase("date")) {
                r = DateUtils.formatISO8601Date(LocalDate.parse(r));
            } else if (getFieldType().equalsIgnoreCase("time")) {
                // A time-only value gets today's date before formatting, so the result depends on
                // the day the code runs.
                r = DateUtils.formatISO8601Date(LocalDate.now().toLocalDateTime(LocalTime.parse(r)));
            } else if (getFieldType().equalsIgnoreCase("datetime")) {
                r = DateUtils.formatISO8601Date(LocalDateTime.parse(r));
            }
        }

        // "&" must be replaced first, or the entities added after it would be escaped twice. "a<b"
        // gives "a&lt;b".
        return r.replace("&", "&amp;").replace(">", "&gt;").replace("<", "&lt;").replace("\"", "&quot;").replace("'", "&apos;");

    }

}
