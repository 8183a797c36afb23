/*
 * Lists a job's generated documents page by page, grouped under date separator rows. A
 * PagedListFooter drives the paging: its click listener and its runnable both ask the presenter
 * for the next page. setGenDocList copies the incoming page, reports it to the footer, then
 * regroups the list and notifies the adapter. The adapter reads the theList field directly.
 * Tapping a document row asks the presenter to preview it. The footer is hooked to an offline
 * checker only between onResume and onPause.
 */
package com.bradetia.ServiceBridge.client.screens;

import android.arch.lifecycle.Lifecycle;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bradetia.IServiceBridge.data.entity.GenDoc;
import com.bradetia.IServiceBridge.data.entity.Job;
import com.bradetia.IServiceBridge.iview.IJobGenDocView;
import com.bradetia.IServiceBridge.presenter.JobGenDocPresenter;
import com.bradetia.IServiceBridge.utils.OtherUtils;
import com.bradetia.IServiceBridge.utils.StringUtilis;
import com.bradetia.ServiceBridge.R;
import com.bradetia.ServiceBridge.client.AppGlobal;
import com.bradetia.ServiceBridge.client.CFUtils;

import java.text.DateFormat;
import java.util.Vector;

public class FragmentJobGenDoc  extends FragmentJob implements IJobGenDocView, IAView {

	ListView list;
	PagedListFooter plFooter;
	ViewListAdapter adapter;
	Job myJob;
	JobGenDocPresenter presenter;

	public FragmentJobGenDoc()
	{	super();
	}

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Created in onCreate rather than with the view, so it outlives view recreation and is
		// attached again to each new ListView.
		adapter=new ViewListAdapter(getActivity());

        initializePresenter();
	}

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		thisFragmentView=theInflater.inflate(R.layout.job_gendoc, theContainer, false);
		if(thisFragmentView==null)
		{	closeSelf();
			return null;
		}
		initAndSetUI();
		return thisFragmentView;
	}

	@Override
	public void onResume() {
		super.onResume();
        plFooter.hookUpOfflineChecker();
	}

	@Override
	public void onPause() {
        plFooter.unhookOfflineCheker();
        super.onPause();
    }

	public void initAndSetUI() {
		list=(ListView)findViewById(R.id.lv_job_gendoc);
		   // The footer click passes false to getNextJobLocationGenDocsPage; the footer's runnable
		   // passes true.
		   plFooter=new PagedListFooter(thisFragmentView, theInflater, list,
				   new View.OnClickListener() {
					public void onClick(View v) {
                        presenter.getNextJobLocationGenDocsPage(false);
					}
				},
				   new Runnable() {  public void run() {
                        presenter.getNextJobLocationGenDocsPage(true);
			   	   	   } });
				
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> a, View v,
					int arg2, long arg3) {
				// The position indexes theList, which includes separator rows. Those rows are
				// disabled by isEnabled, so taps normally land on documents.
				GenDoc _item=theList.elementAt(arg2);
				if (_item==null)
					 return;
                presenter.onDocumentPreview(_item.getGuidString(), _item.getFormTitle());
			}});
        super.initAndSetUI();
		resetUI();
	 }


	int itemLongPressID=-1;

	/**
	 * Deletion requires an editable job and the CAN_DELETE_PS preference, which defaults to false.
	 */
	public boolean allowDelete()
	{	return jobEditable && AppGlobal.getInstance().GC.getPrfBoolean("CAN_DELETE_PS",false);
	}

	@Override
	public void resetUI() {
		super.resetUI();
        plFooter.checkOffline();
	}

    @Override
    public void initializePresenter() {
        presenter=new JobGenDocPresenter(this, AppGlobal.getInstance().GC);
        super.setPresenter(presenter);
    }

    @Override
    public void showProgress()
	{	plFooter.showProgress();
	}

    @Override
    public void hideProgress()
	{	plFooter.hideProgress();
	}

    @Override
    public void setJobData(Job myJob)
    {   if (!getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) return;
        if (myJob==null) {
            closeSelf();
            return;
        }
        super.setJobData(myJob);
        this.myJob=myJob;
        plFooter.checkOffline();
    }

	private Vector<GenDoc> theList=new Vector<GenDoc>();
	@Override
	public void setGenDocList(Vector _list, boolean hasMore) {
		// Taken before theList is replaced, so it counts the separator rows added by the last
		// refreshList as well as documents.
		int vs_prevSize=OtherUtils.vempty(theList)?0:theList.size();
		if (_list==null)
			theList=new Vector<GenDoc>();
		else
			theList=(Vector<GenDoc>)_list.clone();
		// The footer sees the page before grouping; separators are inserted afterwards by
		// refreshList.
		plFooter.ListDataChanged(theList, hasMore, vs_prevSize);
        hideProgress();
        refreshList();
	}


	private void refreshList() {
		theList=compileGroups(theList);
		adapter.notifyDataSetChanged();
		plFooter.NotifyDataSetChanged();
	}

	private class ViewListAdapter extends BaseAdapter {
		private  LayoutInflater mInflater;
		public ViewListAdapter(Context context) {
			mInflater=LayoutInflater.from(context);
		}
		public int getCount() {
			return theList.size();
		}

		public Object getItem(int position) {
			return theList.get(position);
		}

		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public boolean isEnabled(int position) {
			// Separator rows are disabled, so they cannot be clicked or selected.
			return !(theList.get(position)._asSeparator);
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = mInflater.inflate(
						R.layout.job_gendoc_list_item, null);
				holder = new ViewHolder();
				holder.type = (TextView) convertView.findViewById(R.id.list_item_gendoc_type);
				holder.title = (TextView) convertView.findViewById(R.id.list_item_gendoc_title);
				holder.number = (TextView)
						convertView.findViewById(R.id.list_item_gendoc_number);
				holder.sepTitle = (TextView)
						convertView.findViewById(R.id.tv_gendoc_list_separator_date);
				holder.ll_item = (LinearLayout)convertView.findViewById(R.id.ll_gendoc_list_item);
				holder.ll_separ = (LinearLayout)convertView.findViewById(R.id.ll_gendoc_list_separator);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			GenDoc doc = theList.get(position);
			// Cleared first because a recycled view may still show the previous row's type, and
			// unknown form types set no text.
			holder.type.setText("");
			switch(doc.getFormType()) {			
				case 0: holder.type.setText("CF"); break;
				case 1: holder.type.setText("WO"); break;
				case 2: holder.type.setText("EST"); break;
			}

			holder.title.setText(doc.getFormTitle());
			// Falls back to the estimate number when the job number text is blank; for example, a
			// blank job number and estimate 42 show "#42".
			holder.number.setText("#"+(StringUtilis.strIsEmptyOrWhiteSpace(doc.getJobNumText()) ? doc.getEstimateNr() : doc.getJobNumText()));
			holder.sepTitle.setText(doc._sepDate);
			holder.ll_item.setVisibility(doc._asSeparator?View.GONE:View.VISIBLE);
			holder.ll_separ.setVisibility(doc._asSeparator?View.VISIBLE:View.GONE);
			return convertView;
		}

		class ViewHolder {
			TextView type;
			TextView title;
			TextView number;
			TextView sepTitle;
			LinearLayout ll_item;
			LinearLayout ll_separ;
		}
	}

	/**
	 * The group key is the document date formatted in the full date style, so documents on the
	 * same day share one key.
	 */
	private static String getGroupExpresion(GenDoc doc) {
		return CFUtils.fClientDate(doc.getDate(), DateFormat.getDateInstance(DateFormat.FULL));
	}

	// Inserts a separator item before each run of documents sharing the same date
	private Vector<GenDoc> compileGroups(Vector<GenDoc> docs) {
		Vector<GenDoc> groupedDocs = new Vector<GenDoc>();
		Vector<String> groupTexts = new Vector<String>();

		// Collects the distinct date keys in first-seen order.
		for (int i = 0; i < docs.size(); i++) {
			String item = getGroupExpresion(docs.get(i));
			if (groupTexts.indexOf(item) == -1)
				groupTexts.add(item);
		}

		int count = docs.size(); 
		// For each key, a separator is added, then the consecutive documents from cursor k whose
		// key matches; the inner loop stops at the first mismatch. For example, dates D1, D1, D2
		// give separator D1, doc0, doc1, separator D2, doc2.
		for (int j = 0,k=0; j < groupTexts.size(); j++) {
			GenDoc separ=new GenDoc(true);
            separ._asSeparator = true;
            separ._sepDate = groupTexts.get(j);
			groupedDocs.add(separ);
			for (int i = k; i < count; i++) {
					GenDoc par=docs.get(i);
					String parNtfExpr=getGroupExpresion(par);
					if (StringUtilis.strEqual(parNtfExpr, separ._sepDate)) {
						groupedDocs.add(par);
						k++;
		    		}
					else break;
			}
		}
		return groupedDocs;
	}

}
