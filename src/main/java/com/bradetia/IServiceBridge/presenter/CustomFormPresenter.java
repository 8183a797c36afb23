/*
 * Presenter for a custom form screen. It loads a form header by an HID kept in preferences, hands
 * it to the view, and turns view events into database writes and view updates: field edits,
 * section inserts and removals, signatures, photos, submit, copy, print preview and child forms.
 * Database work is posted as DB runnables and view updates return through postMainRunnable, so
 * formHeader, theJob and forJob are shared between those threads. The constructor runs
 * onRestoreState, which either starts a relogin or reads the ids and registers the presenter with
 * GC. onRefresh must then load formHeader, because most event methods return early while it is
 * null.
 */
package com.bradetia.IServiceBridge.presenter;

import com.bradetia.IServiceBridge.GlobalController;
import com.bradetia.IServiceBridge.data.entity.FormJson;
import com.bradetia.IServiceBridge.data.entity.FormsDataD;
import com.bradetia.IServiceBridge.data.entity.FormsDataH;
import com.bradetia.IServiceBridge.data.entity.Job;
import com.bradetia.IServiceBridge.data.object.EnumSB;
import com.bradetia.IServiceBridge.data.object.GetFormPDFWSParam;
import com.bradetia.IServiceBridge.iview.ICustomFormView;
import com.bradetia.IServiceBridge.utils.DateUtils;
import com.bradetia.IServiceBridge.utils.OtherUtils;
import com.bradetia.IServiceBridge.utils.StringUtilis;
import com.bradetia.SysLog;

import java.util.Vector;

public class CustomFormPresenter implements ICustomFormView.ICustomFormPresenter {

    ICustomFormView view;
    GlobalController GC;

    /**
     * Header id of the shown form: -1 until onRestoreState runs, and 0 when the preference is
     * missing.
     */
    long HID = -1;
    /**
     * Only set for top-level forms, so a child form keeps -1 here.
     */
    long JobID = -1;
    /**
     * Read in onRestoreState for top-level forms and replaced by onCopyForm.
     */
    String FID = "";

    /**
     * Null until onRefresh's DB runnable finds the form, and set back to null at the start of
     * every refresh, so the null guards below skip work while a reload is running.
     */
    FormsDataH formHeader = null;
    /**
     * theJob and forJob are set only when the loaded header has type 1, and onRefresh does not
     * clear them.
     */
    Job theJob;
    boolean isChildForm = false;
    boolean forJob = false;
    /**
     * True while a failed session check has started a relogin; onRefresh then does nothing.
     */
    boolean reloginOn = false;


    /**
     * isChildForm is assigned before onRestoreState runs, because it picks the preference keys
     * from that flag.
     */
    public CustomFormPresenter(ICustomFormView view,
                               GlobalController GC, boolean isChildForm) {
        this.GC = GC;
        this.view = view;
        this.isChildForm = isChildForm;

        onRestoreState();
    }

    /**
     * Looks up the header with GC.findForm(HID) on the DB thread, and also the job when the
     * header's type is 1. It then shows the result on the main thread with an empty section id, or
     * closes the view when no form was found.
     */
    @Override
    public void onRefresh() {

        if (this.reloginOn) {
            return; // yield to login view
        }

        this.formHeader = null;

        GC.getAppController().postDBRunnable(new Runnable() {

            @Override
            public void run() {

                formHeader = GC.findForm(HID);

                if (formHeader != null) {
                    // type 1: form belongs to a job
                    if (formHeader.getType() == 1) {
                        theJob = GC.findJob(JobID);
                        forJob = true;
                    }
                }

                GC.getAppController().postMainRunnable(new Runnable() {

                    @Override
                    public void run() {

                        if (formHeader == null) {
                            view.closeSelf();
                            SysLog.print("CustomFormPresenter.onRefresh: formHeader==null. return!");
                            return;
                        }

                        view.setFormData(formHeader, forJob, theJob, "");

                    }
                });

            }
        });

    }

    /**
     * Re-reads only HID on the main thread (JobID and FID stay as they are) and then hands control
     * to view.doCurrentRefresh.
     */
    public void initiateScreenDataRefresh() {

        this.GC.getAppController().postMainRunnable(new Runnable() {

            @Override
            public void run() {
                // The key follows the same child/top-level choice as onRestoreState, and 0 is the
                // fallback.
                HID = GC.getPrfLong(isChildForm ? "VS_CUSTOM_FORMS_CHILD_HID" : "VS_CUSTOM_FORMS_HID", 0);
                view.doCurrentRefresh();
            }
        });

    }

    @Override
    public void onRestoreState() {

        // Cleared first so that a later restore with a valid session undoes an earlier relogin.
        reloginOn = false;

        // With an invalid session HID keeps its previous value and the presenter is not registered
        // with GC.
        if (!GC.checkSession()) {
            GC.relogin(-1, false);
            reloginOn = true;
            return;
        }

        if (isChildForm) {
            HID = GC.getPrfLong("VS_CUSTOM_FORMS_CHILD_HID", 0);
        } else {
            HID = GC.getPrfLong("VS_CUSTOM_FORMS_HID", 0);
            JobID = GC.getSelectedJobId();
            FID = GC.getPrfString("VS_CUSTOM_FORMS_FID", "");
        }

        // onSaveState undoes this by registering null.
        GC.setCustomFormPresenter(this);

    }

    @Override
    public void onSaveState() {
        GC.setCustomFormPresenter(null);
    }

    /**
     * Changes only the in-memory header and returns the new section id from insertNewSection, or
     * "" when no form is loaded or it is already submitted. Persisting is left to
     * saveFormChangesAfterSectionInsertPlain.
     */
    @Override
    public String justAddSectionPlain(String fatherID) {

        if (formHeader == null) {
            return "";
        }
        if (formHeader.isSubmited()) {
            return "";
        }

        return formHeader.insertNewSection(fatherID);
    }

    /**
     * Saves the header on the calling thread with the flag true and ignores any exception, so the
     * redraw with fatherSectionID as the view's section argument is posted even when the save
     * fails.
     */
    @Override
    public void saveFormChangesAfterSectionInsertPlain(
            final String fatherSectionID) {

        try {
            GC.getDBHelper().dbService()
                    .saveFormDataH(formHeader, true);
        } catch (Exception e) {
        }

        GC.getAppController().postMainRunnable(new Runnable() {

            @Override
            public void run() {
                view.setFormData(formHeader, forJob, theJob,
                        fatherSectionID);
            }
        });

    }

    /**
     * Both steps run on the calling thread. The save and the redraw happen even when
     * justAddSectionPlain returned "" for a submitted form.
     */
    @Override
    public String addSectionPlain(final String fatherSectionID) {

        String newSectionId = justAddSectionPlain(fatherSectionID);
        saveFormChangesAfterSectionInsertPlain(fatherSectionID);
        return newSectionId;

    }

    /**
     * For each instance id the section is first dropped from the header and then its stored fields
     * are deleted. Everything runs on the calling thread and no view update is posted.
     */
    @Override
    public void removeAllSectionInstancesPlain(final String sectionName) {

        if (formHeader == null) {
            return;
        }
        if (formHeader.isSubmited()) {
            return;
        }
        Vector allIDs = formHeader.getAllSectionInstances(sectionName);
        if (OtherUtils.vempty(allIDs)) {
            return;
        }
        // deleteSectionPlain saves the header on every pass, so n instances give n header saves.
        for (int i = 0; i < allIDs.size(); i++) {
            String tid = (String) allIDs.elementAt(i);
            formHeader.removeNewSection(tid);
            deleteSectionPlain(tid);
        }

    }

    /**
     * The in-memory removal happens at once on the caller's thread. Deleting the stored data runs
     * on the DB thread, and the redraw follows on the main thread with the section's name.
     */
    @Override
    public void removeSectionPlain(final String sectionID) {

        if (formHeader == null) {
            return;
        }
        if (formHeader.isSubmited()) {
            return;
        }

        formHeader.removeNewSection(sectionID);

        GC.getAppController().postDBRunnable(new Runnable() {

            @Override
            public void run() {
                deleteSectionPlain(sectionID);
                GC.getAppController().postMainRunnable(new Runnable() {

                    @Override
                    public void run() {
                        setFormData(sectionID);
                    }
                });
            }
        });
    }

    /**
     * Saves the header, deletes the section's detail rows with SQL built from the HID and the
     * section id, then purges matching fields from the cached header. Failures in either DB step
     * are ignored, so the cache is still cleaned.
     */
    private void deleteSectionPlain(final String sectionID) {

        if (formHeader == null) {
            return;
        }
        if (formHeader.isSubmited()) {
            return;
        }

        try {
            GC.getDBHelper().dbService()
                    .saveFormDataH(formHeader, true);
        } catch (Exception e) {
        }

        try {
            String sql = FormsDataD.getDeleteBySectionSQL(
                    formHeader.getHID(), sectionID);
            GC.getDBHelper().dbService().executePlainSQL(sql);
            SysLog.print("->> removeSection in DB: " + sql);
        } catch (Exception e) {
        }

        // after each removal, scan again from the start
        for (int i = 0; i < formHeader.fields.size(); i++) {
            FormsDataD obj = (FormsDataD) formHeader.fields.elementAt(i);
            // The "." suffix keeps section "S1" from matching fields of "S10".
            if (obj.getFieldId().startsWith(sectionID + ".")) {
                formHeader.fields.remove(obj);
                // i = -1 makes the loop's i++ restart at index 0, because removing an element
                // shifts later ones left. Example: fields "S1.a", "S1.b", "S2.a" with sectionID
                // "S1": the first pass removes "S1.a", the restart then removes "S1.b", and "S2.a"
                // stays.
                i = -1;
                SysLog.print("->> removeSection in cache: "
                        + obj.getFieldId());
            }
        }
    }

    /**
     * Expects a loaded formHeader. It changes the requirements in memory and saves on the calling
     * thread. onRefresh, which reloads the header, is scheduled only when the save does not throw.
     */
    public void changeFieldRequirement(String[] qas, String[] reqs) {

        formHeader.changeFieldRequirement(qas, reqs);

        try {

            GC.getDBHelper().dbService()
                    .saveFormDataH(formHeader, true);

            GC.getAppController().postMainRunnable(new Runnable() {

                @Override
                public void run() {
                    onRefresh();
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void setFormData(String sectionID) {

        // Passes the first element of sectionID split on "."; for example "Notes.3" gives "Notes".
        String thisSectionName = StringUtilis.split(sectionID, ".")[0];
        view.setFormData(formHeader, forJob, theJob, thisSectionName);

    }

    /**
     * Checks the header, then the child forms, before asking for confirmation; each failed check
     * shows its error and stops. The child query runs on the calling thread, and a DB error there
     * is printed while the confirmation still appears.
     */
    @Override
    public void onWantsSubmit() {

        if (formHeader == null) {
            return;
        }
        if (formHeader.isSubmited()) {
            return;
        }

        if (!formHeader.formIsValid()) {

            // The view gets the header's firstNotValidFieldId after formIsValid returns false.
            view.showFormIsNotValid(formHeader.firstNotValidFieldId);

        } else {
            // every visible child form must be valid too
            try {

                String sql = FormsDataH
                        .getGetChildFormsSQL(formHeader.getHID());
                Vector allChildForms = GC.getDBHelper().dbService().getEnitiesDB(sql, FormsDataH.class, null);
                for (int i = 0; i < allChildForms.size(); i++) {
                    FormsDataH aChild = (FormsDataH) allChildForms.get(i);
                    // Hidden child forms never block a submit.
                    if (!aChild.isVisible()) {
                        continue;
                    }

                    if (!aChild.formIsValid()) {
                        // The first invalid visible child stops the loop; its parent HID is
                        // narrowed to int for the view.
                        view.showChildFormIsNotValid(aChild.getFID(), aChild.getParentHID().intValue(), aChild.getFieldID());
                        return;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The confirmation is given the office and client email values read from the form's
            // JSON.
            view.confirmSubmit(formHeader.JsonEmailOffice(),
                    formHeader.JsonEmailClient());
        }
    }

    /**
     * A child form that is not found in the database counts as invalid.
     */
    public boolean isChildFormValid(String fid, long hid, String fieldId) {
        FormsDataH child = GC.getDBHelper().getCustomFormFromDB(fid, hid, fieldId);
        if (child == null) return false;
        return child.formIsValid();
    }


    /**
     * Passes both options through unchanged. Unlike onWantsSubmit there is no submitted check
     * here.
     */
    @Override
    public void onConfirmedSubmit(final boolean options1, final boolean options2) {

        if (formHeader == null) {
            return;
        }
        submitFormNow(options1, options2);

    }

    /**
     * The progress indicator is shown on the caller's thread. submitForm and the list refresh run
     * on the DB thread, and then the view is redrawn and told the form was submitted; the result
     * of submitForm is not checked.
     */
    private void submitFormNow(final boolean options1, final boolean options2) {

        view.showSubmitProgress();

        GC.getAppController().postDBRunnable(new Runnable() {

            @Override
            public void run() {

                GC.getDBHelper().submitForm(formHeader, options1, options2);
                GC.refreshCFListView();

                GC.getAppController().postMainRunnable(new Runnable() {

                    @Override
                    public void run() {
                        view.setFormData(formHeader, forJob, theJob, "");
                        view.hideSubmitProgress();
                        view.showSubmited();
                    }
                });
            }
        });

    }

    /**
     * Only the list refresh runs on the DB thread; the copy itself runs inside the main-thread
     * runnable.
     */
    public void onCopyForm() {

        view.showSubmitProgress();

        GC.getAppController().postDBRunnable(new Runnable() {

            @Override
            public void run() {

                GC.refreshCFListView();
                GC.getAppController().postMainRunnable(new Runnable() {

                    @Override
                    public void run() {
                        // Negative id from the current time; for example a time int of 52000 gives
                        // HID -52000.
                        int newHID = -1 * DateUtils.getTimeAsInt();

                        FormsDataH newForm = GC.getDBHelper()
                                .copyForm(formHeader, newHID, null);
                        formHeader = newForm;
                        view.setFormData(formHeader, forJob, theJob, "");

                        // From here on, the HID and FID fields and the top-level preference keys
                        // point at the copy, so a later restore or refresh reopens the copy rather
                        // than the source form. The top-level keys are written even for a child
                        // form.
                        GC.updateCachedForm(newForm);
                        HID = newForm.getHID();
                        FID = newForm.getFID();

                        GC.putPrfLong("VS_CUSTOM_FORMS_HID",
                                newForm.getHID());
                        GC.putPrfString("VS_CUSTOM_FORMS_FID",
                                newForm.getFID());
                        // Refreshed again so the list includes the new copy.
                        GC.refreshCFListView();

                        view.hideSubmitProgress();
                    }
                });
            }
        });

    }

    /**
     * Writes only when the new text differs from the header's current value, as judged by
     * strEqual. The write runs on the DB thread, and the cached header's value is not changed
     * here.
     */
    @Override
    public void onChanged(final long HID, final String fieldId,
                          final String newText, final String type) {

        if (formHeader == null) {
            return;
        }

        if (StringUtilis.strEqual(formHeader.getFieldValue(fieldId), newText)) {
            return;
        }

        GC.getAppController().postDBRunnable(new Runnable() {

            @Override
            public void run() {
                saveFieldValuePlain(HID, fieldId, newText, type);
            }
        });

    }

    /**
     * Writes one detail row on the calling thread and ignores failures; onChanged calls it from
     * the DB thread.
     */
    @Override
    public void saveFieldValuePlain(final long HID, final String fieldId,
                                    final String newText, final String type) {

        FormsDataD dataField = new FormsDataD(HID, fieldId, type, newText);

        try {
            GC.getDBHelper().dbService()
                    .saveFormDataD(dataField, GC);
        } catch (Exception ex) {
        }

    }

    /**
     * formHeader serves only as a guard; the stored value is deleted on the DB thread and failures
     * are ignored.
     */
    public void removeValue(final long HID, final String fieldId) {

        if (formHeader == null) {
            return;
        }

        GC.getAppController().postDBRunnable(new Runnable() {

            @Override
            public void run() {
                try {
                    GC.getDBHelper().dbService()
                            .deleteFormDataD(HID, fieldId, GC);
                } catch (Exception ex) {
                }

            }
        });

    }

    @Override
    public void onSaveSignatureToDB(final long HID, final String fieldId, final String type) {

        GC.getAppController().postDBRunnable(new Runnable() {

            @Override
            public void run() {

                // The stored value is a generated name such as "CF_52000". The view is told this
                // name even when the save failed; only the log shows the difference.
                final String newName = "CF_"
                        + DateUtils.getTimeAsInt();
                FormsDataD dataField = new FormsDataD(HID, fieldId, type, newName);

                try {
                    GC.getDBHelper().dbService().saveFormDataD(dataField, GC);
                    SysLog.print("Saved custom form image: HID=" + HID + " fieldId=" + fieldId + " type=" + type + " newName=" + newName);
                } catch (Exception ex) {
                    SysLog.print("NOT Saved custom form image!! HID=" + HID + " fieldId=" + fieldId + " type=" + type
                            + " newName=" + newName + " | ERROR: " + ex.getMessage());
                }

                // let view know
                GC.getAppController().postMainRunnable(new Runnable() {

                    @Override
                    public void run() {
                        view.onSignatureSavedToDB(newName, HID, fieldId, type);
                    }

                });
            }

        });
    }

    /**
     * The field type is always "Photo" and the images string is stored as given, on the calling
     * thread. It expects a loaded formHeader.
     */
    public void onPhotoCapture(String fieldId, String images) {

        FormsDataD dataField = new FormsDataD(formHeader.getHID(), fieldId, "Photo", images);

        try {
            GC.getDBHelper().dbService()
                    .saveFormDataD(dataField, GC);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    public boolean hasFieldCapturedImage(String fieldId) {

        // Only a stored, non-empty value is an image; a null or empty value gives false.
        return formHeader.getFieldValue(fieldId) != null &&
                formHeader.getFieldValue(fieldId).length() > 0;

    }

    /**
     * Clears the value by saving an empty string rather than deleting the row, and the view is
     * told with an empty file name. The cached header keeps its old value.
     */
    @Override
    public void removeSignatureFromDB(final long HID, final String fieldId, final String type) {

        // let background thread save
        GC.getAppController().postDBRunnable(new Runnable() {

            @Override
            public void run() {

                FormsDataD dataField = new FormsDataD(
                        HID, fieldId, type, "");

                try {
                    GC.getDBHelper().dbService()
                            .saveFormDataD(dataField, GC);
                    SysLog.print("Saved custom form image (Remove from DB): HID=" + HID + " fieldId=" + fieldId + " type=" + type);
                } catch (Exception ex) {
                    SysLog.print("NOT Saved custom form image (Remove from DB)!! HID=" + HID + " fieldId=" + fieldId + " type=" + type
                            + " | ERROR: " + ex.getMessage());
                }

                // let view know
                GC.getAppController().postMainRunnable(new Runnable() {
                    @Override
                    public void run() {
                        // delete UI
                        view.onSignatureDeleted("");
                    }
                });

            }

        });
    }

    /**
     * When the field already holds a non-blank value, the view asks to confirm deletion first.
     * Otherwise a "SignaturePrompt" field shows the agreement, and any other type opens the
     * drawing screen with the flag set only for "Drawing".
     */
    @Override
    public void onTakeNewSignature(long HID, String fieldId, String type, String signatureTitle, String signatureText) {

        if (formHeader == null) {
            return;
        }

        if (!StringUtilis.strIsEmptyOrWhiteSpace(formHeader.getFieldValue(fieldId))) {
            view.confirmDeleteSignature(HID, fieldId, type, signatureTitle, signatureText);
        } else {

            // type must be non-null here, since equals is called on it.
            if (type.equals("SignaturePrompt")) {
                view.showAgreement(HID, fieldId, type, signatureTitle, signatureText);
            } else {
                view.onShowSignatureDrawingScreen(StringUtilis.strEqual(type, "Drawing"));
            }

        }
    }

    @Override
    public void onConfirmedDeleteSignature(final long HID, final String fieldId, final String type,
                                           final String signatureTitle, final String signatureText) {

        if (formHeader == null) {
            return;
        }

        // Read before the DB runnable clears the value, so the view can still be told which file
        // was removed.
        final String fileName = formHeader.getFieldValue(fieldId);

        GC.getAppController().postDBRunnable(new Runnable() {

            @Override
            public void run() {
                // Clears both the cached value and the stored row, then reopens the same capture
                // flow as onTakeNewSignature.
                formHeader.setFieldValue(fieldId, "");
                FormsDataD dataField = new FormsDataD(
                        HID, fieldId, type, "");

                try {
                    GC.getDBHelper().dbService()
                            .saveFormDataD(dataField, GC);
                } catch (Exception ex) {
                }

                GC.getAppController().postMainRunnable(new Runnable() {

                    @Override
                    public void run() {

                        view.onSignatureDeleted(fileName);

                        if (type.equals("SignaturePrompt")) {
                            view.showAgreement(HID, fieldId, type, signatureTitle, signatureText);
                        } else {
                            view.onShowSignatureDrawingScreen(StringUtilis.strEqual(type, "Drawing"));
                        }

                    }
                });
            }
        });
    }

    /**
     * Returns silently when no form is loaded, the form is not ready, or preview is disabled.
     * Otherwise it downloads the PDF on the web-service thread and opens the returned path on the
     * main thread.
     */
    @Override
    public void onOpenPrintPreview() {

        if (formHeader == null) {
            return;
        }
        if (!formHeader.isFormReadyPrintPreview()) {
            return;
        }
        if (!GC.DocsPrintPreviewEnabled()) {
            return;
        }

        view.showDownloadProgress();

        String param = GetFormPDFWSParam.getUrl(formHeader.getGuid(), GC);
        final String theURL = "" + param;

        GC.getAppController().postWSRunnable(new Runnable() {

            @Override
            public void run() {

                // The file name depends only on the form's guid, so every preview of one form uses
                // the same name.
                final String path = GC.getWSP().downloadFile(theURL,
                        "PDF_PREVIEW_" + formHeader.getGuid() + ".pdf");

                GC.getAppController().postMainRunnable(new Runnable() {

                    @Override
                    public void run() {

                        view.hideDownloadProgress();

                        GC.getAppController().openKnownFile(path,
                                EnumSB.KnowFilesToOpen.PDF);
                    }
                });

            }
        });

    }

    /**
     * Stores the section id under a preference key before switching to the summary state.
     */
    public void onShowSummary(String sectionID) {
        GC.putPrfString(
                "VS_CUSTOM_FORM_SUMMAR_SID",
                sectionID);
        GC.showState(GlobalController.STATE_CUSTOM_FORM_SUMMARY);
    }

    /**
     * On the DB thread, an existing child found by form id, parent HID and field id is reused;
     * otherwise a new one is built from the form's JSON. Either way its HID goes into the child
     * preference key and the child state is then opened on the main thread.
     */
    public void onOpenChildForm(final String formID, final String fieldID, final long hid) {

        GC.getAppController().postDBRunnable(new Runnable() {

            @Override
            public void run() {


                FormsDataH existingChildForm =
                        GC.getDBHelper().getCustomFormFromDB(formID, hid, fieldID);

                if (existingChildForm != null) {
                    // open existing form
                    GC.putPrfLong("VS_CUSTOM_FORMS_CHILD_HID", existingChildForm.getHID());

                } else {

                    // create new child form
                    FormJson formJson = GC.GetFormJson(formID);
                    // When no form JSON is found, nothing is created and the child state is not
                    // opened.
                    if (formJson != null) {
                        final FormsDataH newForm = new FormsDataH(true);
                        newForm.initiateNew();

                        newForm.setJson(formJson.getFormJson());

                        // The name and the type are read after setJson.
                        String newName = newForm.JsonName();
                        newForm.setFID(formID);
                        newForm.setName(newName);

                        newForm.setParentHID(hid);
                        newForm.setFieldID(fieldID);

                        // The team id is copied from the job for every type, and the job id only
                        // for type 1.
                        if (theJob != null) {
                            newForm.setTeamID(theJob.getTeamId());
                        }

                        int type = newForm.JsonType();
                        // Only type 1 forms are tied to the job. The team ID is taken from the job,
                        // when there is one, for every type.
                        if (type == 1 && theJob != null) {
                            newForm.setJobID(theJob.getJobID());
                        }

                        newForm.setType(type);
                        // addMinSections is called last, after the JSON and the type are set.
                        newForm.addMinSections();

                        try {
                            // The new header is saved with the flag false, unlike the other header
                            // saves here. It is added to GC's forms cache only when findForm does
                            // not already return it, which avoids a duplicate. A failed save is
                            // ignored, and the preference is still set and the state still opened.
                            GC.getDBHelper().dbService().saveFormDataH(newForm, false);

                            if (GC.findForm(newForm.getHID()) == null) {
                                GC.getFormsCash().addElement(newForm);
                            }

                        } catch (Exception ex) {
                        }

                        GC.putPrfLong("VS_CUSTOM_FORMS_CHILD_HID", newForm.getHID());

                    } else {
                        // No JSON means the main-thread runnable is never posted, so no state
                        // change happens.
                        return;
                    }

                }

                GC.getAppController().postMainRunnable(new Runnable() {

                    @Override
                    public void run() {
                        // go ahead and open the child form

                        GC.showState(GlobalController.STATE_CUSTOM_FORM_CHILD, 0);

                    }
                });


            }
        });

    }

    /**
     * Runs on the calling thread for several form ids. For ids that already have a child, only the
     * child HID preference is written, so the last one found wins. New children are built, saved
     * and cached as in onOpenChildForm, but their HIDs are not stored and no state is opened.
     * Example: with {"A","B"} where only "A" exists, the preference holds A's HID and "B" is
     * created.
     */
    public void createChildForms(String[] formIDs, String fieldID, long parentHID) {

        for (int i = 0; i < formIDs.length; i++) {
            String formID = formIDs[i];

            FormsDataH existingChildForm =
                    GC.getDBHelper().getCustomFormFromDB(formID, parentHID, fieldID);

            if (existingChildForm != null) {
                GC.putPrfLong("VS_CUSTOM_FORMS_CHILD_HID", existingChildForm.getHID());

                continue;

            }

            // create new child form
            FormJson formJson = GC.GetFormJson(formID);
            if (formJson != null) {
                final FormsDataH newForm = new FormsDataH(true);
                newForm.initiateNew();

                newForm.setJson(formJson.getFormJson());

                String newName = newForm.JsonName();
                newForm.setFID(formID);
                newForm.setName(newName);

                newForm.setParentHID(parentHID);
                newForm.setFieldID(fieldID);

                if (theJob != null) {
                    newForm.setTeamID(theJob.getTeamId());
                }

                int type = newForm.JsonType();
                if (type == 1 && theJob != null) {
                    newForm.setJobID(theJob.getJobID());
                }

                newForm.setType(type);
                newForm.addMinSections();

                try {
                    GC.getDBHelper().dbService().saveFormDataH(newForm, false);

                    if (GC.findForm(newForm.getHID()) == null) {
                        GC.getFormsCash().addElement(newForm);
                    }

                } catch (Exception ex) {
                }

            }
        }

    }

    /**
     * Updates visibility on the DB thread and only prints errors; the view is not refreshed.
     */
    public void setChildFormVisible(final long parentHID, final String fieldID, final boolean isVisible) {
        GC.getAppController().postDBRunnable(new Runnable() {

            @Override
            public void run() {

                try {
                    GC.getDBHelper().dbService().
                            setChildFormVisible(parentHID, fieldID, isVisible);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });

    }
}
