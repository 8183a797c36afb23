/*
 * Shows a row of up to three form actions (submit, edit and preview) and forwards taps on them to
 * a listener. The click handlers are wired once in the constructor and call the listener only when
 * one was given. Binding only decides which buttons are visible, using the list item's flag for
 * each button.
 */
package com.bradetia.ServiceBridge.customform.ui.viewholder;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;

import com.bradetia.ServiceBridge.R;
import com.bradetia.ServiceBridge.customform.ui.listitem.FormActionListItem;

public class FormActionViewHolder extends ListItemViewHolder<FormActionListItem> {

	/**
	 * May be null; each click handler checks for null before calling it.
	 */
	private final FormActionViewHolderListener _listener;
	private final Button _submitButton;
	private final Button _editButton;
    private final Button _previewButton;

    public FormActionViewHolder(View itemView, FragmentActivity activity, FormActionViewHolderListener listener) {
		super(itemView, activity);
        _listener = listener;
        _submitButton = (Button) itemView.findViewById(R.id.custom_field_form_actions_list_item_submit_button);
        _submitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (_listener != null) {
					_listener.onSubmitClicked();
				}
			}
		});
        _editButton = (Button) itemView.findViewById(R.id.custom_field_form_actions_list_item_edit_button);
        _editButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (_listener != null) {
					_listener.onEditClicked();
				}
			}
		});
        _previewButton = (Button) itemView.findViewById(R.id.custom_field_form_actions_list_item_preview_button);
        _previewButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (_listener != null) {
					_listener.onPreviewClicked();
				}
			}
		});
	}

	@Override
	public void bindListItem(FormActionListItem listItem) {
		// Each button's visibility is set both ways on every bind, because a recycled holder may
		// still carry the state of a previous item.
		super.bindListItem(listItem);

		// button indexes: 0 = submit, 1 = edit, 2 = preview
		if (listItem.getButtonVisibility(FormActionListItem.BUTTON_SUBMIT)) {
			_submitButton.setVisibility(View.VISIBLE);
		}
		else {
			_submitButton.setVisibility(View.GONE);
		}

		if (listItem.getButtonVisibility(FormActionListItem.BUTTON_EDIT)) {
			_editButton.setVisibility(View.VISIBLE);
		}
		else {
			_editButton.setVisibility(View.GONE);
		}

		if (listItem.getButtonVisibility(FormActionListItem.BUTTON_PREVIEW)) {
			_previewButton.setVisibility(View.VISIBLE);
		}
		else {
			_previewButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Callbacks for the three buttons; each one is triggered only by its own button's click.
	 */
	public interface FormActionViewHolderListener {
        void onPreviewClicked();

		void onSubmitClicked();

		void onEditClicked();
	}
}
