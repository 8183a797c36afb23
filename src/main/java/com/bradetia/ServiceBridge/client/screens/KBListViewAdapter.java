/*
 * Feeds a ListView with KBItem rows. refreshList sorts the given vector and, when grouped is set,
 * rebuilds it into typed sections with separator rows. It then wraps each entry in a ViewListItem
 * and notifies the inner ViewListAdapter, which draws rows from the shared thelistData vector.
 * adoptListView attaches that adapter and a click handler that maps a row position back to the
 * same vector. The grouped flag, from the constructor or SetGrouped, decides both whether sections
 * are built and how the first row is styled, so it should be set before the refresh it should
 * affect.
 */
package com.bradetia.ServiceBridge.client.screens;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bradetia.IServiceBridge.data.entity.KBItem;
import com.bradetia.IServiceBridge.utils.StringUtilis;
import com.bradetia.ServiceBridge.R;
import com.bradetia.ServiceBridge.client.AppGlobal;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;

public class KBListViewAdapter
{
	/**
	 * Row wrapper; first marks the entry at index 0 so getView can give it the top background.
	 */
	private class ViewListItem
	{
		KBItem kbItem;
		boolean first;
	}
	/**
	 * Backing data shared by the adapter and the click handler; rebuilt on every refreshList, so a
	 * row position always indexes the list shown last.
	 */
	private Vector<ViewListItem> thelistData = new Vector<ViewListItem>();
	ViewListAdapter adapter;
	boolean grouped = false;
	public KBListViewAdapter(Context context, boolean power)
	{
		adapter = new ViewListAdapter(context);
		grouped = power;
	}
	
	public void SetGrouped(boolean grouped)
	{
		this.grouped = grouped;
	}
	
	public void adoptListView(ListView _list)
	{
		_list.setAdapter(adapter);
		_list.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// position indexes thelistData directly, so separator rows inserted by
				// compileGroups reach the click handler like any other item.
				KBItem values = thelistData.elementAt(position).kbItem;
				AppGlobal.getInstance().handleKBItemClick(values);
			}
		});
	}
	public void refreshList(Vector<?> _list)
	{
		// Cleared first so the loop below replaces, rather than appends to, the previous rows; the
		// sort that follows reorders the caller's vector in place.
		thelistData.clear();
		// 1. Sort list
		SortKBVector(_list);
		
		// 2. Compile list
		if (grouped)
			_list=compileGroups((Vector<KBItem>) _list);
		
		// 3. Show list
		for (int i = 0; i < _list.size(); i++)
		{
			ViewListItem v = new ViewListItem();
			// Every element must be a KBItem, otherwise this cast throws ClassCastException.
			v.kbItem = (KBItem)_list.elementAt(i);
			thelistData.addElement(v);	
			v.first = i==0;
		}
		// Makes the ListView re-read getCount and getView for the new contents.
		adapter.notifyDataSetChanged();
	}
	// Orders items by item type and puts a separator before each new id~name group
	private Vector<KBItem> compileGroups(Vector<KBItem> _list)
	{
		// Five passes over the sorted input, one per item type in the order 101, 102, 1, 0, 100;
		// an item whose type is none of these is not copied into the result. Example: sorted
		// type-101 items (id 5, name X), (id 5, name X), (id 7, name Y) give separator X, item,
		// item, separator Y, item.
		Vector<KBItem> res = new Vector<KBItem>();
		
		// Start value for the key comparison, so the first item of a pass opens a section unless
		// its key equals it; reset before each later pass so the last key of one type cannot
		// suppress the first separator of the next.
		String lastid="@@#$@#%#$";
		
		for (int i = 0; i < _list.size(); i++)
		{
			KBItem v = _list.get(i);
			// Section key: a separator is emitted only when this key differs from the previous
			// matching item's key, so items with equal keys share one section only when they are
			// adjacent.
			String vs = v.getItemId() + "~" + v.getItemName();
			if (v.getItemType() == 101L)
			{
				if (!StringUtilis.strEqual(lastid, vs))
				{
					// Separator rows are extra KBItem objects flagged with _asSeparator; getView
					// shows only their _sepTitle.
					KBItem sep = new KBItem(true);
					sep._asSeparator=true;
					sep._sepTitle = v.getItemName();
					res.add(sep);
					lastid = vs;
				}
				res.add(v);
			}
		}
		lastid = "@@#$@#%#$";
		for (int i = 0; i < _list.size(); i++)
		{
			KBItem v = _list.get(i);
			String vs = v.getItemId() + "~" + v.getItemName();
			if (v.getItemType() == 102L)
			{
				if (!StringUtilis.strEqual(lastid, vs))
				{
					KBItem sep = new KBItem(true);
					sep._asSeparator=true;
					sep._sepTitle = v.getItemName();
					res.add(sep);
					lastid = vs;
				}
				res.add(v);
			}
		}
		lastid = "@@#$@#%#$";
		for (int i = 0; i < _list.size(); i++)
		{
			KBItem v = _list.get(i);
			String vs = v.getItemId() + "~" + v.getItemName();
			if (v.getItemType() == 1L)
			{
				if (!StringUtilis.strEqual(lastid, vs))
				{
					KBItem sep = new KBItem(true);
					sep._asSeparator=true;
					sep._sepTitle = v.getItemName();
					res.add(sep);
					lastid = vs;
				}
				res.add(v);
			}
		}
		lastid = "@@#$@#%#$";
		for (int i = 0; i < _list.size(); i++)
		{
			KBItem v = _list.get(i);
			String vs = v.getItemId() + "~" + v.getItemName();
			if (v.getItemType() == 0L)
			{
				if (!StringUtilis.strEqual(lastid, vs))
				{
					KBItem sep = new KBItem(true);
					sep._asSeparator=true;
					sep._sepTitle = v.getItemName();
					res.add(sep);
					lastid = vs;
				}
				res.add(v);
			}
		}
		lastid = "@@#$@#%#$";
		for (int i = 0; i < _list.size(); i++)
		{
			KBItem v = _list.get(i);
			String vs = v.getItemId() + "~" + v.getItemName();
			if (v.getItemType() == 100L)
			{
				if (!StringUtilis.strEqual(lastid, vs))
				{
					KBItem sep = new KBItem(true);
					sep._asSeparator=true;
					sep._sepTitle = v.getItemName();
					res.add(sep);
					lastid = vs;
				}
				res.add(v);
			}
		}
		
		return res;
	}
	
	/**
	 * Both sort helpers order in place by getItemName, then by getName, through KBListComparator.
	 */
	public static void SortKBList(List<KBItem> theList)
	{
		Collections.sort(theList, new KBListComparator());
	}
	
	public static void SortKBVector(Vector theList)
	{
		Collections.sort(theList, new KBListComparator());
	}
	
	public class ViewListAdapter extends BaseAdapter
	{
		private LayoutInflater mInflater;
		/**
		 * Icons are decoded once per adapter and shared by every row instead of being decoded in
		 * each getView call.
		 */
		private Bitmap iPhoto;
		private Bitmap iLink;
		private Bitmap iVideo;
		private Bitmap iDoc;

		public ViewListAdapter(Context context)
		{
			mInflater = LayoutInflater.from(context);
			Resources tmpres = context.getResources();
			iVideo = BitmapFactory.decodeResource(tmpres, R.drawable.icm_video_camera);
			iPhoto = BitmapFactory.decodeResource(tmpres, R.drawable.icm_photo_camera);
			iLink = BitmapFactory.decodeResource(tmpres, R.drawable.icm_link);
			iDoc = BitmapFactory.decodeResource(tmpres, R.drawable.icm_doc);
		}

		public int getCount()
		{
			return thelistData.size();
		}

		public Object getItem(int position)
		{
			return thelistData.get(position);
		}

		public long getItemId(int position)
		{
			// The row id is simply the position and is not tied to the item.
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder;

			// Only a fresh row inflates the layout and caches its child views in a ViewHolder tag;
			// recycled rows reuse that holder.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.kb_item, null);

				holder = new ViewHolder();
				holder.tv_name = (TextView) convertView.findViewById(R.id.tv_kb_item_name);
				holder.tv_desc = (TextView) convertView.findViewById(R.id.tv_kb_item_description);
				holder.tv_sep_title = (TextView) convertView.findViewById(R.id.tv_kb_separator_title);
				holder.icon = (ImageView) convertView.findViewById(R.id.icn_kb_icon);
				holder.ll3 = (LinearLayout) convertView.findViewById(R.id.ll_list_item_3);
				holder.ll_sep = (LinearLayout) convertView.findViewById(R.id.ll_kb_separator);
				convertView.setTag(holder);

			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			ViewListItem e = thelistData.get(position);
			// Both branches set the visibility of both containers because a recycled view may last
			// have shown the other kind of row.
			if (e.kbItem._asSeparator)
			{
				holder.ll3.setVisibility(View.GONE);
				holder.ll_sep.setVisibility(View.VISIBLE);
				holder.tv_sep_title.setText(e.kbItem._sepTitle);
			}
			else
			{
				holder.ll3.setVisibility(View.VISIBLE);
				holder.ll_sep.setVisibility(View.GONE);
				holder.tv_name.setText(e.kbItem.getName());
				holder.tv_desc.setText(e.kbItem.getDescription());
				// The description line collapses when its text is empty or only whitespace.
				holder.tv_desc.setVisibility((StringUtilis.strIsEmptyOrWhiteSpace(holder.tv_desc.getText().toString())) ? View.GONE : View.VISIBLE) ;
				// Icon chosen by getType: 0 photo, 1 video, 2 document, any other value link.
				if (e.kbItem.getType()==0L)
					holder.icon.setImageBitmap(iPhoto);
				else
				if (e.kbItem.getType()==1L)
					holder.icon.setImageBitmap(iVideo);
				else
				if (e.kbItem.getType()==2L)
					holder.icon.setImageBitmap(iDoc);
				else
					holder.icon.setImageBitmap(iLink);
				
				// The top background is used only for index 0 in ungrouped mode; when grouped,
				// every item row uses list_bg_nb.
				if (e.first && !grouped)
				{
					holder.ll3.setBackgroundResource(R.drawable.list_bg_top);
				}
				else
				{
					holder.ll3.setBackgroundResource(R.drawable.list_bg_nb);
				}
			}
			return convertView;
		}

		class ViewHolder {
			TextView tv_name;
			TextView tv_sep_title;
			TextView tv_desc;
			ImageView icon;
			LinearLayout ll3;
			LinearLayout ll_sep;
		}
	}
	
	/**
	 * Raw Comparator that casts both arguments to KBItem, compares getItemName and, only on a tie,
	 * getName, both with case-sensitive String.compareTo. For example, item names B and A put A
	 * first whatever the names are; a null name in either item throws NullPointerException.
	 */
	private static class KBListComparator implements Comparator
	{
		@Override
		public int compare(Object object1, Object object2)
		{
			KBItem item1 = (KBItem) object1;
			KBItem item2 = (KBItem) object2;
			
			String str1 = item1.getItemName();
			String str2 = item2.getItemName();
			
			int res = str1.compareTo(str2);
			if (res != 0)
			{
				return res;
			}
			
			str1 = item1.getName();
			str2 = item2.getName();
			
			res = str1.compareTo(str2);
			
			return res;
		}
	}
}
