/*
 * Stores one time-card day per employee and date in a local SQL table, with a dirty counter, a
 * submitted flag and a GUID string. Rows are read back by inflateFromCursor at the fixed positions
 * in the Endesc descriptors, and written by binding four values to the statement from
 * getPrepareInsertSQL. Dates are kept as ISO 8601 text through DateUtils, so the date filters in
 * the static SQL builders compare those strings. The static builders return query strings for
 * range selection, dirty-counter updates, marking a date range submitted, stamping a GUID on a
 * range and purging old rows. SetDirtyInc applies the same counter rule in memory that
 * getDirtyIncUpdateSQL applies in SQL.
 */
package com.bradetia.IServiceBridge.data.entity;

import com.bradetia.IServiceBridge.data.Endesc;
import com.bradetia.IServiceBridge.data.IEntity;
import com.bradetia.IServiceBridge.iservice.ICursor;
import com.bradetia.IServiceBridge.iservice.IStatement;
import com.bradetia.IServiceBridge.utils.DateUtils;

import java.util.Calendar;

import org.json.JSONObject;

public class TimeCardDay extends IEntity {

    public static String DB_TABLE_NAME = "TimeCardDay";
    /**
     * The column order here must match the idx values 0 to 4 below, because inflateFromCursor
     * reads a SELECT * row by position.
     */
    public static String DB_TABLE_SCHEMA() {
        return
        "CREATE TABLE IF NOT EXISTS '"+DB_TABLE_NAME+"' ("+
        "  '"+col_EmployeeId.name + "' " + col_EmployeeId.attr + ""+
        ",'"+col_TimeCardDate.name + "' " + col_TimeCardDate.attr + ""+
        ",'"+col_dirty.name + "' " + col_dirty.attr + ""+
        ",'"+col_submited.name + "' " + col_submited.attr + ""+
        ",'"+col_Guid.name + "' " + col_Guid.attr + ""+
        " )";
    }
 
    /**
     * The first argument is the cursor position later read through idx, and it follows the CREATE
     * TABLE column order.
     */
    public static Endesc col_EmployeeId  =          new Endesc(0,               "TimeCardDayEmployeeId",  "INTEGER");
    public static Endesc col_TimeCardDate  =        new Endesc(1,               "TimeCardDayDate",  "TEXT");
    public static Endesc col_dirty  =               new Endesc(2,               "TimeCardDayDirty",  "INTEGER");
    public static Endesc col_submited  =            new Endesc(3,               "submited",  "INTEGER");
    public static Endesc col_Guid  =                new Endesc(4,               "GuidStr",  "TEXT");
    
    public boolean allSaved = true;
    
    private long EmployeeId;
    private Calendar TimeCardDate;
    /**
     * dirty is a counter, not a flag: SetDirtyInc raises it by one and lowers it by one, with a
     * floor of zero.
     */
    private int dirty = 0;
    private int submited = 0;
    private String Guid = "";
    
    public TimeCardDay  (ICursor cursor){
         inflateFromCursor(cursor);
    }
    public TimeCardDay  (JSONObject json){
        inflateJSON(json);
    }
    /**
     * The argument is ignored; EmployeeId stays 0 and TimeCardDate stays null until set, and
     * bindInsertStatement formats that date.
     */
    public TimeCardDay  (boolean b){
        setDirty(0);     
        setSubmited(0);
    }
    
    @Override
    public void inflateJSON(JSONObject json) {
       
    }

    @Override
    public String GetPrepareInsertSQL() {
        return TimeCardDay.getPrepareInsertSQL();
    }
    
    public static String getPrepareInsertSQL(){
      return "INSERT INTO "+TimeCardDay.DB_TABLE_NAME+"("
                                    +col_EmployeeId.name+","
                                    +col_TimeCardDate.name+","
                                    +col_dirty.name+","
                                    +col_submited.name+""
                                    + ") VALUES (?,?,?,?)";
    }
    
    @Override
    public void bindInsertStatement(IStatement statement){       
        try{
            statement.bindLong    (1,               this.getEmployeeId());
            // The date is bound as ISO 8601 text. GuidStr is not in the insert, so a new row
            // starts with it NULL in SQL.
            statement.bind    (2,               DateUtils.formatISO8601Date(this.getTimeCardDate()));  
            statement.bind    (3,               this.getDirty());
            statement.bind    (4,               this.getSubmited());
        }catch (Exception e) {
            e.printStackTrace();
        }
        
    }
    
    @Override   
    public void inflateFromCursor(ICursor cs){
        try{
            this.setEmployeeId                    (cs.getLong          ( col_EmployeeId.idx));
            // One try block covers every read, so a failed date parse here also skips dirty,
            // submited and Guid, which keep their previous values.
            this.setTimeCardDate             (DateUtils.parseISO8601Date(cs.getString       ( col_TimeCardDate.idx)));
            this.setDirty                         (cs.getInteger       ( col_dirty.idx));
            this.setSubmited                      (cs.getInteger       ( col_submited.idx));
            this.setGuid                          (cs.getString        ( col_Guid.idx));
        }catch (Exception e) {
            e.printStackTrace();
        }            
    }   
    
    public static String getClearSQL() {
        return "DELETE FROM "+DB_TABLE_NAME;

    }
    
    public static String getCountSQL() {
        return "SELECT COUNT(*) as qq FROM "+DB_TABLE_NAME;
    }
    
    /**
     * Both bounds are inclusive and are formatted the same way as the stored values, so the text
     * comparison selects the first and last day of the period too.
     */
    public static String getSelectSQL (Calendar dateFrom, Calendar dateTill){
        String SQL =    "SELECT * FROM "+TimeCardDay.DB_TABLE_NAME    
                                      +" WHERE "+TimeCardDay.col_TimeCardDate.name+">='"+ DateUtils.formatISO8601Date(dateFrom)+"'    "
                                      +"AND "+TimeCardDay.col_TimeCardDate.name+"<='"+DateUtils.formatISO8601Date(dateTill)+"' ";
        return SQL;
    }
        
    public long getEmployeeId() {
        return EmployeeId;
    }

    public void setEmployeeId(long employeeId) {
        EmployeeId = employeeId;
    }

    public Calendar getTimeCardDate() {
        return TimeCardDate;
    }

    public void setTimeCardDate(Calendar timeCardDate) {
        TimeCardDate = timeCardDate;
    }

    public int getDirty() {
        return dirty;
    }

    private void setDirty(int dirty) {
        this.dirty = dirty;
    }
    
    /**
     * Only the sign of inc matters. With dirty 2 and inc 3 the result is 3, and submited is reset
     * to 0. With dirty 0 and inc -5 it stays 0, because of the floor.
     */
    public void SetDirtyInc(int inc) {

        if (inc > 0) {
            setDirty(getDirty() + 1);
        } else {
            setDirty((getDirty() - 1 < 0) ? 0 : (getDirty() - 1));
        }
        
        if (inc > 0) {
            setSubmited(0);
        } 
    
    }
        public boolean isDayInPeriod(Calendar dateFrom, Calendar dateTo){
       
       // Calendar.compareTo compares full instants, so the time of day counts: a card date later
       // than a midnight dateTo on the same day returns false. A null TimeCardDate throws.
       return TimeCardDate.compareTo(dateFrom)>=0 && TimeCardDate.compareTo(dateTo)<=0;
       
       }
     
    public void setSubmited(int submited) {
        this.submited = submited;
    }

    public int getSubmited() {
        return submited;
    }

    public String getGuid() {
        return Guid;
    }
    public void setGuid(String guid) {
        Guid = guid;
    }

    // patern: UPDATE TABLE SET dirty=dirty+1, submited=0 WHERE TimeCarDate="2012-06-22" AND ID=xxxxx
    public static String getDirtyIncUpdateSQL (int inc, Calendar day, long empId){
        String query = "";
        if (inc > 0) {
            
            query = "UPDATE " + DB_TABLE_NAME + "  SET "
                    + col_dirty.name + " = " + col_dirty.name + "+1" + " ,"
                    + col_submited.name + "=0"
                    + "" + "  WHERE " + col_TimeCardDate.name + " = '" + DateUtils.formatISO8601Date(day) + "' AND " + col_EmployeeId.name + "=" + empId;
            
        } else {
            query = "UPDATE " + DB_TABLE_NAME + "  SET "
                    + col_dirty.name + "=CASE WHEN (" + col_dirty.name + "-1)<0"
                    + " THEN 0 ELSE (" + col_dirty.name + "-1) END"
                    + "" + " WHERE " + col_TimeCardDate.name + " = '" + DateUtils.formatISO8601Date(day) + "' AND " + col_EmployeeId.name + "=" + empId;
        }
        
        return query;
    }
    
    // UPDATE TABLE SET submited=1 WHERE date>=sd AND date <=ed AND empId;
    public static String getSubmitedUpdateSQL (long empId, Calendar sd, Calendar ed){
        
       String query = "UPDATE " + DB_TABLE_NAME + "  SET "
                    + col_submited.name + "=1" 
                    +"  WHERE " 
                    + col_TimeCardDate.name + " >= '" + DateUtils.formatISO8601Date(sd) + 
            "' AND   " + col_TimeCardDate.name + " <= '" + DateUtils.formatISO8601Date(ed) + 
            "' AND " + col_EmployeeId.name + "=" + empId;
        return query;
    }
    
    /**
     * Writes the same string s into GuidStr on all of the employee's rows in the inclusive date
     * range.
     */
    public static String getUpdateGuid(long empId, Calendar sd, Calendar ed, String s){
        
       String query = "UPDATE " + DB_TABLE_NAME + "  SET "
                    + col_Guid.name + "='" + s +  "'" 
                    +" WHERE " 
                    + col_TimeCardDate.name + " >= '" + DateUtils.formatISO8601Date(sd) + 
            "' AND   " + col_TimeCardDate.name + " <= '" + DateUtils.formatISO8601Date(ed) + 
            "' AND " + col_EmployeeId.name + "=" + empId;
        return query;
    }
    
    public static String getClearOld(){
        // The cutoff is taken at call time as now minus 30 days and passed through
        // DateUtils.produceZeroHMS. Because the test is strictly less than, a row dated exactly at
        // the cutoff is kept.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, - 30);
        c = DateUtils.produceZeroHMS(c);
        String query = "DELETE FROM " + DB_TABLE_NAME + " WHERE "+col_TimeCardDate.name+"<'"+DateUtils.formatISO8601Date(c)+"'";
        return                     query;
    }
    
    public boolean isOlderOrEqualsToday(){
        
        // The card date is the first argument, so a result of zero or less is read as the card
        // being on or before the current date.
        int dateCompare = DateUtils.CalDateCompare(getTimeCardDate(), Calendar.getInstance());
        return dateCompare <= 0 ;
        
    }

    public String getDeleteSQL() {
        return "";
    }
}
