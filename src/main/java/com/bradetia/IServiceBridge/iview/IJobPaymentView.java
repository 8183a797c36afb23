/*
 * Declares the contract for a single payment-entry screen and its presenter. The view is filled
 * through setters for the amount, customer type, names and customer profile ids, and entered
 * values are read back through the getters. Each missing input has its own showNo method for
 * reporting it. Submit, refresh and web-next actions reach the nested presenter interface.
 */
package com.bradetia.IServiceBridge.iview;

import com.bradetia.sb.ui.dialog.EditTextDialog;

import java.util.Calendar;
import java.util.List;

public interface IJobPaymentView {

	void initializePresenter();
	void setAmount(Double amount);
	void setAuthNetCustomerProfileIds(List<String> authNetCustomerProfileIds);
	void setCustomerType(long customerType);
	void setCompanyName(String companyName);
	void setFirstName(String firstName);
	void setLastname(String lastName);
	
	void showProgress();
	void hideProgress();
	
	String getNote();
	String getCheckNumber();
	String getCcNumber();
	Calendar getCardExpiration();
	String getCCV();
	String getZIP();
	String getCouponDescription();
	void setPaymentType(int type);
	int getCartType();
	Double getAmount();
	void closeSelf();
	void showRecordSuccessDialog();

	void showNoCrTypeMessage();
	void showNoCcNumberMessage();
	void showNoCrExpirationMessage();
	void showNoCheckNumberMessage();
	void showNoAmountMessage();
	void showNoCouponDescription();
	
	void showSaveProgress();
	void hideSaveProgress();
	/**
	 * Takes a listener for the positive button and a Runnable for cancel, so the caller supplies
	 * both outcomes of the receipt-email prompt in one call.
	 */
	void showPaymentReceiptEmailDialog(EditTextDialog.OnPositiveButtonClickListener onPositiveButtonClickListener, Runnable runOnCancel);
	
	void notifySaved();
	void showAliasPoll();
	void showOTKFailure();
	void showWasOffline();

	/**
	 * Carries no setters for payment values; state moves into it only through onRestoreState and
	 * onSaveState, and the action methods take no arguments.
	 */
	interface IJobPaymentPresenter {
		void onRestoreState();
		void onSaveState();
		
		void onSubmit();
		void onRefresh();
		void onWebNext();
		
		boolean isJobLineEditable();
	}
}
