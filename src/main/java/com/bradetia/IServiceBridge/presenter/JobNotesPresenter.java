/*
 * Edits and saves a job's three notes texts (work order, private and invoice) for a notes view,
 * working on the job held by the JobPresenter base. Typing goes through onChanged, which writes
 * the texts into the job, marks it dirty the first time it differs and enables submit while any
 * notes differ. onSave and onAddNewNotes first resolve the job again through adjustTheJob, then
 * clear or fill the pending new-notes block and pass the job to GC.onSaveJobNotes. That save's
 * callback checks the notes for emptiness and refreshes the view. gotoJob decides whether invoice
 * notes are editable and recomputes notesModified from the job's change flags.
 */
package com.bradetia.IServiceBridge.presenter;

import com.bradetia.IServiceBridge.GlobalController;
import com.bradetia.IServiceBridge.iview.IJobNotesView;
import com.bradetia.SysLog;

public class JobNotesPresenter extends JobPresenter implements IJobNotesView.IJobNotesPresenter {

    /**
     * Kept with the notes-specific view type so calls such as notifyNotesSaved and
     * setInvoiceNotesEnabled are available; the same object is also handed to the base
     * constructor.
     */
    IJobNotesView view;

    public JobNotesPresenter(IJobNotesView view, GlobalController GC) {
        super(GC, view, JOB_NOTES);
        this.view = view;
    }

    /** adds a new notes block to the job and saves the job notes **/
    public void onAddNewNotes(String WorkOrderNotes, String PrivateNotes, String InvoiceNotes) {
        theJob = adjustTheJob(theJob, GC);
        if (theJob == null) return;

        // onSave writes these four fields back to false and empty strings before its own save, so
        // a block set here goes out only with this save.
        theJob._newNotesBlockAdded = true;
        theJob._newWorkOrderNotesBlock = WorkOrderNotes;
        theJob._newPrivateNotesBlock = PrivateNotes;
        theJob._newInvoiceNotesBlock = InvoiceNotes;
        onSaveJobNotes();
    }

    public void onSave() {
        theJob = adjustTheJob(theJob, GC);
        if (theJob==null) return;
        theJob._newNotesBlockAdded = false;
        theJob._newWorkOrderNotesBlock = "";
        theJob._newPrivateNotesBlock = "";
        theJob._newInvoiceNotesBlock = "";
        onSaveJobNotes();
    }

    private void onSaveJobNotes() {
        // The callback runs once GC has finished the save; submit is then set from the three
        // change flags, with false as the second argument where onChanged passes true.
        GC.onSaveJobNotes( theJob, new Runnable() {
            @Override
            public void run() {
                JobPresenter.CheckNotesEmpty(theJob,GC);
                view.notifyNotesSaved();
                view.setSubmitEnable((theJob.isPrivateNotesChanged() || theJob.isWorkOrderNotesChanged() || theJob.isInvoiceNotesChanged()), false);
            }
        });
    }

    /**
     * Works on theJob as it stands, without adjustTheJob; with Refresh true onRefresh runs after
     * GC finishes, and with false no callback is passed.
     */
    public void onSaveNot(boolean Refresh) {
       if ( Refresh ) {
           GC.onSaveNotJobNotes( theJob, new Runnable() {
               @Override
               public void run() {
                   onRefresh();
               }
           });
       } else {
           GC.onSaveNotJobNotes( theJob, null);
       }
    }

    /** notes text changed: apply it to the job and update the submit state **/
    public void onChanged(final String WorkOrderNotes, final String PrivateNotes, final String InvoiceNotes) {
        // Before a job is loaded, text changes are dropped and the submit state is left alone.
        if (theJob == null) {
            return;
        }

        theJob.setPrivateNotes( PrivateNotes, false);
        theJob.setWorkOrderNotes( WorkOrderNotes, false);
        theJob.setInvoiceNotes( InvoiceNotes, false);
        view.setSubmitEnable((theJob.isPrivateNotesChanged() || theJob.isWorkOrderNotesChanged() || theJob.isInvoiceNotesChanged()), true);
        if ((theJob.isPrivateNotesChanged() || theJob.isWorkOrderNotesChanged() || theJob.isInvoiceNotesChanged()) ){
            JobPresenter.CheckNotesEmpty(theJob,GC);
            // notesModified makes the dirty mark and the log line happen once, until gotoJob
            // recomputes it; for example, if private and invoice notes both differ, the log shows
            // "(PrivateInvoice)".
            if (!theJob.notesModified) {
                theJob.SetDirtyNotes(1); // 1 = notes modified
                theJob.notesModified = true;
                String str = "";
                str += (theJob.isPrivateNotesChanged()   ? "Private"   : "");
                str += (theJob.isWorkOrderNotesChanged() ? "WorkOrder" : "");
                str += (theJob.isInvoiceNotesChanged()   ? "Invoice"   : "");
                SysLog.print("JobNotesPresenter=> JobNotes ("+ str +") have been modified");
            }
        }
    }

    @Override
    protected boolean gotoJob() {
        theJob = adjustTheJob(theJob, GC);
        // Invoice notes are editable only if GC shows them, a job exists, and the job is not an
        // estimate unless the backend is SB360; this runs before super.gotoJob so it holds even
        // when that returns false.
        view.setInvoiceNotesEnabled(GC.ShowInvoiceNotes() &&
            theJob != null && ( !theJob.isEstimate() || GC.IsBackendSB360()));
        if (!super.gotoJob()) {
            return false;
        }

        // Taken from the job's current flags so that reopening a job that already has changes does
        // not make onChanged mark it dirty again.
        theJob.notesModified = (theJob.isPrivateNotesChanged() || theJob.isWorkOrderNotesChanged() || theJob.isInvoiceNotesChanged());
        String str = "";
        str += (theJob.isPrivateNotesChanged() ? "Private" : "");
        str += (theJob.isWorkOrderNotesChanged() ? "WorkOrder" : "");
        str += (theJob.isInvoiceNotesChanged() ? "Invoice" : "");
        SysLog.print("JobNotesPresenter=> JobNotes showed: (" + str + ") notesModified=" +theJob.notesModified);
        view.setSubmitEnable((theJob.isPrivateNotesChanged() || theJob.isWorkOrderNotesChanged() || theJob.isInvoiceNotesChanged()), false);
        return true;
    }
}
