/*
 * Shows a job's line items and money totals and turns user actions into calls on a
 * JobDetailPresenter, which calls back through the IJobDetailView methods to show dialogs,
 * progress and fresh job data. setJobData is the main entry: it fills the totals, then rebuilds
 * the static row list through compileGroups and refreshList, and the inner ViewListAdapter draws
 * those rows. compileGroups orders lines into equipment groups, product and service sections and a
 * bundles section, and inserts separator JobLines as headers. A connectivity listener, registered
 * from onResume to onPause, keeps the offline and sync banners current. initAndSetUI must have
 * found the views before resetUI or setJobData touches them.
 */
package com.bradetia.ServiceBridge.client.screens;

import android.app.ProgressDialog;
import android.arch.lifecycle.Lifecycle;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.bradetia.DebugVars;
import com.bradetia.IServiceBridge.data.entity.Job;
import com.bradetia.IServiceBridge.data.entity.JobLine;
import com.bradetia.IServiceBridge.data.entity.KitInstance;
import com.bradetia.IServiceBridge.data.entity.PriceLevel;
import com.bradetia.IServiceBridge.data.entity.TaxCode;
import com.bradetia.IServiceBridge.data.entity.Tender;
import com.bradetia.IServiceBridge.iview.IJobDetailView;
import com.bradetia.IServiceBridge.presenter.JobDetailPresenter;
import com.bradetia.IServiceBridge.presenter.JobPresenter;
import com.bradetia.IServiceBridge.utils.OtherUtils;
import com.bradetia.ServiceBridge.R;
import com.bradetia.ServiceBridge.client.AppGlobal;
import com.bradetia.ServiceBridge.client.CFUtils;
import com.bradetia.ServiceBridge.devicesetting.DeviceSettingService;
import com.bradetia.ServiceBridge.estimatestatusschema.EstimateStatusSchemaHelper;
import com.bradetia.SysLog;
import com.bradetia.core.applciation.CoreApplication;
import com.bradetia.core.applciation.ServiceRequestResult;
import com.bradetia.core.network.NetworkService;
import com.bradetia.sb.helpers.IntegerHelper;
import com.bradetia.sb.helpers.StringHelper;
import com.bradetia.sb.helpers.WidgetHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;

public class FragmentJobDetail
        extends FragmentJob
        implements IJobDetailView, IAView, SpinnerSelector.ISpinnerUser
{
    /**
     * Item ids for the add-item context menu built in onCreateContextMenu; onContextItemSelected
     * switches on the same values to pick the presenter call.
     */
    static final int ADD_PROD = 1;
    static final int ADD_SERV = 2;
    static final int ADD_KIT  = 3;
    static final int ADD_SCAN = 4;

    /**
     * Last job given to setJobData; checkOffline, the price level code and compileGroups read it,
     * and each of them tolerates null only where it checks for it.
     */
    Job myJob;

    TextView tvSub;
    TextView tvTax;
    TextView tvTot;
    TextView tvThird;
    TextView tvPaymentsTotal;
    TextView tvBalanceDue;
    TextView tvThirdTitle;

    ListView list;

    Button bt_add_ps;

    ImageButton bt_refresh_ps;
    Button bt_collect;
    Button bt_price_level;

    ProgressDialog dialogPSRefresh;
    ProgressDialog dlg;
    ProgressDialog dlgProc;
    LinearLayout llOffline;
    LinearLayout llSync;

    LinearLayout ll_TOTALS;

    ViewListAdapter adapter;
    /**
     * Rows shown by the list, rebuilt by refreshList. Because the field is static, every instance
     * of this fragment shares one list, and the adapter and click listeners index into it by list
     * position.
     */
    private static Vector<ViewListItem> thelistData = new Vector<ViewListItem>();

    JobDetailPresenter presenter;

    // Counts programmatic spinner selections in progress, so the listener is not fired by them
    private int _noSideEffectChangeInProgress;

    /**
     * Reports a user's change of tax calculation type to the presenter. setJobData detaches this
     * listener while it selects the job's own value, so that programmatic selection does not reach
     * the presenter.
     */
    private AdapterView.OnItemSelectedListener _taxCalculationChangeListener = new AdapterView.OnItemSelectedListener()
    {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
        {
            // The spinner's item id is used as the tax calculation type. This works because
            // setJobData selects the item by id using job.getTaxCalculationType(), so ids and type
            // values share one numbering.
            int taxCalculationType = (int)id;
            presenter.onTaxCalculationTypeChange(taxCalculationType);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {}
    };

    Spinner spTaxCalculationType;
    SpinnerSelector priceLevelSelector;
    /**
     * Selector type passed to SpinnerSelector and checked in onSelected, so a callback is handled
     * only when it comes from the price level selector.
     */
    private static final int SP_PRICE_LEVEL = 1;
    View llTaxCalculationType;

    /**
     * Line id of the row last long-pressed, or -1 when the pressed row had no item. The edit and
     * delete actions in the long-press dialog read this field when they run, not a captured copy.
     */
    long itemLongPressID = -1;

    /**
     * Remembered flags from showCapturePaymentAndPricesVisibility. They are kept so initAndSetUI
     * can apply them if the presenter reports them before the views exist.
     */
    boolean CaptureVisible = false;
    boolean PricesVisible = false;

    public FragmentJobDetail()
    {
        super();
    }

    /**
     * Delete needs both an editable job and the CAN_DELETE_PS preference, which defaults to false
     * when unset.
     */
    public boolean allowDelete()
    {
        return jobEditable && AppGlobal.getInstance().GC.getPrfBoolean("CAN_DELETE_PS", false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The adapter is created before any view exists because it only reads the static row list.
        // onCreateView later binds it to the ListView.
        adapter = new ViewListAdapter(getActivity());

        // Non-cancelable spinner dialog, built once and reused by showPSDeleteProgress and
        // hidePSDeleteProgress.
        dlg   = new ProgressDialog(getActivity());
        dlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dlg.setMessage(getString(
                R.string.str_wait_saving));
        dlg.setIndeterminate(true);
        dlg.setCancelable(false);

        // Second reusable non-cancelable dialog, used by showProcessProgress and
        // hideProcessProgress.
        dlgProc   = new ProgressDialog(getActivity());
        dlgProc.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dlgProc.setMessage(getString(
                R.string.str_wait_processing));
        dlgProc.setIndeterminate(true);
        dlgProc.setCancelable(false);

        // The presenter is created in onCreate, before onCreateView, so it exists by the time
        // initAndSetUI wires the buttons to it.
        initializePresenter();
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);

        thisFragmentView = theInflater.inflate(
                R.layout.job_detail, theContainer, false);

        // If inflation gives no view, the fragment closes itself and returns no view, so
        // initAndSetUI never runs against missing widgets.
        if (thisFragmentView == null)
        {
            closeSelf();
            return null;
        }

        initAndSetUI();

        return thisFragmentView;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Registered here and removed in onPause, so the banners only react to connectivity
        // changes while the fragment is in the foreground.
        CoreApplication.get().requestService(NetworkService.class).addConnectivityListener(_connectivityListener);
    }

    @Override
    public void onPause()
    {
        CoreApplication.get().requestService(NetworkService.class).removeConnectivityListener(_connectivityListener);
        super.onPause();
    }

    /**
     * The callback ignores the new state and re-runs checkOffline on the main thread through
     * postMainRunnable, because checkOffline changes views and reads its online state from GC
     * itself.
     */
    private final NetworkService.ConnectivityListener
            _connectivityListener = state
                -> GC.getAppController().postMainRunnable(this::checkOffline);

    @Override
    public void onSelected(long id, String title, int selectorType)
    {
        // Only price level selections are handled, and only once a job has been loaded, since
        // updatePriceLevelTitle reads myJob.
        if ((selectorType == SP_PRICE_LEVEL) && (myJob != null))
        {
            presenter.applyNewPriceLevel(id);
            updatePriceLevelTitle();
        }
    }

    @Override
    public void initAndSetUI()
    {
        tvSub  = (TextView) findViewById(R.id.tv_job_d_sub);
        tvTax  = (TextView) findViewById(R.id.tv_job_d_tax );
        tvTot  = (TextView) findViewById(R.id.tv_job_d_tot );
        tvThird = (TextView) findViewById(R.id.tv_job_d_third);
        tvThirdTitle = (TextView) findViewById(R.id.tv_job_d_third_title);
        tvPaymentsTotal = (TextView) findViewById(R.id.tv_job_d_payments_total);
        tvBalanceDue = (TextView) findViewById(R.id.tv_job_d_blance_due);

        // Payment total and balance due rows are hidden, together with their titles, unless
        // GC.IsBackendSB360() holds; setJobData fills these values under the same check.
        if (!GC.IsBackendSB360())
        {
            tvPaymentsTotal.setVisibility(View.GONE);
            tvBalanceDue.setVisibility(View.GONE);

            findViewById(R.id.tv_job_d_payments_title).setVisibility(View.GONE);
            findViewById(R.id.tv_job_d_balance_due_title).setVisibility(View.GONE);
        }

        llOffline   = (LinearLayout)findViewById(R.id.ll_offline);
        llOffline.setVisibility(View.GONE);
        llSync = (LinearLayout)findViewById(R.id.ll_sync);
        llSync.setVisibility(View.GONE);

        bt_collect = (Button) findViewById(R.id.bt_job_detail_collect);

        bt_collect.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                presenter.onCollectPayment();
            }
        });

        // Applies any capture flag already stored by showCapturePaymentAndPricesVisibility. The
        // help guide check that follows hides the collect button whatever that flag says.
        bt_collect.setVisibility(CaptureVisible ? View.VISIBLE : View.GONE);

        if (GC.HelpGuideEnabled())
        {
            bt_collect.setVisibility(View.GONE);
        }

        bt_refresh_ps = (ImageButton) findViewById(R.id.ibt_job_detail_refresh_ps);

        bt_refresh_ps.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // When GC reports no connection, the user gets the offline dialog and the
                // presenter is never asked to refresh.
                if (!AppGlobal.getInstance().GC.isOnline())
                    showOffline();
                else
                    presenter.onWantsRefreshProductsServices();
            }
        });

        bt_add_ps    = (Button) findViewById(R.id.bt_job_details_add_item);
        bt_add_ps.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The add button opens the context menu registered below, and onCreateContextMenu
                // fills that menu.
                if(getActivity() == null)
                    return;
                getActivity().openContextMenu(bt_add_ps);
            }
        });
        registerForContextMenu(bt_add_ps);

        list = (ListView)findViewById(R.id.lv_job_detail);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Rows cannot be opened for editing unless the job is editable. Separator rows
                // never reach this point because the adapter's isEnabled returns false for them.
                if (!jobEditable)
                    return;

                final ViewListItem item = thelistData.elementAt(position);

                if (item!=null)
                    presenter.onPSSelected(item.lineID);
            }

        });
        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Reset first, so a stale id from an earlier press is not left behind if this row
                // has no item.
                itemLongPressID = -1;

                final ViewListItem item = thelistData.elementAt(position);

                if (item!=null)
                {
                    itemLongPressID = item.lineID;

                    // An invoiced line offers neither edit nor delete, whatever the job's
                    // editability.
                    final boolean showEdit   = jobEditable && !item.IsInvoiced;
                    final boolean showDelete = allowDelete() && !item.IsInvoiced;

                    // Labels and actions are appended in matching order, so the index the dialog
                    // passes to onClick picks the matching action.
                    List<String> lines = new ArrayList<>();
                    final List<Runnable> actions = new ArrayList<>();

                    if (showEdit)
                    {
                        lines.add(getString(R.string.str_edit));
                        actions.add(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                presenter.onPSSelected(itemLongPressID);
                            }
                        });
                    }

                    if (showDelete)
                    {
                        lines.add(getString(R.string.str_delete));
                        actions.add(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                presenter.onWantsDeletePS(itemLongPressID);
                            }
                        });
                    }

                    // With neither action allowed, no dialog appears. The press is still consumed
                    // by returning true.
                    if (lines.isEmpty())
                        return true;

                    new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.str_select_action)
                            .setItems(lines.toArray(new String[0]),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            actions.get(which).run();
                                            dialog.dismiss();
                                        }
                                    }
                            )
                            .setNegativeButton("Cancel", null)
                            .show();
                }

                // Returning true consumes the long press, so the normal item click does not also
                // fire.
                return true;
            }
        });

        ll_TOTALS = (LinearLayout) findViewById(R.id.ll_job_totals);
        // Applies the stored price visibility, in case the presenter reported it before the views
        // were found.
        ll_TOTALS.setVisibility(PricesVisible ? View.VISIBLE : View.GONE);

        bt_price_level = (Button) findViewById(R.id.bt_job_d_price_level);
        if (!GC.AllowJobPriceLevelSelection())
            bt_price_level.setVisibility(View.GONE);

        // The superclass setup runs after this class has found its own widgets and before the tax
        // spinner is looked up.
        super.initAndSetUI();

        spTaxCalculationType = (Spinner) findViewById(R.id.job_details_tax_calculation_type_spinner);
        llTaxCalculationType = findViewById(R.id.job_details_tax_calculation_type);

        // The tax calculation row stays hidden unless the device setting service reports tax model
        // type 1 when it becomes ready. setJobData uses the same test to decide whether rows show
        // tax codes.
        CoreApplication.get().requestService(DeviceSettingService.class, new ServiceRequestResult<DeviceSettingService>()
        {
            @Override
            public void onServiceReady(DeviceSettingService service)
            {
                if (service.getTaxModelType() == 1)
                    llTaxCalculationType.setVisibility(View.VISIBLE);
            }
        });
        // resetUI runs last because it clears the total text views and calls checkOffline, which
        // need the views found above.
        resetUI();
    }

    /**
     * Both banners start hidden and stay hidden unless the job has dirty details and is either not
     * yet created or already submitted.
     */
    private void checkOffline()
    {
        llOffline.setVisibility(View.GONE);
        llSync.setVisibility(View.GONE);

        if (myJob!=null && myJob.getDirty_dets()>0)
            if (!myJob.isCreated() || myJob.isSubmited())
            {
                // The two tests below are exact complements, so when the outer conditions hold
                // exactly one banner shows: offline when GC reports neither isOnlineNoErrors nor
                // isBGRunning, sync otherwise.
                if (!AppGlobal.getInstance().GC.isOnlineNoErrors()
                        && !AppGlobal.getInstance().GC.isBGRunning())
                    llOffline.setVisibility(View.VISIBLE);

                if (AppGlobal.getInstance().GC.isOnlineNoErrors()
                        || AppGlobal.getInstance().GC.isBGRunning())
                    llSync.setVisibility(View.VISIBLE);
            }
    }

    @Override
    public void resetUI()
    {
        // Blanks every total, so no figures from an earlier job remain until setJobData fills them
        // again.
        super.resetUI();

        tvSub.setText("");
        tvTax.setText("");
        tvTot.setText("");
        tvThird.setText("");
        tvPaymentsTotal.setText("");
        tvBalanceDue.setText("");

        checkOffline();
    }

    @Override
    public void showCapturePaymentAndPricesVisibility(boolean capturePayments, boolean prices)
    {
        CaptureVisible = capturePayments;
        PricesVisible = prices;

        // The views may not exist yet when the presenter calls this. The flags stored above are
        // then applied later by initAndSetUI.
        if (bt_collect!=null)
        {
            bt_collect.setVisibility(CaptureVisible ? View.VISIBLE : View.GONE);

            if (GC.HelpGuideEnabled())
            {
                bt_collect.setVisibility(View.GONE);
            }
        }
        if (ll_TOTALS!=null)
            ll_TOTALS.setVisibility(PricesVisible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
    {
        // Only the add-item button uses a context menu, so menus for any other view are left
        // empty.
        if (view != bt_add_ps)
            return;

        menu.setHeaderTitle(getString(R.string.str_add_item));

        // If GC.IsBackendPBT() holds there is a single combined entry with id 1, the same value as
        // ADD_PROD, so selecting it goes through the products case in onContextItemSelected. Kits
        // are offered only on other backends and only when GC.KitsEnabled().
        if (!GC.IsBackendPBT())
        {
            menu.add(0, ADD_PROD, 0, getString(R.string.jobd_add_prod));
            menu.add(0, ADD_SERV, 0, getString(R.string.jobd_add_serv));

            if (GC.KitsEnabled())
                menu.add(0, ADD_KIT, 0, getString(R.string.jobd_add_kit));
        }
        else
            menu.add(0, 1, 0, getString(R.string.jobd_add_ps));


        menu.add(0, ADD_SCAN, 0, getString(R.string.jobd_add_scan));
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The menu can be chosen after the presenter field was lost, so it is rebuilt through
        // initializePresenterAndGetJob before the switch uses it.
        if (presenter == null)
        {
            SysLog.print("FragmentJobDetail=> presenter is null. Initialize onContextItemSelected.", false, true);
            initializePresenterAndGetJob();
        }

        switch (item.getItemId())
        {
            case ADD_PROD:
                presenter.onGotoProducts();
                return true;

            case ADD_SERV:
                presenter.onGotoServices();
                return true;

            case ADD_KIT:
                presenter.onGotoKits();
                return true;

            case ADD_SCAN:
                presenter.onGotoScan();
                return true;
        }

        // Ids this fragment did not add return false, so the framework can offer the selection to
        // other handlers.
        return false;
    }

    @Override
    public void initializePresenter()
    {
        // Passes the presenter to the superclass too, so both levels drive the same presenter
        // instance.
        presenter = new JobDetailPresenter(this, AppGlobal.getInstance().GC);

        super.setPresenter(presenter);
    }

    @Override
    public void confirmPSRefresh()
    {
        if (getActivity()==null)
            return;

        // Asks for confirmation before a refresh. Only the positive button calls the presenter,
        // and the dialog cannot be dismissed from outside.
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
        builder
                .setMessage(getString(R.string.str_confirm_prod_serv_loading))
                .setCancelable(false)
                .setPositiveButton("Refresh",
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog,int id)
                            {
                                presenter.onConfirmedRefreshProductsServices();
                            }
                        });
        builder.setNegativeButton(getString(R.string.dlg_cancel),
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog,int id)
                    {
                        dialog.cancel();
                    }
                });
        android.app.AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public void showPSProgress()
    {
        if(getActivity() == null)
            return;
        // The dialog is kept in a field so hidePSProgress can dismiss it. If there was no
        // activity, nothing is shown and the field keeps its old value.
        dialogPSRefresh = ProgressDialog.show(
                getActivity(),
                "",
                getString(R.string.str_wait_prod_serv_loading),
                true);
    }

    @Override
    public void hidePSProgress()
    {
        // Null-checked because hidePSProgress can be called when showPSProgress never created a
        // dialog.
        if (dialogPSRefresh != null)
            dialogPSRefresh.dismiss();
    }

    @Override
    public void showOffline()
    {
        if(getActivity() == null)
            return;
        android.app.AlertDialog alertDialog =
                new android.app.AlertDialog.Builder(getActivity()).create();

        alertDialog.setButton(getString(R.string.dlg_ok),
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.cancel();
                    }
                });
        alertDialog.setMessage("Working offline");
        // This second setMessage replaces the literal text set just above, so the string resource
        // is what the user sees.
        alertDialog.setMessage(getString(R.string.str_ps_refresh_offline));
        alertDialog.show();
    }

    @Override
    public void confirmPSDelete(final long lineID)
    {
        if (getActivity() == null)
            return;
        // The line id is captured in the final parameter. The positive button hands it back to the
        // presenter, and the negative button only cancels the dialog.
        new AlertDialog.Builder(getActivity())
                .setMessage(getString(R.string.str_confirm_delete_prod_serv))
                .setTitle("Please confirm")
                .setCancelable(false)
                .setPositiveButton(getString(R.string.dlg_delete),
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int id)
                            {
                                presenter.onConfirmedPSDelete(lineID);
                            }
                        })
                .setNegativeButton("Keep",
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int id)
                            {
                                dialog.cancel();
                            }
                        }).show();
    }

    @Override
    public void showPSDeleteProgress()
    {
        if (dlg != null)
            dlg.show();
    }

    @Override
    public void hidePSDeleteProgress()
    {
        if (dlg != null)
            dlg.dismiss();
    }

    @Override
    public void showProcessProgress()
    {
        if (dlgProc != null)
            dlgProc.show();
    }

    @Override
    public void hideProcessProgress()
    {
        if (dlgProc != null)
            dlgProc.dismiss();
    }

    @Override
    public void showThirdPartyTotal(boolean showThirdPartyTotal)
    {
        // The value and its title are toggled together so the third-party row never shows half.
        tvThird.setVisibility(showThirdPartyTotal ? View.VISIBLE : View.GONE);
        tvThirdTitle.setVisibility(showThirdPartyTotal ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setJobData(Job job)
    {
        // Calls that arrive before the fragment reaches STARTED are dropped, so no view work
        // happens on a fragment that is not yet visible.
        if (!getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) return;

        // A null job means there is nothing to show, and the screen closes.
        if (job == null)
        {
            closeSelf();
            return;
        }
        else
        {
            super.setJobData(job);
            myJob = job;

            checkOffline();

            // Price levels are read in a runnable posted through GC's postDBRunnable. The result
            // goes back through postMainRunnable, because the button and selector must be changed
            // on the main thread.
            if (GC.AllowJobPriceLevelSelection())
                GC.getAppController().postDBRunnable(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        final Vector<PriceLevel> priceLevels = GC.get_PriceLevelsCache();

                        GC.getAppController().postMainRunnable(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // With no price levels the button is hidden. Otherwise the list
                                // starts with a "<None>" entry whose id is 0, which
                                // updatePriceLevelTitle treats as no level chosen.
                                if (OtherUtils.vempty(priceLevels))
                                    bt_price_level.setVisibility(View.GONE);
                                else
                                {
                                    bt_price_level.setVisibility(View.VISIBLE);

                                    Vector<SpinnerSelector.SpinnerDataSource> dataSource = new Vector<SpinnerSelector.SpinnerDataSource>();
                                    dataSource.add(new SpinnerSelector.SpinnerDataSource(0, "<None>"));

                                    for (PriceLevel pl : priceLevels)
                                        dataSource.add(new SpinnerSelector.SpinnerDataSource(pl.getPriceLevelID(), pl.getPriceLevelName()));

                                    // One selector is built the first time and reinitialised
                                    // afterwards, so repeated setJobData calls reuse it. thiss()
                                    // is passed because inside these runnables "this" would mean
                                    // the runnable.
                                    if (priceLevelSelector==null)
                                        priceLevelSelector =
                                                new SpinnerSelector(
                                                        bt_price_level,
                                                        dataSource,
                                                        thiss(),
                                                        SP_PRICE_LEVEL,
                                                        "Apply Price Level");
                                    else
                                        priceLevelSelector.reinit(
                                                bt_price_level,
                                                dataSource,
                                                thiss(),
                                                SP_PRICE_LEVEL);

                                    priceLevelSelector.setCancelButtonVisible(true);
                                    displayPriceLevel(myJob.getPriceLevelIDForSelector());
                                }
                            }
                        });
                    }
                });

            // The collect button shows only when capture is allowed and fromNewJobCame is false.
            // The help guide check below can still hide it.
            bt_collect.setVisibility(CaptureVisible && !fromNewJobCame ? View.VISIBLE : View.GONE);

            if (GC.HelpGuideEnabled())
            {
                bt_collect.setVisibility(View.GONE);
            }

            tvSub.setText(CFUtils.fClientMoney(job.getSubTotal()));
            tvTax.setText(CFUtils.fClientMoney(job.getTaxes()));
            tvTot.setText(CFUtils.fClientMoney(job.getGrandTotal()));
            tvThird.setText(CFUtils.fClientMoney(job.getThirdPartyTotal()));

            if (GC.IsBackendSB360())
            {
                // Payments add tenders not yet synced for this job to the job's own payments
                // total. For example, a grand total of 100, recorded payments of 30 and 20
                // unsynced gives payments 50 and balance due 50.
                double jobNotSyncedTenderTotal = GC.getDBHelper().dbService().getScalarDoubleValue(Tender.getJobNotSyncedAmount(job.getJobID()));
                double paymentsTotal = job.getPaymentsTotal() + jobNotSyncedTenderTotal;

                tvPaymentsTotal.setText(CFUtils.fClientMoney(Double.valueOf(paymentsTotal)));
                tvBalanceDue.setText(CFUtils.fClientMoney(Double.valueOf(job.getGrandTotal().doubleValue() - paymentsTotal)));
            }

            // Vector.clone is shallow, so the row builder gets its own lists while the JobLine
            // objects stay shared. Flags that compileGroups sets, such as _isKitItem, land on the
            // job's own lines.
            Vector<JobLine> lines = myJob.JobLineItems != null
                    ? (Vector<JobLine>)myJob.JobLineItems.clone()
                    : new Vector<JobLine>();

            Vector<KitInstance> kits = myJob.KitInstances != null
                    ? (Vector<KitInstance>)myJob.KitInstances.clone()
                    : new Vector<KitInstance>();

            // Tax codes appear per row only for tax model type 1, and not when the job's tax
            // calculation type is 2.
            boolean showTaxes = CoreApplication.get().requestService(DeviceSettingService.class)
                    .getTaxModelType() == 1;

            if (showTaxes)
                showTaxes = myJob.getTaxCalculationType() != 2;

            this.refreshList(lines, kits, showTaxes);

            // The tax type may be changed only for a job whose id is negative and that is not
            // submitted. The value is applied when the listener is reattached below.
            final boolean shouldTaxChangeBeEnabled = (job.getJobID() < 0) && !job.isSubmited();

            // The counter makes overlapping setJobData calls nest. Each call detaches the listener
            // and disables the spinner before selecting the job's value, and only the last pending
            // runnable reattaches and re-enables it.
            _noSideEffectChangeInProgress++;
            spTaxCalculationType.setEnabled(false);
            spTaxCalculationType.setOnItemSelectedListener(null);

            WidgetHelper.selectSpinnerItemById(spTaxCalculationType, job.getTaxCalculationType());

            // The reattach is posted to the spinner's own queue, so the programmatic selection
            // above is handled before the listener is back. If two calls overlap, the first
            // runnable brings the counter to 1 and does nothing, and the second restores the
            // listener.
            spTaxCalculationType.post(new Runnable()
            {
                @Override
                public void run()
                {
                    _noSideEffectChangeInProgress--;
                    if (_noSideEffectChangeInProgress == 0)
                    {
                        spTaxCalculationType.setOnItemSelectedListener(_taxCalculationChangeListener);
                        spTaxCalculationType.setEnabled(shouldTaxChangeBeEnabled);
                    }
                }
            });

            if (GC.HelpGuideEnabled())
            {
                // The guide runs once per resume, and only from step 70. Confirming the first
                // message records step 80 and shows a second message, and confirming that one
                // records step 85.
                if (FirstTimeAfterResume)
                {
                    FirstTimeAfterResume = false;
                    if (myJob.getLastHelpGuideStep()==70)
                        BaseScreen.showHelpGuideMessage(getActivity(), "Enter quantities of products and services used.", new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(
                                    DialogInterface dialog,
                                    int which)
                            {
                                GC.getDBHelper().updateJobLastHelpGuideStep(myJob.getJobID(), 80);

                                BaseScreen.showHelpGuideMessage(getActivity(), "If a service or a product was not used make sure to set the quantity to 0 (zero).", new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(
                                            DialogInterface dialog,
                                            int which)
                                    {
                                        GC.getDBHelper().updateJobLastHelpGuideStep(myJob.getJobID(), 85);
                                    }
                                });
                            }
                        });
                }
            }

            // This block runs only for a saved, unsubmitted estimate on the SB360 backend reached
            // from the new-job flow. It comes last, so the estimate status schema overrides the
            // editability and collect-button state set earlier in this call.
            if (myJob.isEstimate()
                    && (myJob.getJobID() > 0)
                    && GC.IsBackendSB360()
                    && JobPresenter.FromNewJobCame(GC)
                    && !myJob.notSavedYet
                    && !myJob.isSubmited())
            {
                setJobEditable(EstimateStatusSchemaHelper.isEstimatePartsEditable(myJob));
                boolean estimatePaymentsEditable = EstimateStatusSchemaHelper.isEstimatePaymentsEditable(myJob);
                if (bt_collect != null)
                    bt_collect.setEnabled(estimatePaymentsEditable);
            }
        }
    }

    private void displayPriceLevel(long priceLevelID)
    {
        // The selector is compiled with the job's level before the title is rebuilt, because the
        // title reads the selected entry's name.
        priceLevelSelector.compile(priceLevelID);
        updatePriceLevelTitle();
    }

    private void updatePriceLevelTitle()
    {
        // Id 0 matches the "<None>" entry, which shows the neutral prompt. Any other id shows
        // "Price Level:" followed by the selected name in bold.
        if (myJob.getPriceLevelIDForSelector() == 0L)
            priceLevelSelector.setDisplayValue("Apply Price Level");
        else
            priceLevelSelector.setDisplayValue(Html.fromHtml("Price Level: " +
                    "<b>" + priceLevelSelector.getSelectedTitle() + "</b>"));
    }

    @Override
    public void setJobEditable(boolean editable)
    {
        super.setJobEditable(editable);

        // Each button is null-checked because the superclass or presenter may call this before
        // initAndSetUI has found the views.
        if (bt_add_ps!=null)
            bt_add_ps.setEnabled(jobEditable);

        if (bt_collect!=null)
            bt_collect.setEnabled(jobEditable);

        if (bt_refresh_ps!=null)
            bt_refresh_ps.setEnabled(jobEditable);

        if (bt_price_level!=null)
            bt_price_level.setEnabled(jobEditable);
    }

    /**
     * Turns the job's lines and kit instances into display rows. compileGroups decides order and
     * headers, and this method formats each resulting JobLine into a ViewListItem and then
     * refreshes the adapter.
     */
    private void refreshList(Vector<JobLine> sourceJobLines, Vector<KitInstance> sourceKitInstances, boolean showTaxes)
    {
        thelistData.clear();

        Vector<JobLine> jobLines = compileGroups(sourceJobLines, sourceKitInstances);

        boolean showLineTotal = GC.DisplayJobLineTotal();
        boolean showTMTotal = GC.TM();

        for (int i = 0; i < jobLines.size(); i++)
        {
            JobLine jl = jobLines.get(i);

            ViewListItem v = new ViewListItem();
            // An equipment header is a separator that carries an equipment id. Plain product,
            // service and bundle separators have id 0 and use their _sepTitle instead.
            v.isEquipmentHeader = jl._asSeparator && (jl.getOSEquipmentId() != 0);

            if (v.isEquipmentHeader)
            {
                v.OSEquipmentManufacturer = jl.getOSEquipmentManufacturer();
                v.OSEquipmentSerialNumber = jl.getOSEquipmentSerialNumber();
            }

            v.isSepar  = jl._asSeparator;
            v.title    = jl._sepTitle;
            v.lineID = jl.getLineID();

            String sNum = "";
            
            // A non-blank part number is shown in bold before the description. It is followed by a
            // space for kits and " - " for other lines.
            String partNum = jl.getSerialNumber();
            if (partNum != null && partNum.trim().length() > 0)
                sNum = "<b>"+ partNum + "</b>" + (jl._isKit ? " " : " - ");

            v.name  = Html.fromHtml(sNum + jl.getDescription());
            v.desc  = jl.getExplanation();
            v.q     = CFUtils.Dbl2Str(jl.getQuantity());


            v.price = CFUtils.fClientMoney(jl.displayPrice, GC.getBeckend());

            // With prices hidden the unit price is blanked here, and the adapter also makes the
            // price view invisible.
            if (!PricesVisible)
                v.price = "";

            v.showTMTotal = showTMTotal;

            // A line total is shown only when line totals and prices are both visible, and then
            // either GC.TM() holds or there is a display price with quantity other than 1.0. So a
            // quantity 1 line with prices but no TM gets a blank total.
            if (showLineTotal && PricesVisible &&
                ((jl.displayPrice != null && jl.getQuantity().doubleValue() != 1.0)
                 || GC.TM()))
            {
                // The ServiceCEO backend formats a double line total with the backend passed in.
                // Other backends format the decimal line total with the default formatter.
                if (GC.IsBackendServiceCEO())
                {
                    v.total = CFUtils.fClientMoney(Double.valueOf(jl.getLineTotalToDisplay()), GC.getBeckend());
                }
                else
                {
                    v.total = CFUtils.fClientMoney(jl.getLineTotalToDisplayDecimal());
                }
            }
            else
                v.total = "";

            v.isKit = jl._isKit;
            v.kitDesc = jl._kitDesc;
            v.kitQty = CFUtils.Dbl2Str(jl._kitQty);
            v.isKitItem = jl._isKitItem;

            v.IsInvoiced = jl.isInvoiced();

            if (showTaxes)
            {
                Vector<TaxCode> tax_cash = GC.get_TaxCodeCash();

                // line types 1 and 0: products and other items
                if (((jl.getLineType() == 1) ||
                     (jl.getLineType() == 0)) &&
                     !jl._isKit)
                {
                    String text = "Tax: ";

                    // Looks up the line's tax code by id in the cached list and stops at the first
                    // match.
                    for (TaxCode tc:tax_cash)
                        if (tc.getTaxCodeId() == jl.getTaxCodeId())
                        {
                            text = "Tax: " + tc.getTaxCodeName() + " - " + StringHelper.formatReal(tc.getTaxRate()) + "%";
                            v.tax = new SpannableString(text);
                            break;
                        }

                    // No matching code shows "Tax: <None>" with the text after the five-character
                    // "Tax: " prefix in red. For "Tax: <None>" that span is characters 5 to 11.
                    if (v.tax == null)
                    {
                        text = text + "<None>";
                        SpannableString noneTax = new SpannableString(text);
                        noneTax.setSpan(new ForegroundColorSpan(Color.RED), 5, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                        v.tax = noneTax;
                    }
                }
            }

            thelistData.addElement(v);
        }

        adapter.notifyDataSetChanged();
    }

    /**
     * Returns the rows in display order. First come equipment groups, sorted by equipment id and
     * then by line type from high to low, each with a header. Next come the remaining lines sorted
     * by line type from high to low, with a Products or Services header at each change. Last comes
     * a Bundles header with each kit and its type 1 or 0 lines.
     */
    private Vector<JobLine> compileGroups(Vector<JobLine> sourceJobLines, Vector<KitInstance> sourceKitInstances)
    {
        Vector<JobLine> newJobLinesCompiled = new Vector<JobLine>();
        Vector<JobLine> sourceJobLinesCompiled = new Vector<JobLine>(sourceJobLines);

        List<JobLine> equipmentJobLines = new ArrayList<JobLine>();
        // Equipment lines are pulled out before kit lines, so a line with both an equipment id and
        // a kit id lands in the equipment group. The main loop below still skips it because of its
        // kit id.
        for (JobLine line : sourceJobLinesCompiled)
            if (line.getOSEquipmentId() != 0)
                equipmentJobLines.add(line);

        sourceJobLinesCompiled.removeAll(equipmentJobLines);

        Collections.sort(equipmentJobLines, new Comparator<JobLine>()
        {
            @Override
            public int compare(JobLine jl1, JobLine jl2)
            {
                int priority = IntegerHelper.compare(jl1.getOSEquipmentId(), jl2.getOSEquipmentId());

                // The line type comparison is negated, so within one equipment id higher line
                // types come first.
                if (priority == 0)
                    priority = -IntegerHelper.compare(jl1.getLineType(), jl2.getLineType());

                return priority;
            }
        });

        List<JobLine> kitJobLines = new ArrayList<JobLine>();
        for (JobLine line : sourceJobLinesCompiled)
            if (line.getKitInstId() != 0)
                kitJobLines.add(line);

        sourceJobLinesCompiled.removeAll(kitJobLines);

        Collections.sort(sourceJobLinesCompiled, new Comparator<JobLine>()
        {
            @Override
            public int compare(JobLine jl1, JobLine jl2)
            {
                return -IntegerHelper.compare(jl1.getLineType(), jl2.getLineType());
            }
        });

        // Equipment lines go at the front and kit lines at the end of the working list. The kit
        // pass below searches this same list for each kit's lines.
        sourceJobLinesCompiled.addAll(0, equipmentJobLines);
        sourceJobLinesCompiled.addAll(kitJobLines);

        // Both trackers start at -1, which differs from id 0, so the first non-equipment line
        // always gets a section header.
        long prOrSevCurrentEquipmentId = -1;
        int prOrSevCurrentLineType = -1;
        for (int jobLineIndex = 0; jobLineIndex < sourceJobLinesCompiled.size(); jobLineIndex++)
        {
            JobLine jobLine = sourceJobLinesCompiled.get(jobLineIndex);

            if (jobLine.getKitInstId() != 0)
                continue;

            // Non-equipment lines get a header when the group changes from equipment (or from the
            // start) to none, or when the line type changes. Type 1 is titled Products, and any
            // other type Services. For example, sorted types 2 then 1 give Services, line,
            // Products, line.
            if (jobLine.getOSEquipmentId() == 0)
            {
                if (prOrSevCurrentEquipmentId!= jobLine.getOSEquipmentId())
                {
                    prOrSevCurrentEquipmentId = jobLine.getOSEquipmentId();
                    JobLine jl = new JobLine(true);
                    prOrSevCurrentLineType = jobLine.getLineType();

                    if (jobLine.getLineType() == 1)
                    {
                        jl._asSeparator = true;
                        jl._sepTitle = "Products" + (myJob.isProdNoCharge() ? " - No Charge" : "");
                    }
                    else
                    {
                        jl._asSeparator = true;
                        jl._sepTitle = "Services" + (myJob.isServNoCharge() ? " - No Charge" : "");
                    }
                    newJobLinesCompiled.add(jl);
                }
                else if (prOrSevCurrentLineType!= jobLine.getLineType())
                {
                    JobLine jl = new JobLine(true);
                    prOrSevCurrentLineType = jobLine.getLineType();

                    if (jobLine.getLineType() == 1)
                    {
                        jl._asSeparator = true;
                        jl._sepTitle = "Products" + (myJob.isProdNoCharge() ? " - No Charge" : "");
                    }
                    else
                    {
                        jl._asSeparator = true;
                        jl._sepTitle = "Services" + (myJob.isServNoCharge() ? " - No Charge" : "");
                    }
                    newJobLinesCompiled.add(jl);
                }
            }
            else
            {
                if (prOrSevCurrentEquipmentId != jobLine.getOSEquipmentId())
                {
                    prOrSevCurrentEquipmentId = jobLine.getOSEquipmentId();
                    JobLine jl = new JobLine(true);
                    jl._asSeparator = true;
                    jl.setOSEquipmentId(jobLine.getOSEquipmentId());
                    jl.setOSEquipmentManufacturer(jobLine.getOSEquipmentManufacturer());
                    jl.setOSEquipmentSerialNumber(jobLine.getOSEquipmentSerialNumber());
                    newJobLinesCompiled.add(jl);

                    // The line type is reset after an equipment header. Then, once the equipment
                    // lines end, the first plain line still gets a Products or Services header,
                    // because its equipment id 0 differs from the tracked one.
                    prOrSevCurrentLineType = -1;
                }
            }

            newJobLinesCompiled.add(jobLine);
        }

        // The Bundles header is added only before the first kit instance, so a job without kits
        // gets none.
        boolean addBundlesSeparator = true;
        for (int kitInstanceIndex = 0; kitInstanceIndex < sourceKitInstances.size(); kitInstanceIndex++)
        {
            if (addBundlesSeparator)
            {
                JobLine jl = new JobLine(true);
                jl._asSeparator = true;
                jl._sepTitle = "Bundles";
                newJobLinesCompiled.add(jl);
                addBundlesSeparator = false;
            }

            KitInstance kitInstance = sourceKitInstances.get(kitInstanceIndex);

            // Each kit becomes a synthetic row whose line id is the kit instance id. It counts as
            // invoiced if any of its items are invoiced, and that hides edit and delete on long
            // press.
            JobLine jl = new JobLine(true);
            jl.setLineID(kitInstance.getKitInstID());
            jl._isKit = true;
            jl.setSerialNumber(kitInstance.getKitNumber());
            jl.setDescription(kitInstance.getKitName());
            jl._kitDesc = kitInstance.getExplanation();
            jl._kitQty  = kitInstance.getQty();
            jl.setInvoiced(kitInstance.hasInvoicedItems());
            newJobLinesCompiled.add(jl);

            for (int lineIndex = 0; lineIndex < sourceJobLinesCompiled.size(); lineIndex++)
            {
                JobLine jLine = sourceJobLinesCompiled.get(lineIndex);

                // Only a kit's type 1 and type 0 lines are listed under it, and they are marked as
                // kit items in the order they appear in the working list.
                if (jLine.getKitInstId() == kitInstance.getKitInstID())
                    if ((jLine.getLineType() == 1) ||
                        (jLine.getLineType() == 0))
                    {
                        jLine._isKitItem = true;
                        jLine._addedToViewDebug = true;
                        newJobLinesCompiled.add(jLine);
                    }
            }
        }

        // In debug builds, every line whose _addedToViewDebug flag is still false is appended at
        // the end. Only the kit pass above sets that flag.
        if (DebugVars.i().DEBUG)
        {
            for (int n = 0; n < sourceJobLinesCompiled.size(); n++)
            {
                JobLine jLine = sourceJobLinesCompiled.get(n);

                if (!jLine._addedToViewDebug)
                    newJobLinesCompiled.add(jLine);
            }
        }

        return newJobLinesCompiled;
    }


    /**
     * One display row. It is either a separator, with title or equipment fields, or an item or kit
     * row with preformatted strings. refreshList fills it and the adapter only copies the fields
     * into views.
     */
    static class ViewListItem
    {
        String q;
        Spanned name;
        String desc;
        String price;
        String total = "";
        Spanned tax;
        String id;
        long lineID;
        boolean isSepar;
        String title;
        boolean showTMTotal = false;
        boolean isKitItem = false;
        boolean isKit = false;
        String kitDesc;
        String kitQty;
        boolean isEquipmentHeader = false;
        String OSEquipmentManufacturer = null;
        String OSEquipmentSerialNumber = null;
        public boolean IsInvoiced = false;
    }


    /**
     * Adapts the static row list to the ListView, reading thelistData directly, so
     * notifyDataSetChanged must follow every rebuild.
     */
    private class ViewListAdapter extends BaseAdapter
    {
        private LayoutInflater mInflater;

        public ViewListAdapter(Context context)
        {
            mInflater = LayoutInflater.from(context);
        }

        public int getCount()
        {
            return thelistData.size();
        }

        public Object getItem(int position)
        {
            return thelistData.get(position);
        }

        public long getItemId(int position)
        {
            // The position is returned as the id, so the ids seen by click listeners are positions
            // and not line ids.
            return position;
        }

        @Override
        public boolean isEnabled(int position)
        {
            final ViewListItem v = thelistData.get(position);
            // Separators are disabled, so they ignore clicks and are not selectable.
            return !v.isSepar;
        }

        public View getView(int position, View convertView, ViewGroup parent)
        {
            ViewHolder holder;
            final ViewListItem v = thelistData.get(position);

            // New row views cache their child lookups in a ViewHolder stored as the tag. Recycled
            // views reuse that holder instead of searching again.
            if (convertView == null)
            {
                convertView = mInflater.inflate(R.layout.job_d_list_item, null);

                holder = new ViewHolder();

                holder.q = (TextView)convertView.findViewById(R.id.job_d_list_q);
                holder.name = (TextView)convertView.findViewById(R.id.job_d_list_name);
                holder.desc = (TextView)convertView.findViewById(R.id.job_d_list_desc);
                holder.tax = (TextView)convertView.findViewById(R.id.job_d_list_tax);
                holder.price = (TextView)convertView.findViewById(R.id.job_d_list_price);
                holder.total = (TextView)convertView.findViewById(R.id.job_d_list_total);
                holder.tm_total = (TextView)convertView.findViewById(R.id.job_d_list_tm_total);
                holder.ll_tm_total_sep = (LinearLayout)convertView.findViewById(R.id.ll_job_d_list_tm_total_separator);
                holder.ll_item = (LinearLayout)convertView.findViewById(R.id.ll_job_d_list_item);
                holder.ll_equipment_header  = convertView.findViewById(R.id.ll_job_d_equipment_header);
                holder.ll_equipment_header_title = (TextView)convertView.findViewById(R.id.ll_job_d_equipment_header_title);
                holder.ll_separ = (LinearLayout)convertView.findViewById(R.id.ll_job_d_list_separator);
                holder.TmTotalHeader = (TextView)convertView.findViewById(R.id.tv_job_d_list_tm_total_header);
                holder.equipmentHeaderTMTotal = (TextView)convertView.findViewById(R.id.tv_job_d_equipment_header_total);
                holder.sepTitle = (TextView)convertView.findViewById(R.id.tv_job_d_list_separator_title);

                convertView.setTag(holder);
            }
            else
            {
                holder = (ViewHolder)convertView.getTag();
            }

            holder.q.setText(v.q);
            holder.name.setText(v.name);
            holder.desc.setText(v.desc);
            holder.price.setText(v.price);
            holder.total.setText(v.total);
            // The TM total shows the same text as the normal total. Only the visibility settings
            // below decide which of the two appears.
            holder.tm_total.setText(v.total);
            holder.sepTitle.setText(v.title);
            // The background is reset on every bind because a recycled view may still have the kit
            // background from an earlier row.
            holder.ll_item.setBackgroundResource(R.drawable.list_bg_nb);
            
            // Visibility is set in both branches so a recycled row does not keep a tax label from
            // a row it showed before.
            if (v.tax != null)
            {
                holder.tax.setVisibility(View.VISIBLE);
                holder.tax.setText(v.tax);
            }
            else
                holder.tax.setVisibility(View.GONE);

            // Kit rows replace the quantity and description with the kit's own values, clear price
            // and TM total, and use their own background.
            if (v.isKit)
            {
                holder.q.setText(v.kitQty);
                holder.desc.setText(v.kitDesc);
                holder.price.setText("");
                holder.tm_total.setText("");
                holder.ll_item.setBackgroundResource(R.drawable.list_bg_pinky_nb);
            }

            if (v.isEquipmentHeader)
            {
                // A non-blank manufacturer is followed by ", " and then the serial number. For
                // example, "Acme" and "123" give "Acme, 123".
                String equipmentTitle = v.OSEquipmentManufacturer;

                if (equipmentTitle.trim().length() > 0)
                    equipmentTitle += ", ";

                equipmentTitle += v.OSEquipmentSerialNumber;

                holder.ll_equipment_header_title.setText(equipmentTitle);
            }

            holder.price.setVisibility(PricesVisible ? View.VISIBLE : View.INVISIBLE);
            holder.total.setVisibility(!v.showTMTotal ? View.VISIBLE : View.GONE);
            holder.tm_total.setVisibility(v.showTMTotal ? View.VISIBLE : View.GONE);
            holder.TmTotalHeader.setVisibility(v.showTMTotal ? View.VISIBLE : View.GONE);
            holder.equipmentHeaderTMTotal.setVisibility(v.showTMTotal ? View.VISIBLE : View.GONE);
            holder.ll_tm_total_sep.setVisibility(v.showTMTotal ? View.VISIBLE : View.GONE);
            // A separator hides the item layout and shows either the plain section header or the
            // equipment header, depending on isEquipmentHeader.
            holder.ll_item.setVisibility(v.isSepar ? View.GONE : View.VISIBLE);
            holder.ll_separ.setVisibility(v.isSepar && !v.isEquipmentHeader ? View.VISIBLE : View.GONE);
            holder.ll_equipment_header.setVisibility(v.isSepar && v.isEquipmentHeader ? View.VISIBLE : View.GONE);

            return convertView;
        }

        /**
         * Caches one row's child views so getView can rebind a recycled row without looking each
         * view up again.
         */
        class ViewHolder
        {
            LinearLayout ll_separ;
            View ll_equipment_header;
            TextView ll_equipment_header_title;
            TextView TmTotalHeader;

            TextView q;
            TextView name;
            TextView desc;
            TextView price;
            TextView total;

            TextView tax;
            TextView tm_total;
            TextView equipmentHeaderTMTotal;
            TextView sepTitle;

            LinearLayout ll_item;
            LinearLayout ll_tm_total_sep;
        }
    }

    /**
     * Gives anonymous inner classes a way to pass this fragment as the ISpinnerUser, since "this"
     * inside them means the inner object.
     */
    public SpinnerSelector.ISpinnerUser thiss()
    {
        return this;
    }
}
