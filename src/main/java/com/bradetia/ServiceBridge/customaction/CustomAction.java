/*
 * Entity for one custom action row: a plugin name, a display name, an action string and a target
 * screen code, stored in the CustomAction table. The static column descriptors supply the names
 * for the CREATE and INSERT SQL and the cursor indexes for reading. bindInsertStatement fills the
 * INSERT placeholders in the same column order that inflateFromCursor reads back. Target is
 * limited to the three constants by the IntDef annotation.
 */
package com.bradetia.ServiceBridge.customaction;

import android.support.annotation.IntDef;

import com.bradetia.IServiceBridge.data.Endesc;
import com.bradetia.IServiceBridge.data.IEntity;
import com.bradetia.IServiceBridge.iservice.ICursor;
import com.bradetia.IServiceBridge.iservice.IStatement;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import org.json.JSONObject;

public class CustomAction extends IEntity {

    /**
     * Restricts setTarget and getTarget to the three screen codes below, checked at build time
     * only.
     */
    @IntDef({
            WorkOrderDetails,
            EstimateDetails,
            CustomerDetails
    })
    @Retention(RetentionPolicy.SOURCE)
    public @interface Target {}

    /**
     * These values are what is stored in the Target column and compared in inflateFromCursor.
     */
    public static  final int WorkOrderDetails = 0;
    public static  final int EstimateDetails = 1;
    public static  final int CustomerDetails = 2;

    public static String DB_TABLE_NAME = "CustomAction";


    /***********************  TABLE COLUMNS: BEGIN   ***********************************************/
    public static Endesc col_PluginName = new Endesc(0, "PluginName", "INTEGER");
    /**
     * The first Endesc argument is the zero-based cursor column index used in inflateFromCursor,
     * so it must follow the column order of the CREATE statement.
     */
    public static Endesc col_Name = new Endesc(1, "Name", "TEXT");
    public static Endesc col_Action = new Endesc(2, "Action", "TEXT");
    public static Endesc col_Target = new Endesc(3, "Target", "INTEGER");

    /***********************  TABLE COLUMNS: END   *************************************************/

    private String _pluginName;
    private String _name;
    /**
     * Starts empty rather than null, so a new action that never calls setAction binds an empty
     * string.
     */
    private String _action = "";
    private int _target;


    /**
     * Builds the action from the cursor's current row.
     */
    public CustomAction(ICursor iCursor) {
        inflateFromCursor(iCursor);
    }

    /**
     * Creates an empty action to be filled through the setters; the argument is not used.
     */
    public CustomAction(boolean t) {
    }

    /***********************  DB DASHBOARD: BEGIN   ***************************************/
    public static String DB_TABLE_SCHEMA() {
        // IF NOT EXISTS makes this safe to run on every start; column order here fixes the cursor
        // indexes read later.
        String create_table_str =

                "CREATE TABLE IF NOT EXISTS " + DB_TABLE_NAME + " (" +

                        col_PluginName.name + " " + col_PluginName.attr + "," +
                        col_Name.name + " " + col_Name.attr + "," +
                        col_Action.name + " " + col_Action.attr + "," +
                        col_Target.name + " " + col_Target.attr + " )";

        return create_table_str;
    }

    public static String getPrepareInsertSQL() {
        // The four placeholders are bound by position in bindInsertStatement, 1 to 4, in the
        // column order listed here.
        return "INSERT INTO " + DB_TABLE_NAME + "("

                + col_PluginName.name + ","
                + col_Name.name + ","
                + col_Action.name + ","
                + col_Target.name + ")"

                + " VALUES (?,?,?,?)";
    }

    @Override
    public String GetPrepareInsertSQL() {
        return getPrepareInsertSQL();
    }

    @Override
    public void bindInsertStatement(IStatement statement) {
        // Any binding failure is printed and swallowed, so the insert can still run with unbound
        // parameters.
        try {
            statement.bindString( 1, _pluginName );
            statement.bindString( 2, _name );
            statement.bindString( 3, _action );
            statement.bindInteger( 4, _target );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String getSelectSql(){
        return "SELECT * FROM "+ DB_TABLE_NAME;
    }

    public static String getDeleteSql(){
        // Has no WHERE clause, so it removes every stored action.
        return "DELETE FROM "+ DB_TABLE_NAME;
    }
    /***********************  DB DASHBOARD: END   *****************************************/

    @Override
    public void inflateFromCursor(ICursor cur) {
        super.inflateFromCursor(cur);

        try {
            _pluginName = cur.getString(col_PluginName.idx);
            _name = cur.getString(col_Name.idx);
            _action = cur.getString(col_Action.idx);
            int target = cur.getInteger(col_Target.idx);
            // Stored values other than 0, 1 or 2 leave _target unchanged, which is 0
            // (WorkOrderDetails) on a newly built object.
            if (target == 0) {
                _target = WorkOrderDetails;
            }
            else if (target == 1) {
                _target = EstimateDetails;
            }
            else if (target == 2) {
                _target = CustomerDetails;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void inflateJSON(JSONObject json) {

    }

    public void setPluginName(final String pluginName){_pluginName = pluginName;}

    public String getPluginName(){return _pluginName;}

    public void setName(final String name){_name = name;}

    public String getName(){return _name;}

    public void setAction(final String action){_action = action;}

    public String getAction(){return _action;}

    public void setTarget(@Target final int target){_target = target;}

    @Target
    public int getTarget(){return _target;}

}
