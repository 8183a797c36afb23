/*
 * Job view whose presenter receives custom field edits by index, text and checked state, and whose
 * view shows the field list.
 */
package com.bradetia.IServiceBridge.iview;

import java.util.Vector;

public interface IJobCustomFieldsView extends IJobView {
    public interface IJobCustomFieldsPresenter  extends IJobPresenter {
        public void onChanged(int focusedIndex, String focusedText, boolean isChecked);
    }

    public void setCFList(Vector list);
}
