package com.bradetia.IServiceBridge;

import com.bradetia.IServiceBridge.data.entity.CeoCustomerCustomFields;
import com.bradetia.IServiceBridge.data.entity.CeoCustomerNotes;
import com.bradetia.IServiceBridge.data.entity.CeoLocationNotes;
import com.bradetia.IServiceBridge.data.entity.CustomField;
import com.bradetia.IServiceBridge.data.entity.Job;
import com.bradetia.IServiceBridge.data.entity.LocationContact;
import com.bradetia.IServiceBridge.data.entity.Task;
import com.bradetia.IServiceBridge.data.entity.TaskAssignee;
import com.bradetia.IServiceBridge.data.entity.TaskTaskAssignee;
import com.bradetia.IServiceBridge.data.entity.TaskToCustomerLink;
import com.bradetia.IServiceBridge.data.entity.TaskToJobLink;
import com.bradetia.IServiceBridge.data.object.CeoContactWSParam;
import com.bradetia.IServiceBridge.data.object.CeoCustomerCustomFieldsWSParam;
import com.bradetia.IServiceBridge.data.object.CeoCustomerNotesWSParam;
import com.bradetia.IServiceBridge.data.object.CeoLocationNotesWSParam;
import com.bradetia.IServiceBridge.data.object.JobsWSParam;
import com.bradetia.IServiceBridge.data.object.SystemWSParam;
import com.bradetia.IServiceBridge.data.object.TasksWSParam;
import com.bradetia.IServiceBridge.iservice.IStatement;
import com.bradetia.IServiceBridge.presenter.WebServicePresenter;
import com.bradetia.IServiceBridge.utils.DateUtils;
import com.bradetia.IServiceBridge.utils.OtherUtils;
import com.bradetia.IServiceBridge.utils.StringUtilis;
import com.bradetia.ServiceBridge.api28DeviceIdMigration.DeviceIdMigrationRequest;
import com.bradetia.ServiceBridge.api28DeviceIdMigration.DeviceIdMigrationRequestResponse;
import com.bradetia.ServiceBridge.client.Device;
import com.bradetia.ServiceBridge.customfield.network.RetrieveLocationCustomFieldValuesRequest;
import com.bradetia.ServiceBridge.customfield.network.RetrieveLocationCustomFieldValuesResponse;
import com.bradetia.ServiceBridge.job.RetrievePastNotFinishedJobsRequest;
import com.bradetia.ServiceBridge.taskreminder.TaskReminder;
import com.bradetia.ServiceBridge.taskreminder.TaskReminderService;
import com.bradetia.SysLog;
import com.bradetia.core.applciation.CoreApplication;
import com.bradetia.core.network.NetworkService;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataBaseHelper {

	Vector jobsWSList=null,tasksWSList = null;
	List<TaskReminder> _taskReminders = null;
	List<TaskTaskAssignee> _taskTaskAssigneeWSList = new ArrayList<>();
	List<TaskToJobLink> _taskToJobLinks = new ArrayList<>();
	List<TaskToCustomerLink> _taskToCustomerLinks = new ArrayList<>();
	Collection<CustomField> _locationSB360CustomFields;

	Vector customerCFWSList = null;
	Vector customerSB360CFWSList = null;
	Vector jobContactsWSList = null;
	Vector customerNotesWSList = null, locationNotesWSList = null;

	private GlobalController GC;

	/**
	 * Refreshes settings, jobs, tasks, contacts, custom fields and notes from the web on the
	 * calling thread, then posts all saving to the DB runnable. When immediately is false, the
	 * call is throttled to once per 10 minutes. jobsList and tasksList are the caller's existing
	 * items, and they add ids to the contact, field and note lookups.
	 */
	private void readJobsTasksSettingsFromWebWS(final boolean immediately, Vector jobsList, Vector tasksList){

		if (!immediately) {
			Calendar lastCheckDate,curDate;
			curDate=Calendar.getInstance();
			lastCheckDate=GC.getPrfDate("JT_LAST_REFRESH_DATE", curDate);
			// 600000 ms is 10 minutes. A refresh stamped at 12:00 makes any non-immediate call
			// before 12:10 return here. If getPrfDate hands back the passed curDate, the sum is
			// always greater than now, so the call returns.
			if (lastCheckDate.getTime().getTime()+600000  >= curDate.getTime().getTime()){
				SysLog.print("DBHelper=> Jobs/Tasks: date is young enough ["+DateUtils.Cal2Str(lastCheckDate)+"]. Return.");
				return ;
			}
		}

		GC.PSKCLCREADING_CASE("");
		GC.PSKCLCREADING_STEP("");

		if (GC.JTREADING()) {
			SysLog.print("DBHelper=> Jobs/Tasks: Already reading. Return.");
			return; // already reading
		}


		// From here on, the flag is cleared only at the end of the posted runnable. Anything that
		// leaves the method before postDBRunnable keeps later calls returning at the check above.
		GC.JTREADING(true);
		SysLog.print("DBHelper=> Jobs/Tasks: will refresh.");

		//get settings

		String stepFailed="";
		GC.JTREADING_STEP("Downloading");
		GC.JTREADING_CASE("Settings");
		SystemWSParam param = new SystemWSParam(GC.getSBAPIURL(), "");
		boolean sucDevice = false, collectDataFromWeb = false, networkFail = false;

		try{
			if (immediately){
				GC.resetListRetrievals();
			}
			sucDevice = GC.getWSP().readDeviceSettings(param,GC); //might trigger exceptions
		} catch (WebServicePresenter.NetworkException e){
			sucDevice = collectDataFromWeb = false;
			networkFail = true;
		} catch (Exception e){
			e.printStackTrace();
			stepFailed = "Settings";
			sucDevice=false;
		}
		if (!sucDevice){
			stepFailed = "Settings";
			collectDataFromWeb = false;
		}

		//try to migrate api28DeviceId (on success of core settings and if needed)
		if (sucDevice) {
			try {
				if (Device.isMigrationNeeded()) {
					DeviceIdMigrationRequest r = new DeviceIdMigrationRequest();
					r.setNewId(Device.getApi28DeviceId());
					DeviceIdMigrationRequestResponse response = CoreApplication.get()
							.requestService(NetworkService.class)
							.makeRequest(r, DeviceIdMigrationRequestResponse.class);
					// Error code 1 is treated like API success, and both clear the remembered id.
					// Any exception in this block is swallowed, so migration never stops the
					// refresh.
					if (response.isNetworkSuccess() && (response.isApiSuccess() ||
							response.getError() == 1)) {
						Device.clearRememberedDeviceId(GC);
					}
				}
			} catch (Exception e) {
			}
		}


		//jobs
		if (sucDevice) {
			GC.JTREADING_STEP("Downloading");
			GC.JTREADING_CASE("Jobs");

			JobsWSParam p2 = new JobsWSParam(GC.getSBAPIURL());
			p2.setPageSize(100);
			collectDataFromWeb = true;

			int loop = 0;
			int pageNo = 1;
			jobsWSList = new Vector();
			// Seeded with 100 so the loop runs at least once. A page shorter than 100 ends paging.
			// For example, 250 jobs take three requests (100, 100, 50), while exactly 200 take a
			// third request that returns nothing.
			int loaded = 100;
			while (loaded >= 100 && collectDataFromWeb) {
				loop++;
				if(loop > 1) GC.JTREADING_CASE("Jobs (" + loop +")");
				p2.setPage(pageNo++);
				Vector jWSList = null;
				try {
					jWSList = GC.getWSP().getEntities2(p2.getRequestParams(GC), GC, Job.class);
					jobsWSList.addAll(jWSList);
				} catch (Exception e) {
					// Nulling the list means no jobs are saved. Clearing collectDataFromWeb ends
					// the loop and skips every later download step.
					jobsWSList = null;
					logToDB("readDataFromWeb,1", e.getMessage(), 1);
					stepFailed = "Jobs";
					collectDataFromWeb = false;
				}

				loaded = OtherUtils.vempty(jWSList)? 0: jWSList.size();
			}

			//get past not finished jobs
			if(collectDataFromWeb){
				NetworkService ns = CoreApplication.get().requestService(NetworkService.class);
				RetrievePastNotFinishedJobsRequest r = new RetrievePastNotFinishedJobsRequest();

				int pg = 1;
				// Past not-finished jobs are appended to the same jobsWSList. Paging stops on the
				// first page with fewer than 100 jobs, or on any network or API failure. A failure
				// drops every job already gathered.
				while(true) {
					r.setPage(pg);
					RetrievePastNotFinishedJobsRequest.PastNotFinishedJobsResponse res = ns.makeRequest(r,
							RetrievePastNotFinishedJobsRequest.PastNotFinishedJobsResponse.class);
					if (!res.isNetworkSuccess() || !res.isApiSuccess()) {
						jobsWSList = null;
						collectDataFromWeb = false;
						stepFailed = "Jobs";
						break;
					} else {
						Collection<Job> jList = res.getJobs();
						int size = jList.size();
						jobsWSList.addAll(jList);
						pg++;
						if (size < 100) break;
					}
				}
			}

		}

//tasks

		if (!GC.IsBackendPBT() && collectDataFromWeb) {

			TasksWSParam p3 = new TasksWSParam(GC.getSBAPIURL());

			GC.JTREADING_CASE("Tasks");
			try {
				if (!GC.checkSession())
					throw new Exception("Local session is over! getEntities of " + Task.class.toString());
				try {
					WSResult taskResult;
					taskResult = GC.getWSP().getService().reqSendAPIRequest(p3.getRequestParams(GC));

					if (!taskResult.isSuccess()) {
						// -999 is raised as NetworkException, but the handler below rethrows it as
						// a plain Exception. Because of that, a task-step failure never sets
						// networkFail.
						if (taskResult.getErrorCode() == -999)
							throw new WebServicePresenter.NetworkException();
						else
							throw new Exception(taskResult.getErrorMessage());
					}

					try {
						// The side lists are reset before parsing, so assignees, links and
						// reminders from an earlier run are not saved with this run's tasks.
						tasksWSList = new Vector();
						_taskReminders = new ArrayList<>();
						_taskTaskAssigneeWSList.clear();
						_taskToCustomerLinks.clear();
						_taskToJobLinks.clear();

						JSONObject jso;
						JSONArray requestData = (JSONArray) taskResult.getData();
						for (int idx = 0; idx < requestData.length(); idx++) {
							jso = requestData.getJSONObject(idx);
							Task task = new Task(jso);
							tasksWSList.add(task);
							//Assigned employees
							JSONArray jsonTaskAssignees = jso.optJSONArray("AssignedEmployees");
							if (jsonTaskAssignees != null && jsonTaskAssignees.length() > 0) {
								for (int i = 0; i < jsonTaskAssignees.length(); i++) {
									TaskTaskAssignee tta = new TaskTaskAssignee(true);
									tta.setTaskAssigneeType(TaskAssignee.TaskAssigneeType.Employee);
									// Each assignee needs both "Id" and "Owner". A missing key
									// throws JSONException and ends parsing for all remaining
									// tasks.
									tta.setTaskAssigneeId(jsonTaskAssignees.getJSONObject(i).getLong("Id"));
									tta.setTaskId(task.getId());
									tta.setOwner(jsonTaskAssignees.getJSONObject(i).getBoolean("Owner"));
									_taskTaskAssigneeWSList.add(tta);
								}
							}
							//Assigned logins
							JSONArray jsonAssignedLogins = jso.optJSONArray("AssignedLogins");
							if (jsonAssignedLogins != null && jsonAssignedLogins.length() > 0) {
								for (int i = 0; i < jsonAssignedLogins.length(); i++) {
									TaskTaskAssignee tta = new TaskTaskAssignee(true);
									tta.setTaskAssigneeType(TaskAssignee.TaskAssigneeType.Login);
									tta.setTaskAssigneeId(jsonAssignedLogins.getJSONObject(i).getLong("Id"));
									tta.setTaskId(task.getId());
									tta.setOwner(jsonAssignedLogins.getJSONObject(i).getBoolean("Owner"));
									_taskTaskAssigneeWSList.add(tta);
								}
							}
							//Assigned teams
							JSONArray jsonAssignedTeams = jso.optJSONArray("AssignedTeams");
							if (jsonAssignedTeams != null && jsonAssignedTeams.length() > 0) {
								for (int i = 0; i < jsonAssignedTeams.length(); i++) {
									TaskTaskAssignee tta = new TaskTaskAssignee(true);
									tta.setTaskAssigneeType(TaskAssignee.TaskAssigneeType.Team);
									tta.setTaskAssigneeId(jsonAssignedTeams.getJSONObject(i).getLong("Id"));
									tta.setTaskId(task.getId());
									tta.setOwner(jsonAssignedTeams.getJSONObject(i).getBoolean("Owner"));
									_taskTaskAssigneeWSList.add(tta);
								}
							}
							//Assigned user groups
							JSONArray jsonAssignedUserGroups = jso.optJSONArray("AssignedUserGroups");
							if (jsonAssignedUserGroups != null && jsonAssignedUserGroups.length() > 0) {
								for (int i = 0; i < jsonAssignedUserGroups.length(); i++) {
									TaskTaskAssignee tta = new TaskTaskAssignee(true);
									tta.setTaskAssigneeType(TaskAssignee.TaskAssigneeType.UserGroup);
									tta.setTaskAssigneeId(jsonAssignedUserGroups.getJSONObject(i).getLong("Id"));
									tta.setTaskId(task.getId());
									tta.setOwner(jsonAssignedUserGroups.getJSONObject(i).getBoolean("Owner"));
									_taskTaskAssigneeWSList.add(tta);
								}
							}
							//LinkedJobs
							JSONArray linkedJobs = jso.optJSONArray("LinkedJobs");
							if (linkedJobs != null && linkedJobs.length() > 0) {
								for (int i = 0; i < linkedJobs.length(); i++) {
									TaskToJobLink tjl = new TaskToJobLink(linkedJobs.optJSONObject(i));
									tjl.setTaskId(task.getId());
									_taskToJobLinks.add(tjl);
								}
							}
							//LinkedCustomers
							JSONArray linkedCustomers = jso.optJSONArray("LinkedCustomers");
							if (linkedCustomers != null && linkedCustomers.length() > 0) {
								for (int i = 0; i < linkedCustomers.length(); i++) {
									TaskToCustomerLink tcl = new TaskToCustomerLink(linkedCustomers.optJSONObject(i));
									tcl.setTaskId(task.getId());
									_taskToCustomerLinks.add(tcl);
								}
							}
							//Set reminder
							if (task.getDueDate() != null && task.getDueTime() != null) {
								int reminderMinutes = jso.optInt("ReminderMinutesBefore");
								if (reminderMinutes > 0) {
									TaskReminder tr = new TaskReminder(true);
									tr.setTaskId(task.getId());
									tr.setReminderMessage(jso.optString("ReminderMessage", ""));
									// The reminder is due date plus due time minus the given
									// minutes. For example, a task due at 14:00 with 30 minutes
									// gets a reminder at 13:30. No reminder is made without both a
									// date and a time, or when minutes is 0 or less.
									tr.setReminderDateTime(task.getDueDate().toLocalDateTime(task.getDueTime()).minusMinutes(reminderMinutes));
									_taskReminders.add(tr);
								}
							}
						}
					} catch (JSONException e) {
						SysLog.print("WSP=> Error: " + e.getMessage());
						SysLog.print("WSP=> Error in WebServicePresenter." + StringUtilis.getClassName(Task.class) + ": " + e.getMessage());

					}
					GC.putPrfDate("JT_LAST_REFRESH_DATE", Calendar.getInstance());
				} catch (Exception e) {
					// request failures mark the API call error; a closed session does not
					GC.setAPICallError(true);
					SysLog.print("<=WSP=> Error: " + e.getMessage());
					throw new Exception(e.getMessage());
				}

			} catch (Exception e) {
				// On any task failure, tasks and their assignees and links are dropped together,
				// so none are saved without the others.
				tasksWSList = null;
				_taskTaskAssigneeWSList.clear();
				_taskToJobLinks.clear();
				_taskToCustomerLinks.clear();
				logToDB("readDataFromWeb,3", e.getMessage(), 1);
				stepFailed = "Tasks";
				collectDataFromWeb = false;
			}

		}

//now contacts, custom fields and notes
		if (!GC.IsBackendPBT() && collectDataFromWeb) {
			//location (sort of) contacts
			jobContactsWSList = null;
			Vector contacts = new Vector();
			int sA = jobsWSList == null ? 0 : jobsWSList.size();
			SysLog.print("Contacts=> try to retriev");
			//creates out of job ids parameters
			String curCidsParams = compileLocationsList(jobsWSList, contacts, "-1", sA);
			// Ids come from downloaded jobs, the caller's jobs and the caller's tasks. A null list
			// counts as size 0.
			curCidsParams = compileLocationsList(jobsList, contacts, curCidsParams, jobsList == null ? 0 : jobsList.size());
			curCidsParams = compileLocationsList(tasksList, contacts, curCidsParams, tasksList == null ? 0 : tasksList.size());

			if (contacts.size() > 0) {
				String parameterList = curCidsParams.replace("-1,", "");
				SysLog.print("Contacts=> There are some locations. try to retrieve.");

				GC.JTREADING_CASE("Loc. Contacts");
				Vector tmp;

				try {
					CeoContactWSParam p = new CeoContactWSParam(
							GC.getSBAPIURL()
					);

					p.setLocationIds(parameterList);
					tmp = GC.getWSP().getEntities2(p, GC, LocationContact.class);
					if (jobContactsWSList == null)
						jobContactsWSList = new Vector();
					jobContactsWSList.addAll(tmp);

				} catch (Exception e) {
					logToDB("readDataFromWeb,4.1", e.getMessage(), 1);
					jobContactsWSList = null;
					stepFailed = "Loc. Contacts";
					collectDataFromWeb = false;
				}

			}

			if (GC.CustomerCFEnabled() && collectDataFromWeb) {

				GC.JTREADING_CASE("Customer Fields");

				customerCFWSList = null;
				customerSB360CFWSList = null;
				Vector cids = new Vector();

				int sB = jobsWSList == null ? 0 : jobsWSList.size();
				SysLog.print("Customer CF=> Customers CF Enabled. try to retriev");
				String curCustParams = compileCustomersList(jobsWSList, cids, "-1", sB);
				curCustParams = compileCustomersList(jobsList, cids, curCustParams, jobsList == null ? 0 : jobsList.size());
				curCustParams = compileCustomersList(tasksList, cids, curCustParams, tasksList == null ? 0 : tasksList.size());

				if (cids.size() > 0) {
					String parameterList = curCustParams.replace("-1,", "");
					SysLog.print("Customer CF=> There are some customers. Count: " + cids.size());


					try {
						CeoCustomerCustomFieldsWSParam p = new CeoCustomerCustomFieldsWSParam(
								GC.getSBAPIURL(),
								parameterList);
						Vector tmp = null;
						// The SB360 backend returns a different entity type and fills only
						// customerSB360CFWSList. Other backends fill only customerCFWSList.
						if (GC.IsBackendSB360()) {
							tmp = GC.getWSP().getEntities2(p, GC, CustomField.SB360CustomField.class);
						} else {
							tmp = GC.getWSP().getEntities2(p, GC, CeoCustomerCustomFields.class);
						}

						if (!GC.IsBackendSB360()) {
							if (customerCFWSList == null)
								customerCFWSList = new Vector();
							customerCFWSList.addAll(tmp);
						} else {
							customerSB360CFWSList = new Vector();
							customerSB360CFWSList.addAll(tmp);
						}

					} catch (Exception e) {
						logToDB("readDataFromWeb,5", e.getMessage(), 1);
						customerSB360CFWSList = null;
						customerCFWSList = null;
						stepFailed = "Customer Fields";
						collectDataFromWeb = false;
					}


				}

			} else {
				SysLog.print("Customer CF=> Customers CF not enabled. not retrieved");
			}

			// Unlike the steps around it, this step does not check collectDataFromWeb. A failure
			// here still stops the note downloads that follow.
			if (GC.LocationCFEnabled()) {
				Set<Long> ids = extractLocationIdsFromJobs(jobsWSList);
				ids.addAll(extractLocationIdsFromJobs(jobsList));
				ids.addAll(extractLocationIdsFromJobs(tasksList));

				if (ids.size() > 0) {
					RetrieveLocationCustomFieldValuesResponse res = CoreApplication.get()
							.requestService(NetworkService.class)
							.makeRequest(new RetrieveLocationCustomFieldValuesRequest(8, ids), RetrieveLocationCustomFieldValuesResponse.class);
					if (res.isNetworkSuccess() && res.isApiSuccess()) {
						_locationSB360CustomFields = res.getCustomFields();
					} else {
						collectDataFromWeb = false;
						stepFailed = "Location Fields";
					}
				}
			}

			if (GC.CustomerNotesEnabled() && collectDataFromWeb) {

				GC.JTREADING_CASE("Customer Notes");
				customerNotesWSList = null;
				Vector cids = new Vector();

				int sB = jobsWSList == null ? 0 : jobsWSList.size();
				SysLog.print("Customer Notes=> Customers Notes Enabled. try to retriev");
				String curCustParams = compileCustomersList(jobsWSList, cids, "-1", sB);
				curCustParams = compileCustomersList(jobsList, cids, curCustParams, jobsList == null ? 0 : jobsList.size());
				curCustParams = compileCustomersList(tasksList, cids, curCustParams, tasksList == null ? 0 : tasksList.size());

				if (cids.size() > 0) {
					String parameterList = curCustParams.replace("-1,", "");
					SysLog.print("Customer Notes=> There are some customers. Count: " + cids.size());

					try {
						CeoCustomerNotesWSParam p = new CeoCustomerNotesWSParam(
								GC.getSBAPIURL());
						p.setCustomerIds(parameterList);
						Vector tmp = null;
						tmp = GC.getWSP().getEntities2(p, GC, CeoCustomerNotes.class);

						if (customerNotesWSList == null)
							customerNotesWSList = new Vector();
						customerNotesWSList.addAll(tmp);
					} catch (Exception e) {
						logToDB("readDataFromWeb,6", e.getMessage(), 1);
						customerNotesWSList = null;
						stepFailed = "Customer Notes";
						collectDataFromWeb = false;
					}
				}
			} else {
				SysLog.print("Customer Notes=> Customers Notes not enabled. not retrieved");
			}

			if (GC.LocationNotesEnabled() && collectDataFromWeb) {
				GC.JTREADING_CASE("Location notes");
				locationNotesWSList = null;
				Vector lids = new Vector();
				int sB = jobsWSList == null ? 0 : jobsWSList.size();
				SysLog.print("Location Notes=> Enabled. try to retriev");
				String curLidsParams = compileLocationsList(jobsWSList, lids, "-1", sB);
				curLidsParams = compileLocationsList(jobsList, lids, curLidsParams, jobsList == null ? 0 : jobsList.size());
				curLidsParams = compileLocationsList(tasksList, lids, curLidsParams, tasksList == null ? 0 : tasksList.size());

				if (lids.size() > 0) {
					String parameterList = curLidsParams.replace("-1,", "");
					SysLog.print("Location Notes=> There are some locations. Count: " + lids.size());

					try {
						CeoLocationNotesWSParam p = new CeoLocationNotesWSParam(
								GC.getSBAPIURL(), parameterList
						);

						Vector tmp = GC.getWSP().getEntities2(p, GC, CeoLocationNotes.class);
						if (locationNotesWSList == null)
							locationNotesWSList = new Vector();
						locationNotesWSList.addAll(tmp);

					} catch (Exception e) {
						logToDB("readDataFromWeb,7", e.getMessage(), 1);
						stepFailed = "Location notes";
						collectDataFromWeb = false;
					}


				}
			} else {
				SysLog.print("Location Notes=> not enabled. not retrieved");
			}
		}

		GC.JTREADING_STEP("Saving");
		// The date is stamped before saving, whatever the outcome. A failed refresh therefore
		// still blocks non-immediate retries for 10 minutes.
		GC.putPrfDate("JT_LAST_REFRESH_DATE", Calendar.getInstance());


		// Copies are taken because the anonymous Runnable needs final values. The lists themselves
		// are read from fields when the runnable runs.
		final boolean finalCollectDataFromWeb = collectDataFromWeb;
		final boolean finalNetworkFail = networkFail;
		final String finalStepFailed = stepFailed;
		GC.getAppController().postDBRunnable(new Runnable() {
			@Override
			public void run() {
				try{

					if (jobContactsWSList != null) {
						GC.JTREADING_CASE("Loc. Contacts");
						saveJobLocationsContacts(jobContactsWSList);
					}

					// Stored custom fields of parent types -2 and -9 are cleared only after a
					// fully successful download, so a failed run keeps the old values.
					if (finalCollectDataFromWeb) {// if are able to read custom fields
						IStatement statement = GC.getDBHelper().dbService().createStatement(CustomField.getPreparedClearByTypeForSyncedParentSQL());
						statement.prepare();
						CustomField.bindClearByTypeSQLStatement(statement, -2);
						statement.execute();
						statement.reset();

						CustomField.bindClearByTypeSQLStatement(statement, -9);
						statement.execute();
						statement.reset();

						if (GC.IsBackendSB360()) {
							if (customerSB360CFWSList != null) {
								GC.JTREADING_CASE("Customer Fields");

								for (int i = 0; i < customerSB360CFWSList.size(); i++) {
									((CustomField) customerSB360CFWSList.get(i)).setParentType(-2);
								}
								saveSB360CustomField(customerSB360CFWSList);
							}
							if (_locationSB360CustomFields != null) {
								saveSB360CustomField(new Vector<>(_locationSB360CustomFields));
							}
						} else {
							if (customerCFWSList != null) {
								GC.JTREADING_CASE("Customer Fields");
								saveCustomerCF(customerCFWSList);
							}
						}

					}

					if (customerNotesWSList != null) {
						GC.JTREADING_CASE("Customer Notes");
						saveCustomerNotes(customerNotesWSList);
					}

					if (locationNotesWSList != null) {
						GC.JTREADING_CASE("Location Notes");
						saveLocationNotes(locationNotesWSList);
					}

					// Reminders, assignees and links are saved only together with jobs or tasks.
					// When the task step did not run, they are whatever lists are already held.
					if (jobsWSList != null || tasksWSList != null) {
						GC.JTREADING_CASE("Jobs/Tasks");
						saveJobsAndTasks(jobsWSList, tasksWSList);
						CoreApplication.get().requestService(TaskReminderService.class).setReminders(_taskReminders);
						dbService().saveTaskTaskAssignee(_taskTaskAssigneeWSList, true);
						dbService().saveTaskToJobLinks(_taskToJobLinks, true);
						dbService().saveTaskToCustomerLinks(_taskToCustomerLinks, true);
					}

					// The screen is always refreshed with true. On failure, a second refresh with
					// false follows.
					GC.refreshJTScreenAfterUpdates(true);

					if (!finalCollectDataFromWeb) {
						GC.refreshJTScreenAfterUpdates(false);
						// A network failure shows the connection message. Any other failure shows
						// the name of the step that failed.
						if (!finalNetworkFail) {
                            GC.PSKCLCREADING_CASE(finalStepFailed);
                            GC.PSKCLCREADING_STEP("Download failed");
                        }else{
                            GC.PSKCLCREADING_CASE("Check your connection and manually refresh.");
                            GC.PSKCLCREADING_STEP("Connection error");

                        }
                    }else{
                        GC.PSKCLCREADING_CASE("");
                        GC.PSKCLCREADING_STEP("");

                    }

					// Fields are nulled after saving, so a later run cannot save this run's data
					// again.
					customerCFWSList = null;
					jobContactsWSList = null;
					customerNotesWSList = null;
					locationNotesWSList = null;
					jobsWSList = null;
					tasksWSList = null;

				} catch (Exception e) {
					SysLog.print("Jobs/Tasks saving exception: " + e.getMessage());
				}
				// These lines also run after a save exception, so the reading flag is always
				// released once the runnable runs.
				GC.putPrfDate("JT_LAST_REFRESH_DATE", Calendar.getInstance());
				GC.JTREADING(false);
				// The dependent refresh runs only after every download step succeeded.
				if (finalCollectDataFromWeb) {
					GC.PSK_ZP_CLC_Refresh(immediately);

				}
			}
		});

	}

}
