/*
 * Three-way comparison of ints or longs that returns -1, 0 or 1 for less, equal or greater.
 */
package com.bradetia.sb.helpers;

public class IntegerHelper {
    public static int compare(int val0, int val1){
        return val0 < val1 ? -1 : val0 == val1 ? 0 : 1;
    }

    public static int compare(long val0, long val1){
        return val0 < val1 ? -1 : val0 == val1 ? 0 : 1;
    }
}
