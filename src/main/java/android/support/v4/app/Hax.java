package android.support.v4.app;

import android.os.Bundle;

/**
 * Lives in the support library's package to reach the bundle inside Fragment.SavedState, which the
 * library keeps package-private.
 */
public class Hax {

	/**
	 * A copy of the saved state whose bundle loads classes with the app's class loader, so that
	 * the app's Parcelables in it can be read after the state went through a Parcel. Null gives
	 * null.
	 */
	public static Fragment.SavedState HaxSavedState(Fragment.SavedState savedState) {
		if (savedState == null) {
			return null;
		}
		Bundle state = savedState.mState;
		if (state != null) {
			state.setClassLoader(Hax.class.getClassLoader());
		}
		return new Fragment.SavedState(state);
	}

	/**
	 * The fragment's saved bundle, holding what its onSaveInstanceState put there. Null gives null.
	 */
	public static Bundle HaxGetSavedStateBundle(Fragment.SavedState savedState) {
		if (savedState == null) {
			return null;
		}
		Bundle state = savedState.mState;
		if (state != null) {
			state.setClassLoader(Hax.class.getClassLoader());
		}
		return state;
	}
}
