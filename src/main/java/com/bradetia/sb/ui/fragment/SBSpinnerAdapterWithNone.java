/*
 * Prepends a NONE entry at position 0: the count grows by one and other positions shift down one
 * into the base list. NONE has id -1 and title "<None>"; other titles come from
 * getNonEmptyItemTitle.
 */
package com.bradetia.sb.ui.fragment;

import android.view.LayoutInflater;

public abstract class SBSpinnerAdapterWithNone extends SBSpinnerAdapter {

    public static Object NONE = new Object();

    public SBSpinnerAdapterWithNone(LayoutInflater inflater) {
        super(inflater);
    }

    @Override
    public int getCount() {
        return super.getCount() + 1;
    }

    @Override
    public long getItemId(int position) {
        if (position == 0) {
            return -1;
        }
        // With two data items, position 2 maps to data index 1.
        return super.getItemId(position - 1);
    }

    @Override
    public Object getItem(int position) {
        if (position == 0) {
            return NONE;
        }
        return super.getItem(position - 1);
    }

    @Override
    public String getTitleForItem(Object object) {
        if (object == NONE) {
            return "<None>";
        }
        return getNonEmptyItemTitle(object);
    }

    public abstract String getNonEmptyItemTitle(Object object);
}
