/*
 * Job view for editing job, invoice and general notes text, with a presenter that handles changes
 * and saves or discards them.
 */
package com.bradetia.IServiceBridge.iview;

public interface IJobNotesView extends IJobView {
    public interface IJobNotesPresenter extends IJobPresenter {
        public void onChanged(String job, String invoice, String notes);

        public void onSave();

        public void onSaveNot(boolean goBack);

        /**
         * The note comes first here, but onChanged takes it last.
         */
        public void onAddNewNotes(String note, String job, String invoice);
    }

    public void setSubmitEnable(boolean flag, boolean animate);

    public void setInvoiceNotesEnabled(boolean enable);

    public void notifyNotesSaved();
}
