/*
 * Stacks a label text above any further children in a vertical LinearLayout. The label comes from
 * index 0 of the LabeledClearableTimeInput styleable, the same attribute the labeled time input
 * reads, and setLabel can replace it later.
 */
package com.bradetia.ServiceBridge.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bradetia.ServiceBridge.R;

/**
 * Vertical layout that shows a label text.
 */
public class LabeledWidget extends LinearLayout {
    private final TextView _labelText;

    public LabeledWidget(Context context) {
        this(context, null);
    }

    public LabeledWidget(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @SuppressWarnings("ResourceType")
    public LabeledWidget(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        // Orientation is set before inflating so that the label and any children added after it
        // stack vertically.
        setOrientation(VERTICAL);

        final TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.LabeledClearableTimeInput, 0, 0);
        final String labelText = typedArray.getString(0);
        typedArray.recycle();

        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        _labelText = (TextView) inflater.inflate(R.layout.widget_labeled_widget, this, true).findViewById(R.id.labeled_widget_label_text);
        // A null label from a missing attribute shows as empty text.
        setLabel(labelText);
    }

    public void setLabel(final String text) {
        _labelText.setText(text);
    }
}
