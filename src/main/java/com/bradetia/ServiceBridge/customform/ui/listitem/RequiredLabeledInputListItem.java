/*
 * Base for typed form inputs. On top of the label it keeps a value of type T, an id, a required
 * flag, an optional default-value producer and a value-type string. Subclasses decide through
 * hasValue what counts as filled. The copy constructor carries every field across by reference, so
 * the copy shares its value and producer objects with the source.
 */
package com.bradetia.ServiceBridge.customform.ui.listitem;

public abstract class RequiredLabeledInputListItem<T> extends LabeledInputListItem {
    private boolean _required;
    private String _id;
    private T _value;
    private DefaultValueProducer<T> _defaultValueProducer;
    private String _valueType;

    public RequiredLabeledInputListItem(int sectionLevel, String label) {
        super(sectionLevel, label);
    }

    public RequiredLabeledInputListItem(RequiredLabeledInputListItem<T> requiredLabeledInputListItem) {
        super(requiredLabeledInputListItem);
        _required = requiredLabeledInputListItem._required;
        _id = requiredLabeledInputListItem._id;
        _value = requiredLabeledInputListItem._value;
        _defaultValueProducer = requiredLabeledInputListItem._defaultValueProducer;
        _valueType = requiredLabeledInputListItem._valueType;
    }

    public abstract boolean hasValue();

    public void setRequired(boolean required) {
        this._required = required;
    }

    public boolean isRequired() {
        return _required;
    }

    public void setValue(T value) {
        this._value = value;
    }

    public T getValue() {
        return this._value;
    }

    public void setId(String id) {
        this._id = id;
    }

    public String getId() {
        // An unset id reads as the string -1, so callers never receive null.
        return this._id == null ? "-1" : this._id;
    }

    public void setDefaultValueProducer(DefaultValueProducer<T> defaultValueProducer) {
        this._defaultValueProducer = defaultValueProducer;
    }

    public DefaultValueProducer<T> getDefaultValueProdcuer() {
        return _defaultValueProducer;
    }

    /**
     * Supplies a value of type T on demand; this class only stores the producer and never calls
     * produce itself.
     */
    public interface DefaultValueProducer<T> {
        public T produce();
    }

    public void setValueType(String valueType){
        this._valueType = valueType;
    }

    public String getValueType() {
        return this._valueType;
    }
}
