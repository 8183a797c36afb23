/*
 * Describes a form input whose captured result is kept as a string. The capture kind is fixed at
 * construction, and an optional agreement title and text are set afterwards. The item counts as
 * filled when StringHelper.isNotEmpty accepts that string. Copy carries the kind and both
 * agreement strings along with the inherited label, id, value and flags.
 */
package com.bradetia.ServiceBridge.customform.ui.listitem;

import com.bradetia.sb.helpers.StringHelper;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class CaptureInputListItem extends RequiredLabeledInputListItem<String> {
    /**
     * These are the allowed capture kinds for the constructor. The CaptureInputType annotation
     * marks where they are expected but is kept only in source, and any other int is stored as
     * given.
     */
    public static final int CAPTURE_INPUT_TYPE_SIGNATURE = 0;
    public static final int CAPTURE_INPUT_TYPE_DRAWING = 1;
    public static final int CAPTURE_INPUT_TYPE_PHOTO = 2;

    @Retention(RetentionPolicy.SOURCE)
    public @interface CaptureInputType {
    }

    private int _inputType;
    private String _agreementTitle;
    private String _agreementText;

    public CaptureInputListItem(int sectionLevel, String label, @CaptureInputType int inputType) {
        super(sectionLevel, label);
        _inputType = inputType;
    }

    public CaptureInputListItem(CaptureInputListItem captureInputListItem) {
        super(captureInputListItem);
        _inputType = captureInputListItem._inputType;
        _agreementTitle = captureInputListItem._agreementTitle;
        _agreementText = captureInputListItem._agreementText;
    }

    @Override
    public boolean hasValue() {
        return StringHelper.isNotEmpty(getValue());
    }

    @CaptureInputType
    public int getInputType() {
        return _inputType;
    }

    public void setAgreementTitle(String agreementTitle) {
        this._agreementTitle = agreementTitle;
    }

    public String getAgreementTitle() {
        return _agreementTitle;
    }

    public void setAgreementText(String agreementText) {
        this._agreementText = agreementText;
    }

    public String getAgreementText() {
        return _agreementText;
    }

    @Override
    public LabeledInputListItem copy() {
        return new CaptureInputListItem(this);
    }
}
