/*
 * Hosts the job location-capture screen: it reads a job id and optional starting coordinates from
 * the launching intent and turns them into the JobLocationCaptureState that StateActivity starts
 * with.
 */
package com.bradetia.ServiceBridge.job.location;

import android.content.Intent;
import android.os.Bundle;

import com.bradetia.sb.ui.activity.StateActivity;
import com.bradetia.sb.ui.state.State;
import com.google.android.gms.maps.model.LatLng;

public class JobLocationCaptureActivity extends StateActivity {

  public static final String EXTRA_JOB_ID = "com.bradetia.ServiceBridge.job.location.JobLocationCaptureActivity.EXTRA_JOB_ID";
  public static final String EXTRA_INITIAL_LAT_LNG = "com.bradetia.ServiceBridge.job.location.JobLocationCaptureActivity.EXTRA_INITIAL_LAT_LNG";

  private long _jobId;
  private LatLng _initialLatLng;

  @Override
  public void onCreate(Bundle savedInstanceState) {

    Intent extras = getIntent();

    // The fields are filled before super.onCreate, so they are already set if the base class asks
    // for getInitialState during its own onCreate. A missing job id becomes 0 and a missing LatLng
    // stays null.
    if (extras != null) {

      _jobId = extras.getLongExtra(EXTRA_JOB_ID, 0);
      _initialLatLng = extras.getParcelableExtra(EXTRA_INITIAL_LAT_LNG);
    }

    super.onCreate(savedInstanceState);
  }

  @Override
  public State getInitialState() {

    return new JobLocationCaptureState(_jobId, _initialLatLng);
  }

  @Override
  public boolean isInTabletMode() {

    // Always reports phone mode, whatever the screen size.
    return false;
  }
}
