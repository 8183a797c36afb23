/*
 * An Android fragment that shows one time card block and lets the user change its in and out
 * times, time code, role and description, with saving and validation handled by a TCBlockPresenter
 * that calls back into this view. The presenter is built in onCreate, restores state and refreshes
 * in onResume unless the global controller reports the last screen as this one on pause, and saves
 * state in onPause. setTimeCardBlock fills the form: the time code and role spinner lists are
 * built on the database thread from the controller's caches, then bound on the main thread. Both
 * time buttons share one TimePickerDialog listener, and inSelected decides which Calendar the
 * picked time goes to. The presenter reads the form back through the getters, and its error
 * callbacks show dialogs that re-enable submit.
 */
package com.bradetia.ServiceBridge.client.screens;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TimePicker;

import com.bradetia.IServiceBridge.GlobalController;
import com.bradetia.IServiceBridge.data.entity.TimeCardBlock;
import com.bradetia.IServiceBridge.data.entity.TimeCardCode;
import com.bradetia.IServiceBridge.data.entity.TimeCardRole;
import com.bradetia.IServiceBridge.iview.ITCBlockView;
import com.bradetia.IServiceBridge.presenter.TCBlockPresenter;
import com.bradetia.IServiceBridge.utils.DateUtils;
import com.bradetia.IServiceBridge.utils.StringUtilis;
import com.bradetia.ServiceBridge.R;
import com.bradetia.ServiceBridge.client.AppGlobal;
import com.bradetia.ServiceBridge.client.CFUtils;
import com.bradetia.SysLog;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Vector;

public class FragmentTCBlock extends BaseFragment implements ITCBlockView, IAView, SpinnerSelector.ISpinnerUser {

	GlobalController GC;
	
	TCBlockPresenter presenter;
	/**
	 * Spinner-style progress dialog shown only around saves; it is not cancelable, so the user
	 * can't dismiss it while a save runs.
	 */
	ProgressDialog dlg;
	
	/**
	 * Both selectors stay null until the main-thread runnables in setTimeCardBlock create them,
	 * and the id getters return -1 until then.
	 */
	SpinnerSelector TCCSelector;
	SpinnerSelector TCRSelector;
	
	//UI
	Button btDateIn;
	Button btDateOut;
	Button btSubmit;
	Button bt_cancel;
	EditText etDesc;
	Spinner spTimeCode;
	Spinner spRole;
	LinearLayout llUpdating;
	
	/**
	 * Last values passed to setPropsEditable; the spinner binding runnables read them because a
	 * spinner may be bound after setPropsEditable has already run.
	 */
	boolean propsEditable;
	boolean onAll;
	
	//INTERNAL
		LayoutInflater theInflater;
		ViewGroup theContainer;
		View _roleView = null;
			
		//Date
		Calendar DateTimeIn ;
		Calendar DateTimeOut;
		/**
		 * Set by the time button that opened the picker, so onTimeSet knows whether to write
		 * DateTimeIn (true) or DateTimeOut (false).
		 */
		boolean inSelected = true;
		
		// the callback received when the user "sets" the time in the dialog
		private int mHour;
	    private int mMinute;
		private TimePickerDialog.OnTimeSetListener mTimeSetListener = 
		new TimePickerDialog.OnTimeSetListener() {
		    public void onTimeSet(TimePicker view, int hour, int minute) {
		        mHour = hour;
		        mMinute = minute;
		        updateDisplay();
		    }
		};
		
		
		
	@Override
	public void onCreate(Bundle savedInstanceState){
	        super.onCreate(savedInstanceState);
	        
	        GC = AppGlobal.getInstance().GC;
	        dlg = new ProgressDialog(getActivity());
	        dlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	        dlg.setMessage(getString(R.string.str_wait_saving));
	        dlg.setIndeterminate(true);
	        dlg.setCancelable(false);
	        
			initializePresenter();
	}
	/**
	 * Looks up views inside the inflated layout, so it works only after onCreateView has assigned
	 * thisFragmentView.
	 */
	protected View findViewById(int id)
	{ return thisFragmentView.findViewById(id); }
	
	View thisFragmentView;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,  Bundle savedInstanceState) {         
		theInflater = inflater;
	    theContainer = container;
	          
	    // Passing false for attachToRoot leaves adding the view to the container to the fragment
	    // manager.
	    thisFragmentView = theInflater.inflate( R.layout.tc_block,	    		  
	          theContainer, false);
	    if (thisFragmentView == null ) {
	    	if(getActivity()!=null)
	        	getActivity().finish();
	        return null;
	    }
	      
	    initAndSetUI();
	    return thisFragmentView;	
	}
	@Override
	public void initAndSetUI() {
		
		etDesc = (EditText)findViewById(R.id.et_tc_block_desc); 
		btSubmit = (Button)findViewById(R.id.bt_tc_block_save);
		btSubmit.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View arg0) {
				presenter.onSubmit();				
			
				
				
				// Submit stays disabled after a press. In this class, only closing one of the
				// three error dialogs enables it again, which blocks double submits while a save
				// is pending.
				btSubmit.setEnabled(false);
			}
		});
		bt_cancel = (Button)findViewById(R.id.bt_tc_block_save_not);
		bt_cancel.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View arg0) {
				closeSelf();
			}
		});
		
		btDateIn = (Button)findViewById(R.id.bt_tc_block_date_in);
		btDateOut = (Button)findViewById(R.id.bt_tc_block_date_out);
		
		btDateIn.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// The picker opens at the block's current time in 12-hour mode; DateTimeIn is null
				// until setTimeCardBlock runs, and the resulting exception is only logged.
				try
				{
				inSelected = true;
				mHour = DateTimeIn.get(Calendar.HOUR_OF_DAY);
			    mMinute = DateTimeIn.get(Calendar.MINUTE);
				TimePickerDialog tpd = new TimePickerDialog(getActivity(), mTimeSetListener, mHour, mMinute, false);
				tpd.show();
				}
				catch(Exception e)
				{
					SysLog.print("FragmentTCBlock tvDateIn.setOnClickListener error " + e.getMessage());
				}
			}
		});
		btDateOut.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				try
				{
				inSelected = false;
				mHour = DateTimeOut.get(Calendar.HOUR_OF_DAY);
			    mMinute = DateTimeOut.get(Calendar.MINUTE);
				TimePickerDialog tpd = new TimePickerDialog(getActivity(), mTimeSetListener, mHour, mMinute, false);
				tpd.show();
				}
				catch(Exception e)
				{
					SysLog.print("FragmentTCBlock tvDateOut.setOnClickListener error " + e.getMessage());
				}
			}
		});
		
		spTimeCode = (Spinner) findViewById(R.id.sp_tc_block_time_code);
		spRole = (Spinner) findViewById(R.id.sp_tc_block_subtype);
		_roleView = findViewById(R.id.LinearLayout02);
		// The role row is hidden entirely on the SB360 backend.
		_roleView.setVisibility(GC.IsBackendSB360() ? View.GONE : View.VISIBLE);
		resetUI();
	
		
		
	}
	
	@Override
	public void resetUI() {
		etDesc.setText("");
		
	}
	
	@Override
	public void onResume() {
		 
		super.onResume();
		
		
		
		if(!AppGlobal.getInstance().GC.wasLastScreenOnPause(ScreenTCBlock.class, FragmentTCBlock.class, true))
		{
			presenter.onRestoreState();
			presenter.onRefresh();
		}
		
		AppGlobal.getInstance().setDetailBarState(GlobalController.STATE_TC_BLOCK);
	}
	
	@Override
	public void onPause() {		
		// The keyboard is hidden before super.onPause while the activity is still reachable, and
		// the presenter saves its state afterwards.
		hideKeyboard();
		super.onPause();
		presenter.onSaveState();		
	}
	
	@Override
	public void initializePresenter() {
		presenter = new TCBlockPresenter(this, AppGlobal.getInstance().GC); 
	}
	
	
	@Override
	public void setTimeCardBlock( final TimeCardBlock tBlock ) {
		// A null block means there is nothing to edit, so the screen closes.
		if(tBlock==null)
		{
			closeSelf();
			return;
		}
			
			
		
		
		// updateDisplay later changes the hour and minute of these Calendars in place, and the
		// presenter reads them back through getDateTimeIn and getDateTimeOut.
		DateTimeIn = DateUtils.produceNewCal(tBlock.getDateTimeIn());
		DateTimeOut = DateUtils.produceNewCal(tBlock.getDateTimeOut());
		final boolean timeBlockEditable = GlobalController.PrefNames.TCCEditable(tBlock.getTimeCodeId());
		// The list is built on the database thread, and the spinner is bound in a runnable posted
		// to the main thread, because Android views must be touched only on the UI thread.
		GC.getAppController().postDBRunnable(new Runnable() {			
			@Override
			public void run() {
				final Vector<SpinnerSelector.SpinnerDataSource> sds = new Vector<SpinnerSelector.SpinnerDataSource>();
				for(int i = 0; i < GC.get_TimeCardCodesCash().size();i++)
				{
					TimeCardCode tc = (TimeCardCode) GC.get_TimeCardCodesCash().elementAt(i);
					
					// On SB360 every cached code is offered; otherwise only codes whose employee
					// id matches the block's.
					if ( !(GC.IsBackendSB360() || tc.getEmployeeId() == tBlock.getEmployeeId() ) )
						continue;
					
					// If the block's own code is editable, non-editable codes are dropped; if it
					// is not, all codes pass, so the block's current code stays in the list and
					// can be shown.
					if ( !GlobalController.PrefNames.TCCEditable(tc.getTimeCodeId()) && timeBlockEditable )
						continue;
					
					sds.add(new SpinnerSelector.SpinnerDataSource(tc.getTimeCodeId(),tc.getCodeName()));
				}
				
				GC.getAppController().postMainRunnable(new Runnable() {					
					@Override
					public void run() {
						TCCSelector =  new SpinnerSelector(spTimeCode,sds, thiss(), 1);
						TCCSelector.compile(tBlock.getTimeCodeId());
						// propsEditable is false until setPropsEditable is called, so the time
						// code spinner stays disabled if binding finishes first.
						spTimeCode.setEnabled(propsEditable);						
					}
				});
				
			}
		});
		GC.getAppController().postDBRunnable(new Runnable() {			
			@Override
			public void run() {
				final Vector<SpinnerSelector.SpinnerDataSource> sds = new Vector<SpinnerSelector.SpinnerDataSource>();
				for(int i = 0; i < GC.get_TimeCardRolesCash().size();i++)
				{
					TimeCardRole tc = (TimeCardRole) GC.get_TimeCardRolesCash().elementAt(i);
					// Roles are filtered by the block's employee only, whatever the backend.
					if(tc.getEmployeeId()==tBlock.getEmployeeId()) 
						sds.add(new SpinnerSelector.SpinnerDataSource(tc.getSubTypeId(),tc.getSubType()));
				}
				
				GC.getAppController().postMainRunnable(new Runnable() {					
					@Override
					public void run() {
						TCRSelector =  new SpinnerSelector(spRole,sds, thiss(), 1);
						TCRSelector.compile(tBlock.getSubTypeId());
						// This only disables the spinner; in other cases the role spinner keeps
						// the state setPropsEditable gave it.
						if( onAll && !propsEditable ) 
							spRole.setEnabled(false);
					}
				});
				
			}
		});
		
		btDateIn.setText(CFUtils.fClientDate(DateTimeIn, DateFormat.getTimeInstance(DateFormat.SHORT)));
		btDateOut.setText(CFUtils.fClientDate(DateTimeOut, DateFormat.getTimeInstance(DateFormat.SHORT)));		
		// Shows the parent description when it is non-empty, else the block's notes; the field
		// starts disabled and only setPropsEditable can enable it.
		etDesc.setText( StringUtilis.strIsEmpty(tBlock.getParentDesc()) ? tBlock.getNotes() : tBlock.getParentDesc() );		
		etDesc.setEnabled(false);
	}
	
	@Override
	public void closeSelf() {
			
		if(getActivity()==null)
			return;
					
		hideKeyboard();
		getActivity().finish();
	}
		
	@Override
	public void notifySaved() {
		
		hideKeyboard();
		
	}
	
	private void hideKeyboard()
	{
		if(getActivity()==null)
			return;
		// Uses etDesc's window token, so this must run after initAndSetUI has found etDesc.
		InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(etDesc.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}

	/**
	 * showProgress and hideProgress do nothing here; only saves use the dialog, through the SSave
	 * pair.
	 */
	@Override
	public void showProgress() {
	}

	@Override
	public void hideProgress() {
	}	

	@Override
	public void showSSaveProgress() {
		
		if(dlg!=null)
			dlg.show();
		
	}

	@Override
	public void hideSSaveProgress() {
		
		if(dlg!=null)
			dlg.dismiss();
		
	}
	
	//interface

	@Override
	public Calendar getDateTimeIn() {
		return DateTimeIn;
	}

	@Override
	public Calendar getDateTimeOut() {
		return DateTimeOut;
	}

	@Override
	public long getSubTypeId() {		
		
		// Returns -1 while the role selector has not been built yet.
		return TCRSelector ==null ? -1 : TCRSelector.getSelectedId();
	}

	@Override
	public long getTimeCodeId() {
		return TCCSelector ==null ? -1 : TCCSelector.getSelectedId();
	}

	@Override
	public String getDescription() {
		return etDesc.getText().toString();
	}
	
	//sp users
	@Override
	public void onSelected(long id, String name, int fromId) {
	
	}
	
	/**
	 * Returns the fragment as the spinner user, because inside the anonymous Runnables `this`
	 * refers to the Runnable.
	 */
	public SpinnerSelector.ISpinnerUser thiss() {
		return this;
	}

	//editable block
	@Override
	public void setPropsEditable(boolean ed, boolean onAll) {
		// With onAll true, every control follows ed; with onAll false, the time buttons and role
		// spinner are always enabled and only the description and time code follow ed. For
		// example, setPropsEditable(false, false) locks the description and time code but still
		// allows changing the times.
		propsEditable = ed;
		this.onAll = onAll;
		
		etDesc.setEnabled(ed);
		
		spTimeCode.setEnabled(ed);
		if ( onAll ) {
			btDateIn.setEnabled(ed);
			btDateOut.setEnabled(ed);
			spRole.setEnabled(ed);
		} else {
			btDateIn.setEnabled(true);
			btDateOut.setEnabled(true);
			spRole.setEnabled(true);
		}
		
	}
	
	//err
	@Override
	public void showInOutBad() {
		
		// When the fragment is detached, no dialog appears and the submit button stays disabled.
		if(getActivity()==null)
			return;
					
		// Pressing OK or cancelling the dialog both re-enable submit, so either way of closing
		// lets the user try again.
		AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
        dialog.setMessage( getString(R.string.str_tc_bad_dates) );
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface d) {
                    	btSubmit.setEnabled(true);
                    }
                });
        String ok = getString(R.string.dlg_ok);
        dialog.setButton(ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void
                            onClick(DialogInterface dialog, int which) {
                    	btSubmit.setEnabled(true);
                        
                    }
                });
        dialog.show();
		
	}
	@Override
	public void showBadRole() {
		// Same dialog pattern as showInOutBad, with the bad role message.
		if(getActivity()==null)
			return;
					
		AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
        dialog.setMessage( getString(R.string.str_tc_bad_role) );
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface d) {
                    	btSubmit.setEnabled(true);
                    }
                });
        String ok = getString(R.string.dlg_ok);
        dialog.setButton(ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void
                            onClick(DialogInterface dialog, int which) {
                    	btSubmit.setEnabled(true);
                        
                    }
                });
        dialog.show();
		
	}
	@Override
	public void showBadTimeCode() {
		// Same dialog pattern as showInOutBad, with the bad time code message.
		if(getActivity()==null)
			return;
					
		AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
        dialog.setMessage( getString(R.string.str_tc_bad_time_code) );
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface d) {
                    	btSubmit.setEnabled(true);
                    }
                });
        String ok = getString(R.string.dlg_ok);
        dialog.setButton(ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void
                            onClick(DialogInterface dialog, int which) {
                    	btSubmit.setEnabled(true);
                        
                    }
                });
        dialog.show();
		
	}
	private void updateDisplay() {
		// Only the hour and minute of the chosen Calendar change, so its date and seconds are
		// kept. For example, picking 14:30 after pressing the out button sets DateTimeOut to 14:30
		// on its existing day and refreshes that button's label.
		if ( inSelected ) {
			DateTimeIn.set(Calendar.HOUR_OF_DAY, mHour);
			DateTimeIn.set(Calendar.MINUTE, mMinute);
			btDateIn.setText(CFUtils.fClientDate(DateTimeIn, DateFormat.getTimeInstance(DateFormat.SHORT)));
		} else {
			DateTimeOut.set(Calendar.HOUR_OF_DAY, mHour);
			DateTimeOut.set(Calendar.MINUTE, mMinute);
			btDateOut.setText(CFUtils.fClientDate(DateTimeOut, DateFormat.getTimeInstance(DateFormat.SHORT)));
		}
	    
	}
}
