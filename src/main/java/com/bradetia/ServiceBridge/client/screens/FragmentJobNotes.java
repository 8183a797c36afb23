/*
 * Shows and edits a job's three kinds of notes (public or work order, private, invoice) in one
 * text area, chosen with toggle tabs, and passes every change to a JobNotesPresenter. Each kind's
 * text lives in its own String field. Switching tabs copies that field into et_text, and the text
 * watcher copies edits back and calls presenter.onChanged. Which of the editor, read-only or
 * disabled view shows depends on inEdit, jobEditable and the job's per-kind NA flags. When
 * GC.IsBackendPBT() is true, only the public tab is used and new notes come from a dialog,
 * appended with a timestamp. Notes templates from the presenter are applied through two chained
 * context menus.
 */
package com.bradetia.ServiceBridge.client.screens;

import android.app.AlertDialog;
import android.arch.lifecycle.Lifecycle;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.bradetia.IServiceBridge.IHandlers;
import com.bradetia.IServiceBridge.data.entity.Job;
import com.bradetia.IServiceBridge.data.entity.NotesTemplate;
import com.bradetia.IServiceBridge.iview.IJobNotesView;
import com.bradetia.IServiceBridge.presenter.JobNotesPresenter;
import com.bradetia.IServiceBridge.utils.OtherUtils;
import com.bradetia.IServiceBridge.utils.StringUtilis;
import com.bradetia.ServiceBridge.R;
import com.bradetia.ServiceBridge.client.AppGlobal;
import com.bradetia.SysLog;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * The fragment is its own presenter view and its own tabs-indicator handler. It registers as that
 * handler in onResume and unregisters in onPause, so tab check marks are only updated while it is
 * in the foreground.
 */
public class FragmentJobNotes extends FragmentJob
        implements  IHandlers.JobNotesTabsIndicatorHandler, IJobNotesView, IAView, IAView.IActionButtonOwner {

    /**
     * Preference key under which the last selected tab (one of the constants below) is kept
     * between pauses and resumes.
     */
    protected static final String TOGGLE_TAB_REMEMBER_JOB_NOTES = "TOGGLE_TAB_REMEMBER_JOB_NOTES";
    /**
     * Tab identifiers stored in currentToggle and persisted under TOGGLE_TAB_REMEMBER_JOB_NOTES;
     * any value other than _PUBLIC or _PRIVATE is treated as invoice by the text-routing branches.
     */
    static final int
            _PRIVATE = 1,
            _PUBLIC = 2,
            _INVOICE = 3;

    /**
     * Context menu ids: template entries use group 1 with their list index as item id, action
     * entries use group 2 with ids 100 to 102, so the two menus are told apart by group id rather
     * than item id.
     */
    static final int  groupTemplatesList = 1,
                            actionInsert = 100,
                            actionOverwrite = 101,
                            actionAppend = 102,
                            groupTemplatesAction = 2;

    LinearLayout ll_toggles, ll_action, ll_focus, ll_templates, ll_notification;
    EditText et_text;
    TextView tv_disabled, tv_readonly;
    ScrollView sv_readonly, sv_disabled;
    ToggleButton tb_private, tb_public, tb_invoice;
    Button bt_save, bt_save_not, bt_templates, bt_templates_action;
    /**
     * Working copies of each note kind; they, not the Job, hold unsaved edits, and
     * presenter.onChanged always receives all three together.
     */
    String publicNotes, privateNotes, invoiceNotes;
    Job job;
    /**
     * inEdit is true while the inline editor is active and is mirrored into job.inNotesEditMode by
     * togglesAreas.
     */
    boolean InvoiceNotesEnabled, inEdit;
    /**
     * lastEditPosition holds the cursor position saved in onPause, or -1 when the pause happened
     * outside edit mode.
     */
    int lastEditPosition = -1, currentToggle = _PUBLIC;

    /**
     * Cleared by toggleButtons while it loads a tab's text, so that the text watcher does not
     * switch the screen into edit mode for a programmatic setText.
     */
    boolean showActionButtons = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The presenter is created before any view exists, so the text watcher and button handlers
        // installed later can reach it.
        initializePresenter();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        thisFragmentView = theInflater.inflate(R.layout.job_notes, theContainer, false);
        // When no layout could be inflated the fragment closes itself and returns no view.
        if (thisFragmentView == null) {
            closeSelf();
            return null;
        }

        initAndSetUI();
        // Must follow initAndSetUI, because toggleButtons writes to the toggle buttons and text
        // views found there.
        toggleButtons(_PUBLIC);

        return thisFragmentView;
    }

    @Override
    public void initAndSetUI() {
        tb_private = (ToggleButton) findViewById(R.id.tb_job_notes_private);
        tb_public = (ToggleButton) findViewById(R.id.tb_job_notes_public);
        tb_invoice = (ToggleButton) findViewById(R.id.tb_job_notes_invoice);
        bt_save = (Button) findViewById(R.id.bt_job_notes_save);
        bt_save_not = (Button) findViewById(R.id.bt_job_notes_save_not);
        tv_disabled = (TextView) findViewById(R.id.tv_job_notes_text_dis);
        tv_readonly = (TextView) findViewById(R.id.tv_job_notes_text_readonly);
        et_text = (EditText) findViewById(R.id.et_job_notes_text);
        sv_readonly = (ScrollView) findViewById(R.id.sv_job_notes_readonly);
        sv_disabled = (ScrollView) findViewById(R.id.sv_job_notes_text_dis);

        et_text.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(final Editable editable) {
                // Copies the edited text into the field of the tab being shown; invoice is the
                // fallback branch for any other toggle value.
                if (currentToggle == _PUBLIC) publicNotes = et_text.getText().toString();
                else
                if (currentToggle == _PRIVATE) privateNotes = et_text.getText().toString();
                else invoiceNotes = et_text.getText().toString();

                if( presenter != null ) {
                    presenter.onChanged(publicNotes, privateNotes, invoiceNotes);

                    // Typing enters edit mode with showAlways true, which reveals the save buttons
                    // and hides the tabs but leaves the editor and read-only views as they are.
                    if ( showActionButtons ) togglesAreas(true, true);
                }
            }
        });

        et_text.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) hideKeyboard();
                else showKeyboard();
            }
        });

        tv_readonly.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With GC.IsBackendPBT() true, inline editing is not offered; notes are added only
                // through the dialog opened by the " + " action.
                if( GC.IsBackendPBT() ) return;
                togglesAreas(true, false);
                et_text.requestFocus();
                et_text.requestFocusFromTouch();
                // Places the cursor after the last character so the user continues at the end of
                // the existing notes.
                et_text.setSelection(et_text.getText().length());
            }
        });
        tb_private.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { toggleButtons(_PRIVATE); }
        });
        tb_public.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { toggleButtons(_PUBLIC); }
        });
        tb_invoice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { toggleButtons(_INVOICE); }
        });

        ll_toggles = (LinearLayout) findViewById(R.id.ll_job_notes_toggles);
        ll_action = (LinearLayout) findViewById(R.id.ll_job_notes_action);

        ll_focus = (LinearLayout) findViewById(R.id.hiddenFocus);

        ll_notification = (LinearLayout) findViewById(R.id.ll_notes_notification);

        bt_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.onSave();
            }
        });

        bt_save_not.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Discarding leaves edit mode with showAlways false, so the editor is hidden and
                // the read-only or disabled view comes back.
                presenter.onSaveNot(true);
                togglesAreas(false, false);
            }
        });

        ll_templates = (LinearLayout) findViewById(R.id.ll_job_notes_templates);
        ll_templates.setVisibility(View.GONE);
        bt_templates_action = (Button) findViewById(R.id.bt_job_notes_templates_action);
        // The action button is never clicked directly; its context menu is opened in code from
        // onContextItemSelected after a template is picked.
        registerForContextMenu(bt_templates_action);

        bt_templates = (Button) findViewById(R.id.bt_job_notes_templates);
        bt_templates.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getActivity() is null when the fragment is detached, and the menu would have no
                // host then.
                if( getActivity() == null ) return;
                getActivity().openContextMenu(bt_templates);
            }
        });

        registerForContextMenu(bt_templates);


        super.initAndSetUI();
        // resetUI empties et_text, which fires the text watcher and stores an empty string into
        // the current tab's field before any job data is set.
        resetUI();
    }

    /**
     * Switches between edit and view mode. With edit false and showAlways true the editor and
     * read-only visibilities are left untouched and only the toggles, action bar and mirrored
     * texts change. For example, togglesAreas(true, true) from typing hides the tabs, shows the
     * save buttons and keeps et_text visible.
     */
    private void togglesAreas(boolean edit, boolean showAlways ) {
        inEdit = edit;
        if( job != null ) job.inNotesEditMode = inEdit;

        // The tabs hide while editing or when GC.IsBackendPBT() is true; the save bar shows only
        // while editing outside that mode.
        ll_toggles.setVisibility( inEdit || GC.IsBackendPBT() ? View.GONE : View.VISIBLE );
        ll_action.setVisibility( inEdit && !GC.IsBackendPBT() ? View.VISIBLE : View.GONE );

        if( edit || !showAlways ) {
            et_text.setVisibility( inEdit && jobEditable ? View.VISIBLE : View.GONE );
            tv_readonly.setVisibility( inEdit || !jobEditable ? View.GONE : View.VISIBLE );
            // Applied after the two lines above so that a note kind marked NA overrides them and
            // hides both views.
            controlEditFields();
        }

        // The trailing newline keeps a blank line at the end of the scrollable display copies.
        tv_disabled.setText( et_text.getText().toString()+"\n" );
        tv_readonly.setText( et_text.getText().toString()+"\n" );
    }

    @Override
    public void resetUI() {
        super.resetUI();
        DefaultLayout();
        et_text.setText("");
        tv_disabled.setText( et_text.getText() );
        tv_readonly.setText( et_text.getText() );
        // Initial invoice tab visibility comes from GC.ShowInvoiceNotes(); setInvoiceNotesEnabled
        // may change it later.
        tb_invoice.setVisibility( GC.ShowInvoiceNotes() ? View.VISIBLE : View.GONE );

        // Moving focus to the hidden layout keeps et_text from gaining focus and raising the
        // keyboard.
        ll_focus.requestFocus();
    }

    /**
     * View mode with nothing loaded: read-only text visible, editor, disabled view and save bar
     * hidden, and each ScrollView following its text view.
     */
    private void DefaultLayout() {
        ll_toggles.setVisibility( GC.IsBackendPBT() ? View.GONE : View.VISIBLE );
        ll_action.setVisibility( View.GONE );
        tv_readonly.setVisibility( View.VISIBLE );
        et_text.setVisibility( View.GONE );
        tv_disabled.setVisibility( View.GONE );
        sv_readonly.setVisibility( tv_readonly.getVisibility() );
        sv_disabled.setVisibility( tv_disabled.getVisibility() );
    }

    @Override
    public boolean canShowActionButtonList() {
        return false;
    }

    @Override
    public boolean canShowActionButtonDetail() {
        // The detail action button is offered only for an editable job when GC.IsBackendPBT() is
        // true, which matches the " + " action set up in onResume.
        return jobEditable && GC.IsBackendPBT();
    }

    @Override
    public void onResume() {
        // Restores the tab chosen before the last pause; toggleButtons applies it when setJobData
        // runs, after checking that the choice is still allowed.
        currentToggle = GC.getPrfInteger(TOGGLE_TAB_REMEMBER_JOB_NOTES, _PUBLIC);

        AppGlobal.getInstance().GC.setJobNotesTabsIndicatorHandler( this );

        super.onResume();
        ll_focus.requestFocus();
        // The job-list header strip shows only when GC.TM() is false.
        l_job_list_top.setVisibility( !GC.TM() ? View.VISIBLE : View.GONE );
        if( GC.IsBackendPBT() ) {
            // The "Add" button always shows the "+" sign and opens the notes editor
            if( GC.TM() ) {
                AppGlobal.getInstance().setDetailBarAction(" + ", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showNotesEditor();
                    }
                }, "JobList.onResume");
            }else{
                bt_job_top_action.setText(" + ");
                bt_job_top_action.setVisibility(View.VISIBLE);
                bt_job_top_action.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showNotesEditor();
                    }
                });
            }
        }
    }

    @Override
    public void onPause() {

        AppGlobal.getInstance().GC.setJobNotesTabsIndicatorHandler( null );

        if ( job != null ) {
            lastEditPosition = -1;
            // The cursor position is kept only when the pause interrupts an edit, so
            // setSubmitEnable can put it back later; otherwise it stays -1.
            if( job.inNotesEditMode ) lastEditPosition = et_text.getSelectionStart();
            // Edit mode is not carried over on the job, so the screen comes back in view mode
            // unless setSubmitEnable turns it on again.
            job.inNotesEditMode = false;
        }
        hideKeyboard();
        GC.putPrfInteger(TOGGLE_TAB_REMEMBER_JOB_NOTES, currentToggle);
        super.onPause();
    }

    private void hideKeyboard() {
        // Both keyboard helpers do nothing when the fragment is detached, because the input method
        // service is reached through the activity.
        if( getActivity() == null ) return;
        InputMethodManager inputMethodManager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(et_text.getWindowToken(), 2);
    }

    private void showKeyboard() {
        if( getActivity() == null ) return;
        InputMethodManager inputMethodManager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.showSoftInput(et_text, 0);
    }


    @Override
    public void initializePresenter() {
        // Passes the shared GC from AppGlobal and hands the same presenter to the base class, so
        // both hold one instance.
        presenter = new JobNotesPresenter(this, AppGlobal.getInstance().GC);
        super.setPresenter( presenter );
    }

    JobNotesPresenter presenter;

    @Override
    public void setJobData(final Job aJob) {
        // Ignores job data that arrives before the fragment is started, when the views may not be
        // ready for it.
        if( !getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED) ) return;

        GC.lastJobNotesJob = aJob;
        // The job is also stored on GC.lastJobNotesJob; a null job closes the fragment.
        job = GC.lastJobNotesJob;
        if( job == null ) {
            closeSelf();
            return;
        }

        super.setJobData(job);

        publicNotes = job.getWorkOrderNotes();
        privateNotes = job.getPrivateNotes();
        invoiceNotes = job.getInvoiceNotes();

        // Reapplies the remembered tab, which also loads the freshly read note text into the
        // views.
        toggleButtons(currentToggle);

        // The templates area shows only when the presenter has at least one template.
        ll_templates.setVisibility( OtherUtils.vempty( presenter.notesTemplates ) ? View.GONE : View.VISIBLE);

        // Help guide step 30 shows the hint once and moves the job to step 40, so the message does
        // not repeat.
        if( GC.HelpGuideEnabled() && job.getLastHelpGuideStep() == 30 ) {
            BaseScreen.showHelpGuideMessage(getActivity(),
                    "After reading work order notes and private notes click on the \"Pics\" tab.", null);
            GC.getDBHelper().updateJobLastHelpGuideStep(job.getJobID(), 40);
        }
    }

    /**
     * Selects a tab after forcing it to an allowed value. For example, _INVOICE with invoice notes
     * disabled becomes _PUBLIC, and any tab becomes _PUBLIC when GC.IsBackendPBT() is true. It
     * then loads that tab's text.
     */
    private void toggleButtons( int whatButtonWasClicked) {
        currentToggle = whatButtonWasClicked;
        if( currentToggle == _INVOICE && !InvoiceNotesEnabled ) currentToggle = _PUBLIC;
        if( GC.IsBackendPBT() && currentToggle != _PUBLIC ) currentToggle = _PUBLIC;

        tb_private.setChecked( currentToggle == _PRIVATE );
        tb_public.setChecked( currentToggle == _PUBLIC );
        tb_invoice.setChecked( currentToggle == _INVOICE );

        controlEditFields();

        // setText below fires the text watcher, which still calls presenter.onChanged but skips
        // entering edit mode while this flag is false.
        showActionButtons = false;
        if( currentToggle == _PUBLIC ) et_text.setText( publicNotes );
        else
        if( currentToggle == _PRIVATE ) et_text.setText( privateNotes );
        else et_text.setText( invoiceNotes );

        tv_disabled.setText( et_text.getText() + "\n" );
        tv_readonly.setText( et_text.getText() + "\n" );

        showActionButtons = true;
        // Takes focus away from et_text after loading, so switching tabs does not open the
        // keyboard.
        ll_focus.requestFocus();
    }

    private void controlEditFields() {
        // NA is true only when a job is loaded and the note kind shown by the current tab is
        // flagged not applicable; with no job every kind counts as available.
        boolean NA = job != null && (
                    (currentToggle == _PUBLIC && job.isWorkOrderNotesNA())
                    ||
                    (currentToggle == _PRIVATE && job.isPrivateNotesNA())
                    ||
                    (currentToggle == _INVOICE && job.isInvoiceNotesNA())
                );

        // A not-applicable note kind hides all three text views and shows the notification area
        // instead.
        if( NA ) {
            et_text.setVisibility(View.GONE);
            tv_readonly.setVisibility(View.GONE);
            tv_disabled.setVisibility(View.GONE);

            ll_notification.setVisibility(View.VISIBLE);
        } else {
            // Otherwise exactly one view shows: the editor when editing an editable job, the
            // read-only text when viewing an editable job, and the disabled text when the job is
            // not editable.
            et_text.setVisibility( inEdit && jobEditable ? View.VISIBLE : View.GONE );
            tv_readonly.setVisibility( !inEdit && jobEditable ? View.VISIBLE : View.GONE );
            tv_disabled.setVisibility( jobEditable ? View.GONE : View.VISIBLE );

            ll_notification.setVisibility(View.GONE);
        }

        // Each ScrollView takes its text view's visibility so an empty scroll frame never stays on
        // screen.
        sv_readonly.setVisibility( tv_readonly.getVisibility() );
        sv_disabled.setVisibility( tv_disabled.getVisibility() );
    }

    @Override
    public void setInvoiceNotesEnabled( boolean value ) {
        InvoiceNotesEnabled = value;
        tb_invoice.setVisibility( InvoiceNotesEnabled ? View.VISIBLE : View.GONE );
        // When the invoice tab disappears while selected, the screen falls back to the public tab
        // and reloads its text.
        if( currentToggle == _INVOICE && !InvoiceNotesEnabled ) {
            currentToggle = _PUBLIC;
            toggleButtons(currentToggle);
        }
    }

    @Override
    public void notifyNotesSaved() {
        if( getActivity() == null ) return;

        Toast.makeText(getActivity().getApplicationContext(), getString(R.string.str_saved), Toast.LENGTH_SHORT).show();

        // After a save the screen returns to view mode, with the editor hidden.
        togglesAreas(false, false);

        hideKeyboard();
        if( GC.IsBackendPBT() ) {
            // After saving, scroll to the bottom of the notes
            if( sv_readonly.getVisibility() == View.VISIBLE) {
                // The scroll to the bottom is posted with a 500 ms delay so it runs after the text
                // just set by togglesAreas.
                sv_readonly.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        sv_readonly.fullScroll(ScrollView.FOCUS_DOWN);
                    }
                }, 500);
            }
            if( sv_disabled.getVisibility() == View.VISIBLE) {
                sv_disabled.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        sv_disabled.fullScroll(ScrollView.FOCUS_DOWN);
                    }
                }, 500);
            }
        }
    }

    @Override
    public boolean onCancel() {
        return false;
    }

    @Override
    public void setSubmitEnable( boolean enable, boolean alwaysShowInOnlineMode ) {
        bt_save.setEnabled( enable );

        // Restores the edit session only when the job was left in edit mode and showAlways is
        // false. For example, with 10 characters and lastEditPosition 4 the cursor goes to 4; with
        // -1, 0 or 10 it goes to the end at 10.
        if( !alwaysShowInOnlineMode && enable && job != null && job.inNotesEditMode ) {
            et_text.requestFocus();
            et_text.requestFocusFromTouch();
            try {
                if( lastEditPosition > 0 && lastEditPosition < et_text.getText().length() )
                    et_text.setSelection(lastEditPosition);
                else et_text.setSelection(et_text.getText().length());
            } catch ( Exception e ) {
                // A failed setSelection is only logged, and the mode change below still runs.
                SysLog.print("FragmentJobNotes>> setSelection error: " + e.getMessage());
            }
        }

        // The enable flag doubles as the edit flag, so disabling submit also leaves edit mode.
        togglesAreas(enable, alwaysShowInOnlineMode);
    }

    @Override
    public void setJobEditable( boolean value ) {
        super.setJobEditable( value );

        // The top action button shows only for an editable job when GC.TM() is false and
        // GC.IsBackendPBT() is true; otherwise the detail bar action from AppGlobal is shown.
        if( !GC.TM() && GC.IsBackendPBT() ) {
            bt_job_top_action.setVisibility( jobEditable? View.VISIBLE : View.GONE );
        } else {
            AppGlobal.getInstance().showDetailBarAction("FragmentJobNotes.setJobEditable");
        }

        // Same one-of-three visibility rule as in controlEditFields, without the NA check.
        et_text.setVisibility( inEdit && jobEditable ? View.VISIBLE : View.GONE );
        tv_readonly.setVisibility( !inEdit && jobEditable ? View.VISIBLE : View.GONE );
        tv_disabled.setVisibility( jobEditable ? View.GONE : View.VISIBLE );

        sv_readonly.setVisibility( tv_readonly.getVisibility() );
        sv_disabled.setVisibility( tv_disabled.getVisibility() );
    }

    private void showNotesEditor() {
        SysLog.print("DIALOG: showNotesEditor: instead of edit inline");

        if( getActivity() == null ) return;
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        LayoutInflater layoutInflater = getActivity().getLayoutInflater();
        // Reuses the suspension_reason layout and its text field as the input for new notes.
        View promptView = layoutInflater.inflate(R.layout.suspension_reason, null);
        final EditText input = (EditText) promptView.findViewById(R.id.et_suspension_reason);
        input.setText("");

        // setup a dialog window
        alertDialogBuilder.setTitle("New Notes")
                .setView(promptView)
                .setPositiveButton(getString(R.string.str_submit), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String notes = input.getText().toString();
                        // An empty or blank entry reopens a new, empty editor dialog and dismisses
                        // this one, so nothing is saved until real text is submitted.
                        if( StringUtilis.strIsEmptyOrWhiteSpace(notes) ) {
                            SysLog.print("DIALOG: showNotesEditor. notes empty");
                            showNotesEditor();
                            dialog.dismiss();
                        } else {
                            SysLog.print("DIALOG: showNotesEditor. notes entered:" + notes);
                            saveJobNotes(notes);
                        }
                    }
                })
                .setNegativeButton(getString(R.string.dlg_cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                SysLog.print("DIALOG: showNotesEditor. Cancel pressed");
                                dialog.dismiss();
                            }
                        });

        // create an alert dialog
        final AlertDialog alertD = alertDialogBuilder.create();

        input.setFocusable(true);
        input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean gotFocus) {
                // The soft keyboard is forced visible while the input has focus and hidden when it
                // loses it.
                if (gotFocus) alertD.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                else alertD.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            }
        });
        alertD.show();
    }

    /**
     * Appends notes to the current tab as a timestamped entry, the date and time in "M/dd/yyyy
     * h:mm a" on one line and the text below it. A blank line separates the entry from existing
     * notes. If the existing notes are blank, the entry is added with no separator in front.
     */
    private void saveJobNotes( String notes )
    {
        String dt = new SimpleDateFormat("M/dd/yyyy h:mm a").format(Calendar.getInstance().getTime());
        String entry = dt + "\n" + notes;
        if( currentToggle == _PUBLIC ) {
            publicNotes = publicNotes + (StringUtilis.strIsEmptyOrWhiteSpace(publicNotes) ? "" : "\n\n") + entry;
            tv_readonly.setText(publicNotes);
        } else if( currentToggle == _PRIVATE ) {
            privateNotes = privateNotes + (StringUtilis.strIsEmptyOrWhiteSpace(privateNotes) ? "" : "\n\n") + entry;
            tv_readonly.setText(privateNotes);
        } else {
            invoiceNotes = invoiceNotes + (StringUtilis.strIsEmptyOrWhiteSpace(invoiceNotes) ? "" : "\n\n") + entry;
            tv_readonly.setText(invoiceNotes);
        }
        // The editor and the disabled view are synced from the read-only text so all three show
        // the same notes.
        et_text.setText(tv_readonly.getText());
        tv_disabled.setText(tv_readonly.getText());
        if (presenter != null) {
            // onChanged receives the full updated notes, while onAddNewNotes receives only the new
            // text in the slot of the current tab, with empty strings in the other two.
            presenter.onChanged(publicNotes, privateNotes, invoiceNotes);
            if( currentToggle == _PUBLIC ) presenter.onAddNewNotes(notes, "", "");
            else
            if( currentToggle == _PRIVATE ) presenter.onAddNewNotes("", notes, "");
            else presenter.onAddNewNotes("", "", notes);
        }
    }

    @Override
    public void onChangeWorkOrder(boolean hasNotes) {
        // The label gets a check mark prefix when the kind has notes; on and off text are set
        // together so the label is the same in both states.
        String onText = (hasNotes? "\u2713 " : "")+"Work Order";

        // The label is only rewritten when it differs from the current on-text.
        if( !StringUtilis.strEqual(onText, tb_public.getTextOn().toString()) ) {
            tb_public.setTextOn( onText );
            tb_public.setTextOff( onText );
            tb_public.setChecked( tb_public.isChecked() );// to update text on refresh
        }
    }

    @Override
    public void onChangePrivate(boolean hasNotes) {
        String onText = (hasNotes? "\u2713 " : "")+"Private";

        if( !StringUtilis.strEqual(onText, tb_private.getTextOn().toString()) ) {
            tb_private.setTextOn(onText);
            tb_private.setTextOff(onText);
            tb_private.setChecked(tb_private.isChecked());// to update text on refresh
        }
    }

    @Override
    public void onChangeInvoice(boolean hasNotes) {
        String onText = (hasNotes? "\u2713 " : "")+"Invoice";

        if( !StringUtilis.strEqual(onText, tb_invoice.getTextOn().toString()) ) {
            tb_invoice.setTextOn(onText);
            tb_invoice.setTextOff(onText);
            tb_invoice.setChecked(tb_invoice.isChecked());// to update text on refresh
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Menus can be requested before the presenter exists, and it is created here before its
        // templates are read.
        if( presenter == null ) {
            SysLog.print("FragmentJobClient=> presenter is null. Initialize onCreateContextMenu.", false, true);
            initializePresenterAndGetJob();
        }

        if( v == bt_templates && !OtherUtils.vempty( presenter.notesTemplates ) ) {
            menu.setHeaderTitle( "Templates" );
            // Each template's list index becomes its menu item id, and onContextItemSelected uses
            // that id to find it again.
            for(int i = 0; i < presenter.notesTemplates.size(); i++)
                menu.add(groupTemplatesList, i, 0, presenter.notesTemplates.elementAt(i).getDescription());
            return;
        }

        if( v == bt_templates_action ) {
            menu.setHeaderTitle( "Choose Action" );
            menu.add(groupTemplatesAction, actionInsert, 0, "Insert at the top");
            menu.add(groupTemplatesAction, actionOverwrite, 0, "Overwrite");
            menu.add(groupTemplatesAction, actionAppend, 0, "Append at the end");
            return;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if( presenter == null ) {
            SysLog.print("FragmentJobClient=> presenter is null. Initialize onContextItemSelected.", false, true);
            initializePresenterAndGetJob();
        }

        if( item.getGroupId() == groupTemplatesList && !OtherUtils.vempty( presenter.notesTemplates ) ) {
            // The item id is used as an index into notesTemplates, which relies on the list being
            // unchanged since the menu was built.
            NotesTemplate template = presenter.notesTemplates.elementAt(item.getItemId());
            if( template != null ) {
                // Blank current notes take the template directly as an overwrite, with no action
                // menu.
                if (StringUtilis.strIsEmptyOrWhiteSpace(getCurrentNotes())) {
                    applyNotesTemplate(template.getTemplate(), actionOverwrite);
                } else {
                    if( getActivity() == null ) return true;

                    // The chosen template text is kept in the action button's tag, and the action
                    // menu handler reads it back.
                    bt_templates_action.setTag(template.getTemplate());
                    // Opening the second menu is posted so it runs after this selection callback
                    // returns.
                    bt_templates_action.post(new Runnable() {
                        @Override
                        public void run() {
                            if( getActivity() == null ) return;
                            getActivity().openContextMenu(bt_templates_action);
                        }
                    });
                }
            }

            return true;
        }

        if( item.getGroupId() == groupTemplatesAction ) {
            // The item id is one of actionInsert, actionOverwrite or actionAppend and picks how
            // the stored template is combined.
            applyNotesTemplate(bt_templates_action.getTag().toString(), item.getItemId());
            return true;
        }

        return false;
    }

    /**
     * Returns the working copy for the current tab, with invoice as the fallback for any other
     * value.
     */
    private String getCurrentNotes() {
        return currentToggle == _PUBLIC ? publicNotes :
                (currentToggle == _PRIVATE ? privateNotes : invoiceNotes);
    }

    /**
     * Stores the combined text for the current tab and refreshes all three views. The cursor is
     * set to 0 for insert and to the end for overwrite or append; any other action keeps the
     * selection start taken before the text was replaced.
     */
    private void setCurrentNotes(String template, int action) {
        if( currentToggle == _PUBLIC ) publicNotes = template;
        else
        if( currentToggle == _PRIVATE ) privateNotes = template;
        else invoiceNotes = template;

        tv_readonly.setText(template);
        int cursor = et_text.getSelectionStart();
        et_text.setText(tv_readonly.getText());
        if( action == actionInsert ) cursor = 0;
        if( action == actionOverwrite ) cursor = et_text.getText().length();
        if( action == actionAppend ) cursor = et_text.getText().length();
        et_text.setSelection(cursor);
        tv_disabled.setText(tv_readonly.getText());

        if( presenter != null ) presenter.onChanged(publicNotes, privateNotes, invoiceNotes);
    }

    /**
     * Combines a template with the current notes. With notes "abc" and template "T", insert gives
     * "T\nabc", append gives "abc\nT" and overwrite gives "T". When the notes are blank, insert
     * and append add no newline.
     */
    private void applyNotesTemplate(String template, int action) {
        String notes = getCurrentNotes();
        if( action == actionInsert )
            notes = template + (StringUtilis.strIsEmptyOrWhiteSpace(notes) ? "" : "\n") + notes;

        if( action == actionOverwrite ) notes = template;

        if( action == actionAppend )
            notes = notes + (StringUtilis.strIsEmptyOrWhiteSpace(notes) ? "" : "\n") + template;

        setCurrentNotes(notes, action);
    }
}
