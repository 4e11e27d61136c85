/*
 * Opens the manual from the main screen and checks that the gallery lists the chosen language's
 * pages and shows the selected page at full size. openManual clicks help, builds Manual_Activity
 * from the intent main started and waits until mPrevFileName is set. Changing the LanguageCode
 * preference switches the folder the pages come from.
 */
package com.calvilix;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.widget.Gallery;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 5: the manual's pages of the chosen language, the selected one full size. */
@RunWith(RobolectricTestRunner.class)
public class ManualTest {

	@After
	public void tearDown() throws Exception {
		AppHost.stop();
	}

	static Manual_Activity openManual(Main_Activity main) throws InterruptedException {
		main.findViewById(R.id.btnHelp).performClick();
		Manual_Activity manual = Robolectric.buildActivity(Manual_Activity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		// The test reads mPrevFileName only after it is set, so every check sees a loaded page.
		AppHost.waitFor(() -> manual.mPrevFileName != null);
		return manual;
	}

	@Test
	public void pagesOfTheLanguageWithTheSelectedOneFullSize() throws Exception {
		Main_Activity main = AppHost.startMain();
		Manual_Activity manual = openManual(main);
		Gallery gallery = (Gallery) manual.findViewById(R.id.gallery);
		assertEquals(2, gallery.getCount());
		assertEquals("manual/en/page1.jpg", manual.mPrevFileName);
		ImageView page = (ImageView) gallery.getSelectedView().findViewById(R.id.img);
		// The selected page's bitmap is 600 pixels wide, its full size rather than a thumbnail.
		assertEquals(600, ((BitmapDrawable) page.getDrawable()).getBitmap().getWidth());

		// commit writes the preference synchronously, so the next Manual_Activity already reads
		// fr.
		main.getSharedPreferences(Main_Activity.PREF_NAME, 0).edit().putString("LanguageCode", "fr").commit();
		assertEquals("manual/fr/page1.jpg", openManual(main).mPrevFileName);
	}
}
