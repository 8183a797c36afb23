package com.bradetia.ServiceBridge;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * EditText of a custom form field. SBTag carries the field's description (a
 * FragmentCustomFormX.FieldIdType) next to the plain view tag, which holds the field id.
 */
public class SBEditText extends EditText {

    public Object SBTag;

    public SBEditText(Context context) {
        super(context);
    }

    public SBEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SBEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
