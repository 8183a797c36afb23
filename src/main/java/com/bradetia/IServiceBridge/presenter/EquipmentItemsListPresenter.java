/*
 * Runs the equipment list screen for the selected job. On the database thread, adjustJob resolves
 * the job through JobPresenter and saves a new job that still needs saving. Then filterEquipment
 * narrows GC.EquipmentItemsCurrentCache by job id on PBT, or by customer and location otherwise.
 * On the main thread, the view gets that cache and a flag saying whether adding is allowed.
 * Selecting, adding or searching writes preferences that the next screen reads, registers this
 * presenter with GC and switches GC's state.
 */
package com.bradetia.IServiceBridge.presenter;

import com.bradetia.IServiceBridge.GlobalController;
import com.bradetia.IServiceBridge.data.entity.Job;
import com.bradetia.IServiceBridge.iview.IEquipmentItemsListView;
import com.bradetia.IServiceBridge.utils.OtherUtils;
import com.bradetia.SysLog;

/**
 * Contains the logic from the 'Equipment Items' screen
 *
 */
public class EquipmentItemsListPresenter implements IEquipmentItemsListView.IEquipmentItemsListPresenter
{
    private IEquipmentItemsListView view;
    private Job theJob;
    GlobalController GC;
    /**
     * Set from GC's selected job id in onRestoreState; setCurrentJobID also stores it back in GC.
     */
    long jobID = 0;
    boolean reloginOn = false;

    public EquipmentItemsListPresenter(IEquipmentItemsListView v, GlobalController gc)
    {
        view = v;
        GC = gc;
        onRestoreState();
    }

    public void setCurrentJobID(long jobID)
    {
        this.jobID = jobID;
        GC.putSelectedJobId(jobID);
    }

    @Override
    public void onRefresh()
    {
        if (reloginOn)
            return;

        // The title and list are cleared before loading, so the previous data is not shown while
        // the new load runs.
        view.setJobTitle(null);
        view.setItemsList(null, false);
        view.showProgress();

        GC.getAppController().postDBRunnable(new Runnable()
        {
            public void run()
            {
                adjustJob();

                filterEquipment();

                GC.getAppController().postMainRunnable(new Runnable()
                {
                    public void run()
                    {
                        view.setJobTitle(theJob);
                        setEquipmentItemsCache();
                        view.hideProgress();
                    }
                });
            }
        });
    }

    @Override
    public void onRefreshData()
    {
        view.showProgress();

        GC.getAppController().postDBRunnable(new Runnable()
        {
            @Override
            public void run() {

            }
        });
    }

    private void setEquipmentItemsCache()
    {
        // Adding needs an editable job. On PBT, a non-empty list allows adding only below 7 items,
        // so 6 allows it and 7 does not; an empty list leaves the flag unchanged.
        boolean needAdd = JobPresenter.isJobEditable(theJob, JobPresenter.FromNewJobCame(GC), GC);

        if (GC.IsBackendPBT())
        {
            if (!OtherUtils.vempty(GC.EquipmentItemsCurrentCache))
            {
                if (needAdd && GC.EquipmentItemsCurrentCache.size() < 7)
                    needAdd = true;
                else
                    needAdd = false;
            }
        }

        // Items can only be added when the job has a location
        if (needAdd && theJob.getLocationId() == 0)
        {
            needAdd = false;
        }

        view.setItemsList(GC.EquipmentItemsCurrentCache, needAdd);
    }

    /**
     * Same load as onRefresh, but it leaves the title and progress indicator untouched.
     */
    @Override
    public void refreshList()
    {
        GC.getAppController().postDBRunnable(new Runnable()
        {
            public void run()
            {
                adjustJob();

                filterEquipment();

                GC.getAppController().postMainRunnable(new Runnable()
                {
                    public void run()
                    {
                        setEquipmentItemsCache();
                    }
                });
            }
        });
    }

    private void adjustJob()
    {
        theJob = GC.findJob(jobID);
        theJob = JobPresenter.adjustTheJob(theJob, GC);
        // A new job that still needs saving is stored before its equipment is filtered and shown.
        if (JobPresenter.needSaveNewJob(theJob, GC))
        {
            SysLog.print("Saving not saved new job before showing equipment data " + theJob.print());
            GC.getDBHelper().saveNewJob(theJob);
        }
    }

    private void filterEquipment()
    {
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
    }

    /**
     * Fetches the job once to check that it exists and calls onRefresh on the main thread only
     * when it does; onRefresh then fetches the job again itself.
     */
    public void refreshByJob()
    {
        GC.getAppController().postDBRunnable(new Runnable()
        {
            public void run()
            {
                theJob = GC.findJob(jobID);
                theJob = JobPresenter.adjustTheJob(theJob, GC);
                if (theJob == null)
                    return;

                GC.getAppController().postMainRunnable(new Runnable()
                {
                    public void run()
                    {
                        onRefresh();
                    }
                });
            }
        });
    }

    /**
     * Takes the current selected job id from GC before reloading.
     */
    public void forceJobRefresh()
    {
        jobID = GC.getSelectedJobId();
        refreshByJob();
    }

    @Override
    public void onItemSelected(long id)
    {
        // onSaveState unregisters the presenter, and the next line registers it again. PRF_EQ_NEW
        // and VS_EQ_SELECTED_ID are the keys EquipmentItemPresenter.onRestoreState reads.
        onSaveState();
        GC.setEquipmentItemsListPresenter(this);

        GC.putPrfBoolean("PRF_EQ_NEW", false);
        GC.putPrfLong("VS_EQ_SELECTED_ID", id);
        GC.showState(GlobalController.STATE_EQ_ITEM);
    }

    @Override
    public void onNewItem()
    {
        onSaveState();
        GC.setEquipmentItemsListPresenter(this);

        // New item: the flag is true and the selected id is 0, so the item screen builds a blank
        // item.
        GC.putPrfBoolean("PRF_EQ_NEW", true);
        GC.putPrfLong("VS_EQ_SELECTED_ID", 0L);
        GC.showState(GlobalController.STATE_EQ_ITEM);
    }

    public void onSearchItem()
    {
        onSaveState();
        GC.setEquipmentItemsListPresenter(this);

        // Opens the search state with PRF_EQ_SEARCH set and the selected id cleared to 0.
        GC.putPrfBoolean("PRF_EQ_SEARCH", true);
        GC.putPrfLong("VS_EQ_SELECTED_ID", 0L);
        GC.showState(GlobalController.STATE_EQ_SEARCH);
    }

    @Override
    public void onRestoreState()
    {
        // If the session is invalid, relogin starts and onRefresh is blocked; otherwise the job id
        // is read from GC and the presenter is registered.
        reloginOn = false;
        if (!GC.checkSession())
        {
            GC.relogin(-1, false);
            reloginOn = true;
            return;
        }


        jobID = GC.getSelectedJobId();
        GC.setEquipmentItemsListPresenter(this);
    }

    @Override
    public void onSaveState()
    {
        GC.setEquipmentItemsListPresenter(null);
    }
}
