/*
 * Shows a list of jobs and estimates in a ListView and routes a tapped job into the detail panel
 * managed by AppGlobal. A JobListPresenter, built in onCreate, loads the data and calls back into
 * setJobList, setFilterTitle, showBars and the progress methods. setJobList turns the Job vector
 * into separator and job rows through compileGroups and prepareList, then refreshList swaps them
 * into joblistData, which the inner ViewListAdapter reads and formats row by row. The _filter
 * value from setFilterTitle, together with GC.TM() and isJobHistoyKind, picks titles, filter
 * buttons, grouping and colouring. onResume and onPause pair the presenter's state restore and
 * save with hooking and unhooking the paging footer's offline checker, and onJobSelected either
 * refreshes the detail panel already shown or opens a new FragmentJobClient.
 */
package com.bradetia.ServiceBridge.client.screens;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bradetia.IServiceBridge.GlobalController;
import com.bradetia.IServiceBridge.data.entity.Job;
import com.bradetia.IServiceBridge.data.entity.JobSubStatus;
import com.bradetia.IServiceBridge.data.entity.KBItem;
import com.bradetia.IServiceBridge.data.object.EnumSB;
import com.bradetia.IServiceBridge.iview.IJobListView;
import com.bradetia.IServiceBridge.presenter.JobListPresenter;
import com.bradetia.IServiceBridge.utils.OtherUtils;
import com.bradetia.IServiceBridge.utils.StringUtilis;
import com.bradetia.ServiceBridge.R;
import com.bradetia.ServiceBridge.client.AppGlobal;
import com.bradetia.ServiceBridge.client.CFUtils;
import com.bradetia.ServiceBridge.estimate.JobScheduleEstimateWorkOrderFragment;
import com.bradetia.ServiceBridge.job.filter.JobFilterActivity;
import com.bradetia.ServiceBridge.job.filter.JobFilterFragmentTM;
import com.bradetia.ServiceBridge.location.LocationCustomFieldsFragment;
import com.bradetia.ServiceBridge.location.LocationKnowledgeBaseItemsFragment;
import com.bradetia.SysLog;
import com.bradetia.core.applciation.CoreApplication;
import com.bradetia.sb.ui.fragment.StateFragment;
import com.bradetia.sb.ui.fragment.customer.CustomerKnowledgeBaseItemsFragment;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Vector;

public class FragmentJobList extends Fragment implements IJobListView, IAView, IAView.IActionButtonOwner {

	/**
	 * Created in initializePresenter from onCreate; every list, button and dialog callback below
	 * goes through it, so it must exist before initAndSetUI wires the listeners.
	 */
	protected JobListPresenter presenter;
	
	private boolean FirstTimeAfterResume = false;
	GlobalController GC;
	
	/**
	 * When true, the presenter is switched to history mode in initializePresenter and paging is
	 * handled by plFooter; it must already be set when onCreate runs, because the presenter reads
	 * it only there.
	 */
	protected boolean isJobHistoyKind = false;
	
	/**
	 * Rows currently drawn by the adapter, separators included; refreshList replaces the whole
	 * vector instead of editing it, and the click listeners index it by list position.
	 */
	private Vector<ViewListItem> joblistData= new Vector<ViewListItem>();

	/**
	 * Job last passed to onJobSelected; it stays -1 until the first selection, which lets that
	 * first call skip the unsaved-notes checks.
	 */
	private long currentJobID = -1;
	/**
	 * Job id captured on long press, so the delete dialog's Yes handler, which runs later, knows
	 * which job to remove.
	 */
	long itemLongPressID = -1;
	
	/**
	 * Size of the previous job vector, handed to plFooter.ListDataChanged so the footer can
	 * compare it with the new one; an empty list stores 0.
	 */
	int prevListSize = 0;
	
	/**
	 * Counter bumped by each setJobList call; rows prepared through postLoginRunnable are shown
	 * only if no newer call has happened since.
	 */
	int listGeneration = 0;
	
	LinearLayout l_pb_list;
	LinearLayout l_top;
	LinearLayout l_bot;
	
	ProgressBar pb_list;
	
	TextView tvListDate;
	
	ImageButton ibt_prev;
	ImageButton ibt_next;
	
	ListView list;
	Button bt_addNewJob;
	
	ViewListAdapter adapter;
	
	
	/**
	 * Set by showBars; prepareList and compileGroups read them to decide on per-row totals, group
	 * footers and the grand total bar, and AllowToAddNewJob reads showBottomBar.
	 */
	boolean showGrandTotal = false;
	boolean showGroupTotal = false;
	boolean showBottomBar = false;
	boolean showTopBar = false;
	
	ProgressBar pb_job;
	
	LinearLayout ll_top_bar_title;
	TextView tv_top_bar_label;
	Button bt_job_bar_action;
	
	/**
	 * Takes the shared GlobalController, enables the options menu only when GC.TM() is false,
	 * builds the adapter before any view exists, and creates the presenter so the listeners wired
	 * in onCreateView can use it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		GC = AppGlobal.getInstance().GC;
		
		setHasOptionsMenu(!GC.TM());
		
		adapter = new ViewListAdapter(getActivity());
		adapter.setGC(GC);
		
		initializePresenter();
	}

	/**
	 * Looks views up in the inflated layout, so it only works after onCreateView has set
	 * thisFragmentView.
	 */
	protected View findViewById(int id){
		return thisFragmentView.findViewById(id);
	}

	LayoutInflater theInflater;
	ViewGroup theContainer;
	View thisFragmentView;
	PagedListFooter plFooter;
	
	/**
	 * Inflates the list layout without attaching it to the container; if inflation gives null the
	 * host activity is finished and no view is returned, otherwise initAndSetUI wires every
	 * widget.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		theInflater = inflater;
		theContainer = container;

		thisFragmentView = theInflater.inflate(R.layout.job_list, theContainer, false);

		if (thisFragmentView == null) {
			if(getActivity() != null) {
				getActivity().finish();
			}
			return null;
		}

		initAndSetUI();
		
		return thisFragmentView;
	}
	
	/**
	 * Shows the chosen job in the detail place. The fragment now in R.id.ll_detail_fragment_place
	 * is tried against one type after another; each cast sits in a try block, so a
	 * ClassCastException leaves that variable null and the next type is tried. The first matching
	 * panel that is still allowed is pointed at the new job and refreshed, and the method returns;
	 * if none fits, a job detail fragment is reused or a new FragmentJobClient is shown.
	 */
	@Override
	public void onJobSelected(long jobId) {
		// An estimate work-order panel is popped first so the lookups below see the fragment
		// beneath it.
		if (getFragmentManager().findFragmentById(R.id.ll_detail_fragment_place)
				instanceof JobScheduleEstimateWorkOrderFragment) {
			AppGlobal.getInstance().popDetailsFragment();
		}

		// On the first call currentJobID is still negative, so it takes the new id and the save
		// checks are skipped; e.g. -1 then 57 runs no check, while 57 then 60 checks the notes of
		// the previously shown job.
		if (currentJobID < 0)
			currentJobID = jobId;

		if (currentJobID != jobId) {
			AppGlobal.getInstance().checkJobNotesSaved(GC.lastJobNotesJob);
			AppGlobal.getInstance().checkEntityNotesSaved(GC.lastEntityNote);
		}
		
		currentJobID = jobId;
		FragmentJob frDetails = null;
		
		//Check if it is in the views
		try {
			frDetails = (FragmentJob) getFragmentManager().findFragmentById(R.id.ll_detail_fragment_place);
		} catch (Exception e) {}
		
		// A FragmentJob subclass is kept only if its section is visible now; callControlJobViews
		// runs first, before the Job*VisibleNow flags are read. Setting frDetails to null lets the
		// later probes run and, if none matches, a new FragmentJobClient is shown.
		if (frDetails != null) {
			callControlJobViews();

			if (! GC.JobCustomFieldsVisibleNow 	&& (frDetails instanceof FragmentJobCustomFields))
				frDetails = null;
			else
			if (! GC.JobSignatureVisibleNow 	&& (frDetails instanceof FragmentJobSignature)) {
				// Unlike the other hidden sections, the signature panel is also removed from the
				// detail place before the fall-through.
				AppGlobal.getInstance().popDetailsFragment();
				frDetails = null;
			} else if (! GC.JobDrawingVisibleNow	&& (frDetails instanceof FragmentJobSketch))
				frDetails = null;
			else if (! GC.JobGenDocVisibleNow	&& (frDetails instanceof FragmentJobGenDoc))
				frDetails = null;
		}
		
		// Each block from here runs only when no FragmentJob was kept, probes one more panel type,
		// and on a match returns early after setting the detail bar state; when that section is
		// hidden it falls through to the next probe.
		if (frDetails == null) {
			FragmentEquipmentItemsList itemsFragment = null;

			// Check if it is in the views
			try {
				itemsFragment = (FragmentEquipmentItemsList) getFragmentManager().findFragmentById(R.id.ll_detail_fragment_place);
			} catch (Exception e) {}

			if (itemsFragment != null) {
				callControlJobViews();

				if (GC.JobEquipmentVisibleNow) {
					AppGlobal.getInstance().setDetailBarState(GlobalController.STATE_EQ_LIST);

					// The equipment panel is retargeted through its presenter instead of being
					// replaced by a new fragment.
					itemsFragment.presenter.setCurrentJobID(currentJobID);
					itemsFragment.presenter.refreshByJob();

					return;
				}
			}
		}
		
		if (frDetails == null) {
			FragmentJobCustomerCustomFields customFrag = null;
			
			//Check if it is in the views
			try {
				customFrag = (FragmentJobCustomerCustomFields) getFragmentManager().findFragmentById(R.id.ll_detail_fragment_place);
			} catch (Exception e) {}
			
			if (customFrag != null) {
				callControlJobViews();

				if (GC.JobCustomerCustomFieldsVisibleNow) {
					AppGlobal.getInstance().setDetailBarState(GlobalController.STATE_JOB_CuCF);
					
					customFrag.presenter.setCurrentJobID(currentJobID);
					customFrag.presenter.onRefresh();
					
					return;
				}
			}
		}
		
		// customer notes
		if (frDetails == null) {
			FragmentJobCustomerNotes frCustomerNotes = null;
			
			//Check if it is in the views
			try {
				frCustomerNotes = (FragmentJobCustomerNotes) getFragmentManager().findFragmentById(R.id.ll_detail_fragment_place);
			} catch (Exception e) {}
			
			if (frCustomerNotes != null) {
				callControlJobViews();

				if (GC.JobCustomerNotesVisibleNow) {
					AppGlobal.getInstance().setDetailBarState(GlobalController.STATE_JOB_Cu_Notes);
					
					frCustomerNotes.presenter.setCurrentJobID(currentJobID);
					frCustomerNotes.presenter.onRefresh();
					
					return;
				}
			}
		}
		
		if (frDetails == null) {
			FragmentJobLocationNotes frLocationNotes = null;
			
			//Check if it is in the views
			try {
				frLocationNotes = (FragmentJobLocationNotes) getFragmentManager().findFragmentById(R.id.ll_detail_fragment_place);
			} catch (Exception e) {}
			
			if (frLocationNotes != null) {
				callControlJobViews();

				if (GC.JobLocationNotesVisibleNow) {
					AppGlobal.getInstance().setDetailBarState(GlobalController.STATE_JOB_Loc_Notes);
					
					frLocationNotes.presenter.setCurrentJobID(currentJobID);
					frLocationNotes.presenter.onRefresh();
					
					return;
				}
			}
		}
		
		// KBs
		if (frDetails == null) {
			FragmentJobKBList frKBList = null;
			
			//Check if it is in the views
			try {
				frKBList = (FragmentJobKBList) getFragmentManager().findFragmentById(R.id.ll_detail_fragment_place);
			} catch (Exception e) {}
			
			if (frKBList != null) {
				callControlJobViews();

				if (GC.JobKBVisibleNow) {
					AppGlobal.getInstance().setDetailBarState(GlobalController.STATE_JOB_KB_List);

					frKBList.presenter.setCurrentJobID(currentJobID);
					frKBList.presenter.onRefresh();

					return;
				}
			}
		}
		
		
		// attachments
		if (frDetails == null) {
			FragmentJobAttachments frJobAttachments = null;
			
			//Check if it is in the views
			try {
				frJobAttachments = (FragmentJobAttachments) getFragmentManager().findFragmentById(R.id.ll_detail_fragment_place);
			} catch (Exception e) {}
			
			// The attachments, customer attachments, location custom fields and location
			// attachments panels are refreshed without callControlJobViews or a visibility check.
			if (frJobAttachments != null) {
				AppGlobal.getInstance().setDetailBarState(GlobalController.STATE_JOB_Attachments);
				
				frJobAttachments.presenter.setCurrentJobID(currentJobID);
				frJobAttachments.presenter.onRefresh();
				
				return;
			}
		}
		
		if (frDetails == null) {
			CustomerKnowledgeBaseItemsFragment frCustomerAttachments = null;
			
			//Check if it is in the views
			try {
				frCustomerAttachments = (CustomerKnowledgeBaseItemsFragment) getFragmentManager().findFragmentById(R.id.ll_detail_fragment_place);
			} catch (Exception e) {}
			
			if (frCustomerAttachments != null) {
				AppGlobal.getInstance().setDetailBarState(GlobalController.STATE_JOB_Cu_Attachments);
				
				// The query uses GC.getSelectedJobId() rather than currentJobID, so the selection
				// must already be recorded; the item click listener calls presenter.onJobSelected
				// before this method.
				frCustomerAttachments.setQuery(KBItem.getSelectByJobId(GC.getSelectedJobId()));
				frCustomerAttachments.reload();
				
				if (GC.TM())
					FragmentJob.setTitleBarJobLabel(new TextView(getActivity()), GC.findJob(currentJobID), GC, "Customer Attachments");
				
				return;
			}
		}
		
		if (frDetails == null) {
			LocationCustomFieldsFragment locFrag = null;
			
			//Check if it is in the views
			try {
				locFrag = (LocationCustomFieldsFragment) getFragmentManager().findFragmentById(R.id.ll_detail_fragment_place);
			} catch (Exception e) {}
			
			if (locFrag != null) {
				
				// This panel is only reloaded; no detail bar state is set for it.
				locFrag.reload();				
				
				if (GC.TM())
					FragmentJob.setTitleBarJobLabel(new TextView(getActivity()), GC.findJob(currentJobID), GC, "Location Custom Fields");
				
				return;
			}
		}
		
		if (frDetails == null) {
			LocationKnowledgeBaseItemsFragment frLocationAttachments = null;
			
			//Check if it is in the views
			try {
				frLocationAttachments = (LocationKnowledgeBaseItemsFragment) getFragmentManager().findFragmentById(R.id.ll_detail_fragment_place);
			} catch (Exception e) {}
			
			if (frLocationAttachments != null) {
				
				AppGlobal.getInstance().setDetailBarState(GlobalController.STATE_JOB_Loc_Attachments);
				
				// 102: location knowledge base items
				frLocationAttachments.setQuery(KBItem.getSelectByJobIdAndType(GC.getSelectedJobId(), 102));
				frLocationAttachments.reload();
				
				if (GC.TM())
					FragmentJob.setTitleBarJobLabel(new TextView(getActivity()), GC.findJob(currentJobID), GC, "Location Attachments");
				
				return;
			}
		}
		
		if (GC.HelpGuideEnabled()) {
			// with the help guide only an already shown client fragment is reused
			if (frDetails instanceof FragmentJobClient) {
				frDetails.FirstTimeAfterResume = true;
			} else {
				frDetails = null;
			}
		}
		
		// A new client fragment gets its presenter before being shown; a reused one is retargeted
		// to currentJobID and refreshed.
		if (frDetails == null) {
			frDetails = new FragmentJobClient();
			frDetails.initializePresenter();
			AppGlobal.getInstance().showDetailFragment(frDetails);
		} else {
			frDetails.presenter.setCurrentJobID(currentJobID);
			frDetails.presenter.onRefresh();
		}
		
		
		// Both branches leave frDetails non-null, so the detail fragment can always be registered
		// with AppGlobal and the bar state taken from its presenter.
		AppGlobal.getInstance().setFragmentJob(frDetails);
		AppGlobal.getInstance().setDetailBarState(frDetails.presenter.getInWhatState());
	}

	@Override
	public void callControlJobViews() {
		AppGlobal.getInstance().controlJobViews();
	}
	
	/**
	 * Looks up each widget, sets its starting visibility and wires the listeners; it ends with
	 * resetUI, which needs tvListDate, the progress views and plFooter already assigned.
	 */
	@Override
	public void initAndSetUI(){
		
		pb_job = (ProgressBar) findViewById(R.id.pb_job_top);
		pb_job.setVisibility(View.INVISIBLE);
		
		ll_top_bar_title = (LinearLayout) findViewById(R.id.ll_the_top_bar);
		// The fragment's own title bar is hidden when GC.TM() is true; in that mode titles and the
		// Filter action go to AppGlobal's list bar instead, as set in onResume.
		ll_top_bar_title.setVisibility(GC.TM() ? View.GONE : View.VISIBLE);
		
		tv_top_bar_label = (TextView) findViewById(R.id.tv_job_number);
		tv_top_bar_label.setText("");
		
		bt_job_bar_action = (Button) findViewById(R.id.bt_job_top_action);
		bt_job_bar_action.setVisibility(View.INVISIBLE);
		bt_job_bar_action.setText("Filter");
		
		tvListDate = (TextView) findViewById(R.id.tv_job_list_date);
		
		list = (ListView) findViewById(R.id.lv_job_list);
		
		// The footer's click asks for the next history page with false and its runnable with true;
		// both go through presenter.getNextJobHistoryPage.
		plFooter = new PagedListFooter(thisFragmentView, theInflater, list, new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				presenter.getNextJobHistoryPage(false);
			}
		}, new Runnable() {
			public void run() {
				presenter.getNextJobHistoryPage(true);
			}
		});
		
		// Only history lists treat the offline state as important for the footer.
		if (!isJobHistoyKind)
			plFooter.setOfflineCheckerImportant(false);
		
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position indexes joblistData directly, the same vector getItem reads, so it
				// includes separator rows.
				ViewListItem toselect = joblistData.elementAt(position);
				
				// The presenter records the selection first; the adapter then redraws so getView
				// can highlight the row whose id equals GC.getSelectedJobId(). With GC.TM() true
				// the detail panel is also updated here.
				presenter.onJobSelected(toselect.ID, true);
				
				if (GC.TM()) {
					onJobSelected(toselect.ID);
				}
				
				adapter.notifyDataSetChanged();
			}
		});
		
		list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent,
					View view, int position, long id) {
				// Reset first so an id from an earlier long press never reaches the dialog.
				itemLongPressID = -1;
				ViewListItem toselect = joblistData.elementAt(position);
				if (toselect != null) {
					itemLongPressID = toselect.job.getJobID();
					// Chooses the word used in the dialog text: a regular job is called a job,
					// anything else an estimate.
					jobEstimate = toselect.job.isRegular() ? "job" : "estimate";
					// Only jobs for which isCreated() is true and isSubmited() is false get the
					// delete dialog; for the rest the long press shows nothing.
					if (toselect.job.isCreated() && !toselect.job.isSubmited()) {
						if(getActivity() != null) {
							AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
									.setTitle("Confirm")
									.setMessage("Do you want to delete this " + jobEstimate + "?")
									.setPositiveButton(getString(R.string.dlg_yes), new
											DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int which) {
													presenter.deleteJob(itemLongPressID);
												}
											})
									.setNegativeButton(getString(R.string.dlg_no), new
											DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int which) {
													dialog.cancel();
												}
											})
									.create();
							alertDialog.show();
						}
					}
				}
				
				// Returning true consumes the long press, so no item click follows it.
				return true;
			}
		
		});
		
		
		ibt_prev = (ImageButton) findViewById(R.id.ibt_job_list_prev);
		ibt_prev.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				presenter.onGotoPrev();
			}
		});
		
		
		ibt_next = (ImageButton) findViewById(R.id.ibt_job_list_next);
		ibt_next.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				presenter.onGotoNext();
			}
		});
		
		// The prev and next date buttons are wired but start hidden.
		ibt_prev.setVisibility(View.GONE);
		ibt_next.setVisibility(View.GONE);
		
		
		l_top = (LinearLayout) findViewById(R.id.l_job_list_top);
		
		pb_list = (ProgressBar) findViewById(R.id.pb_job_list);
		l_pb_list = (LinearLayout) findViewById(R.id.ll_pb_list);
		
		l_bot = (LinearLayout) findViewById(R.id.ll_job_list_bar);		
		// The bottom bar and the totals bar start hidden until showBars turns them on.
		l_bot.setVisibility(View.GONE);
		
		
		l_total = (LinearLayout) findViewById(R.id.ll_duration_and_price_total);
		l_total.setVisibility(View.GONE);		
		
		tv_duration_total = (TextView) findViewById(R.id.tv_job_list_duration_total);
		tv_price_total = (TextView) findViewById(R.id.tv_job_list_price_total);
		
		bt_addNewJob = (Button) findViewById(R.id.btn_add_new_job);
		bt_addNewJob.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				OnNewJob();
				
			}
		});
		
		
		
		
		// Runs last because it touches views looked up above.
		resetUI();
	}
	
	@Override
	public void OnNewJob() {
		presenter.onNewJob();
		
		if (GC.TM())
			onJobSelected(0);
	}
	
	@Override
	public void resetUI() {
		tvListDate.setText("");
		pb_list.setVisibility(View.GONE);
		l_pb_list.setVisibility(View.GONE);
		
		plFooter.checkOffline();
		
	}

	TextView tv_duration_total, tv_price_total;
	LinearLayout l_total;
	
	/** Kind of the shown list (work orders, estimates, drafts, supervisor, ...) */
	int _filter;
	
	@Override
	public boolean canShowActionButtonList() {
		// supervisor, sales rep, work orders (not history) and estimates lists
		if (_filter == 9 || 
				_filter == 13  ||
				(_filter == 4 && !isJobHistoyKind) ||
				(_filter == 8))
			return true;
		else
			return false;
	}
	
	@Override
	public boolean canShowActionButtonDetail() {
		return false;
	}
	
	@Override
	public boolean onCancel() {
		return false;
	}
		
	@Override
	public void onResume() {
		super.onResume();
		
		SysLog.print("::JOBLIST:: GC.TM_POPUP_OPENED_4L=" + GC.TM_POPUP_OPENED_4L);
		if (!GC.TM_POPUP_OPENED_4L) {
			presenter.onRestoreState();
			presenter.onRefresh(false);
		} else {
			presenter.restoreJobListPresenter();
			refreshList(joblistData);
		}
		GC.TM_POPUP_OPENED_4L = false;
		
		
		// Each resume resets AppGlobal's list bar to the job list state before the labels below
		// are set.
		AppGlobal.getInstance().setListBarState(GlobalController.STATE_JOB_LIST);
		
		// Outside GC.TM() mode a pending notes save for the last job is checked on every resume.
		if (!GC.TM())
			AppGlobal.getInstance().checkJobNotesSaved(GC.lastJobNotesJob);
		
		// History lists get a fixed title and no Filter action.
		if (isJobHistoyKind) {
			
			if (GC.TM()) {
				AppGlobal.getInstance().setListBarLable("Job History");
				
				ll_top_bar_title.setVisibility(View.GONE);
				
			} else {
				bt_job_bar_action.setVisibility(View.GONE);
				tv_top_bar_label.setText("Job History");
				ll_top_bar_title.setVisibility(View.VISIBLE);
			}
			
		} else {
			
			//Check for THE ROLE
			if (_filter == 9) {
				
				// With GC.TM() true the title and Filter action go to AppGlobal's list bar;
				// otherwise the fragment's own title bar and bt_job_bar_action are used. The same
				// split repeats for each list kind below.
				if (GC.TM()) {
					AppGlobal.getInstance().setListBarLable(getString(R.string.dashboard_supervisor));
					String s = "Filter";
					AppGlobal.getInstance().setListBarAction(s, new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							presenter.onShowSupervisorSettings();
						}
					}, "JobList.onResume");
					
				} else {
					tv_top_bar_label.setText(getString(R.string.dashboard_supervisor));
					bt_job_bar_action.setVisibility(View.VISIBLE);
					bt_job_bar_action.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							presenter.onShowSupervisorSettings();
						}
					});
				}
			}
			
			if (_filter == 13) {
				if (GC.TM()) {
					AppGlobal.getInstance().setListBarLable(getString(R.string.dashboard_represented));
					String s = "Filter";
					AppGlobal.getInstance().setListBarAction(s, new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							presenter.onShowSalesRepSettings();
						}
					}
					,"JobList.onResume");
					
				} else {
					tv_top_bar_label.setText(getString(R.string.dashboard_represented));
					bt_job_bar_action.setVisibility(View.VISIBLE);
					bt_job_bar_action.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							presenter.onShowSalesRepSettings();
						}
					});
				}
			}
			
			if (_filter == 4) {
				
				if (GC.TM()) {

					AppGlobal.getInstance().setListBarLable(getString(R.string.dashboard_work_orders));
					String s = "Filter";
					
					// The Filter label counts enabled work-order filters stored under the WO_
					// prefix; e.g. two enabled filters give Filter(2), none give plain Filter.
					GlobalController.PrefNames.JobsFilterSettings filters = new GlobalController.PrefNames.JobsFilterSettings(GC, "WO_");
					
					int anum = filters.getEnabledFilterCount();
					if (anum > 0)
						s += "(" + anum + ")";
					
					AppGlobal.getInstance().setListBarAction(s, new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							presenter.onShowJobListFilter();
						}
					}
					,"JobList.onResume");
				} else {
					tv_top_bar_label.setText(getString(R.string.dashboard_work_orders));
					bt_job_bar_action.setVisibility(View.VISIBLE);
					bt_job_bar_action.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							presenter.onShowJobListFilter();
						}
					});
				}
			}

			// Every other list kind only gets a title, except the estimates list, which also gets
			// a Filter action; a _filter value not named here leaves the title empty.
			if (!(_filter == 9
				|| _filter == 13 
				|| _filter == 4)) {	
				
				bt_job_bar_action.setVisibility(View.GONE);
				
				String s = "";
				
				if (_filter == 1)
					s = getString(R.string.dashboard_jobs_due_today);
				else
				if (_filter == 10)
					s = getString(R.string.dashboard_jobs_estimates_due_today);
				else
				if (_filter == 8) {
					s = getString(R.string.dashboard_estimates);
					
					if (GC.TM()) {
						String action = "Filter";
						
						// The count is skipped when both IsBackendServiceCEO() and
						// DeviceSalesRepAssigned() are true, since onShowEstimatesListFilter then
						// shows its own dialog instead of the EST_ settings screen.
						if (!GC.IsBackendServiceCEO() || !GC.DeviceSalesRepAssigned()) {
							GlobalController.PrefNames.JobsFilterSettings filters = new GlobalController.PrefNames.JobsFilterSettings(GC, "EST_");

							int anum = filters.getEnabledFilterCount();
							if (anum > 0)
								action += "(" + anum + ")";
						}
						
						AppGlobal.getInstance().setListBarLable(getString(R.string.dashboard_estimates));
						
						AppGlobal.getInstance().setListBarAction(action,
								new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										presenter.onShowEstimatesListFilter();
									}
								}
								,"JobList.onResume");
					} else {
						bt_job_bar_action.setVisibility(View.VISIBLE);
						bt_job_bar_action.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								presenter.onShowEstimatesListFilter();
							}
						});
					}
				}
				else
				if (_filter == 5)
					s = "Draft Work Orders";
				else
					if (_filter == 7)
					s = "Draft Estimates";
			
				if (GC.TM()) {
					AppGlobal.getInstance().setListBarLable(s);
					ll_top_bar_title.setVisibility(View.GONE);
				} else {
					tv_top_bar_label.setText(s);
					ll_top_bar_title.setVisibility(View.VISIBLE);
				}
			}
		}
		
		// The footer's offline checker is hooked here and unhooked in onPause, keeping the two
		// calls paired.
		FirstTimeAfterResume = true;
		plFooter.hookUpOfflineChecker();
	}
	
	@Override
	public void onPause() {
		plFooter.unhookOfflineCheker();
		
		super.onPause();
		presenter.onSaveState();
	}
	
	@Override
	public void initializePresenter() {
		
		presenter = new JobListPresenter(this, AppGlobal.getInstance().GC);
		
		if (isJobHistoyKind) //job history kind
			presenter.setIsHistoryList();
		
	}
	
	@Override
	public void showProgress() {
		
		if (isJobHistoyKind) {
			plFooter.showProgress();
		} else {
			if (l_top.getVisibility() == View.VISIBLE) {
				pb_list.setVisibility(View.VISIBLE);
				l_pb_list.setVisibility(View.GONE);
			} else {
				l_pb_list.setVisibility(View.VISIBLE);
				pb_list.setVisibility(View.GONE);
			}
		}
		
	}

	@Override
	public void hideProgress() {
		
		if (isJobHistoyKind) {
			plFooter.hideProgress();
		} else {
			pb_list.setVisibility(View.GONE);
			l_pb_list.setVisibility(View.GONE);
		}
		
	}

	@Override
	public void setCurrentDate(Calendar date) {
		
		if (date != null)
			tvListDate.setText(CFUtils.formatForJobDayTitle(date));
		else
			tvListDate.setText("No Date");
		
	}
	
	@Override
	public void showBars(boolean bTopBar, boolean bBottomBar,
			boolean bGrandTotals, boolean bGroupTotals) {
		
		SysLog.print("JobList...showBars - top = " + bTopBar + ",  bottom =" + bBottomBar + ",  grandTotals =" + bGrandTotals + ",  groupTotals =" + bGroupTotals);
		
		showTopBar = bTopBar;
		showBottomBar = bBottomBar;
		showGrandTotal = bGrandTotals;
		showGroupTotal = bGroupTotals;
		
		l_top.setVisibility(showTopBar ? View.VISIBLE : View.GONE);
		l_bot.setVisibility(showBottomBar ? View.VISIBLE : View.GONE);
		l_total.setVisibility(showGrandTotal ? View.VISIBLE : View.GONE);
		
		if (!isJobHistoyKind)
			plFooter.RemoveFooter();
	}
	
	@Override
	public void AllowToAddNewJob(boolean allow) {
		
		if (allow) {
			bt_addNewJob.setVisibility(View.VISIBLE);
			
			l_bot.setVisibility(showBottomBar ? View.VISIBLE : View.GONE);
		} else {
			bt_addNewJob.setVisibility(View.INVISIBLE);
			
			l_bot.setVisibility(View.GONE);
		}
	}
	/**
	 * Word put into the delete dialog text; set by the long-press listener.
	 */
	String jobEstimate = "";
	@Override
	public void setFilterTitle(int filter) {
		
		_filter = filter;
		
		if (bt_addNewJob != null) {
			if(_filter == 5) {
				bt_addNewJob.setText("Add New Job");
			}
			if(_filter == 7) {
				bt_addNewJob.setText("Add New Estimate");
			}
		}
		
		if (bt_job_bar_action != null) {
			// Follows the onResume rule: with both IsBackendServiceCEO() and
			// DeviceSalesRepAssigned() true, the button text is left without a count.
			if (!(GC.IsBackendServiceCEO() && GC.DeviceSalesRepAssigned())) {
				if (_filter == 4) {
					GlobalController.PrefNames.JobsFilterSettings filters = new GlobalController.PrefNames.JobsFilterSettings(GC, "WO_");

					String s = "Filter";
					int anum = filters.getEnabledFilterCount();
					if (anum > 0)
						s += "(" + anum + ")";

					bt_job_bar_action.setText(s);
				} else if (_filter == 8) {
					GlobalController.PrefNames.JobsFilterSettings filters = new GlobalController.PrefNames.JobsFilterSettings(GC, "EST_");

					String s = "Filter";
					int anum = filters.getEnabledFilterCount();
					if (anum > 0)
						s += "(" + anum + ")";

					bt_job_bar_action.setText(s);
				}
			}
		}
	}
	
	/**
	 * Draws rows from the enclosing fragment's joblistData, so replacing that vector and calling
	 * notifyDataSetChanged changes what it shows. The text of each row is derived from its Job
	 * inside getView, not in prepareList.
	 */
	private class ViewListAdapter extends BaseAdapter {
    	
    	private LayoutInflater mInflater;
    	GlobalController GC;
    	private boolean isBackendPBT;
    	
    	public ViewListAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }
    	
    	public void setGC(GlobalController gc) {
			GC = gc;
    		// The backend flag is cached once, when onCreate sets up the adapter.
    		isBackendPBT = gc.IsBackendPBT();
    	}
    	
    	@Override
    	public int getCount() {
    		return joblistData.size();
    	}

    	@Override
    	public Object getItem(int position) {
    		return joblistData.get(position);
    	}

    	@Override
    	public long getItemId(int position) {
    		// Ids are positions, so they change when the list reloads; the click listeners read
    		// the job id from the row instead.
    		return position;
    	}
    	
    	@Override
    	public boolean isEnabled(int position) {
    		// Separator rows cannot be clicked. isSepar is filled in by getView, so an item that
    		// has not been drawn yet reports false.
    		return !joblistData.get(position).isSepar;
    	}
    	
    	@Override
    	public View getView(int position, View convertView, ViewGroup parent) {
    		View v = convertView;
    		ViewHolder holder;

    		// Inflated with a null parent; the row's views are looked up once and kept in the
    		// holder stored as the view's tag.
    		if (v == null) {
    			
    			v = mInflater.inflate(R.layout.job_list_item, null);
    			
    			holder = new ViewHolder();
    			
    			holder.time  = (TextView) v.findViewById(R.id.list_item_job_time_start);
    			holder.time2 = (TextView) v.findViewById(R.id.list_item_job_time_end);
    			holder.jobid = (TextView) v.findViewById(R.id.list_item_job_id);
    			holder.client = (TextView) v.findViewById(R.id.list_item_job_client);
    			holder.summary = (TextView) v.findViewById(R.id.list_item_job_summary);
    			holder.sepDate = (TextView) v.findViewById(R.id.tv_job_list_separator_date);
    			
    			holder.ll_item = (LinearLayout) v.findViewById(R.id.ll_job_list_item);
    			holder.ll_separ = (LinearLayout) v.findViewById(R.id.ll_job_list_separator);
    			holder.ll_job_duration_and_price = (LinearLayout) v.findViewById(R.id.ll_duration_and_price);
    			holder.ll_job_duration_and_price_total = (LinearLayout) v.findViewById(R.id.ll_duration_and_price_total);
    			
    			holder.tv_duration = (TextView) v.findViewById(R.id.tv_job_list_duration);
    			holder.tv_price = (TextView) v.findViewById(R.id.tv_job_list_price);
    			holder.tv_substatus = (TextView) v.findViewById(R.id.list_item_job_substatus);
    			
    			holder.tv_duration_total = (TextView) v.findViewById(R.id.tv_job_list_duration_total);
    			holder.tv_price_total = (TextView) v.findViewById(R.id.tv_job_list_price_total);
    			
    			v.setTag(holder);
    			
    		} else {
    			
    			holder = (ViewHolder) v.getTag();
    		}
    		
    		if(joblistData==null || position>joblistData.size() ) {
    			SysLog.print("JobList item render joblistData==null");
    			return v;
    		}
    		if(position>joblistData.size()){
    			SysLog.print("JobList item render position>joblistData.size()");
    			return v;
    		}
    		
			try {    
	    		ViewListItem item = joblistData.get(position);
	    		
	    		// Separator rows take their title from _sepDate, set in compileGroups.
	    		if (item.job._asSeparator) {
					item.isSepar = true;
					item.date = item.job._sepDate;
					
				} else {
					item.isSepar = false;
					item.ID = item.job.getJobID();
					
					// The client line joins company and customer with a comma, trimming each and
					// skipping blank parts; e.g. company " Alpha " and customer "Beta" give
					// "Alpha, Beta", and a blank company gives just "Beta".
					item.client = "";
					
					if (!StringUtilis.strIsEmptyOrWhiteSpace(item.job.getCompanyName()))
						item.client += (StringUtilis.strIsEmptyOrWhiteSpace(item.client) ? "" : ", ") + item.job.getCompanyName().trim();
					
					if (!StringUtilis.strIsEmptyOrWhiteSpace(item.job.getCustomerName()))
						item.client += (StringUtilis.strIsEmptyOrWhiteSpace(item.client) ? "" : ", ") + item.job.getCustomerName().trim();
					
					String prefix = "";
					
					// Prefix order: a regular job gets V: when its batch id is above zero, else
					// WO:; an estimate gets EST:; with the PBT backend there is no prefix and the
					// order type replaces the summary.
					if (item.job.isRegular()) {
						prefix = (item.job.getBatchJobID() > 0) ? "V: " : "WO: "; 
					}

					if (item.job.isEstimate())
						prefix = "EST: ";
					
					if (isBackendPBT)
						prefix = "";
					
					item.summary = prefix + 
							(isBackendPBT ? item.job.getOrderType() : item.job.getSummary());

					//Set Job ID
					item.jobid = (!StringUtilis.strIsEmptyOrWhiteSpace(item.job.getJobNumText()) ? "#" : "")
							+ item.job.getJobNumText();
					// Estimates show their estimate number instead of the job number; either way #
					// is added only when the number is not blank, e.g. 1234 becomes #1234 and an
					// empty number stays empty.
					if (item.job.isEstimate()) {
						item.jobid = (!StringUtilis.strIsEmptyOrWhiteSpace(item.job.getEstimateNr()) ? "#" : "")
								+ item.job.getEstimateNr();
					}
					
					//Set Job Start times
					item.time = (item.job.getStartTimeSeconds() == null) ? "" : 
						CFUtils.fClientDate(item.job.calcJobStartDateTime(), DateFormat.getTimeInstance(DateFormat.SHORT));
					
					// Both times use the short time format; the second is left blank when there is
					// no start time or the start and arrival end match, so a single time shows.
					item.time2 = (item.job.getStartTimeSeconds() == null || item.job.startArrivalSame()) ? "" : 
						CFUtils.fClientDate(item.job.calcArrivalEndDateTime(), DateFormat.getTimeInstance(DateFormat.SHORT));
				}
	    		
				holder.time.setText(item.time);
				holder.time2.setText(item.time2);
				
				holder.jobid.setText(item.jobid);
				holder.client.setText(item.client);
				holder.summary.setText(item.summary);
				holder.sepDate.setText(item.date);
				
				//Set Visibility
				holder.ll_item.setVisibility(item.isSepar ? View.GONE : View.VISIBLE);
				holder.ll_separ.setVisibility(item.isSepar ? View.VISIBLE : View.GONE);
				holder.jobid.setVisibility((item.job.getJobID() > 0) ? View.VISIBLE : View.GONE);
				
				// item job status
				
				int substatusColor = item.color_closed_assigned;
				
				// Substatus ids 1 to 4 get the fixed labels and colours coded below; any other id
				// shows the job's own substatus name in the closed/assigned colour.
				if (item.displayJobSubstatus) {
					
					long substatID = item.job.getSubStatusID();
					
					if (substatID == 1) {
						holder.tv_substatus.setText("Assigned");
						substatusColor = item.color_closed_assigned;
					} else if (substatID == 4) {
						holder.tv_substatus.setText("In Progress");
						substatusColor = item.color_in_progress;
					} else if (substatID == 2) {
						holder.tv_substatus.setText("Suspended");
						substatusColor = item.color_suspended;
					} else if (substatID == 3) {
						holder.tv_substatus.setText("Finished");
						substatusColor = item.color_closed_assigned;
					} else {
						holder.tv_substatus.setText(item.job.getSubStatusName());
						substatusColor = item.color_closed_assigned;
					}
					
					// The holder remembers the last colour and background applied, so setTextColor
					// and setBackgroundResource run only when the value differs on a recycled row.
					if (holder.substatusColor != substatusColor) {
						holder.substatusColor = substatusColor;
						holder.tv_substatus.setTextColor(holder.substatusColor);
					}
					
					// Jobs with an id of zero or less keep the substatus line visible but empty.
					if (item.job.getJobID() <= 0)
						holder.tv_substatus.setText("");
					
					if (holder.tv_substatus.getVisibility() != View.VISIBLE)
						holder.tv_substatus.setVisibility(View.VISIBLE);
					
				} else {
					if (holder.tv_substatus.getVisibility() != View.GONE)
						holder.tv_substatus.setVisibility(View.GONE);
				}
				
				// duration / price
				
				if (item.showDurationAndPrice) {
					// HIDE_PRICES hides only the price text; the duration still shows. Duration is
					// stored in seconds and shown in hours with one or two decimals: 5400 s gives
					// Duration: 1.5h, 4500 s gives 1.25h, 7200 s gives 2.0h.
					boolean showPrices = !GC.getPrfBoolean("HIDE_PRICES", false);
					
					DecimalFormat df = new DecimalFormat("0.0#");
					holder.tv_duration.setText("Duration: " + df.format((double) item.job.getDuration() / 3600d) + "h");
					
					if (showPrices)
						holder.tv_price.setText("Total: " + CFUtils.fClientMoney(item.job.getGrandTotal()));
					else
						holder.tv_price.setVisibility(View.INVISIBLE);
					
					// Only the last job of a group carries _asFooterTotal, set by compileGroups,
					// and shows the group's summed duration and price under its row.
					if (item.job._asFooterTotal) {
						holder.tv_duration_total.setText("Duration: " + df.format((double) item.job._durationTotal / 3600d) + "h");
						
						if (showPrices)
							holder.tv_price_total.setText("Total: " + CFUtils.fClientMoney(item.job._priceTotal));
						else
							holder.tv_price_total.setVisibility(View.INVISIBLE);
					}
				}
				
				holder.ll_job_duration_and_price.setVisibility(item.showDurationAndPrice ? View.VISIBLE : View.GONE);
				holder.ll_job_duration_and_price_total.setVisibility((item.showDurationAndPrice && item.job._asFooterTotal) ? View.VISIBLE : View.GONE);
				
				//Set background color of the item
				if (!item.isSepar) {
					
					// _currentSelected is recomputed on every draw from GC.getSelectedJobId(),
					// which is why the item click listener calls notifyDataSetChanged. Selection
					// wins over substatus colours, which apply only with useJobSubstatusColors:
					// Finished (3) grey, In Progress (4) green, Suspended (2) red.
					item.job._currentSelected = item.job.getJobID() == GC.getSelectedJobId();
					int bg_color;
					
					if (item.job._currentSelected)
						bg_color =  R.drawable.list_bg_nb_current;
					else if (item.job.getSubStatusID() == 3 && item.useJobSubstatusColors)
						bg_color =  R.drawable.list_bg_grey_nb;
					else if (item.job.getSubStatusID() == 4 && item.useJobSubstatusColors)
						bg_color =  R.drawable.list_bg_nb_green;
					else if (item.job.getSubStatusID() == 2 && item.useJobSubstatusColors)
						bg_color =  R.drawable.list_bg_nb_red;
					else
						bg_color =  R.drawable.list_bg_nb;
	
					if (holder.ll_item_bg_color != bg_color) {
						holder.ll_item_bg_color = bg_color;
						holder.ll_item.setBackgroundResource(holder.ll_item_bg_color);
					}
				}
				
	    	} catch (Exception e) {
	    		SysLog.print("JobList item render error: " + e.getMessage() +CFUtils.printStackTrace(e));
	    	}
			
    		return v;
    	}
    	
    	/**
    	 * Cached views of one row plus the last colour and background resource applied to it; both
    	 * start at 0, and that value is what the first draw compares against.
    	 */
    	class ViewHolder {
	        TextView 	time, time2;
	        TextView 	jobid;
	        TextView 	client;
	        TextView 	summary;
	        TextView 	sepDate;
	        
	        LinearLayout 	ll_item;
	        LinearLayout 	ll_separ;
	        LinearLayout 	ll_job_duration_and_price, ll_job_duration_and_price_total;
	        
	        TextView 	tv_duration;
	        TextView 	tv_price;
	        TextView 	tv_substatus;
	        
	        TextView 	tv_duration_total;
	        TextView 	tv_price_total;
	        
	        int ll_item_bg_color;
	        int substatusColor;
	    }

    }
    
    /**
     * One row: a Job, display settings copied in by prepareList, and text fields that getView
     * fills in; isSepar marks a group title row.
     */
    class ViewListItem {
		boolean isSepar;
		
		long ID;
		
    	String time;
    	String time2;
    	String date;
    	String jobid;
    	String summary;
    	String client;

    	Job job;
    	
    	int color_closed_assigned = 0;
    	int color_in_progress = 0;
    	int color_suspended;
    	boolean useJobSubstatusColors = false;
    	boolean displayJobSubstatus = true;
    	boolean showDurationAndPrice;
	}
	
	/**
	 * Receives new data from the presenter. It clones the incoming vector (null becomes an empty
	 * one), updates the paging footer with the old and new sizes, then builds the rows: up to 20
	 * jobs on the calling thread, more through postLoginRunnable with the result applied through
	 * postMainRunnable.
	 */
	@Override
	@SuppressWarnings("rawtypes")
	public void setJobList(Vector jobs, boolean more) {
		Vector<Job> ljobs;
		
		ljobs = (jobs==null) ? new Vector<Job>() : (Vector)jobs.clone();
		
		AppGlobal.getInstance().showListBarAction("JobList.setJobList");
		
		plFooter.ListDataChanged(ljobs, more, prevListSize);
		// Records this call's size for the next ListDataChanged; an empty vector counts as 0.
		prevListSize = OtherUtils.vempty(ljobs) ? 0 : ljobs.size();
		
		plFooter.checkOffline();
		
		// large lists are prepared in the background
		final int generation = ++listGeneration;
		// generation is checked when prepared rows come back: e.g. a 30-job call takes generation
		// 1, a following 5-job call takes 2 and is shown at once, and when the 30-job rows arrive
		// 1 != 2, so they are dropped.
		if (ljobs.size() > 20) {
			
			final Vector<Job> jobsSnapshot = ljobs;
			
			GC.getAppController().postLoginRunnable(new Runnable() {
				public void run() {
					final Vector<ViewListItem> jobList = prepareList(jobsSnapshot);
					
					GC.getAppController().postMainRunnable(new Runnable() {
						public void run() {
							if (generation != listGeneration)
								return;
							hideProgress();
							
							refreshList(jobList);
							
							AfterListRefresh(jobsSnapshot);
						}
					});
				}
			});
		} else {
			Vector<ViewListItem> jobList = prepareList(ljobs);
			
			hideProgress();
			
			refreshList(jobList);
			
			AfterListRefresh(ljobs);
		}
	}
	
	private void AfterListRefresh(Vector<Job> jobs) {
	}
    
	/**
	 * Wraps compileGroups' output, separators included, in ViewListItems and copies in the
	 * settings every row shares: substatus colours, whether those colours apply, and whether
	 * per-row duration and price show, which is true when either group or grand totals are on.
	 */
	private Vector<ViewListItem> prepareList(Vector<Job> ljobs) {
		
		Vector<ViewListItem> jobList = new Vector<ViewListItem>();
		
		Vector<Job> jobsWithGroups = compileGroups(ljobs);
		
		int color_closed_assigned = 0;
    	int color_in_progress = 0;
    	int color_suspended = 0;
    			
		// Substatus colours are off for the two draft lists (5 and 7), and for the estimates due
		// today and estimates lists (10 and 8) when a sales rep is assigned to the device.
		boolean useJobSubstatusColors =  
				!(_filter == 5 || _filter == 7)
				&& !((_filter == 10 || _filter == 8)
					&& GC.DeviceSalesRepAssigned());
		
		boolean showDurationAndPrice = (showGroupTotal || showGrandTotal); 
		
		// If the resources cannot be read, for example because the fragment is no longer attached
		// when this runs, the colours stay 0.
		try { 
			color_closed_assigned = getResources().getColor(R.color.job_status_closed_assigned);
    		color_in_progress = getResources().getColor(R.color.job_status_in_progress);
    		color_suspended = getResources().getColor(R.color.job_status_suspended);
		} catch (Exception e) { }
		
		for (int i = 0; i < jobsWithGroups.size(); ++i) {
			Job j = jobsWithGroups.get(i);
			
			ViewListItem listItem = new ViewListItem();
			
			listItem.job = j;
			listItem.color_closed_assigned = color_closed_assigned;
			listItem.color_in_progress = color_in_progress;
			listItem.color_suspended = color_suspended;
			listItem.showDurationAndPrice = showDurationAndPrice;
			listItem.useJobSubstatusColors = useJobSubstatusColors;
			listItem.displayJobSubstatus = true;
			
			jobList.addElement(listItem);
		}
		
		
		return jobList;
	}
	
	private void refreshList(Vector<ViewListItem> jobList) {
		
		joblistData = jobList;
		
		adapter.notifyDataSetChanged();
		
		plFooter.NotifyDataSetChanged();
    	
    	if (!isJobHistoyKind) {
	    	long jobSelID = GC.getSelectedJobId();
			int pos = 0;
			boolean pos_found = false;
			
	    	for (int i = 0; i < jobList.size(); ++i) {
				// Assigning 99999 ends the loop at the first matching row.
				if (jobList.elementAt(i).job.getJobID() == jobSelID) {
					pos = i;
					i = 99999;
					pos_found = true;
				}	
			}
	    	
	    	if (pos_found) {
		    	if (list.getFirstVisiblePosition() > pos || list.getLastVisiblePosition() <= pos)
		    		list.setSelection(pos); 
	    	}
    	}
    	
	}

	/*	Display group expresion */
	private static String getGroupExpresion(Job j, GlobalController.PrefNames.SpecialJobFilterRoleSettings filter, int _filter, boolean isHistory) {
		// Label rule: no start date and no display order gives Due Anytime, while a positive
		// display order without a date counts as today. For lists 9 and 13 the team name, or <Not
		// Specified> when blank, goes before the day title for sortBy 1 and after it for sortBy 2.
		// filter is read only for those two lists, the only ones for which compileGroups creates
		// it.
		String res = "";
		
		Calendar cal = j.getStartDateTime();
		
		if (cal == null && j.getDisplayOrder() > 0)
			cal = Calendar.getInstance();
		
		// List 9 keeps team grouping even for undated jobs, joining the team name with Due Anytime
		// in sortBy order; list 13 falls to the plain Due Anytime label instead.
		if (_filter == 9 && cal == null) {
			String s = j.getTeamName();
			
			if (StringUtilis.strIsEmptyOrWhiteSpace(s))
				s = "<Not Specified>";
			
			if (filter.getSortBy() == 1)
				return s + " - " + "Due Anytime";
			
			if (filter.getSortBy() == 2)
				return "Due Anytime" + " - " + s;
				
		} else {
			if (cal == null)
				return "Due Anytime";
		}
		
		res = CFUtils.formatForJobDayTitle(cal);
		
		
		if (_filter == 9
		    || _filter == 13)
		{
			String s = j.getTeamName();
			
			if (StringUtilis.strIsEmptyOrWhiteSpace(s))
				s = "<Not Specified>";
			
			if (filter.getSortBy() == 1)
				res = s + " - " + CFUtils.formatForSupervisorJobDayTitle(cal);
			
			if (filter.getSortBy() == 2)
				res = CFUtils.formatForSupervisorJobDayTitle(cal) + " - " + s;
		}
		
		return res;
	}

    /**
     * Turns the job vector into display order with a separator Job before each group, plus group
     * and grand totals. Labels are collected in first-seen order; each group then takes the run of
     * consecutive jobs, from the current position, whose label matches, so jobs sharing a label
     * must be adjacent in the input. Example: A(3600 s, 100), A(1800 s, 50), B(7200 s, 20) gives
     * sep A, A, A, sep B, B; the second A carries 1.5h and 150, B carries 2.0h and 20, grand total
     * 3.5h and 170.
     */
    private Vector<Job> compileGroups(Vector<Job> jobs) {
    	Vector<Job> jobsWithSeps = new Vector<Job>();
    	
    	// The total views are changed only through postMainRunnable because this method can also
    	// run inside the postLoginRunnable path of setJobList.
    	if (GC.getPrfBoolean("HIDE_PRICES", false)) {
    		GC.getAppController().postMainRunnable(new Runnable() {

			@Override
			public void run() {
				tv_price_total.setVisibility(View.INVISIBLE);
			}
    		});
    	}
    	
    	final DecimalFormat df = new DecimalFormat("0.0#");
    	
    	// The grand totals are zeroed first and overwritten with the sums at the end.
    	if (showGrandTotal)
    		GC.getAppController().postMainRunnable(new Runnable() {

			@Override
			public void run() {
				tv_duration_total.setText("Duration: " + df.format((double) 0)
						+ "h");
				tv_price_total.setText("Total: " + CFUtils.fClientMoney(0D));
			}
    	});
    	
    	GlobalController.PrefNames.SpecialJobFilterRoleSettings filter = null;
    			
    	if (_filter == 9)
    		filter = new GlobalController.PrefNames.SupervisorRoleSettings(GC);
    	if (_filter == 13)
    		filter = new GlobalController.PrefNames.SalesRepRoleSettings(GC);
    	
    	// groupIt decides only whether separators are emitted; labels, group footers and totals
    	// are computed for every list kind. History lists are always grouped.
    	boolean groupIt = (_filter == 4) 
    			|| (_filter == 8) 
    			|| (_filter == 5) 
    			|| (_filter == 7)
    			|| (_filter == 9)
    			|| (_filter == 13)
    			|| (_filter == 1 && GC.isWorkDayHoursEnabled())
    			;
    	
    	if (isJobHistoyKind) groupIt = true;
    	
    	Vector<String> groups = new Vector<String>(); 
    	
    	for (int i = 0; i < jobs.size(); i++) {
    		String gexp = getGroupExpresion(jobs.get(i), filter, _filter, isJobHistoyKind);
			
    		// indexOf keeps each label once, in the order it is first met.
    		if (groups.indexOf(gexp) == -1)
    			groups.add(gexp);
    	}
    	
    	int durationTotal = 0;
    	int durationGrandTotal = 0;
    	Double priceTotal = 0D;
    	Double priceGrandTotal = 0D;
    	
    	int j = 0;
    	
    	// last job added to a group; it is kept across groups
    	Job jobLast = null;
    	
    	for (int i = 0; i < groups.size(); ++i) {
    		
    		Job separ = new Job(true);
    		
    		separ._asSeparator = true;
    		separ._sepDate = groups.get(i);
    		
    		if (groupIt)
				jobsWithSeps.add(separ);
    		
    		int next = j;
    		durationTotal = 0;
    		priceTotal = 0D;
    		
    		for ( ; j < jobs.size(); ) {
    			//check for same title
    			Job s8 = jobs.get(j);
    			
    			// Each visited job's footer flag is cleared so flags from an earlier call do not
    			// linger; the last job of the group sets it again below.
    			s8._asFooterTotal = false;
    			
    			if (StringUtilis.strEqual(getGroupExpresion(s8, filter, _filter, isJobHistoyKind), separ._sepDate)) {
	    			jobsWithSeps.add(s8);
	    			
	    			next++;
	    			
	    			durationTotal += s8.getDuration();
	    			priceTotal += s8.getGrandTotal();
	    			jobLast = s8;
	    			
	    			j++;
    			} else {
    				// A mismatch ends the run by pushing j past the end; j is then restored from
    				// next, which counted the jobs taken.
    				j = jobs.size() + 1;
    			}
    		}
    		
    		if (jobLast != null) {
    			// The footer flag follows showGroupTotal, so the sums are stored on the job but
    			// drawn only when group totals are on.
    			jobLast._asFooterTotal = showGroupTotal;
    			jobLast._durationTotal = durationTotal;
    			jobLast._priceTotal = priceTotal;
    		}
    		
    		durationGrandTotal += durationTotal;
    		priceGrandTotal += priceTotal;    		
    		
    		j = next;
    		durationTotal = 0;
    		priceTotal = 0D;
    	}
    	
    
    	// Grand totals are copied into final locals for the posted runnable; duration shows in
    	// hours, e.g. 12600 s gives 3.5h.
    	if (showGrandTotal) {
    		final int durationSum = durationGrandTotal;
    		final Double priceSum = priceGrandTotal;
    		
    		GC.getAppController().postMainRunnable(new Runnable() {

				@Override
				public void run() {
					tv_duration_total.setText("Duration: "
							+ df.format((double) durationSum / 3600d) + "h");
					
					tv_price_total.setText("Total: "
							+ CFUtils.fClientMoney(priceSum));
				}
	    	});
    	}
    	
    	return jobsWithSeps;
    }

	@Override
	public void showJobsFilter() {
		if (!GC.TM()) {
			Intent target = new Intent(CoreApplication.get(), JobFilterActivity.class);
			target.putExtra("com.bradetia.ServiceBridge.job.filter.JobFilterActivity.EXTRA_FILTER_TYPE", "WO");
			startActivity(target);
		} else {
			Bundle arguments = new Bundle();
			arguments.putString("com.bradetia.ServiceBridge.job.filter.JobFilterFragment.ARG_SETTING_PREFIX", "WO_");
			JobFilterFragmentTM filterFragment = new JobFilterFragmentTM();
			filterFragment.setArguments(arguments);
			AppGlobal.getInstance().showListFragment(filterFragment);
		}
	}
	
	@Override
	public void onShowEstimatesListFilter() {
		
		if (GC.IsBackendServiceCEO() && GC.DeviceSalesRepAssigned()) {

			if(getActivity() == null) {
				return;
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

			
			// 1) Get filter settings
			final GlobalController.PrefNames.EstimatesFilterSettings st =
					new GlobalController.PrefNames.EstimatesFilterSettings(GC);
			
			// 2) Init dialog controls
			final LayoutInflater inflater = getActivity().getLayoutInflater();
	        final View settingsLayout = inflater.inflate(R.layout.jobs_filter, null);
	        
	        CheckBox chk_job_status_none = (CheckBox) settingsLayout.findViewById(R.id.chk_job_status_none);
			chk_job_status_none.setVisibility(View.VISIBLE);
			// The none box reads the setting stored under the empty string.
			chk_job_status_none.setChecked(st.checked(""));
	        
	        CheckBox chk_job_status_assigned = (CheckBox) settingsLayout.findViewById(R.id.chk_job_status_assigned);
	        chk_job_status_assigned.setChecked(st.checked("Assigned"));
	        
	        CheckBox chk_job_status_inprogress = (CheckBox) settingsLayout.findViewById(R.id.chk_job_status_inprogress);
	        chk_job_status_inprogress.setChecked(st.checked(EnumSB.JobTaskStatuses.getInProgressStatusName(GC.IsBackendSB360() ? StateFragment.Backend.SB360 : StateFragment.Backend.CEO)));
	        CheckBox chk_job_status_finished = (CheckBox) settingsLayout.findViewById(R.id.chk_job_status_finished);
	        chk_job_status_finished.setChecked(st.checked("Finished"));
	        CheckBox chk_job_status_suspended = (CheckBox) settingsLayout.findViewById(R.id.chk_job_status_suspended);
	        chk_job_status_suspended.setChecked(st.checked("Suspended"));

			final LinearLayout check_container = (LinearLayout) settingsLayout.findViewById(R.id.jobs_filter_check_container);
			
			// Extra checkboxes are added for substatuses whose type is 3 and whose name, compared
			// case-insensitively, matches none of the fixed boxes or <None>; each starts with its
			// saved state.
			Vector jobSubstatuses = GC.get_TaskSubStatuses();
			for (int i = 0; i < jobSubstatuses.size(); i++) {
				JobSubStatus js = (JobSubStatus)jobSubstatuses.get(i);
				
				if (js.getSubstatusType() == 3
						&& !js.getSubStatusName().toLowerCase().equals("Assigned".toLowerCase())
							&& !js.getSubStatusName().toLowerCase().equals(EnumSB.JobTaskStatuses.getInProgressStatusName(GC.IsBackendSB360() ? StateFragment.Backend.SB360 : StateFragment.Backend.CEO).toLowerCase())
							&& !js.getSubStatusName().toLowerCase().equals("Suspended".toLowerCase())
						    && !js.getSubStatusName().toLowerCase().equals("Finished".toLowerCase())
							&& !js.getSubStatusName().toLowerCase().equals("<None>".toLowerCase())) {
					CheckBox cbStatus = new CheckBox(getActivity());
					cbStatus.setText(js.getSubStatusName());
					cbStatus.setChecked(st.checked(js.getSubStatusName()));
					check_container.addView(cbStatus);
				}
			}

	        // 3) Setup the dialog
	        builder.setTitle("").
	        		setTitle("Select jobs to view").
	        		setView(settingsLayout).
					setPositiveButton(getString(R.string.dlg_ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Saving walks the children of check_container, which must all be
						// CheckBoxes, using each box's text as its key; <None> is stored under the
						// empty key, the one the none box reads. The list is then reloaded through
						// presenter.onRefresh(true).
						for (int i = 0; i < check_container.getChildCount(); i++)
						{
							CheckBox cb = (CheckBox) check_container.getChildAt(i);
							String status = String.valueOf(cb.getText());
							if (status.equals("<None>"))
								status = "";
							
							st.save(status, cb.isChecked());
						}
						presenter.onRefresh(true);
					}
				}).
				setNegativeButton(getString(R.string.str_close),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});

	        builder.create().show();
		} else {
			if (!GC.TM()) {
				Intent target = new Intent(CoreApplication.get(), JobFilterActivity.class);
				target.putExtra("com.bradetia.ServiceBridge.job.filter.JobFilterActivity.EXTRA_FILTER_TYPE", "ESTIMATE");
				startActivity(target);
			} else {
				Bundle arguments = new Bundle();
				arguments.putString("com.bradetia.ServiceBridge.job.filter.JobFilterFragment.ARG_SETTING_PREFIX", "EST_");
				JobFilterFragmentTM filterFragment = new JobFilterFragmentTM();
				filterFragment.setArguments(arguments);
				AppGlobal.getInstance().showListFragment(filterFragment);
			}
		}
	}
	
}
