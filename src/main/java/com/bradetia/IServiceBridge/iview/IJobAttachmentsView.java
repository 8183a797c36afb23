/*
 * Contract for a job attachments screen. The view shows progress, the job title and an untyped
 * list, and can close itself. The presenter refreshes and saves or restores state.
 */
package com.bradetia.IServiceBridge.iview;

import com.bradetia.IServiceBridge.data.entity.Job;

import java.util.Vector;

public interface IJobAttachmentsView {
    public void initializePresenter();

    public void showProgress();
    public void hideProgress();
    public void setJobTitle(Job title);
    public void setList(Vector list);
    public void closeSelf();

    public interface IJobAttachmentsPresenter {
        public void onRefresh();
        public void onRestoreState();
        public void onSaveState();
    }
}
