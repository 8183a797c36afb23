package com.bradetia.sb.helpers;

import android.widget.Adapter;
import android.widget.Spinner;

/**
 * View helpers for adapters whose getItemId gives the entity id (such as SBSpinnerAdapter).
 */
public class WidgetHelper {

    /**
     * Selects the first row whose item id equals the id. When no row matches, the selection is
     * left as it is.
     */
    public static void selectSpinnerItemById(Spinner spinner, long id) {
        if (spinner == null) return;
        Adapter adapter = spinner.getAdapter();
        if (adapter == null) return;
        for (int position = 0; position < adapter.getCount(); position++) {
            if (adapter.getItemId(position) == id) {
                spinner.setSelection(position);
                return;
            }
        }
    }

    /**
     * A null id selects nothing new.
     */
    public static void selectSpinnerItemById(Spinner spinner, Long id) {
        if (id != null) {
            selectSpinnerItemById(spinner, id.longValue());
        }
    }
}
