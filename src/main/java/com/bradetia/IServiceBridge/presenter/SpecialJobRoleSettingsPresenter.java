/*
 * Edits role settings for a supervisor or a sales rep. It loads the matching team list and
 * settings object, and on save hands the chosen dates, team and ladder code to that settings
 * object before closing. The constructor checks the session at once; if it is invalid, a relogin
 * starts and onRefresh does nothing.
 */
package com.bradetia.IServiceBridge.presenter;

import com.bradetia.IServiceBridge.GlobalController;
import com.bradetia.IServiceBridge.iview.ISpecialJobRoleSettingsView;

import java.util.Calendar;

public class SpecialJobRoleSettingsPresenter implements ISpecialJobRoleSettingsView.ISpecialJobRolePresenter{
	
	GlobalController GC;
	private ISpecialJobRoleSettingsView view;
	/**
	 * Expected to be one of the SpecialJobRoleSettingsType constants; any other value loads no
	 * list or settings and saves nothing.
	 */
	int SettingsType = SpecialJobRoleSettingsType.Supervisor;
	boolean reloginOn = false;

	public SpecialJobRoleSettingsPresenter(ISpecialJobRoleSettingsView v, GlobalController GC, int settingsType) {
		super();
		this.GC = GC;
		view = v;
		this.SettingsType = settingsType;
		onRestoreState();
	}

	@Override
	public void onRefresh() {
		if(reloginOn){
			return;
		}
		view.showProgress();
		
		GC.getAppController().postDBRunnable(new Runnable(){
			@Override
			public void run() {
				if(SettingsType == SpecialJobRoleSettingsType.Supervisor){					
					// The team list is sent to the view from the database thread, before the
					// settings reach it on the main thread.
					view.setTeamList(GC.get_TeamsCashSupervisor());
				}
				if(SettingsType == SpecialJobRoleSettingsType.SalesRep){					
					view.setTeamList(GC.get_TeamsCash());
				}
				
				GC.getAppController().postMainRunnable(new Runnable(){
					@Override
					public void run() {						
						if(SettingsType == SpecialJobRoleSettingsType.Supervisor){					
							view.setSettings(new GlobalController.PrefNames.SupervisorRoleSettings(GC));
						}
						if(SettingsType == SpecialJobRoleSettingsType.SalesRep){					
							view.setSettings(new GlobalController.PrefNames.SalesRepRoleSettings(GC));
						}
						view.hideProgress();
					}					
				});
				
			}			
		});
	}

	@Override
	public void onSave(Calendar dateStart, Calendar dateEnd,String teamNm,long teamID, String teamWarehouseCode,String LadderCode) {
		if(SettingsType == SpecialJobRoleSettingsType.Supervisor){					
			GlobalController.PrefNames.SupervisorRoleSettings jSettings = new GlobalController.PrefNames.SupervisorRoleSettings(GC);
			jSettings.onSave(dateStart, dateEnd, teamNm, teamID, teamWarehouseCode,LadderCode);
		}
		if(SettingsType == SpecialJobRoleSettingsType.SalesRep){					
			GlobalController.PrefNames.SalesRepRoleSettings srSettings = new GlobalController.PrefNames.SalesRepRoleSettings(GC);
			srSettings.onSave(dateStart, dateEnd, teamNm, teamID, teamWarehouseCode,LadderCode);
		}		
		view.closeSelf();
	}

	@Override
	public void onRestoreState() {
		reloginOn = false;
		// reloginOn is reset on every restore and set again only when the session check fails.
		if(!GC.checkSession()){
			GC.relogin(-1,false);
			reloginOn = true;
			return;
		}		
	}

	@Override
	public void onSaveState() {
		
	}

	/**
	 * Supervisor is 1 and SalesRep is 2, matching the values accepted by the constructor's
	 * settingsType.
	 */
	public class SpecialJobRoleSettingsType{
		public static final int Supervisor = 1;
		public static final int SalesRep = 2;		
	}	
	
}
