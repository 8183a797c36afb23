/*
 * Inflates the clearable time input layout directly into this FrameLayout and adds no behavior of
 * its own; all of its content and interaction come from that layout.
 */
package com.bradetia.ServiceBridge.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.bradetia.ServiceBridge.R;

/**
 *
 * Inflates the clearable time input layout into this view.
 *
 */
public class ClearableTimeInput extends FrameLayout {

    public ClearableTimeInput(Context context) {
        this(context, null);
    }

    public ClearableTimeInput(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ClearableTimeInput(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);

        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot true makes the inflated views children of this view, so nothing is kept or
        // returned.
        inflater.inflate(R.layout.widget_clearable_time_input, this, true);
    }
}
