/*
 * Robolectric tests that start MainActivity, pick spinner items and open AddressActivity, then
 * check the listed states, cities, centre cards and progress messages. The static helpers are
 * shared with UpdateTest: launch builds the activity and waits for the state list, choose selects
 * by text, search clicks the button and starts the recorded AddressActivity, and waitFor drives
 * the main looper until a condition holds. Every helper that changes the UI waits before
 * returning, so the assertions after it see finished work.
 */
package com.os.bkcfinder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * Each pass first runs the main looper's queued tasks, so results posted back from background
	 * work reach the views, and then tests the condition; it retries every 20 ms and fails with
	 * "timed out" after 20 s.
	 */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) return;
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			Thread.sleep(20);
		}
	}

	static String items(Spinner spinner) {
		StringBuilder s = new StringBuilder();
		// A spinner with no adapter yet gives the empty string; otherwise the items are joined by
		// "|", as in "Select State|Eastland|Northland|Southland".
		for (int i = 0; spinner.getAdapter() != null && i < spinner.getAdapter().getCount(); i++) {
			s.append(i > 0 ? "|" : "").append(spinner.getAdapter().getItem(i));
		}
		return s.toString();
	}

	static MainActivity launch(boolean connected) throws Exception {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
		// The network has to be marked inactive before setup() runs onCreate, so that startup sees
		// no active connection.
		if (!connected) shadowOf(controller.get().getSystemService(ConnectivityManager.class)).setDefaultNetworkActive(false);
		final Spinner spinState = (Spinner) controller.setup().get().findViewById(R.id.spinState);
		waitFor(() -> spinState.getAdapter() != null);
		return controller.get();
	}

	static void choose(MainActivity activity, int spinnerId, final String item) throws Exception {
		final Spinner spinner = (Spinner) activity.findViewById(spinnerId);
		// An item that is not in the list gives index -1, so the selection never equals it and the
		// wait ends in "timed out".
		spinner.setSelection(Arrays.asList(items(spinner).split("\\|")).indexOf(item));
		waitFor(() -> item.equals(spinner.getSelectedItem()));
	}

	static AddressActivity search(MainActivity activity) throws Exception {
		activity.findViewById(R.id.showAddress).performClick();
		// The click only records the Intent on the shadow; AddressActivity is built from that
		// recorded Intent, and the helper returns once its pd dialog is no longer showing.
		final AddressActivity address = Robolectric.buildActivity(AddressActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
		waitFor(() -> !address.pd.isShowing());
		return address;
	}

	static ViewGroup cards(AddressActivity address) {
		return (ViewGroup) address.findViewById(R.id.rlInsideScroll);
	}

	static String text(View view, int id) {
		TextView text = (TextView) view.findViewById(id);
		// A view that is not visible gives null, so assertEquals(null, ...) checks that a field is
		// hidden.
		return text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
	}

	static String progressMessage() {
		ProgressDialog pd = (ProgressDialog) ShadowAlertDialog.getLatestAlertDialog();
		// Gives null while the dialog is still showing, so a matching message also proves the
		// dialog was dismissed; trim drops surrounding whitespace.
		return pd.isShowing() ? null : shadowOf(pd).getMessage().toString().trim();
	}

	@Test
	public void firstLaunchCopiesDatabaseAndListsStates() throws Exception {
		MainActivity activity = launch(false);
		assertEquals("Select State|Eastland|Northland|Southland", items((Spinner) activity.findViewById(R.id.spinState)));
		assertEquals("Copying database...", progressMessage());

		// The second launch in the same test comes after the first one copied the database, so its
		// dialog says "Checking database..." instead.
		launch(false);
		assertEquals("Checking database...", progressMessage());
	}

	@Test
	public void choosingStateListsItsCities() throws Exception {
		MainActivity activity = launch(false);
		choose(activity, R.id.spinState, "Northland");
		assertEquals("Select City|Alder Town|Birch City|Cedar Falls", items((Spinner) activity.findViewById(R.id.spinCity)));
	}

	@Test
	public void searchShowsCentresOfCity() throws Exception {
		MainActivity activity = launch(false);
		choose(activity, R.id.spinState, "Northland");
		choose(activity, R.id.spinCity, "Alder Town");
		AddressActivity address = search(activity);
		ViewGroup cards = cards(address);

		assertEquals("Alder Town: 2 centers, Northland: 4 centers", text(address.getWindow().getDecorView(), R.id.cityStateCenterCounterText));
		assertEquals(2, cards.getChildCount());
		View east = cards.getChildAt(0), main = cards.getChildAt(1);
		assertEquals("Alder Town East", text(east, R.id.center));
		assertEquals("5 Hill Street\nSector 3", text(east, R.id.address));
		assertEquals(View.GONE, east.findViewById(R.id.landline).getVisibility());
		assertEquals(null, text(east, R.id.landlineText));
		assertEquals(null, text(east, R.id.mobileText));
		assertEquals(null, text(east, R.id.emailText));
		assertEquals("12 Lake Road\nNear Old Market\nPincode: 400001", text(main, R.id.address));
		assertEquals("  (022)2345678\n2345679", text(main, R.id.landlineText));
		assertEquals(View.VISIBLE, main.findViewById(R.id.email).getVisibility());
		assertEquals("9800000001", text(main, R.id.mobileText));
		assertEquals("alder@example.org", text(main, R.id.emailText));
	}

	@Test
	public void searchFindsCityStoredWithSpacesAndNoneWithoutCity() throws Exception {
		MainActivity activity = launch(false);
		choose(activity, R.id.spinState, "Northland");
		AddressActivity address = search(activity);
		// With no city chosen, the selected city is the "Select City" prompt, which the counter
		// shows with 0 centers and no cards.
		assertEquals("Select City: 0 centers, Northland: 4 centers", text(address.getWindow().getDecorView(), R.id.cityStateCenterCounterText));
		assertEquals(0, cards(address).getChildCount());

		choose(activity, R.id.spinCity, "Birch City");
		assertEquals("Birch City Centre", text(cards(search(activity)).getChildAt(0), R.id.center));
	}

	@Test
	public void synchronousCallsCopyAndOpenDatabase() throws Exception {
		MainActivity activity = launch(false);
		// The file is deleted first, so the exists check can only pass if createDataBase writes it
		// again.
		activity.deleteDatabase("centers.db");
		MainActivity.dbc.createDataBase();
		assertTrue(activity.getDatabasePath("centers.db").exists());
		MainActivity.dbc.openDataBase();
		assertTrue(MainActivity.dbc.isOpen());
		MainActivity.dbc.close();
		assertFalse(MainActivity.dbc.isOpen());
	}
}
