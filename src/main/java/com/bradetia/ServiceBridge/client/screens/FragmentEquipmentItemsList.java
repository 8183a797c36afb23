/*
 * Shows a job's equipment items in a list that can be narrowed by a delayed, case-insensitive text
 * search, typed or filled in from a barcode scan. The presenter pushes data through setItemsList,
 * which copies it into eqItemList. refreshList then turns either that list or the active filter
 * result into eqItemlistData, the rows the inner adapter draws. onCreate must run before
 * onCreateView, because it builds the adapter and presenter that the views and lifecycle calls
 * use. onResume restores and refreshes the presenter and wires the detail bar actions, and onPause
 * saves presenter state, so the two calls bracket each visible period.
 */
package com.bradetia.ServiceBridge.client.screens;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.PopupMenu;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bradetia.IServiceBridge.GlobalController;
import com.bradetia.IServiceBridge.data.entity.EquipmentItem;
import com.bradetia.IServiceBridge.data.entity.Job;
import com.bradetia.IServiceBridge.iview.IEquipmentItemsListView;
import com.bradetia.IServiceBridge.presenter.EquipmentItemsListPresenter;
import com.bradetia.IServiceBridge.utils.StringUtilis;
import com.bradetia.ServiceBridge.EquipmentViewHolder;
import com.bradetia.ServiceBridge.EquipmentViewListItem;
import com.bradetia.ServiceBridge.R;
import com.bradetia.ServiceBridge.client.AppGlobal;
import com.bradetia.ServiceBridge.client.CFUtils;
import com.bradetia.sb.ui.activity.BarcodeScannerActivity;

import java.text.DateFormat;
import java.util.Vector;

public class FragmentEquipmentItemsList extends BaseFragment implements IEquipmentItemsListView, IAView, IAView.IActionButtonOwner {
    /**
     * Request code passed with the scanner intent; onActivityResult only acts on results carrying
     * this same value.
     */
    private static final int BARCODE_SCAN_REQUEST_CODE = 5;
    GlobalController GC;
    LayoutInflater theInflater;
    ViewGroup theContainer;

    ProgressBar pb_job;
    ListView list;

    TextView tv_num;
    TextView tv_substatus_header;
    LinearLayout l_job_list_top;
    Button addNewItem;

    EquipmentItemsListPresenter presenter;
    ViewListAdapter adapter;
    View thisFragmentView;
    private EditText _searchEdit = null;
    private View _searchBarcodeButton = null;
    /**
     * Holds the latest pending filter task so the next keystroke or a cleared field can cancel it.
     */
    private AsyncTask<Void, Void, Void> _searchAsyncTask = null;
    /**
     * Set by setItemsList from the presenter; gates the add button clicks and what
     * canShowActionButtonDetail reports.
     */
    boolean isEditable = false;
    /**
     * Rows currently shown, rebuilt by refreshList; an index here equals the ListView position
     * used in onItemClick and getView.
     */
    private Vector<EquipmentViewListItem> eqItemlistData = new Vector<>();

    /**
     * Full unfiltered copy of the presenter's list; the background filter task reads it.
     */
    private Vector<EquipmentItem> eqItemList = new Vector<>();
    /**
     * Null means no search is active; when set, refreshList shows these items instead of
     * eqItemList.
     */
    private Vector<EquipmentItem> _eqItemListFiltered = null;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // GC must be fetched before adapter.setGC, which reads the backend flag from it.
        GC = AppGlobal.getInstance().GC;
        setHasOptionsMenu(false);
        adapter = new ViewListAdapter(getActivity());
        adapter.setGC(GC);
        // The presenter is created here, before any view exists, so onResume and the view
        // callbacks can always reach it.
        initializePresenter();
    }

    /**
     * Only valid after onCreateView has assigned thisFragmentView; earlier calls would dereference
     * null.
     */
    protected View findViewById(int id) {
        return thisFragmentView.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        theInflater = inflater;
        theContainer = container;

        thisFragmentView = theInflater.inflate(R.layout.equipment_items_list, theContainer, false);
        // If inflation yields nothing, the host activity is closed (when still attached) and no
        // view is returned.
        if (thisFragmentView == null) {
            if (getActivity() == null) {
                return null;
            }
            getActivity().finish();
            return null;
        }

        // Runs after thisFragmentView is set, since every lookup in initAndSetUI goes through
        // findViewById above.
        initAndSetUI();
        return thisFragmentView;
    }

    @Override
    public void initAndSetUI() {
        _searchEdit = (EditText)findViewById(R.id.job_equipemnt_fragment_search_edit);
        _searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Non-empty text starts a new delayed filter; an empty field drops the filter in
                // the else branch.
                if (s.length() > 0) {
                    if(_searchAsyncTask != null) {
                        // cancel(false) does not interrupt the sleep; the old task notices the
                        // flag after waking and stops. Example: typing "a" then "b" within 200 ms
                        // leaves the "a" task to exit at its isCancelled check, and only the "ab"
                        // task filters.
                        _searchAsyncTask.cancel(false);
                    }

                    // Lowercased once here and compared with lowercased fields, so matching is a
                    // case-insensitive substring test.
                    final String searchText = s.toString().toLowerCase();
                    _searchAsyncTask = new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... params) {
                            try
                            {
                                // 500 ms wait acts as a debounce, so rapid typing triggers only
                                // the last search.
                                Thread.sleep(500);
                            }
                            catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                            if (isCancelled()) return null;

                            final Vector<EquipmentItem> filtered = new Vector<>();
                            // An item matches if any one of serial, model, part or manufacturer
                            // contains the text.
                            for (EquipmentItem eqItem: eqItemList) {
                                if (eqItem.getSerialNumber().toLowerCase().contains(searchText) ||
                                        eqItem.getModelNo().toLowerCase().contains(searchText) ||
                                        eqItem.getPartNo().toLowerCase().contains(searchText) ||
                                        eqItem.getManufac().toLowerCase().contains(searchText)) {
                                    filtered.add(eqItem);
                                }
                            }

                            final Activity activity = getActivity();
                            // A detached fragment has no activity, so the result is dropped.
                            if (activity == null) return null;
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Checked again on the UI thread so a task cancelled while it
                                    // was filtering cannot overwrite a newer result.
                                    if (!isCancelled()) {
                                        _eqItemListFiltered = filtered;
                                        refreshList();
                                    }
                                }
                            });

                            return null;
                        }
                    }.execute((Void) null);
                }
                else {
                    // Refresh only if a filter was active, so clearing an already-empty field does
                    // no redundant redraw.
                    if (_eqItemListFiltered != null) {
                        _eqItemListFiltered = null;

                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                refreshList();
                            }
                        });
                    }

                    // Cancels any pending search so it cannot re-apply a filter after the field
                    // was cleared.
                    if(_searchAsyncTask != null) {
                        _searchAsyncTask.cancel(false);
                        _searchAsyncTask = null;
                    }
                }
            }
        });

        _searchBarcodeButton = findViewById(R.id.job_equipemnt_fragment_search_barcode_button);
        _searchBarcodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), BarcodeScannerActivity.class);
                // The scanned code comes back through onActivityResult, which writes it into the
                // search field.
                startActivityForResult(intent, BARCODE_SCAN_REQUEST_CODE);
            }
        });

        l_job_list_top = (LinearLayout)findViewById(R.id.ll_job_top_bar);
        // When GC.TM() is true, this in-fragment bar is hidden and the shared detail bar from
        // AppGlobal is used instead.
        l_job_list_top.setVisibility(GC.TM() ? View.GONE : View.VISIBLE);
        l_job_list_top.setBackgroundResource(R.drawable.top_bar_bg);

        tv_num = (TextView)findViewById(R.id.tv_job_number);
        pb_job = (ProgressBar)findViewById(R.id.pb_job_top);
        pb_job.setVisibility(View.INVISIBLE);

        tv_substatus_header = (TextView)findViewById(R.id.tv_equip_list_item_header_substatus);
        // Header text follows the same backend choice the adapter uses when it fills the substatus
        // column.
        if (GC.IsBackendPBT())
            tv_substatus_header.setText("Condition");
        else
            tv_substatus_header.setText("Substatus");

        list = (ListView)findViewById(R.id.lv_eq_list);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Position i indexes eqItemlistData directly, because the adapter's getItem and
                // getCount read that same vector.
                EquipmentViewListItem item = eqItemlistData.elementAt(i);

                // item.ID is filled in getView, so it holds the equipment ID of any row that has
                // been drawn.
                presenter.onItemSelected(item.ID);

                // Redraw so getView re-reads the stored selection IDs and updates row backgrounds.
                adapter.notifyDataSetChanged();
            }
        });

        addNewItem = (Button)findViewById(R.id.btn_add_new_eq);

        // ServiceCEO backends get a direct create action; every other backend gets a Search/Create
        // popup.
        if (GC.IsBackendServiceCEO()) {
            addNewItem.setText("New Asset");
            addNewItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Checked at click time as well, since setItemsList only disables the button
                    // when not in TM mode.
                    if (!isEditable)
                        return;

                    presenter.onNewItem();
                }
            });
        } else {
            addNewItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!isEditable)
                        return;

                    PopupMenu popup = new PopupMenu(getActivity(), v);
                    popup.getMenu().add("Search");
                    final MenuItem createItem = popup.getMenu().add("Create");

                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem menuItem) {
                            // Identity check against the Create entry; the only other entry,
                            // Search, falls to onSearchItem.
                            if (createItem == menuItem)
                                FragmentEquipmentItemsList.this.presenter.onNewItem();
                            else
                                FragmentEquipmentItemsList.this.presenter.onSearchItem();

                            return true;
                        }
                    });

                    popup.show();
                }
            });
        }

        // Clears the job label until the presenter supplies a title through setJobTitle.
        resetUI();
    }

    @Override
    public void resetUI()
    {
        try {
            tv_num.setText("");
            if( GC.TM() )
                AppGlobal.getInstance().setDetailBarLable("");

        }
        catch (IllegalStateException ilex) {
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // State is restored before refresh so the refresh works from the restored state.
        presenter.onRestoreState();
        presenter.onRefresh();

        //set buttonset
        AppGlobal.getInstance().setDetailBarState(GlobalController.STATE_EQ_LIST);
        if( GC.TM() ) {
            // In TM mode the in-fragment action bar is hidden and the action moves to the detail
            // bar: SB360 gets the Search/Create popup, other backends create directly.
            LinearLayout ll = (LinearLayout)findViewById(R.id.ll_eq_list_bar);
            ll.setVisibility(View.GONE);
            if (GC.IsBackendSB360())
            {
                AppGlobal.getInstance().setDetailBarAction("Add Asset", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PopupMenu popup = new PopupMenu(getActivity(), v);
                        popup.getMenu().add("Search");
                        final MenuItem createItem = popup.getMenu().add("Create");
                        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem menuItem) {
                                if (createItem == menuItem)
                                    FragmentEquipmentItemsList.this.presenter.onNewItem();
                                else
                                    FragmentEquipmentItemsList.this.presenter.onSearchItem();

                                return true;
                            }
                        });

                        popup.show();
                    }
                }, "EquipmentItemList.onResume");
            }
            else {
                AppGlobal.getInstance().setDetailBarAction("New Asset", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FragmentEquipmentItemsList.this.presenter.onNewItem();
                    }
                }, "EquipmentItemList.onResume");
            }
        }


        //check if the job has notes save request of different screen for a job
        AppGlobal.getInstance().checkJobNotesSaved(GC.lastJobNotesJob);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saved here so the next onResume can restore it.
        presenter.onSaveState();
    }

    @Override
    public boolean canShowActionButtonList() {
        // Only the detail action button may be shown, and only while the list is editable.
        return false;
    }

    @Override
    public boolean canShowActionButtonDetail() {
        return isEditable;
    }

    @Override
    public void initializePresenter() {
        presenter = new EquipmentItemsListPresenter(this, AppGlobal.getInstance().GC);
    }

    //**** IView interface implementation
    @Override
    public boolean onCancel() {
        return false;
    }

    //*** IEquipmentItemsListView implementation
    @Override
    public void showProgress() {
        pb_job.setVisibility(View.VISIBLE );
    }

    @Override
    public void hideProgress() {
        pb_job.setVisibility(View.GONE);
    }

    @Override
    public void setJobTitle(final Job job) {
        FragmentJob.setTitleBarJobLabel(tv_num, job, GC);
    }

    /**
     * Raw Vector from the presenter; it is cloned so later changes to the presenter's vector do
     * not alter this copy (Vector.clone is shallow, so the items themselves are shared).
     */
    @Override
    public void setItemsList(Vector serviceSummList, boolean isEditable) {
        this.isEditable = isEditable;
        // Outside TM mode the bottom bar and add button follow isEditable; in TM mode the detail
        // bar action is shown instead.
        if (!GC.TM()) {

            LinearLayout ll = (LinearLayout) findViewById(R.id.ll_eq_list_bar);
            ll.setVisibility(isEditable ? View.VISIBLE : View.GONE);
            addNewItem.setEnabled(isEditable);
        } else {
            AppGlobal.getInstance().showDetailBarAction("EquipmentList.setItemsList");
        }

        // A null list is treated as empty so refreshList and the filter loop never see null.
        if (serviceSummList == null) {
            eqItemList = new Vector<EquipmentItem>();
        }
        else {
            eqItemList = (Vector<EquipmentItem>) serviceSummList.clone();
        }

        // An active filter is kept as it was, not recomputed against the new list, until the
        // search text changes.
        refreshList();
    }

    /**
     * Rebuilds the displayed rows from the filtered or full list, redraws, then scrolls to the
     * stored selection if it is off-screen.
     */
    private void refreshList() {
        eqItemlistData.clear();

        Vector<EquipmentItem> _itemList = eqItemList;
        if (_eqItemListFiltered != null) {
            _itemList = _eqItemListFiltered;
            // Filtered results are drawn flat at level 0; the full list keeps each item's row
            // level indentation.
            adapter.ignoreLevel = true;
        }
        else {
            adapter.ignoreLevel = false;
        }

        for (int i=0;i<_itemList.size();i++)
        {
            EquipmentItem eqItem = _itemList.get(i);

            EquipmentViewListItem item = new EquipmentViewListItem();
            item.eqItem = eqItem;
            // row records the index in the source list being shown, filtered or full.
            item.row = i;
            eqItemlistData.addElement(item);
        }

        adapter.notifyDataSetChanged();

        //select current if possible
        long currSelected = GC.getPrfLong("VS_EQ_SELECTED_ID", -1L);

        // Falls back to the first row when the stored ID is not in the list.
        int scrollToPos = 0;
        for( int l=0; l < eqItemlistData.size(); l++)
        {
            EquipmentViewListItem item = eqItemlistData.elementAt(l);
            if( item.eqItem.getOSEquipID() == currSelected  ) {
                scrollToPos = l;
                // Jumping the counter past the end stops the loop at the first match.
                l = 99999;
            }
        }

        if( list != null )
        {
            // Scrolls only if the target is outside the visible range; the last visible row also
            // counts as outside. Example: rows 3..10 visible, target 10 calls setSelection(10),
            // target 5 does nothing.
            if( list.getFirstVisiblePosition() > scrollToPos ||
                    list.getLastVisiblePosition() <= scrollToPos )
                list.setSelection(scrollToPos);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case BARCODE_SCAN_REQUEST_CODE:
                if (resultCode == Activity.RESULT_OK) {
                    // Setting the text fires afterTextChanged, so a scan runs the same delayed
                    // filter as typing.
                    _searchEdit.setText(data.getStringExtra("com.bradetia.sb.ui.activity.BarcodeScannerActivity.BARCODE_EXTRA"));
                    // Cursor moved to the end so further typing appends to the scanned code.
                    _searchEdit.setSelection(_searchEdit.getText().length());
                }
                break;
        }
    }


    //list view adapter
    private class ViewListAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        GlobalController GC;
        private boolean isBackendPBT;
        /**
         * One indentation step, 8 dp converted to pixels; getResources needs the fragment
         * attached, which holds in onCreate where this is built.
         */
        private int LEVEL_WIDTH  = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
        /**
         * Set by refreshList before each notifyDataSetChanged.
         */
        public boolean ignoreLevel = false;

        public ViewListAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        /**
         * Caches the backend flag once; must be called before the list draws rows.
         */
        public void setGC(GlobalController aGC) {
            GC = aGC;

            isBackendPBT = aGC.IsBackendPBT();
        }

        public int getCount() {
            return eqItemlistData.size();
        }

        public Object getItem(int position) {
            return eqItemlistData.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public boolean isEnabled(int position) {
            return true;
        }

        /**
         * Reuses a recycled row's holder when possible, copies display fields from the entity into
         * the row item, then binds text, indent and background.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            final EquipmentViewListItem item;
            EquipmentViewHolder holder;
            //** reuse of existing object if possible
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.equipment_items_list_item, null);
                holder = new EquipmentViewHolder();
                holder.name = (TextView)convertView.findViewById(R.id.list_item_eq_name);
                holder.serial = (TextView)convertView.findViewById(R.id.list_item_eq_serial);
                holder.status = (TextView)convertView.findViewById(R.id.list_item_eq_status);
                holder.substatus = (TextView)convertView.findViewById(R.id.list_item_eq_substatus);
                holder.installed = (TextView)convertView.findViewById(R.id.list_item_eq_install_date);
                holder.ll_level = convertView.findViewById(R.id.ll_eq_level);
                holder.ll_eq_level_divider  = convertView.findViewById(R.id.ll_eq_level_divider);
                holder.ll_eq_level_divider = convertView.findViewById(R.id.ll_eq_level_divider);

                holder.ll_item = (LinearLayout)convertView.findViewById(R.id.ll_eq_list_item);
                holder.ll_header = (LinearLayout)convertView.findViewById(R.id.ll_eq_list_header);

                convertView.setTag(holder);
            }
            else {
                holder = (EquipmentViewHolder)convertView.getTag();
            }

            item = eqItemlistData.get(position);
            // These assignments also fill the row item that onItemClick later reads for its ID.
            item.ID = item.eqItem.getOSEquipID();
            item.name = item.eqItem.toString();
            item.serial = item.eqItem.getSerialNumber();

            // PBT backends show raw status and condition; other backends show status and substatus
            // names.
            if (isBackendPBT) {
                item.status = item.eqItem.getStatus();
                item.substatus = item.eqItem.getCondition();
            }
            else {
                item.status = item.eqItem.getStatusName();
                item.substatus = item.eqItem.getSubStatusName();
            }
            // Install date formatted in the default locale's short date style.
            item.installed = CFUtils.fClientDate(item.eqItem.getInstallDate(), DateFormat.getDateInstance(DateFormat.SHORT));

            holder.name.setText(item.name);
            holder.serial.setText(item.serial);

            // Missing or whitespace-only serials show a red placeholder; otherwise color is reset
            // to black because recycled rows may still be red.
            if(StringUtilis.strIsEmptyOrWhiteSpace(item.serial)){
                holder.serial.setText("Serial # Missing");
                holder.serial.setTextColor(Color.parseColor("#FF0000"));
            }else {
                holder.serial.setTextColor(Color.parseColor("#000000"));
            }

            holder.status.setText(item.status);
            holder.substatus.setText(item.substatus);
            holder.installed.setText(item.installed);

            // Indent width is level times LEVEL_WIDTH. Example: level 2 on a 2.0 density screen
            // gives 2 * 16 px = 32 px, and the divider shows since level > 0.
            int level = ignoreLevel ? 0 : item.eqItem.getRowLevel();
            holder.ll_level.setLayoutParams( new LinearLayout.LayoutParams(level*LEVEL_WIDTH, LinearLayout.LayoutParams.WRAP_CONTENT));
            holder.ll_eq_level_divider.setVisibility( level > 0 ? View.VISIBLE : View.GONE );

            long currentSelected = GC.getPrfLong("VS_EQ_SELECTED_ID", -1L);
            // Besides choosing the background, this writes the selection flag onto the shared
            // entity object.
            item.eqItem._currentSelected = item.eqItem.getOSEquipID() == currentSelected;
            if( item.eqItem._currentSelected ) {
                holder.ll_item.setBackgroundResource(R.drawable.list_bg_nb_current);
            }
            else {
                holder.ll_item.setBackgroundResource(R.drawable.list_bg_nb);
            }

            // Applied after the current-selection background, so a job-selected item shows the
            // pinky background even when it is also current.
            long jobSelectedEquipID = GC.getPrfLong("VS_JOB_SELECTED_EQID", -1L);
            if (item.eqItem.getOSEquipID() == jobSelectedEquipID)
                holder.ll_item.setBackgroundResource(R.drawable.list_bg_pinky_nb);

            // Header part of the row layout is hidden for every row.
            holder.ll_header.setVisibility(View.GONE);

            return convertView;
        }

    }
}
