/*
 * Renders the heading for one instance of a repeatable section, with a remove button that first
 * asks for confirmation in an AlertDialog. Only the positive choice passes the bound item to the
 * listener. The button shows only when the item allows deletion and the row is enabled.
 */
package com.bradetia.ServiceBridge.customform.ui.viewholder;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.bradetia.ServiceBridge.R;
import com.bradetia.ServiceBridge.customform.ui.listitem.RepeatableSectionInstanceLabelListItem;

public class RepeatableSectionInstanceLabelViewHolder extends ListItemViewHolder<RepeatableSectionInstanceLabelListItem> {
    private final TextView _labelText;
    private final Button _button;
    private RepeatableSectionInstanceLabelListItem _currentItem;
    /**
     * Cached from the bound item so setEnabled can combine it with the enabled state without
     * needing the item.
     */
    private boolean _allowDelete;

    public RepeatableSectionInstanceLabelViewHolder(View view, Activity activity, final SectionLabelViewHolderListener listener) {
        super(view, activity);

        _labelText = view.findViewById(R.id.custom_form_section_label_list_item_label_text);

        _button = view.findViewById(R.id.custom_form_section_label_list_item_button);
        _button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel has no listener and only dismisses the dialog, so nothing is reported.
                new AlertDialog.Builder(getActivity())
                    .setMessage(R.string.custom_form_repeatable_section_instance_remove_message)
                    .setNegativeButton(R.string.dlg_cancel, null)
                    .setPositiveButton(R.string.dlg_remove, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (listener != null) {
                                // _currentItem is read when the user confirms, not when the dialog
                                // opened, so a rebind while the dialog is open reports the newly
                                // bound item.
                                listener.onButtonClicked(_currentItem);
                            }
                        }
                    })
                    .show();
            }
        });
    }

    @Override
    public void bindListItem(RepeatableSectionInstanceLabelListItem listItem) {
        _currentItem = listItem;
        _allowDelete = listItem.getAllowDelete();

        _labelText.setText(listItem.getLabel());

        _button.setVisibility(_allowDelete ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        // Disabling always hides the button; enabling shows it only if the last bound item allowed
        // deletion.
        _button.setVisibility(enabled && _allowDelete ? View.VISIBLE : View.GONE);
    }

    public interface SectionLabelViewHolderListener {
        void onButtonClicked(RepeatableSectionInstanceLabelListItem item);
    }
}
