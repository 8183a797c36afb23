/*
 * Lists the payments (tenders) recorded for a job and lets the user collect a new payment or
 * delete an existing one, passing each payment action to a JobPaymentListPresenter that calls back
 * through the view methods. onCreate builds the presenter and adapter, onCreateView inflates the
 * layout and wires the controls, and onResume restores presenter state and asks for a refresh. The
 * presenter then pushes data in through setPaymentList and setTotalAmountAndInfieldPayment. Rows
 * are turned into ViewListItem records kept in a static vector that the static adapter reads
 * directly, so the list view, long-press handler and adapter all share that one vector.
 */
package com.bradetia.ServiceBridge.client.screens;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bradetia.IServiceBridge.GlobalController;
import com.bradetia.IServiceBridge.IHandlers;
import com.bradetia.IServiceBridge.data.entity.Tender;
import com.bradetia.IServiceBridge.data.object.EnumSB;
import com.bradetia.IServiceBridge.iview.IJobPaymentListView;
import com.bradetia.IServiceBridge.presenter.JobPaymentListPresenter;
import com.bradetia.ServiceBridge.R;
import com.bradetia.ServiceBridge.client.AppGlobal;
import com.bradetia.ServiceBridge.client.CFUtils;

import java.text.DateFormat;
import java.util.Vector;

public class FragmentJobPaymentList extends BaseFragment implements IJobPaymentListView, IAView{

	GlobalController GC;

	/**
	 * Tender id of the row picked by the latest long press; reset to -1 at each long press and
	 * read later by the delete dialog's click handler.
	 */
	long itemLongPressID=-1;

	TextView tvTotal;
	Button btCollect;
	JobPaymentListPresenter presenter;
	LayoutInflater theInflater;
	ViewGroup theContainer;
	View thisFragmentView;
	ListView list;
	private Vector theList = new Vector();
	/**
	 * Static so the static adapter can read it; refreshList rebuilds it from theList, and the
	 * long-press handler indexes it by row position.
	 */
	private static Vector<ViewListItem> thelistData = new Vector<ViewListItem>();
	/**
	 * Item ids for the collect context menu; onContextItemSelected maps each one back to a
	 * presenter call. mCard is also passed to EnumSB.PaymentMethodToString in refreshList to get
	 * the card method name.
	 */
	static final int mCash=1;
	static final int mCheck=2;
	static final int mCard=3;
	static final int mCoupon=4;
	static final int mPaymentProfile=5;
	ViewListAdapter adapter;
	ProgressDialog _deleteingProgress;
	ProgressBar pbLoading;
	boolean forProduct;
	LinearLayout llOffline;
	TextView tvSelectPT;
	Button btl_cash, btl_check, btl_ccard, btl_coupon, btl_payment_profile;
	LinearLayout ll_lbuttons;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Built once here and shown or dismissed by the presenter around a delete; it cannot be
		// cancelled, so the user waits for the delete to finish.
		_deleteingProgress = new ProgressDialog(getActivity());
		_deleteingProgress.setIndeterminate(true);
		_deleteingProgress.setCancelable(false);
		_deleteingProgress.setMessage("Deleting payment...");
		
		GC = AppGlobal.getInstance().GC;		
		adapter = new ViewListAdapter(getActivity());
		// The presenter is created before onCreateView, so the button listeners and onResume can
		// rely on it being set.
		initializePresenter();
	}

	/**
	 * Looks views up in the inflated layout, so it works only after onCreateView has set
	 * thisFragmentView.
	 */
	protected View findViewById(int resourceId){
		return thisFragmentView.findViewById(resourceId);
	}
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		theInflater=inflater;
		theContainer=container;
		thisFragmentView = theInflater.inflate(R.layout.job_payment_list, theContainer, false);
		
		// If inflation yields no view, the hosting activity is finished and no view is returned.
		if(thisFragmentView==null){
			closeSelf();
			return null;
		}
		
		initAndSetUI();
		return thisFragmentView;
	}
	
	public void initAndSetUI() {

		pbLoading = (ProgressBar)findViewById(R.id.pb_job_payment_list);
		pbLoading.setVisibility(View.GONE);
		
		btCollect = (Button)findViewById(R.id.bt_job_payment_collect);
		btCollect.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (getActivity() == null) return;
				getActivity().openContextMenu(btCollect);
			}
		});
		registerForContextMenu(btCollect);
		
		btl_cash = (Button)findViewById(R.id.btl_cash);
		btl_cash.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				presenter.onCollectCash();	
			}
		});
		
		btl_check = (Button)findViewById(R.id.btl_check);
		btl_check.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				presenter.onCollectCheck();	
			}
		});
		
		btl_ccard = (Button)findViewById(R.id.btl_ccard);
		// The card button stays visible on a ServiceCEO backend or when a non-default card
		// processor is set. This is the same rule that adds mCard to the context menu.
		boolean doit = GC.IsBackendServiceCEO() || (GC.getCCPaymentType() != EnumSB.CCPaymentType.Default);
		if(doit==false)
			btl_ccard.setVisibility(View.GONE);
		btl_ccard.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				presenter.onCollectCreditCard();	
			}
		});
		
		btl_coupon = (Button)findViewById(R.id.btl_coupon);
		btl_coupon.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				presenter.onCollectCoupon();	
			}
		});	
		
		btl_payment_profile = (Button)findViewById(R.id.btl_payment_profile);
		// The payment profile button is made visible only for Authorize.Net on an SB360 backend or
		// for ElementPS; otherwise it keeps the layout's own visibility.
		if((GC.getCCPaymentType() == EnumSB.CCPaymentType.AuthorizeNet && GC.IsBackendSB360())||(GC.getCCPaymentType() == EnumSB.CCPaymentType.ElementPS)){			
			btl_payment_profile.setVisibility(View.VISIBLE);			
		}
		btl_payment_profile.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				presenter.onPaymentProfile();
			}
		});	
		
		if (!GC.IsBackendServiceCEO()) {
		    btl_coupon.setVisibility(View.GONE);
		}
		
		tvSelectPT = (TextView)findViewById(R.id.tv_select_pt);
		ll_lbuttons = (LinearLayout)findViewById(R.id.ll_payment_tablet_buttons);
		// GC.TM() picks between the inline payment-type buttons and the single collect button with
		// its context menu; only one of the two is shown.
		if(GC.TM()){
			btCollect.setVisibility(View.GONE);
			tvSelectPT.setVisibility(View.VISIBLE);
			ll_lbuttons.setVisibility(View.VISIBLE);
		}else{
			btCollect.setVisibility(View.VISIBLE);
			tvSelectPT.setVisibility(View.GONE);
			ll_lbuttons.setVisibility(View.GONE);
		}
		
		tvTotal = (TextView)findViewById(R.id.tv_job_payment_total);

		list = (ListView)findViewById(R.id.lv_job_payment_list);
		list.setAdapter(adapter);

		list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){
			public boolean onItemLongClick(AdapterView<?> listView, View view, int position, long id) {
				itemLongPressID = -1;
				// The row position matches the index in thelistData because the adapter serves
				// that vector in order.
				ViewListItem selectedItem = thelistData.elementAt(position);

				if(selectedItem==null) 
					return true;

				// Rows that cannot be deleted consume the long press without showing a menu.
				if (selectedItem.deletable == false)
					return true;

				itemLongPressID = selectedItem.tenderID;

				if (getActivity() == null) return true;
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle(R.string.str_select_action);
				String _deleteString=getString(R.string.str_delete);
				String _items[] = new String[]{_deleteString};
				// The dialog has a single Delete entry at index 0, which passes the stored tender
				// id to the presenter.
				builder.setItems(_items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (which == 0)
							presenter.onWantsDeleteTender(itemLongPressID);		
					}
				});
				builder.show();
				return true;
			}
		});

		llOffline = (LinearLayout)findViewById(R.id.ll_offline);
		// Hangs the offline-banner update on the host activity, which must be a BaseScreen. Any
		// handler set there before is replaced.
		if (getActivity() != null)
			((BaseScreen)getActivity()).myISHandler = new IHandlers.InternetStatusHandler() {
			public void onChange() {
				checkOffline();
			}
		};

		resetUI();
	}
	
	private void checkOffline() {
		llOffline.setVisibility(AppGlobal.getInstance().GC.isOnlineNoErrors() ? View.GONE : View.VISIBLE);
	}
	
	/**
	 * Shows a zero total until the presenter supplies the real one.
	 */
	public void resetUI() {
		tvTotal.setText(CFUtils.fClientMoney(0.0));
	}
	
	public void onResume(){
		super.onResume();
		// Presenter state is restored before the refresh, and the detail bar is then switched to
		// the payment-list state.
		presenter.onRestoreState();
		presenter.onRefresh();
		AppGlobal.getInstance().setDetailBarState(GlobalController.STATE_JOB_PAYMENT_LIST);
	}
	
	public void onPause(){
		super.onPause();
		presenter.onSaveState();
	}
	
	public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo) {
		if (v == btCollect) {
			menu.setHeaderTitle(getString(R.string.str_payment_type));
			menu.add(0, mCash, 0,getString(R.string.str_cash));
			menu.add(0, mCheck, 0,getString(R.string.str_check));
			boolean doit = GC.IsBackendServiceCEO();
			// doit ends false only when the backend is not ServiceCEO and the card payment type is
			// Default, which matches the card button rule in initAndSetUI.
			if(!doit && GC.getCCPaymentType() == EnumSB.CCPaymentType.Default)
				doit=false;
			else
				doit=true;
			
			if(doit)
				menu.add(0, mCard, 0,getString(R.string.str_credit_cart));
			
			if (GC.IsBackendServiceCEO())
				menu.add(0, mCoupon, 0,getString(R.string.str_coupon));
			
			if((GC.getCCPaymentType() == EnumSB.CCPaymentType.AuthorizeNet && GC.IsBackendSB360())||(GC.getCCPaymentType() == EnumSB.CCPaymentType.ElementPS)){
				menu.add(0, mPaymentProfile, 0,"Payment Profile");
			}
				
		}
	}
	
	/**
	 * Returns false for ids not listed here, leaving the item to other handlers.
	 */
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case mCash:
			presenter.onCollectCash();
			return true;		
		case mCheck:	
			presenter.onCollectCheck();
			return true;	
		case mCard:	
			presenter.onCollectCreditCard();
			return true;		
		case mCoupon:	
			presenter.onCollectCoupon();
			return true;	
		case mPaymentProfile:
			presenter.onPaymentProfile();
			return true;
		}		
		return false;
	}

	public void initializePresenter() {
		presenter = new JobPaymentListPresenter(this, AppGlobal.getInstance().GC);		
	}

	public void showProgress() {
		pbLoading.setVisibility(View.VISIBLE);
	}

	public void hideProgress() {
		pbLoading.setVisibility(View.GONE);
	}

	/**
	 * The incoming vector is cloned (a shallow copy), so later changes to the presenter's vector
	 * do not change the rows shown here. A null argument becomes an empty list.
	 */
	public void setPaymentList(Vector payments) {
		if(payments==null){
			theList = new Vector();
		}else{
			theList = (Vector) payments.clone();		
		}
		checkOffline();
		refreshList();
	}

	public void closeSelf() {
		if (getActivity() == null) return;
		getActivity().finish();
	}

	public void setTotalAmountAndInfieldPayment(Double total) {
		checkOffline();
		// Collect is enabled only while the presenter reports the job line as editable.
		btCollect.setEnabled(presenter.isJobLineEditable());
		tvTotal.setText(CFUtils.fClientMoney(total));
	}

	/**
	 * Asks for a Yes/No confirmation; Yes passes tenderID to the presenter and No just cancels the
	 * dialog.
	 */
	public void confirmTenderDelete(final long tenderID) {
		if (getActivity() == null) return;
		android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
		builder.setMessage(getString(R.string.str_confirm_delete_tender))
		.setCancelable(false)
		.setPositiveButton(getString(R.string.dlg_yes),
				new DialogInterface.OnClickListener() {		
			public void onClick(DialogInterface dialog, int id) {	
				presenter.onConfirmedTenderDelete(tenderID);
			}
		})
		.setNegativeButton(getString(R.string.dlg_no),
				new DialogInterface.OnClickListener() {		
			public void onClick(DialogInterface dialog, int id) {				
				dialog.cancel();
			}
		});
		android.app.AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	public void showDeleteingProgress() {		
		_deleteingProgress.show();
	}

	public void hideDeleteingProgress() {		
		_deleteingProgress.dismiss();
	}

	public void showMessage(String title, String message) {
		if (getActivity() == null) return;
		new AlertDialog.Builder(getActivity())        
		.setTitle(title)
		.setMessage(message)
		.setPositiveButton("OK", null)
		.show();
	}

	/**
	 * Widest date text measured so far, in pixels. It is static and only ever grows, so the date
	 * column keeps the largest width seen across refreshes and fragment instances.
	 */
	private static int MaxWidth=0;
	private void refreshList(){		
		if (getActivity() == null) return;
		LayoutInflater theInflaterTMP = getActivity().getLayoutInflater();
		// A spare row is inflated only to borrow the date TextView's Paint, so that measured
		// widths match the font used in real rows.
		View row = theInflaterTMP.inflate(R.layout.job_payment_list_item, null);
		TextView tv = (TextView)row.findViewById(R.id.job_payment_list_date);
		Paint paint = tv.getPaint();
		float textWidth;
		thelistData.clear();
		Tender tempTender;
		for(int i=0;i<theList.size();i++){
			tempTender = (Tender) theList.get(i);
			ViewListItem newItem = new ViewListItem();
			DateFormat df;
			// ServiceCEO backends show date and time; the others show the date only.
			if(GC.IsBackendServiceCEO()){
				df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
			}else{
				df = DateFormat.getDateInstance(DateFormat.SHORT);
			}
			newItem.date = tempTender.getDate() != null ? CFUtils.fClientDate(tempTender.getDate(),df) : CFUtils.fClientDate(null,df);
			textWidth = paint.measureText(newItem.date);
			int itemWidth = Math.round(textWidth);
			if(itemWidth>MaxWidth)
				MaxWidth=itemWidth;
			newItem.type = tempTender.getPaymentMethod();
			newItem.amount = CFUtils.fClientMoney(tempTender.getAmount());
			// A row is deletable if it is the user's own record and its method is neither card nor
			// "Payment Profile", or if it is an own record that is partial. For example, a partial
			// own card tender is deletable, a full own card tender is not, and a tender that is
			// not the user's own never is.
			newItem.deletable = (tempTender.isOwnRecord && (EnumSB.PaymentMethodToString(mCard).equals(tempTender.getPaymentMethod()) == false) && ("Payment Profile".equals(tempTender.getPaymentMethod()) == false)) || (tempTender.isOwnRecord && tempTender.isPartial());
			// A negative tender id marks a temporary record.
			newItem.temp = tempTender.getTenderID()<0 ? true : false;
			newItem.tenderID = tempTender.getTenderID();
			// The adapter uses first to pick the top background variant.
			newItem.first = (i==0);
			newItem.last = (i==theList.size()-1);
			thelistData.addElement(newItem);
		}		
		// Tells the list to redraw from the rebuilt shared vector.
		adapter.notifyDataSetChanged();
	}

	static class ViewListItem{
		String date;
		String type;
		String amount;
		boolean deletable;
		boolean temp;
		boolean first;
		boolean last;
		long tenderID;
	}	

	private static class ViewListAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public ViewListAdapter(Context context) {
			super();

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
			// The position serves as the id. Deletion uses the item's tenderID, not this value.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			// New rows are inflated once and their views cached in the tag, and recycled rows
			// reuse that holder. The date width is set only when a row is created, so a recycled
			// row keeps the MaxWidth it had at that time.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.job_payment_list_item, null);

				holder = new ViewHolder();
				holder.date = (TextView) convertView.findViewById(R.id.job_payment_list_date);
				LinearLayout.LayoutParams llParams = (LinearLayout.LayoutParams)holder.date.getLayoutParams();
				llParams.width = MaxWidth + 1;
				holder.date.setLayoutParams(llParams);
				
				holder.type = (TextView) convertView.findViewById(R.id.job_payment_list_type);
				holder.amount = (TextView) convertView.findViewById(R.id.job_payment_list_amount);

				holder.ll3 = (LinearLayout) convertView.findViewById(R.id.ll_job_payment_list_item);

				convertView.setTag(holder);
			}else{
				holder=(ViewHolder) convertView.getTag();
			}

			ViewListItem itemToList = thelistData.get(position);

			holder.date.setText(itemToList.date);
			holder.type.setText(itemToList.type);
			holder.amount.setText(itemToList.amount);

			// Deletable rows get the pink backgrounds, and the first row in either case gets the
			// top variant.
			if(itemToList.deletable) {
				if(itemToList.first)
					holder.ll3.setBackgroundResource(R.drawable.list_bg_pinky_top);
				else
					holder.ll3.setBackgroundResource(R.drawable.list_bg_pinky_nb);	
			} else {
				if(itemToList.first)
					holder.ll3.setBackgroundResource(R.drawable.list_bg_top);
				else
					holder.ll3.setBackgroundResource(R.drawable.list_bg_nb);
			}

			return convertView;
		}

		static class ViewHolder {
			TextView date;
			TextView type;
			TextView amount;
			LinearLayout ll3;
		}
	}

}
