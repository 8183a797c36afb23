/*
 * Displays a read-only label row in the form, setting the text view from the bound item's label on
 * each bind.
 */
package com.bradetia.ServiceBridge.customform.ui.viewholder;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.bradetia.ServiceBridge.R;
import com.bradetia.ServiceBridge.customform.ui.listitem.LabelListItem;

public class LabelViewHolder extends ListItemViewHolder<LabelListItem> {

    private final TextView _labelText;

	public LabelViewHolder(View itemView, Activity activity) {
		super(itemView, activity);
        _labelText = (TextView) itemView.findViewById(R.id.custom_form_label_list_item_label_text);
    }

	@Override
	public void bindListItem(LabelListItem listItem) {
        // The base binding is empty, so it is not called here.
        _labelText.setText(listItem.getLabel());
    }
}
