/*
 * Shows a paged list of history jobs for one location, fetched from the web service ten jobs per
 * page. The static fields HistoryJobs, PagesLoaded and LoadedAll hold the merged jobs and paging
 * state, so every instance shares them, and a fresh create resets them. retrieveDataRunnable
 * requests page 1 when nothing is loaded yet and otherwise rebuilds the rows from the cached jobs.
 * onLoadMoreClicked requests the next page on an AsyncTask and merges the result on the UI thread.
 * onPause cancels that task, and the _destroyed flag makes a callback already posted drop its
 * result.
 */
package com.bradetia.sb.ui.fragment.job;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Bundle;

import com.bradetia.IServiceBridge.data.entity.CeoLocation;
import com.bradetia.IServiceBridge.data.entity.Job;
import com.bradetia.ServiceBridge.client.AppGlobal;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class OnlineJobFragment extends NewJobListFragment {

    /**
     * Argument key for the location entity id that onCreate reads.
     */
    public static final String ARG_KEY_LOCATION_ENTITY_ID = "com.bradetia.sb.ui.fragment.job.OnlineJobFragment.ARG_KEY_LOCATION_ENTITY_ID";

    /**
     * Jobs from every page merged so far, kept across recreation when the fragment is restored
     * from saved state.
     */
    public static Vector HistoryJobs = new Vector();
    /**
     * Count of pages merged; the next request asks for page PagesLoaded + 1, so after two pages it
     * asks for page 3.
     */
    public static int PagesLoaded = 0;
    /**
     * Set once a page returns fewer than ten jobs; after that no load-more row is added.
     */
    public static boolean LoadedAll = false;

    /**
     * At most one load-more request runs at a time; it is cleared when its result is applied or
     * dropped, or when onPause cancels it.
     */
    private static AsyncTask<Void, Void, Void> LoadTask = null;

    private Long _locationEntityId = null;
    /**
     * True between onPause and onResume; a pending UI callback checks it and discards its result.
     */
    private boolean _destroyed = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        _locationEntityId = getArguments().getLong(ARG_KEY_LOCATION_ENTITY_ID);

        // Paging state is reset only on a fresh create, so a restored fragment shows the jobs it
        // had already loaded.
        if (savedInstanceState == null) {
            HistoryJobs = new Vector();
            PagesLoaded = 0;
            LoadedAll = false;
        }
    }

    @Override
    public Runnable retrieveDataRunnable() {
        return new Runnable() {
            @Override
            public void run() {
                // Nothing loaded yet: fetch page 1 with a page size of 10.
                if (PagesLoaded == 0) {
                    CeoLocation l = _locationEntityId != null ? GC.getDBHelper().dbService().getEntityDB(CeoLocation.getSelectByEntityId(_locationEntityId), CeoLocation.class) : null;
                    Vector values = AppGlobal.getInstance().GC.getWSP().readHisoryJobs(GC, l.getLocationID(), 1, 10);
                    // A null result shows whatever is cached plus a load-more row, and clicking
                    // that row starts another request.
                    if (values == null) {
                        GC.getAppController().SortJobsByDate(HistoryJobs, true);

                        List<Item> items = new ArrayList<Item>();

                        for (Object o : HistoryJobs) {
                            Job j = (Job)o;
                            items.add(JobItem.fromJob(j));
                        }

                        items.add(new LoadMoreItem());
                        setItems(items);
                    }
                    else {
                        // PagesLoaded advances only when the service returns data, so a failed
                        // page is requested again later.
                        HistoryJobs.addAll(values);
                        PagesLoaded++;

                        GC.getAppController().SortJobsByDate(HistoryJobs, true);

                        List<Item> items = new ArrayList<Item>();

                        for (Object o : HistoryJobs) {
                            Job j = (Job)o;
                            items.add(JobItem.fromJob(j));
                        }
                        // A full page implies more may follow: 10 jobs keep the load-more row,
                        // while 7 jobs set LoadedAll; if the total is an exact multiple of ten,
                        // the next page comes back short and sets the flag.
                        if (values.size() == 10) {
                            items.add(new LoadMoreItem());
                        }
                        else {
                            LoadedAll = true;
                        }
                        setItems(items);
                    }
                }
                else {
                    // Pages are already loaded, so the list is rebuilt from the cache without a
                    // request, with a load-more row unless LoadedAll is set.
                    List<Item> items = new ArrayList<Item>();

                    for (Object o : HistoryJobs) {
                        Job j = (Job)o;
                        items.add(JobItem.fromJob(j));
                    }
                    if (!LoadedAll) {
                        items.add(new LoadMoreItem());
                    }
                    setItems(items);
                }
            }
        };
    }

    @Override
    public void onPause() {
        super.onPause();
        // The flag covers a result that was already posted to the UI thread before this cancel
        // took effect.
        _destroyed = true;
        if (LoadTask != null) {
            LoadTask.cancel(true);
            LoadTask = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        _destroyed = false;
    }

    @SuppressLint("StaticFieldLeak")
    @Override
    public void onLoadMoreClicked() {
        super.onLoadMoreClicked();

        // Clicks are ignored while a request is still running.
        if (LoadTask == null) {
            LoadTask = new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... voids) {
                    CeoLocation l = _locationEntityId != null ? GC.getDBHelper().dbService().getEntityDB(CeoLocation.getSelectByEntityId(_locationEntityId), CeoLocation.class) : null;
                    final Vector values = AppGlobal.getInstance().GC.getWSP().readHisoryJobs(GC, l.getLocationID(), PagesLoaded + 1, 10);
                    // A task cancelled during the request posts nothing; onPause has already
                    // cleared LoadTask.
                    if (!isCancelled()) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Checked again on the UI thread, because onPause may have run
                                // after the runnable was posted.
                                if (_destroyed || isCancelled()) {
                                    LoadTask = null;
                                    return;
                                }
                                // A failed request redisplays the cached jobs with the load-more
                                // row, so the user can retry.
                                if (values == null) {
                                    GC.getAppController().SortJobsByDate(HistoryJobs, true);

                                    List<Item> items = new ArrayList<Item>();

                                    for (Object o : HistoryJobs) {
                                        Job j = (Job)o;
                                        items.add(JobItem.fromJob(j));
                                    }

                                    items.add(new LoadMoreItem());
                                    LoadTask = null;
                                    setItems(items);
                                    notifyDataChanged();
                                }
                                else {
                                    HistoryJobs.addAll(values);
                                    PagesLoaded++;

                                    GC.getAppController().SortJobsByDate(HistoryJobs, true);

                                    List<Item> items = new ArrayList<Item>();

                                    for (Object o : HistoryJobs) {
                                        Job j = (Job)o;
                                        items.add(JobItem.fromJob(j));
                                    }
                                    if (values.size() == 10) {
                                        items.add(new LoadMoreItem());
                                    }
                                    else {
                                        LoadedAll = true;
                                    }
                                    setItems(items);
                                    notifyDataChanged();
                                }
                                // Cleared so that the next click starts a new request.
                                LoadTask = null;
                            }
                        });
                    }
                    return null;
                }
            }.execute((Void)null);
        }
    }
}
