/*
 * Turns a stored custom form into a flat list of display rows and keeps that list, the stored
 * answers and the view's change notifications in step. load() reads the header chosen by the saved
 * form id and parses its JSON field tree through scanLevel into ListItem rows. It then gives each
 * row a view type built from its class and section level, applies required and hidden overrides,
 * and saves first-time default values. Later user actions update the in-memory rows at once and
 * write FormsDataD or FormsDataH changes through postDBRunnable. _listItems and
 * _positionToListItemViewType are parallel lists that inserts and removals change together, and
 * rows taken out for hidden fields wait in _hiddenFields until shown again. The list accessors and
 * most handlers assume load() has finished, which isLoaded() and the isLoading LiveData report.
 */
package com.bradetia.ServiceBridge.customform.ui;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.ViewModel;
import android.support.v4.util.Pair;
import android.util.SparseIntArray;

import com.bradetia.IServiceBridge.BGUpdater;
import com.bradetia.IServiceBridge.GlobalController;
import com.bradetia.IServiceBridge.data.entity.CeoLocation;
import com.bradetia.IServiceBridge.data.entity.FormsDataD;
import com.bradetia.IServiceBridge.data.entity.FormsDataH;
import com.bradetia.IServiceBridge.data.entity.Job;
import com.bradetia.IServiceBridge.data.object.GetFormPDFWSParam;
import com.bradetia.IServiceBridge.utils.DateUtils;
import com.bradetia.ServiceBridge.client.AppGlobal;
import com.bradetia.ServiceBridge.customform.ui.listitem.BooleanInputListItem;
import com.bradetia.ServiceBridge.customform.ui.listitem.CaptureInputListItem;
import com.bradetia.ServiceBridge.customform.ui.listitem.DateInputListItem;
import com.bradetia.ServiceBridge.customform.ui.listitem.DateTimeInputListItem;
import com.bradetia.ServiceBridge.customform.ui.listitem.DividerListItem;
import com.bradetia.ServiceBridge.customform.ui.listitem.FormActionListItem;
import com.bradetia.ServiceBridge.customform.ui.listitem.LabelListItem;
import com.bradetia.ServiceBridge.customform.ui.listitem.ListItem;
import com.bradetia.ServiceBridge.customform.ui.listitem.MultiLineTextInputListItem;
import com.bradetia.ServiceBridge.customform.ui.listitem.OptionInputListItem;
import com.bradetia.ServiceBridge.customform.ui.listitem.PaddingListItem;
import com.bradetia.ServiceBridge.customform.ui.listitem.RepeatableSectionAddListItem;
import com.bradetia.ServiceBridge.customform.ui.listitem.RepeatableSectionInstanceLabelListItem;
import com.bradetia.ServiceBridge.customform.ui.listitem.RequiredLabeledInputListItem;
import com.bradetia.ServiceBridge.customform.ui.listitem.SingleLineTextInputListItem;
import com.bradetia.ServiceBridge.customform.ui.listitem.TimeInputListItem;
import com.bradetia.sb.helpers.StringHelper;

import io.reactivex.Completable;
import io.reactivex.CompletableEmitter;
import io.reactivex.CompletableOnSubscribe;
import io.reactivex.Observable;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Predicate;
import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.LocalTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * As a ViewModel it keeps the parsed rows across configuration changes. Callers read rows and view
 * types by position and subscribe to the publishers below to learn which positions were changed,
 * inserted or removed.
 */
public class CustomFormFragmentViewModel extends ViewModel {
    /**
     * Set while a load is queued or running so a second load() call returns at once; the finally
     * block of the load runnable clears it.
     */
    private boolean _isLoadingInternal;
    /**
     * Becomes true only at the very end of the load runnable, after the rows, view types and sync
     * subscription are in place.
     */
    private boolean _isLoaded;

    /**
     * Starts true in the constructor and is posted false when a load finishes; copyForm sets it
     * true again before reloading.
     */
    private MutableLiveData<Boolean> _isLoading = new MutableLiveData<>();
    private MutableLiveData<Boolean> _isSyncing = new MutableLiveData<>();
    /**
     * Receives the exception that stopped parsing in load(); the rows are cleared before it is
     * posted.
     */
    private MutableLiveData<Exception> _loadError = new MutableLiveData<>();

    /**
     * Header id of the form being shown; it is read from preferences, replaced when the form id
     * changes in the background, and replaced again by copyForm. Every FormsDataD written by this
     * class is keyed by it.
     */
    private long _hid;
    /**
     * Loaded only for headers of type 1; it supplies the job location and address options and
     * defaults and the job number in the title.
     */
    private Job _job;
    private FormsDataH _formHeader;
    /**
     * Stored answer per field id for the current header, used as the first choice of a row's value
     * while scanning. While a repeatable template is scanned it is swapped for an empty map, so
     * template rows start from defaults rather than stored answers.
     */
    private Map<String, String> _fieldIdToValueMap;
    /**
     * Rows in display order; the row at position i has its view type at position i of
     * _positionToListItemViewType.
     */
    private List<ListItem> _listItems = new ArrayList<>();
    /**
     * For each supported row class, the highest section level seen plus one, that is how many
     * consecutive view types the class owns.
     */
    private Map<Class<?extends ListItem>, Integer> _listItemTypeLevelCount = new HashMap<>();
    /**
     * Keyed by the repeatable section's JSON Id; each template holds the rows and default values
     * from which new instances are built.
     */
    private Map<String, CustomFormRepeatableSectionTemplate> _repeatableSectionTemplates = new HashMap<>();
    /**
     * Keyed by the part of a section id before the first dot, counting instances already on the
     * form.
     */
    private Map<String, Integer> _repeatableSectionInstanceCount = new HashMap<>();
    /**
     * View type for each displayed row; it must stay the same length and order as _listItems,
     * since getListItemViewType indexes it by row position.
     */
    private List<Integer> _positionToListItemViewType;
    /**
     * Maps a view type back to the index of its class in SupportedListItemClasses.
     */
    private SparseIntArray _viewTypeToListItemTypeMap = new SparseIntArray();
    /**
     * Maps a view type back to the section level it stands for within its class.
     */
    private SparseIntArray _viewTypeToListItemSectionLevelMap = new SparseIntArray();
    /**
     * Ids of controlled fields to start as not required, collected during scanning and consumed
     * while view types are assigned.
     */
    private List<String> _itemsToMakeNotRequired = new ArrayList<>();
    /**
     * Ids that the selected option of a requirement-controlling list makes required, also consumed
     * while view types are assigned.
     */
    private List<String> _itemsToMakeRequired = new ArrayList<>();
    /**
     * Ids hidden at load time by the options selected in list fields; they are hidden after all
     * rows exist and are skipped when defaults are saved.
     */
    private List<String> _itemsToHide = new ArrayList<>();
    /**
     * Default values given to rows that had no stored answer on a form whose defaults were never
     * filled; they are written once at the end of load.
     */
    private List<FormsDataD> _defaultValuesToSave = new ArrayList<>();
    private FormActionListItem _formActionListItem;
    /**
     * Per section base id, the instance label rows in the order they were added; earlier ones are
     * set to disallow delete, so delete is left possible only on the latest.
     */
    private Map<String, List<RepeatableSectionInstanceLabelListItem>> _map = new HashMap<>();
    private CompositeDisposable _subscriptions = new CompositeDisposable();
    /**
     * Hidden rows ordered by position; each entry's position is where it would sit if every hidden
     * row were shown again.
     */
    private HiddenItemSet _hiddenFields = new HiddenItemSet();
    private GlobalController _gc;

    /**
     * Emits when the whole list is reset, as copyForm does before reloading.
     */
    private PublishSubject<Object> _allItemsChangedPublisher = PublishSubject.create();
    /**
     * Emits the position of a single row whose content changed.
     */
    private PublishSubject<Integer> _itemChangedPublisher = PublishSubject.create();
    /**
     * Emits a position and row count for rows taken out of the list.
     */
    private PublishSubject<ItemsChangeMessage> _itemRemovedPublisher = PublishSubject.create();
    private PublishSubject<ItemsChangeMessage> _itemInsertedPublisher = PublishSubject.create();

    /**
     * The order of this list fixes view type numbering: each class's view types follow all view
     * types of the classes before it, so inserting a class here renumbers every later class.
     */
    private static ArrayList<Class<? extends ListItem>> SupportedListItemClasses;

    static {
        SupportedListItemClasses = new ArrayList<>();
        SupportedListItemClasses.add(LabelListItem.class);
        SupportedListItemClasses.add(DividerListItem.class);
        SupportedListItemClasses.add(PaddingListItem.class);
        SupportedListItemClasses.add(SingleLineTextInputListItem.class);
        SupportedListItemClasses.add(MultiLineTextInputListItem.class);
        SupportedListItemClasses.add(BooleanInputListItem.class);
        SupportedListItemClasses.add(OptionInputListItem.class);
        SupportedListItemClasses.add(DateInputListItem.class);
        SupportedListItemClasses.add(TimeInputListItem.class);
        SupportedListItemClasses.add(DateTimeInputListItem.class);
        SupportedListItemClasses.add(RepeatableSectionAddListItem.class);
        SupportedListItemClasses.add(CaptureInputListItem.class);
        SupportedListItemClasses.add(RepeatableSectionInstanceLabelListItem.class);
        SupportedListItemClasses.add(FormActionListItem.class);
    }

    /**
     * Runs on the thread that creates the ViewModel, so setValue is used here rather than
     * postValue.
     */
    public CustomFormFragmentViewModel() {
        _gc = AppGlobal.getInstance().GC;

        //initialize
        _isLoading.setValue(true);
        _isSyncing.setValue(false);

        // Falls back to 0 when the preference is missing.
        _hid = AppGlobal.getInstance().GC.getPrfLong("VS_CUSTOM_FORMS_HID", 0);

        // When a form's id is replaced by a new one, the pair carries old id first and new id
        // second; the unboxed values are compared numerically and _hid moves to the new id only if
        // it held the old one.
        _subscriptions.add(BGUpdater.CustomFormIdChange.subscribe(new Consumer<Pair<Long, Long>>() {
            @Override
            public void accept(Pair<Long, Long> longLongPair) throws Exception {
                if (longLongPair.first == _hid)
                    _hid = longLongPair.second;
            }
        }));
    }

    /**
     * Parsing and database reads run on the DB runnable, so this returns before any rows exist;
     * the isLoading and loadError LiveData report the outcome. The collections are expected to
     * start empty, which copyForm arranges before calling it.
     */
    public void load() {
        if (_isLoadingInternal)
            return;

        _isLoaded = false;
        _isLoadingInternal = true;

        AppGlobal.getInstance().GC.getAppController().postDBRunnable(new Runnable() {
            @Override
            public void run() {
                // Any exception ends parsing: the rows read so far are dropped and the exception is
                // posted through _loadError. The code after the try still marks the form as loaded
                // and subscribes for sync updates.
                try {
                _itemsToMakeNotRequired = new ArrayList<>();
                _itemsToMakeRequired = new ArrayList<>();
                final GlobalController gc = AppGlobal.getInstance().GC;
                // Reads the header for the current id; a null header throws here and ends the load
                // through the catch below.
                _formHeader = gc.findForm(_hid);
                // Only a header of type 1 loads a job; for any other type _job keeps its previous
                // value.
                if (_formHeader.getType() == 1)
                    _job = gc.findJob(_formHeader.getJobID());

                // Stored answers for this header; if two rows share a field id, the later one read
                // wins in the map.
                @SuppressWarnings("unchecked")
                List<FormsDataD> data = gc.getDBHelper().dbService().getEnitiesDB(
                    FormsDataD.getSelectByHIDSQL(_formHeader.getHID()), FormsDataD.class, null);
                _fieldIdToValueMap = new HashMap<>();
                for (FormsDataD dataD : data) {
                    _fieldIdToValueMap.put(dataD.getFieldId(), dataD.getFieldValue());
                }

                // Collects the rows of repeatable templates, which are not displayed, so their
                // classes and levels still get view types for instances added later.
                final List<ListItem> repeatableItems = new LinkedList<>();
                //load JSON into ListItems
                JSONObject json = new JSONObject(_formHeader.getJson());
                // Each top-level entry must be Section, DeletableSection.*, AddedSection* or
                // RepeatableSection to produce rows; other top-level types are skipped.
                JSONArray fields = json.getJSONArray("Fields");

                for (int i = 0; i < fields.length(); i++){
                    JSONObject field = fields.getJSONObject(i);
                    // A plain section puts its heading and dividers at level 0 and its contents
                    // one level deeper.
                    if (field.optString("Type", "").equals("Section")) {
                        _listItems.add(new LabelListItem(0, field.getString("Name")));
                        _listItems.add(new DividerListItem(0));
                        _listItems.add(new PaddingListItem(1));
                        scanLevel(field.getJSONArray("Fields"), 1);
                        _listItems.add(new DividerListItem(0));
                        _listItems.add(new PaddingListItem(0));
                    } else if (field.optString("Type", "").startsWith("DeletableSection.") ||
                            field.optString("Type", "").startsWith("AddedSection")) {
                        // Rows of this instance are built in a fresh list so the instance label
                        // can be given exactly its own rows; they are appended to the parent list
                        // afterwards.
                        final List<ListItem> parentListItems = _listItems;
                        _listItems = new ArrayList<>();

                        //section
                        String sectionId = field.getString("Id");

                        //section.instance
                        String[] sectionIdParts = sectionId.split("\\.");

                        Integer i1 = _repeatableSectionInstanceCount.get(sectionIdParts[0]);
                        if(i1 == null){
                            _repeatableSectionInstanceCount.put(sectionIdParts[0], 1);
                        } else{
                            _repeatableSectionInstanceCount.put(sectionIdParts[0], ++i1);
                        }

                        RepeatableSectionInstanceLabelListItem listItem =
                                new RepeatableSectionInstanceLabelListItem(0,  sectionId, field.getString("Name"));

                        // When an earlier instance of the same base exists, the last one so far
                        // stops allowing delete, so among three instances only the third keeps its
                        // delete setting.
                        if (_map.get(sectionIdParts[0]) == null) {
                            _map.put(sectionIdParts[0], new ArrayList<RepeatableSectionInstanceLabelListItem>());
                        } else {
                            int index = _map.get(sectionIdParts[0]).size() - 1;
                            _map.get(sectionIdParts[0]).get(index).setAllowDelete(false);
                        }
                        _map.get(sectionIdParts[0]).add(listItem);

                        // The instance block starts with a padding row, which is the row
                        // onRepeatableSectionRemoveClicked later locates as the block's first
                        // position.
                        _listItems.add(new PaddingListItem(0));
                        _listItems.add(listItem);
                        _listItems.add(new PaddingListItem(0));


                        _listItems.add(new DividerListItem(0));
                        _listItems.add(new PaddingListItem(1));
                        scanLevel(field.getJSONArray("Fields"), 1);
                        _listItems.add(new DividerListItem(0));
                        _listItems.add(new PaddingListItem(0));

                        // The label keeps the whole block, leading padding and closing rows
                        // included, so removal can drop exactly these rows.
                        listItem.setItems(_listItems);

                        parentListItems.addAll(_listItems);
                        _listItems = parentListItems;
                    } else if (field.optString("Type", "").equals("RepeatableSection") &&
                            !_formHeader.isSubmited()) {

                        // The add block is always five rows with the add row in the middle, at
                        // offset 2; onRepeatableSectionAddClicked and submit both rely on this
                        // layout.
                        _listItems.add(new PaddingListItem(0));
                        _listItems.add(new DividerListItem(0));
                        _listItems.add(new RepeatableSectionAddListItem(1, field.getString("Id"),
                                field.getString("Prompt")));
                        _listItems.add(new DividerListItem(0));
                        _listItems.add(new PaddingListItem(0));

                        // Stored answers, the default-value list and the target row list are
                        // swapped out so the template's rows, and the defaults they produce, go
                        // into the template instead of the displayed form.
                        Map<String, String> fieldIdToValueMap = _fieldIdToValueMap;
                        _fieldIdToValueMap = Collections.emptyMap();
                        List<FormsDataD> tmpDefaultValuesToSave = _defaultValuesToSave;
                        _defaultValuesToSave = new ArrayList<>();
                        List<ListItem> parentListItems = _listItems;
                        _listItems = new ArrayList<>();

                        _listItems.add(new DividerListItem(0));
                        _listItems.add(new PaddingListItem(1));
                        scanLevel(field.getJSONArray("Fields"), 1);
                        _listItems.add(new DividerListItem(0));

                        // The template owns the scanned rows and defaults; none of them are added
                        // to the displayed list.
                        CustomFormRepeatableSectionTemplate template = new CustomFormRepeatableSectionTemplate(field.getString("Id"),
                                field.getString("Name"),
                                _listItems,
                                _defaultValuesToSave);

                        repeatableItems.addAll(_listItems);

                        _repeatableSectionTemplates.put(field.getString("Id"), template);

                        // Restores the three swapped fields so later top-level entries scan into
                        // the displayed form again.
                        _listItems = parentListItems;
                        _defaultValuesToSave = tmpDefaultValuesToSave;
                        _fieldIdToValueMap = fieldIdToValueMap;
                    }
                }

                _listItems.add(new LabelListItem(0, "* - required fields"));

                // The action row is created before its buttons are set, because
                // applyFormActionsButtonVisibility needs both the header and this row.
                _formActionListItem = new FormActionListItem();
                applyFormActionsButtonVisibility();
                _listItems.add(_formActionListItem);
                _listItems.add(new PaddingListItem(0));

                // Counting covers displayed rows plus template rows, so view types exist for every
                // class and level an added instance may use.
                List<ListItem> copyItems = new ArrayList<>(_listItems);
                copyItems.add(new RepeatableSectionInstanceLabelListItem(0, "", ""));
                copyItems.addAll(repeatableItems);

                // Each class gets at least one view type, since the highest level starts at 0; a
                // class seen at levels 0 to 2 gets three.
                for(Class<?extends ListItem> clazz : SupportedListItemClasses) {
                    int highestSectionLevel = 0;
                    for(ListItem li : copyItems) {
                        if (li.getClass().equals(clazz)) {
                            if (li.sectionLevel > highestSectionLevel) {
                                highestSectionLevel = li.sectionLevel;
                            }
                        }
                    }
                    _listItemTypeLevelCount.put(clazz, highestSectionLevel + 1);
                }

                // For example with Label owning 3 types and Divider 2, view types 0 to 2 are Label
                // levels 0 to 2, 3 and 4 are Divider levels 0 and 1, and Padding starts at 5.
                int vtCounter = 0;
                for (int i = 0; i < SupportedListItemClasses.size(); i++) {
                    for (int j = 0; j < _listItemTypeLevelCount.get(SupportedListItemClasses.get(i)); j++) {
                        _viewTypeToListItemTypeMap.put(vtCounter,i);
                        _viewTypeToListItemSectionLevelMap.put(vtCounter, j);
                        vtCounter++;
                    }
                }

                // A row's view type is its section level plus the view types owned by all classes
                // before its own; with the counts above a level-1 Padding row gets 5 + 1 = 6.
                _positionToListItemViewType = new LinkedList<>();
                for (int i = 0; i < _listItems.size(); i++) {
                    ListItem item = _listItems.get(i);
                    int count = 0;
                    int listItemTypeId = SupportedListItemClasses.indexOf(item.getClass());
                    for (int j = 0; j < listItemTypeId; j++) {
                        count += _listItemTypeLevelCount.get(SupportedListItemClasses.get(j));
                    }
                    _positionToListItemViewType.add(item.sectionLevel + count);

                    // Required overrides are applied only when some are pending; the not-required
                    // list is checked first, and an id is taken out of both lists once used, so
                    // only its first matching row is changed.
                    if (item instanceof RequiredLabeledInputListItem &&
                            (_itemsToMakeNotRequired.size() > 0 || _itemsToMakeRequired.size() > 0)) {

                        String id = ((RequiredLabeledInputListItem<?>) item).getId();
                        if (_itemsToMakeNotRequired.contains(id)) {
                            ((RequiredLabeledInputListItem<?>) item).setRequired(false);
                            _itemsToMakeNotRequired.remove(id);
                            _itemsToMakeRequired.remove(id);
                        } else if (_itemsToMakeRequired.contains(id)) {
                            ((RequiredLabeledInputListItem<?>) item).setRequired(true);
                            _itemsToMakeNotRequired.remove(id);
                            _itemsToMakeRequired.remove(id);
                        }
                    }
                }

                // Hides the rows named by the options selected at load; nothing is shown here
                // because no row is hidden yet.
                updateFieldVisibility(_itemsToHide, Collections.<String>emptyList());

                // Defaults are written once per form: the header is flagged and the flag saved, so
                // later loads use stored answers and skip default filling.
                if (!_formHeader.isDefaultValuesFilled()) {

                    // A default whose field is hidden is not saved; each removal here consumes one
                    // matching hidden id, so a duplicated hidden id skips only as many defaults as
                    // it appears.
                    List<String> filledValuesFieldIds = new ArrayList<>(_itemsToHide);

                    for (FormsDataD defaultValue : _defaultValuesToSave) {
                        if (!filledValuesFieldIds.contains(defaultValue.getFieldId())) {
                            gc.getDBHelper().dbService().saveFormDataD(defaultValue, gc);
                        } else {
                            filledValuesFieldIds.remove(defaultValue.getFieldId());
                        }
                    }
                    _formHeader.setDefaultValuesFilled(true);
                    gc.getDBHelper().dbService().executePlainSQL(_formHeader.getSetDefaultValuesFilledSql());
                }

                } catch (Exception e) {
                    _listItems.clear();
                    _loadError.postValue(e);
                } finally {
                    _isLoadingInternal = false;
                }

                // Added after the try, so it is registered even after a failed parse; the filter
                // compares with _hid at the moment of each emission, so it follows id changes.
                _subscriptions.add(BGUpdater.CustomFormSyncCompleted.filter(new Predicate<Long>() {
                    @Override
                    public boolean test(Long aLong) throws Exception {
                        return aLong == _hid;
                    }
                }).subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(Long aLong) throws Exception {
                        // When this form finishes syncing, the action buttons are recomputed and
                        // the action row is reported changed so the view rebinds it.
                        applyFormActionsButtonVisibility();
                        _itemChangedPublisher.onNext(_listItems.indexOf(_formActionListItem));
                        _isSyncing.postValue(_formHeader.isSubmited() && !_formHeader.isSynced());
                    }
                }));

                _isLoaded = true;
                // postValue is used because this runs on the DB thread rather than the main
                // thread.
                _isLoading.postValue(false);
                // Syncing is shown while the form is submitted but not yet synced.
                _isSyncing.postValue(_formHeader.isSubmited() && !_formHeader.isSynced());
            }
        });
    }

    @Override
    protected void onCleared() {
        super.onCleared();

        // Stops the form-id and sync subscriptions so they no longer reach this ViewModel after it
        // is cleared.
        _subscriptions.dispose();
    }

    /**
     * Needs _formHeader and _formActionListItem, so it is only usable once load has created them.
     * Buttons 0 and 1 swap visibility on submission, and button 2 shows only when print preview is
     * enabled and the header reports the form ready for it.
     */
    private void applyFormActionsButtonVisibility() {
        if (!_formHeader.isSubmited()) {
            _formActionListItem.setButtonVisible(0);
            _formActionListItem.setButtonInvisible(1);
        } else {
            _formActionListItem.setButtonInvisible(0);
            _formActionListItem.setButtonVisible(1);
        }

        if (AppGlobal.getInstance().GC.DocsPrintPreviewEnabled() && _formHeader.isFormReadyPrintPreview()) {
            _formActionListItem.setButtonVisible(2);
        } else {
            _formActionListItem.setButtonInvisible(2);
        }
    }

    /**
     * Appends to whatever list _listItems points at, which load may have swapped for an instance
     * or template list, and recurses for nested sections and groups. Each input row is followed by
     * one padding row at the same level; hiding and reshowing move these two rows together. Unlike
     * the top level, getString("Type") throws JSONException when Type is missing, which ends the
     * whole load.
     */
    private void scanLevel(JSONArray fields, int level) throws JSONException {
        for (int j = 0; j < fields.length(); j++){
            JSONObject subField = fields.getJSONObject(j);
            // A nested section indents its contents one level deeper than its own heading.
            if (subField.getString("Type").equals("Section")) {
                //section
                _listItems.add(new LabelListItem(level, subField.getString("Name")));
                _listItems.add(new DividerListItem(level));
                _listItems.add(new PaddingListItem(level + 1));
                scanLevel(subField.getJSONArray("Fields"), level + 1);
                _listItems.add(new DividerListItem(level));
                _listItems.add(new PaddingListItem(level));
            } else if (subField.getString("Type").equals("Label")) {
                //label
                LabelListItem label = new LabelListItem(level, subField.getString("Name"));
                // Labels carry an id as well, though they add only a heading and padding, no
                // input.
                label.setId(subField.getString("Id"));
                _listItems.add(label);
                _listItems.add(new PaddingListItem(level));
            } else if (subField.getString("Type").equals("Text") ||
                    subField.getString("Type").equals("Number") ||
                    subField.getString("Type").equals("Currency") ||
                    subField.getString("Type").equals("Decimal")) {
                // Text maps to no input restriction; Number, Decimal and Currency each map to
                // their own restriction.
                int inputType = subField.getString("Type").equals("Number") ?
                        SingleLineTextInputListItem.INPUT_RESTRICTION_NUMBER :
                        (subField.getString("Type").equals("Decimal") ?
                            SingleLineTextInputListItem.INPUT_RESTRICTION_DECIMAL :
                            (subField.getString("Type").equals("Currency") ?
                                SingleLineTextInputListItem.INPUT_RESTRICTION_CURRENCY :
                                SingleLineTextInputListItem.INPUT_RESTRICTION_NONE)
                        );

                SingleLineTextInputListItem textInputListItem =
                        new SingleLineTextInputListItem(level, subField.getString("Name"), inputType);
                textInputListItem.setId(subField.getString("Id"));
                textInputListItem.setValueType(subField.getString("Type"));
                // optBoolean gives false when the key is absent, so fields are optional and not
                // scannable unless the JSON says otherwise.
                textInputListItem.setRequired(subField.optBoolean("Required"));

                textInputListItem.setScannable(subField.optBoolean("Scannable"));

                // An empty or missing DefaultValue leaves the row without a producer, so it gets
                // no default now or when reshown later.
                String defaultValue = subField.optString("DefaultValue", "");
                if (StringHelper.isNotEmpty(defaultValue)) {

                    textInputListItem.setDefaultValueProducer(
                        new RequiredLabeledInputListItem.DefaultValueProducer<String>() {
                        @Override
                        public String produce() {
                            return defaultValue;
                        }
                    });
                }

                // A stored answer wins; otherwise a default is applied only if the form's defaults
                // were never filled, and it is also queued for saving. Once defaults are filled, a
                // field without a stored answer stays empty.
                String input = _fieldIdToValueMap.get(textInputListItem.getId());

                if (input != null) {
                    textInputListItem.setValue(input);
                } else if (!_formHeader.isDefaultValuesFilled()) {
                    RequiredLabeledInputListItem.DefaultValueProducer<String> dvProducer =
                            textInputListItem.getDefaultValueProdcuer();
                    if (dvProducer != null) {
                        String dv = dvProducer.produce();
                        textInputListItem.setValue(dv);
                        _defaultValuesToSave.add(new FormsDataD(_hid,
                                textInputListItem.getId(),
                                textInputListItem.getValueType(),
                        dv));
                    }
                }

                _listItems.add(textInputListItem);
                _listItems.add(new PaddingListItem(level));
            } else if (subField.getString("Type").equals("LongText")) {
                MultiLineTextInputListItem textInputListItem =
                        new MultiLineTextInputListItem(level, subField.getString("Name"));
                textInputListItem.setId(subField.getString("Id"));
                textInputListItem.setValueType(subField.getString("Type"));
                textInputListItem.setRequired(subField.optBoolean("Required"));

                String defaultValue = subField.optString("DefaultValue", "");
                if (StringHelper.isNotEmpty(defaultValue)) {

                    textInputListItem.setDefaultValueProducer(
                            new RequiredLabeledInputListItem.DefaultValueProducer<String>() {
                                @Override
                                public String produce() {
                                    return defaultValue;
                                }
                            });
                }

                String input = _fieldIdToValueMap.get(textInputListItem.getId());

                if (input != null) {
                    textInputListItem.setValue(input);
                } else if (!_formHeader.isDefaultValuesFilled()) {
                    RequiredLabeledInputListItem.DefaultValueProducer<String> dvProducer =
                            textInputListItem.getDefaultValueProdcuer();
                    if (dvProducer != null) {
                        String dv = dvProducer.produce();
                        textInputListItem.setValue(dv);
                        _defaultValuesToSave.add(new FormsDataD(_hid,
                                textInputListItem.getId(),
                                textInputListItem.getValueType(),
                                dv));
                    }
                }

                _listItems.add(textInputListItem);
                _listItems.add(new PaddingListItem(level));
            } else if(subField.getString("Type").equals("Group")) {
                _listItems.add(new LabelListItem(level, subField.getString("Name")));
                _listItems.add(new PaddingListItem(level));
                scanLevel(subField.getJSONArray("Fields"), level);
            } else if (subField.getString("Type").equals("Boolean")) {
                BooleanInputListItem booleanInputListItem =
                        new BooleanInputListItem(level, subField.getString("Name"));
                booleanInputListItem.setId(subField.getString("Id"));
                booleanInputListItem.setValueType(subField.getString("Type"));
                booleanInputListItem.setRequired(subField.optBoolean("Required"));

                String defaultValue = subField.optString("DefaultValue", "");
                if (StringHelper.isNotEmpty(defaultValue)) {

                    booleanInputListItem.setDefaultValueProducer(
                            new RequiredLabeledInputListItem.DefaultValueProducer<Boolean>() {
                                @Override
                                public Boolean produce() {
                                    // Boolean.parseBoolean yields true only for "true" in any
                                    // letter case, so any other default text gives false.
                                    return Boolean.parseBoolean(defaultValue);
                                }
                            });
                }

                String input = _fieldIdToValueMap.get(booleanInputListItem.getId());

                if (input != null) {
                    booleanInputListItem.setValue(Boolean.parseBoolean(input));
                } else if (!_formHeader.isDefaultValuesFilled()) {
                    RequiredLabeledInputListItem.DefaultValueProducer<Boolean> dvProducer =
                            booleanInputListItem.getDefaultValueProdcuer();
                    if (dvProducer != null) {
                        Boolean dv = dvProducer.produce();
                        booleanInputListItem.setValue(dv);
                        _defaultValuesToSave.add(new FormsDataD(_hid,
                                booleanInputListItem.getId(),
                                booleanInputListItem.getValueType(),
                                dv.toString()));
                    }
                }

                _listItems.add(booleanInputListItem);
                _listItems.add(new PaddingListItem(level));
            } else if (subField.getString("Type").equals("List") ||
                    subField.getString("Type").equals("ListMulti") ||
                    subField.getString("Type").equals("ListJobLocation") ||
                    subField.getString("Type").equals("ListJobAddress")) {
                // All four list types share one row class; they differ in where their options and
                // defaults come from and in selection mode.
                OptionInputListItem optionInputListItem =
                        new OptionInputListItem(level, subField.getString("Name"));
                optionInputListItem.setId(subField.getString("Id"));
                optionInputListItem.setValueType(subField.getString("Type"));
                optionInputListItem.setRequired(subField.optBoolean("Required"));
                optionInputListItem.setScannable(subField.optBoolean("Scannable"));
                optionInputListItem.setCustomItemAllowed(subField.optBoolean("AllowNewItem"));
                optionInputListItem.setFieldRequirementControlled(subField.optBoolean("OverrideFieldRequirement"));

                // ControlFields names the fields whose visibility, and optionally requirement,
                // this list drives.
                JSONArray controlFields = subField.optJSONArray("ControlFields");

                if (controlFields != null && controlFields.length() > 0) {
                    List<String> controlledIDs = new ArrayList<>();
                    for (int k = 0; k < controlFields.length(); k++) {
                        controlledIDs.add(controlFields.getJSONObject(k).optString("Id"));
                    }
                    optionInputListItem.setControlledFields(controlledIDs);
                    // With requirement override on, every controlled field starts as not required;
                    // the selected option below can make some of them required again.
                    if (optionInputListItem.isFieldRequirementControlled()) {
                        _itemsToMakeNotRequired.addAll(controlledIDs);
                    }
                }

                // Only List takes a default from DefaultValue; the job-based lists default to the
                // job's location name or one-line address, and ListMulti gets no default.
                if (subField.getString("Type").equals("List")) {
                    final String defaultValue = subField.optString("DefaultValue", "");
                    if (StringHelper.isNotEmpty(defaultValue)) {

                        optionInputListItem.setDefaultValueProducer(
                                new RequiredLabeledInputListItem.DefaultValueProducer<OptionInputListItem.OptionInputListItemOption>() {
                                    @Override
                                    public OptionInputListItem.OptionInputListItemOption produce() {
                                        return new OptionInputListItem.OptionInputListItemOption(defaultValue);
                                    }
                                }
                        );
                    }

                } else if (subField.getString("Type").equals("ListJobLocation") || subField.getString("Type").equals("ListJobAddress")) {
                    if (_job != null) {
                        final String defaultValue;
                        if (subField.getString("Type").equals("ListJobLocation")) {
                            String tmpDefaultValue = _job.getLocationName();
                            // An empty job value becomes null so no producer is set and the field
                            // gets no default.
                            defaultValue = StringHelper.isNotEmpty(tmpDefaultValue) ? tmpDefaultValue : null;
                        } else {
                            String tmpDefaultValue = _job.getFullAddressOneLine();
                            defaultValue = StringHelper.isNotEmpty(tmpDefaultValue) ? tmpDefaultValue : null;
                        }

                        if (defaultValue != null) {

                            optionInputListItem.setDefaultValueProducer(
                                    new RequiredLabeledInputListItem.DefaultValueProducer<OptionInputListItem.OptionInputListItemOption>() {
                                        @Override
                                        public OptionInputListItem.OptionInputListItemOption produce() {
                                            return new OptionInputListItem.OptionInputListItemOption(defaultValue);
                                        }
                                    }
                            );

                        }
                    }
                }

                // A stored answer is wrapped as an option with that text as label, and a saved
                // default stores the option's label.
                String input = _fieldIdToValueMap.get(optionInputListItem.getId());

                if (input != null) {
                    optionInputListItem.setValue(new OptionInputListItem.OptionInputListItemOption(input));
                } else if (!_formHeader.isDefaultValuesFilled()) {
                    RequiredLabeledInputListItem.DefaultValueProducer<OptionInputListItem.OptionInputListItemOption> dvProducer =
                            optionInputListItem.getDefaultValueProdcuer();
                    if (dvProducer != null) {
                        OptionInputListItem.OptionInputListItemOption dv = dvProducer.produce();
                        optionInputListItem.setValue(dv);
                        _defaultValuesToSave.add(new FormsDataD(_hid,
                                optionInputListItem.getId(),
                                optionInputListItem.getValueType(),
                                dv.label));
                    }
                }

                if (subField.getString("Type").equals("ListMulti")) {
                    optionInputListItem.setSelectionMode(OptionInputListItem.SELECTION_MODE_MULTI);
                }

                // Options of List and ListMulti come from the nested Fields array; each may name
                // fields that become required or hidden when it is picked.
                if (subField.getString("Type").equals("List") || subField.getString("Type").equals("ListMulti")) {
                    JSONArray options = subField.optJSONArray("Fields");
                    if (options != null && options.length() > 0) {
                        List<OptionInputListItem.OptionInputListItemOption> optionsList = new ArrayList<>();
                        for (int k = 0; k < options.length(); k++) {
                            JSONObject option = options.getJSONObject(k);
                            OptionInputListItem.OptionInputListItemOption optionListItemOption =
                                    new OptionInputListItem.OptionInputListItemOption(option.getString("Name"));

                            JSONArray requiredFields = option.optJSONArray("RequiredFields");
                            if (requiredFields != null && requiredFields.length() > 0) {
                                List<String> requiredIds = new ArrayList<>();
                                for (int l = 0; l < requiredFields.length(); l++) {
                                    String id = requiredFields.getJSONObject(l).optString("Id");
                                    requiredIds.add(id);
                                }
                                optionListItemOption.setRequiredFields(requiredIds);
                            }

                            JSONArray hideFields = option.optJSONArray("HideFields");
                            if (hideFields != null && hideFields.length() > 0) {
                                List<String> hideIds = new ArrayList<>();
                                for (int l = 0; l < hideFields.length(); l++) {
                                    String id = hideFields.getJSONObject(l).optString("Id");
                                    hideIds.add(id);
                                }
                                optionListItemOption.setHiddenFields(hideIds);
                            }

                            optionsList.add(optionListItemOption);
                        }
                        optionInputListItem.setOptions(optionsList);
                    }

                    // Finds the current value among the options using the option class's equality;
                    // -1, for a missing value or one not in the list, changes nothing here. For
                    // options None, Yes and No with Yes stored, the index is 1 and Yes's
                    // HideFields are queued for hiding.
                    int selected = optionInputListItem.getOptions().indexOf(optionInputListItem.getValue());
                    if (selected > -1) {
                        if (optionInputListItem.isFieldRequirementControlled()) { //add new, remove controlled
                            _itemsToMakeRequired.addAll(optionInputListItem.getOptions().get(selected).getRequiredFields());
                            _itemsToMakeNotRequired.removeAll(optionInputListItem.getOptions().get(selected).getRequiredFields());
                        }

                        if (selected > 0) { //0 is default
                            List<String> hiddenFields = optionInputListItem.getOptions().get(selected).getHiddenFields();
                            _itemsToHide.addAll(hiddenFields);
                        } else { //hide controlled
                            _itemsToHide.addAll(optionInputListItem.getControlledFields());
                        }
                    }
                }

                // For ListJobLocation the options are replaced by the job's customer location
                // names, each name added once; without a job or locations the list keeps no
                // options from here.
                if (subField.getString("Type").equals("ListJobLocation")) {
                    if (_job != null) {
                        List<CeoLocation> locations = _job.CustomerLocations;
                        if (locations != null && locations.size() > 0) {
                            List<OptionInputListItem.OptionInputListItemOption> distinctLocationNames = new ArrayList<>();
                            for (CeoLocation location : locations) {
                                String locationName = location.getLocationName();
                                if (!distinctLocationNames.contains(new OptionInputListItem.OptionInputListItemOption(locationName))) {
                                    distinctLocationNames.add(new OptionInputListItem.OptionInputListItemOption(locationName));
                                }
                            }
                            optionInputListItem.setOptions(distinctLocationNames);
                        }
                    }
                }

                // For ListJobAddress the options are built from the one-line addresses of the
                // job's customer locations.
                if (subField.getString("Type").equals("ListJobAddress")) {
                    if (_job != null) {
                        List<CeoLocation> locations = _job.CustomerLocations;
                        if (locations != null && locations.size() > 0) {
                            List<OptionInputListItem.OptionInputListItemOption> distinctAddresses = new ArrayList<>();
                            for (CeoLocation location : locations) {
                                String address = location.getFullAddressOneLine();
                                if (!distinctAddresses.contains(address)) {
                                    distinctAddresses.add(new OptionInputListItem.OptionInputListItemOption(address));
                                }
                            }
                            optionInputListItem.setOptions(distinctAddresses);
                        }
                    }
                }

                _listItems.add(optionInputListItem);
                _listItems.add(new PaddingListItem(level));
            } else if (subField.getString("Type").equals("Date")) {

                DateInputListItem dateInputListItem =
                        new DateInputListItem(level, subField.getString("Name"));
                dateInputListItem.setId(subField.getString("Id"));
                dateInputListItem.setValueType(subField.getString("Type"));
                dateInputListItem.setRequired(subField.optBoolean("Required"));
                String defaultValue = subField.optString("DefaultValue", "");

                // Only the text "now", in any letter case, creates a default; the producer is
                // called when a value is needed, so a date field reshown later gets that later
                // day.
                if (StringHelper.isNotEmpty(defaultValue) && defaultValue.equalsIgnoreCase("now")) {

                    dateInputListItem.setDefaultValueProducer(
                        new RequiredLabeledInputListItem.DefaultValueProducer<LocalDate>() {
                            @Override
                            public LocalDate produce() {
                                return LocalDate.now();
                            }
                        });
                }

                String input = _fieldIdToValueMap.get(dateInputListItem.getId());

                if (input != null) {
                    // Stored dates are parsed in the ISO form that LocalDate.toString writes when
                    // values are saved.
                    dateInputListItem.setValue(LocalDate.parse(input));
                } else if (!_formHeader.isDefaultValuesFilled()) {
                    RequiredLabeledInputListItem.DefaultValueProducer<LocalDate> dvProducer =
                            dateInputListItem.getDefaultValueProdcuer();
                    if (dvProducer != null) {
                        LocalDate dv = dvProducer.produce();
                        dateInputListItem.setValue(dv);
                        _defaultValuesToSave.add(new FormsDataD(_hid,
                                dateInputListItem.getId(),
                                dateInputListItem.getValueType(),
                                dv.toString()));
                    }
                }

                _listItems.add(dateInputListItem);
                _listItems.add(new PaddingListItem(level));
            } else if (subField.getString("Type").equals("Time")) {
                TimeInputListItem timeInputListItem =
                        new TimeInputListItem(level, subField.getString("Name"));
                timeInputListItem.setId(subField.getString("Id"));
                timeInputListItem.setValueType(subField.getString("Type"));
                timeInputListItem.setRequired(subField.optBoolean("Required"));

                String defaultValue = subField.optString("DefaultValue", "");

                if (StringHelper.isNotEmpty(defaultValue) && defaultValue.equalsIgnoreCase("now")) {

                    timeInputListItem.setDefaultValueProducer(
                            new RequiredLabeledInputListItem.DefaultValueProducer<LocalTime>() {
                                @Override
                                public LocalTime produce() {
                                    return LocalTime.now();
                                }
                            });
                }

                String input = _fieldIdToValueMap.get(timeInputListItem.getId());

                if (input != null) {
                    // Stored times use the same ISO text that LocalTime.toString writes when
                    // saving.
                    timeInputListItem.setValue(LocalTime.parse(input));
                } else if (!_formHeader.isDefaultValuesFilled()) {
                    RequiredLabeledInputListItem.DefaultValueProducer<LocalTime> dvProducer =
                            timeInputListItem.getDefaultValueProdcuer();
                    if (dvProducer != null) {
                        LocalTime dv = dvProducer.produce();
                        timeInputListItem.setValue(dv);
                        _defaultValuesToSave.add(new FormsDataD(_hid,
                                timeInputListItem.getId(),
                                timeInputListItem.getValueType(),
                                dv.toString()));
                    }
                }

                _listItems.add(timeInputListItem);
                _listItems.add(new PaddingListItem(level));
            } else if (subField.getString("Type").equals("DateTime")) {
                DateTimeInputListItem dateTimeInputListItem =
                        new DateTimeInputListItem(level, subField.getString("Name"));
                dateTimeInputListItem.setId(subField.getString("Id"));
                dateTimeInputListItem.setValueType(subField.getString("Type"));
                dateTimeInputListItem.setRequired(subField.optBoolean("Required"));
                String defaultValue = subField.optString("DefaultValue", "");

                if (StringHelper.isNotEmpty(defaultValue) && defaultValue.equalsIgnoreCase("now")) {

                    dateTimeInputListItem.setDefaultValueProducer(
                            new RequiredLabeledInputListItem.DefaultValueProducer<LocalDateTime>() {
                                @Override
                                public LocalDateTime produce() {
                                    return LocalDateTime.now();
                                }
                            });
                }

                String input = _fieldIdToValueMap.get(dateTimeInputListItem.getId());

                if (input != null) {
                    // Stored date-times round-trip through LocalDateTime.toString and
                    // LocalDateTime.parse in ISO form.
                    dateTimeInputListItem.setValue(LocalDateTime.parse(input));
                } else if (!_formHeader.isDefaultValuesFilled()) {
                    RequiredLabeledInputListItem.DefaultValueProducer<LocalDateTime> dvProducer =
                            dateTimeInputListItem.getDefaultValueProdcuer();
                    if (dvProducer != null) {
                        LocalDateTime dv = dvProducer.produce();
                        dateTimeInputListItem.setValue(dv);
                        _defaultValuesToSave.add(new FormsDataD(_hid,
                                dateTimeInputListItem.getId(),
                                dateTimeInputListItem.getValueType(),
                                dv.toString()));
                    }
                }

                _listItems.add(dateTimeInputListItem);
                _listItems.add(new PaddingListItem(level));
            }  else if (subField.getString("Type").equals("Signature") || subField.getString("Type").equals("SignaturePrompt") ||
                    subField.getString("Type").equals("Photo") || subField.getString("Type").equals("Drawing")) {
                // SignaturePrompt uses the signature capture type too; only Drawing and Photo get
                // their own types.
                int inputType = subField.getString("Type").equals("Signature") ? CaptureInputListItem.CAPTURE_INPUT_TYPE_SIGNATURE :
                        (subField.getString("Type").equals("SignaturePrompt") ? CaptureInputListItem.CAPTURE_INPUT_TYPE_SIGNATURE :
                                (subField.getString("Type").equals("Drawing") ? CaptureInputListItem.CAPTURE_INPUT_TYPE_DRAWING :
                                        (subField.getString("Type").equals("Photo") ? CaptureInputListItem.CAPTURE_INPUT_TYPE_PHOTO :
                                                CaptureInputListItem.CAPTURE_INPUT_TYPE_SIGNATURE)));

                CaptureInputListItem captureInputListItem =
                        new CaptureInputListItem(level, subField.getString("Name"), inputType);
                captureInputListItem.setId(subField.getString("Id"));
                captureInputListItem.setValueType(subField.getString("Type"));
                captureInputListItem.setRequired(subField.optBoolean("Required"));
                captureInputListItem.setAgreementTitle(subField.optString("AgreementTitle"));
                captureInputListItem.setAgreementText(subField.optString("Agreement"));

                // Capture rows have no default; a stored value is the file name saved by
                // onCaptureInputCaptured.
                String input = _fieldIdToValueMap.get(captureInputListItem.getId());

                if (input != null) {
                    captureInputListItem.setValue(input);
                }

                _listItems.add(captureInputListItem);
                _listItems.add(new PaddingListItem(level));
            }
        }
    }

    public LiveData<Boolean> getIsLoading() {
        return _isLoading;
    }

    public LiveData<Boolean> getIsSyncing() {
        return _isSyncing;
    }

    public LiveData<Exception> getLoadError() {
        return _loadError;
    }

    public int getListItemCount() {
        return _listItems.size();
    }

    public int getListItemViewType(int position) {
        // Valid only after load has built the list; the position must lie within the current row
        // count.
        return _positionToListItemViewType.get(position);
    }

    public ListItem getListItem(int position) {
        return _listItems.get(position);
    }

    public int getListItemViewTypeSectionLevel(int viewType) {
        // SparseIntArray.get returns 0 for a view type that was never mapped.
        return _viewTypeToListItemSectionLevelMap.get(viewType);
    }

    public int getViewTypeListItemType(int viewType) {
        // Returns an index into SupportedListItemClasses, not a class.
        return _viewTypeToListItemTypeMap.get(viewType);
    }

    /**
     * Inserts a new instance's rows just before the add block and returns where and how many rows
     * went in, so the caller can notify its adapter. The header change and the instance's default
     * values are saved on the DB thread, and errors there are dropped.
     */
    public ListItemChangeResult onRepeatableSectionAddClicked(final RepeatableSectionAddListItem item) {
        AppGlobal.getInstance().GC.getAppController().postDBRunnable(new Runnable() {
            @Override
            public void run() {
                try {
                    _formHeader.insertNewSection(item.getRepeatableSectionId());
                    AppGlobal.getInstance().GC.getDBHelper().dbService().saveFormDataH(_formHeader, true);
                } catch (Exception e) {

                }
            }
        });

        // The add row sits at offset 2 of its five-row block, so stepping back two gives the
        // block's first row; an add row at 40 puts the new instance at 38.
        int ix = _listItems.indexOf(item);
        ix -= 2;

        CustomFormRepeatableSectionTemplate template = _repeatableSectionTemplates.get(item.getRepeatableSectionId());
        List<ListItem> items;
        int count = 0;

        // Without a template the list is unchanged and the result reports zero rows at that
        // position, though the header update is still posted.
        if (template != null) {
            // The count of existing instances, 0 when none, is passed to the template as the new
            // instance's number.
            Integer instanceCount = _repeatableSectionInstanceCount.get(item.getRepeatableSectionId());
            if (instanceCount == null) {
                instanceCount = 0;
            }

            final CustomFormRepeatableSectionTemplate.RepeatableSectionInstance newInstance = template.createInstance(instanceCount);

            AppGlobal.getInstance().GC.getAppController().postDBRunnable(new Runnable() {
                @Override
                public void run() {
                    try {
                        for (FormsDataD dataD : newInstance.valuesToSave) {
                            // Template defaults were made before _hid was final, so each is
                            // stamped with the current header id before saving.
                            dataD.setHID(_hid);
                            AppGlobal.getInstance().GC.getDBHelper().dbService().saveFormDataD(dataD, AppGlobal.getInstance().GC);
                        }
                    } catch (Exception e) {}
                }
            });

            List<String> itemIdsToHide = newInstance.itemsToHide;
            items = newInstance.items;

            //recalculate viewtypes
            List<Integer> viewTypes = new ArrayList<>(items.size());
            for (int i = 0; i < items.size(); i++) {
                ListItem item1 = items.get(i);
                int count1 = 0;
                int listItemTypeId = SupportedListItemClasses.indexOf(item1.getClass());
                for (int j = 0; j < listItemTypeId; j++) {
                    count1 += _listItemTypeLevelCount.get(SupportedListItemClasses.get(j));
                }
                viewTypes.add(item1.sectionLevel + count1);
            }

            if (itemIdsToHide.size() > 0){
                int pos = ix;
                // Walks the new rows from the end down to index 1, removing each hidden field's
                // row and the padding after it from both the instance rows and their view types
                // before anything is inserted; the stored position is relative to the insertion
                // point.
                for (int i = (items.size() - 1); i > 0; i--) {
                    ListItem listItem = items.get(i);
                    if (listItem instanceof RequiredLabeledInputListItem) {
                        RequiredLabeledInputListItem inputListItem = (RequiredLabeledInputListItem) listItem;
                        String id = inputListItem.getId();
                        if (itemIdsToHide.contains(id)) {
                            List<ListItem> listItems = items.subList(i, i + 2);
                            List<Integer> viewTypesList = viewTypes.subList(i, i + 2);
                            HiddenItem hiddenItem = new HiddenItem(i + pos, listItems, viewTypesList, inputListItem);
                            listItems.clear();
                            viewTypesList.clear();
                            itemIdsToHide.remove(id);
                            storeHiddenField(hiddenItem);
                            if (itemIdsToHide.isEmpty())
                                break;
                        }
                    }
                }
            }

            // View types go in first and rows second, both at the same position, keeping the two
            // lists parallel.
            _positionToListItemViewType.addAll(ix, viewTypes);
            _listItems.addAll(ix, items);
            count = items.size();

            List<RepeatableSectionInstanceLabelListItem> sectionItems = _map.get(item.getRepeatableSectionId());

            if (sectionItems == null) {
                sectionItems = new ArrayList<>();
                _map.put(item.getRepeatableSectionId(), sectionItems);
            } else if (sectionItems.size() > 0) {
                int sectionIndex = sectionItems.size() - 1;
                RepeatableSectionInstanceLabelListItem prev = sectionItems.get(sectionIndex);
                prev.setAllowDelete(false);
                int prevInd = _listItems.indexOf(prev);
                if (prevInd > -1)
                    _itemChangedPublisher.onNext(prevInd);
            }

            sectionItems.add(newInstance.instanceLabelListItem);

            // The count is raised only after the instance number was taken, so the next add gets
            // the next number.
            Integer currentInstanceCount = _repeatableSectionInstanceCount.get(item.getRepeatableSectionId());
            if (currentInstanceCount == null)
                _repeatableSectionInstanceCount.put(item.getRepeatableSectionId(), 1);
            else
                _repeatableSectionInstanceCount.put(item.getRepeatableSectionId(), ++currentInstanceCount);
        }

        return new ListItemChangeResult(ix, count);

    }

    /**
     * Removes an instance's rows and returns their position and count for the caller's adapter.
     * Database cleanup runs on the DB thread and its errors are dropped; the in-memory work here
     * runs at once.
     */
    public ListItemChangeResult onRepeatableSectionRemoveClicked(final RepeatableSectionInstanceLabelListItem item) {
        AppGlobal.getInstance().GC.getAppController().postDBRunnable(new Runnable() {
            @Override
            public void run() {
                try {
                    _formHeader.removeNewSection(item.getId());
                    AppGlobal.getInstance().GC.getDBHelper().dbService().saveFormDataH(_formHeader, true);

                    try {
                        // Stored answers of the instance are deleted in their own try, so a
                        // failure there does not stop the header fields below from being pruned.
                        String sql = FormsDataD.getDeleteBySectionSQL(_formHeader.getHID(), item.getId());
                        AppGlobal.getInstance().GC.getDBHelper().dbService().executePlainSQL(sql);
                    } catch (Exception e1) {}

                    for (int i = 0; i < _formHeader.fields.size(); i++) {
                        FormsDataD d = (FormsDataD) _formHeader.fields.elementAt(i);
                        // Matching on the id plus a dot, so removing "S1.2" drops fields such as
                        // "S1.2.x" but not those of "S1.20".
                        if (d.getFieldId().startsWith(item.getId() + ".")) {
                            _formHeader.fields.remove(d);
                            // restart the scan from the first field
                            i = -1;
                        }
                    }
                } catch (Exception e) {}
            }
        });
        String[] sectionIdParts = item.getId().split("\\.");

        List<RepeatableSectionInstanceLabelListItem> map = _map.get(sectionIdParts[0]);
        if (map != null && map.size() > 0) {
            // With two or more instances the one before the last gets delete permission back and
            // is redrawn, since it becomes the latest once this one goes.
            if (map.size() > 1) {
                RepeatableSectionInstanceLabelListItem prev = map.get(map.size() - 2);
                prev.setAllowDelete(true);
                int prevInd = _listItems.indexOf(prev);
                if (prevInd > -1)
                    _itemChangedPublisher.onNext(prevInd);
            }
            map.remove(item);
        }

        List<ListItem> listItems = item.getListItems();
        // The block's first row is the padding added before the instance label, found by identity
        // in the displayed list.
        final int ix = _listItems.indexOf(listItems.get(0));
        int ct = listItems.size();

        if (_hiddenFields.size() > 0) {

            HiddenItem hiddenItem = _hiddenFields.first();
            boolean repPos = false;
            boolean switchPos = false;

            // The next entry is fetched with higher() before the current one may be removed, so
            // the walk over the position-ordered set stays valid.
            while (hiddenItem != null) {

                HiddenItem next = _hiddenFields.higher(hiddenItem);
                // Hidden rows of this instance are already out of _listItems, so their count is
                // taken off the number of rows to clear and their entries are dropped.
                if (listItems.contains(hiddenItem.inputItem)) {
                    repPos = true;
                    ct -= hiddenItem.listItems.size();
                    _hiddenFields.remove(hiddenItem);

                } else if (repPos) {
                    switchPos = true;

                    if (switchPos) {
                        hiddenItem.position = hiddenItem.position - listItems.size();
                    }
                }
                hiddenItem = next;
            }
        }

        // Clearing the sublist views removes the rows and their view types in place from both
        // parallel lists.
        List<ListItem> removedItems = _listItems.subList(ix, ix + ct);
        removedItems.clear();
        List<Integer> removedItemViewTypes = _positionToListItemViewType.subList(ix, ix + ct);
        removedItemViewTypes.clear();

        String[] rsi = item.getId().split("\\.");
        // A missing count is set to 0; otherwise it drops by one.
        Integer i = _repeatableSectionInstanceCount.get(rsi[0]);
        if (i == null)
            _repeatableSectionInstanceCount.put(rsi[0], 0);
        else
            _repeatableSectionInstanceCount.put(rsi[0], --i);

        return new ListItemChangeResult(ix, ct);
    }

    public void onTextInputValueChanged(final RequiredLabeledInputListItem<String> textInputListItem) {
        // The value is read now, before posting, so the save holds what the row had when this was
        // called.
        final String value = textInputListItem.getValue();
        AppGlobal.getInstance().GC.getAppController().postDBRunnable(new Runnable() {
            @Override
            public void run() {
                FormsDataD data =
                        new FormsDataD(_hid, textInputListItem.getId(),
                                textInputListItem.getValueType(),
                                value);
                try {
                    AppGlobal.getInstance().GC.getDBHelper().dbService().saveFormDataD(data, AppGlobal.getInstance().GC);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Saves a scanned value for a field id, then sets it on the first input row with that id and
     * reports that row changed; with no matching row only the save happens.
     */
    public void onTextInputValueChanged(final String capturingListItemId, final String scanValue, final String valueType) {
        AppGlobal.getInstance().GC.getAppController().postDBRunnable(new Runnable() {
            @Override
            public void run() {
                FormsDataD data =
                        new FormsDataD(_hid, capturingListItemId,
                                valueType,
                                scanValue);
                try {
                    AppGlobal.getInstance().GC.getDBHelper().dbService().saveFormDataD(data, AppGlobal.getInstance().GC);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        for(int i = 0; i < _listItems.size(); i++) {
            ListItem item = _listItems.get(i);
            if (item instanceof RequiredLabeledInputListItem) {
                RequiredLabeledInputListItem<String> textInputListItem = (RequiredLabeledInputListItem<String>) item;
                if (textInputListItem.getId().equals(capturingListItemId)) {
                    textInputListItem.setValue(scanValue);
                    _itemChangedPublisher.onNext(i);
                    return;
                }
            }
        }
    }

    /**
     * Saves a scanned value for a list field and selects it as an option with that label on the
     * first matching list row.
     */
    public void onOptionInputValueChange(final String capturingListItemId, final String scanValue, final String valueType) {
        AppGlobal.getInstance().GC.getAppController().postDBRunnable(new Runnable() {
            @Override
            public void run() {
                FormsDataD data =
                        new FormsDataD(_hid, capturingListItemId,
                                valueType,
                                scanValue);
                try {
                    AppGlobal.getInstance().GC.getDBHelper().dbService().saveFormDataD(data, AppGlobal.getInstance().GC);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        for(int i = 0; i < _listItems.size(); i++) {
            ListItem item = _listItems.get(i);
            if (item instanceof OptionInputListItem) {
                OptionInputListItem optionInputListItem = (OptionInputListItem) item;
                if (optionInputListItem.getId().equals(capturingListItemId)) {
                    optionInputListItem.setValue(new OptionInputListItem.OptionInputListItemOption(scanValue));
                    _itemChangedPublisher.onNext(i);
                    return;
                }
            }
        }
    }

    /**
     * Saves the picked option's label, then redoes visibility and, when enabled, requirements for
     * the fields this list controls. The value must be set, since its label is read at once.
     */
    public void onOptionInputValueChange(final OptionInputListItem optionInputListItem) {
        final String value = optionInputListItem.getValue().label;
        AppGlobal.getInstance().GC.getAppController().postDBRunnable(new Runnable() {
            @Override
            public void run() {
                FormsDataD data =
                        new FormsDataD(_hid, optionInputListItem.getId(),
                                optionInputListItem.getValueType(),
                                value);
                try {
                    AppGlobal.getInstance().GC.getDBHelper().dbService().saveFormDataD(data, AppGlobal.getInstance().GC);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        int selected = optionInputListItem.getOptions().indexOf(optionInputListItem.getValue());

        List<String> idsToHide;
        List<String> idsToShow;

        // Picking any option but the first shows the controlled fields except those the option
        // hides; picking the first, or a value not in the options, hides every controlled field.
        if (selected > 0) {
            idsToHide = new ArrayList<>();
            idsToShow = optionInputListItem.getControlledFields();
            for (String id : optionInputListItem.getOptions().get(selected).getHiddenFields()) {
                idsToHide.add(id);
                idsToShow.remove(id);
            }
        } else {
            idsToHide = optionInputListItem.getControlledFields();
            idsToShow = new ArrayList<>();
        }
        updateFieldVisibility(idsToHide, idsToShow);


        // For controlled fields [A, B, C] and an option requiring [B], B becomes required while A
        // and C become not required. Rows currently hidden are not in the list and keep their
        // flags.
        if (optionInputListItem.isFieldRequirementControlled() && selected > -1) {

            List<String> idsToMakeRequired = new ArrayList<>(optionInputListItem.getOptions()
                    .get(selected).getRequiredFields());
            List<String> idsToMakeNotRequired = new ArrayList<>(optionInputListItem.getControlledFields());
            idsToMakeNotRequired.removeAll(idsToMakeRequired);

            for (int i = 0; i < _listItems.size(); i++) {
                ListItem item = _listItems.get(i);
                if (item instanceof RequiredLabeledInputListItem) {
                    RequiredLabeledInputListItem<?> inputListItem = (RequiredLabeledInputListItem<?>) item;
                    String id = inputListItem.getId();

                    if (idsToMakeRequired.contains(id)) {
                        inputListItem.setRequired(true);
                        _itemChangedPublisher.onNext(i);

                        idsToMakeRequired.remove(id);
                        idsToMakeNotRequired.remove(id);

                        // Returns as soon as every listed id has been applied, leaving the rest of
                        // the list unscanned.
                        if (idsToMakeRequired.isEmpty() && idsToMakeNotRequired.isEmpty())
                            return;
                    } else if (idsToMakeNotRequired.contains(id)) {
                        inputListItem.setRequired(false);
                        _itemChangedPublisher.onNext(i);

                        idsToMakeRequired.remove(id);
                        idsToMakeNotRequired.remove(id);

                        if (idsToMakeRequired.isEmpty() && idsToMakeNotRequired.isEmpty())
                            return;
                    }
                }
            }

        }
    }

    /**
     * Turns a position in the current visible list into a position in the full list and records
     * the hidden rows. It also clears the field's value and deletes its stored answer on the DB
     * thread, so a hidden field keeps no answer.
     */
    private void storeHiddenField(final HiddenItem itemToHide) {

        // shift the position past already hidden items placed before it
        for(HiddenItem hiddenItem : _hiddenFields) {
            // The set is walked in position order and the position grows as it goes: with a
            // two-row entry hidden at 10, a field hidden at visible position 15 is stored at 17.
            if (hiddenItem.position <= itemToHide.position) {
                itemToHide.position += hiddenItem.listItems.size();
            }
        }

        _hiddenFields.add(itemToHide);
        itemToHide.inputItem.setValue(null);

        AppGlobal.getInstance().GC.getAppController().postDBRunnable(new Runnable() {
            @Override
            public void run() {
                AppGlobal.getInstance().GC.getDBHelper().dbService().deleteFormDataD(_hid,
                        itemToHide.inputItem.getId(), AppGlobal.getInstance().GC);
            }
        });
    }

    /**
     * Hides and then shows fields by id, publishing each removal and insertion. The hide list is
     * copied so the caller's list is not emptied by the bookkeeping below.
     */
    private void updateFieldVisibility(List<String> itemIdsToHideInput, List<String> itemIdsToShow) {
        final List<String> itemIdsToHide = new ArrayList<>(itemIdsToHideInput);

        if (itemIdsToHide.size() > 0){
            // Scans from the end so removing a row pair leaves the indices of rows still to visit
            // unchanged; index 0 is not checked.
            for (int i = (_listItems.size() - 1); i > 0; i--) {
                ListItem listItem = _listItems.get(i);
                if (listItem instanceof RequiredLabeledInputListItem) {
                    RequiredLabeledInputListItem<?> inputListItem = (RequiredLabeledInputListItem<?>) listItem;
                    String id = inputListItem.getId();
                    if (itemIdsToHide.contains(id)) {
                        List<ListItem> listItems = _listItems.subList(i, i + 2);
                        List<Integer> viewTypes = _positionToListItemViewType.subList(i, i + 2);
                        HiddenItem hiddenItem = new HiddenItem(i, listItems, viewTypes, inputListItem);
                        itemIdsToHide.remove(id);
                        // The removal message uses the visible position, so it is sent before
                        // storeHiddenField shifts that position to the full-list form.
                        _itemRemovedPublisher.onNext(new ItemsChangeMessage(hiddenItem.position, listItems.size()));
                        storeHiddenField(hiddenItem);
                        listItems.clear();
                        viewTypes.clear();
                        if (itemIdsToHide.isEmpty())
                            break;
                    }
                }
            }
        }

        if (_hiddenFields.size() > 0 && itemIdsToShow.size() > 0) {
            // Each id is looked up among hidden entries in position order; ids that are not hidden
            // are ignored.
            for (int j = 0; j < itemIdsToShow.size(); j++) {
                String idToShow = itemIdsToShow.get(j);
                // Starts at zero and falls by the size of each earlier hidden entry, turning a
                // full-list position back into a visible one: with a two-row entry at 12, an entry
                // stored at 20 goes back in at 18.
                int offset = 0;
                HiddenItem foundItem = null;
                for (final HiddenItem hiddenItem : _hiddenFields) {

                    if (idToShow.equals(hiddenItem.inputItem.getId())) {

                        _listItems.addAll(hiddenItem.position + offset, hiddenItem.listItems);
                        _positionToListItemViewType.addAll(hiddenItem.position + offset, hiddenItem.listItemViewTypes);

                        // A reshown field gets a fresh default if it has a producer, and that
                        // value is saved, whether or not the form's defaults were filled before.
                        RequiredLabeledInputListItem.DefaultValueProducer dvProducer =
                                hiddenItem.inputItem.getDefaultValueProdcuer();
                        if (dvProducer != null) {
                            final Object dv = dvProducer.produce();
                            hiddenItem.inputItem.setValue(dv);

                            AppGlobal.getInstance().GC.getAppController().postDBRunnable(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        AppGlobal.getInstance().GC.getDBHelper().dbService().saveFormDataD(new FormsDataD(_hid,
                                                hiddenItem.inputItem.getId(),
                                                hiddenItem.inputItem.getValueType(),
                                                dv.toString()), AppGlobal.getInstance().GC);
                                    } catch (Exception e) {
                                    }
                                }
                            });
                        }

                        _itemInsertedPublisher.onNext(new ItemsChangeMessage(hiddenItem.position + offset, hiddenItem.listItems.size()));

                        foundItem = hiddenItem;
                        break;
                    } else {
                        offset -= hiddenItem.listItems.size();
                    }
                }

                // Removal waits until the for-each loop has ended, since removing from a TreeSet
                // while iterating it would throw ConcurrentModificationException.
                if (foundItem != null) {
                    _hiddenFields.remove(foundItem);
                }
            }
        }
    }

    /**
     * Orders hidden entries by position; since the comparator looks only at position, two entries
     * with the same position count as one and the second add is ignored.
     */
    private static class HiddenItemSet extends TreeSet<HiddenItem> {
        public HiddenItemSet() {
            super(new Comparator<HiddenItem>() {
                @Override
                public int compare(HiddenItem o1, HiddenItem o2) {
                    return Integer.compare(o1.position, o2.position);
                }
            });
        }
    }

    /**
     * Holds the removed rows, their view types and the input row that names the field; the lists
     * are copied because callers clear the sublists they came from right after building it.
     */
    public static class HiddenItem{
        private int position;
        private final List<ListItem> listItems;
        private final List<Integer> listItemViewTypes;
        private final RequiredLabeledInputListItem inputItem;

        public HiddenItem(int pos, List<ListItem> list, List<Integer> vt, RequiredLabeledInputListItem inputItem){
            position = pos;
            listItems = new ArrayList<>(list);
            listItemViewTypes = new ArrayList<>(vt);
            this.inputItem = inputItem;
        }
    }

    /**
     * The value is read when the runnable runs on the DB thread, so the latest value at that
     * moment is saved.
     */
    public void onBooleanInputValueChanged(final BooleanInputListItem booleanInputValueListItem) {
        AppGlobal.getInstance().GC.getAppController().postDBRunnable(new Runnable() {
            @Override
            public void run() {
                FormsDataD data =
                        new FormsDataD(_hid, booleanInputValueListItem.getId(),
                                booleanInputValueListItem.getValueType(),
                                String.valueOf(booleanInputValueListItem.getValue()));
                try {
                    AppGlobal.getInstance().GC.getDBHelper().dbService().saveFormDataD(data, AppGlobal.getInstance().GC);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Saves the date in the ISO text that load parses back with LocalDate.parse.
     */
    public void onDateInputValueChanged(final DateInputListItem dateInputListItem) {
        AppGlobal.getInstance().GC.getAppController().postDBRunnable(new Runnable() {
            @Override
            public void run() {
                FormsDataD data =
                        new FormsDataD(_hid, dateInputListItem.getId(),
                                dateInputListItem.getValueType(),
                                dateInputListItem.getValue().toString());
                try {
                    AppGlobal.getInstance().GC.getDBHelper().dbService().saveFormDataD(data, AppGlobal.getInstance().GC);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Saves the time as LocalTime.toString, matching the parsing done in load.
     */
    public void onTimeInputValueChanged(final TimeInputListItem timeInputListItem) {
        AppGlobal.getInstance().GC.getAppController().postDBRunnable(new Runnable() {
            @Override
            public void run() {
                FormsDataD data =
                        new FormsDataD(_hid, timeInputListItem.getId(),
                                timeInputListItem.getValueType(),
                                timeInputListItem.getValue().toString());
                try {
                    AppGlobal.getInstance().GC.getDBHelper().dbService().saveFormDataD(data, AppGlobal.getInstance().GC);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Saves the date-time as LocalDateTime.toString, matching the parsing done in load.
     */
    public void onDateTimeInputValueChanged(final DateTimeInputListItem dateTimeInputListItem) {
        AppGlobal.getInstance().GC.getAppController().postDBRunnable(new Runnable() {
            @Override
            public void run() {
                FormsDataD data =
                        new FormsDataD(_hid, dateTimeInputListItem.getId(),
                                dateTimeInputListItem.getValueType(),
                                dateTimeInputListItem.getValue().toString());
                try {
                    AppGlobal.getInstance().GC.getDBHelper().dbService().saveFormDataD(data, AppGlobal.getInstance().GC);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Everything here runs on the DB thread: the file named by the field's previous value is
     * deleted, the new file name is saved, and the first matching row is updated and reported
     * changed from that thread. Errors in the database steps are dropped and the row is still
     * updated.
     */
    public void onCaptureInputCaptured(final String fieldId, final String fileName, final String valueType) {
        AppGlobal.getInstance().GC.getAppController().postDBRunnable(new Runnable() {
            @Override
            public void run() {
                FormsDataD data =
                        new FormsDataD(_hid, fieldId,
                                valueType,
                                fileName);
                try {
                    //delete old field value, if any
                    String selectSQL = FormsDataD.getSelectByHIDAndFieldIdSQL(_hid, fieldId);
                    FormsDataD oldData = AppGlobal.getInstance().GC.getDBHelper().dbService().getEntityDB(selectSQL, FormsDataD.class);
                    if (oldData != null && StringHelper.isNotEmpty(oldData.getFieldValue())) {
                        AppGlobal.getInstance().deleteFile(oldData.getFieldValue());
                    }

                    AppGlobal.getInstance().GC.getDBHelper().dbService().saveFormDataD(data, AppGlobal.getInstance().GC);
                } catch (Exception e) {

                }

                for(int i = 0; i < _listItems.size(); i++) {
                    ListItem item = _listItems.get(i);
                    if (item instanceof RequiredLabeledInputListItem) {
                        RequiredLabeledInputListItem requiredInputListItem = (RequiredLabeledInputListItem) item;
                        if (requiredInputListItem.getId().equals(fieldId)) {
                            requiredInputListItem.setValue(fileName);
                            _itemChangedPublisher.onNext(i);
                            return;
                        }
                    }
                }
            }
        });
    }

    /**
     * Returns the first required input row without a value, giving the position one above it; a
     * missing value at 14 reports 13. Hidden fields are not in the list, so they are never
     * checked.
     */
    public RequiredInputCheckResult checkRequiredInputs() {
        for (int i = 0; i < _listItems.size(); i++) {
            ListItem listItem = _listItems.get(i);
            if (listItem instanceof RequiredLabeledInputListItem)
            {
                RequiredLabeledInputListItem inputListItem = (RequiredLabeledInputListItem) listItem;
                if (inputListItem.isRequired()){
                    if (!inputListItem.hasValue()) {
                        return new RequiredInputCheckResult(i - 1);
                    }
                }
            }
        }
        return new RequiredInputCheckResult(true);
    }

    public void submit(boolean sendToOffice, boolean sendToClient) {
        // setValue needs the main thread, so submit is expected to be called from it.
        _isSyncing.setValue(true);
        AppGlobal.getInstance().GC.getDBHelper().submitForm(_formHeader, sendToOffice, sendToClient);
        AppGlobal.getInstance().GC.refreshCFListView();

        applyFormActionsButtonVisibility();

        // Submission removes every add block, since instances cannot be added once submitted.
        List<Integer> positions = new ArrayList<>();

        int ix;
        for (int i = 0; i < _listItems.size(); i++) {
            ListItem item = _listItems.get(i);
            if (item instanceof RepeatableSectionAddListItem) {
                positions.add(i);
            }

            if (item == _formActionListItem) {
                _itemChangedPublisher.onNext(i);
            }
        }

        // Blocks are removed from the last to the first so earlier recorded positions stay valid;
        // an add row at 40 removes rows 38 to 42.
        for (int i = positions.size() - 1; i >= 0; i--) {
            ix = positions.get(i);
            ix -= 2;
            List<ListItem> removedItems = _listItems.subList(ix, ix + 5);
            removedItems.clear();
            List<Integer> removedItemViewTypes = _positionToListItemViewType.subList(ix, ix + 5);
            removedItemViewTypes.clear();
            _itemRemovedPublisher.onNext(new ItemsChangeMessage(ix, 5));
        }
    }

    /**
     * Downloads the form's PDF preview to a fixed local file name and opens it unless the
     * subscriber has already disposed. The download runs on whatever scheduler the subscriber
     * uses, failures are only printed, and the Completable completes in every case.
     */
    public Completable onPreview() {
        return Completable.create(new CompletableOnSubscribe() {
            @Override
            public void subscribe(CompletableEmitter e) throws Exception {
                String url = "";
                String fileName = "";
                String localFilename = "PDF_PREVIEW_.pdf";
                try {
                    url = GetFormPDFWSParam.getUrl(_formHeader.getGuid(), AppGlobal.getInstance().GC);
                    fileName = AppGlobal.getInstance().GC.getWSP().downloadFile(url, localFilename);
                    if (!e.isDisposed()) {
                        AppGlobal.getInstance().GC.getAppController().openKnownFile(fileName, 1);
                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
                e.onComplete();
            }
        });
    }

    public boolean isSubmitted() {
        // False before load has read a header.
        return _formHeader != null && _formHeader.isSubmited();
    }

    public Observable<Object> getAllItemsChangedPublisher() {
        return _allItemsChangedPublisher;
    }

    public Observable<Integer> getItemChangedPublisher() {
        return _itemChangedPublisher;
    }

    public Observable<ItemsChangeMessage> getItemsRemovedPublisher() {
        return _itemRemovedPublisher;
    }

    public Observable<ItemsChangeMessage> getItemsInsertedPublisher() {
        return _itemInsertedPublisher;
    }

    /**
     * With a job the title is prefixed by the job number for regular jobs or the estimate number
     * otherwise, followed by " | " and the form name; before load it is a fixed placeholder.
     */
    public String getFormName() {
        if (_formHeader != null) {
            String title = "";
            if (_job != null)
                title += (_job.isRegular() ? _job.getJobNumText() : _job.getEstimateNr()) + " | ";
            title += _formHeader.getName();

            return title;
        } else {
            return "Custom Form";
        }
    }

    /**
     * Reads the office and client email settings from the header, so it needs load to have
     * finished.
     */
    public SubmitOptions getSubmitOptions() {
        return new SubmitOptions(_formHeader.JsonEmailOffice(), _formHeader.JsonEmailClient());
    }

    public static class SubmitOptions {
        public final boolean sendToOffice;
        public final boolean sendToClient;

        public SubmitOptions(boolean sendToOffice, boolean sendToClient) {
            this.sendToOffice = sendToOffice;
            this.sendToClient = sendToClient;
        }
    }

    /**
     * Position of the first affected row and how many rows were inserted or removed, for the
     * caller's adapter notification.
     */
    public static class ListItemChangeResult {
        public final int position;
        public final int count;

        public ListItemChangeResult(int position, int count) {
            this.position = position;
            this.count = count;
        }
    }

    /**
     * When allGood is true the position is 0 and carries no meaning.
     */
    public class RequiredInputCheckResult {
        public final boolean allGood;
        public final int invalidPosition;

        public RequiredInputCheckResult(boolean allGood) {
            this.allGood = allGood;
            this.invalidPosition = 0;
        }

        public RequiredInputCheckResult(int invalidPosition) {
            this.allGood = false;
            this.invalidPosition = invalidPosition;
        }
    }

    /**
     * Position and row count carried by the insert and remove publishers.
     */
    public static class ItemsChangeMessage {
        public final int position;
        public final int count;

        public ItemsChangeMessage(int position, int count) {
            this.position = position;
            this.count = count;
        }
    }

    /**
     * Copies the current form into a new header and reloads the screen on the copy. The copy is
     * made on the calling thread, and the new id is stored in preferences so a newly created
     * ViewModel opens the copy too.
     */
    public void copyForm() {
        _isLoading.setValue(true);

        // The seed is the negated current time value from DateUtils.
        int HidSeed = -DateUtils.getTimeAsInt();
        FormsDataH newForm = _gc.getDBHelper().copyForm(_formHeader, HidSeed, null);
        _formHeader = newForm;
        _gc.updateCachedForm(_formHeader);
        _hid = _formHeader.getHID();

        _gc.putPrfLong("VS_CUSTOM_FORMS_HID", _formHeader.getHID());
        _gc.putPrfString("VS_CUSTOM_FORMS_FID", _formHeader.getFID());
        _gc.refreshCFListView();

        // Every derived structure is emptied because load appends to them and expects them empty.
        _listItems.clear();
        _listItemTypeLevelCount.clear();
        _positionToListItemViewType.clear();
        _repeatableSectionTemplates.clear();
        _repeatableSectionInstanceCount.clear();
        _viewTypeToListItemTypeMap.clear();
        _viewTypeToListItemSectionLevelMap.clear();
        _itemsToMakeNotRequired.clear();
        _itemsToMakeRequired.clear();
        _itemsToHide.clear();
        _defaultValuesToSave.clear();
        _formActionListItem = null;
        _map.clear();
        _hiddenFields.clear();
        // Tells the view that the whole list was reset before load rebuilds it in the background.
        _allItemsChangedPublisher.onNext(new Object());

        load();
    }

    public boolean isLoaded() {
        return _isLoaded;
    }
}
