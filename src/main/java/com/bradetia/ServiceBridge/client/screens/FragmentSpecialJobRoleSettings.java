/*
 * Shows and edits a job filter made of a date range, teams, job statuses, substatuses and a sort
 * order, and hands it to SpecialJobRoleSettingsPresenter. onCreate fetches GC and builds the
 * presenter from SettingsType, and onCreateView inflates the layout and wires every button in
 * initAndSetUI. onResume asks the presenter to restore and refresh; setTeamList and setSettings
 * are the view callbacks that fill the choice lists and the button labels. Each selection is kept
 * as an id-tag string, built with StringUtilis.dressIdTag and tested with hasIdTagIn. submit
 * passes everything to presenter.onSave, and onPause saves the presenter state.
 */
package com.bradetia.ServiceBridge.client.screens;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.bradetia.IServiceBridge.GlobalController;
import com.bradetia.IServiceBridge.data.entity.JobSubStatus;
import com.bradetia.IServiceBridge.data.entity.Team;
import com.bradetia.IServiceBridge.data.object.EnumSB;
import com.bradetia.IServiceBridge.iview.ISpecialJobRoleSettingsView;
import com.bradetia.IServiceBridge.presenter.SpecialJobRoleSettingsPresenter;
import com.bradetia.IServiceBridge.utils.DateUtils;
import com.bradetia.IServiceBridge.utils.StringUtilis;
import com.bradetia.ServiceBridge.R;
import com.bradetia.ServiceBridge.client.AppGlobal;
import com.bradetia.ServiceBridge.client.CFUtils;
import com.bradetia.sb.ui.fragment.StateFragment;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Vector;

/**
 * SettingsType picks the variant: 1 gives the supervisor labels and list-bar state, and 2 gives
 * "Represented Jobs", shows the status filter and adds a "<Not Specified>" team.
 */
public class FragmentSpecialJobRoleSettings extends Fragment
 												 implements ISpecialJobRoleSettingsView,
 												 			IAView,
 												 			IAView.IActionButtonOwner,
 												 			SpinnerSelector.ISpinnerUser {

	/**
	 * Must be set before onCreate runs, because onCreate passes it to the presenter; the default 0
	 * matches neither 1 nor 2.
	 */
	protected int 	SettingsType;
	/**
	 * Filled by setSettings; the date pickers write into these same Calendar objects through
	 * the_date_time.
	 */
	Calendar 	RangeFrom,
				RangeTo;

	
	/**
	 * Id chosen in SortBySelector (1 Team, 2 Date), read only in submit.
	 */
	long 		sortBy;
	
	/**
	 * Each string is the concatenation of dressIdTag for every selected id, in list order; it
	 * stays null until setSettings assigns it.
	 */
	String 		teamIds,
				statusesIds,
				substatusesIds;

	/**
	 * The isSelected flags on these items are scratch state, rebuilt from the id strings each time
	 * a choice dialog opens.
	 */
	Vector<Team> 		 TeamList = new Vector<Team>();
	Vector<JobSubStatus> StatusList = new Vector<JobSubStatus>();
	Vector<JobSubStatus> SubstatusList = new Vector<JobSubStatus>();
	
	
	Spinner spSortBy;
	
	Button 	bt_range_from,
			bt_range_to,
			btStatus,
			btSubstatus,
			btSave,
			btTeams,
			btn_selector;

	
	LinearLayout ll_filter_status, ll_filter_substatus;

	SpinnerSelector	SortBySelector;

	/**
	 * Points at RangeFrom or RangeTo itself, whichever button opened the picker, so
	 * mDateSetListener changes that range field in place.
	 */
	Calendar the_date_time;

	ViewGroup 			theContainer;
	LayoutInflater 		theInflater;

	View thisFragmentView;

	SpecialJobRoleSettingsPresenter presenter;
	GlobalController GC;

	/**
	 * Returns this fragment typed as the spinner callback that SpinnerSelector expects.
	 */
	public SpinnerSelector.ISpinnerUser thiss(){
		return this;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		GC = AppGlobal.getInstance().GC;
		
		// SettingsType is read here, so subclasses assign it before calling super.onCreate.
		initializePresenter(SettingsType);
	}
	
	/**
	 * Works only after onCreateView has set thisFragmentView; before that it throws a
	 * NullPointerException.
	 */
	protected View findViewById(int id)
	{
		return thisFragmentView.findViewById(id);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		theInflater = inflater;
		theContainer = container;

	    	thisFragmentView = theInflater.inflate(R.layout.specialjobrole_settings, theContainer, false);
	    	if ( thisFragmentView ==  null )
	    	{
	    		// Something went wrong - close fragment so we won't get here again
	    		if( getActivity() != null ){
	    			getActivity().finish();
	    		}
	    		return null;
	    	}
	    	
	    	// Buttons are wired here and read GC, which onCreate has already set.
	    	initAndSetUI();
	    	
	    return thisFragmentView;

	}
 
 	@Override
	public void initAndSetUI() {
		
		// To map new custom labels
		if( GC.IsBackendSB360() ){
			// With the SB360 backend, the supervisor variant relabels this caption.
			if( SettingsType == 1 ){
				((TextView)findViewById(R.id.TextView04)).setText("Select Status:");
			}
		}

		
		btSave = (Button) findViewById(R.id.bt_sr_save);
		btSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submit();
			}
		});
		
		// 	Teams
		btTeams = (Button) findViewById(R.id.bt_sr_teams);
		btTeams.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Builds the dialog items from TeamList and checks each team whose id has a tag in
				// teamIds. Any exception is swallowed, so a failure simply shows no dialog.
				try{
					// Convert table into list of possible choices
					String [] TeamNames = new String[TeamList.size()];
					boolean[] Choices 	= new boolean[TeamList.size()];
							  
					  String sTeamIds = teamIds;

					  int i = 0;
					  for (Team team : TeamList) {
						TeamNames[i] = team.getTeamName();
						
						if( StringUtilis.hasIdTagIn( sTeamIds, team.getTeamID()) ){
							team.isSelected = true;
						} else {
							team.isSelected = false;
						}
						
						
					    Choices[i] = team.isSelected;
					    i++;
					}
			         
			        AlertDialog createDialog = 
			        		new AlertDialog.Builder(getActivity())
			        			   .setMultiChoiceItems(TeamNames, Choices , new DialogInterface.OnMultiChoiceClickListener() {
			                        @Override
			                        public void onClick(DialogInterface dialogInterface, int which, boolean b) {
			                        	// Toggling changes only isSelected; teamIds stays as it
			                        	// was until OK, so a dismissed dialog discards the change.
			                        	FragmentSpecialJobRoleSettings.this.TeamList.elementAt(which).isSelected = b;
			                        }
			                    }).create();						  

			        // Create Actual Dialog
				    createDialog.setTitle("Select Teams");
				    createDialog.setButton(getString(R.string.dlg_ok), new DialogInterface.OnClickListener() {
					    @Override
					    public void onClick(DialogInterface dialog, int which) {
					    	// Rebuilds teamIds from scratch; if nothing is checked it becomes an
					    	// empty string.
					    	String sTeamIds = "";
							for(Team team : TeamList){
								if( team.isSelected ){
									sTeamIds += StringUtilis.dressIdTag( team.getTeamID() );
								}
							}
							teamIds = sTeamIds;
						    updateTeamsButton();
					    	dialog.dismiss();
					    }
				    });
			     	createDialog.show();				  
				} catch( Exception e ){
					
				}
			}
		});
		
		// Sorting criteria
		spSortBy = (Spinner) findViewById(R.id.sp_sr_sort_by);
		//
        Vector<SpinnerSelector.SpinnerDataSource> 	SortByList = new Vector<SpinnerSelector.SpinnerDataSource>();
        SortByList.add(new SpinnerSelector.SpinnerDataSource( 1L, 	"Team"));
        SortByList.add(new SpinnerSelector.SpinnerDataSource( 2L, 	"Date"));
        // Preselects id 1 (Team) until setSettings applies the stored sort order.
        SortBySelector = new SpinnerSelector(spSortBy, 	SortByList, thiss(), 1, "Sort By");
        SortBySelector.compile(1L);
		
        ///////////////////////////////
		// == Days Range FROM and TO
		////////////////////////////
        final Calendar minDate = Calendar.getInstance();
	    minDate.set(Calendar.HOUR_OF_DAY,0);
	    minDate.set(Calendar.MINUTE,0);
	    minDate.set(Calendar.SECOND,0);
	    minDate.set(Calendar.MILLISECOND,0);
	    minDate.add(Calendar.DAY_OF_YEAR,-GC.getJobDaysBackNotFinished());
	    
	    final Calendar maxDate = Calendar.getInstance();
	    maxDate.set(Calendar.HOUR_OF_DAY,0);
	    maxDate.set(Calendar.MINUTE,0);
	    maxDate.set(Calendar.SECOND,0);
	    maxDate.set(Calendar.MILLISECOND,0);
	    // Upper bound is midnight today plus getJobDaysForward days.
	    maxDate.add(Calendar.DAY_OF_YEAR,GC.getJobDaysForward());
	    
	    
			bt_range_from = (Button) findViewById(R.id.bt_sr_range_from);
			bt_range_from.setOnClickListener(new View.OnClickListener() {
				
				@SuppressLint("NewApi") // To turn off warning from onClick(View v) overloading of lower versions for DatePicker
				@Override
				public void onClick(View v) {
					try {

					    final Calendar 	cal = Calendar.getInstance(); 
    					// A missing RangeFrom defaults to now, so the picker still has a starting
    					// date.
    					if( RangeFrom == null ){ RangeFrom = Calendar.getInstance(); } 		// Precautionary  
						cal.setTime( FragmentSpecialJobRoleSettings.this.RangeFrom.getTime() );
				    	// No copy is made, so onDateSet writes straight into RangeFrom.
				    	// btn_selector tells formatDates which label to refresh.
				    	the_date_time = FragmentSpecialJobRoleSettings.this.RangeFrom;	    // Don't forget to update our local structure when time is correctly set 
						btn_selector = bt_range_from;
						
					    // Below API 11 the picker has no min/max support. Each change builds a
					    // midnight Calendar for the picked day and snaps the picker back to
					    // minDate or maxDate when it falls outside.
					    DatePickerDialog 	 npd = new DatePickerDialog(getActivity(), mDateSetListener, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)){
					    		@Override
					    		public void onDateChanged(DatePicker view, int year, int month, int dayOfMonth) {
					    			// If min/max date constraints are not supported by the SDK, and the user exceeds the allowed min/max, change the date to the max/min.
					    			
					    				if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
					    		
										    final Calendar tmp = Calendar.getInstance();
										    tmp.set(Calendar.HOUR_OF_DAY,0);
										    tmp.set(Calendar.MINUTE,0);
										    tmp.set(Calendar.SECOND,0);
										    tmp.set(Calendar.MILLISECOND,0);
										    tmp.set(Calendar.YEAR, year);
										    tmp.set(Calendar.MONTH, month);
										    tmp.set(Calendar.DAY_OF_MONTH, dayOfMonth);
										   	if (tmp.getTimeInMillis() < minDate.getTimeInMillis()) {
											    view.updateDate(minDate.get(Calendar.YEAR), minDate.get(Calendar.MONTH), minDate.get(Calendar.DAY_OF_MONTH));
										   	}
										   	if(tmp.getTimeInMillis() > maxDate.getTimeInMillis()){
										   		view.updateDate(maxDate.get(Calendar.YEAR), maxDate.get(Calendar.MONTH), maxDate.get(Calendar.DAY_OF_MONTH));
										   	}
					    				}
					
					    				
					            } 	    		
					    };
					    
						// From API 11 the picker enforces the bounds itself.
						if (Build.VERSION.SDK_INT >= 11) {
						 	npd.getDatePicker().setMinDate(minDate.getTimeInMillis());
				     		npd.getDatePicker().setMaxDate(maxDate.getTimeInMillis());
				     	}

				     	// On API 18 and below the calendar view is hidden, leaving only the
				     	// spinners.
				     	if (Build.VERSION.SDK_INT<=18) {
				     		npd.getDatePicker().setCalendarViewShown(false);
				     	}
	
					    npd.show();
				
				 	 } catch (Exception e) {
				 		 // Errors are only logged here, while the "to" listener swallows them
				 		 // silently.
				 		 e.printStackTrace();
				 	 } 
				}
			
			});
			bt_range_to = (Button) findViewById(R.id.bt_sr_range_to);
			bt_range_to.setOnClickListener(new View.OnClickListener() {

				@SuppressLint("NewApi") // To turn off warning from onClick(View v) overloading of lower versions for DatePicker
				@Override
				public void onClick(View v) {
					try
				 	 {
						final Calendar cal = Calendar.getInstance(); 
				    	
						if( RangeTo == null ){ RangeTo = Calendar.getInstance(); }		// Precautionary
						cal.setTime( FragmentSpecialJobRoleSettings.this.RangeTo.getTime() );
				    	// Same aliasing as the "from" button, but onto RangeTo.
				    	the_date_time = FragmentSpecialJobRoleSettings.this.RangeTo;
						btn_selector  = bt_range_to;
						
					    DatePickerDialog npd = new DatePickerDialog(getActivity(), mDateSetListener, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)){
					    
			    		@Override
						public void onDateChanged(DatePicker view, int year, int month, int dayOfMonth) {
							// If min/max date constraints are not supported by the SDK, and the user exceeds the allowed min/max, change the date to the max/min.
							
								if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
						    		
								    final Calendar tmp = Calendar.getInstance();
								    tmp.set(Calendar.HOUR_OF_DAY,0);
								    tmp.set(Calendar.MINUTE,0);
								    tmp.set(Calendar.SECOND,0);
								    tmp.set(Calendar.MILLISECOND,0);
								    tmp.set(Calendar.YEAR, year);
								    tmp.set(Calendar.MONTH, month);
								    tmp.set(Calendar.DAY_OF_MONTH, dayOfMonth);
									if (tmp.getTimeInMillis() < minDate.getTimeInMillis()) {
										view.updateDate(minDate.get(Calendar.YEAR), minDate.get(Calendar.MONTH), minDate.get(Calendar.DAY_OF_MONTH));
									}
									if(tmp.getTimeInMillis() > maxDate.getTimeInMillis()){
										view.updateDate(maxDate.get(Calendar.YEAR), maxDate.get(Calendar.MONTH), maxDate.get(Calendar.DAY_OF_MONTH));
									}
								}
				            }
	
					    };
	
						if (Build.VERSION.SDK_INT >= 11) {
						 	npd.getDatePicker().setMinDate(minDate.getTimeInMillis());
				     		npd.getDatePicker().setMaxDate(maxDate.getTimeInMillis());
				     	}
				     	if (Build.VERSION.SDK_INT<=18) {
				     		npd.getDatePicker().setCalendarViewShown(false);
				     	}
		
					    npd.show();
				
				 	 } catch (Exception e) {
				 	 } 
				}
			
			});
			
			
		
			 
			
		// 	Statuses
			btStatus = (Button) findViewById(R.id.bt_sr_status);
			ll_filter_status    = (LinearLayout) findViewById(R.id.ll_filter_status);

			// 	Substatuses
			btSubstatus = (Button) findViewById(R.id.bt_sr_substatus);
			ll_filter_substatus    = (LinearLayout) findViewById(R.id.ll_filter_substatus);
		
			// The status filter is only used by type 2. For other types its row is hidden and the
			// button gets no listener.
			if( SettingsType == 2 ){
			
				btStatus.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						try{
							// Convert table into list of possible choices
							String [] StatusNames = new String[StatusList.size()];
							boolean[] Choices 	  = new boolean[StatusList.size()];
									  
							  String sStatusIds = statusesIds;
		
							  int i = 0;
							  for (JobSubStatus status : StatusList) {
								// Labels come from getSubStatusName, but matching uses
								// getStatusID; status entries carry substatus id 0.
								StatusNames[i] = status.getSubStatusName();
								
								if( StringUtilis.hasIdTagIn( sStatusIds, status.getStatusID()) ){
									status.isSelected = true;
								} else {
									status.isSelected = false;
								}
								
								
							    Choices[i] = status.isSelected;
							    i++;
							}
					         
					        AlertDialog createDialog = 
					        		new AlertDialog.Builder(getActivity())
					        			   .setMultiChoiceItems(StatusNames, Choices , new DialogInterface.OnMultiChoiceClickListener() {
					                        @Override
					                        public void onClick(DialogInterface dialogInterface, int which, boolean b) {
					                        	// As with teams, statusesIds changes only when OK is
					                        	// pressed.
					                        	FragmentSpecialJobRoleSettings.this.StatusList.elementAt(which).isSelected = b;
					                        }
					                    }).create();						  
		
					        // Create Actual Dialog
						    createDialog.setTitle("Select Status");
						    createDialog.setButton(getString(R.string.dlg_ok), new DialogInterface.OnClickListener() {
							    @Override
							    public void onClick(DialogInterface dialog, int which) {
							    	String sStatusIds = "";
									for(JobSubStatus status : StatusList){
										if( status.isSelected ){
											sStatusIds += StringUtilis.dressIdTag( status.getStatusID() );
										}
									}
									statusesIds = sStatusIds;
								    updateStatusButton();
							    	dialog.dismiss();
							    }
						    });
					     	createDialog.show();				  
						} catch( Exception e ){}
					}

				});
				
			} else {
				//	Hide the Status filter
				ll_filter_status.setVisibility(View.GONE);
			}
			
			
			// The substatus filter is wired for every SettingsType.
			btSubstatus.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					try{
						// Convert table into list of possible choices
						String [] SubstatusNames  = new String[SubstatusList.size()];
						boolean[] Choices 	  = new boolean[SubstatusList.size()];
								  
						  String sSubstatusIds = substatusesIds;
	
						  int i = 0;
						  for (JobSubStatus status : SubstatusList) {
							SubstatusNames[i] = status.getSubStatusName();
							
							// Matching uses the substatus id; the "Other" entry uses -1.
							if( StringUtilis.hasIdTagIn( sSubstatusIds, status.getSubStatusID()) ){
								status.isSelected = true;
							} else {
								status.isSelected = false;
							}
							
							
						    Choices[i] = status.isSelected;
						    i++;
						}
				         
				        AlertDialog createDialog = 
				        		new AlertDialog.Builder(getActivity())
				        			   .setMultiChoiceItems(SubstatusNames, Choices , new DialogInterface.OnMultiChoiceClickListener() {
				                        @Override
				                        public void onClick(DialogInterface dialogInterface, int which, boolean b) {
				                        	FragmentSpecialJobRoleSettings.this.SubstatusList.elementAt(which).isSelected = b;
				                        }
				                    }).create();						  
	
				        // Create Actual Dialog
				        String Name = GC.IsBackendSB360() 
				        		? "Select Status"
				        		: "Select Substatus";			        	
					    createDialog.setTitle(Name);
					    createDialog.setButton(getString(R.string.dlg_ok), new DialogInterface.OnClickListener() {
						    @Override
						    public void onClick(DialogInterface dialog, int which) {
						    	String sSubstatusIds = "";
								for(JobSubStatus status : SubstatusList){
									if( status.isSelected ){
										sSubstatusIds += StringUtilis.dressIdTag( status.getSubStatusID() );
									}
								}
								substatusesIds = sSubstatusIds;
							    updateSubstatusButton();
						    	dialog.dismiss();
						    }
					    });
				     	createDialog.show();				  
					} catch( Exception e ){}
				}

			});
			
			// Clears the team label until setSettings supplies the real selection.
			resetUI();
	}
	
	@Override
	public void resetUI() {
		btTeams.setText("");
	}

	
	@Override
	public void onResume() {
		super.onResume();
		
		// The presenter restores its saved state before refreshing.
		presenter.onRestoreState();
		// On Resume -> recover from the original backup
		
		presenter.onRefresh();
		
		if( SettingsType == 1 ){
			AppGlobal.getInstance().setListBarState( GlobalController.STATE_SUPERVISOR_SETTINGS );
		} 
		if( SettingsType == 2 ){
			AppGlobal.getInstance().setListBarState( GlobalController.STATE_SALESREP_SETTINGS );
		}
		
		// In TM mode the inline Save button is hidden, and an equivalent "Save" action that calls
		// submit is registered on the list bar.
		if( GC.TM() ){
			if( SettingsType == 1 ){
				AppGlobal.getInstance().setListBarLable( "Supervisor" ); 
			} 
			if( SettingsType == 2 ){
				AppGlobal.getInstance().setListBarLable( "Represented Jobs" );
			}
			
			btSave.setVisibility(View.GONE);
			AppGlobal.getInstance().setListBarAction("Save",
													 new View.OnClickListener() {@Override
																				 public void onClick(View v) {
																			 		submit();
																			 }},
													 "SpecialJobRoleSettings.onResume");
		}

	}
	
	@Override
	public void onPause() {
		super.onPause();

		// If collapsed -> on Pause cases needed:
		// 1. Don't get back from this window -> Statement does not get updated
		// 2. Get back from this window not via Save button, and there quick things happen so that list does not get call to refresh
		// -> So we have to save original presenter
		presenter.onSaveState();

	}

	@Override
	public void hideProgress() {
		
	}


	@Override
	public void initializePresenter(int SettingsType) {
		// Uses AppGlobal's GC directly, so it does not depend on the GC field.
		presenter = new SpecialJobRoleSettingsPresenter(this, AppGlobal.getInstance().GC, SettingsType);
	}
	
	/**
	 * Apply the Filter
	 */
	private void submit() {

		// The sort order is read from the spinner only at submit time; the id strings are passed
		// as they are and may still be null.
		sortBy = SortBySelector.getSelectedId();
		presenter.onSave(RangeFrom, RangeTo, teamIds, sortBy, statusesIds, substatusesIds);
		
	}

	/**
	 * Copies the presenter's untyped list. Type 2 puts a pseudo team with id 0 first so that "no
	 * team" can be selected. The fixed status and substatus lists are rebuilt here as well.
	 */
	@Override
	public void setTeamList(Vector teamList) {
		// We need a copy
		TeamList	   	 = new Vector<Team>();
		if( SettingsType == 2 ){
			TeamList.add(new Team( 0L, "<Not Specified>" ));
		}
		for( int i = 0; i < teamList.size(); i++ ){
			Team team = (Team) teamList.elementAt(i);
			TeamList.add( team );
		}
		
		StatusList = new Vector<JobSubStatus>();
		// Status entries use the first constructor argument as the status id with substatus 0,
		// listed in display order rather than id order.
		StatusList.add(new JobSubStatus(2, 		0, "Active Job"));
		StatusList.add(new JobSubStatus(4, 	0, "Pending Job"));
		StatusList.add(new JobSubStatus(3, 	0, "Completed Job"));
		StatusList.add(new JobSubStatus(1,	0, "Canceled Job"));
		
		SubstatusList = new Vector<JobSubStatus>();
		String str;
		SubstatusList.add(new JobSubStatus(0, 1,  	"Assigned"));
		
		// The in-progress label depends on the backend, SB360 or CEO.
		str = EnumSB.JobTaskStatuses.getInProgressStatusName( (GC.IsBackendSB360()) ? StateFragment.Backend.SB360 : StateFragment.Backend.CEO );
		SubstatusList.add(new JobSubStatus(0, 4, str));
		
		SubstatusList.add(new JobSubStatus(0, 2, "Suspended"));

		SubstatusList.add(new JobSubStatus(0, 3, "Finished"));
		SubstatusList.add(new JobSubStatus(0, -1, "Other"));
	}
	
	/**
	 * Shows at most four team names, one per line. The fifth match adds "\n..." and the sixth
	 * breaks out, so 6 selected teams show 4 names and then "...".
	 */
	private void updateTeamsButton() {
		// Update with pretty labels
		int count = 0;
		String Names = "";
		for( Team thisTeam :  TeamList ){
			if( StringUtilis.hasIdTagIn( teamIds, thisTeam.getTeamID() ) ){
				count++;
				if( count == 5 ){
					Names += "\n...";
				} else if( count < 5 ){
					Names +=  (Names.length() == 0) ? "" : "\n";
					Names += thisTeam.getTeamName();
				} else {
					break;
				}
			}						
		}
		btTeams.setText(Names);
	}
	
	/**
	 * Unlike the teams label, this lists every matching status without a cap.
	 */
	private void updateStatusButton() {
		// Update with pretty labels
		String Names = "";
		for( JobSubStatus thisStatus :  StatusList ){
			if( StringUtilis.hasIdTagIn( statusesIds, thisStatus.getStatusID() ) ){
				Names += (Names.length() == 0) ? "" : "\n";
				Names += thisStatus.getSubStatusName(); 
			}						
		}
		btStatus.setText(Names);
		
	}	
	
	private void updateSubstatusButton() {
		// Update with pretty labels
		String Names = "";
		for( JobSubStatus thisSubstatus :  SubstatusList ){
			if( StringUtilis.hasIdTagIn( substatusesIds, thisSubstatus.getSubStatusID() ) ){
				Names += (Names.length() == 0) ? "" : "\n";
				Names += thisSubstatus.getSubStatusName(); 
			}						
		}
		btSubstatus.setText(Names);
		
	}	

	/**
	 * Needs onCreateView to have run, because it writes to the buttons. It replaces RangeFrom and
	 * RangeTo with new Calendars, which the next picker then aliases.
	 */
	@Override
	public void setSettings(GlobalController.PrefNames.SpecialJobFilterRoleSettings settings) {
		// Ok now we need to get the dates ready
		RangeFrom = DateUtils.produceNewCal( settings.getRangeFrom() );
		bt_range_from.setText( CFUtils.fClientDate( RangeFrom, DateFormat.getDateInstance(DateFormat.MEDIUM) ) );

		RangeTo   = DateUtils.produceNewCal( settings.getRangeTo() );
		bt_range_to.setText( CFUtils.fClientDate( RangeTo, DateFormat.getDateInstance(DateFormat.MEDIUM) ) );
		
		// Get the Team
		teamIds   = settings.getTeams();
		updateTeamsButton();
		
		// .. and statuses
		statusesIds   = settings.getStatuses();
		updateStatusButton();
		
		// .. and substatuses
		substatusesIds   = settings.getSubstatuses();
		updateSubstatusButton();
		
		// And Sort by....
		SortBySelector.compile( settings.getSortBy() );
		
		//	Now enable the Save button
		if( !GC.TM() ){
			btSave.setEnabled(true);
		} else {
			AppGlobal.getInstance().showListBarAction("SpecialJobFilter.setSettings");
		}

		
	}

	/**
	 * If successful - finish the fragment activity
	 */
	@Override
	public void closeSelf() {
		// In TM mode success swaps in the job list instead of finishing the activity; a detached
		// fragment does nothing.
		if( GC.TM() ){
			AppGlobal.getInstance().showListFragment( new FragmentJobList() );
		} else {
			if (getActivity() == null) {
				return;
			}
			getActivity().finish();
		}
	}	

	/**
	 * Writes the_date_time into whichever range button opened the picker; before any picker has
	 * opened, btn_selector is null and nothing changes.
	 */
	private void formatDates()  {
		if(btn_selector != null) {
			btn_selector.setText(CFUtils.fClientDate(the_date_time, DateFormat.getDateInstance(DateFormat.MEDIUM)));
		}
	}

	DatePickerDialog.OnDateSetListener mDateSetListener =
	 new DatePickerDialog.OnDateSetListener() {

	     @Override
	     public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

	    	  // Starts from the current instant, so the stored date keeps the current time of day
	    	  // rather than midnight.
	    	  Calendar 	cal = Calendar.getInstance(); 

	    	  cal.set(Calendar.YEAR, year);
	    	  cal.set(Calendar.MONTH, monthOfYear);
	    	  cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
	    	  
	    	  int 	yr   = cal.get(Calendar.YEAR);

	          // A fresh Calendar here is not linked to RangeFrom or RangeTo, so only the button
	          // label would change.
	          if ( the_date_time == null) {
	          	the_date_time = Calendar.getInstance();
	          }
	          the_date_time.setTime( cal.getTime() );
		         
		  
	          formatDates();
	     }

	 };


	
	/*-------------ISpinnerUser Implementation           -----------------------*/
	@Override
	public void onSelected(long spinnerId, String title, int position) {
		
		
	}	
	
	/*-------------IActionButtonOwner Implementation     -----------------------*/
	@Override
	public boolean canShowActionButtonDetail() {
		// The detail action button is hidden, and the list action button is allowed.
		return false;
	}

	@Override
	public boolean canShowActionButtonList() {
		return true;
	}

	@Override
	public boolean onCancel() {
		return false;
	}

	@Override
	public void showProgress() {}	
	
}
