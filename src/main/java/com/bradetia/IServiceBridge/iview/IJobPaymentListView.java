/*
 * Declares the contract between a payment-list screen and its presenter: the view receives the
 * payment list, a total amount and progress state, and the nested presenter receives user actions
 * such as collecting a tender type, refreshing or deleting.
 */
package com.bradetia.IServiceBridge.iview;

import java.util.Vector;

public interface IJobPaymentListView {

	void initializePresenter();
	void setPaymentList(Vector payments);
	
	void showMessage(String title, String message);
	void showProgress();
	void hideProgress();
	void setTotalAmountAndInfieldPayment(Double amount);
	
	/**
	 * Takes the same long paymentId that onWantsDeleteTender and onConfirmedTenderDelete take, so
	 * a tender id can pass through the confirmation step unchanged.
	 */
	void confirmTenderDelete(long paymentId);
	void showDeleteingProgress();
	void hideDeleteingProgress();
	void closeSelf();

	interface IJobPaymentListPresenter {
		void onRestoreState();
		void onSaveState();
		
		void onCollectCheck();
		void onCollectCreditCard();
		void onCollectCoupon();
		void onCollectCash();
		boolean isJobLineEditable();
		void onConfirmedTenderDelete(long paymentId);
		void onWantsDeleteTender(long paymentId);
		void onRefresh();
	}
}
