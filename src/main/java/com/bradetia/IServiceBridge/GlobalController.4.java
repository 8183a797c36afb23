package com.bradetia.IServiceBridge;
import com.bradetia.IServiceBridge.data.entity.CeoCustomerCustomFields;
import com.bradetia.IServiceBridge.data.entity.EquipmentItem;
import com.bradetia.IServiceBridge.data.entity.Job;
import com.bradetia.IServiceBridge.utils.OtherUtils;
import com.bradetia.IServiceBridge.utils.StringUtilis;
import com.bradetia.SysLog;
import com.bradetia.sb.ui.fragment.job.OnlineJobFragment;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class GlobalController 
{		
    /**
     * Static, so it is shared by all controllers; findJob consults it after the history cache.
     */
    public static Map<Long, Job> JobIdToTaskJobMap = new HashMap<Long, Job>();
		
	public Job tempCreatedJob = null;
	
	public boolean TCREADING__ = false;	
	
	synchronized public boolean TCREADING() {		
		return TCREADING__;
	}
		
	synchronized public void TCREADING(boolean value) {
		TCREADING__ = value;
	}
	
	public String LastScreenOnPause = "";		
	synchronized public String getLastScreenOnPause() {		
		return LastScreenOnPause;
	}		
	synchronized public void setLastScreenOnPause(String screen) {
		LastScreenOnPause = screen;
	}

	public String LastFragmentOnPause = "";
	synchronized public String getLastFragmentOnPause() {		
		return LastFragmentOnPause;
	}			
	synchronized public void setLastFragmentOnPause(String value) {
		LastFragmentOnPause = value;
	}
	
	/**
	 * In TM mode the fragment name is compared unless tmNav is set; otherwise the screen class
	 * name is compared.
	 */
	public boolean wasLastScreenOnPause(Class screenClass, Class fragmentClass, boolean tmNav) {
		if (TM() && !tmNav) {
			return getLastFragmentOnPause().equals(fragmentClass.getSimpleName());	
		} else { 
			return getLastScreenOnPause().equals(screenClass.getSimpleName());
		} 
	}
	
	private DataBaseHelper dbHelper;	

	private Vector _jobsListCash = null;
	private Vector _jobsDueCash = new Vector();
	private Vector _jobsCreatedCash = new Vector();
	private Vector _jobsCreatedEstCash = new Vector();
	private Vector _estsDueCash = new Vector();
	private Vector _dashboardJobsCash = new Vector();

	private Vector _CustomerCFCache = null;

	public Vector jobListCache = new Vector();
	
	protected Vector jobsHistoryCache = null;
	//job location generated documents
	protected Vector jobLocationGenDocsCache	= null;
	
	public Vector EquipmentItemsCurrentCache = new Vector(); 

	/**
	 * contains uses equals, so the same job is never listed twice in a sub-list. The other add
	 * methods follow the same rule.
	 */
	public void add_jobsDueCash(Job job) {
		if (!_jobsDueCash.contains(job)) {
			_jobsDueCash.addElement(job);
		}
	}
	
	public void add_jobsCreatedCash(Job job) {
		if (!_jobsCreatedCash.contains(job)) {
			_jobsCreatedCash.addElement(job);
		}
	}

	public void add_jobsCreatedEstCash(Job job) {
		if (!_jobsCreatedEstCash.contains(job)) {
			_jobsCreatedEstCash.addElement(job);
		}
	}

	public void add_estsDueCash(Job job) {
		if (!_estsDueCash.contains(job)) {
			_estsDueCash.addElement(job);
		}
	}

	/**
	 * All the sub-lists are rebuilt whenever the main list is loaded. The getters below call this
	 * first so their lists are filled before they are returned.
	 */
	public Vector getJobsCash() {
		if (OtherUtils.vempty(_jobsListCash)) {
			_jobsListCash = dbHelper.getJobsFromDB();
			recountJobs();
		} 
		return _jobsListCash;
	}
	
	public void recountJobs() 
	{
		// The sub-lists are replaced with new empty vectors before countJobs, so entries from an
		// earlier load do not survive a reload.
		_jobsCreatedCash = new Vector();
		_jobsCreatedEstCash = new Vector(); 
		_estsDueCash = new Vector();
		_jobsDueCash = new Vector();
		getAppController().SortJobsByDate(_jobsListCash, false);
		_dashboardJobsCash = JTHelper.countJobs(_jobsListCash, this);
		
		// default sales rep status and substatus filters when none are stored yet
		if (StringUtilis.strEqual("x", getPrfString("SALESREP_ROLE_STATUSES", "x"))) {
			String result = StringUtilis.dressIdTag(2L);
			result += StringUtilis.dressIdTag(4L);
			result += StringUtilis.dressIdTag(3L);
			result += StringUtilis.dressIdTag(1L);
			putPrfString("SALESREP_ROLE_STATUSES", result);
		}
		
		if (StringUtilis.strEqual("x", getPrfString("SALESREP_ROLE_SUBSTATUSES", "x"))) {
			String result = StringUtilis.dressIdTag(1L);
			result += StringUtilis.dressIdTag(4L);
			result += StringUtilis.dressIdTag(2L);
			result += StringUtilis.dressIdTag(3L);
			result += StringUtilis.dressIdTag(-1L);
			putPrfString("SALESREP_ROLE_SUBSTATUSES", result);
		}	
	}

	public void markCashJobsForDeletion() {
		if (_jobsListCash == null) {
			return;
		}
		for (int i = 0; i < _jobsListCash.size(); i++) {
			((Job) _jobsListCash.elementAt(i)).markForDeletion();
		}
	}

	public void deleteCashJobsMarkedForDeletion() 
	{
		if (_jobsListCash == null) {
			return;
		}
		
		recheckRestart:
		for (int i = 0; i < _jobsListCash.size(); i++) 
		{
			Job job = ((Job) _jobsListCash.elementAt(i));	
			if (job.getDelete() > 0) 
			{
				SysLog.print("Del job " + job.print());
				_jobsListCash.remove(job);				
				// Setting i to -1 restarts the scan at index 0 after the loop's i++, because
				// remove shifts later elements down. This also makes each removal rescan from the
				// start.
				i = -1;
				continue recheckRestart;
			}
		}
	}

	public void deleteCacheJob(long jobID) {
		if (_jobsListCash == null) {
			return;
		}
		Job job = findJob(jobID);
		if (job != null) {
			_jobsListCash.remove(job);
		}
	}
	
	public Vector GetJobsCreatedCash() {			
		getJobsCash();
		return _jobsCreatedCash;
	}

	public Vector GetJobsCreatedEstCash() {			
		getJobsCash();
		return _jobsCreatedEstCash;
	}

	public Vector GetEstsDueCash() {			
		getJobsCash();
		return _estsDueCash;
	}

	public Vector GetDashboardJobsCash() {
		getJobsCash();
		return _dashboardJobsCash;
	}

	public Vector getJobsDueCash() {			
		getJobsCash();
		return _jobsDueCash;
	}
	
	public void filterCashJobs(Calendar cal, int screenID) 
	{					
		Calendar dayStart = getWorkStartCalendar(cal);
		Calendar dayEnd = getWorkEndCalendar(cal);
		boolean workingNow = getIsWorkingNow(cal);
		Vector jobs;
		jobListCache = new Vector();
		
		boolean useSupervisorRole = SupervisorRoleEnabled();
		boolean accessSalesRepJobs = DeviceSalesRepAssigned();
		
 		PrefNames.JobsFilterSettings filterSettings = new PrefNames.JobsFilterSettings(this, "WO_");
		// When inside working hours, screens 1 and 10 start from the precomputed due lists;
		// otherwise every cached job is filtered.
		if (workingNow && screenID == 1) {
			jobs = getJobsDueCash();
		} else if (workingNow && screenID == 10){
			jobs = GetEstsDueCash();
		} else {
			// Screens 5 and 7 list the created caches as they are, skipping the date window and
			// role filters, and always sort by date.
			if (screenID == 5) {
				jobListCache = GetJobsCreatedCash();
				clearJobNeedDeleteFlag();
				getAppController().SortJobsByDate(jobListCache, false);
				return;
			} else if (screenID == 7) {
				jobListCache = GetJobsCreatedEstCash();
				clearJobNeedDeleteFlag();
				getAppController().SortJobsByDate(jobListCache, false);
				return;
			} 
			
			jobs = getJobsCash();
		}
		
		PrefNames.IFilter filterSettingsEST;
		
		if (IsBackendServiceCEO() && DeviceSalesRepAssigned()) {
			filterSettingsEST = new PrefNames.EstimatesFilterSettings(this);
		} else {
			filterSettingsEST = new PrefNames.JobsFilterSettings(this, "EST_");
		}
		
		PrefNames.SpecialJobFilterRoleSettings roleSettings = null;
		
		// 9: supervisor screen
		if (screenID == 9) {
			roleSettings = new PrefNames.SupervisorRoleSettings(this);
		}
		
		// 13: sales rep screen
		if (screenID == 13) {
			roleSettings = new PrefNames.SalesRepRoleSettings(this);
		}			
		
		String teams = roleSettings == null ? "" : roleSettings.getTeams();
		String statuses = roleSettings == null ? "" : roleSettings.getStatuses();
		String substatuses = roleSettings == null ? "" : roleSettings.getSubstatuses();
				
		if (screenID == 9 || 
				screenID == 13) {
			// roleSettings is non-null here only because screens 9 and 13 are the ones that build
			// it above.
			dayStart.setTime(roleSettings.getRangeFrom().getTime());
			
			dayStart.set(Calendar.HOUR_OF_DAY, 0);			
			dayStart.set(Calendar.MINUTE, 0);
			dayStart.set(Calendar.SECOND, 0);
			dayStart.set(Calendar.MILLISECOND, 0);
			// Calendar applies set() lazily; this get forces the fields to be recomputed before
			// getTime() is read below.
			dayStart.get(Calendar.SECOND);
			
			dayEnd.setTime(roleSettings.getRangeTo().getTime());
			dayEnd.set(Calendar.HOUR_OF_DAY, 23);		
			dayEnd.set(Calendar.MINUTE, 59);
			dayEnd.set(Calendar.SECOND, 59);
			dayEnd.set(Calendar.MILLISECOND, 59);
			dayEnd.get(Calendar.SECOND);
		}
		
		for (int i = 0; i < jobs.size(); i++) {
			Job j = (Job) jobs.elementAt(i);			
			
			if (screenID == 13) {
				// On screen 13 a job needs both a start date and a start time to be listed, unlike
				// the other screens, where a job with no start date passes the date window.
				if ((j.getStartDateTime() != null) && (j.getStartTimeSeconds() != null)) {					
					if ((j.getStartDateTime().getTime().getTime() >= dayStart.getTime().getTime()) && 
							(j.getStartDateTime().getTime().getTime() <= dayEnd.getTime().getTime()) &&
							(!j.isCreated() || (j.isSynced() && (j.getJobID() > 0))) &&
							StringUtilis.hasIdTagIn(teams, j.getTeamId()) &&
							StringUtilis.hasIdTagIn(statuses, j.getStatusID()) && StringUtilis.hasIdTagIn(substatuses, j.getSubStatusIDStrict()) &&
							j.isRegular() && (j.isMyJob() || !useSupervisorRole)) {
						jobListCache.addElement(j);		        			
					}
				}
			} else {
				// 4 and 8 are the filtered work order and estimate lists
				if ((screenID != 4 && screenID != 8) || (screenID == 9)) {
					if (j.getSubStatusID() > 0 || accessSalesRepJobs || screenID == 9) {	        					        			        			        			       	    				
				        // A job appears only if it is not locally created, or if it is created but
				        // already synced and given a positive server id.
				        if ( 
				        		(j.getStartDateTime() == null || 
				        		 (j.getStartDateTime().getTime().getTime() >= dayStart.getTime().getTime() && 
				        		  j.getStartDateTime().getTime().getTime() <= dayEnd.getTime().getTime())
				        		) 
				        			&& 
				           (!j.isCreated() || (j.isSynced() && (j.getJobID() > 0)))
				           
				           && (screenID != 9 || StringUtilis.hasIdTagIn(substatuses, j.getSubStatusIDStrict()))
				           && (screenID != 9 || StringUtilis.hasIdTagIn(teams, j.getTeamId()))
				           
				           && (
				        		   (screenID == 9 && j.isSupervisorJob()) || j.isMyJob()
				           )
				           && (screenID != 9 || (!j.isEstimate() || j.isOpenEstimate()))) {
				        	jobListCache.addElement(j);        			        	
				        }
					}
				} else {
					if ((screenID == 4) && (j.getSubStatusID() > 0) && (j.isRegular()) && (j.isMyJob() || !useSupervisorRole)) {
						// && binds tighter than ||, so this is the same created/synced/positive-id
						// rule as on the other screens.
						if ((!j.isCreated() || (j.isSynced()) && (j.getJobID() > 0))) {
							if (filterSettings.jobFitsInFilter(j)) {
								jobListCache.addElement(j);	
							}	
						}
										
					} else {			      
						if ((screenID == 8) && (j.getSubStatusID() > 0 || accessSalesRepJobs) && j.isEstimate() && (j.isMyJob() || !useSupervisorRole)) {						
							if ((!j.isCreated() || (j.isSynced()) && (j.getJobID() > 0))) {
								if (filterSettingsEST.jobFitsInFilter(j)) {
									jobListCache.addElement(j);	
								}        				
							}
						} 	
					}        						
				}
			}
		}				

		clearJobNeedDeleteFlag();					
		if (screenID == 9 || screenID == 13) {
			// For the supervisor screen on PBT, a missing team name is looked up from the team id
			// before the supervisor sort.
			if (IsBackendPBT() && (screenID == 9) && !OtherUtils.vempty(jobListCache)) {
				for (int k = 0; k < jobListCache.size(); k++) {
        			Job job = (Job) jobListCache.elementAt(k);
        			if (StringUtilis.strIsEmptyOrWhiteSpace(job.getTeamName()) && job.getTeamId() > 0) {
        				job.setTeamName(findTeamName(job.getTeamId()));
        			}
        		}				
			}
			
			getAppController().SortJobsSuperVisor(jobListCache, roleSettings.getSortBy());
		} else {
			getAppController().SortJobsByDate(jobListCache, false);	
		}			 		
	}

	private void clearJobNeedDeleteFlag() {
		for (int k = 0; k < jobListCache.size(); k++) {
			((Job) jobListCache.elementAt(k)).set_needDelete(false);
		}
	}

	public Job findJob(long jobID) {
		// The two-argument lookup returns null for id 0, so a temporary created job whose id is
		// still 0 can still be found here.
		Job j = findJob(jobID, true);
		if (j == null) {
			if ((tempCreatedJob != null) &&
					(tempCreatedJob.getJobID() == jobID)) {
				j = tempCreatedJob;
			}
		}
		return j;
	}

	
	/**
	 * Lookup order is the job list, the history cache, JobIdToTaskJobMap, then the online history
	 * list; the first match wins. Id 0 never matches.
	 */
	public Job findJob(long jobID, boolean lookInHistory) {
		if (jobID == 0) {
			return null;
		}
		Vector jobs = getJobsCash();
		int i = 0;
		for (; i < jobs.size(); i++) {
			Job j = (Job) jobs.elementAt(i);
			if (j.getJobID() == jobID) {
				return j;
			}
		}
				
		if (lookInHistory) {
			Vector historyJobs = getJobsHistoryCache();
			if (!OtherUtils.vempty(historyJobs)) {
				i = 0;
				for (; i < historyJobs.size(); i++) {
					Job j = (Job) historyJobs.elementAt(i);
					if (j.getJobID() == jobID) {
						return j;
					}
				}				
			}
			
			Job j = JobIdToTaskJobMap.get(jobID);
			if (j != null) {
				return j;
			}
			
			for (i = 0; i < OnlineJobFragment.HistoryJobs.size(); i++) {
				j = (Job) OnlineJobFragment.HistoryJobs.get(i);
				if (j.getJobID() == jobID) {
					return j;
				}
			}
		}
		
		return null;
	}
		
	public void updateJobCache(Job job) {
		if (job == null) {
			return;
		}
		
		Vector historyJobs = getJobsHistoryCache();
		int i;
		
		// An empty history cache takes the job as its first entry. A non-empty one only replaces a
		// job with the same id and never appends.
		if (historyJobs.size() > 0) {
			for (i = 0; i < historyJobs.size(); i++) {
				Job j = (Job) historyJobs.elementAt(i);
				if (job.getJobID() == j.getJobID()) {
					historyJobs.set(i, job);
					break;
				}
			}
		} else {
			historyJobs.add(job);
		}
		
		
		// In the main list the job is only swapped in if its id is already present; a new id is
		// not added.
		Vector jobs = getJobsCash();
		for (i = 0; i < jobs.size(); i++) {
			Job j = (Job) jobs.elementAt(i);
			if (job.getJobID() == j.getJobID()) {
				jobs.set(i, job);
				break;
			}
		}				
	}
		
	public Vector getJobsHistoryCache() {
		if (OtherUtils.vempty(jobsHistoryCache)) {
			jobsHistoryCache = new Vector();
		}
		return jobsHistoryCache;
	}		

	public void addJobsToHistoryCache(Vector jobs) {
		if (jobs != null) {
			if (OtherUtils.vempty(jobsHistoryCache)) {
				jobsHistoryCache = new Vector();
			}
			jobsHistoryCache.addAll(jobs);
		}
	}

	public void clearJobsHistoryCache() {
		jobsHistoryCache = new Vector();
	}		

	public Vector getJobLocationGenDocsCache() {
		if (OtherUtils.vempty(jobLocationGenDocsCache)) {
			clearJobLocationGenDocsCache();
		}
		return jobLocationGenDocsCache;
	}		

	public void addToJobLocationGenDocsCache(Vector items) {
		if (items != null) {
			if (OtherUtils.vempty(jobLocationGenDocsCache)) {
				clearJobLocationGenDocsCache();
			}
			jobLocationGenDocsCache.addAll(items);
		}
	}

	public void clearJobLocationGenDocsCache() {
		jobLocationGenDocsCache = new Vector();
	}		
	
	private long LocationEquipmentItemsCacheCustomerId;	
	private long LocationEquipmentItemsCacheLocationId;
	private long PBTJobEquipmentItemsCacheJobId;

	/**
	 * Reruns whichever filter ran last, using the key it stored: the job id on PBT, otherwise the
	 * customer and location ids.
	 */
	public void recashEquipmentItems() {
		SysLog.print("GC> recashEquipmentItems");
		
		clearCollection(EquipmentItemsCurrentCache);			
		
		if (IsBackendPBT()) {
			filterEquipmentItems(PBTJobEquipmentItemsCacheJobId);
		} else {
			filterEquipmentItems(LocationEquipmentItemsCacheCustomerId, LocationEquipmentItemsCacheLocationId);
		} 		
	}

	public void filterEquipmentItems(long jobId) {
		Vector eqItems = dbHelper.getEquipmentItemsFromDB(jobId);

		EquipmentItemsCurrentCache = new Vector();
		LocationEquipmentItemsCacheCustomerId = 0;
		LocationEquipmentItemsCacheLocationId = 0;
		// Storing the job id and zeroing the location key lets the job-id lookup below reject a
		// cache built for another job.
		PBTJobEquipmentItemsCacheJobId = jobId;
		if (OtherUtils.vempty(eqItems)) {
			return;
		}

		for (int i = 0; i < eqItems.size(); i++) {
			EquipmentItem ei = (EquipmentItem) eqItems.elementAt(i);
			EquipmentItemsCurrentCache.addElement(ei);
		}		
		
		getAppController().SortEquipmentItems(EquipmentItemsCurrentCache);
	}	
	
	public void filterEquipmentItems(long customerId, long customerLocationId) {
		Vector eqItems = dbHelper.getEquipmentItemsFromDB(customerId, customerLocationId);

		EquipmentItemsCurrentCache = new Vector();
		LocationEquipmentItemsCacheCustomerId = customerId;
		LocationEquipmentItemsCacheLocationId = customerLocationId;
		PBTJobEquipmentItemsCacheJobId = 0;
		if (OtherUtils.vempty(eqItems)) {
			return;
		}

		for (int i = 0; i < eqItems.size(); i++) {
			EquipmentItem ei = (EquipmentItem) eqItems.elementAt(i);
			EquipmentItemsCurrentCache.addElement(ei);
		}		
		
		getAppController().SortEquipmentItems(EquipmentItemsCurrentCache);
		// Location items are regrouped into parent-then-children order; the job-id path above
		// keeps the plain sorted order.
		EquipmentItemsCurrentCache = compileGroups();
	}

	private Vector compileGroups() {
		Vector parents = new Vector();
		addChildren(parents, 0);
		return parents;
	}

	/**
	 * Depth-first walk: each item is followed directly by its descendants. Roots have parentID 0,
	 * and an item whose parent is not in the cache is left out of the result.
	 */
	public void addChildren(Vector result, long parentID) {
		for (int i = 0; i < EquipmentItemsCurrentCache.size(); i++) {
			EquipmentItem ei = (EquipmentItem) EquipmentItemsCurrentCache.get(i);
			if (ei.getParentID() == parentID) {
				result.add(ei);
				addChildren(result, ei.getOSEquipID());
			}
		}
	}

	public EquipmentItem findEquipmentItemInCache(long equipmentItemID) {
		if (OtherUtils.vempty(EquipmentItemsCurrentCache)) {
			return null;
		}
		Vector v = EquipmentItemsCurrentCache;
		for (int i = 0; i < v.size(); i++) {
			EquipmentItem item = (EquipmentItem) v.elementAt(i);				
			if (item.getOSEquipID() == equipmentItemID) {
				return item;
			}
		}				
		return null;
	}
	
	/**
	 * A zero customerId or customerLocationId skips that key check, so only the nonzero ids must
	 * match the cached key.
	 */
	public EquipmentItem findEquipmentItemInCache(long equipmentItemID, long customerId, long customerLocationId) {
		if (OtherUtils.vempty(EquipmentItemsCurrentCache) || 
				(customerId != 0 && LocationEquipmentItemsCacheCustomerId != customerId ||  
				(customerLocationId != 0 && LocationEquipmentItemsCacheLocationId != customerLocationId))) {    			
			return null;
		}
		Vector v = EquipmentItemsCurrentCache;
		for (int i = 0; i < v.size(); i++) {
			EquipmentItem item = (EquipmentItem) v.elementAt(i);				
			if (item.getOSEquipID() == equipmentItemID) {
				return item;
			}
		}				
		return null;
	}
	
	/**
	 * A zero jobId skips the key check and searches whatever is currently cached.
	 */
	public EquipmentItem findEquipmentItemInCache(long equipmentItemID, long jobId) {
		if (OtherUtils.vempty(EquipmentItemsCurrentCache) 
			||	(jobId != 0 && PBTJobEquipmentItemsCacheJobId != jobId)) {    			
			return null;
		}
		Vector v = EquipmentItemsCurrentCache;
		for (int i = 0; i < v.size(); i++) {
			EquipmentItem item = (EquipmentItem) v.elementAt(i);				
			if (item.getOSEquipID() == equipmentItemID) {
				return item;
			}
		}				
		return null;
	}

	/**
	 * The cache is cleared first so that getCustomerCFCash, which only loads when the cache is
	 * empty, reads it again from the database.
	 */
	public void recashCustomerCF() {
		SysLog.print("GC> recashCustomerCF");
		clearCollection(_CustomerCFCache);
		getCustomerCFCash();
	}

	public void recash_CustomerCFCash() {
		clearCollection(_CustomerCFCache);
		getCustomerCFCash();
	}
	
	public Vector getCustomerCFCash() {
		if (OtherUtils.vempty(_CustomerCFCache)) {
			_CustomerCFCache = dbHelper.getCustomerCFFromDB();
		}
		
		return _CustomerCFCache;
	}

	public void markCashCustomerCFForDeletion() {
		if (_CustomerCFCache == null) {
			return;
		}
		for (int i = 0; i < _CustomerCFCache.size(); i++) {
			((CeoCustomerCustomFields) _CustomerCFCache.elementAt(i)).markForDeletion();
		}
	}

	public void deleteCashCustomerCFMarkedForDeletion() {
		if (_CustomerCFCache == null) {
			return;
		}
		
		recheckRestart:
			for (int i = 0; i < _CustomerCFCache.size(); i++) {
				CeoCustomerCustomFields tc = ((CeoCustomerCustomFields) _CustomerCFCache.elementAt(i));	
				if (tc.getDelete() > 0) {
						_CustomerCFCache.remove(tc);
						// Same restart as in the job cache: -1 becomes 0 after i++, so no element
						// is skipped after remove shifts the rest down.
						i = -1;
						continue recheckRestart;
				}
			}
	}
		
}
