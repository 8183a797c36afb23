/*
 * Shows and edits the custom field values of one customer, who is identified by the entity id in
 * the arguments. The Runnable from retrieveDataRunnable loads the data through one of two paths.
 * When IsBackendSB360 is true, _customFields becomes sorted CustomField rows, with a GroupHeader
 * placed before each change of category, and each row carries its own value, loaded from local
 * storage or downloaded. Otherwise, _customFields holds the plain field definitions, and the
 * values live in a single CeoCustomerCustomFields record. The getters map a list position to an
 * item type, title and value; the change handlers save through a branch chosen by
 * IsBackendServiceCEO. _valuesAvailable reports whether values could be obtained, and the static
 * _instance lets updateCustomerId reach the live fragment.
 */
package com.bradetia.sb.ui.fragment;

import android.os.Bundle;

import com.bradetia.IServiceBridge.data.entity.CeoCustomer;
import com.bradetia.IServiceBridge.data.entity.CeoCustomerCustomFields;
import com.bradetia.IServiceBridge.data.entity.CustomField;
import com.bradetia.IServiceBridge.data.entity.CustomFieldValue;
import com.bradetia.IServiceBridge.data.object.CeoCustomerCustomFieldsWSParam;
import com.bradetia.ServiceBridge.R;
import com.bradetia.sb.helpers.IntegerHelper;
import com.bradetia.sb.helpers.StringHelper;
import com.bradetia.sb.ui.fragment.customfields.CustomFieldsFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;

/**
 * Fragment provides UI for customers custom fields
 */
public class CustomerCustomFieldsFragment extends CustomFieldsFragment {
    /**
     * Bundle argument for customer entity ID(Id of the entity that relatad to
     * specific Customer entity)
     */
    public static final String ARG_KEY_CUSTOMER_ENTITY_ID = "com.bradetia.sb.ui.fragment.CustomerCustomFieldsFragment.CustomerCustomFieldsFragment";

    // currently resumed instance, used to propagate customer id changes
    public static CustomerCustomFieldsFragment _instance;

    /**
     * Id of related Customer entity
     */
    private Long _customerEntityId = null;

    /**
     * Positions in this raw Vector are the indexes that every getter and handler receives. In the
     * SB360 path it mixes GroupHeader and CustomField objects; in the other path it is replaced by
     * a vector of CustomField rows only.
     */
    private java.util.Vector _customFields = new java.util.Vector();
    /**
     * Assigned only in the non-SB360 path. getCustomTextFieldValue and the IsBackendServiceCEO
     * branches of the change handlers dereference it, so they need it loaded.
     */
    private CeoCustomerCustomFields _customerCustomFields = null;
    /**
     * Starts true. It becomes false when the download throws, when the SB360 path fails, or, in
     * the other path, when the download returns no record.
     */
    private boolean _valuesAvailable = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registered here as well as in onResume, so updateCustomerId reaches the fragment even
        // before its first resume.
        _instance = this;
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        // Arguments must be set; getLong returns 0 when the key is missing.
        _customerEntityId = arguments
                .getLong(ARG_KEY_CUSTOMER_ENTITY_ID);
    }

    @Override
    public Runnable retrieveDataRunnable() {
        return new Runnable() {
            @Override
            public void run() {
                // The customer is found by entity id, and its getCustomerID value keys every
                // lookup and download below.
                final CeoCustomer customer = GC
                        .getDBHelper().dbService().getEntityDB(CeoCustomer.getSelectSqlByEntityId(_customerEntityId),
                                CeoCustomer.class);
                if (GC.IsBackendSB360()) {
                    try {
                        String category = null;
                        Vector customFields = GC.getDBHelper().dbService().getEnitiesDB(
                                CustomField.getSelectByTypeSQL(0),
                                CustomField.class, null);
                        // The sort compares display order, then category, then the second display
                        // order, then the name ignoring case. For example, (order 2, "A"), (order
                        // 1, "B") and (order 1, "A") sort to (1,"A"), (1,"B"), (2,"A").
                        Collections.sort(customFields, new Comparator() {
                            public int compare(Object o1, Object o2) {
                                CustomField item1 = (CustomField) o1;
                                CustomField item2 = (CustomField) o2;
                                int res = IntegerHelper.compare(item1.getDisplayOrder(), item2.getDisplayOrder());
                                if (res == 0) {
                                    res = item1.getCategory().compareTo(item2.getCategory());
                                    if (res == 0) {
                                        res = IntegerHelper.compare(item1.getDisplayOrder2(), item2.getDisplayOrder2());
                                        if (res == 0) {
                                            res = item1.getFieldName().compareToIgnoreCase(item2.getFieldName());
                                        }
                                    }
                                }
                                return res;
                            }
                        });
                        // Looks for locally stored values with parent type -2 for this customer;
                        // finding none triggers the web service download below.
                        Vector values = GC.getDBHelper().dbService().getEnitiesDB(
                                CustomField.getSelectByTypeAndJobIdSQL(-2, customer.getCustomerID()),
                                CustomField.class, null);
                        if (values.size() == 0) {
                            CeoCustomerCustomFieldsWSParam param = new CeoCustomerCustomFieldsWSParam(
                                    GC.getSBAPIURL(), String
                                    .valueOf(customer.getCustomerID()));
                            // If the download throws, values keeps the empty local result, so the
                            // branches below still run, with _valuesAvailable false.
                            try {
                                values = GC.getWSP().getEntities(param, GC, CustomField.SB360CustomField.class);
                                _valuesAvailable = true;
                            } catch (Exception e) {
                                _valuesAvailable = false;
                            }
                            if (values.size() > 0) {
                                // Each downloaded value is tagged with parent type -2 before
                                // saving, matching the type used by the local lookup above.
                                for (int i = 0; i < values.size(); i++) {
                                    ((CustomField) values.get(i)).setParentType(-2);
                                }
                                GC.getDBHelper().saveSB360CustomField(values);
                            } else if (customFields.size() > 0 && _valuesAvailable) {
                                CustomField defaultField = new CustomField(true);
                                defaultField.setID(((CustomField) customFields.get(0)).getID());
                                defaultField.setParentId(customer.getCustomerID());
                                defaultField.setParentType(-2);
                                defaultField.setValue("");
                                GC.getDBHelper().dbService().executePreparedSQL(
                                        CustomField.getPrepareSB360UpdateSQL(),
                                        defaultField.getPrepareSB360UpdateBinders(-2));
                            }
                        } else {
                            _valuesAvailable = true;
                        }
                        GC.fillSavedCustomFieldsValues(customFields, values, customer.getCustomerID());
                        _customFields.clear();
                        for (Object data : customFields) {
                            CustomField field = (CustomField) data;
                            // category starts as null, so the first field always gets a header.
                            // After that, a header is added each time the category differs from
                            // the previous row. With the sorted example above, that gives header
                            // A, field, header B, field, header A, field, so one category can head
                            // more than one group.
                            if (!field.getCategory().equals(category)) {
                                category = field.getCategory();
                                GroupHeader header = new GroupHeader();
                                header.title = category;
                                _customFields.add(header);
                            }
                            _customFields.add(field);
                        }
                    } catch (Exception ex) {
                        // _customFields is only cleared just before it is rebuilt, so an exception
                        // earlier in this path leaves its previous contents in place.
                        ex.printStackTrace();
                        _valuesAvailable = false;
                    }
                } else {
                    try {
                        // In this path the list is the type-0 definitions as returned by the
                        // query, with no headers and no sorting applied here.
                        _customFields = GC.getDBHelper()
                                .dbService()
                                .getEnitiesDB(
                                        CustomField
                                                .getSelectByTypeSQL(0),
                                        CustomField.class, null);
                        _customerCustomFields = GC
                                .getDBHelper()
                                .dbService()
                                .getEntityDB(
                                        CeoCustomerCustomFields.getSelectByCustomerIdSQL(customer.getCustomerID()),
                                        CeoCustomerCustomFields.class);

                        // A null record means no values are stored locally for this customer yet.
                        if (_customerCustomFields == null) {
                            // we don't have values downloaded for this customer
                            // try to download it

                            CeoCustomerCustomFieldsWSParam param = new CeoCustomerCustomFieldsWSParam(
                                    GC.getSBAPIURL(), String
                                    .valueOf(customer.getCustomerID()));

                            java.util.Vector res = new java.util.Vector();

                            try {
                                res = GC.getWSP().getEntities(param, GC, CeoCustomerCustomFields.class);

                            } catch (Exception e) {
                                _valuesAvailable = false;
                            }

                            // Only the first downloaded record is kept for display, after the
                            // whole result has been saved.
                            if (res.size() > 0) {
                                GC.getDBHelper().saveCustomerCF(res);
                                _customerCustomFields = (CeoCustomerCustomFields) res.get(0);
                                GC.recash_CustomerCFCash();
                                _valuesAvailable = true;
                            } else {
                                _valuesAvailable = false;
                            }
                        } else {
                            _valuesAvailable = true;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        _valuesAvailable = false;
                    }
                }
            }
        };
    }

    @Override
    public int getCustomFieldCount() {
        return _customFields.size();
    }

    @Override
    public ItemType getCustomFieldType(int index) {
        ItemType type = ItemType.SingleLineText;
        Object fieldObj = _customFields.get(index);
        if (fieldObj instanceof GroupHeader)
            type = ItemType.GroupHeader;
        else {
            CustomField field = (CustomField) fieldObj;
            // Data type 0 becomes an option list when it has more than one value and a checkbox
            // otherwise; for example, values ["Yes"] give a CheckBox. Types 1, 2 and 5 map to
            // single-line text, multi-line text and number. Any other code throws, which stops the
            // list from being built.
            switch (field.getDataTypeID()) {
                case 0:
                    if (field.CustomFieldValues.size() > 1)
                        type = ItemType.OptionList;
                    else
                        type = ItemType.CheckBox;
                    break;
                case 1:
                    type = ItemType.SingleLineText;
                    break;
                case 2:
                    type = ItemType.MultiLineText;
                    break;
                case 5:
                    type = ItemType.Number;
                    break;
                default:
                    throw new RuntimeException(
                            "Custom field data type unknown");
            }
        }
        return type;
    }

    @Override
    public String getCustomFieldTitle(int index) {
        Object fieldObj = _customFields.get(index);
        if (fieldObj instanceof GroupHeader)
            return ((GroupHeader) fieldObj).title;
        CustomField field = (CustomField) fieldObj;
        return field.getFieldName();
    }

    @Override
    public String getCustomTextFieldValue(int index) {
        CustomField field = (CustomField) _customFields.get(index);
        // SB360 values live on the field itself; otherwise the value is read from the customer
        // record by the field's index.
        if (GC.IsBackendSB360()) return field.getValue();
        return _customerCustomFields.getExtraFieldValue(field
                .getFieldIndex());
    }

    @Override
    public boolean getCustomBooleanFieldValue(int index) {
        final String value = getCustomTextFieldValue(index);
        // A checkbox reads as checked whenever its stored text is not empty or whitespace, so a
        // value of " " shows as unchecked.
        return !StringHelper.isEmptyOrWhiteSpace(value);
    }

    @Override
    public void onCustomCheckBoxFieldChanged(int index, boolean value) {
        // Checking stores the description of the field's first value and unchecking stores "".
        // This is the text that getCustomBooleanFieldValue tests later.
        super.onCustomCheckBoxFieldChanged(index, value);
        CustomField field = (CustomField) _customFields.get(index);
        if (GC.IsBackendServiceCEO()) {
            _customerCustomFields.setExtraFieldValue(field.getFieldIndex(),
                    value ? ((CustomFieldValue) (field.CustomFieldValues
                            .get(0))).getDescription() : "");
            GC.getDBHelper().saveJobCustomerCustomFields(
                    _customerCustomFields);
            _customerCustomFields.initTempExtraFieldsValues();
            GC.recash_CustomerCFCash();
        } else {
            field.setValue(value ? ((CustomFieldValue)(field.CustomFieldValues.get(0))).getDescription() : "");
            GC.getDBHelper().saveSB360CustomerCustomField(field);
        }
    }

    @Override
    public void onCustomTextFieldChanged(int index, String value) {
        CustomField field = (CustomField) _customFields.get(index);
        if (GC.IsBackendServiceCEO()) {
            _customerCustomFields.setExtraFieldValue(field.getFieldIndex(), value);
            GC.getDBHelper().saveJobCustomerCustomFields(
                    _customerCustomFields);
            _customerCustomFields.initTempExtraFieldsValues();
            GC.recash_CustomerCFCash();
        } else {
            field.setValue(value);
            GC.getDBHelper().saveSB360CustomerCustomField(field);
        }
        // Among the change handlers, only the text handler refreshes its row after saving.
        notifyItemChanged(index);
    }

    @Override
    public void onCustomOptionListFieldChanged(int index, long id) {
        CustomField field = (CustomField) _customFields.get(index);
        java.util.List<String> list = getCustomOptionList(index);
        String value = "";
        // id is a position in getCustomOptionList, and a negative id stores "". For example, with
        // options ["Red","Blue"], id 1 stores "Blue".
        if (id >= 0) value = list.get((int) id);
        if (GC.IsBackendServiceCEO()) {
            _customerCustomFields.setExtraFieldValue(field.getFieldIndex(), value);
            GC.getDBHelper().saveJobCustomerCustomFields(
                    _customerCustomFields);
            _customerCustomFields.initTempExtraFieldsValues();
            GC.recash_CustomerCFCash();
        } else {
            field.setValue(value);
            GC.getDBHelper().saveSB360CustomerCustomField(field);
        }
    }

    @Override
    public java.util.List<String> getCustomOptionList(int index) {
        CustomField field = (CustomField) _customFields.get(index);
        List<String> list = new ArrayList<String>();
        // Descriptions keep the field's stored order, so list positions match the ids used by
        // onCustomOptionListFieldChanged and getCustomOptionListValueId.
        for (CustomFieldValue f : (java.util.Vector<CustomFieldValue>)field.CustomFieldValues) {
            list.add(f.getDescription());
        }
        return list;
    }

    @Override
    public long getCustomOptionListValueId(int index) {
        final String value = getCustomTextFieldValue(index);
        final java.util.List<String> list = getCustomOptionList(index);
        // Returns -1 when the stored value matches no description, such as an empty value; that is
        // the negative id case handled on save.
        return list.indexOf(value);
    }

    @Override
    public boolean areFieldsAvailable() {
        return _valuesAvailable;
    }

    @Override
    public String getEmptyMessage() {
        return getString(R.string.customer_custom_fields_fragment_no_items_text);
    }

    /**
     * Reaches the fragment only between its onCreate or onResume and its next onPause; otherwise
     * the call does nothing.
     */
    public static void updateCustomerId(long oldId, long newId) {
        if (_instance != null)
            _instance.updateInstanceCustomerId(oldId, newId);
    }

    /**
     * On the CEO backend, the record's customer id changes only if it still equals oldId.
     * Otherwise, the rows are walked in order, skipping headers, and the walk stops at the first
     * field whose parent is not oldId. For example, parents [old, old, other, old] leave the last
     * row unchanged.
     */
    private void updateInstanceCustomerId(long oldId, long newId) {
        if (GC.IsBackendServiceCEO()) {
            if (_customerCustomFields != null && _customerCustomFields.getCustomerID() == oldId)
                _customerCustomFields.setCustomerID(newId);
        } else {
            for (int i = 0; i < _customFields.size(); i++) {
                if (getCustomFieldType(i) != ItemType.GroupHeader) {
                    CustomField cf = (CustomField) _customFields.get(i);
                    if (cf.getParentId() == oldId)
                        cf.setParentId(newId);
                    else break;
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        _instance = this;
    }

    @Override
    public void onPause() {
        // Cleared before super.onPause, so no update is routed to this instance once it starts
        // pausing.
        _instance = null;
        super.onPause();
    }

}
