/*
 * Drives the list of time-card blocks for one day of the active employee. onRefresh filters GC's
 * block list for currentDate on the DB thread, then on the main thread shows the list, a submitted
 * flag and a sync percentage. Day navigation moves currentDate by one day and refreshes, and each
 * arrow is shown only when the neighbouring day belongs to the current week. Selecting, adding or
 * deleting a block either writes preferences and switches to the block screen, or changes the
 * cache and DB and refreshes. The date and this presenter's registration with GC pass through
 * onRestoreState and onSaveState.
 */
package com.bradetia.IServiceBridge.presenter;

import com.bradetia.IServiceBridge.GlobalController;
import com.bradetia.IServiceBridge.data.entity.TimeCardBlock;
import com.bradetia.IServiceBridge.iview.ITCBlocksView;
import com.bradetia.IServiceBridge.utils.DateUtils;
import com.bradetia.IServiceBridge.utils.OtherUtils;
import com.bradetia.SysLog;

import java.util.Calendar;

public class TCBlocksPresenter implements ITCBlocksView.ITCBlocksPresenter {
    private ITCBlocksView view;
    GlobalController GC;

    /**
     * Changed in place by onGotoPrev and onGotoNext, and replaced from the TC_LIST_DATE preference
     * in onRestoreState.
     */
    Calendar currentDate = Calendar.getInstance();

    /**
     * Set when onRestoreState starts a relogin; onRefresh then does nothing.
     */
    boolean reloginOn = false;

    /**
     * @param _view The parent view.
     */
    public TCBlocksPresenter(ITCBlocksView _view, GlobalController _GC) {
        view = _view;
        GC = _GC;
        onRestoreState();
    }

    public void setCurrentDate(Calendar cc) {
        currentDate = cc;
    }

    @Override
    public void onRefresh() {

        if (reloginOn)
            return;

        final long emplID = GC.getPrfLong("TC_ACTIVE_EMPLOYEE_ID", -1);

        // The date is shown first with an empty name; the employee name is filled in after the DB
        // thread has looked it up.
        view.setCurrentDate(currentDate, "");

        manageArrows();
        // The list is cleared and progress shown before the DB work starts.
        view.setTimeBlocksList(null, false);
        view.showProgress();
        view.setSyncPercentage(0);

        GC.getAppController().postDBRunnable(new Runnable() {
            @Override
            public void run() {

                GC.filterTCBlocksCarsh(currentDate, emplID);

                final String emplName = GC.getTeamMemeberNameCash(emplID);

                GC.getAppController().postMainRunnable(new Runnable() {
                    @Override
                    public void run() {

                        boolean submitted = false;
                        for (int i = 0; i < GC.tcListWork.size(); i++) {
                            TimeCardBlock r = (TimeCardBlock) GC.tcListWork
                                    .elementAt(i);

                            // The flag becomes true if any block in the list has a dirty value of
                            // 0 and a negative block ID.
                            if (r.getDirty() == 0 && r.getTimeBlockId() < 0)
                                submitted = true;

                        }

                        view.setCurrentDate(currentDate, emplName);
                        view.setTimeBlocksList(GC.tcListWork, submitted);
                        // Reads GC.tcListWork on the main thread after the DB thread has
                        // refiltered it.
                        int perc = getSyncPercentage();
                        view.setSyncPercentage(perc);
                        view.hideProgress();

                        SysLog.print("TCBlocksPresenter onRefresh: Empl #" + emplID
                                + " Date: "
                                + DateUtils.formatISO8601Date(currentDate)
                                + " SyncPercentage: " + perc + "%");
                    }
                });

            }
        });

    }

    @Override
    public void onSubmit() {

        view.showSubmitProgress();

        GC.getAppController().postDBRunnable(new Runnable() {
            @Override
            public void run() {

                long employeeID = GC.getPrfLong("TC_ACTIVE_EMPLOYEE_ID", -1);

                // Both ends are the same Calendar object, so the save covers only the day being
                // shown.
                Calendar sd = currentDate;
                Calendar ed = currentDate;

                GC.getDBHelper().saveAllNotSavedBlocks(employeeID, sd, ed);

                GC.recalcTCDaySubmited();

                GC.getAppController().postMainRunnable(new Runnable() {
                    @Override
                    public void run() {

                        view.hideSubmitProgress();
                        view.showTCSubmited();
                        // Refreshing after submit reloads the list, so the new dirty states and
                        // percentage appear.
                        onRefresh();

                    }
                });

            }
        });

    }

    @Override
    public void onGotoPrev() {

        // Steps one calendar day. manageArrows decides whether the arrows are
        // shown, which keeps the date inside the current week.
        currentDate.add(Calendar.DATE, -1);
        onRefresh();

    }

    @Override
    public void onGotoNext() {

        currentDate.add(Calendar.DATE, 1);
        onRefresh();

    }

    private void manageArrows() {

        // if next day is in other week - dont allow to go next
        boolean showNext, showPrev;

        // A copy is shifted so that the week checks leave currentDate itself unchanged.
        Calendar dt = Calendar.getInstance();
        dt.setTime(currentDate.getTime());
        dt.add(Calendar.DATE, +1);
        showNext = GC.dayBelongsToThisWeek(dt);

        dt.setTime(currentDate.getTime());
        dt.add(Calendar.DATE, -1);
        showPrev = GC.dayBelongsToThisWeek(dt);

        view.showArrows(showNext, showPrev);

    }

    @Override
    public void onBlockSelected(long gjID) {
        // onSaveState stores the date and unregisters this presenter before the block screen's
        // preferences are written.
        this.onSaveState();

        GC.putPrfBoolean("TC_NEW_BLOCK", false);
        GC.putPrfLong("TC_SELECTED_ID", gjID);
        GC.showState(GlobalController.STATE_TC_BLOCK);

        SysLog.print("TCBlocksPresenter BlockSelected #" + gjID);

    }

    @Override
    public void onNewBlock(long nearID) {
        onSaveState();

        GC.putPrfBoolean("TC_NEW_BLOCK", true);
        // For a new block the ID passed on is the neighbour the new block is produced after, which
        // TCBlockPresenter reads back as its block ID.
        GC.putPrfLong("TC_SELECTED_ID", nearID);
        GC.showState(GlobalController.STATE_TC_BLOCK);

        SysLog.print("TCBlocksPresenter NewBlock after #" + nearID);

    }

    @Override
    public void onRestoreState() {

        reloginOn = false;

        if (!GC.checkSession()) {
            GC.relogin(-1, false);
            reloginOn = true;
            return;
        }

        // Falls back to the current time when no list date is stored.
        currentDate = GC.getPrfDate("TC_LIST_DATE", Calendar.getInstance());

        // register me as active presenter
        GC.setTCBlocksPresenter(this);

    }

    @Override
    public void onSaveState() {
        GC.saveLastState(GlobalController.STATE_TC_BLOCKS);
        GC.putPrfDate("TC_LIST_DATE", currentDate);
        // Clears the registration made in onRestoreState.
        GC.setTCBlocksPresenter(null);
    }

    @Override
    public void onWantsDeleteBlock(long gjID) {
        // Only asks the view to confirm; nothing is removed here.
        view.confirmBlockDelete(gjID);
        SysLog.print("TCBlocksPresenter wantsDeleteBlock");

    }

    @Override
    public void onConfirmedBlockDelete(final long blockID) {

        GC.getAppController().postDBRunnable(new Runnable() {
            @Override
            public void run() {

                SysLog.print("TCBlocksPresenter Block delete confirmed "
                        + blockID);

                TimeCardBlock r = GC.findTimeCardBlock(blockID);

                if (r == null) {
                    SysLog.print("TCBlocksPresenter Block not found. Return");
                    return;
                }

                // The block leaves GC's cache before the DB. When it is not found, the runnable
                // returns early and no refresh is posted.
                GC.getTCBlocksCash().removeElement(r);

                GC.getDBHelper().removeTimeCardBlock(r);

                GC.getAppController().postMainRunnable(new Runnable() {
                    @Override
                    public void run() {
                        onRefresh();
                    }
                });

            }
        });

    }

    public void initiateScreenDataRefresh() {

        // pass the current sync percentage to the view
        GC.getAppController().postDBRunnable(new Runnable() {
            // perc is computed when this Runnable is constructed, on the calling thread and before
            // posting; the DB runnable only forwards it to the main thread.
            final int perc = getSyncPercentage();

            @Override
            public void run() {

                GC.getAppController().postMainRunnable(new Runnable() {
                    @Override
                    public void run() {

                        view.setSyncPercentage(perc);

                    }
                });

            }
        });

    }

    /**
     * Returns the share of blocks in GC.tcListWork whose dirty value is 0, as a rounded
     * percentage. For example, 3 clean blocks out of 4 give 3 / 4 * 100 = 75.
     */
    private int getSyncPercentage() {

        double ok = 0;
        double cnt = 0;
        for (int i = 0; i < GC.tcListWork.size(); i++) {
            TimeCardBlock tc = (TimeCardBlock) GC.tcListWork.elementAt(i);
            if (tc.getDirty() == 0)
                ok++;
            cnt++;
        }
        SysLog.print("TC getSyncPercentage: ok=" + ok + " cnt=" + cnt);
        int percent = (int) OtherUtils.round(ok / cnt * 100);

        return percent;

    }

}
