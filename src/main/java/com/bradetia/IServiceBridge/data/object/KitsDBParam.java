/*
 * Builds a SELECT over the kit table from whichever criteria were set: a text filter, an exact
 * serial or an id, plus an optional sort column applied case-insensitively. Each later criterion
 * replaces the WHERE clause built by an earlier one instead of adding to it, so an id wins over an
 * exact serial, which wins over the filter.
 */
package com.bradetia.IServiceBridge.data.object;

import com.bradetia.DebugVars;
import com.bradetia.IServiceBridge.data.entity.Kit;
import com.bradetia.IServiceBridge.utils.StringUtilis;
import com.bradetia.sb.helpers.StringHelper;

public class KitsDBParam {
    private String _exactSerial;
    private String orderBy = null;
    private String filter = "";
    private int id = -1;
    boolean idSet = false;

    /**
     * Example: setFilter("ab'c") then getSelectSQL() matches kit number or name containing "ab c",
     * ignoring case; a later setId(4) on the same object makes the clause match only id 4.
     */
    public String getSelectSQL() {
        String rez = "SELECT * FROM " + Kit.DB_TABLE_NAME;
        String where = "";

        if (StringUtilis.strIsEmpty(filter) == false) {
            // Quotes become spaces so the filter does not end the double-quoted LIKE literal
            // early; the field itself is overwritten, so getFilter() afterwards returns the
            // changed text.
            filter = filter.replace('"', ' ');
            filter = filter.replace('\'', ' ');
            where = " WHERE (" + Kit.col_KitNumber.name + " LIKE \"%" + filter + "%\" COLLATE NOCASE OR ";
            where += Kit.col_KitName.name + " LIKE \"%" + filter + "%\" COLLATE NOCASE)";

            // In staging builds a filter equal to that exact literal blanks the clause, so every
            // kit row is returned.
            if (DebugVars.isStaging() && filter.equals("...")) {
                where = "  ";
            }
        }
        if (StringHelper.isNotEmpty(_exactSerial)) {
            // single quotes are doubled so the serial stays inside the SQL literal
            where = " WHERE " + Kit.col_KitNumber.name + "='" + _exactSerial.replace("'", "''") + "' COLLATE NOCASE";
        }
        rez += " ";
        // The idSet flag, not the default id of -1, decides whether the id condition is used; only
        // setId sets it.
        if (idSet) {
            where = " WHERE (" + Kit.col_KitID.name + " =" + this.getId() + ")";
        }
        where += " ";
        where += ( StringUtilis.strIsEmpty(this.orderBy)==false ) ? " ORDER BY " + this.orderBy + " COLLATE NOCASE" : "";
        rez += where;

        return rez;
    }

    public String getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }

    public String getFilter() {
        return filter;
    }

    public void setId(int id) {
        this.id = id;
        idSet = true;
    }

    public int getId()
    {
        return id;
    }

    public void setExactSerial(String exactSerial) {
        _exactSerial = exactSerial;
    }
}
