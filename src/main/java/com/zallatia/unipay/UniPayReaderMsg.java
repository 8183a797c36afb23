/*
 * Callbacks that a client implements and passes to UniPayReader's constructor. They report
 * connection state, swipe prompts and card data, command results, auto-config progress and the
 * resulting profile, timeouts, failures and ICC notifications, plus a boolean grant query.
 */
package com.zallatia.unipay;

public interface UniPayReaderMsg {

	public void onReceiveMsgFailureInfo(int error, String message);

	public void onReceiveMsgToSwipeCard();

	public void onReceiveMsgProcessingCardData();

	public void onReceiveMsgToConnect();

	public void onReceiveMsgConnected();

	public void onReceiveMsgDisconnected();

	public void onReceiveMsgCardData(byte status, byte[] cardData);

	public void onReceiveMsgCommandResult(int commandID, byte[] cmdResult);

	public void onReceiveMsgAutoConfigCompleted(StructConfigParameters profile);

	public void onReceiveMsgAutoConfigProgress(int progressValue);

	public void onReceiveMsgTimeout(String message);

	public void onReceiveMsgICCNotifyInfo(byte[] data, String message);
	
	public boolean getUserGrant(int level, final String id);
}
