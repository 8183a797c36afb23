/*
 * Sets up a screen with one master fragment that lists a location's knowledge base items, titled
 * "Location Attachments", with no subtitles, detail titles or actions. bindFragment attaches a
 * listener to each bound fragment: a failed data load pops the master state inside a transaction,
 * and a successful load does nothing. onBackPressed returns false for every press.
 */
package com.bradetia.ServiceBridge.location;

import com.bradetia.sb.ui.fragment.StateFragment;
import com.bradetia.sb.ui.state.FragmentBaseAction;
import com.bradetia.sb.ui.state.FragmentState;
import com.bradetia.sb.ui.state.State;

import java.util.List;

public class LocationAttachmentsState extends State {
    public LocationAttachmentsState() {
        pushMasterState(new FragmentState(LocationKnowledgeBaseItemsFragment.class, null, null));
    }

    @Override
    public String getMasterFragmentTitle() {
        return "Location Attachments";
    }

    @Override
    public String getMasterFragmentSubtitle() {
        return null;
    }

    @Override
    public String getDetailFragmentTitle() {
        return null;
    }

    @Override
    public String getDetailFragmentSubtitle() {
        return null;
    }

    @Override
    public List<FragmentBaseAction> getTopFragmentActions() {
        return null;
    }

    @Override
    public List<FragmentBaseAction> getMasterFragmentActions() {
        return null;
    }

    @Override
    public List<FragmentBaseAction> getDetailFragmentActions() {
        return null;
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public void bindFragment(StateFragment fragment, boolean isMaster) {
        fragment.setStateFragmentLsitener(new StateFragment.StateFragmentListener() {
            @Override
            public void onDataLoaded() {

            }

            @Override
            public void onDataLoadFailure() {
                // The pop is wrapped in beginTransaction and commitTransaction and removes the
                // screen whose data could not be loaded.
                beginTransaction();
                popMaster();
                commitTransaction();
            }
        });
    }
}
