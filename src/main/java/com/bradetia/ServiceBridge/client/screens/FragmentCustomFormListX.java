/*
 * Shows the custom form headers for a job or estimate as a list the user can open, edit, view or
 * delete, and offers a way to start a new form. The fragment is the view side of a
 * CustomFormListPresenter: onResume asks the presenter to restore state and refresh, and the
 * presenter answers through setCustomFormList, which copies the headers and titles, rebuilds the
 * flat thelistData rows and notifies the inner adapter. User actions go back to the presenter as
 * onOpenForm, onDelete and onConfirmedDelete calls. GC.TM() decides whether the fragment's own top
 * bar and button bar are used or the shared detail bar instead.
 */
package com.bradetia.ServiceBridge.client.screens;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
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
import com.bradetia.IServiceBridge.data.entity.FormJson;
import com.bradetia.IServiceBridge.data.entity.FormsDataH;
import com.bradetia.IServiceBridge.iview.ICustomFormListView;
import com.bradetia.IServiceBridge.presenter.CustomFormListPresenter;
import com.bradetia.IServiceBridge.utils.StringUtilis;
import com.bradetia.ServiceBridge.R;
import com.bradetia.ServiceBridge.client.AppGlobal;
import com.bradetia.ServiceBridge.client.CFUtils;
import com.bradetia.sb.helpers.StringHelper;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class FragmentCustomFormListX  extends Fragment implements ICustomFormListView, IAView, IAView.IActionButtonOwner{

	GlobalController GC;
	View thisFragmentView;
	
	LinearLayout l_job_list_top;
	TextView tv_num;	
	ProgressBar pb_job;	
	
	CustomFormListPresenter presenter;
	
	LayoutInflater theInflater;
	ViewGroup theContainer;
	
	ListView list;
	LinearLayout ll_bar;
	Button btNewForm;
	
	ProgressBar pbLoading;

	/**
	 * Set by a long press and read later by that press's action dialog callback; reset to -1 and
	 * "" at the start of every long press.
	 */
	long itemLongPressHID =-1;
	String itemLongPressFID ="";
	
	/**
	 * Passed to the presenter in initializePresenter and to GC.GetAvailableForms; when it is 1 the
	 * header text gets a job or estimate prefix.
	 */
	int myType = 0;
	
    boolean allowAddNew = false;

	ViewListAdapter adapter;
	Vector<ViewListItem> thelistData = new Vector<ViewListItem>();	
	Vector<FormsDataH> theList = new Vector<FormsDataH>();
	Vector<FormJson> availableForms = new Vector<FormJson>();
	
	/**
	 * Maps a header HID to an optional display title; refreshList shows an empty title for any HID
	 * that has no entry.
	 */
	Map<Long, String> _formTitlesByHeaderId = Collections.emptyMap();
	
	
	@Override
	public void onCreate(Bundle savedInstanceState ) {
		super.onCreate(savedInstanceState);		
		
		GC = AppGlobal.getInstance().GC;
		
		// The presenter is built here, before any view exists, so presenter calls that touch views
		// must wait until onCreateView has run.
		initializePresenter();		;	
		
	}
	
	protected View findViewById(int id) {
		return thisFragmentView.findViewById(id);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
		
		this.theInflater=inflater;
		this.theContainer=container;
		
		// Inflated with attachToRoot false because the fragment manager adds the returned view to
		// the container itself.
		thisFragmentView = theInflater.inflate( 
				R.layout.custom_form_list,this.theContainer, false);
		
		if (thisFragmentView == null){
			// With no view there is nothing to show, so the hosting activity is finished.
			closeSelf();
			return null;
		}
		
		initAndSetUI();
		
		return thisFragmentView;
	}

	//region IAView Overrides
	
	
		
	@Override
	public void initAndSetUI() {
		
		pbLoading =  (ProgressBar)findViewById(R.id.pb_custom_form_list);
		pbLoading.setVisibility(View.GONE);
		
		ll_bar =  (LinearLayout)findViewById(R.id.ll_custom_form_list_bar);
		
		btNewForm =  (Button)findViewById(R.id.bt_custom_form_create);
		
		btNewForm.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				onNewForm();
			}				
		});
		
        // Registering the button lets onNewForm open a context menu on it; onCreateContextMenu
        // fills that menu with the available form types.
        registerForContextMenu(btNewForm);
        
        adapter = new ViewListAdapter(getActivity());
		adapter.setGC(GC);
		
		list = (ListView) findViewById(R.id.lv_custom_form_list);
		list.setAdapter(adapter);
		
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long arg3) {
				// Clicks never arrive for the "no items" placeholder row because the adapter marks
				// it disabled, so pos always indexes a real row here.
				ViewListItem o = thelistData.elementAt(pos);
				if (o != null) {
					presenter.onOpenForm(o.HID, o.FID, false);					
				}
				
			}
		});
		
         //setOnItemLongClickListener
		list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int pos, long id) {

				itemLongPressHID = -1;
				itemLongPressFID = "";
				
				ViewListItem o = thelistData.elementAt(pos);
				if (o != null) {
					itemLongPressHID = o.HID;
					itemLongPressFID = o.FID;
					
					boolean isSubmited  = o.isSubmited;
					
					// The entries depend on the form's state: an unsaved form gets Edit only; a
					// saved form that is not submitted gets Edit then Delete; a submitted form
					// gets View only. Index 0 therefore always opens the form, and index 1 exists
					// only for deletable forms.
					List<String> aItems = new ArrayList<String>();
					
					if (itemLongPressHID == 0){ // unsaved form
						aItems.add(FragmentCustomFormListX.this.getText(R.string.str_edit).toString()); //edit unsaved current
					}
					else if (!isSubmited){				
						aItems.add(FragmentCustomFormListX.this.getText(R.string.str_edit).toString()); 
						aItems.add(FragmentCustomFormListX.this.getText(R.string.str_delete).toString()); 
					}
					else				
					{
						aItems.add(FragmentCustomFormListX.this.getText(R.string.str_view).toString()); 
					}
						
					
					
					final String aStr[] = aItems.toArray(new String[0])  ; 
					
					if (aItems.size() < 1)
						return true;
					if (getActivity() == null) return true;
					
					AlertDialog.Builder builder = new AlertDialog.Builder(FragmentCustomFormListX.this.getActivity());
					builder.setTitle(R.string.str_select_action);
					builder.setItems(aStr, new DialogInterface.OnClickListener() {
					    
					    public void onClick(DialogInterface dialog, int item) {
					    	
					    	if (item == 0){ //open
					    		presenter.onOpenForm(itemLongPressHID, itemLongPressFID, false);		    		
					    	}
					    	if (item == 1){ //delete
					    		// Sends the delete request to the presenter rather than removing
					    		// the row here; the list changes only when the presenter sends a
					    		// new list.
					    		presenter.onDelete(itemLongPressHID);
					    	}
					    	
					    }
					});
					builder.create().show();	
				}
				
				
				
				
				return true;
			}
		});
		
		//region TOPBAR
        l_job_list_top =  (LinearLayout) findViewById(R.id.l_job_top);

    	// When GC.TM() is true the shared detail bar takes over the top bar's role, so the local
    	// top bar is hidden.
    	l_job_list_top.setVisibility(GC.TM() ? View.GONE : View.VISIBLE);
    	l_job_list_top.setBackgroundResource(R.drawable.top_bar_bg);

    	tv_num = (TextView) findViewById(R.id.tv_job_number);
    	
        pb_job = (ProgressBar) findViewById(R.id.pb_job_top);
        pb_job.setVisibility(View.GONE);
		//end TOPBAR 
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
		
		
		// Tells the app-wide detail bar which screen is active; FragmentCustomFormSummary and
		// FragmentEmpty pass their own values.
		AppGlobal.getInstance().setDetailBarState(0x384);	
		
		// When GC.TM() is true the "New Form" action moves from the local button bar to the shared
		// detail bar; setCustomFormList later shows or hides it based on allowAddNew.
		if (GC.TM()){
			
			ll_bar.setVisibility(View.GONE);
			AppGlobal.getInstance().setDetailBarAction("New Form", new View.OnClickListener(){
				@Override
				public void onClick(View arg0) {
					onNewForm();
				}				
	        }, "CustomFormList.onResume");
		}
	    
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Lets the presenter store its state so the onRestoreState call in the next onResume can
		// bring it back.
		presenter.onSaveState();
	}
	
	//endregion IAView Overrides
	
	//region IActionButtonOwner implementation
	@Override
	public boolean canShowActionButtonList() {
		return false;
	}

	@Override
	public boolean canShowActionButtonDetail() {
		// The action button is offered only when the last setCustomFormList call allowed adding
		// forms.
		return allowAddNew;
	}

	@Override
	public boolean onCancel() {
		return false;
	}
	//endregion IActionButtonOwner implementation
	
	//region Menu
	private void onNewForm(){
		// With exactly one form type there is nothing to pick, so a new form (HID 0) of that type
		// opens at once; otherwise the user picks a type from the button's context menu.
		if (availableForms.size() == 1){
			presenter.onOpenForm(0, availableForms.elementAt(0).Id(), true);	
		}
		else{
			if (getActivity() == null) return;
			getActivity().openContextMenu(btNewForm);		
			
		}
	}
	
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		
		// Other views are ignored, so only the new-form button gets this menu.
		if (v != btNewForm)
			return;
		
        menu.setHeaderTitle("Choose form");
        
        for (int i = 0; i < availableForms.size(); i++) {
        	// Each item id is the form's index in availableForms, which onContextItemSelected uses
        	// to find the chosen form.
        	menu.add(Menu.NONE, i, Menu.NONE, availableForms.elementAt(i).Name());
        }
    }
	
    public boolean onContextItemSelected(MenuItem item) {
    	try{
    		
    		// Any exception here, such as an id outside availableForms, makes the method return
    		// false instead of opening a form.
    		presenter.onOpenForm(0, availableForms.elementAt(item.getItemId()).Id(), true);
    		
    		return true;
    	}
    	catch(Exception ex){
    		
    	}
    	return false;
    }
	//endregion Menu
    
	//region ICustomFormListView interface
	
	@Override
	public void initializePresenter() {
		presenter = new CustomFormListPresenter(this, AppGlobal.getInstance().GC);
		presenter.setType(myType);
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
	public void setCustomFormList(Vector cfHeaders, Map<Long, String> formTitles, boolean allowAddNew, String job_num, String est_num) {
		
		// Both the copies below are made so the shown list stays the same if the caller later
		// changes the vector or map it passed in.
		this.allowAddNew=allowAddNew;
		
		if (GC.TM()){
			if (!allowAddNew)
				AppGlobal.getInstance().hideDetailBarAction("CustomFormList.setCustomFormList");
			else
				AppGlobal.getInstance().showDetailBarAction("CustomFormList.setCustomFormList");
		}
		else
			ll_bar.setVisibility(allowAddNew ? View.VISIBLE : View.GONE);
		
		l_job_list_top.setVisibility(GC.TM() ? View.GONE : View.VISIBLE);
		
		String s = "Job: " + job_num;
		
		// A job number wins; only when it is null, empty or whitespace is the estimate shown.
		// Example: job_num "" and est_num "E12" with myType 1 give "Est: E12 | Custom Forms".
		if (StringUtilis.strIsEmptyOrWhiteSpace(job_num))
			s = "Est: " + est_num;
		
		
		tv_num.setText(myType == 1 ? s + " | Custom Forms" : "Custom Forms");
		
		if (GC.TM()){
			
			AppGlobal.getInstance().setDetailBarLable( tv_num.getText().toString());
		}

		if (cfHeaders == null)
			theList = new Vector<FormsDataH>();
		else
			theList = (Vector<FormsDataH>) cfHeaders.clone();
		
		if (formTitles == null)
			_formTitlesByHeaderId =  Collections.emptyMap();
		else
			_formTitlesByHeaderId =  new HashMap<Long, String>(formTitles);
		
		// Refreshed on every list update so the new-form menu and onNewForm's single-form shortcut
		// reflect the current type.
		availableForms = GC.GetAvailableForms(myType);
		
		refreshList();
	}

	@Override
	public void confirmDelete(final long HID) {
		
		if (  getActivity() == null) return;
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		
		// The dialog cannot be dismissed by back or outside touch; the user must pick Delete or
		// Cancel, and only Delete sends onConfirmedDelete.
		builder.setMessage(getString(R.string.str_confirm_delete_form))
	           .setTitle(R.string.str_confirm_deletion)
	           .setCancelable(false)
	           .setPositiveButton(getString(R.string.dlg_delete), new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog,  int id) {
	                   
	            	   presenter.onConfirmedDelete(HID);	            	   
	               }
	           })
	           .setNegativeButton(getString(R.string.dlg_cancel), new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int id) {
	                    dialog.cancel();
	               }
	           });
		
		AlertDialog alert = builder.create();
		alert.show();
		
	}
	@Override
	public void closeSelf() {
		
		if (getActivity() == null) return;
		// Finishes the whole hosting activity, not just this fragment; does nothing if the
		// fragment is detached.
		getActivity().finish();
		
	}
	//endregion ICustomFormListView 
	
	//region LIST
	private void refreshList() {
		
		 thelistData.clear();
		
		for (int i = 0; i < theList.size(); i++){
											
			FormsDataH h = theList.get(i);
			
			// Only top-level headers (no parent HID) that are visible become rows; child headers
			// are left out of this list.
			if (h.getParentHID() == null && h.isVisible()){ 
				
				ViewListItem l = new ViewListItem();
				// Both parts come from the same getFdate1 value: a short date, then a space, then
				// a medium time.
				l.date = CFUtils.fClientDate(h.getFdate1(), DateFormat.getDateInstance(DateFormat.SHORT)) +" "+ CFUtils.fClientDate(h.getFdate1(), DateFormat.getTimeInstance(DateFormat.MEDIUM));
				l.name = h.getName();
				l.HID = h.getHID();
				l.FID = h.getFID();
				l.isSubmited = h.isSubmited();
				l.isSepar = h._asSeparator;
				l.sepDate = h._sepDate;				
				
				l.first = i == 0;
				l.last = (i == theList.size() - 1);
				
				String title = _formTitlesByHeaderId.get(h.getHID());
				if (StringHelper.isEmptyOrWhiteSpace(title)) {
					title = "";
				}
				l.title = title;
		
				thelistData.addElement(l);				
			}
		}

		adapter.notifyDataSetChanged();
		
		
		// The stored HID marks the current form; the adapter also reads it to highlight that row.
		long HID = GC.getPrfLong("VS_CUSTOM_FORMS_HID", -1L);
		
		int pos = 0;
		
		for (int i = 0; i < thelistData.size(); i++){
			ViewListItem l = thelistData.elementAt(i);
			if (l.HID == HID){
				pos =  i;
				// Setting i past any size ends the loop at the first matching row. With no match
				// pos stays 0, so the list shows its top.
				i = 99999;
			}
		}
		
		// Scrolls only when the chosen row is not already between the first and last visible
		// positions, so a visible row does not make the list jump.
		if (list.getFirstVisiblePosition() > pos || list.getLastVisiblePosition() <= pos){
			list.setSelection( pos);
		}

	}
	
	
	class ViewListItem {
		String date;
		String name;
		
		long  HID=0;
		String  FID= "";
		
		boolean isSubmited = false;
		boolean isCurrent = false;
		boolean first;
		boolean last;

		boolean isSepar;
		String sepDate;
		
		public String title;
		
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
			// An empty list still reports one row so the "no items" placeholder can be drawn.
			return  thelistData.isEmpty() ? 1 : thelistData.size();
		}

		@Override
		public int getViewTypeCount() {
			// Type 0 is the placeholder and type 1 a form row, so the list never passes a
			// placeholder view back as convertView for a form row.
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			if (!(thelistData.isEmpty()))
				return 1;
			return 0;
		}

		@Override
		public boolean isEnabled(int position) {
			// Disables every row while the list is empty, which keeps the placeholder from being
			// clicked.
			return (!(thelistData.isEmpty()));
		}

		@Override
		public Object getItem(int position) {
			return thelistData.isEmpty() ? null : thelistData.get(position);
			
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View _thisFragmentView;
			ViewHolder holder;

			if (!(thelistData.isEmpty())) {
				if (convertView == null) {

					convertView = mInflater.inflate(R.layout.custom_form_list_item, null);
					holder = new ViewHolder();
					
					holder.date = (TextView) convertView.findViewById(R.id.list_item_form_date1);
					holder.name = (TextView) convertView.findViewById(R.id.list_item_form_name);
					holder.ll3 = (LinearLayout) convertView.findViewById(R.id.ll_custom_form_list_item);
					holder.title = (TextView) convertView.findViewById(R.id.list_item_form_title);
					
					convertView.setTag(holder);

				} else {
					holder = (ViewHolder) convertView.getTag();
				}
				
				ViewListItem tli = thelistData.get(position);
				holder.date.setText(tli.date);
				holder.name.setText(tli.name);
				holder.date.setVisibility(View.VISIBLE);
				holder.name.setVisibility(View.VISIBLE);
								
				// Submitted forms get a different background; the current-form check below can
				// replace either one.
				if (tli.isSubmited)	holder.ll3.setBackgroundResource(R.drawable.list_bg_pinky_nb);
				else			    holder.ll3.setBackgroundResource(R.drawable.list_bg_nb);
				
				long theCurrentJobGroupHID = GC.getPrfLong("VS_CUSTOM_FORMS_HID", -1L);
				
				if (tli.HID  == theCurrentJobGroupHID)
					holder.ll3.setBackgroundResource(R.drawable.list_bg_nb_current);
				
				
				if (StringHelper.isEmptyOrWhiteSpace(tli.title)) {
					holder.title.setVisibility(View.GONE);
				} else {
					holder.title.setVisibility(View.VISIBLE);
					holder.title.setText(tli.title);
				}
				
				return convertView;

			} else {

				// The placeholder is inflated fresh each time and not reused through a ViewHolder.
				_thisFragmentView = mInflater.inflate(R.layout.view_items_not_available,
						parent, false);
				TextView view = (TextView) _thisFragmentView;
				view.setText(R.string.custom_form_list_no_items_text);

				return (_thisFragmentView);

			}

		}

		class ViewHolder {
			TextView date;
			TextView name;
			TextView title;
			
			LinearLayout ll3;

		}

	}	
	//endregion LIST
	
	
}
