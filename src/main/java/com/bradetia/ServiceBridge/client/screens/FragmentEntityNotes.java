/*
 * An Android fragment that shows and edits two kinds of notes, public (main) and private, for one
 * notes item handed in through setEntityNotes. The two texts are kept in publicNotes and
 * privateNotes, and the toggle buttons choose which one the single EditText shows. Each text
 * change writes back into the selected string and reports both strings to the presenter.
 * togglesAreas and controlEditFields switch between a read-only view, an edit view with save and
 * discard buttons, a disabled view for non-editable items, and a notice when the selected kind is
 * not available. Templates picked from a context menu are applied by overwriting, or, when notes
 * already exist, a second menu asks whether to insert at the top, overwrite or append.
 */
package com.bradetia.ServiceBridge.client.screens;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.bradetia.IServiceBridge.GlobalController;
import com.bradetia.IServiceBridge.data.entity.CeoCustomerNotes;
import com.bradetia.IServiceBridge.data.entity.CeoLocationNotes;
import com.bradetia.IServiceBridge.data.entity.IEntityNotes;
import com.bradetia.IServiceBridge.data.entity.Job;
import com.bradetia.IServiceBridge.data.entity.NotesTemplate;
import com.bradetia.IServiceBridge.iview.IEntityNotesView;
import com.bradetia.IServiceBridge.presenter.EntityNotesPresenter;
import com.bradetia.IServiceBridge.utils.OtherUtils;
import com.bradetia.IServiceBridge.utils.StringUtilis;
import com.bradetia.ServiceBridge.R;
import com.bradetia.ServiceBridge.client.AppGlobal;

import java.util.Vector;

public class FragmentEntityNotes extends BaseFragment implements IEntityNotesView, IAView {

	protected static final String TOGGLE_TAB_REMEMBER_CUSTOMER_NOTES = "TOGGLE_TAB_REMEMBER_CUSTOMER_NOTES";
	protected static final String TOGGLE_TAB_REMEMBER_LOCATION_NOTES = "TOGGLE_TAB_REMEMBER_LOCATION_NOTES";

	/**
	 * Stored in currentToggle to select which of the two note strings the editor shows and edits.
	 */
	static final int _PRIVATE = 1, _PUBLIC = 2;

	/**
	 * Group ids let onContextItemSelected tell the template list menu apart from the action menu.
	 */
	static final int groupTemplatesList = 1, groupTemplatesAction = 2;

	/**
	 * Item ids of the action menu; the chosen id is passed on as the action to applyNotesTemplate
	 * and setCurrentNotes.
	 */
	static final int actionInsert = 100, actionOverwrite = 101,
			actionAppend = 102;

	GlobalController GC;

	EntityNotesPresenter presenter;

	TextView tv_disabled, tv_readonly;

	EditText et_text;

	ToggleButton tb_private, tb_public;

	LinearLayout ll_focus;

	LinearLayout ll_notification;

	LinearLayout ll_toggles, ll_action;

	Button bt_save, bt_save_not;

	LinearLayout l_job_list_top;

	TextView tv_num;

	ProgressBar pb_job;

	View layout_main;

	Button bt_templates, bt_templates_action;

	LinearLayout ll_templates;

	LayoutInflater theInflater;

	ViewGroup theContainer;

	View thisFragmentView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// GC is read here, before onCreateView runs initAndSetUI, which calls GC.TM().
		GC = AppGlobal.getInstance().GC;
		initializePresenter();
	}

	/**
	 * Looks up views inside the inflated layout, so it only works after onCreateView has set
	 * thisFragmentView.
	 */
	protected View findViewById(int id) {
		return thisFragmentView.findViewById(id);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		theInflater = inflater;
		theContainer = container;

		thisFragmentView = theInflater.inflate(R.layout.entity_notes,
				theContainer, false);

		// If inflation yields no view, the host activity is finished and the fragment returns no
		// view.
		if (thisFragmentView == null) {
			if (getActivity() != null) {
				getActivity().finish();
			}
			return null;
		}

		initAndSetUI();

		return thisFragmentView;
	}

	@Override
	public void initAndSetUI() {
		tb_private = (ToggleButton) findViewById(R.id.tb_job_notes_private);
		tb_public = (ToggleButton) findViewById(R.id.tb_job_notes_public);

		bt_save = (Button) findViewById(R.id.bt_job_notes_save);
		bt_save_not = (Button) findViewById(R.id.bt_job_notes_save_not);

		tv_disabled = (TextView) findViewById(R.id.tv_job_notes_text_dis);
		tv_readonly = (TextView) findViewById(R.id.tv_job_notes_text_readonly);

		et_text = (EditText) findViewById(R.id.et_job_notes_text);

		et_text.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Copies the editor into whichever string matches currentToggle, so switching
				// toggles keeps unsaved edits of both kinds.
				if (currentToggle == _PRIVATE) {
					privateNotes = et_text.getText().toString();
				} else if (currentToggle == _PUBLIC) {
					publicNotes = et_text.getText().toString();
				}
				
				if (presenter != null) {
					presenter.onChanged(publicNotes, privateNotes);
					// showActionButtons is false while toggleButtonsAndControlEditFields loads
					// text with setText. Loaded text is still reported to the presenter, but only
					// later changes switch to edit mode, with keepFields true.
					if (showActionButtons) {
						togglesAreas(true, true);
					}
				}
			}

		});

		et_text.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					hideKeyboard();
				} else {
					showKeyboard();
				}
			}
		});

		// Tapping the read-only copy enters edit mode and puts the cursor at the end; for a
		// 12-character text the selection is set to 12.
		tv_readonly.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				togglesAreas(true, false);

				et_text.requestFocus();
				et_text.requestFocusFromTouch();

				int pos = et_text.getText().length();
				et_text.setSelection(pos);

			}
		});

		tb_private.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				toggleButtonsAndControlEditFields(_PRIVATE);
			}
		});

		tb_public.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				toggleButtonsAndControlEditFields(_PUBLIC);
			}
		});

		ll_toggles = (LinearLayout) findViewById(R.id.ll_job_notes_toggles);
		ll_action = (LinearLayout) findViewById(R.id.ll_job_notes_action);

		ll_focus = (LinearLayout) findViewById(R.id.hiddenFocus);
		ll_notification = (LinearLayout) findViewById(R.id.ll_notes_notification);

		bt_save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				presenter.onSave();
			}
		});

		bt_save_not.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Discard tells the presenter onSaveNot(true), then returns to view mode and
				// recomputes field visibility.
				presenter.onSaveNot(true);
				togglesAreas(false, false);
			}
		});

		l_job_list_top = (LinearLayout) findViewById(R.id.ll_job_top_bar);
		// When GC.TM() is true the top bar is hidden, and the label goes to the app's detail bar
		// instead, as in resetUI and setEntityNotes.
		l_job_list_top.setVisibility(GC.TM() ? View.GONE : View.VISIBLE);
		l_job_list_top.setBackgroundResource(R.drawable.top_bar_bg);

		tv_num = (TextView) findViewById(R.id.tv_job_number);

		pb_job = (ProgressBar) findViewById(R.id.entity_notes_fragment_load_layout);
		layout_main = findViewById(R.id.entity_notes_fragment_main_layout);

		ll_templates = (LinearLayout) findViewById(R.id.ll_job_notes_templates);
		ll_templates.setVisibility(View.GONE);

		bt_templates_action = (Button) findViewById(R.id.bt_job_notes_templates_action);
		// This button has no click listener; its action menu is opened from onContextItemSelected
		// after a template is picked.
		registerForContextMenu(bt_templates_action);

		bt_templates = (Button) findViewById(R.id.bt_job_notes_templates);
		bt_templates.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(getActivity() == null){
					return;
				}
				// Opens the template menu, which onCreateContextMenu fills only when
				// notesTemplates is not empty.
				getActivity().openContextMenu(bt_templates);
			}
		});
		registerForContextMenu(bt_templates);

		togglesAreas(false, false);
		resetUI();

	}

	/**
	 * Working copies of both note texts; setEntityNotes replaces them and template actions edit
	 * them.
	 */
	String publicNotes, privateNotes;

	/**
	 * Switches between view mode (toggles visible) and edit mode (save and discard visible), and
	 * mirrors the mode into the current item. With edit false and keepFields true, the field
	 * visibilities are left unchanged.
	 */
	private void togglesAreas(boolean edit, boolean keepFields) {

		inEdit = edit;
		
		if (currentItem != null) {
			currentItem.inNotesEditMode(inEdit);
		}

		ll_toggles.setVisibility(edit ? View.GONE : View.VISIBLE);
		ll_action.setVisibility(edit ? View.VISIBLE : View.GONE);

		if (edit || !keepFields) {
			et_text.setVisibility(edit && itemEditable ? View.VISIBLE
					: View.GONE);
			tv_readonly.setVisibility(edit || !itemEditable ? View.GONE
					: View.VISIBLE);

			controlEditFields();
		}

		// The read-only and disabled copies always get a trailing newline after the editor text.
		tv_disabled.setText(et_text.getText() + "\n");
		tv_readonly.setText(et_text.getText() + "\n");

	}

	@Override
	public void resetUI() {

		togglesAreas(false, true);

		et_text.setText("");

		tv_disabled.setText(et_text.getText());
		tv_readonly.setText(et_text.getText());

		// Any IllegalStateException while clearing labels is ignored, so the reset still moves
		// focus.
		try {
			tv_num.setText("");
			if (GC.TM()) {
				AppGlobal.getInstance().setDetailBarLable("");
			}
		} catch (java.lang.IllegalStateException e) {

		}

		// Moving focus to the hidden layout takes it from et_text, whose focus listener then hides
		// the keyboard.
		ll_focus.requestFocus();

	}

	@Override
	public void onResume() {
		super.onResume();

		// Pairs with onSaveState in onPause: state is restored first, then the data is refreshed.
		presenter.onRestoreState();
		presenter.onRefresh();

	}

	@Override
	public void onPause() {
		
		// Pushes the current edit mode into the item before the presenter saves state.
		if (currentItem != null) {
			currentItem.inNotesEditMode(inEdit);
		}

		hideKeyboard();
		presenter.onSaveState();

		super.onPause();
	}

	private void hideKeyboard() {
		if(getActivity() == null){
			return;
		}
		InputMethodManager imm = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(et_text.getWindowToken(),
				InputMethodManager.HIDE_NOT_ALWAYS);
	}

	private void showKeyboard() {
		if(getActivity() == null){
			return;
		}
		InputMethodManager imm = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(et_text, 0);
	}

	Vector<NotesTemplate> notesTemplates;

	IEntityNotes currentItem;

	boolean itemEditable = false;

	@Override
	public void setEntityNotes(IEntityNotes item, Job job, boolean editable) {

		// Recorded even when item is null; the rest of the method is then skipped and the previous
		// item stays shown.
		GC.lastEntityNote = item;

		if (item == null) {
			return;
		}

		currentItem = item;

		itemEditable = editable;

		notesTemplates = currentItem.getTemplatesList();
		ll_templates.setVisibility(OtherUtils.vempty(notesTemplates) ? View.GONE
				: View.VISIBLE);

		// Builds the title: company "X " with customer "Y" gives "X, Y", and an empty company
		// gives "Y". Location notes add " - " plus the location name, or " - Location Notes" when
		// it is blank. Customer notes with a blank result become "Customer Notes".
		String jobNumber = job.getCompanyName().trim();
		if (!StringUtilis.strIsEmptyOrWhiteSpace(job.getCustomerName())) {
			jobNumber += (StringUtilis.strIsEmptyOrWhiteSpace(jobNumber) ? ""
					: ", ") + job.getCustomerName().trim();
		}

		if (item instanceof CeoCustomerNotes
				&& StringUtilis.strIsEmptyOrWhiteSpace(jobNumber)) {
			jobNumber = "Customer Notes";
		}
		if (item instanceof CeoLocationNotes) {
			if (StringUtilis.strIsEmptyOrWhiteSpace(job.getLocationName())) {
				jobNumber += " - Location Notes";
			} else {
				jobNumber += " - " + job.getLocationName();
			}
		}
		try {
			tv_num.setText(jobNumber);
			if (GC.TM()) {
				AppGlobal.getInstance().setDetailBarLable(jobNumber);
			}
		} catch (java.lang.IllegalStateException e) {

		}

		publicNotes = currentItem.getMainNotes();
		privateNotes = currentItem.getPrivateNotes();

		// Reapplies the current toggle, so the same kind of notes stays selected when a new item
		// arrives.
		toggleButtonsAndControlEditFields(currentToggle);

	}

	/**
	 * Public notes are shown first until the user picks private.
	 */
	int currentToggle = _PUBLIC;

	/**
	 * Decides visibility: the editor only in edit mode on an editable item, the read-only copy
	 * only in view mode on an editable item, and the disabled copy only on a non-editable item.
	 * The notification replaces all three when the selected kind is not available.
	 */
	private void controlEditFields() {
		// notes of the selected kind are not available: show the notification instead
		boolean isColored = false;
		if ((currentItem != null)
				&& ((currentToggle == _PUBLIC && currentItem.isMainNotesNA()) || (currentToggle == _PRIVATE && currentItem
						.isPrivateNotesNA()))) {
			isColored = true;
		}

		if (isColored) {
			et_text.setVisibility(View.GONE);
			tv_readonly.setVisibility(View.GONE);
			tv_disabled.setVisibility(View.GONE);
			ll_notification.setVisibility(View.VISIBLE);
		} else {
			et_text.setVisibility(inEdit && itemEditable ? View.VISIBLE
					: View.GONE);

			tv_readonly.setVisibility(!inEdit && itemEditable ? View.VISIBLE
					: View.GONE);

			tv_disabled.setVisibility(itemEditable ? View.GONE : View.VISIBLE);
			ll_notification.setVisibility(View.GONE);

		}


	}

	private void toggleButtonsAndControlEditFields(int type) {

		currentToggle = type;

		tb_private.setChecked(type == _PRIVATE);
		tb_public.setChecked(type == _PUBLIC);

		controlEditFields();

		// Stops the setText below from switching the view into edit mode through the text watcher.
		showActionButtons = false;

		if (type == _PUBLIC) {
			et_text.setText(publicNotes);
		} else if (type == _PRIVATE) {
			et_text.setText(privateNotes);
		}
		tv_disabled.setText(et_text.getText() + "\n");
		tv_readonly.setText(et_text.getText() + "\n");

		showActionButtons = true;

		// Moves focus off the editor after loading, so the keyboard is not left open.
		ll_focus.requestFocus();

	}

	boolean inEdit;

	@Override
	public void notifyNotesSaved() {
		if(getActivity() == null){
			return;
		}
		// Confirms the save, then returns to view mode and hides the keyboard.
		Toast.makeText(getActivity().getApplicationContext(),
				getString(R.string.str_saved), Toast.LENGTH_SHORT).show();

		togglesAreas(false, false);

		hideKeyboard();

	}

	@Override
	public void setSubmitEnable(boolean saveEnable, boolean saveNotEnable) {
		bt_save.setEnabled(saveEnable);
		// When saving is allowed, discarding is not, and the item is in edit mode, the editor is
		// focused with the cursor at the end. saveNotEnable is then passed to togglesAreas as
		// keepFields.
		if (!saveNotEnable && saveEnable
				&& currentItem != null && currentItem.inNotesEditMode()) {
			et_text.requestFocus();
			et_text.requestFocusFromTouch();

			int pos = et_text.getText().length();
			et_text.setSelection(pos);
		}
		togglesAreas(saveEnable, saveNotEnable);
	}

	@Override
	public void showProgress() {

		// Swaps the progress bar and the main layout; an IllegalStateException here is ignored.
		try {
			pb_job.setVisibility(View.VISIBLE);
			layout_main.setVisibility(View.GONE);
		} catch (java.lang.IllegalStateException e) {

		}

	}

	@Override
	public void hideProgress() {

		try {
			pb_job.setVisibility(View.GONE);
			layout_main.setVisibility(View.VISIBLE);
		} catch (java.lang.IllegalStateException e) {

		}

	}

	@Override
	public void closeSelf() {
		if(getActivity() == null){
			return;
		}
		// Finishes the activity only when GC.TM() is false.
		if (!GC.TM()) {
			getActivity().finish();
		}
	}

	@Override
	public void initializePresenter() {

	}

	boolean showActionButtons = true;

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view,
			ContextMenu.ContextMenuInfo menuInfo) {

		// Each item id is the template's index in notesTemplates, which onContextItemSelected uses
		// to look it up again.
		if (view == bt_templates && !OtherUtils.vempty(notesTemplates)) {
			menu.setHeaderTitle("Templates");
			for (int i = 0; i < notesTemplates.size(); i++) {
				menu.add(groupTemplatesList, i, 0,
						notesTemplates.elementAt(i).getDescription());
			}
			return;
		}

		if (view == bt_templates_action) {
			menu.setHeaderTitle("Choose Action");
			menu.add(groupTemplatesAction, actionInsert, 0, "Insert at the top");
			menu.add(groupTemplatesAction, actionOverwrite, 0, "Overwrite");
			menu.add(groupTemplatesAction, actionAppend, 0,
					"Append at the end");
			return;
		}

	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (item.getGroupId() == groupTemplatesList
				&& !OtherUtils.vempty(notesTemplates)) {
			// The item id is the index given in onCreateContextMenu.
			NotesTemplate nt = notesTemplates.elementAt(item.getItemId());
			if (nt != null) {
				// Blank notes take the template directly as an overwrite. Otherwise the template
				// text is stored in the action button's tag, and the action menu is opened from a
				// posted task that runs after this handler returns.
				if (StringUtilis.strIsEmptyOrWhiteSpace(getCurrentNotes())) {
					applyNotesTemplate(nt.getTemplate(), actionOverwrite);
				} else {
					if(getActivity() == null){
						return false;
					}
					bt_templates_action.setTag(nt.getTemplate());
					bt_templates_action.post(new Runnable() {
						public void run() {
							if(getActivity() == null){
								return;
							}
							getActivity()
									.openContextMenu(bt_templates_action);
						}
					});
				}
			}
			return true;
		}
		if (item.getGroupId() == groupTemplatesAction) {
			// The tag holds the template text stored when the template was picked.
			applyNotesTemplate(bt_templates_action.getTag().toString(),
					item.getItemId());
			return true;
		}
		return false;
	}

	private String getCurrentNotes() {
		String ret = "";
		if (currentToggle == _PUBLIC) {
			ret = publicNotes;
		} else if (currentToggle == _PRIVATE) {
			ret = privateNotes;
		}
		return ret;
	}

	private void setCurrentNotes(String notes, int action) {

		if (currentToggle == _PUBLIC) {
			publicNotes = notes;
		} else if (currentToggle == _PRIVATE) {
			privateNotes = notes;
		}

		tv_readonly.setText(notes + "\n");

		// The selection is read before setText replaces the text; it is kept only when the action
		// is none of the three known ones.
		int selStart = et_text.getSelectionStart();

		// setText fires the text watcher, which reports to the presenter again and, with
		// showActionButtons true, switches to edit mode.
		et_text.setText(notes);

		// Insert puts the cursor at 0; overwrite and append put it at the end of the new text.
		if (action == actionInsert) {
			selStart = 0;
		}
		if (action == actionOverwrite) {
			selStart = et_text.getText().length();
		}
		if (action == actionAppend) {
			selStart = et_text.getText().length();
		}
		et_text.setSelection(selStart);

		tv_disabled.setText(notes + "\n");

		if (presenter != null) {
			presenter.onChanged(publicNotes, privateNotes);
		}

	}

	private void applyNotesTemplate(String template, int action) {

		String notes = getCurrentNotes();

		// With notes "abc" and template "T", insert gives "T\nabc" and append gives "abc\nT". With
		// blank notes no newline is added, so both give the blank text joined directly to "T".
		if (action == actionInsert) {
			notes = template
					+ (StringUtilis.strIsEmptyOrWhiteSpace(notes) ? "" : "\n")
					+ notes;
		}
		if (action == actionOverwrite) {
			notes = template;
		}
		if (action == actionAppend) {
			notes += (StringUtilis.strIsEmptyOrWhiteSpace(notes) ? "" : "\n")
					+ template;
		}

		setCurrentNotes(notes, action);

	}

}
