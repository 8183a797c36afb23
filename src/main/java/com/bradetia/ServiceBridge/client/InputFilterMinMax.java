/*
 * A text input filter that accepts an edit only if the resulting field text parses as a double
 * within [min, max]; otherwise the edit is dropped.
 */
package com.bradetia.ServiceBridge.client;

import android.text.InputFilter;
import android.text.Spanned;

public class InputFilterMinMax implements InputFilter {
	private double min, max;

	public InputFilterMinMax(double min, double max) {
		this.min = min;
		this.max = max;
	}

	public InputFilterMinMax(String min, String max) {
		this.min = Double.parseDouble(min);
		this.max = Double.parseDouble(max);
	}

	@Override
	public CharSequence filter(CharSequence source, int start, int end,
			Spanned dest, int dstart, int dend) {
		try {
			// Builds the text as it would look after the edit by splicing source into dest between
			// dstart and dend.
			String newVal = dest.toString().substring(0, dstart)
					+ source.toString() + dest.toString().substring(dend);
			double input = Double.parseDouble(newVal);
			if (isInRange(min, max, input))
				return null;
		} catch (NumberFormatException ignored) {
		}
		// Returning "" discards the edit. This includes partial text such as "-" or an empty
		// field, which fail to parse.
		return "";
	}

	/**
	 * Accepts the bounds in either order, so (10, 1) checks the same inclusive range as (1, 10).
	 */
	private boolean isInRange(double a, double b, double c) {
		return b > a ? c >= a && c <= b : c >= b && c <= a;
	}
}
