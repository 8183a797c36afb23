/*
 * Shows a vertical RecyclerView list inside a StateFragment, with an optional floating add button
 * switched on by a boolean argument. Subclasses supply rows by overriding onCreateViewHolder and
 * onBindViewHolder; setListItems wraps the given list in a new adapter that forwards to those
 * hooks. The view must be created before setListItems or jumpToItem is called, since both use the
 * RecyclerView assigned in onCreateContentView.
 */
package com.bradetia.core.ui.listfragment;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bradetia.ServiceBridge.R;
import com.bradetia.sb.ui.fragment.StateFragment;

import java.util.List;

public class ListFragment<T> extends StateFragment
{
	public static final String ARG_ENABLE_ADD_NEW_ITEM = "com.bradetia.core.ui.listfragment.ListFragment.ARG_ENABLE_ADD_NEW_ITEM";
	private boolean _isAddEnabled;
	private RecyclerView _recyclerView;
	private ListFragmentListener _listener;

	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		Bundle arguments = getArguments();
		// Missing arguments or a missing key leave the add button hidden.
		if ( arguments != null &&
		     !arguments.isEmpty() &&
		     arguments.containsKey( ARG_ENABLE_ADD_NEW_ITEM ) )
		{
			_isAddEnabled = arguments.getBoolean( ARG_ENABLE_ADD_NEW_ITEM );
		}
	}

	@Override
	public View onCreateContentView( LayoutInflater inflater, ViewGroup contentRoot )
	{
		View returnView = inflater.inflate( R.layout.fragment_list2, contentRoot, false );
		_recyclerView = (RecyclerView) returnView.findViewById( R.id.list_fragment2_recycler_view );
		_recyclerView.setLayoutManager( new LinearLayoutManager( getActivity() ) );

		if ( _isAddEnabled )
		{
			View floatingActionView = returnView.findViewById( R.id.list_fragment2_floating_action );
			floatingActionView.setVisibility( View.VISIBLE );
			floatingActionView.setOnClickListener( new View.OnClickListener()
			{
				@Override
				public void onClick( View v )
				{
					// Clicks made before a listener is set are ignored.
					if ( _listener != null )
					{
						_listener.onAddNewItemClicked();
					}
				}
			} );
		}
		return returnView;
	}

	public void setListItems( final List<T> items )
	{
		// A fresh adapter per call; it reads items.size() on every call rather than keeping a
		// count.
		RecyclerView.Adapter adapter = new RecyclerView.Adapter()
		{

			@Override
			public RecyclerView.ViewHolder onCreateViewHolder( ViewGroup parent, int viewType )
			{
				// An empty list is shown as one placeholder row: getItemCount reports 1, this
				// creates the message view, and binding skips it. With 3 items the count is 3 and
				// every row goes to the subclass hooks.
				if ( items.size() == 0 )
				{
					View view = getActivity().getLayoutInflater().inflate( R.layout.view_items_not_available, parent, false );
					TextView tw = (TextView) view;
					tw.setText( "No items to display" );
					return new RecyclerView.ViewHolder( view )
					{
					};
				}
				else
				{
					return ListFragment.this.onCreateViewHolder( parent );
				}
			}

			@Override
			public void onBindViewHolder( RecyclerView.ViewHolder holder, int position )
			{
				if ( items.size() == 0 )
				{
					return;
				}
				ListFragment.this.onBindViewHolder( holder, position );
			}

			@Override
			public int getItemCount()
			{
				if ( items.size() == 0 )
				{
					return 1;
				}
				return items.size();
			}
		};
		_recyclerView.setAdapter( adapter );
		adapter.notifyDataSetChanged();
	}

	/**
	 * Hook for subclasses; the base leaves rows exactly as created.
	 */
	public void onBindViewHolder( RecyclerView.ViewHolder holder, int position )
	{
		// virtual method implementation
	}

	/**
	 * Subclasses must override this to produce row views for a non-empty list.
	 */
	public RecyclerView.ViewHolder onCreateViewHolder( ViewGroup viewGroup )
	{
		//virtual method implementation
		return null;
	}

	public void setListFragmentListener( ListFragmentListener listener )
	{
		_listener = listener;
	}

	public void jumpToItem( int index )
	{
		_recyclerView.scrollToPosition( index );
	}

	public static interface ListFragmentListener
	{
		void onAddNewItemClicked();
	}

	@Override
	public boolean isScrollable()
	{
		return true;
	}
}
