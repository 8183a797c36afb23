/*
 * Base for labelled form inputs. It shows a required indicator only for required items, and paints
 * both the indicator and the label red and bold while a required item has no value, otherwise
 * restoring the label's original color and normal weight. Subclasses call bindListItem again after
 * each value change to refresh this highlight.
 */
package com.bradetia.ServiceBridge.customform.ui.viewholder;

import android.app.Activity;
import android.graphics.Typeface;
import android.support.v4.content.res.ResourcesCompat;
import android.view.View;
import android.widget.TextView;

import com.bradetia.ServiceBridge.R;
import com.bradetia.ServiceBridge.customform.ui.CustomFormFragmentViewModel;
import com.bradetia.ServiceBridge.customform.ui.listitem.RequiredLabeledInputListItem;

public class RequiredInputListItemViewHolder<T extends RequiredLabeledInputListItem> extends ListItemViewHolder<T> {
    private final TextView _requiredIndicator;
    /**
     * Package-private so subclasses in this package can set the label text and reach the view
     * model.
     */
    final TextView _inputLabelText;
    private final int _normalLabelColor;

    final CustomFormFragmentViewModel _model;

    RequiredInputListItemViewHolder(View view, CustomFormFragmentViewModel model, Activity activity, int requiredIndicatorId, int labelTextId) {
        super(view, activity);

        _model = model;

        _requiredIndicator = view.findViewById(requiredIndicatorId);
        _inputLabelText = view.findViewById(labelTextId);

        // Captured from the inflated layout before any bind recolors it, so it is the color to
        // return to once a value is present.
        _normalLabelColor = _inputLabelText.getCurrentTextColor();
    }

    @Override
    public void bindListItem(T listItem) {
        _requiredIndicator.setVisibility(listItem.isRequired() ? View.VISIBLE : View.GONE);
        // Required with no value gives red and bold; required with a value, or not required, gives
        // the original color in normal weight.
        _requiredIndicator.setTextColor(listItem.isRequired() && !listItem.hasValue() ? ResourcesCompat.getColor(getActivity().getResources(), R.color.red, null) : _normalLabelColor);
        _requiredIndicator.setTypeface(null, listItem.isRequired() && !listItem.hasValue() ? Typeface.BOLD : Typeface.NORMAL);

        _inputLabelText.setText(listItem.getInputLabel());
        _inputLabelText.setTextColor(listItem.isRequired() && !listItem.hasValue() ? ResourcesCompat.getColor(getActivity().getResources(), R.color.red, null) : _normalLabelColor);
        _inputLabelText.setTypeface(null, listItem.isRequired() && !listItem.hasValue() ? Typeface.BOLD : Typeface.NORMAL);
    }
}
