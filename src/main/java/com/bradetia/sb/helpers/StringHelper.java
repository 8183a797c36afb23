package com.bradetia.sb.helpers;

import android.util.Patterns;

import com.bradetia.IServiceBridge.utils.StringUtilis;
import com.bradetia.ServiceBridge.client.CFUtils;
import com.bradetia.sb.ui.fragment.StateFragment;
import com.google.android.gms.maps.model.LatLng;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;

/**
 * Checks and formatting of text shown to the user or sent to the backend.
 */
public class StringHelper {

    /**
     * North American numbering plan locales; their phones get the "(###) ###-####" mask.
     */
    private static final String[] NANP_LOCALES = {"en_us", "es_us", "en_ca", "fr_ca"};

    public static boolean isEmptyOrWhiteSpace(String s) {
        return StringUtilis.strIsEmptyOrWhiteSpace(s);
    }

    /**
     * True for any text of length 1 or more, whitespace included.
     */
    public static boolean isNotEmpty(String s) {
        return !StringUtilis.strIsEmpty(s);
    }

    /**
     * One e-mail address, surrounding spaces ignored. Both backends take the same form.
     */
    public static boolean isEmailAddress(String email, StateFragment.Backend backend) {
        if (isEmptyOrWhiteSpace(email)) return false;
        return Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches();
    }

    /**
     * Money in the device's currency format, e.g. "$1,234.50". Null gives "".
     */
    public static String formatCurrency(BigDecimal value) {
        return CFUtils.fClientMoney(value);
    }

    public static String formatCurrency(Double value) {
        return CFUtils.fClientMoney(value);
    }

    /**
     * Plain text for a price field that is parsed back with new BigDecimal(text): at least two
     * decimals, no grouping, "." as separator. 12 gives "12.00", 3.1415 gives "3.1415". Null gives
     * "".
     */
    public static String formatCurrencyEdit(BigDecimal value) {
        if (value == null) return "";
        int scale = Math.max(2, value.stripTrailingZeros().scale());
        return value.setScale(scale, RoundingMode.HALF_UP).toPlainString();
    }

    /**
     * A quantity for display in the device's number format, up to four decimals: 1.5000 gives
     * "1.5". Null gives "".
     */
    public static String formatQuantity(BigDecimal value) {
        if (value == null) return "";
        NumberFormat format = NumberFormat.getNumberInstance(Locale.getDefault());
        format.setMaximumFractionDigits(4);
        format.setRoundingMode(RoundingMode.HALF_UP);
        return format.format(value);
    }

    /**
     * Plain text for a quantity field that is parsed back with new BigDecimal(text): trailing zeros
     * dropped, no grouping. 2.500 gives "2.5", 3.000 gives "3". Null gives "".
     */
    public static String formatQuantityEdit(BigDecimal value) {
        if (value == null) return "";
        if (value.signum() == 0) return "0";
        return value.stripTrailingZeros().toPlainString();
    }

    /**
     * A plain number with "." as separator and up to four decimals, also used in request
     * parameters: 8.875 gives "8.875", 12.5 gives "12.5", 10000000.0 gives "10000000".
     */
    public static String formatReal(double value) {
        DecimalFormat format = new DecimalFormat("0.####", DecimalFormatSymbols.getInstance(Locale.US));
        format.setRoundingMode(RoundingMode.HALF_UP);
        return format.format(value);
    }

    /**
     * Null gives "".
     */
    public static String formatReal(Double value) {
        return value == null ? "" : formatReal(value.doubleValue());
    }

    /**
     * "latitude, longitude" with six decimals, e.g. "40.712776, -74.005974". Null gives "".
     */
    public static String formatCoordinates(LatLng latLng) {
        if (latLng == null) return "";
        return String.format(Locale.US, "%.6f, %.6f", latLng.latitude, latLng.longitude);
    }

    /**
     * Every character but the last four becomes "*": "4111111111111234" gives
     * "************1234". Null gives "".
     */
    public static String maskCreditCardNumber(String cardNumber) {
        if (cardNumber == null) return "";
        String number = cardNumber.trim();
        if (number.length() <= 4) return number;
        StringBuilder masked = new StringBuilder();
        for (int i = 0; i < number.length() - 4; i++) {
            masked.append('*');
        }
        return masked.append(number.substring(number.length() - 4)).toString();
    }

    /**
     * The MaskedEditText mask ("#" = one digit) for phones in the given locale, such as "en_US".
     */
    public static String getContactEditMaskForLocale(String locale) {
        if (isNanpLocale(locale)) {
            return "(###) ###-####";
        }
        // Up to 15 digits, the longest international number.
        return "###############";
    }

    /**
     * Strips what the phone mask adds (brackets, spaces, dashes and the "_" fill of unfilled
     * places), keeping the digits: "(555) 123-4567" gives "5551234567" and an untouched mask gives
     * "". Outside North America a leading "+" is kept.
     */
    public static String normalizePhone(String phone, String locale) {
        if (phone == null) return "";
        StringBuilder digits = new StringBuilder();
        String trimmed = phone.trim();
        if (!isNanpLocale(locale) && trimmed.startsWith("+")) {
            digits.append('+');
        }
        for (int i = 0; i < trimmed.length(); i++) {
            char c = trimmed.charAt(i);
            if (c >= '0' && c <= '9') {
                digits.append(c);
            }
        }
        return digits.length() == 1 && digits.charAt(0) == '+' ? "" : digits.toString();
    }

    private static boolean isNanpLocale(String locale) {
        if (locale == null) return false;
        String lower = locale.toLowerCase(Locale.US);
        for (String nanp : NANP_LOCALES) {
            if (lower.startsWith(nanp)) return true;
        }
        return false;
    }
}
