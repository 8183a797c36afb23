/*
 * Screen state for the daily route: a single DailyRouteFragment master entry whose toolbar actions
 * are built on demand from that fragment's current flags. Both panes share the same action list.
 * Activity results are forwarded to the same fragment. When its data loads, the listener is told
 * to rebuild the actions, and a load failure pops the entry.
 */
package com.bradetia.sb.ui.state;

import android.annotation.SuppressLint;
import android.content.Intent;

import com.bradetia.ServiceBridge.R;
import com.bradetia.ServiceBridge.dailyroute.DailyRouteFragment;
import com.bradetia.sb.ui.fragment.StateFragment;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("ParcelCreator")
public class DailyRouteState extends State {

    public DailyRouteState() {
        pushMasterState(new FragmentState(DailyRouteFragment.class));
    }

    @Override
    public boolean onBackPressed() {
        // Pops only while more than one master entry exists, so the root route fragment stays;
        // with a single entry, false lets the caller handle back.
        if (getMasterHistorySize() > 1) {
            beginTransaction();
            popMaster();
            commitTransaction();
            return true;
        }
        return false;
    }

    @Override
    public List<FragmentBaseAction> getTopFragmentActions() {
        // Only fragments already built and mapped by getTopMasterFragment or getTopDetailFragment
        // are found; an unmapped entry or another fragment type gives null, meaning no actions.
        StateFragment fragment = getFragmentForState(getTopState());
        if (fragment instanceof DailyRouteFragment) {
            final DailyRouteFragment dailyRouteFragment = (DailyRouteFragment) fragment;
            List<FragmentBaseAction> actions = new ArrayList<FragmentBaseAction>();

            FragmentPopUpAction popUp = new FragmentPopUpAction();
            popUp.iconRecouceId = R.drawable.icon_action_more;

            // The fit button and the anytime-jobs item are offered only when there is something to
            // fit. Example: if both flags are true, the result is [fit action, pop-up with the
            // anytime item followed by the location item].
            if (dailyRouteFragment.hasSomethingToFit()) {
                FragmentSimpleAction simpleAction = new FragmentSimpleAction();
                simpleAction.iconRecouceId = R.drawable.icon_action_fit_route;
                simpleAction.listener = new FragmentSimpleAction.OnFragmentSimpleActionClickedListener() {

                    @Override
                    public void onClicked() {
                        dailyRouteFragment.fitObjectsToScreen();
                    }
                };
                actions.add(simpleAction);

                if (dailyRouteFragment.hasAnyTimeJobs()) {
                    FragmentPopUpAction.PopUpActionItem anyTimeAction = new FragmentPopUpAction.PopUpActionItem();
                    // The title is fixed when the list is built; notifyActionsChanged makes the
                    // listener fetch a fresh list.
                    if (dailyRouteFragment.areAnytimeJobsShowing()) {
                        anyTimeAction.title = "Hide Anytime Jobs";
                    } else {
                        anyTimeAction.title = "Show Anytime Jobs";
                    }
                    anyTimeAction.listener = new FragmentPopUpAction.FragmentPopUpActionItemListener() {

                        @Override
                        public void onItemClicked() {
                            dailyRouteFragment.showAnyTimeJobs();
                        }
                    };
                    popUp.items.add(anyTimeAction);
                }
            }

            // The location item is added on every pass through here, so the size check below
            // always passes; with nothing to fit, the result is just a one-item pop-up.
            FragmentPopUpAction.PopUpActionItem item = new FragmentPopUpAction.PopUpActionItem();
            if (dailyRouteFragment.shouldShowDeviceLocation()) {
                item.title = "Hide My Location";
            } else {
                item.title = "Show My Location";
            }
            item.listener = new FragmentPopUpAction.FragmentPopUpActionItemListener() {

                @Override
                public void onItemClicked() {
                    dailyRouteFragment.toggleShowMyLocation();
                }
            };
            popUp.items.add(item);

            if (popUp.items.size() > 0) {
                actions.add(popUp);
            }
            return actions;
        }
        return null;
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        StateFragment fragment = getFragmentForState(getTopState());
        // Forwards only when the top entry has a mapped fragment; false tells the caller the
        // result was not handled.
        if (fragment != null) {
            fragment.onActivityResult(requestCode, resultCode, data);
            return true;
        }
        return false;
    }

    @Override
    public List<FragmentBaseAction> getMasterFragmentActions() {
        return getTopFragmentActions();
    }

    @Override
    public List<FragmentBaseAction> getDetailFragmentActions() {
        return getTopFragmentActions();
    }

    @Override
    public String getMasterFragmentTitle() {
        return "Daily Route";
    }

    @Override
    public String getDetailFragmentTitle() {
        return null;
    }

    @Override
    public String getMasterFragmentSubtitle() {
        return null;
    }

    @Override
    public String getDetailFragmentSubtitle() {
        return null;
    }

    @Override
    public void bindFragment(final StateFragment pFragment, final boolean isMaster) {
        // Only DailyRouteFragment instances get a listener; other fragments are left unbound.
        if (pFragment instanceof DailyRouteFragment) {
            pFragment.setStateFragmentLsitener(new StateFragment.StateFragmentListener() {

                @Override
                public void onDataLoadFailure() {
                    // Pops whichever stack the fragment was bound from, inside a transaction so
                    // the listener hears of that pane's change.
                    beginTransaction();
                    if (isMaster) {
                        popMaster();
                    } else {
                        popDetail();
                    }
                    commitTransaction();
                }

                @Override
                public void onDataLoaded() {
                    // The action list depends on the fragment's flags, so the listener is asked to
                    // refresh actions once data is in.
                    notifyActionsChanged();
                }
            });
        }
    }
}
