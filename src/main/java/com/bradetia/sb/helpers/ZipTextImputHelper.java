/*
 * Configures an EditText for entering postal codes by country kind. US codes get a phone-style
 * keyboard and a filter that allows digits and one dash, AU codes get a number keyboard, and any
 * other kind gets a text keyboard. Every kind then gets a length limit that depends on the
 * backend. New filters are placed ahead of those already on the view, so the existing filters
 * still run after them.
 */
package com.bradetia.sb.helpers;

import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.widget.EditText;

import com.bradetia.IServiceBridge.GlobalController;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class ZipTextImputHelper {
    public static final byte US = 0;
    public static final byte AU = 1;
    public static final byte OTHER = 2;

    /**
     * With source-only retention, this annotation marks byte parameters as zip kinds for tools and
     * has no effect at runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface ZipType {

    }


    /**
     * Any value other than US or AU falls into the text branch.
     */
    public static void applyInput(EditText editText, @ZipType byte mZipType, GlobalController GC) {

        if (mZipType == US) {
            editText.setInputType(InputType.TYPE_CLASS_PHONE |
                    InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS |
                    InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

            InputFilter[] digitOnlyFilter = editText.getFilters();
            InputFilter[] newFilterArray = new InputFilter[digitOnlyFilter.length + 1];
            System.arraycopy(digitOnlyFilter, 0, newFilterArray, 1, digitOnlyFilter.length);

            // Digits only, plus a single '-' if none is present yet
            newFilterArray[0] = new InputFilter() {
                @Override
                public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                    // Returning null tells Android to accept the change as it is, which lets
                    // deletions through.
                    if (source == null || source.length() == 0) {
                        return null;
                    }

                    // A dash is allowed only when the current text has none. Typing 1, 2, -, 3
                    // into an empty field keeps all four characters, but a second dash typed after
                    // "12-3" is dropped.
                    boolean allow = !dest.toString().contains("-");
                    StringBuilder filteredStringBuilder = new StringBuilder();

                    for (int i = 0; i < source.length(); i++) {
                        char currentChar = source.charAt(i);

                        boolean isDigitAllowed = currentChar >= '0' && currentChar <= '9';
                        if (isDigitAllowed || allow && currentChar == '-') {
                            filteredStringBuilder.append(currentChar);
                        }
                    }

                    return filteredStringBuilder;
                }

            };

            editText.setFilters(newFilterArray);
        } else if (mZipType == AU) {
            editText.setInputType((InputType.TYPE_CLASS_NUMBER |
                    InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS |
                    InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS));
        } else {
            editText.setInputType((InputType.TYPE_CLASS_TEXT |
                    InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS |
                    InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS));
        }



        InputFilter[] filters = editText.getFilters();
        InputFilter[] newFilters = new InputFilter[filters.length + 1];
        System.arraycopy(filters, 0, newFilters, 1, filters.length);
        // The limit is 100 characters on the SB360 backend and 20 otherwise; it sits ahead of
        // every other filter.
        newFilters[0] = new InputFilter.LengthFilter(GC.IsBackendSB360() ? 100 : 20);
        editText.setFilters(newFilters);
    }
}
