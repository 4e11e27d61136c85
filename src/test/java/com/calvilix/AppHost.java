package com.calvilix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The host's part of the tests: the MSS_Service binder that a tablet would bind, the device
 * stand-in process on 127.0.0.1, and running the main looper until something happens.
 */
class AppHost {
	static MSS_Service service;
	static Process device;
	/** The requests the device stand-in answered, as "command <category> <type>". */
	static final List<String> commands = new CopyOnWriteArrayList<>();

	/** Registers the real service's binder for bindService, as Android would. */
	static MSS_Service bindService() {
		Application app = RuntimeEnvironment.getApplication();
		service = Robolectric.setupService(MSS_Service.class);
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, MSS_Service.class), service.onBind(null));
		return service;
	}

	/** Starts stubs/mss-device/MssDevice.java and waits until it listens. */
	static void startDevice(String... jpeg) throws Exception {
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		List<String> command = new java.util.ArrayList<>(List.of(java, "stubs/mss-device/MssDevice.java"));
		command.addAll(List.of(jpeg));
		device = new ProcessBuilder(command).redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(device.getInputStream()));
		String line = out.readLine();
		if (line == null || !line.startsWith("MSS device stand-in"))
			throw new IllegalStateException("device stand-in did not start: " + line);
		commands.clear();
		Thread reader = new Thread(() -> {
			try {
				for (String l; (l = out.readLine()) != null;)
					commands.add(l);
			} catch (java.io.IOException e) {
				// the stand-in was stopped
			}
		});
		reader.setDaemon(true);
		reader.start();
	}

	/** Main_Activity on a tablet where the password was entered before; it connects at once. */
	static Main_Activity startMain() throws InterruptedException {
		RuntimeEnvironment.getApplication().getSharedPreferences(Main_Activity.PREF_NAME, 0).edit()
				.putBoolean("Permission", true).commit();
		bindService();
		Main_Activity main = Robolectric.buildActivity(Main_Activity.class).setup().get();
		// The search dialog closes on the connection or on its failure; once connected, the main
		// page request is answered.
		waitFor(() -> !main.mProDlg.isShowing() && (!MSSConnect.CONNECT || service.mTimer == null));
		return main;
	}

	/** The next activity of that class that the app starts; starts are recorded app-wide. */
	static Intent started(Class<?> cls) throws InterruptedException {
		return started(i -> i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName()));
	}

	/** The next start that the app makes and that matches, the others before it passed over. */
	static Intent started(java.util.function.Predicate<Intent> match) throws InterruptedException {
		Intent[] found = new Intent[1];
		waitFor(() -> {
			for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null;)
				if (match.test(i))
					return (found[0] = i) != null;
			return false;
		});
		return found[0];
	}

	static void stopDevice() throws InterruptedException {
		device.destroy();
		device.waitFor();
		device = null;
	}

	static void stop() throws Exception {
		if (service != null)
			service.close();
		service = null;
		if (device != null)
			stopDevice();
		MSSConnect.CONNECT = false;
	}

	/** Runs the main looper, its clock going with the real one, until the condition holds (10 s at most). */
	static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
			if (condition.getAsBoolean())
				return true;
			Thread.sleep(50);
		}
		return false;
	}
}
