/*
 * Builds an Android screen from a nested form description and sends every user edit to a
 * CustomFormPresenter. The presenter calls back into setFormData to render. setFormData clears its
 * per-render maps and calls addField for each top-level field. addField inflates a layout for the
 * field's Type, tags the views with FieldIdType prefixes and wires listeners that call
 * presenter.onChanged; it recurses into sections and groups. Date/time pickers, signature and
 * photo capture, barcode scans and camera permission use fragment fields that remember the button
 * or field they target, and onActivityResult or the picker listeners read those fields when the
 * result arrives.
 */
package com.bradetia.ServiceBridge.client.screens;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.bradetia.IServiceBridge.GlobalController;
import com.bradetia.IServiceBridge.IHandlers;
import com.bradetia.IServiceBridge.data.entity.CeoLocation;
import com.bradetia.IServiceBridge.data.entity.FormJson;
import com.bradetia.IServiceBridge.data.entity.FormsDataH;
import com.bradetia.IServiceBridge.data.entity.Job;
import com.bradetia.IServiceBridge.iview.ICustomFormView;
import com.bradetia.IServiceBridge.presenter.CustomFormPresenter;
import com.bradetia.IServiceBridge.utils.DateUtils;
import com.bradetia.IServiceBridge.utils.OtherUtils;
import com.bradetia.IServiceBridge.utils.StringUtilis;
import com.bradetia.ServiceBridge.R;
import com.bradetia.ServiceBridge.SBEditText;
import com.bradetia.ServiceBridge.SBSoftKeyboardLayout;
import com.bradetia.ServiceBridge.client.AppGlobal;
import com.bradetia.ServiceBridge.client.CFUtils;
import com.bradetia.ServiceBridge.client.InputFilterMinMax;
import com.bradetia.SysLog;
import com.bradetia.core.applciation.CoreApplication;
import com.bradetia.sb.helpers.StringHelper;
import com.bradetia.sb.ui.activity.BarcodeScannerActivity;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FragmentCustomFormX extends BaseFragment implements ICustomFormView, IAView
{
	/**
	 * Text shown on signature, drawing and photo buttons when no picture file exists.
	 * controlRequired also treats this text as an empty value, so a required field whose button
	 * reads this way gets a red label.
	 */
	private final String SignatureEmpty = "None";
	/**
	 * Button text set by displaySignature when the picture file for the field's stored name exists
	 * on disk.
	 */
	private final String SignatureOk = "Captured";
	
	/**
	 * Request codes handled in onActivityResult. The signature screen uses 999 and the camera
	 * permission request uses 2, so new codes must stay clear of those values as well as of each
	 * other.
	 */
	private static final int ACTIVITY_REQUEST_CODE_PHOTO_GALLERY = 50;
	private static final int ACTIVITY_REQUEST_CODE_PHOTO_CAMERA = 51;
	
	/**
	 * Used by text and number fields: the scanned text is saved straight to the field described by
	 * _scanHid, _scanId and _scanType.
	 */
	private static final int ACTIVITY_REQUEST_CODE_BARCODE_SCAN = 52;
	
	/**
	 * Used by list fields: the scanned text is matched against the items of _scanSpinner instead
	 * of being saved directly.
	 */
	private static final int ACTIVITY_REQUEST_CODE_BARCODE_SCAN_SPINNER = 53;

	/**
	 * Selector passed to createDateTimeDialog to choose between a DatePickerDialog and a
	 * TimePickerDialog.
	 */
	static final int DATE_DIALOG_ID = 1;
	static final int TIME_DIALOG_ID = 2;
	
	/**
	 * Argument key read in onCreate. When the fragment has an arguments bundle, only this boolean
	 * decides child mode, and the activity intent is not consulted.
	 */
	public static final String IS_CHILD_ARG = "com.bradetia.ServiceBridge.client.screens.FragmentCustomFormX.isChildArg";
	
	GlobalController GC;
	CustomFormPresenter presenter;
	/**
	 * Spinner dialog shown by showSubmitProgress and hideSubmitProgress.
	 */
	ProgressDialog dlg;
	/**
	 * Spinner dialog shown by showDownloadProgress and hideDownloadProgress.
	 */
	ProgressDialog dlgD;
	/**
	 * Shared by setFormData, which shows it while the form is built, and by showProcessProgress
	 * and hideProcessProgress around section add, remove and prefill work.
	 */
	ProgressDialog dlgLayout;
	
	ViewGroup theContainer;
	LayoutInflater theInflater;
	Button bt_submit;
	Button bt_preview;
	Button bt_edit;
	SBSoftKeyboardLayout ll_container;
	LinearLayout l_job_list_top;
	TextView tv_num;
	ProgressBar pb_job;
	LinearLayout llOffline;
	LinearLayout llSync;
	/**
	 * Job of the form on screen. It is used for the header text and for the option lists of
	 * ListJobLocation and ListJobAddress fields.
	 */
	Job job;
	int myType;
	View thisFragmentView;
	FormsDataH formsData;
	/**
	 * True while the form is not submitted. Listeners read this field when they fire, not when
	 * they are created, so they always follow the latest setFormData call.
	 */
	boolean editable;
	/**
	 * True when the form is ready for print preview. It controls the preview button and the
	 * automatic scroll to the bottom after a build.
	 */
	boolean synced;

	/**
	 * Target of a pending text or number scan. These fields are set by the scan button and cleared
	 * in onActivityResult whatever the result code.
	 */
	private long _scanHid;
	private String _scanId;
	private String _scanRegEx;
	private String _scanType;
	/**
	 * Spinner targeted by a pending list scan. It is read and then nulled in onActivityResult.
	 */
	private Spinner _scanSpinner;

	/**
	 * "Required Forms" section built in setFormData after all fields. refreshRequiredFormsView
	 * reads it, so it must exist before any Boolean checkbox with RequiredFormsIds can be toggled.
	 */
	View _requiredFormsView = null;

	/**
	 * Ids of fields whose containers must stay hidden. List fields add their ControlledFields here
	 * while they are built, and addField checks this set when it later reaches each field. A
	 * controlling list therefore only hides fields that come after it in the tree.
	 */
	Set<String> hiddenLayoutIds = new HashSet<>();
	/**
	 * Maps a field id to the helper that can reapply that field's default or set its hidden flag.
	 * The list selection listener uses it when it shows or hides controlled fields. A later field
	 * with the same id replaces the earlier entry.
	 */
	Map<String, IValueSetterHelper> _fieldIdValueHelpersMap = new HashMap<>();
	/**
	 * Keyed by the Boolean field object, with the ids of the child forms that field requires while
	 * it is checked. refreshRequiredFormsView renders one row per listed id.
	 */
	Map<FormsDataH.JsonField, List<String>> _fieldRequiredFormsIdsListMap = new HashMap<>();
	/**
	 * Form id to display name, loaded from the database in onCreate. It gives the titles of the
	 * required-form rows, and an id that is missing here gets no title text.
	 */
	Map<String, String> _formIdFormNameMap = new HashMap<>();

	boolean isChildForm = false;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		final Bundle args;
		// With arguments present, a missing key defaults to false. Without arguments, only the
		// presence of the intent extra counts, so an extra holding false still marks a child form.
		if (null != (args=getArguments())) {
			isChildForm = args.getBoolean(IS_CHILD_ARG, false);
		} else {
			Activity a;
			if (null != (a=getActivity())) {
				final Intent in;
				if (null != (in=a.getIntent())) {
					isChildForm = in.hasExtra("com.bradetia.ServiceBridge.client.screens.ScreenCustomForm.EXTRA_IS_CHILD_FORM");
				}
			}
		}
		
		GC = AppGlobal.getInstance().GC;
		
		// All three dialogs are non-cancelable, so only the matching hide call closes them. They
		// are bound to the activity that exists at creation time.
		dlg = new ProgressDialog(getActivity());
		dlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dlg.setMessage("Proccessing...");
		dlg.setIndeterminate(true);
		dlg.setCancelable(false);
		
		dlgD = new ProgressDialog(getActivity());
		dlgD.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dlgD.setMessage("Opening...");
		dlgD.setIndeterminate(true);
		dlgD.setCancelable(false);
		
		dlgLayout = new ProgressDialog(getActivity());
		dlgLayout.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dlgLayout.setMessage("Preparing...");
		dlgLayout.setIndeterminate(true);
		dlgLayout.setCancelable(false);

		try {
			// Reads every FormJson row once per fragment instance. Any failure is only printed,
			// which leaves the map empty or partly filled.
			if (_formIdFormNameMap.isEmpty()) {
				Vector<FormJson> formsVector = (Vector<FormJson>) GC.getDBHelper().dbService().getEnitiesDB(FormJson.getSelectSQL(), FormJson.class, null);
				for (FormJson formJson : formsVector) {
					_formIdFormNameMap.put(formJson.getFormId(), formJson.getFormName());
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		// Must run after isChildForm is resolved above, because the presenter receives that flag
		// in its constructor.
		initializePresenter();
	}
	
	/**
	 * Valid only after onCreateView has assigned thisFragmentView; every view lookup in this class
	 * goes through it or through the stored root.
	 */
	protected View findViewById(int id) {
		return thisFragmentView.findViewById(id);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		theInflater = inflater;
		theContainer = container;
		// The inflated view is not attached here because the fragment manager attaches the
		// returned view itself.
		thisFragmentView = theInflater.inflate(R.layout.custom_form, theContainer,false);
		
		// Without a view the screen cannot work, so the host is asked to close, which in TM mode
		// does nothing.
		if(thisFragmentView == null){
			closeSelf();
			return null;
		}
		initAndSetUI();
		
		return thisFragmentView;
	}
	
	/**
	 * Binds the header views and hides the status banners. It hooks connectivity changes of the
	 * host activity to checkOffline and then resets the header. The cast requires the host
	 * activity to be a BaseScreen.
	 */
	public void initAndSetUI()
	{
		ll_container 		= (SBSoftKeyboardLayout)findViewById(R.id.ll_custom_form_container);
		// Starts with an empty form area; setFormData fills it once the presenter supplies data.
		ll_container.removeAllViews();

		l_job_list_top 		= (LinearLayout)findViewById(R.id.l_job_top);
		l_job_list_top.setVisibility(GC.TM() ? View.GONE : View.VISIBLE);
		l_job_list_top.setBackgroundResource(R.drawable.top_bar_bg);

		tv_num = (TextView)findViewById(R.id.tv_job_number);
		pb_job = (ProgressBar)findViewById(R.id.pb_job_top);
		pb_job.setVisibility(View.INVISIBLE);
		
		llOffline 		= (LinearLayout)findViewById(R.id.ll_offline);
		llOffline.setVisibility(View.GONE);
		llSync = (LinearLayout)findViewById(R.id.ll_sync);
		llSync.setVisibility(View.GONE);
		
		// Replaces any handler the activity already holds, so only the fragment created last gets
		// connectivity callbacks.
		if(getActivity() != null){
			((BaseScreen)getActivity()).myISHandler = new IHandlers.InternetStatusHandler() {
				@Override
				public void onChange() {
					checkOffline();				
				}
			};
		}
		resetUI();
	}
	/**
	 * Shows a banner only for a form that is submitted but not yet synced. The two conditions
	 * below are exact complements, so in that case exactly one banner is visible: offline when
	 * neither online nor a background job is running, sync otherwise.
	 */
	private void checkOffline(){
		llOffline.setVisibility(View.GONE);
		llSync.setVisibility(View.GONE);
		
		if(formsData != null && !formsData.isSynced() && formsData.isSubmited()){
			if(!AppGlobal.getInstance().GC.isOnlineNoErrors() && !AppGlobal.getInstance().GC.isBGRunning()){
				llOffline.setVisibility(View.VISIBLE);
			}
			if(AppGlobal.getInstance().GC.isOnlineNoErrors() || AppGlobal.getInstance().GC.isBGRunning()){
				llSync.setVisibility(View.VISIBLE);
			}
		}
	}
	@Override
	public void resetUI()
	{
		tv_num.setText("");
		checkOffline();
	}
	
	@Override
	public void onResume() 
	{
		super.onResume();
		
		// TM_POPUP_OPENED_4D is set by onShowSignatureDrawingScreen just before the signature
		// screen opens. Returning from that screen therefore skips restore and refresh, so the
		// form is not rebuilt around the pending result.
		SysLog.print("::CUSTOM FORMS:: TM_POPUP_OPENED_4D="+GC.TM_POPUP_OPENED_4D);
		if (!GC.TM_POPUP_OPENED_4D) {
			presenter.onRestoreState();
			presenter.onRefresh();
		}
		
		// Re-registers the presenter globally on every resume, so whichever form screen resumed
		// last owns it.
		GC.setCustomFormPresenter(presenter);
		
		// The flag is consumed once; the next resume restores and refreshes as normal.
		GC.TM_POPUP_OPENED_4D = false;
		
		if (!isChildForm) {
			AppGlobal.getInstance().setDetailBarState(GlobalController.STATE_CUSTOM_FORM);
		} else {
			AppGlobal.getInstance().setDetailBarState(GlobalController.STATE_CUSTOM_FORM_CHILD);
		}
	}
	@Override
	public void onPause()
	{
		// Asks the presenter to save its state before the fragment pauses.
		presenter.onSaveState();
		super.onPause();
	}
	
	@Override
	public void initializePresenter() 
	{
		presenter = new CustomFormPresenter(this, AppGlobal.getInstance().GC, isChildForm);
	}

	@Override
	public void doCurrentRefresh() 
	{
		presenter.onRefresh();
	}

	/**
	 * Rebuilds the whole form area from formsData, so earlier views, listeners and tags are
	 * discarded. Order matters: the fields are added first, which fills hiddenLayoutIds, the value
	 * helpers and the required-form map. Then comes the required-forms section, then the footer,
	 * and last a delayed scroll that also dismisses the layout dialog.
	 */
	@Override
	public void setFormData(final FormsDataH formsData, final boolean showJobPrefix, final Job job, final String scrollToId)
	{
		// Cleared before the build so hidden ids, helpers and required-form entries from an
		// earlier render cannot leak into this one.
		hiddenLayoutIds.clear();

		_fieldIdValueHelpersMap.clear();
		_fieldRequiredFormsIdsListMap.clear();

		this.formsData = formsData;
		this.job = job;
		editable = !this.formsData.isSubmited();
		synced = this.formsData.isFormReadyPrintPreview();

		// A non-blank scrollToId makes the delayed step focus that field instead of the default
		// bottom scroll.
		final boolean scrollToDefined = !StringUtilis.strIsEmptyOrWhiteSpace(scrollToId);
		
		// Any exception from showing the dialog is ignored, so the build goes on without it.
		try {
			if(dlgLayout != null)
				dlgLayout.show();
		} catch (Exception ex) {
		}

		checkOffline();

		SysLog.print("CustomForm.setFormData: editable="+editable+" synced="+synced);

		l_job_list_top.setVisibility(GC.TM() ? View.GONE : View.VISIBLE);
		
		// A regular job gives "Job: " plus its number, otherwise "Est: " plus the estimate number.
		// With the prefix the header reads for example "Job: 123 | Inspection"; without a job the
		// prefix part is empty.
		String s = job == null ? "" : ((job.isRegular() ? ("Job: " + job.getJobNumText()) : ("Est: " + job.getEstimateNr())));
		tv_num.setText(showJobPrefix ? (s + " | " + this.formsData.getName()) : this.formsData.getName());
		
		// In TM mode the top bar is hidden, so the same header text is pushed to the detail bar.
		if (GC.TM()) {
			AppGlobal.getInstance().setDetailBarLable(tv_num.getText().toString());
		}
		
		ll_container.removeAllViews();
		SysLog.print(">> FragmentCustomForm: setFormData. Fields display start!");
		// The root field only holds the top-level fields. Nesting below that is handled by
		// addField's recursion.
		FormsDataH.JsonField f = this.formsData.FormField();
		if(f.Fields != null)
		{
			for(int i = 0; i < f.Fields.size(); i++)
			{
				FormsDataH.JsonField f1 = (FormsDataH.JsonField)f.Fields.elementAt(i);
				addField(ll_container, f1);
			}
		}


		// Built after the field loop because Boolean fields that are already checked register
		// their required forms during addField.
		_requiredFormsView = getActivity().getLayoutInflater().inflate(R.layout.cf_section, null);
		((TextView)_requiredFormsView.findViewById(R.id.tv_cf_section)).setText("Required Forms");
		_requiredFormsView.findViewById(R.id.bt_remove_section).setVisibility(View.GONE);
		refreshRequiredFormsView();
		if (_fieldRequiredFormsIdsListMap.size() > 0) {
			_requiredFormsView.setVisibility(View.VISIBLE);
		} else {
			_requiredFormsView.setVisibility(View.GONE);
		}
		ll_container.addView(_requiredFormsView);



		LinearLayout ll_submit_footer = (LinearLayout)theInflater.inflate(R.layout.cf_submit, null);
		// Child forms get no footer, so they show no submit, edit or preview buttons.
		ll_submit_footer.setVisibility(isChildForm ? View.GONE : View.VISIBLE);
		
		bt_submit = (Button) ll_submit_footer.findViewById(R.id.bt_custom_form_submit);
		bt_edit = (Button) ll_submit_footer.findViewById(R.id.bt_custom_form_edit);
		// The edit button appears only on submitted forms and asks the presenter to copy the form.
		bt_edit.setVisibility(editable ? View.GONE : View.VISIBLE);
		bt_edit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				presenter.onCopyForm();
			}
		});
		
		bt_submit.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				CFUtils.hideKeyboard(getActivity());
				presenter.onWantsSubmit();
			}
		});
		
		bt_submit.setEnabled(editable);
		
		bt_preview = (Button) ll_submit_footer.findViewById(R.id.bt_custom_form_print);
		bt_preview.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				presenter.onOpenPrintPreview();
			}
		});
		// Preview needs the form to be ready for preview and the global preview setting to be on;
		// either one hides it.
		bt_preview.setVisibility(synced ? View.VISIBLE : View.GONE);
		
		if(!GC.DocsPrintPreviewEnabled())
			bt_preview.setVisibility(View.GONE);
		
		ll_container.addView(ll_submit_footer);

		// The 550 ms delay lets the new views go through layout before scrolling. Because the
		// layout dialog is dismissed inside the runnable, it covers both the build and the scroll.
		if (scrollToDefined) {
			((ScrollView)findViewById(R.id.sv_custom_forms)).postDelayed(new Runnable() {
				@Override
				public void run() {
					scrollToField(scrollToId);

					if(dlgLayout != null)
						dlgLayout.dismiss();
				}
			}, 550);
		} else {
			final ScrollView scrollView = (ScrollView)findViewById(R.id.sv_custom_forms);

			scrollView.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (!isChildForm) {
						// The preference is a one-shot flag: it is read and reset at once. For a
						// parent form, a synced form or a set flag scrolls to the bottom of the
						// container.
						boolean VS_CUSTOM_FORM_CHILD_SHOWN = GC.getPrfBoolean("VS_CUSTOM_FORM_CHILD_SHOWN", false);
						GC.putPrfBoolean("VS_CUSTOM_FORM_CHILD_SHOWN", false);

						if (synced || VS_CUSTOM_FORM_CHILD_SHOWN) {
							scrollView.scrollTo(0, ll_container.getHeight());
						}
					}
					if(dlgLayout != null)
						dlgLayout.dismiss();
				}
			}, 550);
		}

		SysLog.print(">> FragmentCustomForm: setFormData. Fields display finish!");
	}
	
	/**
	 * Called with the id of a missing required field; pressing OK focuses that field through
	 * scrollToField.
	 */
	public void showFormIsNotValid(final String fid){
		SysLog.print("DIALOG: showFormIsNotValid.");
		Activity activity;
		if ((activity = getActivity()) == null) return;
		AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
		alertDialog.setTitle("Form cannot be submitted");
		alertDialog.setButton(getString(R.string.dlg_ok), new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which) 
			{
				scrollToField(fid);
				dialog.dismiss();
			}
		});
		alertDialog.setMessage("Please enter required missing fields.");
		alertDialog.show();
	}

	/**
	 * Adds one field's views to ll. The blocks run in order and can each set ll_f: section header,
	 * summary row, repeatable add button, then one type-specific control. A shared tail then adds
	 * ll_f, applies pre-hiding or defaults and registers the value helper. Sections and Groups
	 * recurse into their children, and a summary row goes after everything else.
	 */
	private void addField(LinearLayout ll, final FormsDataH.JsonField f) 
	{
		LinearLayout ll_f = null;
		LinearLayout ll_container = null;
		LinearLayout ll_summary = null;
		TextView tv_fieldname = null;
		View v_field = null;
		
		LayoutInflater inflater = theInflater;

		// DeletableSection and AddedSection are matched by prefix, so suffixed type names still
		// render as sections.
		if(f.Type.equals("Section") || f.Type.startsWith("DeletableSection") || f.Type.startsWith("AddedSection"))
		{
			ll_f = (LinearLayout)inflater.inflate(R.layout.cf_section, null);
			ll_container = (LinearLayout)ll_f.findViewById(R.id.ll_cf_section);
			tv_fieldname = (TextView)ll_f.findViewById(R.id.tv_cf_section);
			tv_fieldname.setText(f.NameReq());
			setFonts(tv_fieldname,f);

			final Button bt_remove = (Button)ll_f.findViewById(R.id.bt_remove_section);
			// The tag holds the section id, which the confirmation dialog reads back when it
			// removes the section.
			bt_remove.setTag(f.Id);
			
			// The remove button works only for deletable sections on an editable form whose field
			// allows removal; in every other case it is hidden.
			if(f.Type.startsWith("DeletableSection") && editable && f.displayRemoveSection())
			{
				bt_remove.setOnClickListener(new View.OnClickListener() 
				{
					@Override
					public void onClick(View v) 
					{
						Activity a;
						if ((a = getActivity()) == null) return;
						AlertDialog.Builder builder = new AlertDialog.Builder(a);
						builder.setMessage("Remove section?")
							   .setTitle("")
							   .setCancelable(false)
							   .setPositiveButton(getString(R.string.dlg_yes), new DialogInterface.OnClickListener() 
							   {
								   public void onClick(DialogInterface dialog, int id) 
								   {
									   // The removal runs on the database queue, and a second task
									   // on the same queue hides the progress after the removal
									   // has run.
									   showProcessProgress();
									   final String sectionId = (String)bt_remove.getTag();
									   GC.getAppController().postDBRunnable(new Runnable() {
										   @Override
										   public void run() {
											   presenter.removeSectionPlain(sectionId);
											   GC.getAppController().postDBRunnable(new Runnable() {
												   @Override
												   public void run() {
													   hideProcessProgress();
												   }
											   });
										   }
									   });
								   }
							   })
							   .setNegativeButton(getString(R.string.dlg_no), new DialogInterface.OnClickListener() 
							   {
								   public void onClick(DialogInterface dialog, int id) 
								   {
									   dialog.cancel();
								   }
							   });
						AlertDialog alert = builder.create();
						alert.show();
					}
				});
			}
			else
			{
				bt_remove.setVisibility(View.GONE);
			}
		}
		
		// Function is compared case-insensitively with "yes". The summary row carries the FFl tag,
		// so hide lookups and scrollToField can find it.
		if((f.Type.equals("RepeatableSection") || f.Type.equals("Section")) && f.Function.toLowerCase().equals("yes"))
		{
			ll_summary = (LinearLayout)inflater.inflate(R.layout.cf_summary_section, null);
			ll_summary.setTag(FieldIdType.FFl+f.Id);
			Button bt_summary = (Button)ll_summary.findViewById(R.id.bt_summary_section);
			bt_summary.setTag(f.Id);
			bt_summary.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v)
				{
					String sectionId = (String)((Button)v).getTag();
					SysLog.print("SHOW SUMMARY FOR: "+sectionId);
					presenter.onShowSummary(sectionId);
				}
			});
		}
		
		// A read-only form gets no add button, so a RepeatableSection then has only its optional
		// summary row.
		if(f.Type.equals("RepeatableSection") && editable)
		{
			ll_f = (LinearLayout)inflater.inflate(R.layout.cf_repeatable_section, null);
			ll_f.setTag(FieldIdType.FFl+f.Id);
			Button bt_add_section = (Button)ll_f.findViewById(R.id.bt_add_section);
			bt_add_section.setText("  "+f.Prompt);
			bt_add_section.setTag(f.Id);
			bt_add_section.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v) 
				{
					// The section is added on the database queue, and the progress is hidden from
					// the main queue afterwards.
					showProcessProgress();
					final String sectionId = (String)((Button)v).getTag();
					
					GC.getAppController().postDBRunnable(new Runnable() {
						@Override
						public void run() {
							presenter.addSectionPlain(sectionId);
							GC.getAppController().postMainRunnable(new Runnable() {
								@Override
								public void run() {
									hideProcessProgress();
								}
							});
						}
					});
				}
			});
			if (!f.displayAddMoreSection()) {
				bt_add_section.setVisibility(View.GONE);
			}
		}

		// fit describes the main control and fit2 the time button of DateTime and Time fields.
		// When both stay null, CheckAndSetDefaultValue does nothing.
		FieldIdType fit = null;
		FieldIdType fit2 = null;
		View v_field2 = null;
		TextView tv_required = null;

		// Group and Label share one layout. Only Group is recursed into further down, so a Label's
		// children are not rendered.
		if(f.Type.equals("Group") || f.Type.equals("Label"))
		{
			ll_f = (LinearLayout)inflater.inflate(R.layout.cf_group, null);
			tv_fieldname = (TextView)ll_f.findViewById(R.id.tv_cf_group);
			tv_fieldname.setText(f.NameReq());
			ll_f.setTag(FieldIdType.FFl+f.Id);
			setFonts(tv_fieldname,f);
		}
		// The value is stored as option names joined with "|", and shown one per line; for example
		// "Red|Blue" displays as two lines. fit stays null for this type, so the shared tail
		// applies no DefaultValue.
		if (f.Type.equals("ListMulti")) {
			ll_f = (LinearLayout)inflater.inflate(R.layout.cf_multi_selection_list, ll, false);

			final TextView labelText = (TextView)ll_f.findViewById(R.id.label_text);
			labelText.setText(f.Name);
			tv_fieldname = labelText;

			final TextView valuesText = (TextView)ll_f.findViewById(R.id.values_button);
			final String fieldValue = formsData.getFieldValue(f.Id).replace("|", "\n");
			valuesText.setText(fieldValue);


			final TextView tv_req = (TextView)ll_f.findViewById(R.id.tv_req);
			tv_req.setTag(FieldIdType.FFr + f.Id);
			tv_req.setVisibility(f.Required ? View.VISIBLE : View.GONE);

			if (f.Required) {
				controlRequired(labelText, fieldValue);
				controlRequired(tv_req, fieldValue);
			}


			final View valuesButton = ll_f.findViewById(R.id.values_button);
			valuesButton.setEnabled(editable);

			valuesButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The dialog title falls back to SubName when Name is blank.
					final String title = StringHelper.isEmptyOrWhiteSpace(f.Name) ? f.SubName : f.Name;
					// The checked state is rebuilt from the stored value each time the dialog
					// opens. Options are matched by Name: stored "Red|Blue" with options Red,
					// Green, Blue gives checked [true, false, true].
					String[] selectedValues = formsData.getFieldValue(f.Id).split("\\|");

					final boolean[] checkedItems = new boolean[f.Fields.size()];
					final String[] valueArray = new String[f.Fields.size()];
					for (int i = 0; i < f.Fields.size(); ++i) {
						FormsDataH.JsonField field = (FormsDataH.JsonField) f.Fields.get(i);
						valueArray[i] = field.Name;

						for (int j = 0; j < selectedValues.length; j++) {
							if (selectedValues[j].equals(field.Name)) {
								checkedItems[i] = true;
								break;
							}
						}
					}

					android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());

					builder.setTitle(title);
					builder.setMultiChoiceItems(valueArray, checkedItems, new DialogInterface.OnMultiChoiceClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which, boolean isChecked) {
							// Every toggle rebuilds the whole value in option order and saves it
							// right away. Checking Blue and then Red stores "Red|Blue", not
							// "Blue|Red".
							checkedItems[which] = isChecked;

							String value = "";

							for (int j = 0; j < checkedItems.length; j++) {
								if (checkedItems[j]) {
									if (value.length() > 0) {
										value += "|";
									}

									value+= valueArray[j];
								}
							}

							// Built only to carry hid, id and type to onChanged; it is never
							// attached to a view.
							FieldIdType fit3 = new FieldIdType(formsData.getHID(), f.Id, f.Type, f.Required);
							presenter.onChanged(fit3.hid, fit3.id, value, fit3.type);

							valuesText.setText(value.replace("|", "\n"));

							if (f.Required) {
								controlRequired(labelText, value);
								controlRequired(tv_req, value);
							}

						}
					});
					// Done only closes the dialog, because every toggle has already been saved.
					builder.setPositiveButton("Done", null);

					builder.show();
				}
			});
		} else if(f.Type.equals("List") || f.Type.equals("ListJobLocation") || f.Type.equals("ListJobAddress"))
		{
			ll_f = (LinearLayout)inflater.inflate(R.layout.cf_list, null);
			tv_fieldname = (TextView)ll_f.findViewById(R.id.tv_cf_list);
			tv_fieldname.setText(f.Name);
			
			tv_required = (TextView)ll_f.findViewById(R.id.tv_req);
			if(tv_required != null)
				tv_required.setVisibility(f.Required ? View.VISIBLE : View.GONE);
			
			final Spinner sp_element = (Spinner)ll_f.findViewById(R.id.sp_cf_list);
			// Build hidden elements array first
			if(f.ControlledFields.length > 0)
			{
				// Every controlled field starts out hidden. The block further down unhides them
				// when the stored value selects a real option.
				hiddenLayoutIds.addAll(Arrays.asList(f.ControlledFields));
			}
			final ImageButton bt_add = (ImageButton)ll_f.findViewById(R.id.bt_cf_list_add);
			// New items can be added only when the field allows them and the form is editable.
			if(f.AllowNewItem && editable)
			{
				bt_add.setVisibility(View.VISIBLE);
				bt_add.setOnClickListener(new View.OnClickListener() 
				{
					@Override
					public void onClick(View v) 
					{
						ShowAddNewListItem(sp_element, f);
					}
				});
			}
			else
			{
				bt_add.setVisibility(View.GONE);
			}
			
			// For job-based lists the options are rebuilt from the job's customer locations on
			// each render, which replaces f.Fields in the shared model. The default becomes the
			// job's own location name or one-line address.
			if(f.Type.equals("ListJobLocation") || f.Type.equals("ListJobAddress"))
			{
				if(job != null)
				{
					if(f.Type.equals("ListJobLocation"))
						f.DefaultValue = job.getLocationName();
					else if(f.Type.equals("ListJobAddress"))
						f.DefaultValue = job.getFullAddressOneLine();
				}
				
				f.Fields = new Vector<FormsDataH.JsonField>();
				if (job != null && !OtherUtils.vempty(job.CustomerLocations))
				{
					for(int i = 0; i < job.CustomerLocations.size(); i++)
					{
						CeoLocation l = job.CustomerLocations.elementAt(i);
						FormsDataH.JsonField fl = formsData.NewField();
						// Each option's id is the location id. Name and Value are both the
						// location name, or both the one-line address.
						fl.Id = ""+l.getLocationID();
						if(f.Type.equals("ListJobLocation"))
						{
							fl.Name = l.getLocationName();
							fl.Value = l.getLocationName();
						}
						else if(f.Type.equals("ListJobAddress"))
						{
							fl.Name = l.getFullAddressOneLine();
							fl.Value = l.getFullAddressOneLine();
						}
						
						f.Fields.add(fl);
					}
				}
			}
			
			// Slot 0 of both lists is an empty entry, so option i of f.Fields sits at spinner
			// position i + 1.
			ArrayList<String> a_names = new ArrayList<String>();
			ArrayList<String> a_values = new ArrayList<String>();
			a_names.add("");
			a_values.add("");
			boolean def_written = false;
			String val = formsData.getFieldValue(f.Id);
			int sel_index = 0;
			String sl = "";
			for(int i = 0; i < f.Fields.size(); i++)
			{
				FormsDataH.JsonField f1 = (FormsDataH.JsonField)f.Fields.elementAt(i);
				a_names.add(f1.Name);
				a_values.add(f1.Value);
				
				if(a_names.get(i+1).length() > sl.length())
					sl = a_names.get(i+1);
				
				// && binds tighter than ||, so an option matches when its non-blank Value equals
				// the stored value or its Name equals it. The last matching option wins; stored
				// "B" over options A, B gives position 2.
				if(!StringUtilis.strIsEmptyOrWhiteSpace(f1.Value) && 
						StringUtilis.strEqual(a_values.get(i+1), val) || StringUtilis.strEqual(a_names.get(i+1), val))
				{
					def_written = true;
					sel_index = i+1;
				}
			}
			
			// A stored value that matches no option is added as an extra option whose name, value
			// and id all equal it, so it still shows as selected. def_written stays false, so the
			// controlled-field step below is skipped.
			if(!def_written && !StringUtilis.strIsEmptyOrWhiteSpace(val))
			{
				FormsDataH.JsonField f1 = formsData.NewField();
				f1.Id = val;
				f1.Name = val;
				f1.Value = val;
				f.Fields.add(f1);
				a_names.add(f1.Name);
				a_values.add(f1.Value);
				sel_index = a_names.size() - 1;
			}

			ArrayAdapter<String> datAdapter = new ArrayAdapter<String>(sp_element.getContext(), R.layout.spinner_item, a_names);
			datAdapter.setDropDownViewResource(R.layout.multiline_spinner_dropdown_item);
			sp_element.setAdapter(datAdapter);
			sp_element.setSelection(sel_index, false);
			
			// Hide controlled elements
			if(def_written && sel_index > 0)
			{
				hiddenLayoutIds.removeAll(Arrays.asList(f.ControlledFields));
				List<String> hid = Arrays.asList(((FormsDataH.JsonField)f.Fields.elementAt(sel_index-1)).FieldsToHideIds);
				hiddenLayoutIds.addAll(hid);
			}
			
			sp_element.setPrompt(f.Name);
			
			// The spinner prompt falls back to SubName when Name is blank.
			if (StringUtilis.strIsEmptyOrWhiteSpace(f.Name) && !StringUtilis.strIsEmptyOrWhiteSpace(f.SubName)) {
				sp_element.setPrompt(f.SubName);
			}
			
			sp_element.setEnabled(editable);
			
			// The spinner tag carries both option lists, so the listener can map a position to the
			// stored value. AddNewListItem later replaces these lists on the same object.
			fit = new FieldIdType(formsData.getHID(), f.Id, f.Type, f.Required);
			fit.fields = f.Fields;
			fit.NameValues = a_names;
			fit.ValueValues = a_values;
			sp_element.setTag(fit);
			v_field = sp_element;
			
			// Moving focus to this hidden view on selection takes it away from any text field
			// being edited, and that field's focus-loss handler then saves its text.
			final LinearLayout ll_focus = (LinearLayout)ll_f.findViewById(R.id.hiddenFocus);

			final FieldIdType fit_final = fit;
			final FormsDataH.JsonField f_final = f;

            // FFl marks the container for hiding and scrolling, FF the label and FFr the required
            // marker; checkRequired finds the last two by these tags.
            ll_f.setTag(FieldIdType.FFl+f.Id);
            tv_fieldname.setTag(FieldIdType.FF+f.Id);
            if (tv_required != null)
                tv_required.setTag(FieldIdType.FFr + f.Id);
			if (f.Required)
			{
				controlRequired(tv_fieldname, a_names.get(sp_element.getSelectedItemPosition()));
				controlRequired(tv_required, a_names.get(sp_element.getSelectedItemPosition()));
			}

			sp_element.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() 
			{
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) 
				{
					// The tag is read at event time, so option lists replaced by AddNewListItem
					// are used.
					FieldIdType Fit = (FieldIdType)sp_element.getTag();
					
					if(ll_focus != null)
						ll_focus.requestFocus();

					if(editable)
					{
						String type = "";
						FormsDataH.JsonField fl = null;
						// Position 0 is the empty entry, so fl stays null and type stays "" for
						// it.
						if(Fit.fields != null && sp_element.getSelectedItemPosition() > 0)
						{
							fl = (FormsDataH.JsonField)Fit.fields.elementAt(sp_element.getSelectedItemPosition()-1);
							type = fl.Type;
						}

						// EMPTY has been chosen
						if(fl == null)
						{
							// Choosing the empty entry hides every controlled field found in the
							// view, clears its stored value and marks it hidden.
							hiddenLayoutIds.addAll(Arrays.asList(f_final.ControlledFields));
							for (int i = 0; i < f_final.ControlledFields.length; i++)
							{
								View ll = thisFragmentView.findViewWithTag(FieldIdType.FFl+f_final.ControlledFields[i]);
								if(ll != null)
								{
									ll.setVisibility(View.GONE);
									presenter.removeValue(Fit.hid, f_final.ControlledFields[i]);
									String section = f_final.ControlledFields[i];
									IValueSetterHelper lvsh = _fieldIdValueHelpersMap.get(section);
									lvsh.setHidden(true);
								}
							}
						}
						else // Has real value
						{
							// For a real choice, controlled fields listed in the option's
							// FieldsToHideIds are hidden and cleared; the others are shown, their
							// defaults applied again and their hidden flag cleared.
							hiddenLayoutIds.removeAll(Arrays.asList(f_final.ControlledFields));
							List<String> hid = Arrays.asList(fl.FieldsToHideIds);
							
							for (int i = 0; i < f_final.ControlledFields.length; i++)
							{
								View ll = thisFragmentView.findViewWithTag(FieldIdType.FFl+f_final.ControlledFields[i]);
								if(ll != null)
								{
									String section = f_final.ControlledFields[i];
									IValueSetterHelper lvsh = _fieldIdValueHelpersMap.get(section);
									// Hide them
									if(hid.contains(f_final.ControlledFields[i]))
									{
										hiddenLayoutIds.add(f_final.ControlledFields[i]);
										ll.setVisibility(View.GONE);
										presenter.removeValue(Fit.hid, f_final.ControlledFields[i]);
										lvsh.setHidden(true);
									}
									else
									{
										ll.setVisibility(View.VISIBLE);
										// setDefaultValue leaves fields alone if they still have a
										// stored value, so it only fills fields with no value.
										lvsh.setDefaultValue();
										lvsh.setHidden(false);
									}
								}
							}
						}
						
						// Save the value
						if(fl != null && !StringUtilis.strIsEmptyOrWhiteSpace(fl.Value))
						{
							presenter.onChanged(Fit.hid, Fit.id, Fit.ValueValues.get(sp_element.getSelectedItemPosition()), Fit.type);
						}
						else
						{
							presenter.onChanged(Fit.hid, Fit.id, Fit.NameValues.get(sp_element.getSelectedItemPosition()), Fit.type);
						}
						
						// For a PrefillValue option, each child copies its Value into the text or
						// number field whose tag equals the child's Target. That field's text
						// watcher then saves the value.
						if(StringUtilis.strEqual(type, "PrefillValue") && fl != null && fl.Fields != null)
						{
							for(int i = 0; i < fl.Fields.size(); i++)
							{
								FormsDataH.JsonField prefill = (FormsDataH.JsonField)(fl.Fields.elementAt(i));
								setValueForField(prefill.Target, prefill.Value);
							}
						}
							
						if(Fit.Required)
						{
							checkRequired(Fit.labelTag, Fit.NameValues.get(sp_element.getSelectedItemPosition()));
							checkRequired(Fit.labelReqTag, Fit.NameValues.get(sp_element.getSelectedItemPosition()));
						}
						
						// The presenter is asked to apply the option's RequiredFields to the
						// controlled fields. The progress shown here is not hidden in this method.
						if(f_final.OverrideFieldRequirement && f_final.ControlledFields != null && fl != null && fl.RequiredFields != null)
						{
							showProcessProgress();
							String[] fields = f_final.ControlledFields;
							String[] new_required = fl.RequiredFields;
							presenter.changeFieldRequirement(fields, new_required);
						}
						
						// Generate fields if set and clear them
						if(StringUtilis.strEqual(type, "PrefillSection") && fl != null && !OtherUtils.vempty(fl.Fields))
						{
							showProcessProgress();
							final FormsDataH.JsonField SelectedField = fl;
							GC.getAppController().postHeavyRunnable(new Runnable() {
								@Override
								public void run() {
									GenerateAndFillSectionsForPrefillSectionListItem(SelectedField, fit_final);
									GC.getAppController().postMainRunnable(new Runnable() {
										@Override
										public void run() {
											hideProcessProgress();
										}
									});
								}
							});
						}
					}
				}
				@Override
				public void onNothingSelected(AdapterView<?> parent) 
				{}
			});
			
			// The spinner and its regex are stored for onActivityResult, which picks the matching
			// item after the scan.
			if (f.Scannable && editable) {
				ll_f.findViewById(R.id.custom_form_field_scan_button).setVisibility(View.VISIBLE);

				final FormsDataH.JsonField field = f;
				ll_f.findViewById(R.id.custom_form_field_scan_layout).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
					 	_scanSpinner = sp_element;
						_scanRegEx = field.ScanRegEx;

						Intent intent = new Intent(getActivity(), BarcodeScannerActivity.class);
						startActivityForResult(intent, ACTIVITY_REQUEST_CODE_BARCODE_SCAN_SPINNER);
					}
				});
			}
		}
		else if(f.Type.equals("Boolean"))
		{
			ll_f = (LinearLayout)inflater.inflate(R.layout.cf_checkbox2, null);
			ll_f.setTag(FieldIdType.FFl+f.Id);
			tv_fieldname = (TextView)ll_f.findViewById(R.id.tv_cf_checkbox);
			tv_fieldname.setText(f.Name);
			setFonts(tv_fieldname,f);
			
			tv_required = (TextView)ll_f.findViewById(R.id.tv_req);
			if(tv_required != null)
				tv_required.setVisibility(f.Required ? View.VISIBLE : View.GONE);
			
			final CheckBox ch = (CheckBox)ll_f.findViewById(R.id.ch_cf_box);
			ch.setText("");

			boolean def_value = formsData.getFieldBoolValue(f.Id);
			ch.setChecked(def_value);

			// A box that is already checked registers its required forms during the build, so the
			// Required Forms section lists them right away.
			if (def_value && f.RequiredFormsIds.length > 0) {
				List<String> requiredFormsIdsList = new ArrayList<>(Arrays.asList(f.RequiredFormsIds));

				_fieldRequiredFormsIdsListMap.put(f, requiredFormsIdsList);
			}

			ch.setEnabled(editable);
			ch.setTag(fit = new FieldIdType(formsData.getHID(), f.Id, f.Type, f.Required));

			final CheckBox check = ch;
			final LinearLayout ll_focus = (LinearLayout)ll_f.findViewById(R.id.hiddenFocus);
			ch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() 
			{
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
				{
					FieldIdType Fit = (FieldIdType)check.getTag();
					if(ll_focus != null)
						ll_focus.requestFocus();
					
					if(editable)
					{
						// Checking the box asks the presenter to create the required child forms
						// and registers them; unchecking drops them. In both cases the section is
						// redrawn and the presenter updates the child forms' visibility before
						// "True" or "False" is saved.
						if (f.RequiredFormsIds.length > 0) {
							if (isChecked) {
								List<String> requiredFormsIdsList = new ArrayList<>(Arrays.asList(f.RequiredFormsIds));

								presenter.createChildForms(requiredFormsIdsList.toArray(new String[0]), f.Id, formsData.getHID());

								_fieldRequiredFormsIdsListMap.put(f, requiredFormsIdsList);
							} else {
								_fieldRequiredFormsIdsListMap.remove(f);
							}

							refreshRequiredFormsView();

							presenter.setChildFormVisible(formsData.getHID(), f.Id, isChecked);
						}

						presenter.onChanged(Fit.hid, Fit.id, isChecked ? "True" : "False", Fit.type);
					}
				}
			});
			v_field = ch;
		}
		else if(f.Type.equals("Number") || f.Type.equals("Decimal") || f.Type.equals("Currency"))
		{
			// res_type only records that one of the two layouts was inflated; both number layouts
			// give an SBEditText.
			int res_type = 0;
			if(f.Type.equals("Number"))
			{
				res_type = 1;
				ll_f = (LinearLayout)inflater.inflate(R.layout.cf_number, null);
				tv_fieldname = (TextView)ll_f.findViewById(R.id.tv_cf_number);
				v_field = (SBEditText)ll_f.findViewById(R.id.et_cf_number);
			}
			if(f.Type.equals("Decimal") || f.Type.equals("Currency"))
			{
				res_type = 1;
				ll_f = (LinearLayout)inflater.inflate(R.layout.cf_float, null);
				tv_fieldname = (TextView)ll_f.findViewById(R.id.tv_cf_float);
				v_field = (SBEditText)ll_f.findViewById(R.id.et_cf_float);
			}
			if(res_type > 0)
			{
			
				tv_fieldname.setText(f.Name);

				// In TM mode the input gets weight 1 so it fills the row's remaining width.
				if (GC.TM()) {
					((EditText)v_field).setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
				}
				
				setMinMaxValues((EditText)v_field,f);
				
				((SBEditText)v_field).setText(formsData.getFieldValue(f.Id));
				
				tv_required = (TextView)ll_f.findViewById(R.id.tv_req);
				if(tv_required != null)
					tv_required.setVisibility(f.Required ? View.VISIBLE : View.GONE);
				
				((SBEditText)v_field).setEnabled(editable);
				
				// SBTag holds the FieldIdType, while the plain view tag holds the raw field id so
				// setValueForField can find this input.
				fit = new FieldIdType(formsData.getHID(), f.Id, f.Type, f.Required);
				((SBEditText)v_field).SBTag = fit;
				v_field.setTag(f.Id);
				final SBEditText et_final = (SBEditText)v_field;

                ll_f.setTag(FieldIdType.FFl+f.Id);
                tv_fieldname.setTag(FieldIdType.FF+f.Id);
                if (tv_required != null)
                    tv_required.setTag(FieldIdType.FFr + f.Id);
				if (f.Required)
				{
					controlRequired(tv_fieldname, et_final.getText().toString());
					controlRequired(tv_required, et_final.getText().toString());
				}
				
				((SBEditText)v_field).setOnFocusChangeListener(new View.OnFocusChangeListener() 
				{
					@Override
					public void onFocusChange(View v, boolean hasFocus) 
					{
						if(!hasFocus)
						{
							FieldIdType Fit = (FieldIdType)et_final.SBTag;
							if(editable)
							{
								presenter.onChanged(Fit.hid, Fit.id, et_final.getText().toString(), Fit.type);
								if(Fit.Required)
								{
									checkRequired(Fit.labelTag, ((EditText)et_final).getText().toString());
									checkRequired(Fit.labelReqTag, ((EditText)et_final).getText().toString());
								}
							}
							CFUtils.setFocusable(et_final, false);
						}
						else
						{
							((InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(et_final, InputMethodManager.SHOW_IMPLICIT);
						}
					}
				});
				
				// Attached after the initial setText, so loading the stored value saves nothing.
				// Every later change is saved, including text set by defaults, prefill or scroll
				// handling.
				et_final.addTextChangedListener(new TextWatcher()
				{
					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) 
					{}
					
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) 
					{}
					
					@Override
					public void afterTextChanged(Editable s) 
					{
						FieldIdType Fit = (FieldIdType)et_final.SBTag;
						if(editable)
						{
							presenter.onChanged(Fit.hid, Fit.id, et_final.getText().toString(), Fit.type);
							if(Fit.Required)
							{
								checkRequired(Fit.labelTag, ((EditText)et_final).getText().toString());
								checkRequired(Fit.labelReqTag, ((EditText)et_final).getText().toString());
							}
						}
					}
				});
				
				// The field starts non-focusable, so scrolling past it does not grab focus. A tap
				// makes it focusable and focuses it.
				CFUtils.setFocusable(et_final, false);
				et_final.setOnClickListener(new View.OnClickListener() 
				{
					@Override
					public void onClick(View v) 
					{
						CFUtils.setFocusable(et_final, true);
						et_final.requestFocus();
					}
				});
				
				// The scan button records the target hid, id, type and regex. Clearing focus first
				// runs the focus-loss save before the scanner opens.
				if (f.Scannable && editable) {
					ll_f.findViewById(R.id.custom_form_field_scan_button).setVisibility(View.VISIBLE);

					final FormsDataH.JsonField field = f;
					ll_f.findViewById(R.id.custom_form_field_scan_layout).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							_scanHid = formsData.getHID();
							_scanId = field.Id;
							_scanType = field.Type;

							_scanRegEx = field.ScanRegEx;

							et_final.clearFocus();

							Intent intent = new Intent(getActivity(), BarcodeScannerActivity.class);
							startActivityForResult(intent, ACTIVITY_REQUEST_CODE_BARCODE_SCAN);
						}
					});
				}
			}
		}
		else if(f.Type.equals("Text") || f.Type.equals("LongText"))
		{
			int res_type = 0;
			if(f.Type.equals("Text"))
			{
				res_type = 1;
				ll_f = (LinearLayout)inflater.inflate(R.layout.cf_single_line, null);
				tv_fieldname = (TextView)ll_f.findViewById(R.id.tv_cf_single_line);
				v_field = (SBEditText)ll_f.findViewById(R.id.et_cf_single_line);
			}
			if(f.Type.equals("LongText"))
			{
				res_type = 1;
				ll_f = (LinearLayout)inflater.inflate(R.layout.cf_multi_line, null);
				tv_fieldname = (TextView)ll_f.findViewById(R.id.tv_cf_multi_line);
				v_field = (SBEditText)ll_f.findViewById(R.id.et_cf_multi_line);
			}
			if(res_type > 0)
			{
				tv_fieldname.setText(f.Name);

				// In TM mode only single-line text stretches to full width; multi-line text keeps
				// its layout params.
				if (GC.TM() && !f.Type.equals("LongText")) {
					((EditText)v_field).setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
				}
				
				// Input masks apply only to single-line Text fields.
				if(f.Type.equals("Text"))
					setInputMask((EditText)v_field,f);
				
				((SBEditText)v_field).setText(formsData.getFieldValue(f.Id));
				
				tv_required = (TextView)ll_f.findViewById(R.id.tv_req);
				if(tv_required != null)
					tv_required.setVisibility(f.Required ? View.VISIBLE : View.GONE);
				
				((EditText)v_field).setEnabled(editable);
				
				fit = new FieldIdType(formsData.getHID(), f.Id, f.Type, f.Required);
				((SBEditText)v_field).SBTag = fit;
				v_field.setTag(f.Id);
				final SBEditText et_final = (SBEditText)v_field;

                ll_f.setTag(FieldIdType.FFl + f.Id);
                tv_fieldname.setTag(FieldIdType.FF + f.Id);
                if (tv_required != null)
                    tv_required.setTag(FieldIdType.FFr + f.Id);

				if (f.Required)
				{
					controlRequired(tv_fieldname, et_final.getText().toString());
					controlRequired(tv_required, et_final.getText().toString());
				}
				
				((SBEditText)v_field).setOnFocusChangeListener(new View.OnFocusChangeListener()
				{
					@Override
					public void onFocusChange(View v, boolean hasFocus) 
					{
						if(!hasFocus)
						{
							FieldIdType Fit = (FieldIdType)et_final.SBTag;
							if(editable)
							{
								presenter.onChanged(Fit.hid, Fit.id, et_final.getText().toString(), Fit.type);
								if(Fit.Required)
								{
                                    checkRequired(Fit.labelTag, ((EditText)et_final).getText().toString());
                                    checkRequired(Fit.labelReqTag, ((EditText)et_final).getText().toString());
								}
							}
							CFUtils.setFocusable(et_final, false);
						}
						else
						{
							((InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(et_final, InputMethodManager.SHOW_IMPLICIT);
						}
					}
				});
				
				et_final.addTextChangedListener(new TextWatcher()
				{
					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) 
					{}
					
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) 
					{}
					
					@Override
					public void afterTextChanged(Editable s) 
					{
						FieldIdType Fit = (FieldIdType)et_final.SBTag;
						if(editable)
						{
							presenter.onChanged(Fit.hid, Fit.id, et_final.getText().toString(), Fit.type);
							if(Fit.Required)
							{
                                checkRequired(Fit.labelTag, ((EditText) et_final).getText().toString());
                                checkRequired(Fit.labelReqTag, ((EditText)et_final).getText().toString());
							}
						}
					}
				});
				
				CFUtils.setFocusable(et_final, false);
				et_final.setOnClickListener(new View.OnClickListener() 
				{
					@Override
					public void onClick(View v) 
					{
						CFUtils.setFocusable(et_final, true);
						et_final.requestFocus();
					}
				});
				
				if (f.Scannable && editable) {
					ll_f.findViewById(R.id.custom_form_field_scan_button).setVisibility(View.VISIBLE);

					final FormsDataH.JsonField field = f;
					ll_f.findViewById(R.id.custom_form_field_scan_layout).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							_scanHid = formsData.getHID();
							_scanId = field.Id;
							_scanType = field.Type;

							_scanRegEx = field.ScanRegEx;

							et_final.clearFocus();

							Intent intent = new Intent(getActivity(), BarcodeScannerActivity.class);
							startActivityForResult(intent, ACTIVITY_REQUEST_CODE_BARCODE_SCAN);
						}
					});
				}
			}
		}
		else if(f.Type.equals("DateTime") || f.Type.equals("Date") || f.Type.equals("Time"))
		{
			// One layout holds both a date and a time button. Each gets its own FieldIdType with
			// the same field id, and both are filled from the same stored Calendar.
			ll_f = (LinearLayout)inflater.inflate(R.layout.cf_datetime, null);
			tv_fieldname = (TextView)ll_f.findViewById(R.id.tv_cf_datetime);
			tv_fieldname.setText(f.Name);
			
			tv_required = (TextView)ll_f.findViewById(R.id.tv_req);
			if(tv_required != null)
				tv_required.setVisibility(f.Required ? View.VISIBLE : View.GONE);
			
			Button btn_the_date = (Button) ll_f.findViewById(R.id.bt_cf_date);
			final Button btn_the_date_final = btn_the_date;
			v_field = btn_the_date;
			Button btn_the_time = (Button) ll_f.findViewById(R.id.bt_cf_time);
			final Button btn_the_time_final = btn_the_time;
			v_field2 = btn_the_time;
			
			LinearLayout ll_time_margin = (LinearLayout)ll_f.findViewById(R.id.ll_time_margin);

			btn_the_date.setText(CFUtils.fClientDate(formsData.getFieldDateValue(f.Id), DateFormat.getDateInstance(DateFormat.MEDIUM)));
			btn_the_time.setText(CFUtils.fClientDate(formsData.getFieldDateValue(f.Id), DateFormat.getTimeInstance(DateFormat.SHORT)));

			btn_the_date.setEnabled(editable);
			btn_the_date.setTag(new FieldIdType(formsData.getHID(), f.Id, f.Type, f.Required));
			btn_the_time.setEnabled(editable);
			btn_the_time.setTag(new FieldIdType(formsData.getHID(), f.Id, f.Type, f.Required));
			
			// Date hides the time button and Time hides the date button. The spacer between them
			// shows only for DateTime.
			if(f.Type.equals("Date"))
				btn_the_time.setVisibility(View.GONE);
			if(f.Type.equals("Time"))
				btn_the_date.setVisibility(View.GONE);
			
			if(f.Type.equals("DateTime"))
				ll_time_margin.setVisibility(View.VISIBLE);
			else
				ll_time_margin.setVisibility(View.GONE);

			final LinearLayout ll_focus = (LinearLayout)ll_f.findViewById(R.id.hiddenFocus);

            ll_f.setTag(FieldIdType.FFl + f.Id);
            tv_fieldname.setTag(FieldIdType.FF + f.Id);
            if (tv_required != null)
                tv_required.setTag(FieldIdType.FFr + f.Id);

			if (f.Required)
			{
				// Only whether a date is stored matters here, so a fixed non-empty placeholder
				// stands for any value.
				controlRequired(tv_fieldname, formsData.getFieldDateValue(f.Id) == null ? "" : "Some");
				controlRequired(tv_required, formsData.getFieldDateValue(f.Id) == null ? "" : "Some");
			}
			
			btn_the_date.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					FieldIdType Fit = (FieldIdType)btn_the_date_final.getTag();
					
					if(ll_focus != null)
						ll_focus.requestFocus();
					
					if(editable)
					{
						// The current value and both buttons are kept in fragment fields, so one
						// shared picker listener knows which field to update and redraw.
						the_date_time = formsData.getFieldDateValue(Fit.id);
						FragmentCustomFormX.this.btn_the_date = btn_the_date_final;
						FragmentCustomFormX.this.btn_the_time = btn_the_time_final;
						
						Dialog created_dialog = createDateTimeDialog(DATE_DIALOG_ID);
						if(created_dialog != null)
							created_dialog.show();
					}
				}
			});
			
			btn_the_time.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					FieldIdType Fit = (FieldIdType)btn_the_time_final.getTag();
					
					if(ll_focus != null)
						ll_focus.requestFocus();
					
					if(editable)
					{
						the_date_time = formsData.getFieldDateValue(Fit.id);
						FragmentCustomFormX.this.btn_the_date = btn_the_date_final;
						FragmentCustomFormX.this.btn_the_time = btn_the_time_final;
						
						Dialog created_dialog = createDateTimeDialog(TIME_DIALOG_ID);
						if(created_dialog != null)
							created_dialog.show();
					}
				}
			});
			
			// fit always comes from the date button, even for Time fields where that button is
			// hidden. fit2 and v_field2 exist only for DateTime and Time, so a Date field's
			// defaults never touch its time button.
			fit = (FieldIdType)btn_the_date.getTag();
			if(f.Type.equals("DateTime") || f.Type.equals("Time"))
				fit2 = (FieldIdType)btn_the_time.getTag();
			else
				v_field2 = null;
			
		}
		else if(f.Type.equals("Photo") || f.Type.equals("SignaturePrompt"))
		{
			// Photo and SignaturePrompt share the signature layout; the button shows "None" or
			// "Captured" instead of an image.
			ll_f = (LinearLayout)inflater.inflate(R.layout.cf_signature, null);
			tv_fieldname = (TextView)ll_f.findViewById(R.id.tv_cf_signature);
			tv_fieldname.setText(f.Name);
			
			tv_required = (TextView)ll_f.findViewById(R.id.tv_req);
			if(tv_required != null)
				tv_required.setVisibility(f.Required ? View.VISIBLE : View.GONE);
			
			Button btn_the_signature = (Button) ll_f.findViewById(R.id.bt_cf_signature);
			v_field = btn_the_signature;
			btn_the_signature.setEnabled(editable);
			final Button bt_signature = btn_the_signature;
			((Button)v_field).setTag(new FieldIdType(formsData.getHID(), f.Id, f.Type, f.Required));
			fit = (FieldIdType)((Button)v_field).getTag();
			
			displaySignature((Button)v_field, formsData.getFieldValue(f.Id));
			
			final LinearLayout ll_focus = (LinearLayout)ll_f.findViewById(R.id.hiddenFocus);

            ll_f.setTag(FieldIdType.FFl + f.Id);
            tv_fieldname.setTag(FieldIdType.FF + f.Id);
            if (tv_required != null)
                tv_required.setTag(FieldIdType.FFr + f.Id);

			if (f.Required)
			{
				controlRequired(tv_fieldname, ((Button)v_field).getText().toString(), SignatureEmpty);
				controlRequired(tv_required, ((Button)v_field).getText().toString(), SignatureEmpty);
			}
			
			((Button)v_field).setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					FieldIdType Fit = (FieldIdType)bt_signature.getTag();
					
					if(ll_focus != null)
						ll_focus.requestFocus();
					
					if(editable)
					{
						// Remembered so the signature and photo results in onActivityResult update
						// this button.
						FragmentCustomFormX.this.btn_the_signature = bt_signature;
						String title = f.AgreementTitle;
						String agreement = f.Agreement;

						// The agreement title falls back to the field name when it is blank.
						if (StringUtilis.strIsEmptyOrWhiteSpace(f.AgreementTitle) && !StringUtilis.strIsEmptyOrWhiteSpace(f.Name)) {
							title = f.Name;
						}

						if(!f.Type.equals("Photo"))
						{
							presenter.onTakeNewSignature(Fit.hid, Fit.id, Fit.type, title, agreement);
						}
						else
						{
							// An existing photo can only be removed here; a new one is offered
							// only when the field holds no image.
							if(presenter.hasFieldCapturedImage(f.Id))
							{
								AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
								alertBuilder.setTitle("Remove photo?");

								alertBuilder.setNegativeButton("No", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										return;
									}
								});

								alertBuilder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// An empty name clears the field's photo; the button is
										// redrawn from the value stored after that.
										presenter.onPhotoCapture(f.Id, "");
										displaySignature(bt_signature, formsData.getFieldValue(f.Id));
										return;
									}
								});

								AlertDialog dialog = alertBuilder.create();
								dialog.show();
							}
							else
							{
								AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
								alertBuilder.setTitle("Select photo source");

								alertBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										return;
									}
								});

								alertBuilder.setNeutralButton("Photo gallery", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
										photoPickerIntent.setType("image/*");

										startActivityForResult(photoPickerIntent, ACTIVITY_REQUEST_CODE_PHOTO_GALLERY);
									}
								});

								alertBuilder.setPositiveButton("Camera", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// Without camera permission the request uses code 2, and
										// onRequestPermissionsResult starts the camera if access
										// is granted.
										int permission = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA);

										if (permission != PackageManager.PERMISSION_GRANTED) {
											requestPermissions(new String[]{Manifest.permission.CAMERA}, 2);
										} else {
											takePhoto();
										}
									}
								});


								AlertDialog dialog = alertBuilder.create();
								dialog.show();
							}
						}
					}
				}
			});
		}
		else if(f.Type.equals("Signature") || f.Type.equals("Drawing"))
		{
			// Signature and Drawing always go to the presenter; unlike Photo there is no
			// remove-or-source choice here.
			ll_f = (LinearLayout)inflater.inflate(R.layout.cf_signature, null);
			tv_fieldname = (TextView)ll_f.findViewById(R.id.tv_cf_signature);
			tv_fieldname.setText(f.Name);
			
			tv_required = (TextView)ll_f.findViewById(R.id.tv_req);
			if(tv_required != null)
				tv_required.setVisibility(f.Required ? View.VISIBLE : View.GONE);
			
			Button btn_the_signature = (Button) ll_f.findViewById(R.id.bt_cf_signature);
			v_field = btn_the_signature;
			btn_the_signature.setEnabled(editable);
			final Button bt_signature = btn_the_signature;
			((Button)v_field).setTag(new FieldIdType(formsData.getHID(), f.Id, f.Type, f.Required));
			fit = (FieldIdType)((Button)v_field).getTag();
			
			displaySignature((Button)v_field, formsData.getFieldValue(f.Id));
			
			final LinearLayout ll_focus = (LinearLayout)ll_f.findViewById(R.id.hiddenFocus);

            ll_f.setTag(FieldIdType.FFl + f.Id);
            tv_fieldname.setTag(FieldIdType.FF + f.Id);
            if (tv_required != null)
                tv_required.setTag(FieldIdType.FFr + f.Id);

			if (f.Required)
			{
                controlRequired(tv_fieldname, ((Button)v_field).getText().toString(), SignatureEmpty);
                controlRequired(tv_required, ((Button)v_field).getText().toString(), SignatureEmpty);
			}
			
			((Button)v_field).setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					FieldIdType Fit = (FieldIdType)bt_signature.getTag();
					
					if(ll_focus != null)
						ll_focus.requestFocus();
					
					if(editable)
					{
						FragmentCustomFormX.this.btn_the_signature = bt_signature;
						String title = f.AgreementTitle;
						String agreement = f.Agreement;

						if (StringUtilis.strIsEmptyOrWhiteSpace(f.AgreementTitle) && !StringUtilis.strIsEmptyOrWhiteSpace(f.Name)) {
							title = f.Name;
						}

						presenter.onTakeNewSignature(Fit.hid, Fit.id, Fit.type, title, agreement);
					}
				}
			});
		}
		// Shared tail for every type that made a layout. The label collapses when its text is
		// blank. The container is added first and then either hidden with its value cleared,
		// because its id is pre-hidden, or filled: signature-like fields are redrawn and others
		// get their defaults.
		if(ll_f != null && ll != null)
		{
			boolean is_hidden = false;

			if(tv_fieldname != null){
				if(!StringUtilis.strIsEmptyOrWhiteSpace(tv_fieldname.getText().toString()))
					tv_fieldname.setVisibility(View.VISIBLE);
				else
					tv_fieldname.setVisibility(View.GONE);
			}
			
			// Pre-hide setting....
			if(hiddenLayoutIds.contains(f.Id))
				is_hidden = true;

			ll.addView(ll_f);
			if(is_hidden)
			{
				ll_f.setVisibility(View.GONE);
				if(fit != null)
					presenter.removeValue(fit.hid, f.Id);
				f.isHidden = true;
			}
			else
			{
				if(f.Type.equals("Signature") || f.Type.equals("Drawing") || f.Type.equals("SignaturePrompt") || f.Type.equals("Photo"))
				{
					displaySignature((Button)v_field, formsData.getFieldValue(f.Id));

				}
				else
					CheckAndSetDefaultValue(f, fit, fit2, v_field, v_field2);
			}
			
			final View the_view_final = v_field;
			final FieldIdType the_fit_final = fit;
			final FieldIdType the_fit2_final = fit2;
			final View the_view2_final = v_field2;
			final FormsDataH.JsonField field = f;
			// Captures this field's views, so the list selection listener can later reapply the
			// default or change the hidden flag without looking the views up again.
			IValueSetterHelper lvsh = new IValueSetterHelper() {
				@Override
				public void setDefaultValue() {
					if(f.Type.equals("Signature") || f.Type.equals("Drawing") || f.Type.equals("SignaturePrompt") || f.Type.equals("Photo"))
						displaySignature((Button)the_view_final, formsData.getFieldValue(field.Id));
					else
						CheckAndSetDefaultValue(field, the_fit_final, the_fit2_final, the_view_final, the_view2_final);
				}

				@Override
				public void setHidden(boolean b) {
					field.isHidden = b;
				}
			};
			
			_fieldIdValueHelpersMap.put(f.Id, lvsh);
		}
		
		// Children go into the section's inner container when there is one, otherwise into the
		// group layout. RepeatableSection and Label children are not recursed into here.
		if((f.Type.equals("Section") || f.Type.startsWith("DeletableSection") || f.Type.startsWith("AddedSection") || f.Type.equals("Group")) && f.Fields != null)
		{
			for(int i = 0; i < f.Fields.size(); i++)
			{
				FormsDataH.JsonField f1 = (FormsDataH.JsonField)f.Fields.elementAt(i);
				if(ll_container != null)
					addField(ll_container, f1);
				else
					addField(ll_f, f1);
			}
		}
		
		// The summary row is added after the section's children; for a pre-hidden id it is hidden
		// and the field's value cleared.
		if(ll_summary != null && ll != null)
		{
			if(hiddenLayoutIds.contains(f.Id))
			{
				ll_summary.setVisibility(View.GONE);
				if(fit != null)
					presenter.removeValue(fit.hid, f.Id);
				f.isHidden = true;
			}
			ll.addView(ll_summary);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Code 2 is the camera request from the photo source dialog. On denial, the settings
		// dialog appears only when shouldShowRequestPermissionRationale returns false.
		if (requestCode == 2 && permissions.length > 0) {
			if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				takePhoto();
			} else {
				if (!shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
					(new android.support.v7.app.AlertDialog.Builder(getActivity()))
							.setMessage(Html.fromHtml("Please enable <b>Camera</b> permission in <b>Permissions</b> section of the app settings to capture photos"))
							.setPositiveButton("settings", (dialog, which) -> {
                                // Started from the application context, which is why
                                // FLAG_ACTIVITY_NEW_TASK is added. The data Uri points the
                                // settings screen at this app's package.
                                Intent intent = new Intent();
                                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.setData(Uri.fromParts("package", getActivity().getPackageName(), null));

                                CoreApplication.get().startActivity(intent);
                            })
							.setNeutralButton("cancel", null)
							.show();
				}
			}
		}
	}

	/**
	 * The camera writes to the shared temp file "jbPicTmp.jpg", and onActivityResult reads it back
	 * from the same place. Above API 19 the content Uri is passed, otherwise a plain file Uri.
	 * With no Uri the method returns without starting the camera.
	 */
	private void takePhoto() {
		Uri fileUri = AppGlobal.getInstance().getSharedFileUri("jbPicTmp.jpg");
		if(fileUri == null)
			return;

		Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		if(Build.VERSION.SDK_INT > 19)
			takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
		else
			takePictureIntent.putExtra( MediaStore.EXTRA_OUTPUT, Uri.fromFile(AppGlobal.getInstance().getSharedFile("jbPicTmp.jpg")));

		startActivityForResult(takePictureIntent, ACTIVITY_REQUEST_CODE_PHOTO_CAMERA);
	}

	/**
	 * The name follows the pattern "CF_PHOTO_<fieldId>_<millis>.jpg", so repeated captures for one
	 * field get different files.
	 */
	private String getFieldPhotoName(String fieldId)
	{
		Date date = new Date();
		
		return "CF_PHOTO_" + fieldId + "_" + date.getTime() + ".jpg";
	}
	
	/**
	 * "bold" and "italic" match exactly, and any value containing both words gives bold italic;
	 * "Bold Italic" ends as BOLD_ITALIC. Color goes through Color.parseColor, and a color it
	 * cannot parse is ignored.
	 */
	private void setFonts(TextView tv,FormsDataH.JsonField f)
	{
		if(tv == null)
			return;
		if(f == null)
			return;
		
		if(!StringUtilis.strIsEmptyOrWhiteSpace(f.FontType))
		{
			try
			{
				String fontType = f.FontType.toLowerCase();
				if(fontType.equals("bold"))
					tv.setTypeface(null, Typeface.BOLD);
				if(fontType.equals("italic"))
					tv.setTypeface(null, Typeface.ITALIC);
				if(fontType.contains("italic") && fontType.contains("bold"))
					tv.setTypeface(null, Typeface.BOLD_ITALIC);
			}
			catch(Exception ex){}
		}
		if(!StringUtilis.strIsEmptyOrWhiteSpace(f.FontColor))
		{
			try
			{
				String fontColor = f.FontColor;
				tv.setTextColor(Color.parseColor(fontColor));
			}
			catch(Exception ex){}
		}
	}
	
	/**
	 * Maps the mask to an input type: "name" gives capitalized person names, "email" the email
	 * variation and "phone" the phone class. Any other mask leaves the type from the layout.
	 */
	private void setInputMask(EditText et,FormsDataH.JsonField f)
	{
		if(et == null)
			return;
		if(f == null)
			return;
		
		if(!StringUtilis.strIsEmptyOrWhiteSpace(f.InputMask))
		{
			try
			{
				String mask = f.InputMask.toLowerCase();
				if(mask.equals("name"))
					et.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
				if(mask.equals("email"))
					et.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
				if(mask.equals("phone"))
					et.setInputType(InputType.TYPE_CLASS_PHONE);
			}
			catch(Exception ex){}
		}
	}
	/**
	 * A missing bound becomes the matching int limit as a string: Min "0" with a blank Max gives
	 * ("0", "2147483647"). setFilters replaces every filter the field had before.
	 */
	private void setMinMaxValues(EditText et,FormsDataH.JsonField f)
	{
		if(et == null)
			return;
		if(f == null)
			return;
		
		if(!StringUtilis.strIsEmptyOrWhiteSpace(f.MinValue) || !StringUtilis.strIsEmptyOrWhiteSpace(f.MaxValue))
		{
			try
			{
				String min = f.MinValue;
				if(StringUtilis.strIsEmptyOrWhiteSpace(min))
					min = "" + Integer.MIN_VALUE;
				String max = f.MaxValue;
				if(StringUtilis.strIsEmptyOrWhiteSpace(max))
					max = "" + Integer.MAX_VALUE;
				
				et.setFilters(new InputFilter[] { new InputFilterMinMax(min, max) });
			}
			catch(Exception ex)
			{
				SysLog.print("setMinMaxValues error: "+ex.getMessage() + " | " +CFUtils.printStackTrace(ex));
			}
		}
	}
	
	/**
	 * Applies the admin DefaultValue to a field with no stored value and saves it. Without a
	 * default, it resets the control to empty. A field that already has a value is never touched.
	 */
	private void CheckAndSetDefaultValue(FormsDataH.JsonField f, FieldIdType fit, FieldIdType fit2, View v_field, View v_field2)
	{
		// && binds tighter than ||, so this returns when there is no field, no FieldIdType at all,
		// or no view at all.
		if(f == null || (fit == null && fit2 == null) || v_field == null && v_field2 == null)
			return;
			
		// If there is some value set by default from admin
		if(!StringUtilis.strIsEmptyOrWhiteSpace(f.DefaultValue))
		{
			// Do not override user's value
			if(formsData.isFieldSet(fit.id))
				return;
			
			String val = f.DefaultValue;
			if(f.Type.equals("Boolean"))
			{
				CheckBox ch = (CheckBox)v_field;
				// Boolean.parseBoolean accepts "true" in any case; "TRUE" checks the box and saves
				// "True", while "yes" gives "False".
				boolean bval = Boolean.parseBoolean(val);
				ch.setChecked(bval);
				val = bval ? "True" : "False";
			}
			else if(f.Type.equals("Text") || f.Type.equals("LongText") || f.Type.equals("Number") || f.Type.equals("Decimal") || f.Type.equals("Currency"))
			{
				EditText et = (EditText)v_field;
				et.setText(val);
				if(fit.Required)
				{
					checkRequired(fit.labelTag, ((EditText)v_field).getText().toString());
					checkRequired(fit.labelReqTag, ((EditText)v_field).getText().toString());

				}
			}
			else if(f.Type.equals("DateTime") || f.Type.equals("Date") || f.Type.equals("Time"))
			{
				String date_val = "";
				String time_val = "";
				// Set time to this time...
				if(val.equals("NOW"))
				{
					Calendar today = Calendar.getInstance();
            		date_val = CFUtils.fClientDate(today, DateFormat.getDateInstance(DateFormat.MEDIUM));
            		time_val = CFUtils.fClientDate(today, DateFormat.getTimeInstance(DateFormat.SHORT));
					
					val = DateUtils.formatISO8601Date(today);
				}
				if(f.Type.equals("DateTime") || f.Type.equals("Date"))
				{
					Button b = (Button)v_field;
					b.setText(date_val);
					if(fit.Required)
					{
						checkRequired(fit.labelTag, ((Button)v_field).getText().toString());
						checkRequired(fit.labelReqTag, ((Button)v_field).getText().toString());
					}
				}
				if(f.Type.equals("DateTime") || f.Type.equals("Time"))
				{
					if(time_val != null)
					{
						Button b = (Button)v_field2;
						b.setText(time_val);
						if(fit2.Required)
						{
							checkRequired(fit2.labelTag, ((Button) v_field2).getText().toString());
							checkRequired(fit2.labelReqTag, ((Button)v_field2).getText().toString());
						}
					}
				}
			}
			else if((f.Type.equals("List") || f.Type.equals("ListJobLocation") || f.Type.equals("ListJobAddress")))
			{
				int sel_index = 0;
				// Same matching as when building the list: the last option whose non-blank Value
				// or Name equals the default wins, shifted by one for the empty slot.
				for(int i = 0; i < f.Fields.size(); i++)
				{
					FormsDataH.JsonField f1 = (FormsDataH.JsonField)f.Fields.elementAt(i);
					// Compare value
					if(!StringUtilis.strIsEmptyOrWhiteSpace(f1.Value) && StringUtilis.strEqual(f1.Value, val))
					{
						sel_index = i+1;
					}
					else if(StringUtilis.strEqual(f1.Name, val))
					{
						sel_index = i+1;
					}
				}
				
				((Spinner)v_field).setSelection(sel_index, false);
				if(fit.Required)
				{
					checkRequired(fit.labelTag, val);
					checkRequired(fit.labelReqTag, val);
				}
			}

			// Save the value
			presenter.onChanged(fit.hid, fit.id, val, fit.type);
		}
		else
		{
			// Do not override user's value
			if(formsData.isFieldSet(fit.id))
				return;
		
			if(f.Type.equals("Boolean"))
			{
				CheckBox ch = (CheckBox)v_field;
				ch.setChecked(false);
			}
			else if(f.Type.equals("Text") || f.Type.equals("LongText") || f.Type.equals("Number") || f.Type.equals("Decimal") || f.Type.equals("Currency"))
			{
				EditText et = (EditText)v_field;
				et.setText("");
			}
			else if(f.Type.equals("DateTime") || f.Type.equals("Date") || f.Type.equals("Time"))
			{
				if(f.Type.equals("DateTime") || f.Type.equals("Date"))
				{
					Button b = (Button)v_field;
					b.setText("");
				}
				if(f.Type.equals("DateTime") || f.Type.equals("Time"))
				{
					Button b = (Button)v_field2;
					b.setText("");
				}
			}
			else if(f.Type.equals("List") || f.Type.equals("ListJobLocation") || f.Type.equals("ListJobAddress"))
			{
				// EMPTY
				((Spinner)v_field).setSelection(0, false);
			}
		}
	}
	
	/**
	 * Runs on the heavy-work queue. Each child of the chosen option names a repeatable section in
	 * Target. All existing instances of that section are removed before its first new instance,
	 * and one instance is added per entry. Each entry's values are saved as Text under
	 * "newSectionId.target"; two entries for "Parts" replace every Parts instance with two new
	 * ones.
	 */
	private void GenerateAndFillSectionsForPrefillSectionListItem(FormsDataH.JsonField f,FieldIdType fit)
	{
		String sectionId = "";
		for(int i = 0; i < f.Fields.size(); i++)
		{
			FormsDataH.JsonField f1 = (FormsDataH.JsonField)f.Fields.elementAt(i);
			
			if(!OtherUtils.vempty(f1.Fields))
			{
				for(int j = 0; j < f1.Fields.size(); j++)
				{
					// Clear all prev. sections
					if(j == 0)
						presenter.removeAllSectionInstancesPlain(f1.Target);
					// Add instance
					sectionId = presenter.justAddSectionPlain(f1.Target);
					FormsDataH.JsonField f2 = (FormsDataH.JsonField)f1.Fields.elementAt(j);
					
					// Fill section instance with values
					if(!OtherUtils.vempty(f2.Fields))
					{
						for(int k = 0; k < f2.Fields.size(); k++)
						{
							FormsDataH.JsonField f3 = (FormsDataH.JsonField)f2.Fields.elementAt(k);
							presenter.saveFieldValuePlain(fit.hid, sectionId + "." + f3.Target, f3.Value, "Text");
						}
					}
				}
			}
		}
		
		// Changes are saved once, after all inserts, using the id of the last section added.
		if(!StringUtilis.strIsEmptyOrWhiteSpace(sectionId))
		{
			presenter.saveFormChangesAfterSectionInsertPlain(sectionId);
		}
	}

	/**
	 * Finds the label or required marker by tag anywhere in the form and restyles it.
	 */
	private void checkRequired(String tag, String value) {
		checkRequired(tag, value, "");
	}

	private void checkRequired(String tag, String value, String empty) {
        TextView tv_required = (TextView) thisFragmentView.findViewWithTag(tag);

        controlRequired(tv_required, value, empty);
    }

	private void controlRequired(TextView text, String value) {
		controlRequired(text, value, "");
	}

    /**
     * A blank value, or one equal to the given empty marker, turns the text bold and red; anything
     * else makes it normal and black. A signature button reading "None" counts as empty.
     */
    private void controlRequired(TextView text, String value, String empty) {
        if (text == null) return;

        if (StringUtilis.strIsEmptyOrWhiteSpace(value) || StringUtilis.strEqual(value, empty))
		{
			text.setTypeface(null, Typeface.BOLD);
			text.setTextColor(getResources().getColor(R.color.red));
		}
		else
		{
			text.setTypeface(null, Typeface.NORMAL);
			text.setTextColor(getResources().getColor(R.color.black));
		}
	}
	
	/**
	 * Only text and number inputs carry the raw field id as their tag. Setting their text fires
	 * their watcher, which saves the value.
	 */
	private void setValueForField(String fieldId,String value)
	{
		EditText et = (EditText)thisFragmentView.findViewWithTag(fieldId);
		if(et != null)
		{
			et.setText(value);
		}
	}

	/**
	 * Finds the field's container by its FFl tag and focuses its first control, which makes the
	 * enclosing ScrollView bring it into view. Required-form rows use the same prefix with a
	 * longer id.
	 */
	private void scrollToField(String fieldId)
	{
		String fieldTag = FieldIdType.FFl + fieldId;
		final View view = thisFragmentView.findViewWithTag(fieldTag);
		if (view == null) {
			SysLog.print("scrollToField=> container not found by tag: " + fieldTag);
			return;
		} else {
			SysLog.print("scrollToField=> container found by tag: " + fieldTag);
		}
		LinearLayout ll = (LinearLayout) view;
		
		try {
			focusFirstElement(ll);
		} catch (Exception ex) {
			SysLog.print("scrollToField=> exception: " + ex.getMessage());
		}
	}

	/**
	 * Depth-first search. An EditText is made focusable, focused and given the keyboard; a Spinner
	 * or Button is focused; each of these ends the current loop. A nested group is focused and
	 * searched, but a match inside it does not end the outer loop.
	 */
	private void focusFirstElement(View view) {
		for (int i = 0, n = ((ViewGroup)view).getChildCount(); i < n; i++)
		{
			View childAt = ((ViewGroup)view).getChildAt(i);
			if(childAt instanceof EditText)
			{
				EditText et = (EditText)childAt;
				if (!et.isFocusable()) {
					CFUtils.setFocusable(et, true);
				}
				et.requestFocus();
				InputMethodManager mgr = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				mgr.showSoftInput(et, InputMethodManager.SHOW_IMPLICIT);
				SysLog.print("scrollToField=> requestFocus EditText");
				return;
			} else if (childAt instanceof Spinner) {
				childAt.requestFocus();
				SysLog.print("scrollToField=> requestFocus Spinner");
				return;
			} else if (childAt instanceof Button) {
				childAt.requestFocus();
				SysLog.print("scrollToField=> requestFocus Button");
				return;
			} else if(childAt instanceof ViewGroup) {
				childAt.requestFocus();

				focusFirstElement(childAt);
			}
		}
	}

	@Override
	public void closeSelf()
	{
		// In TM mode the fragment is embedded, so it never finishes the activity.
		if(getActivity() == null) return;
		if(!GC.TM())
			getActivity().finish();
	}

	/**
	 * Implemented inline in addField and stored per field id; the list selection listener drives
	 * it.
	 */
	private interface IValueSetterHelper {
		void setDefaultValue();

		void setHidden(boolean b);
	}
	
	/**
	 * Describes one control: which form (hid), which field, its type and whether it is required.
	 * Tags derive from the id: "f7" gives label tag "FF:f7", marker tag "FFr:f7" and container tag
	 * "FFl:f7".
	 */
	@SuppressWarnings("unused")
	class FieldIdType
	{
		public long hid;
		public String id;
		public String type;
		public boolean Required;
		/**
		 * Filled only for list fields. Index 0 of both lists is the empty entry, and index i + 1
		 * matches fields.elementAt(i).
		 */
		public Vector fields = null;
		public ArrayList<String> NameValues;
		public ArrayList<String> ValueValues;
		public static final String FF = "FF:";
		public static final String FFl = "FFl:";
		public static final String FFr = "FFr:";
		public String labelTag;
		public String labelReqTag;

		public FieldIdType(long hid, String id, String type, boolean isRequired)
		{
			this.hid = hid;
			this.id = id;
			this.type = type;
			this.Required = isRequired;
			this.labelTag = FieldIdType.FF + id;
            this.labelReqTag = FieldIdType.FFr + id;
		}
	}
	
	public static interface SubmitDialogListener {
		void onSubmit(boolean sendToOfficeToggle, boolean sendToClientToggle);
	}
	
	/**
	 * Static, so it uses no fragment state. With neither number, a plain confirm dialog calls the
	 * listener with (false, false). Otherwise a custom view shows a toggle row for each number
	 * that exists and a divider when both exist. Tapping a row toggles its checkbox, and Submit
	 * passes both checkbox states, including hidden ones.
	 */
	public static android.support.v7.app.AlertDialog createSubmitDialog(Activity a, boolean hasOfficeNumber, boolean hasCustomerNumber, final SubmitDialogListener listener) {
		android.support.v7.app.AlertDialog.Builder ad = new android.support.v7.app.AlertDialog.Builder(a)
				.setTitle("Confirm Submit")
				.setNeutralButton(R.string.dlg_cancel, null);

		if (!hasOfficeNumber && !hasCustomerNumber) {
			ad.setMessage(R.string.str_confirm_submit_form);
			ad.setPositiveButton(R.string.str_submit, (dialog, which) -> listener.onSubmit(false, false));
			return ad.create();
		}

		View cstV = a.getLayoutInflater().inflate(R.layout.dialog_custom_form_submit, null, false);
		String message = a.getString(R.string.str_confirm_submit_form) + "\n\n"
				+ a.getString(R.string.str_confirm_submit_form_send);

		if (hasOfficeNumber && hasCustomerNumber) {
			cstV.findViewById(R.id.custom_form_submit_dialog_send_divider).setVisibility(View.VISIBLE);
		}

		final CheckBox sendToOfficeCheckBox = (CheckBox)cstV.findViewById(R.id.custom_form_submit_dialog_send_to_office_check_box);
		if (hasOfficeNumber) {
			View sendToOfficeLayout = cstV.findViewById(R.id.custom_form_submit_dialog_send_to_office_layout);
			sendToOfficeLayout.setVisibility(View.VISIBLE);
			sendToOfficeLayout.setOnClickListener(v -> sendToOfficeCheckBox.toggle());
		}

		final CheckBox sendToClientCheckBox = (CheckBox)cstV.findViewById(R.id.custom_form_submit_dialog_send_to_customer_check_box);
		if (hasCustomerNumber) {
			View sendToClientLayout = cstV.findViewById(R.id.custom_form_submit_dialog_send_to_customer_layout);
			sendToClientLayout.setVisibility(View.VISIBLE);
			sendToClientLayout.setOnClickListener(v -> sendToClientCheckBox.toggle());
		}

		((TextView)cstV.findViewById(R.id.custom_form_submit_dialog_message_text)).setText(message);
		ad.setView(cstV);
		ad.setPositiveButton(R.string.str_submit, (dialog, which) -> listener.onSubmit(sendToOfficeCheckBox.isChecked(), sendToClientCheckBox.isChecked()));
		
		return ad.create();
	}
	
	/**
	 * The four branches only log which choice was made; each passes the same two booleans on to
	 * the presenter.
	 */
	@Override
	public void confirmSubmit(final boolean hasOfficeNumber, final boolean hasCustomerNumber) 
	{
		SysLog.print("DIALOG: confirmSubmit.");
		
		createSubmitDialog(getActivity(), hasOfficeNumber, hasCustomerNumber, new SubmitDialogListener() {
			@Override
			public void onSubmit(boolean sendToOfficeToggle, boolean sendToClientToggle) {
				if (sendToOfficeToggle && sendToClientToggle) {
					SysLog.print("DIALOG: confirmSubmitJob. <Send to Office and Customer> pressed.");
					presenter.onConfirmedSubmit(true, true);
				} else if (sendToOfficeToggle) {
					SysLog.print("DIALOG: confirmSubmitJob. <Send to Office> pressed.");
					presenter.onConfirmedSubmit(true, false);
				} else if (sendToClientToggle) {
					SysLog.print("DIALOG: confirmSubmitJob. <Send to Client> pressed.");
					presenter.onConfirmedSubmit(false, true);
				} else {
					SysLog.print("DIALOG: confirmSubmitJob. <Just Submit> pressed.");
					presenter.onConfirmedSubmit(false, false);
				}
			}
		}).show();
	}
	@Override
	public void showSubmitProgress()
	{
		if(dlg != null)
			dlg.show();
	}
	
	@Override
	public void hideSubmitProgress()
	{
		if(dlg != null)
			dlg.dismiss();
	}

	public void showProcessProgress()
	{
		// Checks isShowing so overlapping section tasks do not show the dialog twice; hiding needs
		// no check.
		if(dlgLayout != null && !dlgLayout.isShowing())
			dlgLayout.show();
	}

	public void hideProcessProgress()
	{
		if(dlgLayout != null)
			dlgLayout.dismiss();
	}
	
	@Override
	public void showDownloadProgress()
	{
		if(dlgD != null)
			dlgD.show();
	}
	@Override
	public void hideDownloadProgress()
	{
		if(dlgD != null)
			dlgD.dismiss();
	}
	
	@Override
	public void showSubmited() 
	{
		if(getActivity() == null) return;
		
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
		alertDialog.setMessage("Custom Form was successfully submitted.")
		   .setCancelable(false)
		   .setPositiveButton(getString(R.string.dlg_ok), new DialogInterface.OnClickListener() 
		   {
		       public void onClick(DialogInterface dialog, int id) 
		       {
		    	   dialog.cancel();
		       }
		   });
		AlertDialog alert = alertDialog.create();
		alert.show();
	}

	/**
	 * Redraws the remembered date and time buttons from the_date_time and restyles their required
	 * labels, using a placeholder because only presence matters.
	 */
	private void formatDates()
	{
		if(btn_the_date != null)
		{
			btn_the_date.setText(CFUtils.fClientDate(the_date_time, DateFormat.getDateInstance(DateFormat.MEDIUM)));
			
			FieldIdType fit = (FieldIdType)btn_the_date.getTag();
			if(fit.Required)
			{
                checkRequired(fit.labelTag, the_date_time == null ? "" : "somedate");
                checkRequired(fit.labelReqTag, the_date_time == null ? "" : "somedate");

			}
		}
		if(btn_the_time != null)
		{
			btn_the_time.setText(CFUtils.fClientDate(the_date_time, DateFormat.getTimeInstance(DateFormat.SHORT)));
			
			FieldIdType fit = (FieldIdType)btn_the_time.getTag();
			if(fit.Required)
			{
                checkRequired(fit.labelTag, the_date_time == null ? "" : "somedate");
                checkRequired(fit.labelReqTag, the_date_time == null ? "" : "somedate");
			}
		}
	}
	
	/**
	 * Shared picker state for one field at a time: the value being edited and its two buttons, set
	 * by the date and time click handlers.
	 */
	Calendar the_date_time;
	Button btn_the_date;
	Button btn_the_time;
	/**
	 * A field with no value opens the picker at the current time and keeps that time in
	 * the_date_time even if the picker is canceled; nothing is saved until a value is set.
	 */
	protected Dialog createDateTimeDialog(int datetime_id) 
	{
		Activity a;
		if ((a = getActivity()) == null) return null;
		
		switch (datetime_id) 
		{
		case DATE_DIALOG_ID:
			Calendar c = Calendar.getInstance();
			if(the_date_time == null)
				the_date_time = Calendar.getInstance();
			c.setTime(the_date_time.getTime());
	        return new DatePickerDialog(getActivity(),
	                mDateSetListener,
	                c.get(Calendar.YEAR),
	                c.get(Calendar.MONTH),
	                c.get(Calendar.DAY_OF_MONTH));
	    case TIME_DIALOG_ID:
			Calendar d = Calendar.getInstance();
			if(the_date_time == null)
				the_date_time = Calendar.getInstance();
			d.setTime(the_date_time.getTime());
	        return new TimePickerDialog(getActivity(),
	                mTimeSetListener,
	                d.get(Calendar.HOUR_OF_DAY),
	                d.get(Calendar.MINUTE),
                    CFUtils.isDefault24H());
		}
		return null;
	}

	/**
	 * Keeps the current time of day and replaces year, month and day. The result is copied into
	 * the_date_time, both buttons are redrawn and an ISO 8601 string is saved.
	 */
	DatePickerDialog.OnDateSetListener mDateSetListener =
			new android.app.DatePickerDialog.OnDateSetListener() 
			{
			    @Override
			    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) 
			    {
			    	Calendar c = Calendar.getInstance();
			    	if(the_date_time != null)
			    		c.setTime(the_date_time.getTime());
			    	c.set(Calendar.YEAR, year);
			    	c.set(Calendar.MONTH, monthOfYear);
			    	c.set(Calendar.DAY_OF_MONTH, dayOfMonth);
			    	year = c.get(Calendar.YEAR);
			    	
			    	if(the_date_time == null)
					    the_date_time = Calendar.getInstance();
			    	the_date_time.setTime(c.getTime());
			    	formatDates();
			    	FieldIdType fit = (FieldIdType)btn_the_date.getTag();
					presenter.onChanged(fit.hid, fit.id, DateUtils.formatISO8601Date(the_date_time), fit.type);
			    }
			};

	/**
	 * Changes hour and minute of the_date_time in place. It saves through the date button's tag,
	 * which carries the same field id even when that button is hidden for Time fields.
	 */
	TimePickerDialog.OnTimeSetListener mTimeSetListener =
			new TimePickerDialog.OnTimeSetListener() 
			{
				@Override
				public void onTimeSet(TimePicker view, int hour, int minute) 
				{
					if(the_date_time == null)
						the_date_time = Calendar.getInstance();
					
					the_date_time.set(Calendar.HOUR_OF_DAY, hour);
					the_date_time.set(Calendar.MINUTE, minute);
					formatDates();
					FieldIdType fit = (FieldIdType)btn_the_date.getTag();	
					presenter.onChanged(fit.hid, fit.id, DateUtils.formatISO8601Date(the_date_time), fit.type);
				}
			};
			
	/**
	 * Button of the last signature, drawing or photo field tapped. Result handling and the save
	 * and delete callbacks redraw it.
	 */
	Button btn_the_signature;
	/**
	 * The flag makes the next onResume skip restore and refresh; the result comes back with code
	 * 999.
	 */
	@Override
	public void onShowSignatureDrawingScreen(boolean isDrawing) {
		AppGlobal.getInstance().GC.TM_POPUP_OPENED_4D = true;
		Intent it = new Intent(CoreApplication.get(), JobDrawSignatureView.class);
		it.putExtra("Drawing", isDrawing);
		startActivityForResult(it, 999);
	}

	/**
	 * "I Agree" opens the drawing screen in drawing mode only when the type is exactly "Drawing",
	 * otherwise in signature mode. "I Disagree" just closes the dialog.
	 */
	@Override
    public void showAgreement(final long hid, final String fieldId, final String type, final String agreementTitle, final String agreementText)
    {
		SysLog.print("DIALOG: showAgreement.");
		Activity a;
		if ((a = getActivity()) == null) return;
		
		AlertDialog.Builder builder = new AlertDialog.Builder(a);
		builder.setMessage(agreementText)
			   .setTitle(agreementTitle)
			   .setCancelable(false)
			   .setPositiveButton("I Agree", new DialogInterface.OnClickListener() 
			   {
				   public void onClick(DialogInterface dialog, int id) 
				   {
					   onShowSignatureDrawingScreen(StringUtilis.strEqual(type, "Drawing"));
				   }
			   })
			   .setNegativeButton("I Disagree", new DialogInterface.OnClickListener() 
			   {
				   public void onClick(DialogInterface dialog, int id) 
				   {
					   dialog.dismiss();
				   }
			   });
		AlertDialog alert = builder.create();
		alert.show();
    }
	
	/**
	 * The button reads "Captured" only when the named picture file exists on disk. The button's
	 * tag must already hold a FieldIdType, because the required check reads it.
	 */
	private void displaySignature(Button btn, String fileName) 
	{
		if(btn == null)
			return;
		
		File f = AppGlobal.getInstance().getPictureFile(fileName);
		if(f != null && f.exists())
			btn.setText(SignatureOk);
		else
			btn.setText(SignatureEmpty);
		
		FieldIdType fit = (FieldIdType)btn.getTag();
		if(fit.Required)
		{
            checkRequired(fit.labelTag, btn.getText().toString(), SignatureEmpty);
            checkRequired(fit.labelReqTag, btn.getText().toString(), SignatureEmpty);
        }
	}
	
	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data)
	{
		// Result of the signature/drawing screen
		if(requestCode == 999)
		{
			// A successful signature screen makes the presenter record the signature for the
			// remembered button's field. Error result codes only show a message.
			if(resultCode == Activity.RESULT_OK)
			{
				if (btn_the_signature != null) {
					FieldIdType fit = (FieldIdType)btn_the_signature.getTag();
					presenter.onSaveSignatureToDB(fit.hid, fit.id, fit.type);
				}
			}
			if(resultCode == FragmentJobSignature.RES_ERR)
			{
				Activity activity;
				if ((activity = getActivity()) == null) return;
				Toast.makeText(activity, getString(R.string.str_not_saved), Toast.LENGTH_LONG).show();
			}
			if(resultCode == FragmentJobSignature.RES_MEMORY)
			{
				Activity activity;
				if ((activity = getActivity()) == null) return;
				Toast.makeText(activity, "Could not complete operation. Not enough free memory!", Toast.LENGTH_LONG).show();
			}
			if(resultCode == FragmentJobSignature.RES_EXECPTION)
			{
				Activity activity;
				if ((activity = getActivity()) == null) return;
				Toast.makeText(activity, "Sorry. Could not complete operation!", Toast.LENGTH_LONG).show();
			}
			if(resultCode == FragmentJobSignature.RES_NOT_AVAILABLE)
			{
				showNoExternalStorage();
			}
		}

		// Camera and gallery photos are decoded twice: once for the bounds only, then again from a
		// freshly opened stream, since the first stream is used up. A scale other than 1 becomes
		// inSampleSize; for example 4 decodes at a quarter of the width and height.
		if (resultCode == Activity.RESULT_OK && (requestCode == ACTIVITY_REQUEST_CODE_PHOTO_CAMERA || requestCode == ACTIVITY_REQUEST_CODE_PHOTO_GALLERY)) {
			FieldIdType fit = (FieldIdType)btn_the_signature.getTag();
			InputStream is;
            if (requestCode == ACTIVITY_REQUEST_CODE_PHOTO_CAMERA) {
				try {
	                is = new FileInputStream(AppGlobal.getInstance().getSharedFile("jbPicTmp.jpg"));
				} catch (Exception e) {
                    e.printStackTrace();
					is = null;
				}
            } else {
                try {
					is = getActivity().getContentResolver().openInputStream(data.getData());
				} catch (Exception e) {
                    e.printStackTrace();
					is = null;
				}
            }

			String newName = getFieldPhotoName(fit.id);
            
            File newFile = AppGlobal.getInstance().getPictureFile(newName);
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(is, null, options);
			FragmentJobPicsBase.closeQuietly(is);
			int imageScale = FragmentJobPicsBase.getScale(options.outWidth, options.outHeight); 
			BitmapFactory.Options options2 = new BitmapFactory.Options();
			if(imageScale != 1) 
			{
				options2.inSampleSize = imageScale;
			}
			try {
				if (requestCode == ACTIVITY_REQUEST_CODE_PHOTO_CAMERA) {
					is = new FileInputStream(AppGlobal.getInstance().getSharedFile("jbPicTmp.jpg"));
				} else {
					is = getActivity().getContentResolver().openInputStream(data.getData());
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				is = null;
			}
			Bitmap bm = BitmapFactory.decodeStream(is, null, options2);
			FragmentJobPicsBase.closeQuietly(is);
			if (bm == null)
				return;
			// When resizeBitmap returns a new bitmap, the original is recycled at once to free
			// memory before compression.
			Bitmap resized = FragmentJobPics.resizeBitmap(bm);
			if (resized != bm)
				bm.recycle();
			bm = resized;
			// JPEG quality comes from a preference and defaults to 80.
			int JPEGCompression = AppGlobal.getInstance().GC.getPrfInteger("PICTURE_JPEG_COMPRESSION", 80);
			boolean written = false;
			BufferedOutputStream buffOut = null;
			try
			{
				buffOut = new BufferedOutputStream(new FileOutputStream(newFile, false));
				written = bm.compress(Bitmap.CompressFormat.JPEG, JPEGCompression, buffOut);
				// After a successful close the stream is set to null, so the finally block only
				// closes it when an exception broke the write.
				buffOut.close();
				buffOut = null;
			}
			catch(Exception ex)
			{
				written = false;
				ex.printStackTrace();
			}
			finally
			{
				FragmentJobPicsBase.closeQuietly(buffOut);
			}

			bm.recycle();
			// The presenter learns the new file name only when the JPEG was written; otherwise the
			// field keeps its previous value.
			if (written)
				presenter.onPhotoCapture(fit.id, newName);
        }
		
		if(requestCode == ACTIVITY_REQUEST_CODE_BARCODE_SCAN) {
			if (resultCode == Activity.RESULT_OK) {
				String result = data.getStringExtra("com.bradetia.sb.ui.activity.BarcodeScannerActivity.BARCODE_EXTRA");

				boolean resultAccepted = true;
				// With a regex, the first match's group 1 replaces the scanned text: "SN:(\w+)" on
				// "ID SN:ABC123" gives "ABC123". No match, or any exception such as a pattern with
				// no group, rejects the scan.
				if (_scanRegEx != null) {
					try {
						Pattern pattern = Pattern.compile(_scanRegEx);
						Matcher matcher = pattern.matcher(result);
						if (matcher.find()) {
							result = matcher.group(1);
						} else {
							resultAccepted = false;
						}
					} catch (Exception ex) {
						ex.printStackTrace();
						resultAccepted = false;
					}
				}

				if (resultAccepted) {
					// The value goes to the presenter only; the input on screen is not changed
					// here.
					presenter.onChanged(_scanHid, _scanId, result, _scanType);
				} else {
					(new android.support.v7.app.AlertDialog.Builder(getActivity()))
							.setTitle("Error!")
							.setMessage("Could not extract serial number from scanned data")
							.setPositiveButton(R.string.dlg_ok, null)
							.show();
				}
			}

			// Cleared for every result code, so a canceled scan leaves no stale target behind.
			_scanHid = 0;
			_scanId = null;
			_scanType = null;
			_scanRegEx = null;
		}

		if(requestCode == ACTIVITY_REQUEST_CODE_BARCODE_SCAN_SPINNER) {
			if (resultCode == Activity.RESULT_OK) {
				String result = data.getStringExtra("com.bradetia.sb.ui.activity.BarcodeScannerActivity.BARCODE_EXTRA");

				boolean resultAccepted = true;
				if (_scanRegEx != null) {
					try {
						Pattern pattern = Pattern.compile(_scanRegEx);
						Matcher matcher = pattern.matcher(result);
						if (matcher.find()) {
							result = matcher.group(1);
						} else {
							resultAccepted = false;
						}
					} catch (Exception ex) {
						ex.printStackTrace();
						resultAccepted = false;
					}
				}

				if (resultAccepted) {
					boolean found = false;
					// The scanned text is compared exactly with the displayed item names. The
					// selection listener is then called directly; it reads the spinner's own
					// selected position, so the null and zero arguments do not matter.
					for (int i = 0; i < _scanSpinner.getCount(); i++) {
						if (_scanSpinner.getItemAtPosition(i).toString().equals(result)) {
							_scanSpinner.setSelection(i);
							_scanSpinner.getOnItemSelectedListener().onItemSelected(null, null, 0, 0);
							found = true;
							break;
						}
					}

					if (!found) {
						(new android.support.v7.app.AlertDialog.Builder(getActivity()))
								.setTitle("Scanned Value Could Not Be Found")
								.setMessage("Scanned value: " + result + " could not be found in the list.")
								.setPositiveButton(R.string.dlg_ok, null)
								.show();
					}
				} else {
					(new android.support.v7.app.AlertDialog.Builder(getActivity()))
							.setTitle("Error!")
							.setMessage("Could not extract serial number from scanned data")
							.setPositiveButton(R.string.dlg_ok, null)
							.show();
				}
			}

			_scanSpinner = null;
			_scanRegEx = null;
		}
	}
	
	/**
	 * Shared by the background and main-thread parts of onSignatureSavedToDB.
	 */
	boolean saved = false;
	/**
	 * Moves the temp file "jbSigTmp.jpg" to its final name off the main thread. On failure, the
	 * database record is removed on the database queue and an error is shown on the main queue; on
	 * success, the button is redrawn on the main queue.
	 */
	@Override
	public void onSignatureSavedToDB(final String newName, final long hid, final String fieldId, final String type)
	{
		AppGlobal.getInstance().postHBRunnable(new Runnable() {
			@Override
			public void run() {
				saved = false;
				if(AppGlobal.getInstance().moveFile(AppGlobal.getInstance().getPictureFile("jbSigTmp.jpg"), AppGlobal.getInstance().getPictureFile(newName))) {
					saved = true;
				}
				if(!saved) {
                    SysLog.print("Cstom form image is NOT SAVED ON DISC: HID=" + hid + " fieldId=" + fieldId + " type=" + type + " newName=" + newName);
					AppGlobal.getInstance().GC.getAppController().postDBRunnable(new Runnable() {
						@Override
						public void run() {
							presenter.removeSignatureFromDB(hid, fieldId, type);
						}
					});
					AppGlobal.getInstance().GC.getAppController().postMainRunnable(new Runnable() {
						@Override
						public void run() {
							// Any type containing "signature" in any case, such as
							// SignaturePrompt, is reported as a signature; other types as a
							// drawing.
							showImageNotSaved(type.toLowerCase().contains("signature"));
						}
					});
				} else {
					AppGlobal.getInstance().GC.getAppController().postMainRunnable(new Runnable() {
						@Override
						public void run() {
							if(saved)
								displaySignature(btn_the_signature, newName);
						}
					});
				}
			}
		});
	}
	
	private void showNoExternalStorage()
	{
		Activity a;
		if ((a = getActivity()) == null) return;
		Toast.makeText(a, "External storage for image data is not available or readonly. Action canceled.", Toast.LENGTH_LONG).show();
	}
	
	private void showImageNotSaved(boolean isSignature)
	{
		Activity a;
		if ((a = getActivity()) == null) return;
		
		AlertDialog.Builder builder = new AlertDialog.Builder(a);
		builder.setMessage((isSignature ? "SIGNATURE" : "DRAWING")+" WAS NOT SAVED. PLEASE TRY AGAIN!")
			   .setCancelable(false)
			   .setPositiveButton(getString(R.string.dlg_ok), new DialogInterface.OnClickListener() 
			   {
				   public void onClick(DialogInterface dialog, int id) 
				   {
				       dialog.cancel();
				   }
			   });
		SysLog.print("Dialog: showImageNotSaved: "+(isSignature ? "SIGNATURE" : "DRAWING")+" WAS NOT SAVED. PLEASE TRY AGAIN!");
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	@Override
	public void confirmDeleteSignature(final long hid, final String fieldId, final String type, final String agreed, final String name) 
	{
		Activity a;
		if ((a = getActivity()) == null) return;
		
		// Drawings get their own confirmation text. On Delete, all arguments go back unchanged to
		// the presenter.
		String msgd = getString(R.string.str_confirm_delete_signature);
		if(StringUtilis.strEqual(type, "Drawing"))
			msgd = getString(R.string.str_confirm_delete_drawing);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(a);
		builder.setMessage(msgd)
			   .setCancelable(false)
			   .setPositiveButton(getString(R.string.dlg_delete), new DialogInterface.OnClickListener() 
			   {
			       public void onClick(DialogInterface dialog, int id) 
			       {
			    	   presenter.onConfirmedDeleteSignature(hid, fieldId, type, agreed, name);
			       }
			   })
			   .setNegativeButton(getString(R.string.dlg_cancel), new DialogInterface.OnClickListener() 
			   {
			       public void onClick(DialogInterface dialog, int id) 
			       {
			    	   dialog.cancel();
			       }
			   });
		AlertDialog alert = builder.create();
		alert.show();
	}

	boolean deleted = false;
	@Override
	public void onSignatureDeleted(final String name)
	{
		// The file is deleted off the main thread, and the button is redrawn as empty whether the
		// deletion succeeded or not.
		AppGlobal.getInstance().postHBRunnable(new Runnable() {
			@Override
			public void run() {
				deleted = false;
				if(AppGlobal.getInstance().deleteFile(name)) {
					deleted = true;
				}
				AppGlobal.getInstance().GC.getAppController().postMainRunnable(new Runnable() {
					@Override
					public void run() {
						displaySignature(btn_the_signature, "");
					}
				});
			}
		});
	}

	/**
	 * Blank input reopens the same dialog; anything else is added as a new option. The soft
	 * keyboard is forced visible while the input has focus and hidden when it loses focus.
	 */
	public void ShowAddNewListItem(final Spinner itemsSpinner, final FormsDataH.JsonField f)
    {
		Activity a;
		if ((a = getActivity()) == null) return;
		
		AlertDialog.Builder alert = new AlertDialog.Builder(a);
		final EditText input = new EditText(getActivity());
		alert
			.setTitle("")
			.setMessage("New Item").setView(input)
			.setPositiveButton(getString(R.string.str_submit),
			        new DialogInterface.OnClickListener() 	    
                    {
			            
			            public void onClick(DialogInterface dialog,int whichButton) 
			            {
			                String value = input.getText().toString();
			                if(StringUtilis.strIsEmptyOrWhiteSpace(value))
                            {
                                ShowAddNewListItem(itemsSpinner, f);
                            }
			                else
                            {
                                AddNewListItem(itemsSpinner, f, value);
                            }
			            }
			        })
			        .setNegativeButton(getString(R.string.dlg_cancel),
			        new DialogInterface.OnClickListener() 
			        {
			            public void onClick(DialogInterface dialog,int whichButton) 
			            {
			                dialog.dismiss();
			            }
			        });
		final AlertDialog alert_dialog = alert.create();
		input.setFocusable(true);
		input.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
		input.setOnFocusChangeListener(new View.OnFocusChangeListener() 
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus) 
			{
				if(hasFocus)
				{
					alert_dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				}
				else
				{
					alert_dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
				}
			}
		});
		alert_dialog.show();
    }
	/**
	 * Appends the option to the field model in memory and rebuilds both lists with the empty slot
	 * first. The new lists go into the spinner's FieldIdType, so the listener maps positions
	 * correctly. With [A, B] plus "C", the names become ["", A, B, C] and position 3 is selected.
	 */
	private void AddNewListItem(final Spinner itemsSpinner, final FormsDataH.JsonField f, final String newValue)
	{
		FormsDataH.JsonField f1 = formsData.NewField();
		f1.Id = newValue;
		f1.Name = newValue;
		f1.Value = newValue;
		f.Fields.add(f1);

		ArrayList<String> a_names = new ArrayList<String>();
		ArrayList<String> a_values = new ArrayList<String>();
		a_names.add("");
		a_values.add("");
		for(int i = 0; i < f.Fields.size(); i++)
		{
			f1 = (FormsDataH.JsonField)f.Fields.elementAt(i);
			a_names.add(f1.Name);
			a_values.add(f1.Value);
		}
		
		FieldIdType fit = (FieldIdType)itemsSpinner.getTag();
		if(fit != null)
		{
			fit.NameValues = a_names;
			fit.ValueValues = a_values;
		}
		
		ArrayAdapter<String> datAdapter = new ArrayAdapter<String>(itemsSpinner.getContext(), R.layout.spinner_item, a_names);
		datAdapter.setDropDownViewResource(R.layout.multiline_spinner_dropdown_item);
		itemsSpinner.setAdapter(datAdapter);
		itemsSpinner.setSelection(a_names.size() - 1, false);
	}

	/**
	 * Rebuilds one row per pair of checked field and required form id; every row except the first
	 * shows a divider. The order of fields follows the HashMap, so it is not fixed. Each row shows
	 * whether the child form is valid and opens it when tapped.
	 */
	private void refreshRequiredFormsView() {
		ViewGroup requiredFormsLayout = (ViewGroup)_requiredFormsView.findViewById(R.id.ll_cf_section);

		if (_fieldRequiredFormsIdsListMap.size() > 0) {
			requiredFormsLayout.removeAllViews();

			boolean needToAddDivider = false;
			for (final Map.Entry<FormsDataH.JsonField, List<String>> entry : _fieldRequiredFormsIdsListMap.entrySet()) {
				for (final String formId : entry.getValue()) {
					View requiredFormItemView = getActivity().getLayoutInflater().inflate(R.layout.cf_required_form_item, null);

					// The tag matches the one showChildFormIsNotValid builds: form "F1", hid 42
					// and field "chk" give "FFl:F142chk".
					requiredFormItemView.setTag(FieldIdType.FFl + formId + formsData.getHID() + entry.getKey().Id);

					((TextView)requiredFormItemView.findViewById(R.id.cf_required_form_item_title_text))
							.setText(_formIdFormNameMap.get(formId));
					((TextView)requiredFormItemView.findViewById(R.id.cf_required_form_item_subtitle_text))
							.setText(entry.getKey().Name);

					if (!needToAddDivider) {
						needToAddDivider = true;
					} else {
						requiredFormItemView.findViewById(R.id.cf_required_form_item_divider).setVisibility(View.VISIBLE);
					}

					ImageView formStatusImageView = (ImageView)requiredFormItemView.findViewById(R.id.cf_required_form_status_image);
					if (presenter.isChildFormValid(formId, formsData.getHID(), entry.getKey().Id)) {
						formStatusImageView.setImageResource(R.drawable.icn_required_form_item_complete);
					} else {
						formStatusImageView.setImageResource(R.drawable.icn_required_form_item_incomplete);
					}

					requiredFormItemView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							presenter.onOpenChildForm(formId, entry.getKey().Id, formsData.getHID());
						}
					});

					requiredFormsLayout.addView(requiredFormItemView);
				}
			}

			_requiredFormsView.setVisibility(View.VISIBLE);
		} else {
			requiredFormsLayout.removeAllViews();

			_requiredFormsView.setVisibility(View.GONE);
		}
	}

	/**
	 * Builds the key in the same way as the required-form row tags, so OK focuses that row through
	 * scrollToField, which adds the FFl prefix.
	 */
	public void showChildFormIsNotValid(final String formId, final long parentHId, final String fieldId){
		Activity activity;
		if ((activity = getActivity()) == null) return;

		AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
		alertDialog.setTitle("Form cannot be submitted");
		alertDialog.setButton(getString(R.string.dlg_ok), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				String fieldTag = formId + parentHId + fieldId;
				scrollToField(fieldTag);
				dialog.dismiss();
			}
		});
		alertDialog.setMessage("Please fill all of the required forms.");
		alertDialog.show();
	}
}
