package com.bradetia.IServiceBridge;

import com.bradetia.DebugVars;
import com.bradetia.IServiceBridge.data.IEntity;
import com.bradetia.IServiceBridge.data.entity.Employee;
import com.bradetia.IServiceBridge.data.entity.EmployeeMyTeam;
import com.bradetia.IServiceBridge.data.entity.EquipmentCondition;
import com.bradetia.IServiceBridge.data.entity.EquipmentFieldName;
import com.bradetia.IServiceBridge.data.entity.JobCategory;
import com.bradetia.IServiceBridge.data.entity.JobSubStatus;
import com.bradetia.IServiceBridge.data.entity.OrderType;
import com.bradetia.IServiceBridge.data.entity.Task;
import com.bradetia.IServiceBridge.data.entity.TaskAssignee;
import com.bradetia.IServiceBridge.data.entity.TaskStatus;
import com.bradetia.IServiceBridge.data.entity.TaskTaskAssignee;
import com.bradetia.IServiceBridge.data.entity.TaskToCustomerLink;
import com.bradetia.IServiceBridge.data.entity.TaskToJobLink;
import com.bradetia.IServiceBridge.data.entity.TimeCardBlock;
import com.bradetia.IServiceBridge.data.entity.TimeCardCode;
import com.bradetia.IServiceBridge.data.entity.TimeCardRole;
import com.bradetia.IServiceBridge.utils.OtherUtils;
import com.bradetia.IServiceBridge.utils.StringUtilis;
import com.bradetia.SysLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.joda.time.LocalDate;

public class GlobalController {

    IHandlers.JobNotesIndicatorHandler jobNotesIndicatorHandler;
    IHandlers.JobNotesTabsIndicatorHandler jobNotesTabsIndicatorHandler;

    IHandlers.JTRefreshStatusHandler jtrH;

    public void setJTRefreshStatusHandler(IHandlers.JTRefreshStatusHandler jtrH) {
        this.jtrH = jtrH;
    }

    private void notifyJTRHandler() {
        if (jtrH != null) {
            // The handler is called from the posted runnable, not directly from this method.
            getAppController().postMainRunnable(new Runnable() {
                @Override
                public void run() {
                    // The handler is read again when the runnable runs, so a handler set to null
                    // after posting is not called.
                    if (jtrH != null) {
                        jtrH.onChange();
                    }
                }
            });
        }
    }

    IHandlers.PSKCLCRefreshStatusHandler pskclcrH;

    public void setPSKCLCRefreshStatusHandler(IHandlers.PSKCLCRefreshStatusHandler pskclcrH) {
        this.pskclcrH = pskclcrH;
    }

    private void notifyPSKCLCHandler() {
        if (pskclcrH != null) {
            getAppController().postMainRunnable(new Runnable() {
                @Override
                public void run() {
                    if (pskclcrH != null) {
                        pskclcrH.onChange();
                    }
                }
            });
        }
    }
	
	// Orders tasks by due date, tasks without a due date first
	private class TaskComparator implements Comparator<Task> {
        /**
         * Tasks without a due date compare as equal to each other and sort before dated tasks.
         */
        public int compare(Task o1, Task o2) {
            if (o1.getDueDate() == null && o2.getDueDate() == null) {
                return 0;
            } else if (o1.getDueDate() == null && o2.getDueDate() != null) {
                return -1;
            } else if (o1.getDueDate() != null && o2.getDueDate() == null) {
                return 1;
            } else {
                // Do normal comparison
                return o1.getDueDate().compareTo(o2.getDueDate());
            }
        };
    }

	
	/**
	 * JobType SubStatuses
	 * Entity: JobSubStatus
	 */
	private Vector _TSSs = new Vector();
	
	public void recash_TaskSubStatuses(){
		// get_TaskSubStatuses reloads only an empty vector, so this clear must come first.
		clearCollection(_TSSs);
		
		get_TaskSubStatuses();
	}
	public Vector get_TaskSubStatuses(){
		// The cache is loaded only when the vector is empty. An empty result or a failed query
		// makes every later call query the database again.
		if (OtherUtils.vempty(_TSSs)){
			try {				
				_TSSs = getDBHelper().dbService().getEnitiesDB(JobSubStatus.getSelectSQL(), JobSubStatus.class, null);
			} catch (Exception ex){
				SysLog.print("LIST CASH ERROR get_TaskSubStatuses " + ex.getMessage());
				_TSSs = new Vector();
			}    			
		}
		return _TSSs;
	}


	/**
	 * TaskStatuses
	 * Entity: TaskStatus
	 */
	Map<Long, TaskStatus> _taskStatusIdToTaskStatusMap = new HashMap<>();

	public void recashTaskStatuses() {
		try {
			List<TaskStatus> taskStatuses = getDBHelper().dbService().getEnitiesDB(TaskStatus.getSelectSQL(), TaskStatus.class, null);
			// The query runs before the map is replaced, so a failed query keeps the previous map.
			_taskStatusIdToTaskStatusMap = new HashMap<>();
			for (TaskStatus taskStatus : taskStatuses) {
				_taskStatusIdToTaskStatusMap.put(taskStatus.getId(), taskStatus);
			}
		} catch (Exception ex) {
		}
	}

	public Map<Long, TaskStatus> getTaskStatusMap() {
		if (_taskStatusIdToTaskStatusMap.isEmpty()){
			recashTaskStatuses();
		}
		// Callers get a copy of the map. If the table returns no statuses, every call queries the
		// database again.
		return new HashMap<>(_taskStatusIdToTaskStatusMap);
	}


	/**
	 * Job Categories
	 * Entity: JobCategory
	 */
	List<JobCategory> _jobCategories = Collections.emptyList();

	public List<JobCategory> getJobCategoriesCashe() {
		if (_jobCategories.isEmpty()) {
			try {
				// On failure the cache stays empty and the next call tries again. Callers receive
				// the cached list itself, not a copy.
				_jobCategories = getDBHelper().dbService().getEnitiesDB(JobCategory.getSelectSQL(), JobCategory.class, null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return _jobCategories;
	}

	public void clearJobCategoriesCashe() {
		// A fresh empty list is assigned instead of calling clear(), so a list already returned by
		// getJobCategoriesCashe keeps its contents.
		_jobCategories = Collections.emptyList();
	}


	/**
	 * Tasks
	 * Entity: Task
	 */
	private List<Task> _tasks = new ArrayList<>();
	private List<Task> _totalTasks = new ArrayList<>();
	private List<Task> _activeTasks = new ArrayList<>();
	private List<Task> _completedTasks = new ArrayList<>();
	private List<Task> _newTasks = new ArrayList<>();

	public void refreshTasks() {
		try {
			recashTaskStatuses();

			List<TaskAssignee> assignees = getDBHelper().dbService().getEnitiesDB(TaskAssignee.getSelectSQL(), TaskAssignee.class, null);
			List<TaskTaskAssignee> taskAssignees = getDBHelper().dbService().getEnitiesDB(TaskTaskAssignee.getSelectSQL(), TaskTaskAssignee.class, null);
			List<TaskToJobLink> taskToJobLinks = getDBHelper().dbService().getEnitiesDB(TaskToJobLink.getSelectSQL(), TaskToJobLink.class, null);
			List<TaskToCustomerLink> taskToCustomerLinks = getDBHelper().dbService().getEnitiesDB(TaskToCustomerLink.getSelectSQL(), TaskToCustomerLink.class, null);

			_tasks = getDBHelper().dbService().getEnitiesDB(Task.getSelectSQL(), Task.class, null);
			_totalTasks = new ArrayList<>();
			_activeTasks = new ArrayList<>();
			_completedTasks = new ArrayList<>();
			_newTasks = new ArrayList<>();

			// Sorting happens before the loop, so the derived lists keep due-date order with
			// undated tasks first. Collections.sort is stable, so undated tasks stay in query
			// order among themselves.
			Collections.sort(_tasks, new TaskComparator());

			LocalDate today = LocalDate.now();

			for (Task task : _tasks) {
                // Only synced tasks due today count as active or completed. LocalDate.equals(null)
                // is false, so tasks without a due date never land in those two lists.
                if (today.equals(task.getDueDate()) && task.getSyncStatus() == IEntity.SyncStatus.Synced) {
                    // On the CEO backend, status ids 9 and 10 are compared directly, without the
                    // status map.
                    if (IsBackendServiceCEO() && task.getStatusId() == 9L) {
                        _activeTasks.add(task);
                    }
                    if (IsBackendServiceCEO() && task.getStatusId() == 10L) {
                        _completedTasks.add(task);
                    }
                    if (IsBackendSB360()) {
                        // recashTaskStatuses runs at the start of refreshTasks, so this map is
                        // rebuilt before the loop. On the SB360 backend, active and completed
                        // tasks are chosen by status name rather than by id.
                        String statusName = _taskStatusIdToTaskStatusMap.get(task.getStatusId()).getName();
                        if ("Assigned".equals(statusName)
                                || "In Progress".equals(statusName)
                                || "Suspended".equals(statusName)) {
                            _activeTasks.add(task);
                        }
                        if ("Finished".equals(statusName)) {
                            _completedTasks.add(task);
                        }
                    }
                }
				// Tasks count as new only when the id is negative and the sync status is Created.
				// Synced tasks go to the total list whatever their due date is.
				if (task.getId() < 0 && task.getSyncStatus() == IEntity.SyncStatus.Created) {
					_newTasks.add(task);
				}
				if (task.getSyncStatus() == IEntity.SyncStatus.Synced) {
					_totalTasks.add(task);
				}

				List<TaskTaskAssignee> taskToAssignees = new ArrayList<>();
				for (TaskTaskAssignee taskAssignee : taskAssignees) {
					if (taskAssignee.getTaskId() == task.getId()) {
						taskToAssignees.add(taskAssignee);
					}
				}

				for (TaskTaskAssignee ta : taskToAssignees) {
					for (TaskAssignee assignee : assignees) {
						// An assignee must match on both id and type, so assignees of different
						// types that share an id are not mixed up.
						if (assignee.getId() == ta.getTaskAssigneeId() && assignee.getType() == ta.getTaskAssigneeType()) {
							task.addAssignee(assignee, ta.isOwner());
						}
					}
				}
				for (TaskToJobLink link : taskToJobLinks) {
					if (link.getTaskId() == task.getId()) {
						task.addJobLink(link);
					}
				}
				for (TaskToCustomerLink link : taskToCustomerLinks) {
					if (link.getTaskId() == task.getId()) {
						task.addCustomerLink(link);
					}
				}
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Linear search over the tasks loaded by the last refreshTasks. Returns null before the first
	 * refresh or when no task matches.
	 */
	public Task getTask(long taskId) {
		for (int i = 0; i < _tasks.size(); i++) {
			Task entity = _tasks.get(i);
			if (entity.getId() == taskId) {
				return entity;
			}
		}
		return null;
	}

	/**
	 * The list is a copy, but the Task objects in it are the cached ones.
	 */
	public List<Task> getTasks() {
        return new ArrayList<>(_tasks);
    }

	public List<Task> getTasksTotal() {
		return new ArrayList<>(_totalTasks);
	}

	public List<Task> getTasksActive() {
		return new ArrayList<>(_activeTasks);
	}

	public List<Task> getTasksCompleted() {
		return new ArrayList<>(_completedTasks);
	}

	public List<Task> getTasksNew() {
		return new ArrayList<>(_newTasks);
	}

	
	
	/**
	 * OrderTypes
	 * Entity: OrderType
	 */
	private Vector _OTs = new Vector();
	
	public void recash_OrderTypes(){
		clearCollection(_OTs);
		
		get_OrderTypes();
	}
	public Vector get_OrderTypes(){
		if (OtherUtils.vempty(_OTs)){
			try {				
				_OTs = getDBHelper().dbService().getEnitiesDB(OrderType.getSelectSQL(), OrderType.class, null);
			} catch (Exception ex){
				SysLog.print("LIST CASH ERROR get_OrderTypes " + ex.getMessage());
				_OTs = new Vector();
			}    			
		}
		return _OTs;
	}
	
	
	/**
	 * Equipment Field Names
	 * Entity: EquipmentFieldName
	 */
	private Vector _EqFNs = new Vector();
	
	public void recash_EquipmentFieldNames() {
		clearCollection(_EqFNs);
		
		get_EquipmentFieldNames();
	}
	public Vector get_EquipmentFieldNames(){
		if (OtherUtils.vempty(_EqFNs)){
			try {				
				_EqFNs = getDBHelper().dbService().getEnitiesDB(EquipmentFieldName.getSelectSQL(), EquipmentFieldName.class, null);
			} catch (Exception ex){
				SysLog.print("LIST CASH ERROR get_EquipmentFieldNames " + ex.getMessage());
				_EqFNs = new Vector();
			}    			
		}
		return _EqFNs;
	}

	/**
	 * Returns "" both when the cache is empty and when no field name matches.
	 */
	public String searchEquipmentFieldAlias(String fname){
		Vector cash = get_EquipmentFieldNames();
		if (OtherUtils.vempty(cash)){
			return "";
		}else{
			for (int i=0; i<cash.size(); i++){
				EquipmentFieldName item = (EquipmentFieldName)cash.elementAt(i);				
				if (StringUtilis.strEqual(fname, item.getFieldName())){
					return item.getFieldAlias();
				}		
			}
			return "";
		}					
	}
		
	
	/**
	 * Equipment Conditions
	 * Entity: EquipmentCondition
	 */
	private Vector _EqCons = new Vector();
	
	public void recash_EquipmentConditions() {
		clearCollection(_EqCons);
		
		get_EquipmentConditions();
	}
	public Vector get_EquipmentConditions(){
		if (OtherUtils.vempty(_EqCons)){
			try {				
				_EqCons = getDBHelper().dbService().getEnitiesDB(EquipmentCondition.getSelectSQL(), EquipmentCondition.class, null);
			} catch (Exception ex){
				SysLog.print("LIST CASH ERROR get_EquipmentConditions " + ex.getMessage());
				_EqCons = new Vector();
			}    			
		}
		return _EqCons;
	}	
	
		
	/**
	 * My Employee Team
	 * Entity: EmployeeMyTeam
	 */
	private Vector _TMs = new Vector();
	
	public void recash_TeamMembersCash(){
		clearCollection(_TMs);
		
		get_TeamMembersCash();
	}
	public Vector get_TeamMembersCash(){
		if (OtherUtils.vempty(_TMs)){
			try {				
				_TMs = getDBHelper().dbService().getEnitiesDB(EmployeeMyTeam.getSelectSQL(), EmployeeMyTeam.class, null);
			} catch (Exception ex){
				SysLog.print("LIST CASH ERROR get_TeamMembersCash " + ex.getMessage());
				_TMs = new Vector();
			}    			
		}
		return _TMs;
	}
	/**
	 * Returns "" when no member matches, while getTeamMemeberCash returns null.
	 */
	public String getTeamMemeberNameCash(long employeeID){
		Vector cash = get_TeamMembersCash();
		for (int i=0; i<cash.size(); i++){
			EmployeeMyTeam item = (EmployeeMyTeam)cash.elementAt(i);
			
			if (item.getEmployeeID()==employeeID){
				return item.getEmployeeName();
			}				
		}
		return "";
	}
	public EmployeeMyTeam getTeamMemeberCash(long employeeID){
		Vector cash = get_TeamMembersCash();
		for (int i=0; i<cash.size(); i++){
			EmployeeMyTeam item = (EmployeeMyTeam)cash.elementAt(i);
			
			if (item.getEmployeeID()==employeeID){
				return item;
			}				
		}
		return null;
	}
	
	
	/**
	 * Sales Reps
	 * Entity: Employee
	 */
	private List<Employee> _salesReps = new ArrayList<>();
	
	public void recash_EmployeesSalesRepsCash(){
		// This only empties the list; the reload happens on the next get_SalesRepsCash call.
		_salesReps.clear();
	}
	public List<Employee> get_SalesRepsCash(){
		if (_salesReps.isEmpty()){
			try {
				_salesReps = getDBHelper().dbService().getEnitiesDB(Employee.getSelectSalesRepSQL(), Employee.class, null);
			} catch (Exception ex){
				SysLog.print("LIST CASH ERROR _salesReps " + ex.getMessage());
			}
		}
		return _salesReps;
	}
	
	
	/**
	 * Employees
	 * Entity: Employee
	 */
	private Vector _EMPLs = new Vector();
	
	public void recash_EmployeesCash(){
		clearCollection(_EMPLs);
		
		get_EmployeesCash();
	}
	public Vector get_EmployeesCash(){
		if (OtherUtils.vempty(_EMPLs)){
			try {				
				_EMPLs = getDBHelper().dbService().getEnitiesDB(Employee.getSelectSQL(), Employee.class, null);
			} catch (Exception ex){
				SysLog.print("LIST CASH ERROR get_EmployeesCash " + ex.getMessage());
				_EMPLs = new Vector();
			}    			
		}
		return _EMPLs;
	}

	public Employee getEmployeeCash(long employeeID) {
		Vector cash = get_EmployeesCash();
		for (int i=0; i<cash.size(); i++){
			Employee item = (Employee)cash.elementAt(i);
			if (item.getEmployeeID()==employeeID){
				return item;
			}
		}
		return null;
	}
	
	
    /**
	 * Time Card Roles
	 * Entity: TimeCardRole
	 */
	private Vector _TCRs = new Vector();
	
	public void recash_TimeCardRolesCash(){
		clearCollection(_TCRs);
		get_TimeCardRolesCash();
	}
	public Vector get_TimeCardRolesCash(){
		if (OtherUtils.vempty(_TCRs)){
			try {				
				_TCRs = getDBHelper().dbService().getEnitiesDB(TimeCardRole.getSelectSQL(), TimeCardRole.class,null);
			} catch (Exception ex){
				SysLog.print("LIST CASH ERROR get_TimeCardRolesCash " + ex.getMessage());
				_TCRs = new Vector();
			}    			
		}
		return _TCRs;
	}  
	public long getDefaultRoleCodeCash(long employeeID){
		Vector cash = get_TimeCardRolesCash();
		for (int i=0; i<cash.size(); i++){
			TimeCardRole item = (TimeCardRole)cash.elementAt(i);
			// The first default role in cache order wins. The method returns -1 when the employee
			// has no default role.
			if (item.getEmployeeId()==employeeID && item.isDefault()){ // - take first default role
				return item.getSubTypeId();
			}
		}
		return -1L;
	}
	public String getRoleNameCash(long roleCode, long employeeId){
		Vector cash = get_TimeCardRolesCash();
		for (int i=0; i<cash.size(); i++){
			TimeCardRole item = (TimeCardRole)cash.elementAt(i);
			if (item.getEmployeeId()==employeeId && item.getSubTypeId()==roleCode){
				return item.getSubType();
			}
		}
		return "";
	}
	public void setRoleParamsOnTCBlock(TimeCardBlock block){
		Vector cash = get_TimeCardRolesCash();
		for (int i=0; i<cash.size(); i++){
			TimeCardRole item = (TimeCardRole)cash.elementAt(i);
			if (item.getEmployeeId()==block.getEmployeeId() && item.getSubTypeId()==block.getSubTypeId()){
				block.setBaseRate(item.getBillingRate());
				block.setPaymentTypeID(item.getPaymentTypeId());
				if (DebugVars.isStaging()){
					SysLog.print("TC-> setRoleParamsOnTCBlock: #"+block.getTimeBlockId()+" "+	block.getParentDesc()+" BaseRate="+block.getBaseRate()+
							  " PaymentTypeId="+block.getPaymentTypeID());
				}
				// Only the first matching role is applied. If no role matches, the block is left
				// unchanged.
				break;
			}
		}
	}
    
    
    /**
	 * Time Card Codes
	 * Entity: TimeCardCode
	 */
	private Vector _TCCs = new Vector();
	
	public void recash_TimeCardCodesCash(){
		clearCollection(_TCCs);		
		get_TimeCardCodesCash();
	}
	public Vector get_TimeCardCodesCash(){
		if (OtherUtils.vempty(_TCCs)){
			try {				
				_TCCs = getDBHelper().dbService().getEnitiesDB(TimeCardCode.getSelectSQL(), TimeCardCode.class,null);
			} catch (Exception ex){
				SysLog.print("LIST CASH ERROR get_TimeCardCodesCash " + ex.getMessage());
				_TCCs = new Vector();
			}    			
		}
		return _TCCs;
	}  
	public String getTimeCodeNameCash(long codeId, long employeeId) {
		Vector cash = get_TimeCardCodesCash();
		for (int i=0; i<cash.size(); i++){
			TimeCardCode item = (TimeCardCode)cash.elementAt(i);
			// On SB360 the employee id is ignored, so the first code with a matching id wins for
			// any employee.
			if ((item.getEmployeeId()==employeeId || IsBackendSB360()) && item.getTimeCodeId()==codeId){ // for SB360 check only TimeCodeID
				return item.getCodeName();
			}
		}
		return "";
	}


    /**
     * The fields are public; only the accessor methods below are synchronized.
     */
    public boolean JTREADING__ = false;
    public String JTREADING_CASE__ = "";
    public String JTREADING_STEP__ = "";
	

	public synchronized boolean JTREADING(){
		return JTREADING__;
	}	
	public synchronized void JTREADING(boolean val){
		JTREADING__ = val;
		// Clearing the flag also resets case and step. Each of those posts its own notification,
		// so one call posts three.
		if (val==false){
			JTREADING_CASE("");
			JTREADING_STEP("");

            notifyJTRHandler();
		}
	}
	
	public synchronized String JTREADING_CASE(){
		return JTREADING_CASE__;
	}
	public synchronized String JTREADING_STEP(){
		return JTREADING_STEP__;
	}
	public synchronized void JTREADING_CASE(String val){
		JTREADING_CASE__ = val;

        notifyJTRHandler();
	}
	public synchronized void JTREADING_STEP(String val){
		JTREADING_STEP__ = val;

        notifyJTRHandler();
	}


    public String PSKCLCREADING_CASE__ = "";
    public String PSKCLCREADING_STEP__ = "";

    public synchronized String PSKCLCREADING_CASE(){
        return PSKCLCREADING_CASE__;
    }
    public synchronized String PSKCLCREADING_STEP(){
        return PSKCLCREADING_STEP__;
    }
    public synchronized void PSKCLCREADING_CASE(String val){
        PSKCLCREADING_CASE__ = val;

        notifyPSKCLCHandler();
    }
    public synchronized void PSKCLCREADING_STEP(String val){
        PSKCLCREADING_STEP__ = val;

        notifyPSKCLCHandler();
    }


    public void setJobNotesIndicatorHandler(IHandlers.JobNotesIndicatorHandler jobNotesIndicatorHandler) {
        this.jobNotesIndicatorHandler = jobNotesIndicatorHandler;
    }


    public void notifyJobNotesIndicatorHandler(final boolean withIndicator) {
        if (jobNotesIndicatorHandler != null) {
            getAppController().postMainRunnable(new Runnable() {
                @Override
                public void run() {
                    if (jobNotesIndicatorHandler != null) {
                        jobNotesIndicatorHandler.onChange(withIndicator);
                    }
                }
            });
        }
    }

    public void setJobNotesTabsIndicatorHandler(IHandlers.JobNotesTabsIndicatorHandler jobNotesTabsIndicatorHandler) {
        this.jobNotesTabsIndicatorHandler = jobNotesTabsIndicatorHandler;
    }

    /**
     * All three tab indicators are updated in one runnable, in the order work order, private,
     * invoice.
     */
    public void notifyJobNotesTabsIndicatorHandler(final boolean withIndicatorWO, final boolean withIndicatorPr, final boolean withIndicatorInv) {
        if (jobNotesTabsIndicatorHandler != null) {
            getAppController().postMainRunnable(new Runnable() {
                @Override
                public void run() {
                    if (jobNotesTabsIndicatorHandler != null) {
                        jobNotesTabsIndicatorHandler.onChangeWorkOrder(withIndicatorWO);
                        jobNotesTabsIndicatorHandler.onChangePrivate(withIndicatorPr);
                        jobNotesTabsIndicatorHandler.onChangeInvoice(withIndicatorInv);
                    }
                }
            });
        }
    }
}
