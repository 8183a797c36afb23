/*
 * Binder holds one positional parameter value and a type code, and bindStatment uses that code to
 * pick the matching bind overload on an IStatement. The constructors store whatever type code the
 * caller passes, while the static from* factories set the code themselves. Any exception during
 * binding is caught and logged with the statement's SQL text, so it never reaches the caller.
 */
package com.bradetia.IServiceBridge.data;

import com.bradetia.IServiceBridge.iservice.IStatement;
import com.bradetia.SysLog;

public class Binder
{
	/**
	 * bindStatment reads only these codes to decide how to cast value, so a code must match the
	 * runtime class of value: _int and _Int need an Integer, _Long a Long, and _double and _Double
	 * a Double.
	 */
	public static class BindValueTypes
	{
		public static final int _int = 0; 
		public static final int _String = 1; 
		public static final int _Double = 2;
		public static final int _double = 3; 
		public static final int _Int = 4; 
		public static final int _Long = 5; 
		public static final int Null = 6;
	}
	
	private Binder()
	{
	
	}
	
	/**
	 * The type code is stored without being checked against the value. For example, new Binder(1,
	 * 5, _Long) stores an Integer under _Long, so the Long cast in bindStatment fails and is
	 * logged.
	 */
	public Binder(int bindPlace, int binderValue, int valueType)
	{
		place = bindPlace;
		value = new Integer(binderValue);
		this.valueType = valueType;
	}
	
	public Binder(int bindPlace, String binderValue, int valueType)
	{
		place = bindPlace;
		value = binderValue;
		this.valueType = valueType;
	}
	
	public Binder(int bindPlace, Double binderValue, int valueType)
	{
		place = bindPlace;
		value = binderValue;
		this.valueType = valueType;
	}
	
	public Binder(int bindPlace, double binderValue, int valueType)
	{
		place = bindPlace;
		value = new Double(binderValue);
		this.valueType = valueType;
	}
	
	public Binder(int bindPlace, Integer binderValue, int valueType)
	{
		place = bindPlace;
		value = binderValue;
		this.valueType = valueType;
	}
	
	public int place = 0;
	
	public Object value = null;
	
	public int valueType = 0;
	
	/**
	 * A boolean is stored as Integer 1 or 0 under _int, so true binds as 1.
	 */
	public static Binder fromBoolean(int bindPlace, boolean value)
	{
		Binder binder = new Binder();
		
		binder.place = bindPlace;
		int integerValue = 0;
		if(value)
			integerValue = 1;
			
		binder.value = integerValue;
		binder.valueType = BindValueTypes._int;
		
		return binder;
	}
	
	/**
	 * The declared return type is Object, so callers must cast the result to Binder.
	 */
	public static Object fromInteger(int bindPlace, int value)
	{
		Binder binder = new Binder();
		
		binder.place = bindPlace;
		binder.value = value;
		binder.valueType = BindValueTypes._int;
		
		return binder;
	}
	
	public static Binder fromLong(int bindPlace, long value)
	{
		Binder binder = new Binder();
		
		binder.place = bindPlace;
		// Autoboxing stores a Long here, which is what the _Long branch casts to.
		binder.value = value;
		binder.valueType = BindValueTypes._Long;
		
		return binder;
	}
	
	public static Binder fromDouble(int bindPlace, double value)
	{
		Binder binder = new Binder();
		
		binder.place = bindPlace;
		binder.value = value;
		binder.valueType = BindValueTypes._double;
		
		return binder;
	}
	
	/**
	 * The value stays null, because the Null branch uses only place.
	 */
	public static Binder fromNull(int bindPlace)
	{
		Binder binder = new Binder();
		
		binder.place = bindPlace;
		binder.valueType = BindValueTypes.Null;
		
		return binder;
	}
	
	public static Binder fromString(int bindPlace, String value)
	{
		Binder binder = new Binder();
		
		binder.place = bindPlace;
		binder.value = value;
		binder.valueType = BindValueTypes._String;
		
		return binder;
	}

	/**
	 * place is passed unchanged as the statement's parameter index. A type code outside the listed
	 * ones matches no case and binds nothing.
	 */
	public void bindStatment(IStatement statement)
	{
		try
		{
			switch(valueType)
			{
				case BindValueTypes._int:
					int bindVal = ((Integer)value).intValue();
					statement.bind(place, bindVal);
					break;
				case BindValueTypes._Long:
					Long longBindVal = ((Long)value).longValue();
					statement.bind(place, longBindVal);
					break;
				case BindValueTypes.Null:
					statement.bindNull(place);
					break;
				case BindValueTypes._double:
					double bindDoubleVal = ((Double)value).doubleValue();
					statement.bind(place, bindDoubleVal);
					break;
				case BindValueTypes._String:
					String bindStringVal = (String)value;
					statement.bind(place, bindStringVal);
					break; 
				case BindValueTypes._Int:
					Integer bindIntegerVal = (Integer)value;
					statement.bind(place, bindIntegerVal);
					break;
				case BindValueTypes._Double:
					Double bindValDouble = (Double)value;
					statement.bind(place, bindValDouble);
					break;
			}
		}
		catch(Exception ex)
		{
			// Errors such as a ClassCastException from a mismatched code are logged rather than
			// rethrown, which leaves that parameter unbound.
			SysLog.print("Binder.bindStatment: " + ex.getMessage());
			SysLog.print(statement.toSQLString(), false, true);
		}
	}

}
