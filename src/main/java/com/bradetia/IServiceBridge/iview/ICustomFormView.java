/*
 * Declares both sides of a view–presenter pair for a custom form screen. The view side shows or
 * hides download and submit progress, displays a form for editing, reports validation failures and
 * drives signature capture. The nested presenter side lists the user actions the screen sends
 * back. Sections and fields are identified by string child ids passed across both sides, and
 * signatures are tied to a long form-child-data id. Only the contract is declared here, so call
 * order and threading are set by the implementations.
 */
package com.bradetia.IServiceBridge.iview;

import com.bradetia.IServiceBridge.data.entity.FormsDataH;
import com.bradetia.IServiceBridge.data.entity.Job;

public interface ICustomFormView {
    public void initializePresenter();

    /**
     * Close self.
     */
    public void closeSelf();

    /**
     * Call it to call the onCreate method of the Activity.
     */
    public void doCurrentRefresh();

    public void hideDownloadProgress();

    public void showDownloadProgress();

    /**
     * Prompts before a submit. The presenter side has onWantsSubmit and onConfirmedSubmit, and the
     * latter also takes two boolean flags.
     */
    public void confirmSubmit(boolean inApp, boolean allowAgreement);

    public void hideSubmitProgress();

    public void showSubmitProgress();

    public void showSubmited();

    /** Sets custom form and display it for editing.
     * @param form a form.
     * @param printPreview true if needed ti enable print preview.
     * @param title a title.
     */
    public void setFormData(FormsDataH form, boolean printPreview, Job job, String title);

    /**
     * Points the failure at one child form, giving both its numeric id and the string child id
     * used by the other calls in this interface.
     */
    public void showChildFormIsNotValid(String errrorMessage, long idChildForm, String parStrChildID);

    public void showFormIsNotValid(String errrorMessage);

    /**
     * The argument types and order match the presenter's onConfirmedDeleteSignature, so the same
     * values can be handed straight back once the user agrees.
     */
    public void confirmDeleteSignature(long idFormChildData, String pDeletedFileInfo, String pSingInfo, String pSignedDate, String parStrChildID);

    public void showAgreement(long idFormChildData, String parRelativePathFile, String parStrSignInfo, String parDate, String parStrChildID);

    /**
     * The child id comes first here, while the presenter's onTakeNewSignature and
     * onSaveSignatureToDB take the form-child-data id first.
     */
    public void onSignatureSavedToDB(String pStrChildID, long pFormChildDataId, String pSignDate, String pImageWebPath);

    public void onSignatureDeleted(String pStrChildID);

    public void onShowSignatureDrawingScreen(boolean pViewBigImage);

    public interface ICustomFormPresenter {
        public void onRefresh();

        public void onOpenPrintPreview();

        public void onWantsSubmit();

        public void onConfirmedSubmit(boolean isKeepOpen, boolean checkHasAgreement);

        public void onRestoreState();

        public void onSaveState();

        /**
         * A field is addressed three ways here: a numeric control id, a string field id and a
         * string child id.
         */
        public void onChanged(long sysControlId, String newValue, String customFormFieldId, String strChildId);

        /**
         * Both add methods return a String, unlike the void remove and save section calls below.
         */
        public String addSectionPlain(String strChildId);

        public String justAddSectionPlain(String strChildId);

        public void removeSectionPlain(String strChildId);

        public void removeAllSectionInstancesPlain(String strChildId);

        public void saveFormChangesAfterSectionInsertPlain(String strChildId);

        /**
         * Here the form id comes first and the child id last, which is a different order from
         * onChanged.
         */
        public void saveFieldValuePlain(long pFormId, String pFieldValue, String pNativeFieldId, String pChildId);

        public void onTakeNewSignature(long pFormChildDataId, String pSignDate, String pImageWebPath, String pEventDescription, String pStrChildID);

        /**
         * The signature image crosses this boundary as an encoded String, not as a bitmap object.
         */
        public void onSaveSignatureToDB(long pFormChildDataId, String pBmpEncodedImage, String pStrChildId);

        public void onConfirmedDeleteSignature(long parIdFormChildData, String parRelativePathFile, String parStrSignInfo, String parDate, String parStrChildID);

        public void removeSignatureFromDB(long pFormChildDataId, String pEventDescription, String pStrChildID);
    }
}
