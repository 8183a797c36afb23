/*
 * Wraps the clearable widget layout and sends every child added after construction into the widget
 * spot inside that layout. This covers children declared in XML inside this view. A flag separates
 * the constructor's own inflation, which must attach to this FrameLayout itself, from those later
 * additions.
 */
package com.bradetia.ServiceBridge.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bradetia.ServiceBridge.R;

/**
 * Hosts its child views inside the widget spot of its own layout.
 */
public class ClearableWidget extends FrameLayout {
    private FrameLayout _widgetSpot;
    /**
     * Starts false, so while the constructor inflates, the layout root is added through super; it
     * is set to true right after the spot is found.
     */
    private boolean _isOwnLayoutInflated;

    public ClearableWidget(final Context context) {
        this(context, null);
    }

    public ClearableWidget(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ClearableWidget(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);

        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View clearableWidgetView = inflater.inflate(R.layout.widget_clearable_widget, this, true);

        _widgetSpot = (FrameLayout) clearableWidgetView.findViewById(R.id.clearable_widget_widget_spot);
        _isOwnLayoutInflated = true;
    }

    @Override
    public void addView(View child, ViewGroup.LayoutParams params) {
        // children added after the own layout is inflated go into the widget spot
        if (_isOwnLayoutInflated) {
            // XML inflation adds child views through this two-argument overload, which is why it
            // is the one overridden.
            _widgetSpot.addView(child, params);
        } else {
            super.addView(child, params);
        }
    }
}
