/*
 * Maps one time-card block between three forms: a JSON object, a row of the TimeCardBlock table
 * read through a cursor, and the parameters of prepared insert, update and delete statements. The
 * Endesc descriptors fix each column's name, SQL type and zero-based position. That position
 * drives both the schema and the cursor reads, and insert bind positions are that position plus
 * one. Updates bind the same values shifted down by one, skip the dirty counter and put the id
 * last for the WHERE clause. When writing, the day column is recomputed from the clock-in time
 * truncated to midnight rather than taken from its field, and a dirty counter marks rows that the
 * day-and-employee delete must keep.
 */
package com.bradetia.IServiceBridge.data.entity;

import com.bradetia.IServiceBridge.data.Binder;
import com.bradetia.IServiceBridge.data.Endesc;
import com.bradetia.IServiceBridge.data.IEntity;
import com.bradetia.IServiceBridge.iservice.ICursor;
import com.bradetia.IServiceBridge.iservice.IStatement;
import com.bradetia.IServiceBridge.utils.DateUtils;
import com.bradetia.sb.helpers.JSONHelper;

import java.util.Calendar;
import java.util.Vector;

import org.json.JSONObject;

/**
 * Objects come from a cursor, from JSON, or start empty with a genLocal flag. The Vector binder
 * methods mirror the IStatement bind methods position by position. A column change therefore has
 * to be made together in the descriptors, the schema, the insert SQL and both insert binders, the
 * update SQL and both update binders, and the cursor read.
 */
public class TimeCardBlock extends IEntity {

    /**
     * The same table name is used unquoted by every SQL builder here and inside single quotes by
     * the schema.
     */
    public static String DB_TABLE_NAME = "TimeCardBlock";

    /**
     * The first argument is the column's zero-based position. inflateFromCursor reads by that
     * index, so a query whose column order differs from this list fills fields from the wrong
     * columns; insert bind positions are this index plus one.
     */
    public static Endesc col_TimeBlockId = new Endesc(0,"TimeBlockId","INTEGER");
    public static Endesc col_TimeCodeId =new Endesc(1,"TimeCodeId","INTEGER");
    public static Endesc col_EmployeeId=new Endesc(2,"EmployeeId","INTEGER");
    public static Endesc col_SubTypeId=new Endesc(3,"SubTypeId","INTEGER");
    public static Endesc col_DateTimeIn=new Endesc(4,"DateTimeIn","TEXT");//date time
    public static Endesc col_DateTimeOut=new Endesc(5,"DateTimeOut","TEXT");//date time
    public static Endesc col_ParentType=new Endesc(6,"ParentType","INTEGER");
    public static Endesc col_ParentId=new Endesc(7,"ParentId","INTEGER");
    public static Endesc col_ParentDesc=new Endesc(8,"ParentDesc","TEXT");//string
    public static Endesc col_ParentCompleted=new Endesc(9,"ParentCompleted","INTEGER");//boolean==int
    public static Endesc col_PaymentTypeID=new Endesc(10,"PaymentTypeID","INTEGER");
    public static Endesc col_MiscAmt=new Endesc(11,"MiscAmt","FLOAT");//double==
    public static Endesc col_TipAmt=new Endesc(12,"TipAmt","FLOAT");//Double==
    public static Endesc col_BaseRate=new Endesc(13,"BaseRate","FLOAT");//double
    public static Endesc col_CommAmt=new Endesc(14,"CommAmt","FLOAT");//double
    public static Endesc col_PayCheckID=new Endesc(15,"PayCheckID","INTEGER");
    public static Endesc col_CostToServConLineID=new Endesc(16,"CostToServConLineID","INTEGER");
    public static Endesc col_CostToParentType1=new Endesc(17,"CostToParentType1","INTEGER");
    public static Endesc col_CostToParentID1=new Endesc(18,"CostToParentID1","INTEGER");
    public static Endesc col_CostToParentType2=new Endesc(19,"CostToParentType2","INTEGER");
    public static Endesc col_CostToParentID2=new Endesc(20,"CostToParentID2","INTEGER");
    public static Endesc col_Notes=new Endesc(21,"Notes","TEXT");//string
    /**
     * Dirty holds a counter rather than a yes/no value: SetDirtyInc and getDirtyIncUpdateSQL move
     * it by one and keep it at or above zero.
     */
    public static Endesc col_dirty=new Endesc(22,"Dirty","INTEGER");
    public static Endesc col_genLocal=new Endesc(23,"genLocal","INTEGER");//boolean==int
    /**
     * Writes fill this column with the ISO 8601 text of DateTimeIn truncated to midnight, and
     * getClearOld and getPreparedDeleteSQL match against that text.
     */
    public static Endesc col_TimeBlockDate=new Endesc(24,"TimeBlockDate","TEXT");//date
    public static Endesc col_TimeCodeName=new Endesc(25,"TimeCodeName","TEXT");//string
    public static Endesc col_RoleName=new Endesc(26,"RoleName","TEXT");//string

    public static String DB_TABLE_SCHEMA()
    {
        // Column names are wrapped in single quotes and types come from each descriptor's attr,
        // listed in idx order. Because of IF NOT EXISTS an existing table is left as it is, so
        // adding a descriptor does not add the column to a table already created.
        return "CREATE TABLE IF NOT EXISTS '"+ DB_TABLE_NAME+"' "
                + "(  "
                + "'"+col_TimeBlockId.name+"' "+col_TimeBlockId.attr
                + ",'"+col_TimeCodeId.name+"' "+col_TimeCodeId.attr
                + ",'"+col_EmployeeId.name+"' "+col_EmployeeId.attr
                + ",'"+col_SubTypeId.name+"' "+col_SubTypeId.attr
                + ",'"+col_DateTimeIn.name+"' "+col_DateTimeIn.attr
                + ",'"+col_DateTimeOut.name+"' "+col_DateTimeOut.attr
                + ",'"+col_ParentType.name+"' "+col_ParentType.attr
                + ",'"+col_ParentId.name+"' "+col_ParentId.attr
                + ",'"+col_ParentDesc.name+"' "+col_ParentDesc.attr
                + ",'"+col_ParentCompleted.name+"' "+col_ParentCompleted.attr
                + ",'"+col_PaymentTypeID.name+"' "+col_PaymentTypeID.attr
                + ",'"+col_MiscAmt.name+"' "+col_MiscAmt.attr
                + ",'"+col_TipAmt.name+"' "+col_TipAmt.attr
                + ",'"+col_BaseRate.name+"' "+col_BaseRate.attr
                + ",'"+col_CommAmt.name+"' "+col_CommAmt.attr
                + ",'"+col_PayCheckID.name+"' "+col_PayCheckID.attr
                + ",'"+col_CostToServConLineID.name+"' "+col_CostToServConLineID.attr
                + ",'"+col_CostToParentType1.name+"' "+col_CostToParentType1.attr
                + ",'"+col_CostToParentID1.name+"' "+col_CostToParentID1.attr
                + ",'"+col_CostToParentType2.name+"' "+col_CostToParentType2.attr
                + ",'"+col_CostToParentID2.name+"' "+col_CostToParentID2.attr
                + ",'"+col_Notes.name+"' "+col_Notes.attr
                + ",'"+col_dirty.name+"' "+col_dirty.attr
                + ",'"+col_genLocal.name+"' "+col_genLocal.attr
                + ",'"+col_TimeBlockDate.name+"' "+col_TimeBlockDate.attr
                + ",'"+col_TimeCodeName.name+"' "+col_TimeCodeName.attr
                + ",'"+col_RoleName.name+"' "+col_RoleName.attr
                + " )";
    }

    //primary fields
    private long TimeBlockId = 0;
    private long TimeCodeId = 0;
    private long EmployeeId = 0;
    private long SubTypeId = 0;
    /**
     * Besides its own column, DateTimeIn also feeds the TimeBlockDate column on every insert and
     * update.
     */
    private Calendar DateTimeIn;

    public static String getPrepareInsertSQL()
    {
        // Twenty-seven columns and twenty-seven placeholders in descriptor order;
        // bindInsertStatement and getPrepareInsertStatementBinders must fill positions 1 to 27 in
        // this same order.
        return  "INSERT INTO "+DB_TABLE_NAME+"("
                + "" + col_TimeBlockId.name
                + "," + col_TimeCodeId.name
                + "," + col_EmployeeId.name
                + "," + col_SubTypeId.name
                + "," + col_DateTimeIn.name
                + "," + col_DateTimeOut.name
                + "," + col_ParentType.name
                + "," + col_ParentId.name
                + "," + col_ParentDesc.name
                + "," + col_ParentCompleted.name
                + "," + col_PaymentTypeID.name
                + "," + col_MiscAmt.name
                + "," + col_TipAmt.name
                + "," + col_BaseRate.name
                + "," + col_CommAmt.name
                + "," + col_PayCheckID.name
                + "," + col_CostToServConLineID.name
                + "," + col_CostToParentType1.name
                + "," + col_CostToParentID1.name
                + "," + col_CostToParentType2.name
                + "," + col_CostToParentID2.name
                + "," + col_Notes.name
                + "," + col_dirty.name
                + "," + col_genLocal.name
                + "," + col_TimeBlockDate.name
                + "," + col_TimeCodeName.name
                + "," + col_RoleName.name
                + ") VALUES "
                + "(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
    }

    @Override
    public String GetPrepareInsertSQL() {

        // Instance form required by IEntity; it returns the same text as the static form, so a
        // caller holding only an IEntity can still prepare the insert.
        return  getPrepareInsertSQL();
    }

    @Override
    public void bindInsertStatement(IStatement stmt)
    {
        // Parameter n receives the column whose descriptor index is n-1. An exception from any
        // bind is printed and not rethrown, which leaves the later positions unbound.
        try {
            stmt.bindLong(1, this.getTimeBlockId());
            stmt.bindLong(2, this.getTimeCodeId());
            stmt.bindLong(3, this.getEmployeeId());
            stmt.bindLong(4, this.getSubTypeId());
            // Calendars are written as ISO 8601 text through DateUtils, the format
            // inflateFromCursor parses back.
            stmt.bind(5, DateUtils.formatISO8601Date(this.getDateTimeIn()));
            stmt.bind(6, DateUtils.formatISO8601Date(this.getDateTimeOut()));
            stmt.bind(7, this.getParentType());
            stmt.bindLong(8, this.getParentId());
            stmt.bind(9, this.getParentDesc());
            // Booleans are stored as 1 or 0, and inflateFromCursor treats only exactly 1 as true.
            stmt.bind(10, this.isParentCompleted() ? 1L : 0L);
            stmt.bindLong(11, this.getPaymentTypeID());
            stmt.bind(12, this.getMiscAmt());
            stmt.bind(13, this.getTipAmt());
            stmt.bind(14, this.getBaseRate());
            stmt.bind(15, this.getCommAmt());
            stmt.bindLong(16, this.getPayCheckID());
            stmt.bindLong(17, this.getCostToServConLineID());
            stmt.bind(18, this.getCostToParentType1());
            stmt.bindLong(19, this.getCostToParentID1());
            stmt.bind(20, this.getCostToParentType2());
            stmt.bindLong(21, this.getCostToParentID2());
            stmt.bind(22, this.getNotes());
            // The current count is written as it stands, so a new row starts with whatever the
            // object holds: 0 unless SetDirtyInc or a cursor read changed it.
            stmt.bind(23, this.getDirty());
            stmt.bind(24, this.isGenLocal() ? 1L : 0L);
            // The day is derived here rather than copied from the TimeBlockDate field. DateTimeIn
            // passes through produceZeroHMS before formatting, so a clock-in at 14:35 and one at
            // 08:00 on the same date store the same day value.
            stmt.bind(25, DateUtils.formatISO8601Date(DateUtils.produceZeroHMS(this.getDateTimeIn())));
            stmt.bind(26, this.getTimeCodeName());
            stmt.bind(27, this.getRoleName());
        }
        catch(Exception ex)
        {

            ex.printStackTrace();

        }
    }

    /**
     * Builds the same 27 positional values as bindInsertStatement, as Binder objects in a Vector.
     * The third Binder argument is 1 with every String value, 2 with every Double and 0 with every
     * int, while longs go through Binder.fromLong. Nothing in this method catches exceptions.
     */
    public Vector getPrepareInsertStatementBinders()
    {
        Vector vec = new Vector();
        vec.addElement(Binder.fromLong(1, this.getTimeBlockId()));
        vec.addElement(Binder.fromLong(2, this.getTimeCodeId()));
        vec.addElement(Binder.fromLong(3, this.getEmployeeId()));
        vec.addElement(Binder.fromLong(4,this.getSubTypeId()));
        vec.addElement(new Binder(5,DateUtils.formatISO8601Date(this.getDateTimeIn()),1));
        vec.addElement(new Binder(6,DateUtils.formatISO8601Date(this.getDateTimeOut()),1));
        vec.addElement(new Binder(7,this.getParentType(),0));
        vec.addElement(Binder.fromLong(8, this.getParentId()));
        vec.addElement(new Binder(9,this.getParentDesc(),1));
        // Here booleans become int 1 or 0, where bindInsertStatement binds long 1L or 0L.
        vec.addElement(new Binder(10,this.isParentCompleted()?1:0,0));
        vec.addElement(Binder.fromLong(11, this.getPaymentTypeID()));
        vec.addElement(new Binder(12,this.getMiscAmt(),2));
        vec.addElement(new Binder(13,this.getTipAmt(),2));
        vec.addElement(new Binder(14,this.getBaseRate(),2));
        vec.addElement(new Binder(15,this.getCommAmt(),2));
        vec.addElement(Binder.fromLong(16,this.getPayCheckID()));
        vec.addElement(Binder.fromLong(17,this.getCostToServConLineID()));
        vec.addElement(new Binder(18,this.getCostToParentType1(),0));
        vec.addElement(Binder.fromLong(19,this.getCostToParentID1()));
        vec.addElement(new Binder(20,this.getCostToParentType2(),0));
        vec.addElement(Binder.fromLong(21,this.getCostToParentID2()));
        vec.addElement(new Binder(22,this.getNotes(),1));
        vec.addElement(new Binder(23,this.getDirty(),0));
        vec.addElement(new Binder(24,this.isGenLocal()?1:0,0));
        vec.addElement(new Binder(25,DateUtils.formatISO8601Date(DateUtils.produceZeroHMS(this.getDateTimeIn())),1));
        vec.addElement(new Binder(26,this.getTimeCodeName(),1));
        vec.addElement(new Binder(27,this.getRoleName(),1));

        return vec;
    }

    public static String getPrepareUpdateSQL()
    {
        // Sets 25 columns and matches on TimeBlockId, 26 placeholders in all. Dirty is not in the
        // SET list, so an update leaves the stored counter as it was and only getDirtyIncUpdateSQL
        // changes it. Each position is the insert position minus one, with the id moved to the
        // end.
        return "UPDATE " + DB_TABLE_NAME
                + " SET  "
                + col_TimeCodeId.name + "=?"
                + ","+col_EmployeeId.name+"=?"
                + ","+col_SubTypeId.name+"=?"
                + ","+col_DateTimeIn.name+"=?"
                + ","+col_DateTimeOut.name+"=?"
                + ","+col_ParentType.name+"=?"
                + ","+col_ParentId.name+"=?"
                + ","+col_ParentDesc.name+"=?"
                + ","+col_ParentCompleted.name+"=?"
                + ","+col_PaymentTypeID.name+"=?"
                + ","+col_MiscAmt.name+"=?"
                + ","+col_TipAmt.name+"=?"
                + ","+col_BaseRate.name+"=?"
                + ","+col_CommAmt.name+"=?"
                + ","+col_PayCheckID.name+"=?"
                + ","+col_CostToServConLineID.name+"=?"
                + ","+col_CostToParentType1.name+"=?"
                + ","+col_CostToParentID1.name+"=?"
                + ","+col_CostToParentType2.name+"=?"
                + ","+col_CostToParentID2.name+"=?"
                + ","+col_Notes.name+"=?"
                + ","+col_genLocal.name+"=?"
                + ","+col_TimeBlockDate.name+"=?"
                + ","+col_TimeCodeName.name+"=?"
                + ","+col_RoleName.name+"=?"
                + " WHERE "+col_TimeBlockId.name+"=?";

        //binderCount = 26
    }

    /**
     * Static counterpart of bindInsertStatement for getPrepareUpdateSQL, binding position 1 to
     * TimeCodeId and position 26 to the id used by WHERE. Exceptions are printed and not rethrown.
     */
    public static void bindUpdateStatement(IStatement stmt,TimeCardBlock tb)
    {
        try {
            stmt.bindLong(1 , tb.getTimeCodeId());
            stmt.bindLong(2 , tb.getEmployeeId());
            stmt.bindLong(3 , tb.getSubTypeId());
            stmt.bind(4, DateUtils.formatISO8601Date(tb.getDateTimeIn()));
            stmt.bind(5, DateUtils.formatISO8601Date(tb.getDateTimeOut()));
            stmt.bind(6, tb.getParentType());
            stmt.bindLong(7, tb.getParentId());

            stmt.bind(8, tb.getParentDesc());
            stmt.bind(9, tb.isParentCompleted() ? 1L : 0L);
            stmt.bindLong(10, tb.getPaymentTypeID());
            stmt.bind(11, tb.getMiscAmt());
            stmt.bind(12, tb.getTipAmt());
            stmt.bind(13, tb.getBaseRate());
            stmt.bind(14, tb.getCommAmt());
            stmt.bindLong(15, tb.getPayCheckID());
            stmt.bindLong(16, tb.getCostToServConLineID());
            stmt.bind(17, tb.getCostToParentType1());
            stmt.bindLong(18, tb.getCostToParentID1());
            stmt.bind(19, tb.getCostToParentType2());
            stmt.bindLong(20, tb.getCostToParentID2());
            stmt.bind(21, tb.getNotes());
            stmt.bind(22, tb.isGenLocal()?1L:0L);
            // This uses the same derivation as the insert: the stored day follows DateTimeIn, so
            // changing DateTimeIn and then updating moves the row to the new day.
            stmt.bind(23,DateUtils.formatISO8601Date(DateUtils.produceZeroHMS(tb.getDateTimeIn())));
            stmt.bind(24,tb.getTimeCodeName());
            stmt.bind(25,tb.getRoleName());
            // The id is bound last because its placeholder sits in the WHERE clause; binding it
            // earlier would shift every SET value by one column.
            stmt.bindLong(26, tb.getTimeBlockId());
        }
        catch(Exception ex)
        {

            ex.printStackTrace();

        }
    }

    /**
     * Binder form of bindUpdateStatement, with the same positions and the same type tags as the
     * insert binders; keep it in step with getPrepareUpdateSQL.
     */
    public Vector getPrepareUpdateStatementBinders() {
        Vector vec = new Vector();
        vec.addElement(Binder.fromLong(1 ,this.getTimeCodeId()));
        vec.addElement(Binder.fromLong(2 ,this.getEmployeeId()));
        vec.addElement(Binder.fromLong(3 ,this.getSubTypeId()));
        vec.addElement(new Binder(4,DateUtils.formatISO8601Date(this.getDateTimeIn()),1));
        vec.addElement(new Binder(5,DateUtils.formatISO8601Date(this.getDateTimeOut()),1));
        vec.addElement(new Binder(6,this.getParentType(),0));
        vec.addElement(Binder.fromLong(7, this.getParentId()));
        vec.addElement(new Binder(8,this.getParentDesc(),1));
        vec.addElement(new Binder(9,this.isParentCompleted()?1:0,0));
        vec.addElement(Binder.fromLong(10, this.getPaymentTypeID()));
        vec.addElement(new Binder(11,this.getMiscAmt(),2));
        vec.addElement(new Binder(12,this.getTipAmt(),2));
        vec.addElement(new Binder(13,this.getBaseRate(),2));
        vec.addElement(new Binder(14,this.getCommAmt(),2));
        vec.addElement(Binder.fromLong(15,this.getPayCheckID()));
        vec.addElement(Binder.fromLong(16,this.getCostToServConLineID()));
        vec.addElement(new Binder(17,this.getCostToParentType1(),0));
        vec.addElement(Binder.fromLong(18,this.getCostToParentID1()));
        vec.addElement(new Binder(19,this.getCostToParentType2(),0));
        vec.addElement(Binder.fromLong(20,this.getCostToParentID2()));
        vec.addElement(new Binder(21,this.getNotes(),1));
        vec.addElement(new Binder(22,this.isGenLocal()?1:0,0));
        vec.addElement(new Binder(23,DateUtils.formatISO8601Date(DateUtils.produceZeroHMS(this.getDateTimeIn())),1));
        vec.addElement(new Binder(24,this.getTimeCodeName(),1));
        vec.addElement(new Binder(25,this.getRoleName(),1));
        vec.addElement(Binder.fromLong(26, this.getTimeBlockId()));
        return vec;
    }

    private Calendar DateTimeOut;
    private int ParentType = 0;
    private long ParentId = 0;
    private String ParentDesc = "";
    private boolean ParentCompleted;

    private long PaymentTypeID = 0;

    /**
     * The money fields are boxed Doubles starting at 0. inflateJSON replaces them with
     * Double.valueOf results and inflateFromCursor with getDoubleClass results.
     */
    private Double MiscAmt = 0D;

    private Double TipAmt = 0D;
    private Double BaseRate = 0D;
    private Double CommAmt = 0D;
    private long PayCheckID = 0;

    private long CostToServConLineID;
    private int CostToParentType1 = 0;
    private long CostToParentID1 = 0;
    private int CostToParentType2 = 0;
    private long CostToParentID2 = 0;

    private String Notes = "";
    /**
     * Count of pending local changes. setDirty is private, so only SetDirtyInc and
     * inflateFromCursor change it.
     */
    private int dirty = 0;

    /**
     * Moves the counter by exactly one in the direction of delta's sign, ignoring its size: delta
     * 5 adds 1, while delta 0 or -3 subtracts 1. The decrement is floored, so a count of 0 stays
     * 0.
     */
    public void SetDirtyInc(int delta)
    {
        if(delta>0)
        {
            setDirty(getDirty()+1);
        }
        else
        {
            setDirty((getDirty()-1)<0?0:(getDirty()-1));
        }
    }

    /**
     * Builds the in-database version of SetDirtyInc for row id, so the stored counter can change
     * without loading the row. The id is joined into the SQL text rather than bound, and the sign
     * rule matches SetDirtyInc, with delta 0 taking the decrement branch.
     */
    public static String getDirtyIncUpdateSQL(int delta,long id)
    {
        if(delta>0) {
            return "UPDATE "+DB_TABLE_NAME+"  SET "+col_dirty.name+" = "+col_dirty.name+"+1 WHERE "+col_TimeBlockId.name+"="+id;
        }
        else {
            // The CASE clamps at zero the same way SetDirtyInc does: a stored 0 stays 0 and a
            // stored 2 becomes 1.
            return "UPDATE "+DB_TABLE_NAME+"  SET "+col_dirty.name+"=CASE WHEN ("+col_dirty.name+"-1)<0 THEN 0 ELSE ("+col_dirty.name+"-1) END WHERE " + col_TimeBlockId.name + "=" + id;
        }
    }

    /**
     * Stored as 1 or 0. The JSON paths reset it to false, so only the two-argument constructor,
     * setGenLocal or a cursor read can make it true.
     */
    private boolean genLocal = false;

    private String TimeCodeName;
    private String RoleName;

    /**
     * Only inflateJSON and inflateFromCursor fill this field; writes do not read it and recompute
     * the day from DateTimeIn instead.
     */
    private Calendar TimeBlockDate;

    public boolean deleteMarker=false;

    public boolean _currentSelected = false;

    /**
     * Fills every field from the current cursor row, including dirty and genLocal.
     */
    public TimeCardBlock(ICursor from_Cursor){
        this.inflateFromCursor(from_Cursor);
    }

    /**
     * genLocal is set false before inflating and inflateJSON sets it false again; dirty keeps its
     * initial 0 because the JSON path never sets the counter.
     */
    public TimeCardBlock(JSONObject from_obj)
    {
        this.setGenLocal(false);
        this.inflateJSON(from_obj);
    }

    /**
     * Creates an empty block with genLocal false and every other field at its declared default.
     */
    public TimeCardBlock(boolean setLocal)
    {
        this.setGenLocal(false);
    }

    /**
     * Creates an empty block whose genLocal flag is taken from islocal.
     */
    public TimeCardBlock(boolean setLocal, boolean islocal)
    {
        this.setGenLocal(islocal);
    }



    @Override
    public void inflateJSON(JSONObject json) {
        this.setTimeBlockId(json.optLong("TimeBlockId",0));
        this.setTimeCodeId(json.optLong("TimeCodeId"));
        this.setEmployeeId(json.optLong("EmployeeId"));
        this.setSubTypeId(json.optLong("SubTypeId"));
        this.setDateTimeIn(DateUtils.parseMSEvilDate(JSONHelper.getOptionalStringValue(json,"DateTimeIn")));
        this.setDateTimeOut(DateUtils.parseMSEvilDate(JSONHelper.getOptionalStringValue(json,"DateTimeOut")));
        this.setParentType(json.optInt("ParentType"));
        this.setParentId(json.optLong("ParentId"));
        this.setParentDesc(JSONHelper.getOptionalStringValue(json,"ParentDesc"));
        this.setParentCompleted(json.optBoolean("ParentCompleted"));
        this.setPaymentTypeID(json.optLong("PaymentTypeID"));
        // The amounts are read as strings and converted with Double.valueOf, so text that is not a
        // number makes this line throw NumberFormatException, and this method does not catch it.
        this.setMiscAmt(Double.valueOf(JSONHelper.getOptionalStringValue(json,"MiscAmt")));
        this.setTipAmt(Double.valueOf(JSONHelper.getOptionalStringValue(json,"TipAmt")));
        this.setBaseRate(Double.valueOf(JSONHelper.getOptionalStringValue(json,"BaseRate")));
        this.setCommAmt(Double.valueOf(JSONHelper.getOptionalStringValue(json, "CommAmt")));
        this.setPayCheckID(json.optLong("PayCheckID"));
        this.setCostToServConLineID(json.optLong("CostToServConLineID"));
        this.setCostToParentType1(json.optInt("CostToParentType1"));
        this.setCostToParentID1(json.optLong("CostToParentID1"));
        this.setCostToParentType2(json.optInt("CostToParentType2"));
        this.setCostToParentID2(json.optLong("CostToParentID2"));
        this.setNotes(JSONHelper.getOptionalStringValue(json,"Notes"));
        this.setGenLocal(false);
        // The day is built by formatting DateTimeIn at midnight and parsing that text back, so the
        // field holds the same value an insert would store in the TimeBlockDate column.
        this.setTimeBlockDate(DateUtils.parseISO8601Date(DateUtils.formatISO8601Date(DateUtils.produceZeroHMS(this.getDateTimeIn()))));
        this.setTimeCodeName(JSONHelper.getOptionalStringValue(json,"TimeCodeName"));
        this.setRoleName(JSONHelper.getOptionalStringValue(json,"RoleName"));
    }


    @Override
    public void inflateFromCursor(ICursor cursor){
        try {
            this.setTimeBlockId(cursor.getLong(col_TimeBlockId.idx));
            this.setTimeCodeId(cursor.getLong(col_TimeCodeId.idx));
            this.setEmployeeId(cursor.getLong(col_EmployeeId.idx));
            this.setSubTypeId(cursor.getLong(col_SubTypeId.idx));
            this.setDateTimeIn(DateUtils.parseISO8601Date(cursor.getString(col_DateTimeIn.idx)));
            this.setDateTimeOut(DateUtils.parseISO8601Date(cursor.getString(col_DateTimeOut.idx)));
            this.setParentType(cursor.getInteger(col_ParentType.idx));
            this.setParentId(cursor.getLong(col_ParentId.idx));
            this.setParentDesc(cursor.getString(col_ParentDesc.idx));
            // Only a stored 1 counts as true; 0, 2 or any other value reads as false.
            this.setParentCompleted(cursor.getInteger(col_ParentCompleted.idx) == 1 ? true : false);
            this.setPaymentTypeID(cursor.getLong(col_PaymentTypeID.idx));
            this.setMiscAmt(cursor.getDoubleClass(col_MiscAmt.idx));
            this.setTipAmt(cursor.getDoubleClass(col_TipAmt.idx));
            this.setBaseRate(cursor.getDoubleClass(col_BaseRate.idx));
            this.setCommAmt(cursor.getDoubleClass(col_CommAmt.idx));
            this.setPayCheckID(cursor.getLong(col_PayCheckID.idx));
            this.setCostToServConLineID(cursor.getLong(col_CostToServConLineID.idx));
            this.setCostToParentType1(cursor.getInteger(col_CostToParentType1.idx));
            this.setCostToParentID1(cursor.getLong(col_CostToParentID1.idx));
            this.setCostToParentType2(cursor.getInteger(col_CostToParentType2.idx));
            this.setCostToParentID2(cursor.getLong(col_CostToParentID2.idx));
            this.setNotes(cursor.getString(col_Notes.idx));
            this.setDirty(cursor.getInteger(col_dirty.idx));
            this.setGenLocal(cursor.getInteger(col_genLocal.idx)==1?true:false);
            // Read back as stored; for rows written by this class it holds DateTimeIn's day at
            // midnight.
            this.setTimeBlockDate(DateUtils.parseISO8601Date(cursor.getString(col_TimeBlockDate.idx)));
            this.setTimeCodeName(cursor.getString(col_TimeCodeName.idx));
            this.setRoleName(cursor.getString(col_RoleName.idx));
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }


    public String getDeleteSQL()
    {
        // Deletes the single row with this object's id, which is joined into the SQL text.
        return "DELETE FROM "+DB_TABLE_NAME+" WHERE "+col_TimeBlockId.name+"= "+ this.getTimeBlockId();
    }

    /**
     * Removes one employee's blocks for one day but keeps any row whose dirty counter is above
     * zero. bindDeleteSQLStatement fills the two placeholders, date first and then employee.
     */
    public static String getPreparedDeleteSQL()
    {
        return "DELETE FROM "+DB_TABLE_NAME+" WHERE "+col_TimeBlockDate.name+" = ? AND "+col_EmployeeId.name+" = ? AND "+col_dirty.name+" = 0";
    }


    public static String getClearSQL(){
        return "DELETE FROM "+DB_TABLE_NAME;
    }

    public static String getCountSQL(){
        // The count comes back under the column alias qq.
        return "SELECT COUNT(*) as qq FROM "+DB_TABLE_NAME;
    }

    /**
     * Rewrites one row's id in place; for example, getTempIDUpdateSQL(7, 812) turns the row with
     * id 7 into id 812. Both values are joined into the SQL text.
     */
    public static String getTempIDUpdateSQL(long tempID, long newID)
    {
        return "UPDATE "+DB_TABLE_NAME+" SET "+col_TimeBlockId.name + " = "
                +newID
                +" WHERE "
                +col_TimeBlockId.name
                +" = "
                +tempID;
    }


    /**
     * The date is formatted as given, without produceZeroHMS, so it matches stored days only when
     * the caller passes a Calendar already at midnight. Exceptions are discarded without being
     * printed.
     */
    public static void bindDeleteSQLStatement(IStatement st,Calendar TimeCardDate,long employeeid)
    {
        try {
            st.bind(1,  DateUtils.formatISO8601Date(TimeCardDate));
            st.bindLong(2, employeeid);
        }
        catch (Exception ex) {
        }
    }

    /**
     * The cutoff is now minus 30 days truncated to midnight, compared with < against the stored
     * ISO 8601 day text. A row dated on the cutoff day itself is therefore kept. Unlike
     * getPreparedDeleteSQL, this ignores the dirty counter.
     */
    public static String getClearOld()
    {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_MONTH,-30);
        Calendar monthago = DateUtils.produceZeroHMS(cal);
        return "DELETE FROM "+DB_TABLE_NAME+" WHERE "+col_TimeBlockDate.name+"<'"+DateUtils.formatISO8601Date(monthago)+"'";
    }

    public long getTimeBlockId() {
        return TimeBlockId;
    }

    public void setTimeBlockId(long timeBlockId) {
        TimeBlockId = timeBlockId;
    }

    public long getTimeCodeId() {
        return TimeCodeId;
    }

    public void setTimeCodeId(long timeCodeId) {
        TimeCodeId = timeCodeId;
    }

    public long getEmployeeId() {
        return EmployeeId;
    }

    public void setEmployeeId(long employeeId) {
        EmployeeId = employeeId;
    }

    public long getSubTypeId() {
        return SubTypeId;
    }

    public void setSubTypeId(long subTypeId) {
        SubTypeId = subTypeId;
    }

    /**
     * Returns the stored Calendar itself, so changing it changes this block's clock-in and, on the
     * next write, its stored day.
     */
    public Calendar getDateTimeIn() {
        return DateTimeIn;
    }

    public void setDateTimeIn(Calendar dateTimeIn) {
        DateTimeIn = dateTimeIn;
    }

    public Calendar getDateTimeOut() {
        return DateTimeOut;
    }

    public void setDateTimeOut(Calendar dateTimeOut) {
        DateTimeOut = dateTimeOut;
    }

    public int getParentType() {
        return ParentType;
    }

    public void setParentType(int parentType) {
        ParentType = parentType;
    }

    public long getParentId() {
        return ParentId;
    }

    public void setParentId(long parentId) {
        ParentId = parentId;
    }

    public String getParentDesc() {
        return ParentDesc;
    }

    public void setParentDesc(String parentDesc) {
        ParentDesc = parentDesc;
    }

    public boolean isParentCompleted() {
        return ParentCompleted;
    }

    public void setParentCompleted(boolean parentCompleted) {
        ParentCompleted = parentCompleted;
    }

    public long getPaymentTypeID() {
        return PaymentTypeID;
    }

    public void setPaymentTypeID(long paymentTypeID) {
        PaymentTypeID = paymentTypeID;
    }

    public Double getMiscAmt() {
        return MiscAmt;
    }

    public void setMiscAmt(Double miscAmt) {
        MiscAmt = miscAmt;
    }

    public Double getTipAmt() {
        return TipAmt;
    }

    public void setTipAmt(Double tipAmt) {
        TipAmt = tipAmt;
    }

    public Double getBaseRate() {
        return BaseRate;
    }

    public void setBaseRate(Double baseRate) {
        BaseRate = baseRate;
    }

    public Double getCommAmt() {
        return CommAmt;
    }

    public void setCommAmt(Double commAmt) {
        CommAmt = commAmt;
    }

    public long getPayCheckID() {
        return PayCheckID;
    }

    public void setPayCheckID(long payCheckID) {
        PayCheckID = payCheckID;
    }

    public long getCostToServConLineID() {
        return CostToServConLineID;
    }

    public void setCostToServConLineID(long costToServConLineID) {
        CostToServConLineID = costToServConLineID;
    }

    public int getCostToParentType1() {
        return CostToParentType1;
    }

    public void setCostToParentType1(int costToParentType1) {
        CostToParentType1 = costToParentType1;
    }

    public long getCostToParentID1() {
        return CostToParentID1;
    }

    public void setCostToParentID1(long costToParentID1) {
        CostToParentID1 = costToParentID1;
    }

    public int getCostToParentType2() {
        return CostToParentType2;
    }

    public void setCostToParentType2(int costToParentType2) {
        CostToParentType2 = costToParentType2;
    }

    public long getCostToParentID2() {
        return CostToParentID2;
    }

    public void setCostToParentID2(long costToParentID2) {
        CostToParentID2 = costToParentID2;
    }

    public String getTimeCodeName() {
        return TimeCodeName;
    }

    public void setTimeCodeName(String timeCodeName) {
        TimeCodeName = timeCodeName;
    }

    public String getRoleName() {
        return RoleName;
    }

    public void setRoleName(String roleName) {
        RoleName = roleName;
    }

    public void setTimeBlockDate(Calendar TimeBlockDate)
    {
        this.TimeBlockDate = TimeBlockDate;
    }

    public Calendar getTimeBlockDate() { return TimeBlockDate; }

    public void setNotes(String notes) {
        Notes = notes;
    }

    public String getNotes() {
        return Notes;
    }

    /**
     * Kept private so the counter changes only through SetDirtyInc and cursor reads.
     */
    private void setDirty(int dirty)
    {
        this.dirty = dirty;
    }

    public int getDirty() {
        return dirty;
    }

    public void setGenLocal(boolean genLocal)
    {
        this.genLocal = genLocal;
    }

    public boolean isGenLocal() {
        return genLocal;
    }
}
