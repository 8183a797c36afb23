/*
 * Binds a time input: it shows the item's time formatted, and on tap opens a picker that starts at
 * the stored time or at the current time when there is none. The picked time is stored on the
 * item, passed to the view model, shown in the input, and used to refresh the required highlight.
 */
package com.bradetia.ServiceBridge.customform.ui.viewholder;

import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.bradetia.ServiceBridge.R;
import com.bradetia.ServiceBridge.customform.ui.CustomFormFragmentViewModel;
import com.bradetia.ServiceBridge.customform.ui.listitem.TimeInputListItem;
import com.bradetia.ServiceBridge.helper.DateTimeHelper;
import com.bradetia.ServiceBridge.widget.Input;
import com.bradetia.core.ui.CoreTimePickerDialog;

import org.joda.time.LocalTime;

public class TimeInputViewHolder extends RequiredInputListItemViewHolder<TimeInputListItem> {
    private final Input _input;

    public TimeInputViewHolder(View view, CustomFormFragmentViewModel model, FragmentActivity activity) {
        super(view, model, activity, R.id.custom_form_time_input_list_item_required_indicator,
                R.id.custom_form_time_input_list_item_label_text);

        _input = view.findViewById(R.id.custom_form_time_input_list_item_input);
    }

    @Override
    public void bindListItem(final TimeInputListItem listItem) {
        super.bindListItem(listItem);

        // The item's value may be null here; the click handler below treats null as having no time
        // yet.
        _input.setText(DateTimeHelper.formatTime(getActivity(), listItem.getValue()));

        _input.setOnClickListener(new Input.InputOnClickListener() {
            @Override
            public void onClick() {
                // Now is only the picker's starting point; nothing is stored unless the user sets
                // a time.
                final LocalTime currentValue = (listItem.getValue() == null) ? LocalTime.now() : listItem.getValue();

                new CoreTimePickerDialog(getActivity(), new CoreTimePickerDialog.CoreOnTimeSetListener() {
                    @Override
                    public void onTimeSet(int hours, int minutes) {
                        // Built from midnight so seconds and milliseconds are zero: hours 14 and
                        // minutes 5 give 14:05:00.000.
                        LocalTime newValue = LocalTime.MIDNIGHT.plusHours(hours).plusMinutes(minutes);

                        listItem.setValue(newValue);
                        _model.onTimeInputValueChanged(listItem);

                        _input.setText(DateTimeHelper.formatTime(getActivity(), newValue));

                        // Only the base bind runs, to refresh the required highlight; the text was
                        // already set just above.
                        TimeInputViewHolder.super.bindListItem(listItem);
                    }
                }, currentValue.getHourOfDay(), currentValue.getMinuteOfHour()).show();
            }
        });
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        // Disabling the Input turns off the picker; the click listener set in bind stays attached.
        _input.setEnabled(enabled);
    }
}
