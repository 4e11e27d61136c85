package com.calvilix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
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

	/** Registers the real service's binder for bindService, as Android would. */
	static MSS_Service bindService() {
		Application app = RuntimeEnvironment.getApplication();
		service = Robolectric.setupService(MSS_Service.class);
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, MSS_Service.class), service.onBind(null));
		return service;
	}

	/** Starts stubs/mss-device/MssDevice.java and waits until it listens. */
	static void startDevice() throws Exception {
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		device = new ProcessBuilder(java, "stubs/mss-device/MssDevice.java").redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(device.getInputStream()));
		String line = out.readLine();
		if (line == null || !line.startsWith("MSS device stand-in"))
			throw new IllegalStateException("device stand-in did not start: " + line);
	}

	static void stop() throws Exception {
		if (service != null)
			service.close();
		service = null;
		if (device != null) {
			device.destroy();
			device.waitFor();
		}
		device = null;
		MSSConnect.CONNECT = false;
	}

	/** Runs the main looper until the condition holds, at most ten seconds. */
	static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return true;
			Thread.sleep(50);
		}
		return false;
	}
}
