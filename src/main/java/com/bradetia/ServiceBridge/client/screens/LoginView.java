/*
 * Login screen that collects a password and leaves the login flow to LoginPresenter through the
 * ILoginView callbacks. onCreate registers the AppGlobal context and GC, picks one of two layouts
 * by GC.TM(), binds listeners that call the presenter, and only then creates the presenter; this
 * order works because the listeners read the presenter field only when fired. The presenter drives
 * the view through showProgress, hideProgress, showMessage and afterLogin, and onResume returns
 * every control to its editable state.
 */
package com.bradetia.ServiceBridge.client.screens;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bradetia.IServiceBridge.GlobalController;
import com.bradetia.IServiceBridge.iview.ILoginView;
import com.bradetia.IServiceBridge.presenter.LoginPresenter;
import com.bradetia.ServiceBridge.R;
import com.bradetia.ServiceBridge.client.AppGlobal;
import com.bradetia.SysLog;

public class LoginView extends BaseScreen implements ILoginView,IAView
{
	GlobalController GC;
	ProgressDialog dialogLogin;	
	
	private LoginPresenter presenter;
	
	private EditText et_password;
	private Button bt_submit;
	private TextView tv_title;
	/**
	 * Assigned only when GC.TM() is true, and every use is guarded by the same check.
	 */
	LinearLayout ll_form;
	LinearLayout ll_wait;
	LinearLayout ll_settings;
	Button ibt_settings;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		AppGlobal.getInstance().setContextNotNull(this);
		GC=AppGlobal.getInstance().GC;
		// Android requires window features to be requested before content is set, so this must
		// come before initAndSetUI.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		initAndSetUI();
		initializePresenter();		
	}
	
	public void initAndSetUI()
	{
		if (!GC.TM())
			setContentView(R.layout.login);
		else
			setContentView(R.layout.login_tm);
		
		et_password = (EditText) findViewById(R.id.et_password);
		et_password.setEnabled(true);
		et_password.setTransformationMethod(PasswordTransformationMethod.getInstance());
		// The keyboard's Go action submits like the button does; returning true consumes that
		// action, and any other action falls through.
		et_password.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				if (actionId == EditorInfo.IME_ACTION_GO) {
					presenter.onSubmit();
		            return true;
		        }
				return false;
			}
		});

        // Requests the soft keyboard for the password field as the screen opens.
        InputMethodManager keyboard = (InputMethodManager)getSystemService(BaseScreen.INPUT_METHOD_SERVICE);
        keyboard.showSoftInput(et_password, 0);

		bt_submit = (Button) findViewById(R.id.bt_sign_in);
		tv_title = (TextView) findViewById(R.id.tv_login_title);
		ll_wait = (LinearLayout) findViewById(R.id.ll_login_wait);
		ll_settings = (LinearLayout) findViewById(R.id.ll_login_settings);
		ibt_settings = (Button) findViewById(R.id.ibt_login_settings);
		
		bt_submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				presenter.onSubmit();
			}
		});
		ibt_settings.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				presenter.onShowSettings();
			}
		});
		
		if (GC.TM())
			ll_form = (LinearLayout) findViewById(R.id.ll_login_form_tm);
		
		resetUI();
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		// The context is registered again on each resume; a failure is only logged, so the reset
		// below still runs.
		try
		{
			AppGlobal.getInstance().setContextNotNull(this);
		}
		catch (Exception e)
		{
			SysLog.print("OnResume->setContext. e="+e.getMessage());
		}
		
		// The presenter restores its state first, then the form is cleared and shown again,
		// undoing what afterLogin hid.
		presenter.onRestoreState();
		et_password.setText("");
		bt_submit.setEnabled(true);
		bt_submit.setVisibility(View.VISIBLE);
		et_password.setEnabled(true);
		et_password.setVisibility(View.VISIBLE);
		tv_title.setVisibility(View.VISIBLE);
		if (GC.TM())
			ll_form.setVisibility(View.VISIBLE);
		ll_settings.setVisibility(View.VISIBLE);
		ll_wait.setVisibility(View.GONE);
	}
	
	@Override
	public void initializePresenter() {
		presenter = new LoginPresenter(this, AppGlobal.getInstance().GC);
	}
	
	@Override
	public String getPassword()
	{
		return ((EditText)findViewById(R.id.et_password)).getText().toString();
	}
	
	@Override
	public void showMessage(String message)
	{
		SysLog.print("LOGIN-> Dialog: showMessage | message=" + message);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Not cancelable, so the user must press OK, which asks for the keyboard again for another
		// attempt.
		builder.setMessage(message).setTitle("Login Failed").setCancelable(false).setPositiveButton(R.string.dlg_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int id) {
				InputMethodManager keyboard = (InputMethodManager)getSystemService(BaseScreen.INPUT_METHOD_SERVICE);
		        keyboard.showSoftInput(et_password, 0);
			}
		});
		AlertDialog bdialog = builder.create();
		bdialog.show();
	}
	
	@Override
	public String msgEnterPin()
	{
		return getString(R.string.str_nopincode);
	}
	
	@Override
	public String msgNoDeviceID()
	{
		return getString(R.string.str_nodeviceid);
	}
	
	@Override
	public void showProgress()
	{
		try
		{
			// Indeterminate spinner with an empty title; input is disabled and the keyboard hidden
			// while the request runs, and any exception is swallowed.
			dialogLogin = ProgressDialog.show(this, "", getString(R.string.str_wait_connecting), true);
			bt_submit.setEnabled(false);
			et_password.setEnabled(false);
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	        imm.hideSoftInputFromWindow(et_password.getWindowToken(), 0);
		}
		catch(Exception e)
		{}
	}
	
	@Override
	public void hideProgress()
	{
		try
		{
			// If showProgress never created dialogLogin, this throws and the empty catch also
			// skips the re-enabling below.
			dialogLogin.dismiss();
			bt_submit.setEnabled(true);
			et_password.setEnabled(true);
		}
		catch(Exception e)
		{}
	}
	
	@Override
	public void resetUI()
	{
	}
	
	@Override
	public void afterLogin()
	{
		try
		{
			// Swaps the form for the wait panel; onResume restores the same set of views, and an
			// IllegalStateException here is ignored.
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	        imm.hideSoftInputFromWindow(et_password.getWindowToken(), 0);
			bt_submit.setEnabled(false);
			bt_submit.setVisibility(View.GONE);
			et_password.setEnabled(false);
			et_password.setVisibility(View.GONE);
			tv_title.setVisibility(View.GONE);
			if (GC.TM())
				ll_form.setVisibility(View.GONE);
			ll_settings.setVisibility(View.GONE);
			ll_wait.setVisibility(View.VISIBLE);
		}
		catch (IllegalStateException e)
		{}
	}
	
	@Override
	public void closeSelf()
	{
		finish();
	}
}
