/*
 * Holds an order type (id and name) stored in a local SQLite table, plus question associations
 * that are built only from JSON. inflateJSON sets the id first and then creates one
 * QuestionAssociation per object in the QuestionCategories array, each tagged with that id. The
 * associations live in a public vector and are not written by this class's insert.
 */
package com.bradetia.IServiceBridge.data.entity;

import com.bradetia.IServiceBridge.data.Endesc;
import com.bradetia.IServiceBridge.data.IEntity;
import com.bradetia.IServiceBridge.iservice.ICursor;
import com.bradetia.IServiceBridge.iservice.IStatement;
import com.bradetia.sb.helpers.JSONHelper;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrderType extends IEntity
{

    private long OrderTypeId;
    private String OrderTypeName;
    /**
     * Initialized at declaration, so it already exists when a constructor calls inflateJSON and
     * adds to it; cursor-built objects leave it empty.
     */
    public Vector QuestionAssociations = new Vector();

    public static String DB_TABLE_NAME = "OrderType";
    /**
     * Neither column is a key, so repeated ids are stored as separate rows.
     */
    public static Endesc col_OrderTypeId = new Endesc(0, "OrderTypeId", "INTEGER");
    public static Endesc col_OrderTypeName = new Endesc(1, "OrderTypeName", "TEXT");

    public static String DB_TABLE_SCHEMA()
    {
        return "CREATE TABLE IF NOT EXISTS '" + DB_TABLE_NAME + "' ( " + " '" + col_OrderTypeId.name + "' " + col_OrderTypeId.attr + "," + "'" + col_OrderTypeName.name + "' " + col_OrderTypeName.attr + " )";
    }

    public OrderType(ICursor cursor)
    {
        inflateFromCursor(cursor);
    }

    public OrderType(JSONObject row)
    {
        inflateJSON(row);
    }

    public OrderType(boolean temp)
    {
    }

    public String GetPrepareInsertSQL()
    {
        return getPrepareInsertSQL();
    }

    public static String getPrepareInsertSQL()
    {
        return "INSERT INTO " + DB_TABLE_NAME + "(" + col_OrderTypeId.name + "," + col_OrderTypeName.name + ") VALUES (?,?)";
    }

    public void bindInsertStatement(IStatement statement)
    {
        try
        {
            // The id is bound as a long at position 1 and the name at position 2, matching
            // getPrepareInsertSQL.
            statement.bindLong(1, getOrderTypeId());
            statement.bind(2, getOrderTypeName());
        } catch (Exception e) { e.printStackTrace(); }
    }

    public void inflateFromCursor(ICursor cursor)
    {
        try
        {
            setOrderTypeId(cursor.getLong(col_OrderTypeId.idx));
            setOrderTypeName(cursor.getString(col_OrderTypeName.idx));
        } catch (Exception e) { e.printStackTrace(); }
    }

    public void inflateJSON(JSONObject row)
    {
        // The id must be set before the loop below, since each association is built with
        // getOrderTypeId(); a missing id becomes 0.
        setOrderTypeId(row.optLong("OrderTypeId"));
        setOrderTypeName(JSONHelper.getOptionalStringValue(row, "OrderTypeName"));
        // A missing or non-array QuestionCategories leaves the vector unchanged; entries that are
        // not objects are skipped, so three entries with one string among them give two
        // associations.
        JSONArray qc = row.optJSONArray("QuestionCategories");
        if (qc != null)
        {
            for (int i = 0; i < qc.length(); i++)
            {
                JSONObject val = qc.optJSONObject(i);
                if (val != null)
                {
                    QuestionAssociation qas = new QuestionAssociation(val, this.getOrderTypeId(), 1);
                    QuestionAssociations.addElement(qas);
                }
            }
        }
    }

    public static String getClearSQL()
    {
        return "DELETE FROM " + DB_TABLE_NAME;
    }

    public static String getCountSQL()
    {
        return "SELECT COUNT(*) as qq FROM " + DB_TABLE_NAME;
    }

    public static String getSelectSQL() { return "SELECT * FROM " + DB_TABLE_NAME; }

    public String getDeleteSQL()
    {
        return "";
    }

    public long getOrderTypeId()
    {
        return OrderTypeId;
    }

    public void setOrderTypeId(long orderTypeId)
    {
        OrderTypeId = orderTypeId;
    }

    public String getOrderTypeName()
    {
        return OrderTypeName;
    }

    public void setOrderTypeName(String orderTypeName)
    {
        OrderTypeName = orderTypeName;
    }
}
