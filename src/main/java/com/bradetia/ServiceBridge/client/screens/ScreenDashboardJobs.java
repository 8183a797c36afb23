/*
 * Hosts two fragment panes, a list pane and a detail pane, and keeps a title and button bar above
 * each in step with two integer states, listState and detailState. Outside callers set those
 * states through setListBarState and setDetailBarState, and refreshBars then turns them into
 * labels, button visibility and tab highlighting. On create the screen registers itself and its
 * fragment manager with the AppGlobal singleton, builds the bar and places a dashboard and an
 * empty fragment only on a fresh start. On resume it acts on one-shot static requests in
 * GlobalController to open a given job or a new one. The detail back or cancel button first lets
 * the current detail fragment handle the cancel, and otherwise opens the fragment picked by the
 * backToDetailCase value recorded by the last setBackToSomeDetailView call.
 */
package com.bradetia.ServiceBridge.client.screens;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bradetia.IServiceBridge.GlobalController;
import com.bradetia.IServiceBridge.IHandlers;
import com.bradetia.IServiceBridge.data.entity.FormsDataH;
import com.bradetia.ServiceBridge.R;
import com.bradetia.ServiceBridge.SBSoftKeyboardLayout;
import com.bradetia.ServiceBridge.client.AppGlobal;
import com.bradetia.ServiceBridge.customform.ui.DashboardCustomFormFragment;
import com.bradetia.ServiceBridge.customform.ui.JobCustomFormFragment;
import com.bradetia.SysLog;
import com.bradetia.sb.ui.fragment.equipment.JobEquipmentItemTabFragment;

/**
 * The notes indicator handler is registered in onResume and cleared in onPause, so GC can reach
 * onChange only while this screen is in the foreground.
 */
public class ScreenDashboardJobs extends BaseScreen implements IHandlers.JobNotesIndicatorHandler
{
    GlobalController GC;
    Button btBackToDashBoard;
    Button btActionDetailView;
    Button btActionListView;
    Button btBackToSomeDetailView;
    Button btBackToSomeDetailViewBack;
    /**
     * These codes are stored in backToDetailCase and read by the switch in backToSomeDetailView.
     * Any other value, including the initial 0, makes that switch do nothing.
     */
    static final int backToJobClient = 1;
    static final int backToJobDetail = 2;
    static final int backToCFListJ = 3;
    static final int backToCFListD = 4;
    static final int backToEQList = 5;
    static final int backToCustomForm = 8;
    static final int backToJobClientFromHistory = 100;

    /**
     * Only setBackToSomeDetailView writes this field, and the last call wins. A later refreshBars
     * for a state that never calls it leaves the old target in place.
     */
    int backToDetailCase = 0;

    LinearLayout llTabs;

    TextView tvDashBoardTitle;
    TextView tvDetailTitle;
    LinearLayout llJobSubBar;
    Button ibtnJobClient;
    Button ibtnJobDetails;
    Button ibtnJobNotes;
    Button ibtnJobPics;
    Button ibtnJobSketch;
    Button ibtnJobSignature;
    Button ibtnJobCF;
    Button ibtnJobEQ;
    Button ibtnJobGenDoc;
    Button ibtnJobToDo;

    @Override
    public void onChange(boolean hasNotes) {
        // The null check keeps a notes change that arrives before initAndSetUI has bound the
        // buttons from throwing.
        if (ibtnJobNotes != null) {
            ibtnJobNotes.setText( hasNotes ? "\u2713 Notes" : "Notes");
        }
    }

    /**
     * One listener serves all ten tab buttons. Each button's tag holds the menu id set in
     * initAndSetUI, and the listener unboxes it for gotoJobTab. A button with no Integer tag would
     * fail on the cast.
     */
    View.OnClickListener barJobAction = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int id = (Integer)view.getTag();
            AppGlobal.getInstance().gotoJobTab(id);
        }
    };

    // 200 is the dashboard list state, 0 the blank detail state
    private int listState = GlobalController.STATE_DASHBOARD;
    /**
     * A detail state of 0 means no detail content. refreshBars then hides the detail title and
     * shows no job tab bar.
     */
    private int detailState = 0;


    @Override
    public void onResume() {
        super.onResume();
        AppGlobal.getInstance().GC.setJobNotesIndicatorHandler(this);
        // jobIdToOpen is a one-shot request and is cleared at the end of this block. It must not be
        // cleared earlier, because it is read again below.
        if(GlobalController.jobIdToOpen != null){
            // The requested job id is stored in GC first. In the else branch the existing
            // fragment's presenter is also pointed at it directly and refreshed.
            GC.putSelectedJobId(GlobalController.jobIdToOpen);

            FragmentJob currentJob = null;
            // If the detail pane holds a fragment that is not a FragmentJob, such as the initial
            // FragmentEmpty, the cast throws and the exception is swallowed. currentJob stays
            // null, so a new FragmentJobClient is shown.
            try
            {
                currentJob = (FragmentJob) getSupportFragmentManager()
                        .findFragmentById(R.id.ll_detail_fragment_place);
            }
            catch (Exception e){}
            if (currentJob == null)
            {
                currentJob = new FragmentJobClient();
                AppGlobal.getInstance().showDetailFragment(currentJob);
            }
            else
            {
                currentJob.presenter.setCurrentJobID(GlobalController.jobIdToOpen);
                currentJob.presenter.onRefresh();
            }
            AppGlobal.getInstance().setFragmentJob(currentJob);
            // The detail bar state is taken from the job fragment's presenter, so the highlighted
            // tab matches whatever tab that fragment reports.
            AppGlobal.getInstance().setDetailBarState(currentJob.presenter.getInWhatState());
            GlobalController.jobIdToOpen = null;
        }
        // This block runs after the jobIdToOpen block. If both requests are pending, the new
        // FragmentJobClient replaces the job just opened. The flag is reset so the next resume
        // does not open another new job.
        if(GlobalController.openNewJob){
            FragmentJobClient currentJob = new FragmentJobClient();
            AppGlobal.getInstance().showDetailFragment(currentJob);
            AppGlobal.getInstance().setFragmentJob(currentJob);
            GlobalController.openNewJob = false;
        }


    }

    @Override
    public void onPause() {
        super.onPause();
        AppGlobal.getInstance().GC.setJobNotesIndicatorHandler(null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment manager and context are handed to the AppGlobal singleton before the layout
        // is built and before any fragment is shown through it.
        AppGlobal.getInstance().setFragmentManager(getSupportFragmentManager());
        AppGlobal.getInstance().setContextNotNull(this);
        // Android requires requestWindowFeature to come before setContentView. Called later, it
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // GC must be assigned before initAndSetUI. refreshBars reads GC.isCurrentJobHistory and
        // the Job*VisibleNow flags, and attachSoftKeyboardHandler calls GC.TM(), so a null GC
        // would fail there.
        GC = AppGlobal.getInstance().GC;
        AppGlobal.getInstance().setScreenDashboardJobs(this);

        setContentView(R.layout.screen_dashboard_jobs);
        initAndSetUI();

        attachSoftKeyboardHandler();

        FragmentManager fm = getSupportFragmentManager();
        Fragment fr = fm.findFragmentById(R.id.ll_list_fragment_place);
        // After a configuration change the fragment manager restores the fragments it held, so fr
        // is non-null. Adding the dashboard and empty fragments only when it is null keeps
        // duplicates from stacking in the panes.
        if(fr == null){

            FragmentDashboard leftFragment = new FragmentDashboard();
            FragmentEmpty rightFragment = new FragmentEmpty();
            fm.beginTransaction().add(R.id.ll_list_fragment_place, leftFragment).add(R.id.ll_detail_fragment_place, rightFragment).commit();
        }

    }

    /**
     * Binds every bar view and tags each job tab button with its menu id for barJobAction. It ends
     * by calling refreshBars with the initial states, dashboard list and detail 0.
     */
    public void initAndSetUI(){

        btBackToDashBoard = (Button)findViewById(R.id.btn_back_to_dashboard);
        btBackToSomeDetailView = (Button)findViewById(R.id.bt_back_some_detail_view);
        btBackToSomeDetailViewBack = (Button)findViewById(R.id.bt_back_some_detail_view_back);
        btActionDetailView = (Button)findViewById(R.id.bt_action_detail_view);
        btActionListView = (Button)findViewById(R.id.bt_action_list_View);
        tvDashBoardTitle = (TextView)findViewById(R.id.tv_dashboard_title);
        tvDetailTitle = (TextView) findViewById(R.id.tv_detail_bar_title);
        llJobSubBar =  (LinearLayout) findViewById(R.id.ll_detail_fragment_job_bar);
        ibtnJobClient = (Button) findViewById(R.id.ibtn_bar_job_client);
        ibtnJobClient.setTag(Integer.valueOf(R.id.job_tab_menu_client));
        ibtnJobClient.setOnClickListener(barJobAction);
        ibtnJobDetails = (Button) findViewById(R.id.ibtn_bar_job_details);
        ibtnJobDetails.setTag(Integer.valueOf(R.id.job_tab_menu_detail));
        ibtnJobDetails.setOnClickListener(barJobAction);
        ibtnJobNotes = (Button) findViewById(R.id.ibtn_bar_job_notes);
        ibtnJobNotes.setTag(Integer.valueOf(R.id.job_tab_menu_notes));
        ibtnJobNotes.setOnClickListener(barJobAction);
        ibtnJobPics = (Button) findViewById(R.id.ibtn_bar_job_pics);
        ibtnJobPics.setTag(Integer.valueOf(R.id.job_tab_menu_pics));
        ibtnJobPics.setOnClickListener(barJobAction);
        ibtnJobSketch = (Button) findViewById(R.id.ibtn_bar_job_sketch);
        ibtnJobSketch.setTag(Integer.valueOf(R.id.job_tab_menu_sketch));
        ibtnJobSketch.setOnClickListener(barJobAction);
        ibtnJobSignature = (Button) findViewById(R.id.ibtn_bar_job_signature);
        ibtnJobSignature.setTag(Integer.valueOf(R.id.job_tab_menu_signature));
        ibtnJobSignature.setOnClickListener(barJobAction);
        ibtnJobCF = (Button) findViewById(R.id.ibtn_bar_job_cf);
        ibtnJobCF.setTag(Integer.valueOf(R.id.job_tab_menu_custom_fields));
        ibtnJobCF.setOnClickListener(barJobAction);
        ibtnJobEQ = (Button) findViewById(R.id.ibtn_bar_job_eq);
        ibtnJobEQ.setTag(Integer.valueOf(R.id.job_tab_menu_eq));
        ibtnJobEQ.setOnClickListener(barJobAction);
        ibtnJobGenDoc = (Button) findViewById(R.id.ibtn_bar_job_gendoc);
        ibtnJobGenDoc.setTag(Integer.valueOf(R.id.job_tab_menu_gendoc));
        ibtnJobGenDoc.setOnClickListener(barJobAction);
        ibtnJobToDo = (Button) findViewById(R.id.ibtn_bar_job_to_do);
        ibtnJobToDo.setTag(Integer.valueOf(R.id.job_tab_menu_to_do));
        ibtnJobToDo.setOnClickListener(barJobAction);

        llTabs = (LinearLayout) findViewById(R.id.ll_detail_tabs);

        tvDetailTitle.setText( "" );

        refreshBars();

        btBackToDashBoard.setOnClickListener( new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // From the supervisor or sales rep settings lists the button goes back to the job
                // list, and from any other list state to the dashboard. refreshBars hides the
                // button in the dashboard and job filter states and labels it "Jobs" for the two
                // settings states.
                switch (listState){
                    case GlobalController.STATE_SUPERVISOR_SETTINGS:
                    case GlobalController.STATE_SALESREP_SETTINGS:
                        AppGlobal.getInstance().showListFragment(new FragmentJobList());
                        break;
                    default:
                        AppGlobal.getInstance().showListFragment(new FragmentDashboard());
                        break;
                }
            }
        });

        // Both back buttons run the same handler. setBackToSomeDetailView keeps only one of them
        // visible: this plain one for cancel-style actions and the arrow variant below for
        // backward navigation.
        btBackToSomeDetailView.setOnClickListener( new View.OnClickListener() {

            @Override
            public void onClick(View v) {
               backToSomeDetailView();
            }
        });

        btBackToSomeDetailViewBack.setOnClickListener( new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                backToSomeDetailView();
            }
        });
    }

    /**
     * Neither setter touches the views. A caller must call refreshBars afterwards for the bars to
     * change.
     */
    public boolean isListInDashboardState(){
        return (listState == GlobalController.STATE_DASHBOARD);
    }

    public void setListBarState( int i ){
        listState = i;
    }

    public void setDetailBarState( int i ){
        detailState = i;
    }
    public int getDetailBarState(){return detailState;}


    /**
     * Rebuilds both bars from listState and detailState. It resets every button and label to a
     * default and then lets the matching case override it. The list bar is handled first, then the
     * back and action buttons of the detail bar, then the detail title, then the job tab
     * highlighting, and finally the visibility of the optional tabs.
     */
    public void refreshBars(){
        btActionListView.setVisibility(canShowActionButtonList() ? View.VISIBLE : View.GONE);

        // The current list title is saved before it is cleared, so the two job list states can put
        // it back. For example, a title "Today" survives a refresh in STATE_JOB_LIST.
        // STATE_DASHBOARD replaces it with "Dashboard", and the remaining states leave it blank.
        String tmp = tvDashBoardTitle.getText().toString();
        setListLabel("");
        btBackToDashBoard.setText("   Dashboard   ");
        btBackToDashBoard.setVisibility(View.VISIBLE);
        switch (listState) {
            case GlobalController.STATE_DASHBOARD:
                setListLabel("Dashboard");
                btBackToDashBoard.setVisibility(View.GONE);
                break;
            case GlobalController.STATE_SUPERVISOR_SETTINGS:
            case GlobalController.STATE_SALESREP_SETTINGS:
                btBackToDashBoard.setText("   Jobs   ");
                break;
            case GlobalController.STATE_JOB_FILTER:
                btBackToDashBoard.setVisibility(View.GONE);
                break;
            case GlobalController.STATE_JOB_LIST:
            case GlobalController.STATE_JOB_LIST_HISTORY:
                setListLabel(tmp);
                break;
        }

        // The visibilities are saved before the reset, so STATE_EQ_ITEM can restore the arrow
        // button and the action button exactly as the equipment item fragment left them instead of
        // recomputing them.
        int saveBackToSomeDetailVBVisibility = btBackToSomeDetailViewBack.getVisibility();
        int saveActionDetailViewVisibility = btActionDetailView.getVisibility();
        btBackToSomeDetailView.setVisibility(View.GONE);
        btBackToSomeDetailViewBack.setVisibility(View.GONE);
        btActionDetailView.setVisibility(canShowActionButtonDetail() ? View.VISIBLE : View.GONE);
        switch (detailState) {
            case GlobalController.STATE_JOB_J:
            case GlobalController.STATE_JOB_D:
            case GlobalController.STATE_JOB_N:
            case GlobalController.STATE_JOB_P:
            case GlobalController.STATE_JOB_SK:
            case GlobalController.STATE_JOB_S:
            case GlobalController.STATE_JOB_GD:
            case GlobalController.STATE_JOB_CF:
            case GlobalController.STATE_EQ_LIST:
                // On the job tabs a back button appears only while a history job is shown. Its
                // code sends the user back to the last normal job.
                if(GC.isCurrentJobHistory()){
                    setBackToSomeDetailView("Current Job", true, backToJobClientFromHistory);
                }
                break;
            case GlobalController.STATE_JOB_CuCF:
            case GlobalController.STATE_JOB_Cu_Notes:
            case GlobalController.STATE_JOB_Loc_Notes:
            case GlobalController.STATE_JOB_KB_List:
            case GlobalController.STATE_JOB_Attachments:
            case GlobalController.STATE_JOB_Cu_Attachments:
            case GlobalController.STATE_JOB_LocCF:
            case GlobalController.STATE_JOB_Loc_Attachments:
                setBackToSomeDetailView("Job", true, backToJobClient);

                break;
            case GlobalController.STATE_JOB_PAYMENT_LIST:
                setBackToSomeDetailView("Job", true, backToJobDetail);
                break;
            case GlobalController.STATE_EQ_ITEM:
                btBackToSomeDetailView.setVisibility(View.VISIBLE);
                btBackToSomeDetailViewBack.setVisibility(saveBackToSomeDetailVBVisibility);
                btActionDetailView.setVisibility(saveActionDetailViewVisibility);
                break;
            case GlobalController.STATE_JOB_FREQUENCY:
                // Cancel-style states show the plain button without an arrow. showDetailBarAction
                // re-evaluates whether the detail fragment allows its action button.
                showDetailBarAction("GlobalController.STATE_JOB_FREQUENCY=1100");
                setBackToSomeDetailView("Cancel", false, backToJobClient);
                setDetailLabel("Frequency");
                break;
            case GlobalController.STATE_JOB_INSERT_PSK:
                showDetailBarAction("GlobalController.STATE_JOB_INSERT_PSK=580");
                setBackToSomeDetailView("Cancel", false, backToJobDetail);
                break;
            case GlobalController.STATE_JOB_SELECT_PS:
                setBackToSomeDetailView("Cancel", false, backToJobDetail);
                break;
            case GlobalController.STATE_JOB_SELECT_CUSTOMER:
                showDetailBarAction("GlobalController.STATE_JOB_SELECT_CUSTOMER=800");
                setBackToSomeDetailView("Cancel", false, backToJobClient);
                break;
            case GlobalController.STATE_CUSTOM_FORMS_LIST:
                showDetailBarAction("GlobalController.STATE_CUSTOM_FORMS_LIST=900");
                // The cast throws unless the detail pane holds a FragmentCustomFormListJob. In
                // that case the exception is swallowed and no back button is set, so only the
                // job's form list gets a "Job" back button.
                FragmentCustomFormListJob currentJob = null;
                try
                {
                    currentJob = (FragmentCustomFormListJob) getSupportFragmentManager()
                            .findFragmentById(R.id.ll_detail_fragment_place);
                }
                catch (Exception e){}
                if(currentJob != null)  setBackToSomeDetailView("Job", true, backToJobClient);
                break;

            case GlobalController.STATE_CUSTOM_FORM:
                Fragment currentFragment = null;
                try {
                    currentFragment = getSupportFragmentManager()
                            .findFragmentById(R.id.ll_detail_fragment_place);
                }catch (Exception e){}
                // The older and the engine v2 form fragments map to the same targets: job forms
                // return to the job form list, and dashboard forms to the dashboard form list. Any
                // other fragment leaves backToDetailCase unchanged.
                if(currentFragment!= null && (currentFragment instanceof FragmentCustomFormJob || currentFragment instanceof JobCustomFormFragment))
                    setBackToSomeDetailView("Forms", true, backToCFListJ);
                if(currentFragment!= null && (currentFragment instanceof FragmentCustomFormDashboard || currentFragment instanceof DashboardCustomFormFragment))
                    setBackToSomeDetailView("Forms", true, backToCFListD);
                break;
            case GlobalController.STATE_CUSTOM_FORM_CHILD:
                setBackToSomeDetailView("Parent form", true, backToCustomForm);
                break;
            case GlobalController.STATE_CUSTOM_FORM_SUMMARY:
                setBackToSomeDetailView("Form", true, backToCustomForm);
                break;
            case GlobalController.STATE_EQ_SEARCH:
                showDetailBarAction("GlobalController.STATE_EQ_SEARCH=1001");
                setBackToSomeDetailView("Cancel", false, backToEQList);
                break;
        }

        if (detailState == 0) {
            // INVISIBLE rather than GONE keeps the title's space in the layout while there is no
            // detail content.
            tvDetailTitle.setVisibility(View.INVISIBLE);
        }else{
            tvDetailTitle.setVisibility(View.VISIBLE);
        }

        // All tab backgrounds are reset and the sub bar is hidden first. Then at most one tab is
        // highlighted, and the sub bar is shown only for the job tab states.
        llJobSubBar.setVisibility(View.GONE);
        ibtnJobClient.setBackgroundResource(R.drawable.tab_bg_selector);
        ibtnJobDetails.setBackgroundResource( R.drawable.tab_bg_selector );
        ibtnJobNotes.setBackgroundResource( R.drawable.tab_bg_selector );
        ibtnJobPics.setBackgroundResource( R.drawable.tab_bg_selector );
        ibtnJobSketch.setBackgroundResource( R.drawable.tab_bg_selector );
        ibtnJobSignature.setBackgroundResource( R.drawable.tab_bg_selector );
        ibtnJobCF.setBackgroundResource( R.drawable.tab_bg_selector );
        ibtnJobEQ.setBackgroundResource( R.drawable.tab_bg_selector );
        ibtnJobGenDoc.setBackgroundResource( R.drawable.tab_bg_selector );
        ibtnJobToDo.setBackgroundResource( R.drawable.tab_bg_selector );
        switch (detailState){
            case GlobalController.STATE_JOB_J:
                ibtnJobClient.setBackgroundResource( R.drawable.tab_bg_selector_current );
                llJobSubBar.setVisibility(View.VISIBLE);
                break;
            case GlobalController.STATE_JOB_D:
                ibtnJobDetails.setBackgroundResource( R.drawable.tab_bg_selector_current );
                llJobSubBar.setVisibility(View.VISIBLE);
                break;
            case GlobalController.STATE_JOB_N:
                ibtnJobNotes.setBackgroundResource( R.drawable.tab_bg_selector_current );
                llJobSubBar.setVisibility(View.VISIBLE);
                break;
            case GlobalController.STATE_JOB_P:
                ibtnJobPics.setBackgroundResource( R.drawable.tab_bg_selector_current );
                llJobSubBar.setVisibility(View.VISIBLE);
                break;
            case GlobalController.STATE_JOB_SK:
                ibtnJobSketch.setBackgroundResource( R.drawable.tab_bg_selector_current );
                llJobSubBar.setVisibility(View.VISIBLE);
                break;
            case GlobalController.STATE_JOB_S:
                ibtnJobSignature.setBackgroundResource( R.drawable.tab_bg_selector_current );
                llJobSubBar.setVisibility(View.VISIBLE);
                break;
            case GlobalController.STATE_JOB_GD:
                ibtnJobGenDoc.setBackgroundResource( R.drawable.tab_bg_selector_current );
                llJobSubBar.setVisibility(View.VISIBLE);
                break;
            case GlobalController.STATE_JOB_CF:
                ibtnJobCF.setBackgroundResource( R.drawable.tab_bg_selector_current );
                llJobSubBar.setVisibility(View.VISIBLE);
                break;
            case GlobalController.STATE_JOB_CuCF:
            case GlobalController.STATE_JOB_Cu_Notes:
            case GlobalController.STATE_JOB_Loc_Notes:
                llJobSubBar.setVisibility(View.GONE);
                break;
            case GlobalController.STATE_EQ_LIST:
                ibtnJobEQ.setBackgroundResource( R.drawable.tab_bg_selector_current );
                llJobSubBar.setVisibility(View.VISIBLE);
                break;
            case GlobalController.STATE_JOB_TO_DO:
                ibtnJobToDo.setBackgroundResource( R.drawable.tab_bg_selector_current );
                llJobSubBar.setVisibility(View.VISIBLE);
                break;

        }


        // Tabs
        AppGlobal.getInstance().controlJobViews();
        // The five optional tabs follow GC's *VisibleNow flags, read after
        // AppGlobal.controlJobViews() runs. The client, details, notes, pictures and to-do tabs
        // are not changed here.
        ibtnJobCF.setVisibility( GC.JobCustomFieldsVisibleNow ? View.VISIBLE : View.GONE);
        ibtnJobSignature.setVisibility( GC.JobSignatureVisibleNow ? View.VISIBLE : View.GONE);
        ibtnJobEQ.setVisibility( GC.JobEquipmentVisibleNow ? View.VISIBLE : View.GONE);
        ibtnJobSketch.setVisibility( GC.JobDrawingVisibleNow ? View.VISIBLE : View.GONE);
        ibtnJobGenDoc.setVisibility( GC.JobGenDocVisibleNow ? View.VISIBLE : View.GONE);
    }

    public void setDetailLabel(String s){
        tvDetailTitle.setText( s );
    }

    /**
     * The label is trimmed and padded, one space before it on the plain button and three on the
     * arrow button. For example "  Job" becomes " Job " and "   Job ". back=true shows only the
     * arrow button and false shows only the plain one. The case code is stored for
     * backToSomeDetailView.
     */
    public void setBackToSomeDetailView(String label, boolean back, int backToCase){
        btBackToSomeDetailView.setText(" "+label.trim() + " ");
        btBackToSomeDetailViewBack.setText("   "+label.trim() + " ");
        if(!back){
            btBackToSomeDetailViewBack.setVisibility(View.GONE);
            btBackToSomeDetailView.setVisibility(View.VISIBLE);
        }else{
            btBackToSomeDetailViewBack.setVisibility(View.VISIBLE);
            btBackToSomeDetailView.setVisibility(View.GONE);
        }
        backToDetailCase = backToCase;
    }

    /**
     * Changes only the text of both buttons. Visibility and the stored back target stay as they
     * are.
     */
    public void setBackToSomeDetailViewTitle(String label){
        btBackToSomeDetailView.setText(" "+label.trim() + " ");
        btBackToSomeDetailViewBack.setText("   "+label.trim() + " ");
    }


    /**
     * The current detail fragment is first cast to IAView.IActionButtonOwner. If that works and
     * onCancel returns true, the fragment has handled it and nothing more happens. If the cast
     * fails, or onCancel returns false, the stored backToDetailCase decides which fragment to
     * show.
     */
    public void backToSomeDetailView(){
        Fragment currentDetailFragment = null;
        try {
             currentDetailFragment = getSupportFragmentManager()
                    .findFragmentById(R.id.ll_detail_fragment_place);
        }catch (Exception e){}
        if(currentDetailFragment != null ){
            try {
                IAView.IActionButtonOwner owner = (IAView.IActionButtonOwner) currentDetailFragment;
                if (owner!=null && owner.onCancel()) {
                    SysLog.print("Cancel/Back Button: owner found and onCancel was executed");
                    return;
                }
            }catch (Exception e2){}
        }
    switch(backToDetailCase){
            case backToJobDetail:
                FragmentJobDetail fragmentJobDetail = new FragmentJobDetail();
                AppGlobal.getInstance().showDetailFragment(fragmentJobDetail);
                break;
            case backToJobClientFromHistory:
                // No new fragment is shown here. The history flag is cleared before refreshBars,
                // so the "Current Job" button disappears, and the last normal job id is selected
                // and refreshed in place.
                GC.setCurrentJobHistory(false);
                GC.putSelectedJobId(GC.getLastNormalSelectedJobId());
                GC.refreshJobView();
                refreshBars();
                break;
            case backToJobClient:
                FragmentJobClient fragmentJobClient = new FragmentJobClient();
                AppGlobal.getInstance().showDetailFragment(fragmentJobClient);
                break;
            case backToCFListJ:
                FragmentCustomFormListJob fragmentCFListJ = new FragmentCustomFormListJob();
                AppGlobal.getInstance().showDetailFragment(fragmentCFListJ);
                break;
            case backToCFListD:
                FragmentCustomFormListDashboard fragmentCFListD = new FragmentCustomFormListDashboard();
                AppGlobal.getInstance().showDetailFragment(fragmentCFListD);
                break;
            case backToEQList:
                FragmentEquipmentItemsList fragmentEQList = new FragmentEquipmentItemsList();
                AppGlobal.getInstance().showDetailFragment(fragmentEQList);
                break;
            case backToCustomForm:
                // One of four fragment classes is picked from two stored preferences. The form id
                // picks the engine, and any lookup failure or missing form leaves engine 1. The
                // display type picks job or dashboard. For example, type 1 with engine 2 gives
                // JobCustomFormFragment, and type 0 with engine 1 gives
                // FragmentCustomFormDashboard.
                boolean isEngineV2=false;
               try
                {
                    long formID = GC.getPrfLong( "VS_CUSTOM_FORMS_HID", 0L);
                    FormsDataH frm = GC.findForm(formID);
                    if(frm != null && frm.getEngineVersion() == 2)
                        isEngineV2 = true;

                } catch (Exception e){}

                int cfType = GC.getPrfInteger("VS_CUSTOM_FORMS_DISPLAY_TYPE", 0);
                // display type 1: form opened from a job
                if(cfType == 1){

                    if(isEngineV2){
                        JobCustomFormFragment currentJobForme2=new JobCustomFormFragment();
                        AppGlobal.getInstance().showDetailFragment(currentJobForme2);
                    }else{
                        FragmentCustomFormJob currentJobForm = new FragmentCustomFormJob();
                        AppGlobal.getInstance().showDetailFragment(currentJobForm);
                    }

                }else{
                    if(isEngineV2){
                        DashboardCustomFormFragment currentDashboardForme2=new DashboardCustomFormFragment();
                        AppGlobal.getInstance().showDetailFragment(currentDashboardForme2);
                    }else{
                        FragmentCustomFormDashboard currentDashboardForm = new FragmentCustomFormDashboard();
                        AppGlobal.getInstance().showDetailFragment(currentDashboardForm);
                    }
                }
                break;
        }
    }

    /**
     * The label and listener are always set, but the button stays hidden unless the current detail
     * fragment is an action button owner that allows it.
     */
    public void setActionDetailView (String label, View.OnClickListener onClickListener, String caller) {
        btActionDetailView.setText(" "+label.trim() + " ");
        btActionDetailView.setVisibility(canShowActionButtonDetail() ? View.VISIBLE : View.GONE);
        btActionDetailView.setOnClickListener(onClickListener);

    }

    public void setActionDetailTitle(String label){
        btActionDetailView.setText(" "+label.trim() + " ");
    }

    public void hideActionDetailView(String caller){
        btActionDetailView.setVisibility(View.GONE);
    }

    public void showDetailBarAction(String caller){
        btActionDetailView.setVisibility(canShowActionButtonDetail() ? View.VISIBLE : View.GONE);
    }

    /**
     * Returns false when the detail pane is empty or its fragment does not implement
     * IAView.IActionButtonOwner, since the failed cast is caught. Otherwise it returns the owner's
     * own answer.
     */
    private boolean canShowActionButtonDetail()
    {
        Fragment currentDetailFragment = null;
        try {
            currentDetailFragment = getSupportFragmentManager()
                    .findFragmentById(R.id.ll_detail_fragment_place);
        }catch (Exception e){}
        if(currentDetailFragment != null ){
            try {
                IAView.IActionButtonOwner owner = (IAView.IActionButtonOwner) currentDetailFragment;
                if (owner!=null) {
                    return owner.canShowActionButtonDetail();
                }
            }catch (Exception e2){}
        }
        return false;
    }

    /**
     * Same rule as the detail check, applied to the list pane with canShowActionButtonList.
     */
    private boolean canShowActionButtonList()
    {
        Fragment currentListFragment = null;
        try {
            currentListFragment = getSupportFragmentManager()
                    .findFragmentById(R.id.ll_list_fragment_place);
        }catch (Exception e){}
        if(currentListFragment != null ){
            try {
                IAView.IActionButtonOwner owner = (IAView.IActionButtonOwner) currentListFragment;
                if (owner!=null) {
                    return owner.canShowActionButtonList();
                }
            }catch (Exception e2){}
        }
        return false;
    }

    public void setListLabel(String label){
        tvDashBoardTitle.setText( label );
    }

    public void setActionListView (String label, View.OnClickListener onClickListener, String caller) {
        btActionListView.setText(" "+label.trim() + " ");
        btActionListView.setVisibility(canShowActionButtonList() ? View.VISIBLE : View.GONE);
        btActionListView.setOnClickListener(onClickListener);
    }

    public void showActionListView(String caller){
        btActionListView.setVisibility(canShowActionButtonList() ? View.VISIBLE : View.GONE);
    }

    /**
     * true hides the detail tab strip and false shows it.
     */
    public void showHideTabs(boolean hideTabs){
        llTabs.setVisibility(hideTabs ? View.GONE : View.VISIBLE);
    }

    /**
     * The keyboard handler is attached only when GC.TM() returns true and the layout contains
     * llSoftKeyboardLayout. Keyboard visibility changes are then passed to
     * AppGlobal.showHideDetailsTabs.
     */
    protected void attachSoftKeyboardHandler() {
        if (!GC.TM())
            return;
        SBSoftKeyboardLayout softLayout = (SBSoftKeyboardLayout) findViewById(R.id.llSoftKeyboardLayout);
        if (softLayout == null)
            return;
        softLayout.setSBSoftKeyboardHandler(new SBSoftKeyboardLayout.SBSoftKeyboardHandler() {
            @Override
            public void onSoftKeyboardVisibilityChanged(boolean showHide) {
               AppGlobal.getInstance().showHideDetailsTabs(showHide);
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Layouts without llSoftKeyboardLayout skip the redraw. Otherwise the keyboard layout is
        // invalidated so it is redrawn for the new configuration.
        SBSoftKeyboardLayout softLayout = (SBSoftKeyboardLayout) findViewById(R.id.llSoftKeyboardLayout);
        if (softLayout == null) {
            return;
        }
        softLayout.invalidate();
    }

    @Override
    public void onBackPressed(){
        // Only the equipment item tab fragment gets to consume the hardware back press, and
        // returning false lets the default activity back run. Other detail fragments are not asked
        // here. The on-screen back buttons go through backToSomeDetailView instead.
        Fragment currentDetail = getSupportFragmentManager().findFragmentById(R.id.ll_detail_fragment_place);
        if(currentDetail instanceof JobEquipmentItemTabFragment){
            JobEquipmentItemTabFragment frag = ((JobEquipmentItemTabFragment)currentDetail);
            boolean result = frag.onBackPressed();
            if (!result)
                super.onBackPressed();
        }else{
            super.onBackPressed();
        }
    }
}
