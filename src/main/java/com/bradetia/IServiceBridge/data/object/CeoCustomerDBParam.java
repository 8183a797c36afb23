/*
 * Builds a SELECT over the customer table, aliased C, with a WHERE clause from an id, a free-text
 * filter, or nothing, plus an optional ORDER BY. The filter matches first, last or company name.
 * It also matches any customer with a location whose name, address lines, city, state or postal
 * code contains the text.
 */
package com.bradetia.IServiceBridge.data.object;

import com.bradetia.DebugVars;
import com.bradetia.IServiceBridge.data.entity.CeoCustomer;
import com.bradetia.IServiceBridge.data.entity.CeoLocation;
import com.bradetia.IServiceBridge.utils.StringUtilis;

public class CeoCustomerDBParam {

    private String orderBy = null;

    public String getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }


    public String getSelectSQL() {
        String strRead = "SELECT * FROM " + CeoCustomer.DB_TABLE_NAME + " as C ";
        String strWhere = "";
        if (!StringUtilis.strIsEmpty(filter)) {
            // Double and single quotes become spaces before the text is placed inside "%...%" LIKE
            // literals, so O'Brien searches for O Brien. The cleaned value is written back to the
            // field, so getFilter returns it afterwards.
            filter = filter.replace('"', ' ');
            filter = filter.replace('\'', ' ');

            strWhere = " WHERE (C." + CeoCustomer.col_FirstName.name + " LIKE \"%" + filter + "%\"  OR C." + CeoCustomer.col_LastName.name + " LIKE \"%" + filter + "%\"  OR C." + CeoCustomer.col_CompanyName.name + " LIKE \"%" + filter + "%\") " +
                    "OR C." + CeoCustomer.col_CustomerID.name + " IN (SELECT L." + CeoLocation.col_CustomerID.name + " FROM " + CeoLocation.DB_TABLE_NAME + " as L  WHERE (L." + CeoLocation.col_locationName.name + " LIKE \"%" + filter + "%\"  " +
                    "OR L." + CeoLocation.col_address1.name + " LIKE \"%" + filter + "%\"  OR L." + CeoLocation.col_address2.name + " LIKE \"%" + filter + "%\" OR L." + CeoLocation.col_address3.name + " LIKE \"%" + filter + "%\" OR L." + CeoLocation.col_city.name + " LIKE \"%" + filter + "%\" " +
                    "OR L." + CeoLocation.col_stateOrProvince.name + " LIKE \"%" + filter + "%\" OR L." + CeoLocation.col_postalCode.name + " LIKE \"%" + filter + "%\"))";
            // On staging builds a filter of exactly ... blanks the WHERE clause, so every customer
            // is listed, still capped by the LIMIT below.
            if (DebugVars.isStaging())
            {
                if (filter.equals("..."))
                    strWhere = "  ";
            }


        }
        // An id set through setId replaces any filter clause, but a non-empty filter still adds
        // the LIMIT.
        if (idSet)
            strWhere = " WHERE (C." + CeoCustomer.col_CustomerID.name + " =" + this.getId() + ")";
        String order = "";
        if (!StringUtilis.strIsEmpty(this.orderBy)) {
            order = " ORDER BY " + this.orderBy;
        }
        String ret = strRead + " " + strWhere + " " + order;
        // Filtered searches return at most 100 rows starting at offset 0.
        if (!StringUtilis.strIsEmpty(filter))
            ret += " LIMIT 0,100";
        return ret;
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
}
