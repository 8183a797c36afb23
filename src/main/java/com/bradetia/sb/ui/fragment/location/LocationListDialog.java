/*
 * Builds a dialog listing the locations of one customer, read from the local database on a worker
 * thread each time the dialog is shown. Until the result arrives, the adapter shows a single
 * progress-bar row. Clicking a location dismisses the dialog and passes its id and name to the
 * listener.
 */
package com.bradetia.sb.ui.fragment.location;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.support.design.R;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bradetia.IServiceBridge.data.entity.CeoLocation;
import com.bradetia.ServiceBridge.client.AppGlobal;

import java.util.List;
import java.util.Vector;

public class LocationListDialog {

	public interface LocationListDialogListener {
		void onLocationSelected(long id, String name);
	}
	
	@SuppressLint("StaticFieldLeak")
	public static Dialog create(Context context, final long customerId, LocationListDialogListener listener) {
		final LocationListDialogAdapter _adapter = new LocationListDialogAdapter(context, listener);
    	
    	final AlertDialog dialog = new AlertDialog.Builder(context)
		    	.setTitle("Locations")
		    	.setAdapter(_adapter, null)
		    	.create();
    	
    	// The adapter is created before the dialog, so the dialog reference is given to it
    	// afterwards; row clicks dismiss through it.
    	_adapter._dialog = dialog;
    	
    	dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface i) {
				AsyncTask<Object, Object, Object> task = new AsyncTask<Object, Object, Object>() {

					@Override
					protected Object doInBackground(Object... objects) {

						Vector locations;

						// A failed query leaves locations null, so the progress row stays visible.
						try {
							locations = AppGlobal.getInstance().GC.getDBHelper().dbService().getEnitiesDB(CeoLocation.getSelectSQLByCustomerId(customerId), CeoLocation.class, null);
						} catch (Exception e) {
							e.printStackTrace();
							locations = null;
						}

						final Vector finalLocations = locations;

						// The adapter is changed through postMainRunnable instead of on this
						// worker thread, since the list view reads it on the UI thread.
						AppGlobal.getInstance().GC.getAppController().postMainRunnable(new Runnable() {

							@Override
							public void run() {
								_adapter.setLocations(finalLocations);
								_adapter.notifyDataSetChanged();
							}
						});
						
						return null;
					}
				};
				
				// THREAD_POOL_EXECUTOR runs the query alongside other AsyncTasks instead of
				// queueing it behind them on the default serial executor.
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Object)null);
			}
		});
    	
		return dialog;
	}
	
	private static class LocationListDialogAdapter extends BaseAdapter {

		private Context _context = null;
		LocationListDialogListener _listener = null;
		public AlertDialog _dialog = null;
		
		public LocationListDialogAdapter(Context context, LocationListDialogListener listener) {
			super();
			_context = context;
			_listener = listener;
		}
		
		private List<CeoLocation> _locations = null;
		
		@Override
		public int getCount() {
			// Null means not loaded yet, giving one progress row; an empty result gives zero rows.
			return _locations == null ? 1 : _locations.size();
		}

		@Override
		public Object getItem(int position) {
			// Rows are built straight from _locations in getView and carry their own click
			// handlers, so getItem and getItemId are not needed.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// convertView is not reused; every call creates a new view.
			if (_locations == null) {
				return new ProgressBar(_context);
			}
			
			final CeoLocation location = _locations.get(position);
			
			LayoutInflater inflater = (LayoutInflater)_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			// The row uses the design support library's material dialog item layout, as R is
			// imported from android.support.design.
			TextView view = (TextView)inflater.inflate(R.layout.select_dialog_item_material, null, false);
			view.setText(location.getLocationName());
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The dialog is dismissed before the listener is called.
					_dialog.dismiss();
					if (_listener != null)
						_listener.onLocationSelected(location.getLocationID(), location.getLocationName());
				}
			});
			
			return view;
		}
		
		/**
		 * The list is stored as given, and the caller must then call notifyDataSetChanged.
		 */
		public void setLocations(List<CeoLocation> locations) {
			_locations = locations;
		}
	}
}
