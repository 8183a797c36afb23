/*
 * Icon resource id common to every action kind; it is 0 when unset.
 */
package com.bradetia.sb.ui.state;

public class FragmentBaseAction {
	public int iconRecouceId = 0;
}
