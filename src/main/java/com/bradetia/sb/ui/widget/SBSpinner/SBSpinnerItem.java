package com.bradetia.sb.ui.widget.SBSpinner;

/**
 * One choice of an SBSpinner. A hidden item is not offered, but is still shown while it is the
 * selected one (e.g. an inactive tax code already stored on a record).
 */
public class SBSpinnerItem {
    public long _id;
    public String _title;
    public boolean _isHidden;
}
