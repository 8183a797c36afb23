/*
 * Drives the editor for a single time-card block. On construction it restores the selected block
 * ID and an add-or-edit flag from preferences. onRefresh then loads the existing block, or
 * produces a new one, on the DB thread and hands it to the view on the main thread. onSubmit
 * checks the view's fields and copies them into that loaded block. On the DB thread it fills names
 * and permissions, saves the block marked dirty, updates the caches and refilters the lists, then
 * closes the view on the main thread. A refresh must have finished before submit can use the
 * block.
 */
package com.bradetia.IServiceBridge.presenter;

import com.bradetia.IServiceBridge.GlobalController;
import com.bradetia.IServiceBridge.data.entity.TimeCardBlock;
import com.bradetia.IServiceBridge.iview.ITCBlockView;
import com.bradetia.SysLog;

import java.util.Calendar;

public class TCBlockPresenter implements ITCBlockView.ITCBlockPresenter {
    private ITCBlockView view;
    GlobalController GC;

    long tBlockID = -1; // ID is from DB. if -1, this is no record
    /**
     * Chooses between the add path and the edit path in onRefresh, and decides whether onSubmit
     * appends the saved block to GC's blocks cache. It is read from the TC_NEW_BLOCK preference.
     */
    boolean newRecord = false;

    /**
     * Assigned on the DB thread by onRefreshAdd or onRefreshChange and read by onSubmit, so it is
     * null until a refresh has assigned it.
     */
    TimeCardBlock tBlock;

    /**
     * Set when the session check in onRestoreState fails; onRefresh then returns without loading
     * anything.
     */
    boolean reloginOn = false;

    public TCBlockPresenter(ITCBlockView _view, GlobalController _GC) {
        view = _view;
        GC = _GC;
        onRestoreState();
    }

    /**
     * In the add path this ID names the block that the new one is produced after, not the new
     * block's own ID.
     */
    public void setBlockJobID(long _tBlockID) {
        tBlockID = _tBlockID;
    }

    public void setNewRecord(boolean _newRecord) {
        newRecord = _newRecord;
    }

    @Override
    public void onSubmit() {

        long rid = view.getSubTypeId();
        long tid = view.getTimeCodeId();
        Calendar DateTimeIn = view.getDateTimeIn();
        Calendar DateTimeOut = view.getDateTimeOut();
        String notes = view.getDescription();

        // The checks run in this order and stop at the first failure, so only one error is shown
        // and the block is left untouched.
        if (DateTimeIn == null || DateTimeOut == null) {
            // if DateTimeIn  Out are wrong - stop!
            view.showInOutBad();
            return;
        }

        // A negative role ID is accepted only when GC.IsBackendSB360() returns true.
        if (rid < 0 && !GC.IsBackendSB360()) {
            // if Role is not seleced, do not proceed!
            view.showBadRole();
            return;
        }

        if (tid < 0) {
            // if TC code is not specified - do not save
            view.showBadTimeCode();
            return;
        }

        // put data from dialog into record
        tBlock.setDateTimeIn(DateTimeIn);
        tBlock.setDateTimeOut(DateTimeOut);
        tBlock.setTimeCodeId(tid);
        tBlock.setSubTypeId(rid);
        // Notes are copied only when the time code counts as editable; otherwise the block keeps
        // the notes it already had.
        if (GlobalController.PrefNames.TCCEditable(tBlock
                .getTimeCodeId()))// dont save when noneditable as those, for
            // example, paybreaks
            tBlock.setNotes(notes);

        // The progress indicator stays shown until the main-thread runnable posted at the end of
        // the DB work hides it.
        view.showSSaveProgress();

        // to save record or to save even TC codes to pref, global
        // controller will be used

        GC.getAppController().postDBRunnable(new Runnable() {
            @Override
            public void run() {
                // GC is used to fill timeCodeName
                String timeCodeName = GC.getTimeCodeNameCash(
                        tBlock.getTimeCodeId(), tBlock.getEmployeeId());
                tBlock.setTimeCodeName(timeCodeName);
                // also, GC is used to fill roleName
                String roleName = GC.getRoleNameCash(tBlock.getSubTypeId(),
                        tBlock.getEmployeeId());
                tBlock.setRoleName(roleName);
                // and set its permissions
                GC.setRoleParamsOnTCBlock(tBlock);
                // finally - submit. As they made changes here, mark this block
                // dirty
                GC.getDBHelper().saveTimeCardBlock(tBlock, true);

                // if we were adding, add to cash now
                if (newRecord)
                    GC.getTCBlocksCash().addElement(tBlock);

                // recalc things
                GC.filterTCDaysCash(tBlock.getEmployeeId());
                // Days are refiltered first, then the block list for the saved block's own date
                // and employee.
                GC.filterTCBlocksCarsh(tBlock.getTimeBlockDate(),
                        tBlock.getEmployeeId());

                // View calls are posted back to the main thread; the DB runnable itself only
                // touches the block, the DB and GC's caches.
                GC.getAppController().postMainRunnable(new Runnable() {
                    @Override
                    public void run() {
                        view.notifySaved();
                        view.hideSSaveProgress();
                        view.closeSelf();
                    }
                });
            }
        });
    }

    @Override
    public void onRefresh() {

        if (reloginOn)
            return;

        // Takes the edit path when newRecord is false and the add path otherwise.
        if (!newRecord) {
            onRefreshChange();
        } else {
            if (!newRecord) {
                view.closeSelf();
                return;
            }
            onRefreshAdd();
        }

    }

    public void onRefreshAdd() {

        view.showProgress();
        view.setPropsEditable(false, false); // while nothing is loaded - set
        // to
        // not editable
        if (GC.tcListWork == null) {
            // Without GC's working block list the editor closes at once instead of loading.
            view.closeSelf();
            SysLog.print("TCBlockPresenter: GC.tcListWork==null");
            return;
        }

        GC.getAppController().postDBRunnable(new Runnable() {
            @Override
            public void run() {
                // Produces a new block after tBlockID for the list date and active employee stored
                // in preferences; a null result closes the editor on the main thread.
                tBlock = GC.produceNewBlockAfter(
                        GC.getPrfDate("TC_LIST_DATE", null),
                        GC.getPrfLong("TC_ACTIVE_EMPLOYEE_ID", -1), tBlockID);

                GC.getAppController().postMainRunnable(new Runnable() {
                    @Override
                    public void run() {

                        if (tBlock == null) {
                            view.closeSelf();
                            SysLog.print("TCBlockPresenter: new tBlock==null");
                            return;
                        }

                        view.setTimeCardBlock(tBlock);
                        view.setPropsEditable(
                                GlobalController.PrefNames.TCCEditable(tBlock.getTimeCodeId()),
                                false);// in Add scenario paybreaks/lunch are not
                        // available anyway
                        view.hideProgress();

                    }
                });
            }
        });

    }

    public void onRefreshChange() {

        view.showProgress();
        view.setPropsEditable(false, false); // while nothing is loaded - set
        // to
        // not editable
        if (GC.tcListWork == null) {
            view.closeSelf();
            SysLog.print("TCBlockPresenter: GC.tcListWork==null");
            return;
        }

        GC.getAppController().postDBRunnable(new Runnable() {
            @Override
            public void run() {
                tBlock = GC.findTimeCardBlock(tBlockID);

                GC.getAppController().postMainRunnable(new Runnable() {
                    @Override
                    public void run() {

                        if (tBlock == null) {
                            view.closeSelf();
                            SysLog.print("TCBlockPresenter: edit tBlock==null");
                            return;
                        }

                        view.setTimeCardBlock(tBlock);
                        // Parsed as (A || B) ? false : true. So isLocked is true only when
                        // GC.DisallowJobTimeBlocksEdit() returns true and the time code ID is 3; a
                        // block with code 5, for example, stays unlocked whatever that setting is.
                        boolean isLocked = !GC.DisallowJobTimeBlocksEdit()
                                || (tBlock.getTimeCodeId() != 3) ? false : true;
                        view.setPropsEditable(
                                GlobalController.PrefNames.TCCEditable(tBlock.getTimeCodeId()),
                                isLocked);
                        view.hideProgress();

                    }
                });

            }
        });
    }

    @Override
    public void onRestoreState() {

        reloginOn = false;

        // When the session is invalid a relogin starts and the preferences are not read, so
        // tBlockID and newRecord keep their initial values.
        if (!GC.checkSession()) {
            GC.relogin(-1, false);
            reloginOn = true;
            return;
        }

        // TCBlocksPresenter.onBlockSelected and onNewBlock write these two preferences before
        // switching to this screen; the ID defaults to 0 when absent.
        tBlockID = GC.getPrfLong("TC_SELECTED_ID", 0);
        newRecord = GC.getPrfBoolean("TC_NEW_BLOCK", false);

    }

    @Override
    public void onSaveState() {
        // Only the ID is stored here; the add flag keeps whatever value the preference already
        // holds.
        GC.putPrfLong("TC_SELECTED_ID", tBlockID);
    }
}
