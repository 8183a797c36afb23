/*
 * Builds a SELECT over services left-joined to kit item rows, choosing one WHERE clause from
 * several optional criteria and adding an optional ORDER BY. Callers set criteria through the
 * setters and then call getSelectSQL. When several are set, the kit id list wins over the single
 * kit id, which wins over the service id, then the exact serial, then the text filter. Before they
 * go into the SQL text, kit ids are parsed as numbers, the serial has single quotes doubled, the
 * filter has quotes blanked, and ORDER BY names are quoted as identifiers.
 */
package com.bradetia.IServiceBridge.data.object;

import com.bradetia.DebugVars;
import com.bradetia.IServiceBridge.data.entity.KitItem;
import com.bradetia.IServiceBridge.data.entity.Service;
import com.bradetia.IServiceBridge.utils.StringUtilis;
import com.bradetia.sb.helpers.StringHelper;

public class ServicesDBParam {

	/**
	 * Null or empty means no ORDER BY clause; otherwise it holds a comma list of column names,
	 * optionally dotted such as s.itemName.
	 */
	private String orderBy = null;

	private String filter = "";

	private int id = -1;
	/**
	 * Each *Set flag is raised by its setter and never cleared, so a criterion stays in force for
	 * the object's lifetime.
	 */
	boolean idSet = false;

	private int kitId = -1;
	boolean kitIdSet = false;

	private String kitIds = "-1";
	boolean kitIdsSet = false;
	/**
	 * When null or empty, the text filter is used instead.
	 */
	private String _exactSerial;

	/**
	 * Builds the query for services joined with their kit item data,
	 * filtered by kit ids, id, exact serial or a search filter.
	 */
	public String getSelectSQL() {
		// Only the four kit item columns are added to s.*; when no kit criterion is set, they come
		// back NULL on every row.
		String querySelect = "SELECT s.* ,ki."
				+ KitItem.col_qtyPerKit.name					+",ki."
				+ KitItem.col_kitPrice.name						+",ki."
				+ KitItem.col_kitLinkID.name					+",ki."
				+ KitItem.col_kitID.name		+ " FROM "
				+ Service.DB_TABLE_NAME			+" s "
				+" LEFT JOIN "
				+ KitItem.DB_TABLE_NAME		+ " ki "
				+" on ki." + KitItem.col_serviceID.name+"=s."
				+ Service.col_ID.name	
				+ (( kitIdSet || kitIdsSet)?  /* without a kit id the join matches no kit rows */
						""
						:" and s."+Service.col_ID.name+"=-999");
		String queryWhere = "";
				
				
		// The cleaned value is written back into the field, so getFilter afterwards returns it
		// with quotes turned into spaces. For example, ab"c becomes ab c and matches LIKE "%ab c%"
		// on serial number or item name, ignoring case.
		if (!StringUtilis.strIsEmpty(filter)) {
			filter = filter.replace('\"', ' ');
			filter = filter.replace('\'', ' ');
			queryWhere = " WHERE ("
					+ Service.col_serialNumber.name	+ " LIKE \"%"
					+ this.getFilter() + "%\" COLLATE NOCASE OR "
					+ Service.col_itemName.name	+ " LIKE \"%"
					+ this.getFilter() + "%\" COLLATE NOCASE)";
			// On staging builds, the filter "..." clears this clause, so no filter condition
			// applies unless a higher-priority criterion is set.
			if(DebugVars.isStaging() && filter.equals("...")){
				queryWhere="  ";
			}
		}
		String _querySerSer="";
		// An exact serial overrides the LIKE filter, and single quotes are doubled, so O'Neil
		// becomes 'O''Neil'.
		if(StringHelper.isNotEmpty(_exactSerial)){
			_querySerSer=" WHERE "+Service.col_serialNumber.name	+ "='"
					+ _exactSerial.replace("'", "''") + "' COLLATE NOCASE";
		}else{
			_querySerSer = queryWhere;
		}
		// Each later step falls back to the previous choice. The order of precedence is kit ids,
		// then kit id, then id, then serial or filter.
		String _queryId = idSet ? " WHERE (" + Service.col_ID.name + " ="
				+ this.getId() + ")" : _querySerSer;
				
		String _queryKId = kitIdSet ? " WHERE (ki."
				+ KitItem.col_kitID.name + "="
				+ this.getKitId() + ")" : _queryId;
				
		// For example, setKitIds("3, ,5") yields IN (3,5).
		String _queryKIds = kitIdsSet ? " WHERE (ki."
				+ KitItem.col_kitID.name + " IN ("
				+ toIdList(this.getKitIds()) + ") )" : _queryKId;
				
				
		// With no criterion set, _queryKIds is "" and the query has no WHERE at all.
		String querySelect1 = querySelect+""
				+" "+ _queryKIds+" "
				+(StringUtilis.strIsEmpty(orderBy)?"" : " ORDER BY "+quoteIdentifiers(orderBy)+" COLLATE NOCASE");
				
		String selectSQL = querySelect1;
		return selectSQL;
	}

	/**
	 * Rebuilds the id list from parsed longs, so blank entries are skipped. A non-numeric entry
	 * makes Long.parseLong throw NumberFormatException out of getSelectSQL. Null gives NULL, so IN
	 * (NULL) matches no row.
	 */
	private static String toIdList(String ids) {
		if (ids == null) {
			return "NULL";
		}
		StringBuilder sb = new StringBuilder();
		for (String part : ids.split(",")) {
			String trimmed = part.trim();
			if (trimmed.length() == 0) {
				continue;
			}
			if (sb.length() > 0) {
				sb.append(',');
			}
			sb.append(Long.parseLong(trimmed));
		}
		return sb.toString();
	}

	/**
	 * Splits on commas and dots and wraps each part in double quotes, doubling any embedded quote;
	 * for example, "s.name, id" becomes "s"."name", "id".
	 */
	private static String quoteIdentifiers(String names) {
		StringBuilder sb = new StringBuilder();
		for (String name : names.split(",")) {
			if (sb.length() > 0) {
				sb.append(", ");
			}
			String[] parts = name.trim().split("\\.");
			for (int i = 0; i < parts.length; i++) {
				if (i > 0) {
					sb.append('.');
				}
				sb.append('"').append(parts[i].trim().replace("\"", "\"\"")).append('"');
			}
		}
		return sb.toString();
	}

	public String getOrderBy() {
		return orderBy;
	}

	public void setOrderBy(String orderBy) {
		this.orderBy = orderBy;
	}

	public void setFilter(String strFilter) {
		this.filter = strFilter;
	}

	public String getFilter() {
		return filter;
	}

	public void setId(int id) {
		this.id = id;
		idSet = true;
	}

	public int getId() {
		return id;
	}

	public void setKitId(int kitId) {
		this.kitId = kitId;
		this.kitIdSet = true;
	}

	public int getKitId() {
		return kitId;
	}

	/**
	 * Takes a comma-separated string of numeric ids, which toIdList parses when the query is
	 * built.
	 */
	public void setKitIds(String kitIdss) {
		this.kitIds = kitIdss;
		this.kitIdsSet = true;
	}

	public String getKitIds() {
		return kitIds;
	}
	/**
	 * Unlike the other setters, this one raises no flag; a null or empty serial simply leaves the
	 * filter in charge.
	 */
	public void setExactSerial(String serial) {
		_exactSerial=serial;
		
	}
}
