/*
 * Builds the product SELECT, left-joined to kit items so each row can carry the quantity, price,
 * link id and kit id of a kit it belongs to. Criteria are applied in a fixed order, and each later
 * one that is set replaces the WHERE clause instead of adding to it: text filter, then exact
 * serial or plain serial, then product id, then one kit id, then a list of kit ids, which wins
 * over all. The optional sort column is appended last with case-insensitive collation.
 */
package com.bradetia.IServiceBridge.data.object;

import com.bradetia.DebugVars;
import com.bradetia.IServiceBridge.data.entity.KitItem;
import com.bradetia.IServiceBridge.data.entity.Product;
import com.bradetia.IServiceBridge.utils.StringUtilis;
import com.bradetia.SysLog;
import com.bradetia.sb.helpers.StringHelper;

public class ProductsDBParam {
    private String _exactSerial;
	private String orderBy = null;
	private String filter = "";	
	private String serial = "";
	private int id = -1;
	boolean idSet = false;	
	private int kitId = -1;
	boolean kitIdSet = false;
	/**
	 * Defaults to "-1" and is used only after setKitIds has set kitIdsSet.
	 */
	private String kitIds = "-1";
	boolean kitIdsSet = false;	
		
	public String getSelectSQL()
	{															
		String rez = "SELECT p.* " + 
		",ki." + KitItem.col_qtyPerKit.name +
		",ki." + KitItem.col_kitPrice.name +
		",ki." + KitItem.col_kitLinkID.name +
		",ki." + KitItem.col_kitID.name +
		" FROM " + Product.DB_TABLE_NAME + " p " +
		" LEFT JOIN " + KitItem.DB_TABLE_NAME + " ki " +  
		" on ki." + KitItem.col_productID.name + "=p." + Product.col_ID.name +		
		(!kitIdSet && !kitIdsSet ? " and p." + Product.col_ID.name + "=-999" : "") +
		"";
		String where = "";

		if (StringUtilis.strIsEmpty(getFilter()) == false)
		{
			// Quotes become spaces in the stored field so the filter does not end the LIKE
			// literal; getFilter() afterwards returns the changed text.
			filter = filter.replace('"', ' ');
            filter = filter.replace('\'', ' ');
			where = " WHERE (" + Product.col_serialNumber.name + " LIKE \"%" + getFilter() + "%\" COLLATE NOCASE OR ";
			where += Product.col_itemName.name + " LIKE \"%" + getFilter() + "%\" COLLATE NOCASE)";

            if (DebugVars.isStaging() && getFilter().equals("...")) {
                where = "  ";
            }
		}        
        // An exact serial takes precedence over the serial field; the serial branch matches serial
        // number or item name exactly, ignoring case, with double quotes doubled.
        if (StringHelper.isNotEmpty(_exactSerial)) {
            // quotes are doubled so the serial stays inside the SQL literal
            where = " WHERE " + Product.col_serialNumber.name + "='" + _exactSerial.replace("'", "''") + "' COLLATE NOCASE";
        } else if (StringUtilis.strIsEmptyOrWhiteSpace(getSerial()) == false)
		{				
			String quotedSerial = getSerial().replace("\"", "\"\"");
			where = " WHERE " + Product.col_serialNumber.name + " = \"" + quotedSerial + "\" COLLATE NOCASE OR "
			+ Product.col_itemName.name + " = \"" + quotedSerial + "\" COLLATE NOCASE";
			if( DebugVars.isStaging() ) SysLog.print(where);
		}
		where = (idSet) ? " WHERE (" + Product.col_ID.name + " =" + this.getId() + ")" : where;
		where = (kitIdSet) ? " WHERE (ki." + KitItem.col_kitID.name + "=" + this.getKitId() + ")" : where;
		where = (kitIdsSet) ? " WHERE (ki." + KitItem.col_kitID.name + " IN (" + numericIdList(getKitIds()) + ") )" : where;
		// Example: setSerial("A1") then setKitId(9) leaves only the kit id condition, because
		// kitIdSet is applied after the serial clause.
		String shortRez = rez + " " + (where) + " " + ( StringUtilis.strIsEmpty(this.orderBy)==false ? " ORDER BY " + this.orderBy + " COLLATE NOCASE" : "");		
		
		if (DebugVars.isStaging()) SysLog.print(shortRez);
		return shortRez;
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
	/**
	 * Returns the serial when the filter is empty or whitespace, otherwise the filter.
	 */
	public String getFilterOrSerial() {
		if (StringUtilis.strIsEmptyOrWhiteSpace(getFilter()))
			return getSerial();
		else 
			return getFilter();
	}
	
	public void setId(int id) {
		this.id = id;
		idSet = true;
	}

	public int getId()
	{
		return id;
	}
	
	public void setKitId(int id) {
		this.kitId = id;
		kitIdSet = true;
	}

	public int getKitId()
	{
		return kitId;
	}
	
	public String getSerial() {
		return serial;
	}

	public void setSerial(String serial) {
		this.serial = serial;
	}
	
	public void setKitIds(String kitIds) {
		this.kitIds = kitIds;
		kitIdsSet = true;
	}
	
	public String getKitIds()
	{
		return kitIds;
	}

	/**
	 * Keeps only the comma-separated entries that parse as longs after trimming. Example: "3, x,7"
	 * gives "3,7", while null or "x" gives "-1", so the IN list is never empty.
	 */
	private static String numericIdList(String ids) {
		StringBuilder sb = new StringBuilder();
		if (ids != null) {
			for (String part : ids.split(",")) {
				try {
					long value = Long.parseLong(part.trim());
					if (sb.length() > 0) sb.append(',');
					sb.append(value);
				} catch (NumberFormatException e) {
					// entries that are not numeric ids are left out of the list
				}
			}
		}
		return sb.length() > 0 ? sb.toString() : "-1";
	}

    public void setExactSerial(String serial) {
        _exactSerial = serial;
    }
}
