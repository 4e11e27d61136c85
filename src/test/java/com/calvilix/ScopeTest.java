/*
 * Opens the scope screen from the main screen and checks live frames, freeze and live toggled by
 * taps, lens choice, the split view, the enlarged view and exit, with the device running and
 * without it. touch sends a single event at (10, 10). tap idles the main looper past the
 * double-tap timeout so the gesture counts as a single tap. doubleTap sends its second tap 50 ms
 * after the first.
 */
package com.calvilix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 3: the scope screen, live from the device or on the sample image without one. */
@RunWith(RobolectricTestRunner.class)
public class ScopeTest {

	@After
	public void tearDown() throws Exception {
		AppHost.stop();
	}

	static void touch(View view, int action) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 10, 10, 0));
	}

	static void tap(View view) {
		touch(view, MotionEvent.ACTION_DOWN);
		touch(view, MotionEvent.ACTION_UP);
		// Idling past the double-tap timeout lets the single-tap confirmation fire.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout() + 50));
	}

	static void doubleTap(View view) {
		touch(view, MotionEvent.ACTION_DOWN);
		touch(view, MotionEvent.ACTION_UP);
		// 50 ms is inside the double-tap timeout, so the two taps count as one double tap.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		touch(view, MotionEvent.ACTION_DOWN);
		touch(view, MotionEvent.ACTION_UP);
	}

	static Scope_Activity openScope(Main_Activity main) throws InterruptedException {
		main.findViewById(R.id.ButtonScope).performClick();
		// Any started intent is accepted here, since the scope screen is the one just launched.
		return Robolectric.buildActivity(Scope_Activity.class, AppHost.started(i -> true)).setup().get();
	}

	@Test
	public void liveFramesFreezeLensViewsAndExit() throws Exception {
		AppHost.startDevice();
		Scope_Activity scope = openScope(AppHost.startMain());
		SkinView view = scope.skin_img[0];
		// the start's lens request, then one freeze and live again
		assertTrue(AppHost.waitFor(() -> scope.mSelLens == -1 && scope.live && AppHost.service.mTimer == null));
		// image_size is reset to 0, so the wait below needs a new frame after the start sequence.
		MSS_Service.image_size = 0;
		assertTrue(AppHost.waitFor(() -> MSS_Service.image_size > 0 && !view.isEmpty()));

		tap(view);
		assertTrue(AppHost.waitFor(() -> !scope.live && AppHost.service.mTimer == null));
		assertFalse(MSS_Service.mLive);
		tap(view);
		assertTrue(AppHost.waitFor(() -> scope.live && AppHost.service.mTimer == null));

		AppHost.commands.clear();
		scope.findViewById(R.id.btn120).performClick();
		// Picking the third lens button must send this command and move the selection from the
		// first button to the third.
		assertTrue(AppHost.waitFor(() -> AppHost.commands.contains("command 1 3")));
		assertTrue(scope.mBtnLens[2].isSelected());
		assertFalse(scope.mBtnLens[0].isSelected());
		// The test waits for the service timer to clear before the next step.
		AppHost.waitFor(() -> AppHost.service.mTimer == null);

		scope.findViewById(R.id.btn2Screen).performClick();
		assertEquals(View.VISIBLE, scope.skin_img[1].getVisibility());
		scope.findViewById(R.id.btn1Screen).performClick();
		assertEquals(View.GONE, scope.skin_img[1].getVisibility());

		// A double tap on the main view opens the enlarged view, and a double tap on the enlarged
		// view closes it again.
		doubleTap(view);
		assertEquals(View.VISIBLE, scope.skin_img[2].getVisibility());
		AppHost.waitFor(() -> AppHost.service.mTimer == null);
		doubleTap(scope.skin_img[2]);
		assertEquals(View.GONE, scope.skin_img[2].getVisibility());
		AppHost.waitFor(() -> AppHost.service.mTimer == null);

		scope.findViewById(R.id.buttonExit).performClick();
		assertTrue(AppHost.waitFor(scope::isFinishing));
		// Exit must finish the screen and send this command.
		assertTrue(AppHost.commands.contains("command 4 1"));
	}

	@Test
	public void withoutDeviceTheSampleShowsAndStaysAfterFreezeAndLive() throws Exception {
		Scope_Activity scope = openScope(AppHost.startMain());
		SkinView view = scope.skin_img[0];
		// Without a device the screen shows the 640-pixel-wide sample image.
		assertNotNull(view.getImage());
		assertEquals(640, view.getImage().getWidth());

		tap(view); // the first freeze after a lens choice goes live again
		assertTrue(scope.live);
		assertFalse(view.isEmpty());
		// From here on, each tap toggles between freeze and live, and the sample stays on screen.
		tap(view);
		assertFalse(scope.live);
		tap(view);
		assertTrue(scope.live);
		assertFalse(view.isEmpty());

		scope.findViewById(R.id.buttonExit).performClick();
		assertTrue(scope.isFinishing());
	}
}
