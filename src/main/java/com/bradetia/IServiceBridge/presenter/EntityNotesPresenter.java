/*
 * Loads, shows and edits the customer or location notes of the currently selected job. The
 * constructor restores the selected job id, or starts a relogin if the session check fails.
 * onRefresh runs on the database thread: it resolves the job, looks the notes up locally, and if
 * they are missing fetches them from the web service and stores them. It then hands the notes to
 * the view on the main thread. onChanged writes edits into the same notes object, and onSave and
 * onSaveNot pass that object to the controller, so the theJob and entityNotes fields are shared
 * between the database thread and the main thread.
 */
package com.bradetia.IServiceBridge.presenter;

import com.bradetia.IServiceBridge.GlobalController;
import com.bradetia.IServiceBridge.data.entity.CeoCustomerNotes;
import com.bradetia.IServiceBridge.data.entity.CeoLocationNotes;
import com.bradetia.IServiceBridge.data.entity.IEntityNotes;
import com.bradetia.IServiceBridge.data.entity.Job;
import com.bradetia.IServiceBridge.data.object.CeoCustomerNotesWSParam;
import com.bradetia.IServiceBridge.data.object.CeoLocationNotesWSParam;
import com.bradetia.IServiceBridge.data.object.EnumSB;
import com.bradetia.IServiceBridge.iview.IEntityNotesView;
import com.bradetia.SysLog;

public class EntityNotesPresenter implements IEntityNotesView.IEntityNotesPresenter {
    GlobalController GC;
    IEntityNotesView view;
    private Job theJob;
    IEntityNotes entityNotes;
    /**
     * Compared with EnumSB.EntityNotesType.Customer and Location to choose which notes onRefresh
     * loads.
     */
    int entityType;
    long jobID = 0;
    /**
     * Set while a relogin is pending. onRefresh does nothing until onRestoreState runs again with
     * a valid session.
     */
    boolean reloginOn = false;
    public EntityNotesPresenter(IEntityNotesView view, int entityType, GlobalController _GC) {
        this.GC = _GC;
        this.view = view;
        this.entityType = entityType;
        // Must come after GC is assigned, because onRestoreState calls checkSession and
        // getSelectedJobId on it.
        onRestoreState();
    }

    /**
     * Also stored in the controller so that a later onRestoreState reads back the same id.
     */
    public void setCurrentJobID(long _jobID)
    {
        jobID = _jobID;
        GC.putSelectedJobId(jobID);
    }

    public void onRefresh() {
        // No progress indicator is shown in this case, so the view is left untouched.
        if( reloginOn )
            return;

        view.showProgress();

        // The lookups, web call and insert all run on the database runnable. Every view call is
        // posted back through postMainRunnable.
        GC.getAppController().postDBRunnable(new Runnable() {
            @Override
            public void run() {
                theJob = GC.findJob(jobID);
                // Falls back to the job held in tempCreatedJob when the id is not found by
                // findJob.
                if (theJob == null && GC.tempCreatedJob != null)
                    theJob = GC.tempCreatedJob;

                if (theJob == null) {
                    // Uses the helper rather than calling view.hideProgress directly, because this
                    // code is still on the database thread.
                    hideProgress();
                    return;
                }

                if( entityType == EnumSB.EntityNotesType.Customer) {
                    entityNotes = GC.findCustomerNotes(theJob.getCustomerID());
                    if(entityNotes == null) {
                        CeoCustomerNotes ceoCustLocNotes = null;

                        CeoCustomerNotesWSParam params = new CeoCustomerNotesWSParam(GC.getSBAPIURL());
                        params.setCustomerIds(String.valueOf(theJob.getCustomerID()));
                        try {
                            // Only the first returned entity is used. Any exception from the call,
                            // the index or the cast is printed and leaves the variable null, which
                            // leads to the empty-notes branch.
                            ceoCustLocNotes = (CeoCustomerNotes)GC.getWSP().getEntities(params, GC, CeoCustomerNotes.class).get(0);
                        }
                        catch (Exception e)
                        {e.printStackTrace();}
                        if(ceoCustLocNotes == null)
                        {
                            // nothing received: show empty notes marked as not available
                            CeoCustomerNotes emptyNotes = new CeoCustomerNotes(true);
                            emptyNotes.setCustomerID(theJob.getCustomerID());
                            emptyNotes.setMainNotesNA(true);
                            emptyNotes.setPrivateNotesNA(true);
                            entityNotes = emptyNotes;
                        }
                        else
                        {
                            try {
                                // Inserts the fetched row and then reloads the cache, so that
                                // findCustomerNotes returns the stored copy instead of the raw web
                                // object. An exception here is swallowed and leaves the lookup's
                                // result in entityNotes.
                                GC.getDBHelper().dbService().executePreparedStatement(
                                        CeoCustomerNotes.getPrepareInsertSQL(), ceoCustLocNotes);

                                GC.recash_CustomerNotesCash();

                                entityNotes = GC.findCustomerNotes(theJob.getCustomerID());
                            }
                            catch(Exception ex){
                            }
                        }
                    }
                    // Templates are attached only in the customer branch. The location branch sets
                    // none.
                    entityNotes.setTemplatesList(GC.get_notesTemplatesCashByType(EnumSB.NotesTemplateType.Customer));
                }
                if( entityType == EnumSB.EntityNotesType.Location) {
                    entityNotes = GC.findLocationNotes(theJob.getLocationId());
                    if(entityNotes == null) {
                        CeoLocationNotes ceoCustLocNotes = null;

                        // Unlike the customer parameter object, this one receives the id through
                        // its constructor.
                        CeoLocationNotesWSParam params = new CeoLocationNotesWSParam(GC.getSBAPIURL(), String.valueOf(theJob.getLocationId()));
                        try {
                            ceoCustLocNotes = (CeoLocationNotes)GC.getWSP().getEntities(params, GC, CeoLocationNotes.class).get(0);
                        }
                        catch (Exception e)
                        {e.printStackTrace();}
                        if(ceoCustLocNotes == null)
                        {
                            // nothing received: show empty notes marked as not available
                            CeoLocationNotes emptyNotes = new CeoLocationNotes(true);
                            emptyNotes.setLocationID(theJob.getLocationId());
                            emptyNotes.setMainNotesNA(true);
                            emptyNotes.setPrivateNotesNA(true);
                            entityNotes = emptyNotes;
                        }
                        else
                        {
                            try {
                                GC.getDBHelper().dbService().executePreparedStatement(
                                        CeoLocationNotes.getPrepareInsertSQL(), ceoCustLocNotes);

                                GC.recash_LocationNotesCash();

                                entityNotes = GC.findLocationNotes(theJob.getLocationId());
                            }
                            catch(Exception ex){
                            }
                        }
                    }
                }

                // Reached when entityType matches neither branch's value as loaded, or when the
                // location insert fails and the lookup stays null.
                if(entityNotes == null) {
                    hideProgress();
                    return;
                }
                // Recomputes the modified flag from the stored change flags. For example, notes
                // loaded with an unsaved private edit start as modified, so onChanged will not
                // mark them dirty a second time.
                entityNotes.notesModified(entityNotes.isPrivateNotesChanged() || entityNotes.isMainNotesChanged());
                SysLog.print("EntityNotesPresenter=> Notes showed: notesModified=" + entityNotes.notesModified());

                GC.getAppController().postMainRunnable(new Runnable() {
                    @Override
                    public void run() {
                        // The field is read again here on the main thread, after the database
                        // runnable has posted this work.
                        if(entityNotes == null)
                        {
                            view.closeSelf();
                            SysLog.print("EntityNotesPresenter: edit entityNotes==null");
                            return;
                        }
                        view.setSubmitEnable(
                                entityNotes.isPrivateNotesChanged() || entityNotes.isMainNotesChanged(), false);
                        boolean editable;
                        
                        // A negative job id, for example -5, is editable without consulting
                        // JobPresenter. Other jobs follow isJobEditable.
                        editable = (theJob.getJobID() < 0) ? true : JobPresenter.isJobEditable(theJob,false,GC);
                        // On the SB360 backend, estimates are editable whatever the earlier
                        // result.
                        if (GC.IsBackendSB360() && theJob.isEstimate())
                        	editable = true;
                        view.setEntityNotes(entityNotes, theJob, editable);
                        
                        view.hideProgress();
                    }
                });
            }
        });
    }

    public void hideProgress()
    {
        GC.getAppController().postMainRunnable(new Runnable() {
            @Override
            public void run() {
                view.hideProgress();
            }
        });
    }

    public void onRestoreState() {
        reloginOn = false;
        // When the session check fails, jobID keeps its current value, which is 0 right after
        // construction.
        if(!GC.checkSession()) {
            GC.relogin(-1, false);
            reloginOn = true;
            return;
        }
        jobID = GC.getSelectedJobId();
    }

    public void onSaveState() {
        GC.putSelectedJobId(jobID);
    }

    public void onSave() {
        // The callback refreshes the submit button from the change flags as they stand after the
        // save.
        GC.onSaveEntityNotes(entityNotes, new Runnable() {
            @Override
            public void run() {
                view.notifyNotesSaved();
                view.setSubmitEnable(
                        entityNotes.isPrivateNotesChanged() || entityNotes.isMainNotesChanged(), false);
            }
        });
    }

    public void onSaveNot(boolean reloadAfterSave) {
        // With reloadAfterSave set, onRefresh reloads the notes after the controller finishes.
        // Otherwise no callback is passed.
        if(reloadAfterSave)
            GC.onSaveNotEntityNotes(entityNotes, new Runnable() {
                @Override
                public void run() {
                    onRefresh();
                }
            });
        else
            GC.onSaveNotEntityNotes(entityNotes, null);
    }

    public void onChanged(String _mainNotes, String _privateNotes) {
        // Edits are ignored until a refresh has resolved both the job and the notes.
        if (theJob == null)
            return;
        if(entityNotes == null)
            return;

        entityNotes.setPrivateNotes(_privateNotes,false);
        entityNotes.setMainNotes(_mainNotes, false);
        view.setSubmitEnable(entityNotes.isPrivateNotesChanged() || entityNotes.isMainNotesChanged(), true);

        // Marks the notes dirty only on the first change. Later edits find notesModified already
        // true and skip this block.
        if ((entityNotes.isPrivateNotesChanged() || entityNotes.isMainNotesChanged()) && !entityNotes.notesModified()) {
            entityNotes.SetDirtyUpdate(1);
            entityNotes.notesModified(true);
            SysLog.print("EntityNotesPresenter=> EntityNotes have been modified");
        }
    }
}
