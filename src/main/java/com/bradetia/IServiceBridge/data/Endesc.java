/*
 * Describes one table column by its cursor index, its name and its SQL type attribute.
 */
package com.bradetia.IServiceBridge.data;

public class Endesc 
{
	public int idx;
	public String name;
	public String attr;

	public Endesc(int fidx, String fname, String fattr)
	{
		idx = fidx;
		name = fname;
		attr = fattr;
	}
}
