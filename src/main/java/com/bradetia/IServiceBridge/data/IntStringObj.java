/*
 * Pairs a long with a string, set either directly or from the first two cursor columns, the long
 * from 0 and the string from 1.
 */
package com.bradetia.IServiceBridge.data;

import com.bradetia.IServiceBridge.iservice.ICursor;

public class IntStringObj{
	public long IntVal;
	public String StrVal;
	
	public IntStringObj()
	{
		IntVal = 0L;
		StrVal = "";
	}
	
	public IntStringObj(int intV,String strV)
	{
		IntVal = intV;
		StrVal = strV;
	}
	
	/**
	 * With this constructor the fields start as 0 and null rather than the "" set by the no-arg
	 * constructor. They stay that way if the cursor read fails.
	 */
	public IntStringObj(ICursor cursor)
	{
		inflateFromCursor(cursor);
	}
	
	public void inflateFromCursor(ICursor cursor)
	{
		try{
            IntVal = cursor.getLong(0);
            StrVal = cursor.getString(1);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
}
