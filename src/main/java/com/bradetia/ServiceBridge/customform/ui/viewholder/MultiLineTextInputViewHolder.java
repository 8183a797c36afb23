/*
 * Binds a multi-line text form field to an edit text, writing every edit into the bound item and
 * notifying the view model. One text watcher is created per holder and reads the current item from
 * a field, so recycling the holder only swaps that field. The watcher is detached while the stored
 * text is loaded and while the holder is unbound, so loading text is not taken for user input.
 * Gaining focus is reported to the listener.
 */
package com.bradetia.ServiceBridge.customform.ui.viewholder;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.bradetia.ServiceBridge.R;
import com.bradetia.ServiceBridge.customform.ui.CustomFormFragmentViewModel;
import com.bradetia.ServiceBridge.customform.ui.listitem.MultiLineTextInputListItem;

public class MultiLineTextInputViewHolder extends RequiredInputListItemViewHolder<MultiLineTextInputListItem> {

	private final EditText _inputEdit;
    private final TextWatcher _textWatcher;

    /**
     * Read by the text watcher, and set on every bind before the watcher is added again.
     */
    private MultiLineTextInputListItem _currentItem;

    private final MultiLineTextInputViewHolderListener _listener;

    public interface MultiLineTextInputViewHolderListener {
        void onGotFocus();
    }

    public MultiLineTextInputViewHolder(View itemView, CustomFormFragmentViewModel model, Activity activity,
            MultiLineTextInputViewHolderListener listener) {
        super(itemView, model, activity, R.id.custom_form_multi_line_text_input_list_item_required_indicator,
                R.id.custom_form_multi_line_text_input_list_item_label_text);
		_listener = listener;
		_inputEdit = (EditText) itemView.findViewById(R.id.custom_form_multi_line_text_input_list_item_edit);
        _inputEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
                    _listener.onGotFocus();
                }
			}
		});
        _textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                _currentItem.setValue(s.toString());
                _model.onTextInputValueChanged(_currentItem);
                // Re-runs only the base binding; calling this class's bindListItem here would call
                // setText from inside its own watcher.
                MultiLineTextInputViewHolder.super.bindListItem(_currentItem);
            }
        };
	}

    @Override
    public void bindListItem(MultiLineTextInputListItem listItem) {
        super.bindListItem(listItem);
        _currentItem = listItem;
        // Removed first so that setText below does not fire afterTextChanged and report the loaded
        // text as a change.
        _inputEdit.removeTextChangedListener(_textWatcher);
        _inputEdit.setText(listItem.getValue());
        _inputEdit.addTextChangedListener(_textWatcher);
	}

    @Override
    public void unbind() {
        _inputEdit.removeTextChangedListener(_textWatcher);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        _inputEdit.setEnabled(enabled);
    }
}
