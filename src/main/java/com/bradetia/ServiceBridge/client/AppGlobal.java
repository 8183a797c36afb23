/*
 * Central singleton for the Android client. It builds the GlobalController from a Device, an
 * AppController, an optional WebService and a CEODatabase, then acts as the bridge between that
 * controller and the UI. Fragment navigation uses one FragmentManager to drive a list pane and a
 * detail pane. Bar labels, actions and tabs are forwarded to the registered ScreenDashboardJobs,
 * FragmentJob and FragmentScreenJobView, and each forwarding method does nothing while its target
 * is unset. File helpers keep app files under the external files directory when storage is
 * mounted. Notes prompts, knowledge-base opening and web payment polling run their work on the
 * AppController's queues and return to the main thread for UI.
 */
package com.bradetia.ServiceBridge.client;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.webkit.MimeTypeMap;

import com.bradetia.IServiceBridge.GlobalController;
import com.bradetia.IServiceBridge.WSResult;
import com.bradetia.IServiceBridge.Worker;
import com.bradetia.IServiceBridge.data.entity.CeoCustomerNotes;
import com.bradetia.IServiceBridge.data.entity.CeoLocationNotes;
import com.bradetia.IServiceBridge.data.entity.IEntityNotes;
import com.bradetia.IServiceBridge.data.entity.Job;
import com.bradetia.IServiceBridge.data.entity.KBItem;
import com.bradetia.IServiceBridge.data.entity.Payment;
import com.bradetia.IServiceBridge.data.entity.Upload;
import com.bradetia.IServiceBridge.data.object.XWebHelper;
import com.bradetia.IServiceBridge.iservice.IWebService;
import com.bradetia.IServiceBridge.utils.StringUtilis;
import com.bradetia.ServiceBridge.R;
import com.bradetia.ServiceBridge.client.screens.FragmentEntityNotes;
import com.bradetia.ServiceBridge.client.screens.FragmentEquipmentItemsList;
import com.bradetia.ServiceBridge.client.screens.FragmentJob;
import com.bradetia.ServiceBridge.client.screens.FragmentJobCustomerCustomFields;
import com.bradetia.ServiceBridge.client.screens.FragmentJobList;
import com.bradetia.ServiceBridge.client.screens.FragmentScreenJobView;
import com.bradetia.ServiceBridge.client.screens.ScreenDashboardJobs;
import com.bradetia.ServiceBridge.client.service.CEODatabase;
import com.bradetia.ServiceBridge.client.service.WebService;
import com.bradetia.ServiceBridge.customform.ui.DashboardCustomFormFragment;
import com.bradetia.ServiceBridge.customform.ui.JobCustomFormFragment;
import com.bradetia.ServiceBridge.estimate.JobScheduleEstimateWorkOrderFragment;
import com.bradetia.ServiceBridge.job.filter.JobFilterFragment;
import com.bradetia.SysLog;
import com.bradetia.core.applciation.CoreApplication;

import java.io.File;
import java.util.HashSet;

public class AppGlobal {

	/**
	 * Main-looper handler for the payment poll. Each startWebPaymentCheckTask call recreates it,
	 * and the poll's own reschedule and stop steps reuse it.
	 */
	private Handler mWebPaymentCheckHandler;

	/**
	 * When false, no WebService is built and the GlobalController receives a null web service.
	 */
	boolean realWS = true; // set it to false if you want to TEST everything without web server

	/**
	 * Shared controller built in the constructor; most methods here read settings from it or
	 * delegate work to it.
	 */
	public GlobalController GC;
	private CEODatabase database;
	private IWebService webService;
	private Device device;
	private AppController appController;

    /**
     * Queues r on the heavy worker. heavy is a public field, so if a caller sets it to null, r is
     * silently dropped.
     */
    public void postHBRunnable(Runnable r) {
        if (heavy != null) heavy.addToQueue(r);
    }

    public static final String tempSigFileName = "jbSigTmp.jpg";
    public static final String tempPicFileName = "jbPicTmp.jpg";

	FragmentJob fragmentJob;
	FragmentScreenJobView jobTabsView;

	/**
	 * Field initialisers such as heavy and the payment Runnable run before this body. Device and
	 * AppController are created first because GlobalController takes all four collaborators in its
	 * constructor.
	 */
	private AppGlobal() {
        device = new Device();
        appController = new AppController();

		if (realWS) {
			webService = new WebService();
		}
		database = new CEODatabase();

		GC = new GlobalController(device, appController, webService, database);
	}

	/**
	 * One progress dialog field shared by every attachment open; a new call replaces the reference
	 * held by an earlier one.
	 */
	ProgressDialog dlgD;
    public Worker heavy = new Worker("AppGlobal-Heavy");
    /**
     * Set by showListFragment: true only when the last fragment put in the list pane was a
     * FragmentJobList.
     */
    public boolean HGJobListFirstShow = true;
    public boolean SoftKeyboardVisible = false;

	private static AppGlobal instance = null;

	/**
	 * Creates the single instance on the first call; later calls return the same object, so all
	 * state here is process-wide.
	 */
	public static AppGlobal getInstance() {
		if (instance == null) {
			instance = new AppGlobal();
		}
		return instance;
	}

	/**
	 * Stays null until setFragmentManager is called. Until then the show methods and the
	 * bar-forwarding methods return without doing anything.
	 */
	FragmentManager fManager;
	ScreenDashboardJobs screenDashboardJobs;

	Context con;

	/**
	 * Returns true when an active network exists. If the lookup throws, it logs the error and also
	 * returns true rather than blocking callers.
	 */
	public boolean isNetworkAvailable() {
		try {
			ConnectivityManager connectivityManager = (ConnectivityManager) getContext("isNetworkAvailable").getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
			return activeNetworkInfo != null;
		} catch (Exception e) {
			SysLog.print("!! Could not get if NetworkAvailable " + CFUtils.printStackTrace(e));
			return true;
		}
	}

	/**
	 * Must be called with the activity's manager before any show method has an effect.
	 */
	public void setFragmentManager(FragmentManager fm) {
		fManager = fm;
	}

	// //// Show fragment on Left LIST layout
	public void showListFragment(Fragment fragment, boolean showInList) {
		if (!GC.TM()) return;
		if (fManager == null) return;

		if (fragment == null) return;

		// Before the list is replaced, the back stack is popped once for an estimate work-order
		// fragment in the detail pane and once more for a filter fragment in the list pane.
		if (fManager.findFragmentById(R.id.ll_detail_fragment_place) instanceof JobScheduleEstimateWorkOrderFragment) {
			fManager.popBackStackImmediate();
		}

		if (fManager.findFragmentById(R.id.ll_list_fragment_place) instanceof JobFilterFragment) {
			fManager.popBackStackImmediate();
		}

		FragmentTransaction trans = fManager.beginTransaction();

		trans.replace(R.id.ll_list_fragment_place, fragment);

		// With showInList true, the replacement goes on the back stack so Back restores the
		// previous fragment; with false there is no way back.
		if (showInList) {
			trans.addToBackStack(null);
		}

		// commitAllowingStateLoss lets the change go through even after the activity state was
		// saved. executePendingTransactions then runs it at once, so findFragmentById sees the new
		// fragment right after this call.
		trans.commitAllowingStateLoss();

		fManager.executePendingTransactions();
        if (fragment instanceof FragmentJobList) AppGlobal.getInstance().HGJobListFirstShow = true;
        else AppGlobal.getInstance().HGJobListFirstShow = false;
	}

	public void showListFragment(Fragment fragment) {
		showListFragment(fragment, true);
	}

	// //// Show fragment on Right Detail layout
	public void showDetailFragment(Fragment fragment, boolean showInList) {
		if (!GC.TM()) return;
		if (fManager == null) return;

		if (fragment == null) return;

		// This step expects the detail pane to already hold a fragment. Comparing classes means a
		// second instance of the same fragment class is never shown over the first.
		Fragment detailFragment = fManager.findFragmentById(R.id.ll_detail_fragment_place);

		if (detailFragment.getClass().equals(fragment.getClass())) {
			return; // not allowed to switch to the same fragment
		}

		if (fManager.findFragmentById(R.id.ll_list_fragment_place) instanceof JobFilterFragment) {
			fManager.popBackStackImmediate();
		}

		// Moving away from the job-related views (job, equipment, customer custom fields, entity
		// notes) triggers the unsaved-notes prompts for the last job and the last entity notes.
		// Moving between those views keeps edits pending without asking.
		if (!(fragment instanceof FragmentJob)
				&& !(fragment instanceof FragmentEquipmentItemsList)
				&& !(fragment instanceof FragmentJobCustomerCustomFields)
				&& !(fragment instanceof FragmentEntityNotes)
				) {
			getInstance().checkJobNotesSaved(GC.lastJobNotesJob);
			getInstance().checkEntityNotesSaved(GC.lastEntityNote);
		}

		// Estimate work-order and custom-form fragments in the detail pane are popped before the
		// replacement, so Back does not return to them.
		if (detailFragment instanceof JobScheduleEstimateWorkOrderFragment
				|| detailFragment instanceof JobCustomFormFragment
				|| detailFragment instanceof DashboardCustomFormFragment
				) {
			fManager.popBackStackImmediate();
		}

		FragmentTransaction trans = fManager.beginTransaction();

		trans.replace(R.id.ll_detail_fragment_place, fragment);

		if (showInList) {
			trans.addToBackStack(null);
		}

		trans.commitAllowingStateLoss();

		fManager.executePendingTransactions();

	}

	public void showDetailFragment(Fragment fragment) {
		showDetailFragment(fragment, true);
	}

	/**
	 * Pops the top back-stack entry at once, whichever pane it belongs to.
	 */
	public void popDetailsFragment() {
		fManager.popBackStackImmediate();
	}

	public void setScreenDashboardJobs(ScreenDashboardJobs screenDashboardJobs) {
		this.screenDashboardJobs = screenDashboardJobs;
	}

	/**
	 * Every dashboard method below follows one pattern. It returns early (false or 0 where a value
	 * is needed) when GC.TM() is false or no dashboard screen is registered; otherwise it forwards
	 * to ScreenDashboardJobs.
	 */
	public boolean isListInDashboardState() {
		if (!GC.TM()) return false;
		if (screenDashboardJobs == null) return false;
		return screenDashboardJobs.isListInDashboardState();
	}

	public void setListBarState(int listBarState) {
		if (!GC.TM()) return;
		if (screenDashboardJobs == null) return;
		SysLog.print("setListBarState state=" + listBarState);
		// The bars are refreshed right after the state changes, so the new state shows without a
		// separate call.
		screenDashboardJobs.setListBarState(listBarState);
		screenDashboardJobs.refreshBars();
	}

	public void setDetailBarState(int detailBarState) {
		if (!GC.TM()) return;
		if (screenDashboardJobs == null) return;
		SysLog.print("setDetailBarState state=" + detailBarState);
		screenDashboardJobs.setDetailBarState(detailBarState);
		screenDashboardJobs.refreshBars();
	}

	public int getDetailBarState() {
		if (!GC.TM()) return 0;
		if (screenDashboardJobs == null) return 0;
		return screenDashboardJobs.getDetailBarState();
	}

	public void setDetailBarLable(String _s) {
		if (!GC.TM()) return;
		if (screenDashboardJobs == null) return;
		screenDashboardJobs.setDetailLabel(_s);
	}

	public void backToSomeDetailView() {
		if (!GC.TM()) return;
		if (screenDashboardJobs == null) return;
		screenDashboardJobs.backToSomeDetailView();
	}

	public void setBackToSomeDetailViewTitle(String _s) {
		if (!GC.TM()) return;
		if (screenDashboardJobs == null) return;
		screenDashboardJobs.setBackToSomeDetailViewTitle(_s);
	}

	public void setListBarLable(String _s) {
		if (!GC.TM()) return;
		if (screenDashboardJobs == null) return;
		screenDashboardJobs.setListLabel(_s);
	}

	public void setDetailBarAction(String _s, View.OnClickListener listener, String tag) {
		if (!GC.TM()) return;
		if (screenDashboardJobs == null) return;
		screenDashboardJobs.setActionDetailView(_s, listener, tag);
	}

	public void setDetailBarActionTitle(String _s) {
		if (!GC.TM()) return;
		if (screenDashboardJobs == null) return;
		screenDashboardJobs.setActionDetailTitle(_s);
	}

	public void hideDetailBarAction(String _s) {
		if (!GC.TM()) return;
		if (screenDashboardJobs == null) return;
		screenDashboardJobs.hideActionDetailView(_s);
	}

	public void showDetailBarAction(String tag) {
		if (!GC.TM()) return;
		if (screenDashboardJobs == null) return;
		screenDashboardJobs.showDetailBarAction(tag);
	}

	public void setListBarAction(String _s, View.OnClickListener listener, String tag) {
		if (!GC.TM()) return;
		if (screenDashboardJobs == null) return;
		screenDashboardJobs.setActionListView(_s, listener, tag);
	}

	public void showListBarAction(String tag) {
		if (!GC.TM()) return;
		if (screenDashboardJobs == null) return;
		screenDashboardJobs.showActionListView(tag);
	}

	/**
	 * Copies visibility flags for the job screens onto the GlobalController from preferences and
	 * feature switches. The flags are stored values, not live checks, so they change only when
	 * this runs again.
	 */
	public void controlJobViews() {
		boolean be;

		be = GC.getPrfBoolean("ALLOW_CUSTOM_FIELDS", false);
		GC.JobCustomFieldsVisibleNow = be;

		// The signature view is visible only when the help guide is off and the selected job is
		// not a history job. If no job is found, the view stays visible.
		be = !GC.HelpGuideEnabled();

		if (be) {
			Job j = GC.findJob(GC.getSelectedJobId());
			if (j != null && j.IsHistory) {
				be = false;
			}
		}

		GC.JobSignatureVisibleNow = be;

		be = GC.EquipmentEnabled();
		GC.JobEquipmentVisibleNow = be;

		be = GC.AllowJobDrawings();
		GC.JobDrawingVisibleNow = be;

		be = GC.ShowDocumentsHistory();
		GC.JobGenDocVisibleNow = be;

		// Customer custom fields stay hidden when IsBackendPBT() is true, even if the feature is
		// enabled.
		be = GC.CustomerCFEnabled() && !GC.IsBackendPBT();
		GC.JobCustomerCustomFieldsVisibleNow = be;

		be = GC.CustomerNotesEnabled();
		GC.JobCustomerNotesVisibleNow = be;

		be = GC.LocationCFEnabled();
		GC.JobLocationCFVisibleNow = be;

		be = GC.LocationNotesEnabled();
		GC.JobLocationNotesVisibleNow = be;

		be = GC.KnowledgeBaseEnabled();
		GC.JobKBVisibleNow = be;
	}

	public void showHideDetailsTabs(boolean showTabs) {
        // The flag takes the value of showTabs and is set before the guards, so it changes even
        // when no dashboard screen is registered.
        SoftKeyboardVisible = showTabs;
		if (!GC.TM()) return;
		if (screenDashboardJobs == null) return;
		screenDashboardJobs.showHideTabs(showTabs);
	}

	public void setFragmentJob(FragmentJob fw) {
		fragmentJob = fw;
	}

	/**
	 * Forwards to the registered FragmentJob; does nothing without one or when GC.TM() is false.
	 */
	public void gotoJobTab(int tabNumber) {
		if (!GC.TM()) return;
		if (fragmentJob == null) return;

		fragmentJob.onGoToDetailTab(tabNumber);
	}

	public void setJobTabsView(FragmentScreenJobView view) {
		jobTabsView = view;
	}

	/**
	 * Failures while opening a tab are logged and swallowed, so callers are not interrupted.
	 */
	public void openJobTab(int tabNumber) {
		if (jobTabsView != null) {
			try {
				jobTabsView.openTab(tabNumber);
			} catch (Exception e) {
				SysLog.print("Could not open jobtab: " + e.getMessage());
			}
		}
	}

	/**
	 * Once a context is stored, null is ignored, so a stored context cannot be cleared here. Any
	 * non-null context replaces the old one.
	 */
	public void setContextNotNull(Context _con) {
		if (con != null && _con == null) return;
		con = _con;
	}

	/**
	 * Returns the stored context when present. Otherwise it falls back to the application's
	 * context, printing a console warning and returning null if that is missing too.
	 */
	public Context getContext(String from) {
		if (con != null) {

		} else {
			if (TheApp.getInstance().getContext() == null) {
				System.out.println("-----====>  con==null AND TheApp.getInstance().getContext() == NULL!");
			}
			return TheApp.getInstance().getContext();
		}
		return con;
	}

	/**
	 * Subdirectory names this process created with mkdirs; for these names later calls skip
	 * mkdirs.
	 */
	private HashSet<String> _createdSubdirectories = new HashSet<>();

	/**
	 * Returns the app-specific external files directory only when external storage is mounted.
	 * Otherwise it returns null, and the helpers below then return null or do nothing.
	 */
	private File getRootFileDirectory() {
		File myPath = null;
		String ext = Environment.getExternalStorageState();

		if ("mounted".equals(ext)) {
			myPath = CoreApplication.get().getExternalFilesDir(null);
		}

		return myPath;
	}

	public File getPictureFile(String pictureName) {
		File rootDir = getRootFileDirectory();
		if (rootDir != null) {
			// Adds an "SB_" prefix in the root directory; for example, "p1.jpg" becomes SB_p1.jpg.
			return new File(rootDir, "/SB_" + pictureName);
		}
		return null;
	}

	public File getSharedFile(String fileName){
	    File shareDir = getSbSubDirectory("shared");
		if (shareDir != null) {
			return new File(shareDir, "SB_" + fileName);
		}
		return null;
	}

	/**
	 * The L suffixes keep the arithmetic in long: 1000*60*60*24*30 is 2,592,000,000 ms, above the
	 * int maximum of 2,147,483,647.
	 */
	private static final long THIRTY_DAYS_IN_MILLISECONDS = 1000L * 60L * 60L * 24L * 30L;

	/**
	 * Returns the directory even if mkdirs fails, so callers should not assume it exists. mkdirs
	 * returns false for an existing directory, so a name is recorded only when this call created
	 * it, and existing directories are checked again on later calls.
	 */
	public File getSbSubDirectory(String dirName) {
		File rootDir = getRootFileDirectory();
		if (rootDir != null) {
			File dir = new File(rootDir, dirName + "/");

			if (!_createdSubdirectories.contains(dirName)) {
				if (dir.mkdirs()) {
					_createdSubdirectories.add(dirName);
				}
			}
			return dir;
		}
		return null;
	}

	/**
	 * Resolves picName inside the named subdirectory and creates the subdirectory if needed;
	 * returns null when storage is not mounted.
	 */
	public File getSBFileForSubDirectory(String subDirName, String picName) {
		File rootDir = getSbSubDirectory(subDirName);
		if (rootDir != null) {
			return new File(getSbSubDirectory(subDirName), picName);
		}
		return null;
	}

	/**
	 * Wraps the shared file in a content Uri through the app's FileProvider authority.
	 * getUriForFile throws IllegalArgumentException if the authority or the file's path is not
	 * configured for that provider.
	 */
	public Uri getSharedFileUri(String fileName) {
	    File file = getSharedFile(fileName);
	    if(file != null) {
	       return FileProvider.getUriForFile(CoreApplication.get(),
				   "com.bradetia.ServiceBridgeSCEO.shared_file_provider", file);
        }
	    return null;
	}

    /**
     * Same as above for a File already at hand; a null file gives a null Uri.
     */
    public Uri getSharedFileUri(File fileName) {
        if(fileName != null) {
            return FileProvider.getUriForFile(CoreApplication.get(),
					"com.bradetia.ServiceBridgeSCEO.shared_file_provider", fileName);
        }
        return null;
    }

	public File getOnlinePictureDirectory() {
		return getSbSubDirectory("OnlinePhotos");
	}

	/**
	 * Recursively removes files older than thirty days under the root; directories are left in
	 * place.
	 */
	public void deleteOldSBFiles() {
		File rootDir = getRootFileDirectory();
		if (rootDir != null) {
			cleanUpDirectory(rootDir);
		}
	}

	private static void cleanUpDirectory(File aDir) {
		if (aDir.isDirectory()) {
			File[] files = aDir.listFiles();
			if (files != null && files.length > 0) {
				for (int i = 0; i < files.length; i++) {
					File file = files[i];
					if (file.isDirectory()) {
						cleanUpDirectory(file);
					} else {
						long lastModified = file.lastModified();
						// File.lastModified returns 0 when the time is unknown or the file no
						// longer exists, so such files are kept.
						if (lastModified > 0) {
							long diff = System.currentTimeMillis() - lastModified;
							// For example, a file last changed 31 days ago has a diff of about
							// 2,678,400,000 ms, above the limit, and is deleted; a file changed 29
							// days ago is kept.
							if (diff > THIRTY_DAYS_IN_MILLISECONDS) {
								boolean res = file.delete();
								SysLog.print(":-: Deleting Old SB File: " + file.getAbsolutePath() + " | " + res);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Deletes depth-first, children before aDir itself, because File.delete removes a directory
	 * only when it is empty.
	 */
	public static void deleteDirectory(File aDir) {
		if (aDir.isDirectory()) {
			File[] files = aDir.listFiles();
			if (files != null && files.length > 0) {
				for (int i = 0; i < files.length; i++) {
					File file = files[i];
					if (file.isDirectory()) {
						deleteDirectory(file);
					} else {
						file.delete();
					}
				}
			}
			aDir.delete();
		}
	}

	/**
	 * Uses File.renameTo, which returns false rather than throwing in many failure cases. A null
	 * argument throws and ends up in the catch, which returns false with "null" in the message.
	 * Failures are logged only while SysLog.IsTryingToLogToFile() is false.
	 */
	public boolean moveFile(File src, File dest) {
		try {
			boolean v = src.renameTo(dest);
			if (!v && !SysLog.IsTryingToLogToFile()) {
				SysLog.print("Renaming file: " + src.getAbsolutePath() + " to " + dest.getAbsolutePath() + " failed!!!");
			}
			return v;
		} catch (Exception e) {
			String srcStr = "null";
			String destStr = "null";

			if (src != null) {
				srcStr = src.getAbsolutePath();
			}
			if (dest != null) {
				destStr = dest.getAbsolutePath();
			}
			if (!SysLog.IsTryingToLogToFile()) {
				SysLog.print("Renaming file: " + srcStr + " to " + destStr + " failed: " + e.getMessage());
			}
			return false;
		}
	}

	/**
	 * Resolves the name the same way getPictureFile does; for example, "p1.jpg" deletes SB_p1.jpg
	 * in the root directory.
	 */
	public boolean deleteFile(String name) {
		File picFile = getPictureFile(name);
		return deleteFile(picFile);
	}

	/**
	 * A null file means storage was unavailable and gives false. A file that does not exist counts
	 * as deleted and gives true. Any exception during the checks gives false.
	 */
	public boolean deleteFile(File file) {
		if (file == null) {
			SysLog.print("Deleting file: storage is not available or readonly");
			return false;
		}
		try {
			if (file.exists()) {
				boolean rv = file.delete();
				if (rv == false) {
					SysLog.print("Deleting file: " + file.getAbsolutePath() + " was NOT deleted");
				}
				return rv;
			} else {
				SysLog.print("File not exists: " + file.getAbsolutePath());
				return true;
			}
		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * Shows one prompt when any of the job's private, work-order or invoice notes changed. The
	 * title names only one kind, and later checks win: private and invoice both changed with job
	 * number text 1042 gives "Job 1042 invoice notes were not saved". Yes calls onSaveJobNotes, No
	 * calls onSaveNotJobNotes, and the dialog cannot be cancelled otherwise.
	 */
	public void checkJobNotesSaved(final Job _job) {
		if (_job != null) {
			if (_job.isPrivateNotesChanged() || _job.isWorkOrderNotesChanged() || _job.isInvoiceNotesChanged()) {

				String titleText = "";
				if (_job.isPrivateNotesChanged()) {
					titleText = "private notes";
				} else {
					titleText = "notes";
				}

				if (_job.isWorkOrderNotesChanged()) {
					titleText = "work order notes";
				}

				if (_job.isInvoiceNotesChanged()) {
					titleText = "invoice notes";
				}

				titleText = "Job " + _job.getJobNumText() + " " + titleText + " were not saved";

				// The dialog is built on the context from getContext, and an AlertDialog needs an
				// activity context to be shown.
				AlertDialog.Builder builder = new AlertDialog.Builder(getInstance().getContext("checkNotesSaved"));
				builder.setMessage("Do you want to save changes?").setTitle(titleText)
						.setCancelable(false)
						.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								GC.onSaveJobNotes(_job, null);
							}
						}).setNegativeButton("No", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						GC.onSaveNotJobNotes(_job, null);
					}
				});

				AlertDialog alert = builder.create();
				alert.show();
			}

		}
	}

	/**
	 * Same prompt for customer or location notes, with the title prefix taken from the concrete
	 * type. A private-notes change on a CeoCustomerNotes item gives "Customer private notes were
	 * not saved"; a main-notes change replaces the kind with "work order notes".
	 */
	public void checkEntityNotesSaved(final IEntityNotes _item) {
		if (_item != null) {
			if (_item.isPrivateNotesChanged() || _item.isMainNotesChanged()) {

				String titleText = "";
				if (_item.isPrivateNotesChanged()) {
					titleText = "private notes";
				} else {
					titleText = "notes";
				}

				if (_item.isMainNotesChanged()) {
					titleText = "work order notes";
				}

				titleText = " " + titleText + " were not saved";
				if (_item instanceof CeoCustomerNotes) {
					titleText = "Customer" + titleText;
				}
				if (_item instanceof CeoLocationNotes) {
					titleText = "Location" + titleText;
				}

				AlertDialog.Builder builder = new AlertDialog.Builder(getInstance().getContext("checkEntityNotesSaved"));
				builder.setMessage("Do you want to save changes?").setTitle(titleText)
						.setCancelable(false)
						.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								GC.onSaveEntityNotes(_item, null);
							}
						}).setNegativeButton("No", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						GC.onSaveNotEntityNotes(_item, null);
					}
				});

				AlertDialog alert = builder.create();
				alert.show();
			}

		}
	}

	public void handleKBItemClick(KBItem item) {
		try {
			String link = item.getLink();
			if (StringUtilis.strIsEmptyOrWhiteSpace(link)) return;
			if (!link.startsWith("http://") && !link.startsWith("https://")) {
				link = "http://" + link;
			}

			if (item.getType() == 3 || item.getType() == 0) { // kb link
				Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
				getInstance().getContext("handleKBItemClick").startActivity(myIntent);
			} else { // kb file
				openKBorAttachmentItem(link, item.getType(), "");
			}

		} catch (Exception e) {
			SysLog.print("handleKBItemClick. unable to open KBItem: " + e.getMessage());
		}
	}

	private void openKBorAttachmentItem(final String theURL, final long fileType, final String _fname) {
		dlgD = new ProgressDialog(AppGlobal.getInstance().getContext("openKBorAttachmentItem"));
		dlgD.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dlgD.setMessage("Opening...");
		dlgD.setIndeterminate(true);
		dlgD.setCancelable(false);

		SysLog.print("openKBorAttachmentItem link=" + theURL);

		if (dlgD != null) dlgD.show();

		GC.getAppController().postWSRunnable(new Runnable() {
			@Override
			public void run() {

				String fr = _fname;
				if (StringUtilis.strIsEmptyOrWhiteSpace(fr)) {
					int indexOfLastSlash = theURL.lastIndexOf('/');
					fr = theURL.substring(indexOfLastSlash + 1);
				}

				final String fname = fr;

				final String filePath = GC.getWSP().downloadFile(theURL, fname);

				GC.getAppController().postMainRunnable(new Runnable() {
					@Override
					public void run() {
						if (dlgD != null) dlgD.dismiss();

						String fLowerCase = fname.toLowerCase();

						// Checks run in order. Type 2 or a .pdf name opens as kind 1, type 0 or an
						// image extension as kind 2, type 1 as kind 3, and anything else goes to a
						// system chooser. Because the pdf check comes first, a .pdf file with type
						// 1 still opens as a pdf.
						if (fileType == 2 || fLowerCase.endsWith(".pdf")) { // pdf
							GC.getAppController().openKnownFile(filePath, 1);
						} else if (fileType == 0 || fLowerCase.endsWith(".jpg")
								|| fLowerCase.endsWith(".jpeg")
								|| fLowerCase.endsWith(".png")
								|| fLowerCase.endsWith(".bmp")
								|| fLowerCase.endsWith(".gif")
								) { // image
							GC.getAppController().openKnownFile(filePath, 2);
						} else if (fileType == 1) {
							GC.getAppController().openKnownFile(filePath, 3);
						} else {
							try {
								// The extension is the text after the last dot, so "notes.docx"
								// gives "docx", and a name without a dot yields the whole name.
								// When the MIME lookup finds nothing, the type stays an empty
								// string.
								String fileExt = fname.substring(fname.lastIndexOf(".") + 1);
								String mtype = "";

								String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExt.toLowerCase());
								if (mimeType != null) {
									mtype = mimeType;
								}

                                Uri uri = Uri.fromFile(new File(filePath));
                                Intent intent = new Intent();
								intent.setAction(Intent.ACTION_VIEW);
								intent.setDataAndType(uri, mtype);
								getInstance().getContext("openKBorAttachmentItem").startActivity(Intent.createChooser(intent, "Complete action using"));
							} catch (Exception cause) {
								SysLog.print("openKBorAttachmentItem !!!!!!!!!!!! " + cause.getMessage() + " | " + CFUtils.printStackTrace(cause));
							}
						}
					}
				});

			}
		});

	}

    /**
     * Cancels any pending check on the old handler, creates a main-looper handler and schedules
     * the first check 5000 ms later. If postDelayed returns false it retries, up to three posts in
     * all. Calling it again restarts the cycle rather than adding a second one.
     */
    public void startWebPaymentCheckTask() {

		if (mWebPaymentCheckHandler != null) {
			mWebPaymentCheckHandler.removeCallbacks(mWebPaymentCheckTask);
		}
		mWebPaymentCheckHandler = new Handler(Looper.getMainLooper());
		int tries = 0;
		boolean res = false;
		while (res == false && tries < 3) {
			res = mWebPaymentCheckHandler.postDelayed(mWebPaymentCheckTask, 5000);
			tries++;
			SysLog.print("JobPayment: POLL " + (res ? "" : "NOT ") + "scheduled via startWebPaymentCheckTask");
		}

    }

    /**
     * Created once with the object and reused for every post, so removeCallbacks with this same
     * instance cancels any pending check.
     */
    private Runnable mWebPaymentCheckTask = new Runnable() {
        @Override
        public void run() {
            WebPaymentCheckTimeElapsed();
        }
    };

    /**
     * Runs one poll round. On the web-service queue it posts the one-time-key poll XML to the
     * gateway; if the response asks for a repeat, the next round is scheduled 5000 ms later on the
     * main thread. Otherwise the timer is stopped, and on the database queue any parsed payment is
     * recorded before afterPaymentRecorder runs. A request exception leaves payment null and
     * repeatPoll false, so polling stops with nothing recorded.
     */
    private void WebPaymentCheckTimeElapsed() {

		SysLog.print("JobPayment: POLL 1");

        try {
            appController.postWSRunnable(new Runnable() {
                @Override
                public void run() {

					SysLog.print("JobPayment: POLL 2");

					Payment payment = null;

					// The Upload only carries an XML post; its extra string holds the request body
					// built from getWebPaymentOTK.
					Upload uploadOTKPoll = new Upload("", 1, "", 0, 0, 0, 0, 0, 0, 0);
					uploadOTKPoll.postType = Upload.UploadPostType.XMLPost;

					final AppGlobal apg = getInstance();

					uploadOTKPoll.setExtraString(XWebHelper.getOTKPollXML(apg.GC, apg.GC.getWebPaymentOTK()));

					boolean repeatPoll = false;

					try {
						WSResult rt = apg.GC.getWSP().sendAPIPostXML(apg.GC.getXWebGatewayURL(), uploadOTKPoll);
						repeatPoll = XWebHelper.repeatPollResponse(rt);
						payment = XWebHelper.getAliasResponse(rt);
					} catch (Exception e) {
						SysLog.print("JobPayment: Poll request error: " +  e.getMessage());
						payment = null;
					}

					if (repeatPoll) {
						SysLog.print("JobPayment: POLL: Repeat again!");

						apg.GC.getAppController().postMainRunnable(new Runnable() {
							@Override
							public void run() {
								// Relies on mWebPaymentCheckHandler having been set by
								// startWebPaymentCheckTask before this round.
								mWebPaymentCheckHandler.postDelayed(mWebPaymentCheckTask, 5000);
							}
						});

					} else {
						SysLog.print("JobPayment: POLL: stop!");
						apg.GC.getAppController().postMainRunnable(new Runnable() {
							@Override
							public void run() {
								mWebPaymentCheckHandler.removeCallbacks(mWebPaymentCheckTask);
							}
						});

						final Payment paymentInfo = payment;

						getInstance().GC.getAppController().postDBRunnable(new Runnable() {
							@Override
							public void run() {

								if (paymentInfo != null) {
									// A missing job is only logged; the payment is still recorded
									// with a null job. The job id and amount come from the stored
									// values, not from the response.
									Job job = GC.findJob(GC.getWebPayment4JobId());
									if (job == null) {
										SysLog.print("JobPayment: Web Alias payment - could not find job !!!");
									}

									paymentInfo.setJobID(GC.getWebPayment4JobId());
									paymentInfo.setAmount(GC.getWebPaymentAmount());

									getInstance().GC.getDBHelper().recordJobPayment(job, paymentInfo, null, "", false);
								}
								// Runs whether or not a payment was found, so it also runs after
								// failed or empty polls.
								getInstance().GC.afterPaymentRecorder();
							}
						});
					}
				}
			});
        } catch (Exception e) {
            SysLog.print("JobPayment: WebPaymentCheckTimeElapsed failed: " + CFUtils.printStackTrace(e));
        }

	}

}
