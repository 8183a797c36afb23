/*
 * Lists every location of one customer as rows, each with a name and an HTML-formatted address,
 * optionally followed by the company branch. retrieveDataRunnable queries the local database into
 * _customerLocations, and onCreateContentView hands that Vector to a LocationAdapter. The list
 * therefore shows whatever the runnable loaded before the view was built. Row taps and edit-button
 * taps both report the location's database entity id to the listener; ARG_DISABLE_EDIT hides the
 * edit buttons instead.
 */
package com.bradetia.sb.ui.fragment;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.bradetia.IServiceBridge.data.entity.CeoLocation;
import com.bradetia.IServiceBridge.data.entity.CompanyBranch;
import com.bradetia.ServiceBridge.R;
import com.bradetia.ServiceBridge.client.AppGlobal;

import java.util.Vector;

public class CustomerLocationListFragment extends StateFragment {
	public static final String ARG_KEY_CUSTOMER_ENTITY_ID = "com.bradetia.sb.ui.fragment.CustomerLocationListFragment.ARG_KEY_CUSTOMER_ENTITY_ID";
	public static final String ARG_DISABLE_EDIT = "com.bradetia.sb.ui.fragment.CustomerLocationListFragment.ARG_DISABLE_EDIT";

	private Long _customerEntityId = null;
	/**
	 * Starts as an empty Vector, so the adapter shows no rows if the query throws before any load
	 * succeeds.
	 */
	private Vector _customerLocations = new Vector();
	private CustomerLocationListFragmentListener _listener = null;
	private boolean _isEditDisabled;

	/**
	 * Item ids are the locations' database entity ids; the list view passes getItemId's value as
	 * the id argument of onItemClick, which is how the selection listener receives it.
	 */
	private class LocationAdapter extends BaseAdapter {
		private Vector _data = new Vector();

		public Vector getData() {
			return _data;
		}

		/**
		 * Replaces the list reference rather than copying it, then tells the list view to redraw.
		 */
		void setData(Vector data)
		{
			_data = data;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return _data.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return ((CeoLocation)_data.get(position)).getDBEntityId();
		}

		@Override
		public View getView(final int position, View view, ViewGroup parent) {
			CeoLocation location = (CeoLocation)_data.get(position);

			// A new row is inflated only when the list view has no recycled view to reuse.
			if (view == null) {
				LayoutInflater inflater = getActivity().getLayoutInflater();
				view = inflater.inflate(R.layout.list_item_editable_search, parent, false);
			}

			View button = view.findViewById(R.id.editable_search_item_edit_button);
			// When edit is disabled the button is hidden; otherwise its click sends
			// getItemId(position), the location's entity id, to the listener.
			if (_isEditDisabled) {
				button.setVisibility(View.GONE);
			} else {
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (_listener != null) {
							_listener.onCustomerLocationEdit(getItemId(position));
						}
					}
				});
			}

			TextView textView = (TextView)view.findViewById(R.id.editable_search_item_title_text);
			textView.setText(location.getLocationName());

			// Same joining rules as the detail screen, but with <br> tags because the subtitle is
			// rendered through Html.fromHtml; city "Springfield" and state "IL" give "Springfield,
			// IL".
			String address = "";
			if (location.getAddress1().length() > 0) {
				address += location.getAddress1() + "<br>";
			}
			if (location.getAddress2().length() > 0) {
				address += location.getAddress2() + "<br>";
			}
			if (location.getAddress3().length() > 0) {
				address += location.getAddress3() + "<br>";
			}
			if (location.getCity().length() > 0) {
				address+= location.getCity();
			}
			if (location.getStateOrProvince().length() > 0) {
				if (location.getCity().length() > 0) {
					address += ", ";
				}
				address += location.getStateOrProvince();
			}
			if (location.getPostalCode().length() > 0) {
				if (location.getCity().length() > 0 || location.getStateOrProvince().length() > 0) {
					address += ", ";
				}
				address += location.getPostalCode();
			}
			// Each branch whose id matches the location's branch id appends its own bold "Branch:"
			// line after the address.
			if(GC.IsBackendSB360() && GC.getCompanyBranches().size() > 0) {
				for(CompanyBranch cb : (Vector<CompanyBranch>)GC.getCompanyBranches()) {
					if(cb.getId() == location.getCompanyBranchId()) address += "<Br>Branch: <b>"+cb.getName()+"</b>";
				}
			}
			textView = (TextView)view.findViewById(R.id.editable_search_item_subtitle_text);
			// Multi-line mode is needed so the <br> breaks show instead of the text being cut to
			// one line.
			textView.setSingleLine(false);
			textView.setText(Html.fromHtml(address));

			return view;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle args = getArguments();
		// Missing arguments fall back to 0 and false, so editing stays enabled unless the flag is
		// passed.
		_customerEntityId = args.getLong(ARG_KEY_CUSTOMER_ENTITY_ID);
		_isEditDisabled = args.getBoolean(ARG_DISABLE_EDIT);
	}

	@Override
	public Runnable retrieveDataRunnable() {
		return new Runnable() {

			@Override
			public void run() {
				try {
					// On failure the stack trace is printed and the previous Vector is kept.
					_customerLocations = AppGlobal.getInstance().GC.getDBHelper().dbService().getEnitiesDB(CeoLocation.getSelectByCustomerEntityId(_customerEntityId), CeoLocation.class, null);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
	}

	@Override
	public View onCreateContentView(final LayoutInflater inflater, ViewGroup container) {
		View view = inflater.inflate(R.layout.fragment_customer_location_list, container, false);

		LocationAdapter adapter = new LocationAdapter();
		adapter.setData(_customerLocations);

		ListView listView = (ListView)view.findViewById(R.id.customer_location_list_fragment_list);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
				if (_listener != null) {
					_listener.onCustomerLocationSelected(id);
				}
			}
		});

		return view;
	}

	@Override
	public boolean isScrollable() {
		return true;
	}

	public void setListener(CustomerLocationListFragmentListener listener)
	{
		_listener = listener;
	}

	public interface CustomerLocationListFragmentListener
	{
		void onCustomerLocationSelected(long locationEntityId);
		void onCustomerLocationEdit(long locationEntityId);
	}
}
