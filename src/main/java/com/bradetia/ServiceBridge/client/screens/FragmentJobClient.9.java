package com.bradetia.ServiceBridge.client.screens;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.bradetia.IServiceBridge.WSResult;
import com.bradetia.IServiceBridge.data.entity.CeoNoteCodes;
import com.bradetia.IServiceBridge.data.entity.CompanyProfile;
import com.bradetia.IServiceBridge.data.entity.Job;
import com.bradetia.IServiceBridge.data.entity.Photo;
import com.bradetia.IServiceBridge.data.object.JobsWSParam;
import com.bradetia.IServiceBridge.data.object.PhotosDBParam;
import com.bradetia.IServiceBridge.iview.IJobClientView;
import com.bradetia.IServiceBridge.presenter.JobClientPresenter;
import com.bradetia.IServiceBridge.utils.OtherUtils;
import com.bradetia.IServiceBridge.utils.StringUtilis;
import com.bradetia.ServiceBridge.R;
import com.bradetia.ServiceBridge.client.AppGlobal;
import com.bradetia.ServiceBridge.client.CFUtils;
import com.bradetia.ServiceBridge.client.service.AndroidWebService;
import com.bradetia.ServiceBridge.estimate.JobScheduleEstimateWorkOrderFragment;
import com.bradetia.ServiceBridge.estimate.ScheduleEstimateWorkOrderActivity;
import com.bradetia.ServiceBridge.estimatestatusschema.EstimateSchemaService;
import com.bradetia.ServiceBridge.estimatestatusschema.EstimateStatus;
import com.bradetia.SysLog;
import com.bradetia.core.applciation.CoreApplication;
import com.bradetia.sb.ui.dialog.EditTextDialog;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class FragmentJobClient  extends FragmentJob implements IJobClientView,SpinnerSelector.ISpinnerUser    
{
	/**
	 * Job whose "estimate won" message is still pending; 0 means none. It is static, so it is
	 * shared by every instance. updateMessage shows the dialog once for the matching job and then
	 * resets this to 0.
	 */
	public static long EstimateWonMessageJobId=0;
	Job job;

	JobClientPresenter presenter;
	
	private AlertDialog _estimateWonMessageDialogMessage;

	TextView _supervisorTeamButton;
	
	Vector<CeoNoteCodes> wonReasons;
	Vector<CeoNoteCodes> lostReasons;
	Vector<CeoNoteCodes> activeReasonList;	
	SpinnerSelector noteCodeSelector;
	SpinnerSelector rankSelector;
	
	@Override
	public void setReasons( Vector wonReasonList, Vector lostReasonList )
	{
		// Both branches always leave a non-null vector, which the won/lost dialog loops over
		// without a null check. Non-empty input is cloned, so later adds or removes on the
		// caller's vector do not change these lists.
		if (OtherUtils.vempty(wonReasonList))
		{
			wonReasons = new Vector<CeoNoteCodes>();
		}
		else
		{
			wonReasons = (Vector<CeoNoteCodes>) wonReasonList.clone();
		}
		
		if (OtherUtils.vempty(lostReasonList))
		{
			lostReasons = new Vector<CeoNoteCodes>();
		}
		else
		{
			lostReasons = (Vector<CeoNoteCodes>) lostReasonList.clone();
		}
	}
	
	private void AfterEstimateWonSelected() 
	{
		  if (job==null) return;

			// When the rule set for the estimate's current status locks general info, edit mode is
			// skipped. Control goes straight to the submit confirmation and the past-due check is
			// bypassed.
			if (GC.IsBackendSB360())
			{
				int estimateStatus =  EstimateStatus.fromEstimate( job );
				EstimateSchemaService schemaSservice = CoreApplication.get().requestService(EstimateSchemaService.class);
				if( schemaSservice.getRuleSetByStatus(estimateStatus).isGeneralInfoLocked() )
				{
					confirmSubmitWonLostEstimate( true );
                    return;
				}
			}
			
			// The backup must come before the reset; otherwise it would hold the reset values
			// rather than the user's.
			job.backupEditableEstimateFields();			
			job.resetRecFieldsValues();
			
			job.inEstimateEditMode = true;		
			presenter.estimateToEditMode();
			job.wonLostMode = true;
			// This runs last so the views see both inEstimateEditMode and wonLostMode.
			controlJobViewsAndBars();
	}	

	//***************************************************************************************************
	
	private void EstimateWonLostOptionSelected(boolean won) 
	{
		SysLog.print("EstimateWonLostSelected. won=" + won);
		
		// On this backend a won estimate never reaches the reason dialog. It opens scheduling for
		// the job, as an activity or as state 1403 depending on GC.TM().
		if (won && GC.IsBackendSB360())
		{
			if ( !GC.TM() )
			{
				Intent intent = new Intent( getActivity(), ScheduleEstimateWorkOrderActivity.class );
				intent.putExtra( "com.bradetia.ServiceBridge.estimate.ScheduleEstimateWorkOrderActivity.EXTRA_JOB_ID", job.getJobID() );
				startActivity( intent );
			}
			else
			{
				JobScheduleEstimateWorkOrderFragment.NextJobId = job.getJobID();
				GC.showState( 1403 );
			}
			return;
		}
		
		// On the CEO backend, won and lost each have their own note setting. On other backends
		// only a loss can require a reason.
		boolean showDialog = GC.IsBackendServiceCEO() ? 
				(won && GC.CeoTakeWonNotes()) || (!won && GC.CeoTakeLossNotes() )
				: 
				!won && GC.isLostCancelReasonRequired();

		// The previous code, rank and note are cleared so stale values are not submitted with the
		// new flag. A won estimate on SB360 has already returned above, so the SB360 check here
		// only ever matches a loss.
		if (!showDialog)
		{
			job.wonLostNoteCodeID = 0;
			job.wonLostRank = 0;
			job.wonLostNote = "";
			job.wonLostFlag = won;	
			if (!won && GC.IsBackendSB360())
			{
			  showConfirmSubmitWonLostEstimate();
			}
			else
			{
			  AfterEstimateWonSelected();
			}
		}		
		else
		{
			// If the fragment is detached, no dialog is shown and the job is left unchanged.
			if (getActivity() == null) return;
			
			if (GC.IsBackendServiceCEO())
			{
				android.app.AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(getActivity());
				LayoutInflater inflater = getActivity().getLayoutInflater();
				final View dialogView = inflater.inflate(R.layout.won_lost_notes, null);
				
				final Spinner sp_note_code_id = (Spinner)dialogView.findViewById(R.id.sp_note_code_id);
				final Spinner sp_rank = (Spinner)dialogView.findViewById(R.id.sp_rank);
				final EditText et_note_reason = (EditText)dialogView.findViewById(R.id.et_note_reason);
				// The default rank is taken from the first reason in the list. With an empty list
				// it stays at -99, which is not among the -10..10 ranks.
				long defaultRankId = -99;
				Vector<SpinnerSelector.SpinnerDataSource> reasons = new Vector<>();
				activeReasonList= won ? wonReasons : lostReasons;
				for (int i = 0; i < activeReasonList.size(); i++)
				{
					CeoNoteCodes codes = activeReasonList.elementAt(i);
					reasons.add(new SpinnerSelector.SpinnerDataSource(codes.getID(), codes.getDescription())); 
					if (defaultRankId == -99)
					{						
						defaultRankId = codes.getRank();
					}
				}						
				noteCodeSelector = new SpinnerSelector(sp_note_code_id, reasons, thiss(), 1);	
				noteCodeSelector.compile(0);

				Vector<SpinnerSelector.SpinnerDataSource> ranks = new Vector<>();
				// There are 21 entries, and each id equals the number shown, e.g. id -3 is
				// labelled "-3".
				for (int i = -10; i <= 10; i++)
				{
					ranks.add(new SpinnerSelector.SpinnerDataSource(i, "" + i)); 
				}			
				rankSelector = new SpinnerSelector(sp_rank, ranks, thiss(), 2);	
				rankSelector.compile(defaultRankId);
					
				alertDialogBuilder.setTitle(won ? "Win Explanation" : "Loss Explanation")
				.setMessage( "Please enter a reason as to why the customer wishes to "+(won ? "accept the following services." : "decline the following services."))
				.setView(dialogView)
				.setPositiveButton(getString(R.string.dlg_ok), new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int id) 
					{							
						String strNote = et_note_reason.getText().toString();
						// A blank or whitespace-only note reopens the same dialog from scratch.
						// The chosen code and rank are dropped, and the job is not touched.
						if (StringUtilis.strIsEmptyOrWhiteSpace(strNote))
						{		
							EstimateWonLostOptionSelected(won);
							dialog.dismiss();
							return;
						}

						// The job may have been cleared while the dialog was open.
						if (job != null) 
						{
							job.wonLostNoteCodeID = noteCodeSelector.getSelectedId();
							job.wonLostRank = rankSelector.getSelectedId();
							job.wonLostNote = strNote;
							job.wonLostFlag = won;	
							
						    if (won)
						    {
								AfterEstimateWonSelected();
						    }
						    else
						    {
						    	// On this path a loss goes to the presenter instead of the local
						    	// confirmation dialog.
						    	presenter.onWantsSubmitWonLostEstimate();
						    }    							
						}
					}
				})
				.setNegativeButton(getString(R.string.dlg_cancel), new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int id) 
					{						
					}
				});
				 
				// The dialog is created before the listener because the listener needs its window.
				// The keyboard is forced visible while the note field has focus.
				final android.app.AlertDialog alert = alertDialogBuilder.create();
				et_note_reason.setFocusable(true);
				et_note_reason.setOnFocusChangeListener(new View.OnFocusChangeListener() 
				{
				    @Override
				    public void onFocusChange(View v, boolean hasFocus) 
				    {
			            if (hasFocus) 
			            { 
			               alert.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			            } 
			            else 
			            {
			            	alert.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			            }
				    }
				});			    
				alert.show();				
			}
			else
			{
				final com.bradetia.sb.ui.dialog.EditTextDialog.Builder builder = new com.bradetia.sb.ui.dialog.EditTextDialog.Builder(getActivity());
				builder.setTitle("Reason");
				builder.setPositiveButton(R.string.str_save, new EditTextDialog.OnPositiveButtonClickListener()
				{
					@SuppressWarnings("deprecation")
					@Override
					public void onClicked(String wonLostNote)
					{
						CFUtils.hideKeyboard(getActivity());
						job.wonLostNote = wonLostNote;
						job.wonLostFlag = won;
						if (won)
					    {
							AfterEstimateWonSelected();
					    }
					    else
					    {
					    	showConfirmSubmitWonLostEstimate();							
					    }
					}
				});
				builder.setNegativeButton(R.string.dlg_cancel, null);
				builder.setSaveEmptyText(false);
				builder.build().show();
			}
		}
	}

	private void showConfirmSubmitWonLostEstimate()
	{
		android.app.AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(getActivity());
		// Title and text depend on wonLostFlag, so callers set the flag before calling this.
		alertDialogBuilder.setTitle(job.wonLostFlag ? "Win Estimate" : "Lost Estimate")
		.setMessage( job.wonLostFlag ? "This Estimate will be saved as won and a new job record will be created. Would you like to proceed with this operation?"
							         : "This Estimate will be saved as Lost and closed. Would you like to proceed with this operation?")
		.setCancelable(true)
		.setPositiveButton(getString(R.string.dlg_yes), new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int id) 
			{
				SysLog.print("DIALOG: confirmSubmitWonLostEstimate. <Yes> pressed.");
				// Only Yes submits. No or cancel leaves the won/lost fields as they were set.
				presenter.onConfirmedSubmitWonLostEstimate();
			}
		})
		.setNegativeButton(getString(R.string.dlg_no), new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int id) 
			{
				SysLog.print("DIALOG: JconfirmSubmitWonLostEstimate. <No> pressed.");								
				dialog.dismiss();
			}
		});
		android.app.AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}

	private void confirmSubmitWonLostEstimate( boolean skipPastDueCheck )
	{
		SysLog.print("DIALOG: confirmSubmitWonLostEstimate");
		if ( getActivity() == null || job == null ) return;

		// When the customer is past due and the policy is not 2, the past-due dialog comes first,
		// with this confirmation passed as its follow-up.
		if ( !skipPastDueCheck && _isCustomerPastDue
				&& GC.getPastDuePolicy() != 2 )
		{
			showPastDueDialog(new Runnable() 
			{
				@Override
				public void run()
				{
					showConfirmSubmitWonLostEstimate();				
				}
			});
		}
		else
		{
			showConfirmSubmitWonLostEstimate();
		}
		
	}

	//***************************************************************************************************
	
	@Override
	public void confirmSubmitWonLostEstimate()
	{
		SysLog.print("DIALOG: confirmSubmitWonLostEstimate");
		// This public entry always applies the past-due check.
		confirmSubmitWonLostEstimate( false );
	}

	//***************************************************************************************************
	
	Button btn_select_job_company_profile;
	SpinnerSelector profileSelector;
	private Vector<CompanyProfile> localProfileCache = null;

	LinearLayout ll_job_client_company_profile;

	LinearLayout ll_crjob_company_profile;

	//***************************************************************************************************
	
	private void initCompanyProfileSelector()
	{
		localProfileCache =	GC.getCompanyProfiles();
		Vector<SpinnerSelector.SpinnerDataSource> items =  new Vector<>();

		// "<None>" with id 0 is always the first item, including when there are no profiles.
		items.add(new SpinnerSelector.SpinnerDataSource(0, "<None>"));

		for ( CompanyProfile profile : localProfileCache)
		{
			// Inactive profiles are listed only when one is the job's current profile, so an
			// existing assignment still shows. With no job, the comparison is against 0.
			if (profile.isActive() || profile.getProfileId() == (job == null ? 0 : job.getProfileId()))
			{
				items.add(new SpinnerSelector.SpinnerDataSource(profile.getProfileId(), profile.getName()));
			}
		}

		if ( profileSelector == null )
		{
			profileSelector = new SpinnerSelector(btn_select_job_company_profile, items, this, 26, "Company profile" );	
		}
		else
		{
			profileSelector.reinit(btn_select_job_company_profile, items, this, 26);
		}
		
		profileSelector.compile( job == null ? 0 : job.getProfileId(), null );
		
		// The rows are hidden only when there are no profiles at all. Nothing here makes them
		// visible again.
		if ( localProfileCache.size() == 0 )
		{
			ll_job_client_company_profile.setVisibility( View.GONE );
			ll_crjob_company_profile.setVisibility( View.GONE );
		}
	}

	//***************************************************************************************************

	@Override
	public void copyJobPictures()
	{
		// Copies this job's photos onto GC.tempCreatedJob. Type 1 at list index 0 of new job 512
		// is named "JobPic_B_512_0_<uuid>.jpg". The index counts every photo in the result,
		// including skipped types.
		PhotosDBParam photosDBParams = new PhotosDBParam();
		photosDBParams.setJobID(job.getJobID());
		Vector rfoundPhotos = GC.getDBHelper().getPhotosFromDB(photosDBParams);

		for (int i = 0; i < rfoundPhotos.size(); i++) 
		{
			Photo photo = (Photo) rfoundPhotos.get(i);
			String name = "";
			if(photo.getType() == 1)
			{
				name = "JobPic_B_"+GC.tempCreatedJob.getJobID()+"_"+i+"_"+java.util.UUID.randomUUID().toString()+".jpg";
			}
			if(photo.getType() == 2)
			{
				name = "JobPic_A_"+GC.tempCreatedJob.getJobID()+"_"+i+"_"+java.util.UUID.randomUUID().toString()+".jpg";
			}	
			if(photo.getType() == 5)
			{
				name = "JobPic_P_"+GC.tempCreatedJob.getJobID()+"_"+i+"_"+java.util.UUID.randomUUID().toString()+".jpg";
			}
			if(photo.getType() == 6)
			{
				name = "JobPic_R_"+GC.tempCreatedJob.getJobID()+"_"+i+"_"+java.util.UUID.randomUUID().toString()+".jpg";
			}
			if(photo.getType() == 7)
			{
				name = "JobPic_D_"+GC.tempCreatedJob.getJobID()+"_"+i+"_"+java.util.UUID.randomUUID().toString()+".jpg";
			}			
			
			// photo types 3 and 4 are not copied
			if (photo.getType() == 3 || photo.getType() == 4)
			{
				continue;
			}
				
			try 
			{
				Photo newPhoto = 
						new Photo(false);

				newPhoto.setJobID( GC.tempCreatedJob.getJobID() );
				newPhoto.setName(name);
				newPhoto.setNotes(photo.getNotes());
				newPhoto.setType(photo.getType());
				
				// Online photos share the source URL and no file is copied. Offline photos get a
				// byte copy of the file under the new name, in 1 KB chunks.
				if (photo.isOnline()) 
				{
					newPhoto.setURL(photo.getURL());		
					newPhoto.setOnline(true);
				}
				else 
				{
					InputStream in = null;
					OutputStream out = null;
					try 
					{
						in = new FileInputStream( AppGlobal.getInstance().getPictureFile(photo.getName()));
						out = new FileOutputStream(AppGlobal.getInstance().getPictureFile(name));

						// Transfer bytes from in to out
						byte[] buf = new byte[1024];
						int len;
						while ((len = in.read(buf)) > 0) 
						{
							out.write(buf, 0, len);
						}
					} 
					catch (Exception e) 
					{
						e.printStackTrace();
					} 
					finally 
					{
						in.close();
						out.close();
					}
				}				
				
				// The record is saved before upload. An online photo's upload gets the source job
				// id and file name, while an offline one gets nulls.
				GC.getDBHelper().savePhotoToDB(newPhoto);				
					
				if (photo.isOnline()) 
				{
					GC.getDBHelper().uploadSavedPhoto(newPhoto, GC.tempCreatedJob, job.getJobID(), photo.getName());
				}
				else 
				{
					GC.getDBHelper().uploadSavedPhoto(newPhoto, GC.tempCreatedJob, null,null);
				}
				
					
				// The photo joins the new job's list only after save and upload. An exception
				// skips just this photo, and the loop goes on.
				GC.tempCreatedJob.Photos.add(newPhoto);
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}					
		}
	}

	//***************************************************************************************************

	@Override
	public void onSuspensionReasonCancel()
	{ 
		// Only the supervisor view restores the team backup and redraws the job.
		if (job!=null && fromSupervisorList)
		{
			job.restoreEditableSupervisorFields();
			setJobData(job);		
		}		
	}

	//***************************************************************************************************
	
	public void showJobInformationCopySelectionDialog()
	{
		android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder( getActivity() );

		builder.setTitle( "Duplicate to estimate:" );
		builder.setItems( new String[] {
				                "Client information only",
				                (job.isEstimate() ? "All estimate information" : "All job information")
				         }, new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick( DialogInterface dialog, int which ) 
			{
				// Index 0 copies client data only, and index 1 copies everything.
				if ( which == 0 )
				{
					// client information only
					presenter.onNewJob(2, false);
				}
				else
				{
					// all estimate or job information
					presenter.onNewJob(2, true);							
				}					
			}
		});
		builder.create().show();	
	}


	//***************************************************************************************************

	private void updateMessage()
	{
		if (job == null || EstimateWonMessageJobId == 0) return;
		if (EstimateWonMessageJobId == job.getJobID())
		{
			_estimateWonMessageDialogMessage.show();
			EstimateWonMessageJobId = 0;
		}
		else
		{
			// A pending message for another job keeps the dialog hidden and is not cleared.
			_estimateWonMessageDialogMessage.hide();
		}
	}
	
	//***************************************************************************************************

	private void onSupervisorTeamChange( final long teamId, final String teamName)
	{
		// A team id of -1 is ignored.
		if (job == null || !fromSupervisorList || teamId == -1) return;
		
		if (GC.isAssignJobTeamOnlineEnabled())
		{
			final ProgressDialog loadingDialog = ProgressDialog.show(getActivity(), null, "Loading...", true);
	        // The old team is captured before the request. The server receives it, and the reply
	        // is compared against it.
	        final long oldTeamId = job.getTeamId();  
			new AsyncTask<Void, Void, Void>()
			{
				protected Void doInBackground(Void... voids) 
				{
					JobsWSParam wsparams = new JobsWSParam(GC.getSBAPIURL());	
					WSResult wsResult = new AndroidWebService().doGETRequest(wsparams.getUpdateJobTeamParams(job.getJobID(), teamId, oldTeamId));
			        // This starts true and is cleared only after the whole success path completes.
			        // Any exception while parsing or saving leaves it true.
			        boolean showNetworkError = true;
			        boolean showOtherTeamGotJob = false;
					try 
					{
						if (wsResult.isSuccess()) 
						{
							JSONObject jobData = new JSONObject(wsResult.getDataStr());
							
							Job onlineJob = new Job(true);
							onlineJob.inflateJSON(jobData.getJSONObject("Data"));						
							
							// A returned team other than the old one means the assignment had
							// already been changed elsewhere.
							showOtherTeamGotJob = oldTeamId != onlineJob.getTeamId();
														
							job.setTeamName(onlineJob.getTeamName());
							job.setTeamId(onlineJob.getTeamId());
		
							job.setMyJob(GC.getPrfLong("DEVICE_TEAM_ID", -1) == onlineJob.getTeamId());
							GC.getDBHelper().dbService().executePreparedSQL(job.getPrepareSupervisorOnlineTeamUpdateSQL(), job.getPrepareSupervisorOnlineTeamUpdateBinders());
							// doInBackground runs off the main thread, so view updates are posted
							// to it. The button shows the requested name, not the name the server
							// returned.
							getActivity().runOnUiThread( new Runnable() 
							{
		                        public void run() 
		                        {
		                        	_supervisorTeamButton.setText(teamName);
		                        }
							});					
							showNetworkError = false;
						} 				
					} 
					catch (Exception e) {}
					
			        final boolean finalShowOtherTeamGotJob = showOtherTeamGotJob;
			        final boolean finalShowNetworkError = showNetworkError;
					getActivity().runOnUiThread( new Runnable() 
					{
                        public void run() 
                        {
                        	// The dialog is dismissed in every outcome, and the job count is
                        	// always refreshed.
                        	loadingDialog.dismiss();
                			if ( finalShowOtherTeamGotJob || finalShowNetworkError )
                			{
                				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                				builder.setPositiveButton("Ok", null);
                				if (finalShowNetworkError)
                				{
                					builder.setMessage("Change team request could not reach the server. Job team was not updated.");
                				}
                				else
                				{
                					builder.setMessage("Job is not available. Team assignment was already modified.");                					
                				}
                				builder.show();
                			}
                			if ( GC.TM() ) GC.refreshJobListView();
                            GC.recountJobs();
                        }
					});					
				return null;
				}
			}
			.execute((Void)null);
		}
		else
		{
			_supervisorTeamButton.setText(teamName);
	
			// The backup is taken before the team is changed, so onSuspensionReasonCancel can
			// restore it.
			job.backupEditableSupervisorFields();					 
			
			job.setTeamId(teamId);
			job.setTeamName(teamName);
			
			job.setMyJob(GC.getPrfLong("DEVICE_TEAM_ID", -1) == teamId);
			
			if (job.isTeamChanged())
			{
				job.hasChanged(true, fromSupervisorList, fromSalesRepresentedList , "TeamChanged");
				controlJobViewsAndBars();	
			}	
			
			// The submit runs even when the team did not change.
			presenter.onConfirmedSubmitJob(true, false);
		}
	}
		
	/**
	 * Linear search that returns the first matching index, or -1 when the value is absent or the
	 * array is empty.
	 */
	private static int indexOf(final long[] haystack, final long needle) 
	{
		for (int i = 0; i < haystack.length; ++i) 
		{
			if (haystack[i] == needle) return i;
		}
		return -1;
	}

	public com.bradetia.ServiceBridge.client.screens.SpinnerSelector.ISpinnerUser thiss()
	{
		return this;
	}
}
