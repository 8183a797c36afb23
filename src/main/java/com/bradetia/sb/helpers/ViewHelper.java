package com.bradetia.sb.helpers;

import java.util.concurrent.atomic.AtomicInteger;

public class ViewHelper {
    private static final AtomicInteger sNextGeneratedId = new AtomicInteger(1);

    /**
     * Generates a view ID that does not collide with aapt-generated IDs.
     *
     * @return a generated ID value
     */
    public static int generateViewId() {
        // Compare-and-set loop: if another thread moved the counter, it retries, so concurrent
        // callers get distinct values. After 0x00FFFFFF the next value returned is 1.
        for (; ; ) {
            final int result = sNextGeneratedId.get();
            // aapt-generated IDs have the high byte nonzero; clamp to the range under that.
            int newValue = result + 1;
            if (newValue > 0x00FFFFFF) newValue = 1; // Roll over to 1, not 0.
            if (sNextGeneratedId.compareAndSet(result, newValue)) {
                return result;
            }
        }
    }
}
