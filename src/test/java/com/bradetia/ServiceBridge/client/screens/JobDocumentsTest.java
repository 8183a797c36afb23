/*
 * Opens job WO-1002 on its Documents tab with shared storage mounted, waits for the location's
 * document "Work Order WO-1005" and taps it. The next activity the application starts must be an
 * ACTION_VIEW intent whose content URI begins with the four bytes "%PDF".
 */
package com.bradetia.ServiceBridge.client.screens;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;

import com.bradetia.ServiceBridge.AppRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The job's Documents tab (the location's documents; PDF preview). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class JobDocumentsTest {

	@Test
	public void listsLocationDocumentsAndOpensPdf() throws Exception {
		// a device with its shared storage in place
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Activity job = AppRun.openJob(Jobs2Run.login(), "WO-1002");
		job = AppRun.tab(job, "Documents");
		AppRun.waitForText(job, "Work Order WO-1005");
		assertTrue(AppRun.texts(job).contains("#WO-1005"));
		AppRun.clickRow(job, "Work Order WO-1005");
		final Intent[] view = new Intent[1];
		// The wait's label carries the latest toast, which is read once when the wait starts.
		AppRun.waitFor("the document viewer (" + ShadowToast.getTextOfLatestToast() + ")", () -> {
			view[0] = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			return view[0] != null;
		});
		assertEquals(Intent.ACTION_VIEW, view[0].getAction());
		try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(view[0].getData())) {
			byte[] head = new byte[4];
			// A full four-byte read is asserted before the bytes are compared.
			assertEquals(4, in.read(head));
			assertEquals("%PDF", new String(head, "US-ASCII"));
		}
	}
}
