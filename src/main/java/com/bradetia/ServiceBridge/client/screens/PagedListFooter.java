/*
 * Manages a load-more footer on a ListView and an optional offline banner in the surrounding
 * layout. The footer switches between a loading panel, a load-more button and a no-more-items
 * panel. Callers report new data with ListDataChanged and apply it with NotifyDataSetChanged,
 * which reads the flag the first call stores. When hooked, a NetworkService connectivity listener
 * posts checkOffline to the main thread, which shows or hides the banner and runs onOnline when
 * the device comes back online.
 */
package com.bradetia.ServiceBridge.client.screens;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bradetia.IServiceBridge.utils.OtherUtils;
import com.bradetia.ServiceBridge.R;
import com.bradetia.ServiceBridge.client.AppGlobal;
import com.bradetia.core.applciation.CoreApplication;
import com.bradetia.core.network.NetworkService;

import java.util.Vector;

public class PagedListFooter
{
	LinearLayout ll_footer_load_more;
	LinearLayout ll_loading_more;
	LinearLayout ll_no_more_items;
	TextView tv_no_more_items;
	Button bt_load_more;
	
	LinearLayout llOffline;
	ListView list;
	
	Vector theList;
	boolean showLoadMore=false;

	/**
	 * Ignores the state it receives and rereads GC.isOnline() on the main thread; held in a final
	 * field so unhook removes the same instance that hook added.
	 */
	private final NetworkService.ConnectivityListener _connectivityListener = state ->
			AppGlobal.getInstance().GC.getAppController().postMainRunnable(PagedListFooter.this::checkOffline);

	boolean important = true;
	/**
	 * Starts true, so a first check while online does not count as coming back online.
	 */
	boolean lastStatus = true;
	Runnable onOnline;
	
	public PagedListFooter(View base, LayoutInflater inflater, ListView list, android.view.View.OnClickListener listener, Runnable onOnline)
	{
		this.list = list;
		this.onOnline = onOnline;
		llOffline = (LinearLayout) base.findViewById(R.id.ll_offline);
		if (llOffline!=null)
			llOffline.setVisibility(View.GONE);

		ll_footer_load_more = (LinearLayout) inflater.inflate(R.layout.load_more, null, false);
		// Added as a non-selectable footer view.
		list.addFooterView(ll_footer_load_more, null, false);
		
		ll_loading_more = (LinearLayout)ll_footer_load_more.findViewById(R.id.ll_loading_view);
		ll_no_more_items = (LinearLayout)ll_footer_load_more.findViewById(R.id.ll_no_more_items);
		tv_no_more_items = (TextView)ll_footer_load_more.findViewById(R.id.tv_no_more_items);
		bt_load_more = (Button) ll_footer_load_more.findViewById(R.id.bt_load_more);
		bt_load_more.setOnClickListener(listener);
	}
	
	public void showProgress()
	{
		ll_footer_load_more.setVisibility(View.VISIBLE);
		ll_loading_more.setVisibility(View.VISIBLE);
		bt_load_more.setVisibility(View.GONE);
		ll_no_more_items.setVisibility(View.GONE);
	}
	public void hideProgress()
	{
		ll_loading_more.setVisibility(View.GONE);
		bt_load_more.setVisibility(View.VISIBLE);
		ll_no_more_items.setVisibility(View.GONE);
	}
	public void RemoveFooter()
	{
		list.removeFooterView(ll_footer_load_more);
	}
	
	public void ListDataChanged(Vector userJobs, boolean isPaged, int previousSize)
	{
		theList = userJobs;
		// showLoadMore is computed here from the new data, the paging flag and the previous size;
		// NotifyDataSetChanged only reads it, so this must run first.
		showLoadMore = OtherUtils.NextPagedDataPageAvailable(userJobs, isPaged, previousSize);
	}
	
	public void NotifyDataSetChanged()
	{
		ll_loading_more.setVisibility(View.GONE);
		ll_no_more_items.setVisibility(showLoadMore? View.GONE : View.VISIBLE);
		bt_load_more.setVisibility(showLoadMore? View.VISIBLE : View.GONE);

		// theList comes from the last ListDataChanged call; an empty list reads No items instead
		// of No more items.
		if (OtherUtils.vempty(theList))
			tv_no_more_items.setText("No items");
		else
			tv_no_more_items.setText("No more items");
	}
	
	public void hookUpOfflineChecker()
	{
		CoreApplication.get().requestService(NetworkService.class).addConnectivityListener(_connectivityListener);
	}
	
	public void unhookOfflineCheker()
	{
		CoreApplication.get().requestService(NetworkService.class).removeConnectivityListener(_connectivityListener);
	}
	
	public void setOfflineCheckerImportant(boolean imp)
	{
		important = imp;
	}

	public void checkOffline()
	{
		// The previous status is kept before it is refreshed, so one call can detect a change:
		// previous false and now true runs onOnline, then hides the banner.
		boolean lastStatus2 = this.lastStatus;
		
		lastStatus = AppGlobal.getInstance().GC.isOnline();
		
		// The status above is still updated in this case, so a reconnect that happens while not
		// important will not trigger onOnline later.
		if (!important)
		{
			llOffline.setVisibility(View.GONE);
			return;
		}
		if (!lastStatus2 && this.lastStatus!=lastStatus2)
		{
			if (onOnline!=null)
				onOnline.run();
		}

		if (!lastStatus)
			llOffline.setVisibility(View.VISIBLE);
		else
			llOffline.setVisibility(View.GONE);
	}
}
