/*
 * Stores one app-wide tax model choice, US or GLOBAL, in a private preferences file opened by
 * setup(). setup() has to run before either accessor, since the preferences field stays unset
 * until then.
 */
package com.bradetia.ServiceBridge.devicesetting;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;

import com.bradetia.core.applciation.CoreApplication;
import com.bradetia.core.applciation.Service;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class DeviceSettingService implements Service
{
	public static final int US = 0;
	public static final int GLOBAL = 1;

	private static final String PREFERENCE_IS_TAX_MODEL_TYPE_GLOBAL = "PREFERENCE_IS_TAX_MODEL_TYPE_GLOBAL";

	@NonNull
	private SharedPreferences _sharedPreferences;

	@Override
	public void setup()
	{
		this._sharedPreferences = CoreApplication.get().getSharedPreferences("DeviceSettingService", Context.MODE_PRIVATE);
	}

	@Retention(RetentionPolicy.SOURCE)
	@IntDef({US, GLOBAL})
	public @interface TaxModelType
	{
	}

	@TaxModelType
	public int getTaxModelType()
	{
		// The choice is kept as one boolean: an absent or false value reads as US, and true reads
		// as GLOBAL.
		return _sharedPreferences.getBoolean(PREFERENCE_IS_TAX_MODEL_TYPE_GLOBAL, false)
			? GLOBAL
			: US;
	}

	public void setTaxModelType(@TaxModelType int taxModelType)
	{
		final SharedPreferences.Editor editor = _sharedPreferences.edit();
		// Choosing US removes the key rather than writing false, so reads fall back to US. Any
		// value other than US is stored as GLOBAL.
		if(taxModelType == US)
		{
			editor.remove(PREFERENCE_IS_TAX_MODEL_TYPE_GLOBAL);
		}
		else
		{
			editor.putBoolean(PREFERENCE_IS_TAX_MODEL_TYPE_GLOBAL, true);
		}
		editor.apply();
	}
}
