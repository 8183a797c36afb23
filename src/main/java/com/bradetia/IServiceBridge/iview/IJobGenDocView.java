package com.bradetia.IServiceBridge.iview;

import java.util.Vector;

public interface IJobGenDocView extends IJobView {
    /**
     * This method help display a list of a part of the jobs that the user works.
     * @param newList list of the JobS  entities
     * @param bLastPage true if this is the last page.
     */
    public void setGenDocList(Vector newList, boolean bLastPage);

    /**
     * Presenter logic interface
     */
    public interface IJobGenDocPresenter extends IJobView.IJobPresenter {
        /**
         * Paging: pass true to start over from the first page. bLastPage in setGenDocList tells
         * the caller when to stop asking.
         */
        public void getNextJobLocationGenDocsPage(boolean bFirstPage);
    }
}
