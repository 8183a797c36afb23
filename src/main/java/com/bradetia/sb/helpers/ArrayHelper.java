package com.bradetia.sb.helpers;

public class ArrayHelper {

    /**
     * Position of the first element equal to the value, or -1 when there is none (also for a null
     * array). A null value matches a null element.
     */
    public static <T> int indexOf(T[] array, T value) {
        if (array == null) return -1;
        for (int i = 0; i < array.length; i++) {
            if (value == null ? array[i] == null : value.equals(array[i])) {
                return i;
            }
        }
        return -1;
    }
}
