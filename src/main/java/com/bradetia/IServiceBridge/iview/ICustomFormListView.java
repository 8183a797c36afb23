package com.bradetia.IServiceBridge.iview;

import java.util.Map;
import java.util.Vector;

/**
 * Forms list contract. jobNames in setCustomFormList maps a job id (Long) to its display name.
 */
public interface ICustomFormListView {
    public void initializePresenter();

    public void closeSelf();

    public void hideProgress();

    /**
     * Show progress indicator.
     */
    public void showProgress();

    /**
     * Set recent forms list to the view
     * @param forms a list of forms.
     * @param jobNames a job names.
     * @param selectVisible true to make visible the selecting button.
     * @param selectCaption caption to the selecting button.
     * @param addCaption caption to the new form button.
     */
    public void setCustomFormList(Vector forms, Map<Long, String> jobNames, boolean selectVisible, String selectCaption, String addCaption);

    /**
     * The view asks for confirmation for formId and answers back through onConfirmedDelete with
     * the same id.
     */
    public void confirmDelete(long formId);

    public interface ICustomFormListPresenter {
        public void onRefresh();

        public void onDelete(long id);

        public void onConfirmedDelete(long id);

        public void onOpenForm(long id, String name, boolean freeForm);

        public void onRestoreState();

        public void onSaveState();
    }
}
