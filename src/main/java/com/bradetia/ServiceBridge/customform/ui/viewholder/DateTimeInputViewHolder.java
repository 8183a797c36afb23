/*
 * Binds a date-time form field to two inputs, one for the date part and one for the time part,
 * both backed by a single LocalDateTime in the list item. Each input opens its own picker and
 * rebuilds the full value from the picked part plus the other part of the current value. After
 * either change, the item is updated, the view model is notified, both texts are reformatted and
 * the base binding is re-run. When no value exists, missing parts default to the current date or
 * time.
 */
package com.bradetia.ServiceBridge.customform.ui.viewholder;

import android.app.Activity;
import android.view.View;

import com.bradetia.ServiceBridge.R;
import com.bradetia.ServiceBridge.customform.ui.CustomFormFragmentViewModel;
import com.bradetia.ServiceBridge.customform.ui.listitem.DateTimeInputListItem;
import com.bradetia.ServiceBridge.helper.DateTimeHelper;
import com.bradetia.ServiceBridge.widget.Input;
import com.bradetia.core.ui.CoreDatePickerDialog;
import com.bradetia.core.ui.CoreTimePickerDialog;

import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.LocalTime;

public class DateTimeInputViewHolder extends RequiredInputListItemViewHolder<DateTimeInputListItem> {

	private final Input _dateInput;
	private final Input _timeInput;

    public DateTimeInputViewHolder(View itemView, final CustomFormFragmentViewModel model, Activity activity) {
        super(itemView, model, activity, R.id.custom_form_date_time_input_list_item_required_indicator,
                R.id.custom_form_date_time_input_list_item_label_text);
		_dateInput = (Input) itemView.findViewById(R.id.custom_form_date_time_input_list_item_date_input);
		_timeInput = (Input) itemView.findViewById(R.id.custom_form_date_time_input_list_item_time_input);
	}

	@Override
	public void bindListItem(final DateTimeInputListItem listItem) {
        super.bindListItem(listItem);
		_dateInput.setText(DateTimeHelper.formatDate(getActivity(), listItem.getValue()));
		_timeInput.setText(DateTimeHelper.formatTime(getActivity(), listItem.getValue()));
		_dateInput.setOnClickListener(new Input.InputOnClickListener() {
			@Override
			public void onClick() {
				final LocalDateTime value = listItem.getValue();
				LocalDate dateToUse;
				LocalTime timeToUse;
				if (value == null) {
					dateToUse = LocalDate.now();
					// Left null so the callback can tell there was no earlier time and use the
					// clock time at the moment the date is picked.
					timeToUse = null;
				} else {
					dateToUse = value.toLocalDate();
					timeToUse = value.toLocalTime();
				}
				new CoreDatePickerDialog(getActivity(), new CoreDatePickerDialog.CoreDatePickerDialogListener() {
					@Override
					public void onDateSet(LocalDate newDate) {
                        // For example, an existing value at 09:15 keeps 09:15 on the new date;
                        // with no stored value, the current clock time is used.
                        LocalDateTime newValue = newDate.toLocalDateTime(
								(timeToUse != null) ? timeToUse : LocalTime.now());
						listItem.setValue(newValue);
                        _model.onDateTimeInputValueChanged(listItem);
						_dateInput.setText(DateTimeHelper.formatDate(getActivity(), newValue));
						_timeInput.setText(DateTimeHelper.formatTime(getActivity(), newValue));
						DateTimeInputViewHolder.super.bindListItem(listItem);
					}
				}, dateToUse)
						.show();
			}
		});
		_timeInput.setOnClickListener(new Input.InputOnClickListener() {
			@Override
			public void onClick() {
                final LocalDateTime value = listItem.getValue();
				LocalDate dateToUse;
				LocalTime timeToUse;
				if (value == null) {
					dateToUse = LocalDate.now();
					// Unlike the date path, this path needs a time here to seed the picker's hour
					// and minute.
					timeToUse = LocalTime.now();
				} else {
					dateToUse = value.toLocalDate();
					timeToUse = value.toLocalTime();
				}
				new CoreTimePickerDialog(getActivity(), new CoreTimePickerDialog.CoreOnTimeSetListener() {
					public void onTimeSet(int hourOfDay, int minute) {
						// Built from midnight, so seconds and smaller fields are zero: hour 14 and
						// minute 30 give 14:30:00.000 on the stored or current date.
						LocalDateTime newValue = dateToUse.toLocalDateTime(LocalTime.MIDNIGHT
								.plusHours(hourOfDay)
								.plusMinutes(minute));
						listItem.setValue(newValue);
                        _model.onDateTimeInputValueChanged(listItem);
						// Both texts are reset, since a first pick also fills in the other part.
						_dateInput.setText(DateTimeHelper.formatDate(getActivity(), newValue));
						_timeInput.setText(DateTimeHelper.formatTime(getActivity(), newValue));
						DateTimeInputViewHolder.super.bindListItem(listItem);
					}
				}, timeToUse.getHourOfDay(), timeToUse.getMinuteOfHour()).show();
			}
		});
	}

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        _dateInput.setEnabled(enabled);
        _timeInput.setEnabled(enabled);
    }
}
