package com.bradetia.IServiceBridge.iview;

import com.bradetia.IServiceBridge.data.entity.IEntityNotes;
import com.bradetia.IServiceBridge.data.entity.Job;

/**
 * Notes editor contract. setSubmitEnable takes animate, so the enable state can change with or
 * without animation. The presenter's onChanged passes both note and defaultRate on each change.
 */
public interface IEntityNotesView {
    public void initializePresenter();

    /**
     * Display entity notes
     * @param entity descriptor of an entity.
     */
    public void setEntityNotes(IEntityNotes entity, Job job, boolean isEditable);

    /**
     * Enable/disable submit button
     * @param isEnable true if needed enable submit button.
     */
    public void setSubmitEnable(boolean isEnable, boolean animate);

    public void showProgress();

    public void hideProgress();

    public void closeSelf();

    public void notifyNotesSaved();

    public interface IEntityNotesPresenter {
        /**
         * Name to implement the logic for refreshing a list.
         */
        public void onRefresh();

        public void onSaveNot(boolean goBack);

        public void onSave();

        /**
         * Name to implement the logic for restoring a view.
         */
        public void onRestoreState();

        /**
         * Name to implement the logic for saving the instance state of a view.
         */
        public void onSaveState();

        /**
         * Name to implement the logic for entity
         */
        public void onChanged(String note, String defaultRate);
    }
}
