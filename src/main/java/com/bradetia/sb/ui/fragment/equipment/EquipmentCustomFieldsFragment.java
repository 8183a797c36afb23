/*
 * Shows and edits the custom fields of one equipment item through the shared custom-fields list
 * UI, with two storage paths chosen by backend. The runnable from retrieveDataRunnable loads the
 * item by the entity id read in onCreate and fills _customFields. The getters and change handlers
 * then read that list by row index. On the SB360 path the list holds sorted field definitions that
 * carry their own values, plus GroupHeader rows, and edits are saved one field at a time.
 * Otherwise the list holds bare definitions, and values live in the item's extra fields and are
 * saved with the whole item. The static _instance lets updateEquipmentId rewrite the item's OS
 * equipment id in the live fragment.
 */
package com.bradetia.sb.ui.fragment.equipment;

import android.os.Bundle;

import com.bradetia.IServiceBridge.data.entity.CustomField;
import com.bradetia.IServiceBridge.data.entity.CustomFieldValue;
import com.bradetia.IServiceBridge.data.entity.EquipmentItem;
import com.bradetia.ServiceBridge.R;
import com.bradetia.sb.helpers.IntegerHelper;
import com.bradetia.sb.helpers.StringHelper;
import com.bradetia.sb.ui.fragment.customfields.CustomFieldsFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;

public class EquipmentCustomFieldsFragment extends CustomFieldsFragment {
    public static final String ARG_KEY_EQUIPMENT_ITEM_ENTITY_ID = "com.bradetia.sb.ui.fragment.equipment.EquipmentCustomFields.ARG_KEY_EQUIPMENT_ITEM_ENTITY_ID";
    /**
     * Set in onCreate and onResume and cleared in onPause, so updateEquipmentId only reaches a
     * fragment while it is not paused.
     */
    public static EquipmentCustomFieldsFragment _instance;
    /**
     * Null unless the arguments carry ARG_KEY_EQUIPMENT_ITEM_ENTITY_ID.
     */
    private Long _equipemntItemEntityid = null;
    /**
     * Rows of the list, indexed by the same row index the getters receive. It holds CustomField
     * entries and, on the SB360 path, GroupHeader rows too. The retrieve runnable clears and
     * refills it, or replaces it.
     */
    private Vector _customFields = new Vector();
    private EquipmentItem _equipmentItem = null;

    public EquipmentCustomFieldsFragment() {
        // Empty constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The fragment is registered on creation as well as in onResume, so updateEquipmentId can
        // reach it before its first resume.
        _instance = this;
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null && bundle.containsKey(ARG_KEY_EQUIPMENT_ITEM_ENTITY_ID)) {
            _equipemntItemEntityid = bundle.getLong(ARG_KEY_EQUIPMENT_ITEM_ENTITY_ID);
        }
    }

    @Override
    public Runnable retrieveDataRunnable() {
        return new Runnable() {
            @Override
            public void run() {
                // Loaded on every run for both backends. On the SB360 path a null item makes the
                // value query throw inside the try, so customFields stays empty and the list ends
                // with no rows.
                _equipmentItem = GC.getDBHelper().dbService().getEntityDB(EquipmentItem.getSelectByEntityId(_equipemntItemEntityid), EquipmentItem.class);
                if(GC.IsBackendSB360()){
                    Vector customFields = new Vector();
                    Vector customFieldValues = new Vector();
                    try {
                        Vector allFields = GC.getDBHelper().dbService().getEnitiesDB(CustomField.getSelectByTypeSQL(3), CustomField.class, null);
                        // Sort keys in order: display order, category (case-sensitive), second
                        // display order, then field name ignoring case. Display order outranks
                        // category, so one category can form several separate runs.
                        Collections.sort(allFields, new Comparator() {
                            @Override
                            public int compare(Object lhs, Object rhs) {
                                CustomField customField1 = (CustomField)lhs;
                                CustomField customField2 = (CustomField)rhs;
                                int res = IntegerHelper.compare(customField1.getDisplayOrder(), customField2.getDisplayOrder());
                                if(res == 0){
                                    res = customField1.getCategory().compareTo(customField2.getCategory());
                                    if(res == 0){
                                        res = IntegerHelper.compare(customField1.getDisplayOrder2(), customField2.getDisplayOrder2());
                                        if(res == 0){
                                            res = customField1.getFieldName().compareToIgnoreCase(customField2.getFieldName());
                                        }
                                    }
                                }
                                return res;
                            }
                        });

                        customFieldValues = GC.getDBHelper().dbService().getEnitiesDB(CustomField.getSelectByTypeAndJobIdSQL(-3, _equipmentItem.getOSEquipID()), CustomField.class, null);
                        // Each definition gets the value of the first stored entry with the same
                        // ID. Definitions with no match keep the value they were loaded with.
                        for (Object customFieldObj:allFields) {
                            CustomField customField = (CustomField)customFieldObj;
                            for (Object objValue:customFieldValues) {
                                CustomField f = (CustomField) objValue;
                                if(f.getID().equals(customField.getID())){
                                    customField.setValue(f.getValue());
                                    break;
                                }
                            }
                        }
                        // Assigned only after sorting and merging succeed. On any exception
                        // customFields is still the empty vector, and the loop below leaves
                        // _customFields with no rows.
                        customFields = allFields;

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // A header is added whenever a field's category differs from the previous
                    // field's. Starting from null means the first field gets one. Example: fields
                    // sorted as (1, A), (2, B), (3, A) give rows header A, field, header B, field,
                    // header A, field.
                    String category = null;
                    _customFields.clear();
                    for (Object customFieldObj:customFields) {
                        CustomField customField = (CustomField)customFieldObj;
                        if(!customField.getCategory().equals(category)){
                            category = customField.getCategory();
                            GroupHeader groupHeader = new GroupHeader();
                            groupHeader.title = category;
                            _customFields.add(groupHeader);
                        }
                        // Every field is stamped with the item's OS equipment id;
                        // updateInstanceEquipmentId depends on all fields sharing it.
                        customField.setParentId(_equipmentItem.getOSEquipID());
                        _customFields.add(customFieldObj);
                    }
                }else {
                    try {
                        // On this path the list has no headers and no values are merged in.
                        // getCustomTextFieldValue reads values from the item's extra fields by
                        // field index.
                        _customFields = GC.getDBHelper().dbService().getEnitiesDB(CustomField.getSelectByTypeSQL(3), CustomField.class, null);
                        GC.filterEquipmentItems(_equipmentItem.getCustomerID(), _equipmentItem.getLocationID());
                    } catch (Exception e) {
                        e.printStackTrace();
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
    public String getCustomFieldTitle(int index) {
        Object customFieldObj = _customFields.get(index);
        if(customFieldObj instanceof GroupHeader) {
            GroupHeader gh = (GroupHeader)customFieldObj;
            return gh.title;
        }
        CustomField customField = (CustomField)customFieldObj;

        return customField.getFieldName();
    }

    @Override
    public ItemType getCustomFieldType(int index) {
        ItemType type = ItemType.SingleLineText;
        Object customFieldObj = _customFields.get(index);
        if (customFieldObj instanceof GroupHeader) {
            return ItemType.GroupHeader;
        }
        CustomField customField = (CustomField)customFieldObj;
        // Data type 0 becomes an option list when it has more than one option value, otherwise a
        // check box, including with zero values. Types 1, 2 and 5 map to text and number kinds.
        // Any other type throws, which also aborts updateInstanceEquipmentId, since it calls this
        // method.
        switch (customField.getDataTypeID()) {
            case 0: {
                int optionListCount = customField.CustomFieldValues.size();
                if (optionListCount > 1) {
                    type = ItemType.OptionList;
                } else {
                    type = ItemType.CheckBox;
                }
                break;
            }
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
                throw new RuntimeException("Custom field data type unknown");
        }
        return type;
    }

    @Override
    public String getCustomTextFieldValue(int index) {
        // The cast fails on a GroupHeader row, so only field rows may be passed here.
        CustomField customFieldsEntity = (CustomField)_customFields.get(index);
        if(GC.IsBackendSB360()){
            return customFieldsEntity.getValue();
        }
        return _equipmentItem.getExtraFieldValue(customFieldsEntity.getFieldIndex());
    }

    @Override
    public boolean getCustomBooleanFieldValue(int index) {
        // A field counts as checked when its stored text is not blank: "Yes" is true, while "" or
        // "  " is false.
        return StringHelper.isEmptyOrWhiteSpace(this.getCustomTextFieldValue(index)) == false;
    }

    @Override
    public List<String> getCustomOptionList(int index) {
        CustomField customFieldsEntity = (CustomField)_customFields.get(index);
        List<String> optionList = new ArrayList<>();
        Vector customFieldValues = customFieldsEntity.CustomFieldValues;
        for(Object customFieldValue : customFieldValues){
            CustomFieldValue cfv = (CustomFieldValue)customFieldValue;
            optionList.add(cfv.getDescription());
        }
        return optionList;
    }


    @Override
    public long getCustomOptionListValueId(int index) {
        String value = getCustomTextFieldValue(index);
        List<String> optionList = getCustomOptionList(index);
        // Returns the position of the stored value among the option descriptions, using an exact,
        // case-sensitive match. It returns -1 when nothing matches, for example an empty value.
        return optionList.indexOf(value);
    }

    @Override
    public void onCustomCheckBoxFieldChanged(int index, boolean checked) {
        super.onCustomCheckBoxFieldChanged(index, checked);

        // Checking stores the first option value's description and unchecking stores an empty
        // string, which keeps getCustomBooleanFieldValue consistent. Checking needs at least one
        // option value or get(0) throws.
        CustomField customFieldsEntity = (CustomField)_customFields.get(index);
        if(GC.IsBackendServiceCEO()){
            _equipmentItem.setExtraFieldValue(customFieldsEntity.getFieldIndex(), checked ? ((CustomFieldValue)customFieldsEntity.CustomFieldValues.get(0)).getDescription() : "");
            GC.getDBHelper().saveEquipmentItem(_equipmentItem, null);
            _equipmentItem.initTempExtraFieldsValues();
        }else{
            String value;
            if(checked){
                value = ((CustomFieldValue)customFieldsEntity.CustomFieldValues.get(0)).getDescription();
                customFieldsEntity.setValue(value);
            }else{
                customFieldsEntity.setValue("");
            }
            GC.getDBHelper().saveSB360EquipmentCustomField(_equipmentItem, customFieldsEntity);
        }
    }

    @Override
    public void onCustomOptionListFieldChanged(int index, long value) {
        CustomField customFieldsEntity = (CustomField)_customFields.get(index);
        List optionList = getCustomOptionList(index);
        // A negative index, such as -1 for no selection, saves an empty string. Otherwise the long
        // index is narrowed to int to look up the option description.
        String val = "";
        if(value >= 0){
            val = (String)optionList.get((int)value);
        }
        if(GC.IsBackendServiceCEO()){
            _equipmentItem.setExtraFieldValue(customFieldsEntity.getFieldIndex(), val);
            GC.getDBHelper().saveEquipmentItem(_equipmentItem, null);
            _equipmentItem.initTempExtraFieldsValues();
        }else {
            customFieldsEntity.setValue(val);
            GC.getDBHelper().saveSB360EquipmentCustomField(_equipmentItem, customFieldsEntity);
        }
    }

    @Override
    public void onCustomTextFieldChanged(int index, String value) {
        CustomField customFieldsEntity = (CustomField)_customFields.get(index);
        if(GC.IsBackendServiceCEO()){
            _equipmentItem.setExtraFieldValue(customFieldsEntity.getFieldIndex(), value);
            GC.getDBHelper().saveEquipmentItem(_equipmentItem, null);
            _equipmentItem.initTempExtraFieldsValues();
        }else{
            customFieldsEntity.setValue(value);
            GC.getDBHelper().saveSB360EquipmentCustomField(_equipmentItem, customFieldsEntity);
        }
        // Only text edits refresh their row here; the check box and option list handlers do not.
        notifyItemChanged(index);
    }

    @Override
    public String getEmptyMessage() {
        return getString(R.string.equipment_custom_fields_fragment_no_items_text);
    }

    /**
     * Does nothing unless a fragment has passed onCreate or onResume and not yet reached onPause.
     */
    public static void updateEquipmentId(long oldEntityId, long newEntityId) {
        if (_instance != null) {
            _instance.updateInstanceEquipmentId(oldEntityId, newEntityId);
        }
    }

    /**
     * Replaces the held item's OS equipment id when it equals the old id. On SB360 it also walks
     * the rows, skips headers and stops at the first field whose parent id is not the old id.
     * Retrieval stamps every field with one id, so either all fields change or none do. Example:
     * old 5 and new 12, with fields stamped 5, all become 12.
     */
    private void updateInstanceEquipmentId(long oldEntityId, long newEntityId) {
        if (_equipmentItem != null && _equipmentItem.getOSEquipID() == oldEntityId){
            _equipmentItem.setOSEquipID(newEntityId);
        }
        if(GC.IsBackendSB360()){
            for(int i = 0; i < _customFields.size(); i++){
                ItemType type = getCustomFieldType(i);
                if(type != ItemType.GroupHeader){
                    CustomField f = (CustomField)_customFields.get(i);
                    if(f.getParentId() != oldEntityId){
                        break;
                    }
                    f.setParentId(newEntityId);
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
        _instance = null;
        super.onPause();
    }

    @Override
    public boolean areFieldsAvailable() {
        return true;
    }
}
