/*
 * Binds a date form field to an input that shows the formatted date and opens a date picker when
 * tapped. The picker starts at the stored date, or at today when none is set. Picking a date
 * stores it in the item, updates the text, notifies the view model and re-runs the base binding.
 */
package com.bradetia.ServiceBridge.customform.ui.viewholder;

import android.app.Activity;
import android.view.View;

import com.bradetia.ServiceBridge.R;
import com.bradetia.ServiceBridge.customform.ui.CustomFormFragmentViewModel;
import com.bradetia.ServiceBridge.customform.ui.listitem.DateInputListItem;
import com.bradetia.ServiceBridge.helper.DateTimeHelper;
import com.bradetia.ServiceBridge.widget.Input;
import com.bradetia.core.ui.CoreDatePickerDialog;

import org.joda.time.LocalDate;

public class DateInputViewHolder extends RequiredInputListItemViewHolder<DateInputListItem> {

	private final Input _input;

    public DateInputViewHolder(View itemView, final CustomFormFragmentViewModel model, Activity activity) {
        super(itemView, model, activity, R.id.custom_form_date_input_list_item_required_indicator,
                R.id.custom_form_date_input_list_item_label_text);
		_input = (Input) itemView.findViewById(R.id.custom_form_date_input_list_item_input);
	}

	public void bindListItem(final DateInputListItem listItem) {
        super.bindListItem(listItem);
		// The text is also refreshed by hand in the picker callback, because that callback re-runs
		// only the base binding and not this method.
		_input.setText(DateTimeHelper.formatDate(getActivity(), listItem.getValue()));
		_input.setOnClickListener(new Input.InputOnClickListener() {
			@Override
			public void onClick() {
				LocalDate value = listItem.getValue();
				if (value == null) {
					// This only sets where the picker starts; the item stays empty until a date is
					// actually set.
					value = LocalDate.now();
				}
				new CoreDatePickerDialog(getActivity(), new CoreDatePickerDialog.CoreDatePickerDialogListener() {
                    @Override
                    public void onDateSet(LocalDate newDate) {
                        // Stored first so that the model and the base binding see the new date.
                        listItem.setValue(newDate);
                        _input.setText(DateTimeHelper.formatDate(getActivity(), newDate));
                        _model.onDateInputValueChanged(listItem);
                        DateInputViewHolder.super.bindListItem(listItem);
                    }
                }, value)
						.show();
			}
		});
	}

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        _input.setEnabled(enabled);
    }
}
