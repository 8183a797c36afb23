/*
 * Extends the entity contract with what update, delete and id-selection code needs: an id, the SQL
 * for those operations, an update binder and details of the last change.
 */
package com.bradetia.IServiceBridge.data;

import com.bradetia.IServiceBridge.iservice.IStatement;

public abstract class IEntityUD extends IEntity
{
	public abstract long GetId();
	
	public abstract String GetPrepareUpdateSQL();
	
	public abstract String GetDeleteSQL();

	public abstract String GetSelectIdsSQL(String strWhere);

	public abstract void BindUpdateStatement(IStatement st, IEntityUD obj);

	/**
	 * @return returns the last change as a long value
	 */
	public abstract long getLastChangeMs();

	public abstract String getLastChangeType();

	public abstract long getEntityId();
}
