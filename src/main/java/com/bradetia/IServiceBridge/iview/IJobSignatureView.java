/*
 * Extends the job screen contract with signature capture. Each view prompt has a matching
 * presenter callback: showNoProdServReminder with onNoProdServReminderContinue, showAgreement with
 * onAgreementOk, askCustomerName with onCustomerNameYes, and provideCustomerName with
 * onCustomerNameProvided.
 */
package com.bradetia.IServiceBridge.iview;

import com.bradetia.IServiceBridge.data.entity.Photo;

public interface IJobSignatureView extends IJobView {
	void setSignatureData(Photo photo);
	void setSignatureName(String signatureName);
	// ====== View ======== //
	  void onShowSignatureDrawingScreen();
	  void onSignatureSaved(String signatureName);
	  void onSignatureDeleted(String signatureName);
	  void showNoProdServReminder();
	  void showAgreement(String agreeText);
	  void askCustomerName();
	  void provideCustomerName();
	  /**
	   * Takes no argument, and onConfirmedDeleteSignature takes none either, so no signature name
	   * is passed through the delete confirmation.
	   */
	  void confirmDeleteSignature();
	  
	  // ====== Presenter ======== //
	  interface IJobSignaturePresenter extends IJobView.IJobPresenter{
	    void onGetSignature();
	    void onTakeNewSignature();
	    /**
	     * Both flags arrive together, so a single callback covers a cancelled capture as well as a
	     * capture that replaces an existing signature.
	     */
	    void onSignatureFileComplete(boolean canceled, boolean replacing);
	    void onNoProdServReminderContinue();
	    void onAgreementOk();
	    void onCustomerNameYes();
	    void onCustomerNameProvided(String newName);
	    void onConfirmedDeleteSignature();
	    void onSetSignature();
	  }
}
