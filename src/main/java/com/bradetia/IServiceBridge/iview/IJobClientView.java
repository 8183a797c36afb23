/*
 * Extends the general job view contract for a client-facing job screen. It adds boolean show/hide
 * calls for the map, new visit, job editor, service contract, campaign and new estimate entries.
 * It also adds reason lists, copy progress and a notice that the job was submitted. The nested
 * presenter extends the job presenter with handlers for changes to region, district, store,
 * equipment, campaign, email and duration, and with navigation to related screens.
 */
package com.bradetia.IServiceBridge.iview;

import java.util.Vector;

public interface IJobClientView extends IJobView {
    public void setMap(boolean flag);

    public void showNewJobVisit(boolean flag);

    public void showJobEditor(boolean flag);

    public void showJobServCon(boolean flag);

    public void showJobCampaign(boolean flag);

    public void showAddNewEstimate(boolean flag);

    public interface IJobClienPresenter extends IJobView.IJobPresenter {
        /**
         * The change handlers take the new id, and most of them also take the display name.
         */
        public void onRegionChange(long regionId, String regionName);

        public void onDistrictChange(long districtId, String districtName);

        public void onStoreChange(long storeId, String storeName);

        public void onEquipmentChange(long equipmentId);

        public void onMarketingCampaignChange(long marketingCampaignId, String marketingCampaignName);

        public void deleteJob();

        public void onNewJob(int jobTypeId, boolean bIsMultiDay);

        public void onOpenJobEstimatePrintPreview();

        public void onJobAttachments();

        public void onMap();

        public void onJobForms();

        public void onJobCustomerCustomFields();

        public void onJobLocationNotes();

        public void onJobCustomerNotes();

        public void onJobKB();

        public void onSelectFrequency();

        public void reopenEstimate();

        public void onClientEmailChange(String clientEmailAddressToSet);

        public void onChangeDuration(int jobNewDuration);
    }

    /**
     * Two separate untyped vectors, so the element types are fixed by the caller and the
     * implementation together.
     */
    void setReasons(Vector reasonsCodes, Vector rejectReason);

    public void showCopyProgress();

    public void hideCopyProgress();

    public void onJobSubmited();

    public void copyJobPictures();
}
