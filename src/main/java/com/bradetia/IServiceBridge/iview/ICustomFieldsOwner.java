package com.bradetia.IServiceBridge.iview;

import com.bradetia.IServiceBridge.data.entity.CustomField;

/**
 * Receives custom field changes. onCustomFieldChange2 passes the old value, while both
 * onCustomFieldChanged overloads pass the new value. An implementation must therefore not treat
 * the String argument the same way in both.
 */
public interface ICustomFieldsOwner {
    /**
     * Interface implemented by entities with custom fields
     */
    interface ICustomFieldsEntity {
        /**
         * Get custom field value at index position.
         * @param index custom field index.
         * @return the custom field value.
         */
        String getExtraFieldValue(int index);
    }

    /**
     * Called after field change.
     * @param cf custom field that has changed.
     * @param oldValue old value of custom field.
     */
    void onCustomFieldChange2(CustomField cf, String oldValue);

    /**
     * Called after field change.
     * @param cf custom field that has changed.
     * @param newValue new value of custom field.
     */
    void onCustomFieldChanged(CustomField cf, String newValue);

    /**
     * Called after field change.
     * @param index custom field index.
     * @param newValue new value of custom field at index position.
     * @param isChecked true if this is boolean type custom field.
     */
    public void onCustomFieldChanged(int index, String newValue, boolean isChecked);
}
