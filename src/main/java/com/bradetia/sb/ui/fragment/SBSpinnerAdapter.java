/*
 * Spinner adapter over a replaceable list whose row titles and ids come from subclass methods.
 * setData swaps the list and notifies observers. Both the closed view and the drop-down view
 * inflate a new standard platform spinner row on each call, ignoring convertView, and show
 * getTitleForItem for that position.
 */
package com.bradetia.sb.ui.fragment;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public abstract class SBSpinnerAdapter<T> extends BaseAdapter {
    private LayoutInflater _layoutInflater = null;
    /**
     * Starts empty so getCount is 0 before setData; every element must be a T, since getItem casts
     * without checking.
     */
    private List<?> _data = new ArrayList<Object>();

    public SBSpinnerAdapter(LayoutInflater layoutInflater) {
        _layoutInflater = layoutInflater;
    }

    /**
     * Keeps the caller's list reference, so later changes to that list show up after another
     * notify.
     */
    public void setData(List<?> data) {
        _data = (List<?>) data;

        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return _data.size();
    }

    @Override
    public T getItem(int position) {
        return (T) _data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return getIdForItem((T) _data.get(position));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView itemView = (TextView) _layoutInflater.inflate(android.R.layout.simple_spinner_item, parent, false);

        itemView.setText(getTitleForItem(getItem(position)));

        return itemView;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        TextView itemView = (TextView) _layoutInflater.inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);

        itemView.setText(getTitleForItem(getItem(position)));

        return itemView;
    }

    public abstract String getTitleForItem(T object);
    public abstract long getIdForItem(T object);
}
