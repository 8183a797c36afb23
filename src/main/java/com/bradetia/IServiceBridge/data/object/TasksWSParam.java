/*
 * Builds the web-service request URLs for tasks. The instance method getRequestParams forms a GET
 * URL from this object's URL and the RetrieveAllTasks method name, using the caller's session key.
 * Each static post method instead builds a standalone query string for one task change. That
 * string starts with the literal {{THEURL}} token, carries SessionKey=XXX and ends with newUUID().
 * Assignments and linked items are sent as small XML fragments: an <f> element holding <r> rows
 * with a type <t>, an id <i> and flags, URL-encoded before being appended. Every method reads the
 * platform name and app version from GlobalController.GCPublic(), so that controller must be ready
 * before any of them is called.
 */
package com.bradetia.IServiceBridge.data.object;

import com.bradetia.IServiceBridge.GlobalController;
import com.bradetia.IServiceBridge.WSParam;
import com.bradetia.IServiceBridge.data.entity.Task;
import com.bradetia.IServiceBridge.data.entity.TaskAssignee;
import com.bradetia.IServiceBridge.data.entity.TaskToCustomerLink;
import com.bradetia.IServiceBridge.data.entity.TaskToJobLink;
import com.bradetia.IServiceBridge.utils.DateUtils;
import com.bradetia.IServiceBridge.utils.URLUTF8Encoder;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.DateTimeFieldType;
import org.joda.time.LocalDate;

public class TasksWSParam extends WSParam{
	
	public TasksWSParam(String url){
		// RetrieveAllTasks is stored as the method name, and getRequestParams reads it back
		// through getMethod().
		super(url, "RetrieveAllTasks");
	}

	@Override
	public String getRequestParams(GlobalController g) {
			
		// The session key comes from the controller g that is passed in, while the platform name
		// and app version come from the shared GCPublic() controller.
		return getUrlGET() + "?Method=" + getMethod() + "&Version=" + version() + "&_cn=" + GlobalController.GCPublic().getDevice().getPlatformName() + "&_cv=" + GlobalController.GCPublic().getAppController().getAppVersion()
		+ "&SessionKey=" + g.getSessionKey();
		
	}
	
	public static String postChangeTaskStatus(Task task) {
		// Only the new status id and the task id are sent; no other task field is part of this
		// request.
		String link = "{{THEURL}}?Method=ChangeTaskStatus&Version=" + version() + "&_cn=" + GlobalController.GCPublic().getDevice().getPlatformName() + "&_cv=" 
				+ GlobalController.GCPublic().getAppController().getAppVersion() + "&SessionKey=XXX&StatusId=" + task.getStatusId() + "&TaskId=" + task.getId()+ newUUID();
		
		return link;
	}
	
	public static String postTaskDueDateTimeChange(Task task) {
		// Date, time and duration are each appended only when present. StartTime is seconds since
		// midnight, so 14:30 gives 52200, and Duration is whole seconds, so 1h30m gives 5400. The
		// date is formatted twice: once for the null test and once for the value.
		String link = "{{THEURL}}?Method=ChangeTaskDateTimeAndDuration&Version=" + version() + "&_cn=" + GlobalController.GCPublic().getDevice().getPlatformName() + "&_cv=" + GlobalController.GCPublic().getAppController().getAppVersion()
		+ "&SessionKey=XXX&TaskId=" + task.getId()
		+ (DateUtils.formatISO8601Date(task.getDueDate())!=null ? ("&StartDate=" + DateUtils.formatISO8601Date(task.getDueDate())) : "")
		+ (task.getDueTime()!=null ? ("&StartTime=" + task.getDueTime().get(DateTimeFieldType.secondOfDay())) : "")
		+ (task.getDuration()!=null ? ("&Duration=" + task.getDuration().getStandardSeconds()) : "")
		+ newUUID();
		
		return link;
	}
	
	public static String postChangeTaskSubstatus(Task task) {
		String link = "{{THEURL}}?Method=ChangeTaskSubstatus&Version=" + version() + "&_cn=" + GlobalController.GCPublic().getDevice().getPlatformName() + "&_cv=" 
				+ GlobalController.GCPublic().getAppController().getAppVersion() + "&SessionKey=XXX&SubstatusId=" + task.getSubstatusId() + "&TaskId=" + task.getId() + newUUID();
		
		return link;
	}

	public static String postRemoveTaskToJobLink(TaskToJobLink link) {
		// A single <r> row of type J names the job, and <d>true</d> marks it for removal; the
		// fragment is URL-encoded into the LinkedItems parameter.
		String str = "<f>";
		str+="<r>";
		str+="<t>J</t>";
		str+="<i>" + link.getJobId() + "</i>";
		str+="<d>true</d>";
		str+="</r>";
		str+="</f>";

		String req = "{{THEURL}}?Method=ChangeTaskLinkedItems&Version=" + version() + "&_cn=" + GlobalController.GCPublic().getDevice().getPlatformName() + "&_cv=" 
				+ GlobalController.GCPublic().getAppController().getAppVersion() + "&SessionKey=XXX&TaskId=" + link.getTaskId() + "&LinkedItems=" + URLUTF8Encoder.encode(str) + newUUID();
		
		return req;
	}
	
	public static String postRemoveTaskAssignee(Task task, TaskAssignee assignee){
		// Maps each assignee type to the one-letter code used in the <t> element; postCreateTask
		// builds the same map.
		Map<TaskAssignee.TaskAssigneeType, String> type = new HashMap<TaskAssignee.TaskAssigneeType, String>();
		type.put(TaskAssignee.TaskAssigneeType.Employee, "E");
		type.put(TaskAssignee.TaskAssigneeType.Login, "L");
		type.put(TaskAssignee.TaskAssigneeType.Team, "T");
		type.put(TaskAssignee.TaskAssigneeType.UserGroup, "U");
		
		String str = "<f>";
		str+="<r>";
		str+="<t>" + type.get(assignee.getType()) + "</t>";
		str+="<i>" + assignee.getId() + "</i>";
		// <a>false</a> marks the assignee for removal, whereas postCreateTask sends <a>true</a> to
		// add one.
		str+="<a>false</a>";
		str+="</r>";
		str+="</f>";

		String req = "{{THEURL}}?Method=ChangeTaskAssignment&Version=" + version() + "&_cn=" + GlobalController.GCPublic().getDevice().getPlatformName() + "&_cv=" 
				+ GlobalController.GCPublic().getAppController().getAppVersion() + "&SessionKey=XXX&TaskId=" + task.getId() + "&Assignment=" + URLUTF8Encoder.encode(str) + newUUID();
		
		return req;
	}
	
	public static String postChangeTaskSummary(Task task) {
		String link = "{{THEURL}}?Method=ChangeTaskSubject&Version=" + version() + "&_cn=" + GlobalController.GCPublic().getDevice().getPlatformName() + "&_cv=" 
				+ GlobalController.GCPublic().getAppController().getAppVersion() + "&SessionKey=XXX&TaskId=" + task.getId() + "&Subject=" + URLUTF8Encoder.encode(task.getSummary()) + newUUID();
		
		return link;
	}
	
	public static String postCreateTask(Task task) {
		Map<TaskAssignee.TaskAssigneeType, String> type = new HashMap<TaskAssignee.TaskAssigneeType, String>();
		type.put(TaskAssignee.TaskAssigneeType.Employee, "E");
		type.put(TaskAssignee.TaskAssigneeType.Login, "L");
		type.put(TaskAssignee.TaskAssigneeType.Team, "T");
		type.put(TaskAssignee.TaskAssigneeType.UserGroup, "U");
		
		List<TaskAssignee> assignees = task.getAssignees();
		
		String assignment = "";
		// With no assignees the assignment string stays empty, and the Assignment parameter is
		// then left out below.
		if (assignees.size() > 0) {	
			assignment+="<f>";
			for (TaskAssignee assignee : assignees) {
				assignment+="<r>";
				assignment+="<t>" + type.get(assignee.getType()) + "</t>";
				assignment+="<i>" + assignee.getId() + "</i>";
				assignment+="<a>true</a>";
				// The owner flag is the boolean from task.isOwner, written as the text true or
				// false.
				assignment+="<o>" + task.isOwner(assignee) + "</o>";
				assignment+="</r>";
			}
			assignment+="</f>";
		}
		
		String linked = "";
		// The block is built only when the task has at least one job or customer link. Location
		// and contact rows are added inside it, so they are sent only in that case. Rows appear in
		// this order: jobs, customers, location, contact.
		if (task.getCustomerLinks().size() > 0 || task.getJobLinks().size() > 0) {
			linked+="<f>";
				for (TaskToJobLink link : task.getJobLinks()) {
					linked+="<r>";
					linked+="<t>J</t>";
					linked+="<i>" + link.getJobId() + "</i>";
					linked+="</r>";
				}
				for (TaskToCustomerLink link: task.getCustomerLinks()) {
					linked+="<r>";
					linked+="<t>C</t>";
					linked+="<i>" + link.getCustomerId() + "</i>";
					linked+="</r>";
				}
				if (task.getLocationId() != null) {
					linked+="<r>";
					linked+="<t>Location</t>";
					linked+="<i>" + task.getLocationId() + "</i>";
					linked+="</r>";
				}
				if (task.getContactId() != null) {
					linked+="<r>";
					linked+="<t>Contact</t>";
					linked+="<i>" + task.getContactId() + "</i>";
					linked+="</r>";
				}
			linked+="</f>";
		}
		
		String dueDate = "";
		// Three cases fill dueDate. Date and time are combined into one instant; a date alone uses
		// local midnight; a time alone uses today's date. When both are null, dueDate stays empty
		// and Due is omitted.
		if (task.getDueDate() != null && task.getDueTime() != null) {
			// Starts from the start of the day in the default zone, and withTime then sets the
			// clock fields from the due time, so a due time of 14:30 gives that date at 14:30.
			DateTime dateTime = task.getDueDate().toDateTimeAtStartOfDay();			
			dateTime = dateTime.withTime(task.getDueTime());
			
			//joda -> Java
			Calendar calendar = Calendar.getInstance();
			// The Joda instant is copied into a Calendar by its millis, because formatISO8601Date
			// is given a Calendar here.
			calendar.setTimeInMillis(dateTime.getMillis());
			calendar.get(Calendar.MINUTE); 	// reading a field makes the calendar compute its fields
			dueDate = DateUtils.formatISO8601Date(calendar);
			
		} else if (task.getDueDate() != null && task.getDueTime() == null) {
			//joda -> Java
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(task.getDueDate().toDateTimeAtStartOfDay().getMillis());
			calendar.get(Calendar.MINUTE);
			dueDate = DateUtils.formatISO8601Date(calendar);
			
		} else if (task.getDueDate() == null && task.getDueTime() != null)  {
			// With no due date the time is placed on the current local date, so a 09:00 due time
			// means today at 09:00.
			LocalDate localDate = LocalDate.now();
			DateTime dateTime = localDate.toDateTimeAtStartOfDay().withTime(task.getDueTime());
			
			//joda -> Java
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(dateTime.getMillis());
			calendar.get(Calendar.MINUTE);
			dueDate = DateUtils.formatISO8601Date(calendar);
		}
		
		// StatusId, SubStatusId, Priority, Notes and Subject are always sent. Due, LinkedItems and
		// Assignment are sent only when non-empty, and Duration only when it is non-null.
		String link = "{{THEURL}}?Method=CreateTask&Version=" + version() + "&_cn=" + GlobalController.GCPublic().getDevice().getPlatformName() + "&_cv=" + GlobalController.GCPublic().getAppController().getAppVersion()
		+ "&SessionKey=XXX&StatusId=" + task.getStatusId() + "&SubStatusId=" + task.getSubstatusId()
		+ "&Priority=" +  task.getPriorityId() 
		
		+ "&Notes=" + URLUTF8Encoder.encode(task.getNotes())
		+ "&Subject=" + URLUTF8Encoder.encode(task.getSummary())
		+ (dueDate.length() > 0 ? "&Due=" + dueDate : "")
		+ (task.getDuration()!=null ? "&Duration=" + task.getDuration().getStandardSeconds() : "")
		+ (linked.length() > 0 ? "&LinkedItems=" + URLUTF8Encoder.encode(linked) : "")
		+ (assignment.length() > 0 ? "&Assignment=" + URLUTF8Encoder.encode(assignment) : "")
		+ newUUID();
		
		return link;
	}
	
	public static String postUpdateTaskNotes(Task task) {
		String link = "{{THEURL}}?Method=UpdateTaskNotes&Version=" + version() + "&_cn=" + GlobalController.GCPublic().getDevice().getPlatformName() + "&_cv=" + GlobalController.GCPublic().getAppController().getAppVersion()
		+ "&SessionKey=XXX&TaskId=" + task.getId() + newUUID();
		
		return link;
	}
	
	

}
