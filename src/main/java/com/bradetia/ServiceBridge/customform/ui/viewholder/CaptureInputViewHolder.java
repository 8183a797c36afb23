/*
 * Shows a capture-type form field (drawing, photo or signature) as a tappable input whose text
 * only says whether a value exists. Tapping an empty field passes the item to the listener to
 * start a capture. Tapping a filled field first opens a dialog, worded by capture type, that asks
 * whether to delete the existing capture. Confirming clears the value, tells the view model the
 * field now holds null, and at once starts a new capture, so confirming a delete leads straight
 * into a retake.
 */
package com.bradetia.ServiceBridge.customform.ui.viewholder;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.bradetia.ServiceBridge.R;
import com.bradetia.ServiceBridge.customform.ui.CustomFormFragmentViewModel;
import com.bradetia.ServiceBridge.customform.ui.listitem.CaptureInputListItem;
import com.bradetia.ServiceBridge.widget.Input;

public class CaptureInputViewHolder extends RequiredInputListItemViewHolder<CaptureInputListItem> {

	private final Input _input;

    /**
     * May be null, in which case triggerCapture does nothing.
     */
    private final CaptureInputViewHolderListener _listener;

    public interface CaptureInputViewHolderListener {
        void onCapture(CaptureInputListItem listItem);
    }

    public CaptureInputViewHolder(View itemView, CustomFormFragmentViewModel model, Activity activity,
            CaptureInputViewHolderListener listener) {
        super(itemView, model, activity, R.id.custom_form_capture_input_list_item_required_indicator,
                R.id.custom_form_capture_input_list_item_label_text);
        _listener = listener;
		_input = (Input) itemView.findViewById(R.id.custom_form_capture_input_list_item_input);
	}

	public void bindListItem(final CaptureInputListItem listItem) {
        super.bindListItem(listItem);
		// Only the presence of a value is shown, never its content.
		if (listItem.hasValue()) {
			_input.setText(
                    getActivity().getString(R.string.custom_form_capture_input_captured_label));
		} else {
			_input.setText(
                    getActivity().getString(R.string.custom_form_capture_input_empty_label));
		}
		_input.setOnClickListener(new Input.InputOnClickListener() {
			@Override
			public void onClick() {
				if (listItem.hasValue()) {
					int removeMessageId;
					// input type 1 is a drawing, 2 a photo, anything else a signature
					switch (listItem.getInputType()) {
						case CaptureInputListItem.CAPTURE_INPUT_TYPE_DRAWING:
                            removeMessageId =
                                    R.string.custom_form_capture_input_remove_capture_dialog_message_drawing;
							break;
						case CaptureInputListItem.CAPTURE_INPUT_TYPE_PHOTO:
                            removeMessageId =
                                    R.string.custom_form_capture_input_remove_capture_dialog_message_photo;
							break;
						default:
                            removeMessageId =
                                    R.string.custom_form_capture_input_remove_capture_dialog_message_signature;
							break;
					}

                    // Nothing changes until the delete button is pressed; cancel dismisses the
                    // dialog and keeps the value.
                    new AlertDialog.Builder(getActivity())
							.setMessage(removeMessageId)
							.setPositiveButton(R.string.dlg_delete, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									_input.setText(getActivity()
                                            .getString(R.string.custom_form_capture_input_empty_label));
									// Cleared before the base rebind and the model call so that
									// both see the emptied item.
									listItem.setValue(null);
									CaptureInputViewHolder.super.bindListItem(listItem);
                                    _model.onCaptureInputCaptured(listItem.getId(), null, listItem.getValueType());
									// Starts a fresh capture straight away, so confirming the
									// dialog leads into a retake rather than leaving the field
									// empty.
									triggerCapture(listItem);
								}
							})
							.setNegativeButton(R.string.dlg_cancel, null)
							.show();
				} else {
					triggerCapture(listItem);
				}
			}
		});
	}

    /**
     * Guards the listener with a null check, so a holder built without a listener ignores capture
     * requests.
     */
    private void triggerCapture(CaptureInputListItem listItem) {
        if (_listener != null) {
            _listener.onCapture(listItem);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        _input.setEnabled(enabled);
    }
}
