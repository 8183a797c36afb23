/*
 * Builds a SELECT over the location table from at most one of three conditions, plus an optional
 * ORDER BY. The conditions are a text filter on address lines and city, a location id, or a
 * customer id. Later checks overwrite earlier ones, so a customer id wins over a location id, and
 * a location id wins over the filter.
 */
package com.bradetia.IServiceBridge.data.object;

import com.bradetia.DebugVars;
import com.bradetia.IServiceBridge.data.entity.CeoLocation;
import com.bradetia.IServiceBridge.utils.StringUtilis;

public class CeoLocationDBParam {

    private String orderBy = null;

    public String getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    public String getSelectSQL() {
        String strRead = "SELECT * FROM " + CeoLocation.DB_TABLE_NAME;
        String strWhere = "";
        if (!StringUtilis.strIsEmpty(filter)) {
            // Quotes become spaces before the text sits inside "%...%" LIKE literals, and the
            // cleaned value replaces the field.
            filter = filter.replace('"', ' ');
            filter = filter.replace('\'', ' ');

            strWhere = " WHERE (" + CeoLocation.col_address1.name + " LIKE \"%" + filter + "%\"  OR " + CeoLocation.col_address2.name + " LIKE \"%" + filter + "%\"  OR " + CeoLocation.col_address3.name + " LIKE \"%" + filter + "%\" OR " + CeoLocation.col_city.name + " LIKE \"%" + filter + "%\")";
            // On staging builds a filter of exactly ... empties the WHERE clause and lists every
            // location.
            if (DebugVars.isStaging())
            {
                if (filter.equals("..."))
                    strWhere = "  ";
            }


        }
        if (idSet)
            strWhere = " WHERE (" + CeoLocation.col_LocationID.name + " =" + this.getId() + ")";
        // Checked last, so with setId(5) and setCid(9) both called the query filters only on
        // customer id 9.
        if (cidSet)
            strWhere = " WHERE (" + CeoLocation.col_CustomerID.name + " =" + this.getCid() + ")";
        String order = "";
        if (!StringUtilis.strIsEmpty(this.orderBy)) {
            order = " ORDER BY " + this.orderBy;
        }
        return strRead + " " + strWhere + " " + order;
    }

    private String filter = "";

    public void setFilter(String filter) {
        this.filter = filter;
    }

    public String getFilter() {
        return filter;
    }

    private long id = -1;
    boolean idSet = false;

    public void setId(long id) {
        this.id = id;
        this.idSet = true;
    }

    public long getId() {
        return id;
    }

    private long cid = -1;
    boolean cidSet = false;

    public long getCid() {
        return cid;
    }

    public void setCid(long cid) {
        this.cid = cid;
        this.cidSet = true;
    }
}
