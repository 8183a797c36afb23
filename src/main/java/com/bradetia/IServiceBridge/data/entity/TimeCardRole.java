/*
 * Maps an employee's time-card role, with its sub type, default flag, billing rate and payment
 * type, between service JSON, a local SQL table and Java fields. inflateJSON fills the fields with
 * fallback values for missing keys. bindInsertStatement binds all six columns to the statement
 * from getPrepareInsertSQL, and inflateFromCursor reads them back by the positional Endesc
 * indexes. The static select builders order rows by SubTypeId ascending, and the Default flag is
 * stored as integer 1 or 0.
 */
package com.bradetia.IServiceBridge.data.entity;

import com.bradetia.IServiceBridge.data.Endesc;
import com.bradetia.IServiceBridge.data.IEntity;
import com.bradetia.IServiceBridge.iservice.ICursor;
import com.bradetia.IServiceBridge.iservice.IStatement;
import com.bradetia.sb.helpers.JSONHelper;

import org.json.JSONObject;

public class TimeCardRole extends IEntity{

    public static String DB_TABLE_NAME = "TimeCardRole";
    /**
     * The column order must match idx 0 to 5 below, because a SELECT * row is read by position.
     */
    public static String DB_TABLE_SCHEMA() {
        return
        "CREATE TABLE IF NOT EXISTS '"+DB_TABLE_NAME+"' ("+
        " '"+col_SubTypeId.name + "' " + col_SubTypeId.attr + ""+
        ",'"+col_EmployeeId.name + "' " + col_EmployeeId.attr + ""+
        ",'"+col_SubType.name + "' " + col_SubType.attr + ""+
        ",'"+col_Default.name + "' " + col_Default.attr + ""+
        ",'"+col_BillingRate.name + "' " + col_BillingRate.attr + ""+
        ",'"+col_PaymentTypeId.name + "' " + col_PaymentTypeId.attr + ""+
        " )";
    }
    /**
     * Each idx is the cursor position of that column under SELECT *, in the CREATE TABLE order.
     */
    public static Endesc col_SubTypeId  =           new Endesc(0,               "SubTypeId",  "INTEGER");
    public static Endesc col_EmployeeId  =          new Endesc(1,               "EmployeeId",  "INTEGER");
    public static Endesc col_SubType  =             new Endesc(2,               "SubType",  "TEXT");
    public static Endesc col_Default  =             new Endesc(3,               "IsDefault",  "INTEGER");
    public static Endesc col_BillingRate  =         new Endesc(4,               "BillingRate",  "FLOAT");
    public static Endesc col_PaymentTypeId  =       new Endesc(5,               "PaymentTypeId",  "INTEGER");
    
    private long SubTypeId;
    private long EmployeeId;
    private String SubType;
    private boolean Default;
    private Double BillingRate = 0.0;
    private long PaymentTypeId = 0;

    
     public TimeCardRole  (ICursor cursor){
         inflateFromCursor(cursor);
    }
    public TimeCardRole  (JSONObject json){
        inflateJSON(json);
    }
    /**
     * The argument is ignored; fields keep their initial values: ids 0, SubType null, Default
     * false, BillingRate 0.0 and PaymentTypeId 0.
     */
    public TimeCardRole  (boolean b){
        
    }
    
    @Override
    public void inflateJSON(JSONObject json) {
        // A missing or non-numeric id becomes -1, which tells it apart from a real 0.
        // PaymentTypeId falls back to 0 instead.
        this.setSubTypeId             (json.optLong("SubTypeId",      -1));
        this.setEmployeeId            (json.optLong("EmployeeId",     -1));
        this.setSubType               (JSONHelper.getOptionalStringValue(json, "SubType" ));
        this.setDefault               (json.optBoolean("IsDefault",   false));
        // The rate is fetched as a string with "0" as the fallback and then parsed. A non-numeric
        // string makes Double.valueOf throw NumberFormatException, which is not caught here, so
        // the JSON constructor fails.
        this.setBillingRate           (Double.valueOf( JSONHelper.getOptionalStringValue(json, "BillingRate", "0"))) ;
        this.setPaymentTypeId         (json.optLong("PaymentTypeId",  0));
    }
    
    @Override
    public String GetPrepareInsertSQL() {
        return TimeCardRole.getPrepareInsertSQL();
    }
    
    public static String getPrepareInsertSQL(){
      return "INSERT INTO "+TimeCardRole.DB_TABLE_NAME+"("
                                    +col_SubTypeId.name+","
                                    +col_EmployeeId.name+","
                                    +col_SubType.name+","
                                    +col_Default.name+","
                                    +col_BillingRate.name+","
                                    +col_PaymentTypeId.name+""
                                    + ") VALUES (?,?,?,?,?,?)";
    }
    
    @Override
    public void bindInsertStatement(IStatement statement){       
        try{       
            statement.bindLong          (1,               this.getSubTypeId());        
            statement.bindLong          (2,               this.getEmployeeId());               
            statement.bind              (3,               this.getSubType());        
            // The boolean is stored as 1 or 0, and inflateFromCursor turns it back into true only
            // for exactly 1.
            statement.bind              (4,               (this.isDefault()) ? 1L : 0L);        
            statement.bind              (5,               this.getBillingRate()); 
            statement.bindLong          (6,               this.getPaymentTypeId());        

        }catch (Exception e) {
            e.printStackTrace();
        }
        
}
     
    @Override 
    public void inflateFromCursor(ICursor cs){
        try{
            this.setSubTypeId           (cs.getLong             ( col_SubTypeId.idx));
            this.setEmployeeId          (cs.getLong             ( col_EmployeeId.idx));        
            this.setSubType             (cs.getString           ( col_SubType.idx));
            // Any stored value other than 1, such as 2 or -1, reads as false.
            this.setDefault             (cs.getInteger          ( col_Default.idx) == 1 );
            this.setBillingRate         (cs.getDoubleClass      ( col_BillingRate.idx));
            this.setPaymentTypeId       (cs.getLong             ( col_PaymentTypeId.idx));
        }catch (Exception e) {
            e.printStackTrace();
        }            
    }

    public static String getClearSQL() {
        return "DELETE FROM "+DB_TABLE_NAME;
    }
    
    public static String getSelectSQL() {
        return "SELECT * FROM "+DB_TABLE_NAME+" ORDER BY "+col_SubTypeId.name+" ASC";
    }
    
    public static String getSelectByEmployeeSQL(long employeeId){
      return "SELECT * FROM "+DB_TABLE_NAME+" WHERE "+col_EmployeeId.name+"="+employeeId+" ORDER BY "+col_SubTypeId.name+" ASC";
    }


    public long getSubTypeId() {
        return SubTypeId;
    }

    public void setSubTypeId(long subTypeId) {
        SubTypeId = subTypeId;
    }

    public long getEmployeeId() {
        return EmployeeId;
    }

    public void setEmployeeId(long employeeId) {
        EmployeeId = employeeId;
    }

    public String getSubType() {
        return SubType;
    }

    public void setSubType(String subType) {
        SubType = subType;
    }

    public boolean isDefault() {
        return Default;
    }

    public void setDefault(boolean isDefault) {
        Default = isDefault;
    }

    public Double getBillingRate() {
        return BillingRate;
    }

    public void setBillingRate(Double billingRate) {
        BillingRate = billingRate;
    }

    public long getPaymentTypeId() {
        return PaymentTypeId;
    }

    public void setPaymentTypeId(long paymentTypeId) {
        PaymentTypeId = paymentTypeId;
    }

    public String getDeleteSQL() {
        return "";
    }
}
