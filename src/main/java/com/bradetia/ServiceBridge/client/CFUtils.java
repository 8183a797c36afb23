/*
 * Static helpers for the client UI. They format dates, money, numbers and distances for display,
 * parse dates and card-style expiry strings, compare dotted version strings, and manage focus, the
 * soft keyboard and fade animations on views. Most methods catch their own exceptions and return a
 * fallback such as an empty string, null or "0", so callers must expect these values rather than
 * an exception. The two date formatters are static and shared by every caller.
 */
package com.bradetia.ServiceBridge.client;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.bradetia.IServiceBridge.WSParam;
import com.bradetia.IServiceBridge.utils.OtherUtils;
import com.bradetia.IServiceBridge.utils.StringUtilis;
import com.bradetia.sb.helpers.StringHelper;
import com.bradetia.sb.ui.fragment.StateFragment;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

public class CFUtils {

	public static final int DENSITY_LOW = 1;
	public static final int DENSITY_MED = 2;
	public static final int DENSITY_HIGH = 3;
	public static final int DENSITY_XHIGH = 4;
	public static final int DENSITY_XXHIGH = 5;

    /**
     * Shared by every call to formatForJobDayTitle. SimpleDateFormat is not thread-safe, so calls
     * are expected to come from one thread at a time.
     */
    private static final DateFormat	format					= SimpleDateFormat.getDateTimeInstance();

    private static final DateFormat	supervisorFormat		= SimpleDateFormat.getDateTimeInstance();
	static {
		try {
			((SimpleDateFormat) format).applyPattern("EE, d MMM yyyy");
		} catch (Exception e) {
		}
		try {
			((SimpleDateFormat) supervisorFormat).applyPattern("EE, d MMM ''yy");
		} catch (Exception e) {
		}
	}

	public static String formatForJobDayTitle(Calendar date) {
		// A null date gives an empty title rather than an exception.
		if(date == null) { return ""; }
		try {
			return format.format(date.getTime());
		} catch (Exception e) {
			return "";
		}
	}
	public static String formatForSupervisorJobDayTitle(Calendar date) {
		if(date == null) { return ""; }
		try {
			return supervisorFormat.format(date.getTime());
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * No null check: a null date or format throws inside the try and yields "".
	 */
	public static String fClientDate(Calendar date, final DateFormat format) {
		try {
			return format.format(date.getTime());
		} catch (Exception e) {
			return "";
		}
	}
	public static boolean isDefault24H() {
		// Formats the current time in the default locale's short time style and looks for an AM/PM
		// marker. "3:05 PM" gives false and "15:05" gives true; a formatting failure gives "",
		// which also counts as 24-hour.
		String time = CFUtils.fClientDate(Calendar.getInstance(), DateFormat.getTimeInstance(DateFormat.SHORT));
		if (time.toUpperCase().contains("AM") || time.toUpperCase().contains("PM")) {
			return false;
		} else {
			return true;
		}
	}

	public static Date pClientDate(String date, final DateFormat format) {
		try {
			return format.parse(date);
		} catch (Exception e) {
			return null;
		}
	}
	/**
	 * Expects "month/year" and returns the last day of that month. For month 3 it sets day 1 of
	 * month index 2, adds a month to reach day 1 of the next month, then steps back one day to the
	 * 31st. The time of day stays at the current time. A missing part or a non-number gives null.
	 */
	public static Date pExpDate(String exp) {
		try {
			String splExp[] = StringUtilis.split(exp, "/");
			int year = Integer.valueOf(splExp[1]);
			int month = Integer.valueOf(splExp[0]);

			final Calendar expDate = Calendar.getInstance();
			expDate.set(Calendar.YEAR, year);
			expDate.set(Calendar.MONTH, month - 1);
			expDate.set(Calendar.DAY_OF_MONTH, 1);

			expDate.add(Calendar.MONTH, 1);
			expDate.add(Calendar.DAY_OF_MONTH, -1);
			return expDate.getTime();
		} catch (Exception e) {
			return null;
		}
	}

	public static String fClientMoney(BigDecimal currency) {
		try {
			NumberFormat formatter = NumberFormat.getCurrencyInstance(Locale.getDefault());
			// HALF_UP rounds 2.125 to 2.13 in the digits, where NumberFormat's default HALF_EVEN
			// would give 2.12.
			formatter.setRoundingMode(RoundingMode.HALF_UP);
			return formatter.format(currency);
		} catch (Exception e) {
			return "";
		}
	}

	public static String fClientMoney(Double currency) {
		// Callers with no backend get the CEO behaviour, which keeps the formatter's default
		// rounding.
		return fClientMoney(currency, StateFragment.Backend.CEO);
	}

	public static String fClientMoney(Double currency, StateFragment.Backend backend) {
		try {
			NumberFormat formatter = NumberFormat.getCurrencyInstance(Locale.getDefault());
			// Only the SB360 backend switches to HALF_UP; every other backend keeps NumberFormat's
			// default HALF_EVEN.
			if (backend == StateFragment.Backend.SB360)
				formatter.setRoundingMode(RoundingMode.HALF_UP);
			return formatter.format(currency);
		} catch (Exception e) {
			return "";
		}
	}

	public static String Dbl2Str(Double number) {
		try {
			return WSParam.FORMAT_DOUBLE.format(number);
		} catch (Exception e) {
			// Also reached for a null number, so null shows as "0".
			return "0";
		}
	}
	public static String DblRound(Double value) {
		try {
			return StringHelper.formatReal(OtherUtils.round2(value));
		} catch(Exception e) {
			// On failure the raw value is concatenated, so a null input gives the text "null".
			return value + "";
		}
	}

	/**
	 * Appends exactly numberOfCharacters spaces rather than padding to a width: padRight("ab", 3)
	 * gives "ab   ". Zero or a negative count returns the string unchanged.
	 */
	public static String padRight(String str, int numberOfCharacters) {
		for (int i = 0; i < numberOfCharacters; i++) {
			str = str + " ";
		}
		return str;
	}

	public static String padLeft(String str, int numberOfCharacters) {
		for (int i = 0; i < numberOfCharacters; i++) {
			str = " " + str;
		}
		return str;
	}

	/**
	 * Compares versions by their padded forms, so "1.10" sorts after "1.9". Each call also prints
	 * the result to standard output.
	 */
	public static int compare(String str1, String str2) {
		String s1 = normalisedVersion(str1);
		String s2 = normalisedVersion(str2);
		int cmp = s1.compareTo(s2);
		String cmpStr = cmp < 0 ? "<" : cmp > 0 ? ">" : "==";
		System.out.printf("'%s' %s '%s'%n", str1, cmpStr, str2);
		return cmp;
	}

	public static String normalisedVersion(String version) {
		return normalisedVersion(version, ".", 4);
	}

	/**
	 * The separator is split literally, so "." is not a regex wildcard. Each part is right-aligned
	 * to maxWidth with spaces: "1.10" becomes "   1  10" and "1.9" becomes "   1   9". Because a
	 * space sorts before a digit, this makes the string order match the numeric order. Parts
	 * longer than maxWidth are not cut, and then that alignment no longer holds.
	 */
	public static String normalisedVersion(String version, String sep, int maxWidth) {
		String[] split = Pattern.compile(sep, Pattern.LITERAL).split(version);
		StringBuilder sb = new StringBuilder();
		for (String s : split) {
			sb.append(String.format("%" + maxWidth + 's', s));
		}
		return sb.toString();
	}

	public static void setFocusable(View v, boolean state) {
		try {
			v.setFocusable(state);
			v.setFocusableInTouchMode(state);
		} catch (Exception ignored) { }
	}

	/**
	 * Keeps the field unfocusable until the user taps it, so it cannot take focus or raise the
	 * keyboard by itself. A tap makes it focusable, focuses it and asks for the keyboard. Losing
	 * focus makes it unfocusable again.
	 */
	public static void prepareFocusControl(EditText editText, Context context) {
		editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					setFocusable(v, false);
				}
			}
		});

		setFocusable(editText, false);

		editText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				setFocusable(view, true);
				view.requestFocus();
				try {
					((InputMethodManager) context.getSystemService(
							Context.INPUT_METHOD_SERVICE)).showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
				} catch (Exception ignored) { }
			}
		});
	}

	public static void requestFocus(View view, Context context) {
		view.requestFocus();
		try {
			((InputMethodManager) context.getSystemService(
					Context.INPUT_METHOD_SERVICE)).showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
		} catch (Exception ignored) {
		}
	}

	public static void hideKeyboard(Context context) {
		// Uses toggleSoftInput, which would show a hidden keyboard, so it runs only while
		// AppGlobal records the keyboard as visible.
		if (context != null && AppGlobal.getInstance().SoftKeyboardVisible) {
			try {
				((InputMethodManager) context.getSystemService(
						Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
			} catch (Exception ignored) { }
		}
	}

	public static String printStackTrace(Exception e) {
		try {
			StringWriter writer = new StringWriter();
			PrintWriter printWriter = new PrintWriter(writer);
			// Writes the trace into the in-memory writer so it can be returned as text.
			e.printStackTrace(printWriter);
			return writer.toString();
		} catch (Exception e2) {
			return "failed to print stack trace: " + e2.getMessage();
		}
	}

	public static String formatDistanceMeters(float distanceM) {
		// Below 1000 m the value is shown in metres; from 1 km up to 10 km it uses round2f; from
		// 10 km on it uses round2.
		if(distanceM<1000) {
			return OtherUtils.round2(distanceM) + "m";
		} else if(distanceM < 10000) {	//less than 10 km
			return OtherUtils.round2f(distanceM/1000) + "km";
		} else {	//10+km
			return OtherUtils.round2(distanceM/1000) + "km";
		}
	}
	
	public static String formatDistanceMiles(float distanceM) {
		final double distance = distanceM;
		// Converts metres to miles at 0.621371 miles per kilometre. For example, 100 m is about
		// 0.062 mi, which is below 0.1 and is shown in feet (about 328 ft). 1000 m is about 0.621
		// mi, which is shown in yards (about 1094 yd).
		float distanceMiles = (float) (distance / 1000.0 * 0.621371);
		final double miles = distanceMiles;
		if (miles < 0.1) {
			return OtherUtils.round2(miles * 5280) + "ft";
		}
		if(distanceMiles<1f) {
			return OtherUtils.round2(distanceMiles * 1760f) + "yd";
		} else if(distanceMiles < 10f) {	//less than 10 miles
			return OtherUtils.round2f(miles) + "mi";
		} else {	//10+ miles
			return OtherUtils.round(miles) + "mi";
		}
	}

	public static int GetScreenDensity(WindowManager w) {
		final DisplayMetrics metrics = new DisplayMetrics();
		w.getDefaultDisplay().getMetrics(metrics);
		// Buckets the display dpi using the platform thresholds 120, 160, 240 and 320. A 213 dpi
		// screen falls into the DENSITY_HIGH bucket; anything above 320 dpi counts as XXHIGH.
		if (metrics.densityDpi <= DisplayMetrics.DENSITY_LOW) {
			return DENSITY_LOW;
		} else if (metrics.densityDpi <= DisplayMetrics.DENSITY_MEDIUM) {
			return DENSITY_MED;
		} else if (metrics.densityDpi <= DisplayMetrics.DENSITY_HIGH) {
			return DENSITY_HIGH;
		} else if (metrics.densityDpi <= DisplayMetrics.DENSITY_XHIGH) {
			return DENSITY_XHIGH;
		}
		return DENSITY_XXHIGH;
	}

	public static void appearAnim(final View v) {
		// A view that is already visible is left alone, so it does not flash.
		if (v.getVisibility() == View.VISIBLE)
			return;

		// Let's make it invisible first
		AlphaAnimation anim1 = new AlphaAnimation(1f, 0f);
		// A fill-after 1-to-0 animation with the default zero duration holds the view transparent,
		// so setting it VISIBLE does not show it at full opacity before the fade starts.
		anim1.setFillAfter(true);
		v.startAnimation(anim1);
		v.setVisibility(View.VISIBLE);

		// Animate from 0% to 100% in 0.7sec
		AlphaAnimation anim = new AlphaAnimation(0f, 1f);
		anim.setDuration(700);

		anim.setFillAfter(true);
		v.startAnimation(anim);
	}

	public static void disappearAnim(final View v) {
		// Views already GONE return here; INVISIBLE views still run the fade and end up GONE.
		if (v.getVisibility() == View.GONE)
			return;

		// Animate from 100% to 0% in 0.5sec
		AlphaAnimation anim2 = new AlphaAnimation(1f, 0f);
		anim2.setDuration(500);
		anim2.setFillAfter(true);
		v.startAnimation(anim2);

		// The listener is attached after startAnimation but still fires, because the animation
		// runs on later frames. The view becomes GONE only when the 500 ms fade ends.
		anim2.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				v.setVisibility(View.GONE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});
	}
}
