/*
 * Inflates the labeled clearable time input layout and sets the label of the LabeledWidget inside
 * it from this view's own attribute. The text comes from index 0 of the LabeledClearableTimeInput
 * styleable. It is read before inflating, so the TypedArray is already recycled when the layout is
 * built.
 */
package com.bradetia.ServiceBridge.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.bradetia.ServiceBridge.R;

/**
 *
 * Adds a label as a secondary element to the ClearableTimeInput
 *
 */
public class LabeledClearableTimeInput extends FrameLayout {
    public LabeledClearableTimeInput(Context context) {
        this(context, null);
    }

    public LabeledClearableTimeInput(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LabeledClearableTimeInput(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);

        final TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.LabeledClearableTimeInput, 0, 0);
        // Null when the attribute is absent; the label then shows empty text.
        final String labelText = typedArray.getString(0);
        typedArray.recycle();

        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layout must contain a LabeledWidget with this id for the cast and the setLabel call
        // to work.
        final LabeledWidget widget = (LabeledWidget) inflater.inflate(R.layout.widget_labeled_clearable_time_input, this, true).findViewById(R.id.labeled_clearable_time_input_widget_label);
        widget.setLabel(labelText);
    }
}
