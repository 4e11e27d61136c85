/*
 * Robolectric tests of the customer flow, run against the app's real database and activities. Each
 * test starts Main_Activity through AppHost, opens the customer list from its Start button, and
 * drives forms and lists by clicking views. Results are then handed back by hand with
 * receiveResult, since Robolectric starts no activity on its own. Alerts are read after idling the
 * main looper, and tearDown stops the service and any device process so the next test begins
 * unconnected.
 */
package com.calvilix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Calendar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 6: customers, and the part and course that lead to a measurement. */
@RunWith(RobolectricTestRunner.class)
public class CustomerTest {

	/**
	 * Runs after every test, so a failing test still leaves no bound service, device process or
	 * connected flag behind.
	 */
	@After
	public void tearDown() throws Exception {
		AppHost.stop();
	}

	/**
	 * Clicking Start only records an intent; the list activity is then built from that intent so
	 * it sees the same extras the app sent.
	 */
	static SelectCustomer_Activity openCustomers(Main_Activity main) throws InterruptedException {
		main.findViewById(R.id.ButtonStart).performClick();
		return Robolectric.buildActivity(SelectCustomer_Activity.class, AppHost.started(SelectCustomer_Activity.class)).setup().get();
	}

	static void type(CustomerInfo_Activity form, int id, String text) {
		((EditText) form.findViewById(id)).setText(text);
	}

	/** Opens the form with button id, fills it, saves it and hands the result back to the list. */
	static void saveForm(SelectCustomer_Activity list, int button, String name, String mail, String year) {
		// The form is started for a result; the request is taken so the form can be built from it
		// and its result code returned to the same request.
		list.findViewById(button).performClick();
		ShadowActivity.IntentForResult request = shadowOf(list).getNextStartedActivityForResult();
		CustomerInfo_Activity form = Robolectric.buildActivity(CustomerInfo_Activity.class, request.intent).setup().get();
		type(form, R.id.editName, name);
		type(form, R.id.editMail, mail);
		type(form, R.id.editYear, year);
		type(form, R.id.editMonth, "3");
		type(form, R.id.editDay, "7");
		form.findViewById(R.id.buttonSave).performClick();
		// Save finishes the form only when every field passes, so this also checks that the given
		// values are valid.
		assertTrue(form.isFinishing());
		// Delivers the form's result code to the list, which reloads its rows.
		shadowOf(list).receiveResult(request.intent, shadowOf(form).getResultCode(), null);
	}

	static void select(SelectCustomer_Activity list, int position) {
		ListView view = (ListView) list.findViewById(R.id.listCustomer);
		// Clicks a row with no view, which is enough for the list's item listener to select that
		// customer.
		view.performItemClick(null, position, position);
	}

	static CustomerInfo item(SelectCustomer_Activity list, int position) {
		return (CustomerInfo) ((ListView) list.findViewById(R.id.listCustomer)).getItemAtPosition(position);
	}

	static int count(SelectCustomer_Activity list) {
		return ((ListView) list.findViewById(R.id.listCustomer)).getCount();
	}

	static String latestAlert() {
		// Idling first lets any dialog posted by the click appear before the latest alert is read.
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void addSearchEditAndDeleteCustomers() throws Exception {
		// The database starts with no customers in each test.
		SelectCustomer_Activity list = openCustomers(AppHost.startMain());
		assertEquals(0, count(list));
		saveForm(list, R.id.buttonNew, "Ann Lee", "ann@example.org", "1980");
		saveForm(list, R.id.buttonNew, "Bob Roy", "bob@mail.test", "1990");
		assertEquals(2, count(list));
		// Rows are listed in insertion order here, so position 0 is the first customer saved.
		assertEquals("ann@example.org", item(list, 0).mEmail);

		((EditText) list.findViewById(R.id.editName)).setText("roy");
		// The lowercase query "roy" finds "Bob Roy", so the name search does not depend on case.
		list.findViewById(R.id.buttonSearch).performClick();
		assertEquals(1, count(list));
		assertEquals("Bob Roy", item(list, 0).mName);
		list.findViewById(R.id.radioMail).performClick();
		((EditText) list.findViewById(R.id.editMail)).setText("example");
		list.findViewById(R.id.buttonSearch).performClick();
		assertEquals(1, count(list));
		assertEquals("Ann Lee", item(list, 0).mName);
		// Edit stays disabled until a row is clicked.
		assertFalse(list.findViewById(R.id.buttonEdit).isEnabled());

		select(list, 0);
		assertTrue(list.findViewById(R.id.buttonEdit).isEnabled());
		list.findViewById(R.id.buttonEdit).performClick();
		// Peek rather than take: saveForm below clicks Edit again and takes the next request
		// itself.
		CustomerInfo_Activity form = Robolectric.buildActivity(CustomerInfo_Activity.class,
				shadowOf(list).peekNextStartedActivityForResult().intent).setup().get();
		assertEquals("Ann Lee", ((TextView) form.findViewById(R.id.editName)).getText().toString());
		assertEquals("3", ((TextView) form.findViewById(R.id.editMonth)).getText().toString());
		// The form shows the create and last-visit times as 19-character strings.
		assertEquals(19, ((TextView) form.findViewById(R.id.editCreateTime)).getText().length());
		assertEquals(19, ((TextView) form.findViewById(R.id.editLastVisitedTime)).getText().length());
		// Edit saves over the selected customer, so the count stays at 2. The birthday is stored
		// as year, two-digit month and two-digit day: 1981, 3 and 7 give "19810307".
		saveForm(list, R.id.buttonEdit, "Ann Moss", "ann@example.org", "1981");
		assertEquals(2, count(list));
		assertEquals("Ann Moss", item(list, 0).mName);
		assertEquals("19810307", item(list, 0).mBirthday);

		// A result row is written directly for the customer about to be deleted, so the delete can
		// be checked to remove it too.
		TCS_DB db = new TCS_DB();
		db.open(Main_Activity.mDBFilePath);
		SkinResultData result = new SkinResultData(null);
		result.mCustID = item(list, 0).mId;
		db.insertSkinResult(result);
		select(list, 0);
		list.findViewById(R.id.buttonDelete).performClick();
		// The confirmation names the customer, using the delete_msg format.
		assertEquals(String.format(list.getString(R.string.delete_msg), "Ann Moss"), latestAlert());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, count(list));
		assertEquals("Bob Roy", item(list, 0).mName);
		// Deleting from the list also removed that customer's skin results.
		assertEquals(0, db.searchSkinResultByCustId(result.mCustID).getCount());
		// a delete by id takes that customer's results, whoever is selected (no one now)
		result.mCustID = item(list, 0).mId;
		db.insertSkinResult(result);
		// Called directly on the database, with no selection in the list.
		db.deleteCustomer(result.mCustID);
		assertEquals(0, db.searchSkinResultByCustId(result.mCustID).getCount());
		db.close();
	}

	/**
	 * Each step fixes the field that failed in the previous step and breaks a later one. The alert
	 * shown therefore proves the order of checks: name, mail, a missing birthday part, then the
	 * year, month and day ranges. The current year is computed, as the year message embeds it and
	 * the year after it must fail.
	 */
	@Test
	public void theFormChecksItsFieldsInOrder() throws Exception {
		SelectCustomer_Activity list = openCustomers(AppHost.startMain());
		list.findViewById(R.id.buttonNew).performClick();
		CustomerInfo_Activity form = Robolectric.buildActivity(CustomerInfo_Activity.class,
				shadowOf(list).getNextStartedActivityForResult().intent).setup().get();
		int year = Calendar.getInstance().get(Calendar.YEAR);
		String[][] steps = {
				{ "", "", "", "", "", form.getString(R.string.name_error) },
				{ "Ann", "", "", "", "", form.getString(R.string.mail_error) },
				{ "Ann", "a@b.c", "1980", "", "7", form.getString(R.string.birthday_error) },
				{ "Ann", "a@b.c", "1849", "3", "7", "1850 < Year < " + year },
				{ "Ann", "a@b.c", String.valueOf(year + 1), "3", "7", "1850 < Year < " + year },
				{ "Ann", "a@b.c", "1980", "13", "7", "1 <= Month <= 12" },
				{ "Ann", "a@b.c", "1980", "3", "32", "1 <= Day <= 31" } };
		for (String[] s : steps) {
			type(form, R.id.editName, s[0]);
			type(form, R.id.editMail, s[1]);
			type(form, R.id.editYear, s[2]);
			type(form, R.id.editMonth, s[3]);
			type(form, R.id.editDay, s[4]);
			form.findViewById(R.id.buttonSave).performClick();
			assertEquals(s[5], latestAlert());
			// A failed check keeps the form open so the user can correct it.
			assertFalse(form.isFinishing());
		}
		// The last step left day 32; with day 31, every field in 1980-03-31 passes, and the form
		// closes with REFRESH.
		type(form, R.id.editDay, "31");
		form.findViewById(R.id.buttonSave).performClick();
		assertTrue(form.isFinishing());
		assertEquals(SelectCustomer_Activity.REFRESH, shadowOf(form).getResultCode());
	}

	/**
	 * A customer with no stored results: View Data routes through the part screen to the result
	 * screen, which the test makes report nothing.
	 */
	@Test
	public void viewDataWithoutResultsShowsNoData() throws Exception {
		SelectCustomer_Activity list = openCustomers(AppHost.startMain());
		saveForm(list, R.id.buttonNew, "Ann Lee", "ann@example.org", "1980");
		select(list, 0);
		list.findViewById(R.id.buttonViewData).performClick();
		ShadowActivity.IntentForResult toPart = shadowOf(list).getNextStartedActivityForResult();
		assertTrue(toPart.intent.getBooleanExtra(SelectCustomer_Activity.VIEW_DATA_MODE, false));
		SelectPart_Activity part = Robolectric.buildActivity(SelectPart_Activity.class, toPart.intent).setup().get();
		Intent toResult = shadowOf(part).getNextStartedActivityForResult().intent;
		assertEquals(SkinResult_Activity.class.getName(), toResult.getComponent().getClassName());
		assertEquals(part.getString(R.string.data_history), ((TextView) part.findViewById(R.id.title)).getText().toString());

		// Result code 1 from the result screen makes the part screen finish; the list then shows
		// no_data.
		shadowOf(part).receiveResult(toResult, 1, null); // the result screen found nothing
		assertTrue(part.isFinishing());
		shadowOf(list).receiveResult(toPart.intent, shadowOf(part).getResultCode(), null);
		assertEquals(list.getString(R.string.no_data), latestAlert());
	}

	/**
	 * A stored result becomes the "previous" values passed along with the visit. Texture 61 and
	 * wrinkle 42 appear at positions 0 and 4 of PREV_DATA, and the date is formatted with
	 * TCS_DB.formDate.
	 */
	@Test
	public void nextPassesThePreviousResultOnToPartAndCourse() throws Exception {
		Main_Activity main = AppHost.startMain();
		SelectCustomer_Activity list = openCustomers(main);
		saveForm(list, R.id.buttonNew, "Ann Lee", "ann@example.org", "1980");
		TCS_DB db = new TCS_DB();
		db.open(Main_Activity.mDBFilePath);
		SkinResultData result = new SkinResultData(null);
		result.mCustID = item(list, 0).mId;
		result.mTexture = 61;
		result.mWrinkle = 42;
		db.insertSkinResult(result);
		db.close();

		select(list, 0);
		list.findViewById(R.id.buttonNext).performClick();
		Intent toPart = shadowOf(list).getNextStartedActivity();
		int[] prev = toPart.getIntArrayExtra(SelectCustomer_Activity.PREV_DATA);
		assertEquals(61, prev[0]);
		assertEquals(42, prev[4]);
		assertEquals(TCS_DB.formDate(result.mMeasureDate), toPart.getStringExtra(SelectCustomer_Activity.PREV_DATE));
		// Next also sets the selected customer's age group as whole decades minus one. For
		// example, a customer born in 1980, in a year 45 years later, gives 45 / 10 - 1 = 3.
		assertEquals((Calendar.getInstance().get(Calendar.YEAR) - 1980) / 10 - 1, CustomerInfo.SEL_CUSTOMER_AGE);

		// Skin mode (the default) goes straight on to the course.
		SelectPart_Activity part = Robolectric.buildActivity(SelectPart_Activity.class, toPart).setup().get();
		Intent toCourse = shadowOf(part).getNextStartedActivityForResult().intent;
		assertEquals(SelectCourse_Activity.class.getName(), toCourse.getComponent().getClassName());

		SelectCourse_Activity course = Robolectric.buildActivity(SelectCourse_Activity.class, toCourse).setup().get();
		course.findViewById(R.id.buttonNext).performClick();
		Intent toMeasure = shadowOf(course).getNextStartedActivityForResult().intent;
		// The default course checks all five measurements, and PREV_DATA is passed on unchanged to
		// the measurement screen.
		assertArrayEquals(new boolean[] { true, true, true, true, true },
				toMeasure.getBooleanArrayExtra(SelectCourse_Activity.CHECKED_MEASUREMENT));
		assertArrayEquals(prev, toMeasure.getIntArrayExtra(SelectCustomer_Activity.PREV_DATA));

		// Choosing measurements one by one starts with none checked and Next disabled. Checking
		// pigmentation and wrinkle sets only positions 1 and 4.
		course.findViewById(R.id.radioSelect).performClick();
		assertFalse(course.findViewById(R.id.buttonNext).isEnabled());
		course.findViewById(R.id.checkPigmentation).performClick();
		course.findViewById(R.id.checkWrinkle).performClick();
		assertTrue(course.findViewById(R.id.buttonNext).isEnabled());
		course.findViewById(R.id.buttonNext).performClick();
		assertArrayEquals(new boolean[] { false, true, false, false, true },
				shadowOf(course).getNextStartedActivityForResult().intent.getBooleanArrayExtra(SelectCourse_Activity.CHECKED_MEASUREMENT));
	}

	/**
	 * MeasureMode is read when SelectPart_Activity is created. Hair mode goes straight to the hair
	 * measurements, while SkinHair shows both buttons and starts nothing until one is clicked.
	 */
	@Test
	public void theMeasureModeChoosesSkinHairOrBoth() throws Exception {
		Main_Activity main = AppHost.startMain();
		android.content.SharedPreferences pref = main.getSharedPreferences(Main_Activity.PREF_NAME, 0);
		pref.edit().putInt("MeasureMode", System_Activity.MeasurePart.Hair.ordinal()).commit();
		SelectPart_Activity part = Robolectric.buildActivity(SelectPart_Activity.class).setup().get();
		assertEquals(SelectHairMeasure_Activity.class.getName(),
				shadowOf(part).getNextStartedActivityForResult().intent.getComponent().getClassName());

		pref.edit().putInt("MeasureMode", System_Activity.MeasurePart.SkinHair.ordinal()).commit();
		part = Robolectric.buildActivity(SelectPart_Activity.class).setup().get();
		assertNotNull(part.findViewById(R.id.btnSkin));
		assertEquals(null, shadowOf(part).getNextStartedActivityForResult());
		part.findViewById(R.id.btnHair).performClick();
		assertEquals(SelectHairMeasure_Activity.class.getName(),
				shadowOf(part).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}
}
