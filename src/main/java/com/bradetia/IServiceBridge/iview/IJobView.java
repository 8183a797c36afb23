/*
 * Declares the shared contract for a job screen and its presenter, which the photo and signature
 * contracts extend. The view opens the detail, signature, photo and custom-field tabs, shows
 * progress, and asks the user through confirm and ask methods, most of which carry an int event or
 * status id. The presenter gets user intents through onWants methods and the answers through
 * onConfirmed methods, so an action usually takes two steps: intent, then a view prompt, then a
 * confirmed callback. State is kept through onSaveState and onRestoreState.
 */
package com.bradetia.IServiceBridge.iview;

import com.bradetia.IServiceBridge.data.entity.Job;

import java.util.Calendar;
import java.util.Vector;

public interface IJobView {

	void initializePresenter();
	void closeSelf();
	void openJobDetailFragmentOrTab();
	void openJobSignatureFragmentOrTab();
	void openJobPicsFragmentOrTab();
	void openJobCustomFieldsFragmentOrTab();
	void doCurrentRefresh();
	
	/**
	 * Each confirmNo method takes an int eventId, which lets the same prompt be raised for
	 * different events.
	 */
	void confirmNoPicsBefore(int eventId);
	void confirmNoPicsAfter(int eventId);
	void confirmNoSignature(int eventId);
	void confirmNoDetails(int eventId);
	void confirmNoPayment(int eventId);
	void confirmNoExtraFields(int eventId);
	/**
	 * Takes the Job along with the eventId, so the prompt can show job details without a separate
	 * lookup.
	 */
	void askIfSendWorkPrder(int eventId, Job job);
	void askSendJobFinishedFeedbackEmail(int eventId, Job job);
	
	// ========================= public interface, view =============================
	void setJobData(Job job);
	
	void showProgress();
	void hideProgress();

	void showCLCProgress();
	void hideCLCProgress();
	void showDownloadProgress();
	void hideDownloadProgress();
	void askResetTime(int with);
	/**
	 * Takes four independent flags for the set, refresh, save and submit functions, so each can be
	 * turned on or off separately.
	 */
	void setJobSpecFuncVisible(boolean setEnabled, boolean refreshEnabled, boolean saveEnabled, boolean submitEnabled);
	void setSpecialJobView(boolean menuOrator, boolean menuCancel, boolean showSuspend, boolean showReactivate);
	/**
	 * Describes three status buttons as left, middle and right, each with its own status id and
	 * enabled flag.
	 */
	void setJobStatusButtons(int leftStatusId, boolean leftEnabled, int middleStatusId, boolean middleEnabled, int rightStatusId, boolean rightEnabled);
	void setTitleStatusArrows(Job job);
	void setJobEditable(boolean editable);
	void confirmStatusButton(int statusId, Job job);
	void confirmSubmitWonLostEstimate();
	void confirmSubmitJob(Job job, boolean oldEstimateEdit, boolean isCloseForm);
	/**
	 * Takes the status id, field name, custom field id and button index, which together identify
	 * the field left empty and the button that was pressed.
	 */
	void confirmEmptyCustomFieldX(int jobCustomFieldStatusId, String fieldName, int customFieldId, int buttonIndex);
	void confirmCLCRefresh();
	void showKBReminder(int jobCustomFieldStatusId);
	void askClientEmail(int jobCustomFieldStatusId);
	void askSuspensionReason(int jobCustomFieldStatusId);
	void showJobCFArrivalReminder(int jobCustomFieldStatusId, String subStatusText);
	void showJobNotSaved(int status, Job job);
	void showContactsSelector(int requestCode, Vector contacts);
	void showNotSubmitedForm(String formId, long formType, String resultId);
	void askShouldSendJobNotification(String status, boolean askAboutNotification, boolean askAboutDispatch);
	
	void showOffline();
	void askIfUpdateHourlyServices(int jobCustomFieldStatusId, Job job);
	/**
	 * Two variants: this one takes the other job's start date, while the next one takes the other
	 * job's numeric id.
	 */
	void showOtherJobInProgress(String jobId, Calendar startedJobDate);
	void showOtherJobInProgress27(String jobId, long otherJobId);
	
	// ========================= presenter =============================
	interface IJobPresenter {
		
		void onWantsSaveJob();
		void onWantsSubmitWonLostEstimate();
		void onSelectLocation(boolean isSelected);
		void onSelectContact(boolean isSelected);
		void onSelectCustomer(boolean isSelected);
		void onTakeToJobById(long jobId);
		void onGotoTab(int tabPosition);
		void restoreCurrentJob();
		void onRefresh();
		void onSaveState();
		void onRestoreState();
		/**
		 * Takes the statusId that the view's confirmStatusButton later shows along with the Job.
		 */
		void onWantsStatusButton(int statusId);
		void onConfirmedEmail(int eventId, String email);
		void onConfirmedRefreshCLC();
		/**
		 * These three overloads take (eventId, status, email), (eventId) and (eventId, status).
		 * A literal null as the third argument picks the String version.
		 */
		void onConfirmedStatusButton(int eventId, int status, String email);
		void onConfirmedStatusButton(int eventId);
		void onConfirmedSubmitWonLostEstimate();
		void onConfirmedStatusButton(int eventId, int status);
		void onWantsSubmitJob();
		/**
		 * Has no onlySave flag; the three-flag overload below adds one.
		 */
		void onConfirmedSubmitJob(boolean isChange, boolean isClose);
		void onWantsRefreshCLC();
		void onJobHistory();
		void onDocumentPreview(String documentUrl, String documentId);
		void onConfirmedSubmitJob(boolean isChange, boolean isClose, boolean onlySave); // (true means save only)
		void estimateToEditMode();
	}
}
