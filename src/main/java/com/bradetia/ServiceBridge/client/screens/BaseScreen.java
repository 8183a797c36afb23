package com.bradetia.ServiceBridge.client.screens;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewTreeObserver;

import com.bradetia.IServiceBridge.IHandlers;
import com.bradetia.IServiceBridge.utils.StringUtilis;
import com.bradetia.ServiceBridge.R;
import com.bradetia.ServiceBridge.client.AppGlobal;
import com.bradetia.SysLog;

/**
 * Base of the app's screens. While a screen is in front it follows the connectivity broadcasts,
 * and it passes online and sync changes to the handler its fragment installs in myISHandler.
 * On pause it records its class name, which GC.wasLastScreenOnPause compares.
 */
public class BaseScreen extends AppCompatActivity {

	/**
	 * Set by the hosted fragment (typically in onCreateView) to refresh its offline and sync
	 * banners. Called on the main thread.
	 */
	public IHandlers.InternetStatusHandler myISHandler;

	/**
	 * Registered with the controller while the screen is in front. It forwards to whatever
	 * myISHandler holds at the time, so a handler a fragment installs later is reached too.
	 */
	private final IHandlers.InternetStatusHandler _isHandlerForwarder = new IHandlers.InternetStatusHandler() {
		@Override
		public void onChange() {
			if (myISHandler != null) {
				myISHandler.onChange();
			}
		}
	};

	private ViewTreeObserver.OnGlobalLayoutListener _keyboardLayoutListener;
	private View _keyboardContainer;
	private boolean _keyboardShown = false;

	/**
	 * Maps each connectivity broadcast onto the controller's online flag, then lets the screen's
	 * handler redraw.
	 */
	BroadcastReceiver bcR = new BroadcastReceiver() {
		@Override
		public void onReceive(Context paramContext, Intent paramIntent) {
			ConnectivityManager cm = (ConnectivityManager) AppGlobal.getInstance().getContext("BaseScreen.onReceive").getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
			final boolean isConnected = activeNetwork != null && activeNetwork.isAvailable();
			AppGlobal.getInstance().GC.setOnline(isConnected, false);
			// setOnline notifies the handler only when coming online; going offline is shown here.
			_isHandlerForwarder.onChange();
		}
	};

	@Override
	public void onResume() {
		super.onResume();
		try {
			// The sticky broadcast is delivered at once, so the online flag is fresh on every
			// resume. Exceptions are swallowed so a repeated register does not crash.
			registerReceiver(bcR, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		} catch (Exception e) {
		}
		// Sync progress and API errors reach the handler through the controller.
		AppGlobal.getInstance().GC.setInternetStatusHandler(_isHandlerForwarder);
	}

	@Override
	public void onPause() {
		try {
			unregisterReceiver(bcR);
		} catch (Exception e) {
		}
		// The next screen installs its own handler in its onResume, which runs after this.
		AppGlobal.getInstance().GC.setInternetStatusHandler(null);
		AppGlobal.getInstance().GC.setLastScreenOnPause(StringUtilis.getClassName(this.getClass()));
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		if (_keyboardContainer != null && _keyboardLayoutListener != null) {
			_keyboardContainer.getViewTreeObserver().removeGlobalOnLayoutListener(_keyboardLayoutListener);
		}
		super.onDestroy();
	}

	/**
	 * Watches the given container for the soft keyboard opening and closing (the window's visible
	 * part shrinking by more than a quarter of the screen), and reports each change to
	 * AppGlobal.showHideDetailsTabs, which keeps AppGlobal.SoftKeyboardVisible up to date. Needs
	 * the activity's soft input mode to be adjustResize. Call after setContentView.
	 */
	protected void registerKeyboardVisibilityHandler(int containerViewId) {
		final View container = findViewById(containerViewId);
		if (container == null) {
			SysLog.print("BaseScreen.registerKeyboardVisibilityHandler: no view " + containerViewId);
			return;
		}
		if (_keyboardContainer != null && _keyboardLayoutListener != null) {
			_keyboardContainer.getViewTreeObserver().removeGlobalOnLayoutListener(_keyboardLayoutListener);
		}
		_keyboardContainer = container;
		_keyboardLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				Rect visible = new Rect();
				container.getWindowVisibleDisplayFrame(visible);
				int screenHeight = container.getRootView().getHeight();
				if (screenHeight <= 0) {
					return;
				}
				boolean shown = screenHeight - visible.bottom > screenHeight / 4;
				if (shown != _keyboardShown) {
					_keyboardShown = shown;
					AppGlobal.getInstance().showHideDetailsTabs(shown);
				}
			}
		};
		container.getViewTreeObserver().addOnGlobalLayoutListener(_keyboardLayoutListener);
	}

	/**
	 * Shows one step of the help guide as a dialog with an OK button. The listener (may be null)
	 * runs on OK; the dialog cannot be cancelled otherwise, so the step only advances there. Does
	 * nothing without a context, e.g. for a fragment that is no longer attached.
	 */
	public static void showHelpGuideMessage(Context context, String message, DialogInterface.OnClickListener onOk) {
		if (context == null) {
			return;
		}
		new AlertDialog.Builder(context)
				.setTitle(R.string.help_guide_dialog_title)
				.setMessage(message)
				.setCancelable(false)
				.setPositiveButton(R.string.dlg_ok, onOk)
				.show();
	}
}
