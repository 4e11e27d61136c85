/*
 * Robolectric tests of the main screen's link to the device. Each connected test starts the device
 * process first, so the search run during Main_Activity's start can find it; the device's log of
 * answered requests is then read from AppHost.commands. The connect-state indicator is checked by
 * the drawable its background was made from. Without a device, the tests check the failure path
 * and that pages still open.
 */
package com.calvilix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 2: the link to the device from the main screen. */
@RunWith(RobolectricTestRunner.class)
public class DeviceLinkTest {

	@After
	public void tearDown() throws Exception {
		AppHost.stop();
	}

	/**
	 * Returns the resource id of the connect-state view's background, e.g. R.drawable.connect or
	 * R.drawable.disconnect.
	 */
	static int indicator(Main_Activity main) {
		TextView state = (TextView) main.findViewById(R.id.viewConnectState);
		return shadowOf(state.getBackground()).getCreatedFromResId();
	}

	/**
	 * Takes the next activity start of any class, passing over none.
	 */
	static Intent nextStarted(Main_Activity main) throws InterruptedException {
		return AppHost.started(i -> true);
	}

	@Test
	public void connectsAtStartAndPagesGoThroughTheDevice() throws Exception {
		AppHost.startDevice();
		Main_Activity main = AppHost.startMain();
		assertTrue(MSSConnect.CONNECT);
		assertEquals(R.drawable.connect, indicator(main));
		assertEquals(main.getString(R.string.connect_msg), ShadowToast.getTextOfLatestToast());
		// Once connected, the main page request reached the device and was answered.
		assertTrue(AppHost.commands.contains("command 4 1"));

		main.findViewById(R.id.ButtonScope).performClick();
		assertEquals(Scope_Activity.class.getName(), nextStarted(main).getComponent().getClassName());
		assertTrue(AppHost.commands.contains("command 4 2"));
		// A null mTimer means no reply is still awaited; waiting for it lets the Start click run
		// with no request pending.
		AppHost.waitFor(() -> AppHost.service.mTimer == null);
		main.findViewById(R.id.ButtonStart).performClick();
		assertEquals(SelectCustomer_Activity.class.getName(), nextStarted(main).getComponent().getClassName());
	}

	@Test
	public void reconnectSearchesAgainAndKeepsTheAccessPoint() throws Exception {
		AppHost.startDevice();
		Main_Activity main = AppHost.startMain();
		// Reconnect opens the search dialog again; it closes once connected, and the access point
		// is kept in preferences under "AP".
		main.findViewById(R.id.btnReconnect).performClick();
		Dialog search = ShadowDialog.getLatestDialog();
		assertTrue(search instanceof MSSSearchPrgsDlg);
		assertTrue(AppHost.waitFor(() -> !search.isShowing()));
		assertTrue(MSSConnect.CONNECT);
		assertEquals(R.drawable.connect, indicator(main));
		assertTrue(main.getSharedPreferences(Main_Activity.PREF_NAME, 0).contains("AP"));
	}

	@Test
	public void reconnectingWithAReplyPendingKeepsTheNewLink() throws Exception {
		AppHost.startDevice();
		AppHost.startMain();
		// A request is left pending while the link is rebuilt. Sleeping twice TIME_OUT lets the
		// old request's reply timer expire, and the new link must still be up afterwards.
		AppHost.service.sendReqGetPacket((byte) 4);
		AppHost.service.connect();
		assertTrue(AppHost.waitFor(() -> MSSConnect.CONNECT));
		// The old request's reply timer would have run out by now.
		Thread.sleep(2 * AppHost.service.TIME_OUT);
		assertTrue(MSSConnect.CONNECT);
	}

	@Test
	public void withoutDeviceTheFailureDialogShows() throws Exception {
		// No device process is started here, so the search at start fails and the failure dialog
		// is the latest alert.
		Main_Activity main = AppHost.startMain();
		AlertDialog fail = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.connect_fail_msg), shadowOf(fail).getMessage().toString());
		assertFalse(MSSConnect.CONNECT);
		assertEquals(R.drawable.disconnect, indicator(main));
		// Without a link the main screen opens its pages itself.
		main.findViewById(R.id.ButtonScope).performClick();
		assertEquals(Scope_Activity.class.getName(), nextStarted(main).getComponent().getClassName());
	}

	@Test
	public void deviceGoingAwayShowsTheDisconnectAlert() throws Exception {
		AppHost.startDevice();
		Main_Activity main = AppHost.startMain();
		// Stopping the process leaves the app believing it is connected until the next request
		// fails. The Scope click sends that request, and the wait ends once the link is dropped
		// and an alert is up.
		AppHost.stopDevice();
		main.findViewById(R.id.ButtonScope).performClick();
		assertTrue(AppHost.waitFor(() -> !MSSConnect.CONNECT && ShadowAlertDialog.getLatestAlertDialog() != null));
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.discon_msg), shadowOf(alert).getMessage().toString());
		assertEquals(R.drawable.disconnect, indicator(main));
	}
}
