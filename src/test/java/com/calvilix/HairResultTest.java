/*
 * Drives a hair customer through whole measurement visits with Robolectric activities, then checks
 * the hair result screen and its report. measureAll makes one visit's five measurements from the
 * choice screen, and results repeats it once per round before opening the result screen from the
 * intent AppHost recorded. The tests cover the tabs, history slots, graph and full-image view, the
 * graph helpers, view-data mode with no records, the report's mail and print paths, and a report
 * whose data files were deleted. AppHost.stop runs after every test.
 */
package com.calvilix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Gallery;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Jobs 12 and 13: hair results with their history, and the hair report. */
@RunWith(RobolectricTestRunner.class)
public class HairResultTest {

	@After
	public void tearDown() throws Exception {
		AppHost.stop();
	}

	/** The five hair measurements, as a user makes them from the choice screen. */
	static void measureAll(SelectHairMeasure_Activity select, int round) throws Exception {
		// Each measurement is opened from the choice screen and, once its next button is pressed,
		// HairMeasureTest.back returns to that same choice screen for the next one.
		ScalpType_Activity scalp = HairMeasureTest.open(select, R.id.btnScalpType, ScalpType_Activity.class);
		Gallery gallery = (Gallery) scalp.findViewById(R.id.listScalpType);
		// The selection moves with the round, so successive visits store different scalp types:
		// round 0 picks entry 1 and round 1 picks entry 2, which is the scalp_type entry the tabs
		// test expects to see for the newest of two visits.
		gallery.setSelection(round + 1);
		// Next is pressed only once the Gallery has laid out its selected child.
		AppHost.waitFor(() -> gallery.getSelectedView() != null);
		scalp.findViewById(R.id.buttonNext).performClick();
		HairMeasureTest.back(select, scalp);

		// These three measurements share HairMeasure_Activity and differ only in the choice button
		// that opened it.
		int[] buttons = { R.id.btnThickness, R.id.btnPore, R.id.btnHairCount };
		for (int button : buttons) {
			HairMeasure_Activity hair = HairMeasureTest.open(select, button, HairMeasure_Activity.class);
			hair.findViewById(R.id.buttonAnalysis).performClick();
			HairMeasureTest.tap(hair.skin_img, 320, 180);
			// For pores, a drag on measure_img starts at x 20 and ends at 60 + 40 * round, so
			// round 0 drags 40 pixels and round 1 drags 80. The looper is idled so work posted by
			// the touches runs before next is pressed.
			if (button == R.id.btnPore) {
				View len = hair.findViewById(R.id.measure_img);
				HairMeasureTest.touch(len, MotionEvent.ACTION_DOWN, 20, 20);
				HairMeasureTest.touch(len, MotionEvent.ACTION_MOVE, 60 + 40 * round, 20);
				HairMeasureTest.touch(len, MotionEvent.ACTION_UP, 60 + 40 * round, 20);
				shadowOf(Looper.getMainLooper()).idle();
			}
			// Every measurement gets this second tap except thickness in round 0. The tabs test
			// relies on that difference: the newest visit's thickness shows two entries and the
			// first visit's shows one.
			if (button != R.id.btnThickness || round > 0)
				HairMeasureTest.tap(hair.skin_img, 100, 234);
			hair.findViewById(R.id.buttonNext).performClick();
			HairMeasureTest.back(select, hair);
		}

		// The area measurement takes no taps; it goes straight from analysis to next.
		HairArea_Activity area = HairMeasureTest.open(select, R.id.btnArea, HairArea_Activity.class);
		area.findViewById(R.id.buttonAnalysis).performClick();
		area.findViewById(R.id.buttonNext).performClick();
		HairMeasureTest.back(select, area);
	}

	/**
	 * rounds must be at least 1. With 0 the loop never runs, select stays null and the click below
	 * throws a NullPointerException.
	 */
	static HairResult_Activity results(int rounds) throws Exception {
		SelectCustomer_Activity list = HairMeasureTest.hairCustomer(AppHost.startMain());
		SelectHairMeasure_Activity select = null;
		for (int round = 0; round < rounds; round++)
			measureAll(select = HairMeasureTest.openHairMeasures(list), round); // a visit each
		select.findViewById(R.id.btnResult).performClick();
		return Robolectric.buildActivity(HairResult_Activity.class, AppHost.started(HairResult_Activity.class)).setup().get();
	}

	static String text(HairResult_Activity r, int id) {
		return ((TextView) r.findViewById(id)).getText().toString();
	}

	/**
	 * Only VISIBLE counts as shown; INVISIBLE and GONE both read as hidden.
	 */
	static boolean shown(HairResult_Activity r, int id) {
		return r.findViewById(id).getVisibility() == View.VISIBLE;
	}

	@Test
	public void tabsHistorySlotsGraphAndFullImages() throws Exception {
		HairResult_Activity r = results(2);
		assertEquals(r.getString(R.string.result), text(r, R.id.title));
		// scalp type: two slots, the newest in the big view with its type and sample image
		assertNotEquals("--", text(r, R.id.btnCheck2));
		assertEquals("--", text(r, R.id.btnCheck3));
		assertEquals(r.getResources().getStringArray(R.array.scalp_type)[2], text(r, R.id.txt2));
		assertTrue(shown(r, R.id.SkinImage2));
		// The scalp type tab shows the sample image rather than the graph.
		assertTrue(!shown(r, R.id.Graph));
		assertNotNull(r.mHairView.getImage());

		// The thickness tab brings up the graph and the average/deviation radio buttons.
		r.findViewById(R.id.btnThickness).performClick();
		assertTrue(shown(r, R.id.Graph) && shown(r, R.id.radioAvg));
		assertEquals(2, r.mHairView.getLenDataSize()); // the labels of the newest .dat file
		// Clicking the older slot's image switches the view to the first visit, where thickness
		// was tapped once, so one entry remains.
		r.findViewById(R.id.Img).performClick();
		assertEquals(1, r.mHairView.getLenDataSize());
		assertTrue(text(r, R.id.txtDate).startsWith(r.getString(R.string.measure_date)));

		// Off the scalp type tab, txt2 carries the graph caption instead of a scalp type name.
		r.findViewById(R.id.btnPore).performClick();
		assertEquals(r.getString(R.string.graph), text(r, R.id.txt2));
		r.findViewById(R.id.radioSd).performClick();
		assertTrue(((MyRadioButton) r.findViewById(R.id.radioSd)).isSelected());
		// The count tab hides the average/deviation choice.
		r.findViewById(R.id.btnCount).performClick();
		assertTrue(!shown(r, R.id.radioAvg));
		r.findViewById(R.id.btnArea).performClick();
		assertNotNull(r.mHairView.getImage());

		// btnImageView toggles between the full-image layout and the normal one, so a second press
		// restores the normal layout.
		r.findViewById(R.id.btnImageView).performClick();
		assertTrue(shown(r, R.id.layoutImageView) && !shown(r, R.id.layout));
		assertNotNull(((SkinView) r.findViewById(R.id.SkinFullImage2)).getImage());
		r.findViewById(R.id.btnImageView).performClick();
		assertTrue(shown(r, R.id.layout));
		r.findViewById(R.id.buttonExit).performClick();
		assertTrue(r.isFinishing());
	}

	@Test
	public void rulesOfTheGraph() throws Exception {
		HairResult_Activity r = results(1);
		assertEquals(40, r.getGraphMax(37));
		assertEquals(100, r.getGraphMax(50));
		assertEquals(500, r.getGraphMax(480));
		java.util.ArrayList<HairData> lens = new java.util.ArrayList<>();
		for (double len : new double[] { 2, 4 }) {
			HairData d = new HairData();
			d.len = len;
			lens.add(d);
		}
		assertEquals(3, r.getAverage(lens), 1e-9);
		assertEquals(1, r.getStandardDeviation(lens, 3), 1e-6);
		assertEquals("2026-12-17\r\n07:54:09", r.formDate("20261217075409"));
	}

	@Test
	public void viewModeShowsTheOldestSlotAndNoDataReturnsOne() throws Exception {
		SelectCustomer_Activity list = HairMeasureTest.hairCustomer(AppHost.startMain());
		// In view-data mode, building the part screen is what starts the result screen; no click
		// is made on it.
		list.findViewById(R.id.buttonViewData).performClick();
		Robolectric.buildActivity(SelectPart_Activity.class, AppHost.started(SelectPart_Activity.class)).setup();
		Intent intent = AppHost.started(HairResult_Activity.class);
		assertTrue(intent.getBooleanExtra(SelectCustomer_Activity.VIEW_DATA_MODE, false));
		HairResult_Activity r = Robolectric.buildActivity(HairResult_Activity.class, intent).setup().get();
		// With no stored hair visits the result screen finishes at once and returns result code 1.
		assertTrue(r.isFinishing());
		assertEquals(1, shadowOf(r).getResultCode());
	}

	@Test
	public void reportGoesToTheMailAppAndToPrint() throws Exception {
		// Two visits give a three-page preview, and the list and the print data agree on that
		// count.
		HairResult_Activity r = results(2);
		Preview_Dialog dlg = SkinResultTest.openPreview(r, R.id.btnSend);
		assertEquals(3, dlg.previews.size());
		assertEquals(3, dlg.preview_lst.getChildCount());
		assertEquals(3, dlg.getPrintData().length);

		dlg.findViewById(R.id.btnMail).performClick();
		Intent send = AppHost.started(i -> Intent.ACTION_SEND.equals(i.getAction()));
		// EXTRA_EMAIL is a one-element array holding the customer's address from the list.
		assertArrayEquals(new String[] { "ann@example.org" }, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals(r.getString(R.string.hair_scalp_print_title), send.getStringExtra(Intent.EXTRA_SUBJECT));
		File pdf = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		assertEquals("FF_hair_scalp_result.pdf", pdf.getName());
		// The first four bytes must be the PDF signature, so a real PDF was written rather than an
		// empty file.
		assertEquals("%PDF", new String(Files.readAllBytes(pdf.toPath()), 0, 4, "US-ASCII"));

		dlg.findViewById(R.id.btnPrint).performClick();
		Intent print = AppHost.started(PrintDialogActivity.class);
		assertEquals("application/pdf", print.getType());
		// Printing reuses the same PDF file that was attached to the mail.
		assertEquals(pdf.getPath(), print.getData().getPath());
	}

	@Test
	public void reportWithAnImageButNoDataFile() throws Exception {
		HairResult_Activity r = results(1);
		File dir = new File(android.os.Environment.getExternalStorageDirectory() + Main_Activity.APP_PATH + "/hair_data");
		// listFiles returns null when the folder is missing, so this relies on the visit having
		// created hair_data.
		for (File f : dir.listFiles())
			assertTrue(f.delete());
		Preview_Dialog dlg = SkinResultTest.openPreview(r, R.id.btnSend);
		// Without data files the preview keeps its three pages, and the thickness tab has no
		// entries.
		assertEquals(3, dlg.previews.size());
		r.findViewById(R.id.btnThickness).performClick();
		assertEquals(0, r.mHairView.getLenDataSize());
	}
}
