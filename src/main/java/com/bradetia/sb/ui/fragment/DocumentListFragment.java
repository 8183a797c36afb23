/*
 * Lists the documents of one location ten at a time and opens a chosen document as a downloaded
 * file. Pages are fetched on a background task into the adapter's data vector. They are then
 * handed back to the adapter on the UI thread, so it re-sorts and regroups them. The page count
 * and completion flag survive in the saved state, while the rows stay in a static vector. Opening
 * a document shows a cancellable progress dialog, downloads on the web-service runner and opens
 * the file on the main runner; a request counter and a cancel flag drop stale downloads.
 */
package com.bradetia.sb.ui.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.bradetia.IServiceBridge.data.entity.CeoLocation;
import com.bradetia.IServiceBridge.data.entity.GenDoc;
import com.bradetia.IServiceBridge.data.object.GetFormPDFWSParam;
import com.bradetia.ServiceBridge.R;
import com.bradetia.ServiceBridge.client.AppGlobal;

import java.util.Vector;

public class DocumentListFragment extends StateFragment {
    /**
     * Argument key for the location entity id, read with getLong, so a missing value yields 0.
     */
    public static final String ARG_KEY_LOCATION_ENTITY_ID = "com.bradetia.sb.ui.fragment.DocumentListFragment.ARG_KEY_LOCATION_ENTITY_ID";

    private static final String KEY_LOADED_PAGES_COUNT = "com.bradetia.sb.ui.fragment.DocumentListFragment.KEY_LOADED_PAGES_COUNT";
    private static final String KEY_LOADING_COMPLETED = "com.bradetia.sb.ui.fragment.DocumentListFragment.KEY_LOADING_COMPLETED";

    private Long _locationEntityId = null;
    /**
     * Static so the loaded rows outlive the fragment instance. A fresh creation, or a restore after
     * the process was killed, starts them anew; otherwise a restored instance keeps them together
     * with the saved page count.
     */
    private static Vector _data;
    private AsyncTask _webTask = null;
    private int _pagesLoaded = 0;
    private boolean _loadingCompleted = false;
    private ProgressDialog _progressDialog = null;
    /**
     * Set by cancelling the dialog or by onPause. It is checked before and after the download, so
     * a dropped request neither dismisses the dialog nor opens the file.
     */
    private boolean _documentShowCanceled = false;
    /**
     * Increases with each document click; a download whose captured number no longer matches has
     * been replaced and is ignored.
     */
    private int _documentRequest = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        _progressDialog = new ProgressDialog(getActivity());
        _progressDialog.setMessage("Downloading document");
        _progressDialog.setCancelable(true);
        _progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                _documentShowCanceled = true;
            }
        });

        // Without saved state, or once the static rows are gone, loading starts from page zero
        // with an empty vector. Otherwise the restored counts are paired with the rows still held.
        if (savedInstanceState == null || _data == null) {
            _data = new Vector();
        } else {
            _pagesLoaded = savedInstanceState.getInt(KEY_LOADED_PAGES_COUNT, 0);
            _loadingCompleted = savedInstanceState.getBoolean(KEY_LOADING_COMPLETED, false);
        }

        _locationEntityId = getArguments().getLong(ARG_KEY_LOCATION_ENTITY_ID);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView view = (ListView) inflater.inflate(R.layout.fragment_document_list, container, false);
        final DocumentAdapter adapter = new DocumentAdapter(getActivity().getLayoutInflater());
        adapter.setData(_data);
        adapter.setLoaderEnabled(!_loadingCompleted);
        view.setAdapter(adapter);
        AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // An id of -1 asks for the next page, as the first-page call below passes; this
                // branch does not use parent or the view.
                if (id == -1) {
                    adapter.setLoading(true);
                    // Only one page request runs at a time; the older one is cancelled so its
                    // result is discarded.
                    if (_webTask != null) {
                        _webTask.cancel(false);
                    }
                    _webTask = new AsyncTask() {
                        @Override
                        protected Object doInBackground(Object... params) {
                            // This is the vector last passed to setData, so new rows are appended
                            // to it and the whole list is re-sorted afterwards.
                            final Vector documents = adapter.getData();

                            long locationID = GC.getDBHelper().dbService().getEntityDB(CeoLocation.getSelectByEntityId(_locationEntityId), CeoLocation.class).getLocationID();

                            try {
                                // Pages hold 10 rows and are numbered from 1, so page _pagesLoaded
                                // + 1 is the next unread one.
                                Vector newVec = AppGlobal.getInstance().GC.getWSP().readJobLocationGenDocs(AppGlobal.getInstance().GC, locationID, _pagesLoaded + 1, 10);
                                if (isCancelled()) {
                                    return null;
                                }
                                // A short page ends loading; a full page of exactly 10 leaves it
                                // open, so one more request may return nothing.
                                if (newVec.size() < 10) {
                                    _loadingCompleted = true;
                                }
                                ++_pagesLoaded;
                                documents.addAll(newVec);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }

                            if (!isCancelled()) {
                                Activity activity = getActivity();
                                if (activity != null) {
                                    // Adapter changes run on the UI thread, and only while the
                                    // fragment still has an activity.
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            _webTask = null;

                                            adapter.setData(documents);
                                            adapter.setLoading(false);
                                            adapter.setLoaderEnabled(!_loadingCompleted);
                                        }
                                    });
                                }
                            }
                            return null;
                        }
                    };
                    _webTask.execute((Object[]) null);
                    return;
                }

                _progressDialog.show();

                _documentShowCanceled = false;
                // Captured so the runnables can tell whether a newer click has replaced this one.
                final int request = ++_documentRequest;
                // position counts header rows; getItem maps it to the sorted document.
                final GenDoc document = (GenDoc) adapter.getItem(position);
                String tempURL = GetFormPDFWSParam.getUrl(document.getGuidString(), AppGlobal.getInstance().GC);
                final String theURL = "" + tempURL;

                AppGlobal.getInstance().GC.getAppController().postWSRunnable(new Runnable() {
                    @Override
                    public void run() {
                        // Checked before downloading so a cancelled or replaced request does no
                        // network work.
                        if (_documentShowCanceled || request != _documentRequest) {
                            return;
                        }

                        final String path = AppGlobal.getInstance().GC.getWSP().downloadFile(theURL, document.getFormTitle());

                        AppGlobal.getInstance().GC.getAppController().postMainRunnable(new Runnable() {
                            @Override
                            public void run() {
                                // Checked again on the main thread because cancellation may have
                                // happened during the download.
                                if (_documentShowCanceled || request != _documentRequest) {
                                    return;
                                }

                                _progressDialog.dismiss();
                                AppGlobal.getInstance().GC.getAppController().openKnownFile(path, 1);
                            }
                        });
                    }
                });
            }
        };
        view.setOnItemClickListener(listener);

        // Load first page
        if (_pagesLoaded == 0 && !_loadingCompleted) {
            listener.onItemClick(null, null, 0, -1);
        }

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Marking the request cancelled stops any queued or running download from opening a file
        // after the pause. cancel(false) lets a running page request finish its call but drops its
        // result.
        _progressDialog.dismiss();
        _documentShowCanceled = true;
        if (_webTask != null) {
            _webTask.cancel(false);
            _webTask = null;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the counts are saved here; the rows themselves live in the static vector.
        outState.putInt(KEY_LOADED_PAGES_COUNT, _pagesLoaded);
        outState.putBoolean(KEY_LOADING_COMPLETED, _loadingCompleted);
    }

    @Override
    public boolean isScrollable() {
        return true;
    }
}
