/*
 * Shows a read-only list of custom form summary entries, each with a title and a value. A
 * CustomFormSummaryPresenter is made in onCreate; onResume asks it to restore state and refresh,
 * and it answers through setCustomFormSummary, which copies the entries and redraws the list. The
 * top bar carries a "Summary" label, and when GC.TM() is true that label goes to the shared detail
 * bar while the local top bar is hidden.
 */
package com.bradetia.ServiceBridge.client.screens;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bradetia.IServiceBridge.GlobalController;
import com.bradetia.IServiceBridge.data.object.CustomFormSummary;
import com.bradetia.IServiceBridge.iview.ICustomFormSummaryView;
import com.bradetia.IServiceBridge.presenter.CustomFormSummaryPresenter;
import com.bradetia.ServiceBridge.R;
import com.bradetia.ServiceBridge.client.AppGlobal;

import java.util.Vector;

public class FragmentCustomFormSummary  extends Fragment implements ICustomFormSummaryView, IAView, IAView.IActionButtonOwner{

	//region Fields
	GlobalController GC;
	View thisFragmentView;
	
	

	LinearLayout l_job_list_top;
	TextView tv_num;	
	ProgressBar pb_job;	
	
	CustomFormSummaryPresenter presenter;
	
	LayoutInflater theInflater;
	ViewGroup theContainer;
	
	ListView list;
	
	
	int itemLongPressHID =-1;
	String itemLongPressFID ="";
	
    boolean allowAddNew = false;

	ViewListAdapter adapter;
	Vector<CustomFormSummary> thelistData = new Vector<CustomFormSummary>();	

	//endregion Fields
	

	//region Lifecycle
	@Override
	public void onCreate(Bundle savedInstanceState ) {
		super.onCreate(savedInstanceState);		
		
		GC = AppGlobal.getInstance().GC;
		
		// The presenter exists before any view, so its callbacks that touch views are expected
		// only after onCreateView.
		initializePresenter();		;	
		
	}
	
	protected View findViewById(int id) {
		return thisFragmentView.findViewById(id);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
		
		this.theInflater=inflater;
		this.theContainer=container;
		
		thisFragmentView = theInflater.inflate( 
				R.layout.custom_form_summary,this.theContainer, false);
		
		if (thisFragmentView == null){
			closeSelf();
			return null;
		}
		
		initAndSetUI();
		
		return thisFragmentView;
	}
	
		
	@Override
	public void initAndSetUI() {
		
		adapter = new ViewListAdapter(getActivity());
		adapter.setGC(GC);
		
		list = (ListView) findViewById(R.id.lv_custom_form_summary);
		// The adapter reads the fragment's thelistData directly, so swapping that vector and
		// calling notifyDataSetChanged is enough to redraw.
		list.setAdapter(adapter);
		
		//Topbar
		l_job_list_top =  (LinearLayout) findViewById(R.id.l_job_top);
    	l_job_list_top.setVisibility(GC.TM() ? View.GONE : View.VISIBLE);
    	l_job_list_top.setBackgroundResource(R.drawable.top_bar_bg);
    	tv_num = (TextView) findViewById(R.id.tv_job_number);    	
        pb_job = (ProgressBar) findViewById(R.id.pb_job_top);
        pb_job.setVisibility(View.GONE);
        resetUI();
	}
	
	public void resetUI(){
		tv_num.setText("");
	}
	
	@Override
	public void onResume() {		
		super.onResume();		
		
		presenter.onRestoreState();		
		presenter.onRefresh();				
		
		
		// Marks the summary screen as active in the app-wide detail bar.
		AppGlobal.getInstance().setDetailBarState(0x398);	
		l_job_list_top.setVisibility(GC.TM() ? View.GONE : View.VISIBLE);
		
		// Set on every resume, replacing the empty text from resetUI.
		tv_num.setText("Summary");		
		if (GC.TM()){			
			
			AppGlobal.getInstance().setDetailBarLable( tv_num.getText().toString());
			
		}		    
		
	}
	
	@Override
	public void onPause() {
		super.onPause();
		presenter.onSaveState();
	}
	
	//endregion Lifecycle
	
	//region IActionButtonOwner implementation
	@Override
	public boolean canShowActionButtonList() {
		return false;
	}

	@Override
	public boolean canShowActionButtonDetail() {
		// This screen offers no add or detail action, so both action buttons stay hidden.
		return false;
	}

	@Override
	public boolean onCancel() {
		return false;
	}
	//endregion IActionButtonOwner implementation
	
    
	//region ICustomFormSummaryView

	@Override
	public void initializePresenter() {
		presenter = new CustomFormSummaryPresenter(this, AppGlobal.getInstance().GC);
	}

	@Override
	public void showProgress() {
		// Progress uses the top bar's spinner; the null check skips it if the view has not been
		// built yet.
		if (pb_job != null)
			pb_job.setVisibility(View.VISIBLE);
	}

	@Override
	public void hideProgress() {
		if (pb_job != null)
			pb_job.setVisibility(View.INVISIBLE);
	}

	@Override
	public void setCustomFormSummary(Vector cfSummary) {
		if (cfSummary == null)
			thelistData = new Vector<CustomFormSummary>();
		else
			thelistData = (Vector<CustomFormSummary>) cfSummary.clone();
	
		refreshList();
	}

	@Override
	public void closeSelf() {
		
		if (getActivity() == null) return;
		getActivity().finish();		
	}
	 
	//endregion ICustomFormSummaryView
	//region LIST
	private void refreshList() {		
		 
		adapter.notifyDataSetChanged();
	}
	
		

	class ViewListAdapter extends BaseAdapter {

		GlobalController GC;

		private LayoutInflater mInflater;

		public ViewListAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		public void setGC(GlobalController aGC) {
			GC = aGC;
		}

		@Override
		public int getCount() {
			// There is no placeholder row, so an empty summary shows an empty list.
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

		public View getView(int position, View convertView, ViewGroup parent) {

			
			ViewHolder holder;

			
			if (convertView == null) {

				// Views are reused through the ViewHolder tag, so each row only sets its texts.
				convertView = mInflater.inflate(R.layout.custom_form_summary_item, null);
				holder = new ViewHolder();
				
				holder.title = (TextView) convertView.findViewById(R.id.cf_summary_title);
				holder.value = (TextView) convertView.findViewById(R.id.cf_summary_value);
				
				
				convertView.setTag(holder);

			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			CustomFormSummary tli = thelistData.get(position);
			holder.title.setText(tli.getTitle());
			holder.value.setText(tli.getValue());
			
			
			return convertView;


		}

		class ViewHolder {
			TextView title;
			TextView value;
			

		}

	}	
	//endregion LIST
}
