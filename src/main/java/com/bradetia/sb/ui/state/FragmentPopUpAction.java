/*
 * Action that opens a menu of titled items, each with its own click listener; the items list
 * starts empty and callers add to it.
 */
package com.bradetia.sb.ui.state;

import java.util.ArrayList;
import java.util.List;

public class FragmentPopUpAction extends FragmentBaseAction {

	public static class PopUpActionItem {
		public String title = "";
		public FragmentPopUpActionItemListener listener = null;
	}

	public interface FragmentPopUpActionItemListener {
		void onItemClicked();
	}

	public List<PopUpActionItem> items = new ArrayList<FragmentPopUpAction.PopUpActionItem>();
}
