/*
 * Heads one instance of a repeatable section, holding the instance id and label, the rows inside
 * it, and a delete-allowed flag that starts true. The row list is not set by either constructor
 * and stays null until setItems is called.
 */
package com.bradetia.ServiceBridge.customform.ui.listitem;

import java.util.List;

public class RepeatableSectionInstanceLabelListItem extends ListItem {
    private final String _label;
    private final String _id;
    private List<ListItem> _listItems;
    private boolean _allowDelete = true;

    public RepeatableSectionInstanceLabelListItem(int sectionLevel, String id, String label) {
        super(sectionLevel);
        this._label = label;
        this._id = id;
    }

    public RepeatableSectionInstanceLabelListItem(RepeatableSectionInstanceLabelListItem repeatableSectionInstanceLabelListItem) {
        super(repeatableSectionInstanceLabelListItem);
        this._label = repeatableSectionInstanceLabelListItem._label;
        this._id = repeatableSectionInstanceLabelListItem._id;
        // The copy shares the same row list object as the source, so any change made to that list
        // through one item shows in the other.
        this._listItems = repeatableSectionInstanceLabelListItem._listItems;
        this._allowDelete = repeatableSectionInstanceLabelListItem._allowDelete;
    }

    public String getId() {
        return _id;
    }

    public String getLabel() {
        return _label;
    }

    public void setItems(List<ListItem> listItems) {
        _listItems = listItems;
    }

    public List<ListItem> getListItems() {
        return _listItems;
    }

    public void setAllowDelete(boolean allowDelete) {
        _allowDelete = allowDelete;
    }

    public boolean getAllowDelete() {
        return _allowDelete;
    }

    @Override
    public RepeatableSectionInstanceLabelListItem copy() {
        return new RepeatableSectionInstanceLabelListItem(this);
    }
}
