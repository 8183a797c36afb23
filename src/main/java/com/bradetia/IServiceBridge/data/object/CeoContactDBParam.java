/*
 * Builds a SELECT over the contact table. The query is filtered by contact id, by location id, by
 * both joined with and, or by neither. Each condition applies only after its setter has run, so
 * the -1 defaults never reach the SQL.
 */
package com.bradetia.IServiceBridge.data.object;

import com.bradetia.IServiceBridge.data.entity.CeoContact;

public class CeoContactDBParam {

	private long id = -1;
	boolean idSet = false;

	public String getSelectSQL()
	{
		String strRead = "SELECT * FROM " + CeoContact.DB_TABLE_NAME;
		String strWhere = "";
		// WHERE is added only when at least one setter ran; with neither, every contact row is
		// selected.
		if (idSet || _isLocationIdSet)
			strWhere += " WHERE ";
		if (idSet)
			strWhere += CeoContact.col_ContactID.name + " = " + getId();
		if (_isLocationIdSet)
		{
			if (idSet)
				strWhere += " and ";
			strWhere += CeoContact.col_LocationID.name + " = " + _locationId;
		}
		return strRead + " " + strWhere + " ";
	}

	public void setId(long id) {
		this.id = id;
		this.idSet = true;
	}

	public long getId() {
		return id;
	}

	private long _locationId = -1;
	private boolean _isLocationIdSet = false;

	public void setLocationId(long locationId)
	{
		_isLocationIdSet = true;
		_locationId = locationId;
	}
	public long getLocationId() {
		return _locationId;
	}

}
