/*
 * Tracks which of three form action buttons, identified by the BUTTON_ constants, are shown. Each
 * button has its own visibility flag that starts false. setButtonVisible and setButtonInvisible
 * switch a flag, and getButtonVisibility reads it back.
 */
package com.bradetia.ServiceBridge.customform.ui.listitem;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class FormActionListItem extends ListItem {
    @Retention(RetentionPolicy.SOURCE)
    public @interface Button {
    }

    public static final int BUTTON_SUBMIT = 0;
    public static final int BUTTON_EDIT = 1;
    public static final int BUTTON_PREVIEW = 2;

    private boolean _submitVisibility;
    private boolean _editVisibility;
    private boolean _previewVisibility;

    /**
     * No section level is taken; this row is always placed at level zero.
     */
    public FormActionListItem() {
        super(0);
    }

    /**
     * Any int other than the three constants matches no case and leaves every flag unchanged;
     * setButtonInvisible behaves the same way.
     */
    public void setButtonVisible(@Button int button) {
        switch (button) {
            case BUTTON_EDIT:
                _editVisibility = true;
                break;
            case BUTTON_PREVIEW:
                _previewVisibility = true;
                break;
            case BUTTON_SUBMIT:
                _submitVisibility = true;
                break;
        }
    }

    public void setButtonInvisible(@Button int button) {
        switch (button) {
            case BUTTON_EDIT:
                _editVisibility = false;
                break;
            case BUTTON_PREVIEW:
                _previewVisibility = false;
                break;
            case BUTTON_SUBMIT:
                _submitVisibility = false;
                break;
        }
    }

    public boolean getButtonVisibility(@Button int button) {
        // Starts false, so an unknown button id reads as hidden.
        boolean isVisible = false;

        switch (button) {
            case BUTTON_EDIT:
                isVisible = _editVisibility;
                break;
            case BUTTON_PREVIEW:
                isVisible = _previewVisibility;
                break;
            case BUTTON_SUBMIT:
                isVisible = _submitVisibility;
                break;
        }

        return isVisible;
    }
}
