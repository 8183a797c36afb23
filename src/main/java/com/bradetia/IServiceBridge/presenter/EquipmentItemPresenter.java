/*
 * Runs the equipment item screen, both for editing a stored item and for building a new blank one.
 * Work moves between a database thread and the main thread through GC's app controller.
 * onRestoreState runs from the constructor and reads the job id, item id and new-record flag from
 * stored preferences, or starts a relogin that blocks later refreshes. onRefresh loads eqItem, the
 * custom field list and theJob on the database thread, then hands them to the view on the main
 * thread. On the SB360 backend, custom field edits wait in _changedValueMap until onSave validates
 * and stores the item, sets its row level and writes those values.
 */
package com.bradetia.IServiceBridge.presenter;

import com.bradetia.IServiceBridge.GlobalController;
import com.bradetia.IServiceBridge.data.entity.CustomField;
import com.bradetia.IServiceBridge.data.entity.EquipmentItem;
import com.bradetia.IServiceBridge.data.entity.Job;
import com.bradetia.IServiceBridge.iview.ICustomFieldsOwner;
import com.bradetia.IServiceBridge.iview.IEquipmentItemView;
import com.bradetia.SysLog;
import com.bradetia.sb.helpers.StringHelper;
import com.bradetia.sb.ui.state.CustomerSelection;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * Contains the logic for the 'Equipment Item' screen (new and existing items)
 *
 */
public class EquipmentItemPresenter implements ICustomFieldsOwner, IEquipmentItemView.IEquipmentItemPresenter
{
    private IEquipmentItemView view;
    /**
     * Replaced on the database thread by each load and read on the main thread afterwards, so it
     * stays null until the first load finishes.
     */
    EquipmentItem eqItem;
    GlobalController GC;
    private long jobId;
    private Job theJob;
    /**
     * Starts at -1 but is overwritten in onRestoreState from the VS_EQ_SELECTED_ID preference,
     * which gives 0 when the key is absent.
     */
    long OSEquipID = -1;
    boolean newRecord = false;
    /**
     * Set when the session check in onRestoreState fails; while it is true, onRefresh loads
     * nothing.
     */
    boolean reloginOn = false;
    /**
     * Pending SB360 custom field values keyed by field. onRefreshChange lays them over each
     * reloaded list so unsaved edits survive a reload, and onSave writes them and clears the map.
     */
    private Map<CustomField, String> _changedValueMap = new HashMap<>();

    public EquipmentItemPresenter(IEquipmentItemView v, GlobalController gc)
    {
        GC = gc;
        view = v;
        // Runs before any refresh, so jobId, OSEquipID and newRecord are set by the time onRefresh
        // chooses a load path.
        onRestoreState();
    }

    public void setOSEquipID(long value)
    {
        OSEquipID = value;
    }

    public void setNewRecord(boolean value)
    {
        this.newRecord = value;
    }

    @Override
    public void onRefresh()
    {
        if (reloginOn)
            return;

        // Stored items are loaded by OSEquipID, and new records are built blank by onRefreshAdd.
        if (!newRecord)
            onRefreshChange();
        else if (newRecord)
        {
            onRefreshAdd();
        }
        else
        {
            view.closeSelf();
        }
    }

    public void onRefreshChange()
    {
        // Progress is shown on the calling thread and hidden in the main-thread callbacks,
        // including the path where the item is not found.
        view.showProgress();

        GC.getAppController().postDBRunnable(new Runnable()
        {
            public void run()
            {
                eqItem = GC.findEquipmentItemInCache(OSEquipID);
                // When no cached item has OSEquipID, the screen is closed on the main thread and
                // loading stops here.
                if (eqItem == null)
                {
                    GC.getAppController().postMainRunnable(new Runnable()
                    {
                        public void run()
                        {
                            view.hideProgress();
                            view.closeSelf();
                            SysLog.print("EquipmentItemPresenter: edit tBlock==null");
                        }
                    });
                    return;
                }

                // The cached custom field definitions are copied into a new Vector before recash
                // reloads the cache, so this screen keeps its own list.
                Vector customFieldList = new Vector(GC.get_CustomFieldsEQCash());
                GC.recash_CustomFieldsEQCash();
                if (GC.IsBackendSB360())
                {
                    // Saved values for this item are filled in first, then pending edits override
                    // them, matched by field id rather than by object. For example, a pending
                    // value for field id 5 replaces the saved value of the list entry whose id is
                    // 5.
                    GC.fillSavedCustomFieldsValues(customFieldList, eqItem.customFields, eqItem.GetId());

                    for (Map.Entry<CustomField, String> cf : _changedValueMap.entrySet())
                    {
                        for (CustomField customField : (Vector<CustomField>) customFieldList)
                        {
                            if (customField.getID().equals(cf.getKey().getID()))
                            {
                                customField.setValue(cf.getValue());
                            }
                        }
                    }
                }
                view.setCFList(customFieldList);

                // If temp extra-field values were captured by an earlier load, they are reset
                // first; then the temp copies are taken again from the item.
                if (eqItem.TempExtraFieldsInited)
                    eqItem.resetExtraFieldsValues();
                eqItem.initTempExtraFieldsValues();
                eqItem.initTempValues();
                eqItem.maxLevelAllowed = getMaxLevel(eqItem);

                // When no job has jobId, GC.tempCreatedJob is used instead, if one exists; theJob
                // can still be null.
                theJob = GC.findJob(jobId);
                if (theJob == null && GC.tempCreatedJob != null)
                    theJob = GC.tempCreatedJob;

                GC.getAppController().postMainRunnable(new Runnable()
                {
                    public void run()
                    {
                        if (eqItem == null)
                        {
                            view.closeSelf();
                            SysLog.print("EquipmentItemPresenter: edit tBlock==null");
                            return;
                        }

                        view.setJobTitle(theJob);
                        // Whether the item can be edited is decided by JobPresenter.isJobEditable
                        // for the job and the new-job flag from GC.
                        view.setEquipmentItem(eqItem, JobPresenter.isJobEditable(theJob, JobPresenter.FromNewJobCame(GC), GC));
                        view.hideProgress();
                    }
                });
            }
        });
    }

    /**
     * Redraws the view from the item already loaded, without any database work, and does nothing
     * before the first load.
     */
    public void onRefreshCurrent()
    {
        GC.getAppController().postMainRunnable(new Runnable()
        {
            public void run()
            {
                if (eqItem != null)
                    view.setEquipmentItem(eqItem, JobPresenter.isJobEditable(theJob, JobPresenter.FromNewJobCame(GC), GC));
            }
        });
    }

    public void onRefreshAdd()
    {
        view.showProgress();

        GC.getAppController().postDBRunnable(new Runnable()
        {
            public void run()
            {
                eqItem = new EquipmentItem(true);

                // Same copy-and-recash step as for an existing item; saved values are looked up
                // with the new item's id.
                Vector customFieldList = new Vector(GC.get_CustomFieldsEQCash());
                GC.recash_CustomFieldsEQCash();
                if (GC.IsBackendSB360())
                    GC.fillSavedCustomFieldsValues(customFieldList, eqItem.customFields, eqItem.GetId());
                view.setCFList(customFieldList);

                // The item used above to fill the custom fields is replaced by a fresh one, and
                // the rest of this method and the view work with that one.
                eqItem = new EquipmentItem(true);
                theJob = GC.findJob(jobId);
                if (theJob == null && GC.tempCreatedJob != null)
                    theJob = GC.tempCreatedJob;

                // The blank item takes the job's customer, location and job ids, or zeros when
                // there is no job.
                if (theJob != null)
                    eqItem.initiateBlank(theJob.getCustomerID(), theJob.getLocationId(), theJob.getJobID());
                else
                    eqItem.initiateBlank(0, 0, 0);

                if (GC.IsBackendServiceCEO())
                    eqItem.setInstallDate(Calendar.getInstance());

                // The prefilled manufacturer and part number are read and their keys are cleared
                // at once, so they apply only to this one new item; unset keys give empty strings.
                String manuf = GC.getPrfString("PRF_EQ_MANUF", "");
                String partno = GC.getPrfString("PRF_EQ_PARTNO", "");
                GC.putPrfString("PRF_EQ_MANUF", "");
                GC.putPrfString("PRF_EQ_PARTNO", "");

                eqItem.setManufac(manuf);
                eqItem.setPartNo(partno);

                eqItem.initTempExtraFieldsValues();
                eqItem.initTempValues();
                eqItem.maxLevelAllowed = getMaxLevel(eqItem);

                theJob = GC.findJob(jobId);
                if (theJob == null && GC.tempCreatedJob != null)
                    theJob = GC.tempCreatedJob;

                GC.getAppController().postMainRunnable(new Runnable()
                {
                    public void run()
                    {
                        if (eqItem == null)
                        {
                            view.closeSelf();
                            SysLog.print("EquipmentItemPresenter: new eqItem==null");
                            return;
                        }

                        view.setJobTitle(theJob);
                        view.setEquipmentItem(eqItem, JobPresenter.isJobEditable(theJob, JobPresenter.FromNewJobCame(GC), GC));
                        view.hideProgress();
                    }
                });
            }
        });
    }

    /**
     * Negative ids are ignored; any other id writes the value straight into eqItem's extra fields.
     */
    @Override
    public void onCustomFieldChanged(int cfID, String value,  boolean byUser)
    {
        if (eqItem == null)
            return;

        if (cfID > -1)
            eqItem.setExtraFieldValue(cfID, value);
    }

    /**
     * Only the SB360 backend records changes. A value equal to the field's current value, or null
     * against null, is skipped; otherwise it replaces any pending value under the same key.
     */
    @Override
    public void onCustomFieldChanged(CustomField customField, String value)
    {
        if (GC.IsBackendSB360())
        {
            if ((customField.getValue() != null && customField.getValue().equals(value)) ||
                    customField.getValue() == null && value == null)
            {
                return;
            }

            _changedValueMap.put(customField, value);
        }
    }

    @Override
    public void onCustomFieldChange2(CustomField customField, String cfValue) {}

    /**
     * Cancels the edit: changed extra fields are reverted on the item, then the screen closes
     * without saving.
     */
    @Override
    public void onSaveNot()
    {
        if (eqItem != null && eqItem.isExtraFieldsChanged())
            eqItem.resetExtraFieldsValues();

        view.closeSelf();
    }

    @Override
    public void onSave()
    {
        // All checks run on the main thread, and each failure shows a message and returns before
        // anything is saved.
        if (eqItem == null)
        {
            SysLog.print("EquipmentItemPresenter.onSave eqItem==null. Return");
            return;
        }
        if (GC.IsBackendServiceCEO())
        {
            // ServiceCEO checks. Status id 2 needs a removal date, and a warranty item needs both
            // dates with the end not earlier than the start, compared in milliseconds; equal dates
            // pass, and an end one day before the start fails. Each of these failures also calls
            // resetFieldValues.
            if (eqItem.getStatusID() == 2 && eqItem.getRemovalDate() == null)
            {
                view.showNoRemovalDate();
                eqItem.resetFieldValues();
                return;
            }
            if (eqItem.isWarranty())
            {
                if (eqItem.getWarrStartDate() == null || eqItem.getWarrEndDate() == null)
                {
                    view.showNoWarrantyDates();
                    eqItem.resetFieldValues();
                    return;
                }
                if (eqItem.getWarrEndDate().getTime().getTime() < eqItem.getWarrStartDate().getTime().getTime())
                {
                    view.showWarrantyEndLess();
                    eqItem.resetFieldValues();
                    return;
                }
            }
        }

        // The model and category checks depend on GC settings; a category id of 0 counts as no
        // category.
        if(GC.isEquipmentItemModelRequired() && StringHelper.isEmptyOrWhiteSpace(eqItem.getModelNo())){
            view.showNoEquipment();
            return;
        }

        if(GC.isEquipmentItemCategoryRequired() && eqItem.getCategoryId() == 0){
            view.showMessage("Asset category is required");
            return;
        }


        view.showSSaveProgress();

        GC.getAppController().postDBRunnable(new Runnable()
        {
            public void run()
            {
                // A child's level is its parent's level plus one, so a parent at level 2 gives 3.
                // The parent is looked up by job on PBT and by customer and location otherwise; if
                // it is not found, the old level stays. Items with no parent id above 0 get level
                // 0.
                SysLog.print("EQ.P: Item old row Level=" + eqItem.getRowLevel());
                if (eqItem.getParentID() > 0)
                {
                    SysLog.print("EQ.P: Item has a parent");
                    EquipmentItem parentItem = GC.IsBackendPBT()
                            ? GC.findEquipmentItemInCache(eqItem.getParentID(), eqItem.getJobId())
                            : GC.findEquipmentItemInCache(eqItem.getParentID(), eqItem.getCustomerID(), eqItem.getLocationID());
                    if (parentItem != null)
                        eqItem.setRowLevel(parentItem.getRowLevel() + 1);
                }
                else
                    eqItem.setRowLevel(0);
                SysLog.print("EQ.P: Item new row Level=" + eqItem.getRowLevel());

                // The location id is read before saveEquipmentItem runs, and the level adjustment
                // below works on the items stored under that id.
                final long prevLocId = eqItem.tLocationId;
                GC.getDBHelper().saveEquipmentItem(eqItem, theJob);

                // The temp copies are taken again after the save, so they match what was stored.
                eqItem.initTempExtraFieldsValues();
                eqItem.initTempValues();

                try
                {
                    // An exception here is printed and ignored; the item is already saved and the
                    // screen still closes.
                    CustomerSelection.adjustRowLevels(GC.getDBHelper().dbService().getEnityList(EquipmentItem.class, EquipmentItem.getSelectByLocationId(prevLocId)),
                            eqItem, eqItem.getRowLevel());
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

                // Pending values are written only after the item save, because each field needs
                // eqItem's id as its parent id; the map is then emptied.
                if (GC.IsBackendSB360() && _changedValueMap.size() > 0)
                {
                    for (Map.Entry<CustomField, String> cf : _changedValueMap.entrySet())
                    {
                        cf.getKey().setValue(cf.getValue());
                        cf.getKey().setParentId(eqItem.GetId());
                        GC.getDBHelper().saveSB360EquipmentCustomField(eqItem, cf.getKey());
                    }

                    _changedValueMap.clear();
                }

                // The equipment cache is filtered the same way the list presenter's
                // filterEquipment does it: by job id on PBT, otherwise by customer and location,
                // with zeros when there is no job.
                theJob = GC.findJob(jobId);
                if (theJob == null && GC.tempCreatedJob != null)
                    theJob = GC.tempCreatedJob;

                if (theJob != null)
                {
                    if (GC.IsBackendPBT())
                        GC.filterEquipmentItems(theJob.getJobID());
                    else
                        GC.filterEquipmentItems(theJob.getCustomerID(), theJob.getLocationId());
                }
                else
                {
                    if (GC.IsBackendPBT())
                        GC.filterEquipmentItems(0L);
                    else
                        GC.filterEquipmentItems(0L, 0L);
                }


                GC.getAppController().postMainRunnable(new Runnable()
                {
                    public void run()
                    {
                        view.notifySaved();
                        view.hideSSaveProgress();
                        view.closeSelf();
                    }
                });
            }
        });
    }

    /**
     * Walks GC.EquipmentItemsCurrentCache and gives each item whose parent is parentId the level
     * parentLevel + 1, saves it, then recurses into its own children. For example, a parent at 1
     * gives its children 2 and their children 3.
     */
    private void adjustRowLevels(long parentId, int parentLevel)
    {
        Vector v = GC.EquipmentItemsCurrentCache;
        for (int i = 0; i < v.size(); i++)
        {
            EquipmentItem ei = (EquipmentItem) v.elementAt(i);
            if (ei.getParentID() == parentId)
            {
                ei.initTempValues();
                ei.setRowLevel(parentLevel + 1);
                SysLog.print("EQ.P: Child Item " + ei.toDebugString() + " new row level = " + ei.getRowLevel());
                GC.getDBHelper().saveEquipmentItem(ei, theJob);

                adjustRowLevels(ei.getOSEquipID(), ei.getRowLevel());
            }
        }
    }

    /**
     * Returns the highest row level the item may take so that its deepest child stays within 300.
     * The result is 300 minus the deepest child level plus the current level; an item at 2 whose
     * deepest child is at 5 gives 300 - 5 + 2 = 297. New items and items with no children get 300.
     */
    private int getMaxLevel(EquipmentItem eq)
    {
        int defaultMaxLevel = 300;
        if (eq.isTotallyNew())
        {
            SysLog.print("EQ.P: getMaxLevel=" + defaultMaxLevel + " (New)");
            return defaultMaxLevel;
        }

        Vector childList = new Vector();
        GC.addChildren(childList, eq.getOSEquipID());
        int currentLevel = eq.getRowLevel();

        // Starting at -1 lets an empty child list be detected below.
        int maxLevel = -1;
        for (int i = 0; i < childList.size(); i++)
        {
            EquipmentItem child = (EquipmentItem) childList.elementAt(i);
            if (child.getRowLevel() > maxLevel)
                maxLevel = child.getRowLevel();
        }
        if (maxLevel < 0)
        {
            SysLog.print("EQ.P: getMaxLevel=" + defaultMaxLevel + " (No childs)");
            return defaultMaxLevel;
        }

        int maxLevelAllowed = defaultMaxLevel - maxLevel + currentLevel;
        SysLog.print("EQ.P: getMaxLevel=" + maxLevelAllowed + " (" + currentLevel + "+(" + defaultMaxLevel + "-" + maxLevel + "))");
        return maxLevelAllowed;
    }

    /**
     * If the session is invalid, relogin starts and nothing else is read. Otherwise the job id
     * comes from GC, the item id defaults to 0 and the new flag defaults to false.
     */
    @Override
    public void onRestoreState()
    {
        reloginOn = false;
        if (!GC.checkSession())
        {
            GC.relogin(-1, false);
            reloginOn = true;
            return;
        }
        jobId = GC.getSelectedJobId();
        OSEquipID = GC.getPrfLong("VS_EQ_SELECTED_ID", 0L);
        newRecord = GC.getPrfBoolean("PRF_EQ_NEW", false);
        GC.setEquipmentItemPresenter(this);
    }

    /**
     * Stores OSEquipID under TC_SELECTED_ID and unregisters this presenter from GC.
     */
    @Override
    public void onSaveState()
    {
        GC.putPrfLong("TC_SELECTED_ID", OSEquipID);
        GC.setEquipmentItemPresenter(null);
    }
}
