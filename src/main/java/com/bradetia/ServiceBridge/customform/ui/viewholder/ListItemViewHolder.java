/*
 * Base RecyclerView holder for form list items that keeps the hosting activity and offers bind,
 * enable and unbind hooks. The hooks do nothing here, and subclasses override them as needed.
 */
package com.bradetia.ServiceBridge.customform.ui.viewholder;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.bradetia.ServiceBridge.customform.ui.listitem.ListItem;

public class ListItemViewHolder<T extends ListItem> extends RecyclerView.ViewHolder {

    private final Activity _activity;

    public ListItemViewHolder(View itemView, Activity activity) {
        super(itemView);
        _activity = activity;
    }

    public Activity getActivity() {
        return _activity;
    }

    public void bindListItem(T listItem) {
    }

    public void setEnabled(boolean enabled) {
    }

    public void unbind() {
    }
}
