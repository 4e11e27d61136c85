/*
 * Covers the first launch: Main_Activity shows Password_Dialog, and a wrong entry brings up an
 * alert while the dialog stays open. The right password closes it, shows the version, and creates
 * the app's folders, its placeholder image and its database file. It then connects to the device
 * and records the Permission preference. Cancel finishes the activity instead.
 */
package com.calvilix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Environment;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Job 1: the first launch asks the password, then the main screen starts and connects. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@After
	public void tearDown() throws Exception {
		AppHost.stop();
	}

	static void typePassword(Dialog dlg, String password) {
		((EditText) dlg.findViewById(R.id.password)).setText(password);
		dlg.findViewById(R.id.btnOK).performClick();
	}

	@Test
	public void passwordOpensMainScreenAndConnects() throws Exception {
		// The device is started before the activity so that the automatic connection has something
		// to reach.
		AppHost.startDevice();
		AppHost.bindService();
		Main_Activity main = Robolectric.buildActivity(Main_Activity.class).setup().get();

		Dialog dlg = ShadowDialog.getLatestDialog();
		assertTrue(dlg instanceof Password_Dialog);
		typePassword(dlg, "not the password");
		AlertDialog wrong = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.wrong_passowrd), shadowOf(wrong).getMessage().toString());
		assertTrue(dlg.isShowing());
		wrong.dismiss();

		// The expected password is read from the activity itself, so a change to it does not break
		// this test.
		typePassword(dlg, main.PASSWORD);
		assertFalse(dlg.isShowing());
		assertEquals("ver.1.0.1", ((TextView) main.findViewById(R.id.textVersion)).getText().toString());
		String ff = Environment.getExternalStorageDirectory().getAbsolutePath() + Main_Activity.APP_PATH;
		for (String dir : new String[] { "print_temp", "hair_data", "skin_image", "hair_image" })
			assertTrue(dir, new File(ff, dir).isDirectory());
		assertTrue(new File(ff, "print_temp/no_img.jpg").isFile());
		assertTrue(new File(Main_Activity.mDBFilePath).isFile());

		TextView state = (TextView) main.findViewById(R.id.viewConnectState);
		// Connecting runs in the background, so the test polls until both the connected flag and
		// the connected background are set.
		assertTrue(AppHost.waitFor(() -> MSSConnect.CONNECT
				&& shadowOf(state.getBackground()).getCreatedFromResId() == R.drawable.connect));
		assertTrue(main.getSharedPreferences(Main_Activity.PREF_NAME, 0).getBoolean("Permission", false));
	}

	@Test
	public void cancelQuits() {
		AppHost.bindService();
		Main_Activity main = Robolectric.buildActivity(Main_Activity.class).setup().get();
		ShadowDialog.getLatestDialog().findViewById(R.id.btnCancel).performClick();
		assertTrue(main.isFinishing());
	}
}
