/*
 * Stamps out numbered copies of a repeatable form section from a template of list items and
 * default values. createInstance builds an instance id from the section id and the one-based
 * order, then copies every template item. It prefixes each input's id, and each option's required
 * and hidden field ids, with that instance id, and fills defaults from producers. From the
 * selected option of each requirement-controlling option input, it works out which fields start
 * hidden and which inputs are required or optional. The result bundles the new items, the ids to
 * hide, the default values to save and the instance's label item.
 */
package com.bradetia.ServiceBridge.customform.ui;

import com.bradetia.IServiceBridge.data.entity.FormsDataD;
import com.bradetia.IServiceBridge.utils.StringUtilis;
import com.bradetia.ServiceBridge.customform.ui.listitem.ListItem;
import com.bradetia.ServiceBridge.customform.ui.listitem.OptionInputListItem;
import com.bradetia.ServiceBridge.customform.ui.listitem.PaddingListItem;
import com.bradetia.ServiceBridge.customform.ui.listitem.RepeatableSectionInstanceLabelListItem;
import com.bradetia.ServiceBridge.customform.ui.listitem.RequiredLabeledInputListItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CustomFormRepeatableSectionTemplate {

    public static class RepeatableSectionInstance {
        /**
         * copy of repeatable section items, with fixed ids.
         */
        public final List<ListItem> items;
        /**
         * Prefixed ids of fields that start hidden in this instance.
         */
        public final List<String> itemsToHide;
        /**
         * Default values produced for inputs, each keyed by its prefixed field id and ready to
         * persist.
         */
        public final List<FormsDataD> valuesToSave;
        /**
         * Label row that heads the instance; it is also handed the instance's item list.
         */
        public final RepeatableSectionInstanceLabelListItem instanceLabelListItem;

        /**
         * items is copied into a new list, while itemsToHide and valuesToSave are kept as the
         * lists passed in.
         */
        public RepeatableSectionInstance(List<ListItem> items, List<String> itemsToHide, List<FormsDataD> valuesToSave, RepeatableSectionInstanceLabelListItem instanceLabelListItem) {
            this.items = new ArrayList<>(items);
            this.itemsToHide = itemsToHide;
            this.valuesToSave = valuesToSave;
            this.instanceLabelListItem = instanceLabelListItem;
        }
    }

    private final String _repeatableSectionId;
    private final String _name;

    private final List<ListItem> _items;
    private final Map<String, FormsDataD> _itemIdToDefaultValueMap;

    public CustomFormRepeatableSectionTemplate(String repeatableSectionId, String name, List<ListItem> items, List<FormsDataD> itemsDefaultValues) {
        _repeatableSectionId = repeatableSectionId;
        _name = name;
        _items = items;
        _itemIdToDefaultValueMap = new HashMap<>();
        // Indexed by field id, so a duplicate field id keeps the last entry.
        for (FormsDataD formsDataD : itemsDefaultValues) {
            _itemIdToDefaultValueMap.put(formsDataD.getFieldId(), formsDataD);
        }
    }

    /**
     * order is zero-based, so order 0 builds the instance id from "1" padded by padLeftZero. Items
     * are laid out as padding, label, padding, then one copy of each template item in template
     * order.
     */
    public RepeatableSectionInstance createInstance(int order) {
        String instanceId = _repeatableSectionId + "." + StringUtilis.padLeftZero(String.valueOf(order + 1), 3);
        List<ListItem> items = new ArrayList<>();
        List<String> itemsToHide = new ArrayList<>();
        List<FormsDataD> valuesToSave = new ArrayList<>();
        // The label item receives the same list that is filled below, not a snapshot of it.
        RepeatableSectionInstanceLabelListItem instanceLabelListItem = new RepeatableSectionInstanceLabelListItem(0, instanceId, _name);
        instanceLabelListItem.setItems(items);
        items.add(new PaddingListItem(0));
        items.add(instanceLabelListItem);
        items.add(new PaddingListItem(0));
        List<String> requiredIds = new ArrayList<>();
        List<String> controlledIds = new ArrayList<>();
        for (ListItem listItem : _items) {
            // Each instance gets its own copies so that ids and values can differ per instance;
            // copies that are not required inputs are added without further change.
            ListItem copy = listItem.copy();
            if (copy instanceof RequiredLabeledInputListItem) {
                RequiredLabeledInputListItem requiredCopy = (RequiredLabeledInputListItem) copy;
                // The copy's id becomes the instance id, a dot and the template id, so the same
                // field in different instances gets distinct ids.
                requiredCopy.setId(instanceId + "." + requiredCopy.getId());
                RequiredLabeledInputListItem.DefaultValueProducer defaultValueProducer = requiredCopy.getDefaultValueProdcuer();
                if (defaultValueProducer != null) {
                    // The produced value is set on the copy and also queued for saving with entity
                    // id 0; it must not be null, because toString is called on it.
                    Object defaultValue = defaultValueProducer.produce();
                    requiredCopy.setValue(defaultValue);
                    valuesToSave.add(new FormsDataD(0L, requiredCopy.getId(), requiredCopy.getValueType(), defaultValue.toString()));
                }
                if (copy instanceof OptionInputListItem) {
                    OptionInputListItem optionCopy = (OptionInputListItem) listItem;

                    List<String> mappedControlledFieldIds;
                    List<String> controlledFieldIds = optionCopy.getControlledFields();
                    for (int i = 0; i < controlledFieldIds.size(); i++) {
                        // Each controlled field id is prefixed with the instance id before the
                        // list is set on the copy.
                        controlledFieldIds.set(i, instanceId + "." + controlledFieldIds.get(i));
                    }
                    OptionInputListItem optionCopyClone = (OptionInputListItem) copy;
                    optionCopyClone.setControlledFields(controlledFieldIds);
                    List<OptionInputListItem.OptionInputListItemOption> optionCopyOptions = optionCopy.getOptions();
                    List<OptionInputListItem.OptionInputListItemOption> optionCopyCloneOptions = new ArrayList<>();
                    // In single selection mode the option at index 0 is not carried into the copy.
                    // Each later option is rebuilt from its label, with prefixed required and
                    // hidden field ids.
                    for (int j = optionCopy.getOptionSelectionMode() == OptionInputListItem.SELECTION_MODE_SINGLE ? 1 : 0; j < optionCopyOptions.size(); j++) {
                        OptionInputListItem.OptionInputListItemOption option = optionCopyOptions.get(j);
                        OptionInputListItem.OptionInputListItemOption optionCopyCloneOption = new OptionInputListItem.OptionInputListItemOption(option.label);
                        List<String> requiredFieldIds = option.getRequiredFields();
                        List<String> mappedRequiredFieldIds = new ArrayList<>();
                        for (int i = 0; i < requiredFieldIds.size(); i++) {
                            mappedRequiredFieldIds.add(instanceId + "." + requiredFieldIds.get(i));
                        }
                        optionCopyCloneOption.setRequiredFields(mappedRequiredFieldIds);

                        List<String> hiddenFieldIds = option.getHiddenFields();
                        mappedControlledFieldIds = new ArrayList<>();
                        for (int i = 0; i < hiddenFieldIds.size(); i++) {
                            mappedControlledFieldIds.add(instanceId + "." + hiddenFieldIds.get(i));
                        }
                        optionCopyCloneOption.setHiddenFields(mappedControlledFieldIds);
                        optionCopyCloneOptions.add(optionCopyCloneOption);
                    }
                    optionCopyClone.setOptions(optionCopyCloneOptions);
                    // hide all by default
                    int currentOptionIndex = optionCopyClone.getOptions().indexOf(optionCopyClone.getValue());
                    // Only a value found at index 1 or later hides just that option's hidden
                    // fields. An index of 0, or -1 when the value is not among the options, hides
                    // every controlled field.
                    if (currentOptionIndex > 0) {
                        itemsToHide.addAll(optionCopyClone.getOptions().get(currentOptionIndex).getHiddenFields());
                    } else {
                        itemsToHide.addAll(controlledFieldIds);
                    }
                    // For inputs that control requirements, all controlled fields start as
                    // optional candidates. The selected option's required fields then move from
                    // that set into the required set.
                    if (optionCopyClone.isFieldRequirementControlled()) {
                        controlledIds.addAll(optionCopyClone.getControlledFields());
                        if (currentOptionIndex > -1 && optionCopyClone.isFieldRequirementControlled()) {
                            requiredIds.addAll(optionCopyClone.getOptions().get(currentOptionIndex).getRequiredFields());
                            controlledIds.removeAll(optionCopyClone.getOptions().get(currentOptionIndex).getRequiredFields());
                        }
                    }
                }
            }
            items.add(copy);
        }
        // Second pass over the built items: ids in requiredIds become required and ids in
        // controlledIds become optional, with required checked first. Each match is removed once,
        // so the loop can stop as soon as both lists are empty.
        if (requiredIds.size() > 0 || controlledIds.size() > 0) {
            for (ListItem listItem : items) {
                if (listItem instanceof RequiredLabeledInputListItem) {
                    RequiredLabeledInputListItem input = (RequiredLabeledInputListItem) listItem;
                    String fieldId = input.getId();
                    if (requiredIds.contains(fieldId)) {
                        input.setRequired(true);
                        requiredIds.remove(fieldId);
                    } else if (controlledIds.contains(fieldId)) {
                        input.setRequired(false);
                        controlledIds.remove(fieldId);
                    }
                    if (requiredIds.isEmpty() && controlledIds.isEmpty()) {
                        break;
                    }
                }
            }
        }
        return new RepeatableSectionInstance(items, itemsToHide, valuesToSave, instanceLabelListItem);
    }

}
