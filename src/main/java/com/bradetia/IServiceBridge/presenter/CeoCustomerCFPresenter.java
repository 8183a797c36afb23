/*
 * Loads the customer-level custom field record for the selected job, shows it in the view and
 * saves edits back to the database. onRefresh resolves the job, picks the field definitions by
 * backend, then finds the customer's CeoCustomerCustomFields row or inserts one, and hands it to
 * the view with an editable flag. Database steps run inside postDBRunnable and view updates inside
 * postMainRunnable. Edits are first stored on customerCF and written only by onSave.
 * onRestoreState and onSaveState register and unregister this presenter with GC and keep the
 * selected job id in step.
 */
package com.bradetia.IServiceBridge.presenter;

import com.bradetia.IServiceBridge.GlobalController;
import com.bradetia.IServiceBridge.data.entity.CeoCustomerCustomFields;
import com.bradetia.IServiceBridge.data.entity.CustomField;
import com.bradetia.IServiceBridge.data.entity.Job;
import com.bradetia.IServiceBridge.iview.ICeoCustomerCFView;
import com.bradetia.IServiceBridge.iview.ICustomFieldsOwner;
import com.bradetia.IServiceBridge.utils.StringUtilis;
import com.bradetia.SysLog;

import java.util.Vector;

public class CeoCustomerCFPresenter implements ICeoCustomerCFView.ICeoCustomerCFPresenter, ICustomFieldsOwner {
    /**
     * Set in the database runnable and read in the main runnable; while null, edits and saves are
     * ignored.
     */
    CeoCustomerCustomFields customerCF;
    private ICeoCustomerCFView view;
    private Job theJob;
    long jobID = 0;
    /**
     * Set when the session check fails in onRestoreState; it makes onRefresh return without
     * loading.
     */
    boolean reloginOn = false;
    GlobalController GC;
    public CeoCustomerCFPresenter(ICeoCustomerCFView view, GlobalController GC) {
        this.GC=GC;
        this.view = view;
        onRestoreState();
    }
    /**
     * Also stores the id in GC, so a later onRestoreState picks up the same job; it does not
     * reload.
     */
    public void setCurrentJobID(long id) {
        this.jobID = id;
        GC.putSelectedJobId(id);
    }
    @Override
    public void onRefresh() {
        if(reloginOn) {
            return;
        }
        view.showProgress();
        GC.getAppController().postDBRunnable(new Runnable() {
            @Override
            public void run() {
                theJob= GC.findJob(jobID) ;
                // A job that findJob cannot return falls back to GC.tempCreatedJob, if one exists.
                if(theJob==null && GC.tempCreatedJob!=null) { theJob=GC.tempCreatedJob; }
                if(theJob==null) {
                    hideProgressClearOnView();
                    return;
                }
                Vector cfList = new Vector();
                // On PBT the view still receives an empty list.
                if(GC.IsBackendPBT()) {
                    // PBT backend has no customer custom fields
                } else if(GC.IsBackendSB360()) {
                    cfList = GC.getCustomerCustomFields(theJob.getCustomerID());
                } else {
                    cfList = GC.get_CustomFieldsCuCash();
                }
                view.setCFList(cfList);
                customerCF= GC.findCustomerCF(theJob.getCustomerID());
                // With no row for the customer, a blank one is inserted and the cache is rebuilt
                // so the lookup below can find it; insert errors are swallowed, and then the
                // second lookup returns null and the view is cleared.
                if(customerCF==null) {
                    CeoCustomerCustomFields newCF=new CeoCustomerCustomFields(true);
                    newCF.setCustomerID(theJob.getCustomerID());
                    try {
                        GC.getDBHelper().dbService().executePreparedStatement(CeoCustomerCustomFields.getPrepareInsertSQL(), newCF);
                    } catch (final Exception ignored) {
                    }
                    GC.recash_CustomerCFCash();
                }
                customerCF=GC.findCustomerCF(theJob.getCustomerID());
                if(customerCF!=null) customerCF.initTempExtraFieldsValues();
                if(customerCF==null) {
                    hideProgressClearOnView();
                    return;
                }
                GC.getAppController().postMainRunnable(new Runnable() {
                    @Override
                    public void run() {
                        // Checked again because a later onRefresh can replace the field before
                        // this runnable runs.
                        if(customerCF==null) {
                            view.closeSelf();
                            SysLog.print("CeoCustomerCFPresenter: edit customerCF==null");
                            return;
                        }
                        boolean editable = true;
                        // A negative job id skips isJobEditable and stays editable; e.g. id -3
                        // gives editable true, and an SB360 estimate is editable whatever the
                        // check returned.
                        if(theJob.getJobID()>=0) editable = JobPresenter.isJobEditable(theJob, false, GC);
                        //SB360 estimate - always editable
                        if(GC.IsBackendSB360() && theJob.isEstimate()) editable = true;
                        view.setCustomerCFItem(customerCF, theJob, editable);
                        view.hideProgress();
                    }
                });
            }
        });
    }
    public void hideProgressClearOnView() {
        GC.getAppController().postMainRunnable(new Runnable() {
            @Override
            public void run() {
                // Nulls clear the view's item and make it read-only.
                view.setCustomerCFItem(null, null, false);
                view.hideProgress();
            }
        });
    }
    /**
     * Re-shows the loaded record without touching the database; it does nothing before a refresh
     * has loaded one.
     */
    public void onRefreshCurrent() {
        GC.getAppController().postMainRunnable(new Runnable() {
            @Override
            public void run() {
                if(customerCF!=null) {
                    view.setCustomerCFItem(customerCF, theJob, theJob.getJobID()<0 ? true : JobPresenter.isJobEditable(theJob, false, GC));
                }
            }
        });
    }
    @Override
    public void onCustomFieldChanged(int itemNum, String value, boolean isSave) {
        if (customerCF == null) return;
        // An itemNum of -1 stores nothing and only allows a save.
        if (itemNum > -1) customerCF.setExtraFieldValue(itemNum, value);
        if(isSave) onSave();
    }
    public void onSave() {
        if (customerCF == null) return;
        // Nothing is queued when no extra field changed; the dirty flag is set before the save is
        // queued.
        if (!customerCF.isExtraFieldsChanged()) return;
        customerCF.SetDirtyUpdate(1);
        GC.getAppController().postDBRunnable(new Runnable() {
            @Override
            public void run() {
                GC.getDBHelper().saveJobCustomerCustomFields(customerCF);
                customerCF.initTempExtraFieldsValues();
            }
        });
    }
    @Override
    public void onRestoreState() {
        reloginOn=false;
        if (!GC.checkSession()) {
            GC.relogin(-1, false);
            reloginOn=true;
            return;
        }
        jobID = GC.getSelectedJobId();
        GC.setCeoCustomerCFPresenter(this);
    }
    @Override
    public void onSaveState() {
        GC.putSelectedJobId(jobID);
        GC.setCeoCustomerCFPresenter(null);
    }
    @Override
    public void onCustomFieldChanged(final CustomField cf, String value) {
        // Equal values are skipped; otherwise the value is set at once but persisted only on
        // SB360.
        if (StringUtilis.strEqual(cf.getValue(), value)) return;
        cf.setValue(value);
        GC.getAppController().postDBRunnable(new Runnable() {
            @Override
            public void run() {
                if(GC.IsBackendSB360()) GC.getDBHelper().saveSB360CustomerCustomField(cf);
            }
        });
    }
    @Override
    public void onCustomFieldChange2(CustomField cf, String value) {
    }
}
