/*
 * Provides a tappable text field with a trailing arrow, which subclasses use to open pickers. A
 * click on the inner layout goes through one View listener to the optional InputOnClickListener,
 * so subclasses register their behavior with the overloaded setOnClickListener. setEnabled
 * switches the arrow, the text state and clickability together.
 */
package com.bradetia.ServiceBridge.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bradetia.ServiceBridge.R;

public class Input extends FrameLayout {
    public interface InputOnClickListener {
        public void onClick();
    }

    private final TextView _text;
    private InputOnClickListener _listener;
    private View _inputLayout;

    private int _arrowDirection = 0; // 0 is down, 1 is right

    /**
     * Kept as a field so that setEnabled can detach and reattach the same instance.
     */
    private final OnClickListener _inputClickListener = new OnClickListener() {
        @Override
        public void onClick(final View v) {
            triggerClickListener();
        }
    };

    public Input(Context context) {
        this(context, null);
    }

    public Input(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public Input(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);

        final TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.Input, 0, 0);
        // Reads attribute index 0, defaulting to 0; any nonzero value is treated as right.
        _arrowDirection = typedArray.getInteger(0, 0);
        typedArray.recycle();

        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View inflatedView = inflater.inflate(R.layout.widget_input, this, true);
        _text = (TextView) inflatedView.findViewById(R.id.input_widget_text);

        // Only the right arrow is set here; for direction 0 the constructor sets no drawable until
        // setEnabled is called.
        if (_arrowDirection != 0) {
            _text.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.input_arrow_right, 0);
        }

        _inputLayout = inflatedView.findViewById(R.id.input_widget_layout);
        _inputLayout.setOnClickListener(_inputClickListener);

    }

    public void setText(final String text) {
        _text.setText(text);
        _text.invalidate();
    }

    /**
     * This overloads View.setOnClickListener rather than overriding it; only a listener given here
     * is fired by taps on the inner layout.
     */
    public void setOnClickListener(final InputOnClickListener listener) {
        _listener = listener;
    }

    private void triggerClickListener() {
        if (_listener != null) {
            _listener.onClick();
        }
    }

    @Override
    public void setEnabled(final boolean enabled) {
        super.setEnabled(enabled);
        // Enabling always sets the arrow for the configured direction: down for 0 and right for
        // anything else.
        if (enabled) {
            _text.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, _arrowDirection == 0 ? R.drawable.input_arrow_down : R.drawable.input_arrow_right, 0);
        } else {
            _text.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
        }

        _text.setEnabled(enabled);
        // Removing the listener and clickability keeps taps from reaching triggerClickListener
        // while the view is disabled.
        _inputLayout.setOnClickListener(enabled ? _inputClickListener : null);
        _inputLayout.setClickable(enabled);
    }
}
