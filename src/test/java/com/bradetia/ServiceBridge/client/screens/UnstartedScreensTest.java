package com.bradetia.ServiceBridge.client.screens;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

import com.bradetia.ServiceBridge.AppRun;
import com.bradetia.ServiceBridge.BgRun;
import com.bradetia.ServiceBridge.R;
import com.bradetia.apt.ui.fragment.ProgressFragment;
import com.bradetia.apt.ui.fragment.SingleChildFragment;
import com.bradetia.apt.ui.fragment.WebViewFragment;
import com.bradetia.sb.ui.fragment.ColorFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The screens no code starts still open with their layouts (nothing in the app starts them; only this test does). */
@RunWith(RobolectricTestRunner.class)
public class UnstartedScreensTest {
	@Test
	public void unstartedScreensOpen() throws Exception {
		AppRun.startBackend();
		BgRun.signIn();
		Activity team = Robolectric.buildActivity(TeamInfoView.class).setup().get();
		assertTrue(AppRun.texts(team).toString(), AppRun.texts(team).contains("Team Alpha"));
		Robolectric.buildActivity(ScreenCurrentLocation.class).setup();
		Robolectric.buildActivity(ScreenGooglePlacesList.class).setup();
		AppCompatActivity host = Robolectric.buildActivity(ScreenTaskList.class).setup().get();
		for (Fragment f : new Fragment[]{new ColorFragment(), new ProgressFragment(), new SingleChildFragment(), new WebViewFragment()}) {
			host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commitNow();
			assertNotNull(f.getView());
		}
		assertNotNull(host.findViewById(R.id.single_child_fragment_child_spot));
	}
}
