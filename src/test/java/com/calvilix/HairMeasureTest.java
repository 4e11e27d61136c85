/*
 * Robolectric tests of the hair measurements, each driven from the customer list in Hair measure
 * mode to the hair measurement choice. Every measurement screen is opened from its button, used
 * through touch events and clicks, and handed back with back(). The tests then check the database
 * rows counted per selected customer and the image and data files under the app's folder on
 * external storage. One test also runs with the device process serving a sample image, and checks
 * the requests it answered.
 */
package com.calvilix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Point;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Gallery;
import android.widget.TextView;

import java.io.File;
import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 11: scalp type, hair thickness, pore, count and area. */
@RunWith(RobolectricTestRunner.class)
public class HairMeasureTest {

	@After
	public void tearDown() throws Exception {
		AppHost.stop();
	}

	/** The customer list, in the Hair measure mode, with a new customer selected. */
	static SelectCustomer_Activity hairCustomer(Main_Activity main) throws InterruptedException {
		// The mode must be stored before the list is opened, so SelectPart_Activity sends the
		// visit to the hair measurements.
		main.getSharedPreferences(Main_Activity.PREF_NAME, 0).edit()
				.putInt("MeasureMode", System_Activity.MeasurePart.Hair.ordinal()).commit();
		SelectCustomer_Activity list = CustomerTest.openCustomers(main);
		CustomerTest.saveForm(list, R.id.buttonNew, "Ann Lee", "ann@example.org", "1980");
		CustomerTest.select(list, 0);
		return list;
	}

	/** From the customer list, with the Hair measure mode, to the choice of hair measurement. */
	static SelectHairMeasure_Activity openHairMeasures(Main_Activity main) throws InterruptedException {
		return openHairMeasures(hairCustomer(main));
	}

	/** A visit: from the customer list to the choice of hair measurement. */
	static SelectHairMeasure_Activity openHairMeasures(SelectCustomer_Activity list) throws InterruptedException {
		list.findViewById(R.id.buttonNext).performClick();
		// SelectPart_Activity is only built: in Hair mode, its creation starts
		// SelectHairMeasure_Activity, which AppHost.started then finds.
		Robolectric.buildActivity(SelectPart_Activity.class, AppHost.started(SelectPart_Activity.class)).setup();
		return Robolectric.buildActivity(SelectHairMeasure_Activity.class, AppHost.started(SelectHairMeasure_Activity.class)).setup().get();
	}

	/** Opens a measurement from its button; the screen's class tells which. */
	static <T extends android.app.Activity> T open(SelectHairMeasure_Activity select, int button, Class<T> cls) throws InterruptedException {
		select.findViewById(button).performClick();
		return Robolectric.buildActivity(cls, AppHost.started(cls)).setup().get();
	}

	/** Hands a finished measurement's result back to the choice screen. */
	static void back(SelectHairMeasure_Activity select, android.app.Activity measure) {
		assertTrue(measure.isFinishing());
		// The measurement's own intent stands for the request, as the choice screen only reads the
		// result code and the data.
		shadowOf(select).receiveResult(measure.getIntent(), shadowOf(measure).getResultCode(), shadowOf(measure).getResultIntent());
	}

	static void touch(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	static void tap(View view, float x, float y) {
		touch(view, MotionEvent.ACTION_DOWN, x, y);
		touch(view, MotionEvent.ACTION_UP, x, y);
		// SkinView answers a tap 100 ms later.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
	}

	static int rows(String table) {
		android.database.sqlite.SQLiteDatabase sql = android.database.sqlite.SQLiteDatabase.openDatabase(Main_Activity.mDBFilePath, null, 0);
		// Counts only the rows of the selected customer, so a second save of the same measurement
		// shows up as an update when the count stays 1.
		Cursor c = sql.rawQuery("select count(*) from " + table + " where user_id = ?", new String[] { String.valueOf(CustomerInfo.SEL_CUSTOMER_ID) });
		c.moveToFirst();
		int n = c.getInt(0);
		c.close();
		sql.close();
		return n;
	}

	static File hairFile(String dir, String name) {
		// Builds the path external storage + APP_PATH + "/dir/name", e.g. hair_data/t_5.dat for
		// thickness row 5.
		return new File(Environment.getExternalStorageDirectory() + Main_Activity.APP_PATH + "/" + dir + "/" + name);
	}

	static String result(android.app.Activity a) {
		return ((TextView) a.findViewById(R.id.textResult)).getText().toString();
	}

	@Test
	public void scalpTypeIsChosenShownAndSavedTwiceInOneRow() throws Exception {
		SelectHairMeasure_Activity select = openHairMeasures(AppHost.startMain());
		// Two visits choosing scalp types 2 and 4: after each save, the table still holds one row
		// for the customer and it holds the latest type.
		for (int type : new int[] { 2, 4 }) {
			ScalpType_Activity scalp = open(select, R.id.btnScalpType, ScalpType_Activity.class);
			Gallery gallery = (Gallery) scalp.findViewById(R.id.listScalpType);
			assertEquals(5, gallery.getCount());
			gallery.setSelection(type);
			// The selection settles over a few looper passes; Next is enabled only once an image
			// for the type is shown.
			AppHost.waitFor(() -> gallery.getSelectedView() != null && scalp.findViewById(R.id.buttonNext).isEnabled());
			assertNotNull(((SkinView) scalp.findViewById(R.id.SkinImage2)).getImage());
			scalp.findViewById(R.id.buttonNext).performClick();
			back(select, scalp);
			assertEquals(1, rows("scalp_type_result"));
			TCS_DB db = new TCS_DB();
			db.open(Main_Activity.mDBFilePath);
			Cursor cur = db.searchScalpTypeResultByCustId(CustomerInfo.SEL_CUSTOMER_ID);
			cur.moveToFirst();
			ScalpTypeData data = new ScalpTypeData(cur);
			db.close();
			assertEquals(type, data.mScalpType);
			assertTrue(hairFile("hair_image", data.mId + "_scalp_type.jpg").isFile());
		}
		// After a save, the Scalp Type button changes to the hair_measure2_selector background.
		assertEquals(R.drawable.hair_measure2_selector,
				shadowOf(select.findViewById(R.id.btnScalpType).getBackground()).getCreatedFromResId());
	}

	@Test
	public void thicknessIsMeasuredOnATapAndSavedWithItsDataFile() throws Exception {
		SelectHairMeasure_Activity select = openHairMeasures(AppHost.startMain());
		HairMeasure_Activity hair = open(select, R.id.btnThickness, HairMeasure_Activity.class);
		assertEquals(hair.getString(R.string.title_hairthickness), ((TextView) hair.findViewById(R.id.title)).getText().toString());
		hair.findViewById(R.id.buttonAnalysis).performClick();
		tap(hair.skin_img, 320, 180); // on a hair of the sample
		assertEquals(1, hair.skin_img.getMeasureCount());
		double um = hair.skin_img.getMeasureAverage();
		// A tap on a hair gives one width measured in micrometres; the sample's hairs lie between
		// 10 and 200.
		assertTrue(um > 10 && um < 200);
		assertEquals(String.format(hair.getString(R.string.thickness_result_micro), 1, um, 0.0), result(hair));
		tap(hair.skin_img, 100, 234); // another hair
		assertEquals(2, hair.skin_img.getMeasureCount());

		hair.findViewById(R.id.buttonNext).performClick();
		back(select, hair);
		assertEquals(1, rows("thickness_result"));
		int id = hair.getIntent().getIntExtra(HairMeasure_Activity.HAIR_THICKNESS_ID, -1);
		// The data file holds 24 bytes per measurement, so two taps give 48 bytes.
		assertEquals(2 * 24, hairFile("hair_data", "t_" + id + ".dat").length());
		assertTrue(hairFile("hair_image", id + "_thickness.jpg").isFile());

		// another item, then thickness a second time: the same row is updated
		HairArea_Activity area = open(select, R.id.btnArea, HairArea_Activity.class);
		area.findViewById(R.id.buttonAnalysis).performClick();
		area.findViewById(R.id.buttonNext).performClick();
		back(select, area);
		hair = open(select, R.id.btnThickness, HairMeasure_Activity.class);
		// A later visit with thickness already saved reuses the same row id. Saving one tap then
		// updates that row and rewrites its file to 24 bytes.
		assertEquals(id, hair.getIntent().getIntExtra(HairMeasure_Activity.HAIR_THICKNESS_ID, -1));
		hair.findViewById(R.id.buttonAnalysis).performClick();
		tap(hair.skin_img, 320, 180);
		hair.findViewById(R.id.buttonNext).performClick();
		back(select, hair);
		assertEquals(1, rows("thickness_result"));
		assertEquals(24, hairFile("hair_data", "t_" + id + ".dat").length());
	}

	@Test
	public void poreIsDrawnCountIsTappedAndLabelsAreEdited() throws Exception {
		SelectHairMeasure_Activity select = openHairMeasures(AppHost.startMain());
		HairMeasure_Activity pore = open(select, R.id.btnPore, HairMeasure_Activity.class);
		pore.findViewById(R.id.buttonAnalysis).performClick();
		tap(pore.skin_img, 200, 300);
		HairLenView len = (HairLenView) pore.findViewById(R.id.measure_img);
		// Touches on the length view are scaled from pore-box pixels to view pixels.
		float scale = len.getWidth() / 120f; // the 120-pixel pore box fills the view
		touch(len, MotionEvent.ACTION_DOWN, 10 * scale, 10);
		touch(len, MotionEvent.ACTION_MOVE, 66.4f * scale, 10);
		touch(len, MotionEvent.ACTION_UP, 66.4f * scale, 10);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, pore.skin_img.getMeasureCount());
		// The drag spans 66.4 - 10 = 56.4 box pixels; at the 282 pixels per 1000 checked in
		// lengthUnitsAndTheFourRowLimit, that is 200.
		assertEquals(200, pore.skin_img.getMeasureAverage(), 4); // 56 pixels
		pore.findViewById(R.id.buttonNext).performClick();
		back(select, pore);
		assertEquals(1, rows("hair_pore_result"));

		HairMeasure_Activity count = open(select, R.id.btnHairCount, HairMeasure_Activity.class);
		count.findViewById(R.id.buttonAnalysis).performClick();
		// Each tap on an empty spot adds one label, so three taps give a count of 3.
		for (Point p : new Point[] { new Point(100, 100), new Point(500, 100), new Point(300, 400) })
			tap(count.skin_img, p.x, p.y);
		assertEquals(String.format(count.getString(R.string.count_result), 3), result(count));
		// A tap on an existing label selects it instead of adding one; Delete then removes it.
		tap(count.skin_img, 500, 100); // selects the label there
		count.findViewById(R.id.btnDelete).performClick();
		assertEquals(String.format(count.getString(R.string.count_result), 2), result(count));
		// Reset clears every label and disables Next until a new tap is made.
		count.findViewById(R.id.btnReset).performClick();
		assertEquals(0, count.skin_img.getLenDataSize());
		assertFalse(count.findViewById(R.id.buttonNext).isEnabled());
		tap(count.skin_img, 100, 100);
		count.findViewById(R.id.buttonNext).performClick();
		back(select, count);
		int id = count.getIntent().getIntExtra(HairMeasure_Activity.HAIR_COUNT_ID, -1);
		// One remaining label gives one 24-byte record.
		assertEquals(24, hairFile("hair_data", "c_" + id + ".dat").length());
	}

	@Test
	public void areaIsAnalysedInsideTheMaskAndSaved() throws Exception {
		SelectHairMeasure_Activity select = openHairMeasures(AppHost.startMain());
		for (int i = 0; i < 2; i++) {
			HairArea_Activity area = open(select, R.id.btnArea, HairArea_Activity.class);
			// The mask marks exactly HAIR_TOTAL_AREA pixels as inside the measured region.
			assertEquals(HairArea_Activity.HAIR_TOTAL_AREA, count(area.mMaskData));
			area.findViewById(R.id.buttonAnalysis).performClick();
			// The area found is a part of the mask, and the result text shows it with the total
			// and its percentage.
			assertTrue(area.mArea > 0 && area.mArea < HairArea_Activity.HAIR_TOTAL_AREA);
			assertEquals(String.format(area.getString(R.string.area_result), area.mArea, HairArea_Activity.HAIR_TOTAL_AREA,
					area.mArea * 100f / HairArea_Activity.HAIR_TOTAL_AREA), result(area));
			area.findViewById(R.id.buttonNext).performClick();
			back(select, area);
			TCS_DB db = new TCS_DB();
			db.open(Main_Activity.mDBFilePath);
			Cursor cur = db.searchHairAreaResultByCustId(CustomerInfo.SEL_CUSTOMER_ID);
			// After either visit, the customer has a single area row, holding the latest area.
			assertEquals(1, cur.getCount());
			cur.moveToFirst();
			assertEquals(area.mArea, new HairAreaData(cur).mArea);
			db.close();
		}
	}

	/**
	 * Counts the nonzero bytes, i.e. the pixels set in the mask.
	 */
	static int count(byte[] mask) {
		int n = 0;
		for (byte b : mask)
			if (b != 0)
				n++;
		return n;
	}

	@Test
	public void withTheDeviceTheCameraAndPagesGoThroughIt() throws Exception {
		// The device process serves the hair sample JPEG as its camera image.
		AppHost.startDevice("src/main/assets/hair_sample/hair.jpg");
		SelectHairMeasure_Activity select = openHairMeasures(AppHost.startMain());
		AppHost.waitFor(() -> AppHost.service.mTimer == null);
		HairMeasure_Activity hair = open(select, R.id.btnThickness, HairMeasure_Activity.class);
		// The image arrives from the device; the wait also needs no reply to be outstanding before
		// Analysis is clicked.
		assertTrue(AppHost.waitFor(() -> hair.skin_img.getImageData() != null && AppHost.service.mTimer == null));
		hair.findViewById(R.id.buttonAnalysis).performClick();
		assertTrue(AppHost.waitFor(() -> hair.mAnalyzing && AppHost.service.mTimer == null));
		// Analysis sent its request to the device, and the device answered it.
		assertTrue(AppHost.commands.contains("command 3 3"));
		tap(hair.skin_img, 320, 180);
		assertEquals(1, hair.skin_img.getMeasureCount());
		hair.findViewById(R.id.buttonNext).performClick();
		// With the device, Next closes the screen only after its request is answered, so the wait
		// is needed.
		assertTrue(AppHost.waitFor(hair::isFinishing));
		assertTrue(AppHost.commands.contains("command 4 3"));
	}

	@Test
	public void lengthUnitsAndTheFourRowLimit() throws Exception {
		// 282 pixels are one millimetre
		assertEquals(1000, HairMeasure_Activity.getLength(new Point(0, 0), new Point(282, 0)), 1e-9);
		// (10,10) to (10,151) is 141 pixels, half of 282, so 500.
		assertEquals(500, HairMeasure_Activity.getLength(new Point(10, 10), new Point(10, 151)), 1e-9);

		SelectHairMeasure_Activity select = openHairMeasures(AppHost.startMain());
		select.getSharedPreferences(Main_Activity.PREF_NAME, 0).edit()
				.putInt("HairUnit", System_Activity.HairUnit.MilliM.ordinal()).commit();
		HairMeasure_Activity hair = open(select, R.id.btnThickness, HairMeasure_Activity.class);
		hair.findViewById(R.id.buttonAnalysis).performClick();
		tap(hair.skin_img, 320, 180);
		double um = hair.skin_img.getMeasureAverage();
		// With the millimetre unit, the same micrometre average is shown divided by 1000.
		assertEquals(String.format(hair.getString(R.string.thickness_result_mm), 1, um / 1000, 0.0), result(hair));

		TCS_DB db = new TCS_DB();
		db.open(Main_Activity.mDBFilePath);
		long first = -1;
		for (int i = 0; i < 5; i++) {
			ThicknessData data = new ThicknessData();
			data.mUserId = CustomerInfo.SEL_CUSTOMER_ID;
			// Five rows are inserted for one customer; only the newest four are kept, and the
			// first row's data file is deleted with it.
			long id = db.insertThicknessResult(data, Collections.<HairData>emptyIterator());
			if (i == 0)
				first = id;
			assertTrue(hairFile("hair_data", "t_" + id + ".dat").isFile());
		}
		assertEquals(4, db.searchThicknessResultByCustId(CustomerInfo.SEL_CUSTOMER_ID).getCount());
		assertFalse(hairFile("hair_data", "t_" + first + ".dat").exists());
		db.close();
	}
}
