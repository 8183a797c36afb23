/*
 * Wraps the platform date picker so a listener receives a Joda LocalDate, and only when the
 * positive button is pressed. The picked date lives in the listener's _changedDate: seeded with
 * the initial date, updated by the picker callback, and read in onClick, so confirming without a
 * change reports the initial date.
 */
package com.bradetia.core.ui;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.DatePicker;

import org.joda.time.LocalDate;

public class CoreDatePickerDialog extends DatePickerDialog
{
	private CoreDatePickerDialogListener _listener;

	public CoreDatePickerDialog( Context context, CoreDatePickerDialogListener listener, LocalDate date )
	{
		super( context, new OnDateSetListener()
		{
			@Override
			public void onDateSet( DatePicker view, int year, int monthOfYear, int dayOfMonth )
			{
				// The picker counts months from 0 and Joda from 1, so month 3 is passed in as 2,
				// reported back as 2, and becomes 3 again here.
				listener._changedDate = new LocalDate( year, monthOfYear + 1, dayOfMonth );
			}
		}, date.getYear(), date.getMonthOfYear() - 1, date.getDayOfMonth() );

		_listener = listener;
		_listener._changedDate = date;
	}

	@Override
	public void onClick( DialogInterface dialog, int which )
	{
		super.onClick( dialog, which );
		if ( which == BUTTON_POSITIVE )
		{
			_listener.onDateSet( _listener._changedDate );
		}
	}

	public void setRange( LocalDate minDate,
	                      LocalDate maxDate )
	{
		if ( minDate != null )
		{
			getDatePicker().setMinDate( minDate.toDate().getTime() );
		}
		if ( maxDate != null )
		{
			getDatePicker().setMaxDate( maxDate.toDate().getTime() );
		}
	}

	public static abstract class CoreDatePickerDialogListener
	{
		private LocalDate _changedDate;

		public abstract void onDateSet( LocalDate localDate );

	}
}
