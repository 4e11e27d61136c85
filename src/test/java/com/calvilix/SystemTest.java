/*
 * Covers System_Activity as started from the main screen's System button. Radio, lens and unit
 * choices are saved to the shared preferences once the activity is torn down, and they come back
 * when it is reopened. Wi-Fi opens the system settings, and Connect reconnects with a toast.
 * Choosing French relocalises the screen and returns code 8 with the language code, which the test
 * then hands back to Main_Activity. Reset, once confirmed, empties the customer and result tables
 * and deletes the image and data files. tearDown restores English so that later tests see the
 * expected strings.
 */
package com.calvilix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.provider.Settings;
import android.widget.Button;
import android.widget.ListView;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 4: system settings, language, Wi-Fi, reconnect and reset. */
@RunWith(RobolectricTestRunner.class)
public class SystemTest {

	@After
	public void tearDown() throws Exception {
		AppHost.stop();
		System_Activity.setLocale("en", org.robolectric.RuntimeEnvironment.getApplication());
	}

	static ShadowActivity.IntentForResult systemIntent(Main_Activity main) {
		main.findViewById(R.id.ButtonSystem).performClick();
		// The click only records a start-for-result request; the test builds System_Activity from
		// that intent and can later deliver a result back to the main screen.
		return shadowOf(main).getNextStartedActivityForResult();
	}

	static boolean selected(System_Activity system, int id) {
		// These buttons show their choice through the selected state, not the checked state, so
		// that is what is read.
		return ((MyRadioButton) system.findViewById(id)).isSelected();
	}

	@Test
	public void choicesAreSavedAndComeBack() throws Exception {
		Main_Activity main = AppHost.startMain();
		Intent intent = systemIntent(main).intent;
		ActivityController<System_Activity> c = Robolectric.buildActivity(System_Activity.class, intent).setup();
		System_Activity system = c.get();
		assertTrue(selected(system, R.id.radio30));
		assertTrue(selected(system, R.id.radioSkin));
		assertTrue(selected(system, R.id.radioMicroM));
		for (int id : new int[] { R.id.radio50, R.id.radioHair, R.id.radioMilliM, R.id.checkMoisture })
			system.findViewById(id).performClick();
		system.findViewById(R.id.buttonExit).performClick();
		assertTrue(system.isFinishing());
		// The preferences are read only after the activity has gone through pause, stop and
		// destroy, so the saved values are in place when they are checked.
		c.pause().stop().destroy();

		SharedPreferences pref = main.getSharedPreferences(Main_Activity.PREF_NAME, 0);
		assertEquals(2, pref.getInt("SkinLens", 0));
		assertEquals(System_Activity.MeasurePart.Hair.ordinal(), pref.getInt("MeasureMode", 0));
		assertEquals(System_Activity.HairUnit.MilliM.ordinal(), pref.getInt("HairUnit", 0));
		assertTrue(pref.getBoolean("MeasureMoisture", false));

		// A second instance built from the same intent shows the saved choices, and the default
		// choices are no longer selected.
		system = Robolectric.buildActivity(System_Activity.class, intent).setup().get();
		for (int id : new int[] { R.id.radio50, R.id.radioHair, R.id.radioMilliM, R.id.checkMoisture })
			assertTrue(selected(system, id));
		assertFalse(selected(system, R.id.radio30));
		assertFalse(selected(system, R.id.radioSkin));
	}

	@Test
	public void wifiOpensTheSettingsAndConnectReconnects() throws Exception {
		AppHost.startDevice();
		Main_Activity main = AppHost.startMain();
		System_Activity system = Robolectric.buildActivity(System_Activity.class, systemIntent(main).intent).setup().get();
		system.findViewById(R.id.ButtonWifi).performClick();
		assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(system).getNextStartedActivity().getAction());
		// The Wi-Fi button only opens settings and leaves the device link down.
		assertFalse(MSSConnect.CONNECT);

		ShadowToast.reset();
		system.findViewById(R.id.ButtonConnect).performClick();
		// The reconnect runs in the background; the test polls until the link is up and a toast
		// has been shown, and afterwards the latest dialog must be closed.
		assertTrue(AppHost.waitFor(() -> MSSConnect.CONNECT && ShadowToast.shownToastCount() > 0));
		assertEquals(system.getString(R.string.connect_msg), ShadowToast.getTextOfLatestToast());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void frenchRelocalisesSystemAndMainAndIsKept() throws Exception {
		Main_Activity main = AppHost.startMain();
		ShadowActivity.IntentForResult request = systemIntent(main);
		ActivityController<System_Activity> c = Robolectric.buildActivity(System_Activity.class, request.intent).setup();
		System_Activity system = c.get();
		system.findViewById(R.id.ButtonLanguage).performClick();
		Language_Dialog dlg = (Language_Dialog) ShadowDialog.getLatestDialog();
		ListView list = (ListView) dlg.findViewById(R.id.list);
		assertEquals(2, list.getCount());
		// Row 1 of the two-entry list is picked, which sets the dialog's language index before OK
		// applies it.
		list.performItemClick(null, 1, 1);
		assertEquals(1, dlg.getLanguageIndex());
		dlg.findViewById(R.id.btnOK).performClick();

		assertEquals("Réinitialiser", ((Button) system.findViewById(R.id.ButtonReset)).getText().toString());
		assertEquals(8, shadowOf(system).getResultCode());
		Intent result = shadowOf(system).getResultIntent();
		// The result extra key is spelled LanuageCode, while the preference key is spelled
		// LanguageCode.
		assertEquals("fr", result.getStringExtra("LanuageCode"));
		c.pause().stop().destroy();
		assertEquals("fr", main.getSharedPreferences(Main_Activity.PREF_NAME, 0).getString("LanguageCode", ""));

		// Delivering code 8 and the same intent to the main screen makes it reload its labels in
		// French.
		shadowOf(main).receiveResult(request.intent, 8, result);
		assertEquals("Démarrer", ((Button) main.findViewById(R.id.ButtonStart)).getText().toString());
	}

	@Test
	public void resetDeletesResultsCustomersAndTheirFiles() throws Exception {
		Main_Activity main = AppHost.startMain();
		TCS_DB db = new TCS_DB();
		db.open(Main_Activity.mDBFilePath);
		CustomerInfo customer = new CustomerInfo(null);
		customer.mName = "Ann";
		customer.mBirthday = "19800101";
		customer.mPhone = "1";
		customer.mSex = "F";
		// The customer and its result are inserted straight into the database, so the reset has
		// rows to remove.
		customer.mId = (int) db.insertCustomer(customer);
		SkinResultData result = new SkinResultData(null);
		result.mCustID = customer.mId;
		db.insertSkinResult(result);
		db.close();
		String ff = Environment.getExternalStorageDirectory().getAbsolutePath() + Main_Activity.APP_PATH;
		// Files of each kind sit in the three data folders, so the test shows that reset clears
		// every one of them.
		File[] files = { new File(ff, "skin_image/1_texture.jpg"), new File(ff, "hair_image/1_thickness.jpg"),
				new File(ff, "hair_data/t_1.dat") };
		for (File f : files)
			assertTrue(f.createNewFile());

		System_Activity system = Robolectric.buildActivity(System_Activity.class, systemIntent(main).intent).setup().get();
		system.findViewById(R.id.ButtonReset).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(system.getString(R.string.delete_all_msg), shadowOf(ask).getMessage().toString());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The confirm click posts its work to the main looper, and idling it makes the deletion
		// finish before the checks.
		shadowOf(android.os.Looper.getMainLooper()).idle();

		for (File f : files)
			assertFalse(f.getPath(), f.exists());
		db.open(Main_Activity.mDBFilePath);
		assertEquals(0, db.getAllCustomers().getCount());
		assertEquals(0, db.getAllSkinResult().getCount());
		db.close();
	}
}
