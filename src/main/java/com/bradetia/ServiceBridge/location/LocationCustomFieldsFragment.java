/*
 * Shows and edits the custom field values of one location as a grouped list. A background load
 * first resolves the location id, from an entity id argument or from the selected job. It then
 * reads field definitions of type 9 from the local database and merges in stored values, fetching
 * them from the server when none are stored. The result is flattened into category headers and
 * field rows in _listItems. The position-based getters read that list, each change handler writes
 * the new value into its field and saves it under _locationId, and _valuesAvailable records
 * whether values could be obtained.
 */
package com.bradetia.ServiceBridge.location;

import android.os.Bundle;

import com.bradetia.IServiceBridge.BGUpdater;
import com.bradetia.IServiceBridge.data.entity.CeoLocation;
import com.bradetia.IServiceBridge.data.entity.CustomField;
import com.bradetia.IServiceBridge.data.entity.CustomFieldValue;
import com.bradetia.IServiceBridge.data.entity.Job;
import com.bradetia.ServiceBridge.R;
import com.bradetia.ServiceBridge.customfield.network.RetrieveLocationCustomFieldValuesRequest;
import com.bradetia.ServiceBridge.customfield.network.RetrieveLocationCustomFieldValuesResponse;
import com.bradetia.core.applciation.CoreApplication;
import com.bradetia.core.network.NetworkService;
import com.bradetia.sb.helpers.IntegerHelper;
import com.bradetia.sb.helpers.StringHelper;
import com.bradetia.sb.ui.fragment.customfields.CustomFieldsFragment;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;

public class LocationCustomFieldsFragment extends CustomFieldsFragment {
    /**
     * One row of the flattened list: each constructor sets only one of groupHeader or customField,
     * and the getters branch on which one is non-null.
     */
    private static class ListItem {
        GroupHeader groupHeader;
        CustomField customField;

        ListItem(CustomField customField) {
            this.customField = customField;
        }

        ListItem(GroupHeader groupHeader) {
            this.groupHeader = groupHeader;
        }
    }

    /**
     * Bundle key for the location entity id; when it is absent the id stays 0 and the load falls
     * back to the selected job's location.
     */
    public static final String ARG_LOCATION_ENTITY_ID = "com.bradetia.ServiceBridge.location.LocationCustomFieldsFragment.LocationCustomFieldsFragment.ARG_LOCATION_ENTITY_ID";

    /**
     * Entity id from the arguments; 0 means use the selected job's location, and reload() resets
     * it to 0.
     */
    private long _locationEntityId;
    /**
     * Location id used for queries and saves; set on each load and then kept current by the
     * id-change subscription.
     */
    private long _locationId;
    private List<ListItem> _listItems = new ArrayList<>();
    /**
     * Starts true; a load sets it false when the server request fails or throws, or when the load
     * itself throws.
     */
    private boolean _valuesAvailable = true;
    private CompositeDisposable _subscriptions = new CompositeDisposable();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        if (bundle != null && bundle.containsKey(ARG_LOCATION_ENTITY_ID)) {
            this._locationEntityId = bundle.getLong(ARG_LOCATION_ENTITY_ID);
        }
    }

    @Override
    public void onDestroy() {
        // Disposing ends the id-change subscription, so no id change is delivered after the
        // fragment is destroyed.
        _subscriptions.dispose();
        super.onDestroy();
    }

    @Override
    public Runnable retrieveDataRunnable() {
        return new Runnable() {
            @Override
            public void run() {
                // An entity id of 0 (no argument, or after reload) takes the location from the
                // selected job; otherwise the location row is looked up by entity id.
                if (_locationEntityId == 0) {
                    Job job = GC.findJob(GC.getSelectedJobId());
                    _locationId = job.getLocationId();

                } else {
                    CeoLocation l = GC.getDBHelper().dbService().getEntityDB(CeoLocation.getSelectByEntityId(_locationEntityId), CeoLocation.class);
                    _locationId = l.getLocationID();
                }

                // Keeps _locationId current if the location's id changes while the screen is open,
                // so later saves use the new id. Each load run replaces the previous subscription.
                _subscriptions.clear();
                _subscriptions.add(BGUpdater.LocationIdChangeStream.subscribe(new Consumer<BGUpdater.EntityIdChangeMessage>() {
                    @Override
                    public void accept(BGUpdater.EntityIdChangeMessage entityIdChangeMessage) throws Exception {
                        if (entityIdChangeMessage.oldId == _locationId) {
                            _locationId = entityIdChangeMessage.newId;
                        }
                    }
                }));

                List<CustomField> formCustomFields = new ArrayList<CustomField>();

                try {
                    // Field definitions of type 9 are loaded first so each one can later receive
                    // its stored value.
                    List<CustomField> fields = GC.getDBHelper().dbService().getEnityList(CustomField.class, CustomField.getSelectByTypeSQL(9));

                    // Orders by display order, then category, then second display order, then
                    // field name ignoring case; for example, two fields with display order 1 in
                    // categories "B" and "A" sort "A" first.
                    Collections.sort(fields, new Comparator<CustomField>() {
                        @Override
                        public int compare(CustomField l, CustomField r) {
                            int result = IntegerHelper.compare(l.getDisplayOrder(), r.getDisplayOrder());
                            if (result == 0) {
                                result = l.getCategory().compareTo(r.getCategory());
                                if (result == 0) {
                                    result = IntegerHelper.compare(l.getDisplayOrder2(), r.getDisplayOrder2());
                                    if (result == 0) {
                                        result = l.getFieldName().compareToIgnoreCase(r.getFieldName());
                                    }
                                }
                            }
                            return result;
                        }
                    });

                    // Values already stored locally for this location under parent type -9.
                    List<CustomField> existingFieldValues = GC.getDBHelper().dbService().getEnityList(CustomField.class, CustomField.getSelectByTypeAndJobIdSQL(-9, _locationId));
                    // With no stored values, the values of this single location are requested from
                    // the server; an unsuccessful response or an exception marks values
                    // unavailable and leaves customFields empty.
                    if (existingFieldValues.size() == 0) {
                        Vector<CustomField> customFields = new Vector<CustomField>();
                        try {
                            NetworkService service = CoreApplication.get().requestService(NetworkService.class);
                            RetrieveLocationCustomFieldValuesResponse response = service.makeRequest(new RetrieveLocationCustomFieldValuesRequest(8, new ArrayList<Long>() { { add(_locationId); } }), RetrieveLocationCustomFieldValuesResponse.class);

                            if (response.isNetworkSuccess() && response.isApiSuccess()) {
                                customFields = new Vector<CustomField>(response.getCustomFields());
                                _valuesAvailable = true;
                            } else
                                _valuesAvailable = false;
                        } catch (Exception e) {
                            _valuesAvailable = false;
                        }

                        // Fetched values are saved locally and used for the merge; if the server
                        // succeeded but returned nothing while definitions exist, one empty value
                        // is written for the first definition under this location.
                        if (customFields.size() > 0) {
                            GC.getDBHelper().saveSB360CustomField(customFields);
                            existingFieldValues = customFields;
                        } else
                        if (fields.size() > 0 && _valuesAvailable) {
                            CustomField customField = new CustomField(true);
                            customField.setID(fields.get(0).getID());
                            customField.setParentId(_locationId);
                            customField.setParentType(-9);
                            customField.setValue("");
                            GC.getDBHelper().dbService().executePreparedSQL(CustomField.getPrepareSB360UpdateSQL(), customField.getPrepareSB360UpdateBinders(-9));
                        }
                    } else
                        _valuesAvailable = true;

                    // Copies each stored value onto its definition by matching id; a definition
                    // with no match keeps the value it was loaded with.
                    for (CustomField field : fields) {
                        for (CustomField fieldValue : existingFieldValues) {
                            if (fieldValue.getID().equals(field.getID())) {
                                field.setValue(fieldValue.getValue());
                                break;
                            }
                        }
                    }

                    formCustomFields = fields;

                } catch (Exception ex) {
                    // Any failure leaves formCustomFields as the empty list, so the rebuild below
                    // produces no rows and the values are reported unavailable.
                    ex.printStackTrace();
                    _valuesAvailable = false;
                }

                // Rebuilds the rows, adding a header whenever a field's category differs from the
                // previous field's; categories X, X, Y give header X, field, field, header Y,
                // field, five rows. Because sorting is by display order first, a category whose
                // fields are not adjacent gets more than one header.
                _listItems.clear();
                String currentCategory = null;
                for (CustomField customField : formCustomFields) {
                    if (!customField.getCategory().equals(currentCategory)) {
                        currentCategory = customField.getCategory();

                        GroupHeader groupHeader = new GroupHeader();
                        groupHeader.title = currentCategory;

                        _listItems.add(new ListItem(groupHeader));
                    }

                    // Ties each field to the location resolved by this load.
                    customField.setParentId(_locationId);
                    _listItems.add(new ListItem(customField));
                }
            }
        };
    }

    @Override
    public int getCustomFieldCount() {
        // The count includes header rows, so positions index headers and fields alike.
        return _listItems.size();
    }

    @Override
    public String getCustomFieldTitle(int position) {
        ListItem item = _listItems.get(position);
        // Header rows use their category as the title.
        if (item.customField != null)
            return item.customField.getFieldName();
        else
            return item.groupHeader.title;
    }

    @Override
    public ItemType getCustomFieldType(int position) {
        ItemType type;

        ListItem item = _listItems.get(position);
        // Header rows return before the switch because they carry no custom field.
        if (item.groupHeader != null)
            return ItemType.GroupHeader;

        // Maps the data type id to an editor; type 0 becomes an option list when it has more than
        // one value and a checkbox otherwise, and any id not listed throws.
        switch (item.customField.getDataTypeID()) {
            case 0:
                type = item.customField.CustomFieldValues.size() > 1 ? ItemType.OptionList : ItemType.CheckBox;
                break;
            case 5:
                type = ItemType.Number;
                break;
            case 2:
                type = ItemType.MultiLineText;
                break;
            case 1:
                type = ItemType.SingleLineText;
                break;
            default:
                throw new RuntimeException("Custom field data type unknown");
        }

        return type;
    }

    @Override
    public String getCustomTextFieldValue(int position) {
        ListItem item = _listItems.get(position);
        return item.customField.getValue();
    }

    @Override
    public boolean getCustomBooleanFieldValue(int position) {
        // A checkbox counts as checked when its stored text is non-blank, which matches what
        // onCustomCheckBoxFieldChanged writes.
        return !StringHelper.isEmptyOrWhiteSpace(getCustomTextFieldValue(position));
    }

    @Override
    public List<String> getCustomOptionList(int position) {
        ListItem item = _listItems.get(position);
        List<String> list = new ArrayList<String>();
        // Option labels are the descriptions of the field's values, in their stored order.
        for (CustomFieldValue value : (Vector<CustomFieldValue>) item.customField.CustomFieldValues) {
            list.add(value.getDescription());
        }
        return list;
    }

    @Override
    public long getCustomOptionListValueId(int position) {
        // The selected index is the position of the stored text among the labels, or -1 when it
        // matches none; labels [Low, High] with value "High" give 1.
        return getCustomOptionList(position).indexOf(getCustomTextFieldValue(position));
    }

    @Override
    public void onCustomCheckBoxFieldChanged(int position, boolean value) {
        super.onCustomCheckBoxFieldChanged(position, value);

        ListItem item = _listItems.get(position);
        CustomField customField = item.customField;

        // Checking stores the first value's description and unchecking stores empty text, so
        // getCustomBooleanFieldValue reads the state back correctly.
        if (value)
            customField.setValue(((CustomFieldValue) customField.CustomFieldValues.get(0)).getDescription());
        else
            customField.setValue("");

        // Each change is saved at once under the current location id.
        GC.getDBHelper().saveSB360LocationCustomField(_locationId, customField);
    }

    @Override
    public void onCustomOptionListFieldChanged(int position, long value) {
        ListItem item = _listItems.get(position);
        CustomField customField = item.customField;

        List<String> optionList = getCustomOptionList(position);
        // A non-negative index selects that label; a negative one, such as the -1 from
        // getCustomOptionListValueId, clears the value.
        customField.setValue(value >= 0 ? optionList.get((int) value) : "");

        GC.getDBHelper().saveSB360LocationCustomField(_locationId, customField);
    }

    @Override
    public void onCustomTextFieldChanged(int position, String value) {
        ListItem item = _listItems.get(position);
        CustomField customField = item.customField;

        customField.setValue(value);

        GC.getDBHelper().saveSB360LocationCustomField(_locationId, customField);

        // Only the text handler refreshes its row after saving.
        notifyItemChanged(position);
    }

    @Override
    public boolean areFieldsAvailable() {
        // Reflects the outcome of the most recent load.
        return _valuesAvailable;
    }

    @Override
    public String getEmptyMessage() {
        return getString(R.string.location_custom_fields_fragment_no_items_text);
    }

    @Override
    public void reload() {
        // Clearing the entity id makes the next load use the selected job's location instead of
        // the argument.
        _locationEntityId = 0;
        super.reload();
    }
}
