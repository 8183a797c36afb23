/*
 * Binds a boolean form field to a checkbox and makes the surrounding container a larger tap
 * target. A tap on the container toggles the checkbox. Each check change is written into the bound
 * list item and reported to the view model, and then the base binding is re-run for that item.
 * setEnabled turns the checkbox and the container tap on or off together. unbind detaches the
 * check listener, so a recycled view no longer writes into the old item.
 */
package com.bradetia.ServiceBridge.customform.ui.viewholder;

import android.app.Activity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;

import com.bradetia.ServiceBridge.R;
import com.bradetia.ServiceBridge.customform.ui.CustomFormFragmentViewModel;
import com.bradetia.ServiceBridge.customform.ui.listitem.BooleanInputListItem;

public class BooleanInputViewHolder extends RequiredInputListItemViewHolder<BooleanInputListItem> {

    private final CheckBox _inputCheckBox;

    private final FrameLayout _parentContainer;
    /**
     * Kept as a field so setEnabled can attach the same listener again after removing it.
     */
    private View.OnClickListener _onClickListener;

    public BooleanInputViewHolder(View itemView, final CustomFormFragmentViewModel model, Activity activity,
            FrameLayout parentContainer) {
        super(itemView, model, activity, R.id.custom_form_boolean_input_list_item_required_indicator,
                R.id.custom_form_boolean_input_list_item_label_text);
        _inputCheckBox = (CheckBox) itemView.findViewById(R.id.custom_form_boolean_input_list_item_checkbox);
        _parentContainer = parentContainer;
        _onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggling fires the checkbox's change listener, so container taps follow the same
                // path as direct taps on the checkbox.
                _inputCheckBox.toggle();
            }
        };
        _parentContainer.setOnClickListener(_onClickListener);
    }

    @Override
    public void bindListItem(final BooleanInputListItem listItem) {
        super.bindListItem(listItem);
        _inputCheckBox.setChecked(listItem.getValue());
        // A new listener is set on each bind so that it captures the item currently shown.
        _inputCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                listItem.setValue(isChecked);
                _model.onBooleanInputValueChanged(listItem);
                BooleanInputViewHolder.super.bindListItem(listItem);
            }
        });
    }

    @Override
    public void unbind() {
        _inputCheckBox.setOnCheckedChangeListener(null);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        _inputCheckBox.setEnabled(enabled);
        _parentContainer.setOnClickListener(enabled ? _onClickListener : null);
        _parentContainer.setClickable(enabled);
    }
}
