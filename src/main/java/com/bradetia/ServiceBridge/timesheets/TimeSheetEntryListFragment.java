/*
 * Shows the entries of one time sheet as a list sorted by start time, each row giving its time
 * frame, code name, tags, notes and customer name. retrieveDataRunnable loads the entries, plus
 * id-to-name maps for codes, tags and customers, into fields that onContentViewCreated and
 * onBindViewHolder then read, so binding needs that load to have run first. A change listener on
 * TimeSheetService starts a reload. The listener is added after each load and removed on reload
 * and when the view is destroyed. Taps and confirmed deletes go to the listener given to
 * setListener.
 */
package com.bradetia.ServiceBridge.timesheets;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bradetia.IServiceBridge.data.entity.CeoCustomer;
import com.bradetia.ServiceBridge.R;
import com.bradetia.ServiceBridge.helper.DateTimeHelper;
import com.bradetia.core.applciation.CoreApplication;
import com.bradetia.core.entity.LongProperty;
import com.bradetia.core.ui.listfragment.ListFragment;
import com.bradetia.sb.helpers.StringHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TimeSheetEntryListFragment
		extends ListFragment<TimeSheetEntry>
{
	/**
	 * Argument key for the local id of the time sheet whose entries are listed; without it
	 * _timeSheetLocalId stays 0.
	 */
	public static final String ARG_TIME_SHEET_LOCAL_ID = "com.bradetia.ServiceBridge.timesheets.TimeSheetEntryListFragment.ARG_TIME_SHEET_LOCAL_ID";
	/**
	 * Only the presence of this key matters: any value, even false, turns off the long-press
	 * delete.
	 */
	public static final String ARG_DISABLE_DELETE = "com.bradetia.ServiceBridge.timesheets.TimeSheetEntryListFragment.ARG_DISABLE_DELETE";
	
	/**
	 * May be null, in which case taps and confirmed deletes are ignored.
	 */
	private TimeSheetEntryListFragmentListener _listener;
	private boolean _disableEdit;
	
	private long _timeSheetLocalId;

	/**
	 * Filled by retrieveDataRunnable and read by adapter position in onBindViewHolder, so list
	 * positions follow this sorted order.
	 */
	private List<TimeSheetEntry> _timeSheetEntries;
	/**
	 * Name lookups built from the service's full code and tag lists; an id missing from a map
	 * shows no name.
	 */
	private Map<Long, String> _entryCodeIdToEntryCodeNameMap;
	private Map<Long, String> _entryTagToEntryTagNameMap;
	/**
	 * Holds only customers that the loaded entries refer to and that the database lookup found.
	 */
	private Map<Long, String> _customerIdToCustomerNameMap;
	
	/**
	 * Service change callback that moves onto the UI thread before reloading, so the reload starts
	 * there whatever thread reports the change.
	 */
	private Runnable _timeSheetChangeListener = new Runnable()
	{
		@Override
		public void run()
		{
			getActivity().runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					TimeSheetEntryListFragment.this.reload();
				}
			});
		}
	};
	
	
	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		Bundle args = getArguments();
		if( args != null )
		{
			if( args.containsKey( ARG_TIME_SHEET_LOCAL_ID ) )
			{
				_timeSheetLocalId = args.getLong( ARG_TIME_SHEET_LOCAL_ID );
			}
			
			if( args.containsKey( ARG_DISABLE_DELETE ) )
			{
				_disableEdit = true;
			}
		}
	}
	
	@Override
	public Runnable retrieveDataRunnable()
	{
		return new Runnable()
		{
			@Override
			public void run()
			{
				TimeSheetService timeSheetService = CoreApplication.get().requestService( TimeSheetService.class );
				// Copied into a new list so that sorting does not reorder the list the service
				// returned.
				_timeSheetEntries = new ArrayList<>( timeSheetService.getTimeSheetEntries( _timeSheetLocalId ) );
				// Ascending by StartDateTime, e.g. an entry starting at 09:00 is listed before one
				// starting at 13:30.
				Collections.sort( _timeSheetEntries, new Comparator<TimeSheetEntry>()
				{
					@Override
					public int compare( TimeSheetEntry a, TimeSheetEntry b )
					{
						return a.StartDateTime.get().compareTo( b.StartDateTime.get() );
					}
				} );
				
				List<TimeSheetEntryCode> entryCodes = timeSheetService.getEntryCodes();
				_entryCodeIdToEntryCodeNameMap = new HashMap<>();
				for( TimeSheetEntryCode entryCode : entryCodes )
				{
					_entryCodeIdToEntryCodeNameMap.put( entryCode.Id.get(), entryCode.Name.get() );
				}

				List<TimeSheetEntryTag> entryTags = timeSheetService.getEntryTags();
				_entryTagToEntryTagNameMap = new HashMap<>();
				for( TimeSheetEntryTag entryTag : entryTags )
				{
					_entryTagToEntryTagNameMap.put( entryTag.Id.get(), entryTag.Name.get() );
				}
				
				_customerIdToCustomerNameMap = new HashMap<>();
				for( TimeSheetEntry timeSheetEntry : _timeSheetEntries )
				{
					// Unset customer ids are skipped, and a customer already found is not queried
					// again for later entries.
					if( timeSheetEntry.CustomerId.isSet() && !_customerIdToCustomerNameMap.containsKey( timeSheetEntry.CustomerId.get() ) )
					{
						// A failed lookup is printed and that customer's name is left out, so its
						// row hides the customer line and the rest of the load goes on.
						try
						{
							CeoCustomer ceoCustomer = GC.getDBHelper().dbService().getEntityDB( CeoCustomer.getSelectSql( timeSheetEntry.CustomerId.get() ), CeoCustomer.class );
							if( ceoCustomer != null )
							{
								_customerIdToCustomerNameMap.put( ceoCustomer.getCustomerID(), ceoCustomer.getCustomerFullName() );
							}
						}
						catch( Exception ex )
						{
							ex.printStackTrace();
						}
					}
				}
			}
		};
	}

	@Override
	public void onContentViewCreated( View fragmentView )
	{
		// Registers for changes only once the list has its items; reload removes this registration
		// again before loading.
		setListItems( _timeSheetEntries );
		CoreApplication.get().requestService( TimeSheetService.class ).addChangeListener( _timeSheetChangeListener );
	}
	
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder( ViewGroup parent )
	{
		final LayoutInflater inflater = getActivity().getLayoutInflater();
		View view = inflater.inflate( R.layout.list_item_time_sheet_entry, parent, false );
		TimeSheetEntryViewHolder holder = new TimeSheetEntryViewHolder( view );
		holder._timeFrameText = (TextView)view.findViewById( R.id.time_sheet_entry_list_item_time_frame_text );
		holder._timeCodeText = (TextView)view.findViewById( R.id.time_sheet_entry_list_item_code_text );
		holder._timeTagsText = (TextView)view.findViewById( R.id.time_sheet_entry_list_item_tags_text );
		holder._notesText = (TextView)view.findViewById( R.id.time_sheet_entry_list_item_notes_text );
		holder._customerText = (TextView)view.findViewById( R.id.time_sheet_entry_list_item_customer_text );
		return holder;
	}

	@SuppressLint( "SetTextI18n" )
	@Override
	public void onBindViewHolder( RecyclerView.ViewHolder viewHolder, int position )
	{
		TimeSheetEntry timeSheetEntry = _timeSheetEntries.get( position );
		TimeSheetEntryViewHolder holder = (TimeSheetEntryViewHolder)viewHolder;
		// Start and end times appear on two lines of one text view.
		holder._timeFrameText.setText( DateTimeHelper.formatTime( getActivity(), timeSheetEntry.StartDateTime.get() ) + "\n" + DateTimeHelper.formatTime( getActivity(), timeSheetEntry.EndDateTime.get() ) );
		
		holder._timeCodeText.setText( _entryCodeIdToEntryCodeNameMap.get( timeSheetEntry.CodeId.get() ) );
		
		String tags = "";
		if( timeSheetEntry.TagIds.getValues().size() > 0 )
		{
			List<LongProperty> sortedTags = new ArrayList<>( timeSheetEntry.TagIds.getValues() );
			// Tags are ordered by name, ignoring case, and an id with no known name sorts as an
			// empty name; e.g. the names beta and Alpha give the text Alpha, beta.
			Collections.sort( sortedTags, new Comparator<LongProperty>()
			{
				@Override
				public int compare( LongProperty aProperty, LongProperty bProperty )
				{
					String a = _entryTagToEntryTagNameMap.get( aProperty.get() );
					String b = _entryTagToEntryTagNameMap.get( bProperty.get() );

					return ( a == null ? "" : a ).compareToIgnoreCase( b == null ? "" : b );
				}
			} );

			// The first name starts the string, and each later name is appended after a comma and
			// a space.
			tags = _entryTagToEntryTagNameMap.get( sortedTags.get( 0 ).get() );
			if( sortedTags.size() > 1 )
			{
				for( int i = 1; i < sortedTags.size(); i++ )
				{
					tags += ", " + _entryTagToEntryTagNameMap.get( sortedTags.get( i ).get() );
				}
			}
		}

		// An entry without tags hides the tag line, and the text is also cleared because the
		// holder may be reused from another row.
		if( StringHelper.isNotEmpty( tags ) )
		{
			holder._timeTagsText.setText( tags );
			holder._timeTagsText.setVisibility( View.VISIBLE );
		}
		else
		{
			holder._timeTagsText.setText( "" );
			holder._timeTagsText.setVisibility( View.GONE );
		}
		
		holder._notesText.setText( timeSheetEntry.Notes.get() );

		String customerName;
		final long customerId = timeSheetEntry.CustomerId.get();
		// Only positive customer ids are looked up; a zero or negative id, or a customer that was
		// not found, hides the customer line.
		if ( customerId > 0 )
		{
			customerName = _customerIdToCustomerNameMap.get( customerId );
		}
		else
		{
			customerName = null;
		}
		if ( customerName != null )
		{
			holder._customerText.setVisibility( View.VISIBLE );
			holder._customerText.setText( customerName );
		}
		else
		{
			holder._customerText.setVisibility( View.GONE );
			holder._customerText.setText( "" );
		}

		// Captured at bind time, so the click and delete handlers act on this entry even if list
		// positions change later.
		final long timeSheetEntryLocalId = _timeSheetEntries.get( position ).LocalEntityId.get();
		holder.itemView.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick( View v )
			{
				if( _listener != null )
				{
					_listener.onTimeSheetEntryClicked( timeSheetEntryLocalId );
				}
			}
		} );
		
		// When delete is disabled no long-click handler is set here.
		if( !_disableEdit )
		{
			holder.itemView.setOnLongClickListener( new View.OnLongClickListener()
			{
				@Override
				public boolean onLongClick( View v )
				{
					// The delete reaches the listener only when the user taps yes; no just closes
					// the dialog.
					new AlertDialog.Builder( getActivity() )
							.setTitle( "Delete Time Card?" )
							.setPositiveButton( R.string.dlg_yes, new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick( DialogInterface dialog, int which )
								{
									if( _listener != null )
									{
										_listener.onTimeSheetEntryDelete( timeSheetEntryLocalId );
									}
								}
							} )
							.setNegativeButton( R.string.dlg_no, null )
							.show();
					
					// Returning true consumes the long press, so a normal click is not delivered
					// for it as well.
					return true;
				}
			} );
		}
	}
	
	/**
	 * Handlers read _listener when the event happens, not at bind time, so it can be set or
	 * replaced at any point.
	 */
	public void setListener( TimeSheetEntryListFragmentListener listener )
	{
		_listener = listener;
	}
	
	@Override
	public void reload()
	{
		// Stops change notifications while reloading; onContentViewCreated adds the listener back.
		CoreApplication.get().requestService( TimeSheetService.class ).removeChangeListener( _timeSheetChangeListener );
		super.reload();
	}
	
	@Override
	public synchronized void onDestroyView()
	{
		super.onDestroyView();
		// Unregisters so the service stops calling back into this fragment once its view is gone.
		CoreApplication.get().requestService( TimeSheetService.class ).removeChangeListener( _timeSheetChangeListener );
	}
	
	/**
	 * Holds the row's text views, found once in onCreateViewHolder and reused on each bind.
	 */
	public static class TimeSheetEntryViewHolder
			extends RecyclerView.ViewHolder
	{
		public TextView _timeFrameText;
		public TextView _timeCodeText;
		public TextView _timeTagsText;
		public TextView _notesText;
		public TextView _customerText;
		public TimeSheetEntryViewHolder( View itemView )
		{
			super( itemView );
		}
	}
	
	/**
	 * Implemented by the host to handle taps and confirmed deletes; both callbacks get the entry's
	 * local entity id.
	 */
	public interface TimeSheetEntryListFragmentListener
	{
		void onTimeSheetEntryClicked( long timeSheetEntryLocalId );
		void onTimeSheetEntryDelete( long timeSheetEntryLocalId );
	}
}
