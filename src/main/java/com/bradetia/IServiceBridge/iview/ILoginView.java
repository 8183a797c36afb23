/*
 * Declares the login screen contract. The presenter reads the password through getPassword and
 * gets message texts from msgNoDeviceID and msgEnterPin, then tells the view to afterLogin or
 * showMessage.
 */
package com.bradetia.IServiceBridge.iview;

public interface ILoginView {

	void initializePresenter();
	void afterLogin();
	void closeSelf();
	
	void showMessage(String message);
	String getPassword();
	void showProgress();
	void hideProgress();
	String msgNoDeviceID();
	String msgEnterPin();

	interface ILoginPresenter {
		void onRestoreState();
		void onSubmit();
		void onShowSettings();
	}
}
