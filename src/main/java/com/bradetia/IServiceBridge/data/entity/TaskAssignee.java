/*
 * Stores who a task is assigned to as a type code, a numeric id and a display name in a
 * three-column table. JSON input carries one of several id fields, and inflateJSON decides both
 * the id and the assignee type from whichever is present. The type is written to the table as its
 * integer code and mapped back through TaskAssigneeType.fromId when rows are read from a cursor.
 */
package com.bradetia.IServiceBridge.data.entity;

import com.bradetia.IServiceBridge.data.Endesc;
import com.bradetia.IServiceBridge.data.IEntity;
import com.bradetia.IServiceBridge.iservice.ICursor;
import com.bradetia.IServiceBridge.iservice.IStatement;

import org.json.JSONObject;

public class TaskAssignee extends IEntity {

    static public String DB_TABLE_NAME = "TaskAssignee";

    static public Endesc col_typeId = new Endesc(0, "typeId", "INTEGER");
    static public Endesc col_id = new Endesc(1, "id", "INTEGER");
    static public Endesc col_name = new Endesc(2, "name", "TEXT");

    public static String DB_TABLE_SCHEMA() {
        String strSchema;
        strSchema = "CREATE TABLE IF NOT EXISTS " + DB_TABLE_NAME + " (";
        strSchema += col_typeId.name + " " + col_typeId.attr;
        strSchema += "," + col_id.name + " " + col_id.attr;
        strSchema += "," + col_name.name + " " + col_name.attr;
        strSchema += " )";

        return strSchema;
    }

    public static String getSelectSQL() {
        String strSQL = "SELECT * FROM " + DB_TABLE_NAME ;
        return strSQL;
    }

    public TaskAssignee(boolean createEmpty) {
    }

    public TaskAssignee(ICursor c) {
        inflateFromCursor(c);
    }

    public TaskAssignee(JSONObject jsonObject) {
        inflateJSON(jsonObject);
    }

    @Override
    public String GetPrepareInsertSQL() {
        return this.getPrepareInsertSQL();
    }

    public static String getPrepareInsertSQL() {
        String strSQL = "INSERT INTO " + DB_TABLE_NAME + "(";
        strSQL += col_typeId.name + "," + col_id.name + "," + col_name.name;
        strSQL += ") VALUES (?,?,?)";

        return strSQL;
    }

    @Override
    public void bindInsertStatement(IStatement stmt) {
        try {
            // The enum is stored as its integer code (Employee 0 through UserGroup 3, Unknown -1)
            // rather than its name.
            stmt.bind(1, _type.getId());
            stmt.bindLong(2, _id);
            stmt.bind(3, _name);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String getClearSQL() {
        String strSQL = "";
        strSQL = "DELETE FROM " + DB_TABLE_NAME;
        return strSQL;
    }

    @Override
    public void inflateFromCursor(ICursor c) {
        try {
            // Any stored code outside 0 to 3 reads back as Unknown; for example 2 maps to Team and
            // 7 maps to Unknown.
            _type = TaskAssigneeType.fromId(c.getInteger(col_typeId.idx));
            _id = c.getLong(col_id.idx);
            _name = c.getString(col_name.idx);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void inflateJSON(JSONObject jsonObject) {
        // The keys are tried in the order EmployeeId, LoginId, TeamId, UserGroupId, and the first
        // positive value wins. For example {"EmployeeId":0,"TeamId":5} skips EmployeeId because 0
        // is not positive, finds no LoginId and gives Team with id 5. If none is positive, _id
        // keeps the last probe's value and _type is left as it was, which is Unknown on a new
        // object.
        this._id = jsonObject.optLong("EmployeeId", -1);
        if (this._id > 0) {
            this._type = TaskAssigneeType.Employee;
        }
        else {
            this._id = jsonObject.optLong("LoginId", -1);
            if (this._id > 0) {
                this._type = TaskAssigneeType.Login;
            }
            else {
                this._id = jsonObject.optLong("TeamId", -1);
                if (this._id > 0) {
                    this._type = TaskAssigneeType.Team;
                }
                else {
                    this._id = jsonObject.optLong("UserGroupId", -1);
                    if (this._id > 0) {
                        this._type = TaskAssigneeType.UserGroup;
                    }
                }
            }
        }
        this._name = jsonObject.optString("Name", "");
    }

    public void setType(TaskAssigneeType type) {
        this._type = type;
    }

    public TaskAssigneeType getType() {
        return this._type;
    }

    public void setId(long id) {
        this._id = id;
    }

    public long getId() {
        return this._id;
    }

    public void setName(String name) {
        this._name = name;
    }

    public String getName() {
        return this._name;
    }

    /**
     * fromId matches codes with explicit comparisons, so adding a constant also requires adding a
     * branch there.
     */
    public enum TaskAssigneeType {
        Employee(0),
        Login(1),
        Team(2),
        UserGroup(3),
        Unknown(-1);

        TaskAssigneeType(int id) {
            this._id = id;
        }

        private int _id = -1;

        public static TaskAssigneeType fromId(int id) {
            TaskAssigneeType type = TaskAssigneeType.Unknown;
            if (id == 0) {
                type = TaskAssigneeType.Employee;
            }
            else if (id == 1) {
                type = TaskAssigneeType.Login;
            }
            else if (id == 2) {
                type = TaskAssigneeType.Team;
            }
            else if (id == 3) {
                type = TaskAssigneeType.UserGroup;
            }
            return type;
        }

        public int getId() {
            return this._id;
        }
    }

    private TaskAssigneeType _type = TaskAssigneeType.Unknown;
    private long _id = -1;
    private String _name = "";
}
