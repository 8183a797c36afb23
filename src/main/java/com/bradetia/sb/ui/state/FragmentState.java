/*
 * Parcelable record of one stack entry: the StateFragment class to build, its last saved fragment
 * state and its argument bundle. State keeps these on its master and detail stacks and hands them
 * to the fragment factory. It also stores a fragment's saved state back through setFragmentState.
 * Parcelling writes the class as a Serializable, then the saved state, then the bundle, and
 * CREATOR reads them back in that same order.
 */
package com.bradetia.sb.ui.state;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.Fragment;

import com.bradetia.sb.ui.fragment.StateFragment;

public class FragmentState implements Parcelable {

	public static final Parcelable.Creator<FragmentState> CREATOR = new Parcelable.Creator<FragmentState>() {

		@Override
		public FragmentState[] newArray(int size) {
			return new FragmentState[size];
		}

		@SuppressWarnings("unchecked")
		@Override
		public FragmentState createFromParcel(Parcel source) {
			Class<? extends StateFragment> fragmentClass = (Class<? extends StateFragment>) source.readSerializable();
			// Passes this class's loader so the SavedState class can be resolved while
			// unparcelling.
			Fragment.SavedState fragmentSate = (Fragment.SavedState) source.readParcelable(FragmentState.class.getClassLoader());
			Bundle arguments = source.readBundle();

			return new FragmentState(fragmentClass, fragmentSate, arguments);
		}
	};

	private Class<? extends StateFragment> _fragmentClass = null;
	private Fragment.SavedState _fragmentState = null;
	private Bundle _fragmentArguments = null;

	public FragmentState(Class<? extends StateFragment> fragmentClass) {
		// Short form for a fresh entry, with no saved state and no arguments.
		this(fragmentClass, null, null);
	}

	public FragmentState(Class<? extends StateFragment> fragmentClass, Fragment.SavedState fragmentSate, Bundle arguments) {
		_fragmentClass = fragmentClass;
		_fragmentState = fragmentSate;
		_fragmentArguments = arguments;
	}

	public Class<? extends StateFragment> getFragmentClass() {
		return _fragmentClass;
	}

	public void setFragmentState(Fragment.SavedState fragmentState) {
		_fragmentState = fragmentState;
	}

	public Fragment.SavedState getFragmentState() {
		return _fragmentState;
	}

	public Bundle getFragmentArguments() {
		return _fragmentArguments;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeSerializable(_fragmentClass);
		dest.writeParcelable(_fragmentState, 0);
		dest.writeBundle(_fragmentArguments);
	}
}
