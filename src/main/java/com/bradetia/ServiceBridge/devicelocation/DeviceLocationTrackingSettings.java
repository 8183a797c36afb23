/*
 * Holds one device location tracking schedule in final fields: an interval in minutes, a daily
 * start and end time, and seven per-day flags. Instances come from createDefault, createWith or
 * the two extract methods. They go back out through putToIntent, as one nested Bundle extra, or
 * through putToSettings, as flat preference keys with the day flags split into seven keys.
 * isWithinTrackingWindow decides whether a local time falls inside the schedule, including windows
 * that wrap past midnight, and getNextWindowStartMillisFrom gives the next start instant.
 * extractFromIntent needs the extra that hasSettings(Intent) tests for, because without it the
 * Bundle it reads is null.
 */
package com.bradetia.ServiceBridge.devicelocation;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.annotation.NonNull;

import java.util.Arrays;

import org.jetbrains.annotations.NotNull;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.LocalTime;

class DeviceLocationTrackingSettings
{
	/**
	 * Each key is prefixed with the class's package and name. The EXTRA_ constant names the single
	 * Intent extra. The KEY_ constants name entries inside that Bundle and are reused as
	 * SharedPreferences keys, except KEY_DAYS_OF_WEEK, which in preferences only serves as the
	 * prefix of seven per-day keys.
	 */
	private static final String EXTRA_DEVICE_LOCATION_TRACKING_SETTINGS = "com.bradetia.ServiceBridge.devicelocation" +
		".DeviceLocationTrackingSettings.EXTRA_DEVICE_LOCATION_TRACKING_SETTINGS";
	private static final String KEY_INTERVAL_MINUTES = "com.bradetia.ServiceBridge.devicelocation" +
		".DeviceLocationTrackingSettings.KEY_INTERVAL_MINUTES";
	private static final String KEY_START_HOUR = "com.bradetia.ServiceBridge.devicelocation" +
		".DeviceLocationTrackingSettings.KEY_START_HOUR";
	private static final String KEY_START_MINUTE = "com.bradetia.ServiceBridge.devicelocation" +
		".DeviceLocationTrackingSettings.KEY_START_MINUTE";
	private static final String KEY_END_HOUR = "com.bradetia.ServiceBridge.devicelocation" +
		".DeviceLocationTrackingSettings.KEY_END_HOUR";
	private static final String KEY_END_MINUTE = "com.bradetia.ServiceBridge.devicelocation" +
		".DeviceLocationTrackingSettings.KEY_END_MINUTE";
	private static final String KEY_DAYS_OF_WEEK = "com.bradetia.ServiceBridge.devicelocation" +
		".DeviceLocationTrackingSettings.KEY_DAYS_OF_WEEK";

	/**
	 * A value of zero or less turns tracking off through isTrackingEnabled.
	 */
	private final int _intervalMinutes;
	private final int _startHour;
	private final int _startMinute;
	private final int _endHour;
	private final int _endMinute;
	/**
	 * Index 0 is Monday through index 6 Sunday, matching Joda getDayOfWeek() minus one.
	 * putToSettings and isWithinTrackingWindow index up to 6, so the array needs seven entries.
	 * The array passed to the constructor is stored as given.
	 */
	private final boolean[] _daysOfWeek;

	private DeviceLocationTrackingSettings(final int intervalMinutes,
										   final int startHour,
										   final int startMinute,
										   final int endHour,
										   final int endMinute,
										   @NonNull final boolean[] daysOfWeek)
	{
		this._intervalMinutes = intervalMinutes;
		this._daysOfWeek = daysOfWeek;

		// Only an hour above 23 is clamped, and then the minute is forced to 59 as well, so
		// startHour 24 with minute 30 becomes 23:59. Negative hours and any minute value pass
		// through unchanged.
		if (startHour > 23)
		{
			this._startHour = 23;
			this._startMinute = 59;
		}
		else
		{
			this._startHour = startHour;
			this._startMinute = startMinute;
		}

		if(endHour > 23)
		{
			this._endHour = 23;
			this._endMinute = 59;
		}
		else
		{
			this._endHour = endHour;
			this._endMinute = endMinute;
		}
	}

	static DeviceLocationTrackingSettings createDefault()
	{
		// Interval 0 makes isTrackingEnabled false, so the window check always fails; all seven
		// day flags start false.
		return new DeviceLocationTrackingSettings(0, 0, 0, 0, 0, new boolean[7]);
	}

	static DeviceLocationTrackingSettings createWith(final int intervalMinutes,
													 final int startHour,
													 final int startMinute,
													 final int endHour,
													 final int endMinute,
													 @NonNull final boolean[] daysOfWeek)
	{
		return new DeviceLocationTrackingSettings(intervalMinutes, startHour, startMinute, endHour, endMinute, daysOfWeek);
	}

	@NonNull
	static DeviceLocationTrackingSettings extractFromIntent(@NonNull final Intent intent)
	{
		// getBundleExtra yields null when the extra is absent, so this requires
		// hasSettings(intent) to be true. Keys missing from the Bundle read as 0, and the day
		// array reads as null.
		final Bundle bundle = intent.getBundleExtra(EXTRA_DEVICE_LOCATION_TRACKING_SETTINGS);
		return createWith(
			bundle.getInt(KEY_INTERVAL_MINUTES),
			bundle.getInt(KEY_START_HOUR),
			bundle.getInt(KEY_START_MINUTE),
			bundle.getInt(KEY_END_HOUR),
			bundle.getInt(KEY_END_MINUTE),
			bundle.getBooleanArray(KEY_DAYS_OF_WEEK));
	}

	static boolean hasSettings(final Intent intent)
	{
		return intent != null && intent.hasExtra(EXTRA_DEVICE_LOCATION_TRACKING_SETTINGS);
	}

	@NonNull
	static DeviceLocationTrackingSettings extractFromPreferences(@NonNull final SharedPreferences sharedPreferences)
	{
		// Each day is read from its own suffixed key and defaults to false. The other fields
		// default to 0 when absent, which leaves tracking disabled.
		final boolean[] daysOfWeek = new boolean[7];
		for (int i = 0; i < 7; ++i)
			daysOfWeek[i] = sharedPreferences.getBoolean(postfixWeekOfWeekKey(i), false);

		return createWith(
			sharedPreferences.getInt(KEY_INTERVAL_MINUTES, 0),
			sharedPreferences.getInt(KEY_START_HOUR, 0),
			sharedPreferences.getInt(KEY_START_MINUTE, 0),
			sharedPreferences.getInt(KEY_END_HOUR, 0),
			sharedPreferences.getInt(KEY_END_MINUTE, 0),
			daysOfWeek);
	}

	static boolean hasSettings(SharedPreferences sharedPreferences)
	{
		// Presence is judged by the interval key alone, since putToSettings writes it in the same
		// edit as every other key.
		return sharedPreferences != null && sharedPreferences.contains(KEY_INTERVAL_MINUTES);
	}

	private static String postfixWeekOfWeekKey(final int i)
	{
		return KEY_DAYS_OF_WEEK + "_" + i;
	}

	void putToIntent(final Intent intent)
	{
		final Bundle bundle = new Bundle();
		bundle.putInt(KEY_INTERVAL_MINUTES, this._intervalMinutes);
		bundle.putInt(KEY_START_HOUR, this._startHour);
		bundle.putInt(KEY_START_MINUTE, this._startMinute);
		bundle.putInt(KEY_END_HOUR, this._endHour);
		bundle.putInt(KEY_END_MINUTE, this._endMinute);
		bundle.putBooleanArray(KEY_DAYS_OF_WEEK, this._daysOfWeek);

		// The whole schedule travels as one nested Bundle under a single extra, so
		// hasSettings(Intent) only tests that one name.
		intent.putExtra(EXTRA_DEVICE_LOCATION_TRACKING_SETTINGS, bundle);
	}

	void putToSettings(@NonNull SharedPreferences sharedPreferences)
	{
		final SharedPreferences.Editor edit = sharedPreferences.edit();
		edit
			.putInt(KEY_INTERVAL_MINUTES, this._intervalMinutes)
			.putInt(KEY_START_HOUR, this._startHour)
			.putInt(KEY_START_MINUTE, this._startMinute)
			.putInt(KEY_END_HOUR, this._endHour)
			.putInt(KEY_END_MINUTE, this._endMinute);
		for(int i = 0 ; i < 7 ; ++i)
		{
			edit.putBoolean(postfixWeekOfWeekKey(i), this._daysOfWeek[i]);
		}
		// All twelve keys (five ints and seven day flags) go out in this single edit. apply()
		// updates the in-memory preferences at once and writes to disk in the background.
		edit.apply();
	}

	boolean sameAs(DeviceLocationTrackingSettings other)
	{
		// Arrays.equals compares the day flags element by element, so instances built from
		// separate arrays with equal values count as the same.
		return other != null
			&& this._intervalMinutes == other._intervalMinutes
			&& this._startHour == other._startHour
			&& this._startMinute == other._startMinute
			&& this._endHour == other._endHour
			&& this._endMinute == other._endMinute
			&& Arrays.equals(this._daysOfWeek, other._daysOfWeek);
	}

	boolean isTrackingEnabled()
	{
		return this._intervalMinutes > 0;
	}

	int getIntervalMinutes()
	{
		return this._intervalMinutes;
	}

	boolean isWithinTrackingWindow(@NonNull final LocalDateTime now)
	{
		if (!this.isTrackingEnabled())
			return false;

		// Times are compared as minutes since midnight, so 22:30 becomes 1350. The end minute is
		// exclusive. When start equals end, the first branch can never be true, so that window is
		// always closed.
		final int currentMinuteOfDay = now.getHourOfDay() * 60 + now.getMinuteOfHour();
		final int startMinuteOfDay = _startHour * 60 + _startMinute;
		final int endMinuteOfDay = _endHour * 60 + _endMinute;
		
		// Case when interval does not overlap day boundaries. e.g. start at 06:00 and ends at 22:00
		if(startMinuteOfDay <= endMinuteOfDay)
		{
			return this._daysOfWeek[now.getDayOfWeek() - 1] // And corresponding day of week is set 
				&& currentMinuteOfDay >= startMinuteOfDay // And current time is after or equal to start time 
				&& currentMinuteOfDay < endMinuteOfDay; // And current time is before end time
		}
		else // Case when interval overlaps day boundaries. e.g. start at 22:00 and ends at 06:00
		{
			// If now after or equal to start
			if(currentMinuteOfDay >= startMinuteOfDay)
				// Use current day of week
				return this._daysOfWeek[now.getDayOfWeek() - 1];
			// If now is before end
			else if(currentMinuteOfDay < endMinuteOfDay)
			{
				// Use previous day of week
				// JODA time considers Monday as 1 ... Sunday as 7
				final int dayOfWeek = now.getDayOfWeek() > 1 ? now.getDayOfWeek() - 2 : 6;

				// Example for a 22:00 to 06:00 window: at Monday 01:00 getDayOfWeek is 1, so index
				// 6 (Sunday's flag) decides; at Tuesday 01:00 index 0 (Monday) decides.
				return this._daysOfWeek[dayOfWeek];
			}
			// If now before start and after end
			else
			{
				// No window at the moment
				return false;
			}
		}
	}

	long getNextWindowStartMillisFrom(@NonNull final LocalDateTime now)
	{
		final LocalTime nowTime = now.toLocalTime();
		final LocalTime startTime = LocalTime.MIDNIGHT.withHourOfDay(_startHour).withMinuteOfHour(_startMinute);
		// Neither the day flags nor the interval are consulted. A now equal to the start counts as
		// already past. With a 06:00 start, now 06:00 or 08:00 both give tomorrow 06:00, while now
		// 05:59 gives today 06:00.
		final boolean isNowAfterStartTime = nowTime.compareTo(startTime) >= 0;
		final LocalDate nowDate = now.toLocalDate();

		final LocalDateTime startMinuteOfDay = nowDate.toLocalDateTime(LocalTime.MIDNIGHT)
			.withHourOfDay(_startHour)
			.withMinuteOfHour(_startMinute);
		// If start time before now, increase to next day. i.e. start time after now
		final LocalDateTime nextWindowStart = isNowAfterStartTime ? startMinuteOfDay.plusDays(1) : startMinuteOfDay;
		// Joda's toDate reads the local date-time in the JVM default time zone to produce epoch
		// milliseconds.
		return nextWindowStart
			.toDate()
			.getTime();
	}

	/**
	@return Start time of day interval for displaying
	 */
	@NotNull
	public LocalTime getTrackingIntervalStart()
	{
		return new LocalTime(this._startHour, this._startMinute);
	}

	/**
	 * @return End time of day interval for displaying
	 */
	@NotNull
	public LocalTime getTrackingIntervalEnd()
	{
		return new LocalTime(this._endHour, this._endMinute);
	}
}
