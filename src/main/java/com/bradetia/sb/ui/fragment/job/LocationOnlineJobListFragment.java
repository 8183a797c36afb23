/*
 * Declares a subclass of OnlineJobFragment that adds no members of its own.
 */
package com.bradetia.sb.ui.fragment.job;

public class LocationOnlineJobListFragment extends OnlineJobFragment {

}
