/*
 * Builds a SELECT over the FormsDataH table from three optional settings: a text filter, a header
 * id and a sort clause. The filter matches FID or Name by substring. When an id is set, it
 * replaces that WHERE clause entirely, and ORDER BY is added only for a non-empty orderBy.
 */
package com.bradetia.IServiceBridge.data.object;

import com.bradetia.DebugVars;
import com.bradetia.IServiceBridge.data.entity.FormsDataH;
import com.bradetia.IServiceBridge.utils.StringUtilis;

public class FormsDataHDBParam  {
    
    private String orderBy = null;
    private String filter = "";
    private int id = -1;
    boolean idSet = false;
    
    
    public String getSelectSQL() {
        String sql = "SELECT * FROM " + FormsDataH.DB_TABLE_NAME;
        
        String StrWhere = "";
        String StrOrder = "";
        
        // The quote-stripped text is written back into the filter field, so getFilter afterwards
        // returns it with spaces where the quotes were. When the DebugVars DEBUG flag is on, the
        // filter "..." drops the WHERE clause and selects every row.
        if( !StringUtilis.strIsEmpty(filter) ){
            // quotes are blanked out so the filter cannot break out of the LIKE literal
            filter = filter.replace( '"', ' ');
            filter = filter.replace( '\'', ' ');
            StrWhere = " WHERE (" + FormsDataH.col_FID.name + " LIKE \"%"  + filter + "%\" " + " OR " + FormsDataH.col_Name.name + " LIKE \"%"  + filter + "%\")";
            if( DebugVars.i().DEBUG && filter.equals( "...") ){
                StrWhere= "  ";
            }
        }
         
        // Checked after the filter, so setId overrides it: with filter "pump" and setId(7), only
        // HID =7 is used.
        if ( idSet ){
            StrWhere = " WHERE " + "(" + FormsDataH.col_HID.name + " =" + this.getId() + ")";
        }

        // orderBy is inserted exactly as given after ORDER BY; null and empty both leave the
        // result unsorted.
        if( !StringUtilis.strIsEmpty(orderBy) ){
            StrOrder = " ORDER BY " + orderBy;
        }
         
        sql = sql + " " + StrWhere + " " + StrOrder;
        
        return sql;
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
                
    public void setId(int _id) {
        this.id = _id;
        this.idSet = true;
    }

    public int getId() {
        return id;
    }
    
}
