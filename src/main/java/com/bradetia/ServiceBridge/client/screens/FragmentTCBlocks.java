/*
 * Shows one day's time card blocks in a list, driven by a TCBlocksPresenter that calls back
 * through the ITCBlocksView methods. onCreate builds the adapter, the submit dialog and the
 * presenter. onCreateView inflates the layout and wires the buttons and row gestures to presenter
 * calls. The presenter pushes data through setTimeBlocksList and setSyncPercentage. Those calls
 * copy the blocks and rebuild the static tcBlocksData that the adapter renders. The selected row
 * comes from the TC_SELECTED_ID preference, which both refreshList and the adapter read, and the
 * offline/sync banners depend on the dirty count and GC's connection state.
 */
package com.bradetia.ServiceBridge.client.screens;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bradetia.IServiceBridge.GlobalController;
import com.bradetia.IServiceBridge.IHandlers;
import com.bradetia.IServiceBridge.data.entity.TimeCardBlock;
import com.bradetia.IServiceBridge.iview.ITCBlocksView;
import com.bradetia.IServiceBridge.presenter.TCBlocksPresenter;
import com.bradetia.IServiceBridge.utils.StringUtilis;
import com.bradetia.ServiceBridge.R;
import com.bradetia.ServiceBridge.client.AppGlobal;
import com.bradetia.ServiceBridge.client.CFUtils;
import com.bradetia.SysLog;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Vector;

public class FragmentTCBlocks extends BaseFragment implements ITCBlocksView, IAView{

	LayoutInflater theInflater;
	View thisFragmentView;
	ViewGroup theContainer;
	GlobalController GC;
	ProgressDialog dlg;
	/**
	 * Mirrors the showSubmit flag last passed to setTimeBlocksList and drives the enabled state of
	 * both submit buttons.
	 */
	public boolean showSubmitButton;  
	LinearLayout ll_tc_blocks_bar;
	TCBlocksPresenter presenter;
	TextView tvListDate;
	ListView list;
	ViewListAdapter adapter; 
	ImageButton ibt_next, ibt_prev;
	Button bt_new, bt_submit, bt_newF, bt_submitF;
	LinearLayout l_top;
	ProgressBar pb_list;
	LinearLayout  l_pb_list, llOffline, llSync, llUpdating;
	TextView tv_sync_status;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setHasOptionsMenu(true);
		
		// GC must be set before adapter.setGC, because getView calls GC.getPrfLong on every bind.
		GC = AppGlobal.getInstance().GC;

		adapter = new ViewListAdapter(getActivity());
		adapter.setGC(GC);

	    // Non-cancelable, so once shown for a submit it closes only through hideSubmitProgress or
	    // onDestroy.
	    dlg = new ProgressDialog(getActivity());
	    dlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	    dlg.setMessage(getString(R.string.str_wait_processing));
	    dlg.setIndeterminate(true);
	    dlg.setCancelable(false);

	    // The presenter is created here, before onCreateView, so the button listeners and onResume
	    // can use it.
	    initializePresenter();
	}

	/**
	 * Valid only after onCreateView has assigned thisFragmentView; initAndSetUI relies on that
	 * order.
	 */
	protected View findViewById(int id) {
		return thisFragmentView.findViewById(id);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.theInflater = inflater;
		this.theContainer = container;

        thisFragmentView = this.theInflater.inflate(R.layout.tc_blocks, this.theContainer, false);
		// If inflation gives nothing, the host activity is finished and UI setup is skipped
		// entirely.
		if (null == thisFragmentView) {
			if (getActivity() != null) {
				getActivity().finish();
			}
	        return null;
		}

		initAndSetUI();
        return thisFragmentView;
	}
	
	public void initAndSetUI() {

		llOffline = (LinearLayout)findViewById(R.id.ll_offline);
		llOffline.setVisibility(View.GONE);
		llSync = (LinearLayout)findViewById(R.id.ll_sync);
		llSync.setVisibility(View.GONE);
		tv_sync_status = (TextView)findViewById(R.id.tv_sync_status);
		tv_sync_status.setText("");

		tvListDate = (TextView)findViewById(R.id.tv_job_list_date);
		list = (ListView)findViewById(R.id.lv_blocks_list);

        // The footer with its own New/Submit buttons exists only outside TM mode and outside
        // history mode; otherwise bt_newF and bt_submitF stay null, which setTimeBlocksList
        // checks.
        if ((!GC.TM())&&(!GC.showTCHistory)) {
        	View ftr = theInflater.inflate(R.layout.tc_blocks_footer, null, false);
    		list.addFooterView(ftr, null, true);
			bt_newF = (Button)ftr.findViewById(R.id.bt_tc_blocks_new);
	        bt_newF.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					// 0L asks for a block with no source id; the long-press menu passes the
					// pressed block's id instead.
					presenter.onNewBlock(0L);
				}
			});
			bt_submitF = (Button)ftr.findViewById(R.id.bt_tc_blocks_submit);
			// Submit is hidden when the backend is SB360.
			bt_submitF.setVisibility(GC.IsBackendSB360() ? View.GONE : View.VISIBLE);
	        bt_submitF.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					presenter.onSubmit();
				}
			});
        }
        
        list.setAdapter(adapter);
        
        // In history mode no click or long-press handlers are set, so the list is read-only.
        if(!GC.showTCHistory){
	        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Positions at or past the data size belong to the footer row and are ignored.
					if (position >= tcBlocksData.size()) {
						return;
					}
					ViewListItem item = tcBlocksData.elementAt(position);
					presenter.onBlockSelected(item.ID);
					// Redraws the rows so getView re-reads TC_SELECTED_ID and moves the highlight.
					adapter.notifyDataSetChanged();
					
				}
			});

			list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

				@Override
				public boolean onItemLongClick(android.widget.AdapterView<?> parent,
						View view, int position, long id) {
					// Reset first so a press on the footer leaves -1; the dialog callback reads
					// this field, not the local item.
					itemLongPressID = -1;
					if (position >= tcBlocksData.size()) {
						return false;
					}

					final ViewListItem item = tcBlocksData.elementAt(position);
					if (item != null) {
						itemLongPressID = item.ID;
						
						ArrayList<String> alOptions = new ArrayList<String>();

						alOptions.add(getText(R.string.str_tc_new).toString());
						alOptions.add(getText(R.string.str_edit).toString());
						alOptions.add(getText(R.string.str_delete).toString());

						final String[] options = alOptions.toArray(new String[0]);
	    				if (alOptions.size() < 1) {
	    					return true;
	    				}

	    				if (getActivity() == null) {
	    					return true;
	    				}

	    				AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
	    				b.setTitle(R.string.str_select_action);
	    				b.setItems(options, new DialogInterface.OnClickListener() {
	    					public void onClick(DialogInterface dialogInterface, int which) {
	    						// The which index follows the order the options were added: 0 new,
	    						// 1 edit, 2 delete.
	    						if (which == 0) {
	    							presenter.onNewBlock(itemLongPressID);
	    						}
	    						if (which == 1) {
	    							presenter.onBlockSelected(itemLongPressID);
	    						}
	    						if (which == 2) {
	    							presenter.onWantsDeleteBlock(itemLongPressID);
	    						}
	    					}
	    				});
	    				AlertDialog alert = b.create();
	    				alert.show();
					}

					// Returning true marks the long press as consumed, so the row's normal click
					// does not also fire.
					return true;
				}				
			});

        }
        
        // The header buttons are always wired, but their bar is shown only in TM mode, so outside
        // TM mode the footer copies are the ones the user sees.
        bt_new = (Button)findViewById(R.id.bt_tc_blocks_new);
        bt_new.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				presenter.onNewBlock(0L);
			}
		});
		bt_submit = (Button)findViewById(R.id.bt_tc_blocks_submit);
		bt_submit.setVisibility(GC.IsBackendSB360() ? View.GONE : View.VISIBLE);
        bt_submit.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				presenter.onSubmit();
			}
		});

        ll_tc_blocks_bar = (LinearLayout)findViewById(R.id.ll_tc_blocks_bar);
        ll_tc_blocks_bar.setVisibility(GC.TM()?View.VISIBLE:View.GONE);
        
		ibt_prev = (ImageButton)findViewById(R.id.ibt_job_list_prev);
		ibt_prev.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				presenter.onGotoPrev();
			}
		});
		// Arrows start invisible in TM mode; showArrows later keeps them hidden there whatever the
		// day flags say.
		ibt_prev.setVisibility(GC.TM()?View.INVISIBLE:View.VISIBLE);

		ibt_next = (ImageButton)findViewById(R.id.ibt_job_list_next);
		ibt_next.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				presenter.onGotoNext();
			}
		});
		ibt_next.setVisibility(GC.TM()?View.INVISIBLE:View.VISIBLE);
			
		l_top = (LinearLayout)findViewById(R.id.l_job_list_top);
		
		pb_list = (ProgressBar)findViewById(R.id.pb_job_list);
		l_pb_list = (LinearLayout)findViewById(R.id.ll_pb_list);

		// Registers on the host BaseScreen so that every connectivity change re-runs checkOffline;
		// the cast requires the host activity to be a BaseScreen.
		if (getActivity() != null) {
		    ((BaseScreen)getActivity()).myISHandler = new IHandlers.InternetStatusHandler() {
				@Override
				public void onChange() {
					checkOffline();
				}
			};
		}
		resetUI();

	}

	/**
	 * Hides both banners and then shows at most one. When the summed dirty count is positive, the
	 * two conditions are exact complements. The offline banner shows when the app is neither
	 * online-without-errors nor running in the background, and the sync banner shows in every
	 * other case.
	 */
	private void checkOffline() {
		llOffline.setVisibility(View.GONE);
		llSync.setVisibility(View.GONE);
		// For example, syncPerc 40 shows "40%", while 0 clears the text.
		tv_sync_status.setText(this.syncPerc + "%");
		if (this.syncPerc == 0) {
			tv_sync_status.setText("");
		}

		int dCnt = 0;
		if (this.blocksList != null) {
			for (int i=0; i<this.blocksList.size(); i++) {
				TimeCardBlock item = this.blocksList.elementAt(i);
				// Adds up getDirty over all blocks; any positive total counts as pending changes.
				dCnt += item.getDirty();
			}
			if (dCnt > 0) {
				if (!AppGlobal.getInstance().GC.isOnlineNoErrors() && !AppGlobal.getInstance().GC.isBGRunning()) {
					llOffline.setVisibility(View.VISIBLE);
				}
				if (AppGlobal.getInstance().GC.isOnlineNoErrors() || AppGlobal.getInstance().GC.isBGRunning()) {
					llSync.setVisibility(View.VISIBLE);
				}
			}
		}
	}
	
	public void resetUI() {
		tvListDate.setText("");
		pb_list.setVisibility(View.GONE);
		l_pb_list.setVisibility(View.GONE);
		// The detail bar label is touched only in TM mode, matching setCurrentDate.
		if (GC.TM()) {
			AppGlobal.getInstance().setDetailBarLable("");
		}
		checkOffline();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		SysLog.print("::TCBLOCKS:: TM_POPUP_OPENED_4D=" + GC.TM_POPUP_OPENED_4D);
		// With the flag false, the presenter restores its saved state and reloads. With it true,
		// the list is only rebuilt from the blocks already held. The flag is then cleared, so the
		// next resume does a full reload.
		if (!GC.TM_POPUP_OPENED_4D) {
			presenter.onRestoreState();
			presenter.onRefresh();
		}else {
			refreshList();
		}
		GC.TM_POPUP_OPENED_4D = false;
		AppGlobal.getInstance().setDetailBarState(GlobalController.STATE_TC_BLOCKS);
		
	}
	
	public void onPause() {
		super.onPause();
		// Paired with onRestoreState in onResume.
		presenter.onSaveState();
	}

	@Override
	public void onDestroy() {
		// Dismissed here so a dialog still showing at destroy is not left attached to a dead
		// window.
		if (dlg != null && dlg.isShowing()) {
			dlg.dismiss();
		}
		super.onDestroy();
	}

	@Override
	public void initializePresenter() {
		presenter = new TCBlocksPresenter(this, AppGlobal.getInstance().GC);
	}

	/**
	 * Clears both indicators, then shows the small spinner when the top bar is visible and the
	 * full progress layout otherwise, so only one is ever shown.
	 */
	@Override
	public void showProgress() {
		pb_list.setVisibility(View.GONE);
		l_pb_list.setVisibility(View.GONE);
		if (l_top.getVisibility() == View.VISIBLE) {
			pb_list.setVisibility(View.VISIBLE);
		}else {
			l_pb_list.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void hideProgress() {
		pb_list.setVisibility(View.GONE);
		l_pb_list.setVisibility(View.GONE);
	}
	
	@Override
	public void setCurrentDate(Calendar cal, String flabel) {
    	StringBuilder strDate = new StringBuilder();
    	// Full-style date of the default locale; flabel goes only to the detail bar, and only in
    	// TM mode.
    	strDate.append(CFUtils.fClientDate(cal, DateFormat.getDateInstance(DateFormat.FULL)));
		tvListDate.setText(strDate.toString());
		if (GC.TM()){
			AppGlobal.getInstance().setDetailBarLable(flabel);
		}
	}

	@Override
	public void showArrows(boolean hasNextDay, boolean hasPrevDay) {
		// INVISIBLE rather than GONE keeps the arrows' space in the layout; in TM mode both stay
		// hidden.
		ibt_next.setVisibility(hasNextDay&&!GC.TM()?View.VISIBLE:View.INVISIBLE);
		ibt_prev.setVisibility(hasPrevDay&&!GC.TM()?View.VISIBLE:View.INVISIBLE);
	}

	@Override
	public void showTCSubmited() {
		showToast("Processed");
	}

	@Override
	public void showSubmitProgress() {
		if (dlg != null) {
			dlg.show();
		}
	}
	
	@Override
	public void hideSubmitProgress() {
		if (dlg != null) {
			dlg.dismiss();
		}
	}

	@Override
	public void confirmBlockDelete(long blockId) {
		if (getActivity() == null) {
			return;
		}

		// Copied into a final local so the anonymous listener can capture it.
		final long delblockId = blockId; 

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(getString(R.string.str_confirm_delete_tcb))
		.setCancelable(false)
		.setPositiveButton(getString(R.string.dlg_yes), new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int id) {
				presenter.onConfirmedBlockDelete(delblockId);  
			}
		})
		.setNegativeButton(getString(R.string.dlg_no), new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int id) {
				// Choosing No only closes the dialog; the presenter is not told.
				dialog.cancel();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * Last value from setSyncPercentage; 0 means no percentage text.
	 */
	private int syncPerc = 0;
	/**
	 * The fragment's own copy of the presenter's blocks; refreshList builds the rows from it.
	 */
	private Vector<TimeCardBlock> blocksList = new Vector<TimeCardBlock>();

	@SuppressWarnings("unchecked")
	@Override
	public void setTimeBlocksList(@SuppressWarnings("rawtypes") Vector blocksList, boolean showSubmit) {
		this.showSubmitButton = showSubmit;
		// The footer submit button exists only outside TM and history mode, hence the null check
		// below.
		bt_submit.setEnabled(this.showSubmitButton);
		if (bt_submitF != null) {
			bt_submitF.setEnabled(this.showSubmitButton);		
		}

		if (blocksList == null) {
			this.blocksList = new Vector<TimeCardBlock>();
		}else{
			// Vector.clone is shallow: later changes to the presenter's vector do not touch this
			// list, but the TimeCardBlock objects are shared.
			this.blocksList = (Vector<TimeCardBlock>)blocksList.clone();
		}
		// Banners are re-evaluated against the new blocks before the rows are rebuilt.
		checkOffline();
		
		refreshList();
	}

	@Override
	public void setSyncPercentage(int perc) {
		this.syncPerc = perc;
		checkOffline();
		refreshList();
	}

	private void showToast(String text) {
		if (getActivity() == null) {
			return;
		}
		Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT).show();		
	}

	/**
	 * Rebuilds the static row list as bare wrappers around each block; the display strings are
	 * filled later in getView. It then finds the row whose block id equals TC_SELECTED_ID, default
	 * -1. If no row matches, selIx stays 0, so the top row is the scroll target.
	 */
	private void refreshList() {
		tcBlocksData.clear();
		int selIx = 0;
		long selId = 0; //CURRENTLY SELECTED
		for (int i=0; i < blocksList.size(); i++) {
			TimeCardBlock b = blocksList.get(i);
			ViewListItem newItem = new ViewListItem();
			newItem.tBlock = b;
			tcBlocksData.addElement(newItem);
		}
        adapter.notifyDataSetChanged();	
        selId = GC.getPrfLong("TC_SELECTED_ID", -1);
        for (int i=0; i < tcBlocksData.size(); i++) {
        	if (tcBlocksData.elementAt(i).tBlock.getTimeBlockId() == selId) {
        		selIx = i;
        		// Forces the loop to end after the first match.
        		i = 99999;
        	}
        }
        // For example, with the selection at index 7 and rows 0 to 5 visible, 5 <= 7, so the list
        // jumps to row 7.
        if (list.getFirstVisiblePosition() > selIx || list.getLastVisiblePosition() <= selIx) {
        	//scroll to selected item if it is not visible
        	list.setSelection(selIx);
        }
	}
	
	/**
	 * Renders the shared static tcBlocksData rather than a list of its own; setGC must be called
	 * before the first getView.
	 */
	private static class ViewListAdapter extends BaseAdapter {

		GlobalController GC;
		private LayoutInflater mInflater;
		public ViewListAdapter (Context context) {
			mInflater = LayoutInflater.from(context);
		}
		
		public void setGC(GlobalController GC){
			this.GC = GC;
		}

	    /**
	     * Cached child lookups stored in each row's tag, so recycled rows skip findViewById.
	     */
	    static class ViewHolder {
	    	LinearLayout ll_item;
			TextView code;
			TextView time;
			TextView time_unsaved;
			TextView time2;
			TextView time_unsaved2;
			TextView summary;
	    }

		
	    public int getCount() {
	    	return tcBlocksData.size(); 
	    }
	    
	    public boolean isEnabled(int position) {
	        return true;
	    }
	    
	    public Object getItem(int position) {
	        return tcBlocksData.get(position);
	    }

	    /**
	     * Ids are positions, not block ids; the click handlers read ViewListItem.ID instead.
	     */
	    public long getItemId(int position) {
	        return position;
	    }

	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	        ViewHolder holder;
	        
	        if (convertView == null) {
	            convertView = mInflater.inflate(R.layout.tc_blocks_list_item, null);

	            holder = new ViewHolder();
	            holder.time = (TextView)convertView.findViewById(R.id.list_item_block_time_start);
                holder.time_unsaved = (TextView)convertView.findViewById(R.id.list_item_block_time_start_unsaved);
	            holder.time2 = (TextView)convertView.findViewById(R.id.list_item_block_time_end);
                holder.time_unsaved2 = (TextView)convertView.findViewById(R.id.list_item_block_time_end_unsaved);
	            holder.code = (TextView)convertView.findViewById(R.id.list_item_block_code);
	            holder.summary = (TextView)convertView.findViewById(R.id.list_item_block_summary);
	            holder.ll_item = (LinearLayout)convertView.findViewById(R.id.ll_blocks_list_item);

	            convertView.setTag(holder);
	        }else {
	            holder = (ViewHolder) convertView.getTag();
	        }
	        
	        // The wrapper's fields, including ID, are filled on each bind from its block, so a
	        // row's ID is set once it has been drawn.
	        ViewListItem item = tcBlocksData.get(position);
			item.ID = item.tBlock.getTimeBlockId();
		    item.code = item.tBlock.getTimeCodeName();
		    item.time = CFUtils.fClientDate(item.tBlock.getDateTimeIn(), DateFormat.getTimeInstance(DateFormat.SHORT));
		    item.time2 = CFUtils.fClientDate(item.tBlock.getDateTimeOut(), DateFormat.getTimeInstance(DateFormat.SHORT));
            item.time_unsaved = CFUtils.fClientDate(item.tBlock.getDateTimeIn(), DateFormat.getTimeInstance(DateFormat.SHORT));
            item.time_unsaved2 = CFUtils.fClientDate(item.tBlock.getDateTimeOut(), DateFormat.getTimeInstance(DateFormat.SHORT));
		    // Falls back to the block's notes when the parent description is empty or whitespace.
		    item.summary = StringUtilis.strIsEmptyOrWhiteSpace(item.tBlock.getParentDesc())
		                 ?(item.tBlock.getNotes())
		                 :(item.tBlock.getParentDesc());
		    item.summary = item.summary.trim();
		    
			holder.time.setText(item.time);
            holder.time_unsaved.setText(item.time_unsaved);
			holder.time2.setText(item.time2);
            holder.time_unsaved2.setText(item.time_unsaved2);
			holder.code.setText(item.code);
			holder.summary.setText(item.summary);

            // A block with dirty 0 and a negative id shows the "unsaved" time views; every other
            // block shows the regular ones. Each pair is mutually exclusive.
            holder.time.setVisibility(((item.tBlock.getDirty()== 0) && (item.tBlock.getTimeBlockId() < 0L ))?View.GONE:View.VISIBLE);
            holder.time_unsaved.setVisibility(((item.tBlock.getDirty()== 0) && (item.tBlock.getTimeBlockId() < 0L ))?View.VISIBLE:View.GONE);
            holder.time2.setVisibility(((item.tBlock.getDirty()== 0) && (item.tBlock.getTimeBlockId() < 0L ))?View.GONE:View.VISIBLE);
            holder.time_unsaved2.setVisibility(((item.tBlock.getDirty()== 0) && (item.tBlock.getTimeBlockId() < 0L ))?View.VISIBLE:View.GONE);

            // Re-read on every bind, so a selection changed elsewhere shows after
            // notifyDataSetChanged; this also updates the block's _currentSelected flag.
            long selId = GC.getPrfLong("TC_SELECTED_ID", -1);
            item.tBlock._currentSelected = (item.tBlock.getTimeBlockId() == selId);
			if (item.tBlock._currentSelected) {
				holder.ll_item.setBackgroundResource(R.drawable.list_bg_nb_current);
			}else {
				holder.ll_item.setBackgroundResource(R.drawable.list_bg_nb);
			}

	        return convertView;
	    }
	}

	/**
	 * Per-row display cache wrapping one TimeCardBlock; getView fills its strings and ID.
	 */
	static class ViewListItem {
		long ID;
		String time;
		String time_unsaved;
		String time2;
        String time_unsaved2;
		String code;
		String summary;
		String date;
		TimeCardBlock tBlock;
	}

	/**
	 * Static, so it is shared by the adapter and by every instance of this fragment; refreshList
	 * clears and refills it on each call.
	 */
	private static Vector<ViewListItem> tcBlocksData = new Vector<ViewListItem>();
	/**
	 * Holds the long-pressed block's id while the action dialog is open; -1 when the press hit no
	 * data row.
	 */
	long itemLongPressID = -1;
}
