/*
 * Backs a list view with a data vector plus an optional loader row at the end. Subclasses supply
 * the views and ids for data rows. While the loader is enabled, the last position is reserved for
 * a ViewSwitcher that shows child 1 during loading and child 0 otherwise. Each setter calls
 * notifyDataSetChanged so the list redraws.
 */
package com.bradetia.sb.ui.fragment;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ViewSwitcher;

import com.bradetia.ServiceBridge.R;

import java.util.Vector;

public abstract class LoadablePageAdapter extends BaseAdapter {

    private LayoutInflater _layoutInflater = null;
    private Vector _data = new Vector();
    private boolean _loading = false;
    private boolean _loaderEnabled = true;

    public LoadablePageAdapter(LayoutInflater inflater) {
        _layoutInflater = inflater;
    }

    @Override
    public int getCount() {
        // With the loader on, three data items give a count of 4, and position 3 is the loader
        // row.
        return _loaderEnabled ? _data.size() + 1 : _data.size();
    }

    @Override
    public Object getItem(int position) {
        // The loader row has no item, so null is returned here; getIdForItem and getViewForItem
        // are never called for it.
        if (_loaderEnabled && position + 1 == getCount()) {
            return null;
        }
        return _data.get(position);
    }

    @Override
    public long getItemId(int position) {
        if (_loaderEnabled && position + 1 == getCount()) {
            // -1 marks the loader row's id.
            return -1;
        }
        return getIdForItem(getItem(position), position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (_loaderEnabled && position + 1 == getCount()) {
            // The loader view is inflated anew on each call; convertView is not reused for any
            // row.
            ViewSwitcher viewSwitcher = (ViewSwitcher) _layoutInflater.inflate(R.layout.list_item_loader, parent, false);
            viewSwitcher.setDisplayedChild(_loading ? 1 : 0);
            return viewSwitcher;
        }
        return getViewForItem(_layoutInflater, parent, position, getItem(position));
    }

    public void setLoading(boolean loading) {
        _loading = loading;
        notifyDataSetChanged();
    }

    public void setLoaderEnabled(boolean loaderEnabled) {
        _loaderEnabled = loaderEnabled;
        notifyDataSetChanged();
    }

    /**
     * Keeps a reference to the given vector itself, so later changes the caller makes to it show
     * up in the adapter.
     */
    public void setData(Vector data) {
        _data = data;
        notifyDataSetChanged();
    }

    public Vector getData() {
        return _data;
    }

    public abstract long getIdForItem(Object item, int position);
    public abstract View getViewForItem(LayoutInflater layoutInflater, ViewGroup parent, int position, Object item);
}
