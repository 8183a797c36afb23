/*
 * Logs a device in through the web service, either interactively (constructor with a view) or
 * silently (GlobalController only, using the device ID and a fixed pin). The request runs on the
 * login runnable and its outcome is handled on the main thread. Success stores the pin and session
 * ID, sets the session, registers cloud messaging, starts the background service and returns to
 * the last state. Failure falls back to an offline login against cached values or to the
 * inactive-device screen. BGUpdater's login_in_progress flag is shared state that blocks
 * overlapping silent logins.
 */
package com.bradetia.IServiceBridge.presenter;

import com.bradetia.IServiceBridge.BGUpdater;
import com.bradetia.IServiceBridge.GlobalController;
import com.bradetia.IServiceBridge.WSResult;
import com.bradetia.IServiceBridge.data.object.LoginWSParam;
import com.bradetia.IServiceBridge.iview.ILoginView;
import com.bradetia.IServiceBridge.utils.StringUtilis;
import com.bradetia.ServiceBridge.cloudmessaging.CloudMessagingService;
import com.bradetia.SysLog;
import com.bradetia.core.applciation.CoreApplication;

public class LoginPresenter implements ILoginView.ILoginPresenter{
	/**
	 * Sent as the pin by every silent login.
	 */
	static final String silentPin = "000000000";
	private ILoginView view;
	/**
	 * True only with the view-less constructor; every view call is skipped when it is set.
	 */
	private boolean SilentLoginMode = false;
	
	public LoginPresenter(ILoginView v,GlobalController GC){
		super();
		view = v;
		this.GC = GC;
		SilentLoginMode = false;
		BGUpdater.getInstance().login_in_progress= false;
	}
	
	public LoginPresenter(GlobalController GC){
		super();		
		this.GC = GC;
		view = null;
		SilentLoginMode = true;
		BGUpdater.getInstance().login_in_progress= false;
	}	
	
	GlobalController GC;
	
	public void sendSilentLogin(){
		// Stops a second silent login while one is running; the flag is cleared by afterOkLogin
		// and by the inactive-device branch.
		if(BGUpdater.getInstance().login_in_progress){
			SysLog.print("LOGIN-> login_in_progress. Return");
			return;
		}
		BGUpdater.getInstance().login_in_progress=true;
		sendLogin(GC.getDevice().getDeviceID(GC), silentPin);
	}	
	
	public void sendLogin(final String identifier,final String pin) {
		SysLog.print("LOGIN-> sendLogin request started. silent="+SilentLoginMode);		
		
		if (!SilentLoginMode && view != null) {
			view.showProgress();
		}

		// The session is reset before the request, so the old key is dropped even if login then
		// fails.
		GC.resetSession("LoginPresenter.sendlogin");
		
		GC.getAppController().postLoginRunnable(new Runnable() {
			@Override
			public void run() {
				boolean ok = false;
				WSResult resp = null;
				LoginWSParam loginParam = new LoginWSParam(GC.getSBAPIURL(), identifier, pin);
				try {
					resp = GC.getWSP().sendAPIRequest(loginParam.getRequestParams(), GC);
					// Success needs a non-null successful result; an exception becomes a failed
					// WSResult carrying its message.
					ok = (resp != null && resp.isSuccess());
				} catch (Exception e) {
					resp = new WSResult(false, "Exception caught in sending login: " + e.getMessage());
				}
				SysLog.print("LOGIN-> sendLogin request completed");
				
				if(ok){	
					final WSResult result = resp;
					GC.getAppController().postMainRunnable(new Runnable() {
						@Override
						public void run() {
							if (!SilentLoginMode && view != null) {
								view.hideProgress();
							}
							String auth = "";
							if (result != null) {	
								auth = (String) result.getData();								
							}
							
							// The pin and session ID are cached so that doOfflineLogin can accept
							// the same pin later without a connection.
							GC.putPrfString("LAST_PIN", pin);
							GC.putPrfString("LAST_SID", auth);							
							
							SysLog.print("LOGIN-> ONline");
							
							afterOkLogin(auth, true);
						}
					});
				}else{
					final WSResult result = resp;
					GC.getAppController().postMainRunnable(new Runnable(){
						@Override
						public void run() {
							if (!SilentLoginMode && view != null) {
								view.hideProgress();
							}
							
							//If here => NOT ok
							if(result!=null && GC.isOnline()){
								//Online
								SysLog.print("LOGIN-> Login failure: Code: "+result.getErrorCode()+" Error: "+result.getErrorMessage());
								
								if(WSResult.isHostOrRouteError(result.getErrorCode()) || isUnknownError(result.getErrorCode())){
									doOfflineLogin(pin);	
									return;
								}		
								if(!WSResult.NeedToShowNotActiveScreen(result.getErrorCode(), SilentLoginMode)){
									afterOkLogin("", true);
									return;
								}else{
										SysLog.print("LOGIN-> InActive screen will show!");
									GC.putPrfInteger("DEVICE_ACTIVE_CHECK_STATUS", result.getErrorCode());
									
									if (!SilentLoginMode && view != null ) {					
										view.closeSelf();
									}
									GC.showState(77);
									BGUpdater.getInstance().login_in_progress = false;
									return;
								}
							}else if(!SilentLoginMode){
								doOfflineLogin(pin);
							}else{
								afterOkLogin("", false);
							}
						}
					});				
				}					
			}
			
			
		});
		
	}
	
	private boolean isUnknownError(int errcode){
		// Only codes 100 to 199 count as known; for example 99 and 200 are both unknown.
		return (errcode<100 || errcode>199);
	}

	private void doOfflineLogin(String pin) {		
			// "-123" is the default when no pin is stored. Offline login succeeds only if the pin
			// equals the last successful pin and a cached session ID exists.
			String oldPin = GC.getPrfString("LAST_PIN", "-123");
			String oldAuth = GC.getPrfString("LAST_SID", "");
			if(StringUtilis.strEqual(oldPin, pin) && !StringUtilis.strIsEmpty(oldAuth)){
				SysLog.print("LOGIN-> OFFline");
				afterOkLogin(oldAuth, false);
			}else{
				SysLog.print("LOGIN-> OFFline: wrong PIN!");
				afterOkLogin("", false);
			}
		
	}
	
	
	private void afterOkLogin(String auth,boolean isOnline){
		SysLog.print("LOGIN-> afterOkLogin. silent="+SilentLoginMode+" authKey="+(StringUtilis.strIsEmpty(auth) ? "" : "***")+" online="+isOnline);
		// An empty key means login failed: interactive mode shows the message for online or
		// offline, and silent mode opens the login view and clears the flag.
		if (StringUtilis.strIsEmpty( auth)) {
			if( !SilentLoginMode ){
				if(view!=null){
					if(isOnline){
						view.showMessage("Please enter your ServiceBridge PIN or register your device.");
					}else{
						view.showMessage("Could not connect to the internet. Please try again later.");
					}
				}
			}
			if(SilentLoginMode){
				GC.getAppController().showLoginView(GC, false);
				BGUpdater.getInstance().login_in_progress= false;
			}						
			return;
		}
		GC.setWasRelogin();
		GC.setSessionKey(auth);
		BGUpdater.getInstance().login_in_progress = false;
	      GC.getAppController().postWSRunnable(new Runnable() {
	          @Override
	          public void run() {
	        	  CoreApplication.get().requestService(CloudMessagingService.class).registerWithBackend();
	          }
	        });		
		
		if (!SilentLoginMode ) {
			if (view != null) {
				view.afterLogin();
			}
		}
		
		// LSBR is read and reset to 0 so it is used only once; values above 100 are saved as the
		// last state before navigating.
		int lastState = GC.getPrfInteger("LSBR", 0);
		boolean returningFromRelogin = (lastState == GlobalController.STATE_AFTER_RELOGIN_BACKWARDS);
		GC.putPrfInteger("LSBR", 0);
		if (lastState > 100) {
			GC.saveLastState(lastState);
		}
		
		GC.getAppController().startBgService();
		
		GC.goToLastState(view, returningFromRelogin);
		
	}

	@Override
	public void onSubmit() {
		// The device ID is checked before the pin, so a missing ID is reported first.
		String identifier = GC.getDevice().getDeviceID(GC);
		String pin = view.getPassword();
		if(StringUtilis.strIsEmpty(identifier)){
			view.showMessage(view.msgNoDeviceID());
			return;
		}
		if(StringUtilis.strIsEmpty(pin)){
			view.showMessage(view.msgEnterPin());
			return;
		}
		sendLogin(identifier, pin);
	}

	@Override
	public void onRestoreState() {
		// Restoring the screen resets the session and sets the flag, so silent logins are skipped
		// while this screen is active.
		GC.resetSession("LoginPresenter.onRestoreState");
		BGUpdater.getInstance().login_in_progress = true;

	}

	@Override
	public void onShowSettings() {
		GC.getAppController().showSettingsView(GC);		
	}

}
