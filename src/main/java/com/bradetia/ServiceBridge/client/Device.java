/*
 * Gives the server an identity and a description of the device. The device ID is resolved in
 * order: a build-time resource string, then the remembered ID from preferences and from a Base64
 * file, then the platform ANDROID_ID, then a random "A-" UUID. Whatever is chosen is written back
 * to both stores, so later calls find it. Device parameters are returned as a URL query fragment
 * with each value encoded.
 */
package com.bradetia.ServiceBridge.client;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.StatFs;
import android.provider.Settings;
import android.util.Base64;
import android.view.Display;
import android.view.WindowManager;

import com.bradetia.IServiceBridge.GlobalController;
import com.bradetia.IServiceBridge.IDevice;
import com.bradetia.IServiceBridge.utils.StringUtilis;
import com.bradetia.IServiceBridge.utils.URLUTF8Encoder;
import com.bradetia.ServiceBridge.R;
import com.bradetia.SysLog;
import com.bradetia.core.applciation.CoreApplication;
import com.bradetia.sb.helpers.StringHelper;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.text.DecimalFormat;
import java.util.UUID;

/**
 * Provides information about the device.
 */

public class Device implements IDevice {
private static final String IDFName = "SBIdentity.dev";

	@Override
	@SuppressLint("HardwareIds")
	public String getDeviceID(GlobalController GC) {

		// A non-empty resource value overrides everything and is returned without being stored.
		String deviceMumber = AppGlobal.getInstance().getContext("Device.getDeviceId").getString(R.string.setting_device_id);
		if (StringHelper.isNotEmpty(deviceMumber)) {
			return deviceMumber;
		}

		String deviceId = getRememberedDeviceId(GC);
		if (StringHelper.isEmptyOrWhiteSpace(deviceId)) {
			deviceId = getApi28DeviceId();
		}

		if (StringUtilis.strIsEmpty(deviceId)) {

			UUID uuid = UUID.randomUUID();
			String randomUUIDString = uuid.toString();
			if (randomUUIDString.length() > 36)
				randomUUIDString = randomUUIDString.substring(0, 36);
			// A random UUID string is 36 characters; uppercasing it and adding the prefix gives a
			// 38-character ID.
			deviceId = "A-" + randomUUIDString.toUpperCase();
		}

		GC.putPrfString("DEVICE_ID", deviceId);

		SaveIdToFile(deviceId);

		return deviceId;
	}

	/**
	 * True only when both the remembered ID and ANDROID_ID are non-empty and differ; if either is
	 * missing, no migration is reported.
	 */
	public static boolean isMigrationNeeded() {
		String API27Id = getRememberedDeviceId(GlobalController.GCPublic());
		String API28Id = getApi28DeviceId();
		if (StringHelper.isNotEmpty(API27Id) && StringHelper.isNotEmpty(API28Id)) {
			return !API27Id.equals(API28Id);
		}
		return false;
	}

	private static String getRememberedDeviceId(GlobalController GC) {
		// Preferences are checked first; the file copy is read only when the preference is empty.
		String deviceId = GC.getPrfString("DEVICE_ID", "");
		if (StringUtilis.strIsEmpty(deviceId)) {
			deviceId = GetIdFromFile();
		}
		return deviceId;
	}

	/**
	 * Clears both stores, so the next getDeviceID falls through to ANDROID_ID or a new UUID.
	 */
	public static void clearRememberedDeviceId(GlobalController GC) {
		SaveIdToFile("");
		GC.putPrfString("DEVICE_ID", "");
	}

	@SuppressLint("HardwareIds")
	public static String getApi28DeviceId() {
		String deviceId = null;
		try {
			deviceId = Settings.Secure.getString(CoreApplication.get().getContentResolver(),
					Settings.Secure.ANDROID_ID);
		} catch (Exception ignored) {
		}

		return deviceId;
	}


	@Override
	public String getDeviceParams() {
		long freeMem = -1;
		try {
			ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
			ActivityManager activityManager = (ActivityManager) AppGlobal
					.getInstance().getContext("Device.getDeviceParams").getSystemService(Context.ACTIVITY_SERVICE);
			activityManager.getMemoryInfo(mi);
			// 1048576 bytes is one MiB, so 2147483648 available bytes is reported as 2048. If
			// memory info cannot be read, freeMem stays at -1.
			freeMem = mi.availMem / 1048576L;
		} catch (Exception e) {
		}

		try {
			String screenWH = "unknown";
			try {
				Display display = ((WindowManager) AppGlobal.getInstance().getContext("Device.getDeviceParams2").getSystemService(Context.WINDOW_SERVICE))
                    .getDefaultDisplay();

				screenWH = "" + display.getHeight();
				screenWH += "x" + display.getWidth();
			} catch (Exception e) {
			}

			// Every parameter starts with "&", so the caller can append the result to an existing
			// query string.
			return "&_brand=" + URLUTF8Encoder.encode(Build.MANUFACTURER)
					+ "&_model=" + URLUTF8Encoder.encode(Build.MODEL)
					+ "&_os=" + URLUTF8Encoder.encode(Build.VERSION.RELEASE)
					+ "&_sdk=" + URLUTF8Encoder.encode(Build.VERSION.SDK)
					+ "&_mem=" + URLUTF8Encoder.encode(freeMem + "MB," + SDMemory())
					+ "&_screenWH=" + URLUTF8Encoder.encode(screenWH);
		} catch (Exception e) {
			return "&__OSERROR=" + URLUTF8Encoder.encode(e.getMessage());
		}
	}


	private static String SDMemory() {
		try {

			File file = CoreApplication.get().getExternalFilesDir(null);
			StatFs statFs = new StatFs(file.getPath());

			// Gets the available blocks
			double availableBlocks = statFs.getAvailableBlocks();

			// Gets the size of each block
			long blockSize = statFs.getBlockSize();

			// Gets the free size of external storage
			double freeMemory = (availableBlocks * blockSize);

			// Gets the number of blocks
			double totalBlocks = statFs.getBlockCount();

			// Gets the total size of external storage
			double totalMemory = (totalBlocks * blockSize);

			// The product is computed as an int; 1024^3 still fits in an int.
			double oneGB = 1024 * 1024 * 1024;
			freeMemory = freeMemory / oneGB;
			totalMemory = totalMemory / oneGB;

			DecimalFormat df = new DecimalFormat("0.00#");
			return "Storage Free:" + df.format(freeMemory) + "GB"
					+ ",Total:" + df.format(totalMemory) + "GB";
		} catch (Exception e) {
			// Exceptions and Errors each return their own fixed marker, so a failure still leaves
			// a value in the _mem parameter.
			return "?x";
		} catch (Error e) {
			return "?r";
		}
	}


	private static void SaveIdToFile(String id) {
		File file = AppGlobal.getInstance().getPictureFile(IDFName);
		if (file == null) {
			return;
		}

		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (Exception e) {
			}
		}
		// Write to file
		try {
			// Opening with append false replaces any earlier ID instead of adding to it.
			final BufferedWriter output = new BufferedWriter(new FileWriter(file, false));
			String input = Base64.encodeToString(id.getBytes(), Base64.DEFAULT);
			output.write(input);
			output.close();
		} catch (Exception e) {
		}
	}

	private static String GetIdFromFile() {
		File file = AppGlobal.getInstance().getPictureFile(IDFName);
		try {
			String id = AppController.readFileAsString(file);
			// A missing or unreadable file is logged and returns "", which callers treat as no
			// remembered ID.
			return new String(Base64.decode(id, Base64.DEFAULT));
		} catch (Exception e) {
			SysLog.print("Base64: " + e.getMessage());
			return "";
		}
	}


	@Override
	public String getPlatformName() {
		return "a";
	}
}
