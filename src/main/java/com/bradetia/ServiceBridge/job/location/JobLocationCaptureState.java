/*
 * Describes the single-screen navigation state for location capture. The two-argument constructor
 * puts the job id and initial coordinates into arguments under the fragment's ARG_ keys and pushes
 * a master FragmentState for JobLocationCaptureFragment, which reads them in its onCreate. The
 * state supplies the title and one top action, a layer toggle that calls toggleLayer on the top
 * fragment. It also forwards activity results to the top fragment, so the location-settings dialog
 * result reaches it.
 */
package com.bradetia.ServiceBridge.job.location;

import android.content.Intent;
import android.os.Bundle;

import com.bradetia.ServiceBridge.R;
import com.bradetia.sb.ui.fragment.StateFragment;
import com.bradetia.sb.ui.state.FragmentBaseAction;
import com.bradetia.sb.ui.state.FragmentSimpleAction;
import com.bradetia.sb.ui.state.FragmentState;
import com.bradetia.sb.ui.state.State;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class JobLocationCaptureState extends State {

  /**
   * Pushes no fragment state; only the two-argument constructor sets up a screen.
   */
  public JobLocationCaptureState() {
  }

  public JobLocationCaptureState(long jobId, LatLng initialLatLng) {

    Bundle args = new Bundle();

    args.putLong(JobLocationCaptureFragment.ARG_JOB_ID, jobId);
    args.putParcelable(JobLocationCaptureFragment.ARG_INITIAL_LAT_LNG, initialLatLng);
    // The keys must match the ones JobLocationCaptureFragment.onCreate reads, or it falls back to
    // job id 0 and no initial coordinates.
    pushMasterState(new FragmentState(JobLocationCaptureFragment.class, null, args));
  }

  @Override
  public void bindFragment(StateFragment fragment, boolean isMaster) {

  }

  @Override
  public String getMasterFragmentTitle() {
    return "Capture Location";
  }

  @Override
  public String getMasterFragmentSubtitle() {
    return null;
  }

  @Override
  public List<FragmentBaseAction> getMasterFragmentActions() {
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
  public List<FragmentBaseAction> getDetailFragmentActions() {
    return null;
  }

  @Override
  public List<FragmentBaseAction> getTopFragmentActions() {

    FragmentSimpleAction action = new FragmentSimpleAction();

    action.iconRecouceId = R.drawable.ic_layers_white;
    action.listener = new FragmentSimpleAction.OnFragmentSimpleActionClickedListener() {
      @Override
      public void onClicked() {

        // Looks up the fragment at click time, not when the action is built. The instanceof check
        // skips the toggle when the top fragment is of another type or absent.
        StateFragment top = getFragmentForState(getTopState());

        if (top instanceof JobLocationCaptureFragment) {

          ((JobLocationCaptureFragment) top).toggleLayer();
        }
      }
    };

    return new ArrayList<FragmentBaseAction>() {{
      add(action);
    }};
  }

  @Override
  public boolean onActivityResult(int requestCode, int resultCode, Intent data) {

    // Returns true only when a top fragment existed to receive the result.
    StateFragment fragment = getFragmentForState(getTopState());

    if (fragment != null) {

      fragment.onActivityResult(requestCode, resultCode, data);

      return true;
    } else {

      return false;
    }
  }

  @Override
  public boolean onBackPressed() {
    return false;
  }
}
