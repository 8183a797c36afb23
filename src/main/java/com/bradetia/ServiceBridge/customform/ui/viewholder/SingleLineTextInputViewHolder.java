/*
 * Binds a one-line text input: it loads the item's value into an EditText, writes every edit back
 * to the item and the view model, and refreshes the required highlight. The keyboard type follows
 * the item's input restriction. The scan button pushes the item onto a static PublishSubject
 * shared by all instances, and gaining focus is reported to the listener. A single TextWatcher is
 * detached while text is set from code and on unbind, so loading a value does not report a change
 * and a recycled view does not write into an item it no longer shows.
 */
package com.bradetia.ServiceBridge.customform.ui.viewholder;

import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.bradetia.ServiceBridge.R;
import com.bradetia.ServiceBridge.customform.ui.CustomFormFragmentViewModel;
import com.bradetia.ServiceBridge.customform.ui.listitem.SingleLineTextInputListItem;

import io.reactivex.subjects.PublishSubject;

public class SingleLineTextInputViewHolder extends RequiredInputListItemViewHolder<SingleLineTextInputListItem> {
    private final EditText _inputEdit;
    private final TextWatcher _textWatcher;
    private SingleLineTextInputListItem _currentItem;
    private final View _scanButton;
    private int _scanButtonVisibility;
    /**
     * Called on focus without a null check, so a non-null listener must be passed.
     */
    private final SingleLineTextInputViewHolderListener _listener;

    /**
     * Static and shared by all instances; it emits the bound item when a scan button is tapped.
     */
    public static final PublishSubject<SingleLineTextInputListItem> ScanBarcodePublisher = PublishSubject.create();

    public SingleLineTextInputViewHolder(View view, CustomFormFragmentViewModel model, FragmentActivity activity, SingleLineTextInputViewHolderListener listener) {
        super(view, model, activity, R.id.custom_form_single_line_text_input_list_item_required_indicator,
                R.id.custom_form_single_line_text_input_list_item_label_text);

        _listener = listener;

        _inputEdit = view.findViewById(R.id.custom_form_single_line_text_input_list_item_edit);
        _inputEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    _listener.onGotFocus();
                }
            }
        });

        // Created once and reused, so removeTextChangedListener can find the same instance to
        // detach.
        _textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // Writes into the item bound last, which is the one this watcher was attached for.
                _currentItem.setValue(s.toString());
                _model.onTextInputValueChanged(_currentItem);

                // Calls the base bind directly, skipping this class's override, which would reset
                // the text and re-attach the watcher in the middle of an edit.
                SingleLineTextInputViewHolder.super.bindListItem(_currentItem);
            }
        };

        _scanButton = view.findViewById(R.id.custom_form_single_line_text_input_list_item_scan_button);
        _scanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ScanBarcodePublisher.onNext(_currentItem);
            }
        });
    }

    @Override
    public void bindListItem(final SingleLineTextInputListItem listItem) {
        super.bindListItem(listItem);

        _currentItem = listItem;

        // Detaching first keeps setText from firing afterTextChanged into the model, and it stops
        // a rebind from attaching the watcher twice.
        _inputEdit.removeTextChangedListener(_textWatcher);
        _inputEdit.setText(listItem.getValue());
        _inputEdit.addTextChangedListener(_textWatcher);

        // Restriction 1 allows whole numbers, 2 and 3 allow decimal numbers, anything else is free text
        switch (listItem.getInputRestriction()) {
            case SingleLineTextInputListItem.INPUT_RESTRICTION_NUMBER:
                _inputEdit.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS |
                        InputType.TYPE_TEXT_FLAG_MULTI_LINE |
                        InputType.TYPE_CLASS_NUMBER);
                break;
            case SingleLineTextInputListItem.INPUT_RESTRICTION_DECIMAL:
            case SingleLineTextInputListItem.INPUT_RESTRICTION_CURRENCY:
                _inputEdit.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS |
                        InputType.TYPE_TEXT_FLAG_MULTI_LINE |
                        InputType.TYPE_NUMBER_FLAG_DECIMAL |
                        InputType.TYPE_CLASS_NUMBER);
                break;
            default:
                _inputEdit.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS |
                        InputType.TYPE_CLASS_TEXT);
                break;
        }

        // The keyboard's action key shows Done for every restriction.
        _inputEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);

        _scanButtonVisibility = listItem.isScannable() ? View.VISIBLE : View.GONE;
        // The visibility is kept so setEnabled can restore it after the row has been disabled.
        _scanButton.setVisibility(_scanButtonVisibility);
    }

    @Override
    public void unbind() {
        // Only the watcher is detached; the focus and scan listeners stay, and the scan listener
        // still reads _currentItem.
        _inputEdit.removeTextChangedListener(_textWatcher);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        _inputEdit.setEnabled(enabled);
        // Disabling hides the scan button; enabling restores the visibility from the last bind.
        _scanButton.setVisibility(enabled ? _scanButtonVisibility : View.GONE);
    }

    public interface SingleLineTextInputViewHolderListener {
        void onGotFocus();
    }
}
