package com.bradetia.sb.ui.widget.SBSpinner;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import com.bradetia.sb.ui.fragment.SBSpinnerAdapter;
import com.bradetia.sb.ui.fragment.SBSpinnerAdapterWithNone;

import java.util.ArrayList;
import java.util.List;

/**
 * Drives a Spinner that chooses among SBSpinnerItems by id. With showNoneItem a "<None>" row
 * (id -1) comes first. Hidden items are left out, except the one currently selected. Listeners get
 * the item's id as the id argument.
 */
public class SBSpinner {
    private final Spinner _spinner;
    private final SBSpinnerAdapter _adapter;
    private final boolean _showNoneItem;
    private List<SBSpinnerItem> _items = new ArrayList<>();
    private AdapterView.OnItemSelectedListener _listener;

    public SBSpinner(Spinner spinner, LayoutInflater inflater, boolean showNoneItem) {
        _spinner = spinner;
        _showNoneItem = showNoneItem;
        if (showNoneItem) {
            _adapter = new SBSpinnerAdapterWithNone(inflater) {
                @Override
                public String getNonEmptyItemTitle(Object object) {
                    return ((SBSpinnerItem) object)._title;
                }

                @Override
                public long getIdForItem(Object object) {
                    return ((SBSpinnerItem) object)._id;
                }
            };
        } else {
            _adapter = new SBSpinnerAdapter<SBSpinnerItem>(inflater) {
                @Override
                public String getTitleForItem(SBSpinnerItem item) {
                    return item._title;
                }

                @Override
                public long getIdForItem(SBSpinnerItem item) {
                    return item._id;
                }
            };
        }
        _spinner.setAdapter(_adapter);
        _spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (_listener != null) {
                    _listener.onItemSelected(parent, view, position, id);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                if (_listener != null) {
                    _listener.onNothingSelected(parent);
                }
            }
        });
    }

    /**
     * Replaces the choices. The selected id is kept when it is still among them.
     */
    public void setItems(List<SBSpinnerItem> items) {
        Long selectedId = _adapter.getCount() > 0 ? getSelectedItemId() : null;
        _items = items != null ? new ArrayList<>(items) : new ArrayList<SBSpinnerItem>();
        showItems(selectedId);
    }

    /**
     * Selects the item with this id, showing it even when it is hidden. An unknown id selects
     * "<None>" when there is one, otherwise leaves the selection as it is.
     */
    public void setSelectedItem(long id) {
        showItems(id);
    }

    /**
     * Null selects "<None>" when there is one.
     */
    public void setSelectedItem(Long id) {
        showItems(id != null ? id : -1L);
    }

    /**
     * The id of the selected item; -1 for "<None>" or when nothing is selected.
     */
    public long getSelectedItemId() {
        int position = _spinner.getSelectedItemPosition();
        if (position == AdapterView.INVALID_POSITION || position >= _adapter.getCount()) {
            return -1;
        }
        return _adapter.getItemId(position);
    }

    public void setOnItemSelectedListener(AdapterView.OnItemSelectedListener listener) {
        _listener = listener;
    }

    /**
     * Puts the visible items (plus the hidden one with selectedId) into the adapter and selects
     * selectedId.
     */
    private void showItems(Long selectedId) {
        List<SBSpinnerItem> shown = new ArrayList<>();
        int selectedPosition = -1;
        for (SBSpinnerItem item : _items) {
            boolean isSelected = selectedId != null && item._id == selectedId;
            if (!item._isHidden || isSelected) {
                if (isSelected && selectedPosition == -1) {
                    // The adapter puts "<None>" at position 0, before the items.
                    selectedPosition = shown.size() + (_showNoneItem ? 1 : 0);
                }
                shown.add(item);
            }
        }
        _adapter.setData(shown);
        if (selectedPosition == -1 && _showNoneItem && selectedId != null) {
            selectedPosition = 0;
        }
        if (selectedPosition != -1) {
            _spinner.setSelection(selectedPosition);
        }
    }
}
