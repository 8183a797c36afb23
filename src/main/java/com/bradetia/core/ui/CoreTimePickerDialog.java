/*
 * Wraps the platform time picker so a listener gets the hour and minute only when the positive
 * button is pressed. The values are kept in the listener's package-private fields: seeded from the
 * constructor, overwritten by the picker callback, and read in onClick, so confirming unchanged
 * input reports the initial time.
 */
package com.bradetia.core.ui;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.format.DateFormat;
import android.widget.TimePicker;

public class CoreTimePickerDialog extends TimePickerDialog
{
	private CoreOnTimeSetListener _listener;

	public CoreTimePickerDialog( Context context, CoreOnTimeSetListener listener, int hourOfDay, int minute )
	{
		// Follows the device's 12/24-hour setting for the clock display.
		this( context, listener, hourOfDay, minute, DateFormat.is24HourFormat( context ) );
	}

	public CoreTimePickerDialog( Context context, CoreOnTimeSetListener listener, int hourOfDay, int minute, boolean is24HourView )
	{
		super( context, new OnTimeSetListener()
		{
			@Override
			public void onTimeSet( TimePicker view, int hourOfDay, int minute )
			{
				listener._changedHourOfDay = hourOfDay;
				listener._changedMinute = minute;
			}
		}, hourOfDay, minute, is24HourView );

		_listener = listener;
		_listener._changedHourOfDay = hourOfDay;
		_listener._changedMinute = minute;
	}

	public void setNeutralButton( String text, final Runnable onClick )
	{
		// Pressing this button runs only the Runnable; no time is reported to the listener.
		setButton( BUTTON_NEUTRAL, text, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick( DialogInterface dialog, int which )
			{
				onClick.run();
			}
		} );
	}

	@Override
	public void onClick( DialogInterface dialog, int which )
	{
		super.onClick( dialog, which );
		if ( which == BUTTON_POSITIVE )
		{
			_listener.onTimeSet( _listener._changedHourOfDay, _listener._changedMinute );
		}
	}

	public static abstract class CoreOnTimeSetListener
	{
		int _changedHourOfDay;
		int _changedMinute;

		public abstract void onTimeSet( int hourOfDay, int minute );
	}
}
