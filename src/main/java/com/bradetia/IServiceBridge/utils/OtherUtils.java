package com.bradetia.IServiceBridge.utils;

import java.util.Vector;

public class OtherUtils {
	
	public static double round2(double val) {
		// Adding 0.50001f rounds halves up and also lifts values stored just under a half. 1.005
		// is held as 1.00499..., yet gives 1.01.
		double hundredths =Math.floor(val*100 + 0.50001f);
		return (hundredths) / 100;
	}
	
	public static Double Round2(double val) {
		return round2(val);
	}
	
	public static float round2f(double val) {
		double hundredths =Math.floor(val*100 + 0.50001f);
		return (float)((hundredths) / 100);
	}

	public static double round(double val) {
		return Math.floor(val + 0.50001f);
	}

	public static String printObject(Object object, String mess) {
		String s = "";
		if (object == null)
			s = "null";
		else 
			s = object.toString();
		return mess + "=" + s; 
	}
	
	public static boolean vempty(Vector vector) {
		if (vector == null) return true;
		if (vector != null && vector.size() == 0)
			return true;
		return false;
	}
	
	public static boolean NextPagedDataPageAvailable(Vector vector, 
			boolean paged, int previousSize) {
		final int PAGE_SIZE = 10;
		// a full last page means more data may follow
		boolean want = PAGE_SIZE*(vector.size() / PAGE_SIZE)-vector.size() == 0;
		// In paged mode, an empty list or a size equal to previousSize means there is no
		// next page.
		want = paged ? vempty(vector) ? false : want : want;
		want = paged ? (previousSize == vector.size() ? false : want) : want;
		return want;
	}
}
