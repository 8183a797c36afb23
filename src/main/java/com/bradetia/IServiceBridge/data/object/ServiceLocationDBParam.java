/*
 * Builds a SELECT over the service location table, ordered by district, sales tax and store. The
 * rows are restricted either to one location id or to active locations.
 */
package com.bradetia.IServiceBridge.data.object;

import com.bradetia.IServiceBridge.data.entity.ServiceLocation;

public class ServiceLocationDBParam
{
	private long LocationId =-1;
	public String getSelectSQL()
	{
		String querySelect = "SELECT * FROM " + ServiceLocation.DB_TABLE_NAME;
		
		String queryOrderBy = " ORDER BY " + ServiceLocation.col_District.name + ", " + ServiceLocation.col_SalesTax.name + ", " + ServiceLocation.col_Store.name;
		
		// Once setLocationId is called, the Active filter is dropped, so an inactive location is
		// still returned. For example, setLocationId(7) yields WHERE (<id column> = 7).
		String queryWhere = LocationIdSet ? " WHERE (" + ServiceLocation.col_LocationID.name + " = " + getLocationId() + ")" : " WHERE (" + ServiceLocation.col_Active.name + " = 1)";
		
		String selectSQL = querySelect + " " + queryWhere + " " + queryOrderBy;
		return selectSQL;
	}
	public void setLocationId(long locationId) {
		LocationId = locationId;
		LocationIdSet=true;
	}
	/**
	 * Initialised along with the other fields before any setter can run, even though it is
	 * declared after setLocationId.
	 */
	private boolean LocationIdSet=false;
	public long getLocationId() {
		return LocationId;
	}
}
