/*
 * Single-icon action whose listener runs on click; the listener is null until set.
 */
package com.bradetia.sb.ui.state;

public class FragmentSimpleAction extends FragmentBaseAction {
	public interface OnFragmentSimpleActionClickedListener {
		void onClicked();
	}

	public OnFragmentSimpleActionClickedListener listener = null;

}
