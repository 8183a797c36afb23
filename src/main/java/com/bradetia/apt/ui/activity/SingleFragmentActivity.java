/*
 * Hosts a single fragment in a FrameLayout built in code with a fixed id, and fills it with
 * createFragment's result on resume.
 */
package com.bradetia.apt.ui.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.widget.FrameLayout;

import com.bradetia.ServiceBridge.R;

public abstract class SingleFragmentActivity<T extends Fragment> extends AppCompatActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FrameLayout frameLayout = new FrameLayout(this);
		frameLayout.setId(R.id.single_fragment_activity_fragment_spot);
		setContentView(frameLayout);
	}

	@Override
	protected void onResume() {
		super.onResume();
		FragmentManager fragmentManager = getSupportFragmentManager();
		Fragment fragment = fragmentManager.findFragmentById(R.id.single_fragment_activity_fragment_spot);

		// After recreation the fragment manager has already restored the fragment into this
		// container, so a new one is created and added only when the spot is empty.
		if(fragment == null) {
			fragment = createFragment();
			fragmentManager.beginTransaction().add(R.id.single_fragment_activity_fragment_spot, fragment).commit();
		}
	}

	public abstract T createFragment();
}
