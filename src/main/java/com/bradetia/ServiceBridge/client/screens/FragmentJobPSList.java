/*
 * Lets the user pick a product, service or bundle (kit) for a job from a filterable list. Each
 * edit of the filter field asks the presenter to filter, and the presenter's results arrive
 * through setList, which copies them into theList; refreshList then flattens them into display
 * rows in thelistData, which the adapter reads. setItemType switches between typed search and
 * barcode mode (ItemSelectType 1); in barcode mode the scanner activity is launched, its result is
 * put into the filter and saved to preferences, a single match is chosen at once and no match
 * opens a dialog. Presenter state is restored and refreshed on resume and saved on pause.
 */
package com.bradetia.ServiceBridge.client.screens;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bradetia.IServiceBridge.GlobalController;
import com.bradetia.IServiceBridge.data.entity.Kit;
import com.bradetia.IServiceBridge.data.entity.Product;
import com.bradetia.IServiceBridge.data.entity.Service;
import com.bradetia.IServiceBridge.iview.IJobPSListView;
import com.bradetia.IServiceBridge.presenter.JobPSListPresenter;
import com.bradetia.IServiceBridge.utils.OtherUtils;
import com.bradetia.ServiceBridge.R;
import com.bradetia.ServiceBridge.client.AppGlobal;
import com.bradetia.ServiceBridge.client.CFUtils;
import com.bradetia.SysLog;
import com.bradetia.sb.ui.activity.BarcodeScannerActivity;

import java.util.Vector;

public class FragmentJobPSList extends BaseFragment implements IJobPSListView,
		IAView {

	/**
	 * Created in onCreate through initializePresenter, before onCreateView registers the listeners
	 * that call it.
	 */
	JobPSListPresenter presenter = null;

	EditText etFilter;
	TextView tvType;
	ListView list;
	ProgressBar pbLoading;
	LinearLayout llOffline;
	GlobalController GC;

	LinearLayout ll_job_psk_zone;
	LinearLayout ll_scanner_target;
	View bt_job_ps_scan;

	/**
	 * Display rows, including header rows in barcode mode; the adapter and the click handler index
	 * only this vector.
	 */
	private Vector<ViewListItem> thelistData = new Vector<ViewListItem>();
	/**
	 * Raw Product, Service and Kit objects from the last setList call.
	 */
	private Vector theList = new Vector();
	ViewListAdapter adapter;
	/**
	 * ItemType is 1 for product, 2 for service and 3 for bundle, as the labels in setItemType and
	 * the click handler show; ItemSelectType 1 means barcode mode, and only 0 lets onResume show
	 * the keyboard.
	 */
	int ItemType = 0;
	int ItemSelectType = 0;

	/**
	 * The automatic scan in barcode mode uses code 1, and cancelling it leaves the screen; the
	 * scan button uses code 2, whose result only refills the filter and whose cancel changes
	 * nothing.
	 */
	private static final int BARCODE_SCAN_REQUEST_CODE = 1;
	private static final int INPUT_BARCODE_SCAN_REQUEST_CODE = 2;

	public FragmentJobPSList() {
		super();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		GC = AppGlobal.getInstance().GC;

		// The options menu is offered only when GC.TM() is false.
		setHasOptionsMenu(!GC.TM());

		// The adapter must exist before onCreateView, which attaches it to the list.
		adapter = new ViewListAdapter(getActivity());
		initializePresenter();
	}

	LayoutInflater theInflater;
	ViewGroup theContainer;
	View thisFragmentView;

	/**
	 * Valid only after onCreateView has assigned thisFragmentView.
	 */
	protected View findViewById(int id) {
		return thisFragmentView.findViewById(id);
	}
	
	/**
	 * A header row carries only isHeader and name; an item row has one of prod, serv or kit set,
	 * plus its ID.
	 */
	static class ViewListItem {
		boolean isHeader;
		String name;
		Product prod;
		Service serv;
		Kit kit;

		long ID;
	}

	private class ViewListAdapter extends BaseAdapter {

		/**
		 * Two view types keep recycling from handing a header layout to an item row; type 1 is a
		 * header.
		 */
		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			return thelistData.get(position).isHeader ? 1 : 0;
		}

		private LayoutInflater mInflater;

		public ViewListAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return thelistData.size();
		}

		@Override
		public Object getItem(int position) {
			return thelistData.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			// Both layouts must contain job_ps_list_name, because the holder looks it up in
			// whichever one was inflated.
			if (convertView == null) {
				if (getItemViewType(position) == 0) {
					convertView = mInflater.inflate(R.layout.job_ps_list_item,
							null);
				} else {
					convertView = mInflater.inflate(
							R.layout.job_ps_list_item_header, null);
				}

				holder = new ViewHolder();
				holder.name = (TextView) convertView
						.findViewById(R.id.job_ps_list_name);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			ViewListItem q = thelistData.get(position);

			holder.name.setText(q.name);

			return convertView;
		}

		private class ViewHolder {
			TextView name;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		theInflater = inflater;
		theContainer = container;

		// If inflation yields null, the hosting activity is finished and no view is returned.
		thisFragmentView = theInflater.inflate(R.layout.job_ps_list, theContainer, false);
		if (thisFragmentView == null)
		{
			if (getActivity() != null)
				getActivity().finish();
			return null;
		}

		initAndSetUI();

		return thisFragmentView;
	}

	@Override
	public void initAndSetUI() {
		etFilter = (EditText) findViewById(R.id.et_job_ps_list_filter);

		etFilter.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Any change fires this, including setText from scan results and setFilter, so the
				// presenter re-reads getFilter() each time.
				if (presenter != null)
					presenter.onFilter();
			}
		});

		pbLoading = (ProgressBar) findViewById(R.id.pb_job_ps_list);
		pbLoading.setVisibility(View.GONE);

		tvType = (TextView) findViewById(R.id.tv_job_ps_list_item_type);

		list = (ListView) findViewById(R.id.lv_job_ps_list);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new ListView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The position counts header rows as well; a header has no serv, prod or kit, so
				// clicking it only hides the keyboard.
				ViewListItem q = thelistData.elementAt(position);

				if (q.serv != null) {
					ItemType = 2;
					presenter.onServiceSelected(q.serv);
				}

				if (q.prod != null) {
					ItemType = 1;
					presenter.onProductSelected(q.prod);
				}

				if (q.kit != null) {
					ItemType = 3;
					presenter.onKitSelected(q.kit);
				}

				// Flag 2 is InputMethodManager.HIDE_NOT_ALWAYS.
				if (getActivity() != null)
					((InputMethodManager) getActivity().getSystemService(
							Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
							etFilter.getWindowToken(), 2);
			}
		});

		llOffline = (LinearLayout) findViewById(R.id.ll_offline);
		llOffline.setVisibility(View.GONE);
		

		ll_job_psk_zone = (LinearLayout) findViewById(R.id.ll_job_psk_zone);
		ll_scanner_target = (LinearLayout) findViewById(R.id.ll_scanner_target);

		bt_job_ps_scan = findViewById(R.id.bt_job_ps_list_scan);
		bt_job_ps_scan.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Uses the button's request code, so the result only replaces the filter text and
				// the screen stays open.
				Intent intent = new Intent(getActivity(),
						com.bradetia.sb.ui.activity.BarcodeScannerActivity.class);
				startActivityForResult(intent, INPUT_BARCODE_SCAN_REQUEST_CODE);
			}
		});

		resetUI();
	}

	@Override
	public void resetUI() {
		tvType.setText("");
	}

	@Override
	public void onResume() {
		super.onResume();

		// State is restored before refreshing so the refresh works on the restored state; onPause
		// saves it after super.onPause().
		presenter.onRestoreState();
		presenter.onRefresh();

		AppGlobal.getInstance().setDetailBarState(GlobalController.STATE_JOB_SELECT_PS);

		// In barcode mode the disabled filter loses focus; otherwise it takes focus, and when
		// GC.TM() is true and ItemSelectType is 0 the keyboard is requested after 700 ms, with any
		// exception swallowed, such as when the activity is gone by then.
		if (ItemSelectType != 1) {
			etFilter.requestFocus();

			if (getActivity() != null
					&& GC.TM()
					&& ItemSelectType == 0) {
				etFilter.postDelayed(new Runnable() {
					public void run() {
						SysLog.print("Tryyying to show keyboard...");
						try {
							((InputMethodManager) getActivity()
									.getSystemService(Context.INPUT_METHOD_SERVICE))
									.showSoftInput(etFilter, InputMethodManager.SHOW_IMPLICIT);
						} catch (Exception e) {
						}
					}
				}, 700);
			}
		} else {
			etFilter.clearFocus();
		}
	}

	@Override
	public void onPause() {
		CFUtils.hideKeyboard(getActivity());
		super.onPause();
		presenter.onSaveState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		SysLog.print("onConfigurationChanged");
	}

	@Override
	public void initializePresenter() {
		presenter = new JobPSListPresenter(this, AppGlobal.getInstance().GC);
	}

	@Override
	public void showProgress() {
		pbLoading.setVisibility(View.VISIBLE);
	}

	@Override
	public void hideProgress() {
		pbLoading.setVisibility(View.GONE);
	}

	@Override
	public void showOffline(boolean show) {
		llOffline.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	@Override
	public void setList(Vector list, String barcode) {
		// A null result becomes an empty vector; otherwise a shallow copy is kept, so later
		// changes to the caller's vector do not alter theList.
		if (list == null)
			theList = new Vector();
		else
			theList = (Vector) list.clone();

		// Barcode mode has three outcomes: no match opens a dialog and returns before refreshList,
		// so the rows shown before stay; exactly one match leaves the screen and selects it; more
		// matches fall through and are listed with headers.
		if (ItemSelectType == 1) {
			if (OtherUtils.vempty(theList)) {
				// show warning that no results found.
				SysLog.print("DIALOG: no item found from scanner.");

				// If the fragment is detached, it returns without a dialog or a refresh.
				if ( getActivity() == null )
					return;
				
				AlertDialog.Builder builder = new AlertDialog.Builder(
						getActivity());
				builder.setMessage(
						"Could not find matching item for: " + barcode)
						.setTitle("No results").setCancelable(false)
						.setPositiveButton("Scan again",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										Intent intent = new Intent(
												getActivity(),
												com.bradetia.sb.ui.activity.BarcodeScannerActivity.class);
										// Reuses the automatic-scan code, so cancelling this scan
										// also leaves the screen.
										startActivityForResult(intent,
												BARCODE_SCAN_REQUEST_CODE);

										dialog.dismiss();
									}
								})
						.setNegativeButton("Quit scanning",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										// Leaving finishes the activity when GC.TM() is false, and
										// pops the details fragment otherwise; setList and
										// onActivityResult make the same choice.
										if (!GC.TM()) {
											closeSelf();
										} else {
											AppGlobal.getInstance()
													.popDetailsFragment();

										}

										dialog.dismiss();
									}
								});

				AlertDialog dialog = builder.create();
				dialog.show();
				return;
			} else {
				// The screen is left before the presenter is told of the selection, and
				// refreshList still runs afterwards.
				if (theList.size() == 1) {
					if (!GC.TM()) {
						closeSelf();
					} else {
						AppGlobal.getInstance().popDetailsFragment();
					}

					Object Item = theList.elementAt(0);
					// Separate checks: an object of none of these classes is not selected.
					if (Item instanceof Product) {
						Product P = (Product) Item;
						presenter.onProductSelected(P);
					}
					if (Item instanceof Service) {
						Service S = (Service) Item;
						presenter.onServiceSelected(S);
					}
					if (Item instanceof Kit) {
						Kit K = (Kit) Item;
						presenter.onKitSelected(K);
					}
				}
			}
		}

		refreshList();
	}

	@Override
	public String getFilter() {
		return etFilter.getText().toString();
	}

	@Override
	public void closeSelf() {
		if ( getActivity() == null )
			return;
		getActivity().finish();
	}

	/**
	 * Last automatic scan result; while it is non-null, setItemType does not launch the scanner
	 * again.
	 */
	String _scanResult;

	@Override
	public void setFilter(String filter) {
		etFilter.setText(filter);
	}

	@Override
	public void setItemType(int itemType, int typeSelect) {
		ItemType = itemType;
		ItemSelectType = typeSelect;

		if (ItemSelectType == 1) {
			tvType.setText("Barcode search results");
			etFilter.setEnabled(false);
			bt_job_ps_scan.setVisibility(View.GONE);

			// Non-empty filter text, for example text placed there by setFilter or by a scan,
			// counts as the scan result and prevents a new scanner launch.
			if (!etFilter.getText().toString().isEmpty())
				_scanResult = etFilter.getText().toString();

			if (_scanResult == null) {
				Intent intent = new Intent(getActivity(),
						com.bradetia.sb.ui.activity.BarcodeScannerActivity.class);
				startActivityForResult(intent, BARCODE_SCAN_REQUEST_CODE);

			}

		} else {
			etFilter.setEnabled(true);
			bt_job_ps_scan.setVisibility(View.VISIBLE);

			// Brings back the search zone, label and filter when the zone is not visible.
			if (ll_job_psk_zone.getVisibility() != View.VISIBLE) {
				ll_job_psk_zone.setVisibility(View.VISIBLE);
				tvType.setVisibility(View.VISIBLE);
				etFilter.setEnabled(true);
				etFilter.setVisibility(View.VISIBLE);
			}

			// With type 1 and a PBT backend the label becomes "Add Product or Service"; a type
			// outside 1 to 3 keeps the previous label.
			if (ItemType == 1) {
				tvType.setText("Add Product");
				if (GC.IsBackendPBT())
					tvType.setText("Add Product or Service");
			}
			if (ItemType == 2) {
				tvType.setText("Add Service");
			}
			if (ItemType == 3) {
				tvType.setText("Add Bundle");
			}

		}
	}

	/**
	 * Rebuilds the rows from theList. Example in barcode mode: [Product A, Product B, Service C]
	 * gives Products header, A, B, Services header, C, which is 5 rows; in other modes the same
	 * input gives only the 3 item rows.
	 */
	private void refreshList() {
		thelistData.clear();

		if (theList.size() > 0)
		{
			// type of the previous item: 1 product, 2 service, 3 bundle;
			// in barcode mode a header is added whenever the type changes
			int prevType = 0;

			// The first element's header is added here and prevType is set to its type, so the
			// loop does not add the same header again for that element.
			if (ItemSelectType == 1) {
				if (theList.get(0) instanceof Product) {
					ViewListItem q = new ViewListItem();
					q.isHeader = true;
					prevType = 1;
					q.name = "Products";
					thelistData.addElement(q);
				}
				if (theList.get(0) instanceof Service) {
					ViewListItem q = new ViewListItem();
					q.isHeader = true;
					prevType = 2;
					q.name = "Services";
					thelistData.addElement(q);
				}

				if (theList.get(0) instanceof Kit) {
					ViewListItem q = new ViewListItem();
					q.isHeader = true;
					prevType = 3;
					q.name = "Bundles";
					thelistData.addElement(q);
				}
			}

			// Elements of any other class are skipped. A header is added at every change of type,
			// so [P, S, P] gets three headers.
			for (int i = 0; i < theList.size(); i++) {
				if (theList.get(i) instanceof Service) {
					if (ItemSelectType == 1 && prevType != 2) {
						ViewListItem q = new ViewListItem();
						q.isHeader = true;
						q.name = "Services";
						thelistData.addElement(q);
					}

					ViewListItem q = new ViewListItem();
					Service s = (Service) theList.get(i);
					q.serv = s;
					q.ID = s.getID();
					q.name = s.toString();
					thelistData.addElement(q);
					prevType = 2;
				}

				if (theList.get(i) instanceof Product) {
					if (ItemSelectType == 1 && prevType != 1) {
						ViewListItem q = new ViewListItem();
						q.isHeader = true;
						q.name = "Products";
						thelistData.addElement(q);
					}

					ViewListItem q = new ViewListItem();
					Product p = (Product) theList.get(i);
					q.prod = p;
					q.ID = p.getID();
					q.name = p.toString();
					thelistData.addElement(q);
					prevType = 1;
				}

				if (theList.get(i) instanceof Kit) {
					if (ItemSelectType == 1 && prevType != 3) {
						ViewListItem q = new ViewListItem();
						q.isHeader = true;
						q.name = "Bundles";
						thelistData.addElement(q);
					}

					ViewListItem q = new ViewListItem();
					Kit k = (Kit) theList.get(i);
					q.kit = k;
					// Kits take their ID from getKitID() rather than getID().
					q.ID = k.getKitID();
					q.name = k.toString();
					thelistData.addElement(q);
					prevType = 3;
				}

			}
		}

		// The adapter reports positions as item IDs, so the ID stored in each row is not used by
		// the list itself.
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Automatic scan: a successful result is kept in _scanResult, put into the filter, which
		// starts filtering, and saved under the filter preference key; any other result code
		// leaves the screen.
		if (requestCode == BARCODE_SCAN_REQUEST_CODE) {
			if (resultCode == Activity.RESULT_OK) {
				_scanResult = data
						.getStringExtra("com.bradetia.sb.ui.activity.BarcodeScannerActivity.BARCODE_EXTRA");

				etFilter.setText(_scanResult);

				GC.putPrfString("VS_JOB_PS_LIST_FILTER", _scanResult);

			} else {
				if (!GC.TM()) {
					closeSelf();
				} else {
					AppGlobal.getInstance().popDetailsFragment();

				}
			}
		}
		// Button scan: only a successful result is saved and shown in the filter, and _scanResult
		// is left unchanged.
		if (requestCode == INPUT_BARCODE_SCAN_REQUEST_CODE) {
			if (resultCode == Activity.RESULT_OK) {
				String scanned = data
						.getStringExtra("com.bradetia.sb.ui.activity.BarcodeScannerActivity.BARCODE_EXTRA");

				GC.putPrfString("VS_JOB_PS_LIST_FILTER", scanned);
				etFilter.setText(scanned);
			}
		}
	}

}
