/*
 * Maps job-type records between a database table, cursor rows and JSON objects. Each Endesc
 * descriptor holds a column's index, name and SQL type, and the schema, insert, update and select
 * strings are all built from those descriptors. The cursor index order, the CREATE TABLE column
 * order and the 1-based positions bound by the insert and update methods must stay aligned.
 * inflateJSON also reads the sync metadata (entity id, last change time and change type) and
 * builds QuestionAssociation children from the "QuestionCategories" array.
 */
package com.bradetia.IServiceBridge.data.entity;

import com.bradetia.IServiceBridge.data.Endesc;
import com.bradetia.IServiceBridge.data.IEntityUD;
import com.bradetia.IServiceBridge.iservice.ICursor;
import com.bradetia.IServiceBridge.iservice.IStatement;
import com.bradetia.IServiceBridge.utils.StringUtilis;
import com.bradetia.sb.helpers.JSONHelper;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class JobType extends IEntityUD {

    public static String DB_TABLE_NAME = "JobType";

    /**
     * The first argument is the column position that inflateFromCursor reads, so positions 0 to 9
     * hold only when the cursor's columns follow the table's declared order, as a SELECT * on this
     * table does.
     */
    public static Endesc col_InternalJobTypeId = new Endesc(0,"InternalJobTypeId","INTEGER");
    public static Endesc col_OrderType = new Endesc(1,"OrderType","TEXT");
    public static Endesc col_JobType = new Endesc(2,"JobType","TEXT");
    public static Endesc col_SKU = new Endesc(3,"SKU","TEXT");
    public static Endesc col_InvoicePrice = new Endesc(4,"InvoicePrice","FLOAT");
    public static Endesc col_BillPrice = new Endesc(5,"BillPrice","FLOAT");
    public static Endesc col_TechLevel = new Endesc(6,"TechLevel","TEXT");
    public static Endesc col_TimeFactor = new Endesc(7,"TimeFactor","FLOAT");
    public static Endesc col_NumberOfTechRequired = new Endesc(8,"NumberOfTechRequired","INTEGER");
    public static Endesc col_JobDesc = new Endesc(9,"JobDesc","TEXT");

    /**
     * Column names are wrapped in single quotes and listed in the same order as the idx values. IF
     * NOT EXISTS makes a repeat call leave an existing table and its rows as they are.
     */
    public static String DB_TABLE_SCHEMA() {
        return "CREATE TABLE IF NOT EXISTS '" + DB_TABLE_NAME + "' (" +
                "  '" + col_InternalJobTypeId.name + "' " + col_InternalJobTypeId.attr +
                ",'" + col_OrderType.name + "' " + col_OrderType.attr +
                ",'" + col_JobType.name + "' " + col_JobType.attr +
                ",'" + col_SKU.name + "' " + col_SKU.attr +
                ",'" + col_InvoicePrice.name + "' " + col_InvoicePrice.attr +
                ",'" + col_BillPrice.name + "' " + col_BillPrice.attr +
                ",'" + col_TechLevel.name + "' " + col_TechLevel.attr +
                ",'" + col_TimeFactor.name + "' " + col_TimeFactor.attr +
                ",'" + col_NumberOfTechRequired.name + "' " + col_NumberOfTechRequired.attr +
                ",'" + col_JobDesc.name + "' " + col_JobDesc.attr +
                " )";
    }

    /**
     * This id is the row key: the delete, update and id-select statements all filter on it.
     */
    private long InternalJobTypeId = 0;
    private String OrderType = "";
    private String JobType = "";
    private String SKU = "";
    private Double  InvoicePrice = 0.0;
    private Double  BillPrice = 0.0;
    private String TechLevel = "";
    private Double  TimeFactor = 0.0;
    private int  NumberOfTechRequired = 0;
    private String JobDesc = "";

    /**
     * inflateJSON appends to this list without clearing it first, so inflating the same instance
     * twice would add the associations twice.
     */
    public Vector<QuestionAssociation> QuestionAssociations = new Vector<QuestionAssociation>();

    public JobType(ICursor c) { inflateFromCursor(c); }
    public JobType(JSONObject jsonObject) { inflateJSON(jsonObject); }
    // Creates an instance with default values
    public JobType(boolean empty) {}

//region Base Class EntityUD
    @Override
    public long GetId() { return getInternalJobTypeId(); };
    @Override
    public String GetDeleteSQL() { return "DELETE FROM " + DB_TABLE_NAME + " WHERE " + col_InternalJobTypeId.name + "=" + getInternalJobTypeId(); };
    /**
     * The argument is pasted inside IN (...) as is, so it must already be a comma-separated list
     * of ids, for example "3,7,12".
     */
    @Override
    public String GetSelectIdsSQL(String entityIdsForInsertStatement) { return "SELECT " + col_InternalJobTypeId.name + " FROM " + DB_TABLE_NAME + " WHERE " + col_InternalJobTypeId.name + " IN (" + entityIdsForInsertStatement + ")"; };

    /**
     * The count comes back in a column aliased q, which the caller has to read by that name.
     */
    public String GetCountSQL() {  return "SELECT COUNT(*) as q FROM " + DB_TABLE_NAME; };
//endregion

//region bindable
@Override
public long getEntityId() {
    return entityId;
}
    /**
     * entityId, lastChangeMs and lastChangeType are set by inflateJSON from the incoming JSON.
     * They are not table columns and are never written by the insert or update statements.
     */
    private long entityId = 0;
    public void setEntityId(long entityId) { this.entityId = entityId; }

@Override
public long getLastChangeMs() {
    return lastChangeMs;
}
    private long lastChangeMs = 0;
    public void setLastChangeMs(long lastChangeMs) { this.lastChangeMs = lastChangeMs; }

@Override
public String getLastChangeType() {
    return lastChangeType;
}
    private String lastChangeType = "";
    public void setLastChangeType(String lastChangeType) { this.lastChangeType = lastChangeType; }

    @Override
    public String GetPrepareInsertSQL() {
        return getPrepareInsertSQL();
    }
    /**
     * Static so the statement can be prepared without an instance. Its ten placeholders map in
     * order to positions 1 to 10 in bindInsertStatement.
     */
    public static String getPrepareInsertSQL() {
        return "INSERT INTO " + DB_TABLE_NAME + "(" +
                col_InternalJobTypeId.name + "," +
                col_OrderType.name + "," +
                col_JobType.name + "," +
                col_SKU.name + "," +
                col_InvoicePrice.name + "," +
                col_BillPrice.name + "," +
                col_TechLevel.name + "," +
                col_TimeFactor.name + "," +
                col_NumberOfTechRequired.name + "," +
                col_JobDesc.name +
                ") VALUES (?,?,?,?,?,?,?,?,?,?)";
    }

    /**
     * Positions are 1-based and follow the column list of getPrepareInsertSQL. If a bind throws,
     * the exception is printed and swallowed, so the statement may be left partly bound with no
     * error reaching the caller.
     */
    @Override
    public void bindInsertStatement(IStatement preparedStatement) {
        try {
            preparedStatement.bindLong(1, getInternalJobTypeId());
            preparedStatement.bind(2, getOrderType());
            preparedStatement.bind(3, getJobType());
            preparedStatement.bind(4, getSKU());
            preparedStatement.bind(5, getInvoicePrice());
            preparedStatement.bind(6, getBillPrice());
            preparedStatement.bind(7, getTechLevel());
            preparedStatement.bind(8, getTimeFactor());
            preparedStatement.bind(9, getNumberOfTechRequired());
            preparedStatement.bind(10, getJobDesc());
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * The id is not in the SET list; it is the tenth placeholder, in the WHERE clause, which is
     * why BindUpdateStatement binds it last.
     */
    @Override
    public String GetPrepareUpdateSQL() {
        return "UPDATE " + DB_TABLE_NAME + " SET " +
                " " + col_OrderType.name + "=?" +
                "," + col_JobType.name + "=?" +
                "," + col_SKU.name + "=?" +
                "," + col_InvoicePrice.name + "=?" +
                "," + col_BillPrice.name + "=?" +
                "," + col_TechLevel.name + "=?" +
                "," + col_TimeFactor.name + "=?" +
                "," + col_NumberOfTechRequired.name + "=?" +
                "," + col_JobDesc.name + "=?" +
                " WHERE " + col_InternalJobTypeId.name + "=?";
    }

    /**
     * Values come from the entity argument, not from this instance. A non-JobType argument throws
     * ClassCastException in the first step, which the catch prints and swallows, leaving nothing
     * bound.
     */
    @Override
    public void BindUpdateStatement(IStatement preparedStatement, IEntityUD entity) {
        try {
            JobType ent = (JobType) entity;
            preparedStatement.bind(1, ent.getOrderType());
            preparedStatement.bind(2, ent.getJobType());
            preparedStatement.bind(3, ent.getSKU());
            preparedStatement.bind(4, ent.getInvoicePrice());
            preparedStatement.bind(5,  ent.getBillPrice());
            preparedStatement.bind(6, ent.getTechLevel());
            preparedStatement.bind(7, ent.getTimeFactor());
            preparedStatement.bind(8, ent.getNumberOfTechRequired());
            preparedStatement.bind(9, ent.getJobDesc());
            preparedStatement.bindLong(10, ent.getInternalJobTypeId());
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * If a read fails partway, the fields set before it keep their new values and the rest keep
     * their previous ones, because the exception is caught and printed.
     */
    @Override
    public void inflateFromCursor(ICursor cursor) {
        try {
                setInternalJobTypeId(cursor.getLong(col_InternalJobTypeId.idx));
                setOrderType(cursor.getString(col_OrderType.idx));
                setJobType(cursor.getString(col_JobType.idx));
                setSKU(cursor.getString(col_SKU.idx));
                setInvoicePrice(cursor.getDoubleClass(col_InvoicePrice.idx));
                setBillPrice(cursor.getDoubleClass(col_BillPrice.idx));
                setTechLevel(cursor.getString(col_TechLevel.idx));
                setTimeFactor(cursor.getDoubleClass(col_TimeFactor.idx));
                setNumberOfTechRequired(cursor.getInteger(col_NumberOfTechRequired.idx));
                setJobDesc(cursor.getString(col_JobDesc.idx));
            }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    @Override
    public void inflateJSON(JSONObject json) {
        // optLong falls back to -1 when the key is absent. The string read below is parsed only if
        // the id is still zero or less, and Long.parseLong throws, uncaught here, on text that is
        // not a whole number.
        setInternalJobTypeId(json.optLong("InternalJobTypeId", -1));
        String stringInternalJobTypeId = JSONHelper.getOptionalStringValue(json,"InternalJobTypeId");
        if(!StringUtilis.strIsEmptyOrWhiteSpace(stringInternalJobTypeId) &&  InternalJobTypeId <= 0){
            setInternalJobTypeId(Long.parseLong(stringInternalJobTypeId));
        }
        setOrderType(JSONHelper.getOptionalStringValue(json,"OrderType"));
        setJobType(JSONHelper.getOptionalStringValue(json,"JobType"));
        setSKU(JSONHelper.getOptionalStringValue(json,"SKU"));
        // With the "0.0" fallback a missing price becomes 0.0. Text that is not a number makes
        // Double.valueOf throw NumberFormatException, which stops the rest of the inflation.
        setInvoicePrice(Double.valueOf(JSONHelper.getOptionalStringValue(json,"InvoicePrice","0.0")));
        setBillPrice(Double.valueOf(JSONHelper.getOptionalStringValue(json,"BillPrice","0.0")));
        setTechLevel(JSONHelper.getOptionalStringValue(json,"TechLevel"));
        setTimeFactor(Double.valueOf(JSONHelper.getOptionalStringValue(json,"TimeFactor","0.0")));
        // optInt yields 0 when the key is absent.
        setNumberOfTechRequired(json.optInt("NumberOfTechRequired"));
        setJobDesc(JSONHelper.getOptionalStringValue(json,"JobDesc"));

        setEntityId(json.optLong("EntityId", 0));
        // The JSON key is spelled "LastChangeMS" with a capital S, unlike the field name. The
        // change type falls back to "I" when absent.
        setLastChangeMs(json.optLong("LastChangeMS", 0));
        setLastChangeType(JSONHelper.getOptionalStringValue(json,"LastChangeType", "I"));

        // Same fallback as for the id: a string-valued "EntityStringId" is parsed only when the
        // numeric "EntityId" gave zero or less.
        String stringEntityId = JSONHelper.getOptionalStringValue(json,"EntityStringId");
        if(!StringUtilis.strIsEmptyOrWhiteSpace(stringEntityId) &&  entityId <= 0){
            setEntityId(Long.parseLong(stringEntityId));
        }

        // This runs after the id has been set, so each association receives the final job type id.
        // Array entries that are not JSON objects are skipped.
        JSONArray jAssociations = json.optJSONArray("QuestionCategories");
        if(jAssociations != null){
            for (int i = 0; i < jAssociations.length(); i++) {
                JSONObject jAssociation = jAssociations.optJSONObject(i);
                if(jAssociation != null){
                    QuestionAssociations.addElement(new QuestionAssociation(jAssociation, getInternalJobTypeId(), 2));
                }
            }
        }
    }
//endregion

//region Bridge Methods
    public static String getClearSQL(){
        // No WHERE clause, so every row of the table is deleted.
        return "DELETE FROM " + DB_TABLE_NAME;
    }

    /**
     * Produces the same statement as GetDeleteSQL apart from spaces around the equals sign. The id
     * is a long, so it is concatenated without quotes.
     */
    public String getDeleteSQL(){
        return "DELETE FROM " + DB_TABLE_NAME + " WHERE " + col_InternalJobTypeId.name + " = " + getInternalJobTypeId();
    }

    /**
     * Returns only the id and JobType columns for one row, for example "SELECT
     * InternalJobTypeId,JobType FROM JobType  WHERE (InternalJobTypeId = 5) ".
     */
    public static String getSelectIdNameSQL(long InternalJobTypeId) {
        String retValue = "";
        String selectColumns = "SELECT "+ col_InternalJobTypeId.name + "," +
                col_JobType.name ;
        String FromTable =  " FROM " + DB_TABLE_NAME;
        String WhereClause = " WHERE (" + col_InternalJobTypeId.name + " = " + InternalJobTypeId + ")";
        retValue = selectColumns + FromTable + " " + WhereClause + " ";
        return retValue;
    }

    /**
     * Appends the SKU in parentheses when it is not blank: JobType "Install" with SKU "A1" gives
     * "Install (A1)", and with a blank SKU just "Install".
     */
    public String getTypeSKU(){
        return getJobType() + (StringUtilis.strIsEmptyOrWhiteSpace(getSKU()) ? "" : " (" + getSKU() + ")");
    }
//endregion

    public long getInternalJobTypeId() {
        return InternalJobTypeId;
    }

    public void setInternalJobTypeId(long internalJobTypeId) {
        InternalJobTypeId = internalJobTypeId;
    }

    public String getOrderType() {
        return OrderType;
    }

    public void setOrderType(String orderType) {
        OrderType = orderType;
    }

    public String getJobType() {
        return JobType;
    }

    public void setJobType(String jobType) {
        JobType = jobType;
    }

    public String getSKU() {
        return SKU;
    }

    public void setSKU(String SKU) {
        this.SKU = SKU;
    }

    public Double getInvoicePrice() {
        return InvoicePrice;
    }

    public void setInvoicePrice(Double invoicePrice) {
        InvoicePrice = invoicePrice;
    }

    public Double getBillPrice() {
        return BillPrice;
    }

    public void setBillPrice(Double billPrice) {
        BillPrice = billPrice;
    }

    public String getTechLevel() {
        return TechLevel;
    }

    public void setTechLevel(String techLevel) {
        TechLevel = techLevel;
    }

    public Double getTimeFactor() {
        return TimeFactor;
    }

    public void setTimeFactor(Double timeFactor) {
        TimeFactor = timeFactor;
    }

    public int getNumberOfTechRequired() {
        return NumberOfTechRequired;
    }

    public void setNumberOfTechRequired(int numberOfTechRequired) {
        NumberOfTechRequired = numberOfTechRequired;
    }

    public String getJobDesc() {
        return JobDesc;
    }

    public void setJobDesc(String jobDesc) {
        JobDesc = jobDesc;
    }
}
