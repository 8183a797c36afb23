/*
 * Converts between Calendar and several text forms: ISO 8601 in GMT, the "/Date(millis±hhmm)/"
 * form, plain year-month-day strings, MMYY expiry codes and log or file-name stamps. It also
 * formats durations and compares calendars by day. The padding helpers addZero and addZero2 are
 * shared by the string formatters. Some methods change the Calendar they are given:
 * formatISO8601Date switches its zone briefly and restores it, while CalDateCompare and
 * CalendarAdd leave their changes in place.
 */
package com.bradetia.IServiceBridge.utils;

import com.bradetia.SysLog;

import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;

public class DateUtils {

	public static Calendar parseISO8601Date(String dateAsISO){
		try{
			long dateTime = DateParser.parseISO(dateAsISO);
			Calendar c = Calendar.getInstance();
			c.setTime(new Date(dateTime));
			return c;
		}catch(Exception e){
			return null;
		}
	}
	
	public static String getTimeStamp(Calendar cal) {
		// Turns "yyyy-MM-ddTHH:mm:ssZ" into "yyyy-MM-dd HH:mm:ss", still in GMT.
		return formatISO8601Date(cal).replace("T", " ").replace("Z", "");
	}

	public static String formatISO8601Date(LocalDate date) {
		if (date == null)
			return "";
		Calendar cal = Calendar.getInstance();
		// Only the instant is kept; the Joda value is converted with toDate before the GMT fields
		// are read.
		cal.setTimeInMillis(date.toDate().getTime());
		return formatISO8601Date(cal, false); 
	}

	public static String formatISO8601Date(LocalDateTime date) {
		if (date == null)
			return "";
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(date.toDate().getTime());
		return formatISO8601Date(cal, false); 
	}
	
	public static String formatISO8601Date(Calendar cal) {
		return formatISO8601Date(cal, false);
	}
	
	public static String formatISO8601Date(Calendar cal, boolean asJustDate) {
		if (cal==null) {
			return "";
		}
		try{
			int year = cal.get(Calendar.YEAR);

			TimeZone timeZone = cal.getTimeZone();
			cal.setTimeZone(TimeZone.getTimeZone("GMT"));

			String yearA = ""+cal.get(Calendar.YEAR);
			String monthA = ""+(cal.get(Calendar.MONTH)+1);
			String dayA = ""+cal.get(Calendar.DAY_OF_MONTH);
			String hourA = ""+cal.get(Calendar.HOUR_OF_DAY);
			String minuteA = ""+cal.get(Calendar.MINUTE);
			String secondA = ""+cal.get(Calendar.SECOND);

			if (monthA.length() == 1) monthA = "0"+monthA;
			if (dayA.length() == 1) dayA = "0"+dayA;
			if (hourA.length() == 1) hourA = "0"+hourA;
			if (minuteA.length() == 1) minuteA = "0"+minuteA;
			if (secondA.length() == 1) secondA = "0"+secondA;
			
			cal.setTimeZone(timeZone);

			String a;
			// In just-date mode, the GMT date is used with the time forced to 00:00:00, so a local
			// time just after midnight east of GMT can still give the previous day.
			if (asJustDate){
				a = yearA+"-"+monthA+"-"+dayA+"T"+"00:00:00";
			} else {
				a = yearA+"-"+monthA+"-"+dayA+"T"+hourA+":"+minuteA+":"+secondA;
			}
			String z = "Z";
			return a+z;

		}catch(Exception ex){
			SysLog.print("DateUtils.formatISO8601Date error="+ex.getMessage(), false, true);
			return "";
		}

	}

	public static Calendar parseMSEvilDate(String dateStr) {
		return parseMSEvilDate(dateStr, 0); 
	}
	
	public static Calendar parseMSEvilDate(String dateStr, int addNSeconds) { 	
		if (StringUtilis.strIsEmptyOrWhiteSpace(dateStr)) return null;
		if (StringUtilis.strEqual(dateStr, "null")) return null;
		try {
			// "/Date(1500000000000+0200)/" loses its slashes, "Date(" and ")" to become
			// "1500000000000+0200", and the offset is cut off below; the millisecond count alone
			// defines the instant.
			String millisStr = StringUtilis.replaceAll(dateStr,  "/", "");
			millisStr = StringUtilis.replaceAll(millisStr,  "Date(", "");
			millisStr = StringUtilis.replaceAll(millisStr,  ")", "");
			// The search for "-" starts at index 1 so a leading minus on a negative millisecond
			// value is kept; a string with neither sign makes substring throw, and null is
			// returned.
			if (millisStr.indexOf("+") > -1)
				millisStr = millisStr.substring(0, millisStr.indexOf("+"));

			else
				millisStr = millisStr.substring(0, millisStr.indexOf("-", 1));

			long dateTime;
			dateTime = Long.parseLong(millisStr);
			Calendar c = Calendar.getInstance();
			c.setTime(new Date(dateTime));
			// addNSeconds is turned into milliseconds and added to the parsed instant.
			CalendarAdd(c, addNSeconds * 1000);
			return c;
		} catch (Exception e) {
			SysLog.print("## "+e.getMessage()+" | dateStr="+dateStr);
			return null;
		}
	}

	public static String formatMSEvilDate(Calendar cal) {
		if (cal == null)
			return "";
		long gmtAmt = cal.getTime().getTime();
		// Uses the zone's raw offset, its standard offset without any daylight-saving shift; for
		// example, -18000000 ms gives "-", then "05" and "00", so the result is
		// "/Date(<millis>-0500)/".
		long offsetAmt = cal.getTimeZone().getRawOffset();
		String symbol = "+";
		if (offsetAmt < 0) symbol = "-";
		// the sign is written separately, so hours and minutes use the absolute offset
		long absOffsetAmt = Math.abs(offsetAmt);
		long offsetHour = (absOffsetAmt/3600000);
		long offsetMin = (absOffsetAmt - (60*60*1000*(absOffsetAmt/3600000)))/60000;
		String offsetHourStr = (offsetHour < 10 ? "0" : "") + offsetHour;
		String offsetMinStr = (offsetMin < 10 ? "0" : "") + offsetMin;
		return "/Date(" + gmtAmt + symbol + offsetHourStr + offsetMinStr + ")/";
	}

	/**
	 * Expects "yyyy-MM-dd" made only of digits: any text after the day (such as "T00:00:00") makes
	 * parseInt throw, and null is returned. The result is local midnight of that day.
	 */
	public static Calendar parseISOJustDate(String dateAsISO) {
		try {
			String dateStr = dateAsISO;
			String[] dt = (dateStr.split("-"));

			Calendar c = Calendar.getInstance();
			// The time fields are cleared first, so the result is local midnight of the parsed
			// day.
			c.set(Calendar.HOUR_OF_DAY,0);
			c.set(Calendar.MINUTE, 0);
			c.set(Calendar.SECOND,0);
			c.set(Calendar.MILLISECOND,0);

			int year = Integer.parseInt(dt[0]);
			int month = Integer.parseInt(dt[1]);
			int day = Integer.parseInt(dt[2]);
			c.set(Calendar.YEAR, year);
			c.set(Calendar.MONTH, month - 1);
			c.set(Calendar.DAY_OF_MONTH, day);
			return c;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Moves the Calendar's instant by offset milliseconds in place; a negative offset moves it
	 * back.
	 */
	public static void CalendarAdd(Calendar c1, int offset) { //offset = ms
		Date d = c1.getTime();
		d.setTime(d.getTime() + offset);
		c1.setTime(d);
		int sec = c1.get(Calendar.SECOND); // forces the fields to be recalculated
	}

	public static boolean CalDateEquals(Calendar c1, Calendar c2) {
		if ((c1 == null) && (c2 == null)) return true;
		if ((c1 == null) || (c2 == null)) return false;
		return  (c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR)) &&
				(c1.get(Calendar.MONTH) == c2.get(Calendar.MONTH)) &&
				(c1.get(Calendar.DAY_OF_MONTH) == c2.get(Calendar.DAY_OF_MONTH));
	}

	/**
	 * Nulls sort first. Both calendars have their time fields reset to local midnight in place, so
	 * callers get back calendars changed to 00:00:00.000.
	 */
	public static int CalDateCompare(Calendar c1, Calendar c2) {
		if ((c1 == null) && (c2 == null)) return 0;
		if (c1 == null) return -1;
		if (c2 == null) return 1;
		c1.set(Calendar.HOUR_OF_DAY, 0); // compare just DAYS
		c1.set(Calendar.MINUTE, 0); // compare just DAYS
		c1.set(Calendar.SECOND, 0); // compare just DAYS
		c1.set(Calendar.MILLISECOND, 0); // compare just DAYS
		c2.set(Calendar.HOUR_OF_DAY, 0); // compare just DAYS
		c2.set(Calendar.MINUTE, 0); // compare just DAYS
		c2.set(Calendar.SECOND, 0); // compare just DAYS
		c2.set(Calendar.MILLISECOND, 0); // compare just DAYS
		return c1.compareTo(c2);
	}

	public static String getDurationFromStart(Calendar startTime, Calendar finishTime, int hoursFromPrf, boolean addDecimalPart) {
		Calendar cal1 = startTime ==null ? Calendar.getInstance() : startTime;
		Calendar cal2 = finishTime ==null ? Calendar.getInstance() : finishTime;
		// The difference is in whole seconds, and hoursFromPrf is added to it as seconds,
		// unchanged. A negative total is clamped to zero, and zero gives "".
		int dif = (int) ((cal2.getTime().getTime() - cal1.getTime().getTime()) / 1000); //sec
		int secs = dif + hoursFromPrf;

		if (secs<0)
			secs = 0;

		if (secs == 0)
			return "";

		// For example, 3725 seconds gives h=1, m=2, s=5, shown as "01:02:05"; with addDecimalPart
		// it becomes "01:02:05 (1.03)". Hours above 99 simply print more digits.
		int h = secs/3600;
		int m = ( secs - h*60*60 )/60;
		int s = (secs - h*60*60 - m*60);

		String result = "";
		result+=""+(h>9?"":"0")+h+":";
		result+=""+(m>9?"":"0")+m+":";
		result+=""+(s>9?"":"0")+s+"";
		if (addDecimalPart) {
			double decimalVal = secs / 3600.0;
			DecimalFormat decimalFormat = new DecimalFormat("0.00");
			String decimalValStr = decimalFormat.format(decimalVal);
			result+=" (" + decimalValStr + ")"; 
		}
		return result;
	}

	public static int getTimeAsInt() {
		Calendar cal = Calendar.getInstance();
		TimeZone timeZone = cal.getTimeZone();
		// Reads the GMT time and packs it as HHmmssSSS; for example, 09:05:03.007 becomes
		// "090503007" and then 90503007. The largest value, 235959999, fits in an int.
		cal.setTimeZone(TimeZone.getTimeZone("GMT"));
		String hmsms = "";
		hmsms = ""+cal.get(Calendar.HOUR_OF_DAY);
		if (hmsms.length() == 1) hmsms = "0" + hmsms;
		String mms = "" + cal.get(Calendar.MINUTE);
		if (mms.length() == 1) mms = "0" + mms;
		hmsms += mms;
		mms = "" + cal.get(Calendar.SECOND);
		if (mms.length() == 1) mms = "0" + mms;
		hmsms += mms;
		mms = "" + cal.get(Calendar.MILLISECOND);
		if (mms.length() == 1) mms = "00" + mms;
		if (mms.length() == 2) mms = "0" + mms;
		hmsms += mms;
		// The zone is restored, although this Calendar is local to the method.
		cal.setTimeZone(timeZone);
		return Integer.valueOf(hmsms);
	}

	public static String getNowDateStr() {
		Calendar cal = Calendar.getInstance();
		String yearA = ""+cal.get(Calendar.YEAR);
		String monthA = ""+(cal.get(Calendar.MONTH)+1);
		String dayA = ""+cal.get(Calendar.DAY_OF_MONTH);
		if (monthA.length() == 1) monthA = "0"+monthA;
		if (dayA.length() == 1) dayA = "0"+dayA;
		String datePattern = ".";
		// Local date with dots as separators, as "yyyy.MM.dd".
		String s = yearA+datePattern+monthA+datePattern+dayA;
		return s;
	}

	public static String Cal2Str(Calendar cal) {
		if (cal == null) return "";
		String s = cal.get(Calendar.YEAR) + "-" +
				addZero(cal.get(Calendar.MONTH)+1) + "-" +
				addZero(cal.get(Calendar.DAY_OF_MONTH)) + " " +
				addZero(cal.get(Calendar.HOUR_OF_DAY)) + ":" +
				addZero(cal.get(Calendar.MINUTE)) + ":" +
				addZero(cal.get(Calendar.SECOND)) + "." +
				addZero2(cal.get(Calendar.MILLISECOND));
		return s;
	}

	public static String Cal2Str2(Calendar cal) {

		if (cal == null) return "";
		String s = cal.get(Calendar.YEAR) + "" +
				addZero(cal.get(Calendar.MONTH)+1) + "" +
				addZero(cal.get(Calendar.DAY_OF_MONTH)) + "_" +
				addZero(cal.get(Calendar.HOUR_OF_DAY)) + "" +
				addZero(cal.get(Calendar.MINUTE)) + "" +
				addZero(cal.get(Calendar.SECOND)) + "_" +
				addZero2(cal.get(Calendar.MILLISECOND));
		return s;
	}

	public static String Cal2StrLog(Calendar cal) { // YYMMDD HH:mm:ss.sss
		if (cal == null) return "";
		// Subtracting 2000 gives a two-digit year for years 2010 to 2099. The month, day and time
		// parts are zero-padded, and milliseconds are padded to three digits.
		String s = (cal.get(Calendar.YEAR) - 2000) +
				addZero(cal.get(Calendar.MONTH)+1) +
				addZero(cal.get(Calendar.DAY_OF_MONTH)) + " " +
				addZero(cal.get(Calendar.HOUR_OF_DAY)) + ":" +
				addZero(cal.get(Calendar.MINUTE)) + ":" +
				addZero(cal.get(Calendar.SECOND)) + "." +
				addZero2(cal.get(Calendar.MILLISECOND));
		return s;
	}

	public static String Cal2StrDate(Calendar calendai) {
		if (calendai == null) return "";
		return  calendai.get(Calendar.YEAR) + "-" +
				addZero(calendai.get(Calendar.MONTH)+1) + "-" +
				addZero(calendai.get(Calendar.DAY_OF_MONTH));
	}

	public static String addZero(int i) {
		if (i < 10)
			return "0" + i;
		return "" + i;
	}

	/**
	 * Pads to three digits for milliseconds: 7 becomes "007" and 45 becomes "045".
	 */
	public static String addZero2(int i) {
		if (i < 10)
			return "00" + i;
		else if (i < 100)
			return "0" + i;
		else
			return "" + i;
	}

	/**
	 * The copy keeps only the instant, in a new Calendar with the default zone; null in gives null
	 * out.
	 */
	public static Calendar produceNewCal(Calendar orgCal) {
		if (orgCal == null) return null;
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(orgCal.getTimeInMillis());
		return c;
	}

	public static Calendar produceZeroHMS(Calendar orgCal) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(orgCal.getTimeInMillis());
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c;
	}

	/**
	 * For example, "1123" gives month 11 of 2000+23. The calendar is set to the 1st, moved one
	 * month forward and then back one day, giving November 30. The time of day stays at the
	 * current time, and bad input returns null.
	 */
	public static Calendar parseWebExpDate(String date) { // MMYY -> last day of month
		try {
			String month1 = date.substring(0, 2);
			int month = Integer.parseInt(month1);
			String year1 = date.substring(2, 4);
			final int year = Integer.parseInt(year1) + 2000;
			Calendar cal = Calendar.getInstance();
			cal.set(Calendar.YEAR, year);
			cal.set(Calendar.MONTH, month - 1);
			cal.set(Calendar.DAY_OF_MONTH, 1);
			cal.add(Calendar.MONTH, +1);
			cal.add(Calendar.DAY_OF_MONTH, -1);
			return cal;
		} catch (Exception e) {
			return null;
		}
	}

}
