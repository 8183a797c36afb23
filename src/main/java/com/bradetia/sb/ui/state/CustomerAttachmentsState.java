/*
 * Screen state with one fixed master entry showing CustomerKnowledgeBaseItemsFragment, with no
 * saved state or arguments, titled "Customer Attachments" in both panes and offering no actions or
 * subtitles. Back presses are never consumed here, and a fragment that fails to load is popped
 * from the stack it was bound to.
 */
package com.bradetia.sb.ui.state;

import android.annotation.SuppressLint;

import com.bradetia.sb.ui.fragment.StateFragment;
import com.bradetia.sb.ui.fragment.customer.CustomerKnowledgeBaseItemsFragment;

import java.util.List;

/**
 * There is no CREATOR here: State.CREATOR rebuilds this class from its Class object through the
 * public no-arg constructor.
 */
@SuppressLint("ParcelCreator")
public class CustomerAttachmentsState extends State {

	public CustomerAttachmentsState() {
		pushMasterState(new FragmentState(CustomerKnowledgeBaseItemsFragment.class, null, null));
	}

	@Override
	public boolean onBackPressed() {
		// Returning false leaves back handling to the caller, even when more entries have been
		// pushed.
		return false;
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
	public String getMasterFragmentTitle() {
		return "Customer Attachments";
	}

	@Override
	public String getDetailFragmentTitle() {
		return "Customer Attachments";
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
		pFragment.setStateFragmentLsitener(new StateFragment.StateFragmentListener() {

			@Override
			public void onDataLoadFailure() {
				// Wrapped in a transaction so the listener is told about the pop.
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

			}
		});
	}

}
