/*
 * Renders the row that adds another repeatable section: a label with an add icon drawn to its
 * left, and a click on the given layout reports the bound list item to the listener. If the
 * listener is null, clicks do nothing.
 */
package com.bradetia.ServiceBridge.customform.ui.viewholder;

import android.app.Activity;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bradetia.ServiceBridge.R;
import com.bradetia.ServiceBridge.customform.ui.listitem.RepeatableSectionAddListItem;

public class RepeatableSectionAddViewHolder extends ListItemViewHolder<RepeatableSectionAddListItem> {
    private final TextView _labelText;
    private RepeatableSectionAddListItem _currentListItem;

    public RepeatableSectionAddViewHolder(View view, Activity activity, FrameLayout layout, final RepeatableSectionAddViewHolderOnClickListener listener) {
        super(view, activity);

        _labelText = view.findViewById(R.id.custom_form_repeatable_section_add_list_item_label_text);

        VectorDrawableCompat iconAdd = VectorDrawableCompat.create(getActivity().getResources(), R.drawable.icon_add, null);

        _labelText.setCompoundDrawablesWithIntrinsicBounds(iconAdd, null, null, null);
        // The gap between the icon and the label text comes from the small-margin dimension,
        // converted to pixels.
        _labelText.setCompoundDrawablePadding(getActivity().getResources().getDimensionPixelSize(R.dimen.margin_small));

        // Clicks are taken on the layout passed in rather than on the label view.
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClicked(_currentListItem);
                }
            }
        });
    }

    @Override
    public void bindListItem(RepeatableSectionAddListItem listItem) {
        _labelText.setText(listItem.getLabel());

        // The constructor's click listener reads this field, so it reports the item bound last and
        // null before any bind.
        _currentListItem = listItem;
    }

    public interface RepeatableSectionAddViewHolderOnClickListener {
        void onClicked(RepeatableSectionAddListItem item);
    }
}
