/*
 * Lets the user search products, services or kits by typed text or by barcode and pick one,
 * reporting the chosen id through the listener according to _mode. Typing three or more characters
 * cancels any running search and starts an AsyncTask. The task waits 750 ms, queries the database
 * with a per-search cancellation token, and posts the results, separated by divider rows, to the
 * RecyclerView. The _destroyed flag is read and written under the fragment's monitor and stops
 * background work from updating the views after onDestroyView. The barcode button either defers to
 * the listener or opens the scanner, whose result is written into the search field and so starts a
 * search just like typed text.
 */
package com.bradetia.ServiceBridge.lineitem;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.bradetia.IServiceBridge.DBService;
import com.bradetia.IServiceBridge.data.entity.Kit;
import com.bradetia.IServiceBridge.data.entity.Product;
import com.bradetia.ServiceBridge.R;
import com.bradetia.sb.helpers.StringHelper;
import com.bradetia.sb.ui.activity.BarcodeScannerActivity;
import com.bradetia.sb.ui.fragment.StateFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class LineItemSearchFragment extends StateFragment
{
    //region Inner Types

    public interface LineItemSearchFragmentListener
    {
        /**
         * One callback per mode. Row clicks call onProductSelected for ProductSearch,
         * onServiceSelected for ServiceSearch and onKitSelected for any other mode value.
         */
        void onProductSelected(long productID);
        void onServiceSelected(long serviceID);
        void onKitSelected(long kitID);
        /**
         * Returning true means the listener handled the barcode itself; false makes the fragment
         * start BarcodeScannerActivity. The listener must be set before any click, as it is called
         * without a null check.
         */
        boolean onBarcodeClicked();
    }

    private static class ListItemViewHolder extends RecyclerView.ViewHolder
    {
        ListItemViewHolder(View itemView)
        {
            super(itemView);

            title = (TextView) itemView.findViewById(R.id.line_item_search_list_item_title);
        }

        TextView title;
    }

    /**
     * Renders _items directly. View type 0 is a clickable result row and 1 is a divider, as
     * reported by getItemViewType.
     */
    private class ListAdapter extends RecyclerView.Adapter
    {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            if(viewType == 0)
            {
                View v = getActivity().getLayoutInflater().inflate(R.layout.list_item_line_item_search, parent, false);

                return new ListItemViewHolder(v);
            }
            else
            {
                final View v = getActivity().getLayoutInflater().inflate(R.layout.list_item_horizontal_divider, parent, false);

                // RecyclerView.ViewHolder is abstract, so an empty anonymous subclass wraps the
                // divider view.
                return new RecyclerView.ViewHolder(v)
                {
                };
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
        {
            final ListItem item = _items.get(position);

            // Divider rows get no text and no click listener.
            if(!item.isDivider)
            {
                ((ListItemViewHolder) holder).title.setText(_items.get(position).title);

                holder.itemView.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // The mode is read at click time, not at bind time, so the callback
                        // follows the current _mode.
                        if(_mode == ProductSearch)
                        {
                            _listener.onProductSelected(item.id);
                        }
                        else if(_mode == ServiceSearch)
                        {
                            _listener.onServiceSelected(item.id);
                        }
                        else
                        {
                            _listener.onKitSelected(item.id);
                        }
                    }
                });
            }
        }

        @Override
        public int getItemCount()
        {
            return _items.size();
        }

        @Override
        public int getItemViewType(int position)
        {
            return _items.get(position).isDivider ? 1 : 0;
        }
    }

    //endregion

    //region Members

    private LineItemSearchFragmentListener _listener;
    /**
     * Guarded by the fragment's monitor. It is true from onDestroyView until the next
     * onViewCreated.
     */
    private boolean _destroyed = false;
    /**
     * Only the latest search task is kept; an older one is cancelled when replaced.
     */
    private AsyncTask<String, Void, Void> _searchTask = null;
    /**
     * Token of the latest task. It is passed to that task's database query and set to true
     * whenever the task is cancelled.
     */
    private AtomicBoolean _cancellationToken;

    /**
     * Backing list of the adapter, changed on the UI thread. Background results are built in a
     * separate list and copied in here.
     */
    private List<ListItem> _items = new ArrayList<>();

    //endregion

    //region StateFragment

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();

        if(args != null)
        {
            // getInt returns 0 for a missing key, so the mode then defaults to ProductSearch.
            // Arguments override any earlier setMode call.
            _mode = args.getInt(ARG_MODE);
            _overrideInput = args.getString(ARA_OVERRIDE_INPUT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_line_item_search, container, false);
    }

    @Override
    public boolean isScrollable() { return true; }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // region Barcode

        view.findViewById(R.id.line_item_search_fragment_barcode_button).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if(!_listener.onBarcodeClicked())
                {
                    Intent i = new Intent(getActivity(), BarcodeScannerActivity.class);

                    startActivityForResult(i, BARCODE_SCAN_REQUEST_CODE);
                }
            }
        });

        // endregion

        // region Result List

        final ViewFlipper resultFlipper = (ViewFlipper) view.findViewById(R.id.line_item_search_fragment_result_flipper);
        final RecyclerView listView = (RecyclerView) view.findViewById(R.id.line_item_search_fragment_result_list);

        listView.setAdapter(new ListAdapter());

        // endregion

        // region Search

        final EditText searchEdit = (EditText) view.findViewById(R.id.line_item_search_fragment_search_edit);

        searchEdit.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {}

            @Override
            public void afterTextChanged(final Editable editable)
            {
                // Clearing the field cancels the running search, flags its token and shows an
                // empty list on flipper child 1.
                if(editable.length() == 0)
                {
                    if(_searchTask != null)
                    {
                        _searchTask.cancel(true);
                        _cancellationToken.set(true);
                        _searchTask = null;
                        // Task and token are dropped, so the next search starts fresh and
                        // onDestroyView has nothing to cancel.
                        _cancellationToken = null;
                    }

                    _items.clear();

                    getActivity().runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            synchronized (LineItemSearchFragment.this)
                            {
                                if(!_destroyed)
                                {
                                    resultFlipper.setDisplayedChild(1);

                                    listView.getAdapter().notifyDataSetChanged();
                                }
                            }
                        }
                    });

                    return;
                }

                // One or two characters do nothing. The previous results and any running search
                // are left as they are.
                if(editable.toString().length() > 2)
                {
                    final String searchString = editable.toString();

                    // Old rows are cleared at once so they do not remain visible while the new
                    // search waits.
                    _items.clear();
                    listView.getAdapter().notifyDataSetChanged();

                    if(_searchTask != null)
                    {
                        _searchTask.cancel(true);

                        _cancellationToken.set(true);
                    }

                    // Each search gets its own token, captured by its task, so cancelling an older
                    // search never flags the newer one.
                    final AtomicBoolean token = new AtomicBoolean();
                    _cancellationToken = token;

                    _searchTask = new AsyncTask<String, Void, Void>()
                    {
                        @Override
                        protected Void doInBackground(String... strings)
                        {
                            final List<ListItem> results = new ArrayList<>();

                            try
                            {
                                // Debounce: a later keystroke calls cancel(true), which interrupts
                                // this sleep, and the isCancelled check below then skips the
                                // query. Typing "pum" and then "pump" within 750 ms runs only the
                                // query for "pump".
                                Thread.sleep(750);
                            } catch (InterruptedException e)
                            {
                                e.printStackTrace();
                            }

                            if(!isCancelled())
                            {
                                // onDestroyView takes the same monitor, so the destroyed check and
                                // the posting of the flipper update cannot interleave with
                                // teardown.
                                synchronized (LineItemSearchFragment.this)
                                {
                                    if(_destroyed)
                                    {
                                        return null;
                                    }

                                    getActivity().runOnUiThread(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            // Child 0 is shown while the query runs; child 1 holds
                                            // the list.
                                            resultFlipper.setDisplayedChild(0);
                                            resultFlipper.setVisibility(View.VISIBLE);
                                        }
                                    });
                                }

                                try
                                {
                                    if (_mode == ProductSearch)
                                    {
                                        DBService dbService = GC.getDBHelper().dbService();

                                        String sql = Product.getSearchSQL(searchString);

                                        // The query receives this search's token, which is set to
                                        // true if the search is cancelled.
                                        List<Product> productList = dbService.getEnityList(Product.class, sql, token);

                                        for (Product p : productList)
                                        {
                                            ListItem li = new ListItem();

                                            li.title = p.toString();
                                            li.id = p.getID();

                                            results.add(li);

                                            // A divider follows every result row.
                                            ListItem divider = new ListItem();
                                            divider.isDivider = true;

                                            results.add(divider);
                                        }
                                    }

                                    if (_mode == ServiceSearch)
                                    {
                                        DBService dbService = GC.getDBHelper().dbService();

                                        String sql = com.bradetia.IServiceBridge.data.entity.Service.getSearchSQL(searchString);

                                        List<com.bradetia.IServiceBridge.data.entity.Service> serviceList = dbService.getEnityList(com.bradetia.IServiceBridge.data.entity.Service.class, sql, token);

                                        for (com.bradetia.IServiceBridge.data.entity.Service s : serviceList)
                                        {
                                            ListItem li = new ListItem();

                                            li.title = s.toString();
                                            li.id = s.getID();

                                            results.add(li);

                                            ListItem divider = new ListItem();
                                            divider.isDivider = true;

                                            results.add(divider);
                                        }
                                    }

                                    if (_mode == KitSearch)
                                    {
                                        DBService dbService = GC.getDBHelper().dbService();

                                        String sql = Kit.getSearchSQL(searchString);

                                        List<Kit> kitList = dbService.getEnityList(Kit.class, sql, token);

                                        for (Kit k : kitList)
                                        {
                                            ListItem li = new ListItem();

                                            li.title = k.toString();
                                            li.id = k.getKitID();

                                            results.add(li);

                                            ListItem divider = new ListItem();
                                            divider.isDivider = true;

                                            results.add(divider);
                                        }
                                    }

                                    if(results.size() > 0)
                                    {
                                        // Drops the trailing divider so dividers sit only between
                                        // results: two products give [p1, divider, p2].
                                        results.remove(results.size() - 1);
                                    }
                                }
                                catch (Exception ex)
                                {
                                    // A failure is logged, and whatever was collected before it is
                                    // still posted.
                                    ex.printStackTrace();
                                }

                                if(!isCancelled())
                                {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {

                                            synchronized (LineItemSearchFragment.this)
                                            {
                                                // isCancelled here is the task's own. A search
                                                // superseded while its results waited in the UI
                                                // queue therefore never overwrites the newer list.
                                                if(!_destroyed && !isCancelled())
                                                {
                                                    _items.clear();
                                                    _items.addAll(results);

                                                    resultFlipper.setDisplayedChild(1);

                                                    listView.getAdapter().notifyDataSetChanged();
                                                }
                                            }
                                        }
                                    });
                                }
                            }

                            return null;
                        }
                    };

                    _searchTask.execute();
                }
            }
        });

        // endregion

        _destroyed = false;

        // Posted so it runs after the view is set up. Writing the override input, or writing the
        // current text back into the field, fires afterTextChanged and reruns the search for text
        // restored after recreation. _destroyed was reset just above so that search may update the
        // views.
        searchEdit.post(new Runnable()
        {
            @Override
            public void run()
            {
                if(StringHelper.isNotEmpty(_overrideInput))
                {
                    searchEdit.setText(_overrideInput);
                }

                searchEdit.setText(searchEdit.getText().toString());
            }
        });
    }

    @Override
    public synchronized void onDestroyView()
    {
        super.onDestroyView();

        // Cancels and flags the running search, then sets _destroyed under the same monitor the
        // background code checks, so later posted updates skip the views.
        if(_searchTask != null)
        {
            _searchTask.cancel(true);

            _cancellationToken.set(true);
        }

        _searchTask = null;
        _cancellationToken = null;

        _destroyed = true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful scan is handled. The barcode goes into the search field, which starts
        // a search when it has more than two characters, and the cursor moves to the end.
        if(requestCode == BARCODE_SCAN_REQUEST_CODE && resultCode == Activity.RESULT_OK)
        {
            final EditText searchEdit = (EditText) getView().findViewById(R.id.line_item_search_fragment_search_edit);

            searchEdit.setText(data.getStringExtra("com.bradetia.sb.ui.activity.BarcodeScannerActivity.BARCODE_EXTRA"));
            searchEdit.setSelection(searchEdit.getText().length());
        }
    }

    //endregion

    //region Getters / Setters

    public void setMode(int mode)
    {
        // Overwritten in onCreate when arguments are present.
        _mode = mode;
    }

    public void setListener(LineItemSearchFragmentListener listener)
    {
        _listener = listener;
    }

    //endregion

    //region Constants

    private static class ListItem
    {
        String title;
        long id;
        /**
         * Divider entries carry no title or id.
         */
        boolean isDivider;
    }

    public static final int ProductSearch = 0;
    public static final int ServiceSearch = 1;
    public static final int KitSearch = 2;

    public static final String ARG_MODE = "com.bradetia.ServiceBridge.lineitem.LineItemSearchFragment.ARG_MODE";
    /**
     * Read by the background search to choose the table and by row clicks to choose the callback.
     */
    public int _mode;

    public static final String ARA_OVERRIDE_INPUT = "com.bradetia.ServiceBridge.lineitem.LineItemSearchFragment.ARA_OVERRIDE_INPUT";
    private String _overrideInput;

    /**
     * Request code for the scanner, matched in onActivityResult.
     */
    private static final int BARCODE_SCAN_REQUEST_CODE = 1;

    //endregion
}
