/*
 * Base for table-backed entities. Subclasses supply the insert SQL, the statement binding and the
 * JSON loading, while the base reads the optional rowid column into a nullable id. SyncStatus maps
 * sync states to integer codes and back.
 */
package com.bradetia.IServiceBridge.data;

import com.bradetia.IServiceBridge.iservice.ICursor;
import com.bradetia.IServiceBridge.iservice.IStatement;

import org.json.JSONObject;

public abstract class IEntity
{
	public static final String ENTITY_ID_COLUMN_NAME = "rowid";
	/**
	 * The id stays null until it is set or read from a cursor that has a rowid column.
	 */
	private Long _entityId = null;
	public Long getDBEntityId()
	{
		return _entityId;
	}
	
	public void setDBEntityId(Long entityId)
	{
		_entityId = entityId;
	}

	public abstract void inflateJSON(JSONObject jsonObject);

	public IEntity()
	{

	}

	public abstract String GetPrepareInsertSQL();
        
	public abstract void bindInsertStatement(IStatement st);
	
	public void inflateFromCursor(ICursor cursor)
	{
		try{
			int rowIdIdx = cursor.getColumnIndex(ENTITY_ID_COLUMN_NAME);
			// A result of -1 means the cursor has no rowid column, so the id is left unchanged.
			if(rowIdIdx != -1)
				setDBEntityId(cursor.getLong(rowIdIdx));
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	public enum SyncStatus
	{
		Created(0),
		Submited(1),
		Synced(2);

		SyncStatus(int id)
		{
			_id = id;
		}
		
		private int _id = 0;
				
		public int getId()
		{
			return _id;
		}

		public static SyncStatus fromId(int id)
		{
			SyncStatus status;
			switch(id)
			{
			    case 0:
			    	status = SyncStatus.Created;
			    	break;
	
			    case 1:
			    	status = SyncStatus.Submited;
			    	break;
		    	
			    case 2:
			    	status = SyncStatus.Synced;
			    	break;
		    	
			    // Unknown codes, for example 7, fall back to Created.
			    default:
			    	status = SyncStatus.Created;
			}
			
			return status;
		}
	}
}
