/*
 * Wraps a single long id, set either directly or from column 0 of a cursor. If the cursor read
 * fails, the stack trace is printed and the id keeps its current value.
 */
package com.bradetia.IServiceBridge.data;

import com.bradetia.IServiceBridge.iservice.ICursor;

public class EntityId {
	public EntityId(ICursor cursor)
	{
		inflateFromCursor(cursor);
	}
	
	public EntityId(long storeID)
	{
		setId(storeID);
	}
	
	private long Id;
	
	public void inflateFromCursor(ICursor cursor)
	{
		try{
            this.setId(cursor.getLong(0));
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	public long getId() {
		return Id;
	}

	public void setId(long id) {
		Id = id;
	}
}
