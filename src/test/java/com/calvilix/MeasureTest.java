/*
 * Walks a customer from the list through part and course to the skin measurement screen, then
 * checks that the five items are analysed, scored, graded and saved, with the device and without
 * it. openMeasure creates the customer and can store a previous texture score. analyse presses
 * analysis and waits for a score and an idle service timer. mesh steps through items, opens the 3D
 * view and renders one frame into a GL proxy that records calls. Further tests cover the private
 * image save, the normalisation tables, grade bands and the mesh built from the measured image.
 */
package com.calvilix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 7 and 8: skin measurement item by item, and the 3D view of a measured image. */
@RunWith(RobolectricTestRunner.class)
public class MeasureTest {

	@After
	public void tearDown() throws Exception {
		AppHost.stop();
	}

	/** From the customer list through part and course to the measurement, as a user goes. */
	static Measure_Activity openMeasure(Main_Activity main, int prevTexture) throws InterruptedException {
		SelectCustomer_Activity list = CustomerTest.openCustomers(main);
		CustomerTest.saveForm(list, R.id.buttonNew, "Ann Lee", "ann@example.org", "1980");
		// A prevTexture of 0 or more stores an earlier result carrying only that texture score,
		// which the screen shows as the previous score. A negative value stores nothing.
		if (prevTexture >= 0) {
			TCS_DB db = new TCS_DB();
			db.open(Main_Activity.mDBFilePath);
			SkinResultData prev = new SkinResultData(null);
			prev.mCustID = CustomerTest.item(list, 0).mId;
			prev.mTexture = prevTexture;
			db.insertSkinResult(prev);
			db.close();
		}
		CustomerTest.select(list, 0);
		list.findViewById(R.id.buttonNext).performClick();
		// Each screen is built from the intent the previous one started. The course intent is read
		// without any click on the part screen.
		SelectPart_Activity part = Robolectric.buildActivity(SelectPart_Activity.class,
				AppHost.started(SelectPart_Activity.class)).setup().get();
		SelectCourse_Activity course = Robolectric.buildActivity(SelectCourse_Activity.class,
				AppHost.started(SelectCourse_Activity.class)).setup().get();
		course.findViewById(R.id.buttonNext).performClick();
		return Robolectric.buildActivity(Measure_Activity.class, AppHost.started(Measure_Activity.class)).setup().get();
	}

	static String text(Measure_Activity m, int id) {
		return ((TextView) m.findViewById(id)).getText().toString();
	}

	static void analyse(Measure_Activity m) throws InterruptedException {
		// mMode is read before the click, so the wait checks the score of the item being analysed.
		int mode = m.mMode;
		m.findViewById(R.id.buttonAnalysis).performClick();
		// A negative value counts as not yet scored. Without a device there is no service to wait
		// for; with one, its timer must have cleared.
		assertTrue(AppHost.waitFor(() -> m.mResult.getValue(mode) >= 0 && (AppHost.service == null
				|| AppHost.service.mTimer == null)));
	}

	@Test
	public void eachItemIsAnalysedScoredAndSavedWithoutDevice() throws Exception {
		Measure_Activity m = openMeasure(AppHost.startMain(), 40);
		assertEquals(0, m.mMode);
		assertEquals(m.getString(R.string.texture), text(m, R.id.textMeasure));
		assertEquals("40", text(m, R.id.textPrevScore));
		assertNotNull(m.skin_img.getImage());

		// Next before analysis keeps mode 0 and shows nor_analysis_msg filled with the item's
		// name.
		m.findViewById(R.id.buttonNext).performClick();
		assertEquals(0, m.mMode);
		assertEquals(String.format(m.getString(R.string.nor_analysis_msg), m.getString(R.string.texture)),
				ShadowToast.getTextOfLatestToast());

		int[] values = new int[5];
		for (int i = 0; i < 5; i++) {
			assertEquals(i, m.mMode);
			analyse(m);
			values[i] = m.mResult.getValue(i);
			assertTrue(values[i] <= 99);
			assertEquals(String.valueOf(values[i]), text(m, R.id.textTodayScore));
			// getGrade returns 0, 1 or 2; adding 65 turns it into the letter A, B or C, using the
			// selected customer's age.
			assertEquals(String.valueOf((char) (Measure_Activity.getGrade(values[i], i, CustomerInfo.SEL_CUSTOMER_AGE) + 65)),
					text(m, R.id.textTodayGrade));
			m.findViewById(R.id.buttonNext).performClick();
		}

		// After the fifth item, next opens SkinResult_Activity for a result.
		Intent toResult = shadowOf(m).getNextStartedActivityForResult().intent;
		assertEquals(SkinResult_Activity.class.getName(), toResult.getComponent().getClassName());
		TCS_DB db = new TCS_DB();
		db.open(Main_Activity.mDBFilePath);
		// The saved record is read back by the result's id, and its five values must equal the
		// scores shown on screen.
		Cursor cur = db.searchSkinResultById(m.mResult.mId);
		assertTrue(cur.moveToFirst());
		SkinResultData saved = new SkinResultData(cur);
		db.close();
		int[] stored = new int[5];
		for (int i = 0; i < 5; i++)
			stored[i] = saved.getValue(i);
		assertArrayEquals(values, stored);
		// Images are stored as id_item.jpg, plus a pore result image, and no name without the id
		// prefix is left behind.
		String dir = Environment.getExternalStorageDirectory() + Main_Activity.APP_PATH + "/skin_image/";
		for (String name : new String[] { "texture", "pigmentation", "color", "pore", "wrinkle" })
			assertTrue(name, new File(dir + m.mResult.mId + "_" + name + ".jpg").isFile());
		assertTrue(new File(dir + m.mResult.mId + "_pore_res.jpg").isFile());
		assertTrue(!new File(dir + "texture.jpg").exists());
	}

	@Test
	public void withTheDeviceCameraAndResultPacketsGoThroughIt() throws Exception {
		AppHost.startDevice();
		Measure_Activity m = openMeasure(AppHost.startMain(), -1);
		assertTrue(AppHost.waitFor(() -> MSS_Service.image_size > 0 && m.skin_img.getImageData() != null));
		// Commands are cleared so that only those sent by the analysis are checked.
		AppHost.commands.clear();
		analyse(m);
		int value = m.mResult.getValue(0);
		assertTrue(AppHost.commands.contains("command 3 3"));
		assertTrue(AppHost.commands.contains("command 6 1"));
		assertEquals(String.valueOf(value), text(m, R.id.textTodayScore));
	}

	@Test
	public void theResultImageKeepsGrayLevelsOver127() throws Exception {
		Measure_Activity m = openMeasure(AppHost.startMain(), -1);
		byte[] gray = new byte[640 * 480];
		// Gray 200 is -56 as a signed byte. The decoded red and blue channels must stay within 2
		// of 200, which allows for JPEG loss and shows the level was not read as negative.
		for (int i = 0; i < gray.length; i++)
			gray[i] = (byte) 200;
		String file = m.getCacheDir() + "/gray.jpg";
		// saveMeasurImage is private, so it is reached by reflection.
		Method save = Measure_Activity.class.getDeclaredMethod("saveMeasurImage", String.class, int.class, int.class, byte[].class);
		save.setAccessible(true);
		save.invoke(m, file, 640, 480, gray);
		int pixel = BitmapFactory.decodeFile(file).getPixel(320, 240);
		assertTrue(Math.abs((pixel & 0xff) - 200) <= 2);
		assertTrue(Math.abs(((pixel >> 16) & 0xff) - 200) <= 2);
	}

	@Test
	public void normalisationAndGradeBands() throws Exception {
		Measure_Activity m = openMeasure(AppHost.startMain(), -1);
		// four bands of 33 points, clamped at both ends
		assertEquals(0, m.normalizeValue_4(100, 200, 1800, 4100, 17000));
		// Worked case: 1000 lies 800 into the 200 to 1800 band, which is half of 1600. Half of 33
		// is 16.5, and the result is 16.
		assertEquals(16, m.normalizeValue_4(1000, 200, 1800, 4100, 17000));
		assertEquals(33, m.normalizeValue_4(1800, 200, 1800, 4100, 17000));
		assertEquals(66, m.normalizeValue_4(4100, 200, 1800, 4100, 17000));
		assertEquals(99, m.normalizeValue_4(20000, 200, 1800, 4100, 17000));
		// three-point table: x1..x2 to 0..50, x2..x3 to 50..99
		Method norm = Measure_Activity.class.getDeclaredMethod("normalizeValue", double.class, int.class);
		norm.setAccessible(true);
		// invoke returns a boxed Integer, and the expected int is boxed to match.
		assertEquals(0, norm.invoke(m, 10.0, 1));
		assertEquals(50, norm.invoke(m, 94.0, 1));
		assertEquals(99, norm.invoke(m, 120.0, 1));
		// grade A above hi, B from lo to hi, C below lo (age band 3 of skin tone: 68 / 30)
		assertEquals(0, Measure_Activity.getGrade(69, 3, 3));
		assertEquals(1, Measure_Activity.getGrade(68, 3, 3));
		assertEquals(1, Measure_Activity.getGrade(30, 3, 3));
		assertEquals(2, Measure_Activity.getGrade(29, 3, 3));
	}

	/** Records the GL calls the renderer makes, keeping the vertex buffer it hands over. */
	static GL10 recordingGl(List<String> calls, FloatBuffer[] vertices) {
		// Every call's name is recorded and null is returned. glVertexPointer's fourth argument,
		// the vertex buffer, is kept in vertices[0].
		return (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class }, (p, method, args) -> {
			calls.add(method.getName());
			if (method.getName().equals("glVertexPointer"))
				vertices[0] = (FloatBuffer) args[3];
			return null;
		});
	}

	static float[] mesh(Measure_Activity m, int mode) throws Exception {
		// Earlier items are analysed and passed with next until mMode reaches the wanted item.
		while (m.mMode < mode) {
			analyse(m);
			m.findViewById(R.id.buttonNext).performClick();
		}
		m.findViewById(R.id.button3D).performClick();
		Intent intent = shadowOf(m).getNextStartedActivity();
		assertEquals(Skin3D_Activity.class.getName(), intent.getComponent().getClassName());
		// The 3D screen gets the path of an image file that already exists.
		assertTrue(new File(intent.getStringExtra(Measure_Activity.IMAGE_PATH)).isFile());
		Skin3D_Activity view3d = Robolectric.buildActivity(Skin3D_Activity.class, intent).setup().get();
		// The renderer sits in a private field of the surface view, so reflection reaches it.
		java.lang.reflect.Field field = TouchSurfaceView.class.getDeclaredField("mRenderer");
		field.setAccessible(true);
		SkinRenderer renderer = (SkinRenderer) field.get(view3d.findViewById(R.id.skin_3d_view));

		List<String> calls = new ArrayList<>();
		FloatBuffer[] vertices = new FloatBuffer[1];
		GL10 gl = recordingGl(calls, vertices);
		// The GL callbacks are driven by hand in the same order a surface would call them:
		// created, changed, then draw.
		renderer.onSurfaceCreated(gl, null);
		renderer.onSurfaceChanged(gl, 800, 480);
		renderer.onDrawFrame(gl);
		// The 3D screen counts as ready once its latest dialog is no longer showing.
		AppHost.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertTrue(view3d.findViewById(R.id.exit_btn).isShown());
		assertTrue(calls.contains("glDrawArrays"));
		float[] v = new float[vertices[0].capacity()];
		vertices[0].get(v);
		// Six floats per point of a 320 by 240 grid, plus 18 leading floats: 460800 + 18 = 460818.
		assertEquals(320 * 240 * 6 + 18, v.length);
		// Pressing analysis here returns the screen to live, so a later mesh call can go on with
		// the next item.
		m.findViewById(R.id.buttonAnalysis).performClick(); // back to live for the next item
		return v;
	}

	@Test
	public void the3DMeshIsBuiltFromTheMeasuredImage() throws Exception {
		Measure_Activity m = openMeasure(AppHost.startMain(), -1);
		float[] texture = mesh(m, 0);
		float[] wrinkle = mesh(m, 4);
		// grid point (j, i) of row 10: x, y and a height from the image's gray level less 100
		int index = (10 * 320 + 5) * 6 + 18;
		assertEquals(5 - 160, texture[index], 0);
		assertEquals(10 - 120, texture[index + 1], 0);
		float min = Float.MAX_VALUE, max = -Float.MAX_VALUE;
		// The scan starts after the 18 leading floats and stops before the last row. Heights are
		// gray levels less 100, so they must fall within -100 to 155 and must vary.
		for (int i = 18; i < texture.length - 6 * 320; i += 6) {
			min = Math.min(min, texture[i + 2]);
			max = Math.max(max, texture[i + 2]);
		}
		assertTrue(min >= -100 && max <= 155 && max > min);
		// The wrinkle image differs from the texture image, so the same grid point gets a
		// different height.
		assertNotEquals(texture[index + 2], wrinkle[index + 2], 0);
	}
}
