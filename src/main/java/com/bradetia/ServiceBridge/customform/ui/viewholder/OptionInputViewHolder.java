/*
 * Binds a form row for picking options: it shows the item's current choice in an Input, opens a
 * single- or multi-choice dialog on tap, writes the new choice back to the list item and tells the
 * shared view model. A multiple selection is stored as one label joined with '|' and shown one
 * entry per line. The scan and add-custom-item buttons do no work here. They push the bound item
 * onto static PublishSubjects, so every holder instance shares those two streams with whatever
 * subscribes to them. After each change the base class's bindListItem runs again so the
 * required-field highlight follows the new value.
 */
package com.bradetia.ServiceBridge.customform.ui.viewholder;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v4.util.Pair;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.bradetia.ServiceBridge.R;
import com.bradetia.ServiceBridge.customform.ui.CustomFormFragmentViewModel;
import com.bradetia.ServiceBridge.customform.ui.listitem.OptionInputListItem;
import com.bradetia.ServiceBridge.widget.Input;
import com.bradetia.sb.helpers.ArrayHelper;
import com.bradetia.sb.helpers.StringHelper;

import io.reactivex.subjects.PublishSubject;

import java.util.List;

public class OptionInputViewHolder extends RequiredInputListItemViewHolder<OptionInputListItem> {
    private final Input _input;
    private final View _scanButton;
    private final View _customItemAddButton;
    /**
     * Set on every bind, so the click listeners created once in the constructor publish whichever
     * item the holder shows now; it is null before the first bind.
     */
    private OptionInputListItem _currentItem;
    /**
     * Remembered from the last bind so setEnabled(true) can restore the visibility that bind
     * chose.
     */
    private int _scanButtonVisibility;
    private int _customItemAddVisibility;

    /**
     * Static and shared by all instances; it emits the bound item each time a scan button is
     * tapped.
     */
    public static final PublishSubject<OptionInputListItem> ScanBarcodePublisher = PublishSubject.create();
    /**
     * Sends the holder along with the item, so a subscriber gets a reference to the row that asked
     * for the custom item.
     */
    public static final PublishSubject<Pair<OptionInputListItem, OptionInputViewHolder>> AddCustomItemPublisher = PublishSubject.create();

    public OptionInputViewHolder(View view, CustomFormFragmentViewModel model, Activity activity) {
        super(view, model, activity, R.id.custom_form_option_input_list_item_required_indicator,
                R.id.custom_form_option_input_list_item_label_text);

        _input = view.findViewById(R.id.custom_form_option_input_list_item_input);

        _scanButton = view.findViewById(R.id.custom_form_option_input_list_item_scan_button);
        _scanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ScanBarcodePublisher.onNext(_currentItem);
            }
        });

        _customItemAddButton = view.findViewById(R.id.custom_form_option_input_list_item_custom_item_add_button);
        _customItemAddButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AddCustomItemPublisher.onNext(Pair.create(_currentItem, OptionInputViewHolder.this));
            }
        });
    }

    @Override
    public void bindListItem(final OptionInputListItem listItem) {
        super.bindListItem(listItem);

        _currentItem = listItem;

        _inputLabelText.setText(listItem.getInputLabel());

        // Selection mode 0 is single choice, anything else is multiple choice ('|'-separated)
        if (listItem.getOptionSelectionMode() == OptionInputListItem.SELECTION_MODE_SINGLE) {
            _input.setText(listItem.getValue().label);
        } else {
            // For example, the stored label "Red|Blue" is displayed as "Red" and "Blue" on two
            // lines.
            _input.setText(listItem.getValue().label.replace('|', '\n'));
        }

        _input.setOnClickListener(new Input.InputOnClickListener() {
            @Override
            public void onClick() {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                        .setTitle(listItem.getInputLabel());

                final List<OptionInputListItem.OptionInputListItemOption> optionList = listItem.getOptions();

                if (listItem.getOptionSelectionMode() == OptionInputListItem.SELECTION_MODE_SINGLE) {
                    // Gives -1 when the stored value is not among the listed options.
                    int currentSelectedIdx = optionList.indexOf(listItem.getValue());

                    // A non-empty value that is not listed is appended to the list getOptions
                    // returned, so it can be shown as the checked entry at the last index.
                    if (currentSelectedIdx == -1 && StringHelper.isNotEmpty(listItem.getValue().label)) {
                        optionList.add(listItem.getValue());
                        currentSelectedIdx = optionList.size() - 1;
                    }

                    final String[] options = new String[optionList.size()];

                    for (int i = 0; i < optionList.size(); i++) {
                        options[i] = optionList.get(i).label;
                    }

                    // With no match and an empty value, index 0 is shown checked, but the item's
                    // value stays empty until the user taps an entry.
                    builder.setSingleChoiceItems(options, (currentSelectedIdx < 0) ? 0 : currentSelectedIdx,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    String optionValue = options[i];

                                    // The new option is built from its label alone, then the text,
                                    // the model and the required highlight are updated before the
                                    // dialog closes.
                                    listItem.setValue(new OptionInputListItem.OptionInputListItemOption(optionValue));
                                    _input.setText(optionValue);

                                    _model.onOptionInputValueChange(listItem);
                                    OptionInputViewHolder.super.bindListItem(listItem);

                                    dialogInterface.dismiss();
                                }
                            });
                } else {
                    final String[] options = new String[optionList.size()];

                    for (int i = 0; i < optionList.size(); i++) {
                        options[i] = optionList.get(i).label;
                    }

                    // The dialog toggles this same array, so each click rebuilds the whole value
                    // from every checked entry.
                    final boolean[] checkedItems = new boolean[optionList.size()];

                    String stringValue = listItem.getValue().label;

                    if (StringHelper.isNotEmpty(stringValue)) {
                        // The pipe is escaped because split takes a regex. A stored label that
                        // matches no option stays unchecked and is dropped at the first toggle:
                        // "A|X" with options A and B becomes "A|B" once B is ticked.
                        for (String val : stringValue.split("\\|")) {
                            int idx = ArrayHelper.indexOf(options, val);

                            if (idx != -1) {
                                checkedItems[idx] = true;
                            }
                        }
                    }

                    builder.setMultiChoiceItems(options, checkedItems,
                            new DialogInterface.OnMultiChoiceClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                                    checkedItems[which] = isChecked;

                                    StringBuilder builder = new StringBuilder();

                                    // Checked flags [true, false, true] over A, B, C build "A|C|"
                                    // here, and the trailing pipe is removed below to give "A|C".
                                    for (int i = 0; i < checkedItems.length; i++) {
                                        if (checkedItems[i]) {
                                            builder.append(optionList.get(i).label).append('|');
                                        }
                                    }

                                    // With nothing checked the builder is empty and the value
                                    // becomes an empty string.
                                    if (builder.length() > 0) {
                                        builder.deleteCharAt(builder.length() - 1);
                                    }

                                    String optionValue = builder.toString();

                                    listItem.setValue(new OptionInputListItem.OptionInputListItemOption(optionValue));
                                    _input.setText(optionValue.replace('|', '\n'));

                                    _model.onOptionInputValueChange(listItem);
                                    OptionInputViewHolder.super.bindListItem(listItem);
                                }
                            });

                    // The dialog stays open while the user toggles entries, because each toggle
                    // already saves the value; Done has no listener and only closes the dialog.
                    builder.setPositiveButton(R.string.done, null);
                }

                builder.show();
            }
        });

        // Worked out again on every bind from the item's flags, and kept so that enabling the row
        // restores it.
        _scanButtonVisibility = listItem.isScannable() ? View.VISIBLE : View.GONE;
        _customItemAddVisibility = listItem.isCustomItemAllowed() ? View.VISIBLE : View.GONE;

        _scanButton.setVisibility(_scanButtonVisibility);
        _customItemAddButton.setVisibility(_customItemAddVisibility);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        _input.setEnabled(enabled);
        // A disabled row hides both buttons whatever the item allows; enabling it brings back the
        // last bound visibility.
        _scanButton.setVisibility(enabled ? _scanButtonVisibility : View.GONE);
        _customItemAddButton.setVisibility(enabled ? _customItemAddVisibility : View.GONE);
    }
}
