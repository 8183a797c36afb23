/*
 * Implements the view side of the job screen. FragmentJob takes calls from a JobPresenter, stores
 * the display flags and button settings that the presenter pushes, and updates the job title
 * label. It also opens confirmation dialogs, and each answer goes back to the presenter as a
 * numeric code through onConfirmedStatusButton, onConfirmedSubmitJob or a similar callback. The
 * presenter must be set before onResume, which restores and refreshes it and registers this
 * fragment with AppGlobal; onPause asks it to save state. Shared state comes from GC, taken from
 * AppGlobal. Its TM() result decides whether detail screens open as activity tabs or as
 * second-pane fragments, and whether the top bar and options menu appear. Submitting a job first
 * passes through the past-due customer check that setJobData computes.
 */
package com.bradetia.ServiceBridge.client.screens;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bradetia.IServiceBridge.GlobalController;
import com.bradetia.IServiceBridge.data.entity.CeoCustomer;
import com.bradetia.IServiceBridge.data.entity.Job;
import com.bradetia.IServiceBridge.data.entity.LocationContact;
import com.bradetia.IServiceBridge.data.entity.Team;
import com.bradetia.IServiceBridge.iview.IJobView;
import com.bradetia.IServiceBridge.presenter.JobPresenter;
import com.bradetia.IServiceBridge.utils.StringUtilis;
import com.bradetia.ServiceBridge.R;
import com.bradetia.ServiceBridge.client.AppGlobal;
import com.bradetia.ServiceBridge.client.CFUtils;
import com.bradetia.ServiceBridge.estimatestatusschema.EstimateSchemaService;
import com.bradetia.SysLog;
import com.bradetia.core.applciation.CoreApplication;
import com.bradetia.sb.helpers.StringHelper;
import com.bradetia.sb.ui.fragment.StateFragment;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;

public class FragmentJob extends BaseFragment implements IJobView, IAView {

	//Controls--------------------
		TextView tv_num;	
		/**
		 * The view fields in this group stay null until initAndSetUI looks them up in
		 * thisFragmentView; showProgress and hideProgress test pb_job for null because they can
		 * run before that lookup.
		 */
		ProgressBar pb_job;
		LinearLayout l_job_list_top;
		Button bt_job_top_action;
		/**
		 * Taken from AppGlobal in onCreate and again in initializePresenterAndGetJob, so both
		 * paths see the same instance that AppGlobal holds at that moment.
		 */
		GlobalController GC;
		
	//Data controllers-----------------------
		JobPresenter presenter;
		
		//Fragment view
		LayoutInflater theInflater;
		/**
		 * The inflater and container are kept from onCreateView so that the layout can be inflated
		 * later into thisFragmentView, which the local findViewById reads.
		 */
		ViewGroup theContainer;
		View thisFragmentView;
	
	//Params for methods setJobEditable and setJobStatusButtons
		boolean jobEditable = false;
		/**
		 * Each label starts at -1 and each visibility flag starts at false until
		 * setJobStatusButtons stores the values the presenter chooses.
		 */
		int button1Label=-1;
		boolean button1Visible=false;
		int button2Label=-1;
		boolean button2Visible=false;
		int button3Label=-1;
		boolean button3Visible=false;
	
	//Params for method setJobSpecFuncVisible
		boolean newTaskBut;
		boolean jobFormsBut;
		boolean jobKB;
		boolean jobAttachments;
		
	//Params for method setTitleStatusArrows
		boolean js_Assigned;
		boolean js_inProgress;
		boolean js_Suspended;
		boolean js_Closed;
	
	//Attributes for special job
		protected boolean fromNewJobCame = false;
		/**
		 * These four flags hold whatever setSpecialJobView last received; they stay false if it is
		 * never called.
		 */
		protected boolean isNewEstimate = false;
		protected boolean fromSupervisorList = false;
		protected boolean fromSalesRepresentedList = false;
		
	//Past due state of the job customer
		boolean _isCustomerPastDue;
		
	//-----------------------
		protected <T extends View> T findViewById(int id) {
			// The cast is unchecked, so a view of the wrong type fails with ClassCastException at
			// the caller's assignment, and a call made before thisFragmentView is assigned throws
			// NullPointerException.
			return (T) thisFragmentView.findViewById(id);
		}
	
	//Dialog
		ProgressDialog dlgD;
		Menu mMenu;

		/**
		 * Set to true at the end of every onResume; this class never sets it back to false.
		 */
		public boolean FirstTimeAfterResume = false;
	
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			// The menu is requested only when GC.TM() is false, so with TM() true
			// onCreateOptionsMenu is never offered a menu for this fragment.
			super.onCreate(savedInstanceState);
			GC =  AppGlobal.getInstance().GC;		
			setHasOptionsMenu(!GC.TM());
			
			// One spinner dialog is built here and reused by showDownloadProgress and
			// hideDownloadProgress. It cannot be cancelled, so only hideDownloadProgress closes
			// it.
			dlgD = new ProgressDialog(getActivity());
			dlgD.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dlgD.setMessage("Opening...");
			dlgD.setIndeterminate(true);
			dlgD.setCancelable(false);
		}
		
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
			// Returns null and only stores the inflater and container; thisFragmentView is not
			// assigned here, so initAndSetUI and findViewById need it assigned before they run.
			super.onCreateView(inflater, container, savedInstanceState);
			theInflater = inflater;
			theContainer = container;
			
			return null;
		}
		
		//Top buttons handler
		//Show job detail
		public void openJobDetailFragmentOrTab(){
			// With GC.TM() false the detail opens as tab 0 of the job tabs through AppGlobal;
			// otherwise it opens in the detail pane through onGoToDetailTab. The sibling methods
			// below follow the same pattern with tab indexes 1 to 4.
			if (!GC.TM()){
				AppGlobal.getInstance().openJobTab(0);
			}
			else {
				onGoToDetailTab(R.id.job_tab_menu_detail);
			}
		}
		
		//Show job Signature
		public void openJobSignatureFragmentOrTab(){
			if (!GC.TM()){
				AppGlobal.getInstance().openJobTab(1);
			}
			else {
				onGoToDetailTab(R.id.job_tab_menu_signature);
			}
		}
		
		//Show job Custom fields
		public void openJobCustomFieldsFragmentOrTab(){
			if (!GC.TM()){
				AppGlobal.getInstance().openJobTab(2);
			}
			else {
				onGoToDetailTab(R.id.job_tab_menu_custom_fields);
			}
		}
		
		
		//Show job Notes
		public void openJoNotesFragmentOrTab(){
			if (!GC.TM()){
				AppGlobal.getInstance().openJobTab(3);
			}
			else {
				onGoToDetailTab(R.id.job_tab_menu_notes);
			}
		}
		
		
		//Show job Pics
		public void openJobPicsFragmentOrTab(){
			if (!GC.TM()){
				AppGlobal.getInstance().openJobTab(4);
			}
			else {
				onGoToDetailTab(R.id.job_tab_menu_pics);
			}
		}
		
		//IncJobDetail tabs listener for second pane of two pane layout
		public void onGoToDetailTab(int detailID){
			// Each branch is a separate if, and the menu ids are distinct, so at most one fragment
			// is created. An id that matches none of them leaves f null, and null is what reaches
			// showDetailFragment.
			Fragment f = null;
			
			if (detailID == R.id.job_tab_menu_client){
				SysLog.print("JobScreen=> open Tab Client");
				f = new FragmentJobClient();
			}
			if (detailID == R.id.job_tab_menu_detail){
				SysLog.print("JobScreen=> open Tab Detail");
				f = new FragmentJobDetail();
				
			}
			if (detailID == R.id.job_tab_menu_notes){
				SysLog.print("JobScreen=> open Tab Notes");
				f = new FragmentJobNotes();
			}
			if (detailID == R.id.job_tab_menu_pics){
				SysLog.print("JobScreen=> open Tab Pics");
				f = new FragmentJobPics();
			}
			if (detailID == R.id.job_tab_menu_sketch){
				SysLog.print("JobScreen=> open Tab Sketch");
				f = new FragmentJobSketch();
			}
			if (detailID == R.id.job_tab_menu_signature){
				SysLog.print("JobScreen=> open Tab Signature");
				f = new FragmentJobSignature();
			}
			if (detailID == R.id.job_tab_menu_custom_fields){
				SysLog.print("JobScreen=> open Tab Custom Fields");
				f = new FragmentJobCustomFields();
			}
			if (detailID == R.id.job_tab_menu_eq){
				SysLog.print("JobScreen=> open Tab Equipment");
				f = new FragmentEquipmentItemsList();
			}
			if (detailID == R.id.job_tab_menu_gendoc){
				SysLog.print("JobScreen=> open Tab Documents");
				f = new FragmentJobGenDoc();
			}
			
			if (detailID == R.id.job_tab_menu_to_do){
				SysLog.print("JobScreen=> open To-Do");
				f = new FragmentJobToDo();
		    }
			
			// Each call builds a new fragment instance, so opening the same tab twice never reuses
			// the previous fragment.
			AppGlobal.getInstance().showDetailFragment(f);
		}
		
		
	//Methods of Presenter
		@Override
		public void initializePresenter() {
			
		}

		public void setPresenter(JobPresenter presenter) {
			this.presenter = presenter;
		}
		
		public void initializePresenterAndGetJob() {	
			// GC is read again here because this can run before onCreate. presenter must already
			// be non-null through setPresenter, because the initializePresenter of this class does
			// nothing.
			GC = AppGlobal.getInstance().GC;			
			initializePresenter();
			presenter.restoreCurrentJob();	
		}
	
	
	@Override
	public void onResume() {
		super.onResume();
		// The order matters: saved state is restored before the refresh so that the refresh works
		// on the restored job, and only then does AppGlobal get this fragment and the presenter's
		// current state for the detail bar.
		presenter.onRestoreState();
		presenter.onRefresh();

		AppGlobal.getInstance().setFragmentJob(this);
		AppGlobal.getInstance().setDetailBarState(presenter.getInWhatState());
		
		// FragmentJobNotes is skipped for the job-notes check, while the entity-notes check runs
		// for every instance.
		if(!(this instanceof FragmentJobNotes))
		     AppGlobal.getInstance().checkJobNotesSaved(GC.lastJobNotesJob); //check view state of JobNotes,SessionNotes tab
		AppGlobal.getInstance().checkEntityNotesSaved(GC.lastEntityNote); //check view state of JobNotes,SessionNotes tab

		FirstTimeAfterResume = true;
	}

	@Override
	public void onPause() {
		super.onPause();
		
		//Save unsaved changes if not saved yet 
		presenter.onSaveState();
	}
	

	
	//JobScreen Methods!------------------------------------------------------------------------------
		@Override
		public void initAndSetUI() {
			l_job_list_top = (LinearLayout) findViewById(R.id.ll_job_top_bar);
			// The top bar is removed from the layout when GC.TM() is true, because the label is
			// then mirrored in AppGlobal's detail bar instead (see setTitleBarJobLabel).
			l_job_list_top.setVisibility(GC.TM()? View.GONE : View.VISIBLE);
			l_job_list_top.setBackgroundResource(R.drawable.top_bar_bg);
			
			tv_num = (TextView) findViewById(R.id.tv_job_number);
			pb_job = (ProgressBar) findViewById(R.id.pb_job_top);
			// INVISIBLE rather than GONE keeps the bar's space reserved, so showing the progress
			// later does not shift the other top-bar views.
			pb_job.setVisibility(View.INVISIBLE);
			bt_job_top_action = (Button) findViewById(R.id.bt_job_top_action);
		}

		@Override
		public void resetUI() {
			
			try {
				// IllegalStateException from the UI calls is swallowed, so a reset during a
				// lifecycle transition leaves the label as it was instead of crashing.
				tv_num.setText("");
				if (GC.TM()){
					AppGlobal.getInstance().setDetailBarLable("");
				}
			}
			catch (IllegalStateException e){};
		}
		
		@Override
		public void setJobData(com.bradetia.IServiceBridge.data.entity.Job j) {
			// A null job means the presenter has nothing to show, so the screen closes; closeSelf
			// only finishes the activity when GC.TM() is false.
			if (j == null){
				closeSelf();
				return;
			}
			setTitleBarJobLabel(tv_num, j, GC);
			
			//Check past due
			_isCustomerPastDue = false;
			// The lookup runs only on the SB360 backend, for jobs that have a customer id, and
			// when the past-due policy is not 2. These are the same conditions confirmSubmitJob
			// checks again before it uses the flag.
			if (GC.IsBackendSB360() && j.getCustomerID() != 0 && GC.getPastDuePolicy() != 2) {
				try {
					// Any exception during the database read is swallowed and leaves the flag
					// false, so a failed lookup lets submission proceed without the past-due
					// dialog.
					CeoCustomer customer = GC.getDBHelper().dbService()
							.getEntityDB(CeoCustomer.getSelectSql(j.getCustomerID()), CeoCustomer.class);
					if (customer != null && customer.isPastDue()) {
						_isCustomerPastDue = true;
					}
				} catch (Exception e) {}
			}
		}
		
	        public static void setTitleBarJobLabel(TextView j_tv_num, Job j, GlobalController GC) {
	        	// Delegates with an empty preText, which leaves the label without the " - "
	        	// suffix.
	        	setTitleBarJobLabel(j_tv_num, j, GC, "");
	        }
	        
	        public static void setTitleBarJobLabel(TextView j_tv_num, Job j, GlobalController GC, String preText) {
	            if (j == null) {
	                // With no job the label shows only preText, and when GC.TM() is true the
	                // detail bar copies the text back from the TextView so that both show the same
	                // string.
	                j_tv_num.setText(preText);
	                if (GC.TM()) {
	                    AppGlobal.getInstance().setDetailBarLable(j_tv_num.getText().toString());
	                }
	                
	                return;
	            }
	            
	            try {
	            	// Both static overloads take the TextView and GC as arguments instead of using
	            	// instance fields, so other screens can call them with their own label view.
	            	String modeDesc = "";
	            	// The "New" wording is used only for a created job while JobPresenter reports
	            	// the new-job flow. For example, an unsaved regular job with batch id 0 shows
	            	// "New Job (Not Saved)".
	            	if (j.isCreated() && JobPresenter.FromNewJobCame(GC)) {
	            		modeDesc = j.notSavedYet ? " (Not Saved)" : "";
	        			modeDesc += j.isSubmited() ? " (Submited)" : ""; 
	        			
	        			// A positive job id replaces the whole suffix, so "(Not Saved)" and
	        			// "(Submited)" disappear. Job id 42 with number text 1001 gives "New Job:
	        			// 1001", and whitespace-only number text gets a space instead of ": ".
	        			if (j.getJobID()>0) {
	        				modeDesc = (StringUtilis.strIsEmptyOrWhiteSpace(j.getJobNumText())? " ":": ") + j.getJobNumText();
	        			}

	        			if (j.isRegular()) {
	        				// A positive batch id switches the noun from Job to Visit. The
	        				// estimate branch below sets its own label, and because it comes
	        				// second it wins over this one if isRegular and isEstimate were ever
	        				// both true.
	        				String srt = (j.getBatchJobID() > 0 )?" Visit":"Job";
	        				
	        				j_tv_num.setText("New " + srt + modeDesc);
	        				if (GC.TM()) {
	        					AppGlobal.getInstance().setDetailBarLable("New " + srt + modeDesc);
	        				}
	        			}
	        			
	        			if (j.isEstimate()) {
	        				if (j.getJobID()>0) {
	        					// Estimates take their number from getEstimateNr instead of
	        					// getJobNumText, so "New Estimate: " plus the estimate number
	        					// appears once the estimate has a positive id.
	        					modeDesc = (StringUtilis.strIsEmptyOrWhiteSpace(j.getEstimateNr())?" ":": ") + j.getEstimateNr();
	        				}
	        				
	        				j_tv_num.setText("New Estimate" + modeDesc);
	                        if (GC.TM()) {
	                            AppGlobal.getInstance().setDetailBarLable("New Estimate" + modeDesc);
	                        }
	        			}
	            	} else {
	            		if (j.isRegular()) {
	                        // The existing job label is built the same way. Number text 1001 gives
	                        // "Job: 1001", and the detail bar gets the same string when GC.TM() is
	                        // true.
	                        j_tv_num.setText("Job" + (StringUtilis.strIsEmptyOrWhiteSpace(j.getJobNumText())? " ":": ") + j.getJobNumText()); 
	                        if (GC.TM()) {
	                            AppGlobal.getInstance().setDetailBarLable("Job" + (StringUtilis.strIsEmptyOrWhiteSpace(j.getJobNumText())? " ":": ") + j.getJobNumText());
	                        }
	                    }
	                    
	                    if (j.isEstimate()) {
	                        j_tv_num.setText("Estimate" + (StringUtilis.strIsEmptyOrWhiteSpace(j.getEstimateNr())? " ":": ") + j.getEstimateNr());
	                        if (GC.TM()) {
	                            AppGlobal.getInstance().setDetailBarLable("Estimate" + (StringUtilis.strIsEmptyOrWhiteSpace(j.getEstimateNr())? " ":": ") + j.getEstimateNr());
	                        }
	                    }
	            	}
	                
	                
	                // A non-blank preText is appended after the type-specific label. For example,
	                // "Job: 1001" with preText "Notes" becomes "Job: 1001 - Notes", and the detail
	                // bar is refreshed from the TextView so that it matches.
	                if(!StringUtilis.strIsEmptyOrWhiteSpace(preText)) {
	                	j_tv_num.setText(j_tv_num.getText().toString() + " - " + preText);
	                	 if (GC.TM()) {
	                         AppGlobal.getInstance().setDetailBarLable(j_tv_num.getText().toString());
	                     }
	                }
	            	
	            } catch (IllegalStateException e) {}

	        }

		@Override
		public void closeSelf() {
			// Detached fragments have no activity to finish, so the method returns early; with
			// GC.TM() true nothing is finished either.
			if(getActivity()==null) return;
			
			if (!GC.TM()){
				getActivity().finish();
			}
		}
		
	@Override
	public void showProgress() {
		try {
			if (pb_job!= null){
				pb_job.setVisibility(View.VISIBLE);
			}
		} catch (IllegalStateException e) {};
	}

	@Override
	public void hideProgress() {
		try {
			if (pb_job != null){
				pb_job.setVisibility(View.INVISIBLE);
			}
		} catch (IllegalStateException e) {};
	}

	@Override
	public void showOffline() {
		
	}
	

	//Common JobScreen methods
	
	@Override
	public void setTitleStatusArrows(Job j) {
		// A null job is treated as sub-status 0, which sets none of the four flags.
		long subStId = (j == null ? 0: j.getSubStatusID());
		
		js_Assigned = false;
		js_inProgress = false;
		js_Suspended = false;
		js_Closed = false;
		
		// Sub-status ids map as 1 to assigned, 4 to in progress, 3 to closed and 2 to suspended.
		// Any other value leaves all four flags false because they were cleared just above.
		if (subStId == 1){
			js_Assigned = true;
		}
		else if (subStId == 4){
			js_inProgress = true;
		}
		else if (subStId == 3){
			js_Closed = true;
		}
		else if (subStId == 2){
			js_Suspended = true;
		}
		
		
		
	}
	
	@Override
	public void setJobEditable(boolean editable) {
		// Only the flag is stored; no view is enabled or disabled by this method.
		jobEditable = editable;
	}

	@Override
	public void doCurrentRefresh() {
		// Asks the presenter to refresh again, which is the same call onResume makes after
		// restoring state.
		presenter.onRefresh();
	}

	
	@Override
	public void showCLCProgress() {
	}

	@Override
	public void hideCLCProgress() {
	}
	
	@Override
	public void confirmCLCRefresh() {
	}
	
	@Override
	public void confirmSubmitWonLostEstimate() {
	}
	//----------------------------------

	//Dialogs-------------------------------------------------------------------------------------
	 //Buttons
		@Override
		public void setJobStatusButtons(int button1Label, boolean button1Visible,
				int button2Label, boolean button2Visible, 
				int button3Label, boolean button3Visible) {
			// Stores the three label and visibility pairs exactly as the presenter passes them;
			// this method creates no buttons.
			this.button1Label = button1Label;
			this.button2Label = button2Label;
			this.button3Label = button3Label;
			
			this.button1Visible = button1Visible;
			this.button2Visible = button2Visible;
			this.button3Visible = button3Visible;
		}
	
	//Special job function
		
		public void setJobSpecFuncVisible(boolean newTaskBut, boolean jobFormsBut, boolean jobKB, boolean jobAttachments){
			// Stores which special job functions may be shown; this method changes no view.
			this.newTaskBut = newTaskBut;
			this.jobFormsBut = jobFormsBut;
			this.jobKB = jobKB;
			this.jobAttachments = jobAttachments;
		}
		
		protected void onCLCSelect(){
			// Opens the customer list in the detail pane, then clears the job fragment registered
			// with AppGlobal and switches the detail bar to the customer-selection state.
			FragmentJobCustomerList fjcl = new FragmentJobCustomerList();
			AppGlobal.getInstance().showDetailFragment(fjcl);
			
			AppGlobal.getInstance().setFragmentJob(null);
			AppGlobal.getInstance().setDetailBarState(GlobalController.STATE_JOB_SELECT_CUSTOMER);
		}
		
		public void onSuspensionReasonCancel() {
			
		}
		
		
		//--------------------------------
		public void confirmStatusButton(final int buttonNr, Job j){
			// Building an AlertDialog needs the activity as its context, so a detached fragment
			// shows nothing and the presenter gets no answer. Every dialog method below that
			// starts with this check shares the same behaviour.
			if(getActivity()==null) return;

			// The message depends on the backend (status wording for SB360, sub-status wording
			// otherwise) and on whether the job is an estimate; j must be non-null because
			// isEstimate is called on it.
			String sMessage = getString( GC.IsBackendSB360()?R.string.str_confirm_change_job_status:R.string.str_confirm_change_job_substatus);
			if (j.isEstimate()) {
				sMessage = getString( GC.IsBackendSB360()?R.string.str_confirm_change_estimate_status:R.string.str_confirm_change_estimate_substatus);
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage(sMessage)
		       .setTitle(getString( R.string.str_confirm_change_job_substatus_title))
		       .setCancelable(false)
		       .setPositiveButton(getString( R.string.dlg_yes) , new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   // Yes forwards only the button number. No cancels the dialog and reports
		        	   // nothing, so the presenter keeps its current status.
		        	   presenter.onConfirmedStatusButton(buttonNr);
		           }
		       })
		       .setNegativeButton(getString( R.string.dlg_no), new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		                dialog.cancel();
		           }
		       });
			AlertDialog alert = builder.create();
			alert.show();
		}
	
		@Override
		public void askResetTime(final int buttonNr) {
			SysLog.print("DIALOG: askResetTime.");
			if(getActivity()==null) return;
			
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage(getString( R.string.str_confirm_reset_time))
		       .setTitle(getString( R.string.str_confirm_reset_time_title))
		       .setCancelable(false)
		       .setPositiveButton("Reset duration" , new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		           	   SysLog.print("DIALOG: askResetTime. Reset duration pressed");
		        	   // Reset duration answers with code 2 and Continue logging with code 1, and
		        	   // the dialog cannot be dismissed without choosing one.
		        	   presenter.onConfirmedStatusButton(buttonNr, 2);
		           }
		       })
		       .setNegativeButton("Continue logging", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		           	   SysLog.print("DIALOG: askResetTime. Continue logging pressed");
		        	   presenter.onConfirmedStatusButton(buttonNr, 1);
		           }
		       });
			AlertDialog alert = builder.create();
			alert.show();		
		}
		
		@Override
		public void confirmNoPayment(final int buttonNr) {
			SysLog.print("DIALOG: confirmNoPayment.");
			if(getActivity()==null) return;
			
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage(getString( R.string.str_confirm_job_no_payment))
		       .setTitle(getString( R.string.str_confirm_job_no_payment_title))
		       .setCancelable(false)
		       .setPositiveButton(getString( R.string.dlg_yes) , new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		           	   SysLog.print("DIALOG: confirmNoPayment. yes pressed");
		           	   // Yes answers with code 3 and No with code 4 for the same button number.
		           	   presenter.onConfirmedStatusButton(buttonNr, 3);
		           }
		       })
		       .setNegativeButton(getString( R.string.dlg_no), new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		           	   SysLog.print("DIALOG: confirmNoPayment. no pressed");
					   presenter.onConfirmedStatusButton(buttonNr, 4);
		           }
		       });
			AlertDialog alert = builder.create();
			alert.show();
		}
		
		@Override
		public void confirmNoSignature(final int buttonNr) {
			SysLog.print("DIALOG: confirmNoSignature.");
			if(getActivity()==null) return;
			
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage(getString( R.string.str_confirm_job_no_signature))
		       .setTitle(getString( R.string.str_confirm_job_no_signature_title))
		       .setCancelable(false)
		       .setPositiveButton(getString( R.string.dlg_yes) , new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		           	   SysLog.print("DIALOG: confirmNoSignature. yes pressed");
		        	   // Yes answers with code 5 and No with code 6 for the same button number.
		        	   presenter.onConfirmedStatusButton(buttonNr, 5);
		           }
		       })
		       .setNegativeButton(getString( R.string.dlg_no), new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		           	   SysLog.print("DIALOG: confirmNoSignature. no pressed");
					   presenter.onConfirmedStatusButton(buttonNr, 6);
		           }
		       });
			AlertDialog alert = builder.create();
			alert.show();
			
		}
		@Override
		public void confirmNoExtraFields(final int buttonNr) {
			SysLog.print("DIALOG: confirmNoExtraFields. buttonNr=" + buttonNr);
			if(getActivity()==null) return;
			
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage(getString( R.string.str_alert_custom_fields))
		       .setTitle(getString( R.string.str_alert_custom_fields_title))
		       .setCancelable(false)
		       .setPositiveButton(getString( R.string.dlg_yes) , new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   SysLog.print("DIALOG: confirmNoExtraFields. yes pressed");
		        	   // Yes answers with code 11 and No with code 12 for the same button number.
		        	   presenter.onConfirmedStatusButton(buttonNr, 11);
		           }
		       })
		       .setNegativeButton(getString( R.string.dlg_no), new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   SysLog.print("DIALOG: confirmNoExtraFields. no pressed");
		        	   presenter.onConfirmedStatusButton(buttonNr, 12);
		           }
		       });
			AlertDialog alert = builder.create();
			alert.show();
		}

		@Override
		public void confirmEmptyCustomFieldX(final int buttonNr, String cf_aler, final int yes, final int no) {
			SysLog.print("DIALOG: confirmEmptyCustomFieldX. buttonNr=" + buttonNr);
			if(getActivity()==null) return;
			
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage(cf_aler).setTitle("Reminder")
		       .setCancelable(false)
		       .setPositiveButton(getString( R.string.dlg_yes) , new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   SysLog.print("DIALOG: confirmNoExtraFields. yes pressed");
		        	   presenter.onConfirmedStatusButton(buttonNr, yes);
		           }
		       })
		       .setNegativeButton(getString( R.string.dlg_no), new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   SysLog.print("DIALOG: confirmNoExtraFields. no pressed");
		        	   presenter.onConfirmedStatusButton(buttonNr, no);
		           }
		       });
			AlertDialog alert = builder.create();
			alert.show();
		}

		@Override
		public void confirmNoPicsBefore(final int buttonNr) {
			SysLog.print("DIALOG: confirmNoPicsBefore. buttonNr=" + buttonNr);
			if(getActivity()==null) return;
			
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage("\"Before\" photos are missing. Capture photos?")
		       .setTitle("Attention")
		       .setCancelable(false)
		       .setPositiveButton(getString( R.string.dlg_yes) , new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   SysLog.print("DIALOG: confirmNoPicsBefore. yes pressed");
		        	   // Here Yes sends 14 and No sends 13, the higher code going to Yes, and
		        	   // confirmNoPicsAfter follows the same order with 16 and 15.
		        	   presenter.onConfirmedStatusButton(buttonNr, 14);
		           }
		       })
		       .setNegativeButton(getString( R.string.dlg_no), new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   SysLog.print("DIALOG: confirmNoPicsBefore. no pressed");
		        	   presenter.onConfirmedStatusButton(buttonNr, 13);
		           }
		       });
			AlertDialog alert = builder.create();
			alert.show();
		}
		
		@Override
		public void confirmNoPicsAfter(final int buttonNr) {
			SysLog.print("DIALOG: confirmNoPicsBefore. buttonNr=" + buttonNr);
			if(getActivity()==null) return;
			
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage("\"After\" photos are missing. Capture photos?")
		       .setTitle("Attention")
		       .setCancelable(false)
		       .setPositiveButton(getString( R.string.dlg_yes) , new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   SysLog.print("DIALOG: confirmNoPicsAfter. yes pressed");
		        	   presenter.onConfirmedStatusButton(buttonNr, 16);
		           }
		       })
		       .setNegativeButton(getString( R.string.dlg_no), new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   SysLog.print("DIALOG: confirmNoPicsAfter. no pressed");
					   presenter.onConfirmedStatusButton(buttonNr, 15);
		           }
		       });
			AlertDialog alert = builder.create();
			alert.show();
		}
		
		@Override
		public void confirmNoDetails(final int buttonNr) {
			SysLog.print("DIALOG: confirmNoDetails. buttonNr=" + buttonNr);
			if(getActivity()==null) return;
			
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage("Did you update quantities of used products and services?")
		       .setTitle("Attention")
		       .setCancelable(false)
		       .setPositiveButton(getString( R.string.dlg_yes) , new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   SysLog.print("DIALOG: confirmNoDetails. yes pressed");
		        	   // Yes answers with code 17 and No with code 18 for the same button number.
		        	   presenter.onConfirmedStatusButton(buttonNr, 17);
		           }
		       })
		       .setNegativeButton(getString( R.string.dlg_no), new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   SysLog.print("DIALOG: confirmNoDetails. no pressed");
		        	   presenter.onConfirmedStatusButton(buttonNr, 18);
		           }
		       });
			AlertDialog alert = builder.create();
			alert.show();
		}
	
		@Override
		public void askClientEmail(final int buttonNr) {
			SysLog.print("DIALOG: askClientEmail. buttonNr=" + buttonNr);
			if(getActivity()==null) return;
			
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			// The EditText is created in code and passed to setView, so the dialog shows a single
			// input line under the message.
			final EditText input = new EditText(getActivity());
			
			builder.setTitle(getString(R.string.str_confirm_enter_email_title))
		       .setMessage(getString(R.string.str_confirm_enter_email)).setView(input)
		       .setPositiveButton(getString( R.string.dlg_ok) , new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   String email = input.getText().toString();
		        	   SysLog.print("DIALOG: askClientEmail. email entered:" + email);
		        	   
		        	   // Empty input and input that fails the backend-specific email check both
		        	   // send code 8 along with the typed text; only a valid address sends code 7.
		        	   if(StringUtilis.strIsEmpty(email)){
		        		   SysLog.print("DIALOG: askClientEmail. email empty. A_CLOSE_EMAIL_NOT_PROVIDED");
		        		   presenter.onConfirmedStatusButton(buttonNr, 8, email);
		        	   }
		        	   else if (StringHelper.isEmailAddress(email, GC.IsBackendSB360() ? StateFragment.Backend.SB360 :StateFragment.Backend.CEO)) {
		        		   SysLog.print("DIALOG: askClientEmail. email valid. ok. A_CLOSE_EMAIL_PROVIDED");
		        		   presenter.onConfirmedStatusButton(buttonNr, 7, email);
		        	   }
		        	   else {
		        		   SysLog.print("DIALOG: askClientEmail. email not valid. A_CLOSE_EMAIL_NOT_PROVIDED");
		        		   presenter.onConfirmedStatusButton(buttonNr, 8, email);
		        	   }
		           }
		       });
			
			
			// The builder never calls setCancelable(false) and has no negative button, so leaving
			// the dialog with Back sends no code to the presenter.
			final AlertDialog alert = builder.create();
			input.setFocusable(true);
			
			input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

			// The dialog window forces the soft keyboard open while the field has focus and hidden
			// when it loses focus. alert is created first so that the listener can reach its
			// window.
			input.setOnFocusChangeListener(new OnFocusChangeListener() {
				
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus) {
			            alert.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			       
			        } else {
			            alert.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN); 
			        }
				}
			});
			alert.show();
		}
		
		
		@Override
		public void showContactsSelector(final int buttonNr, 
				Vector contactList) {
			SysLog.print("DIALOG: showContactsSelector. buttonNr=" + buttonNr);
			if(getActivity()==null) return;
			
			final AlertDialog.Builder dlg  = new AlertDialog.Builder(getActivity());
			View v = getActivity().getLayoutInflater().inflate(R.layout.wo_select_contacts, null);

			View lastInvalidEmail = null;
			
			final LinearLayout ll_place;
			ll_place = (LinearLayout) v.findViewById(R.id.ll_place_for_contacts);
			// Vector.clone is shallow: the LocationContact objects are shared with the caller, so
			// the field updates made by Send are visible in the caller's list as well.
			final Vector jobContacts = (Vector) contactList.clone();
			ll_place.removeAllViews();
			
			for(int i = 0; i < jobContacts.size(); i++){
				//add obj in list
				View contact = getActivity().getLayoutInflater().inflate(R.layout.wo_email_contact, null);
				
				LocationContact c = (LocationContact) jobContacts.elementAt(i);
				
				// Each row and its checkbox carry the tag CONTACT_TAG_ plus the contact id, which
				// the click handlers use to find the row again. Two contacts with the same id
				// would resolve to the first such row.
				contact.setTag("CONTACT_TAG_" + c.getContactID());
				final CheckBox chk = (CheckBox) contact.findViewById(R.id.chk_contact_selected);
				TextView tvCont = (TextView) contact.findViewById(R.id.tv_contact_name);
				final TextView tvInvalidEmail = (TextView) contact.findViewById(R.id.tv_invalid);
				
				final EditText et_contact_emaill = (EditText) contact.findViewById(R.id.et_contact_emaill);
				
				// On the first showing, parsedAlready is still false and the first contact is
				// pre-checked; after a Send pass, only contacts whose selected flag was saved come
				// back checked.
				chk.setChecked( (!c.parsedAlready && i == 0) || ((LocationContact) jobContacts.elementAt(i)).selected); 
				chk.setSelected(i==0);
				chk.setTag("CONTACT_TAG_" + c.getContactID());
				chk.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						
						try {
							// A click enables or disables the email field of the same row, so only
							// checked contacts have editable addresses.
							CheckBox c = (CheckBox) v;
							View cContact = ll_place.findViewWithTag(c.getTag());
							EditText cEmail = (EditText) cContact.findViewById(R.id.et_contact_emaill);
							cEmail.setEnabled(c.isChecked());
							
						} catch (Exception e) {
							SysLog.print("FragmentJob. Error in WO contact email selector checkbox: " + e.getMessage());
						}
					}
				});
				
				tvCont.setText(c.getContactName());
				et_contact_emaill.setText(c.getEmail());
				et_contact_emaill.setEnabled(chk.isChecked());
				tvInvalidEmail.setVisibility(View.GONE);
				// A checked contact whose address fails validation shows its invalid marker. The
				// first such field is remembered so that it alone gets the keyboard focus
				// listener.
				if (chk.isChecked()&& !StringHelper.isEmailAddress(c.getEmail(), 
						GC.IsBackendSB360() ? StateFragment.Backend.SB360 : StateFragment.Backend.CEO)) {
					tvInvalidEmail.setVisibility(View.VISIBLE);
					if (lastInvalidEmail == null)
						lastInvalidEmail = et_contact_emaill;
				}
				

				ll_place.addView(contact, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			}
			
			dlg.setTitle(getString(R.string.str_confirm_multiple_wo_contacts_title)).setMessage(getString(R.string.str_confirm_multiple_wo_contacts)).setCancelable(false)
			.setView(v)
			.setPositiveButton("Send", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					boolean showAgain = false;
					String prevEmail = "";
					// Every row is read back into its contact: the typed email, the checked state,
					// and update set only when a checked contact's email differs from iniEmail.
					// parsedAlready is then set so that the first-row default is not applied
					// again.
					for(int x = 0; x < jobContacts.size(); x++){
						LocationContact c = (LocationContact) jobContacts.elementAt(x);
						View cContact = ll_place.findViewWithTag("CONTACT_TAG_" + c.getContactID());
			        	CheckBox chk = (CheckBox) cContact.findViewById(R.id.chk_contact_selected);
			        	EditText et_contact_emaill = (EditText) cContact.findViewById(R.id.et_contact_emaill);
			        	
			        	c.setEmail(et_contact_emaill.getText().toString());
			        	
			        	c.selected = chk.isChecked();
			        	c.update = c.selected && !StringUtilis.strEqual(c.iniEmail, c.getEmail());
			        	c.parsedAlready = true;
			        	//just check valid emails
			        	if (c.selected&&((!StringHelper.isEmailAddress(c.getEmail(), GC.IsBackendSB360() ? StateFragment.Backend.SB360 : StateFragment.Backend.CEO)))
			        			&&!showAgain){
			        		prevEmail = c.getContactName();
			        		showAgain = true;
			        	}
					}
					
					//Show again on Invalid email
					if (showAgain){
						SysLog.print("DIALOG: showContactsSelector. Send pressed. Found invalid email: " + prevEmail);
						// The selector is rebuilt from the same edited contacts, so the user sees
						// their changes and the invalid markers. The presenter hears nothing until
						// every checked address validates or Cancel is pressed.
						showContactsSelector(buttonNr, jobContacts);
						
						dialog.dismiss();
					}
					else {
						SysLog.print("DIALOG: showContactsSelector. Submit pressed. All emails valid.");
						// When every checked address is valid, the presenter gets code 7 with an
						// empty email and the contact list carrying the selected and update flags.
						presenter.onConfirmedStatusButton(buttonNr, 7, "", jobContacts);
					}
				}
			})
			.setNegativeButton(getString( R.string.dlg_cancel), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					SysLog.print("DIALOG: showContactsSelector. Cancel pressed");
					// Cancel still reports code 7 with an empty email but without the contact
					// list, so the presenter gets no selection.
					presenter.onConfirmedStatusButton(buttonNr, 7, "");
				}
			})
			;
			
	        final AlertDialog alert = dlg.create();
	        
	        // The keyboard behaviour is attached only to the first invalid field, so focusing that
	        // field raises the keyboard and leaving it hides it.
	        if (lastInvalidEmail != null) {
	        	EditText ettt = (EditText) lastInvalidEmail;
	        	ettt.setFocusable(true);
	        	ettt.setOnFocusChangeListener(new OnFocusChangeListener() {
					
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						if (hasFocus) {
				            alert.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				       
				        } else {
				            alert.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN); 
				        }
					}
				});
	        }
			alert.show();
			
		}
	
		@Override
		public void askIfSendWorkPrder(final int buttonNr, Job job) {
			SysLog.print("DIALOG: askIfSendWorkPrder.");
			if(getActivity()==null) return;

			String sMessage = getString( R.string.str_confirm_send_work_order);
			String sTitle =  	 getString( R.string.str_confirm_send_work_order_title);
			
			// The message and title switch to the estimate wording for estimates. Yes sends code 9
			// and No sends code 10.
			if (job.isEstimate()) {
				sMessage = getString( R.string.str_confirm_send_estimate);
				sTitle = getString( R.string.str_confirm_send_estimate_title);
			}
			
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage(sMessage).setTitle(sTitle).setCancelable(false)
		       .setPositiveButton(getString( R.string.dlg_yes), new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   SysLog.print("DIALOG: askIfSendWorkPrder. Yes pressed.");
		               presenter.onConfirmedStatusButton(buttonNr, 9);
		           }
		       })
		       .setNegativeButton(getString( R.string.dlg_no), new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		               SysLog.print("DIALOG: askIfSendWorkPrder. No pressed.");
		        	   presenter.onConfirmedStatusButton(buttonNr, 10);
		           }
		       });
			AlertDialog alert = builder.create();
			alert.show();
		
		}
		
		@Override
		public void askIfUpdateHourlyServices(final int buttonNr, Job job) {
			SysLog.print("DIALOG: askIfUpdateHourlyServices.");
			if(getActivity()==null) return;

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage("All hourly services will be updated to reflect recorded Man-hours/Duration for this job.").setCancelable(false)
					.setTitle("Attention")
					.setPositiveButton("Update", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							SysLog.print("DIALOG: askIfUpdateHourlyServices. Yes pressed.");
							// Update sends code 23 and Cancel sends code 24 for the same button
							// number.
							presenter.onConfirmedStatusButton(buttonNr, 23);
						}
					})
					.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							SysLog.print("DIALOG: askIfUpdateHourlyServices. No pressed.");
							presenter.onConfirmedStatusButton(buttonNr, 24);
						}
					});
			AlertDialog alert = builder.create();
			alert.show();
		}
		
		
		@Override
		public void showJobCFArrivalReminder(final int buttonNr, final String message) {
			SysLog.print("DIALOG: askIfSendWorkPrder.");
			if(getActivity()==null) return;
			
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage(message).setTitle("Reminder").setCancelable(false)
		       .setPositiveButton(getString( R.string.dlg_ok),new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   SysLog.print("DIALOG: showJobCFArrivalReminder. OK pressed.");
		        	   // The only button sends code 99, and because setCancelable(false) is set,
		        	   // the presenter always receives that code once the dialog is shown.
		        	   presenter.onConfirmedStatusButton(buttonNr, 99);
		           }
		       });
			
			AlertDialog alert = builder.create();
			alert.show();
		}
		
		public void showNoExternalStorage() {
			if(getActivity()==null) return;
			
			CharSequence text =  "External storage for image data is not available or readonly. Action canceled.";
			// A long toast, while showToast below uses the short duration; both skip silently when
			// the fragment is detached.
			Toast toast = Toast.makeText(getActivity(), text, Toast.LENGTH_LONG);
			toast.show();
		}
		
		public void showToast(String text){
			if(getActivity()==null) return;
			
			Toast toast = Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT);
			toast.show();
		}
		

		@Override
		public void confirmSubmitJob(Job job, boolean allowUserAssign, boolean showAssignOptions) {
			// The past-due dialog stands in front of submission only on SB360, with the flag from
			// setJobData set and the policy not 2. It applies to any non-estimate, to an estimate
			// not in edit mode, or to one in won/lost mode.
			if (_isCustomerPastDue && GC.IsBackendSB360() && GC.getPastDuePolicy() != 2
					&& (!job.isEstimate() || !job.inEstimateEditMode || job.wonLostMode)) {
				// The submission is wrapped in a lambda so that showPastDueDialog can run it
				// later, or never if the policy refuses.
				showPastDueDialog(()-> postCheckConfirmSubmitJob(job, allowUserAssign, showAssignOptions));
				return;
			}
			postCheckConfirmSubmitJob(job,allowUserAssign,showAssignOptions);
		}

		private void postCheckConfirmSubmitJob(Job job, boolean allowUserAssign, boolean showAssignOptions) {
			SysLog.print("DIALOG: confirmSubmitJob");
			if(getActivity()==null) return;
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			LayoutInflater inflater = getActivity().getLayoutInflater();

			View view = inflater.inflate(R.layout.dialog_job_submit, null, false);

			builder.setView(view);

			String title = "";
			String text = "";
			// options and optionActions are parallel lists: the label at index i in the list view
			// runs the action at the same index. Every add below must keep both lists in step.
			List<String> options = new ArrayList<>();
			List<Runnable> optionActions = new ArrayList<>();

			//Whether to offer "Assign to" options for supervisor teams
			boolean autoSubmitToSuper = false;

			// A new regular job (negative id) offers, when assign options are shown, first Assign
			// to me if the user may assign, then Submit for Review. For example, with both flags
			// true, row 0 sends (true, false) and row 1 sends (false, false).
			if (job.isRegular() && job.getJobID() < 0) {
				title = getString(R.string.str_confirm_submit_job_title);

				if (showAssignOptions) {
					if (allowUserAssign) { 
						text = getString(R.string.str_confirm_submit_job_assign) + "\n\n" + getString(R.string.str_confirm_submit_job_send_to_office); 
						options.add(getString(R.string.str_confirm_submit_job_option_assign));
						optionActions.add(new Runnable() {
							
							@Override
							public void run() {
								SysLog.print("DIALOG: JOB confirmSubmitJob. <Assign to me> pressed.");
								presenter.onConfirmedSubmitJob(true, false);
							}
						});
					}
					else {
						text = getString(R.string.str_confirm_submit_job_send_to_office);
						SysLog.print("DIALOG: JOB confirmSubmitJob. <Assign to me> option not showed. Device assigned to empl.");
					}

					options.add(getString(R.string.str_confirm_submit_job_option_review));
					optionActions.add(new Runnable() {
						
						@Override
						public void run() {
							SysLog.print("DIALOG: JOB confirmSubmitJob. <Submit for Review> pressed.");
							presenter.onConfirmedSubmitJob(false, false);
						}
					});
				}
				else {
					text = getString(R.string.str_confirm_submit_job_just);
					options.add(getString(R.string.str_submit));
					optionActions.add(new Runnable() {
						
						@Override
						public void run() {
							SysLog.print("DIALOG: JOB confirmSubmitJob. <Submit> pressed.");
							presenter.onConfirmedSubmitJob(false, false);
						}
					});
				}

				// Team rows are added for a new regular job only on SB360 with the supervisor role
				// enabled.
				autoSubmitToSuper = GC.IsBackendSB360() && GC.SupervisorRoleEnabled();
			}
			else if (job.isEstimate()&&(job.getJobID() < 0 || job.inEstimateEditMode)) {
				// The schema service is fetched once here and captured by the option actions. Rule
				// set 1 decides the email prompt for Assign to Me, and rule set 5 decides it for
				// office or plain submit.
				EstimateSchemaService estimateSchemaService = CoreApplication.get().requestService(EstimateSchemaService.class);
				title = job.getJobID() < 0 ? getString(R.string.str_confirm_submit_job_est_title_new) : getString(R.string.str_confirm_submit_job_est_title_edit);

				if (showAssignOptions) {
					if (allowUserAssign) {
						text = getString(R.string.str_confirm_submit_job_est_assign) + "\n\n" + getString(R.string.str_confirm_submit_job_est_send_to_office); 
						options.add(getString(R.string.str_confirm_submit_job_est_option_assing));
						optionActions.add(new Runnable() {
							
							@Override
							public void run() {
								SysLog.print("DIALOG: EST confirmSubmitJob. <Assign to Me> pressed.");
								// CEO always asks about emailing the estimate; SB360 asks only
								// when the rule set allows customer email, otherwise the
								// submission goes straight to the presenter with no email.
								if(GC.IsBackendServiceCEO() ||
										(GC.IsBackendSB360() && estimateSchemaService.getRuleSetByStatus(1).isCustomerEmailAllowed())) {
									showSendEstimateDialog(true);
								} else {
								presenter.onConfirmedSubmitJob(true, false);
								}
							
							}
						});
					}
					else {
						text = getString(R.string.str_confirm_submit_job_est_send_to_office);
						SysLog.print("DIALOG: JOB confirmSubmitJob. <Assign to Me> option not showed. Device assigned to empl Or not AllowAssignTeamsSalesRep");
					}

					options.add(getString(R.string.str_confirm_submit_job_est_option_office));
					optionActions.add(new Runnable() {
						
						@Override
						public void run() {
							SysLog.print("DIALOG: EST confirmSubmitJob. <Send to Office> pressed.");
							if(GC.IsBackendServiceCEO() ||
									(GC.IsBackendSB360() && estimateSchemaService.getRuleSetByStatus(5).isCustomerEmailAllowed())) {
								showSendEstimateDialog(false);
							} else {
								presenter.onConfirmedSubmitJob(false, false);
							}
							
						}
					});
				}
				else {
					text = getString(R.string.str_confirm_submit_job_est_just_new);
					options.add(getString(R.string.str_submit));
					optionActions.add(new Runnable() {
						
						@Override
						public void run() {
							SysLog.print("DIALOG: EST confirmSubmitJob. <Submit> pressed.");
							if(GC.IsBackendServiceCEO() ||
									(GC.IsBackendSB360() && estimateSchemaService.getRuleSetByStatus(5).isCustomerEmailAllowed())) {
								showSendEstimateDialog(false);
							} else {
							presenter.onConfirmedSubmitJob(false, false);
							}
						}
					});
				}

				// For estimates, team rows appear only when the estimate is new, not when an
				// existing one is edited.
				autoSubmitToSuper = GC.IsBackendSB360() && GC.SupervisorRoleEnabled() && job.getJobID() < 0;
			}
			else {
				// Any other job gets no option rows. An existing job in supervisor or sales-rep
				// edit mode gets a positive Submit button that assigns. Otherwise title and text
				// stay empty and only Cancel remains.
				if ((job.getJobID() > 0) && (job.inSupervisorEditMode || job.inSalesRepNormalEditMode)) {
					text = getString(R.string.str_confirm_submit_job_supervisor_salesrep);
					title = getString(R.string.str_confirm_submit_job_supervisor_salesrep_title);
					builder.setPositiveButton(getString(R.string.str_submit), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							SysLog.print("DIALOG: JOB confirmSubmitJob supervisor/salesrep. Yes pressed.");
							presenter.onConfirmedSubmitJob(true, false);
						}
					});
				}
				autoSubmitToSuper = false;
			}

			builder.setTitle(title);
			((TextView) view.findViewById(R.id.job_submit_dialog_message_text)).setText(text);
			ListView choiceListView = (ListView) view.findViewById(R.id.job_submit_dialog_choice_list);
			// The adapter reads options when the list lays out, after show, so the team rows
			// appended below still appear; each row inflates a new view with black text.
			choiceListView.setAdapter(new BaseAdapter() {
				@Override
				public View getView(int i, View view, ViewGroup viewGroup) {
					View choiceView = getActivity().getLayoutInflater().inflate(android.R.layout.simple_list_item_1, viewGroup, false);
					TextView choiceTextView = (TextView) choiceView.findViewById(android.R.id.text1);
					choiceTextView.setTextColor(Color.BLACK);
					choiceTextView.setText(options.get(i));
					return choiceView;
				}

				@Override
				public int getCount() {
					return options.size();
				}

				@Override
				public Object getItem(int i) {
					return null;
				}

				@Override
				public long getItemId(int i) {
					return 0;
				}
			});

			choiceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
					// The listener looks the action up at click time, so it runs the wrapped
					// version installed further down, which dismisses the dialog first.
					optionActions.get(i).run();
				}
			});

			if (autoSubmitToSuper) {
				// The supervisor teams are copied into a new list before sorting, so the order in
				// GC is left unchanged; rows are ordered by team name with String.compareTo, which
				// is case-sensitive.
				List<Team> teamList = new ArrayList<>(GC.get_TeamsCashSupervisor());
				Collections.sort(teamList, new Comparator<Team>() {
					@Override
					public int compare(Team team, Team t1) {
						return team.getTeamName().compareTo(t1.getTeamName());
					}
				});
				
				for (Team team : teamList) {
					options.add("Assign to: " + team.getTeamName());
					optionActions.add(new Runnable() {
						@Override
						public void run() {
							// The chosen team is written onto the job before submitting. Estimates
							// may first go through the send-estimate prompt, and every path
							// submits with assign false, so the job goes to the office.
							job.setTeamId(team.getTeamID()); //set it for submit
							job.setTeamName(team.getTeamName());
							
							SysLog.print("DIALOG: JOB confirmSubmitJob supervisor: " + team.getTeamName());
							//Start wizard for email
							boolean prepareJobEmail = job.isEstimate() && (
									(GC.IsBackendServiceCEO()) || 
									(CoreApplication.get().requestService(EstimateSchemaService.class).getRuleSetByStatus(1).isCustomerEmailAllowed()));
							if (prepareJobEmail) {
								showSendEstimateDialog(false); //send to office with confirmation
							} else
								//Just send as-is
								presenter.onConfirmedSubmitJob(false, false); //send to office, not assign!
						}
					});
				}
			}

			builder.setNegativeButton(R.string.dlg_cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					SysLog.print("JobSubmitDialog: Cancel");
				}
			});

			final AlertDialog dialog = builder.create();
			//Each option closes the dialog before running its action
			for (int i = 0; i < optionActions.size(); i++) {
				final Runnable currentAction = optionActions.get(i);
				optionActions.set(i, new Runnable() {
					@Override
					public void run() {
						dialog.dismiss();
						currentAction.run();
					}
				});
			}

			dialog.show();
		}

		private void showSendEstimateDialog(boolean assignToUser) {
			new android.support.v7.app.AlertDialog.Builder(getActivity())
					.setTitle(R.string.str_confirm_send_estimate_title)
					.setMessage(R.string.str_confirm_send_estimate)
					.setNegativeButton("No", (dialog, which) -> {
						// The assign choice passes through unchanged, and only the second flag
						// differs: Yes sends true and No sends false. There is no
						// detached-fragment check here because the dialog uses getActivity
						// directly.
						presenter.onConfirmedSubmitJob(assignToUser, false);
					})
					.setPositiveButton("Yes", (dialog, which) -> {
						presenter.onConfirmedSubmitJob(assignToUser, true);
					})
					.show();
		}

		void showPastDueDialog(Runnable action) {
			int mes = R.string.customer_past_due_warning;
			boolean showPozitive = false;
			// Policy 1 shows the refuse message with only Cancel, so the submission action never
			// runs; any other policy shows the warning with an Ok button that runs it.
			if(GC.getPastDuePolicy() == 1){
				mes = R.string.customer_past_due_refuse;

			}else{
				showPozitive = true;
			}
			android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(getActivity())
			.setMessage(mes)
			.setNegativeButton("Cancel", null);
			if(showPozitive){
				dialogBuilder.setPositiveButton("Ok",(dialog,whch)->{
					action.run();
				});
			}
			dialogBuilder.show();
		}

		@Override
		public void showJobNotSaved(int reason, Job j) {
			SysLog.print("DIALOG: showJobNotSaved. Reason: " + reason);
			if(getActivity()==null) return;
			
			android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());
			// The title depends on the job type; a job that is neither regular nor estimate gets
			// no title.
			if (j.isRegular())
				builder.setTitle("This job can't be saved");
			if (j.isEstimate())
				builder.setTitle("This estimate can't be saved");
			builder.setPositiveButton(R.string.str_close, null);
			
			  // Reasons 1 to 8 and 10 to 12 have their own messages; 9 and any unlisted value fall
			  // to Unknown. Reason 8 uses the same text for jobs and estimates.
			  switch (reason) {
              case 1: {
              	builder.setMessage("Select customer.");			           
                  break;}
              case 2: {
              	builder.setMessage("Select customer address.");
                  break;}
              case 3: {
              	builder.setMessage("Select customer contact.");
                  break;}
              case 4:
                  if (j.isRegular())
                      builder.setMessage("Select job start date and time.");
                  if (j.isEstimate())
                      builder.setMessage("Select estimate start date and time.");
				break;
              case 5:
              	if (j.isRegular())
              		builder.setMessage("Select job duration.");
                  if (j.isEstimate())
              		builder.setMessage("Select estimate duration.");
                  break;
              case 6:
              	if (j.isRegular())
              		builder.setMessage("Enter job summary.");
                  if (j.isEstimate())
              		builder.setMessage("Enter estimate summary.");
                  break;
              case 7:
              	if (j.isRegular())
              		builder.setMessage("Enter job Order Type.");
                  if (j.isEstimate())
              		builder.setMessage("Enter estimate Order Type.");
                  break;
              case 8:
              	builder.setMessage("Enter Job Type 1.");
                  break;
              case 10: {
              		builder.setMessage("Select team.");
                  break;}
              case 11: {
              	builder.setMessage("Sales representative is required");
                  break;}
              case 12: {
              	builder.setMessage("All job items must have a tax");
                  break;}

              default:
              	builder.setMessage("Unknown");
                  break;
          }  
                
            builder.show();
		}

		@Override
		public void hideDownloadProgress() {
			// Both methods act on the single dialog built in onCreate; they do nothing if onCreate
			// has not run yet.
			if (dlgD != null)
	            dlgD.dismiss();
		}

		@Override
		public void showDownloadProgress() {
			if (dlgD != null)
	            dlgD.show();
		}

		@Override
		public void showOtherJobInProgress(String jobNumber, Calendar timeDate) {
			SysLog.print("DIALOG: showOtherJobInProgress.");
			if(getActivity()==null) return;

			// The other job's time is shown as a short date, giving for example the text " on "
			// followed by the date, inside the message.
			String modifiedAt = " on " + CFUtils.fClientDate(timeDate, DateFormat.getDateInstance(DateFormat.SHORT));
			
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage("Could not change status to \"InProgress\".\nAnother job (#" 
					+ jobNumber + modifiedAt + ") already has that status")
		       .setTitle("Attention")
		       .setCancelable(false)
		       .setPositiveButton(getString( R.string.dlg_ok) , new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		           	dialog.dismiss();
		           }
		       });
			AlertDialog alert = builder.create();
			alert.show();		
		}
		
		@Override
		public void showOtherJobInProgress27(String jobNumber, long jobId) {
			SysLog.print("DIALOG: showOtherJobInProgress27.");
			if(getActivity()==null) return;
			
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage("Cannot arrive at this job " +
					"because a job #" + jobNumber + " is currently In Progress")
		       .setTitle("Attention")
		       .setCancelable(false)
		       .setPositiveButton(getString( R.string.dlg_ok) , new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		           	    // OK moves the presenter to the job that is already in progress,
		           	    // identified by its id, before the dialog closes.
		           	    presenter.onTakeToJobById(jobId);
		           	    dialog.dismiss();
		           }
		       });
			AlertDialog alert = builder.create();
			alert.show();	
		}
		
		@Override
		public void askSuspensionReason(final int buttonNr) {
			SysLog.print("DIALOG: askSuspensionReason. buttonNr=" + buttonNr);
			if(getActivity()==null) return;
			
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			LayoutInflater il = getActivity().getLayoutInflater();
			View v = il.inflate(R.layout.suspension_reason, null);
			final EditText input = (EditText) v.findViewById(R.id.et_suspension_reason);
			
			builder.setTitle(getString(R.string.str_confirm_enter_suspension_reason_title))
		       .setMessage(getString(R.string.str_confirm_enter_suspension_reason)).setView(v)
		       .setPositiveButton(getString( R.string.str_submit) , new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   String reason = input.getText().toString();
		        	   SysLog.print("DIALOG: askSuspensionReason. reason entered:" + reason);
		        	   // Submit sends code 0 with the reason text, which may be empty. Cancel
		        	   // calls the onSuspensionReasonCancel hook, which does nothing in this
		        	   // class, and sends no code.
		        	   presenter.onConfirmedStatusButton(buttonNr, 0, reason);
		        	   
		           }
		       }).setNegativeButton(getString( R.string.dlg_cancel), new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   SysLog.print("DIALOG: askSuspensionReason. Cancel pressed");
		        	   onSuspensionReasonCancel();
		        	   dialog.dismiss();
		        	   
		           }
		       });
			
			final AlertDialog alert = builder.create();
			
			input.setFocusable(true);
			input.setOnFocusChangeListener(new OnFocusChangeListener() {
				
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus) {
			            alert.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			       
			        } else {
			            alert.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN); 
			        }
				}
			});
			alert.show();
		}
		
		
		@Override
		public void showKBReminder(int buttonNr) {
			SysLog.print("DIALOG: showKBReminder.");
			if(getActivity()==null) return;
			
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage("Training and instructional resources are available for assigned products/services. Review knowledge base for more information.")
		       .setTitle("Important")
		       .setCancelable(false)
		       .setPositiveButton(getString( R.string.dlg_ok),new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   SysLog.print("DIALOG: showKBReminder. OK pressed.");
		        	   // OK switches GC to the knowledge-base list state; Cancel only logs.
		        	   GC.showState(GlobalController.STATE_JOB_KB_List);
		           }
		       })
		       .setNegativeButton(getString( R.string.dlg_cancel), (dialog,id)->{
		    	   SysLog.print("DIALOG: showKBReminder. Cancel pressed.");
		       });
			
			AlertDialog alert = builder.create();
			alert.show();
			
		}
		
		@Override
		public void askShouldSendJobNotification(String recipient, final boolean assign, final boolean sendToCustomer) {
			// A null or blank recipient falls back to "the customer?", so the question always
			// names someone.
			String sMessage = "Would you like to re-send the job confirmation to "
					+ (recipient != null && recipient.trim().length() > 0 ? recipient + "?" : "the customer?");
			
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage(sMessage)
		       .setTitle("Important")
		       .setCancelable(false)
		       .setPositiveButton(getString( R.string.dlg_yes), new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   SysLog.print("DIALOG: sendJobNotification. YES pressed.");
		        	   // Both answers pass the assign and send-to-customer flags back unchanged;
		        	   // only the last argument differs, true for Yes and false for No.
		        	   presenter.onShouldSendJobNotification(assign, sendToCustomer, true);
		           }
		       })
		       .setNegativeButton(getString( R.string.dlg_no), new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   SysLog.print("DIALOG: sendJobNotification. NO pressed.");
		        	   presenter.onShouldSendJobNotification(assign, sendToCustomer, false);
		           }
		       });
			
			AlertDialog alert = builder.create();
			alert.show();
		}
		
		@Override
		public void showNotSubmitedForm(String formName, final long hdi, final String fid) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage("Custom form " + formName + " has not been submited!")
		       .setTitle("Important")
		       .setCancelable(false)
		       .setNegativeButton(getString( R.string.Ok),new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   SysLog.print("DIALOG: onSuspensionReasonCancel. OK pressed.");
		        	   
		        	   // The form ids are stored in preferences before the state change, so the
		        	   // custom-form screen can read them. The change is posted to the main thread
		        	   // instead of running inside the click handler.
		        	   GC.putPrfLong("VS_CUSTOM_FORMS_HID", hdi);
		        	   GC.putPrfString("VS_CUSTOM_FORMS_FID", fid);
		        	   GC.getAppController().postMainRunnable(() ->  GC.showState(GlobalController.STATE_CUSTOM_FORM, 1));
		           }
		       });
			
			AlertDialog alert = builder.create();
			alert.show();
		}
		
		@Override
		public void setSpecialJobView(boolean fromNewJobCame,
				boolean isNewEstimate, boolean fromSupervisorList,
				boolean fromSalesRepresentedList) {
			// The four flags are only stored here; this method changes no view.
			this.fromNewJobCame = fromNewJobCame;
			this.isNewEstimate = isNewEstimate;
			this.fromSupervisorList = fromSupervisorList;
			this.fromSalesRepresentedList = fromSalesRepresentedList;
		}
		
		@Override
		public void askSendJobFinishedFeedbackEmail(final int state, final Job job) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.last_job_dialog_title);
			builder.setMessage(R.string.last_job_dialog_message);
			builder.setCancelable(false);
			// The incoming state value is passed as the button number, with code 25 for the
			// last-job answer and 26 for the other answer.
			builder.setPositiveButton(R.string.last_job_dialog_last_job_text, (dialog, which) -> {
				presenter.onConfirmedStatusButton(state, 25);
				dialog.dismiss();
			});
			builder.setNegativeButton(R.string.last_job_dialog_not_last_job_text, (dialog, which) -> {
				presenter.onConfirmedStatusButton(state, 26);
				dialog.dismiss();
			});
			
			AlertDialog dialog = builder.create();
			dialog.show();
		}
}
